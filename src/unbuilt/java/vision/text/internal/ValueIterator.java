/*
 * Iterator adapter whose transform turns each Map.Entry element into its value; any other element
 * throws ClassCastException.
 */
package vision.text.internal;

import java.util.Iterator;
import java.util.Map;

public final class ValueIterator extends ResultHelper {
    public ValueIterator(Iterator it) {
        super(it);
    }

    @Override
    public final Object transform(Object obj) {
        return ((Map.Entry) obj).getValue();
    }
}
