/*
 * Collects the services described by a Service Description Table in insertion order; getServices
 * returns the internal list, so changes to it show here.
 */
package com.motorola.dtv.isdbt.si.data;

import com.motorola.dtv.player.service.Service;

import java.util.ArrayList;
import java.util.List;

/*
 * SDTData
 *
 * <p>
 * Container for Service Description Table
 */
public class SDTData {

    private List<Service> mServices;

    public SDTData() {
        mServices = new ArrayList<Service>();
    }

    public List<Service> getServices() {
        return mServices;
    }

    public void addService(Service s) {
        mServices.add(s);
    }
}
