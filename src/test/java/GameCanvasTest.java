/*
 * Drives GameCanvas under JUnit on an emulator device built without a window. The class setup
 * makes the device and one MIDlet, and each test builds a fresh canvas whose constructor reloads
 * the level and rebuilds the static map, player, cars and camera. Tests step the game by calling
 * tick directly, so there is no thread, sleep or repaint. They then read and change those static
 * fields. hold stands in for a key held over several ticks, and shows paints a frame offscreen and
 * scans its pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class GameCanvasTest {

    /**
     * Static, so every test shares the one MIDlet made after the device is set up.
     */
    private static Mafia midlet;
    private GameCanvas canvas;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Sets up the emulator's default device as org.microemu.app.Headless does, with no window.
        Headless headless = new Headless();
        // The emulator field is private, so reflection with setAccessible is needed to reach it.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        ((Common) field.get(headless)).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        midlet = new Mafia();
    }

    @Before
    public void startGame() {
        // A new canvas resets the statics that an earlier test may have changed or emptied; the
        // image cache is not reset, so loaded images carry over.
        this.canvas = new GameCanvas(midlet);
    }

    private void run(int ticks) {
        // Calling tick alone runs one game step without run's 50 ms sleep.
        for (int i = 0; i < ticks; ++i) {
            this.canvas.tick();
        }
    }

    private void hold(int gameAction, int ticks) {
        // getKeyCode turns the game action into a key code, which keyPressed turns back into the
        // same action.
        int keyCode = this.canvas.getKeyCode(gameAction);
        this.canvas.keyPressed(keyCode);
        this.run(ticks);
        // Releasing the same key sets the action back to 0, so the car stops steering or firing.
        this.canvas.keyReleased(keyCode);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // A scan length equal to the width gives the pixels row by row.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Paints the screen and tells whether the colour, one of a placeholder image's, is on it. */
    private boolean shows(int color) {
        Image screen = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
        this.canvas.paint(screen.getGraphics());
        for (int pixel : pixels(screen)) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing.
            if ((pixel & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    /** Takes every other car but the one given out of the game, so that none is in its way. */
    private static Character leaveOnly(int index) {
        // Starts at 1 so the player stays in the game.
        for (int i = 1; i < GameCanvas.characters.length; ++i) {
            if (i != index) {
                GameCanvas.characters[i] = null;
            }
        }
        return GameCanvas.characters[index];
    }

    @Test
    public void levelLoadsWithARoadGraphAndThePlayerOnAMarker() {
        TileMap map = GameCanvas.map;
        assertEquals(16, map.markers.length);
        MapMarker[] neighbours = new MapMarker[8];
        for (int i = 0; i < map.markers.length; ++i) {
            assertEquals(i, map.markers[i].id);
            assertTrue(map.collectMarkers((byte) i, neighbours) > 0);
            // A stored 0 is open ground, so no marker sits inside a wall.
            assertEquals(0, map.tileAt(map.shiftToCell(map.markers[i].position), 0));
        }
        assertEquals(1, map.sectors.length);
        assertEquals(4, map.sectors[0].corners.length);
        assertEquals(map.markers[0].position.toString(), GameCanvas.player.pos.toString());
        assertEquals(2, GameCanvas.player.targetCount);
    }

    @Test
    public void mapScrollsWithTheCarAndLeavesNoStaleStrip() {
        GameCanvas.player.heading = 20;
        GameCanvas.player.updateDirection();
        int keyCode = this.canvas.getKeyCode(Canvas.UP);
        this.canvas.keyPressed(keyCode);
        for (int i = 0; i < 40; ++i) {
            // Each tick's strip-scrolled image must match, pixel for pixel, a full redraw that is
            // forced through needsRedraw.
            this.canvas.tick();
            assertEquals(1, GameCanvas.mapUpdated);
            int[] scrolled = pixels(GameCanvas.mapImage);
            GameCanvas.map.needsRedraw = 1;
            GameCanvas.map.render();
            assertArrayEquals("tick " + i, pixels(GameCanvas.mapImage), scrolled);
        }
        assertTrue(GameCanvas.camera.x > 100);
        assertTrue(GameCanvas.camera.y > 40);
    }

    @Test
    public void arrowKeysSteerAndAWallDeflectsTheCar() {
        Character car = GameCanvas.player;
        this.hold(Canvas.LEFT, 1);
        // One tick of Left turns heading 0 by 10 degrees, to 350. Three ticks of Right then give
        // 350 + 30 = 380, which wraps to 20.
        assertEquals(350, car.heading);
        this.hold(Canvas.RIGHT, 3);
        assertEquals(20, car.heading);
        int startX = car.pos.x;
        // Right let go after Up is pressed leaves Up held.
        this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.UP));
        this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.RIGHT));
        this.run(10);
        this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.UP));
        assertEquals(3, car.speed);
        assertTrue(car.pos.x > startX);

        // Heading 20 meets the top of the block below the road, which turns the car back to 350.
        this.hold(Canvas.UP, 17);
        assertEquals(1, car.state);
        assertEquals(350, car.targetHeading);
        this.run(4);
        assertEquals(0, car.state);
        assertEquals(350, car.heading);
        assertEquals(9, car.stunTimer);
    }

    @Test
    public void fireSendsOneShotThatEndsAtAWall() {
        Character car = GameCanvas.player;
        this.hold(Canvas.FIRE, 5);
        assertTrue(car.shooting);
        assertEquals(29, car.energy);
        // The shot is 80 pixels ahead after the 5 ticks, that is 16 pixels a tick.
        assertEquals(car.pos.x + 5 * 16, car.shotPosX.x);
        this.run(30);
        assertFalse(car.shooting);
        assertEquals(0, car.hitFlash);
        // The right border's wall starts at x 496 and stops the shot before it.
        assertTrue(car.shotPosX.x < 496 && car.shotPosX.x + 16 >= 496);
        assertNotEquals(car.pos.x, car.shotPosX.x);
    }

    @Test
    public void directionToLeadsMoveByOntoTheTarget() {
        Point car = new Point(32, 32);
        Point goal = new Point(80, 20);
        for (int i = 0; i < 60; ++i) {
            // The 60 steps of 1 are more than the 48 across and 12 up that the car must cover.
            car.moveBy(Point.directionTo(car, goal), 1);
        }
        assertEquals(goal.toString(), car.toString());
    }

    @Test
    public void chaserDrivesThePathTableTowardThePlayersMarker() {
        Character chaser = leaveOnly(1);
        TileMap map = GameCanvas.map;
        int to = GameCanvas.player.target.id;
        // Rows are indexed by from times marker count plus to. The chaser in slot 1 starts on the
        // last marker, 15. Entry 2 holds the next marker's id, and entry 0 holds a heading in tens
        // of degrees.
        byte[] way = map.cellRecords[15 * map.markers.length + to];
        this.run(1);
        assertEquals(way[2], chaser.goal.id);
        assertEquals(way[0] * 10, chaser.routeHeading);

        // It turns to the table's heading, reaches that marker and goes on to the one after it.
        this.run(70);
        assertEquals(way[0] * 10, chaser.heading);
        // The chaser's next goal comes from the row of the marker it has just reached.
        assertEquals(map.cellRecords[way[2] * map.markers.length + to][2], chaser.goal.id);
        assertTrue(chaser.pos.x < map.markers[way[2]].position.x);
    }

    @Test
    public void patrolTurnsBackAtItsGoal() {
        Character patrol = leaveOnly(4);
        // Patrol 4 starts on marker 16 - 4 = 12, so these goals send it to 13 and back.
        patrol.goals[0] = 13;
        patrol.goals[1] = 12;
        this.run(60);
        assertEquals(1, patrol.goalIndex);
        assertEquals(12, patrol.goal.id);
        int turnX = patrol.pos.x;
        this.run(40);
        // Heading 180 drives left, which the smaller x confirms.
        assertEquals(180, patrol.heading);
        assertTrue(patrol.pos.x < turnX);
    }

    @Test
    public void shotCostsTheCarItMeetsTwoAndShowsTheHitFlash() {
        leaveOnly(1);
        // A chaser on marker 1 facing 180, put in slot 1 in place of the one that leaveOnly kept.
        Character chaser = new Character(1, (byte) 1, GameCanvas.map.markers[1].position, 180, (byte) 2, (byte) 5);
        GameCanvas.characters[1] = chaser;
        Character car = GameCanvas.player;
        // The chaser drives toward the player, into the view, and meets the shot there.
        this.run(25);
        this.hold(Canvas.FIRE, 1);
        this.run(6);
        assertFalse(car.shooting);
        assertEquals(18, chaser.stunTimer);
        assertEquals(10, car.hitFlash);
        // Painting draws the hit flash in orange and counts it down, from 10 to 9.
        assertTrue(this.shows(0xFF8000));
        assertEquals(9, car.hitFlash);
    }

    @Test
    public void destroyedCarIsDroppedAfterItsExplosion() {
        Character patrol = GameCanvas.characters[4];
        // A stunTimer of 0 marks the car destroyed. Its flashTimer then counts up, and tick drops
        // the car once it reaches 20.
        patrol.stunTimer = 0;
        this.run(19);
        assertSame(patrol, GameCanvas.characters[4]);
        assertEquals(19, patrol.flashTimer);
        this.run(1);
        assertNull(GameCanvas.characters[4]);
        // releaseRefs cleared the car's position.
        assertNull(patrol.pos);
        // The empty slot is skipped, so nothing is hit at the patrol's start marker.
        assertFalse(GameCanvas.checkLine(0, GameCanvas.map.markers[12].position, 16, 2, -2));
    }

    @Test(timeout = 10000)
    public void playersDestructionRunsTheOverlayAndEndsTheGame() {
        // The player destroyed on the next tick sets gameOver to 1.
        GameCanvas.player.stunTimer = 0;
        this.run(1);
        assertEquals(1, GameCanvas.map.gameOver);
        // The panel's white is not drawn while the explosion plays.
        assertFalse(this.shows(0xFFFFFF));
        // After the explosion's second the panel slides in for half a second and holds.
        this.run(35);
        assertTrue(this.shows(0xFFFFFF));
        // run keeps ticking until the overlay finishes. It then clears the map, stops the loop and
        // destroys the MIDlet, and the timeout bounds the loop.
        this.canvas.run();
        assertNull(GameCanvas.map.markers);
    }
}
