package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one animation of the table below from the image it is given: the customers, the player
 * and what he carries, the ovens, the day clock, the trash can hint and the money labels.
 */
public final class Sprite {

    /**
     * One row an animation id: x and y of frame 0 in the image, the frame width and height, the
     * offset of the frame's top-left corner from the point given to draw (for walkers that point
     * is the feet), then the time of each frame in painted frames, 0 for a frame that is held
     * until a caller moves on. Frame n lies n frame widths right of frame 0.
     */
    private static final short[][] ANIMATIONS = {
        // 0-5 customer effects, once through: heart won (0, 1), leaving (2, 3), heart lost (4, 5)
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 3}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 3},
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 3}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 3},
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 3}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 3},
        // 6-15 customer limbs, frame 3 held, frame 4 ends them: seated (6, 7), done eating (8, 9),
        // ordering cake 1, 2 or 3 (10-15)
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4},
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4},
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4},
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4},
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4},
        // 16-35 customers walking, kind * 4 + direction + 16 (up, down, left, right)
        {0, 0, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 60, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 120, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 180, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 0, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 60, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 120, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 180, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 0, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 60, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 120, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 180, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 0, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 60, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 120, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 180, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 0, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 60, 24, 60, -12, -60, 3, 3, 3, 3},
        {0, 120, 24, 60, -12, -60, 3, 3, 3, 3}, {0, 180, 24, 60, -12, -60, 3, 3, 3, 3},
        // 36, 37 reading the menu once, then 38, 39 looping
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 3}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 3},
        {0, 24, 24, 24, -12, -24, 5, 5}, {0, 24, 24, 24, -12, -24, 5, 5},
        // 40-55 the player, 40 + direction, + 4 carrying, + 8 for the second character
        {0, 0, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 48, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 96, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 144, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 192, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 240, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 288, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 336, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 0, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 48, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 96, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 144, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 192, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 240, 24, 48, -12, -48, 2, 2, 2, 2},
        {0, 288, 24, 48, -12, -48, 2, 2, 2, 2}, {0, 336, 24, 48, -12, -48, 2, 2, 2, 2},
        // 56, 57 faces while eating, drawn from the top-left like the seated body
        {20, 0, 20, 33, 0, 0, 5, 5}, {20, 33, 20, 57, 0, 0, 5, 5},
        // 58 an oven: empty, baking, ready, burnt; 59 its steam while baking, 60 its smoke when burnt
        {0, 0, 36, 44, -18, -44, 0, 0, 0, 0}, {0, 0, 24, 16, -12, -60, 4, 4}, {0, 16, 24, 16, -12, -60, 4, 4},
        // 61 the trash can hint; 62-64 burnt cakes 4-6
        {0, 0, 24, 32, 0, 0, 3, 3}, {0, 0, 18, 17, -9, -17, 4, 4}, {0, 0, 18, 17, -9, -17, 4, 4},
        {0, 0, 18, 17, -9, -17, 4, 4},
        // 65-67 cakes 1-3, frames 0-3 as they are eaten; 68 dishes
        {0, 0, 18, 17, -9, -17, 0, 0, 0, 0}, {0, 0, 18, 17, -9, -17, 0, 0, 0, 0},
        {0, 0, 18, 17, -9, -17, 0, 0, 0, 0}, {0, 0, 18, 17, -9, -17, 0},
        // 69 the day clock, 12 positions
        {0, 0, 16, 16, -8, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 70, 71 customer limbs while waiting for a seat, as 6-15
        {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4}, {0, 0, 24, 24, -12, -24, 3, 3, 3, 0, 4},
        // 72 labels: tips of health 1-6, -15 of the trash, +10 of two served, +10 flash
        {0, 0, 28, 12, -14, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /** Id of the current animation. */
    public int animeNumber = -1;
    /** Draws nothing while set; a non-looping animation sets it when it runs past its last frame. */
    public boolean hide = true;

    private Image image;
    private boolean loop;
    /**
     * Index into the current row's frame times.
     */
    private int frame;
    /**
     * Painted frames spent so far on the current frame.
     */
    private int time;

    /**
     * Starts animation id on image from its first frame and shows it.
     */
    public final void setAnimation(int id, Image image, boolean loop) {
        this.image = image;
        setAnimation(id, loop);
    }

    /**
     * Starts animation id on the current image from its first frame and shows it.
     */
    public final void setAnimation(int id, boolean loop) {
        // id must be a row of ANIMATIONS; nothing checks it, and a bad id throws at draw or
        // advance.
        animeNumber = id;
        this.loop = loop;
        // Any new animation shows the sprite again, even after reset; the two-argument form keeps
        // the image, which reset may have cleared.
        hide = false;
        setFrame(0);
    }

    /**
     * Jumps to a frame of the current animation; hide is left as it is.
     */
    public final void setFrame(int index) {
        frame = index;
        // The new frame gets its full time.
        time = 0;
    }

    /**
     * Moves to the next frame, after the last back to the first.
     */
    public final void advance() {
        // The frame count is the row length less its six leading numbers; row 58 has 4 frames, so
        // frame 3 advances to 0.
        setFrame((frame + 1) % (ANIMATIONS[animeNumber].length - 6));
    }

    /**
     * Paints the current frame for the point x, y; only when animate is set does its time run.
     */
    public final void draw(Graphics g, int x, int y, boolean animate) {
        // After reset the image is null, so nothing is drawn even if hide was cleared again.
        if (hide || image == null) {
            return;
        }
        short[] animation = ANIMATIONS[animeNumber];
        // The source x steps one frame width per frame; frame 2 of a 24-wide row starts 48 pixels
        // right of frame 0.
        CakeGame.drawClipped(g, image, x + animation[4], y + animation[5], animation[0] + frame * animation[2],
                animation[1], animation[2], animation[3]);
        // A time of 0 holds the frame without counting, so only setFrame or advance leave it. Time
        // runs only when animate is set.
        if (animate && animation[6 + frame] > 0 && ++time >= animation[6 + frame]) {
            time = 0;
            if (++frame == animation.length - 6) {
                if (loop) {
                    frame = 0;
                } else {
                    // A one-shot animation stays on its last frame but hidden; rows 6 to 15 hold
                    // frame 3, then frame 4 runs 4 painted frames before they hide.
                    frame--;
                    hide = true;
                }
            }
        }
    }

    /**
     * Drops the image and hides.
     */
    public final void reset() {
        image = null;
        hide = true;
    }
}
