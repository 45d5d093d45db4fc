package ru.daltalio.reader

/**
 * Binds a repository and a block, so invoking the object saves that block.
 */
private class SaveOnlineBlock(private val online: OnlineStoryRepository, private val next: OnlineBlock) { operator fun invoke() = online.save(next) }
