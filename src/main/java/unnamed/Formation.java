/*
 * Holds the two seats of one of three table columns and paints each seat according to its state.
 * setup chooses the column for type 7, 8 or 9, stores both slot states, empties member and sets
 * armed when either state is 1. paint then reads those states, member and the column x values on
 * each frame. A slot in state 1 shows only the chair, and a slot in state 3 shows the dishes icon
 * plus the chair while its member entry is null. Any other state draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Formation
{
    public CakeGame game;

    public boolean armed;

    public int slotStates[];

    public Critter member[];

    public int slotX;

    public int slotY1;

    public int slotY2;

    public int iconX;

    /**
     * Row 0 and row 1 are passed as the last four drawClipped arguments for slot 0 and slot 1, so
     * each slot takes a different region of chairImage.
     */
    public static final byte slotRects[][] = {
        {0, 0, 15, 20}, {0, 20, 15, 38}    };

    public static final short iconOffsets[] = {-9, -7};


    public Formation(CakeGame game)
    {
        slotStates = new int[2];
        member = new Critter[2];
        slotY1 = 230;
        slotY2 = 273;
        this.game = game;
    }

    /**
     * A type other than 7, 8 or 9 keeps the slotX and iconX left by the previous call.
     */
    public final void setup(int type, int state0, int state1)
    {
        switch(type)
        {
        case 7:
            slotX = 37;
            iconX = CakeGame.dotOffsetsSmall[0][0];
            break;

        case 8:
            slotX = 112;
            iconX = CakeGame.dotOffsetsSmall[2][0];
            break;

        case 9:
            slotX = 187;
            iconX = CakeGame.dotOffsetsSmall[4][0];
            break;
        }
        slotStates[0] = state0;
        slotStates[1] = state1;
        member[0] = null;
        member[1] = null;
        armed = slotStates[0] == 1 || slotStates[1] == 1;
    }

    public final void paint(Graphics g)
    {
        switch(slotStates[0])
        {
        case 1:
            CakeGame.drawClipped(g, game.chairImage, slotX, slotY1, slotRects[0][0], slotRects[0][1], slotRects[0][2], slotRects[0][3]);
            break;

        case 3:
            if(member[0] == null)
                CakeGame.drawClipped(g, game.chairImage, slotX, slotY1, slotRects[0][0], slotRects[0][1], slotRects[0][2], slotRects[0][3]);
            // Both slots put the icon at the same x and differ only in the dotOffsetsSmall row
            // used for y (row 0 here, row 1 for slot 1); anchor 20 is TOP | LEFT.
            g.drawImage(game.tableDishesImage, iconX + iconOffsets[0], CakeGame.dotOffsetsSmall[0][1] + iconOffsets[1], 20);
            break;
        }
        switch(slotStates[1])
        {
        case 1:
            CakeGame.drawClipped(g, game.chairImage, slotX, slotY2, slotRects[1][0], slotRects[1][1], slotRects[1][2], slotRects[1][3]);
            break;

        case 3:
            // Unlike slot 0, this slot draws the icon before the chair, so the chair lands over
            // it.
            g.drawImage(game.tableDishesImage, iconX + iconOffsets[0], CakeGame.dotOffsetsSmall[1][1] + iconOffsets[1], 20);
            if(member[1] == null)
                CakeGame.drawClipped(g, game.chairImage, slotX, slotY2, slotRects[1][0], slotRects[1][1], slotRects[1][2], slotRects[1][3]);
            break;
        }
    }
}
