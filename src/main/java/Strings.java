/**
 * Character helpers for the bitmap-font counters.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Pads chars on the left with pad up to length; longer input is returned as it is.
     */
    public static char[] padLeft(char[] chars, char pad, int length) {
        if (chars.length >= length) {
            return chars;
        }
        char[] result = new char[length];
        int padCount = length - chars.length;
        for (int i = 0; i < padCount; i++) {
            result[i] = pad;
        }
        System.arraycopy(chars, 0, result, padCount, chars.length);
        return result;
    }
}
