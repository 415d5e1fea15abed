/*
 * Runs the game in this JVM against a BluetoothPeer child process, with both attached to one
 * BlueCove emulator registry that is started once for the class on a free port. Each test drives
 * the phone's menus to the create or join screen, leaves it once to check that the link closes,
 * goes back in, then waits for the peer's printed lines and for the race canvas. A reader thread
 * gathers the peer's output into peerLines, and peerSaid searches it. The @After hook kills the
 * peer, so the next test starts a new one.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two phones on BlueCove's emulated radio: the game in this JVM and BluetoothPeer in another.
 */
public class BluetoothTest {
    /**
     * The registry port, shared by this JVM's system properties and each peer's -D flags;
     * startRadio sets it before any test runs.
     */
    static String port;
    /**
     * Each peer is a new phone, so that no connection of an earlier peer's lingers at its address.
     */
    static int peers = 10;
    /**
     * The running test's child process, null until startPeer is called.
     */
    Process peer;
    /**
     * The reader thread fills this list and peerSaid reads it, each on its own thread, so both
     * lock on the list itself.
     */
    final List<String> peerLines = new ArrayList<String>();

    @BeforeClass
    public static void startRadio() throws Exception {
        // Binding to 0 asks the OS for a free port, which is read and then released so the
        // registry can bind it next.
        ServerSocket free = new ServerSocket(0);
        port = "" + free.getLocalPort();
        free.close();
        com.intel.bluetooth.rmi.Server.start(port);
        // These properties are set before any test asks for the local device, so the game's radio
        // joins the same emulated registry as the peers.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
    }

    @After
    public void stopPeer() {
        if (peer != null) {
            // Without destroy the peer keeps looping for as long as its link stays open.
            peer.destroy();
        }
    }

