package com.evvofen.lovekaifa.core

import android.content.Context

/**
 * Unread counts of the customer-service sessions; built once by LoveKaifaApp.
 */
class UnreadStore(private val context: Context)
