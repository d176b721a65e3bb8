// Stand-in for ML Kit's document-scanner callbacks binder (obfuscated b9.a_2), a local IInterface.
package b9;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public final class a_2 extends Binder implements IInterface {
    @Override
    public IBinder asBinder() { return this; }
}
