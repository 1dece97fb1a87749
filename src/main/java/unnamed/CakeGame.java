/*
 * Runs a 240×320 game on a MIDP canvas as one large state machine. drawFrame is called once per
 * frame and, keyed on the static state, paints the screen and advances its step and counter. onKey
 * routes each key code to the same state, and setState resets the sub-step and builds each
 * screen's labels and panel size. During a level, startLevel places stations, tables and seated
 * customers from per-level tables, updateGame spawns customers while a clock ticks to 12 and then
 * applies closing penalties, and the money earned is compared with the level's target. Most
 * screens share one sliding panel, an iris transition and reused TextLabel fields, so each state
 * rebuilds the labels it draws. Save slots, best score and unlock flags are kept as strings in a
 * key-value store, and a card can be sent through an upload thread after an e-mail form.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The states group as follows. 0 to 6 cover startup, the logo and the splash. 7 is the title menu.
 * 8 to 11 are slots, name entry and character choice. 12 to 15 are the card screens and upload,
 * and 16 is the credits. 17 and 18 are the tutorial. 19 to 22 load, introduce and play a level. 23
 * and 41 are pauses. 24 to 26 and 32 end a level. 27 to 30 and 36 create a card after level 12. 33
 * and 34 run the GameScreen, 37 is the unlock gallery, and 38 to 40 are notices.
 */
public final class CakeGame extends GameEngine implements CommandListener {
    /**
     * Shared by randomIndex and randomOffset; the seat a customer spawns into and the delay to the
     * next arrival both come from it.
     */
    public static Random random = new Random();
    /**
     * offsetX and offsetY translate every frame so the fixed 240×320 area sits centred on a larger
     * canvas; both stay 0 when the canvas is not larger in that direction.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Current screen, read by drawFrame and onKey on every call. It is normally changed through
     * setState, which also resets step, counter and arrowFrame; the state-41 resume writes it
     * directly so the paused screen keeps its step.
     */
    public static byte state;
    /**
     * Screen to return to when the tutorial ends or is skipped (7 or 19), or when play leaves the
     * state-41 pause (33 or 34).
     */
    public static byte resumeState;
    /**
     * Sub-step inside the current state, reset to 0 by setState. Most states count it up as fades,
     * slides and countdowns finish; state 21 also uses -3 to -1 for its tip pages.
     */
    public int step;
    /**
     * Frame countdown for holds such as the 40-frame logo and the 60-frame result panel; it counts
     * drawFrame calls, not milliseconds.
     */
    public int counter;
    /**
     * Timestamp taken from nowMillis for waits measured in whole seconds through secondsSince, and
     * for spacing the upload dots one second apart.
     */
    public long markTime;
    /**
     * The player's cursor and the three stations, all updated and painted on each play frame. The
     * first station is started only on levels whose stationFlags entry has bit 0x100.
     */
    public Cursor player = new Cursor(this);
    public Marker firstStation = new Marker(this);
    public Marker secondStation = new Marker(this);
    public Marker thirdStation = new Marker(this);
    /**
     * 2 or 3, depending on whether startLevel started the first station.
     */
    public int stationCount;
    /**
     * Tray contents: 0 means empty, otherwise a 1-based column of trayImage, so turnSlot 3 draws
     * the 18-pixel cell at source x 36. If it is still non-zero at closing time, it costs a 15
     * penalty.
     */
    public int turnSlot;
    /**
     * Frames left for the hint sprite; showHint sets 60 and each background paint draws the sprite
     * once and counts down by one.
     */
    public int hintTimer;
    public Sprite hintSprite;
    public int unusedCounter;
    public Sprite clockSprite;
    /**
     * The three tables. Seat s of formations[t] is served by critters[2t + s]; formations[0] is
     * the table drawn at 16,246 whenever it is armed.
     */
    public Formation[] formations;
    /**
     * Six customers, one per seat. updateGame spawns only into a customer in state 1 and, at
     * closing, waits until every customer is in state 0 or 1.
     */
    public Critter[] critters;
    /**
     * Level 1 to 12, used to index the per-level tables, whose index-0 entries are placeholders.
     */
    public int level;
    /**
     * Clock position starting at 1. It advances once per spawnIntervals[level] seconds, and the
     * day ends when it reaches 12.
     */
    public int tick;
    /**
     * Start of the current clock interval; updateGame resets it to nowMillis on each advance.
     */
    public long intervalStart;
    /**
     * Earnings on this level, which can go negative through penalties. It is compared with
     * targetMoney[level] once the top bar has slid away.
     */
    public int money;
    /**
     * Copied into the result panel; penaltyCount goes up once for each 15 deducted at closing
     * time.
     */
    public int servedCount;
    public int penaltyCount;
    /**
     * Next entry of spawnTimes[level] and spawnKinds[level]; it equals the row length once every
     * customer of the level has arrived.
     */
    public int spawnIndex;
    /**
     * A customer can arrive only once at least one full second has passed since this time.
     */
    public long nextSpawnTime;
    /**
     * True when formations[0] is not armed; the background then draws the plain empty-table image
     * in its place.
     */
    public boolean firstTableHidden;
    /**
     * Set when the clock reaches 12. It stops spawning and switches updateGame to the closing
     * checks, which need crittersGone, tablesClear and handsFree in turn.
     */
    public boolean dayOver;
    public boolean crittersGone;
    public boolean tablesClear;
    public boolean handsFree;
    /**
     * True only for a level entered from state 19, which shows up to five tip pages before the
     * level title.
     */
    public boolean showTips;
    /**
     * Current tip page, 1 to 5; key '8' moves it on.
     */
    public int tipPage;
    /**
     * Text table read by index through strings.get throughout this class.
     */
    public StringTable strings;
    /**
     * The loading caption and the top-bar captions and values. The number, target and money labels
     * are refreshed every level; the captions are built once.
     */
    public TextLabel loadingLabel;
    public TextLabel levelTitleLabel;
    public TextLabel levelNumberLabel;
    public TextLabel targetTitleLabel;
    public TextLabel targetLabel;
    public TextLabel moneyTitleLabel;
    public TextLabel moneyLabel;
    /**
     * Shared labels reused by the intro, result, card and credits screens; each screen sets their
     * text and position before drawing them.
     */
    public TextLabel titleLabel = new TextLabel();
    public TextLabel subtitleLabel = new TextLabel();
    public TextLabel servedCaptionLabel = new TextLabel();
    public TextLabel penaltyCaptionLabel = new TextLabel();
    public TextLabel totalCaptionLabel = new TextLabel();
    public TextLabel servedValueLabel = new TextLabel();
    public TextLabel penaltyValueLabel = new TextLabel();
    public TextLabel totalValueLabel = new TextLabel();
    public TextLabel yesLabel;
    public TextLabel noLabel;
    /**
     * Rows of whichever menu is on screen; menuIndex selects one and paintMenuLabels highlights
     * it.
     */
    public TextLabel[] menuLabels;
    /**
     * Scratch output of wrapText, copied at once into textLabels or dialogLabels.
     */
    public String[] wrappedLines;
    /**
     * Body text rows of the current screen; the credits screen fills it with 40 rows.
     */
    public TextLabel[] textLabels;
    /**
     * Question lines of the yes/no dialog built by showDialog or by the upload screen.
     */
    public TextLabel[] dialogLabels;
    /**
     * The three letters being entered, held as character codes 65 to 90 ('A' to 'Z'); each steps
     * and wraps at either end.
     */
    public int[] nameChars = new int[3];
    /**
     * True while a yes/no dialog is up; key handlers then move dialogChoice instead of the menu,
     * and painters draw the dialog instead of the screen.
     */
    public boolean textShown;
    /**
     * GameScreen driven in states 33, 34 and 41; it is set to null after it reaches phase 2 and
     * the 40-frame hold ends.
     */
    public GameScreen cutscene;
    /**
     * False from startPanel until slideInPanel reaches its target; most menu key handlers ignore
     * keys until it is true.
     */
    public boolean panelReady;
    /**
     * panelTop is fixed when a slide-in finishes; panelHeight is the current height and
     * panelTarget the height being slid to.
     */
    public int panelTop;
    public int panelHeight;
    public int panelTarget;
    /**
     * Circle diameter for fadeIn and fadeOut: 5 is open and 110 fully covered. Each state sets the
     * starting value before calling the matching fade.
     */
    public int irisSize;
    /**
     * Selected row, also reused as letter position, portrait choice, credits page and unlock page.
     */
    public int menuIndex;
    /**
     * 0 selects the yes label and 1 the no label; paintDialog needs it to be one of these two.
     */
    public int dialogChoice;
    /**
     * Index 0 to 3 into arrowOffsets, advanced once per frame by the screen that draws arrows.
     */
    public int arrowFrame;
    /**
     * playSound does nothing while this is false; the sound dialogs set it.
     */
    public boolean soundOn;
    /**
     * Frame clock copied from System.currentTimeMillis at the top of drawFrame; keys handled
     * between frames see the previous frame's value.
     */
    public static long nowMillis;
    /**
     * While null, the splash's fire key goes straight to state 6; otherwise it first slides a
     * panel out and waits a second.
     */
    public QueryParams linkedStore;
    public int menuScroll;
    /**
     * Reply text of the current upload, null while waiting; commandAction clears it before
     * starting a new upload.
     */
    public String uploadResponse;
    /**
     * Digits of the new card id, padded to eight with leading zeros when the upload succeeds.
     */
    public StringBuffer idBuffer;
    public UploadThread uploader;
    /**
     * Money needed to pass each level, from 300 on level 1 to 950 on level 12; index 0 is unused.
     */
    public static final int[] targetMoney = {0, 300, 400, 500, 575, 650, 725, 775, 825, 875, 900, 925, 950};
    /**
     * Seconds per clock advance on each level. A day takes eleven advances, so level 1 lasts 11 ×
     * 10 = 110 seconds and level 12 lasts 11 × 26 = 286.
     */
    public static final int[] spawnIntervals = {0, 10, 11, 12, 13, 14, 15, 17, 19, 21, 23, 25, 26};
    /**
     * startLevel tests bit 0x1 for the third station, 0x10 for the second and 0x100 for the first.
     * 17 is 0x11, so levels 1 to 4 run two stations; 273 is 0x111, so levels 5 to 12 run all
     * three.
     */
    public static final int[] stationFlags = {0, 17, 17, 17, 17, 273, 273, 273, 273, 273, 273, 273, 273};
    /**
     * startLevel tests two bits per table: 0x100000 and 0x10000 for formations[0], 0x1000 and
     * 0x100 for formations[1], 0x10 and 0x1 for formations[2]. 4113 is 0x1011, 4369 is 0x1111,
     * 1052945 is 0x101111 and 1118481 is 0x111111, so only levels 8 to 12 pass a 1 to
     * formations[0].
     */
    public static final int[] tableFlags = {0, 4113, 4113, 4369, 4369, 4369, 4369, 4369, 1052945, 1052945, 1052945,
            1118481, 1118481};
    // Interval at which each customer of a level arrives
    public static final byte[][] spawnTimes = {new byte[0], {1, 3, 5, 7, 9, 11}, {1, 2, 3, 5, 6, 7, 9, 11},
            {1, 2, 2, 4, 4, 8, 8, 10, 11, 11}, {1, 1, 3, 3, 4, 4, 6, 7, 8, 10, 11, 11},
            {1, 1, 1, 3, 3, 4, 5, 5, 6, 7, 8, 9, 11, 11}, {1, 1, 3, 3, 3, 5, 5, 5, 7, 7, 7, 9, 9, 11, 11, 11},
            {1, 1, 1, 1, 4, 4, 4, 6, 6, 6, 6, 8, 9, 9, 9, 10, 11, 11, 11},
            {1, 1, 1, 3, 3, 4, 4, 5, 6, 6, 6, 6, 7, 8, 9, 9, 10, 10, 11, 11, 11},
            {1, 1, 1, 2, 2, 4, 5, 5, 5, 6, 7, 7, 7, 8, 9, 9, 10, 10, 10, 11, 11, 11, 11},
            {1, 1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 6, 6, 7, 7, 7, 8, 8, 9, 9, 10, 10, 10, 11, 11, 11, 11},
            {1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 9, 9, 9, 10, 10, 11, 11, 11, 11},
            {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11, 11, 11,
            11}};
    // Kind of each customer of a level
    public static final byte[][] spawnKinds = {new byte[0], {0, 3, 0, 3, 0, 3}, {0, 3, 0, 0, 3, 3, 0, 3},
            {3, 0, 3, 3, 0, 0, 3, 0, 3, 0}, {0, 3, 2, 3, 0, 3, 3, 2, 2, 3, 0, 3},
            {2, 0, 3, 0, 3, 2, 3, 0, 2, 2, 3, 0, 0, 2}, {3, 3, 0, 2, 2, 3, 0, 2, 0, 2, 3, 0, 3, 2, 0, 2},
            {2, 1, 3, 0, 2, 3, 1, 0, 0, 1, 2, 3, 3, 2, 1, 0, 2, 3, 1},
            {3, 1, 0, 2, 3, 0, 2, 1, 0, 1, 2, 3, 2, 3, 1, 0, 1, 3, 2, 0, 1},
            {0, 1, 2, 3, 2, 1, 0, 3, 2, 3, 0, 1, 1, 0, 2, 3, 0, 3, 2, 1, 3, 2, 0},
            {4, 1, 2, 3, 0, 1, 4, 3, 2, 0, 4, 3, 0, 1, 2, 1, 3, 4, 2, 0, 3, 0, 1, 2, 4, 0, 1},
            {1, 4, 2, 3, 0, 1, 4, 3, 2, 0, 4, 3, 0, 1, 2, 1, 3, 4, 2, 0, 3, 0, 1, 2, 4, 0, 3, 1, 2, 4},
            {0, 1, 2, 3, 4, 4, 3, 2, 1, 0, 3, 2, 4, 1, 0, 0, 4, 1, 3, 2, 2, 4, 3, 1, 0, 2, 3, 4, 1, 0, 1, 4, 3, 0}};
    public static final short[][] dotOffsetsSmall = {{45, 258}, {45, 267}, {120, 258}, {120, 267}, {195, 258},
            {195, 267}};
    /**
     * Screen centres of the nine move targets. Digit key n maps to index n - 1, the value queued
     * for the player and compared with player.targetSpot.
     */
    public static final short[][] spotPositions = {{45, 121}, {119, 121}, {192, 121}, {37, 182}, {119, 203},
            {224, 160}, {44, 261}, {119, 261}, {195, 261}};
    public Image bgImage;
    public Image emptyTableImage;
    public Image leftFaceImage;
    public Image heroImageB;
    public Image heroImageA;
    public Image walkImage0;
    public Image seatImage0;
    public Image walkImage1;
    public Image seatImage1;
    public Image walkImage2;
    public Image seatImage2;
    public Image walkImage3;
    public Image seatImage3;
    public Image walkImage4;
    public Image seatImage4;
    public Image moneyLabelImage;
    public Image heartImage;
    public Image chairImage;
    public Image shadowImage;
    public static Image ovenImage0;
    public static Image ovenImage1;
    public static Image ovenImage2;
    public static Image ovenSmokeImage2;
    public static Image ovenSmokeImage0;
    public static Image ovenSmokeImage1;
    public Image[] customerImages = new Image[20];
    public Image[] spareIcons = new Image[3];
    public Image trayImage;
    public Image hintImage;
    public Image[] burntCakeImages = new Image[3];
    public Image cakeImage1;
    public Image cakeImage2;
    public Image cakeImage3;
    public Image dishesImage;
    public Image spotImage;
    public Image clockImage;
    public Image tableDishesImage;
    public Image panelTopImage;
    public Image panelBottomImage;
    public Image fontImage;
    public Image dimFontImage;
    public Image wallImage;
    public Image splashImage;
    public Image logoImage;
    public Image logoTextImage;
    public Image arrowImage;
    public Image pointerImage;
    public Image borderImage;
    public Image[] portraitImages;
    public Image choiceImage;
    public Image rightKeyImage;
    public Image leftKeyImage;
    public Image backKeyImage;
    public Image skipKeyImage;
    public Image selectKeyImage;
    public Image keyHighlightImage;
    public Image creditsImage;
    public Image[] unlockImages;
    /**
     * Appended after the loading text, one dot more per loading step, wrapping after five.
     */
    public String[] loadingDots = {".", "..", "...", "....", "....."};
    public int dotIndex = 0;
    /**
     * Which of loadAssets' eight groups is loaded on the next call.
     */
    public int loadStep;
    /**
     * True when string 72 starts with "2"; text is then drawn in the system font with an outline
     * instead of the bitmap font.
     */
    public static boolean useSmallFont;
    /**
     * Height used for line spacing: 13 for the bitmap font, or the system font's height.
     */
    public int lineHeight;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Source rectangle {x, y, width, height} of each bitmap-font glyph, starting at the space character
    public static final short[][] glyphRects = {{0, 0, 8, 13}, {8, 0, 5, 13}, {0, 0, 0, 0}, {17, 0, 9, 13},
            {26, 0, 7, 13}, {33, 0, 12, 13}, {45, 0, 10, 13}, {13, 0, 4, 8}, {55, 0, 6, 13}, {61, 0, 6, 13},
            {67, 0, 7, 9}, {74, 0, 7, 12}, {81, 0, 4, 13}, {85, 0, 7, 9}, {92, 0, 4, 13}, {96, 0, 6, 13},
            {0, 13, 11, 13}, {11, 13, 9, 13}, {20, 13, 9, 13}, {29, 13, 9, 13}, {38, 13, 10, 13}, {48, 13, 10, 13},
            {58, 13, 10, 13}, {68, 13, 9, 13}, {77, 13, 11, 13}, {88, 13, 10, 13}, {0, 26, 4, 13}, {4, 26, 4, 13},
            {8, 26, 7, 11}, {15, 26, 8, 10}, {23, 26, 7, 11}, {30, 26, 8, 13}, {38, 26, 11, 13}, {49, 26, 12, 13},
            {61, 26, 12, 13}, {73, 26, 10, 13}, {83, 26, 11, 13}, {0, 39, 12, 13}, {12, 39, 11, 13},
            {23, 39, 12, 13}, {35, 39, 12, 13}, {47, 39, 6, 13}, {53, 39, 9, 13}, {62, 39, 13, 13},
            {75, 39, 11, 13}, {86, 39, 13, 13}, {0, 52, 9, 13}, {9, 52, 11, 13}, {20, 52, 10, 13}, {30, 52, 14, 13},
            {44, 52, 12, 13}, {56, 52, 9, 13}, {65, 52, 11, 13}, {76, 52, 11, 13}, {87, 52, 11, 13},
            {0, 65, 15, 13}, {15, 65, 11, 13}, {26, 65, 11, 13}, {37, 65, 11, 13}, {48, 65, 6, 13}, {54, 65, 6, 13},
            {60, 65, 6, 13}, {67, 65, 8, 9}, {75, 65, 11, 13}, {86, 65, 4, 6}, {0, 78, 8, 13}, {8, 78, 8, 13},
            {16, 78, 8, 13}, {24, 78, 8, 13}, {32, 78, 8, 13}, {40, 78, 7, 13}, {47, 78, 10, 14}, {56, 78, 9, 13},
            {65, 78, 6, 13}, {72, 78, 5, 16}, {77, 78, 11, 13}, {88, 78, 5, 13}, {0, 94, 12, 13}, {12, 94, 7, 12},
            {19, 94, 8, 13}, {27, 94, 9, 16}, {36, 94, 9, 16}, {45, 94, 7, 13}, {52, 94, 7, 13}, {59, 94, 6, 13},
            {65, 94, 8, 13}, {73, 94, 9, 13}, {82, 94, 12, 13}, {0, 110, 9, 13}, {9, 110, 8, 16}, {17, 110, 8, 13},
            {25, 110, 6, 13}, {31, 110, 3, 13}, {34, 110, 6, 13}, {40, 110, 8, 10}};
    /**
     * Colours of the bands scrolled behind the logo text.
     */
    public static final int[] logoColors = {16773874, 16769505, 16764108, 16758711, 16752543, 16731983, 16711680};
    public int colorIndex = 0;
    /**
     * Outward nudge of menu arrows per frame, so they move 0, 1, 2, 1 pixels and back.
     */
    public static final byte[] arrowOffsets = {0, 1, 2, 1};
    /**
     * Last digits typed in the pause menu, trimmed to at most six.
     */
    public String cheatBuffer = "";
    // Digit sequences typed in the pause menu that trigger cheats
    public static final String[] cheatCodes = {"622372", "923278", "246873"};
    /**
     * [0] is the phase of the pause-menu notice (1 set up, 2 slide in, 3 hold, 4 slide out, -1
     * idle) and [1] counts its hold frames.
     */
    public int[] tickerState = new int[2];
    // Centres of the circles of the iris transition
    public static final short[][] irisCenters = {{30, 40}, {90, 40}, {150, 40}, {210, 40}, {30, 120}, {90, 120},
            {150, 120}, {210, 120}, {30, 200}, {90, 200}, {150, 200}, {210, 200}, {30, 280}, {90, 280}, {150, 280},
            {210, 280}};
    /**
     * Store keys of the three save slots, indexed by slotIndex.
     */
    public static final String[] slotKeys = {"PF1", "PF2", "PF3"};
    /**
     * Opened on first use and written back whole after each change; it holds the slot records, the
     * best score under "MG" and the unlock flags under "G".
     */
    public QueryParams saveStore;
    /**
     * Save slot 0 to 2 chosen in the slot or card list; readSlot, writeSlot and clearSlot act on
     * it.
     */
    public int slotIndex;
    public String[] slotNames;
    /**
     * Chosen hero, 0 or 1. loadAssets loads only that hero's image, and the save record stores it
     * as one digit.
     */
    public int character;
    /**
     * Last cleared level as exactly two digits, "00" for a new slot; state 20 starts at this plus
     * one.
     */
    public String levelText;
    /**
     * Three letters entered in state 30, stored in the slot record.
     */
    public String recipientName;
    /**
     * Portrait 1 to 4 once chosen. 9 means none yet, which sends the card list to the no-card
     * screen and offers the tutorial on a new save.
     */
    public int cardChoice;
    /**
     * 1 once an upload has succeeded, after which cardId holds the returned id.
     */
    public int uploadedFlag;
    /**
     * Card id, always eight characters so it fits the last field of the slot record.
     */
    public String cardId;
    /**
     * Read from the store, or "0000" when absent; character i of the first four is '1' once unlock
     * i has been earned.
     */
    public String unlockFlags;
    /**
     * Highest GameScreen score, saved under "MG" whenever a run beats it.
     */
    public int bestScore;
    // First credits line of each credits page
    public static final int[] creditPages = {0, 9, 13, 21, 29, 37, 40};
    /**
     * Position of the digit drawn over the hinted spot, set by setHintSpot.
     */
    public int hintTextX;
    public int hintTextY;
    /**
     * Position in the tutorial script run by paintTutorial; values 1 and 30 are jumped over.
     */
    public int tutorialStep;
    /**
     * Frame count for the script's waits; each step that uses it resets it when moving on.
     */
    public int tutorialTimer;
    /**
     * 1-based spot number highlighted by paintHintSpot.
     */
    public int hintSpot;
    public int hintFrame;
    public int hintDelay;
    /**
     * 1-based spot number the tutorial accepts next; awaitingKey lets exactly one matching press
     * through.
     */
    public int expectedKey;
    public boolean awaitingKey;
    /**
     * Titles in the unlock gallery, indexed like unlockFlags.
     */
    public static final String[] characterNames = {"DENNY", "BOB", "IZZ", "WING"};
    /**
     * Three players; playSound and stopSound index them by track.
     */
    public SoundPlayer[] sounds;
    public String uploadUrl = "http://www.cardhost.example/mobile/ecard/php/create.php?";
    /**
     * True from the form's OK command until drawFrame reads a reply; direction and fire keys on
     * the upload screen are ignored meanwhile.
     */
    public boolean uploading;
    public boolean uploadFailed;
    /**
     * Built on the first yes in the upload dialog and reused afterwards.
     */
    public Form emailForm;
    public TextField emailField;
    public TextField senderField;
    public String email;
    public String senderEmail;
    /**
     * Set by the second and third pause-menu codes; cleared on the title screen and when a level
     * is cleared.
     */
    public boolean secondCheatOn;
    public boolean thirdCheatOn;
    /**
     * Time the gameplay pause opened; resumeTimers shifts every timer by the time since.
     */
    public long pauseStart;
    /**
     * Paged text box shared by the tutorial, the level tips and the unlock gallery; each loads its
     * own content and size before showing it.
     */
    public TextBox infoBox;

