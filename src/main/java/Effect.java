/*
 * Animates a rectangular panel that slides into a box, holds, and slides back out. setup fixes the
 * box from origin to origin plus width and height and starts currentPos one full size outside it
 * on the side given by direction (1 below, 2 above, 3 left, 4 right). update then walks states 0
 * (waiting out delay), 1 (slide in), 2 (hold) and 3 (slide out) to 5 (finished), each timed phase
 * taking a third of the given duration, and returns 0 once finished. State 4, a blinking hold
 * ending in 5, is reached only through setState.
 */
import javax.microedition.lcdui.Graphics;

final class Effect {

    int spriteId;
    /**
     * Starts in 5, so an effect is inert until setup.
     */
    byte state = 5;
    Point currentPos;
    int width;
    int height;
    int direction;
    int totalDistance;
    Point startPos;
    Point endPos;
    long elapsed;
    long duration;
    long delay;

    /**
     * The argument is ignored; setup must run before contains is used or the state leaves 5.
     */
    Effect(int unused) {
    }

    final void setup(int spriteId, int width, int height, int direction, Point origin, long duration, long delay) {
        this.spriteId = spriteId;
        this.state = 0;
        this.width = width;
        this.height = height;
        this.direction = direction;
        this.elapsed = 0L;
        // Slide in, hold and slide out each use this third, so the passed duration must be at
        // least 3 to avoid dividing by zero in update.
        this.duration = duration / 3L;
        this.delay = delay;
        this.startPos = new Point(origin);
        this.endPos = new Point(origin.x + this.width, origin.y + this.height);
        switch (this.direction) {
            case 1:
                this.currentPos = new Point(this.startPos.x, this.endPos.y);
                this.totalDistance = this.height;
                break;
            case 2:
                this.currentPos = new Point(this.startPos.x, this.startPos.y - this.height);
                this.totalDistance = this.height;
                break;
            case 3:
                this.currentPos = new Point(this.startPos.x - this.width, this.startPos.y);
                this.totalDistance = this.width;
                break;
            case 4:
                this.currentPos = new Point(this.endPos.x, this.startPos.y);
                this.totalDistance = this.width;
        }
    }

    final void setState(byte state) {
        this.state = state;
        this.elapsed = 0L;
    }

    /**
     * True only for points strictly inside both the box and the panel's current rectangle, the
     * visible part of the panel.
     */
    final boolean contains(Point point) {
        return point.x > this.startPos.x && point.y > this.startPos.y && point.x < this.endPos.x && point.y < this.endPos.y && point.x > this.currentPos.x && point.y > this.currentPos.y && point.x < this.currentPos.x + this.width && point.y < this.currentPos.y + this.height;
    }

    final int update(long delta) {
        int alive = 1;
        this.elapsed += delta;
        switch (this.state) {
            case 0:
                if (this.elapsed > this.delay) {
                    this.setState((byte) 1);
                }
                break;
            case 1:
                // Distance per tick is proportional to delta, e.g. height 60, a third of 300 and
                // delta 50 give 10; truncation loses remainders, hence the snap to startPos at the
                // end.
                int step = (int) ((long) this.totalDistance * delta / this.duration);
                this.currentPos.moveBy(this.direction, step);
                if (this.elapsed > this.duration) {
                    this.currentPos.assign(this.startPos);
                    this.setState((byte) 2);
                }
                break;
            case 2:
                if (this.elapsed > this.duration) {
                    // Sprite 17 also centres the camera on the box when the hold ends.
                    if (this.spriteId == 17) {
                        GameCanvas.focusCamera(this.startPos.x + this.endPos.x >> 1, this.startPos.y + this.endPos.y >> 1);
                    }

                    this.setState((byte) 3);
                }
                break;
            case 3:
                int backStep = (int) ((long) this.totalDistance * delta / this.duration);
                this.currentPos.moveBy(this.direction, -backStep);
                if (this.elapsed > this.duration) {
                    this.setState((byte) 5);
                }
                break;
            case 4:
                if (this.elapsed > this.duration) {
                    this.setState((byte) 5);
                }
                break;
            case 5:
                alive = 0;
            }

        return alive;
    }

    final void render(Graphics g) {
        switch (this.state) {
            case 1:
            case 2:
            case 3:
                GameCanvas.drawEffect(g, this.spriteId, this.currentPos, this.startPos, this.endPos, 0);
                break;
            case 4:
                if (GameCanvas.blink == 0) {
                    GameCanvas.drawEffect(g, this.spriteId, this.currentPos, this.startPos, this.endPos, 1);
                }
        }
    }
}
