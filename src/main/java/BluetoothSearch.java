import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Joins a two-phone game: searches for phones nearby, then connects to the game's service on the
 * one chosen, on its own thread.
 */
public final class BluetoothSearch implements DiscoveryListener, Runnable {
    /**
     * Exists from the start, so that leaving the search can close it while the search runs.
     */
    Link link = new Link();
    volatile boolean connected;

    private DiscoveryAgent agent;
    private Vector devices = new Vector();
    private volatile String[] names;
    private RemoteDevice target;
    private String url;
    private boolean searchDone;

    public BluetoothSearch() {
        link.discovery = this;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
        }
    }

    /**
     * The names of the phones found so far, or null until one is found.
     */
    public String[] getDeviceNames() {
        return names;
    }

    public synchronized void connect(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                target = (RemoteDevice) devices.elementAt(i);
            }
        }
        new Thread(this).start();
    }

    public void run() {
        try {
            agent.cancelInquiry(this);
            synchronized (this) {
                url = null;
                searchDone = false;
                agent.searchServices(null, new UUID[]{GameHost.SERVICE}, target, this);
                while (!searchDone) {
                    wait();
                }
            }
            if (url != null) {
                link.open((StreamConnection) Connector.open(url));
                connected = true;
            }
        } catch (Exception e) {
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        String name;
        try {
            name = device.getFriendlyName(false);
        } catch (IOException e) {
            name = device.getBluetoothAddress();
        }
        // A new array each time, so a paint never sees one half filled.
        synchronized (this) {
            devices.addElement(device);
            String[] found = new String[devices.size()];
            if (names != null) {
                System.arraycopy(names, 0, found, 0, names.length);
            }
            found[found.length - 1] = name;
            names = found;
        }
    }

    public void inquiryCompleted(int discType) {
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        searchDone = true;
        notifyAll();
    }
}
