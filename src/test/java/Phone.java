import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator's headless phone, its frame thread stopped so that a test
 * runs the frames and presses the keys itself.
 */
class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int STAR = Canvas.KEY_STAR;
    static final int HASH = Canvas.KEY_POUND;

    FormulaFirestorm midlet;
    MenuCanvas menu;

    static Phone start() throws Exception {
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "FormulaFirestorm"});
        return attach();
    }

    /**
     * Starts the game again on the same phone, which keeps its record stores.
     */
    static Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Phone attach() throws Exception {
        Phone phone = new Phone();
        phone.midlet = (FormulaFirestorm) MIDletBridge.getCurrentMIDlet();
        phone.midlet.loop.running = false;
        phone.midlet.loop.join();
        phone.menu = phone.midlet.menuCanvas;
        phone.settle();
        return phone;
    }

    Displayable current() {
        settle();
        return midlet.display.getCurrent();
    }

    /**
     * Runs n frames, each after the display has handled what is queued, such as a new screen.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            settle();
            midlet.loop.frame();
        }
    }

    void settle() {
        final boolean[] ran = {false};
        midlet.display.callSerially(new Runnable() {
            public void run() {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notifyAll();
                }
            }
        });
        synchronized (ran) {
            while (!ran[0]) {
                try {
                    ran.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Presses a key on the shown canvas, then runs a frame so that the screen acts on it.
     */
    void press(int key) {
        Canvas canvas = (Canvas) current();
        if (canvas instanceof MenuCanvas) {
            ((MenuCanvas) canvas).keyPressed(key);
        } else if (canvas instanceof Race) {
            ((Race) canvas).keyPressed(key);
        } else {
            ((RaceScreen) canvas).keyPressed(key);
        }
        frames(1);
    }

    /**
     * Logo, intro and on to the main menu.
     */
    void toMainMenu() {
        frames(25);
        press(FIRE);
    }

    /**
     * From the main menu's first row: Start Game, Single Player, the first team, and the race.
     */
    Race startRace() {
        press(FIRE);
        frames(1);
        press(FIRE);
        frames(15);
        press(FIRE);
        frames(1);
        return midlet.game;
    }

    /**
     * Puts the sleigh just behind the line on its last lap and runs the frames to the finish.
     */
    void finishRace() {
        Race game = midlet.game;
        game.progress = Race.LAPS * 4 - 1;
        game.x = Race.TRACK_X + 2;
        game.y = Race.TRACK_Y + Race.MIDDLE_RY;
        game.quarter = Race.quarterOf(game.x, game.y);
        game.heading = 180;
        for (int i = 0; i < 100 && current() == game; i++) {
            frames(1);
        }
    }
}
