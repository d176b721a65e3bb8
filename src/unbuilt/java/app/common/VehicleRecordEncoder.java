/*
 * Provides one shared ValueEncoder instance. Loading the class also runs an IdFormatter build
 * chain once, just after INSTANCE is assigned.
 */
package app.common;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import util.IdFormatter;

public final class VehicleRecordEncoder implements ValueEncoder {
    public static final VehicleRecordEncoder INSTANCE = new VehicleRecordEncoder();

    static {
        // ForegroundHelper(1) is attached with NetworkCallbackHandler.class and nested at levels 2
        // and 3, with an attach after each nest, before build.
        IdFormatter.build(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, new ForegroundHelper(1)), 2)), 3)));
    }

    @Override // encoding.ValueEncoder
    public final void encode(Object obj, Object obj2) {
        if (obj == null) {
            EncoderContext context = (EncoderContext) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
