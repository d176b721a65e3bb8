/*
 * Lookup table from b0_2 enum positions to switch case numbers, built once when the class loads.
 */
package app.dorravex;

import com.getcapacitor.b0_2;

public abstract class PluginStateMap {
    public static final int[] $SwitchMap$com$getcapacitor$b0_2;

    static {
        // Position 0 maps to 1 and position 1 to 2, and any further positions stay 0.
        int[] map = new int[b0_2.values().length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$getcapacitor$b0_2 = map;
    }
}
