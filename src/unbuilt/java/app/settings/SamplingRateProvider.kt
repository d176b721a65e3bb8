package app.settings

public class SamplingRateProvider(
    private val localOverrideSettings: SettingValue,
    private val remoteSettings: SettingValue,
) {

    /**
     * Both settings are loaded before a rate is read.
     */
    public suspend fun loadSettings() {
        localOverrideSettings.load()
        remoteSettings.load()
    }

    // first use local. If not defined, then use remote
    public fun getSamplingRate(): Double {
        val localRate = localOverrideSettings.value()?.toDouble()
        // Values outside 0.0..1.0, e.g. 1.5 or -0.2, are treated as unset, so an invalid local
        // override falls through to the remote value.
        if (localRate != null && localRate in 0.0..1.0) {
            return localRate
        }
        val remoteRate = remoteSettings.value()?.toDouble()
        if (remoteRate != null && remoteRate in 0.0..1.0) {
            return remoteRate
        }

        // default sampling rate to 100% if no valid local nor remote setting is defined
        return 1.0
    }
}
