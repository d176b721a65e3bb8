/*
 * Fixed four-element set of driver status strings, built with Kotlin setOf.
 */
package app.dorravex;

import java.util.Set;

public abstract class DriverStatuses {
    public static final Set validStatuses = kotlin.collections.SetsKt.setOf(new String[]{"available", "assigned", "in_trip", "sos"});
}
