/*
 * Package-private callbacks for video start, with its frame size, and for frozen video.
 */
package com.motorola.dtv.player;

interface OnVideoStatusListener {
    void onVideoStarted(int width, int height);
    void onVideoFrozen();
}
