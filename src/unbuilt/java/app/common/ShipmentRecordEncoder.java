/*
 * Provides one shared ValueEncoder instance. Loading the class also runs an IdFormatter build
 * chain once, just after INSTANCE is assigned.
 */
package app.common;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import util.IdFormatter;

public final class ShipmentRecordEncoder implements ValueEncoder {
    public static final ShipmentRecordEncoder INSTANCE = new ShipmentRecordEncoder();

    static {
        // Starting from ForegroundHelper(1), the chain alternates attach with
        // NetworkCallbackHandler.class and nest with levels 2 through 6, then ends with one more
        // attach before build.
        IdFormatter.build(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, new ForegroundHelper(1)), 2)), 3)), 4)), 5)), 6)));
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
