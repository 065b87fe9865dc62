package com.motorola.dtv.isdbt;

import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.data.TOTData;

/**
 * Callbacks from the SI table parsers, one overload per parsed table type. Only the AIT callback
 * also receives the PID its sections came from, so a listener can tell sources apart.
 */
public interface ParserListener {

    /**
     * Notify about parsed {@link PMTData}
     * @param data parsed {@link PMTData}
     */
    void notify(PMTData data);

    /**
     * Notify about parsed {@link SDTData}
     * @param data parsed {@link SDTData}
     */
    void notify(SDTData data);

    /**
     * Notify about parsed {@link NITData}
     * @param data parsed {@link NITData}
     */
    void notify(NITData data);

    /**
     * Notify about parsed {@link EITData}
     * @param data parsed {@link EITData}
     */
    void notify(EITData data);

    /**
     * Notify about parsed {@link TOTData}
     * @param data parsed {@link TOTData}
     */
    void notify(TOTData data);

    /**
     * Notify about parsed {@link AITData}
     * @param pid PID where tables are located
     * @param data parsed {@link AITData}
     */
    void notify(int pid, AITData data);

}
