/*
 * Selects which kinds of services a channel scan keeps and counts.
 */
package com.motorola.dtv.player;

public enum ScanType {
    SCAN_TYPE_BOTH,
    SCAN_TYPE_HD,
    SCAN_TYPE_ONESEG
}
