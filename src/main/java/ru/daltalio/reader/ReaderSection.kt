/*
 * A titled section entry pointing to a destination at a percent.
 */
package ru.daltalio.reader

data class ReaderSection(val title: String, val destination: ReaderDestination, val percent: Int)
