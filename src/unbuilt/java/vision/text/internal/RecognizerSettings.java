/*
 * Holder with final fields for model options, a settings object and an integer limit, unpacked
 * from a FieldTriple in options, limit, settings order.
 */
package vision.text.internal;

public final class RecognizerSettings {
    public final ModelOptions options;
    public final SettingsInfo settings;
    public final Integer limit;

    public RecognizerSettings(FieldTriple holder) {
        this.options = (ModelOptions) holder.first;
        this.limit = (Integer) holder.second;
        this.settings = (SettingsInfo) holder.third;
    }
}
