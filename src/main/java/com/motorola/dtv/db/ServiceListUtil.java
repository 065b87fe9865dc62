package com.motorola.dtv.db;

import java.util.List;

/**
 * Both methods search linearly and return -1 when nothing matches.
 */
public class ServiceListUtil {
    
    /**
     * Method used to return the corresponding position of a service in a service list,
     * matching by channel number and service id.
     * @return
     */
    public static int getServicePosOnList(List<ServiceEntry> serviceList, ServiceEntry service) {
        int i = 0;
        // A null service returns -1 without reading the list.
        if (service != null) {
            for (ServiceEntry l : serviceList) {
                // Matches by channel and service id, so an entry with a different database _id
                // still matches.
                if (service.getChannelNumber() == l.getChannelNumber() && 
                		service.getServiceId() == l.getServiceId()) {
                    return i;
                }
                i++;
            }
        }

        return -1;
    }
    
    /**
     * Method used to return the corresponding position of service in a service list,
     * matching by database id.
     * @param serviceId database id of the service
     * @return
     */
    public static int getServicePosOnList(List<ServiceEntry> serviceList, int serviceId) {
        int i = 0;
        // Compares the database _id, which is what the serviceId parameter holds here.
        for (ServiceEntry f : serviceList) {
            if (f.getId() == serviceId) {
                return i;
            }
            i++;
        }

        return -1;
    }
}
