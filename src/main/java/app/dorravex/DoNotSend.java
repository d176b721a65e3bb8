/*
 * Stateless SendAction subclass, with one shared instance exposed through INSTANCE.
 */
package app.dorravex;

import app.common.SendAction;

public final class DoNotSend extends SendAction {
    public static final DoNotSend INSTANCE = new DoNotSend();
}
