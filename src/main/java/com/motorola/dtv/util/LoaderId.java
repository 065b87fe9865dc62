/*
 * Integer constants that give each loader a distinct ID; the value 1 is not assigned.
 */
package com.motorola.dtv.util;

public class LoaderId {

    public static final int CHANNEL_LIST_LOADER_ID = 0;
    public static final int FILE_LIST_LOADER_ID = 2;
    public static final int SCHEDULING_LOADER_ID = 3;
    public static final int ADD_EVENT_LOADER_ID = 4;
    public static final int HAS_RECORDINGS_LOADER_ID = 5;
}
