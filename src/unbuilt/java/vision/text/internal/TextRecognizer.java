/*
 * Binder interface type implemented by both TextRecognizerProxy and AbstractTextRecognizer.
 */
package vision.text.internal;

import android.os.IInterface;

public interface TextRecognizer extends IInterface {
}
