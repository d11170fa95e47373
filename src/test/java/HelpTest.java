/*
 * Checks the Help page (label 7): it opens at row 1, DOWN and UP move the current row by one, DOWN
 * reaches the end within 40 rows, and FIRE returns to the menu with Help still selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest extends Game {
    @Test
    public void helpPageScrollsAndReturns() throws Exception {
        startToMenu(false);
        choose(7);
        waitFor("help page", () -> GameCanvas.screenState == 5);
        assertEquals(1, MenuScreen.currentRow);
        press(DOWN, DOWN);
        assertEquals(3, MenuScreen.currentRow);
        press(UP);
        assertEquals(2, MenuScreen.currentRow);
        for (int i = 0; i < 40 && !MenuScreen.atEnd; i++) {
            press(DOWN);
        }
        assertTrue(MenuScreen.atEnd);
        assertTrue(MenuScreen.currentRow < 40);
        press(FIRE);
        waitFor("menu", () -> GameCanvas.screenState == 0);
        assertEquals(GameCanvas.menuText[1][7], selectedLabel());
    }
}
