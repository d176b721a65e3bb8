// Stand-in for AndroidX ProfileInstaller.writeProfile (profile.ProfileWriter): it looks for the app's
// baseline profile in its assets and reports the result code to the callback; with no ART runtime
// here to compile one, it never writes a profile.
package profile;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public final class ProfileWriter {
    public static final int RESULT_NOT_WRITABLE = 4;
    public static final int RESULT_BASELINE_PROFILE_NOT_FOUND = 6;

    public interface DiagnosticsCallback {
        void onResultReceived(int code, Object data);
    }

    public static final DiagnosticsCallback SILENT_CALLBACK = (code, data) -> {};

    private ProfileWriter() {}

    public static void write(Context context, Executor executor, DiagnosticsCallback callback, boolean force) {
        int result;
        try (InputStream profile = context.getAssets().open("dexopt/baseline.prof")) {
            // A profile that is found is reported as not writable and is never written, whatever
            // force says.
            result = RESULT_NOT_WRITABLE;
        } catch (IOException missing) {
            result = RESULT_BASELINE_PROFILE_NOT_FOUND;
        }
        int code = result;
        executor.execute(() -> callback.onResultReceived(code, null));
    }
}
