/*
 * Plays whole or partial races through Phone, steering with drive. drive presses key 4 or 6
 * whenever the sleigh's heading is more than 3 degrees off a target point a little ahead on its
 * lane's ellipse. A Done callback ends each drive, and the tests then check progress, lap, time,
 * score and the menu states that follow a finish. Some tests skip the driving by setting time or a
 * score directly before Phone.finishRace.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {
    /**
     * Steers with keys 4 and 6 towards a point a little ahead on the sleigh's own lane, clockwise
     * for direction 1 and the other way for -1, until done or out of frames.
     */
    static void drive(Phone phone, int direction, Done done) {
        Race game = phone.midlet.game;
        // The lane is an ellipse centred on TRACK_X, TRACK_Y, whose radii are the middle radii
        // plus the team's LANE offset.
        double rx = Race.MIDDLE_RX + Race.LANE[game.team];
        double ry = Race.MIDDLE_RY + Race.LANE[game.team];
        // The 4000-frame cap ends the drive even if done never becomes true.
        for (int i = 0; i < 4000 && !done.now(game); i++) {
            // t is the sleigh's angle on the ellipse, found by dividing each offset by its radius,
            // then moved 0.35 rad (about 20 degrees) ahead in the chosen direction.
            double t = Math.atan2((game.y - Race.TRACK_Y) / ry, (game.x - Race.TRACK_X) / rx) + direction * 0.35;
            // want is the bearing in degrees from the sleigh to the point at angle t on the lane.
            double want = Math.toDegrees(Math.atan2(Race.TRACK_Y + ry * Math.sin(t) - game.y, Race.TRACK_X + rx * Math.cos(t) - game.x));
            // This brings the difference into -180..180. For example, want 10 and heading 350 give
            // -340 % 360 = -340, plus 540 is 200, and 200 - 180 = 20, a right turn of 20.
            double turn = ((want - game.heading) % 360 + 540) % 360 - 180;
            // Each frame starts with keyReleased(0) and then presses at most one turn key, so
            // within 3 degrees of the target neither turn key is pressed.
            game.keyReleased(0);
            if (turn > 3) {
                game.keyPressed(Race.KEY_NUM6);
            } else if (turn < -3) {
                game.keyPressed(Race.KEY_NUM4);
            }
            phone.frames(1);
        }
        game.keyReleased(0);
    }

    interface Done {
        boolean now(Race game);
    }

    @Test
    public void aWholeRaceEndsOnTheRankingThenTheScore() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        Race game = phone.startRace();
        assertSame(game, phone.current());
        // loop.state is 1 while the race runs and 0 after the finish, as the checks at either end
        // show.
        assertEquals(1, phone.midlet.loop.state);
        drive(phone, 1, new Done() {
            public boolean now(Race game) {
                return game.finished;
            }
        });
        assertTrue(game.finished);
        // progress counts quarters of the track, so a finished race stands at LAPS * 4.
        assertEquals(Race.LAPS * 4, game.progress);
        assertSame(phone.menu, phone.current());
        assertEquals(0, phone.midlet.loop.state);
        assertEquals(26, phone.menu.screenState);
        // A good drive finishes near the rivals' times, between 1:30 and 2:10.
        int time = game.minutes * 6000 + game.seconds * 100 + game.hundredths;
        assertTrue("race time " + time, time > 9000 && time < 13000);
        assertTrue(game.score > 0 && game.score < 10000);
        phone.press(Phone.FIRE);
        assertEquals(25, phone.menu.screenState);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(30, phone.menu.screenState);
    }

    @Test
    public void pauseThenResumeKeepsTheRace() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        final Race game = phone.startRace();
        drive(phone, 1, new Done() {
            public boolean now(Race game) {
                return game.progress == 1;
            }
        });
        // Time and position are recorded once the first quarter is passed, to be compared after
        // the pause.
        int time = game.time;
        double x = game.x;
        phone.press(Phone.HASH);
        assertEquals(3, phone.menu.screenState);
        assertSame(phone.menu, phone.current());
        // Twenty frames on the pause menu must leave game.time unchanged.
        phone.frames(20);
        assertEquals(time, game.time);

        // Continue Game
        phone.press(Phone.FIRE);
        // Two frames let the display switch back to the race canvas.
        phone.frames(2);
        assertSame(game, phone.current());
        assertEquals(1, game.progress);
        assertEquals(x, game.x, 0);
        phone.frames(1);
        // One running frame adds exactly FRAME_HUNDREDTHS, so the clock goes on from where it
        // stopped.
        assertEquals(time + Race.FRAME_HUNDREDTHS, game.time);

        // Main menu, then Start Game resumes too.
        phone.press(Phone.HASH);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(2, phone.menu.screenState);
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertSame(game, phone.current());
        assertEquals(1, game.progress);

        // New Game starts over from mode select.
        phone.press(Phone.HASH);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertEquals(30, phone.menu.screenState);
        phone.press(Phone.FIRE);
        phone.frames(15);
        phone.press(Phone.FIRE);
        phone.frames(1);
        // New Game resets progress to -1, and after its one frame time holds a single
        // FRAME_HUNDREDTHS.
        assertEquals(-1, game.progress);
        assertEquals(Race.FRAME_HUNDREDTHS, game.time);
    }

    @Test
    public void drivingBackwardsRoundTheTrackGainsNoLap() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        Race game = phone.startRace();
        drive(phone, -1, new Done() {
            public boolean now(Race game) {
                return game.progress <= -5;
            }
        });
        // Driving the other way counts progress down a quarter at a time, so -5 is more than a
        // whole lap backwards, yet lap() stays 1.
        assertEquals(-5, game.progress);
        assertEquals(1, game.lap());
        assertFalse(game.finished);
    }

    @Test
    public void aShorterRaceScoresHigherWithinFourDigits() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        int[] times = {10000, 11000, 60000};
        int[] scores = new int[times.length];
        for (int i = 0; i < times.length; i++) {
            Race game = phone.startRace();
            // Setting time just before finishRace makes each race end at that time plus the frames
            // finishRace runs.
            game.time = times[i];
            phone.finishRace();
            scores[i] = game.score;
            // These presses bring the menu back to the place where the next startRace begins.
            phone.press(Phone.FIRE);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            phone.press(Phone.UP);
        }
        // 10000 and 11000 hundredths score below 10000, with the shorter race higher, while 60000
        // (ten minutes) scores 0.
        assertTrue(scores[0] > scores[1]);
        assertTrue(scores[1] < 10000);
        assertEquals(0, scores[2]);
    }

    @Test
    public void aKeptScoreShowsInTopScore() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        // A score of 100 is stored before the race, so the race's own score must land above it at
        // index 0.
        phone.midlet.game.score = 100;
        phone.midlet.scores.save();
        Race game = phone.startRace();
        phone.finishRace();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(29, phone.menu.screenState);
        phone.press(Phone.HASH);
        assertEquals(2, phone.menu.screenState);
        assertEquals(game.score, phone.midlet.scores.topScores[0]);
        assertEquals(100, phone.midlet.scores.topScores[1]);
    }
}
