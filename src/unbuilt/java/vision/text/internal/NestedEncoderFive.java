/*
 * Provides one shared ValueEncoder INSTANCE. Its static initialiser builds a seven-level chain of
 * metadata maps once, when the class loads, and passes the chain to IdFormatter.finish.
 */
package vision.text.internal;

import encoding.IdFormatter;
import serialization.EncoderContext;
import serialization.ValueEncoder;

public final class NestedEncoderFive implements ValueEncoder {
    public static final NestedEncoderFive INSTANCE = new NestedEncoderFive();

    static {
        // The innermost map keys EncodedField.class to IntegrityChecker(1). Each outer level
        // passes the previous map to withIndex with 2, then 3, and so on up to 7, and keys
        // EncodedField.class to the result. That makes seven mapOf calls in total.
        IdFormatter.finish(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1)),
                2)), 3)), 4)), 5)), 6)), 7)));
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
