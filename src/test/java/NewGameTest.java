import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest extends Game {
    @Test
    public void newGameLoadsTheFirstLevelWithItsHud() throws Exception {
        startToMenu(false);
        choose(3);
        choose(9);
        waitFor("the loading bar", () -> GameCanvas.screenState == 2);
        waitFor("level 1", () -> GameCanvas.screenState == 1 && !GameCanvas.menuOpen);
        assertEquals(1, GameCanvas.currentLevel);
        Thread.sleep(500);
        BufferedImage screen = screen();
        // The first hero's portrait inside the frame at the bottom left, then the counter icons.
        assertEquals(0x2878ff, screen.getRGB(17, 283) & 0xffffff);
        assertEquals(0xffd700, screen.getRGB(45, 290) & 0xffffff);
        boolean red = false, yellow = false, green = false;
        for (int x = 100; x < 240; x++) {
            int rgb = screen.getRGB(x, 294) & 0xffffff;
            red |= rgb == 0xff0000;
            yellow |= rgb == 0xffff00;
            green |= rgb == 0x00ff00;
        }
        assertTrue("hp bar", red && yellow && green);
    }
}
