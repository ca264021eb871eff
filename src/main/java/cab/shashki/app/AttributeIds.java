/*
 * Holds one shared array of three theme attribute ids; final fixes only the reference, so its
 * elements can still be written.
 */
package cab.shashki.app;

public final class AttributeIds {
  public static final int[] themeAttributeIds = new int[]{2130969195, 2130969278, 2130969379};
}
