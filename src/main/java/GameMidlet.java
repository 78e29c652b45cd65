/*
 * Forwards the MIDlet lifecycle to a single MainCanvas, which the first start creates and starts,
 * and which later calls resume, pause or quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    boolean running;
    MainCanvas appCore;

    Display display;

    public void startApp() {
        // A repeat start resumes the existing canvas rather than building a second one.
        if (appCore != null) {
            appCore.resumeGame();
            return;
        }

        display = Display.getDisplay(this);
        appCore = new MainCanvas(this);
        appCore.startThread();
    }

    public void pauseApp() {
        // The canvas is null until startApp first runs.
        if (appCore != null) {
            appCore.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (appCore != null) {
            appCore.quitApp();
        }
    }

}
