package app.dorravex

/** One recognized line of an identity card: its text, its box's left and top, and its reading order. */
data class DniOcrLine(val text: String, val left: Int, val top: Int, val index: Int)
