/*
 * Provides one shared ValueEncoder INSTANCE. Its static initialiser builds a fifteen-level chain
 * of metadata maps once, at class load, and hands the outermost map to IdFormatter.finish.
 */
package vision.text.internal;

import encoding.IdFormatter;
import serialization.EncoderContext;
import serialization.ValueEncoder;

public final class NestedEncoderThirteen implements ValueEncoder {
    public static final NestedEncoderThirteen INSTANCE = new NestedEncoderThirteen();

    static {
        // Reading from the inside out: map one keys EncodedField.class to IntegrityChecker(1), map
        // two keys it to withIndex(map one, 2), and so on until map fifteen wraps withIndex(...,
        // 15). That gives fifteen mapOf calls and fourteen withIndex calls. To add a level, add
        // one mapOf/withIndex pair at the top and append the next index to the closing run,
        // keeping the parentheses balanced.
        IdFormatter.finish(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, IdFormatter.withIndex(
                IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1)),
                2)), 3)), 4)), 5)), 6)), 7)), 8)), 9)), 10)), 11)), 12)), 13)), 14)), 15)));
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
