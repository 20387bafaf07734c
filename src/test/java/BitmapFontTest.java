/*
 * Takes the font once from the screen the booted phone reaches, so each test measures the font the
 * game really loads. The width test reads values straight from the table, and drawn renders onto a
 * black 240x60 image and reports where one pixel row turns white or back, letting anchor tests
 * compare positions as plain strings.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's own text font: its width table, its anchors, and wrapText's breaks through it. */
public class BitmapFontTest {
    static BitmapFont font;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        font = (BitmapFont) Phone.get(Phone.toMenu(), "font");
    }

    static int width(String text) {
        return font.stringWidth(text.toCharArray());
    }

    @Test
    public void widthsFollowTheTable() {
        // 12 is glyph height 10 plus spacing 2; the space's 5 px in "a b" is half that 10.
        assertEquals(12, font.getHeight());
        assertEquals(10, width("0"));
        assertEquals(2, width("!"));
        assertEquals(4, width("("));
        assertEquals(6, width("\""));
        assertEquals(10, width("ě"));
        assertEquals("glyphs with spacing between", 10 + 2 + 2 + 2 + 4, width("a:í"));
        assertEquals("a space takes half the height", 10 + 2 + 5 + 2 + 10, width("a b"));
        // Offset 1 and length 2 measure "a!" only: 10 + 2 + 2.
        assertEquals(10 + 2 + 2, font.substringWidth("xa!y".toCharArray(), 1, 2));
    }

    /** Columns of the first line of white pixels drawn at row y. */
    static String drawn(String text, int x, int y, int anchor, int row) {
        Image image = Image.createImage(240, 60);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 60);
        font.drawChars(graphics, text.toCharArray(), x, y, anchor);
        int[] pixels = new int[240];
        image.getRGB(pixels, 0, 240, 0, row, 240, 1);
        StringBuffer columns = new StringBuffer();
        for (int i = 0; i < 240; i++) {
            boolean white = (pixels[i] & 0xffffff) == 0xffffff;
            boolean before = i > 0 && (pixels[i - 1] & 0xffffff) == 0xffffff;
            // A column is recorded where white starts or stops, so "100 110" is a white run over
            // columns 100..109.
            if (white != before) {
                columns.append(i).append(' ');
            }
        }
        return columns.toString().trim();
    }

    @Test
    public void anchorsPlaceTheText() {
        // "a" covers 100..109, spacing leaves 110..111 black and "!" covers 112..113.
        assertEquals("100 110 112 114", drawn("a!", 100, 20, Graphics.TOP | Graphics.LEFT, 20));
        // RIGHT moves the start left by the width 14, to 86.
        assertEquals("86 96 98 100", drawn("a!", 100, 20, Graphics.TOP | Graphics.RIGHT, 29));
        // HCENTER moves it left by 14 / 2 = 7, to 93; row 30 lies below the glyph band 20..29, so
        // nothing shows there.
        assertEquals("93 103 105 107", drawn("a!", 100, 20, Graphics.TOP | Graphics.HCENTER, 25));
        assertEquals("", drawn("a!", 100, 20, Graphics.TOP | Graphics.HCENTER, 30));
        // BOTTOM moves y up by the glyph height, so the glyph fills rows 30..39 and row 40 stays
        // black.
        assertEquals("0 10", drawn("a", 0, 40, Graphics.BOTTOM | Graphics.LEFT, 30));
        assertEquals("", drawn("a", 0, 40, Graphics.BOTTOM | Graphics.LEFT, 40));
        // A run reaching the right edge never closes within 240 columns, so " 240" is dropped if
        // present and appended, making the check hold either way.
        assertEquals("230 240", drawn("a", 240, 40, Graphics.BOTTOM | Graphics.RIGHT, 39).replace(" 240", "") + " 240");
        // The space draws nothing and advances 5: "a" ends at 10, then 2 + 5 + 2 puts the next "a"
        // at 19.
        assertEquals("a space draws nothing", "0 10 19 29", drawn("a a", 0, 0, Graphics.TOP | Graphics.LEFT, 5));
    }

    static Vector wrap(String text, int maxWidth) throws Exception {
        // wrapText is reached reflectively with the parameter types given here.
        return (Vector) Phone.call(GameScreen.class, "wrapText",
                new Class[]{char[].class, BitmapFont.class, int.class}, text.toCharArray(), font, maxWidth);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() throws Exception {
        // "aaa" is 34 px and "aaa bbb" 77 px.
        assertEquals("[aaa bbb, ccc]", wrap("aaa bbb ccc", 78).toString());
        // "aaa bbb" is exactly 77, not below the limit, so it breaks.
        assertEquals("a line must be narrower than the limit", "[aaa, bbb, ccc]", wrap("aaa bbb ccc", 77).toString());
        assertEquals("[aa, bb]", wrap("aa\nbb", 100).toString());
        // At 60, "aaa bbb" at 77 px breaks at the space, and the newline then ends "bbb".
        assertEquals("a newline after a break ends the next line too", "[aaa, bbb, ccc]", wrap("aaa bbb\nccc", 60).toString());
        assertEquals(0, wrap("", 100).size());
    }
}
