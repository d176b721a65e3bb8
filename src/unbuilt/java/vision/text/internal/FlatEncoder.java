/*
 * Provides one shared ValueEncoder INSTANCE whose field metadata is set up once during class
 * initialisation.
 */
package vision.text.internal;

import encoding.IdFormatter;
import serialization.EncoderContext;
import serialization.ValueEncoder;

public final class FlatEncoder implements ValueEncoder {
    public static final FlatEncoder INSTANCE = new FlatEncoder();

    static {
        // Maps EncodedField.class to an IntegrityChecker built with 1 and hands that single map to
        // IdFormatter.finish.
        IdFormatter.finish(IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1)));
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
