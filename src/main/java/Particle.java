import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A burst of sparks where a gem bursts: each paint draws the sparks and moves them one frame on,
 * until life frames have passed.
 */
public final class Particle {
    private static final Random random = new Random();
    private int[] xs;
    private int[] ys;
    private int[] dxs;
    private int[] dys;
    private int[] colours;
    private int life;

    public Particle(int count, int x, int y, int speed, int life, int[] colours) {
        xs = new int[count];
        ys = new int[count];
        dxs = new int[count];
        dys = new int[count];
        this.colours = colours;
        this.life = life;
        for (int i = 0; i < count; i++) {
            xs[i] = x;
            ys[i] = y;
            // Each spark takes its own direction, -speed..speed on each axis.
            dxs[i] = random.nextInt() % (speed + 1);
            dys[i] = random.nextInt() % (speed + 1);
        }
    }

    public void paint(Graphics graphics) {
        if (life == 0) {
            return;
        }
        for (int i = 0; i < xs.length; i++) {
            graphics.setColor(colours[i % colours.length]);
            graphics.fillRect(xs[i] - 1, ys[i] - 1, 3, 3);
            xs[i] += dxs[i];
            ys[i] += dys[i];
        }
        life--;
    }

    public int getLife() {
        return life;
    }
}
