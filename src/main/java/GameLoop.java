/**
 * The frame thread. State 0 runs the menus and state 1 the race, one frame every FRAME_MS.
 */
public final class GameLoop extends Thread {
    static final int FRAME_MS = 50;

    FormulaFirestorm midlet;
    volatile int state;
    volatile boolean running = true;

    public GameLoop(FormulaFirestorm midlet) {
        this.midlet = midlet;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Waits for each frame's paint, since the menu screens change state as they paint.
     */
    void frame() {
        if (state == 0) {
            midlet.menuCanvas.tick();
            midlet.menuCanvas.serviceRepaints();
        } else if (state == 1) {
            midlet.game.step();
            midlet.game.repaint();
            midlet.game.serviceRepaints();
        }
    }
}
