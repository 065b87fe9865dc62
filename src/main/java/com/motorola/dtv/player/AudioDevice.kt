/*
 * Audio output routes, with NONE standing for no route.
 */
package com.motorola.dtv.player

enum class AudioDevice{
    SPEAKER,
    HEADSET,
    BLUETOOTH,
    NONE
}
