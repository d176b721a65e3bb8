// Stand-in for AndroidX Emoji2's MetadataListReader (an obfuscated library class): read() parses
// the emoji metadata of a font file.
package core;

import java.nio.ByteBuffer;

public final class MetadataReader {
    private MetadataReader() {}

    /**
     * Parses nothing and returns null.
     */
    public static Object read(ByteBuffer buffer) { return null; }
}
