/*
 * Lists the actions a bottom-sheet row can report, which BottomSheetFragment.onResponse passes on
 * to the host activity.
 */
package com.motorola.dtv.activity.player.bottomsheet

enum class BottomSheetResponse(){
    OPEN_SETTINGS,
    OPEN_RECORDED_FILES,
    OPEN_SCHEDULING,
    OPEN_AUDIO_LANGUAGE_OPTIONS,
    OPEN_SEARCH_OPTIONS,
    AUDIO_LANGUAGE_CHANGED,
    START_SCAN,
    LOAD_PRESET,
    SAVE_PRESET,
    AUDIO_ROUTING_CHANGED
}
