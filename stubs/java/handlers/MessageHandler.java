// Stand-in for an obfuscated library Handler (a merged runnable, androidx.activity.n kind 23, sends
// it an empty message).
package handlers;

import android.os.Handler;
import android.os.Looper;

public class MessageHandler extends Handler {
    public MessageHandler(Looper looper) { super(looper); }
}
