/*
 * Writes an ErrorEvent's errorCode into an EncoderContext under one field descriptor, which is
 * built once when the class initialises and is shared by every call through INSTANCE.
 */
package vision.text.internal;

import encoding.IdFormatter;
import java.io.IOException;
import java.util.HashMap;
import serialization.EncoderContext;
import serialization.FieldSpec;
import serialization.ValueEncoder;

public final class ErrorEventEncoder implements ValueEncoder {
    public static final ErrorEventEncoder INSTANCE = new ErrorEventEncoder();
    public static final FieldSpec errorCodeDescriptor;

    static {
        HashMap properties = IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1));
        errorCodeDescriptor = new FieldSpec("errorCode", IdFormatter.toMap(properties));
    }

    /**
     * Both arguments are cast, so a value that is not an ErrorEvent, or a context that is not an
     * EncoderContext, throws ClassCastException before anything is written.
     */
    @Override
    public final void encode(Object value, Object context) throws IOException {
        ErrorEvent errorEvent = (ErrorEvent) value;
        ((EncoderContext) context).add(errorCodeDescriptor, errorEvent.errorCode);
    }
}
