/*
 * Walks the main menu: UP from the first item wraps to label 2 and DOWN wraps back to label 3,
 * whose submenu opens on label 9 and closes through its next item. Without expert mode the Levels
 * submenu holds two entries, level 1 and label 1, which closes it. Pound opens the exit block 28,
 * and pound again closes it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainMenuTest extends Game {
    @Test
    public void itemsWrapAndSubMenusOpenAndClose() throws Exception {
        startToMenu(false);
        press(UP);
        assertEquals(GameCanvas.menuText[1][2], selectedLabel());
        press(DOWN);
        assertEquals(GameCanvas.menuText[1][3], selectedLabel());
        press(FIRE);
        assertEquals(GameCanvas.menuText[1][9], selectedLabel());
        press(DOWN, FIRE);
        assertEquals(0, MenuScreen.selectedBlock);
        choose(5);
        assertEquals(GameCanvas.menuText[1][17], selectedLabel());
        assertEquals(2, MenuScreen.menuTable[MenuScreen.selectedBlock][2]);
        press(DOWN);
        assertEquals(GameCanvas.menuText[1][1], selectedLabel());
        press(FIRE);
        assertEquals(0, MenuScreen.selectedBlock);
        press(POUND);
        assertEquals(28, MenuScreen.selectedBlock);
        press(POUND);
        assertEquals(0, MenuScreen.selectedBlock);
    }
}
