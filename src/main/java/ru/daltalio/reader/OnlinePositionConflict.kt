/*
 * Exception holding the remote block; its message says the site has another reading place saved.
 */
package ru.daltalio.reader

class OnlinePositionConflict(val remote: OnlineBlock) : IllegalStateException("На сайте сохранено другое место чтения")
