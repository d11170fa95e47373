/*
 * Checks that Exit (label 2) opens block 28 on the confirm label 27, and that FIRE there ends the
 * game thread and destroys the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class ExitTest extends Game {
    @Test
    public void exitThenYesEndsTheMidlet() throws Exception {
        startToMenu(false);
        choose(2);
        assertEquals(28, MenuScreen.selectedBlock);
        assertEquals(GameCanvas.menuText[1][27], selectedLabel());
        press(FIRE);
        waitFor("the game thread to end", () -> !((Thread) field("loopThread")).isAlive());
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != Launcher.midlet);
    }
}
