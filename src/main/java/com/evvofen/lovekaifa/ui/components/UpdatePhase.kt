/*
 * Names update states: prompt, download, install, permission needed, failure.
 */
package com.evvofen.lovekaifa.ui.components

enum class UpdatePhase {
    Prompt,
    Downloading,
    Installing,
    NeedPermission,
    Failed
}
