/**
 * A rival sleigh. It goes round its team's lane at a steady pace and stops after five laps.
 */
public final class Opponent {
    /**
     * Angles round the track's centre in degrees, clockwise from east: the start is just behind
     * the line at 90 and the finish five laps on.
     */
    static final double START = 86;
    static final double END = 90 + 360 * Race.LAPS;

    int team;
    double angle = START;
    /**
     * Degrees a frame, set so that five laps take the rival's race time.
     */
    double step;

    void step() {
        angle = Math.min(END, angle + step);
    }
}
