import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

    private static Mafia midlet;
    private GameCanvas canvas;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Sets up the emulator's default device as org.microemu.app.Headless does, with no window.
        Headless headless = new Headless();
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
        this.canvas = new GameCanvas(midlet);
    }

    private void run(int ticks) {
        for (int i = 0; i < ticks; ++i) {
            this.canvas.tick();
        }
    }

    private void hold(int gameAction, int ticks) {
        int keyCode = this.canvas.getKeyCode(gameAction);
        this.canvas.keyPressed(keyCode);
        this.run(ticks);
        this.canvas.keyReleased(keyCode);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void levelLoadsWithARoadGraphAndThePlayerOnAMarker() {
        TileMap map = GameCanvas.map;
        assertEquals(16, map.markers.length);
        MapMarker[] neighbours = new MapMarker[8];
        for (int i = 0; i < map.markers.length; ++i) {
            assertEquals(i, map.markers[i].id);
            assertTrue(map.collectMarkers((byte) i, neighbours) > 0);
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
        assertEquals(350, car.heading);
        this.hold(Canvas.RIGHT, 3);
        assertEquals(20, car.heading);
        int startX = car.pos.x;
        this.hold(Canvas.UP, 10);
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
        assertEquals(car.pos.x + 5 * 16, car.shotPosX.x);
        this.run(30);
        assertFalse(car.shooting);
        assertEquals(0, car.hitFlash);
        // The right border's wall starts at x 496 and stops the shot before it.
        assertTrue(car.shotPosX.x < 496 && car.shotPosX.x + 16 >= 496);
        assertNotEquals(car.pos.x, car.shotPosX.x);
    }
}
