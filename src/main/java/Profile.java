import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The player's name, email and country, kept in RMS. As a Form it asks for the name and email
 * before a score is submitted; OK goes on to the country picker.
 */
public final class Profile extends Form implements CommandListener {
    private static final String STORE = "profile";

    FormulaFirestorm midlet;
    String name = "";
    String email = "";
    String country = "";
    /**
     * Set while the form and country picker are on the way to submitting a score.
     */
    boolean submitting;

    TextField nameField;
    TextField emailField;
    Command okCommand = new Command("OK", Command.OK, 1);

    public Profile(FormulaFirestorm midlet) {
        super("Your profile");
        this.midlet = midlet;
        try {
            byte[] data = ScoreStore.readRecord(STORE);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                name = in.readUTF();
                email = in.readUTF();
                country = in.readUTF();
            }
        } catch (Exception e) {
        }
        nameField = new TextField("Name", name, 20, TextField.ANY);
        emailField = new TextField("Email", email, 40, TextField.EMAILADDR);
        append(nameField);
        append(emailField);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        name = nameField.getString();
        email = emailField.getString();
        midlet.menuCanvas.screenState = 60;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF(email);
            out.writeUTF(country);
            ScoreStore.writeRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
