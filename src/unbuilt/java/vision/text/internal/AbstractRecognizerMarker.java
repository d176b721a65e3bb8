/*
 * Declares an empty abstract base type with no fields or methods.
 */
package vision.text.internal;

public abstract class AbstractRecognizerMarker {
}
