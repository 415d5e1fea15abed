import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the menus, the race and the stores once, then runs the frame loop.
 */
public final class FormulaFirestorm extends MIDlet {
    /**
     * Names this game to the scores server.
     */
    final String gameId = "1";

    Display display;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;

    MenuCanvas menuCanvas;
    Race game;
    GameLoop loop;
    Profile profile;
    ScoreStore scores;
    GameHost host;
    BluetoothSearch search;
    RaceScreen raceScreen;

    protected void startApp() {
        // A resume after pauseApp finds everything already built.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        menuCanvas = new MenuCanvas(this);
        menuCanvas.setFullScreenMode(true);
        screenWidth = menuCanvas.getWidth();
        screenHeight = menuCanvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        scores = new ScoreStore(this);
        profile = new Profile(this);
        game = new Race(this);
        loop = new GameLoop(this);
        display.setCurrent(menuCanvas);
        loop.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (loop != null) {
            loop.running = false;
        }
    }
}
