package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite that rises from a start Y to a target Y in one of three
 * horizontal slots, then waits and restarts in a random slot.
 * <p>
 * The source {@link Image} holds four equal-width frames side by side:
 * frames 0-2 belong to the three slots, frame 3 is the hit pose shown
 * after {@link #beginHold}.
 *
 * @see #draw
 */
public final class FrameAnimator {

    public static int LEVEL_MAX    = 2;
    public static int LEVEL_NORMAL = 1;
    public static int LEVEL_MIN    = 0;

    public static final int STATE_IDLE = 0;
    public static final int STATE_UP   = 1;
    public static final int STATE_DOWN = 2;
    public static final int STATE_WAIT = 3;

    private Image       image;
    public int          frameWidth;
    public int          frameHeight;

    /** X coordinates for each slot, indexed by level. */
    private int[]       slotX;

    /** How long STATE_DOWN and STATE_WAIT last before the animator resets. */
    private long        preTime = 3000L;

    private long        countDownTime = 0L;

    /**
     * State machine state: STATE_IDLE moves up, STATE_UP stands still,
     * STATE_DOWN (hit pose) and STATE_WAIT reset after {@code preTime}.
     */
    public int state;
    /**
     * Starting screen Y coordinate.
     * Also the Y we snap back to after a cycle completes.
     */
    private int         originY;
    /**
     * Ending screen Y coordinate.
     * The animation goes back to {@code originY} once {@code y}
     * reaches or passes this value.
     */
    private int         targetY;
    /**
     * Per-tick Y decrement while in STATE_IDLE.
     */
    public int          speed     = 1;
    /** Current Y offset, decremented each tick in STATE_IDLE. */
    public int          y;
    /** Slot and frame index, chosen at random on reset. */
    public int      level;

    /**
     * Creates a new animator with zero-size frames.
     * Call {@link #setImage} and {@link #setup} before use.
     */
    public FrameAnimator() {
        frameWidth  = 0;
        frameHeight = 0;
    }

    /**
     * Configures the Y-axis bounds and the slot positions.
     * The slot positions depend on the frame width, so call
     * {@link #setImage} first.
     *
     * @param startY starting screen Y coordinate
     * @param width  overall canvas width, used to compute slot X positions
     * @param endY   ending screen Y coordinate
     */
    public final void setup(int startY, int width, int endY) {
        originY = startY;
        targetY = endY;
        slotX   = new int[3];
        // Slot 0 ends at the centre, slot 1 is centred and slot 2 starts at the centre; with width
        // 240 and frameWidth 40 the X values are 80, 100 and 120.
        slotX[0] = (width >> 1) - frameWidth;
        // Subtraction binds tighter than shift, so this is (width - frameWidth) / 2.
        slotX[1] = (width - frameWidth >> 1);
        slotX[2] = (width >> 1);

        // reset reads originY, so the bounds must be set before it.
        reset();
    }

    /**
     * Advances the animation by one tick.
     */
    public final void update() {
        if (state == STATE_IDLE) {
            // Y decreases toward targetY; if targetY is not below originY the sprite goes straight
            // to STATE_WAIT on the first tick.
            if (y > targetY) {
                y -= speed;
            } else {
                state = STATE_WAIT;
                y = originY;
                countDownTime = System.currentTimeMillis();
            }
            return;
        } else if (state == STATE_DOWN) {
            long now = System.currentTimeMillis();
            // STATE_DOWN and STATE_WAIT share the same hold; only after more than preTime ms does
            // control fall through to reset.
            if (!(now - countDownTime > preTime)) return;

        } else if (state == STATE_WAIT) {
            long now = System.currentTimeMillis();
            if (!(now - countDownTime > preTime)) return;
        } else {
            // STATE_UP never changes on its own; only beginHold or an outside state change moves
            // it on.
            return;
        }

        reset();
    }

    /**
     * Moves the animator back to {@code originY}, picks a random slot
     * and enters STATE_UP.
     */
    public final void reset() {
        y     = originY;
        level = CakeGame.randomIndex(3);
        state = STATE_UP;
    }

    /**
     * Attaches a sprite sheet.
     * The image is expected to contain four equal-width frames side by side.
     *
     * @param img the source image (four frames horizontally)
     */
    public final void setImage(Image img) {
        image       = img;
        // Width is divided by four frames; widths not divisible by four drop the remainder.
        frameWidth  = image.getWidth() >> 2;
        frameHeight = image.getHeight();
    }

    /**
     * Triggers the hit pose: sets the state machine to STATE_DOWN
     * and starts the hold timer.
     */
    public final void beginHold() {
        state = STATE_DOWN;
        countDownTime = System.currentTimeMillis();
    }

    /**
     * Renders the current frame at the animator's position.
     *
     * @param g Graphics context to draw into
     */
    public final void draw(Graphics g) {
        // The hit pose always uses frame 3 regardless of slot; otherwise the frame index equals
        // the slot.
        int sx = state == STATE_DOWN ? frameWidth * 3 : frameWidth * level;
        // slotX is only built by setup, so draw before setup throws NullPointerException.
        CakeGame.drawClipped(g, image, slotX[level], y, sx, 0, frameWidth, frameHeight);
    }
}
