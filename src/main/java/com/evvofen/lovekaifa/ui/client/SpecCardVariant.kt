/*
 * Declares an enum with two constants, Ai and Cs, whose ordinals follow declaration order.
 */
package com.evvofen.lovekaifa.ui.client

enum class SpecCardVariant { Ai, Cs }
