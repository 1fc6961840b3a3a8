/*
 * The two states an outgoing send can be in: sending or failed.
 */
package com.evvofen.lovekaifa.ui.client

enum class OutboundSendStatus {
    Sending,
    Failed,
}
