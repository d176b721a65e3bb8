/*
 * Client-side Binder proxy that requests recognizer instances from a remote service. Both methods
 * write the caller's wrapped object as a strong binder into a request parcel and send it with
 * transaction code 1 or 2. Each then reads a binder from the reply and turns it into a
 * RemoteRecognizer, returning null when the reply carries no binder.
 */
package vision.text.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import dynamic.ObjectWrapper;
import proxy.BaseProxy;

public final class TextRecognizerProxy extends BaseProxy implements TextRecognizer {
    public TextRecognizerProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }

    public final RemoteRecognizer newRecognizer(ObjectWrapper wrapper) {
        Parcel data = obtainData();
        int flags = RecognizerConstants.DEFAULT_FLAGS;
        data.writeStrongBinder(wrapper);
        Parcel reply = transact(data, 1);
        IBinder strongBinder = reply.readStrongBinder();
        RemoteRecognizer recognizer;
        if (strongBinder == null) {
            recognizer = null;
        } else {
            // When the binder is local, queryLocalInterface returns its interface, which is reused
            // directly; otherwise the binder is wrapped in a new RemoteRecognizer.
            IInterface localInterface = strongBinder.queryLocalInterface("com.google.mlkit.vision.text.aidls.ITextRecognizer");
            recognizer = localInterface instanceof RemoteRecognizer ? (RemoteRecognizer) localInterface : new RemoteRecognizer(strongBinder);
        }
        reply.recycle();
        return recognizer;
    }

    public final RemoteRecognizer newRecognizerWithOptions(ObjectWrapper wrapper, RecognizerOptionsParcel options) {
        Parcel data = obtainData();
        int flags = RecognizerConstants.DEFAULT_FLAGS;
        data.writeStrongBinder(wrapper);
        // Writes 1 ahead of the options, following the AIDL marker for a non-null parcelable. A
        // null options object throws NullPointerException at writeToParcel.
        data.writeInt(1);
        options.writeToParcel(data, 0);
        Parcel reply = transact(data, 2);
        IBinder strongBinder = reply.readStrongBinder();
        RemoteRecognizer recognizer;
        if (strongBinder == null) {
            recognizer = null;
        } else {
            IInterface localInterface = strongBinder.queryLocalInterface("com.google.mlkit.vision.text.aidls.ITextRecognizer");
            recognizer = localInterface instanceof RemoteRecognizer ? (RemoteRecognizer) localInterface : new RemoteRecognizer(strongBinder);
        }
        reply.recycle();
        return recognizer;
    }
}
