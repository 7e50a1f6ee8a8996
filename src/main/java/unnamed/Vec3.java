package unnamed;

/** A vector in 8.8 fixed point: 256 is one pixel. */
public final class Vec3 {
    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public void add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void subtract(Vec3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    /** Multiplies by an 8.8 factor: 256 keeps the vector, 128 halves it. */
    public void scale(int factor) {
        x = x * factor >> 8;
        y = y * factor >> 8;
        z = z * factor >> 8;
    }

    /** The dot product, in 8.8. */
    public int dot(Vec3 v) {
        // Sums are in long: an 8.8 product is 16.16, and x * x overflows an int past about 181
        // pixels.
        return (int) (((long) x * v.x + (long) y * v.y + (long) z * v.z) >> 8);
    }

    public int lengthSquared() {
        return dot(this);
    }

    public int length() {
        // The root of a 16.16 sum is 8.8 again: (768, 1024, 0), which is 3 by 4 pixels, gives
        // 1280, or 5 pixels.
        return sqrt((long) x * x + (long) y * y + (long) z * z);
    }

    public int distance(Vec3 v) {
        long dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Keeps the direction and makes the length len; a zero vector stays zero. */
    public void setLength(int len) {
        int l = length();
        if (l == 0) return;
        // The product is taken in long, so x * len can't overflow before the division.
        x = (int) ((long) x * len / l);
        y = (int) ((long) y * len / l);
        z = (int) ((long) z * len / l);
    }

    /** The integer square root, rounded down. */
    public static int sqrt(long value) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) bit >>= 2;
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }
}
