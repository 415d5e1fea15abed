/*
 * Builds the submission request as soon as the screen is created and sends it on a background
 * thread, while paint draws whatever status currently holds. run writes a single result text into
 * status, the server's trimmed answer or a failure message, and then asks for a repaint. A key
 * press at any time hands the display back to the menus, even while the request is still running.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Submits the last race's score with the player's profile to the scores server, on its own
 * thread, and shows the server's answer. A key ends the submission and returns to the main menu.
 */
public final class RaceScreen extends Canvas implements Runnable {
    FormulaFirestorm midlet;
    /**
     * Written by the network thread and read by paint on the UI thread, so it is volatile.
     */
    volatile String status = "Sending your score...";

    public RaceScreen(FormulaFirestorm midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Starting the thread here means each new RaceScreen sends exactly one submission.
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        try {
            Profile profile = midlet.profile;
            // Profile text goes through MenuCanvas.urlEncode, while the score, an int, is appended
            // as is.
            String url = "http://www.blowfishgames.example/backend/submitscore.asp?game=" + midlet.gameId + "&name=" + MenuCanvas.urlEncode(profile.name) + "&email=" + MenuCanvas.urlEncode(profile.email) + "&country=" + MenuCanvas.urlEncode(profile.country) + "&score=" + midlet.game.score;
            conn = (HttpConnection) Connector.open(url);
            // Any answer other than 200 shows the failure text, not the server's body.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.openInputStream();
            StringBuffer answer = new StringBuffer();
            int b;
            // Each byte becomes one char, so the answer is read as single-byte text.
            while ((b = in.read()) != -1) {
                answer.append((char) b);
            }
            in.close();
            status = answer.toString().trim();
        } catch (Exception e) {
            status = "Sending failed.";
        } finally {
            // An error answer leaves the connection open unless it is closed here too.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        // Called after both success and failure, so the final status always gets drawn.
        repaint();
    }

    protected void keyPressed(int key) {
        // The request thread is not stopped and may still set status after the menus return.
        midlet.profile.submitting = false;
        midlet.menuCanvas.screenState = 2;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(4, 80, 139);
        g.fillRect(24, 102, 192, 120);
        TextRenderer.drawText(g, "SUBMIT SCORE", midlet.centerX, 120, TextRenderer.CENTER, TextRenderer.normalColor);
        TextRenderer.drawText(g, "Score " + midlet.game.score, midlet.centerX, 150, TextRenderer.CENTER, TextRenderer.normalColor);
        TextRenderer.drawText(g, status, midlet.centerX, 180, TextRenderer.CENTER, TextRenderer.normalColor);
        TextRenderer.drawText(g, "Press any key", midlet.centerX, 306, TextRenderer.CENTER, TextRenderer.normalColor);
    }
}
