/*
 * Immutable width and height pair with value equality, a hash built from both dimensions, and a
 * "WIDTHxHEIGHT" string form.
 */
package app.size;

public final class Size {
    private final int width;
    private final int height;

    /**
     * For width 1 and height 2, the rotation gives 65536 | 0 = 65536, and XOR with 2 gives 65538.
     */
    public int hashCode() {
        // Width is rotated by 16 bits before being mixed with the height.
        return this.height ^ (this.width << 16 | this.width >>> 16);
    }

    /**
     * Two sizes are equal only when both width and height match, consistent with hashCode.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof Size) {
            Size s = (Size)obj;
            return this.width == s.width && this.height == s.height;
        } else {
            return false;
        }
    }

    public String toString() {
        return width + "x" + height;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }
}
