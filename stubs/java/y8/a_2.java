// Stand-in for ML Kit's InputImage (obfuscated y8.a_2): a(context, uri) = fromFilePath, which
// decodes the image at once.
package y8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class a_2 {
    public final Bitmap bitmap;

    private a_2(Bitmap bitmap) { this.bitmap = bitmap; }

    public static a_2 a(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = input == null ? null : BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Not an image: " + uri);
            return new a_2(bitmap);
        }
    }
}
