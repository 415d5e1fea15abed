import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's own small font, for the info boxes, soft key labels and the country picker.
 */
public final class TextRenderer {
    /**
     * Reads on the dark blue and black boxes.
     */
    static final int normalColor = 0xFFFFFF;
    /**
     * The country picker's rows and letters on its light grey.
     */
    static final int dimColor = 0x606060;
    static final int selectedColor = 0xD01010;

    /**
     * An align of 20 centres the text on x; anything else starts it at x.
     */
    static final int CENTER = 20;

    private TextRenderer() {
    }

    static void drawText(Graphics g, String text, int x, int y, int align, int color) {
        drawText(g, text, x, y, align, Font.STYLE_PLAIN, color);
    }

    /**
     * style is a Font style. Plain small text fits rows 10 px apart.
     */
    static void drawText(Graphics g, String text, int x, int y, int align, int style, int color) {
        Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(color);
        if (align == CENTER) {
            x -= font.stringWidth(text) / 2;
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
