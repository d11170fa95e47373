/*
 * A short vibration on the display of the running MIDlet.
 */
import javax.microedition.lcdui.Display;

public final class Vibration {
    public static void start() {
        Display.getDisplay(Launcher.midlet).vibrate(200);
    }
}
