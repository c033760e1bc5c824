import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GameMIDlet — 程序入口 / The MIDlet: it shows the GameScreen and runs its thread.
 */
public class GameMIDlet extends MIDlet {
    GameScreen screen = null;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    protected void pauseApp() {
        screen.stopThread();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopThread();
    }

    /**
     * Ends the MIDlet; the menu's exit entry calls it.
     */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
