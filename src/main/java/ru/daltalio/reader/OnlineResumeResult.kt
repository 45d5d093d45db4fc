/*
 * Carries the chosen block, the offset into it and any conflicting remote block.
 */
package ru.daltalio.reader

data class OnlineResumeResult(val block: OnlineBlock?, val offset: Int, val conflict: OnlineBlock? = null)
