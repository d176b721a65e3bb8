/*
 * Two static arrays of integer attribute resource ids, held as shared constants.
 */
package app.resources;

public abstract class StyleableIds {
   public static final int[] attrsPrimary = new int[] { 2130903212, 2130903299 };
   public static final int[] attrsSecondary = new int[] { 16842931, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903225 };
}
