/*
 * Provides one shared ValueEncoder INSTANCE whose three-level field metadata is built a single
 * time at class initialisation.
 */
package vision.text.internal;

import encoding.IdFormatter;
import serialization.EncoderContext;
import serialization.ValueEncoder;

public final class NestedEncoderTwoLevel implements ValueEncoder {
    public static final NestedEncoderTwoLevel INSTANCE = new NestedEncoderTwoLevel();

    static {
        // The inner map keys EncodedField.class to IntegrityChecker(1). withIndex wraps it with 2,
        // then wraps the middle map with 3, and each result is keyed by EncodedField.class.
        IdFormatter.finish(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1)),
                2)), 3)));
    }

    @Override
    public final void encode(Object value, Object context) {
        if (value == null) {
            EncoderContext encoderContext = (EncoderContext) context;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}
