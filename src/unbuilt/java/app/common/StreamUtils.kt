/*
 * Reads an input stream to its end into a byte array, copying in DEFAULT_BUFFER_SIZE chunks until
 * read returns -1.
 */
package app.common

import java.io.ByteArrayOutputStream
import java.io.InputStream

object StreamUtils {
    fun InputStream.readBytes(): ByteArray {
        // available() only sets the starting capacity; the output buffer grows as needed.
        val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
        copyTo(buffer)
        return buffer.toByteArray()
    }
    
    fun InputStream.copyTo(out: ByteArrayOutputStream) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var bytes = read(buffer)
        while (bytes >= 0) {
            out.write(buffer, 0, bytes)
            bytes = read(buffer)
        }
    }    
}