    /**
     * resetSlot first gives the slot fields their defaults, then the slot names, unlock flags and
     * best score are read from the store before entering state 0.
     */
    public CakeGame(MIDlet midlet) {
        super(midlet);
        resetSlot();
        readSlotNames();
        readUnlocks();
        readBest();
        setState((byte) 0);
    }

    /**
     * Switches screen and prepares it; drawFrame runs the new state from step 0 on the next frame.
     * The cases only build labels, panel targets and iris sizes; the drawing happens in drawFrame.
     */
    private void setState(byte newState) {
        state = newState;
        step = 0;
        counter = 0;
        arrowFrame = 0;
        switch (state) {
            case 2:
                // The iris starts closed so that fadeOut reveals the logo.
                irisSize = 110;
                return;
            case 3:
                // The answer to this yes/no question sets soundOn in onKey.
                showDialog(strings.get(22));
                irisSize = 110;
                return;
            case 5:
                // Music starts with the splash; the iris starts open because step 0 first closes
                // it over the loading screen.
                playSound(0, 0);
                irisSize = 5;
                return;
            case 6:
                irisSize = 5;
                return;
            case 7:
                // Both cheats are switched off whenever the title is shown, the title track
                // restarts, and the player, customers and stations are released.
                secondCheatOn = false;
                thirdCheatOn = false;
                playSound(0, 0);
                stopSprites();
                // The splash is not drawn from the title on, so its image is dropped; state 4
                // would load it again through loadImage.
                if (splashImage != null) {
                    splashImage = null;
                }
                showTitle();
                return;
            case 8:
                showSaveSlots();
                return;
            case 9:
                showNameEntry();
                return;
            case 10:
                showSlotMenu();
                return;
            case 11:
                showCharacterSelect();
                return;
            case 12:
                uploadFailed = false;
                showCardSlots();
                return;
            case 13:
                showNoCard();
                return;
            case 14:
                showCardPreview();
                return;
            case 15:
                showUploadResult();
                return;
            case 16:
                showCredits();
                return;
            case 19:
                // Loading a level stops the title music. State 19 starts at level 1, and state 20
                // continues after the saved level, so levelText "03" gives level 4.
                stopSound(0);
                level = 1;
                return;
            case 20:
                stopSound(0);
                level = Integer.parseInt(levelText) + 1;
                return;
            case 21:
                // Track 1 plays for the level. The intro reads levelNumberLabel and targetLabel,
                // so startLevel must run before this state is entered.
                playSound(1, 3);
                titleLabel.setText(new StringBuffer().append(levelTitleLabel.text).append(" ")
                        .append(levelNumberLabel.text).toString());
                // Subtraction binds tighter than the shift, so a text 100 pixels wide gets x =
                // (240 - 100) / 2 = 70.
                titleLabel.x = 240 - titleLabel.textWidth >> 1;
                titleLabel.y = 142;
                subtitleLabel.setText(new StringBuffer().append(strings.get(8)).append(targetLabel.text).toString());
                subtitleLabel.x = 240 - subtitleLabel.textWidth >> 1;
                subtitleLabel.y = 164;
                return;
            case 23:
                // Only the gameplay pause records pauseStart. It then falls into case 41 to share
                // the menu, and resumeTimers later shifts the timers by the time since.
                pauseStart = nowMillis;
            case 41:
                showPauseMenu();
                break;
            case 25:
            case 26:
                // Result panel for a passed (25) or failed (26) level. Captions sit near x 51, and
                // values are right-aligned to x 188, so a 24-pixel value starts at 164.
                titleLabel.setText(strings.get(state == 25 ? 3 : 9));
                titleLabel.x = 240 - titleLabel.textWidth >> 1;
                titleLabel.y = 104;
                subtitleLabel.setText(new StringBuffer().append(levelTitleLabel.text).append(" ")
                        .append(levelNumberLabel.text).append(" ").append(strings.get(state == 25 ? 4 : 5))
                        .toString());
                subtitleLabel.x = 240 - subtitleLabel.textWidth >> 1;
                subtitleLabel.y = 128;
                servedCaptionLabel.setText(strings.get(6));
                servedCaptionLabel.x = 51;
                servedCaptionLabel.y = 149;
                penaltyCaptionLabel.setText(strings.get(7));
                penaltyCaptionLabel.x = 51;
                penaltyCaptionLabel.y = 170;
                totalCaptionLabel.setText(strings.get(11));
                totalCaptionLabel.x = 50;
                totalCaptionLabel.y = 198;
                servedValueLabel.setText(String.valueOf(servedCount));
                servedValueLabel.x = 188 - servedValueLabel.textWidth;
                servedValueLabel.y = 149;
                penaltyValueLabel.setText(String.valueOf(penaltyCount));
                penaltyValueLabel.x = 188 - penaltyValueLabel.textWidth;
                penaltyValueLabel.y = 170;
                totalValueLabel.setText(moneyLabel.text);
                totalValueLabel.x = 188 - totalValueLabel.textWidth;
                totalValueLabel.y = 198;
                startPanel(10, 130);
                return;
            case 27:
                titleLabel.setText(strings.get(12));
                titleLabel.x = 240 - titleLabel.textWidth >> 1;
                titleLabel.y = 130;
                // Rows start 25 pixels below the title and are spaced lineHeight + 3 apart.
                wrappedLines = wrapText(strings.get(13), 228);
                textLabels = new TextLabel[wrappedLines.length];
                for (int row = 0; row < textLabels.length; row++) {
                    textLabels[row] = new TextLabel();
                    textLabels[row].setText(wrappedLines[row]);
                    textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                    textLabels[row].y = titleLabel.y + 25 + (lineHeight + 3) * row;
                }
                startPanel(10, 90);
                return;
            case 28:
                wrappedLines = wrapText(strings.get(14), 228);
                textLabels = new TextLabel[wrappedLines.length];
                for (int row = 0; row < textLabels.length; row++) {
                    textLabels[row] = new TextLabel();
                    textLabels[row].setText(wrappedLines[row]);
                    textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                    // Centres the block: n rows of lineHeight + 3 less 4 spare pixels. Three
                    // 13-pixel rows give (320 - 44) >> 1 = 138 for the first row.
                    textLabels[row].y = (320 - (textLabels.length * (lineHeight + 3) - 4) >> 1)
                            + (lineHeight + 3) * row;
                }
                return;
            case 29:
                // Portrait choice; the portraits are loaded once and shared with the card preview.
                loadSlotImages();
                titleLabel.setText(strings.get(16));
                titleLabel.x = 240 - titleLabel.textWidth >> 1;
                titleLabel.y = 31;
                menuIndex = 0;
                arrowFrame = 0;
                return;
            case 30: {
                wrappedLines = wrapText(strings.get(17), 228);
                textLabels = new TextLabel[wrappedLines.length];
                for (int row = 0; row < textLabels.length; row++) {
                    textLabels[row] = new TextLabel();
                    textLabels[row].setText(wrappedLines[row]);
                    textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                    textLabels[row].y = 12 + row * 13;
                }
                // Recipient letters restart at "AAA" each time this screen opens.
                nameChars[0] = 65;
                nameChars[1] = 65;
                nameChars[2] = 65;
                menuIndex = 0;
                arrowFrame = 0;
                return;
            }
            case 32:
                showRetryMenu();
                return;
            case 33:
                // State 33 starts the GameScreen by startPlaying, and state 34 (from the title
                // menu) by startGame.
                cutscene = new GameScreen(this);
                cutscene.startPlaying();
                return;
            case 34:
                cutscene = new GameScreen(this);
                cutscene.startGame();
                return;
            case 36:
                bgImage = loadImage(0, bgImage);
                wrappedLines = wrapText(strings.get(64), 228);
                textLabels = new TextLabel[wrappedLines.length];
                for (int row = 0; row < textLabels.length; row++) {
                    textLabels[row] = new TextLabel();
                    textLabels[row].setText(wrappedLines[row]);
                    textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                    // Same centring with 17-pixel rows, moved up 12 pixels; the title goes 20
                    // pixels under the last row.
                    textLabels[row].y = (320 - (textLabels.length * 17 - 4) >> 1) - 12 + 17 * row;
                }
                titleLabel.setText(strings.get(65));
                titleLabel.x = 240 - titleLabel.textWidth >> 1;
                titleLabel.y = textLabels[textLabels.length - 1].y + 20;
                startPanel(10, 90);
                return;
            case 37:
                loadUnlockImages();
                showUnlocks();
                return;
            case 38:
                // Unlock notice, wrapped to 190 pixels; the notice before the GameScreen (state
                // 39) wraps to 140.
                wrappedLines = wrapText(strings.get(69), 190);
                textLabels = new TextLabel[wrappedLines.length];
                for (int row = 0; row < textLabels.length; row++) {
                    textLabels[row] = new TextLabel();
                    textLabels[row].setText(wrappedLines[row]);
                    textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                    textLabels[row].y = (320 - (textLabels.length * 15 - 2) >> 1) + 15 * row;
                }
                startPanel(10, 80);
                return;
            case 39:
                wrappedLines = wrapText(strings.get(70), 140);
                textLabels = new TextLabel[wrappedLines.length];
                for (int row = 0; row < textLabels.length; row++) {
                    textLabels[row] = new TextLabel();
                    textLabels[row].setText(wrappedLines[row]);
                    textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                    textLabels[row].y = (320 - (textLabels.length * 15 - 2) >> 1) + 15 * row;
                }
                startPanel(10, 80);
                return;
            case 40:
                showDialog(strings.get(71));
                return;
            default:
                break;
        }
    }

    /**
     * Whole seconds from time to the current frame's nowMillis, truncated, so 2999 ms gives 2. A
     * time less than a second ahead gives 0, and one further ahead gives a negative count.
     */
    public static int secondsSince(long time) {
        return (int) ((nowMillis - time) / 1000L);
    }

