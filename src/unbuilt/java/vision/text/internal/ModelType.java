/*
 * Enum of model kinds, each carrying a fixed number that number() returns regardless of constant
 * order.
 */
package vision.text.internal;

public enum ModelType implements NumberedEnum {
    TYPE_UNKNOWN(0),
    TYPE_THIN(1),
    TYPE_THICK(2),
    TYPE_GMV(3);
    
    public final int value;

    ModelType(int i) {
        this.value = i;
    }

    @Override
    public final int number() {
        return this.value;
    }
}
