/*
 * Declares two callbacks: one for a discovery button click and one for dismissal.
 */
package com.motorola.dtv.discovery;

public interface OnDiscoveryListener {
    void onDiscoveryButtonClick();
    void onDiscoveryDismissed();
}
