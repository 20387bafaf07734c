import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a sheet of glyph rows, each height px tall. A '\n' in chars starts the next
 * row; within a row the glyphs sit side by side at the widths the table gives, one entry per
 * glyph. A character with no glyph (the space) advances without drawing.
 */
public final class BitmapFont {
    private Image sheet;
    private char[] chars;
    private int spacing;
    private int height;
    /** Sheet position of each entry of chars; -1 for the '\n' row breaks. */
    private int[] glyphX;
    private int[] glyphY;
    private int[] glyphWidth;

    public BitmapFont(Image sheet, char[] chars, short[] widths, int spacing, int height) {
        this.sheet = sheet;
        this.chars = chars;
        this.spacing = spacing;
        this.height = height;
        glyphX = new int[chars.length];
        glyphY = new int[chars.length];
        glyphWidth = new int[chars.length];
        int x = 0;
        int y = 0;
        int glyph = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                glyphX[i] = -1;
                x = 0;
                y += height;
                continue;
            }
            glyphX[i] = x;
            glyphY[i] = y;
            glyphWidth[i] = widths[glyph++];
            x += glyphWidth[i];
        }
    }

    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c && glyphX[i] != -1) {
                return i;
            }
        }
        return -1;
    }

    /** Advance of the glyph at index without its spacing; no glyph (-1) takes half the height. */
    private int widthOf(int index) {
        return (index == -1) ? height / 2 : glyphWidth[index];
    }

    /** Width of length characters from offset: their advances with spacing between them. */
    public int substringWidth(char[] text, int offset, int length) {
        if (length <= 0) {
            return 0;
        }
        int width = spacing * (length - 1);
        for (int i = offset; i < offset + length; i++) {
            width += widthOf(indexOf(text[i]));
        }
        return width;
    }

    public int stringWidth(char[] text) {
        return substringWidth(text, 0, text.length);
    }

    /** Line height: the glyph height plus spacing. */
    public int getHeight() {
        return height + spacing;
    }

    /**
     * Draws text with its anchor at x, y: LEFT, RIGHT or HCENTER across, TOP or BOTTOM down
     * (TOP|LEFT when neither is given).
     */
    public void drawChars(Graphics graphics, char[] text, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length; i++) {
            int index = indexOf(text[i]);
            int width = widthOf(index);
            if (index != -1) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(x, y, width, height);
                graphics.drawImage(sheet, x - glyphX[index], y - glyphY[index], Graphics.TOP | Graphics.LEFT);
            }
            x += width + spacing;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
