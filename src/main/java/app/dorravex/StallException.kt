package app.dorravex

import java.io.IOException

/** The download made no progress for the stall timeout; it fails for good instead of retrying. */
class StallException : IOException("download stalled")
