/*
 * Names three settings panes: Main, CallBackground and Privacy; no behaviour is attached here.
 */
package com.evvofen.lovekaifa.ui.client

internal enum class SettingsPane {
    Main,
    CallBackground,
    Privacy,
}
