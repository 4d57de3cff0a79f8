/*
 * Integer point with value equality on x and y; hashCode XORs the coordinates and toString prints
 * x(y).
 */
package barcode.oned;

public class PositionedPoint {
    private final int x;
    private final int y;

    public PositionedPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    public final int getX() {
        return this.x;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PositionedPoint)) {
            return false;
        }
        PositionedPoint positionedPoint = (PositionedPoint) obj;
        return this.x == positionedPoint.x && this.y == positionedPoint.y;
    }

    @Override
    public final int hashCode() {
        // Equal points hash the same, but mirrored points collide: (1, 2) and (2, 1) both give 3.
        return this.x ^ this.y;
    }

    @Override
    public final String toString() {
        // Example: (3, 5) prints as 3(5).
        return this.x + "(" + this.y + ")";
    }
}
