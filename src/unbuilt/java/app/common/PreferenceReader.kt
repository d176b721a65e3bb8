package app.common

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import java.io.Serializable

object PreferenceReader {
    fun MutablePreferences.getPreference(key: Preferences.Key<Any>, defValue: Serializable): Any {
        val value = asMap()[key]
        // Hand out a copy of byte arrays so callers cannot mutate the stored value
        val byteCopy = (value as? ByteArray)?.copyOf()
        // A missing key gives defValue; values other than byte arrays are returned as stored.
        return byteCopy ?: value ?: defValue
    }
}
