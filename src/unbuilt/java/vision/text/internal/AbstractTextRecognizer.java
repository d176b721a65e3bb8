/*
 * Abstract TextRecognizer base built on BaseStub that adds only a zero DEFAULT_FLAGS constant.
 */
package vision.text.internal;

import stub.BaseStub;

public abstract class AbstractTextRecognizer extends BaseStub implements TextRecognizer {
    public static final int DEFAULT_FLAGS = 0;
}
