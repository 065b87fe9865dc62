/*
 * Gathers Ginga applications from one Application Information Table into a list kept in insertion
 * order; getApplications returns that same list, not a copy.
 */
package com.motorola.dtv.isdbt.si.data;

import java.util.ArrayList;
import java.util.List;

/*
 * AITData
 *
 * <p>
 * Container for Application Information Table
 */
public class AITData {

    private List<GingaApplication> mApplications;

    public AITData() {
        mApplications = new ArrayList<GingaApplication>();
    }

    public List<GingaApplication> getApplications() {
        return mApplications;
    }

    public void addGingaApplication(GingaApplication a) {
        mApplications.add(a);
    }
}
