package com.cydevan.beacon.tcfconsent

import android.app.Activity

/**
 * State shared by the consent helpers: the game's activity, set when it starts, and whether
 * debug data is logged.
 */
object Utils {
    var isDebug = false
    lateinit var activity: Activity
}
