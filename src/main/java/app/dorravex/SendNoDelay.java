package app.dorravex;

import app.common.SendAction;

public final class SendNoDelay extends SendAction {
    /**
     * Single shared instance with no state, so compare it by identity.
     */
    public static final SendNoDelay INSTANCE = new SendNoDelay();
}
