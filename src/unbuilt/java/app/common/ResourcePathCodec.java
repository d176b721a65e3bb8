/*
 * Converts a resource path's segments to and from one string. encode escapes NUL and 0x01
 * characters, joins the segments with 0x01 0x01 pairs and adds one closing pair. decode reverses
 * this and throws on malformed input. An empty path encodes as just the closing pair and decodes
 * back to the shared empty path.
 */
package app.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.DocumentResourcePath;
import model.PathBase;
import util.IdFormatter;

public abstract class ResourcePathCodec {
    // Segments are terminated by 0x01 0x01; 0x01 0x10 encodes a NUL char and 0x01 0x11 encodes a 0x01 char.
    public static DocumentResourcePath decode(String str) {
        List segments;
        int length = str.length();
        // A valid string is at least the closing pair, so anything shorter fails through
        // Preconditions with an AssertionError.
        Preconditions.checkArgument(length >= 2, "Invalid path \"%s\"", str);
        if (length == 2) {
            Preconditions.checkArgument(str.charAt(0) == 1 && str.charAt(1) == 1, "Non-empty path \"%s\" had length 2", str);
            segments = Collections.EMPTY_LIST;
        } else {
            // The last place a 0x01 may start is two characters from the end, so its marker
            // character always exists.
            int lastMarkerStart = length - 2;
            ArrayList parsed = new ArrayList();
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < length) {
                // The text from i up to the next 0x01 is a run of literal characters; the marker
                // after it decides whether the run ends a segment or continues it.
                int separator = str.indexOf(1, i);
                if (separator < 0 || separator > lastMarkerStart) {
                    throw new IllegalArgumentException(IdFormatter.surround("Invalid encoded resource path: \"", str, "\""));
                }
                char marker = str.charAt(separator + 1);
                if (marker == 1) {
                    String segment = str.substring(i, separator);
                    // Runs ended by escapes are held in sb; joining the final run and then
                    // clearing sb keeps them out of the next segment.
                    if (sb.length() != 0) {
                        sb.append(segment);
                        segment = sb.toString();
                        sb.setLength(0);
                    }
                    parsed.add(segment);
                } else if (marker == 16) {
                    sb.append(str.substring(i, separator));
                    sb.append('\0');
                } else if (marker == 17) {
                    // The substring includes the 0x01 itself, which restores that character: a,
                    // 0x01 0x11, b, 0x01 0x01 decodes to one segment made of a, 0x01, b.
                    sb.append(str.substring(i, separator + 1));
                } else {
                    throw new IllegalArgumentException(IdFormatter.surround("Invalid encoded resource path: \"", str, "\""));
                }
                // Skips the 0x01 and its marker. Each step consumes a whole pair, so a string that
                // does not end in a pair finds no further 0x01 and fails.
                i = separator + 2;
            }
            segments = parsed;
        }
        if (segments.isEmpty()) {
            return DocumentResourcePath.EMPTY;
        }
        return new DocumentResourcePath(segments);
    }

    public static String encode(PathBase path) {
        StringBuilder sb = new StringBuilder();
        int size = path.segments.size();
        for (int i = 0; i < size; i++) {
            // A 0x01 0x01 pair goes before a segment only once output exists, and the closing pair
            // follows the last one, so segments a and b give a, 0x01 0x01, b, 0x01 0x01.
            if (sb.length() > 0) {
                sb.append((char) 1);
                sb.append((char) 1);
            }
            String segment = path.segmentAt(i);
            for (int i2 = 0; i2 < segment.length(); i2++) {
                char ch = segment.charAt(i2);
                // Escaping NUL and 0x01 ensures that every raw 0x01 in the output starts a marker
                // pair.
                if (ch == 0) {
                    sb.append((char) 1);
                    sb.append((char) 16);
                } else if (ch == 1) {
                    sb.append((char) 1);
                    sb.append((char) 17);
                } else {
                    sb.append(ch);
                }
            }
        }
        sb.append((char) 1);
        sb.append((char) 1);
        return sb.toString();
    }
}
