// Stand-in for AndroidX's activity-result contracts, merged under the obfuscated name
// androidx.fragment.app.h0_2: kind 1 PickVisualMedia (image -> Uri), 3 StartActivityForResult,
// 4 StartIntentSenderForResult (both -> ActivityResult), 5 TakePicture (Uri -> Boolean).
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

public final class h0_2 extends ActivityResultContract<Object, Object> {
    private final int kind;

    public h0_2(int kind) { this.kind = kind; }

    @Override
    public Intent createIntent(Context context, Object input) {
        switch (kind) {
            case 1: return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            case 3: return (Intent) input;
            case 5: return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, (Uri) input)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // AndroidX's StartIntentSenderForResult wraps its request in an intent rather than
            // throwing.
            default: throw new IllegalArgumentException("Launched through its IntentSenderRequest");
        }
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        switch (kind) {
            case 1:
                if (resultCode != Activity.RESULT_OK || intent == null) return null;
                if (intent.getData() != null) return intent.getData();
                return intent.getClipData() != null && intent.getClipData().getItemCount() > 0 ? intent.getClipData().getItemAt(0).getUri() : null;
            case 5: return resultCode == Activity.RESULT_OK;
            default: return new ActivityResult(resultCode, intent);
        }
    }
}
