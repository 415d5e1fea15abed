import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The race: five laps clockwise round an oval ring, against three rival sleighs, or against a
 * friend's sleigh over Bluetooth. GameLoop calls step() once a frame while its state is 1.
 */
public final class Race extends Canvas {
    static final int LAPS = 5;
    /**
     * The race clock moves on by one frame's time, in hundredths, each frame.
     */
    static final int FRAME_HUNDREDTHS = GameLoop.FRAME_MS / 10;

    // The track is the ring between two ellipses round one centre; the sleighs start on its
    // bottom straight, just behind the line at x TRACK_X.
    static final int TRACK_X = 120;
    static final int TRACK_Y = 168;
    static final int OUTER_RX = 112;
    static final int OUTER_RY = 146;
    static final int INNER_RX = 62;
    static final int INNER_RY = 96;
    static final int MIDDLE_RX = (OUTER_RX + INNER_RX) / 2;
    static final int MIDDLE_RY = (OUTER_RY + INNER_RY) / 2;
    /**
     * Each team has its own lane on the grid and, for rivals, round the track: px from the middle
     * of the ring, inside first.
     */
    static final int[] LANE = {-18, -6, 6, 18};
    static final int[] TEAM_COLORS = {0x1E50DC, 0x1EA03C, 0xDC281E, 0xF0D21E};

    // Speeds in px per frame; off the track the sleigh slows to OFF_TRACK_SPEED.
    static final double TOP_SPEED = 1.25;
    static final double OFF_TRACK_SPEED = 0.6;
    static final double ACCELERATION = 0.05;
    static final int TURN_DEGREES = 6;

    /**
     * Rival race times in hundredths, as the ranking screen draws them for opponent1-3.
     */
    static final int[] RIVAL_TIMES = {11601, 10863, 11880};

    FormulaFirestorm midlet;
    boolean resumable;
    boolean paused;
    boolean finished;
    int score;
    int minutes;
    int seconds;
    int hundredths;
    /**
     * The race time in hundredths.
     */
    int time;

    Opponent opponent1 = new Opponent();
    Opponent opponent2 = new Opponent();
    Opponent opponent3 = new Opponent();
    Opponent[] opponents = {opponent1, opponent2, opponent3};

    int team;
    double x;
    double y;
    /**
     * Degrees clockwise from east, as the screen's y axis points down.
     */
    int heading;
    double speed;
    /**
     * -1 steers left, 1 right, 0 straight on.
     */
    int steer;
    /**
     * Quarters of the track gone round since the start line: each quarter forward adds one and
     * each quarter back takes one away, so a lap counts only when the whole way round is done.
     */
    int progress;
    int quarter;
    /**
     * The connection to a friend's phone, or null when racing the rivals.
     */
    Link link;

