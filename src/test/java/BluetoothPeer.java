import javax.bluetooth.LocalDevice;

/**
 * The friend's phone in a second JVM on BlueCove's emulated radio: hosts, or joins the phone
 * named, through the game's own classes, then sends a moving position every 50 ms and prints the
 * positions it reads, until the link closes.
 */
public class BluetoothPeer {
    public static void main(String[] args) throws Exception {
        System.out.println("name " + LocalDevice.getLocalDevice().getFriendlyName());
        Link link;
        if (args[0].equals("host")) {
            GameHost host = new GameHost();
            while (host.getOpponentName() == null) {
                Thread.sleep(50);
            }
            System.out.println("joined by " + host.getOpponentName());
            link = host.link;
        } else {
            BluetoothSearch search = new BluetoothSearch();
            while (!found(search.getDeviceNames(), args[1])) {
                Thread.sleep(50);
            }
            search.connect(args[1]);
            while (!search.connected) {
                Thread.sleep(50);
            }
            System.out.println("connected");
            link = search.link;
        }
        for (int i = 0; !link.closed; i++) {
            link.send(30 + i % 50, 40, 90);
            if (link.friendSeen) {
                System.out.println("saw " + link.friendX + " " + link.friendY);
            }
            Thread.sleep(50);
        }
    }

    static boolean found(String[] names, String name) {
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
