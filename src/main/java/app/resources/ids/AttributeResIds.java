/*
 * Fixed integer constants; the four index fields name positions 0 to 3 of attributeValues.
 */
package app.resources.ids;

public final class AttributeResIds {
    public static final int[] attributeValues = new int[] {2130968632, 2130968844, 2130969122, 2130969123};
    public static final int firstIndex = 0;
    public static final int fourthIndex = 3;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;
}
