import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runs the game: loads the level, steps the characters, scrolls the map and paints the view.
 */
final class GameCanvas extends Canvas implements Runnable {

    // TileMap scrolls by repainting one strip 5 cells from the camera's cell across and 6 down, so
    // the view is 10 by 12 cells.
    static final int screenWidth = 160;
    static final int screenHeight = 192;
    static final int GROUND_COLOR = 0xA0A0A0;
    static final int CHASERS = 3;
    static final int PATROLS = 3;
    static final int TICK_MILLIS = 50;

    static TileMap map;
    static Character player;
    static Character[] characters;
    static Point camera;
    static Point prevCamera;
    static byte blink;
    static byte mapUpdated;
    static Image mapImage;
    static Image scrollImage;
    static Graphics mapGraphics;
    static Graphics scrollGraphics;
    // Tile sets, sprite sheets and overlays share one numbering: image id is /img<id>.png.
    static Image[] images = new Image[8];
    static final Random generator = new Random();

    private Mafia midlet;
    private int action;
    private boolean running = true;
    // The game-over overlay, made once the player's car is destroyed.
    private Effect effect;

    /**
     * Builds a fresh level and cast in the static fields, so a new canvas starts the game over.
     */
    GameCanvas(Mafia midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Tile set 0 for the map, its wall tile 0 for the cells off the map.
        map = new TileMap(0, 0);
        try {
            // The markers are loaded before the cars, which start on them; a missing or unreadable
            // file stops construction with a RuntimeException.
            map.loadMarkers("/level.map");
            map.loadSectors("/level.sec");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        mapImage = Image.createImage(screenWidth, screenHeight);
        scrollImage = Image.createImage(screenWidth, screenHeight);
        mapGraphics = mapImage.getGraphics();
        scrollGraphics = scrollImage.getGraphics();
        // paint leaves the view black until this is 1.
        mapUpdated = 0;
        camera = new Point();
        prevCamera = new Point();
        // Slot 0 is the player, slots 1 to CHASERS the chasers and the rest the patrols, 7 in all.
        characters = new Character[1 + CHASERS + PATROLS];
        player = new Character(0, (byte) 0, new Point(0, 0), 0, (byte) 3, (byte) 8);
        characters[0] = player;
        // The other cars start on the last markers, the far end of the map from the player's.
        for (int i = 1; i < characters.length; ++i) {
            Point start = map.markers[map.markers.length - i].position;
            if (i <= CHASERS) {
                characters[i] = new Character(i, (byte) 1, start, 0, (byte) 2, (byte) 5);
            } else {
                characters[i] = new Character(i, (byte) 2, start, 0, (byte) 2, (byte) 4);
            }
        }
    }

    public final void run() {
        while (this.running) {
            this.tick();
            this.repaint();
            // serviceRepaints waits for the paint to finish, so the next tick never steps the cars
            // while a frame is drawn; a frame takes 50 ms plus tick and paint time.
            this.serviceRepaints();
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    final void tick() {
        // The player is stepped first with the held action; the other cars always get action 0.
        player.update(this.action);
        for (int i = 1; i < characters.length; ++i) {
            if (characters[i] != null) {
                characters[i].update(0);
                // A destroyed car leaves the game once its explosion has played.
                if (characters[i].flashTimer >= 20) {
                    // releaseRefs runs before the slot is emptied; at 50 ms a tick, 20 ticks is
                    // one second.
                    characters[i].releaseRefs();
                    characters[i] = null;
                }
            }
        }

        // A strip repaint covers a move within the camera's cell only; another cell repaints all.
        if (camera.x >> 4 != prevCamera.x >> 4 || camera.y >> 4 != prevCamera.y >> 4) {
            map.needsRedraw = 1;
        }

        map.render();
        // Flips between 0 and 1 each tick, a full cycle every two ticks.
        blink ^= 1;
        if (map.gameOver == 1) {
            if (this.effect == null) {
                // Overlay 1, a panel, slides up into the view's middle after the explosion, holds,
                // and goes.
                Image panel = image(1);
                this.effect = new Effect(0);
                this.effect.setup(1, panel.getWidth(), panel.getHeight(), 1, new Point((screenWidth - panel.getWidth()) / 2, (screenHeight - panel.getHeight()) / 2), 1500, 1000);
            }

            // The overlay is stepped by TICK_MILLIS, not by real time; once it returns 0 the level
            // is cleared and the loop ends after this frame's paint.
            if (this.effect.update(TICK_MILLIS) == 0) {
                map.clear();
                this.running = false;
                this.midlet.destroyApp(true);
            }
        }
    }

    protected final void paint(Graphics g) {
        // Centres the 160 by 192 view: on a 240 by 320 screen left is 40 and top 64. The black
        // fill covers the border and the clip keeps drawing out of it.
        int left = (this.getWidth() - screenWidth) / 2;
        int top = (this.getHeight() - screenHeight) / 2;
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.translate(left, top);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (mapUpdated == 1) {
            g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Cars are drawn over the map and the overlay over both.
        for (int i = 0; i < characters.length; ++i) {
            if (characters[i] != null) {
                characters[i].render(g);
            }
        }

        if (this.effect != null) {
            this.effect.render(g);
        }

        // Restores the origin the paint was given.
        g.translate(-left, -top);
    }

    protected final void keyPressed(int keyCode) {
        // Only the last pressed key's action is kept.
        this.action = this.getGameAction(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // A key let go after the next one was pressed leaves that one's action held.
        if (this.getGameAction(keyCode) == this.action) {
            this.action = 0;
        }
    }

    static final int readInt(InputStream inputStream) throws IOException {
        // Four bytes, high byte first: 0, 0, 1, 2 gives 258. A read past the end returns -1, so a
        // missing last byte makes the result -1 and an earlier one sets high bits; nothing is
        // thrown.
        return inputStream.read() << 24 | inputStream.read() << 16 | inputStream.read() << 8 | inputStream.read();
    }

    /**
     * Returns 0 to n, both included.
     */
    static final int random(int n) {
        // n must be 0 or more: random(0) is always 0, and n of -1 makes nextInt throw.
        return generator.nextInt(n + 1);
    }

    static final FixedVector cos(int degrees) {
        // Rounded to 1/100000; / and % keep the value's sign in both parts.
        int value = (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 100000 + 0.5);
        // cos(60) gives 50000, whole 0 and fraction 50000; cos(120) gives -50000, whole 0 and
        // fraction -50000; cos(180) gives -1 and 0.
        return new FixedVector(value / 100000, value % 100000);
    }

    static final FixedVector sin(int degrees) {
        // sin(30) is cos(60): 0 and 50000.
        return cos(90 - degrees);
    }

    /**
     * World to view coordinates, with the camera at the view's centre.
     */
    static final Point toScreen(Point world) {
        // With the camera at (100, 100), world (100, 100) maps to (80, 96) and world (0, 0) to
        // (-20, -4).
        return new Point(world.x - camera.x + screenWidth / 2, world.y - camera.y + screenHeight / 2);
    }

    static final void focusCamera(int x, int y) {
        camera.setPosition(x, y);
        map.needsRedraw = 1;
    }

    static final Image image(int id) {
        // Loaded on first use and kept; ids run 0 to 7, and a missing file throws a
        // RuntimeException.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/img" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }

        return images[id];
    }

    /**
     * Index -1, a stored 0, is open ground: it is painted too, so a repainted strip is never stale.
     */
    static final void drawTile(Graphics g, int style, int x, int y, int index) {
        if (index < 0) {
            g.setColor(GROUND_COLOR);
            // One 16 by 16 cell.
            g.fillRect(x, y, 16, 16);
        } else {
            drawSprite(g, style, x, y, index);
        }
    }

    /**
     * A sheet is a row of square frames as tall as the image; the frame's top-left is put at x, y.
     */
    static final void drawSprite(Graphics g, int sheet, int x, int y, int frame) {
        Image sprites = image(sheet);
        // A 64 by 16 sheet holds frames 0 to 3 of 16 px; frame 2 is cut from x 32.
        int size = sprites.getHeight();
        g.drawRegion(sprites, frame * size, 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static final void drawEffect(Graphics g, int spriteId, Point current, Point start, Point end, int mode) {
        // Only the part of the image between start and end shows, which lets it slide in from
        // behind an edge; the clip is then reset to the whole view, not to the one before.
        g.setClip(start.x, start.y, end.x - start.x, end.y - start.y);
        g.drawImage(image(spriteId), current.x, current.y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    static final void playSound(int id, int count) {
        try {
            Player sound = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
            // A count of -1 repeats without end; 0 or a failed load throws and is ignored below.
            sound.setLoopCount(count);
            sound.start();
        } catch (Exception e) {
            // A phone that cannot play it still runs the game.
        }
    }

    /**
     * Tests every live character but the one with index owner.
     */
    static final boolean checkLine(int owner, Point point, int radius, int delay, int stunChange) {
        // Slot 0 is the player, so owner 0 tests only the other cars. The loop stops at the first
        // hit, so one call changes at most one character.
        for (int i = 0; i < characters.length; ++i) {
            if (i != owner && checkTarget(characters[i], point, radius, delay, stunChange)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A live character within radius of point waits delay ticks and has its stunTimer changed.
     */
    static final boolean checkTarget(Character character, Point point, int radius, int delay, int stunChange) {
        // A stunTimer of 0 or less counts as destroyed. The distance must be under radius, so at
        // radius 16 a car exactly 16 away is missed.
        if (character == null || character.stunTimer <= 0 || character.pos.manhattanDistance(point.x, point.y) >= radius) {
            return false;
        }

        // delay is cut to a byte.
        character.moveDelay = (byte) delay;
        character.stunTimer += stunChange;
        return true;
    }
}
