/*
 * Drives one walker through a numbered state machine, with CakeGame.nowMillis as its clock. init
 * parks it in state 1, and setKind then starts it walking from route point 16 to its seat. At the
 * seat, takeDamage removes a heart every few seconds, and quick moves between states 4 to 10 give
 * back a heart and pay money through owner.addMoney. The seat is shared with other walkers through
 * the Formation's slotStates and member arrays, where index 0 is the left seat and index 1 the
 * right. Leaving with hearts (state 10) or without (state 9) frees the seat and walks the route
 * backwards. paintBody and paintEffects draw the sprites and hearts at positions looked up by
 * seatIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One of the walkers on the path. State values used here:
//  2 walking the route, 9 out of health, 11 walking the route backwards
//  (back to state 1 once the route runs out)

public final class Critter {
    /**
     * Supplies the images, addMoney, stationCount and the critters array that update scans when it
     * picks a selector.
     */
    public CakeGame owner;

    /**
     * update and paintBody branch on this value, and update does nothing in states 0 and 1.
     */
    public int state;
    /**
     * Step counter used inside states 2, 5, 9 and 10; every setState zeroes it, so each state's
     * sequence starts at step 0.
     */
    public int substep;

    /**
     * Every per-kind table below has five entries, so a kind outside 0-4 throws once it is used as
     * an index.
     */
    public int kind; // 0-4 type
    public int posX, posY; // render coordinates on the path
    /**
     * Seat bookkeeping shared with other walkers: index 0 of slotStates and member belongs to left
     * seats, index 1 to right seats.
     */
    public Formation slots;
    public int seatIndex; // 0-5; even indices are on the left side
    /**
     * Walking forward counts it up to the route length, and walking backward counts it down to -1;
     * stepRoute treats either end as the end of the route.
     */
    public int waypoint; // index of the next waypoint along its route
    /**
     * Set by stepRoute and cleared by update once update has reacted to it.
     */
    public boolean atEnd;
    public boolean leftSide;

    /**
     * Starts at 6 in setKind, drops through takeDamage and rises through addLife, which stops at
     * 6.
     */
    public int health; // hearts, max 6

    /**
     * Time of the last heart lost, or of entering state 3, 4, 6 or 8; takeDamage measures its
     * interval from here.
     */
    public long attackTimer;
    /**
     * Every setState resets it; state 5 waits five seconds on it, and state 7 measures progress
     * from it.
     */
    public long idleTimer;
    /**
     * Set on entering states 3, 4 (unless coming from 3), 6 and 8; the bonus checks on entering
     * states 5, 7 and 10 measure from it.
     */
    public long stateTimer;

    public int selector; // 1..3, picked at random in state 5

    public int slot; // side index into the formation arrays

    // sprites
    public Sprite bodySprite = new Sprite();
    /**
     * The body sprite plays the walking animation, and the face sprite is drawn only in state 7,
     * at the seat.
     */
    public Sprite faceSprite = new Sprite();
    /**
     * These overlays are drawn at seat positions by paintEffects and paintBody; init, setKind and
     * reset hide them.
     */
    public Sprite limbSprite = new Sprite();
    public Sprite effectSprite = new Sprite();
    public Sprite markSprite = new Sprite();
    public Sprite flashSprite = new Sprite();

    public int progress; // seconds elapsed in state 7
    public int fadeCounter; // pixels the flash sprite has risen
    /**
     * Time of the last route step, so that walking advances at most once every 50 ms.
     */
    public long lastTick;

    // static lookup tables
    public static final byte[] kindOffsetY = {62, 66, 48, 52, 61};
    /**
     * Seconds between lost hearts while seated, per kind; kind 2 loses one every 7 seconds, so
     * without bonuses six hearts last 42 seconds.
     */
    public static final int[] attackIntervals = {10, 10, 7, 15, 8};
    /**
     * Seconds that state 7 lasts for each kind before setState(8); also the divisor that turns
     * elapsed seconds into mark frames 0-3.
     */
    public static final int[] progressSteps = {10, 10, 8, 13, 9};
    /**
     * Pixels moved per 50 ms route step; kind 3 moves 2 px per step, which is 40 px a second.
     */
    public static final int[] moveSpeeds = {3, 3, 4, 2, 3};
    /**
     * Top-left of the three seated heart icons for each seatIndex; the other two icons follow at
     * +7 and +13.
     */
    public static final short[][] hudPositions = {{35, 213}, {35, 248}, {110, 213}, {110, 248},
        {185, 213}, {185, 248}};
    /**
     * Where drawBody draws the seated figure, where drawFace draws it on the right side, and where
     * faceSprite is drawn in state 7.
     */
    public static final short[][] drawPositions = {{34, 217}, {34, 254}, {109, 217}, {109, 254},
        {184, 217}, {184, 254}};
    /**
     * Only drawFace reads this table.
     */
    public static final short[][] shadowPositions = {{33, 219}, new short[0], {108, 219}, new short[0],
        {183, 219}, new short[0]};
    public static final byte[] drawOffsets = {0, 22, 44, 66, 88};
    /**
     * Each row lists indexes into Cursor.positions for one seatIndex. Every route starts at 16,
     * the point where setKind places the walker, so the first step only moves waypoint to 1.
     */
    public static final byte[][] routes = {{16, 19, 20}, {16, 19, 21}, {16, 3, 22}, {16, 3, 23},
        {16, 5, 24}, {16, 5, 25}};
    /**
     * Anchor point of the limb and effect overlay sprites for each seatIndex.
     */
    public static final short[][] spritePositions = {{21, 221}, {67, 257}, {96, 221},
        {142, 257}, {172, 221}, {218, 257}};
    public static final byte[] tips = {0, 2, 5, 12, 20, 30, 50};
    /**
     * Start point of the rising flash for each seatIndex; paintEffects subtracts fadeCounter from
     * the y value.
     */
    public static final short[][] flashPositions = {{45, 218}, {45, 258}, {120, 218}, {120, 258},
        {195, 218}, {195, 258}};

    /**
     * Only stores the owner. init has to run before setKind, because setKind reads leftSide, which
     * init sets.
     */
    public Critter(CakeGame owner) {
        this.owner = owner;
    }

    /**
     * Returns the critter to state 0, where neither paint nor update does anything; only the
     * overlay sprites are hidden, so body and face keep their frames.
     */
    public final void reset() {
        this.flashSprite.hide = true;
        this.limbSprite.hide = true;
        this.effectSprite.hide = true;
        this.markSprite.hide = true;
        this.state = 0;
    }

    /**
     * The index fixes both the route and the side: an even index is on the left, and every table
     * indexed by seatIndex has six rows, so index must be 0..5.
     */
    public final void init(Formation formation, int index) {
        this.slots = formation;
        this.seatIndex = index;
        // For example, index 3 is on the right side and walks route {16, 3, 23}.
        this.leftSide = index % 2 == 0;
        // The flash sprite gets its image once here; later states only change its frame number and
        // reopen it by clearing hide.
        this.flashSprite.setAnimation(72, this.owner.moneyLabelImage, false);
        this.flashSprite.hide = true;
        this.limbSprite.hide = true;
        this.effectSprite.hide = true;
        this.markSprite.hide = true;
        // In state 1, update does nothing and paintBody draws neither the body nor the hearts
        // until setKind is called.
        this.setState(1);
    }

    /**
     * Each kind's body starts on the right-facing frame of its direction block (kind*4+19, so 27
     * for kind 2). The face uses animation 56 on the left side or 57 on the right, taken from that
     * kind's seat image.
     */
    public final void setKind(int newKind) {
        this.kind = newKind;
        switch (newKind) {
            case 0:
                this.bodySprite.setAnimation(19, this.owner.walkImage0, true);
                if (this.leftSide) {
                    this.faceSprite.setAnimation(56, this.owner.seatImage0, true);
                } else {
                    this.faceSprite.setAnimation(57, this.owner.seatImage0, true);
                }
                break;
            case 1:
                this.bodySprite.setAnimation(23, this.owner.walkImage1, true);
                if (this.leftSide) {
                    this.faceSprite.setAnimation(56, this.owner.seatImage1, true);
                } else {
                    this.faceSprite.setAnimation(57, this.owner.seatImage1, true);
                }
                break;
            case 2:
                this.bodySprite.setAnimation(27, this.owner.walkImage2, true);
                if (this.leftSide) {
                    this.faceSprite.setAnimation(56, this.owner.seatImage2, true);
                } else {
                    this.faceSprite.setAnimation(57, this.owner.seatImage2, true);
                }
                break;
            case 3:
                this.bodySprite.setAnimation(31, this.owner.walkImage3, true);
                if (this.leftSide) {
                    this.faceSprite.setAnimation(56, this.owner.seatImage3, true);
                } else {
                    this.faceSprite.setAnimation(57, this.owner.seatImage3, true);
                }
                break;
            case 4:
                this.bodySprite.setAnimation(35, this.owner.walkImage4, true);
                if (this.leftSide) {
                    this.faceSprite.setAnimation(56, this.owner.seatImage4, true);
                } else {
                    this.faceSprite.setAnimation(57, this.owner.seatImage4, true);
                }
        }

        // Walking starts at route point 16, which is also the first waypoint of every route.
        this.posX = Cursor.positions[16][0];
        this.posY = Cursor.positions[16][1];
        this.waypoint = 0;
        // Full health and no selector yet; hiding the overlays keeps anything left from the
        // walker's previous use of this object off screen.
        this.health = 6;
        this.selector = 0;
        this.limbSprite.hide = true;
        this.effectSprite.hide = true;
        this.markSprite.hide = true;
        this.flashSprite.hide = true;
        // In state 2, update steps along routes[seatIndex] until the route runs out.
        this.setState(2);
    }

    /**
     * Calls reset on all six sprites, including body and face, and leaves state unchanged.
     */
    public final void release() {
        this.bodySprite.reset();
        this.faceSprite.reset();
        this.limbSprite.reset();
        this.effectSprite.reset();
        this.markSprite.reset();
        this.flashSprite.reset();
    }

    /**
     * Does the entry work for the new state before storing it, so the cases can still read the old
     * state (case 4 checks for 3) and the old stateTimer for the bonus checks.
     */
    public final void setState(int newState) {
        this.substep = 0;
        // Every change restarts idleTimer, so waits measured from it count from the moment the new
        // state is entered.
        this.idleTimer = CakeGame.nowMillis;
        switch (newState) {
            // Waiting while the seat is taken: both timers start here, so the first heart is lost
            // one full interval later.
            case 3:
                if (this.leftSide) {
                    this.limbSprite.setAnimation(70, this.owner.customerImages[18], false);
                } else {
                    this.limbSprite.setAnimation(71, this.owner.customerImages[19], false);
                }

                this.stateTimer = CakeGame.nowMillis;
                this.attackTimer = CakeGame.nowMillis;
                break;
            case 4:
                // Claims the seat on this side: slotStates 2 marks it as taken and member points
                // to this walker, and states 9 and 10 undo both.
                this.slot = this.leftSide ? 0 : 1;
                this.slots.slotStates[this.slot] = 2;
                this.slots.member[this.slot] = this;
                if (this.leftSide) {
                    this.limbSprite.setAnimation(6, this.owner.customerImages[6], false);
                } else {
                    this.limbSprite.setAnimation(7, this.owner.customerImages[7], false);
                }

                // Coming from state 3 keeps the earlier stateTimer, so the 3-second bonus in state
                // 5 also counts the time already spent waiting.
                if (this.state != 3) {
                    this.stateTimer = CakeGame.nowMillis;
                }

                this.attackTimer = CakeGame.nowMillis;
                break;
            case 5:
                if (this.leftSide) {
                    this.limbSprite.setAnimation(36, this.owner.customerImages[16], false);
                } else {
                    this.limbSprite.setAnimation(37, this.owner.customerImages[17], false);
                }

                // Leaving state 4 within 3 seconds earns a heart and a rising flash, and a tip of
                // 10. After that the critter just waits for the selector.
                if (CakeGame.secondsSince(this.stateTimer) <= 3) {
                    this.addLife();
                    if (this.leftSide) {
                        this.effectSprite.setAnimation(0, this.owner.customerImages[0], false);
                    } else {
                        this.effectSprite.setAnimation(1, this.owner.customerImages[1], false);
                    }

                    this.fadeCounter = 0;
                    this.flashSprite.setFrame(8);
                    this.flashSprite.hide = false;
                    this.owner.addMoney(10);
                }
                break;
            // The limb animation follows the selector chosen in state 5: 10/11 for 1, 12/13 for 2
            // and 14/15 for 3.
            case 6:
                switch (this.selector) {
                    case 1:
                        if (this.leftSide) {
                            this.limbSprite.setAnimation(10, this.owner.customerImages[10], false);
                        } else {
                            this.limbSprite.setAnimation(11, this.owner.customerImages[11], false);
                        }
                        break;
                    case 2:
                        if (this.leftSide) {
                            this.limbSprite.setAnimation(12, this.owner.customerImages[12], false);
                        } else {
                            this.limbSprite.setAnimation(13, this.owner.customerImages[13], false);
                        }
                        break;
                    case 3:
                        if (this.leftSide) {
                            this.limbSprite.setAnimation(14, this.owner.customerImages[14], false);
                        } else {
                            this.limbSprite.setAnimation(15, this.owner.customerImages[15], false);
                        }
                }

                // stateTimer now times the 5-second bonus that is checked on entering state 7.
                this.stateTimer = CakeGame.nowMillis;
                this.attackTimer = CakeGame.nowMillis;
                break;
            case 7:
                // Entering state 7 within 5 seconds of entering state 6 earns a heart, the rising
                // flash and 10 money, like the bonus in state 5.
                if (CakeGame.secondsSince(this.stateTimer) <= 5) {
                    this.addLife();
                    if (this.leftSide) {
                        this.effectSprite.setAnimation(0, this.owner.customerImages[0], false);
                    } else {
                        this.effectSprite.setAnimation(1, this.owner.customerImages[1], false);
                    }

                    this.fadeCounter = 0;
                    this.flashSprite.setFrame(8);
                    this.flashSprite.hide = false;
                    this.owner.addMoney(10);
                }

                // Frame 4 is set only when the limb sprite is visible.
                if (!this.limbSprite.hide) {
                    this.limbSprite.setFrame(4);
                }

                // The mark sprite shows the chosen selector's cake, and in state 7 update moves it
                // through its frames as progress grows.
                switch (this.selector) {
                    case 1:
                        this.markSprite.setAnimation(65, this.owner.cakeImage1, false);
                        break;
                    case 2:
                        this.markSprite.setAnimation(66, this.owner.cakeImage2, false);
                        break;
                    case 3:
                        this.markSprite.setAnimation(67, this.owner.cakeImage3, false);
                }
                break;
            // Marks this side's slot as 3 and drops the face and mark sprites. It restarts both
            // timers, so damage and the state 10 bonus count from here.
            case 8:
                this.idleTimer = CakeGame.nowMillis;
                this.slots.slotStates[this.leftSide ? 0 : 1] = 3;
                this.faceSprite.reset();
                this.markSprite.reset();
                if (this.leftSide) {
                    this.limbSprite.setAnimation(8, this.owner.customerImages[8], false);
                } else {
                    this.limbSprite.setAnimation(9, this.owner.customerImages[9], false);
                }

                this.stateTimer = CakeGame.nowMillis;
                this.attackTimer = CakeGame.nowMillis;
                break;
            case 10:
                // Within 3 seconds the heart is added before the tip is looked up, so it raises
                // the tip too: health 5 becomes 6 and pays 50 instead of 30.
                if (CakeGame.secondsSince(this.stateTimer) <= 3) {
                    this.addLife();
                    if (this.leftSide) {
                        this.effectSprite.setAnimation(0, this.owner.customerImages[0], false);
                    } else {
                        this.effectSprite.setAnimation(1, this.owner.customerImages[1], false);
                    }
                }

                // The flash frame is health minus one, for example 0 with one heart left, whereas
                // states 5 and 7 use frame 8.
                this.flashSprite.setFrame(this.health - 1);
                this.fadeCounter = 0;
                this.flashSprite.hide = false;
                // tips has seven entries so that any health from 0 to 6 is a valid index;
                // health 6 tips 50.
                this.owner.addMoney(tips[this.health]);
                this.limbSprite.setFrame(4);
        }

        // Stored last so that the cases above still see the previous state.
        this.state = newState;
    }

    public final boolean isWalking() {
        return this.state == 2 || this.state == 11;
    }

    // moves one step toward the current waypoint; sets atEnd when the
    // route has run out
    private void stepRoute() {
        // The first two tests catch the end of a backward walk (waypoint -1) and of a forward walk
        // (waypoint equal to the length); the lookups below would throw with either index.
        if (0 <= this.waypoint && routes[this.seatIndex].length != this.waypoint
                && routes[this.seatIndex][0] != -1) {
            short targetX = Cursor.positions[routes[this.seatIndex][this.waypoint]][0];
            short targetY = Cursor.positions[routes[this.seatIndex][this.waypoint]][1];
            // Horizontal movement comes first, and vertical movement starts only once x matches,
            // so each leg between waypoints is L-shaped.
            if (this.posX < targetX) {
                this.playAnimation(3);
                this.posX += moveSpeeds[this.kind];
                // Clamps any overshoot: at x 10 with target 12 and speed 3, x becomes 13 and is
                // set back to 12.
                if (targetX < this.posX) {
                    this.posX = targetX;
                }
            } else if (targetX < this.posX) {
                this.playAnimation(2);
                this.posX -= moveSpeeds[this.kind];
                if (this.posX < targetX) {
                    this.posX = targetX;
                }
            }

            if (this.posX == targetX) {
                if (this.posY < targetY) {
                    this.playAnimation(1);
                    this.posY += moveSpeeds[this.kind];
                    if (targetY < this.posY) {
                        this.posY = targetY;
                    }
                } else if (targetY < this.posY) {
                    this.playAnimation(0);
                    this.posY -= moveSpeeds[this.kind];
                    if (this.posY < targetY) {
                        this.posY = targetY;
                    }
                }

                // The waypoint changes only once both coordinates match; state 11 steps through
                // the list backwards.
                if (this.posY == targetY) {
                    switch (this.state) {
                        case 11:
                            --this.waypoint;
                            break;
                        default:
                            ++this.waypoint;
                    }
                }
            }
        } else {
            this.atEnd = true;
        }
    }

    // each kind has a block of four direction frames starting at index 16:
    // 0 up, 1 down, 2 left, 3 right
    private void playAnimation(int direction) {
        // Example: kind 2 moving left gives 2*4+2+16 = 26. The check avoids restarting an
        // animation that is already playing.
        int frame = this.kind * 4 + direction + 16;
        if (this.bodySprite.animeNumber != frame) {
            this.bodySprite.setAnimation(frame, true);
        }

    }

    private void addLife() {
        // Stops at 6, so a bonus at full health adds nothing.
        if (this.health != 6) {
            ++this.health;
        }

    }

    private void takeDamage() {
        // Removes at most one heart per call. attackTimer restarts only when a heart is lost, so a
        // kind 0 walker loses one every 10 seconds.
        if (CakeGame.secondsSince(this.attackTimer) >= attackIntervals[this.kind]) {
            this.attackTimer = CakeGame.nowMillis;
            --this.health;
            // Reaching 0 plays effect 2 or 3 and enters state 9; otherwise effect 4 or 5 marks the
            // lost heart.
            if (this.health <= 0) {
                if (this.leftSide) {
                    this.effectSprite.setAnimation(2, this.owner.customerImages[2], false);
                } else {
                    this.effectSprite.setAnimation(3, this.owner.customerImages[3], false);
                }

                this.setState(9);
            } else {
                if (this.leftSide) {
                    this.effectSprite.setAnimation(4, this.owner.customerImages[4], false);
                } else {
                    this.effectSprite.setAnimation(5, this.owner.customerImages[5], false);
                }

            }
        }
    }

    /**
     * Picks the kind's seat image, and left and right seats read different regions of it.
     */
    private void drawBody(Graphics graphics) {
        Image image = null;
        switch (this.kind) {
            case 0:
                image = this.owner.seatImage0;
                break;
            case 1:
                image = this.owner.seatImage1;
                break;
            case 2:
                image = this.owner.seatImage2;
                break;
            case 3:
                image = this.owner.seatImage3;
                break;
            case 4:
                image = this.owner.seatImage4;
        }

        if (this.leftSide) {
            CakeGame.drawClipped(graphics, image, drawPositions[this.seatIndex][0],
                    drawPositions[this.seatIndex][1], 0, 0, 20, 33);
        } else {
            CakeGame.drawClipped(graphics, image, drawPositions[this.seatIndex][0],
                    drawPositions[this.seatIndex][1], 0, 33, 20, 57);
        }

    }

    private void drawFace(Graphics graphics) {
        // On the left side the face comes from leftFaceImage, with the column set by kind (22 px
        // apart). The shadowPositions rows for odd indices are empty, so this branch must only run
        // for even indices.
        if (this.leftSide) {
            CakeGame.drawClipped(graphics, this.owner.leftFaceImage, shadowPositions[this.seatIndex][0],
                    shadowPositions[this.seatIndex][1], drawOffsets[this.kind], 0, 22, 37);
        } else {
            Image image = null;
            switch (this.kind) {
                case 0:
                    image = this.owner.seatImage0;
                    break;
                case 1:
                    image = this.owner.seatImage1;
                    break;
                case 2:
                    image = this.owner.seatImage2;
                    break;
                case 3:
                    image = this.owner.seatImage3;
                    break;
                case 4:
                    image = this.owner.seatImage4;
            }

            CakeGame.drawClipped(graphics, image, drawPositions[this.seatIndex][0],
                    drawPositions[this.seatIndex][1], 0, 33, 20, 57);
        }

    }

    /**
     * Limb and effect sprites are drawn on every call and rely on their own hide flags. The flash
     * is checked here because fadeCounter must advance only while the flash shows.
     */
    public final void paintEffects(Graphics graphics) {
        this.limbSprite.draw(graphics, spritePositions[this.seatIndex][0], spritePositions[this.seatIndex][1], true);
        this.effectSprite.draw(graphics, spritePositions[this.seatIndex][0], spritePositions[this.seatIndex][1], true);
        if (!this.flashSprite.hide) {
            // the flash sprite rises one pixel per paint for 25 paints
            this.flashSprite.draw(graphics, flashPositions[this.seatIndex][0],
                    flashPositions[this.seatIndex][1] - this.fadeCounter, false);
            ++this.fadeCounter;
            if (this.fadeCounter >= 25) {
                this.flashSprite.hide = true;
            }
        }

    }

    /**
     * Meant to run once per frame; walking is still paced at one step per 50 ms of
     * CakeGame.nowMillis, however often update runs.
     */
    public final void update() {
        switch (this.state) {
            case 2:
                switch (this.substep) {
                    case 0:
                        if (CakeGame.nowMillis - this.lastTick >= 50L) {
                            this.stepRoute();
                            this.lastTick = CakeGame.nowMillis;
                        }

                        // atEnd is checked on every update but only stepRoute sets it; the state
                        // change follows on the next update, through substep 1.
                        if (this.atEnd) {
                            ++this.substep;
                            this.atEnd = false;
                        }
                        break;
                    case 1:
                        // Slot value 1 means the seat on this side is free, so the walker takes it
                        // in state 4; any other value makes it wait in state 3.
                        this.setState(this.slots.slotStates[this.leftSide ? 0 : 1] == 1 ? 4 : 3);
                }
                break;
            case 3:
                // Checks the shared slot on every update, so the walker sits down as soon as the
                // slot on its side goes back to 1.
                if (this.slots.slotStates[this.leftSide ? 0 : 1] == 1) {
                    this.setState(4);
                    break;
                }
                this.takeDamage();
                break;
            case 4:
                this.takeDamage();
                break;
            case 5:
                // Once the entry animation has left the limb sprite hidden, animation 38 or 39
                // from the same image replaces it.
                if (this.limbSprite.hide) {
                    if (this.leftSide) {
                        this.limbSprite.setAnimation(38, this.owner.customerImages[16], true);
                    } else {
                        this.limbSprite.setAnimation(39, this.owner.customerImages[17], true);
                    }

                    ++this.substep;
                }

                // Waits 5 seconds after entering state 5 before choosing a selector.
                if (CakeGame.secondsSince(this.idleTimer) >= 5) {
                    this.idleTimer = CakeGame.nowMillis;
                    boolean searching = true;
                    int[] choices;
                    // With only two stations (stationCount 2) only selectors 1 and 2 are offered.
                    if (this.owner.stationCount == 2) {
                        choices = new int[]{1, 2};
                    } else {
                        choices = new int[]{1, 2, 3};
                    }

                    // starting at a random choice, take the first selector that fewer
                    // than two critters in state 6 already use
                    for (int index = CakeGame.randomIndex(choices.length); searching; ) {
                        this.selector = choices[index];
                        int count = 0;

                        // Counts down from the last critter and stops at two, since two is enough
                        // to reject the choice. This walker is in state 5, so it never counts
                        // itself.
                        for (int n = this.owner.critters.length; 0 <= --n && count < 2; ) {
                            if (this.owner.critters[n].state == 6 && this.owner.critters[n].selector == this.selector) {
                                ++count;
                            }
                        }

                        if (count < 2) {
                            searching = false;
                        } else if (++index >= choices.length) {
                            index = 0;
                        }
                    }

                    this.setState(6);
                }
                break;
            case 6:
                this.takeDamage();
                break;
            case 7:
                // Example: kind 2 needs 8 seconds; after 4 seconds the mark frame is 4*4/8 = 2,
                // and at 8 seconds it enters state 8, so the frames run 0 to 3.
                this.progress = CakeGame.secondsSince(this.idleTimer);
                if (this.progress >= progressSteps[this.kind]) {
                    this.setState(8);
                    break;
                }

                this.markSprite.setFrame(this.progress * 4 / progressSteps[this.kind]);
                break;
            case 8:
                this.takeDamage();
                break;
            case 9:
                // Waits for the death effect to hide, shows limb frame 4 if the limb is visible,
                // waits for the limb to hide, and then frees the seat.
                switch (this.substep) {
                    case 0:
                        if (this.effectSprite.hide) {
                            ++this.substep;
                        }
                        break;
                    case 1:
                        if (!this.limbSprite.hide) {
                            this.limbSprite.setFrame(4);
                        }

                        ++this.substep;
                        break;
                    case 2:
                        if (this.limbSprite.hide) {
                            ++this.substep;
                        }
                        break;
                    case 3:
                        this.slot = this.leftSide ? 0 : 1;
                        // Only a seat still marked 2 is reopened as 1; another value, such as the
                        // 3 set in state 8, is left as it is. member is cleared either way.
                        if (this.slots.slotStates[this.slot] == 2) {
                            this.slots.slotStates[this.slot] = 1;
                        }

                        this.slots.member[this.leftSide ? 0 : 1] = null;
                        // After the forward walk, waypoint equals the route length, so stepping
                        // back by one makes the last waypoint the first target of the return walk.
                        --this.waypoint;
                        this.setState(11);
                }
                break;
            case 10:
                switch (this.substep) {
                    case 0:
                        // Waits until both the limb and effect sprites have finished, then leaves
                        // the seat with the same steps as state 9.
                        if (this.limbSprite.hide && this.effectSprite.hide) {
                            ++this.substep;
                        }
                        break;
                    case 1:
                        this.slot = this.leftSide ? 0 : 1;
                        if (this.slots.slotStates[this.slot] == 2) {
                            this.slots.slotStates[this.slot] = 1;
                        }

                        this.slots.member[this.leftSide ? 0 : 1] = null;
                        --this.waypoint;
                        this.setState(11);
                }
                break;
            case 11:
                // Unlike state 2, atEnd is checked only right after a step, and the walker then
                // goes idle in state 1 instead of taking a seat.
                if (CakeGame.nowMillis - this.lastTick >= 50L) {
                    this.stepRoute();
                    this.lastTick = CakeGame.nowMillis;
                    if (this.atEnd) {
                        this.atEnd = false;
                        this.setState(1);
                    }
                }
        }

    }

    public final void paintBody(Graphics graphics) {
        // The mark sprite is drawn in every state, even 0 and 1; it is hidden only by its own
        // hide flag.
        this.markSprite.draw(graphics, CakeGame.dotOffsetsSmall[this.seatIndex][0], CakeGame.dotOffsetsSmall[this.seatIndex][1], false);
        // Walking states draw the animated body at posX/posY, and seated states draw at fixed
        // positions by seatIndex; state 5 goes through drawFace and state 7 draws faceSprite.
        switch (this.state) {
            case 0:
            case 1:
            default:
                break;
            case 2:
            case 11:
                this.bodySprite.draw(graphics, this.posX, this.posY, true);
                break;
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
                this.drawBody(graphics);
                break;
            case 5:
                this.drawFace(graphics);
                break;
            case 7:
                this.faceSprite.draw(graphics, drawPositions[this.seatIndex][0], drawPositions[this.seatIndex][1], true);
        }

        int firstIcon;
        int secondIcon;
        int thirdIcon;
        // Three icons show six half-heart steps; the column numbers are offsets into the
        // heartImage strip, and 13 is used for an empty icon.
        switch (this.health) {
            case 0:
                firstIcon = 12;
                secondIcon = 13;
                thirdIcon = 13;
                break;
            case 1:
                firstIcon = 6;
                secondIcon = 13;
                thirdIcon = 13;
                break;
            case 2:
                firstIcon = 0;
                secondIcon = 13;
                thirdIcon = 13;
                break;
            case 3:
                firstIcon = 0;
                secondIcon = 7;
                thirdIcon = 13;
                break;
            case 4:
                firstIcon = 0;
                secondIcon = 1;
                thirdIcon = 13;
                break;
            case 5:
                firstIcon = 0;
                secondIcon = 1;
                thirdIcon = 7;
                break;
            // The default case covers full health, 6.
            default:
                firstIcon = 0;
                secondIcon = 1;
                thirdIcon = 1;
        }

        // Walkers show their hearts kindOffsetY[kind] pixels above posY (48 for kind 2), and
        // seated walkers show them at hudPositions.
        switch (this.state) {
            case 0:
            case 1:
                return;
            case 2:
            case 11:
                CakeGame.drawClipped(graphics, this.owner.heartImage, this.posX - 10, this.posY - kindOffsetY[this.kind], firstIcon, 0, 7, 6);
                CakeGame.drawClipped(graphics, this.owner.heartImage, this.posX - 3, this.posY - kindOffsetY[this.kind], secondIcon, 0, 6, 6);
                CakeGame.drawClipped(graphics, this.owner.heartImage, this.posX + 3, this.posY - kindOffsetY[this.kind], thirdIcon, 0, 6, 6);
                break;
            default:
                CakeGame.drawClipped(graphics, this.owner.heartImage, hudPositions[this.seatIndex][0], hudPositions[this.seatIndex][1], firstIcon, 0, 7, 6);
                CakeGame.drawClipped(graphics, this.owner.heartImage, hudPositions[this.seatIndex][0] + 7, hudPositions[this.seatIndex][1], secondIcon, 0, 6, 6);
                CakeGame.drawClipped(graphics, this.owner.heartImage, hudPositions[this.seatIndex][0] + 13, hudPositions[this.seatIndex][1], thirdIcon, 0, 6, 6);
        }

    }
}
