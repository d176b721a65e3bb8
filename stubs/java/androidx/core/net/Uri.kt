// Stand-in for AndroidX core's Uri extensions.
package androidx.core.net

import android.net.Uri
import java.io.File

fun File.toUri(): Uri = Uri.fromFile(this)
