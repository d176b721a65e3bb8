// Stand-in for ML Kit's TextRecognizer: in place of the on-device model, process returns the text
// lines that a run or test registered for an image (register), found by the image's size and its
// nearest average colour, one line under the other; an image nobody registered has no text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TextRecognizer {
    private static final List<Object[]> REGISTERED = new ArrayList<>();

    TextRecognizer() {}

    /** Stand-in only: the lines that the model reads on images that look like this one. */
    public static synchronized void register(Bitmap image, List<String> lines) {
        REGISTERED.add(new Object[] {image.getWidth(), image.getHeight(), averageColour(image), new ArrayList<>(lines)});
    }

    @SuppressWarnings("unchecked")
    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.bitmap;
        int[] colour = averageColour(bitmap);
        List<String> lines = Collections.emptyList();
        long best = Long.MAX_VALUE;
        synchronized (TextRecognizer.class) {
            for (Object[] entry : REGISTERED) {
                if ((int) entry[0] != bitmap.getWidth() || (int) entry[1] != bitmap.getHeight()) continue;
                int[] other = (int[]) entry[2];
                long distance = 0;
                for (int i = 0; i < 3; i++) distance += (long) (colour[i] - other[i]) * (colour[i] - other[i]);
                if (distance < best) {
                    best = distance;
                    lines = (List<String>) entry[3];
                }
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        int lineHeight = Math.max(1, bitmap.getHeight() / Math.max(1, lines.size()));
        for (int i = 0; i < lines.size(); i++) {
            Rect box = new Rect(0, i * lineHeight, bitmap.getWidth(), (i + 1) * lineHeight);
            blocks.add(new Text.TextBlock(Collections.singletonList(new Text.Line(lines.get(i), box))));
        }
        return Tasks.forResult(new Text(blocks));
    }

    private static int[] averageColour(Bitmap bitmap) {
        long red = 0, green = 0, blue = 0;
        int stepX = Math.max(1, bitmap.getWidth() / 16), stepY = Math.max(1, bitmap.getHeight() / 16), count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        return new int[] {(int) (red / count), (int) (green / count), (int) (blue / count)};
    }
}
