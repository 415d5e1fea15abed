import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu font: fixed-size glyphs read from a .fnt file, one image per glyph for each palette
 * row. A pixel value is an index into the palette row, and index 0 stays transparent.
 */
public final class BitmapFont {
    String chars;
    int cellWidth;
    int cellHeight;
    /**
     * glyphs[row][i] is chars.charAt(i) drawn in palette row row.
     */
    Image[][] glyphs;
    int colorIndex;

    /**
     * The file holds a line with the cell width and height, then for each character a line with
     * the character and one line of digits for each pixel row. Lines starting with # are comments.
     */
    public static BitmapFont load(String path, int[][] palette) throws IOException {
        InputStream in = BitmapFont.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Missing " + path);
        }
        StringBuffer text = new StringBuffer();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\r') {
                text.append((char) b);
            }
        }
        in.close();

        BitmapFont font = new BitmapFont();
        String data = text.toString();
        int pos = 0;
        String line;
        do {
            int end = data.indexOf('\n', pos);
            line = data.substring(pos, end);
            pos = end + 1;
        } while (line.startsWith("#"));
        int space = line.indexOf(' ');
        font.cellWidth = Integer.parseInt(line.substring(0, space));
        font.cellHeight = Integer.parseInt(line.substring(space + 1).trim());

        // Each glyph takes its character line plus one line per pixel row.
        StringBuffer chars = new StringBuffer();
        Vector pixels = new Vector();
        while (pos < data.length()) {
            chars.append(data.charAt(pos));
            pos = data.indexOf('\n', pos) + 1;
            int[] glyph = new int[font.cellWidth * font.cellHeight];
            for (int y = 0; y < font.cellHeight; y++) {
                for (int x = 0; x < font.cellWidth; x++) {
                    glyph[y * font.cellWidth + x] = data.charAt(pos + x) - '0';
                }
                pos = data.indexOf('\n', pos) + 1;
            }
            pixels.addElement(glyph);
        }
        font.chars = chars.toString();
        int count = pixels.size();

        font.glyphs = new Image[palette.length][count];
        int[] argb = new int[font.cellWidth * font.cellHeight];
        for (int row = 0; row < palette.length; row++) {
            for (int i = 0; i < count; i++) {
                for (int p = 0; p < argb.length; p++) {
                    int index = ((int[]) pixels.elementAt(i))[p];
                    argb[p] = (index == 0) ? 0 : 0xFF000000 | palette[row][index];
                }
                font.glyphs[row][i] = Image.createRGBImage(argb, font.cellWidth, font.cellHeight, true);
            }
        }
        return font;
    }

    public void setColorIndex(int index) {
        colorIndex = index;
    }

    /**
     * gap is the space between letters in px; -1 lets neighbouring letters share their edge column.
     * Characters the font lacks are left blank.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor, int gap) {
        int width = text.length() * (cellWidth + gap) - gap;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph != -1) {
                g.drawImage(glyphs[colorIndex][glyph], x + i * (cellWidth + gap), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
