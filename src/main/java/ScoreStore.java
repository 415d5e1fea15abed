import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five local best scores, highest first, and the player's record line, kept in RMS.
 */
public final class ScoreStore {
    private static final String STORE = "scores";

    FormulaFirestorm midlet;
    int[] topScores = new int[5];
    String record = "";

    public ScoreStore(FormulaFirestorm midlet) {
        this.midlet = midlet;
        // A phone with nothing saved yet starts with five zeros.
        try {
            byte[] data = readRecord(STORE);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < topScores.length; i++) {
                    topScores[i] = in.readInt();
                }
                record = in.readUTF();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the last race's score in its place when it beats the lowest of the five, then writes
     * the five and the record.
     */
    public void save() {
        int score = midlet.game.score;
        if (score > topScores[topScores.length - 1]) {
            int i = topScores.length - 1;
            for (; i > 0 && topScores[i - 1] < score; i--) {
                topScores[i] = topScores[i - 1];
            }
            topScores[i] = score;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < topScores.length; i++) {
                out.writeInt(topScores[i]);
            }
            out.writeUTF(record);
            writeRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Each store holds a single record; null when nothing has been saved yet.
     */
    static byte[] readRecord(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] data = (rs.getNumRecords() > 0) ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return data;
    }

    static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }
}
