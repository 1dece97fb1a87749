package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One of the three ovens, at spots 1 to 3. States: 0 not in this level (nothing drawn), 1 empty,
 * 2 baking, 3 ready, 4 burnt. The player arriving at an empty oven puts a cake in; Cursor takes a
 * ready or burnt cake out and sets the oven back to 1.
 */
public final class Marker {
    /** Seconds from putting a cake in until it is ready. */
    public static final int BAKING_SECONDS = 6;
    /** Seconds a ready cake waits in the oven before it burns. */
    public static final int BURNING_SECONDS = 10;

    public CakeGame game;
    /** Oven 0, 1 or 2; its spot is CakeGame.spotPositions[index]. */
    public int index;
    public int state;
    /** Time of the last state change; baking and burning are measured from it. */
    public long startTime;

    /** The oven, drawn behind the customers, and its steam or smoke, drawn in front. */
    public Sprite oven = new Sprite();
    public Sprite smoke = new Sprite();

    public Marker(CakeGame game) {
        this.game = game;
    }

    /**
     * Puts oven index into this level, empty.
     */
    public final void start(int index) {
        this.index = index;
        setState(1);
    }

    public final void setState(int state) {
        this.state = state;
        // Every change restarts the clock, so a cake burns BURNING_SECONDS after it became ready,
        // not after it went in.
        startTime = CakeGame.nowMillis;
        if (state == 0) {
            // State 0 drops both images, so paint and draw show nothing until start is called
            // again.
            release();
            return;
        }
        // Each oven has two images: the oven itself (ovenImage) and the air above it (ovenSmokeImage).
        Image back = index == 0 ? CakeGame.ovenImage0 : index == 1 ? CakeGame.ovenImage1 : CakeGame.ovenImage2;
        Image front = index == 0 ? CakeGame.ovenSmokeImage0 : index == 1 ? CakeGame.ovenSmokeImage1 : CakeGame.ovenSmokeImage2;
        oven.setAnimation(58, back, false);
        // States 1 to 4 are frames 0 to 3 of animation 58, whose frame times are all 0, so the
        // frame stays put.
        oven.setFrame(state - 1);
        if (state == 2) {
            smoke.setAnimation(59, front, true);
        } else if (state == 4) {
            smoke.setAnimation(60, front, true);
        } else {
            // Empty and ready ovens show nothing above them.
            smoke.hide = true;
        }
    }

    /**
     * A baking cake becomes ready, and a ready one burns, once its time since startTime is up.
     */
    public final void tick() {
        // At most one step a tick; reaching ready restarts startTime, so a burnt cake needs a
        // later tick at least BURNING_SECONDS on.
        if (state == 2 && CakeGame.secondsSince(startTime) >= BAKING_SECONDS) {
            setState(3);
        } else if (state == 3 && CakeGame.secondsSince(startTime) >= BURNING_SECONDS) {
            setState(4);
        }
    }

    public final void paint(Graphics g) {
        oven.draw(g, CakeGame.spotPositions[index][0], CakeGame.spotPositions[index][1], true);
    }

    public final void draw(Graphics g) {
        smoke.draw(g, CakeGame.spotPositions[index][0], CakeGame.spotPositions[index][1], true);
    }

    public final void release() {
        oven.reset();
        smoke.reset();
    }
}
