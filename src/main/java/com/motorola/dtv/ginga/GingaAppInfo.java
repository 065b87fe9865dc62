package com.motorola.dtv.ginga;

/**
 * The application Ginga loads: its id, the folder it lives in (ending with "/", because the
 * entry point is appended to it) and the NCL file that starts it.
 */
public class GingaAppInfo {

    private final String id;
    private final String location;
    private final String entryPoint;

    public GingaAppInfo(String id, String location, String entryPoint) {
        this.id = id;
        this.location = location;
        this.entryPoint = entryPoint;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getEntryPoint() {
        return entryPoint;
    }
}
