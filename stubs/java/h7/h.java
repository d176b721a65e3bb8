// Stand-in for an obfuscated library class (h7.h) that a merged runnable only null-checks.
package h7;

public class h {
}
