/*
 * Drives the single-player menus through Phone with key presses and frames, checking screenState
 * and other menu fields after each step. Each test starts a new headless phone, and the top-score
 * test restarts it to read back what was stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void startShowsLogoIntroAndMainMenuThatWraps() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.menu.screenState);
        // 25 frames take the phone from state 0 to state 1, and FIRE then opens the main menu at
        // state 2.
        phone.frames(25);
        assertEquals(1, phone.menu.screenState);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.menu.screenState);
        // UP from row 0 wraps to row 6 and DOWN from there wraps back to 0, so the main menu has
        // seven rows.
        phone.press(Phone.UP);
        assertEquals(6, phone.menu.menuIndex);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.menu.menuIndex);
    }

    @Test
    public void instructionsAndAboutGoBackToTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(11, phone.menu.screenState);
        phone.press(Phone.HASH);
        assertEquals(2, phone.menu.screenState);
        // Four DOWNs from row 1 reach row 5, whose FIRE opens state 15.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(15, phone.menu.screenState);
        phone.press(Phone.HASH);
        assertEquals(2, phone.menu.screenState);
    }

    @Test
    public void soundTogglesAndTheLabelFollows() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Row 2 toggles sound in place: the state stays 2, soundState flips, and the label names
        // the setting the next press would choose.
        phone.press(Phone.FIRE);
        assertEquals(2, phone.menu.screenState);
        assertEquals(1, phone.menu.soundState);
        assertEquals("Sound OFF", phone.menu.mainMenuItems[2]);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.menu.soundState);
        assertEquals("Sound ON", phone.menu.mainMenuItems[2]);
    }

    @Test
    public void topScoreKeepsTheFiveBestAcrossARestart() throws Exception {
        Phone phone = Phone.start();
        // Six scores for five places: the lowest, 100, is dropped.
        int[] races = {300, 700, 100, 500, 900, 200};
        for (int i = 0; i < races.length; i++) {
            phone.midlet.game.score = races[i];
            phone.midlet.scores.save();
        }
        // 50 beats none of the five, so the five stay as they are.
        phone.midlet.game.score = 50;
        phone.midlet.scores.save();

        // restart rebuilds the MIDlet on the same phone, so topScores can hold these values only
        // if they were written to the record store.
        phone = Phone.restart();
        phone.toMainMenu();
        // Four UPs from row 0 wrap through 6, 5 and 4 to row 3.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(13, phone.menu.screenState);
        assertArrayEquals(new int[]{900, 700, 500, 300, 200}, phone.midlet.scores.topScores);
        phone.press(Phone.HASH);
        assertEquals(2, phone.menu.screenState);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Exit both stops the frame loop and ends the MIDlet, which is no longer the current one
        // in MicroEmulator.
        assertFalse(phone.midlet.loop.running);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
