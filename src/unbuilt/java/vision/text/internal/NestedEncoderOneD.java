/*
 * Provides one shared ValueEncoder INSTANCE whose two-level field metadata is set up once during
 * class initialisation.
 */
package vision.text.internal;

import encoding.IdFormatter;
import serialization.EncoderContext;
import serialization.ValueEncoder;

public final class NestedEncoderOneD implements ValueEncoder {
    public static final NestedEncoderOneD INSTANCE = new NestedEncoderOneD();

    static {
        // The inner map links EncodedField.class to IntegrityChecker(1). withIndex wraps it with
        // 2, and an outer map keyed by EncodedField.class carries the result to finish.
        IdFormatter.finish(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1)),
                2)));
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
