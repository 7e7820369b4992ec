/**
 * Fixed-point number: x is the integer part and y a fraction in 1/100000 units. add and scale
 * carry whole units from y into x and keep the remainder, e.g. x 1, y 50000 scaled by 3 gives x 3,
 * y 150000, then x 4, y 50000; truncating division leaves negative fractions negative.
 */
public final class FixedVector {

    public int x;
    public int y;

    public FixedVector() {
        this.x = 0;
        this.y = 0;
    }

    public FixedVector(int x) {
        this.x = x;
        this.y = 0;
    }

    public FixedVector(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public FixedVector(FixedVector other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void copyFrom(FixedVector other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void add(FixedVector other) {
        this.x += other.x;
        this.y += other.y;
        this.x += this.y / 100000;
        this.y %= 100000;
    }

    public final void scale(int factor) {
        this.x *= factor;
        this.y *= factor;
        this.x += this.y / 100000;
        this.y %= 100000;
    }
}
