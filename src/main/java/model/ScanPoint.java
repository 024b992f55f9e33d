/*
 * An unchangeable x, y pair of floats, fixed at construction and read only through the getters.
 */
package model;

public class ScanPoint {
    private final float x;
    private final float y;

    public ScanPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
