import org.junit.Test;

public class DebugTest extends Game {
    @Test
    public void debug() throws Exception {
        startToMenu(false);
        startLevelFromMenu(1);
        int[][] o = objects();
        System.out.println("A p1 " + java.util.Arrays.toString(o[1]) + " active " + intField("activePlayer"));
        press(SWITCH);
        System.out.println("B p1 " + java.util.Arrays.toString(o[1]) + " active " + intField("activePlayer"));
        hold(RIGHT, 1000);
        System.out.println("C p1 " + java.util.Arrays.toString(o[1]) + " active " + intField("activePlayer"));
    }
}
