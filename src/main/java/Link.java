import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;

/**
 * The connection to a friend's phone during a two-phone race. Each side sends its sleigh's
 * position every frame, and a thread of its own reads the friend's, so no frame waits on the air.
 */
public final class Link implements Runnable {
    StreamConnection connection;
    DataInputStream in;
    DataOutputStream out;
    volatile boolean closed;
    /**
     * Set while a device search runs for this link, so that close() also ends the search.
     */
    DiscoveryListener discovery;

    volatile boolean friendSeen;
    volatile int friendX;
    volatile int friendY;
    volatile int friendHeading;

    /**
     * Takes over an opened connection, or closes it when this link was closed meanwhile.
     */
    synchronized void open(StreamConnection c) throws IOException {
        if (closed) {
            c.close();
            throw new IOException("Link closed");
        }
        connection = c;
        in = c.openDataInputStream();
        out = c.openDataOutputStream();
        new Thread(this).start();
    }

    /**
     * A failed send means the friend has gone, and the race goes on alone.
     */
    void send(int x, int y, int heading) {
        if (closed || out == null) {
            return;
        }
        try {
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(heading);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void run() {
        try {
            while (!closed) {
                int x = in.readShort();
                int y = in.readShort();
                int heading = in.readShort();
                friendX = x;
                friendY = y;
                friendHeading = heading;
                friendSeen = true;
            }
        } catch (IOException e) {
            close();
        }
    }

    synchronized void close() {
        closed = true;
        if (discovery != null) {
            try {
                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(discovery);
            } catch (Exception e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
