/*
 * Checks that star pauses level 1, freezing the enemy in slot 2 and drawing a red frame. While
 * paused, each tap pans the camera 15 pixels: 2, 4, 6 and 8 move it along one axis, while 1 and 9
 * move it along both. Star again resumes the game and brings the camera back to the hero.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest extends Game {
    @Test
    public void pauseFreezesTheWorldAndPansTheCamera() throws Exception {
        startToMenu(false);
        startLevelFromMenu(1);
        press(STAR);
        assertTrue((Boolean) field("paused"));
        int enemy = objects()[2][3];
        Thread.sleep(400);
        assertEquals(enemy, objects()[2][3]);
        // Read until the host is not in the middle of painting the frame.
        waitFor("the red frame", () -> (screen().getRGB(0, 150) & 0xffffff) == 0xff0000, 2000);
        int x = intField("cameraX"), y = intField("cameraY");
        tap(RIGHT, 1);
        assertEquals(x + 15, intField("cameraX"));
        tap(DOWN, 1);
        assertEquals(y + 15, intField("cameraY"));
        // Key 1 pans up and left at once, undoing the two taps before it.
        tap(49, 1);
        assertEquals(x, intField("cameraX"));
        assertEquals(y, intField("cameraY"));
        // Two taps of 9 move the camera 30 pixels right and down from the start.
        tap(57, 2);
        assertEquals(x + 30, intField("cameraX"));
        assertEquals(y + 30, intField("cameraY"));
        tap(LEFT, 1);
        tap(UP, 1);
        assertEquals(x + 15, intField("cameraX"));
        press(STAR);
        assertFalse((Boolean) field("paused"));
        waitFor("the camera back on the hero", () -> intField("cameraX") == x && intField("cameraY") == y);
        waitFor("the enemy to move", () -> objects()[2][3] != enemy);
    }
}