    public Race(FormulaFirestorm midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Readies the race to take the display, for a new race or a resume: the player's team, and
     * the rivals or the friend's connection.
     */
    void prepare() {
        steer = 0;
        MenuCanvas menu = midlet.menuCanvas;
        // In a two-phone race the host is blue and the joiner green.
        if (menu.modeChoice == 1) {
            link = menu.creatingGame ? midlet.host.link : midlet.search.link;
            team = menu.creatingGame ? 0 : 1;
        } else {
            link = null;
            team = menu.teamIndex;
        }
        int rivalTeam = 0;
        for (int i = 0; i < opponents.length; i++) {
            if (rivalTeam == team) {
                rivalTeam++;
            }
            opponents[i].team = rivalTeam++;
            opponents[i].step = (Opponent.END - Opponent.START) / (RIVAL_TIMES[i] / FRAME_HUNDREDTHS);
        }
    }

    /**
     * Puts every sleigh on the start line with the clock at zero.
     */
    void reset() {
        paused = false;
        time = 0;
        setClock();
        speed = 0;
        steer = 0;
        heading = 180;
        x = TRACK_X + 8;
        y = TRACK_Y + MIDDLE_RY + LANE[team];
        quarter = quarterOf(x, y);
        progress = -1;
        for (int i = 0; i < opponents.length; i++) {
            opponents[i].angle = Opponent.START;
        }
    }

    /**
     * Quarters are numbered clockwise from the start line: 0 bottom left, 1 top left, 2 top right
     * and 3 bottom right.
     */
    static int quarterOf(double px, double py) {
        if (px < TRACK_X) {
            return (py >= TRACK_Y) ? 0 : 1;
        }
        return (py < TRACK_Y) ? 2 : 3;
    }

    static boolean onTrack(double px, double py) {
        double ox = (px - TRACK_X) / OUTER_RX;
        double oy = (py - TRACK_Y) / OUTER_RY;
        double ix = (px - TRACK_X) / INNER_RX;
        double iy = (py - TRACK_Y) / INNER_RY;
        return ox * ox + oy * oy <= 1 && ix * ix + iy * iy >= 1;
    }

    int lap() {
        return (progress < 0) ? 1 : Math.min(LAPS, progress / 4 + 1);
    }

    private void setClock() {
        minutes = time / 6000;
        seconds = time / 100 % 60;
        hundredths = time % 100;
    }

    /**
     * One frame of the race.
     */
    void step() {
        if (paused || finished) {
            return;
        }
        time += FRAME_HUNDREDTHS;
        setClock();

        heading = (heading + steer * TURN_DEGREES + 360) % 360;
        double top = onTrack(x, y) ? TOP_SPEED : OFF_TRACK_SPEED;
        speed = (speed < top) ? Math.min(top, speed + ACCELERATION) : Math.max(top, speed - ACCELERATION);
        double radians = Math.toRadians(heading);
        x = Math.min(getWidth() - 4, Math.max(4, x + speed * Math.cos(radians)));
        y = Math.min(getHeight() - 4, Math.max(20, y + speed * Math.sin(radians)));

        int q = quarterOf(x, y);
        if (q == (quarter + 1) % 4) {
            progress++;
        } else if (q == (quarter + 3) % 4) {
            progress--;
        }
        quarter = q;

        if (link != null) {
            link.send((int) x, (int) y, heading);
        } else {
            for (int i = 0; i < opponents.length; i++) {
                opponents[i].step();
            }
        }

        if (progress >= LAPS * 4) {
            finish();
        }
    }

    /**
     * Hands the result back to the menus: the race time after a two-phone race, else the ranking.
     */
    private void finish() {
        finished = true;
        score = Math.max(0, Math.min(9999, (30000 - time) / 3));
        if (link != null) {
            link.close();
            showMenu(24);
        } else {
            showMenu(26);
        }
    }

    /**
     * Hands the display back to the menus at the given screen; the menus need their images back.
     */
    private void showMenu(int screen) {
        midlet.loop.state = 0;
        midlet.menuCanvas.loadImages();
        midlet.menuCanvas.screenState = screen;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        if (key == -7 || key == KEY_POUND) {
            paused = true;
            resumable = true;
            steer = 0;
            showMenu(3);
        } else if (key == KEY_NUM4 || action == LEFT) {
            steer = -1;
        } else if (key == KEY_NUM6 || action == RIGHT) {
            steer = 1;
        }
    }

    protected void keyReleased(int key) {
        steer = 0;
    }

    protected void paint(Graphics g) {
        g.setColor(0x1F5F2A);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xDDE8F0);
        g.fillArc(TRACK_X - OUTER_RX, TRACK_Y - OUTER_RY, OUTER_RX * 2, OUTER_RY * 2, 0, 360);
        g.setColor(0x1F5F2A);
        g.fillArc(TRACK_X - INNER_RX, TRACK_Y - INNER_RY, INNER_RX * 2, INNER_RY * 2, 0, 360);
        g.setColor(0xD01010);
        g.fillRect(TRACK_X - 1, TRACK_Y + INNER_RY, 3, OUTER_RY - INNER_RY);

        if (link != null) {
            if (link.friendSeen) {
                double radians = Math.toRadians(link.friendHeading);
                drawSleigh(g, 1 - team, link.friendX, link.friendY, Math.cos(radians), Math.sin(radians));
            }
        } else {
            for (int i = 0; i < opponents.length; i++) {
                Opponent o = opponents[i];
                double t = Math.toRadians(o.angle);
                double rx = MIDDLE_RX + LANE[o.team];
                double ry = MIDDLE_RY + LANE[o.team];
                // The rival points along the ellipse's tangent.
                double dx = -rx * Math.sin(t);
                double dy = ry * Math.cos(t);
                double length = Math.sqrt(dx * dx + dy * dy);
                drawSleigh(g, o.team, TRACK_X + rx * Math.cos(t), TRACK_Y + ry * Math.sin(t), dx / length, dy / length);
            }
        }
        double radians = Math.toRadians(heading);
        drawSleigh(g, team, x, y, Math.cos(radians), Math.sin(radians));

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), 16);
        TextRenderer.drawText(g, "LAP " + lap() + "/" + LAPS, 5, 2, 0, TextRenderer.normalColor);
        TextRenderer.drawText(g, minutes + ":" + MenuCanvas.twoDigits(seconds) + ":" + MenuCanvas.twoDigits(hundredths), 180, 2, 0, TextRenderer.normalColor);
    }

    /**
     * A sleigh is a triangle in its team's colour with its nose along (dx, dy).
     */
    private static void drawSleigh(Graphics g, int team, double px, double py, double dx, double dy) {
        g.setColor(TEAM_COLORS[team]);
        g.fillTriangle((int) (px + 7 * dx), (int) (py + 7 * dy), (int) (px - 5 * dx - 4 * dy), (int) (py - 5 * dy + 4 * dx), (int) (px - 5 * dx + 4 * dy), (int) (py - 5 * dy - 4 * dx));
    }
}
