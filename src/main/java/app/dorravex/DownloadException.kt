package app.dorravex

import java.io.IOException

/** A download failure that is not retried; its message is shown to the driver. */
class DownloadException(message: String) : IOException(message)
