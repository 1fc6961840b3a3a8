/*
 * Names two requirement modes, Simple and Detailed; no behaviour is attached here.
 */
package com.evvofen.lovekaifa.ui.client

internal enum class RequirementMode {
    Simple,
    Detailed,
}
