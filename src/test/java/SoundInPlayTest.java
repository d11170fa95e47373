/*
 * Checks which track each attack starts with sound on: in level 1 the second hero's strike plays
 * track 1 until its player closes, a later strike starts it again, and in level 9 a shot plays
 * track 0.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundInPlayTest extends Game {
    @Test
    public void attackEndsPlayTheirTracks() throws Exception {
        startToMenu(true);
        listAllLevels();
        startLevelFromMenu(1);
        press(SWITCH, FIRE);
        waitFor("track 1 after the strike", () -> Sound.track == 1);
        assertEquals(Player.STARTED, Sound.player.getState());
        waitFor("the strike's tune to end", () -> Sound.player.getState() == Player.CLOSED);
        press(FIRE);
        waitFor("track 1 again after the second strike", () -> Sound.player != null && Sound.player.getState() == Player.STARTED);
        assertEquals(1, Sound.track);
        level(9);
        press(SWITCH, FIRE);
        waitFor("track 0 after the shot", () -> Sound.track == 0);
    }
}
