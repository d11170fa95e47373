import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
        // The host may be painting the screen while it is read, so the check repeats until a
        // whole frame shows.
        waitFor("the HUD", () -> hudShows(screen()), 2000);
    }

    // The first hero's portrait inside the frame at the bottom left, the counter icons, then the
    // hp bar.
    static boolean hudShows(BufferedImage screen) {
        boolean red = false, yellow = false, green = false;
        for (int x = 100; x < 240; x++) {
            int rgb = screen.getRGB(x, 294) & 0xffffff;
            red |= rgb == 0xff0000;
            yellow |= rgb == 0xffff00;
            green |= rgb == 0x00ff00;
        }
        return (screen.getRGB(17, 283) & 0xffffff) == 0x2878ff && (screen.getRGB(45, 290) & 0xffffff) == 0xffd700
                && red && yellow && green;
    }
}
