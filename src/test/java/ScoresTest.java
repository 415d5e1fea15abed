import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoresTest {
    ScoresServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScoresServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Phone toGlobalScorecard() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(14, phone.menu.screenState);
        return phone;
    }

    @Test
    public void theScorecardIsFetchedShownAndScrolls() throws Exception {
        server.submit("1", "Ann", 880);
        server.submit("1", "Bob", 700);
        Phone phone = toGlobalScorecard();
        phone.press(Phone.STAR);
        assertEquals(28, phone.menu.screenState);
        assertArrayEquals(new String[]{"1 Ann 880", "2 Bob 700"}, phone.menu.scoreLines);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.menu.scrollOffset);
        phone.press(Phone.HASH);
        assertEquals(2, phone.menu.screenState);
    }

    @Test
    public void aScorecardOfOneEntryShowsToo() throws Exception {
        server.submit("1", "Ann", 880);
        Phone phone = toGlobalScorecard();
        phone.press(Phone.STAR);
        assertEquals(28, phone.menu.screenState);
        assertArrayEquals(new String[]{"1 Ann 880"}, phone.menu.scoreLines);
    }

    @Test
    public void aFailedFetchReturnsToTheMenu() throws Exception {
        server.stop();
        Phone phone = toGlobalScorecard();
        phone.press(Phone.STAR);
        assertEquals(2, phone.menu.screenState);
    }

    @Test
    public void aSubmittedScoreIsStoredAndAnswered() throws Exception {
        server.submit("1", "Bob", 1);
        Phone phone = Phone.start();
        phone.toMainMenu();
        Race game = phone.startRace();
        phone.finishRace();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.STAR);
        Profile profile = phone.midlet.profile;
        assertSame(profile, phone.current());
        profile.nameField.setString("Ann Lee");
        profile.emailField.setString("ann@example.org");
        profile.commandAction(profile.okCommand, profile);
        assertEquals(60, phone.menu.screenState);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals("Bahrain", profile.country);
        RaceScreen screen = (RaceScreen) phone.current();
        for (int i = 0; i < 100 && screen.status.startsWith("Sending"); i++) {
            Thread.sleep(50);
        }
        assertEquals("Rank 1 of 2", screen.status);
        assertEquals("1 Ann Lee " + game.score + "~~2 Bob 1~~{2", server.scorecard("1"));
        phone.press(Phone.FIRE);
        assertFalse(profile.submitting);
        assertEquals(2, phone.menu.screenState);
        assertSame(phone.menu, phone.current());
    }
}
