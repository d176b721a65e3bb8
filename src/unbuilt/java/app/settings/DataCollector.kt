package app.settings

import ua.d0_2

internal class DataCollector(
        private val source: SettingsSource,
        private val state: Int,
    ) {

        internal suspend fun collectData(): Any? {
            val data = source.dataStore.data
            // Any state other than 0 takes the single-read path, not just 1.
            return when (state) {
                // mirrors every stored value into the shared reference
                0 -> data.collect(ReferenceSetter(source.currentData))
                // reads the stored data once
                else -> d0_2.f(data)
            }
        }
    }
