// Stand-in for an R8-outlined string helper: concat() and surround() join their parts.
package util;

public final class IdFormatter {
    private IdFormatter() {}

    public static String concat(String first, String second) { return first + second; }

    public static String surround(String prefix, String middle, String suffix) { return prefix + middle + suffix; }
}
