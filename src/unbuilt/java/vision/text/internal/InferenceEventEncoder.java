/*
 * Writes an InferenceEvent into an EncoderContext as three named fields: the common log event, the
 * image info and the recognizer options. Each field has a static FieldSpec that is built once at
 * class initialisation and shared by every call. encode adds the three values in that fixed order.
 */
package vision.text.internal;

import encoding.IdFormatter;
import java.io.IOException;
import java.util.HashMap;
import serialization.EncoderContext;
import serialization.FieldSpec;
import serialization.ValueEncoder;

public final class InferenceEventEncoder implements ValueEncoder {
    public static final InferenceEventEncoder INSTANCE = new InferenceEventEncoder();
    public static final FieldSpec inferenceCommonLogEventDescriptor;
    public static final FieldSpec imageInfoDescriptor;
    public static final FieldSpec recognizerOptionsDescriptor;

    static {
        // Each descriptor gets its own property map, and the IntegrityChecker arguments are 1, 2
        // and 3 in the same order that encode adds the fields.
        HashMap properties = IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(1));
        inferenceCommonLogEventDescriptor = new FieldSpec("inferenceCommonLogEvent", IdFormatter.toMap(properties));
        HashMap properties2 = IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(2));
        imageInfoDescriptor = new FieldSpec("imageInfo", IdFormatter.toMap(properties2));
        HashMap properties3 = IdFormatter.mapOf(EncodedField.class, new IntegrityChecker(3));
        recognizerOptionsDescriptor = new FieldSpec("recognizerOptions", IdFormatter.toMap(properties3));
    }

    @Override
    public final void encode(Object value, Object context) throws IOException {
        // A value that is not an InferenceEvent, or a context that is not an EncoderContext,
        // throws ClassCastException before any field is added.
        InferenceEvent inferenceEvent = (InferenceEvent) value;
        EncoderContext encoderContext = (EncoderContext) context;
        encoderContext.add(inferenceCommonLogEventDescriptor, inferenceEvent.inferenceCommonLogEvent);
        encoderContext.add(imageInfoDescriptor, inferenceEvent.imageInfo);
        encoderContext.add(recognizerOptionsDescriptor, inferenceEvent.recognizerOptions);
    }
}
