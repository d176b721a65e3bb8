package app.dorravex;

import java.util.List;

// Plate patterns: four digits followed by two characters, or three characters
// followed by three digits, with an optional separator in between.
public abstract class PlateRegexes {
    /**
     * The lookarounds block matches inside a longer run. For example, "12345AB" does not match at
     * "2345AB", and "1234ABC" does not match at all.
     */
    public static final kotlin.text.Regex plateFormatAPattern = new kotlin.text.Regex("(?<![A-Z0-9])([0-9]{4})[ .·-]?([A-Z0-9]{2})(?![A-Z0-9])");
    public static final kotlin.text.Regex plateFormatBPattern = new kotlin.text.Regex("(?<![A-Z0-9])([A-Z0-9]{3})[ .·-]?([0-9]{3})(?![A-Z0-9])");
    public static final List issuerKeywords = kotlin.collections.CollectionsKt.listOf(new String[]{"PERU", "PERÚ", "MTC", "SUNARP"});
}
