/*
 * Checks the global scorecard and score submission against a ScoresServer. Each test starts one on
 * a free port and makes it the phone's HTTP proxy through the http.proxy system properties, so the
 * game's own URLs reach it. ErrorProxy replaces it with a raw socket that answers once with status
 * 500, to check that the phone closes its connection after an error. Each test reaches its screen
 * through Phone presses, then checks screenState, the parsed lines or the server's stored
 * scorecard.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoresTest {
    ScoresServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScoresServer(0);
        // The proxy properties are set per test, and ErrorProxy replaces only the port, so the
        // host stays 127.0.0.1.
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
        // Four DOWNs from row 0 reach row 4, which opens state 14.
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
        // STAR starts the fetch, and by the time press returns the answer is in scoreLines: one
        // line per entry, with the ~~ separators and the {count ending removed.
        phone.press(Phone.STAR);
        assertEquals(28, phone.menu.screenState);
        assertArrayEquals(new String[]{"1 Ann 880", "2 Bob 700"}, phone.menu.scoreLines);
        phone.press(Phone.DOWN);
        // One DOWN moves scrollOffset from 0 to 1.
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
        // An answer of a single entry followed by {1 still yields a one-line array.
        assertArrayEquals(new String[]{"1 Ann 880"}, phone.menu.scoreLines);
    }

    @Test
    public void aFetchAnsweredWithAnErrorHangsUp() throws Exception {
        ErrorProxy proxy = new ErrorProxy();
        Phone phone = toGlobalScorecard();
        phone.press(Phone.STAR);
        // An error answer drops the fetch and returns to the main menu at state 2, as a failed
        // connection does in the next test.
        assertEquals(2, phone.menu.screenState);
        proxy.assertHungUp();
    }

    @Test
    public void aFailedFetchReturnsToTheMenu() throws Exception {
        // With the server stopped before the fetch, the proxy connection fails outright.
        server.stop();
        Phone phone = toGlobalScorecard();
        phone.press(Phone.STAR);
        assertEquals(2, phone.menu.screenState);
    }

    // Submits the finished race as Ann Lee from Bahrain and waits for the server's answer.
    RaceScreen submit(Phone phone) throws Exception {
        // From the finish: FIRE, FIRE, then STAR opens the Profile form.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.STAR);
        Profile profile = phone.midlet.profile;
        assertSame(profile, phone.current());
        profile.nameField.setString("Ann Lee");
        profile.emailField.setString("ann@example.org");
        // The OK press is simulated by calling commandAction with the form's own command.
        profile.commandAction(profile.okCommand, profile);
        assertEquals(60, phone.menu.screenState);
        // RIGHT then FIRE picks a country on the state-60 picker, which also sends the score.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals("Bahrain", profile.country);
        RaceScreen screen = (RaceScreen) phone.current();
        // The status ends in "..." while the request is in flight, and up to 100 polls of 50 ms
        // wait for the answer.
        for (int i = 0; i < 100 && screen.status.endsWith("..."); i++) {
            Thread.sleep(50);
        }
        return screen;
    }

    @Test
    public void aSubmittedScoreIsStoredAndAnswered() throws Exception {
        // An entry with score 1 is there first, so the race's score ranks first of two.
        server.submit("1", "Bob", 1);
        Phone phone = Phone.start();
        phone.toMainMenu();
        Race game = phone.startRace();
        phone.finishRace();
        RaceScreen screen = submit(phone);
        assertEquals("Rank 1 of 2", screen.status);
        // The stored scorecard lists the new entry above the old one, in the same format the fetch
        // test parses.
        assertEquals("1 Ann Lee " + game.score + "~~2 Bob 1~~{2", server.scorecard("1"));
        phone.press(Phone.FIRE);
        // FIRE on the answered screen clears submitting and returns to the menu canvas at state 2.
        assertFalse(phone.midlet.profile.submitting);
        assertEquals(2, phone.menu.screenState);
        assertSame(phone.menu, phone.current());
    }

    @Test
    public void aSubmissionAnsweredWithAnErrorFailsAndHangsUp() throws Exception {
        ErrorProxy proxy = new ErrorProxy();
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.startRace();
        phone.finishRace();
        assertEquals("Sending failed.", submit(phone).status);
        proxy.assertHungUp();
    }

    // A bare proxy that answers one request with a server error, then waits for the phone to hang up.
    static class ErrorProxy extends Thread {
        ServerSocket proxy;
        Socket accepted;

        ErrorProxy() throws Exception {
            proxy = new ServerSocket(0);
            // Only http.proxyPort is replaced, so the phone's requests come to this socket through
            // the host set in startServer.
            System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
            // The socket is bound before the thread starts, so a request that comes before accept
            // waits in the socket's backlog.
            start();
        }

        public void run() {
            try {
                accepted = proxy.accept();
                BufferedReader request = new BufferedReader(new InputStreamReader(accepted.getInputStream()));
                // Reads header lines up to the blank line that ends them; any request body is left
                // unread.
                while (request.readLine().length() > 0) {
                }
                // Content-Length lets the phone read the five-byte body without waiting for the
                // connection to close.
                accepted.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
            } catch (Exception e) {
            }
        }

        void assertHungUp() throws Exception {
            // join waits until the answer is written. After that, read returns -1 only once the
            // phone has closed its end, and the 2 s timeout turns a connection still held into an
            // exception that fails the test.
            join();
            accepted.setSoTimeout(2000);
            assertEquals(-1, accepted.getInputStream().read());
            proxy.close();
        }
    }
}
