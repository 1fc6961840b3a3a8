/*
 * Two message-list tabs, Cs and Group; an exhaustive when over it must handle both.
 */
package com.evvofen.lovekaifa.ui.client

enum class MessageListTab { Cs, Group }
