/**
 * A score that rises over the board once the blink that made it ends.
 */
public final class FloatingText {
    public int x;
    public int y;
    /** Frames shown so far; GameScreen.updateEffects removes the text at 7. */
    public int age = 0;
    /** Hidden until blinkMarked shows it. */
    public boolean visible = false;
    public char[] digits;

    public FloatingText(int x, int y, int value) {
        this.x = x;
        this.y = y;
        this.digits = String.valueOf(value).toCharArray();
    }
}