    /**
     * Per-frame driver: refreshes nowMillis, shifts to the centred area, clips to 240×320 and runs
     * the current state's update and paint. Most states advance step when a fade, slide or
     * countdown reports it is done, and call setState to leave.
     */
    public final void drawFrame(Graphics graphics) {
        nowMillis = System.currentTimeMillis();
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, 240, 320);
        switch (state) {
            case 0:
                switch (step) {
                    case 0:
                        // Waits five frames before measuring the canvas; a 360-pixel-wide canvas
                        // then gives offsetX (360 - 240) >> 1 = 60.
                        counter = 5;
                        step = 1;
                        return;
                    case 1:
                        if (--counter <= 0) {
                            if (240 < canvas.getWidth()) {
                                offsetX = canvas.getWidth() - 240 >> 1;
                            }
                            if (320 < canvas.getHeight()) {
                                offsetY = canvas.getHeight() - 320 >> 1;
                            }
                            setState((byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Loads the menu images, the text table and the three sound players in one frame.
                // If the text table fails to load, the game exits, since the later screens read
                // their text from it.
                loadImages();
                strings = new StringTable();
                try {
                    strings.load(16777216);
                    // String 72 picks the font: text beginning with "2" switches to the system
                    // font and its line height.
                    useSmallFont = strings.get(72).startsWith("2");
                    lineHeight = useSmallFont ? font.getHeight() : 13;
                    loadingLabel = new TextLabel();
                    loadingLabel.setText(strings.get(10));
                    loadingLabel.x = 240 - loadingLabel.textWidth >> 1;
                    loadingLabel.y = 170;
                } catch (IOException exception) {
                    System.out.println("Loading string table erros!");
                    exitGame();
                }
                sounds = new SoundPlayer[3];
                sounds[0] = new SoundPlayer(150994946);
                sounds[1] = new SoundPlayer(150994944);
                sounds[2] = new SoundPlayer(150994945);
                setState((byte) 2);
                return;
            case 2:
                switch (step) {
                    // The logo runs in four steps: reveal it, hold 40 frames, cover it, then 40
                    // frames of colour bands behind the logo text.
                    case 0:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(logoImage, 120, 160, 3);
                        if (fadeOut(graphics)) {
                            step++;
                            counter = 40;
                            return;
                        }
                        break;
                    case 1:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(logoImage, 120, 160, 3);
                        if (--counter <= 0) {
                            irisSize = 5;
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(logoImage, 120, 160, 3);
                        if (fadeIn(graphics)) {
                            counter = 40;
                            step++;
                            return;
                        }
                        break;
                    case 3: {
                        // Scrolls the colour bands behind the logo text every four frames
                        if (counter % 4 == 0) {
                            // Same as (colorIndex + 1) % 7. counter falls from 40, so the bands
                            // move on every fourth frame.
                            colorIndex = (colorIndex + 1) % logoColors.length == 0 ? 0 : colorIndex + 1;
                        }
                        int color = colorIndex;
                        // Thirteen 2-pixel bands fill rows 139 to 164, each one colour further on,
                        // so the seven colours repeat down the strip.
                        for (int band = 0; band < 13; band++) {
                            graphics.setColor(logoColors[color]);
                            graphics.fillRect(56, 139 + band * 2, 128, 2);
                            color = (color + 1) % logoColors.length == 0 ? 0 : color + 1;
                        }
                        graphics.drawImage(logoTextImage, 56, 139, 20);
                        if (--counter <= 0) {
                            // The logo images are dropped after their last frame.
                            logoImage = null;
                            logoTextImage = null;
                            setState((byte) 3);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 3:
                tileImage(graphics, wallImage, 0, 0, 240, 320);
                paintDialog(graphics);
                // The dialog is revealed once; after that only the fire key in onKey moves on.
                if (step == 0 && fadeOut(graphics)) {
                    step++;
                    return;
                }
                return;
            case 4:
                paintBackdrop(graphics);
                // The first frame only paints the loading screen, so the loading text is already
                // visible while the second frame's image loads block.
                if (step > 0) {
                    splashImage = loadImage(33554432, splashImage);
                    bgImage = loadImage(0, bgImage);
                    setState((byte) 5);
                    return;
                }
                step++;
                return;
            case 5:
                // Step 0 closes the iris over the loading screen and step 1 opens it on the
                // splash. Step 2 waits for fire in onKey, and steps 3 and 4 slide a panel out and
                // wait one second.
                switch (step) {
                    case 0:
                        paintBackdrop(graphics);
                        if (fadeIn(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 1:
                        graphics.drawImage(splashImage, 0, 0, 20);
                        graphics.drawImage(selectKeyImage, 120, 310, 33);
                        if (fadeOut(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        graphics.drawImage(splashImage, 0, 0, 20);
                        graphics.drawImage(selectKeyImage, 120, 310, 33);
                        return;
                    case 3:
                        graphics.drawImage(splashImage, 0, 0, 20);
                        if (slideOutPanel(graphics)) {
                            markTime = nowMillis;
                            step++;
                            return;
                        }
                        break;
                    case 4:
                        graphics.drawImage(splashImage, 0, 0, 20);
                        if (secondsSince(markTime) >= 1) {
                            setState((byte) 6);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // Closes the iris over the splash, then opens it on the title background before
                // the menu.
                switch (step) {
                    case 0:
                        graphics.drawImage(splashImage, 0, 0, 20);
                        if (fadeIn(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 1:
                        graphics.drawImage(bgImage, 0, 0, 20);
                        if (fadeOut(graphics)) {
                            setState((byte) 7);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                graphics.drawImage(bgImage, 0, 0, 20);
                // While textShown is set, the sound dialog is drawn over the title instead of the
                // menu.
                if (textShown) {
                    paintDialog(graphics);
                    return;
                }
                paintTitleBody(graphics);
                return;
            case 8:
                paintSaveSlots(graphics);
                return;
            case 9:
                paintNameEntry(graphics);
                return;
            case 10:
                tileImage(graphics, wallImage, 0, 0, 240, 320);
                paintSlotMenu(graphics);
                return;
            case 11:
                paintCharacterSelect(graphics);
                return;
            case 12:
                paintCardSlots(graphics);
                return;
            case 13:
                paintNoCard(graphics);
                return;
            case 14:
                paintCardPreview(graphics);
                return;
            case 15:
                paintUploadResult(graphics);
                // While uploading, each frame checks for a reply. The exact success text stores
                // the id and saves the slot, and any other reply marks failure; both then rebuild
                // the screen text.
                if (uploading) {
                    if (uploadResponse != null) {
                        if (uploadResponse.equals("Upload Successful")) {
                            // Pads to eight digits, so "4521" becomes "00004521" and fits the card
                            // id field of the save record.
                            while (idBuffer.length() < 8) {
                                idBuffer.insert(0, "0");
                            }
                            cardId = idBuffer.toString();
                            uploadedFlag = 1;
                            writeSlot();
                        } else {
                            uploadFailed = true;
                        }
                        showUploadResult();
                        uploading = false;
                        return;
                    }
                    // Until a reply arrives, the waiting title gains one more dot each second,
                    // cycling through five.
                    drawText(graphics, new StringBuffer().append(titleLabel.text).append(loadingDots[dotIndex])
                            .toString(), titleLabel.x, titleLabel.y, fontImage);
                    if (secondsSince(markTime) >= 1) {
                        if (++dotIndex >= loadingDots.length) {
                            dotIndex = 0;
                        }
                        markTime = nowMillis;
                        return;
                    }
                }
                return;
            case 16:
                paintCredits(graphics);
                return;
            case 17:
                // Loads like a level, but calls initTutorial instead of startLevel. The loading
                // screen is painted until step 4, and the tutorial scene from then on.
                if (step < 4) {
                    paintBackdrop(graphics);
                } else {
                    paintTutorial(graphics);
                }
                switch (step) {
                    case 0:
                        resetLoad();
                        step++;
                        return;
                    case 1:
                        if (loadAssets(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        // Customers, tables and sprites are created once and kept across levels;
                        // only their setup is redone.
                        if (critters == null) {
                            critters = new Critter[6];
                            int slot = 6;
                            while (--slot >= 0) {
                                critters[slot] = new Critter(this);
                            }
                        }
                        if (formations == null) {
                            formations = new Formation[3];
                            int table = 3;
                            while (--table >= 0) {
                                formations[table] = new Formation(this);
                            }
                        }
                        if (hintSprite == null) {
                            hintSprite = new Sprite();
                            hintSprite.setAnimation(61, hintImage, true);
                        }
                        if (clockSprite == null) {
                            clockSprite = new Sprite();
                            clockSprite.setAnimation(69, clockImage, true);
                        }
                        initTutorial();
                        // The iris starts open so step 3 can close it over the loading screen;
                        // step 4 then opens it on the tutorial scene.
                        irisSize = 5;
                        step++;
                        return;
                    case 3:
                        if (fadeIn(graphics)) {
                            irisSize = 110;
                            step++;
                            return;
                        }
                        break;
                    case 4:
                        if (fadeOut(graphics)) {
                            setState((byte) 18);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                updateTutorial();
                paintTutorial(graphics);
                return;
            case 19:
            case 20:
                paintBackdrop(graphics);
                switch (step) {
                    case 0:
                        resetLoad();
                        step++;
                        return;
                    case 1:
                        if (loadAssets(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        if (critters == null) {
                            critters = new Critter[6];
                            int slot = 6;
                            while (--slot >= 0) {
                                critters[slot] = new Critter(this);
                            }
                        }
                        if (formations == null) {
                            formations = new Formation[3];
                            int table = 3;
                            while (--table >= 0) {
                                formations[table] = new Formation(this);
                            }
                        }
                        if (hintSprite == null) {
                            hintSprite = new Sprite();
                            hintSprite.setAnimation(61, hintImage, true);
                        }
                        if (clockSprite == null) {
                            clockSprite = new Sprite();
                            clockSprite.setAnimation(69, clockImage, true);
                        }
                        // startLevel needs the objects created just above, so it comes after them.
                        startLevel();
                        irisSize = 5;
                        step++;
                        return;
                    case 3:
                        if (fadeIn(graphics)) {
                            irisSize = 110;
                            // Tips show only for a start at level 1 from state 19, never for a
                            // continued save.
                            showTips = state == 19;
                            if (showTips) {
                                if (infoBox == null) {
                                    infoBox = new TextBox(this);
                                }
                                // The shared info box is resized to the full screen and loaded
                                // with the tip pages.
                                infoBox.width = 240;
                                infoBox.height = 320;
                                try {
                                    infoBox.load(167772161);
                                    infoBox.paddingLeft = 15;
                                    infoBox.paddingRight = 6;
                                    infoBox.paddingTop = 126;
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                }
                                infoBox.refresh();
                                infoBox.visible = true;
                                tipPage = 1;
                            }
                            setState((byte) 21);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                paintBackground(graphics);
                switch (step) {
                    // Steps -3 to -1 are the tip pages and 0 to 3 the level title panel. Steps 4
                    // to 9 slide the top bar down 5 pixels a frame from -30 to -5, and state 22
                    // then draws it at 0.
                    case -3:
                        if (slideInPanel(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case -2:
                        // The tip page stays until onKey passes page 5 and sets step -1.
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        infoBox.onShow();
                        infoBox.paint(graphics);
                        graphics.setClip(0, 0, 240, 320);
                        drawClipped(graphics, pointerImage, 114, 200, 7, 0, 7, 4);
                        return;
                    case -1:
                        showTips = false;
                        startPanel(10, 52);
                        step = 1;
                        return;
                    case 0:
                        if (fadeOut(graphics)) {
                            // After the reveal, a 114-pixel tips panel opens when tips are on,
                            // otherwise the 63-pixel title panel.
                            if (showTips) {
                                startPanel(10, 114);
                                step = -3;
                                return;
                            }
                            startPanel(10, 63);
                            step = 1;
                            return;
                        }
                        break;
                    case 1:
                        if (slideInPanel(graphics)) {
                            markTime = nowMillis;
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
                        drawText(graphics, subtitleLabel.text, subtitleLabel.x, subtitleLabel.y,
                                fontImage);
                        // The title holds three seconds unless a key press in onKey jumps to step
                        // 3.
                        if (secondsSince(markTime) >= 3) {
                            step++;
                            return;
                        }
                        break;
                    case 3:
                        if (slideOutPanel(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 4:
                        paintSlide(graphics, -30);
                        step++;
                        return;
                    case 5:
                        paintSlide(graphics, -25);
                        step++;
                        return;
                    case 6:
                        paintSlide(graphics, -20);
                        step++;
                        return;
                    case 7:
                        paintSlide(graphics, -15);
                        step++;
                        return;
                    case 8:
                        paintSlide(graphics, -10);
                        step++;
                        return;
                    case 9:
                        paintSlide(graphics, -5);
                        setState((byte) 22);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // Game logic runs before painting, so each frame shows the state just computed.
                updateGame();
                paintBackground(graphics);
                paintSlide(graphics, 0);
                return;
            case 23:
                paintBackground(graphics);
                if (textShown) {
                    paintDialog(graphics);
                    return;
                }
                paintPauseMenu(graphics);
                return;
            case 24:
                paintBackground(graphics);
                // Slides the top bar up 5 pixels a frame, then picks the result. Level 1 with
                // money 300 meets targetMoney 300 and passes.
                switch (step) {
                    case 0:
                        paintSlide(graphics, -5);
                        step++;
                        return;
                    case 1:
                        paintSlide(graphics, -10);
                        step++;
                        return;
                    case 2:
                        paintSlide(graphics, -15);
                        step++;
                        return;
                    case 3:
                        paintSlide(graphics, -20);
                        step++;
                        return;
                    case 4:
                        paintSlide(graphics, -25);
                        step++;
                        return;
                    case 5:
                        paintSlide(graphics, -30);
                        setState(money >= targetMoney[level] ? (byte) 25 : (byte) 26);
                        break;
                    default:
                        break;
                }
                return;
            case 25:
            case 26:
                paintBackground(graphics);
                switch (step) {
                    case 0:
                        if (slideInPanel(graphics)) {
                            // The result panel stays on screen for 60 frames once it has opened.
                            counter = 60;
                            step++;
                            return;
                        }
                        break;
                    case 1:
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        drawLine(graphics, 0, 122, 240, 122, true);
                        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
                        drawText(graphics, subtitleLabel.text, subtitleLabel.x, subtitleLabel.y,
                                fontImage);
                        drawText(graphics, servedCaptionLabel.text, servedCaptionLabel.x,
                                servedCaptionLabel.y, fontImage);
                        drawText(graphics, penaltyCaptionLabel.text, penaltyCaptionLabel.x,
                                penaltyCaptionLabel.y, fontImage);
                        drawText(graphics, totalCaptionLabel.text, totalCaptionLabel.x,
                                totalCaptionLabel.y, fontImage);
                        drawText(graphics, servedValueLabel.text, servedValueLabel.x,
                                servedValueLabel.y, fontImage);
                        drawText(graphics, penaltyValueLabel.text, penaltyValueLabel.x,
                                penaltyValueLabel.y, fontImage);
                        drawText(graphics, totalValueLabel.text, totalValueLabel.x, totalValueLabel.y,
                                fontImage);
                        if (--counter <= 0) {
                            panelTarget = 10;
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        if (slideOutPanel(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 3:
                        // A passed level saves and moves on through levelCleared; a failed one
                        // opens the retry menu.
                        if (state == 25) {
                            levelCleared();
                            return;
                        }
                        setState((byte) 32);
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                paintBackground(graphics);
                switch (step) {
                    case 0:
                        if (slideInPanel(graphics)) {
                            step++;
                            return;
                        }
                        break;
                    case 1: {
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
                        int row = textLabels.length;
                        while (--row >= 0) {
                            drawText(graphics, textLabels[row].text, textLabels[row].x,
                                    textLabels[row].y, fontImage);
                        }
                        // Down-pointer cue; key '8' in onKey continues once step is past 0.
                        drawClipped(graphics, pointerImage, 114, 185, 7, 0, 7, 4);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 28: {
                paintBackground(graphics);
                drawPanel(graphics, 0, panelTop, panelHeight, true);
                int row = textLabels.length;
                while (--row >= 0) {
                    drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y,
                            fontImage);
                }
                drawClipped(graphics, pointerImage, 114, 185, 7, 0, 7, 4);
                switch (step) {
                    // The first key press sets step 1. This case falls through into case 2, so the
                    // iris starts closing in the same frame.
                    case 1:
                        irisSize = 5;
                        step++;
                    case 2:
                        if (fadeIn(graphics)) {
                            irisSize = 110;
                            setState((byte) 29);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 29:
                tileImage(graphics, wallImage, 0, 0, 240, 320);
                drawPanel(graphics, 0, 4, 71, true);
                drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
                drawClipped(graphics, arrowImage, 5 - arrowOffsets[arrowFrame], 148, 0, 0, 13, 14);
                drawClipped(graphics, arrowImage, 222 + arrowOffsets[arrowFrame], 148, 13, 0, 13, 14);
                // ++arrowFrame happens before the modulo, so the index runs 1, 2, 3, 0 and
                // repeats.
                arrowFrame = ++arrowFrame % 4;
                // portraitImages is indexed from 1, so menuIndex 0 to 3 shows portraits 1 to 4,
                // the value onKey later stores in cardChoice.
                graphics.drawImage(portraitImages[menuIndex + 1], 120, 180, 3);
                graphics.drawImage(selectKeyImage, 120, 310, 33);
                switch (step) {
                    case 0:
                        if (fadeOut(graphics)) {
                            step++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 30: {
                tileImage(graphics, wallImage, 0, 0, 240, 320);
                if (textShown) {
                    paintDialog(graphics);
                    return;
                }
                drawPanel(graphics, 0, 4, 71, true);
                int row = textLabels.length;
                while (--row >= 0) {
                    drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y,
                            fontImage);
                }
                graphics.drawImage(portraitImages[cardChoice], 120, 180, 3);
                drawGlyphs(graphics, nameChars[0], 95, 54, fontImage);
                drawGlyphs(graphics, nameChars[1], 112, 54, fontImage);
                drawGlyphs(graphics, nameChars[2], 129, 54, fontImage);
                // The pointer pair marks the selected letter; x 92, 109 and 126 sit 3 pixels left
                // of the letters at 95, 112 and 129.
                switch (menuIndex) {
                    case 0:
                        drawClipped(graphics, pointerImage, 92, 41, 0, 0, 7, 4);
                        drawClipped(graphics, pointerImage, 92, 64, 7, 0, 7, 4);
                        break;
                    case 1:
                        drawClipped(graphics, pointerImage, 109, 41, 0, 0, 7, 4);
                        drawClipped(graphics, pointerImage, 109, 64, 7, 0, 7, 4);
                        break;
                    case 2:
                        drawClipped(graphics, pointerImage, 126, 41, 0, 0, 7, 4);
                        drawClipped(graphics, pointerImage, 126, 64, 7, 0, 7, 4);
                        break;
                    default:
                        break;
                }
                drawClipped(graphics, arrowImage, 66 - arrowOffsets[arrowFrame], 48, 0, 0, 13, 14);
                drawClipped(graphics, arrowImage, 145 + arrowOffsets[arrowFrame], 48, 13, 0, 13, 14);
                arrowFrame = ++arrowFrame % 4;
                graphics.drawImage(selectKeyImage, 120, 310, 33);
                return;
            }
            case 32:
                paintBackground(graphics);
                paintRetryMenu(graphics);
                return;
            case 33:
                // Step 0 reveals the GameScreen. Step 1 updates and paints it until it reaches
                // phase 2, then holds 40 more frames before loading the next level.
                switch (step) {
                    case 0:
                        cutscene.paint(graphics);
                        if (fadeOut(graphics)) {
                            step++;
                            counter = 40;
                            return;
                        }
                        break;
                    case 1:
                        cutscene.update();
                        cutscene.paint(graphics);
                        if (cutscene.phase == 2) {
                            // counter is still 40 only on the first phase-2 frame, so the best
                            // score is compared and written once per run.
                            if (counter == 40 && cutscene.score > bestScore) {
                                bestScore = cutscene.score;
                                writeBest();
                            }
                            if (--counter <= 0) {
                                cutscene = null;
                                System.gc();
                                // The slot was saved at level 6 before this screen, so state 20
                                // continues with level 7.
                                setState((byte) 20);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 34:
                cutscene.update();
                cutscene.paint(graphics);
                // From the title menu, phase 2 records a new best score on its first frame and
                // returns to the title 40 frames later.
                if (cutscene.phase == 2) {
                    switch (step) {
                        case 0:
                            if (cutscene.score > bestScore) {
                                bestScore = cutscene.score;
                                writeBest();
                            }
                            counter = 40;
                            step++;
                            return;
                        case 1:
                            if (--counter <= 0) {
                                cutscene = null;
                                System.gc();
                                setState((byte) 7);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 36:
                graphics.drawImage(bgImage, 0, 0, 20);
                switch (step) {
                    case 0:
                        // The assignment inside the test stores whether the slide has finished.
                        if (panelReady = slideInPanel(graphics)) {
                            step++;
                            counter = 50;
                            return;
                        }
                        break;
                    case 1: {
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
                        int row = textLabels.length;
                        while (--row >= 0) {
                            drawText(graphics, textLabels[row].text, textLabels[row].x,
                                    textLabels[row].y, fontImage);
                        }
                        // The message shows for 50 frames, then the title returns.
                        if (--counter <= 0) {
                            setState((byte) 7);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 37:
                paintUnlocks(graphics);
                return;
            case 38:
                paintBackground(graphics);
                switch (step) {
                    case 0:
                        if (slideInPanel(graphics)) {
                            step++;
                            markTime = nowMillis;
                            return;
                        }
                        break;
                    case 1:
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        for (int row = 0; row < textLabels.length; row++) {
                            drawText(graphics, textLabels[row].text, textLabels[row].x,
                                    textLabels[row].y, fontImage);
                        }
                        // After two seconds the unlock notice gives way to the next level.
                        if (secondsSince(markTime) >= 2) {
                            nextLevel();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 39:
                paintBackground(graphics);
                switch (step) {
                    case 0:
                        if (slideInPanel(graphics)) {
                            step++;
                            markTime = nowMillis;
                            return;
                        }
                        break;
                    case 1:
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        for (int row = 0; row < textLabels.length; row++) {
                            drawText(graphics, textLabels[row].text, textLabels[row].x,
                                    textLabels[row].y, fontImage);
                        }
                        // After two seconds the iris closes over the notice and the GameScreen
                        // starts.
                        if (secondsSince(markTime) >= 2) {
                            irisSize = 5;
                            step++;
                            return;
                        }
                        break;
                    case 2:
                        drawPanel(graphics, 0, panelTop, panelHeight, true);
                        for (int row = 0; row < textLabels.length; row++) {
                            drawText(graphics, textLabels[row].text, textLabels[row].x,
                                    textLabels[row].y, fontImage);
                        }
                        if (fadeIn(graphics)) {
                            irisSize = 110;
                            setState((byte) 33);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 40:
                tileImage(graphics, wallImage, 0, 0, 240, 320);
                paintDialog(graphics);
                return;
            case 41:
                cutscene.paint(graphics);
                if (textShown) {
                    paintDialog(graphics);
                    return;
                }
                paintPauseMenu(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Configures stations, tables, seated customers and the top-bar labels for the current level.
     * Requires formations, critters and clockSprite to exist already, and level to be in the range
     * 1 to 12.
     */
    private void startLevel() {
        // The player's stage follows the chosen character.
        player.setStage(character);
        stationCount = 2;
        // Level 1's 17 (0x11) starts only the second and third stations; level 5's 273 (0x111)
        // also starts the first and makes stationCount 3.
        if ((stationFlags[level] & 1) != 0) {
            thirdStation.start(2);
        } else {
            thirdStation.setState(0);
        }
        if ((stationFlags[level] & 0x10) != 0) {
            secondStation.start(1);
        } else {
            secondStation.setState(0);
        }
        if ((stationFlags[level] & 0x100) != 0) {
            firstStation.start(0);
            stationCount = 3;
        } else {
            firstStation.setState(0);
        }
        // Level 3's 4369 (0x1111) passes 1, 1 to formations[1] and [2] and 0, 0 to formations[0].
        formations[0].setup(7, (tableFlags[level] & 0x100000) != 0 ? 1 : 0, (tableFlags[level] & 0x10000) != 0 ? 1 : 0);
        formations[1].setup(8, (tableFlags[level] & 0x1000) != 0 ? 1 : 0, (tableFlags[level] & 0x100) != 0 ? 1 : 0);
        formations[2].setup(9, (tableFlags[level] & 0x10) != 0 ? 1 : 0, (tableFlags[level] & 1) != 0 ? 1 : 0);
        // When formations[0] is not armed, its table is drawn as the plain empty-table image
        // instead.
        firstTableHidden = !formations[0].armed;
        // A customer is placed only in a seat that setup left in state 1. Customers in the other
        // seats are reset, keeping index 2t + s tied to seat s of table t.
        if (formations[0].slotStates[0] == 1) {
            critters[0].init(formations[0], 0);
        } else {
            critters[0].reset();
        }
        if (formations[0].slotStates[1] == 1) {
            critters[1].init(formations[0], 1);
        } else {
            critters[1].reset();
        }
        if (formations[1].slotStates[0] == 1) {
            critters[2].init(formations[1], 2);
        } else {
            critters[2].reset();
        }
        if (formations[1].slotStates[1] == 1) {
            critters[3].init(formations[1], 3);
        } else {
            critters[3].reset();
        }
        if (formations[2].slotStates[0] == 1) {
            critters[4].init(formations[2], 4);
        } else {
            critters[4].reset();
        }
        if (formations[2].slotStates[1] == 1) {
            critters[5].init(formations[2], 5);
        } else {
            critters[5].reset();
        }
        // Each level starts with no arrivals yet, an empty tray, clock tick 1 from now, zero money
        // and no penalties.
        spawnIndex = 0;
        turnSlot = 0;
        hintTimer = 0;
        tick = 1;
        intervalStart = nowMillis;
        clockSprite.setFrame(0);
        money = 0;
        dayOver = false;
        servedCount = 0;
        penaltyCount = 0;
        // The captions are built once; the number, target and money labels are refreshed on every
        // level.
        if (levelTitleLabel == null) {
            levelTitleLabel = new TextLabel();
            levelTitleLabel.setText(strings.get(0));
            // Centred in the 78-pixel left cell that paintSlide divides at x 78.
            levelTitleLabel.x = 78 - levelTitleLabel.textWidth >> 1;
            levelTitleLabel.y = 0;
        }
        if (levelNumberLabel == null) {
            levelNumberLabel = new TextLabel();
        }
        levelNumberLabel.setText(String.valueOf(level));
        levelNumberLabel.x = 78 - levelNumberLabel.textWidth >> 1;
        levelNumberLabel.y = 18;
        if (targetTitleLabel == null) {
            targetTitleLabel = new TextLabel();
            targetTitleLabel.setText(strings.get(1));
            targetTitleLabel.x = 110;
            targetTitleLabel.y = 0;
        }
        if (targetLabel == null) {
            targetLabel = new TextLabel();
        }
        // Right-aligned to x 220, showing "$300" on level 1.
        targetLabel.setText(new StringBuffer().append("$").append(String.valueOf(targetMoney[level])).toString());
        targetLabel.x = 220 - targetLabel.textWidth;
        targetLabel.y = 0;
        if (moneyTitleLabel == null) {
            moneyTitleLabel = new TextLabel();
            moneyTitleLabel.setText(strings.get(2));
            moneyTitleLabel.x = 110;
            moneyTitleLabel.y = 18;
        }
        if (moneyLabel == null) {
            moneyLabel = new TextLabel();
        }
        moneyLabel.setText("$0");
        moneyLabel.x = 220 - moneyLabel.textWidth;
        moneyLabel.y = 18;
    }

    /**
     * Releases the player, customers and stations. The customer array is null until a level has
     * loaded, hence its check.
     */
    private void stopSprites() {
        if (player != null) {
            player.release();
        }
        if (critters != null) {
            int slot = critters.length;
            while (--slot >= 0) {
                critters[slot].release();
            }
        }
        if (thirdStation != null) {
            thirdStation.release();
        }
        if (secondStation != null) {
            secondStation.release();
        }
        if (firstStation != null) {
            firstStation.release();
        }
    }

    /**
     * One gameplay frame: updates every actor, then runs either the closing checks or the spawning
     * and the clock.
     */
    private void updateGame() {
        player.update();
        int slot = critters.length;
        while (--slot >= 0) {
            critters[slot].update();
        }
        firstStation.tick();
        secondStation.tick();
        thirdStation.tick();
        if (dayOver) {
            // After closing time, wait for the customers to leave and the tables to be cleared
            if (!crittersGone) {
                crittersGone = true;
                int index = 6;
                while (--index >= 0) {
                    if (critters[index].state != 1 && critters[index].state != 0) {
                        crittersGone = false;
                        break;
                    }
                }
                return;
            }
            // Tables count as clear once no seat of any formation is in state 3.
            tablesClear = true;
            int table = 3;
            while (--table >= 0) {
                if (formations[table].slotStates[0] == 3 || formations[table].slotStates[1] == 3) {
                    tablesClear = false;
                    break;
                }
            }
            if (tablesClear) {
                // Closing also waits while either of the player's hands holds item 7.
                handsFree = player.slotA != 7 && player.slotB != 7;
            }
            if (tablesClear && handsFree) {
                // Each leftover costs 15: a station not in state 0 or 1, a filled tray, and each
                // non-empty hand, so at most six penalties (-90) apply.
                if (firstStation.state != 1 && firstStation.state != 0) {
                    addMoney(-15);
                    penaltyCount++;
                }
                if (secondStation.state != 1 && secondStation.state != 0) {
                    addMoney(-15);
                    penaltyCount++;
                }
                if (thirdStation.state != 1 && thirdStation.state != 0) {
                    addMoney(-15);
                    penaltyCount++;
                }
                if (turnSlot != 0) {
                    addMoney(-15);
                    penaltyCount++;
                }
                if (player.slotA != 0) {
                    addMoney(-15);
                    penaltyCount++;
                }
                if (player.slotB != 0) {
                    addMoney(-15);
                    penaltyCount++;
                }
                setState((byte) 24);
            }
            return;
        }
        // A customer arrives when entries remain, at least one full second has passed since
        // nextSpawnTime, and the clock has reached this entry's tick. Level 1's row {1, 3, 5, 7,
        // 9, 11} brings one at each odd tick.
        if (spawnIndex < spawnTimes[level].length && secondsSince(nextSpawnTime) > 0
                && tick >= spawnTimes[level][spawnIndex]) {
            // Probes all six customers in a circle from a random start and fills the first free
            // one. If none is free, spawnIndex stays and the next frame tries again.
            int candidate = randomIndex(6);
            for (int tries = 0; tries < 6; tries++) {
                if (critters[candidate].state == 1) {
                    critters[candidate].setKind(spawnKinds[level][spawnIndex]);
                    spawnIndex++;
                    // randomOffset(5, 1) is 1 to 5 seconds. With the one-second check above,
                    // arrivals come at least 2 to 6 seconds apart.
                    nextSpawnTime = nowMillis + randomOffset(5, 1) * 1000;
                    break;
                }
                if (++candidate >= 6) {
                    candidate = 0;
                }
            }
        }
        // Every spawnIntervals[level] seconds the clock sprite advances; the eleventh advance
        // (tick 12) starts closing time. Customers not yet spawned then never arrive.
        if (spawnIntervals[level] <= secondsSince(intervalStart)) {
            clockSprite.advance();
            intervalStart = nowMillis;
            if (++tick >= 12) {
                dayOver = true;
                crittersGone = false;
                tablesClear = false;
                return;
            }
        }
    }

    /**
     * Adds a signed amount and re-renders the label right-aligned at x 220; money 10 followed by
     * addMoney(-15) shows "-$5".
     */
    public final void addMoney(int amount) {
        money += amount;
        if (money < 0) {
            moneyLabel.setText(new StringBuffer().append("-$").append(String.valueOf(Math.abs(money))).toString());
        } else {
            moneyLabel.setText(new StringBuffer().append("$").append(String.valueOf(money)).toString());
        }
        moneyLabel.x = 220 - moneyLabel.textWidth;
    }

    /**
     * Draws the play scene back to front: background, first table, shadows, clock, stations, tray
     * and other tables. Customers are then split around the player by y so nearer figures overlap
     * farther ones, with markers, overlays and effects on top.
     */
    private void paintBackground(Graphics graphics) {
        graphics.drawImage(bgImage, 0, 0, 20);
        if (firstTableHidden) {
            graphics.drawImage(emptyTableImage, 16, 246, 20);
        } else {
            formations[0].paint(graphics);
        }
        // Shadows sit 12 pixels left of and 7 above each figure's position. They are drawn before
        // any body, so no shadow covers a figure.
        graphics.drawImage(shadowImage, player.posX - 12, player.posY - 7, 20);
        for (int slot = 0; slot < critters.length; slot++) {
            if (critters[slot].isWalking()) {
                graphics.drawImage(shadowImage, critters[slot].posX - 12, critters[slot].posY - 7, 20);
            }
        }
        clockSprite.draw(graphics, 192, 182, false);
        firstStation.paint(graphics);
        secondStation.paint(graphics);
        thirdStation.paint(graphics);
        // Counts down once per paint, so showHint's 60 lasts 60 frames.
        if (0 < hintTimer) {
            hintSprite.draw(graphics, 207, 132, true);
            hintTimer--;
        }
        if (turnSlot != 0) {
            // turnSlot picks an 18-pixel cell of trayImage; turnSlot 2 uses source x 18.
            drawClipped(graphics, trayImage, 28, 155, (turnSlot - 1) * 18, 0, 18, 17);
        }
        formations[1].paint(graphics);
        formations[2].paint(graphics);
        // Customers behind the player are drawn before the player, the others after
        for (int slot = 0; slot < critters.length; slot++) {
            // Seated customers and walkers at or above the player's y are drawn first. A walker at
            // posY 170 with the player at 160 is drawn after the player and covers it.
            if (!critters[slot].isWalking() || critters[slot].posY <= player.posY) {
                critters[slot].paintBody(graphics);
            }
        }
        // Marks the spot the player is heading to until it arrives.
        if (player.currentSpot != player.targetSpot) {
            graphics.drawImage(spotImage, spotPositions[player.targetSpot][0], spotPositions[player.targetSpot][1], 3);
        }
        // Then up to six queued moves from the circular queue, starting at queueHead and wrapping
        // at its end; a negative entry ends the list.
        int queued = player.queueHead;
        for (int count = 0; count < 6 && player.queue[queued] >= 0; count++) {
            graphics.drawImage(spotImage, spotPositions[player.queue[queued]][0],
                    spotPositions[player.queue[queued]][1], 3);
            queued++;
            if (queued == player.queue.length) {
                queued = 0;
            }
        }
        player.paint(graphics);
        for (int slot = 0; slot < critters.length; slot++) {
            if (critters[slot].isWalking() && critters[slot].posY > player.posY) {
                critters[slot].paintBody(graphics);
            }
        }
        // The stations' top layer goes over the figures, followed by every effect.
        firstStation.draw(graphics);
        secondStation.draw(graphics);
        thirdStation.draw(graphics);
        for (int slot = 0; slot < critters.length; slot++) {
            critters[slot].paintEffects(graphics);
        }
        player.paintEffects(graphics);
    }

    /**
     * Draws the top bar shifted by offset: 0 rests at the top and -30 is mostly off screen. States
     * 21 and 24 change it in steps of 5 to slide the bar.
     */
    private void paintSlide(Graphics graphics, int offset) {
        drawPanel(graphics, 0, 0 + offset, 40, false);
        drawLine(graphics, 78, 0 + offset, 78, 36 + offset, false);
        drawText(graphics, levelTitleLabel.text, levelTitleLabel.x, levelTitleLabel.y + offset, fontImage);
        drawText(graphics, levelNumberLabel.text, levelNumberLabel.x, levelNumberLabel.y + offset,
                fontImage);
        drawText(graphics, targetTitleLabel.text, targetTitleLabel.x, targetTitleLabel.y + offset,
                fontImage);
        drawText(graphics, targetLabel.text, targetLabel.x, targetLabel.y + offset, fontImage);
        drawText(graphics, moneyTitleLabel.text, moneyTitleLabel.x, moneyTitleLabel.y + offset,
                fontImage);
        drawText(graphics, moneyLabel.text, moneyLabel.x, moneyLabel.y + offset, fontImage);
    }

    /**
     * Saves the cleared level, then picks what follows. Level 12 ends the run, and levels 2, 4, 8
     * and 10 show an unlock notice the first time. Level 6 always leads to the GameScreen, and any
     * other level starts the next one.
     */
    private void levelCleared() {
        secondCheatOn = false;
        thirdCheatOn = false;
        levelText = String.valueOf(level);
        // Keeps the two-digit field of the save record, so level 7 is saved as "07".
        if (levelText.length() < 2) {
            levelText = new StringBuffer().append("0").append(levelText).toString();
        }
        writeSlot();
        if (level == 12) {
            setState((byte) 27);
            return;
        }
        // insert adds a character rather than replacing one, so "0000" becomes "10000" here and
        // "110000" after level 4. Only the first four characters are ever read.
        if (level == 2 && unlockFlags.charAt(0) == '0') {
            StringBuffer buffer = new StringBuffer(unlockFlags);
            buffer.insert(0, "1");
            unlockFlags = buffer.toString();
            writeUnlocks();
            setState((byte) 38);
            return;
        }
        if (level == 4 && unlockFlags.charAt(1) == '0') {
            StringBuffer buffer = new StringBuffer(unlockFlags);
            buffer.insert(1, "1");
            unlockFlags = buffer.toString();
            writeUnlocks();
            setState((byte) 38);
            return;
        }
        // Level 6 always shows the notice before the GameScreen, whatever the flags.
        if (level == 6) {
            setState((byte) 39);
            return;
        }
        if (level == 8 && unlockFlags.charAt(2) == '0') {
            StringBuffer buffer = new StringBuffer(unlockFlags);
            buffer.insert(2, "1");
            unlockFlags = buffer.toString();
            writeUnlocks();
            setState((byte) 38);
            return;
        }
        if (level == 10 && unlockFlags.charAt(3) == '0') {
            StringBuffer buffer = new StringBuffer(unlockFlags);
            buffer.insert(3, "1");
            unlockFlags = buffer.toString();
            writeUnlocks();
            setState((byte) 38);
            return;
        }
        nextLevel();
    }

    /**
     * Sets up the next level before setState(21), which copies the fresh level labels into the
     * intro title.
     */
    private void nextLevel() {
        level++;
        startLevel();
        setState((byte) 21);
    }

    /**
     * Fixed tutorial layout: second and third stations only, formations[0] empty and hidden, and
     * the four customers of formations[1] and [2] placed. level is left as it is; it indexes
     * targetMoney for the top bar.
     */
    private void initTutorial() {
        player.setStage(character);
        thirdStation.start(2);
        secondStation.start(1);
        firstStation.setState(0);
        stationCount = 2;
        formations[0].setup(7, 0, 0);
        formations[1].setup(8, 1, 1);
        formations[2].setup(9, 1, 1);
        firstTableHidden = true;
        critters[0].reset();
        critters[1].reset();
        critters[2].init(formations[1], 2);
        critters[3].init(formations[1], 3);
        critters[4].init(formations[2], 4);
        critters[5].init(formations[2], 5);
        turnSlot = 0;
        hintTimer = 0;
        tick = 1;
        intervalStart = nowMillis;
        clockSprite.setFrame(0);
        tutorialStep = 0;
        tutorialTimer = 0;
        if (levelTitleLabel == null) {
            levelTitleLabel = new TextLabel();
            levelTitleLabel.setText(strings.get(0));
            levelTitleLabel.x = 78 - levelTitleLabel.textWidth >> 1;
            levelTitleLabel.y = 0;
        }
        if (levelNumberLabel == null) {
            levelNumberLabel = new TextLabel();
        }
        levelNumberLabel.setText(String.valueOf(level));
        levelNumberLabel.x = 78 - levelNumberLabel.textWidth >> 1;
        levelNumberLabel.y = 18;
        if (targetTitleLabel == null) {
            targetTitleLabel = new TextLabel();
            targetTitleLabel.setText(strings.get(1));
            targetTitleLabel.x = 110;
            targetTitleLabel.y = 0;
        }
        if (targetLabel == null) {
            targetLabel = new TextLabel();
        }
        targetLabel.setText(new StringBuffer().append("$").append(String.valueOf(targetMoney[level])).toString());
        targetLabel.x = 220 - targetLabel.textWidth;
        targetLabel.y = 0;
        if (moneyTitleLabel == null) {
            moneyTitleLabel = new TextLabel();
            moneyTitleLabel.setText(strings.get(2));
            moneyTitleLabel.x = 110;
            moneyTitleLabel.y = 18;
        }
        if (moneyLabel == null) {
            moneyLabel = new TextLabel();
        }
        moneyLabel.setText("$0");
        moneyLabel.x = 220 - moneyLabel.textWidth;
        moneyLabel.y = 18;
    }

    /**
     * Like updateGame without spawning, clock or closing; the first station is not ticked.
     */
    private void updateTutorial() {
        player.update();
        int slot = critters.length;
        // Customers never lose patience during the tutorial
        while (--slot >= 0) {
            critters[slot].idleTimer = nowMillis;
            critters[slot].attackTimer = nowMillis;
            critters[slot].update();
        }
        secondStation.tick();
        // Pinning startTime to now keeps a station in state 3 from counting any time there.
        if (secondStation.state == 3) {
            secondStation.startTime = nowMillis;
        }
        thirdStation.tick();
        if (thirdStation.state == 3) {
            thirdStation.startTime = nowMillis;
        }
    }

    /**
     * Paints the scene as paintBackground does, minus the first table and first station. It then
     * runs one step of the tutorial script, and finally draws the skip key, the top panel and the
     * info box.
     */
    private void paintTutorial(Graphics graphics) {
        graphics.drawImage(bgImage, 0, 0, 20);
        graphics.drawImage(emptyTableImage, 16, 246, 20);
        graphics.drawImage(shadowImage, player.posX - 12, player.posY - 7, 20);
        for (int slot = 0; slot < critters.length; slot++) {
            if (critters[slot].isWalking()) {
                graphics.drawImage(shadowImage, critters[slot].posX - 12, critters[slot].posY - 7, 20);
            }
        }
        clockSprite.draw(graphics, 192, 182, false);
        secondStation.paint(graphics);
        thirdStation.paint(graphics);
        if (0 < hintTimer) {
            hintSprite.draw(graphics, 207, 132, true);
            hintTimer--;
        }
        if (turnSlot != 0) {
            drawClipped(graphics, trayImage, 28, 155, (turnSlot - 1) * 18, 0, 18, 17);
        }
        formations[1].paint(graphics);
        formations[2].paint(graphics);
        for (int slot = 0; slot < critters.length; slot++) {
            if (!critters[slot].isWalking() || critters[slot].posY <= player.posY) {
                critters[slot].paintBody(graphics);
            }
        }
        if (player.currentSpot != player.targetSpot) {
            graphics.drawImage(spotImage, spotPositions[player.targetSpot][0], spotPositions[player.targetSpot][1], 3);
        }
        int queued = player.queueHead;
        for (int count = 0; count < 6 && player.queue[queued] >= 0; count++) {
            graphics.drawImage(spotImage, spotPositions[player.queue[queued]][0],
                    spotPositions[player.queue[queued]][1], 3);
            queued++;
            if (queued == player.queue.length) {
                queued = 0;
            }
        }
        player.paint(graphics);
        for (int slot = 0; slot < critters.length; slot++) {
            if (critters[slot].isWalking() && critters[slot].posY > player.posY) {
                critters[slot].paintBody(graphics);
            }
        }
        secondStation.draw(graphics);
        thirdStation.draw(graphics);
        for (int slot = 0; slot < critters.length; slot++) {
            critters[slot].paintEffects(graphics);
        }
        player.paintEffects(graphics);
        // Scripted tutorial: each step waits for the game state the previous hint asked for
        switch (tutorialStep) {
            case 0:
                // Opening wait of 50 frames; the script then jumps from 0 straight to 2.
                if (++tutorialTimer >= 50) {
                    tutorialStep = 2;
                    tutorialTimer = 0;
                }
                break;
            case 2:
                // Starts customer 2 with kind 0, the same call updateGame uses for a spawn.
                critters[2].setKind(0);
                tutorialStep++;
                break;
            case 3:
                if (critters[2].state == 4) {
                    // Key 54 moves the info box to its next text page, the same call
                    // updateUnlockTitle repeats to reach a page.
                    infoBox.handleKey(54);
                    // Highlights spot 8 and accepts only key '8', which onKey turns into move
                    // target 7, the value the next step waits for.
                    setHintSpot(8);
                    expectKey(8);
                    tutorialStep++;
                }
                break;
            case 4:
                paintHintSpot(graphics);
                if (player.targetSpot == 7) {
                    tutorialStep++;
                }
                break;
            case 5:
                // Waits 20 frames after the customer reaches state 5, then forces state 6 with
                // selector 2.
                if (critters[2].state == 5 && ++tutorialTimer > 20) {
                    critters[2].selector = 2;
                    critters[2].setState(6);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 6:
                // Waits 20 frames, then turns the info text and points at spot 2.
                if (++tutorialTimer > 20) {
                    infoBox.handleKey(54);
                    expectKey(2);
                    setHintSpot(2);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 7:
                paintHintSpot(graphics);
                if (player.targetSpot == 1) {
                    tutorialStep++;
                }
                break;
            case 8:
                // Continues once the second station reaches state 3, then points at that station
                // again.
                if (secondStation.state == 3) {
                    infoBox.handleKey(54);
                    setHintSpot(2);
                    expectKey(2);
                    tutorialStep++;
                }
                break;
            case 9:
                paintHintSpot(graphics);
                // A non-zero slotA means the player now holds something, so the hint moves to spot
                // 8.
                if (player.slotA != 0) {
                    setHintSpot(8);
                    expectKey(8);
                    tutorialStep++;
                }
                break;
            case 10:
                if (player.targetSpot != 7) {
                    paintHintSpot(graphics);
                }
                // The highlight is hidden once the player is heading to the spot. The step
                // advances when the hand is empty again and customer 5 is started with kind 1.
                if (player.slotA == 0) {
                    infoBox.handleKey(54);
                    critters[5].setKind(1);
                    tutorialStep++;
                }
                break;
            case 11:
                // After 40 frames customer 4 is started with kind 0.
                if (++tutorialTimer >= 40) {
                    infoBox.handleKey(54);
                    critters[4].setKind(0);
                    tutorialTimer = 0;
                    tutorialStep++;
                }
                break;
            case 12:
                // Once customer 4 reaches state 4, the script points at spot 9.
                if (critters[4].state == 4) {
                    setHintSpot(9);
                    expectKey(9);
                    tutorialStep++;
                }
                break;
            case 13:
                paintHintSpot(graphics);
                if (player.targetSpot == 8) {
                    tutorialStep++;
                }
                break;
            case 14:
                // Twenty frames after customer 4 reaches state 5, customers 4 and 5 are forced
                // into state 6 with selectors 2 and 1.
                if (critters[4].state == 5 && ++tutorialTimer > 20) {
                    critters[4].selector = 2;
                    critters[4].setState(6);
                    critters[5].selector = 1;
                    critters[5].setState(6);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 15:
                if (++tutorialTimer > 20) {
                    setHintSpot(2);
                    expectKey(2);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 16:
                if (player.targetSpot != 1) {
                    paintHintSpot(graphics);
                }
                // Moves on when the second station reaches state 2, then points at spot 3.
                if (secondStation.state == 2) {
                    setHintSpot(3);
                    expectKey(3);
                    tutorialStep++;
                }
                break;
            case 17:
                if (player.targetSpot != 2) {
                    paintHintSpot(graphics);
                }
                if (thirdStation.state == 2) {
                    tutorialStep++;
                }
                break;
            case 18:
                if (secondStation.state == 3) {
                    setHintSpot(2);
                    expectKey(2);
                    tutorialStep++;
                }
                break;
            case 19:
                // While the second station is not yet back in state 1, the highlight stays. Once
                // it is, the script waits for the third station to reach state 3.
                if (secondStation.state == 1) {
                    if (thirdStation.state == 3) {
                        setHintSpot(3);
                        expectKey(3);
                        tutorialStep++;
                    }
                    break;
                }
                paintHintSpot(graphics);
                break;
            case 20:
                paintHintSpot(graphics);
                if (thirdStation.state == 1) {
                    setHintSpot(9);
                    expectKey(9);
                    tutorialStep++;
                }
                break;
            case 21:
                if (player.targetSpot != 8) {
                    paintHintSpot(graphics);
                }
                if (player.slotA == 0) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                }
                break;
            case 22:
                if (++tutorialTimer > 80) {
                    infoBox.handleKey(54);
                    setHintSpot(2);
                    expectKey(2);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 23:
                if (player.targetSpot != 1) {
                    paintHintSpot(graphics);
                }
                if (secondStation.state == 2) {
                    setHintSpot(3);
                    expectKey(3);
                    tutorialStep++;
                }
                break;
            case 24:
                if (player.targetSpot != 2) {
                    paintHintSpot(graphics);
                }
                if (thirdStation.state == 2) {
                    tutorialStep++;
                }
                break;
            case 25:
                if (secondStation.state == 3) {
                    infoBox.handleKey(54);
                    setHintSpot(2);
                    expectKey(2);
                    tutorialStep++;
                }
                break;
            case 26:
                paintHintSpot(graphics);
                if (secondStation.state == 1) {
                    setHintSpot(4);
                    expectKey(4);
                    tutorialStep++;
                }
                break;
            case 27:
                if (player.targetSpot != 3) {
                    paintHintSpot(graphics);
                }
                // Any tray contents complete the tray step.
                if (turnSlot != 0) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                }
                break;
            case 28:
                if (++tutorialTimer > 50) {
                    // After 50 frames the third station is forced into state 4; the next step
                    // waits for it to leave that state.
                    thirdStation.setState(4);
                    infoBox.handleKey(54);
                    setHintSpot(3);
                    expectKey(3);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 29:
                if (player.targetSpot != 2) {
                    paintHintSpot(graphics);
                }
                // Once the third station leaves state 4, the script jumps from 29 to 31.
                if (thirdStation.state != 4) {
                    setHintSpot(6);
                    expectKey(6);
                    tutorialStep = 31;
                }
                break;
            case 31:
                if (player.targetSpot != 5) {
                    paintHintSpot(graphics);
                }
                if (player.slotA == 0) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                }
                break;
            case 32:
                if (++tutorialTimer > 20) {
                    // Customers 2, 4 and 5 go to state 8 together; the next steps wait for
                    // customers 4 and then 2 to leave it.
                    critters[2].setState(8);
                    critters[4].setState(8);
                    critters[5].setState(8);
                    setHintSpot(9);
                    expectKey(9);
                    tutorialTimer = 0;
                    tutorialStep++;
                }
                break;
            case 33:
                if (player.targetSpot != 8) {
                    paintHintSpot(graphics);
                }
                if (critters[4].state != 8) {
                    setHintSpot(8);
                    expectKey(8);
                    tutorialStep++;
                }
                break;
            case 34:
                paintHintSpot(graphics);
                if (critters[2].state != 8) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                }
                break;
            case 35:
                if (++tutorialTimer > 40) {
                    setHintSpot(9);
                    expectKey(9);
                    tutorialTimer = 0;
                    tutorialStep++;
                }
                break;
            case 36:
                paintHintSpot(graphics);
                // Waits until both hands hold item 7, then points at spot 6.
                if (player.slotA == 7 && player.slotB == 7) {
                    setHintSpot(6);
                    expectKey(6);
                    tutorialStep++;
                }
                break;
            case 37:
                if (player.targetSpot != 5) {
                    paintHintSpot(graphics);
                }
                if (player.slotA != 7 && player.slotB != 7) {
                    infoBox.handleKey(54);
                    setHintSpot(8);
                    expectKey(8);
                    tutorialStep++;
                }
                break;
            case 38:
                if (player.targetSpot != 7) {
                    paintHintSpot(graphics);
                }
                if (player.slotA == 7) {
                    setHintSpot(4);
                    expectKey(4);
                    tutorialStep++;
                }
                break;
            case 39:
                if (player.targetSpot != 3) {
                    paintHintSpot(graphics);
                }
                if (turnSlot == 0) {
                    setHintSpot(6);
                    expectKey(6);
                    tutorialStep++;
                }
                break;
            case 40:
                if (player.targetSpot != 5) {
                    paintHintSpot(graphics);
                }
                if (player.slotA == 0) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                }
                break;
            case 41:
                if (++tutorialTimer > 30) {
                    infoBox.handleKey(54);
                    setHintSpot(6);
                    expectKey(6);
                    tutorialTimer = 0;
                    tutorialStep++;
                }
                break;
            case 42:
                paintHintSpot(graphics);
                if (player.slotB == 0) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                }
                break;
            case 43:
                if (++tutorialTimer > 40) {
                    infoBox.handleKey(54);
                    tutorialTimer = 0;
                    tutorialStep++;
                }
                break;
            case 44:
                // Arrows point left and right around the clock drawn at 192,182 while the last
                // texts show.
                drawClipped(graphics, arrowImage, 175 - arrowOffsets[arrowFrame], 183, 13, 0, 13, 14);
                drawClipped(graphics, arrowImage, 211 + arrowOffsets[arrowFrame], 183, 0, 0, 13, 14);
                arrowFrame = ++arrowFrame % 4;
                if (++tutorialTimer > 60) {
                    infoBox.handleKey(54);
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                break;
            case 45:
                drawClipped(graphics, arrowImage, 175 - arrowOffsets[arrowFrame], 183, 13, 0, 13, 14);
                drawClipped(graphics, arrowImage, 211 + arrowOffsets[arrowFrame], 183, 0, 0, 13, 14);
                arrowFrame = ++arrowFrame % 4;
                if (++tutorialTimer > 50) {
                    // Builds an end-of-tutorial result panel from the same labels as states 25 and
                    // 26. Rows are stacked by lineHeight + 8 from y 130, and values are
                    // right-aligned at 200.
                    titleLabel.setText(strings.get(3));
                    titleLabel.x = 240 - titleLabel.textWidth >> 1;
                    titleLabel.y = 104;
                    subtitleLabel.setText(strings.get(61));
                    subtitleLabel.x = 240 - subtitleLabel.textWidth >> 1;
                    subtitleLabel.y = 130;
                    servedCaptionLabel.setText(strings.get(6));
                    servedCaptionLabel.x = 40;
                    servedCaptionLabel.y = subtitleLabel.y + lineHeight + 8;
                    penaltyCaptionLabel.setText(strings.get(7));
                    penaltyCaptionLabel.x = 40;
                    penaltyCaptionLabel.y = servedCaptionLabel.y + lineHeight + 8;
                    totalCaptionLabel.setText(strings.get(62));
                    totalCaptionLabel.x = 40;
                    totalCaptionLabel.y = penaltyCaptionLabel.y + lineHeight + 8;
                    servedValueLabel.setText(String.valueOf(servedCount));
                    servedValueLabel.x = 200 - servedValueLabel.textWidth;
                    servedValueLabel.y = servedCaptionLabel.y;
                    penaltyValueLabel.setText(String.valueOf(penaltyCount));
                    penaltyValueLabel.x = 200 - penaltyValueLabel.textWidth;
                    penaltyValueLabel.y = penaltyCaptionLabel.y;
                    totalValueLabel.setText(moneyLabel.text);
                    totalValueLabel.x = 200 - totalValueLabel.textWidth;
                    totalValueLabel.y = totalCaptionLabel.y;
                    startPanel(10, 130);
                    tutorialStep++;
                }
                break;
            case 46:
                if (slideInPanel(graphics)) {
                    tutorialStep++;
                    tutorialTimer = 70;
                }
                break;
            case 47:
                drawPanel(graphics, 0, panelTop, panelHeight, true);
                drawLine(graphics, 0, panelTop + 27, 240, panelTop + 27, true);
                drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
                drawText(graphics, subtitleLabel.text, subtitleLabel.x, subtitleLabel.y, fontImage);
                drawText(graphics, servedCaptionLabel.text, servedCaptionLabel.x, servedCaptionLabel.y,
                        fontImage);
                drawText(graphics, penaltyCaptionLabel.text, penaltyCaptionLabel.x,
                        penaltyCaptionLabel.y, fontImage);
                drawText(graphics, totalCaptionLabel.text, totalCaptionLabel.x, totalCaptionLabel.y,
                        fontImage);
                drawText(graphics, servedValueLabel.text, servedValueLabel.x, servedValueLabel.y,
                        fontImage);
                drawText(graphics, penaltyValueLabel.text, penaltyValueLabel.x, penaltyValueLabel.y,
                        fontImage);
                drawText(graphics, totalValueLabel.text, totalValueLabel.x, totalValueLabel.y,
                        fontImage);
                // The panel holds 70 frames before sliding out.
                if (--tutorialTimer <= 0) {
                    panelTarget = 10;
                    tutorialStep++;
                }
                break;
            case 48:
                if (slideOutPanel(graphics)) {
                    // Leaves through resumeState: the title when started from the menu, level 1
                    // when started from a new save.
                    setState(resumeState);
                }
                break;
            default:
                break;
        }
        // Skip key hint, anchored bottom-right at 236,316; key '0' skips in onKey.
        graphics.drawImage(skipKeyImage, 236, 316, 40);
        drawPanel(graphics, 0, 0, 40, false);
        // The info box is painted only in state 18, not while state 17 fades this scene in; the
        // clip it leaves behind is reset to the full area.
        if (infoBox != null && state == 18) {
            infoBox.onShow();
            infoBox.paint(graphics);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Builds a centred yes/no dialog. With lineHeight 13 and two question rows, the block is 30 +
     * 26 + 8 = 64 pixels, so rows start at 128, yes sits at 162, no at 179, and the panel target
     * is 179 + 13 - 128 + 20 = 84.
     */
    private void showDialog(String message) {
        int rowHeight = lineHeight + 2;
        // The yes and no labels are built once and shared with the upload screen; only their y
        // changes.
        if (yesLabel == null) {
            yesLabel = new TextLabel();
            yesLabel.setText(strings.get(20));
            yesLabel.x = 240 - yesLabel.textWidth >> 1;
        }
        if (noLabel == null) {
            noLabel = new TextLabel();
            noLabel.setText(strings.get(21));
            noLabel.x = 240 - noLabel.textWidth >> 1;
        }
        wrappedLines = wrapText(message, 228);
        dialogLabels = new TextLabel[wrappedLines.length];
        int top = 320 - (wrappedLines.length * rowHeight + lineHeight * 2 + 8) >> 1;
        for (int row = 0; row < dialogLabels.length; row++) {
            dialogLabels[row] = new TextLabel();
            dialogLabels[row].setText(wrappedLines[row]);
            dialogLabels[row].x = 240 - dialogLabels[row].textWidth >> 1;
            dialogLabels[row].y = top;
            top += rowHeight;
        }
        top += 4;
        yesLabel.y = top;
        noLabel.y = top + lineHeight + 4;
        dialogChoice = 0;
        arrowFrame = 0;
        int height = noLabel.y + lineHeight - dialogLabels[0].y + 20;
        // The target never drops below the current panelHeight, so a dialog over the 280-pixel
        // title panel keeps that height.
        startPanel(10, panelHeight > height ? panelHeight : height);
        textShown = true;
    }

    private void paintDialog(Graphics graphics) {
        // Nothing but the panel is drawn until it finishes sliding in.
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        int row = dialogLabels.length;
        while (--row >= 0) {
            drawText(graphics, dialogLabels[row].text, dialogLabels[row].x, dialogLabels[row].y,
                    fontImage);
        }
        TextLabel selected = null;
        switch (dialogChoice) {
            case 0:
                selected = yesLabel;
                // The unselected answer uses the dim font image; the selected one is drawn below
                // in the main font.
                drawText(graphics, noLabel.text, noLabel.x, noLabel.y, dimFontImage);
                break;
            case 1:
                selected = noLabel;
                drawText(graphics, yesLabel.text, yesLabel.x, yesLabel.y, dimFontImage);
                break;
            default:
                break;
        }
        drawText(graphics, selected.text, selected.x, selected.y, fontImage);
        // Arrows sit 20 pixels left of the answer and 7 right of its end, pushed outward by
        // arrowOffsets.
        drawClipped(graphics, arrowImage, selected.x - arrowOffsets[arrowFrame] - 20, selected.y, 13,
                0, 13, 14);
        drawClipped(graphics, arrowImage, selected.x + arrowOffsets[arrowFrame] + selected.textWidth + 7,
                selected.y, 0, 0, 13, 14);
        arrowFrame = ++arrowFrame % 4;
    }

    /**
     * Title menu: eight rows 23 pixels apart from y 80. onKey's fire handler acts on menuIndex 0
     * to 7 in the same order as ids.
     */
    private void showTitle() {
        bgImage = loadImage(0, bgImage);
        titleLabel.setText(strings.get(24).toUpperCase());
        titleLabel.x = 240 - titleLabel.textWidth >> 1;
        titleLabel.y = 36;
        int[] ids = {28, 29, 30, 31, 32, 25, 35, 26};
        menuLabels = new TextLabel[ids.length];
        int row = menuLabels.length;
        while (--row >= 0) {
            menuLabels[row] = new TextLabel();
            menuLabels[row].setText(strings.get(ids[row]));
            menuLabels[row].x = 240 - menuLabels[row].textWidth >> 1;
            menuLabels[row].y = 80 + row * 23;
        }
        menuIndex = 0;
        menuScroll = 0;
        arrowFrame = 0;
        startPanel(10, 280);
    }

    private void paintTitleBody(Graphics graphics) {
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        paintMenuLabels(graphics);
        // A divider under the title separates it from the rows.
        drawLine(graphics, 0, 64, 240, 64, true);
        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
    }

    /**
     * Three slot rows plus a back row, 22 pixels apart. With lineHeight 13 the top is (254 - 13)
     * >> 1 = 120, so rows sit at 120, 142, 164 and 186 inside the 108-pixel panel at y 106.
     */
    private void showSaveSlots() {
        int top = 254 - lineHeight >> 1;
        menuLabels = new TextLabel[4];
        for (int row = 0; row < menuLabels.length - 1; row++) {
            menuLabels[row] = new TextLabel();
            // An empty slot shows string 37 and its 1-based number.
            if (slotNames[row].length() > 0) {
                menuLabels[row].setText(slotNames[row]);
            } else {
                menuLabels[row].setText(new StringBuffer().append(strings.get(37)).append(" ")
                        .append(String.valueOf(row + 1)).toString());
            }
            menuLabels[row].x = 240 - menuLabels[row].textWidth >> 1;
            menuLabels[row].y = top + row * 22;
        }
        menuLabels[3] = new TextLabel();
        menuLabels[3].setText(strings.get(38));
        menuLabels[3].x = 240 - menuLabels[3].textWidth >> 1;
        menuLabels[3].y = menuLabels[2].y + 22;
        menuIndex = 0;
        arrowFrame = 0;
        startPanel(10, 108);
    }

    private void paintSaveSlots(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 320);
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        paintMenuLabels(graphics);
    }

    /**
     * Prompt rows start at y 131 and the letters reset to "AAA"; paintNameEntry centres them at x
     * 95, 120 and 145.
     */
    private void showNameEntry() {
        int rowHeight = lineHeight + 1;
        wrappedLines = wrapText(strings.get(39), 228);
        textLabels = new TextLabel[wrappedLines.length];
        for (int row = 0; row < textLabels.length; row++) {
            textLabels[row] = new TextLabel();
            textLabels[row].setText(wrappedLines[row]);
            textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
            textLabels[row].y = 131 + row * rowHeight;
        }
        nameChars[0] = 65;
        nameChars[1] = 65;
        nameChars[2] = 65;
        menuIndex = 0;
        arrowFrame = 0;
        startPanel(10, 90);
    }

    private void paintNameEntry(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 320);
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        // A confirmation dialog replaces the entry screen while textShown is set.
        if (textShown) {
            paintDialog(graphics);
            return;
        }
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        int row = textLabels.length;
        while (--row >= 0) {
            drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y, fontImage);
        }
        drawGlyphs(graphics, nameChars[0], 95, 173, fontImage);
        drawGlyphs(graphics, nameChars[1], 120, 173, fontImage);
        drawGlyphs(graphics, nameChars[2], 145, 173, fontImage);
        switch (menuIndex) {
            case 0:
                drawClipped(graphics, pointerImage, 92, 160, 0, 0, 7, 4);
                drawClipped(graphics, pointerImage, 92, 184, 7, 0, 7, 4);
                break;
            case 1:
                drawClipped(graphics, pointerImage, 117, 160, 0, 0, 7, 4);
                drawClipped(graphics, pointerImage, 117, 184, 7, 0, 7, 4);
                break;
            case 2:
                drawClipped(graphics, pointerImage, 142, 160, 0, 0, 7, 4);
                drawClipped(graphics, pointerImage, 142, 184, 7, 0, 7, 4);
                break;
            default:
                break;
        }
        drawClipped(graphics, arrowImage, 65 - arrowOffsets[arrowFrame], 167, 0, 0, 13, 14);
        drawClipped(graphics, arrowImage, 162 + arrowOffsets[arrowFrame], 167, 13, 0, 13, 14);
        arrowFrame = ++arrowFrame % 4;
        graphics.drawImage(selectKeyImage, 120, 310, 33);
    }

    /**
     * Four rows from the same top as the slot list; rows 1 and 2 ask for confirmation in onKey.
     */
    private void showSlotMenu() {
        int top = 254 - lineHeight >> 1;
        int[] ids = {42, 43, 44, 38};
        menuLabels = new TextLabel[4];
        for (int row = 0; row < menuLabels.length; row++) {
            menuLabels[row] = new TextLabel();
            menuLabels[row].setText(strings.get(ids[row]));
            menuLabels[row].x = 240 - menuLabels[row].textWidth >> 1;
            menuLabels[row].y = top + row * 22;
        }
        // A finished save cannot continue, so the cursor starts on the next entry
        if (!levelText.equals("12")) {
            menuIndex = 0;
        } else {
            menuIndex = 1;
        }
        startPanel(10, 108);
    }

    private void paintSlotMenu(Graphics graphics) {
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        if (textShown) {
            paintDialog(graphics);
            return;
        }
        paintMenuLabels(graphics);
    }

    /**
     * Rows are centred on y 34 by moving up 7 pixels per extra row, so two rows start at 27.
     */
    private void showCharacterSelect() {
        int rowHeight = lineHeight + 2;
        wrappedLines = wrapText(strings.get(46), 228);
        textLabels = new TextLabel[wrappedLines.length];
        int top = 34 - (textLabels.length - 1) * 7;
        for (int row = 0; row < textLabels.length; row++) {
            textLabels[row] = new TextLabel();
            textLabels[row].setText(wrappedLines[row]);
            textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
            textLabels[row].y = top + row * rowHeight;
        }
        menuIndex = 0;
        arrowFrame = 0;
    }

    /**
     * Two side-by-side choices split by the divider at x 121; the arrows surround the selected
     * one.
     */
    private void paintCharacterSelect(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 320);
        drawPanel(graphics, 0, 16, 53, true);
        drawPanel(graphics, 0, 191, 114, true);
        drawLine(graphics, 121, 195, 121, 299, false);
        int row = textLabels.length;
        while (--row >= 0) {
            drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y, fontImage);
        }
        drawClipped(graphics, choiceImage, 73, 104, 0, 0, 18, 52);
        drawClipped(graphics, choiceImage, 155, 104, 18, 0, 18, 52);
        graphics.drawImage(leftKeyImage, 60, 300, 33);
        graphics.drawImage(rightKeyImage, 180, 300, 33);
        switch (menuIndex) {
            case 0:
                drawClipped(graphics, arrowImage, 50 - arrowOffsets[arrowFrame], 125, 13, 0, 13, 14);
                drawClipped(graphics, arrowImage, 101 + arrowOffsets[arrowFrame], 125, 0, 0, 13, 14);
                break;
            case 1:
                drawClipped(graphics, arrowImage, 131 - arrowOffsets[arrowFrame], 125, 13, 0, 13, 14);
                drawClipped(graphics, arrowImage, 182 + arrowOffsets[arrowFrame], 125, 0, 0, 13, 14);
                break;
            default:
                break;
        }
        arrowFrame = ++arrowFrame % 4;
    }

    /**
     * Same layout as the save slot list, used to pick a slot's card.
     */
    private void showCardSlots() {
        int top = 254 - lineHeight >> 1;
        menuLabels = new TextLabel[4];
        for (int row = 0; row < menuLabels.length - 1; row++) {
            menuLabels[row] = new TextLabel();
            if (slotNames[row].length() > 0) {
                menuLabels[row].setText(slotNames[row]);
            } else {
                menuLabels[row].setText(new StringBuffer().append(strings.get(37)).append(" ")
                        .append(String.valueOf(row + 1)).toString());
            }
            menuLabels[row].x = 240 - menuLabels[row].textWidth >> 1;
            menuLabels[row].y = top + row * 22;
        }
        menuLabels[3] = new TextLabel();
        menuLabels[3].setText(strings.get(38));
        menuLabels[3].x = 240 - menuLabels[3].textWidth >> 1;
        menuLabels[3].y = menuLabels[2].y + 22;
        menuIndex = 0;
        startPanel(10, 108);
    }

    private void paintCardSlots(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 320);
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        paintMenuLabels(graphics);
    }

    /**
     * Title is the slot name, or string 37 with the slot number when unnamed; text rows wrap to
     * 136 pixels from y 149.
     */
    private void showNoCard() {
        int rowHeight = lineHeight + 2;
        if (slotNames[slotIndex].length() > 0) {
            titleLabel.setText(slotNames[slotIndex]);
        } else {
            titleLabel.setText(new StringBuffer().append(strings.get(37)).append(" ")
                    .append(String.valueOf(slotIndex + 1)).toString());
        }
        titleLabel.x = 240 - titleLabel.textWidth >> 1;
        titleLabel.y = 129;
        wrappedLines = wrapText(strings.get(47), 136);
        textLabels = new TextLabel[wrappedLines.length];
        for (int row = 0; row < textLabels.length; row++) {
            textLabels[row] = new TextLabel();
            textLabels[row].setText(wrappedLines[row]);
            textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
            textLabels[row].y = 149 + row * rowHeight;
        }
        startPanel(10, 88);
    }

    private void paintNoCard(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 320);
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
        int row = textLabels.length;
        while (--row >= 0) {
            drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y, fontImage);
        }
        graphics.drawImage(backKeyImage, 120, 310, 33);
    }

    /**
     * Sets the panel directly to 230 pixels at (320 - 230) >> 1 = 45, with no slide;
     * paintCardPreview tiles the wall into the 45 pixels above it and from y 270 down.
     */
    private void showCardPreview() {
        titleLabel.setText(new StringBuffer().append(strings.get(48)).append(recipientName).toString());
        titleLabel.x = 15;
        titleLabel.y = 62;
        subtitleLabel.setText(new StringBuffer().append(strings.get(49)).append(slotNames[slotIndex]).toString());
        subtitleLabel.x = 225 - subtitleLabel.textWidth;
        subtitleLabel.y = 245;
        loadSlotImages();
        panelHeight = 230;
        panelTop = 320 - panelHeight >> 1;
    }

    private void paintCardPreview(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 45);
        tileImage(graphics, wallImage, 0, 270, 240, 45);
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        // cardChoice is 1 to 4 here, since slots with value 9 are sent to the no-card screen
        // instead.
        graphics.drawImage(portraitImages[cardChoice], 120, 160, 3);
        drawClipped(graphics, arrowImage, 5 - arrowOffsets[arrowFrame], 148, 0, 0, 13, 14);
        drawClipped(graphics, arrowImage, 222 + arrowOffsets[arrowFrame], 148, 13, 0, 13, 14);
        arrowFrame = ++arrowFrame % 4;
        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
        drawText(graphics, subtitleLabel.text, subtitleLabel.x, subtitleLabel.y, fontImage);
        graphics.drawImage(backKeyImage, 120, 310, 33);
    }

    /**
     * Builds one of three texts: the card id message after a success, the reply or string 75 after
     * a failure, or a yes/no question that leads to the e-mail form.
     */
    private void showUploadResult() {
        if (uploadedFlag == 1) {
            StringBuffer buffer = new StringBuffer();
            // "00004521" parses to 4521; an id of 0 shows string 77 instead.
            int id = Integer.parseInt(cardId.trim());
            if (id > 0) {
                buffer.append(strings.get(50));
                // The fixed text contains spaces, which give wrapText places to break it; trim
                // only removes spaces at its ends.
                buffer.append("www.cardhost.example/ mobile/ecard/php/ display.php?id=".trim()).append(id);
                wrappedLines = wrapText(buffer.toString(), 204);
            } else {
                wrappedLines = wrapText(strings.get(77), 204);
            }
            textLabels = new TextLabel[wrappedLines.length];
            for (int row = 0; row < textLabels.length; row++) {
                textLabels[row] = new TextLabel();
                textLabels[row].setText(wrappedLines[row]);
                textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                textLabels[row].y = 116 + row * 15;
            }
            return;
        }
        if (uploadFailed) {
            // The server's reply is shown when one arrived; string 75 stands in for a null reply.
            wrappedLines = wrapText(uploadResponse == null ? strings.get(75) : uploadResponse, 204);
            textLabels = new TextLabel[wrappedLines.length];
            for (int row = 0; row < textLabels.length; row++) {
                textLabels[row] = new TextLabel();
                textLabels[row].setText(wrappedLines[row]);
                textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
                textLabels[row].y = 126 + row * 15;
            }
            return;
        }
        int top = 124;
        if (yesLabel == null) {
            yesLabel = new TextLabel();
            yesLabel.setText(strings.get(20));
            yesLabel.x = 240 - yesLabel.textWidth >> 1;
        }
        if (noLabel == null) {
            noLabel = new TextLabel();
            noLabel.setText(strings.get(21));
            noLabel.x = 240 - noLabel.textWidth >> 1;
        }
        wrappedLines = wrapText(strings.get(66), 228);
        dialogLabels = new TextLabel[wrappedLines.length];
        for (int row = 0; row < dialogLabels.length; row++) {
            dialogLabels[row] = new TextLabel();
            dialogLabels[row].setText(wrappedLines[row]);
            dialogLabels[row].x = 240 - dialogLabels[row].textWidth >> 1;
            dialogLabels[row].y = top;
            top += 15;
        }
        yesLabel.y = top + 7;
        noLabel.y = top + 24;
        dialogChoice = 0;
        arrowFrame = 0;
        textShown = true;
        // String 73 becomes the waiting title that drawFrame extends with dots during the upload.
        titleLabel.setText(strings.get(73));
        titleLabel.x = 240 - titleLabel.textWidth >> 1;
        titleLabel.y = 145;
    }

    private void paintUploadResult(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 45);
        tileImage(graphics, wallImage, 0, 270, 240, 45);
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        // After a success the id text stays, with arrows and the back key.
        if (uploadedFlag == 1) {
            int row = textLabels.length;
            while (--row >= 0) {
                drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y,
                        fontImage);
            }
            drawClipped(graphics, arrowImage, 5 - arrowOffsets[arrowFrame], 148, 0, 0, 13, 14);
            drawClipped(graphics, arrowImage, 222 + arrowOffsets[arrowFrame], 148, 13, 0, 13, 14);
            arrowFrame = ++arrowFrame % 4;
            graphics.drawImage(backKeyImage, 120, 310, 33);
            return;
        }
        if (uploadFailed) {
            int row = textLabels.length;
            while (--row >= 0) {
                drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y,
                        fontImage);
            }
            graphics.drawImage(backKeyImage, 120, 310, 33);
            drawClipped(graphics, arrowImage, 5 - arrowOffsets[arrowFrame], 148, 0, 0, 13, 14);
            drawClipped(graphics, arrowImage, 222 + arrowOffsets[arrowFrame], 148, 13, 0, 13, 14);
        } else {
            // Nothing but the panel is drawn until the question exists.
            if (!textShown) {
                return;
            }
            int row = dialogLabels.length;
            while (--row >= 0) {
                drawText(graphics, dialogLabels[row].text, dialogLabels[row].x, dialogLabels[row].y,
                        fontImage);
            }
            TextLabel selected = null;
            switch (dialogChoice) {
                case 0:
                    selected = yesLabel;
                    drawText(graphics, noLabel.text, noLabel.x, noLabel.y, dimFontImage);
                    break;
                case 1:
                    selected = noLabel;
                    drawText(graphics, yesLabel.text, yesLabel.x, yesLabel.y, dimFontImage);
                    break;
                default:
                    break;
            }
            drawText(graphics, selected.text, selected.x, selected.y, fontImage);
            drawClipped(graphics, arrowImage, selected.x - arrowOffsets[arrowFrame] - 20, selected.y,
                    13, 0, 13, 14);
            drawClipped(graphics, arrowImage, selected.x + arrowOffsets[arrowFrame] + selected.textWidth + 7,
                    selected.y, 0, 0, 13, 14);
        }
        arrowFrame = ++arrowFrame % 4;
    }

    /**
     * Unlike the other menus, the 108-pixel panel appears at full size at y 106 with no slide.
     */
    private void showPauseMenu() {
        int top = 254 - lineHeight >> 1;
        int[] ids = {23, 24, 25, 26};
        menuLabels = new TextLabel[4];
        for (int row = 0; row < menuLabels.length; row++) {
            menuLabels[row] = new TextLabel();
            menuLabels[row].setText(strings.get(ids[row]));
            menuLabels[row].x = 240 - menuLabels[row].textWidth >> 1;
            menuLabels[row].y = top + row * 22;
        }
        menuIndex = 0;
        arrowFrame = 0;
        panelHeight = 108;
        panelTop = 320 - panelHeight >> 1;
    }

    private void paintPauseMenu(Graphics graphics) {
        paintMenuLabels(graphics);
        // Cheat confirmation text slides in from the top, waits, then slides out
        switch (tickerState[0]) {
            case 1:
                totalCaptionLabel.setText(strings.get(15));
                totalCaptionLabel.x = 240 - totalCaptionLabel.textWidth >> 1;
                totalCaptionLabel.y = -13;
                tickerState[0] = tickerState[0] + 1;
                return;
            case 2:
                drawText(graphics, totalCaptionLabel.text, totalCaptionLabel.x, totalCaptionLabel.y,
                        fontImage);
                // Moves 4 pixels a frame from -13 (-9, -5, -1, 3, 7, 11), so it settles after six
                // frames; the hold then lasts 20 frames.
                totalCaptionLabel.y += 4;
                if (totalCaptionLabel.y > 10) {
                    tickerState[0]++;
                    tickerState[1] = 20;
                }
                return;
            case 3:
                drawText(graphics, totalCaptionLabel.text, totalCaptionLabel.x, totalCaptionLabel.y,
                        fontImage);
                if (--tickerState[1] <= 0) {
                    tickerState[0] = tickerState[0] + 1;
                }
                return;
            case 4:
                drawText(graphics, totalCaptionLabel.text, totalCaptionLabel.x, totalCaptionLabel.y,
                        fontImage);
                // Slides back up 4 pixels a frame until it is above -13, then goes idle.
                totalCaptionLabel.y -= 4;
                if (totalCaptionLabel.y < -13) {
                    tickerState[0] = -1;
                }
                return;
            default:
                return;
        }
    }

    private void showRetryMenu() {
        // Three rows; with lineHeight 13 the first sits at (276 - 13) >> 1 = 131.
        int top = 276 - lineHeight >> 1;
        int[] ids = {27, 24, 26};
        menuLabels = new TextLabel[3];
        for (int row = 0; row < menuLabels.length; row++) {
            menuLabels[row] = new TextLabel();
            menuLabels[row].setText(strings.get(ids[row]));
            menuLabels[row].x = 240 - menuLabels[row].textWidth >> 1;
            menuLabels[row].y = top + row * 22;
        }
        menuIndex = 0;
        arrowFrame = 0;
        startPanel(10, 86);
    }

    private void paintRetryMenu(Graphics graphics) {
        if (!panelReady) {
            panelReady = slideInPanel(graphics);
            return;
        }
        paintMenuLabels(graphics);
    }

    /**
     * Only the selected row advances arrowFrame, so the arrows move one step per frame.
     */
    private void paintMenuLabels(Graphics graphics) {
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        int row = menuLabels.length;
        while (--row >= 0) {
            if (menuIndex == row) {
                drawText(graphics, menuLabels[row].text, menuLabels[row].x, menuLabels[row].y,
                        fontImage);
                drawClipped(graphics, arrowImage, menuLabels[row].x - arrowOffsets[arrowFrame] - 20,
                        menuLabels[row].y, 13, 0, 13, 14);
                drawClipped(graphics, arrowImage,
                        menuLabels[row].x + arrowOffsets[arrowFrame] + menuLabels[row].textWidth + 7,
                        menuLabels[row].y, 0, 0, 13, 14);
                arrowFrame = ++arrowFrame % 4;
                continue;
            }
            drawText(graphics, menuLabels[row].text, menuLabels[row].x, menuLabels[row].y,
                    dimFontImage);
        }
    }

    private void paintBackdrop(Graphics graphics) {
        // Loading screen: tiled wall plus the loading caption; loadAssets adds the dots.
        tileImage(graphics, wallImage, 0, 0, 240, 320);
        drawText(graphics, loadingLabel.text, loadingLabel.x, loadingLabel.y, fontImage);
    }

    /**
     * Covers the area with whole tiles from its top-left corner; the last row and column can
     * extend past width and height, as nothing is clipped here.
     */
    public static void tileImage(Graphics graphics, Image image, int x, int y, int width, int height) {
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        for (int dx = 0; dx < width; dx += tileWidth) {
            for (int dy = 0; dy < height; dy += tileHeight) {
                graphics.drawImage(image, x + dx, y + dy, 20);
            }
        }
    }

    // Iris transition: black circles shrink until the screen is uncovered
    private boolean fadeOut(Graphics graphics) {
        graphics.setColor(0);
        // At 110 the radius 55 is more than the 50-pixel distance from each centre to its cell
        // corners (cells are 60 × 80), so the circles cover the whole area.
        int index = irisCenters.length;
        while (--index >= 0) {
            graphics.fillArc(irisCenters[index][0] - (irisSize >> 1), irisCenters[index][1] - (irisSize >> 1),
                    irisSize, irisSize, 0, 360);
        }
        // Shrinks by 12 each frame, so from 110 it takes nine frames and ends at 2.
        irisSize -= 12;
        if (irisSize <= 5) {
            return true;
        }
        return false;
    }

    // Iris transition: black circles grow until the screen is covered
    private boolean fadeIn(Graphics graphics) {
        graphics.setColor(0);
        int index = irisCenters.length;
        while (--index >= 0) {
            graphics.fillArc(irisCenters[index][0] - (irisSize >> 1), irisCenters[index][1] - (irisSize >> 1),
                    irisSize, irisSize, 0, 360);
        }
        // Grows by 12 each frame, so from 5 it reaches 113 on the ninth frame.
        irisSize += 12;
        if (irisSize >= 110) {
            return true;
        }
        return false;
    }

    /**
     * Arms a slide-in from panelHeight to panelTarget; callers pass 10 to start from a thin strip.
     * panelReady stays false until slideInPanel finishes.
     */
    public final void startPanel(int panelHeight, int panelTarget) {
        panelReady = false;
        this.panelHeight = panelHeight;
        this.panelTarget = panelTarget;
    }

    /**
     * Grows by 32 a frame, centred vertically. startPanel(10, 108) gives 42, 74, 106, 108, so it
     * finishes on the fourth frame and panelTop becomes 106.
     */
    public final boolean slideInPanel(Graphics graphics) {
        panelHeight += 32;
        if (panelHeight > panelTarget) {
            panelHeight = panelTarget;
        }
        drawPanel(graphics, 0, 320 - panelHeight >> 1, panelHeight, true);
        if (panelHeight == panelTarget) {
            panelTop = 320 - panelHeight >> 1;
            return true;
        }
        return false;
    }

    /**
     * Shrinks by 16 a frame around the centre and reports done at 10 or less; from 108 that takes
     * seven frames, the last at -4.
     */
    private boolean slideOutPanel(Graphics graphics) {
        panelHeight -= 16;
        drawPanel(graphics, 0, 320 - panelHeight >> 1, panelHeight, true);
        if (panelHeight <= 10) {
            return true;
        }
        return false;
    }

    /**
     * Fills a full-width band. The bottom image is anchored bottom-left (36) at y + height, so it
     * overlaps the band's lower edge rather than hanging below it.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int height, boolean withTop) {
        graphics.setColor(4755592);
        graphics.fillRect(x, y, 240, height);
        if (withTop) {
            graphics.drawImage(panelTopImage, x, y, 20);
        }
        graphics.drawImage(panelBottomImage, x, y + height, 36);
    }

    /**
     * Two-pixel line: the dark colour first, then a light line one pixel below (horizontal) or one
     * pixel left (vertical).
     */
    public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, boolean horizontal) {
        graphics.setColor(3682320);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.setColor(8941640);
        if (horizontal) {
            graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        } else {
            graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        }
    }

    public final void showHint() {
        // The hint sprite shows for the next 60 background paints.
        hintTimer = 60;
    }

    /**
     * Acts only in the playing states. 22 opens the gameplay pause (23); 33 and 34 open the
     * GameScreen pause (41) and remember which one to resume.
     */
    public final void pauseGame() {
        if (state == 22) {
            setState((byte) 23);
            return;
        }
        if (state == 34) {
            setState((byte) 41);
            resumeState = 34;
        } else {
            if (state != 33) {
                return;
            }
            setState((byte) 41);
            resumeState = 33;
        }
    }

    /**
     * Handles one key code for the current state. Digits arrive as codes 48 to 57 ('0' to '9'),
     * with '*' as 42 and '#' as 35. In most menus '2' and '4' move back, '6' and '8' move forward,
     * and '5' confirms.
     */
    public final void onKey(int key) {
        // Maps held directional or fire keys to their keypad digits
        if (key < 48 || 57 < key) {
            int keyStates = canvas.keyStates;
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                key = 52;
            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                key = 54;
            } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                key = 50;
            } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                key = 56;
            } else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                key = 53;
            }
        }
        switch (state) {
            case 3:
                switch (key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        // Any direction toggles between yes and no.
                        dialogChoice = ++dialogChoice % 2;
                        return;
                    case 53:
                        // Yes (0) turns sound on; the splash's setState then plays track 0.
                        soundOn = dialogChoice == 0;
                        textShown = false;
                        setState((byte) 4);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // Fire counts only after the splash is revealed (step 2 or later).
                if (step > 1 && key == 53) {
                    if (linkedStore == null) {
                        setState((byte) 6);
                        return;
                    }
                    if (step == 2) {
                        step = 3;
                        return;
                    }
                }
                break;
            case 7:
                // Keys are ignored while the title panel is still sliding in.
                if (panelReady) {
                    switch (key) {
                        case 50:
                        case 52:
                            if (textShown) {
                                dialogChoice = ++dialogChoice % 2;
                                return;
                            }
                            if (--menuIndex < 0) {
                                menuIndex = 0;
                            }
                            if (--menuScroll < 0) {
                                menuScroll = 0;
                            }
                            return;
                        case 53:
                            if (textShown) {
                                // Yes restarts the title track at once; no stops it.
                                if (dialogChoice == 0) {
                                    soundOn = true;
                                    playSound(0, 0);
                                } else {
                                    soundOn = false;
                                    stopSound(0);
                                }
                                textShown = false;
                                return;
                            }
                            // Entries in row order lead to the slots, the tutorial, the
                            // GameScreen, the unlocks, the card slots, the sound dialog, the
                            // credits and exit.
                            switch (menuIndex) {
                                case 0:
                                    setState((byte) 8);
                                    return;
                                case 1:
                                    setState((byte) 17);
                                    // resumeState is read only when the tutorial ends, so setting
                                    // it after setState works.
                                    resumeState = 7;
                                    stopSound(0);
                                    return;
                                case 2:
                                    setState((byte) 34);
                                    stopSound(0);
                                    return;
                                case 3:
                                    setState((byte) 37);
                                    return;
                                case 4:
                                    setState((byte) 12);
                                    return;
                                case 5:
                                    showDialog(strings.get(22));
                                    // The dialog appears over the open panel at once, without
                                    // sliding.
                                    panelReady = true;
                                    panelHeight = panelTarget;
                                    return;
                                case 6:
                                    setState((byte) 16);
                                    return;
                                case 7:
                                    exitGame();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 54:
                        case 56:
                            if (textShown) {
                                dialogChoice = ++dialogChoice % 2;
                                return;
                            }
                            if (++menuIndex > menuLabels.length - 1) {
                                menuIndex = menuLabels.length - 1;
                            }
                            if (++menuScroll > 4) {
                                menuScroll = 4;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 8:
                if (panelReady) {
                    switch (key) {
                        case 50:
                        case 52:
                            // The slot list wraps at both ends; row 3 goes back to the title.
                            if (--menuIndex < 0) {
                                menuIndex = menuLabels.length - 1;
                            }
                            return;
                        case 53:
                            switch (menuIndex) {
                                case 3:
                                    setState((byte) 7);
                                    break;
                                default:
                                    // Loads the chosen slot; a named slot opens its menu, an empty
                                    // one asks for a name.
                                    slotIndex = menuIndex;
                                    readSlot();
                                    if (slotNames[menuIndex].length() > 0) {
                                        setState((byte) 10);
                                        break;
                                    }
                                    setState((byte) 9);
                                    break;
                            }
                            return;
                        case 54:
                        case 56:
                            if (++menuIndex > menuLabels.length - 1) {
                                menuIndex = 0;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 9:
                if (panelReady) {
                    switch (key) {
                        case 50:
                            if (textShown) {
                                if (--dialogChoice < 0) {
                                    dialogChoice = 1;
                                }
                                return;
                            }
                            // Up steps the letter back, wrapping 'A' to 'Z'; key '8' below steps
                            // it forward, wrapping 'Z' to 'A'.
                            if (--nameChars[menuIndex] < 65) {
                                nameChars[menuIndex] = 90;
                            }
                            return;
                        case 52:
                            if (textShown) {
                                if (--dialogChoice < 0) {
                                    dialogChoice = 1;
                                }
                                return;
                            }
                            if (--menuIndex < 0) {
                                menuIndex = 2;
                            }
                            return;
                        case 53:
                            if (textShown) {
                                textShown = false;
                                if (dialogChoice == 0) {
                                    // The three codes become the slot name, so 65, 66, 67 give
                                    // "ABC"; writeSlot saves it before the character choice.
                                    slotNames[slotIndex] = new StringBuffer()
                                            .append(String.valueOf((char) nameChars[0]))
                                            .append(String.valueOf((char) nameChars[1]))
                                            .append(String.valueOf((char) nameChars[2])).toString();
                                    writeSlot();
                                    setState((byte) 11);
                                    return;
                                }
                                // No returns to the slot list without saving anything.
                                setState((byte) 8);
                                return;
                            }
                            showDialog(new StringBuffer().append(strings.get(40)).append(" ")
                                    .append(String.valueOf((char) nameChars[0]))
                                    .append(String.valueOf((char) nameChars[1]))
                                    .append(String.valueOf((char) nameChars[2])).append(strings.get(41)).toString());
                            return;
                        case 54:
                            if (textShown) {
                                if (++dialogChoice > 1) {
                                    dialogChoice = 0;
                                }
                                return;
                            }
                            if (++menuIndex > 2) {
                                menuIndex = 0;
                            }
                            return;
                        case 56:
                            if (textShown) {
                                if (++dialogChoice > 1) {
                                    dialogChoice = 0;
                                }
                                return;
                            }
                            if (++nameChars[menuIndex] > 90) {
                                nameChars[menuIndex] = 65;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 10:
                if (panelReady) {
                    switch (key) {
                        case 50:
                        case 52:
                            if (textShown) {
                                if (--dialogChoice < 0) {
                                    dialogChoice = 1;
                                }
                                return;
                            }
                            // A slot at level 12 cannot continue, so wrapping skips row 0.
                            if (!levelText.equals("12")) {
                                if (--menuIndex < 0) {
                                    menuIndex = menuLabels.length - 1;
                                }
                                return;
                            }
                            if (--menuIndex < 1) {
                                menuIndex = menuLabels.length - 1;
                            }
                            return;
                        case 53:
                            if (textShown) {
                                textShown = false;
                                // Only rows 1 and 2 open this dialog. Yes on row 1 restarts the
                                // slot at "00" and saves it, and yes on row 2 erases it; no
                                // rebuilds this menu.
                                if (dialogChoice == 0) {
                                    switch (menuIndex) {
                                        case 1:
                                            levelText = "00";
                                            writeSlot();
                                            setState((byte) 19);
                                            return;
                                        case 2:
                                            clearSlot();
                                            setState((byte) 8);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                                setState((byte) 10);
                                return;
                            }
                            // Row 0 continues a slot below level 12; at level 12 it does nothing.
                            if (menuIndex == 0) {
                                if (!levelText.equals("12")) {
                                    setState((byte) 20);
                                    return;
                                }
                                return;
                            }
                            if (menuIndex == menuLabels.length - 1) {
                                setState((byte) 8);
                                return;
                            }
                            showDialog(strings.get(45));
                            return;
                        case 54:
                        case 56:
                            if (textShown) {
                                if (--dialogChoice < 0) {
                                    dialogChoice = 1;
                                }
                                return;
                            }
                            if (!levelText.equals("12")) {
                                if (++menuIndex > menuLabels.length - 1) {
                                    menuIndex = 0;
                                }
                                return;
                            }
                            if (++menuIndex > menuLabels.length - 1) {
                                menuIndex = 1;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 11:
                switch (key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        menuIndex = ++menuIndex % 2;
                        return;
                    case 53:
                        character = menuIndex;
                        writeSlot();
                        // A new save (level 0) with no card gets the tutorial offer first;
                        // otherwise play starts at level 1.
                        if (Integer.parseInt(levelText) == 0 && cardChoice == 9) {
                            setState((byte) 40);
                        } else {
                            setState((byte) 19);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                if (panelReady) {
                    switch (key) {
                        case 50:
                        case 52:
                            if (--menuIndex < 0) {
                                menuIndex = menuLabels.length - 1;
                            }
                            return;
                        case 53:
                            switch (menuIndex) {
                                case 3:
                                    setState((byte) 7);
                                    break;
                                default:
                                    slotIndex = menuIndex;
                                    readSlot();
                                    // cardChoice 9 means no card yet and shows the no-card screen;
                                    // otherwise the preview opens.
                                    if (cardChoice == 9) {
                                        setState((byte) 13);
                                        break;
                                    }
                                    setState((byte) 14);
                                    break;
                            }
                            return;
                        case 54:
                        case 56:
                            if (++menuIndex > menuLabels.length - 1) {
                                menuIndex = 0;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 13:
                // Fire returns to the card list once the panel is in.
                if (panelReady && key == 53) {
                    setState((byte) 12);
                    return;
                }
                break;
            case 14:
                // Any direction turns to the upload screen; fire returns to the card list.
                switch (key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        setState((byte) 15);
                        return;
                    case 53:
                        setState((byte) 12);
                        return;
                    default:
                        return;
                }
            case 15:
                switch (key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        // Ignored while an upload is in progress.
                        if (!uploading) {
                            if (textShown) {
                                dialogChoice = ++dialogChoice % 2;
                                return;
                            }
                            setState((byte) 14);
                            return;
                        }
                        return;
                    case 53:
                        if (textShown) {
                            if (dialogChoice == 0) {
                                // The e-mail form is built once and reused; its OK and Cancel
                                // commands go to commandAction.
                                if (emailField == null) {
                                    emailField = new TextField(strings.get(67), null, 100, TextField.ANY);
                                }
                                if (senderField == null) {
                                    senderField = new TextField(strings.get(76), null, 100, TextField.ANY);
                                }
                                if (emailForm == null) {
                                    emailForm = new Form(strings.get(68));
                                    emailForm.append(emailField);
                                    emailForm.append(senderField);
                                    emailForm.addCommand(new Command(strings.get(81), Command.OK, 1));
                                    emailForm.addCommand(new Command(strings.get(82), Command.CANCEL, 2));
                                    emailForm.setCommandListener(this);
                                }
                                setDisplay(emailForm);
                            } else {
                                setState((byte) 14);
                            }
                            textShown = false;
                            return;
                        }
                        if (!uploading) {
                            setState((byte) 12);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 16:
                if (panelReady) {
                    switch (key) {
                        case 50:
                        case 52:
                            if (--menuIndex < 0) {
                                menuIndex = 0;
                            }
                            return;
                        case 53:
                            setState((byte) 7);
                            return;
                        case 54:
                        case 56:
                            // Pages 0 to 5, since creditPages holds one more boundary than there
                            // are pages.
                            if (++menuIndex > creditPages.length - 2) {
                                menuIndex = creditPages.length - 2;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 18:
                // Keys '1' to '9' become 0 to 8. A press is taken only if it matches the hinted
                // spot (expectedKey - 1) while awaitingKey is set, and each hint accepts one
                // press.
                if (key > 48 && key < 58) {
                    key -= 49;
                    if (key == expectedKey - 1 && awaitingKey) {
                        awaitingKey = false;
                        switch (key) {
                            case 49:
                                if (firstStation.state != 0) {
                                    player.queueMove(key);
                                    return;
                                }
                                break;
                            case 55:
                                if (formations[0].armed) {
                                    player.queueMove(key);
                                    return;
                                }
                                break;
                            default:
                                player.queueMove(key);
                                return;
                        }
                    }
                    break;
                }
                // Key '0' skips the tutorial and goes to resumeState.
                if (key == 48) {
                    setState(resumeState);
                    return;
                }
                break;
            case 21:
                // While tips show, key '8' turns pages up to 5 and then step -1 closes them; other
                // keys are ignored.
                if (showTips) {
                    if (key == 56) {
                        if (tipPage < 5) {
                            tipPage++;
                            infoBox.handleKey(54);
                            return;
                        }
                        step = -1;
                        return;
                    }
                    break;
                }
                // Any key cuts the three-second title hold short.
                if (step == 2) {
                    step = 3;
                    return;
                }
                break;
            case 22:
                // Digit n queues a move to spot index n - 1.
                if (key > 48 && key < 58) {
                    // Key '1' moves to the first station only when it exists. Key '7' moves to the
                    // first table only when it is armed.
                    switch (key) {
                        case 49:
                            if (firstStation.state != 0) {
                                player.queueMove(key - 49);
                            }
                            break;
                        case 55:
                            if (formations[0].armed) {
                                player.queueMove(key - 49);
                            }
                            break;
                        default:
                            player.queueMove(key - 49);
                            break;
                    }
                }
                // '*' or '#' opens the pause menu.
                if (key != 42 && key != 35) {
                    break;
                }
                setState((byte) 23);
                return;
            case 23: {
                switch (key) {
                    case 50:
                    case 52:
                        if (textShown) {
                            dialogChoice = ++dialogChoice % 2;
                            break;
                        }
                        if (--menuIndex < 0) {
                            menuIndex = menuLabels.length - 1;
                        }
                        break;
                    case 53:
                        if (textShown) {
                            if (dialogChoice == 0) {
                                // Yes restarts track 1, the level music, with mode 3.
                                soundOn = true;
                                playSound(1, 3);
                            } else {
                                soundOn = false;
                                stopSound(1);
                            }
                            textShown = false;
                            break;
                        }
                        // Selecting any entry cancels a running notice.
                        tickerState[0] = -1;
                        switch (menuIndex) {
                            case 0:
                                // Every timer is shifted by the paused time before play resumes.
                                resumeTimers();
                                setState((byte) 22);
                                break;
                            case 1:
                                setState((byte) 7);
                                break;
                            case 2:
                                showDialog(strings.get(22));
                                panelReady = true;
                                panelHeight = panelTarget;
                                break;
                            case 3:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 54:
                    case 56:
                        if (textShown) {
                            dialogChoice = ++dialogChoice % 2;
                            break;
                        }
                        if (++menuIndex > menuLabels.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Keeps the last six digits typed and compares them with the cheat codes
                if (key > 47 && key < 58) {
                    cheatBuffer = new StringBuffer().append(cheatBuffer).append(String.valueOf(key - 48)).toString();
                }
                // After typing 1234567 the buffer is "234567".
                if (6 < cheatBuffer.length()) {
                    cheatBuffer = cheatBuffer.substring(cheatBuffer.length() - 6);
                }
                if (cheatBuffer.equals(cheatCodes[0])) {
                    cheatBuffer = "";
                    // Treats the level as cleared: it is saved and the next screen follows.
                    levelCleared();
                    return;
                }
                if (cheatBuffer.equals(cheatCodes[1])) {
                    // The second and third codes set their switch and start the sliding notice.
                    tickerState[0] = 1;
                    cheatBuffer = "";
                    secondCheatOn = true;
                    return;
                }
                if (cheatBuffer.equals(cheatCodes[2])) {
                    tickerState[0] = 1;
                    cheatBuffer = "";
                    thirdCheatOn = true;
                    return;
                }
                break;
            }
            case 27:
                // Key '8' continues once the panel is in; a save without a card goes on to card
                // creation.
                if (key == 56 && 0 < step) {
                    if (cardChoice == 9) {
                        setState((byte) 28);
                        return;
                    }
                    setState((byte) 7);
                    return;
                }
                break;
            case 28:
                if (step == 0) {
                    step = 1;
                    return;
                }
                break;
            case 29:
                if (step > 0) {
                    switch (key) {
                        case 50:
                        case 52:
                            if (--menuIndex < 0) {
                                menuIndex = 3;
                            }
                            return;
                        case 53:
                            // Stores portrait 1 to 4, matching portraitImages' indices.
                            cardChoice = menuIndex + 1;
                            setState((byte) 30);
                            return;
                        case 54:
                        case 56:
                            if (++menuIndex > 3) {
                                menuIndex = 0;
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 30:
                switch (key) {
                    case 50:
                        if (textShown) {
                            if (--dialogChoice < 0) {
                                dialogChoice = 1;
                            }
                            return;
                        }
                        if (--nameChars[menuIndex] < 65) {
                            nameChars[menuIndex] = 90;
                        }
                        return;
                    case 52:
                        if (textShown) {
                            if (--dialogChoice < 0) {
                                dialogChoice = 1;
                            }
                            return;
                        }
                        if (--menuIndex < 0) {
                            menuIndex = 2;
                        }
                        return;
                    case 53:
                        if (textShown) {
                            textShown = false;
                            if (dialogChoice == 0) {
                                // The letters become the recipient name; writeSlot saves it and
                                // state 36 shows the closing message.
                                recipientName = new StringBuffer().append(String.valueOf((char) nameChars[0]))
                                        .append(String.valueOf((char) nameChars[1]))
                                        .append(String.valueOf((char) nameChars[2])).toString();
                                writeSlot();
                                setState((byte) 36);
                                return;
                            }
                            return;
                        }
                        showDialog(new StringBuffer().append(strings.get(18)).append(" ")
                                .append(String.valueOf((char) nameChars[0]))
                                .append(String.valueOf((char) nameChars[1]))
                                .append(String.valueOf((char) nameChars[2])).append(strings.get(19)).toString());
                        return;
                    case 54:
                        if (textShown) {
                            if (++dialogChoice > 1) {
                                dialogChoice = 0;
                            }
                            return;
                        }
                        if (++menuIndex > 2) {
                            menuIndex = 0;
                        }
                        return;
                    case 56:
                        if (textShown) {
                            if (++dialogChoice > 1) {
                                dialogChoice = 0;
                            }
                            return;
                        }
                        if (++nameChars[menuIndex] > 90) {
                            nameChars[menuIndex] = 65;
                        }
                        return;
                    default:
                        return;
                }
            case 32:
                switch (key) {
                    case 50:
                    case 52:
                        if (--menuIndex < 0) {
                            menuIndex = menuLabels.length - 1;
                        }
                        return;
                    case 53:
                        switch (menuIndex) {
                            case 0:
                                // Retry rebuilds the same level before the intro, as setState(21)
                                // reads its labels.
                                startLevel();
                                setState((byte) 21);
                                return;
                            case 1:
                                setState((byte) 7);
                                return;
                            case 2:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 54:
                    case 56:
                        if (++menuIndex > menuLabels.length - 1) {
                            menuIndex = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 33:
                if (cutscene != null) {
                    cutscene.handleKey(key);
                    // The cutscene can only be paused while its phase is 1.
                    if (step > 0 && (key == 42 || key == 35) && cutscene.phase == 1) {
                        setState((byte) 41);
                        resumeState = 33;
                        return;
                    }
                }
                break;
            case 34:
                if (cutscene != null) {
                    cutscene.handleKey(key);
                    if (key != 42 && key != 35 || cutscene.phase != 1) {
                        break;
                    }
                    setState((byte) 41);
                    resumeState = 34;
                    return;
                }
                break;
            case 37:
                switch (key) {
                    case 50:
                    case 52:
                        // Gallery pages wrap between 0 and 3; the title and info page follow the
                        // selection.
                        if (--menuIndex < 0) {
                            menuIndex = 3;
                        }
                        break;
                    case 53:
                        setState((byte) 7);
                        return;
                    case 54:
                    case 56:
                        if (++menuIndex > 3) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        return;
                }
                updateUnlockTitle();
                return;
            case 40:
                switch (key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        dialogChoice = ++dialogChoice % 2;
                        return;
                    case 53:
                        // Yes runs the tutorial and returns to a level-1 start (state 19)
                        // afterwards; no goes straight there.
                        if (dialogChoice == 0) {
                            setState((byte) 17);
                            resumeState = 19;
                        } else {
                            setState((byte) 19);
                        }
                        textShown = false;
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                switch (key) {
                    case 50:
                    case 52:
                        if (textShown) {
                            dialogChoice = ++dialogChoice % 2;
                            return;
                        }
                        if (--menuIndex < 0) {
                            menuIndex = menuLabels.length - 1;
                        }
                        return;
                    case 53:
                        if (textShown) {
                            if (dialogChoice == 0) {
                                soundOn = true;
                                // Yes restarts track 2 with mode 3; no stops it.
                                playSound(2, 3);
                            } else {
                                soundOn = false;
                                stopSound(2);
                            }
                            textShown = false;
                            return;
                        }
                        tickerState[0] = -1;
                        switch (menuIndex) {
                            case 0:
                                // Assigns state without setState, so step, counter and the
                                // GameScreen carry on where they were; no timers are shifted here.
                                state = resumeState;
                                return;
                            case 1:
                                setState((byte) 7);
                                return;
                            case 2:
                                showDialog(strings.get(22));
                                panelReady = true;
                                panelHeight = panelTarget;
                                return;
                            case 3:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 54:
                    case 56:
                        if (textShown) {
                            dialogChoice = ++dialogChoice % 2;
                            return;
                        }
                        if (++menuIndex > menuLabels.length - 1) {
                            menuIndex = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final CakeGame createScreen() {
        return this;
    }

    /**
     * Returns the given image when it is already loaded, so repeated calls are cheap. Otherwise it
     * decodes the resource bytes, printing a message and returning null on an IOException.
     */
    public static Image loadImage(int resourceId, Image image) {
        if (image != null) {
            return image;
        }
        try {
            ResourceLoader resource = new ResourceLoader(resourceId);
            return Image.createImage(resource.data, 0, resource.data.length);
        } catch (IOException exception) {
            System.out.println(new StringBuffer().append("loadImage(").append(resourceId).append(") error!")
                    .toString());
            return null;
        }
    }

    /**
     * A value from base to base + range - 1.
     */
    private static int randomOffset(int range, int base) {
        return randomIndex(range) + base;
    }

    /**
     * Gives 0 to range - 1. The remainder's size is always below range, so Math.abs maps negative
     * remainders into range; randomIndex(6) gives 0 to 5.
     */
    public static int randomIndex(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Draws the width × height region at sourceX,sourceY of image to x,y by narrowing the clip and
     * shifting the whole image. The clip is then reset to 240 × 320 at the saved origin.
     */
    public static void drawClipped(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY,
            int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, 20);
        graphics.setClip(clipX, clipY, 240, 320);
    }

    /**
     * Draws one bitmap glyph centred on the point; character is a code from 32 up, so 'A' (65)
     * uses entry 33.
     */
    public static void drawGlyphs(Graphics graphics, int character, int centerX, int centerY, Image image) {
        character -= 32;
        drawClipped(graphics, image, centerX - (glyphRects[character][2] >> 1),
                centerY - (glyphRects[character][3] >> 1), glyphRects[character][0], glyphRects[character][1],
                glyphRects[character][2], glyphRects[character][3]);
    }

    /**
     * Draws left to right from x. Each glyph advances its width less one pixel, so neighbours
     * share a column; characters outside the table are skipped. With the system font, the outlined
     * path is used instead.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, Image image) {
        if (useSmallFont) {
            drawOutlinedText(graphics, text, x, y, 16777215, 3368499);
            return;
        }
        for (int index = 0; index < text.length(); index++) {
            int glyph = text.charAt(index) - 32;
            if (glyph >= 0 && glyph < glyphRects.length) {
                drawClipped(graphics, image, x, y, glyphRects[glyph][0], glyphRects[glyph][1], glyphRects[glyph][2],
                        glyphRects[glyph][3]);
                x += glyphRects[glyph][2] - 1;
            }
        }
    }

    /**
     * Draws eight copies offset one pixel in every direction in the outline colour, then the text
     * on top in the main colour.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor) {
        graphics.setFont(font);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x + 1, y - 1, 0);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.drawString(text, x + 1, y + 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Matches drawText's spacing: glyph widths less one pixel per gap, so two 12-pixel glyphs
     * measure 23.
     */
    public static int measureText(String text) {
        if (useSmallFont) {
            return font.stringWidth(text);
        }
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            int glyph = text.charAt(index) - 32;
            if (0 <= glyph && glyph < glyphRects.length) {
                width += glyphRects[glyph][2];
            }
        }
        return width - (text.length() - 1);
    }

    /**
     * Splits text into lines no wider than maxWidth and trims each. The bitmap path breaks only at
     * spaces; the system-font path breaks between any two characters.
     */
    public static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        if (!useSmallFont) {
            // Bitmap font: break at spaces
            String line = "";
            int start = 0;
            while (start < text.length()) {
                int space = text.indexOf(32, start);
                // Adds the next word with its trailing space; when that would pass maxWidth, the
                // line so far is emitted and the word starts a new line.
                if (0 < space) {
                    if (maxWidth < measureText(new StringBuffer().append(line)
                            .append(text.substring(start, space + 1)).toString())) {
                        lines.addElement(line);
                        line = text.substring(start, space + 1);
                    } else {
                        line = new StringBuffer().append(line).append(text.substring(start, space + 1)).toString();
                    }
                    start = space + 1;
                    continue;
                }
                // Last word: it either joins the current line or goes on its own line after it.
                if (maxWidth < measureText(new StringBuffer().append(line).append(text.substring(start)).toString())) {
                    lines.addElement(line);
                    lines.addElement(text.substring(start));
                    break;
                }
                lines.addElement(new StringBuffer().append(line).append(text.substring(start)).toString());
                break;
            }
        } else {
            // System font: break at any character
            StringBuffer buffer = new StringBuffer();
            String line = "";
            for (int index = 0; index < text.length(); index++) {
                buffer.append(text.charAt(index));
                // When a character makes the line too wide, the line without it is emitted and
                // index steps back, so that character starts the next line.
                if (measureText(line = buffer.toString()) > maxWidth) {
                    index--;
                    lines.addElement(line.substring(0, line.length() - 1));
                    buffer = new StringBuffer();
                }
            }
            if (buffer.length() > 0) {
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = ((String) lines.elementAt(index)).trim();
        }
        return result;
    }

    /**
     * Builds the request query from the names and card number as stored, both e-mail addresses
     * percent-encoded, and a fixed game id. It hands this to a new UploadThread together with this
     * game and uploadUrl.
     */
    private void startUpload() {
        uploader = new UploadThread(new StringBuffer().append("sname=").append(slotNames[slotIndex]).append("&rname=")
                .append(recipientName).append("&msg=").append(cardChoice).append("&email=")
                .append(encodeParam(email)).append("&semail=").append(encodeParam(senderEmail))
                .append("&gameid=GAME_ID").toString(), this, uploadUrl);
        uploader.start();
    }

    // Percent-encodes typed text so it cannot add or break query parameters
    private static String encodeParam(String value) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.'
                    || ch == '-' || ch == '_' || ch == '@' || ch >= 128) {
                buffer.append(ch);
            } else {
                buffer.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
            }
        }
        return buffer.toString();
    }

    /**
     * Images for the menus and the logo, loaded once at startup before any level assets.
     */
    private void loadImages() {
        panelTopImage = loadImage(2, panelTopImage);
        panelBottomImage = loadImage(3, panelBottomImage);
        fontImage = loadImage(50331648, fontImage);
        dimFontImage = loadImage(50331649, dimFontImage);
        logoImage = loadImage(83886080, logoImage);
        logoTextImage = loadImage(83886081, logoTextImage);
        arrowImage = loadImage(67108864, arrowImage);
        pointerImage = loadImage(67108865, pointerImage);
        wallImage = loadImage(67108874, wallImage);
        borderImage = loadImage(67108875, borderImage);
        backKeyImage = loadImage(67108871, backKeyImage);
        selectKeyImage = loadImage(67108872, selectKeyImage);
        rightKeyImage = loadImage(67108867, rightKeyImage);
        leftKeyImage = loadImage(67108868, leftKeyImage);
        choiceImage = loadImage(67108866, choiceImage);
    }

    /**
     * Restarts loadAssets at its first group and the dots at one.
     */
    private void resetLoad() {
        loadStep = 0;
        dotIndex = 0;
    }

    // Loads the level graphics a few at a time, one group per frame
    private boolean loadAssets(Graphics graphics) {
        switch (loadStep) {
            case 0:
                // frameDelay is zeroed while loading and set to 50 once the last group is done.
                frameDelay = 0L;
                // The tutorial also loads its key images and a 36-pixel info box for the script's
                // texts.
                if (state == 17) {
                    keyHighlightImage = loadImage(67108869, keyHighlightImage);
                    skipKeyImage = loadImage(67108873, skipKeyImage);
                    if (infoBox == null) {
                        infoBox = new TextBox(this);
                    }
                    infoBox.width = 240;
                    infoBox.height = 36;
                    try {
                        infoBox.load(167772162);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                    infoBox.refresh();
                    infoBox.visible = true;
                }
                // Only the chosen hero's image is loaded.
                if (character == 0) {
                    heroImageA = loadImage(24, heroImageA);
                    break;
                }
                heroImageB = loadImage(15, heroImageB);
                break;
            case 1:
                emptyTableImage = loadImage(1, emptyTableImage);
                break;
            case 2:
                leftFaceImage = loadImage(29, leftFaceImage);
                walkImage0 = loadImage(19, walkImage0);
                seatImage0 = loadImage(18, seatImage0);
                break;
            case 3:
                walkImage1 = loadImage(26, walkImage1);
                seatImage1 = loadImage(25, seatImage1);
                walkImage2 = loadImage(21, walkImage2);
                seatImage2 = loadImage(20, seatImage2);
                break;
            case 4:
                walkImage3 = loadImage(28, walkImage3);
                seatImage3 = loadImage(27, seatImage3);
                walkImage4 = loadImage(17, walkImage4);
                seatImage4 = loadImage(16, seatImage4);
                break;
            case 5:
                moneyLabelImage = loadImage(7, moneyLabelImage);
                heartImage = loadImage(30, heartImage);
                shadowImage = loadImage(34, shadowImage);
                chairImage = loadImage(5, chairImage);
                trayImage = loadImage(4, trayImage);
                hintImage = loadImage(35, hintImage);
                break;
            case 6:
                cakeImage1 = loadImage(31, cakeImage1);
                cakeImage2 = loadImage(36, cakeImage2);
                cakeImage3 = loadImage(22, cakeImage3);
                dishesImage = loadImage(8, dishesImage);
                spotImage = loadImage(38, spotImage);
                clockImage = loadImage(6, clockImage);
                tableDishesImage = loadImage(33, tableDishesImage);
                break;
            case 7:
                ovenImage0 = loadImage(9, ovenImage0);
                ovenImage1 = loadImage(11, ovenImage1);
                ovenImage2 = loadImage(13, ovenImage2);
                ovenSmokeImage2 = loadImage(14, ovenSmokeImage2);
                ovenSmokeImage0 = loadImage(10, ovenSmokeImage0);
                ovenSmokeImage1 = loadImage(12, ovenSmokeImage1);
                burntCakeImages[0] = loadImage(32, burntCakeImages[0]);
                burntCakeImages[1] = loadImage(37, burntCakeImages[1]);
                burntCakeImages[2] = loadImage(23, burntCakeImages[2]);
                // The customers' limb and effect animations, resources 39 to 58.
                for (int frame = 0; frame < customerImages.length; frame++) {
                    customerImages[frame] = loadImage(39 + frame, customerImages[frame]);
                }
                frameDelay = 50L;
                return true;
            default:
                break;
        }
        // Each call that is not the last advances one group and one loading dot, and returns false
        // so drawFrame calls again on the next frame.
        loadStep++;
        if (++dotIndex >= loadingDots.length) {
            dotIndex = 0;
        }
        drawText(graphics, loadingDots[dotIndex], loadingLabel.x + loadingLabel.textWidth,
                loadingLabel.y, fontImage);
        return false;
    }

    /**
     * Index 0 stays null; indices 1 to 4 match cardChoice.
     */
    private void loadSlotImages() {
        if (portraitImages == null) {
            portraitImages = new Image[5];
            portraitImages[1] = loadImage(100663296, portraitImages[1]);
            portraitImages[2] = loadImage(100663297, portraitImages[2]);
            portraitImages[3] = loadImage(100663298, portraitImages[3]);
            portraitImages[4] = loadImage(100663299, portraitImages[4]);
        }
    }

    /**
     * Loads only earned entries. The others stay null, and paintUnlocks draws an image only where
     * the flag is '1'.
     */
    private void loadUnlockImages() {
        if (unlockImages == null) {
            unlockImages = new Image[4];
        }
        if (unlockFlags.charAt(0) == '1') {
            unlockImages[0] = loadImage(134217729, unlockImages[0]);
        }
        if (unlockFlags.charAt(1) == '1') {
            unlockImages[1] = loadImage(134217728, unlockImages[1]);
        }
        if (unlockFlags.charAt(2) == '1') {
            unlockImages[2] = loadImage(134217730, unlockImages[2]);
        }
        if (unlockFlags.charAt(3) == '1') {
            unlockImages[3] = loadImage(134217731, unlockImages[3]);
        }
    }

    /**
     * Defaults for a new slot: character 1, level "00", recipient "000", no card (9), not
     * uploaded, and an id of eight zeros, each at the width the save record needs.
     */
    private void resetSlot() {
        character = 1;
        levelText = "00";
        recipientName = "000";
        cardChoice = 9;
        uploadedFlag = 0;
        cardId = "00000000";
        StringBuffer buffer = new StringBuffer(100);
        for (int index = 24; index < 124; index++) {
            buffer.append("0");
        }
        buffer.toString();
    }

    /**
     * Records shorter than the 19-character layout count as empty slots.
     */
    private void readSlotNames() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        slotNames = new String[]{"", "", ""};
        int slot = slotKeys.length;
        while (--slot >= 0) {
            String record = saveStore.getValue(slotKeys[slot]);
            if (record.length() >= 19) {
                slotNames[slot] = record.substring(0, 3);
                continue;
            }
            slotNames[slot] = "";
        }
    }

    // Slot record: name(3) character(1) level(2) recipient(3) card(1) uploaded(1) card id(8)
    private void readSlot() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        // A record of 19 characters or more is cut at fixed offsets, so "ABC105XYZ2000000000"
        // gives name ABC, character 1, level "05", recipient XYZ, card 2 and not uploaded. Shorter
        // records reset to the defaults.
        String record = saveStore.getValue(slotKeys[slotIndex]);
        if (record.length() >= 19) {
            slotNames[slotIndex] = record.substring(0, 3);
            character = Integer.parseInt(record.substring(3, 4));
            levelText = record.substring(4, 6);
            recipientName = record.substring(6, 9);
            cardChoice = Integer.parseInt(record.substring(9, 10));
            uploadedFlag = Integer.parseInt(record.substring(10, 11));
            cardId = record.substring(11, 19);
            return;
        }
        resetSlot();
    }

    /**
     * Empties the slot's name and record and writes the store; readSlotNames then treats the slot
     * as free.
     */
    private void clearSlot() {
        slotNames[slotIndex] = "";
        resetSlot();
        saveStore.setValue(slotKeys[slotIndex], "");
        GameEngine.writeStore("KCH-27", saveStore);
    }

    /**
     * Writes the fields in record order. Each must keep its width (3, 1, 2, 3, 1, 1, 8) for
     * readSlot's fixed offsets to read them back.
     */
    private void writeSlot() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(slotNames[slotIndex]).append(String.valueOf(character)).append(levelText).append(recipientName)
                .append(String.valueOf(cardChoice)).append(String.valueOf(uploadedFlag)).append(cardId);
        saveStore.setValue(slotKeys[slotIndex], buffer.toString());
        GameEngine.writeStore("KCH-27", saveStore);
    }

    /**
     * bestScore stays 0 when nothing is stored.
     */
    private void readBest() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        String record = saveStore.getValue("MG");
        if (record.length() > 0) {
            bestScore = Integer.parseInt(record);
        }
    }

    private void writeBest() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        saveStore.setValue("MG", String.valueOf(bestScore));
        GameEngine.writeStore("KCH-27", saveStore);
    }

    private void readUnlocks() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        String record = saveStore.getValue("G");
        unlockFlags = record.length() > 0 ? record : "0000";
    }

    private void writeUnlocks() {
        if (saveStore == null) {
            saveStore = GameEngine.openStore("KCH-27");
        }
        saveStore.setValue("G", unlockFlags);
        GameEngine.writeStore("KCH-27", saveStore);
    }

    /**
     * Fills 40 rows from fixed credit lines, text-table headings and blank rows, centres each one,
     * and opens page 0 in a 258-pixel panel. creditPages splits these rows into six pages.
     */
    private void showCredits() {
        String[] credits = {"KAORU'S CAKE HOUSE", "(c) 2007", "Example Studio", "Sdn. Bhd", "www.cardhost.example",
                "info@cardhost.example", "Pixel Partners", "www.comicpartner.example", "v1.0.1b20070330_1818",
                "Adam Rowe", "Ben Carter", "Cara Doyle", "Dan Ellis", "Evan Frost", "Finn Grant", "Gina", "Hugo",
                "Ivy", "Jack Hale", "Kim Irwin", "Liam Jones", "Mia Kerr"};
        if (creditsImage == null) {
            creditsImage = loadImage(67108870, creditsImage);
        }
        titleLabel.setText(strings.get(35).toUpperCase());
        titleLabel.x = 240 - titleLabel.textWidth >> 1;
        titleLabel.y = 44;
        textLabels = new TextLabel[40];
        int row = textLabels.length;
        while (--row >= 0) {
            textLabels[row] = new TextLabel();
        }
        textLabels[0].setText(credits[0]);
        textLabels[1].setText(" ");
        textLabels[2].setText(credits[1]);
        textLabels[3].setText(credits[2]);
        textLabels[4].setText(credits[3]);
        textLabels[5].setText(credits[4]);
        textLabels[6].setText(credits[5]);
        textLabels[7].setText(" ");
        textLabels[8].setText(credits[8]);
        textLabels[9].setText(" ");
        textLabels[10].setText(" ");
        textLabels[11].setText(credits[6]);
        textLabels[12].setText(credits[7]);
        textLabels[13].setText(strings.get(52));
        textLabels[14].setText(credits[9]);
        textLabels[15].setText(" ");
        textLabels[16].setText(strings.get(53));
        textLabels[17].setText(credits[11]);
        textLabels[18].setText(" ");
        textLabels[19].setText(strings.get(54));
        textLabels[20].setText(credits[12]);
        textLabels[21].setText(credits[13]);
        textLabels[22].setText(credits[21]);
        textLabels[23].setText(" ");
        textLabels[24].setText(strings.get(55));
        textLabels[25].setText(credits[10]);
        textLabels[26].setText(" ");
        textLabels[27].setText(strings.get(56));
        textLabels[28].setText(credits[14]);
        textLabels[29].setText(" ");
        textLabels[30].setText(strings.get(57));
        textLabels[31].setText(credits[15]);
        textLabels[32].setText(credits[16]);
        textLabels[33].setText(credits[17]);
        textLabels[34].setText(credits[18]);
        textLabels[35].setText(credits[19]);
        textLabels[36].setText(credits[20]);
        textLabels[37].setText(" ");
        textLabels[38].setText(credits[0]);
        textLabels[39].setText(new StringBuffer().append(strings.get(58)).append(" ").append(credits[15]).toString());
        int line = textLabels.length;
        while (--line >= 0) {
            textLabels[line].x = 240 - textLabels[line].textWidth >> 1;
        }
        menuIndex = 0;
        startPanel(10, 258);
    }

    private void paintCredits(Graphics graphics) {
        if (!panelReady) {
            tileImage(graphics, wallImage, 0, 0, 240, 320);
            panelReady = slideInPanel(graphics);
            return;
        }
        tileImage(graphics, wallImage, 0, 0, 240, 5);
        tileImage(graphics, wallImage, 0, 273, 240, 48);
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        drawLine(graphics, 0, 66, 240, 66, true);
        // An up pointer shows when not on the first page; the last page shows the credits image in
        // place of the down pointer.
        if (menuIndex != 0) {
            drawClipped(graphics, pointerImage, 116, 74, 0, 0, 7, 4);
        }
        if (menuIndex < creditPages.length - 2) {
            drawClipped(graphics, pointerImage, 116, 274, 7, 0, 7, 4);
        } else {
            graphics.drawImage(creditsImage, 120, 173, 17);
        }
        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
        // Row spacing is lineHeight + 4 below 15 pixels, so 17 for the bitmap font; page 0's nine
        // rows run from y 90 to 226.
        int rowHeight = lineHeight < 15 ? lineHeight + 4 : lineHeight;
        int y = 90;
        for (int row = creditPages[menuIndex]; row < creditPages[menuIndex + 1]; row++) {
            if (textLabels[row].text.length() > 0) {
                drawText(graphics, textLabels[row].text, textLabels[row].x, y, fontImage);
            }
            y += rowHeight;
        }
        graphics.drawImage(backKeyImage, 120, 310, 33);
    }

    /**
     * Positions the digit over 1-based spot number spot. For 8 it reads spotPositions[7] = {119,
     * 261}, so the digit's y is 6 + 261 - 7 = 260.
     */
    private void setHintSpot(int spot) {
        hintSpot = spot;
        hintFrame = 0;
        hintDelay = 4;
        hintTextX = 5 + spotPositions[hintSpot - 1][0] - (measureText(String.valueOf(hintSpot)) >> 1);
        hintTextY = 6 + spotPositions[hintSpot - 1][1] - 7;
    }

    /**
     * Alternates two 23-pixel frames of the highlight every four calls; the digit drops one pixel
     * on the second frame.
     */
    private void paintHintSpot(Graphics graphics) {
        drawClipped(graphics, keyHighlightImage, spotPositions[hintSpot - 1][0] - 11,
                spotPositions[hintSpot - 1][1] - 9, hintFrame * 23, 0, 23, 21);
        drawGlyphs(graphics, String.valueOf(hintSpot).charAt(0), hintTextX, hintTextY + hintFrame, fontImage);
        if (--hintDelay <= 0) {
            hintFrame = ++hintFrame % 2;
            hintDelay = 4;
        }
    }

    /**
     * Arms a single matching press in state 18.
     */
    private void expectKey(int key) {
        expectedKey = key;
        awaitingKey = true;
    }

    /**
     * Opens gallery page 0 with a fixed 240-pixel panel at y 40. Locked text rows start at y 124,
     * and the info box holds the entries' texts from y 214.
     */
    private void showUnlocks() {
        int rowHeight = lineHeight + 2;
        menuIndex = 0;
        panelTop = 40;
        panelHeight = 240;
        titleLabel.y = 55;
        updateUnlockTitle();
        wrappedLines = wrapText(strings.get(51), 190);
        textLabels = new TextLabel[wrappedLines.length];
        for (int row = 0; row < textLabels.length; row++) {
            textLabels[row] = new TextLabel();
            textLabels[row].setText(wrappedLines[row]);
            textLabels[row].x = 240 - textLabels[row].textWidth >> 1;
            textLabels[row].y = 124 + rowHeight * row;
        }
        if (infoBox == null) {
            infoBox = new TextBox(this);
        }
        infoBox.width = 240;
        infoBox.height = 320;
        try {
            infoBox.load(167772160);
            infoBox.paddingLeft = 12;
            infoBox.paddingTop = 214;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        infoBox.refresh();
        infoBox.visible = true;
    }

    private void paintUnlocks(Graphics graphics) {
        tileImage(graphics, wallImage, 0, 0, 240, 40);
        tileImage(graphics, wallImage, 0, 280, 240, 40);
        drawPanel(graphics, 0, panelTop, panelHeight, true);
        drawText(graphics, titleLabel.text, titleLabel.x, titleLabel.y, fontImage);
        // An earned entry shows its image, a divider and its info text; a locked one shows the
        // locked text rows.
        if (unlockFlags.charAt(menuIndex) == '1') {
            graphics.drawImage(unlockImages[menuIndex], 120, 210, 33);
            drawLine(graphics, 0, 210, 240, 210, true);
            infoBox.onShow();
            infoBox.paint(graphics);
            graphics.setClip(0, 0, 240, 320);
        } else {
            for (int row = 0; row < textLabels.length; row++) {
                drawText(graphics, textLabels[row].text, textLabels[row].x, textLabels[row].y,
                        fontImage);
            }
        }
        drawClipped(graphics, arrowImage, 5 - arrowOffsets[arrowFrame], 148, 0, 0, 13, 14);
        drawClipped(graphics, arrowImage, 222 + arrowOffsets[arrowFrame], 148, 13, 0, 13, 14);
        arrowFrame = ++arrowFrame % 4;
        graphics.drawImage(backKeyImage, 120, 310, 33);
    }

    /**
     * An earned entry's title comes from characterNames, a locked one's is string 31 with a
     * 1-based number. The info box is then rewound and stepped menuIndex pages forward to match.
     */
    private void updateUnlockTitle() {
        if (unlockFlags.charAt(menuIndex) == '1') {
            titleLabel.setText(characterNames[menuIndex]);
        } else {
            titleLabel.setText(new StringBuffer().append(strings.get(31)).append(" ")
                    .append(String.valueOf(menuIndex + 1)).toString());
        }
        titleLabel.x = 240 - titleLabel.textWidth >> 1;
        if (infoBox != null) {
            int page = menuIndex;
            infoBox.refresh();
            for (; page > 0; page--) {
                infoBox.handleKey(54);
            }
        }
    }

    /**
     * Restarts track in mode and stops the other players. It does nothing while sound is off, so a
     * stopped track stays stopped.
     */
    public final void playSound(int track, int mode) {
        if (!soundOn) {
            return;
        }
        int index = sounds.length;
        while (--index >= 0) {
            if (index == track) {
                sounds[index].stop();
                sounds[index].play(mode);
                continue;
            }
            sounds[index].stop();
        }
    }

    private void stopSound(int track) {
        sounds[track].stop();
    }

    private void stopAllSounds() {
        int index = sounds.length;
        while (--index >= 0) {
            sounds[index].stop();
        }
    }

    /**
     * Stops all sound and asks the platform to destroy the MIDlet.
     */
    private void exitGame() {
        stopAllSounds();
        midlet.notifyDestroyed();
    }

    /**
     * OK starts the upload only when both fields hold text, then returns to the canvas with
     * uploading set so drawFrame waits for the reply. With an empty field the form stays up. Any
     * other command returns to the preview (state 14).
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals(strings.get(81))) {
            if (emailField.getString().length() > 0 && senderField.getString().length() > 0) {
                // The last reply is cleared first, as drawFrame treats any non-null reply as
                // finished.
                uploadResponse = null;
                idBuffer = null;
                email = emailField.getString();
                senderEmail = senderField.getString();
                startUpload();
                uploading = true;
                setDisplay(canvas);
                markTime = nowMillis;
                dotIndex = 0;
                return;
            }
        } else {
            setDisplay(canvas);
            setState((byte) 14);
        }
    }

    // Shifts every running timer by the time spent in the pause menu
    private void resumeTimers() {
        // A 12-second pause adds 12000 ms to each timer, so a station started 3 s before the pause
        // still reads 3 s after it.
        long elapsed = nowMillis - pauseStart;
        thirdStation.startTime += elapsed;
        secondStation.startTime += elapsed;
        firstStation.startTime += elapsed;
        int slot = critters.length;
        while (--slot >= 0) {
            critters[slot].attackTimer += elapsed;
            critters[slot].idleTimer += elapsed;
            critters[slot].stateTimer += elapsed;
            critters[slot].lastTick += elapsed;
        }
        player.time += elapsed;
    }

    public final void onPause() {
        // A platform pause does the same as pressing pause during play.
        pauseGame();
    }

    public final void onResume() {
        // Shows the canvas again; the game stays in its pause menu until a key resumes it.
        setDisplay(canvas);
    }
}
