package com.motorola.dtv.tool.emulator;

/**
 * To be implemented by UI part who needs to be notified about Transport Stream updates.
 */
public interface TSDataListener {
    /**
     * Notify UI of new TS Data.
     *
     * @param data To be shown to user.
     */
    void notifyNewData(DataAnalyserData data);
}
