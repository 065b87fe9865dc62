/*
 * Integer result codes that modInit returns to tell callers why module setup stopped, with zero
 * meaning success.
 */
package com.motorola.dtv.mod.tuner.service;

public class ModTunerConstants {
    public static final int MOD_INIT_RESULT_SUCCESS = 0;
    public static final int MOD_INIT_RESULT_NO_PERMISSION = 1;
    public static final int MOD_INIT_RESULT_FAILED = 2;
    public static final int MOD_INIT_RESULT_NO_RAW_PERMISSION = 3;
}
