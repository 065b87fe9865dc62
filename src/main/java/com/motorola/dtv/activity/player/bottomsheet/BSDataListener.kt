/*
 * Single no-argument callback, onDataChanged, for implementers to override.
 */
package com.motorola.dtv.activity.player.bottomsheet

interface BSDataListener {

    fun onDataChanged()
}
