/**
 * Moves a menu cursor by step px a frame to its target row, repainting each frame. Keys are
 * ignored while it moves.
 */
public final class MenuScroller extends Thread {
    private GameScreen screen;
    private int targetY;
    private int step;
    private boolean settings;

    public MenuScroller(GameScreen screen, int targetY, int step, boolean settings) {
        this.screen = screen;
        this.targetY = targetY;
        this.step = step;
        this.settings = settings;
        // Set here, on the key's own thread, so that no key slips in before the thread runs.
        GameScreen.setKeysLocked(screen, true);
    }

    public void run() {
        int y = settings ? screen.settingsCursorY : screen.cursorY;
        while (y != targetY) {
            if (Math.abs(targetY - y) <= step) {
                y = targetY;
            } else {
                y += (targetY > y) ? step : -step;
            }
            if (settings) {
                screen.settingsCursorY = y;
            } else {
                screen.cursorY = y;
            }
            screen.repaintScreen();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {}
        }
        GameScreen.setKeysLocked(screen, false);
    }
}
