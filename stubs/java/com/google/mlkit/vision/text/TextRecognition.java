// Stand-in for ML Kit's TextRecognition: hands out a recognizer for the given options.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    /**
     * The options are ignored; every call gives the same kind of recognizer.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
