/*
 * Runs a timed key-matching minigame in three phases held in phase: 0 lets the player pick a side,
 * 1 is play, and 2 shows the result panel. startGame or startPlaying must run first, because
 * initLayout creates the images, lanes and labels that handleKey, update and paint all use. During
 * play, update advances a ring of FrameAnimator lanes and drains progress over time. handleKey
 * rewards a key that matches the current lane's level, and paint draws the track, lanes, keys and
 * progress bar from that shared state. Play ends when progress is below zero on a decay tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
{
    public CakeGame game;
    
    /**
     * Cleared by a correct key and set again by update once the current lane's y is below trackY;
     * while it is false, every key costs 5 progress.
     */
    private boolean canMove = true;

    /**
     * True from the first update that sees the current lane in STATE_DOWN until holdDelay ms have
     * passed since holdStart.
     */
    private boolean holding = false;

    private long holdDelay = 300;

    private long holdStart = 0;
    
    public int phase;

    private int holdScroll = 0;

    private int normalScroll = 1;

    /**
     * Set to holdScroll during a hold and back to normalScroll afterwards; paint only compares it
     * with normalScroll to choose the arrow frame.
     */
    private int scrollSpeed;

    private int decayStep = 4;

    private int pushStep = 5;

    /**
     * Taken for a wrong digit and each time update finds the current lane in STATE_WAIT.
     */
    private int missPenalty = 5;

    private int laneCount = 6;

    /**
     * Copied into every lane's speed; updateDifficulty raises it step by step from 2 to 10, and
     * initLayout does not reset it.
     */
    private int difficulty = 2;

    public int score;

    /**
     * The lane the keys are judged against; it wraps from laneCount - 1 back to 0 and is not reset
     * by initLayout.
     */
    private int currentLane = 0;

    /**
     * The lane most recently launched into STATE_IDLE by update.
     */
    private int nextLane = currentLane;

    private int keyState;

    public int side;

    private int halfImageWidth;

    private int maxProgress;

    /**
     * Starts at maxProgress (100) and sets the bar width; the game ends once it is negative at a
     * decay tick.
     */
    private int progress;

    private int screenWidth;

    private int screenHeight;

    private int imageWidth;

    private int imageHeight;

    private int iconWidth;

    private int iconHeight;

    private int keyWidth;

    /**
     * Used with outerWidth and outerHeight by drawBackground to stack horizontally centered blocks
     * whose bottom edge sits at trackY.
     */
    private int panelWidth = 138;

    private int panelHeight = 114;

    private int outerWidth = 165;

    private int outerHeight = 91;

    private long decayInterval = 1000;

    private long lastDecayTime;

    private int trackY;

    private Image leftArrow;

    private Image rightArrow;

    private Image currentArrow;

    private Image background;

    private Image buttonSheet;

    private Image keySheet;

    private FrameAnimator[] lanes;

    /**
     * At 0, the next phase 2 paint lays out the result labels and starts the panel; at 1, it only
     * animates and draws.
     */
    public int menuStep;

    private String leftKeyLabel = "4";

    private String middleKeyLabel = "5";

    private String rightKeyLabel = "6";
    
    
    public GameScreen(CakeGame game)
    {
        this.game = game;
    }
    

    public final void startGame()
    {
        initLayout();
        lanes[currentLane].state = FrameAnimator.STATE_IDLE;
        game.playSound(2, 3);
    }
    

    public final void startPlaying()
    {
        startGame();

        // Skips the side choice and takes the arrow from the character: 0 gives the left arrow,
        // anything else the right.
        currentArrow = (game.character == 0) ? leftArrow : rightArrow;
        phase = 1;
    }

    /**
     * Resets score, progress, phase and side, loads the images, and derives the sizes the other
     * methods use, then rebuilds all lanes and the side-choice text.
     */
    private void initLayout()
    {
        maxProgress = progress = 100;
        score = 0;

        screenWidth = 240;
        screenHeight = 320;

        phase = 0;
        side = 0;

        scrollSpeed = normalScroll;

        loadImages();

        imageHeight = leftArrow.getHeight();

        imageWidth = rightArrow.getWidth();
        // The arrow images hold two frames side by side; paint picks one of them with this half
        // width.
        halfImageWidth = imageWidth >> 1;

        // buttonSheet holds four frames side by side; drawKeys uses the first three for the key
        // columns.
        iconWidth = buttonSheet.getWidth() >> 2;
        iconHeight = buttonSheet.getHeight();

        keyWidth = keySheet.getWidth() >> 2;
        keySheet.getHeight();

        // The key strip begins 10 px above the height of an icon frame from the bottom, e.g. an
        // icon height of 30 gives trackY 280.
        trackY = screenHeight - iconHeight - 10;
        Image.createImage(screenWidth, screenHeight);

        lanes = new FrameAnimator[laneCount];

        for(int i1 = 0; i1 < laneCount; i1++)
        {
            lanes[i1] = new FrameAnimator();
            lanes[i1].setImage(buttonSheet);
            // Every lane gets the same setup and the current difficulty as speed; startGame then
            // sets only lanes[currentLane] to STATE_IDLE.
            lanes[i1].setup(screenHeight, screenWidth, trackY - 124);
            lanes[i1].speed = difficulty;
        }

        game.wrappedLines = CakeGame.wrapText(game.strings.get(46), 228);
        game.textLabels = new TextLabel[game.wrappedLines.length];

        for(int i1 = 0; i1 < game.textLabels.length; i1++)
        {
            game.textLabels[i1] = new TextLabel();
            game.textLabels[i1].setText(game.wrappedLines[i1]);
            // Shift binds looser than minus, so this is (240 - width) / 2; a 100 px line starts at
            // x 70; lines fall 15 px apart.
            game.textLabels[i1].x = 240 - game.textLabels[i1].textWidth >> 1;
            game.textLabels[i1].y = 23 + i1 * 15;
        }

        game.titleLabel.setText(game.strings.get(59));
        // Title and subtitle are centered in the same way at y 263 and 283, inside the lower panel
        // that paint draws at y 253.
        game.titleLabel.x = 240 - game.titleLabel.textWidth >> 1;
        game.titleLabel.y = 263;

        game.subtitleLabel.setText(game.bestScore + " " + game.strings.get(60));
        game.subtitleLabel.x = 240 - game.subtitleLabel.textWidth >> 1;
        game.subtitleLabel.y = 283;

        game.servedValueLabel.y = 15;
    }

    private void loadImages()
    {
        // Each call receives the field's current value and stores the result back in it; the
        // numbers are resource ids used as they stand.
        background = CakeGame.loadImage(1, background);
        leftArrow = CakeGame.loadImage(0x7000002, leftArrow);
        rightArrow = CakeGame.loadImage(0x7000001, rightArrow);
        buttonSheet = CakeGame.loadImage(0x7000000, buttonSheet);
        keySheet = CakeGame.loadImage(0x4000005, keySheet);
    }

    public final void handleKey(int keycode)
    {
        keyState = game.canvas.keyStates;

        if(phase == 0)
        {
            // Left and right both toggle the side, so either one flips it between 0 and 1 rather
            // than choosing a side directly.
            if((keyState & GameCanvas.LEFT_PRESSED) != 0 || keycode == 52 || (keyState & GameCanvas.RIGHT_PRESSED) != 0 || keycode == 54) 
            {
                side = side == 0 ? 1 : 0;
                return;
            }

            // Fire or '5' commits the highlighted side and starts play.
            if((keyState & GameCanvas.FIRE_PRESSED) != 0 || keycode == 53)
            {
                currentArrow = (side == 0) ? leftArrow : rightArrow;
                phase = 1;
                return;
            }
        } 
        else if(phase == 1)
        // keys '4', '5' and '6' must match the low, middle and high frame of the current lane
        if(!canMove || lanes[currentLane].y >= trackY - 94)
        {
            // Any key, digit or not, costs 5 here while the previous hit is unsettled or the
            // current lane's y has reached trackY - 94.
            progress -= 5;
        }
        else if(keycode == 52)
        {
            if(lanes[currentLane].level == FrameAnimator.LEVEL_MIN)
            {
                lanes[currentLane].beginHold();
                // Adds pushStep but caps at maxProgress: 90 becomes 95, and 96 or more becomes
                // 100, so a hit never takes progress past maxProgress.
                progress = progress >= maxProgress - 4 ? maxProgress : progress + pushStep;
                score++;
                canMove = false;
                return;
            }
            // A wrong digit costs missPenalty. This loss, and the flat 5 above, can push progress
            // below zero, but phase 2 only starts at the next decay tick in update.
            progress -= missPenalty;
        } else
        if(keycode == 53)
        {
            if(lanes[currentLane].level == FrameAnimator.LEVEL_NORMAL)
            {
                lanes[currentLane].beginHold();
                progress = progress >= maxProgress - 4 ? maxProgress : progress + pushStep;
                score++;
                canMove = false;
                return;
            }
            progress -= missPenalty;
        } else
        if(keycode == 54)
        {
            if(lanes[currentLane].level == FrameAnimator.LEVEL_MAX)
            {
                lanes[currentLane].beginHold();
                progress = progress >= maxProgress - 4 ? maxProgress : progress + pushStep;
                score++;
                canMove = false;
                return;
            }
            progress -= missPenalty;
        }
    }


    public final void update()
    {
        if(phase == 1)
        {
            // Takes 4 points each time more than a second has passed, so an idle player starting
            // from 100 goes below zero on the 26th tick. initLayout does not reset lastDecayTime,
            // so the first update of a new game takes a tick at once if more than a second has
            // passed.
            if(System.currentTimeMillis() - lastDecayTime > decayInterval)
            {
                progress -= decayStep;
                lastDecayTime = System.currentTimeMillis();
                
                if(progress < 0)
                    phase = 2;
            }

            switch(lanes[currentLane].state)
            {
            // A lane found in STATE_WAIT counts as missed: focus moves to the next lane and
            // missPenalty is taken.
            case FrameAnimator.STATE_WAIT:
                currentLane = currentLane >= laneCount - 1 ? 0 : currentLane + 1;
                progress -= missPenalty;
                break;

            case FrameAnimator.STATE_DOWN:
                // The hold is timed from the first update that sees STATE_DOWN. After holdDelay
                // (300 ms), the lane is reset and focus moves on, and meanwhile holdScroll makes
                // paint show the arrow's second frame.
                if(!holding)
                {
                    holdStart = System.currentTimeMillis();
                    scrollSpeed = holdScroll;
                    holding = true;
                }
                
                if(System.currentTimeMillis() - holdStart > holdDelay)
                {
                    lanes[currentLane].reset();                          
                    currentLane = currentLane >= laneCount - 1 ? 0 : currentLane + 1;
                    holding = false;
                    scrollSpeed = normalScroll;
                }
                break;

            case FrameAnimator.STATE_IDLE:
                // Re-enables keys once the current lane's y is back below trackY.
                if(!canMove && lanes[currentLane].y < trackY)
                    canMove = true;

                // Launches the following lane once the last launched lane's y is below trackY, so
                // lanes start one after another in ring order, e.g. 5 then 0.
                if(lanes[nextLane].y < trackY)
                {
                    nextLane = nextLaneIndex(nextLane);
                    lanes[nextLane].state = FrameAnimator.STATE_IDLE;
                }

                // Only this branch updates every lane; the default branch updates just the current
                // lane.
                for(int i1 = 0; i1 < laneCount; i1++)
                    lanes[i1].update();

                break;

            default:
                lanes[currentLane].update();
                break;
            }

            updateDifficulty();
        }
    }


    public final void paint(Graphics g)
    {
        if(phase == 0)
        {        
            CakeGame.tileImage(g, game.wallImage, 0, 0, 240, 320);
            game.drawPanel(g, 0, 12, 53, true);
            game.drawPanel(g, 0, 253, 53, true);
            
            for(int i1 = game.textLabels.length; --i1 >= 0;)
                CakeGame.drawText(g, game.textLabels[i1].text, game.textLabels[i1].x, game.textLabels[i1].y, game.fontImage);

            CakeGame.drawText(g, game.titleLabel.text, game.titleLabel.x, game.titleLabel.y, game.fontImage);
            CakeGame.drawText(g, game.subtitleLabel.text, game.subtitleLabel.x, game.subtitleLabel.y, game.fontImage);

            // Centers the arrow image width plus one selector width. For example, a width of 80
            // and a width of 26 give i1 = (240 - 106) >> 1 = 67, and the right arrow is mirrored
            // at 240 - (67 + 26) = 147.
            int i1 = screenWidth - (imageWidth + game.arrowImage.getWidth()) >> 1;    
            CakeGame.drawClipped(g, leftArrow, i1, screenHeight - imageHeight >> 1, 0, 0, imageWidth >> 1, imageHeight);
            CakeGame.drawClipped(g, rightArrow, screenWidth - (i1 + game.arrowImage.getWidth()), screenHeight - imageHeight >> 1, 0, 0, imageWidth >> 1, imageHeight);

            // j1 and k1 bracket the chosen arrow, with k1 lying (imageWidth + selector width) / 2
            // to the right of j1. arrowOffsets then shifts the two selector halves in opposite
            // directions each frame.
            int j1 = (side == 0) ? (i1 - (game.arrowImage.getWidth() >> 1)) - 1 : screenWidth - (i1 + game.arrowImage.getWidth()) - (game.arrowImage.getWidth() >> 1);
            int k1 = j1 + (imageWidth + game.arrowImage.getWidth() >> 1);    
            CakeGame.drawClipped(g, game.arrowImage, j1 - CakeGame.arrowOffsets[game.arrowFrame], screenHeight - game.arrowImage.getHeight() >> 1, 13, 0, 13, 14);
            CakeGame.drawClipped(g, game.arrowImage, k1 + CakeGame.arrowOffsets[game.arrowFrame], screenHeight - game.arrowImage.getHeight() >> 1, 0, 0, 13, 14);
            // Cycles 0 to 3, so arrowOffsets needs at least four entries.
            game.arrowFrame = ++game.arrowFrame % 4;
        } 
        else
        if(phase == 1)
        {
            drawBackground(g);

            // Uses frame 0 of currentArrow normally, and the frame at halfImageWidth while a hold
            // is running.
            int j1 = (scrollSpeed == normalScroll) ? 0 : halfImageWidth;
            CakeGame.drawClipped(g, currentArrow, screenWidth - (currentArrow.getWidth() >> 1) >> 1, (trackY - panelHeight) - currentArrow.getHeight(), j1, 0, currentArrow.getWidth() >> 1, currentArrow.getHeight());

            // Lanes are drawn from the last index down to 0, so lane 0 ends up on top where lanes
            // overlap.
            for(j1 = laneCount; --j1 >= 0;)
                lanes[j1].draw(g);

            drawKeys(g);
            game.drawPanel(g, 0, 0, 37, false);
            
            g.setColor(10066329);
            g.fillRect(96, 11, 90, 7);
            
            g.setColor(16724787);
            // Scales the fill to the 90 px track: progress 50 of 100 gives 45 px.
            g.fillRect(96, 11, 90 * progress / maxProgress, 7);
            
            g.setColor(3099457);
            g.drawRect(95, 10, 90, 7);

            CakeGame.drawClipped(g, game.arrowImage, 85, 7, 13, 0, 13, 14);
            CakeGame.drawClipped(g, game.arrowImage, 183, 7, 0, 0, 13, 14);
            CakeGame.drawLine(g, 55, 0, 55, 31, false);
            CakeGame.drawText(g, game.strings.get(60), 9, 1, game.fontImage);
            game.servedValueLabel.setText(String.valueOf(score));
            // Right-aligns the score so that it ends at x 38.
            game.servedValueLabel.x = 38 - game.servedValueLabel.textWidth;
            CakeGame.drawText(g, game.servedValueLabel.text, game.servedValueLabel.x, game.servedValueLabel.y, game.fontImage);
        } 
        else
        if(phase == 2)
        {
            // Case 0 sets up the result labels and the panel once, then falls into case 1 on the
            // same frame; later frames only redraw.
            switch(menuStep)
            {
            case 0:
                game.servedValueLabel.setText(String.valueOf(score));
                game.servedValueLabel.x = 240 - game.servedValueLabel.textWidth >> 1;
                game.servedValueLabel.y = 162;
                game.servedCaptionLabel.setText(game.strings.get(63));
                game.servedCaptionLabel.x = 240 - game.servedCaptionLabel.textWidth >> 1;
                game.servedCaptionLabel.y = 145;
                game.startPanel(10, 60);
                menuStep = 1;
                // fall through

            case 1:
                CakeGame.tileImage(g, game.wallImage, 0, 0, 240, 320);

                // The score and caption appear only on frames where slideInPanel returns true.
                if(game.slideInPanel(g))
                {
                    CakeGame.drawText(g, game.servedValueLabel.text, game.servedValueLabel.x, game.servedValueLabel.y, game.fontImage);
                    CakeGame.drawText(g, game.servedCaptionLabel.text, game.servedCaptionLabel.x, game.servedCaptionLabel.y, game.fontImage);
                }
                break;
            }
        }
    }

    private void drawBackground(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        // Draws one row and one column beyond the whole-tile fit, e.g. a 64 px tile gives 320 / 64
        // + 1 = 6 rows, so the screen is covered even when the sizes do not divide evenly.
        for(int i1 = screenHeight / background.getHeight() + 1; --i1 >= 0;)
        {
            for(int k1 = screenWidth / background.getWidth() + 1; --k1 >= 0;)
                g.drawImage(background, k1 * background.getWidth(), i1 * background.getHeight(), 20);
        }
        
        g.setColor(211, 114, 112);
        // Each inset block adds its inset before halving and takes it off the width, so it stays
        // centered. The outer block is at x (240 - 165) >> 1 = 37 with width 165, and the next at
        // (240 - 161) >> 1 = 39 with width 161.
        g.fillRect(screenWidth - outerWidth >> 1, trackY - outerHeight, outerWidth, outerHeight);
        
        g.setColor(181, 75, 82);
        g.fillRect(screenWidth - outerWidth + 4 >> 1, trackY - outerHeight + 2, outerWidth - 4, outerHeight - 1);
        
        g.setColor(211, 114, 112);
        g.fillRect(screenWidth - outerWidth + 20 >> 1, trackY - outerHeight + 10, outerWidth - 20, outerHeight - 10);
        
        g.setColor(181, 75, 82);
        g.fillRect(screenWidth - outerWidth + 40 >> 1, trackY - outerHeight + 20, outerWidth - 40, outerHeight - 20);
        
        g.setColor(206, 154, 66);
        g.fillRect(screenWidth - panelWidth >> 1, trackY - panelHeight, panelWidth, panelHeight);
        
        g.setColor(156, 101, 33);
        g.fillRect(screenWidth - panelWidth + 4 >> 1, trackY - panelHeight + 2, panelWidth - 4, panelHeight - 2);
        
        g.setColor(239, 207, 115);
        g.fillRect(screenWidth - panelWidth + 8 >> 1, trackY - panelHeight + 4, panelWidth - 8, panelHeight - 4);
    }

    private void drawKeys(Graphics g)
    {
        g.setColor(64, 128, 128);
        // Fills from trackY to the bottom of the screen as the key strip, split into thirds by the
        // lines at x 80 and 160.
        g.fillRect(0, trackY, screenWidth, screenHeight - trackY);
        game.drawPanel(g, 0, trackY, 44, true);
        CakeGame.drawLine(g, 80, trackY + 4, 80, trackY + 46, false);
        CakeGame.drawLine(g, 160, trackY + 4, 160, trackY + 46, false);
        // Each column shows a buttonSheet frame (offset 0, iconWidth or iconWidth << 1), a 23 x 21
        // key cap, and the digit that handleKey checks for that level.
        CakeGame.drawClipped(g, buttonSheet, 15, 294, 0, 0, iconWidth, iconHeight);
        CakeGame.drawClipped(g, keySheet, 41, 294, 0, 0, 23, 21);
        CakeGame.drawGlyphs(g, leftKeyLabel.charAt(0), 52, 302, game.fontImage);
        CakeGame.drawClipped(g, buttonSheet, 96, 294, iconWidth, 0, iconWidth, iconHeight);
        CakeGame.drawClipped(g, keySheet, 122, 294, 0, 0, 23, 21);
        CakeGame.drawGlyphs(g, middleKeyLabel.charAt(0), 133, 302, game.fontImage);
        CakeGame.drawClipped(g, buttonSheet, 174, 294, iconWidth << 1, 0, iconWidth, iconHeight);
        CakeGame.drawClipped(g, keySheet, 200, 294, 0, 0, 23, 21);
        CakeGame.drawGlyphs(g, rightKeyLabel.charAt(0), 211, 302, game.fontImage);
    }

    private int nextLaneIndex(int i1)
    {
        // Wraps to 0 after laneCount - 1, e.g. with six lanes, 5 gives 0.
        return i1 >= laneCount - 1 ? 0 : i1 + 1;
    }

    private void updateDifficulty()
    {
        // The else-if chain raises difficulty at most one level per call, and each threshold needs
        // the previous level, so no level is skipped: score 6 at 2 gives 3, and score 11 at 3
        // gives 4. Lane speeds are rewritten only when a level changed.
        boolean flag = false;

        if(score > 5 && difficulty == 2)
        {
            difficulty = 3;
            flag = true;
        } else
        if(score > 10 && difficulty == 3)
        {
            difficulty = 4;
            flag = true;
        } else
        if(score > 15 && difficulty == 4)
        {
            difficulty = 5;
            flag = true;
        } else
        if(score > 20 && difficulty == 5)
        {
            difficulty = 6;
            flag = true;
        } else
        if(score > 25 && difficulty == 6)
        {
            difficulty = 7;
            flag = true;
        } else
        if(score > 30 && difficulty == 7)
        {
            difficulty = 8;
            flag = true;
        } else
        if(score > 40 && difficulty == 8)
        {
            difficulty = 9;
            flag = true;
        } else
        if(score > 50 && difficulty == 9)
        {
            difficulty = 10;
            flag = true;
        }
        
        if(flag)
        {
            for(int i1 = laneCount; --i1 >= 0;)
                lanes[i1].speed = difficulty;
        }
    }
}
