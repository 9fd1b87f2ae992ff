package com.cydevan.beacon.tcfconsent

/**
 * Switch for the consent helpers' log output.
 */
object Log {
    var isEnabled = false
}
