import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game's canvas and ends the program on quit. */
public class CMidlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /** Asks the phone to open the more-games page. */
    public void showMoreGames(String url) {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
