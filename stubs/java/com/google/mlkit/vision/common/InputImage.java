// Stand-in for ML Kit's InputImage: fromFilePath decodes the image at once.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    public final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // Unlike ML Kit, no EXIF orientation is read or applied to the decoded bitmap.
            Bitmap bitmap = input == null ? null : BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Not an image: " + uri);
            return new InputImage(bitmap);
        }
    }
}
