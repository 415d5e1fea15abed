import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Creates a two-phone game: offers the game's Bluetooth service and waits, on its own thread, for
 * one friend to join.
 */
public final class GameHost implements Runnable {
    /**
     * The game's own serial port service, which BluetoothSearch looks for.
     */
    static final UUID SERVICE = new UUID("5A1E1C4E0B5E4F1A9C2D3E4F50617283", false);

    Link link = new Link();
    StreamConnectionNotifier notifier;
    private volatile String opponentName;

    public GameHost() {
        new Thread(this).start();
    }

    public void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=SleighRace");
            synchronized (this) {
                // A cancel that came while the service opened leaves nothing to wait for.
                if (link.closed) {
                    n.close();
                    return;
                }
                notifier = n;
            }
            StreamConnection c = notifier.acceptAndOpen();
            // One friend only: the service goes, the connection stays.
            notifier.close();
            String name = RemoteDevice.getRemoteDevice(c).getFriendlyName(false);
            link.open(c);
            opponentName = name;
        } catch (Exception e) {
            link.close();
        }
    }

    /**
     * The friend's device name once connected, null before.
     */
    public String getOpponentName() {
        return opponentName;
    }

    public synchronized void close() {
        link.close();
        if (notifier != null) {
            try {
                notifier.close();
            } catch (Exception e) {
            }
        }
    }
}