    void startPeer(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // The child runs with this JVM's own java binary and classpath, so it loads the same game
        // classes and BlueCove.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Dbluecove.stack=emulator");
        command.add("-Dbluecove.emu.rmiRegistryHost=localhost");
        command.add("-Dbluecove.emu.rmiRegistryPort=" + port);
        command.add("-Dbluecove.deviceID=" + peers++);
        command.add("BluetoothPeer");
        for (int i = 0; i < args.length; i++) {
            command.add(args[i]);
        }
        // Stderr is merged into stdout, so the peer's stack traces also land in peerLines and show
        // in peerSaid's failure message.
        peer = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // The thread drains the pipe while the peer prints every 50 ms, and it ends quietly when
        // the stream closes or the process is destroyed.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        synchronized (peerLines) {
                            peerLines.add(line);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * The first line the peer printed that starts with prefix, waiting up to 30 s for it.
     */
    String peerSaid(String prefix) throws Exception {
        // 600 polls of 50 ms make the 30 s. Lines are never removed, so a later call with the same
        // prefix returns the same first match at once.
        for (int i = 0; i < 600; i++) {
            synchronized (peerLines) {
                for (int j = 0; j < peerLines.size(); j++) {
                    if (peerLines.get(j).startsWith(prefix)) {
                        return peerLines.get(j).substring(prefix.length());
                    }
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("peer said no " + prefix + ": " + peerLines);
        return null;
    }

    /**
     * Runs frames 50 ms apart, as the phone does, until the race has the display.
     */
    static void framesUntilRace(Phone phone) throws Exception {
        // Each check goes through current(), which first lets the display run its queued calls, so
        // a screen change queued by the last frame is seen.
        for (int i = 0; i < 600 && phone.current() != phone.midlet.game; i++) {
            phone.frames(1);
            Thread.sleep(50);
        }
        assertSame(phone.midlet.game, phone.current());
    }

    /**
     * Both sleighs' positions cross the air, then the finish shows the race time and the score.
     */
    void raceEachOther(Phone phone) throws Exception {
        Race game = phone.midlet.game;
        // At least 5 frames run even when friendSeen is already true, and at most 100 frames wait
        // for the first position from the peer.
        for (int i = 0; i < 100 && (i < 5 || !game.link.friendSeen); i++) {
            phone.frames(1);
            Thread.sleep(50);
        }
        assertTrue(game.link.friendSeen);
        // The peer sends y 40 and x = 30 + i % 50, so x always lies in 30..79.
        assertEquals(40, game.link.friendY);
        assertTrue(game.link.friendX >= 30 && game.link.friendX < 80);
        // Only the first "saw" line counts, because peerSaid returns the earliest match.
        String[] seen = peerSaid("saw ").split(" ");
        assertEquals(Race.TRACK_X + 8, Integer.parseInt(seen[0]), 2);
        phone.finishRace();
        // A two-phone finish lands on state 24, not the 26 that RaceTest's single-player finish
        // reaches, and FIRE then leads to 25.
        assertEquals(24, phone.menu.screenState);
        phone.press(Phone.FIRE);
        assertEquals(25, phone.menu.screenState);
    }

    static Phone toMultiPlayer() throws Exception {
        Phone phone = Phone.start();
        // From the main menu: FIRE on the first row, a frame for the next screen, then DOWN and
        // FIRE, which must land on state 32.
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.frames(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(32, phone.menu.screenState);
        return phone;
    }

    /**
     * Enters the create or join screen from 32, leaves it with # for the main menu, then comes back
     * through Start Game. Leaving closes the first visit's link.
     */
    static void cancelThenAgain(Phone phone, int screen) {
        phone.press(Phone.FIRE);
        assertEquals(screen, phone.menu.screenState);
        // The link is taken before leaving, because afterwards the test only checks this object's
        // closed flag. Screen 40 goes with the host and any other screen with the search.
        Link cancelled = (screen == 40) ? phone.midlet.host.link : phone.midlet.search.link;
        phone.press(Phone.HASH);
        assertEquals(2, phone.menu.screenState);
        assertTrue(cancelled.closed);
        // No DOWN is pressed on the way back, yet the assertion below expects the same screen as
        // the first visit, for both 40 and 41.
        phone.press(Phone.FIRE);
        phone.frames(1);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(screen, phone.menu.screenState);
    }

    @Test
    public void createWaitsForAFriendThenBothRace() throws Exception {
        Phone phone = toMultiPlayer();
        cancelThenAgain(phone, 40);
        // The peer starts only once the phone waits on the create screen, and it searches for this
        // JVM's friendly name until that name appears.
        startPeer("join", LocalDevice.getLocalDevice().getFriendlyName());
        framesUntilRace(phone);
        assertEquals(peerSaid("name "), phone.midlet.host.getOpponentName());
        // The hosting phone races as team 0; the joining phone in the other test races as team 1.
        assertEquals(0, phone.midlet.game.team);
        raceEachOther(phone);
    }

    @Test
    public void joinListsTheFriendConnectsThenBothRace() throws Exception {
        // Here the peer hosts first, and its printed name is awaited before the phone starts
        // searching, so the name can show up in the list.
        startPeer("host");
        String friend = peerSaid("name ");
        Phone phone = toMultiPlayer();
        phone.press(Phone.DOWN);
        cancelThenAgain(phone, 41);
        // found copes with a null deviceNames while the search has no results yet.
        for (int i = 0; i < 600 && !BluetoothPeer.found(phone.menu.deviceNames, friend); i++) {
            phone.frames(1);
            Thread.sleep(50);
        }
        // DOWN moves selectedPlayer row by row until it points at the peer's name, which the loop
        // above found in the list.
        while (!friend.equals(phone.menu.deviceNames[phone.menu.selectedPlayer])) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        framesUntilRace(phone);
        assertTrue(phone.midlet.search.connected);
        assertEquals(1, phone.midlet.game.team);
        assertNotNull(peerSaid("joined by "));
        raceEachOther(phone);
    }
}
