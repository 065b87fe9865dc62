/*
 * Describes one Ginga application from the Application Information Table: name, type, DSM-CC
 * component tag, service, control code, resolution and the paths used to find its files. Most
 * values are fixed at construction; the downloaded path is set later through setDownloadedPath,
 * and getBasePath joins it with the base path and the directory part of the initial class.
 */
package com.motorola.dtv.isdbt.si.data;

import com.motorola.dtv.isdbt.si.AIT;
import com.motorola.dtv.tool.ginga.GingaResolution;

/*
 * GingaApplication
 *
 * <p>
 * Ginga application signalled in the Application Information Table
 */
public class GingaApplication {

    public enum Type {
        UNDEFINED, NCL, GINGAJ
    }

    private final String mApplicationName;
    private final Type mType;
    private final int mDSMCCComponentTag;
    private int mServiceID;
    private AIT.ControlCode mControlCode;
    private String mInitialClass;
    private String mBasePath;
    private String mDownloadedPath;
    private GingaResolution mGingaResolution;

    public GingaApplication(String applicationName, Type type, int DSMCCComponentTag,
            int serviceID, AIT.ControlCode controlCode, String initialClass,
            String basePath, GingaResolution resolution) {
        mApplicationName = applicationName;
        mType = type;
        mDSMCCComponentTag = DSMCCComponentTag;
        mServiceID = serviceID;
        mControlCode = controlCode;
        mInitialClass = initialClass;
        mBasePath = basePath;
        mGingaResolution = resolution;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public Type getApplicationType() {
        return mType;
    }

    public int getDSMCCComponentTag() {
        return mDSMCCComponentTag;
    }

    public int getServiceID() {
        return mServiceID;
    }

    public AIT.ControlCode getControlCode() {
        return mControlCode;
    }

    /**
     * Returns the text after the last slash, e.g. apps/main.ncl gives main.ncl; with no slash, or
     * a slash as the last character such as apps/, the whole value is returned.
     */
    public String getInitialClass() {
        int index = mInitialClass.lastIndexOf('/');
        if (index >= 0 && index < mInitialClass.length() - 1) {
            return mInitialClass.substring(index + 1, mInitialClass.length());
        }
        return mInitialClass;
    }

    /**
     * Joins downloaded path, base path and the initial class up to and including its last slash,
     * e.g. /data/, app/ and apps/main.ncl give /data/app/apps/.
     */
    public String getBasePath() {
        int index = mInitialClass.lastIndexOf('/');
        if (index >= 0 && index < mInitialClass.length()) {
            return mDownloadedPath + mBasePath + mInitialClass.substring(0, index + 1);
        }
        return mDownloadedPath + mBasePath;
    }

    /**
     * getBasePath prepends this value, so set it before asking for the base path.
     */
    public void setDownloadedPath(String downloadedPath) {
        mDownloadedPath = downloadedPath;
    }

    public GingaResolution getResolution() {
        return mGingaResolution;
    }
}
