/**
 * Mutable integer 2D point, (-1,-1) when built without arguments, with Manhattan distance and copy
 * helpers. directionTo and moveBy share the codes 1 (y decreases), 2 (y increases), 3 (x
 * increases) and 4 (x decreases). directionTo returns the code that moves from toward to along the
 * larger difference, vertical on ties, so from (0,0) to (5,2) gives 3.
 */
final class Point {

    public int x;
    public int y;

    Point() {
        this.x = -1;
        this.y = -1;
    }

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    Point(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    final int manhattanDistance(int otherX, int otherY) {
        return Math.abs(this.x - otherX) + Math.abs(this.y - otherY);
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void assign(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final String toString() {
        return this.x + "," + this.y;
    }

    static final int directionTo(Point from, Point to) {
        int dy = from.y - to.y;
        int dx = from.x - to.x;
        if (Math.abs(dy) < Math.abs(dx)) {
            if (dx < 0) {
                return 3;
            } else {
                return 4;
            }
        } else if (dy < 0) {
            return 2;
        } else {
            return 1;
        }
    }

    final void moveBy(int direction, int amount) {
        switch (direction) {
            case 1:
                this.y -= amount;
                break;
            case 2:
                this.y += amount;
                break;
            case 3:
                this.x += amount;
                break;
            case 4:
                this.x -= amount;
        }

    }
}
