/*
 * Provides one shared ValueEncoder instance; loading the class runs an IdFormatter build chain
 * once, after INSTANCE is set.
 */
package app.common;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import util.IdFormatter;

public final class SessionRecordEncoder implements ValueEncoder {
    public static final SessionRecordEncoder INSTANCE = new SessionRecordEncoder();

    static {
        // ForegroundHelper(1) is attached with NetworkCallbackHandler.class, nested at level 2,
        // and attached again before build.
        IdFormatter.build(IdFormatter.attach(NetworkCallbackHandler.class, IdFormatter.nest(IdFormatter.attach(NetworkCallbackHandler.class, new ForegroundHelper(1)), 2)));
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
