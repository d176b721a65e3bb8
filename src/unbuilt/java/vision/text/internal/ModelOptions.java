/*
 * Value object with final model, config and enabled fields, read out of a FieldTriple and compared
 * field by field.
 */
package vision.text.internal;

import common.Preconditions;
import java.util.Arrays;

public final class ModelOptions {
    public final ModelInfo model;
    public final ModelConfig config;
    public final Boolean enabled;

    /**
     * The holder's order is model, enabled, config, which differs from the field declaration
     * order. A holder entry of the wrong type throws ClassCastException.
     */
    public ModelOptions(FieldTriple holder) {
        this.model = (ModelInfo) holder.first;
        this.enabled = (Boolean) holder.second;
        this.config = (ModelConfig) holder.third;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ModelOptions)) {
            return false;
        }
        ModelOptions modelOptions = (ModelOptions) obj;
        return Preconditions.equal(this.model, modelOptions.model) && Preconditions.equal(null, null) && Preconditions.equal(this.enabled, modelOptions.enabled) && Preconditions.equal(null, null) && Preconditions.equal(this.config, modelOptions.config);
    }

    /**
     * Hashes the same three fields that equals compares, so a field added to one must also be
     * added to the other.
     */
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.model, null, this.enabled, null, this.config});
    }
}
