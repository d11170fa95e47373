/*
 * The MIDlet that the phone starts. It creates the game canvas once and hands the display to it;
 * exit() ends the MIDlet when the game is left through its menus.
 */
import javax.microedition.midlet.MIDlet;

public final class Launcher extends MIDlet {
    public static MIDlet midlet;
    public static GameCanvas screen;

    protected void startApp() {
        // startApp runs again after every pauseApp, but the canvas thread can start only once.
        if (screen == null) {
            midlet = this;
            screen = new GameCanvas();
            screen.startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        midlet.notifyDestroyed();
    }
}
