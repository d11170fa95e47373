/*
 * Runs a two-character side-scrolling platform game on a MIDP Canvas. run() executes on the
 * canvas's own thread: it shows the boot screens and the menus, then drives a fixed-rate loop that
 * reads one pending key, advances the world through updateAll and repaints. All state lives in
 * static fields shared by every method, chiefly the objects and objectBounds tables that
 * createObjects fills from a level resource, the tile map stamped by loadTiles, and the camera
 * fields that scrollToTarget and moveCamera set and the draw methods read. startLevel has to load
 * tile info, animation tables, sprite data and sprite sheets before loadLevel, because object
 * creation reads all of them. Key events arriving on the system thread only store codes, and the
 * loop consumes those codes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Length of every objectBounds row, which holds six entries: left, top, right, bottom, centre
     * x and middle y.
     */
    private static int boundsSize;
    /**
     * Per-player 16.16 fixed-point scale for jump steps. computeJumpScales sets it so that the
     * steps of one whole jump add up to about jumpHeights[n] pixels.
     */
    private static int[] jumpScales;
    private static int uiScale;
    /**
     * Jump heights in pixels for player 0 and player 1. computeJumpScales divides them over the
     * MOVE_STEPS profile.
     */
    private static final int[] jumpHeights;
    /**
     * Tile type whose surface is computed per x position by tileHeightAt instead of being read
     * from tileHeightRaw.
     */
    private static byte slopeType;
    /**
     * HUD counters that handleCoinTouch decrements. checkStage only ends a level once both
     * remainingCoins and remainingEnemies reach zero.
     */
    private static int remainingCoins;
    private static int remainingEnemies;
    private static int totalCoins;
    private static int totalEnemies;
    /**
     * Number of objects with a type below 9. They occupy slots 0 to actorCount-1, and the item
     * slots follow them.
     */
    private static int actorCount;
    /**
     * Shots available to player 0. Touching a type 11 item adds one, and each shot started in
     * applyKey spends one.
     */
    private static int shotCount;
    private static int itemCount;
    private static int objectCount;
    private static int coinCount;
    private static boolean soundPrompt;
    private static boolean replayLastLevel;
    private static boolean scrollSnap;
    /**
     * Number of occupied missile slots. checkMissileHits and drawMissiles skip their scans entirely
     * while it is zero.
     */
    private static int missileCount;
    private static int tileCountY;
    private static int tileCountX;
    private static Image[] effectImages;
    private static int effectHeight;
    private static int effectWidth;
    /**
     * Drifting background effects, one row each. [1] and [2] are the map position, [3] and [4] the
     * velocity, [5] the ms left before a new random velocity, [8] a frame counter and [9] which
     * half of the image is shown.
     */
    private static int[][] effectSprites;
    /**
     * Per object type, the number of tiles an enemy may walk away from its start column o[16]
     * before updatePatrols turns it back.
     */
    private static final int[] patrolRange;
    /**
     * Moving-platform paths for levels 9 onward, one array per level. Each path is {minX, minY,
     * maxX, maxY, dx, dy}. The first four values are tiles until initScreen scales them to pixels;
     * dx and dy stay pixels per frame.
     */
    private static int[][][] levelPlatforms;
    /**
     * Path list of the current level. Each type 26 object selects its path through o[17].
     */
    private static int[][] movingPlatforms;
    private static int hudOffset;
    private static int unlockedLevel;
    private static boolean explosionActive;
    private static boolean timedPlatformLanded;
    private static int shakeX;
    private static int shakeY;
    private static Image backgroundSprite;
    private static int backgroundHeight;
    private static int backgroundWidth;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    /**
     * Set per player when that player touches an exit object during the frame. checkStage reads
     * both flags and clears them, so the two players must be on exits in the same frame.
     */
    private static boolean[] exitFlags;
    private static int pressKeyBlink;
    private static int hpBlink;
    private static int explosionFrame;
    public static int fgFrame;
    public static int fgTicks;
    public static int stepCount;
    private static int coinFrame;
    private static short[][] animFramesData;
    private static boolean flagOption2;
    private static boolean expertMode;
    private static boolean debugMode;
    private static boolean invulnerable;
    /**
     * Box of each object. moveObject keeps it in step with objects[i][3] and objects[i][4]. [0]
     * left, [1] top, [2] right, [3] bottom, [4] centre x, [5] middle y.
     */
    private static int[][] objectBounds;
    private static byte[][] pauseMenuLayout;
    public static boolean dialogOpen;
    /**
     * 0 while playing, 1 for a won level, 2 for the last level won, 3 for a lost level. Any
     * nonzero value stops updateAll and makes drawFrame show an overlay text instead of the world.
     */
    private static byte stageResult;
    public static int arrowStep;
    public static boolean showTimings;
    private static int stepSize;
    private static boolean exitRequested;
    private static int objectRows;
    private static int explosionX;
    private static int explosionY;
    private static boolean running;
    /**
     * Per level, pairs of tile x and tile y at which an object of type 36 starts with direction 1
     * instead of 0.
     */
    private static int[][] flippedPositions;
    private static boolean secretOptionA;
    private static boolean secretOptionB;
    private static int screenHeight;
    private static int halfScreenHeight;
    private static int minOverlayHeight;
    public static int overlayBarHeight;
    private static int cameraMarginX;
    private static int cameraMarginY;
    private static int activePlayer;
    public static int arrowOffset;
    private static Image[] tileImages;
    private static Image[] spriteImages;
    private static Image hudImage;
    private static int hudHeight;
    private static int hudTop;
    private static int heldKey;
    /**
     * One flag per type 18 object, indexed by its o[19]. Touching the type 19 object with the same
     * index sets the flag.
     */
    private static boolean[] doorUnlocked;
    /**
     * Key code copied by handleInput and applied by applyKey within the same frame.
     * applyKey resets it to 0 afterwards.
     */
    static int pendingKey;
    private static boolean inputConsumed;
    private static boolean keyReleasedFlag;
    public static int menuSound;
    private static int lastScrollX;
    private static int lastScrollY;
    public static int currentLevel;
    private static int[][] levelHeaderTable;
    private static int[] hpBarValues;
    private static int hpBarWidth;
    private static int hpBarChunk;
    private static int fallSpeed;
    private static boolean inputLock;
    private static Image logoImage;
    private static byte[][] levelData;
    private static int[][] targetRecords;
    private static short[][] tileMap;
    private static byte[] tileHeights;
    private static byte[] tileWidths;
    private static short[] tileOffsetX;
    private static short[] tileOffsetY;
    private static byte[] tileTypes;
    private static byte[] tileImageIndex;
    private static byte[] tileSlope;
    private static byte[] tileHeightRaw;
    private static byte[] tileDrawX;
    private static byte[] tileDrawY;
    private static byte maxBackgroundType;
    private static int lastLevel;
    public static boolean menuOpen;
    public static Image[] fgImages;
    public static int menuFrameHeight;
    public static int menuFrameWidth;
    public static int menuFrameRight;
    public static int menuFrameTop;
    public static Image fgBottom;
    private static byte[][] menuLayout;
    private static boolean paused;
    private static short[][] animTable;
    private static int debugFrame;
    private static int tileSet;
    private static int explodingObject;
    private static int backgroundIndex;
    /**
     * Index of the switch record that player 0 touched during the last collision pass, or -1. The
     * next frame's input step consumes it before resetSwitch clears it, so a switch is usable only
     * while it is being touched.
     */
    static int pendingSwitch;
    /**
     * 6x5 tile blocks read from resource "gr", 30 cells each in row-major order. It is freed once
     * loadTiles has stamped the map.
     */
    private static short[][] tileBuffer;
    private static int tileRows;
    public static Image titleImage;
    public static Image subtitleImage;
    public static byte screenState;
    private static boolean scrollingX;
    private static boolean scrollingY;
    /**
     * Missile slots of eleven ints each. [0] is the sprite index (0 means free), [1] and [2] the
     * centre, [3] and [4] the velocity, [5] and [6] the size, [7] the current frame, [8] the frame
     * count, [9] the shooter slot and [10] the shooter damage.
     */
    private static int[][] missiles;
    private static boolean stageDone;
    public static Image picImage;
    public static int[] picFrameX;
    public static int picHeight;
    public static int picFrameWidth;
    private static int tileX;
    private static int cameraX;
    private static int tileY;
    private static int cameraY;
    public static Image markerImage;
    public static byte backgroundType;
    private static Random random;
    private static long attackDelay;
    private static int horizontalLimit;
    private static int verticalLimit;
    private static int[][] switchRecords;
    /**
     * Easing profile for jumps and falls. Its index is the jump step o[15] or the fall step o[14],
     * and its values are scaled by jumpScales or fallSpeed. The values sum to 1592.
     */
    private static final int[] MOVE_STEPS;
    private static int spriteSheetCount;
    private static int totalRows;
    private static int mapWidth;
    private static int mapPixelWidth;
    private static int mapHeight;
    private static int mapPixelHeight;
    /**
     * Minimum length of one game frame in ms. The loop sleeps up to this length and then reports
     * it as frameDelta.
     */
    private static long frameInterval = 93L;
    public static boolean soundEnabled;
    private static short[] spriteHeights;
    private static byte[] spriteWidths;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static byte[] spriteFrameBase;
    private static int spriteIndex;
    private static boolean menuDrawn;
    /**
     * Equals actorCount and marks where actors end and items begin in objects. updatePatrols,
     * updateMovingPlatforms and handleCollision split on it.
     */
    private static int spawnCount;
    private static int drawX;
    private static int drawY;
    private static int cameraStep;
    public static String[][] menuText;
    public static byte savedScreenState;
    private static Thread loopThread;
    /**
     * Per player, the ms since its last key action. Once it reaches idlePeriod, updateHoldTimer
     * switches that player to its idle animation state 12.
     */
    private static long[] keyHoldTimes;
    private static long idlePeriod;
    private static long renderTime;
    private static long paintTime;
    private static long lastSwitchTime;
    /**
     * Ms left on each type 17 object, indexed by its o[19], while a player stands on it. Each
     * starts at 4000.
     */
    private static long[] timers;
    /**
     * Duration of the previous frame in ms, never less than frameInterval. All time-based counters
     * (hold timers, attack timers, type 17 timers, effect drift) advance by it.
     */
    private static long frameDelta;
    static long lastToggleTime;
    private static long loadStartTime;
    private static long loadEndTime;
    private static long frameEnd;
    private static long paintEnd;
    private static long frameStart;
    private static short[][] objectParams;
    /**
     * Object rows of 23 ints. [0] type (-1 removed), [1] and [2] tile cell, [3] centre x, [4]
     * bottom y, [5] action state, [6] direction (1 is left), [7] and [8] size, [9] walk speed,
     * [10] climb speed, [11] hp, [12] damage, [13] animation frame, [14] fall step, [15] jump
     * step, [16] start column, [17] platform index or dying counter, [18] linked slot plus one,
     * [19] per-type index, [20] and [21] position at the end of the previous frame, [22] ride
     * flag. Slots 0 and 1 are the two players.
     */
    private static int[][] objects;
    public static boolean vibrationEnabled;
    /**
     * Pixel positions of cells from tile block 122, filled by addCoinPosition during loadTiles and
     * read only by drawCoins.
     */
    private static int[][] coinPositions;
    private static Image coinImage;
    private static int screenWidth;
    private static int halfScreenWidth;
    /**
     * Five floating damage numbers. [0] is the value (0 means free), [1] and [2] the position and
     * [3] the age in frames.
     */
    private static int[][] damagePopups;
    public static Image progressImage;
    public static int progressValue;

    static {
        int[] pairA = {10, 5};
        int[] pairB = {5, 3};
        random = new Random();
        menuSound = 6;
        menuLayout = new byte[][]{{0, -1, 7, 0, 4, 11, 7, 6, 13, 14, 15}, {0, 3, 2, 0, 12, 5}, {0, 6, 3, 0, 8, 9, 5},
                {0, 5, 9, 0, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 5}, {3, 3, 1, 1}, {3, 1, 0, 1},
                {3, 6, 2, 1}, {3, 5, 3, 1}, {2, 2, 0, 1, 11, 12}, {2, 2, 0, 1, 13, 14}, {2, 3, 0, 1, 16, 31, 15},
                {1, 4, 1}, {1, 9, 1}, {1, 7, 1}, {1, 8, 1}, {3, 2, 28, 1}, {1, 17, 1}, {1, 18, 1}, {1, 19, 1},
                {1, 20, 1}, {1, 21, 1}, {1, 22, 1}, {1, 23, 1}, {1, 24, 1}, {1, 31, 1}, {1, 32, 1}, {1, 33, 1},
                {1, 34, 1}, {0, 30, 2, 0, 29, 5}, {1, 27, 1}, {1, 25, 1}, {2, 2, 0, 1, 29, 30}};
        pauseMenuLayout = new byte[][]{{0, -1, 5, 0, 2, 1, 3, 4, 5}, {2, 2, 0, 1, 1, 2}, {1, 0, 1}, {1, 5, 1}, {1, 6, 1}, {1, 7, 1},
                {2, 2, 0, 1, 10, 11}, {2, 3, 0, 1, 12, 13, 14}};
        picFrameX = new int[]{0, 0, 0};
        arrowStep = 1;
        lastScrollX = 0;
        lastScrollY = 0;
        boundsSize = 6;
        keyHoldTimes = new long[]{0L, 0L};
        idlePeriod = 2000L;
        heldKey = 0;
        cameraStep = 15;
        debugFrame = -1;
        currentLevel = 1;
        unlockedLevel = 1;
        spriteSheetCount = 34;
        flippedPositions = new int[][]{{82, 8}, {17, 9, 17, 16, 44, 8, 44, 16}, {3, 10, 3, 17, 43, 9, 43, 15, 43, 17, 118, 19},
                {1, 12, 1, 24, 1, 28, 1, 36, 35, 24, 54, 6, 54, 11, 70, 13}};
        fallSpeed = 36;
        jumpHeights = new int[]{72, 48};
        MOVE_STEPS = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
        patrolRange = new int[]{-1, -1, 5, 8, 3, -1, 4, 3, 6};
        slopeType = 2;
        exitFlags = new boolean[]{false, false};
        damagePopups = new int[5][4];
        // The second level's entry is empty, so level 10 has no moving-platform paths.
        levelPlatforms = new int[][][]{{{1, 6, 1, 10, 0, 5}, {13, 18, 13, 28, 0, 5}}, new int[0][],
                {{3, 18, 3, 34, 0, 5}, {16, 24, 16, 34, 0, 5}, {28, 24, 28, 34, 0, 5}, {36, 11, 36, 22, 0, 5}},
                {{41, 5, 41, 10, 0, 5}, {25, 12, 25, 16, 0, 5}, {13, 24, 13, 28, 0, 5}, {33, 23, 33, 28, 0, 5},
                {37, 23, 37, 28, 0, 5}, {45, 23, 44, 28, 0, 5}}};
    }

    public GameCanvas() {
        loopThread = new Thread(this);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // Patrol movement of the enemies (objects after the two players).
    private static void updatePatrols() {
        // Slots 0 and 1 are the players, so enemy patrol starts at slot 2 and stops at the end of
        // the actor range.
        int count = spawnCount;
        for (int i = 2; i < count; i++) {
            int[] o;
            // Only living, non-dying enemies are processed. State 0 is a one-frame pause that this
            // switch turns straight back into patrolling state 1.
            if ((o = objects[i])[5] != 11 && o[0] != -1) {
                switch (o[5]) {
                    case 0:
                        o[5] = 1;
                        break;
                    case 1:
                        moveSprite(i, o[6]);
                        // The distance from the start column o[16] is checked after the step. Once
                        // it reaches the type's patrolRange, the direction points back toward the
                        // start. Example: start column 10, current column 15, range 5, so the
                        // distance is 5 and the direction becomes 1 (left).
                        if (MenuScreen.absolute(o[1] - o[16]) >= patrolRange[o[0]]) {
                            o[6] = o[1] - o[16] > 0 ? 1 : 0;
                        }
                        break;
                    default:
                        break;
                }
                // Type 4 enemies in world 2 additionally face and attack the active player through
                // attackActivePlayer. That call may overwrite the state that was just set.
                if (o[0] == 4 && worldOf(currentLevel) == 2) {
                    attackActivePlayer(o);
                }
                switch (o[0]) {
                    case 5:
                        // A type 5 object sets one shared random shake of -5 to 5 pixels per axis.
                        // drawSprites adds it to every type 5 drawing.
                        shakeX = randomRange(-5, 5);
                        shakeY = randomRange(-5, 5);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Applies the pending key to the active player.
    private static void applyKey() {
        int[] o;
        // Dying or removed players ignore input. Every handled key ends by clearing pendingKey
        // and moving the camera one step toward the player.
        if ((o = objects[activePlayer])[5] != 11 && o[0] != -1) {
            // Each case pairs a negative device key code with the matching MIDP number-key code
            // (48 to 57 for the keys 0 to 9).
            switch (pendingKey) {
                case -21:
                case -20:
                case 53:
                    resetHold(activePlayer);
                    // An attack starts only on the ground, meaning no jump step in o[15] and no
                    // fall step in o[14], and never while another attack state is playing.
                    if (o[15] == 0 && o[14] == 0 && o[5] != 7 && o[5] != 10 && o[5] != 13 && o[5] != 14) {
                        if (activePlayer == 0) {
                            // Player 0 uses a touched switch in preference to shooting. Shooting
                            // needs a shot from shotCount, and updateAnimations spawns the missile
                            // itself when the state 10 animation ends.
                            if (pendingSwitch != -1) {
                                o[5] = 3;
                                o[13] = 0;
                                switchAction(pendingSwitch);
                                break;
                            }
                            if (shotCount > 0) {
                                shotCount--;
                                o[5] = 10;
                                o[13] = 0;
                            }
                            break;
                        }
                        // Player 1's attack state depends on the world, so each world plays its
                        // own attack animation row from animTable.
                        switch (worldOf(currentLevel)) {
                            case 0:
                                o[5] = 7;
                                break;
                            case 1:
                                o[5] = 13;
                                break;
                            case 2:
                                o[5] = 14;
                                break;
                            default:
                                break;
                        }
                        o[13] = 0;
                    }
                    break;
                case -6:
                case 56:
                    resetHold(activePlayer);
                    // Down climbs only while the player's own cell, inside the map, holds a type 5
                    // tile. The frame counter wraps at the state 8 frame count from animTable, and
                    // y grows by the climb speed o[10].
                    if (o[2] < mapHeight && tileTypes[tileMap[o[2]][o[1]]] == 5) {
                        o[5] = 8;
                        o[13]++;
                        if (o[13] >= animTable[o[0]][(o[5] << 1) + 2]) {
                            o[13] = 0;
                        }
                        o[4] += o[10];
                        moveObject(activePlayer, 0, o[10]);
                    }
                    break;
                case -5:
                case 54:
                    resetHold(activePlayer);
                    setStanding(activePlayer);
                    moveSprite(activePlayer, 0);
                    break;
                case -2:
                case 52:
                    resetHold(activePlayer);
                    setStanding(activePlayer);
                    moveSprite(activePlayer, 1);
                    break;
                case -1:
                case 50:
                    resetHold(activePlayer);
                    // Up climbs when the cell above, inside the map, holds a type 5 tile.
                    // Otherwise, when standing, it starts a jump by loading o[15] with the table
                    // length, and updateJump then counts it down one step per frame.
                    if (o[2] > 0 && o[2] < mapHeight && tileTypes[tileMap[o[2] - 1][o[1]]] == 5) {
                        o[5] = 8;
                        o[13]++;
                        if (o[13] >= animTable[o[0]][(o[5] << 1) + 2]) {
                            o[13] = 0;
                        }
                        o[4] -= o[10];
                        moveObject(activePlayer, 0, -o[10]);
                        break;
                    }
                    if (o[15] == 0 && o[14] == 0) {
                        o[15] = MOVE_STEPS.length;
                    }
                    break;
                // With no key held, the attack, shoot, dying, idle-animation and world attack
                // states keep playing, and every other state drops to idle 0.
                case 0:
                    switch (o[5]) {
                        case 7:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            pendingKey = 0;
                            scrollToTarget(false);
                            return;
                        default:
                            o[5] = 0;
                            pendingKey = 0;
                            scrollToTarget(false);
                            return;
                    }
                // Key 48 (the 0 key) hands control to the other player.
                case 48:
                    resetHold(activePlayer);
                    switchPlayer();
                    break;
                default:
                    break;
            }
            pendingKey = 0;
            scrollToTarget(false);
        }
    }

    /**
     * Moves every type 26 item along path movingPlatforms[o[17]] and carries the slot linked in
     * o[18] by the same delta. The link comes from the previous frame's collision pass, because
     * checkCollisions rebuilds it later in updateAll. The path arrays are used in place, so the
     * direction signs they hold carry over to a restart of the level.
     */
    private static void updateMovingPlatforms() {
        for (int i = spawnCount; i < objectCount; i++) {
            switch (objects[i][0]) {
                case 26: {
                    int plat = objects[i][17];
                    int[] path = movingPlatforms[plat];
                    objects[i][3] += path[4];
                    objects[i][4] += path[5];
                    moveObject(i, path[4], path[5]);
                    if (objects[i][18] != 0) {
                        int rider = objects[i][18] - 1;
                        objects[rider][3] += path[4];
                        objects[rider][4] += path[5];
                        moveObject(rider, path[4], path[5]);
                    }
                    // A velocity component flips only after the position has left its range, so
                    // the platform overshoots by up to one step. Example: y range 144 to 240 with
                    // dy 5; when y reaches 243, dy becomes -5.
                    if (objects[i][3] < path[0] || objects[i][3] > path[2]) {
                        path[4] = -path[4];
                    }
                    if (objects[i][4] >= path[1] && objects[i][4] <= path[3]) {
                        break;
                    }
                    path[5] = -path[5];
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Grows targetRecords by one row per call and stores the object slot in [0]. Column [1] holds
     * the on/off state that switchAction copies in. Rows keep load order, so target row i is paired
     * with switch row i.
     */
    private static void addTargetRecord(int id) {
        if (targetRecords == null) {
            targetRecords = new int[1][2];
        } else {
            int[][] grown = new int[targetRecords.length + 1][2];
            System.arraycopy(targetRecords, 0, grown, 0, targetRecords.length);
            targetRecords = grown;
        }
        targetRecords[targetRecords.length - 1][0] = id;
    }

    /**
     * Grows switchRecords the same way. switchAction toggles row i of this table together with row
     * i of targetRecords, so switches and type 23 or 25 objects are matched by their order in the
     * level data.
     */
    private static void addSwitchRecord(int id) {
        if (switchRecords == null) {
            switchRecords = new int[1][2];
        } else {
            int[][] grown = new int[switchRecords.length + 1][2];
            System.arraycopy(switchRecords, 0, grown, 0, switchRecords.length);
            switchRecords = grown;
        }
        switchRecords[switchRecords.length - 1][0] = id;
    }

    /**
     * Records a block-122 cell in pixels for drawCoins. The table is allocated once per level with
     * room for 1000 entries, and coinCount is the next free row.
     */
    private static void addCoinPosition(int x, int y) {
        if (coinPositions == null) {
            coinPositions = new int[1000][2];
        }
        coinPositions[coinCount][0] = toPixels(x);
        coinPositions[coinCount][1] = toPixels(y);
        coinCount++;
    }

    /**
     * Fills the first free slot of five with the negated amount, so drawDamagePopups shows it with
     * a minus sign. When all five slots are busy, the popup is dropped.
     */
    private static void addDamagePopup(int x, int y, int n) {
        for (int i = 0; i < 5; i++) {
            if (damagePopups[i][0] == 0) {
                damagePopups[i][1] = x;
                damagePopups[i][2] = y;
                damagePopups[i][0] = -n;
                return;
            }
        }
    }

    /**
     * Switches to full screen, makes this canvas current on the display of the launcher's MIDlet
     * and starts the thread that executes run(). A Java Thread can be started only once, so this
     * must be called once.
     */
    public final void startGame() {
        setFullScreenMode(true);
        Display.getDisplay(Launcher.midlet).setCurrent(this);
        loopThread.start();
    }

    /**
     * Tells whether cell (x, y) stops an object walking in its direction o[6]. Rows at or below
     * the map bottom count as blocked, as does a column off the left edge when walking left or off
     * the right edge when walking right.
     */
    private static boolean isBlocked(int x, int y, int[] o) {
        if (y >= mapHeight) {
            return true;
        }
        short tile;
        if (o[6] == 1) {
            if (x < 0) {
                return true;
            }
            tile = tileMap[y][x];
        } else {
            if (x >= mapWidth) {
                return true;
            }
            tile = tileMap[y][x];
        }
        // Tile type 3 blocks every object.
        if (tileTypes[tile] == 3) {
            return true;
        }
        // Objects of type 2 and above are also stopped by a cell with zero surface height that is
        // not a slope. Enemies therefore turn back where their row has no surface, while the
        // players pass.
        if (o[0] >= 2 && tileHeightRaw[tile] == 0 && tileTypes[tile] != slopeType) {
            return true;
        }
        return false;
    }

    // Switches control between the two players.
    private static void switchPlayer() {
        if (objects[activePlayer][5] == 11) {
            return;
        }
        // A 300 ms debounce keeps a held key from switching back and forth every frame. The old
        // player drops to idle, and the camera jumps straight to the new player instead of
        // scrolling.
        if (System.currentTimeMillis() - lastToggleTime < 300L) {
            return;
        }
        lastToggleTime = System.currentTimeMillis();
        objects[activePlayer][5] = 0;
        objects[activePlayer][13] = 0;
        activePlayer = activePlayer == 0 ? 1 : 0;
        scrollToTarget(true);
    }

    /**
     * Toggles switch record switchRecord, copies the new value into target record switchRecord and
     * writes it as the [5] state of both linked objects. handleCollision only lets a type 23, 25
     * or 26 object act while its state is 0. The value is also printed to standard output.
     */
    private static void switchAction(int switchRecord) {
        System.out.println(switchRecord);
        // A 200 ms debounce keeps a held fire key from toggling every frame.
        if (System.currentTimeMillis() - lastSwitchTime < 200L) {
            return;
        }
        lastSwitchTime = System.currentTimeMillis();
        switchRecords[switchRecord][1] = switchRecords[switchRecord][1] == 0 ? 1 : 0;
        targetRecords[switchRecord][1] = switchRecords[switchRecord][1];
        objects[switchRecords[switchRecord][0]][5] = switchRecords[switchRecord][1];
        objects[targetRecords[switchRecord][0]][5] = targetRecords[switchRecord][1];
    }

    private static void checkStage() {
        // Winning needs both exit flags from this frame and both counters at zero. The result
        // becomes 2 instead of 1 when the current level is the last one found by loadLevelHeaders.
        if (exitFlags[0] && exitFlags[1] && remainingCoins == 0 && remainingEnemies == 0) {
            stageResult = 1;
            if (currentLevel == lastLevel) {
                stageResult = 2;
            }
            stageDone = true;
        }
        // Both flags are cleared every frame, so leaving an exit withdraws that player's claim.
        exitFlags[1] = false;
        exitFlags[0] = false;
        // A player whose tile row is below the map loses the level, and this overrides a win set
        // in the same frame.
        if (objects[0][2] > mapHeight || objects[1][2] > mapHeight) {
            stageResult = 3;
        }
    }

    // Checks the bounding boxes of the actors against all other objects.
    private static void checkCollisions() {
        // Links in [18] are cleared first, so only the landings found in this frame keep an object
        // attached to a platform or block.
        for (int i = 0; i < objectCount; i++) {
            objects[i][18] = 0;
        }
        // Only pairs containing at least one actor are tested; item against item never collides.
        // The lower slot is passed first, so handleCollision always sees the actor as a.
        for (int i = 0; i < spawnCount; i++) {
            for (int j = i + 1; j < objectCount; j++) {
                if (objectBounds[i][0] <= objectBounds[j][2] && objectBounds[i][2] >= objectBounds[j][0]
                        && objectBounds[i][1] <= objectBounds[j][3] && objectBounds[i][3] >= objectBounds[j][1]) {
                    handleCollision(i, j);
                }
            }
        }
    }

    /**
     * Routes an overlapping pair by kind. A player against an item runs two passes (the first for
     * solidity and pickups, the second for extra effects). Any other actor against an obstacle
     * item reverses direction. A player against an enemy goes to handleContact. Pairs involving a
     * dying object are ignored.
     */
    private static void handleCollision(int a, int b) {
        if (objects[a][5] != 11 && objects[b][5] != 11) {
            if (a < spawnCount && b >= spawnCount) {
                if (a < 2) {
                    switch (objects[b][0]) {
                        case 9:
                        case 27:
                            handlePlatformCollision(a, b);
                            break;
                        case 10:
                            // The pushable block reacts only while the player's centre x lies
                            // within the block's horizontal span.
                            if (objectBounds[b][2] - objects[a][3] >= 0 && objects[a][3] - objectBounds[b][0] >= 0) {
                                handlePushBlock(a, b);
                            }
                            break;
                        case 13:
                        case 28:
                        case 29:
                        case 43:
                        case 48:
                        case 49:
                            handleCoinTouch(a, b);
                            break;
                        case 14:
                            // This item type restores 50 hp (capped at 100 by addHp) and is
                            // removed.
                            addHp(a, 50);
                            objects[b][0] = -1;
                            break;
                        case 17:
                            handleTimedPlatform(a, b);
                            break;
                        case 18:
                            // An unlocked door switches to state 1 and lets the player through. A
                            // locked door is solid like a block.
                            if (doorUnlocked[objects[b][19]]) {
                                objects[b][5] = 1;
                                break;
                            }
                            handlePlatformCollision(a, b);
                            break;
                        case 19:
                            doorUnlocked[objects[b][19]] = true;
                            objects[b][0] = -1;
                            break;
                        case 23:
                        case 25:
                        case 26:
                            // Triggers act only while their state is 0, which the paired switch
                            // toggles through switchAction.
                            if (objects[b][5] == 0) {
                                handleTrigger(a, b, objects[b][0]);
                            }
                            break;
                        case 24: {
                            if (objects[a][0] != 0) {
                                return;
                            }
                            // Only player type 0 can use switches. The matching record index is
                            // stored for the next input step; if no record matches, pendingSwitch
                            // stays at its previous value.
                            int length = switchRecords.length;
                            for (int i = 0; i < length; i++) {
                                if (switchRecords[i][0] == b) {
                                    pendingSwitch = i;
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Second pass: effects that depend on which player touched the item,
                    // independent of the solidity handled above.
                    switch (objects[b][0]) {
                        case 9:
                            if (objects[a][0] == 1) {
                                // Player type 1 damages a type 9 block with a finished attack.
                                // damageTarget then removes the block, because its type is not one
                                // that plays a dying animation.
                                dealAttackDamage(a, b);
                                break;
                            }
                            return;
                        case 10:
                            if (objects[a][0] == 0 && objects[a][5] == 1 && objects[a][18] == 0) {
                                // Player 0 walking into a pushable block while not standing on
                                // anything switches to state 9. setStanding keeps that state
                                // during walking.
                                objects[a][5] = 9;
                                break;
                            }
                            return;
                        case 11:
                            if (objects[a][0] == 0) {
                                shotCount++;
                                objects[b][0] = -1;
                            }
                            return;
                        case 16:
                        case 54:
                        case 55:
                        case 56:
                            // Exit items set the flag of player slot a, which is 0 or 1 here.
                            exitFlags[a] = true;
                            break;
                        case 17:
                            // timedPlatformLanded was set by handleTimedPlatform for a real landing and is
                            // consumed here, so the timer runs once per landing frame. Example:
                            // 4000 ms less 3 frames of 93 gives 3721; 3721 % 1000 is 721, which is
                            // at least 500, so the draw offset o[15] becomes 5. The offset
                            // alternates every half second, and state 1 is set when no time is
                            // left.
                            if (objects[a][0] < 2 && timedPlatformLanded) {
                                timedPlatformLanded = false;
                                timers[objects[b][19]] -= frameDelta;
                                long left;
                                if ((left = timers[objects[b][19]]) % 1000L >= 500L) {
                                    objects[b][15] = 5;
                                } else {
                                    objects[b][15] = 0;
                                }
                                if (left <= 0L) {
                                    objects[b][5] = 1;
                                }
                                break;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    // Enemies bounce off blocks, doors, type 25 triggers and type 27 objects by
                    // reversing direction.
                    switch (objects[b][0]) {
                        case 9:
                        case 18:
                        case 25:
                        case 27:
                            objects[a][6] = objects[a][6] == 1 ? 0 : 1;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            // Contact between a player and an enemy (a slot from 2 up to spawnCount) exchanges
            // attacks through handleContact.
            if (a < 2 && b >= 2 && b < spawnCount) {
                handleContact(a, b);
            }
        }
    }

    // Checks flying missiles against the actors.
    private static void checkMissileHits() {
        if (missileCount != 0) {
            for (int i = 0; i < missiles.length; i++) {
                if (missiles[i][0] != 0) {
                    int[] p = missiles[i];
                    // The missile box is centred on [1] and [2]. The object box uses centre x and
                    // bottom y, matching how objectBounds is built. Only types 0 to 8 and type 27
                    // can be hit.
                    int left = p[1] - (p[5] >> 1);
                    int right = p[1] + (p[5] >> 1);
                    int top = p[2] - (p[6] >> 1);
                    int bottom = p[2] + (p[6] >> 1);
                    for (int j = 0; j < objectCount && p[0] != 0; j++) {
                        int[] o;
                        if ((objects[j][0] >= 0 && objects[j][0] <= 8 || objects[j][0] == 27) && (o = objects[j])[5] != 11) {
                            int oLeft = o[3] - (o[7] >> 1);
                            int oRight = o[3] + (o[7] >> 1);
                            int oTop = o[4] - o[8];
                            int oBottom = o[4];
                            if (right >= oLeft && oRight >= left && bottom >= oTop && oBottom >= top) {
                                handleMissileHit(i, j);
                            }
                        }
                    }
                }
            }
        }
    }

    private static int imageFallback(int type) {
        switch (type) {
            case 2:
                if (spriteImages[2] == null) {
                    return 4;
                }
                break;
            case 3:
                if (spriteImages[9] == null) {
                    return 4;
                }
                break;
            case 6:
                if (spriteImages[22] == null) {
                    return 4;
                }
                break;
            case 7:
                if (spriteImages[23] == null) {
                    return 4;
                }
                break;
            case 8:
                if (spriteImages[24] == null) {
                    return 4;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    // Plays the dying animation of the actors and removes them afterwards.
    private static void updateDying() {
        for (int i = actorCount - 1; i >= 0; i--) {
            if (objects[i][0] != -1 && objects[i][5] == 11) {
                // o[17] counts dying frames. After 10 frames, types 2, 6 and 7 hold frame 1; type
                // 6 moves to frame 2 after 15; after 20 the object is removed, or, for a player
                // slot, the level is lost.
                objects[i][17]++;
                if (objects[i][17] > 10) {
                    switch (objects[i][0]) {
                        case 2:
                        case 6:
                        case 7:
                            objects[i][13] = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (objects[i][17] > 15) {
                    switch (objects[i][0]) {
                        case 6:
                            objects[i][13] = 2;
                            break;
                        default:
                            break;
                    }
                }
                if (objects[i][17] > 20) {
                    if (objects[i][0] != 0 && objects[i][0] != 1) {
                        objects[i][0] = -1;
                    } else {
                        stageResult = 3;
                        stageDone = true;
                    }
                }
            }
        }
    }

    /**
     * Loads effect sheet "a" plus the world number ((level-1)/4, so levels 1 to 4 give 0) together
     * with a mirrored copy; transform 2 is the MIDP 2.0 mirror transform. One effect is created
     * per 200 map cells; for example, a 100x20 map gets 10. A failed load leaves effectImages[0]
     * null, and drawEffects and updateEffects then do nothing.
     */
    private void loadEffects(int level) {
        effectSprites = null;
        int set = (level - 1) / 4;
        try {
            effectImages = new Image[2];
            effectImages[0] = MenuScreen.loadImage("a" + set);
            effectImages[1] = Image.createImage(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(), 2);
        } catch (Exception e) {
        }
        if (effectImages[0] != null) {
            effectSprites = new int[mapWidth * mapHeight / 200][10];
            placeEffects();
            effectWidth = effectImages[0].getWidth();
            effectHeight = effectImages[0].getHeight();
        }
    }

    /**
     * Loads the coin strip only for levels 1 to 4. Other levels keep whatever coinImage held, and
     * drawCoins draws nothing while it is null.
     */
    private static void loadCoinImage(int level) {
        try {
            if (level <= 4) {
                coinImage = MenuScreen.loadImage("v");
            }
        } catch (Exception e) {
        }
    }

    // Loads the tile sheets needed by the current world.
    private static void loadTileImages() {
        tileImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            MenuScreen.advanceProgress(1);
            // Each world loads only the tile sheets its tiles use. The progress bar still advances
            // once per index, so the loading bar has the same length in every world.
            switch (worldOf(currentLevel)) {
                case 0:
                    if (i != 0 && i != 1 && i != 4) {
                        continue;
                    }
                    break;
                case 1:
                    if (i != 2 && i != 4) {
                        continue;
                    }
                    break;
                case 2:
                    if (i != 3) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            if (tileImages[i] == null) {
                try {
                    tileImages[i] = MenuScreen.loadImage("m" + i);
                } catch (Exception e) {
                }
            }
        }
    }

    // Loads the sprite sheets of the current world with their mirrored copies.
    private static void loadSpriteImages(boolean loading) {
        int i = 0;
        spriteImages = null;
        if (loading) {
            titleImage = null;
            // The array is twice spriteSheetCount long: index i holds sheet "u" plus i, and index
            // i+spriteSheetCount holds its mirror. drawSprite relies on this layout. Calling the
            // method with loading false only drops the sheets.
            spriteImages = new Image[spriteSheetCount * 2];
            for (; i < spriteSheetCount; i++) {
                MenuScreen.advanceProgress(1);
                // Sheets that a world never shows are skipped and stay null. createObjects and
                // imageFallback test those nulls to replace or remove the objects that would need
                // them.
                switch (worldOf(currentLevel)) {
                    case 0:
                        switch (i) {
                            case 13:
                            case 14:
                            case 16:
                            case 18:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 32:
                            case 33:
                                continue;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (i) {
                            case 4:
                            case 6:
                            case 7:
                            case 14:
                            case 15:
                            case 17:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                                continue;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (i) {
                            case 4:
                            case 6:
                            case 7:
                            case 10:
                            case 13:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 22:
                            case 31:
                            case 32:
                            case 33:
                                continue;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                try {
                    spriteImages[i] = MenuScreen.loadImage("u" + i);
                    spriteImages[i + spriteSheetCount] = Image.createImage(spriteImages[i], 0, 0, spriteImages[i].getWidth(), spriteImages[i].getHeight(), 2);
                } catch (Exception e) {
                }
            }
        }
    }

    // Creates the level objects from the level data.
    private static void createObjects() {
        shotCount = 0;
        targetRecords = null;
        switchRecords = null;
        activePlayer = 0;
        itemCount = 0;
        actorCount = 0;
        int n = 3;
        int timerIndex = 0;
        int doorIndex = 0;
        int wallIndex = 0;
        int keyIndex = 0;
        int platformIndex = 0;
        // Object records start at row 3 and end at the first all-zero triplet. Types below 9 are
        // counted as actors and types below 57 as items; objectCount later covers every record.
        for (; levelData[0][n] != 0 || levelData[1][n] != 0 || levelData[2][n] != 0; n++) {
            if ((levelData[2][n] & 0xff) < 9 && (levelData[2][n] & 0xff) >= 0) {
                actorCount++;
            } else if ((levelData[2][n] & 0xff) < 57 && (levelData[2][n] & 0xff) >= 0) {
                itemCount++;
            }
        }
        spawnCount = actorCount;
        int count = n - 3;
        int actorSlot = 0;
        int itemSlot = actorCount;
        // The tables have a fixed capacity of 300 rows. Only the first count rows are allocated.
        objects = new int[300][];
        objectBounds = new int[300][];
        for (int i = 0; i < count; i++) {
            objects[i] = new int[23];
            objectBounds[i] = new int[boundsSize];
        }
        // Actors fill slots from 0 in record order and items fill slots from actorCount. The first
        // two actor records must therefore be the two players.
        for (int i = 0; i < count; i++) {
            int slot;
            if ((levelData[2][i + 3] & 0xff) < 9 && (levelData[2][i + 3] & 0xff) >= 0) {
                slot = actorSlot;
                actorSlot++;
            } else {
                slot = itemSlot;
                itemSlot++;
            }
            int[] o = objects[slot];
            int[] b = objectBounds[slot];
            if ((levelData[2][i + 3] & 0xff) >= 0) {
                o[0] = levelData[2][i + 3] & 0xff;
            } else {
                o[0] = levelData[2][i + 3];
            }
            o[1] = MenuScreen.toUnsigned(levelData[0][i + 3]);
            o[2] = MenuScreen.toUnsigned(levelData[1][i + 3]);
            // Some types are anchored one cell lower or one cell lower-right in the data, so their
            // cell is shifted before the pixel position is derived.
            switch (o[0]) {
                case 18:
                case 20:
                    o[2]++;
                    break;
                case 23:
                case 26:
                    o[1]++;
                    o[2]++;
                    break;
                default:
                    break;
            }
            // Centre of the cell in pixels: tile 5 gives 5*24+12 = 132. The per-type switch below
            // then offsets the anchor for sprites that are not centred in their cell.
            o[3] = o[1] * 24 + 12;
            o[4] = o[2] * 24 + 12;
            switch (o[0]) {
                case 17:
                    o[4] += 12;
                    break;
                case 23:
                case 26:
                    o[3] -= 12;
                    o[4] -= 12;
                    break;
                case 25:
                    o[3] += 12;
                    o[4] += 23;
                    break;
                case 34:
                    o[3] -= 6;
                    o[4] += 12;
                    break;
                case 35:
                    o[3] -= 11;
                    o[4] += 12;
                    break;
                case 36: {
                    o[3] += 12;
                    o[4] += 12;
                    // Type 36 objects whose starting cell is listed for this level in
                    // flippedPositions start facing direction 1.
                    if (flippedPositions.length >= currentLevel && flippedPositions[currentLevel - 1] != null) {
                        int[] levelPositions = flippedPositions[currentLevel - 1];
                        for (int k = 0; k < levelPositions.length; k += 2) {
                            if (o[1] == levelPositions[k] && o[2] == levelPositions[k + 1]) {
                                o[6] = 1;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 37:
                case 38:
                    o[4] += 4;
                    break;
                default:
                    break;
            }
            // Enemy types 2 to 8 start in walking state 1 so they patrol from the first frame.
            if (o[0] >= 2 && o[0] < 9) {
                o[5] = 1;
            }
            int type = o[0];
            // Size, walk speed, climb speed, hp and damage come from the per-type objectParams row
            // loaded by loadLevelTables.
            o[7] = objectParams[type][0];
            o[8] = objectParams[type][1];
            o[9] = objectParams[type][2];
            o[10] = objectParams[type][3];
            o[11] = objectParams[type][4];
            o[12] = objectParams[type][5];
            o[16] = o[1];
            // Box from centre x and bottom y. Example: x 132, y 132, width 20, height 30 gives
            // left 122, right 142, top 102, bottom 132 and middle 117.
            b[0] = o[3] - (o[7] >> 1);
            b[2] = o[3] + (o[7] >> 1);
            b[4] = o[3];
            b[1] = o[4] - o[8];
            b[3] = o[4];
            b[5] = o[4] - (o[8] >> 1);
            // Each type 26 object takes the next path of movingPlatforms in load order.
            if (o[0] == 26) {
                o[17] = platformIndex++;
            }
            if (o[0] == 23 || o[0] == 25) {
                addTargetRecord(slot);
            }
            if (o[0] == 24) {
                addSwitchRecord(slot);
            }
            // Doors, keys, type 25 triggers and type 17 objects each get a running index in o[19].
            // Door i is opened by key i, and type 17 object i owns timers[i].
            if (o[0] == 18) {
                o[19] = doorIndex;
                doorIndex++;
            }
            if (o[0] == 19) {
                o[19] = keyIndex;
                keyIndex++;
            }
            if (o[0] == 25) {
                o[19] = wallIndex;
                wallIndex++;
            }
            if (o[0] == 17) {
                o[19] = timerIndex;
                timerIndex++;
            }
            // Totals are counted from the raw types before the fallback replacements below, so
            // removing an object here does not lower the target.
            switch (o[0]) {
                case 13:
                case 28:
                case 29:
                    totalCoins++;
                    break;
                case 43:
                case 48:
                case 49:
                    totalEnemies++;
                    break;
                default:
                    break;
            }
            int fallback;
            if ((fallback = imageFallback(o[0])) != -1) {
                o[0] = fallback;
            }
            if (o[0] == 27 && spriteImages[15] == null) {
                o[0] = -1;
            }
            if ((o[0] == 11 || o[0] == 9) && spriteImages[4] == null) {
                o[0] = -1;
            }
            if (o[0] == 18 && spriteImages[13] == null) {
                o[0] = -1;
            }
            if (o[0] == 19 && spriteImages[32] == null) {
                o[0] = -1;
            }
            if ((o[0] == 5 || o[0] == 12) && spriteImages[7] == null) {
                o[0] = -1;
            }
        }
        // Every type 17 object starts with 4000 ms of standing time.
        timers = new long[timerIndex];
        for (int i = 0; i < timerIndex; i++) {
            timers[i] = 4000L;
        }
        remainingCoins = totalCoins;
        remainingEnemies = totalEnemies;
        doorUnlocked = new boolean[doorIndex];
        objectCount = count;
        // Horizontal reach for attackActivePlayer: 240 - 48 - 15 = 177 pixels on the fixed
        // 240-pixel screen. The vertical reach is the active player's height.
        horizontalLimit = screenWidth - cameraMarginX - (screenWidth >> 4);
        verticalLimit = objects[activePlayer][8];
        missiles = new int[20][11];
    }

    private static void loadLevel(int level) {
        remainingCoins = 0;
        totalCoins = 0;
        remainingEnemies = 0;
        totalEnemies = 0;
        // Levels 9 and above take their moving-platform paths from levelPlatforms, starting at
        // index 0 for level 9.
        if (level >= 9) {
            movingPlatforms = levelPlatforms[level - 1 - 8];
        }
        explosionActive = false;
        lastScrollY = -1;
        lastScrollX = -1;
        stageResult = 0;
        stepCount = 0;
        overlayBarHeight = 0;
        // The header table gives the number of object rows and tile rows, and the level file is
        // read as totalRows triplets.
        int offset = levelHeaderTable[level - 1][0];
        objectRows = levelHeaderTable[level - 1][1];
        tileRows = levelHeaderTable[level - 1][2];
        totalRows = 4 + objectRows + tileRows;
        byte[] raw = MenuScreen.readResource("l" + (level - 1), offset, totalRows * 3);
        levelData = new byte[3][totalRows];
        int k = 0;
        // Each triplet is split over three parallel rows: row 0 holds x values, row 1 y values and
        // row 2 types or block numbers. Triplet 0 holds the map width and height.
        for (int i = 0; i < totalRows; i++) {
            for (int j = 0; j < 3; j++) {
                levelData[j][i] = 0;
                levelData[j][i] += MenuScreen.toUnsigned(raw[k]);
                k++;
            }
        }
        mapWidth = levelData[0][0] & 0xff;
        mapPixelWidth = mapWidth * 24;
        mapHeight = levelData[1][0] & 0xff;
        mapPixelHeight = mapHeight * 24;
        // Tiles must be stamped before the objects are built, and the camera is placed exactly on
        // the player before the raw data is released.
        loadTiles();
        MenuScreen.advanceProgress(1);
        createObjects();
        MenuScreen.advanceProgress(1);
        scrollToTarget(true);
        levelData = null;
    }

    // Stamps the 6x5 tile blocks of the level into the tile map.
    private static void loadTiles() {
        try {
            tileMap = new short[mapHeight][mapWidth];
            // Tile placements start after the four fixed rows and the header rows. Each gives a
            // top-left cell and a 1-based block number.
            for (int i = 4 + objectRows; i < totalRows; i++) {
                int x0 = MenuScreen.toUnsigned(levelData[0][i]);
                int y0 = MenuScreen.toUnsigned(levelData[1][i]);
                int block = MenuScreen.toUnsigned(levelData[2][i]);
                int row = 0;
                int k = 0;
                while (row < 5) {
                    if (y0 + row < mapHeight && y0 + row >= 0) {
                        for (int col = 0; col < 6; col++) {
                            // Zero cells are skipped so that earlier placements show through.
                            // Cells that fall outside the map are clipped.
                            if (x0 + col < mapWidth && x0 + col >= 0 && tileBuffer[block - 1][k + col] != 0) {
                                // Block 122 is not drawn into the map; its cells become coin
                                // positions for drawCoins.
                                if (block == 122) {
                                    addCoinPosition(x0 + col, y0 + row);
                                } else {
                                    tileMap[y0 + row][x0 + col] = tileBuffer[block - 1][k + col];
                                }
                            }
                        }
                    }
                    row++;
                    k += 6;
                }
            }
        } catch (Exception e) {
        }
        tileBuffer = null;
    }

    private static void loadTileBlocks() {
        int pos = 0;
        byte[] data = MenuScreen.readResource("gr", 0, -1);
        // Each block is 60 bytes holding 30 big-endian 16-bit tile numbers.
        int count = data.length / 60;
        tileBuffer = new short[count][30];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 30; j++) {
                tileBuffer[i][j] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
                pos += 2;
            }
        }
        // Without tile sheet 1, some blocks are overwritten with copies of other blocks, so the
        // map avoids tiles from the missing sheet.
        if (tileImages[1] == null) {
            System.arraycopy(tileBuffer[16], 0, tileBuffer[8], 0, 30);
            System.arraycopy(tileBuffer[17], 0, tileBuffer[9], 0, 30);
            System.arraycopy(tileBuffer[18], 0, tileBuffer[10], 0, 30);
            System.arraycopy(tileBuffer[29], 0, tileBuffer[27], 0, 30);
            System.arraycopy(tileBuffer[30], 0, tileBuffer[28], 0, 30);
            System.arraycopy(tileBuffer[33], 0, tileBuffer[36], 0, 30);
            System.arraycopy(tileBuffer[33], 0, tileBuffer[37], 0, 30);
            System.arraycopy(tileBuffer[35], 0, tileBuffer[38], 0, 30);
            System.arraycopy(tileBuffer[40], 0, tileBuffer[42], 0, 30);
            System.arraycopy(tileBuffer[44], 0, tileBuffer[45], 0, 30);
        }
    }

    private static void spawnMissile(int x, int y, int n, int dir) {
        int dx;
        int dy;
        // The sprite and the launch offset depend on the shooter: type 4, player type 1 in state
        // 13, player type 1 otherwise, and everyone else.
        if (objects[n][0] == 4) {
            spriteIndex = 223;
            dx = 35;
            dy = 37;
        } else if (objects[n][0] == 1) {
            if (objects[n][5] == 13) {
                spriteIndex = 293;
                dx = 31;
                dy = 14;
            } else {
                spriteIndex = 223;
                dx = 31;
                dy = 45;
            }
        } else {
            spriteIndex = 130;
            dx = 31;
            dy = 14;
        }
        byte width = spriteWidths[spriteIndex];
        short height = spriteHeights[spriteIndex];
        // Takes the first free of the 20 slots. When all are busy, the shot is silently lost.
        for (int i = 0; i < missiles.length; i++) {
            if (missiles[i][0] == 0) {
                int[] p = missiles[i];
                p[0] = spriteIndex;
                // The missile starts ahead of the shooter in its facing direction and flies at 10
                // pixels per frame. Example: shooter x 200 facing right, offset 31, width 12, so
                // the missile centre is at 200 + 31 + 6 = 237.
                p[1] = dir == 1 ? x - dx - (width >> 1) : x + dx + (width >> 1);
                p[2] = y - dy + (height >> 1);
                p[3] = dir == 1 ? -10 : 10;
                p[4] = 0;
                p[5] = width;
                p[6] = height;
                p[7] = 0;
                // A state 13 shot cycles three frames (drawMissiles wraps [7] at [8]); other
                // shots show one frame.
                if (objects[n][5] == 13) {
                    p[8] = 3;
                } else {
                    p[8] = 1;
                }
                p[9] = n;
                p[10] = objects[n][12];
                missileCount++;
                return;
            }
        }
    }

    /**
     * Subtracts amount with a random -1 to +1 added and returns true when this hit killed the
     * target. It also returns true for a target that was already dying or removed. Example: hp 30,
     * amount 10 and a roll of +1 give 19 hp, and with hpBarWidth 108 the bar becomes 19*108/100 =
     * 20.
     */
    private static boolean damageTarget(int n, int amount) {
        boolean killed = false;
        if (objects[n][5] != 11 && objects[n][0] != -1) {
            if (invulnerable && (n == 0 || n == 1)) {
                return false;
            }
            int damage = amount + randomRange(-1, 1);
            objects[n][11] -= damage;
            objects[n][13] = 0;
            if (objects[n][11] <= 0) {
                objects[n][11] = 0;
                // Types with a dying animation enter state 11, where updateDying finishes them.
                // Other types vanish at once.
                switch (objects[n][0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                        objects[n][5] = 11;
                        break;
                    default:
                        objects[n][0] = -1;
                        break;
                }
                killed = true;
            }
            if (n == 0 || n == 1) {
                addDamagePopup(objects[n][3], objects[n][4] - objects[n][8], damage);
                hpBarValues[n] = objects[n][11] * hpBarWidth / 100;
            }
            return killed;
        }
        return true;
    }

    /**
     * Sleeps for whatever part of sleepTime has not already passed. Example: 1500 ms wanted and
     * 400 ms already spent gives a 1100 ms sleep; nothing happens when loadTime is at least
     * sleepTime.
     */
    private static void sleepRemaining(long sleepTime, long loadTime) {
        if (loadTime < sleepTime) {
            try {
                Thread.sleep(sleepTime - loadTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops the references to per-level tables and images when leaving to the main menu or
     * exiting. startLevel reloads all of them.
     */
    private static void releaseResources() {
        hudImage = null;
        tileImages = null;
        backgroundSprite = null;
        animFramesData = null;
        tileMap = null;
        tileDrawY = null;
        tileDrawX = null;
        tileHeightRaw = null;
        tileSlope = null;
        tileImageIndex = null;
        tileTypes = null;
        tileWidths = null;
        tileHeights = null;
        tileOffsetY = null;
        tileOffsetX = null;
        animTable = null;
        objectParams = null;
        tileBuffer = null;
        missiles = null;
        spriteHeights = null;
        spriteOffsetY = null;
        spriteOffsetX = null;
        spriteFrameBase = null;
        spriteWidths = null;
        objects = null;
    }

    private static void drawEffects(Graphics g) {
        if (effectImages[0] != null) {
            for (int i = effectSprites.length - 1; i >= 0; i--) {
                int[] p;
                int x = (p = effectSprites[i])[1] - cameraX;
                int y = p[2] - cameraY;
                if (x + effectWidth >= 0 && x <= screenWidth && y + effectHeight >= 0 && y <= screenHeight) {
                    int shift = 0;
                    // Each effect image holds two frames stacked vertically. The clip shows the
                    // top half, and when [9] is 0 the image is raised by half its height to show
                    // the lower frame. Effects moving right ([3] > 0) use the mirrored copy.
                    g.setClip(x, y, effectWidth, effectHeight >> 1);
                    if (p[9] == 0) {
                        shift = effectHeight >> 1;
                    }
                    if (p[3] > 0) {
                        g.drawImage(effectImages[1], x, y - shift, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(effectImages[0], x, y - shift, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Runs garbage collection, then returns the used heap and the total heap in bytes.
     */
    public static long[] memoryUsage() {
        System.gc();
        long[] memory = new long[2];
        memory[0] = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        memory[1] = Runtime.getRuntime().totalMemory();
        return memory;
    }

    private static void drawExplosion(Graphics g) {
        if (explosionActive) {
            // Draws the explosion frame 130+explosionFrame centred horizontally on the hit point.
            // explosionFrame runs from 0 to 3 before updateExplosion ends the effect.
            drawSprite(g, 130 + explosionFrame, explosionX - (spriteWidths[130 + explosionFrame] >> 1) - cameraX, explosionY + (spriteHeights[130 + explosionFrame] >> 1) - cameraY, false);
        }
    }

    private static void drawCoins(Graphics g) {
        if (coinImage == null) {
            return;
        }
        // The coin strip holds two 24-pixel frames side by side, and the frame alternates on every
        // paint. The clip shows one frame, and frame 1 is reached by shifting the image 24 pixels
        // left.
        coinFrame++;
        if (coinFrame > 1) {
            coinFrame = 0;
        }
        for (int i = coinCount - 1; i >= 0; i--) {
            int shift = 0;
            int x = coinPositions[i][0] - cameraX;
            int y = coinPositions[i][1] - cameraY;
            if (x <= screenWidth && y <= screenHeight && x + 24 >= 0 && y + 24 >= 0) {
                if (coinFrame == 1) {
                    shift = 24;
                }
                g.setClip(x, y, 24, 24);
                g.drawImage(coinImage, x - shift, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void drawDamagePopups(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (damagePopups[i][0] != 0) {
                // The popup position is the bottom centre of the text, so it rises above the point
                // stored by addDamagePopup.
                MenuScreen.drawText(g, Integer.toString(damagePopups[i][0]), damagePopups[i][1] - cameraX,
                        damagePopups[i][2] - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private static void updateAllMovers() {
        // Both players fall every frame, not only the one under control.
        for (int player = 0; player < 2; player++) {
            updateMover(player);
        }
    }

    // Lets a player fall until it stands on ground.
    private static void updateMover(int n) {
        // Climbing and dying players do not fall. A player linked to a platform (o[18]) or in the
        // middle of a jump (o[15]) does not fall either.
        if (objects[n][5] != 11 && objects[n][5] != 8) {
            if (objects[n][18] == 0 && objects[n][15] == 0) {
                int[] o = objects[n];
                int step;
                // step is the distance to the ground, and zero means standing.
                if ((step = probeTile(o[3], o[4], o[1], o[2], false)) != 0) {
                    int dy;
                    // On a type 2 tile the player drops the whole distance at once, with no
                    // acceleration.
                    if (isOnSlope(n)) {
                        dy = step;
                        o[14] = 0;
                    } else {
                        // Falls accelerate along MOVE_STEPS: step 1 gives 44*36>>8 = 6 pixels,
                        // step 2 gives 12 and step 3 gives 18, capped at step 9 with 36 pixels per
                        // frame.
                        o[14]++;
                        o[14] = o[14] >= MOVE_STEPS.length ? MOVE_STEPS.length - 1 : o[14];
                        dy = MOVE_STEPS[o[14]] * fallSpeed >> 8;
                        // The ride flag set by a type 26 trigger suppresses the falling frame and
                        // state for one frame, so riding a platform does not look like falling.
                        if (objects[n][22] != 1) {
                            o[13] = 1;
                        }
                        // When this frame's fall would pass the ground, the player is placed
                        // exactly on it, and both the fall step and the state reset.
                        if (dy >= step) {
                            dy = step;
                            o[14] = 0;
                            o[5] = 0;
                        } else if (objects[n][22] == 1) {
                            objects[n][22] = 0;
                        } else {
                            o[5] = 5;
                        }
                    }
                    o[4] += dy;
                    moveObject(n, 0, dy);
                    if (n == activePlayer) {
                        scrollToTarget(false);
                    }
                }
                // The fall step is cleared whenever the player stands, so the next fall starts
                // slowly again.
                if (step == 0 && o[14] != 0) {
                    o[14] = 0;
                }
            }
        }
    }

    /**
     * Leaves the clip set to the rectangle, so callers that draw elsewhere afterwards must set
     * their own clip.
     */
    public static void drawFilledRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
    }

    private static void loadSettings(byte st) {
        switch (st) {
            case 0:
                // When no "OPT" record exists, defaults are set and written at once, so later
                // loads find one.
                if (!MenuScreen.loadRecord("OPT", 7)) {
                    flagOption2 = true;
                    vibrationEnabled = true;
                    unlockedLevel = 1;
                    currentLevel = 1;
                    saveSettings((byte) 0);
                    return;
                }
                // Fields are read in the reverse of the order in which saveSettings appends them,
                // so the two methods must be changed together.
                currentLevel = MenuScreen.readShort(1);
                unlockedLevel = MenuScreen.readShort(1);
                vibrationEnabled = MenuScreen.readBoolean();
                flagOption2 = MenuScreen.readBoolean();
                backgroundType = MenuScreen.readByte((byte) 1);
                MenuScreen.clearBuffer();
                break;
            case 1:
                // The "CONT" record holds only the level to continue from.
                MenuScreen.loadRecord("CONT", 2);
                currentLevel = MenuScreen.readShort(1);
                MenuScreen.clearBuffer();
                return;
            default:
                break;
        }
    }

    public static void saveSettings(byte st) {
        switch (st) {
            case 0:
                MenuScreen.allocBuffer(7);
                MenuScreen.writeBytes(MenuScreen.encodeByte(backgroundType));
                MenuScreen.writeBytes(MenuScreen.encodeBoolean(flagOption2));
                MenuScreen.writeBytes(MenuScreen.encodeBoolean(vibrationEnabled));
                // The stored unlocked level is the larger of the current and the unlocked level,
                // so playing a level through the expert list also unlocks it.
                MenuScreen.writeBytes(MenuScreen.encodeShort(currentLevel > unlockedLevel ? currentLevel : unlockedLevel));
                MenuScreen.writeBytes(MenuScreen.encodeShort(currentLevel));
                MenuScreen.saveRecord("OPT");
                MenuScreen.clearBuffer();
                break;
            case 1:
                MenuScreen.allocBuffer(2);
                MenuScreen.writeBytes(MenuScreen.encodeShort(currentLevel));
                MenuScreen.saveRecord("CONT");
                MenuScreen.clearBuffer();
                return;
            default:
                break;
        }
    }

    private void initScreen() {
        // The screen size is fixed at 240x300 instead of being read from the canvas, so uiScale
        // always becomes 5 and the smaller branches do not run.
        screenWidth = 240;
        halfScreenWidth = screenWidth >> 1;
        screenHeight = 300;
        halfScreenHeight = screenHeight >> 1;
        if (screenWidth >= 240) {
            uiScale = 5;
        } else if (screenWidth >= 176) {
            uiScale = 3;
        } else {
            uiScale = 1;
        }
        // A fifth of the screen is the camera margin used by scrollToTarget: 48 pixels
        // horizontally and 60 vertically. Two spare tiles per axis cover partly visible edge tiles
        // in drawTiles.
        cameraMarginX = screenWidth / 5;
        cameraMarginY = screenHeight / 5;
        tileCountX = screenWidth / 24 + 2;
        tileCountY = screenHeight / 24 + 2;
        MenuScreen.init(this, screenWidth, screenHeight);
        maxBackgroundType = 2;
        // Probes for background images: "f0", else "f1", else only background type 1 is offered.
        // The menus and loadBackgroundImage follow maxBackgroundType.
        try {
            MenuScreen.loadImage("f0");
        } catch (Exception e) {
            try {
                MenuScreen.loadImage("f1");
            } catch (Exception e1) {
                maxBackgroundType = 1;
            }
        }
        backgroundType = maxBackgroundType;
        loadLevelHeaders();
        loadSettings((byte) 0);
        stepSize = screenHeight / 20;
        minOverlayHeight = MenuScreen.lineHeight << 2;
        MenuScreen.rightLimit = screenWidth - (screenWidth >> 2);
        // rightLimit is three quarters of the screen width unless the fixed banner text measures
        // wider, in which case that width is used.
        if (MenuScreen.rightLimit <= MenuScreen.measureText(" УРОВЕНЬ ПРОЙДЕН! ")) {
            MenuScreen.rightLimit = MenuScreen.measureText(" УРОВЕНЬ ПРОЙДЕН! ");
        }
        MenuScreen.scrollLimit = (screenHeight >> 1) - (screenHeight >> 3);
        // Platform paths are given in tiles; convert them to pixels.
        for (int i = 0; levelPlatforms != null && i < levelPlatforms.length; i++) {
            for (int j = 0; levelPlatforms[i] != null && j < levelPlatforms[i].length; j++) {
                for (int k = 0; levelPlatforms[i][j] != null && k < 4; k++) {
                    levelPlatforms[i][j][k] *= 24;
                }
            }
        }
        // Must run once only, because the loop above scales the shared platform paths in place.
        computeJumpScales();
    }

    /**
     * Maps levels 1 to 4 to world 0 and 5 to 8 to world 1; every other number, including 0, maps
     * to world 2.
     */
    private static int worldOf(int level) {
        if (level >= 1 && level <= 4) {
            return 0;
        }
        if (level >= 5 && level <= 8) {
            return 1;
        }
        return 2;
    }

    // Distance in pixels from the given point down to the ground below it.
    private static int probeTile(int x, int y, int tx, int ty, boolean restrict) {
        int row = 0;
        int shift = 0;
        boolean found = false;
        try {
            // Scans down from the object's own cell for the first tile with a nonzero surface
            // height. It checks three rows, or, with restrict, continues until the map ends.
            do {
                if (tileHeightRaw[tileMap[ty + row][tx]] != 0) {
                    found = true;
                    break;
                }
                row++;
                shift += 24;
            } while (row != 3 || restrict);
        } catch (Exception e) {
            if (restrict) {
                return 16777215;
            }
            return 48;
        }
        if (!found) {
            // No surface within three rows also reports 48, so a long fall proceeds in chunks of
            // at most two tiles.
            return 48;
        }
        int surface;
        if (tileTypes[tileMap[ty + row][tx]] == slopeType) {
            surface = tileHeightAt(x, tx, ty + row);
        } else {
            surface = tileHeightRaw[tileMap[ty + row][tx]];
        }
        // Distance from y to the surface line. Example: y 100 (4 pixels into its row), surface
        // found one row down at height 6, gives 24 + 6 - 4 = 26.
        return shift + surface - y % 24;
    }

    // Surface height of a slope tile at the given x position.
    private static int tileHeightAt(int x, int tx, int ty) {
        short tile = tileMap[ty][tx];
        int offset = x % 24;
        int height;
        // A negative slope descends from the tile top, so the height is 24 plus offset times
        // slope. Example: slope -1 at offset 10 gives 14; slope 1 at offset 10 gives 10.
        if (tileSlope[tile] < 0) {
            // Tiles 86, 91, 163 and 164 are flat at 12 on part of their width. For 86 and 91 this
            // happens only when the tile below is not 87 or 90 respectively.
            if (tile == 86 && MenuScreen.toUnsignedLong(tileMap[ty + 1][tx]) != 87L && offset <= 12) {
                return 12;
            }
            if (tile == 163 && offset >= 12) {
                return 12;
            }
            height = 24 + offset * tileSlope[tile];
        } else {
            if (tile == 91 && MenuScreen.toUnsignedLong(tileMap[ty + 1][tx]) != 90L && offset >= 12) {
                return 12;
            }
            if (tile == 164 && offset <= 12) {
                return 12;
            }
            height = offset * tileSlope[tile];
        }
        // Tiles 87 and 90 are shifted a whole tile up, and 85 and 92 a whole tile down, so
        // two-tile slopes continue across rows.
        if (tile == 87 || tile == 90) {
            height -= 24;
        }
        if (tile == 85 || tile == 92) {
            height += 24;
        }
        return height;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    // Turns an enemy towards the active player and attacks when it is near.
    private static boolean attackActivePlayer(int[] o) {
        // o[14] serves as this enemy's attack timer in ms, since enemies never fall through
        // updateMover. It keeps counting during the attack.
        o[14] = (int) (o[14] + frameDelta);
        if (o[5] == 14) {
            return true;
        }
        int dx = o[3] - objects[activePlayer][3];
        int dy = o[4] - objects[activePlayer][4];
        int distanceX = MenuScreen.absolute(dx);
        int distanceY = MenuScreen.absolute(dy);
        // Inside the reach the enemy faces the player: direction 0 when the player is to the
        // right.
        if (distanceX < horizontalLimit && distanceY < verticalLimit) {
            o[6] = dx < 0 ? 0 : 1;
            // An attack starts only from state 0 or 1, and only after 1000 ms plus the shared
            // random attackDelay have passed. Otherwise the enemy stops, and updatePatrols resumes
            // patrol on the next frame. Each attack draws a new delay of 0 to 2000 ms for all such
            // enemies.
            if (o[5] != 1 && o[5] != 0 || o[14] < 1000L + attackDelay) {
                o[5] = 0;
            } else {
                o[14] = 0;
                attackDelay = randomRange(0, 2000);
                o[5] = 14;
                o[13] = 0;
            }
            return true;
        }
        return false;
    }

    private static void updateHoldTimer(int n) {
        if (objects[n][5] == 11) {
            return;
        }
        // Every frame without a key action adds frameDelta. After idlePeriod (2000 ms) the player
        // starts idle animation 12 and the timer restarts, so the animation repeats every two
        // seconds.
        keyHoldTimes[n] += frameDelta;
        if (keyHoldTimes[n] >= idlePeriod) {
            keyHoldTimes[n] = 0L;
            objects[n][5] = 12;
            objects[n][13] = 0;
        }
    }

    private static void resetHold(int n) {
        keyHoldTimes[n] = 0L;
    }

    private static void addHp(int n, int add) {
        // HP is capped at 100, and the bar is rescaled. Example: 70 plus 50 gives 100, and the bar
        // is full.
        objects[n][11] += add;
        if (objects[n][11] >= 100) {
            objects[n][11] = 100;
        }
        hpBarValues[n] = objects[n][11] * hpBarWidth / 100;
    }

    private static void placeEffects() {
        int length = effectSprites.length;
        for (int i = 0; i < length; i++) {
            // Effects start at random map positions. Velocity comes later, when updateEffects finds
            // [5] at or below zero.
            effectSprites[i][1] = randomRange(0, mapPixelWidth);
            effectSprites[i][2] = randomRange(0, mapPixelHeight);
        }
    }

    private void startLevel(int level) {
        fgImages = null;
        fgBottom = null;
        subtitleImage = null;
        titleImage = null;
        picImage = null;
        markerImage = null;
        // State 2 shows the loading bar during the loads below. Each advanceProgress call moves it
        // one step.
        screenState = 2;
        titleImage = null;
        MenuScreen.setupProgress(52, 0, 10, screenHeight - (screenHeight >> 3), screenWidth - 20, 10, titleImage, progressImage, null, menuText[0][6]);
        MenuScreen.advanceProgress(1);
        hudImage = MenuScreen.loadImage("int");
        if (hudImage == null) {
            hudHeight = 35;
        } else {
            hudHeight = hudImage.getHeight();
        }
        hudTop = screenHeight - hudHeight;
        tileSet = 0;
        coinPositions = null;
        coinCount = 0;
        // Order matters: createObjects inside loadLevel reads spriteImages and objectParams,
        // loadTileBlocks reads tileImages, and loadEffects needs the map size from loadLevel.
        loadTileInfo();
        loadAnimData();
        loadLevelTables();
        loadSpriteData();
        loadTileImages();
        MenuScreen.advanceProgress(1);
        loadSpriteImages(true);
        loadTileBlocks();
        loadLevel(level);
        MenuScreen.advanceProgress(1);
        loadBackgroundImage();
        // HUD offset left of sprite 240 and two digits, with a 5-pixel margin.
        hudOffset = screenWidth - spriteWidths[240] - MenuScreen.measureText("00") - 5;
        // Zero makes drawHud recompute the bar geometry on the first frame. The -1 values are then
        // replaced by a full bar.
        hpBarWidth = 0;
        MenuScreen.advanceProgress(1);
        loadEffects(level);
        MenuScreen.advanceProgress(1);
        loadCoinImage(level);
        hpBarValues = new int[2];
        hpBarValues[1] = -1;
        hpBarValues[0] = -1;
        MenuScreen.advanceProgress(1);
        progressImage = null;
        titleImage = null;
        MenuScreen.resetTitle();
        screenState = 1;
    }

    // Moves a jumping player upwards.
    private static void updateJump(int n) {
        if (objects[n][15] == 0) {
            return;
        }
        resetHold(n);
        int[] o = objects[n];
        // Counts the jump step down and rises by its share of the jump height. Example for player
        // 0: the first frame uses step 9, so 256*2963>>16 = 11 pixels, and the rises shrink to 0
        // at the top. The state stays 5 throughout.
        o[15]--;
        o[15] = o[15] <= 0 ? 0 : o[15];
        int step = -(MOVE_STEPS[o[15]] * jumpScales[n] >> 16);
        o[5] = 5;
        o[13] = 0;
        o[4] += step;
        moveObject(n, 0, step);
        if (n == activePlayer) {
            scrollToTarget(false);
        }
    }

    private static void updateJumps() {
        for (int player = 0; player < 2; player++) {
            updateJump(player);
        }
    }

    private final void handleInput() {
        inputConsumed = true;
        // The raw key goes to pendingKey before any rewriting below, so applyKey sees
        // what was actually pressed.
        pendingKey = heldKey;
        int[] o = objects[activePlayer];
        switch (stageResult) {
            case 1:
            case 2:
            case 3:
                // Once a level has ended, any key acts as the fire key, but only after
                // updateFrame has cleared stageDone at the end of the overlay animation. Earlier
                // keys are dropped.
                if (heldKey != 0 && !stageDone) {
                    heldKey = -20;
                    break;
                }
                heldKey = 0;
                return;
            default:
                break;
        }
        switch (heldKey) {
            case -22:
            case 35:
                // The pound key opens the pause dialog. It ends the frame loop, and run() then
                // enters runDialog.
                dialogOpen = true;
                running = false;
                return;
            case -21:
            case -20:
            case 53:
                // Fire first leaves pause, when paused. After a won level it loads the next one;
                // the 300 ms sleep keeps the key from also acting in the new level.
                if (paused) {
                    paused = !paused;
                    heldKey = 0;
                    return;
                }
                switch (stageResult) {
                    case 1:
                        if (lastLevel > currentLevel) {
                            currentLevel++;
                            if (currentLevel > unlockedLevel) {
                                unlockedLevel = currentLevel;
                                saveSettings((byte) 0);
                            }
                            try {
                                Thread.sleep(300L);
                            } catch (Exception e) {
                            }
                            startLevel(currentLevel);
                            saveSettings((byte) 0);
                        } else {
                            // Winning the last level turns the result into 2, and the next key
                            // returns to the main menu with replayLastLevel set.
                            stageResult = 2;
                            stageDone = true;
                        }
                        stopSound();
                        heldKey = 0;
                        return;
                    case 2:
                        stageResult = 0;
                        running = false;
                        menuOpen = true;
                        screenState = 0;
                        replayLastLevel = true;
                        heldKey = 0;
                        return;
                    case 3:
                        startLevel(currentLevel);
                        stageResult = 0;
                        heldKey = 0;
                        break;
                    default:
                        break;
                }
                return;
            case -6:
            case 56:
                if (paused) {
                    // While paused, the direction keys and the diagonal number keys pan the free
                    // camera by cameraStep.
                    moveCamera(0, cameraStep);
                    return;
                }
                break;
            case -5:
            case 54:
                if (paused) {
                    moveCamera(cameraStep, 0);
                    return;
                }
                break;
            case -2:
            case 52:
                if (paused) {
                    moveCamera(-cameraStep, 0);
                    return;
                }
                break;
            case -1:
            case 50:
                if (paused) {
                    moveCamera(0, -cameraStep);
                    return;
                }
                break;
            case 42:
                // The star key toggles pause. On resume, scrollSnap makes scrollToTarget catch up
                // at double speed.
                paused = !paused;
                if (!paused) {
                    scrollSnap = true;
                }
                heldKey = 0;
                return;
            case 48:
                return;
            case 49:
                if (paused) {
                    moveCamera(-cameraStep, -cameraStep);
                    return;
                }
                break;
            case 51:
                if (paused) {
                    moveCamera(cameraStep, -cameraStep);
                    return;
                }
                break;
            case 55:
                if (paused) {
                    moveCamera(-cameraStep, cameraStep);
                    return;
                }
                // In debug mode, keys 7 and 9 step debugFrame through 0 to 216 with wrap-around,
                // and drawSprites then shows that frame for every object.
                if (debugMode) {
                    if (debugFrame < 216) {
                        debugFrame++;
                    } else {
                        debugFrame = 0;
                    }
                }
                heldKey = 0;
                return;
            case 57:
                if (paused) {
                    moveCamera(cameraStep, cameraStep);
                    return;
                }
                if (debugMode) {
                    if (debugFrame > 0) {
                        debugFrame--;
                        break;
                    }
                    debugFrame = 216;
                }
                return;
            default:
                // Other keys stop walking and pushing, so releasing a direction leaves the player
                // idle.
                switch (o[5]) {
                    case 1:
                    case 2:
                    case 9:
                        o[5] = 0;
                        o[13] = 0;
                        return;
                    default:
                        return;
                }
        }
    }

    protected final void keyPressed(int key) {
        // On the press-any-key screen any key moves on to the prompt screen, where run() is
        // waiting.
        if (screenState == 8) {
            if (key != 0) {
                screenState = 4;
            }
            return;
        }
        // During the sound prompt, one group of keys turns sound off and another turns it on. The
        // key is then swallowed so it does not reach the menu.
        if (soundPrompt && key != 0) {
            switch (key) {
                case -22:
                case -5:
                case 54:
                    soundEnabled = false;
                    soundPrompt = false;
                    key = 0;
                    break;
                case -21:
                case -20:
                case -2:
                case 52:
                    soundEnabled = true;
                    soundPrompt = false;
                    key = 0;
                    break;
                default:
                    break;
            }
        }
        // While a text page is shown, keys go straight to MenuScreen.onKey.
        if (inputLock) {
            MenuScreen.onKey(key);
            return;
        }
        if (!menuOpen && !dialogOpen) {
            // In game, the key is kept in heldKey until released, so holding a key repeats its
            // action every frame.
            heldKey = key;
            inputConsumed = false;
            return;
        }
        MenuScreen.setKey(key);
    }

    protected final void keyReleased(int key) {
        if (!menuOpen && !dialogOpen) {
            // A key released before the loop read it is kept for one frame through
            // keyReleasedFlag, so a short tap still acts once.
            if (inputConsumed) {
                heldKey = 0;
                return;
            }
            keyReleasedFlag = true;
            return;
        }
        MenuScreen.releaseKey();
    }

    public static void loadBackgroundImage() {
        backgroundSprite = null;
        // Type 0 is a flat fill in drawBackground. Type 2 loads the world's image and falls back
        // between "f0" and "f1"; world 2 uses "f2" when present.
        switch (backgroundType) {
            case 0:
                return;
            case 2:
                backgroundIndex = (currentLevel - 1) / 4;
                try {
                    backgroundSprite = MenuScreen.loadImage("f" + backgroundIndex);
                } catch (Exception e) {
                    backgroundIndex = backgroundIndex == 0 ? 1 : 0;
                    try {
                        backgroundSprite = MenuScreen.loadImage("f" + backgroundIndex);
                    } catch (Exception e1) {
                    }
                }
                // Without any image, the sizes are zeroed; drawBackground and
                // updateBackgroundScroll skip a null sprite.
                if (backgroundSprite != null) {
                    backgroundWidth = backgroundSprite.getWidth();
                    backgroundHeight = backgroundSprite.getHeight();
                    return;
                }
                backgroundHeight = 0;
                backgroundWidth = 0;
                break;
            default:
                break;
        }
    }

    private static void loadPicImage() {
        if (picImage != null) {
            return;
        }
        try {
            picImage = MenuScreen.loadImage("pic");
        } catch (Exception e) {
            picHeight = 0;
            picFrameWidth = 0;
        }
        if (picImage != null) {
            picHeight = picImage.getHeight();
            // The image holds three frames side by side, and picFrameX holds their left edges.
            picFrameWidth = picImage.getWidth() / 3;
            picFrameX[0] = 0;
            picFrameX[1] = picFrameWidth;
            picFrameX[2] = picFrameWidth << 1;
        }
    }

    private static void loadAnimData() {
        int pos = 0;
        byte[] data = MenuScreen.readResource("ua", 0, -1);
        int count = data.length / 28;
        animFramesData = new short[count][21];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 21; j++) {
                // Each 28-byte record holds seven parts of three values: x offset and y offset as
                // single signed bytes and a sprite index as a big-endian 16-bit value (14 + 14
                // bytes). drawSprites reads them in that order.
                if ((j + 1) % 3 == 0) {
                    animFramesData[i][j] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
                    pos += 2;
                } else {
                    animFramesData[i][j] = (short) data[pos++];
                }
            }
        }
    }

    private static void loadTileInfo() {
        int pos = 0;
        byte[] data = MenuScreen.readResource("ms" + tileSet, 0, -1);
        // Each tile has 10 bytes: source x and y on its sheet, width, height, draw offset x and y,
        // surface height, type, slope and sheet index (-1 for no image).
        int count = data.length / 10;
        tileOffsetX = new short[count];
        tileOffsetY = new short[count];
        tileWidths = new byte[count];
        tileHeights = new byte[count];
        tileDrawX = new byte[count];
        tileDrawY = new byte[count];
        tileHeightRaw = new byte[count];
        tileTypes = new byte[count];
        tileSlope = new byte[count];
        tileImageIndex = new byte[count];
        for (int i = 0; i < count; i++) {
            tileOffsetX[i] = (short) (data[pos++] & 0xff);
            tileOffsetY[i] = (short) (data[pos++] & 0xff);
            tileWidths[i] = data[pos++];
            tileHeights[i] = data[pos++];
            tileDrawX[i] = data[pos++];
            tileDrawY[i] = data[pos++];
            tileHeightRaw[i] = data[pos++];
            tileTypes[i] = data[pos++];
            tileSlope[i] = data[pos++];
            tileImageIndex[i] = data[pos++];
        }
    }

    private static void loadSpriteData() {
        int pos = 0;
        byte[] data = MenuScreen.readResource("us", 0, -1);
        // Each sprite has 5 bytes. Row 0 stays empty with frame base -1, so sprite numbers start
        // at 1, and drawSprite treats 0 as nothing to draw.
        int count = data.length / 5;
        spriteOffsetX = new short[count + 1];
        spriteOffsetY = new short[count + 1];
        spriteWidths = new byte[count + 1];
        spriteHeights = new short[count + 1];
        spriteFrameBase = new byte[count + 1];
        spriteFrameBase[0] = -1;
        for (int i = 1; i < count + 1; i++) {
            spriteOffsetX[i] = (short) (data[pos++] & 0xff);
            spriteOffsetY[i] = (short) (data[pos++] & 0xff);
            spriteWidths[i] = data[pos++];
            spriteHeights[i] = (short) (data[pos++] & 0xff);
            spriteFrameBase[i] = data[pos++];
        }
    }

    private static void loadLevelTables() {
        int pos = 0;
        byte[] data = MenuScreen.readResource("ad", 0, -1);
        // Per object type, 31 signed bytes: [0] is the base frame, then for action state s, [2s+1]
        // is its first frame and [2s+2] its frame count.
        int count = data.length / 31;
        animTable = new short[count][31];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 31; j++) {
                animTable[i][j] = (short) data[pos++];
            }
        }
        byte[] params = MenuScreen.readResource("ud", 0, -1);
        int paramCount = params.length / 6;
        objectParams = new short[paramCount][6];
        int k = 0;
        for (int i = 0; i < paramCount; i++) {
            for (int j = 0; j < 6; j++) {
                // Six unsigned bytes per type, copied by createObjects into o[7] to o[12].
                objectParams[i][j] = (short) (params[k++] & 0xff);
            }
        }
    }

    // Tiles to pixels (times 24).
    private static int toPixels(int value) {
        return (value << 4) + (value << 3);
    }

    private static void updateFrame() {
        switch (stageResult) {
            case 0:
                // While playing and not paused, the world advances one step.
                if (!paused) {
                    updateAll();
                }
                break;
            case 1:
            case 2:
            case 3:
                // After a level ends, the overlay grows 15 pixels a frame for 10 frames, then
                // shrinks until the remaining height is at least minOverlayHeight, and only then
                // allows input by clearing stageDone.
                stepCount++;
                if (stepCount <= 10) {
                    overlayBarHeight += stepSize;
                    break;
                }
                if (screenHeight - (overlayBarHeight << 1) < minOverlayHeight) {
                    overlayBarHeight -= stepSize;
                    break;
                }
                stageDone = false;
                break;
            default:
                break;
        }
        // Screen position of the top-left visible tile, used by drawTiles. A negative tile row
        // (small maps centred by the camera) starts drawing at row 0.
        if (tileY <= 0) {
            drawY = -cameraY;
        } else {
            drawY = toPixels(tileY) - cameraY;
        }
        drawX = toPixels(tileX) - cameraX;
        updateBackgroundScroll();
    }

    // Moves the drifting background effects.
    private static void updateEffects() {
        if (effectImages[0] == null) {
            return;
        }
        int length = effectSprites.length;
        for (int i = 0; i < length; i++) {
            int[] p;
            // When its timer runs out, an effect takes a new random velocity of -3 to 3 per axis
            // for 2 to 3 seconds. A velocity pointing further out of the map is reversed, so
            // effects drift back.
            if ((p = effectSprites[i])[5] <= 0) {
                p[5] = randomRange(2000, 3000);
                p[3] = randomRange(-3, 3);
                p[4] = randomRange(-3, 3);
                if (p[1] < 0 && p[3] < 0 || p[1] > mapPixelWidth && p[3] > 0) {
                    p[3] = -p[3];
                }
                if (p[2] < 0 && p[4] < 0 || p[2] > mapPixelHeight && p[4] > 0) {
                    p[4] = -p[4];
                }
            }
            p[5] = (int) (p[5] - frameDelta);
            p[1] += p[3];
            p[2] += p[4];
            // Every third frame the effect switches to the other half of its image.
            p[8]++;
            if (p[8] >= 3) {
                p[8] = 0;
                p[9] = p[9] == 0 ? 1 : 0;
            }
        }
    }

    private static void updateAll() {
        // Order matters. Animation ends spawn missiles, platforms move their riders, enemies
        // patrol and the key is applied, and the switch index is cleared right after it was used.
        // Then missiles, jumps and falls move, collisions and hits resolve, dying advances, and
        // finally the current positions are saved as the previous positions for the next frame's
        // landing tests.
        updateAnimations();
        updateMovingPlatforms();
        updatePatrols();
        applyKey();
        resetSwitch();
        moveMissiles();
        updateJumps();
        updateAllMovers();
        checkCollisions();
        checkMissileHits();
        updateDying();
        savePreviousPositions();
        updateDamagePopups();
        updateExplosion();
        checkStage();
        updateEffects();
        updateHoldTimer(0);
        updateHoldTimer(1);
    }

    private static void moveSprite(int n, int dir) {
        // Walks one step of o[9] in direction dir, storing the speed back with its sign. The
        // leading edge after the step must be on an open cell. Example: right edge 130, speed 4,
        // so edge 134 falls in column 5.
        int[] o;
        (o = objects[n])[6] = dir;
        int speed = MenuScreen.absolute(o[9]);
        int dx = o[9] = dir == 1 ? -speed : speed;
        int edge = (dir == 1 ? objectBounds[n][0] : objectBounds[n][2]) + dx;
        if (!isBlocked(edge / 24, o[2], o) && edge >= 0) {
            o[3] += dx;
            moveObject(n, dx, 0);
            return;
        }
        // A blocked enemy turns around. A blocked player keeps facing the wall.
        if (n != activePlayer) {
            o[6] = o[6] == 1 ? 0 : 1;
        }
    }

    private static void updateBackgroundScroll() {
        if (backgroundSprite == null) {
            return;
        }
        int step = 1;
        // The background moves 1 pixel against each camera change, or with the full camera delta
        // when background 2 is used. The offset is wrapped into 1 to backgroundWidth so
        // drawBackground can start one image to its left.
        if (lastScrollX != cameraX) {
            if (backgroundIndex == 2) {
                step = MenuScreen.absolute(cameraX - lastScrollX);
            }
            if (lastScrollX < cameraX) {
                scrollOffsetX -= step;
            } else {
                scrollOffsetX += step;
            }
            if (scrollOffsetX <= 0) {
                while (scrollOffsetX <= 0) {
                    scrollOffsetX += backgroundWidth;
                }
            } else if (scrollOffsetX > backgroundWidth) {
                while (scrollOffsetX > backgroundWidth) {
                    scrollOffsetX -= backgroundWidth;
                }
            }
            lastScrollX = cameraX;
        }
        if (lastScrollY != cameraY) {
            int offset;
            if (backgroundIndex == 2) {
                offset = scrollOffsetY - cameraY + lastScrollY;
            } else {
                // Other backgrounds scroll vertically in proportion to the camera. Example: image
                // height 400, screen 300, map 700 and cameraY 200 give -(100*200)/400 = -50.
                offset = -((backgroundHeight - screenHeight) * cameraY) / (mapPixelHeight - screenHeight);
            }
            scrollOffsetY = offset;
            lastScrollY = cameraY;
        }
    }

    private static void moveCamera(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
        // Pans the free camera and clamps it to the map. On maps lower than the screen the last
        // check centres the map vertically.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX + screenWidth > mapPixelWidth) {
            cameraX = mapPixelWidth - screenWidth;
        }
        if (cameraY + screenHeight > mapPixelHeight) {
            cameraY = mapPixelHeight - screenHeight;
        }
        if (cameraY < 0) {
            cameraY = mapPixelHeight - screenHeight >> 1;
        }
        tileX = cameraX / 24;
        tileY = cameraY / 24;
    }

    // Moves the missiles and drops those far off screen.
    private static void moveMissiles() {
        for (int i = 0; i < missiles.length; i++) {
            if (missiles[i][0] != 0) {
                missiles[i][1] += missiles[i][3];
                missiles[i][2] += missiles[i][4];
                // Missiles more than half a screen outside the view are freed.
                if (missiles[i][1] < cameraX - halfScreenWidth || missiles[i][1] > cameraX + screenWidth + halfScreenWidth
                        || missiles[i][2] < cameraY - halfScreenHeight || missiles[i][2] > cameraY + screenHeight + halfScreenHeight) {
                    missiles[i][0] = 0;
                    missileCount--;
                }
            }
        }
    }

    // Advances the animations and handles the end of each action.
    private static void updateAnimations() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i][0] != -1 && objects[i][5] != 8 && objects[i][5] != 11) {
                int[] o = objects[i];
                o[13]++;
                // Advances the frame and, at the end of the state's animation from animTable,
                // applies what that state leads to. Climbing and dying frames are driven
                // elsewhere.
                if (o[13] >= animTable[o[0]][(o[5] << 1) + 2]) {
                    o[13] = 0;
                    switch (o[5]) {
                        case 1:
                            // A type 17 object finishes its state 1 animation by disappearing.
                            if (o[0] == 17) {
                                o[0] = -1;
                            }
                            break;
                        case 5:
                        case 7:
                            o[5] = 0;
                            // Falling and attack state 7 return to idle. Player type 1 plays sound
                            // 1 at the end of either when sound is on.
                            if (o[0] == 1 && soundEnabled) {
                                playEffect(1);
                            }
                            break;
                        case 10:
                            o[5] = 0;
                            // The shot leaves at the end of the shoot animation, so a missile
                            // appears only after the full wind-up.
                            spawnMissile(o[3], o[4], i, o[6]);
                            break;
                        case 12:
                            o[5] = 0;
                            break;
                        case 13:
                        case 14:
                            // States 13 and 14 fire a missile at the end, except type 4 in state
                            // 13, which only plays sound 1.
                            if (o[0] != 4 || o[5] != 13) {
                                spawnMissile(o[3], o[4], i, o[6]);
                            }
                            if (o[5] == 14 && soundEnabled) {
                                playEffect(0);
                            }
                            if (o[5] == 13 && o[0] == 4 && soundEnabled) {
                                playEffect(1);
                            }
                            o[5] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void resetSwitch() {
        pendingSwitch = -1;
    }

    public final void paint(Graphics g) {
        try {
            // Screen states: 0 menu, 1 game, 2 loading bar, 3 logo, 4 prompt, 5 text page, 6
            // title, 7 wait screen, 8 title with blinking text. Any exception during painting is
            // printed and the frame is skipped.
            switch (screenState) {
                case 0:
                    MenuScreen.drawMenu(g);
                    break;
                case 1:
                    drawFrame(g);
                    if (showTimings) {
                        g.drawString("P: " + paintTime, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawString("M: " + renderTime, 0, 20, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    return;
                case 2:
                    MenuScreen.drawProgress(g);
                    break;
                case 3:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, halfScreenWidth, halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 4:
                    MenuScreen.drawTitleScreen(g);
                    break;
                case 5:
                    MenuScreen.drawScrollingText(g);
                    break;
                case 6:
                    if (titleImage != null) {
                        g.drawImage(titleImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (subtitleImage != null) {
                        g.drawImage(subtitleImage, screenWidth >> 1, screenHeight - MenuScreen.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    return;
                case 7:
                    if (menuText != null) {
                        MenuScreen.drawPrompt(g, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    return;
                case 8:
                    if (titleImage != null) {
                        g.drawImage(titleImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(11686656);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // The counter cycles 1 to 7 and 0, and the text shows while it is 0 to 4, so
                    // it is visible 5 frames out of 8.
                    pressKeyBlink++;
                    if (pressKeyBlink >= 8) {
                        pressKeyBlink = 0;
                    }
                    if (pressKeyBlink <= 4) {
                        MenuScreen.drawText(g, "Press", halfScreenWidth, screenHeight - (screenHeight >> 2) - MenuScreen.lineHeight - 1, Graphics.HCENTER | Graphics.VCENTER);
                        MenuScreen.drawText(g, "any", halfScreenWidth, screenHeight - (screenHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
                        MenuScreen.drawText(g, "key", halfScreenWidth, screenHeight - (screenHeight >> 2) + MenuScreen.lineHeight + 1, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The world colour fills the whole screen first, so areas the background image does not
        // cover are not left unpainted.
        switch (worldOf(currentLevel)) {
            case 0:
                g.setColor(25856);
                break;
            case 1:
                g.setColor(9109624);
                break;
            case 2:
                g.setColor(3866624);
                break;
            default:
                break;
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (backgroundType) {
            case 0:
                g.setColor(47610);
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            case 2:
                if (backgroundSprite != null) {
                    // Copies are laid side by side from one width left of scrollOffsetX until past
                    // the right edge. Example: offset 50 and width 128 give x = -78, 50 and 178.
                    // Background 2 also repeats vertically from scrollOffsetY.
                    int x = scrollOffsetX - backgroundWidth;
                    if (backgroundIndex == 2) {
                        for (int y = scrollOffsetY; y <= screenHeight + backgroundHeight; y += backgroundHeight) {
                            for (int tx = scrollOffsetX - backgroundWidth; tx <= screenWidth; tx += backgroundWidth) {
                                g.drawImage(backgroundSprite, tx, y, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        return;
                    }
                    int bottom = screenHeight;
                    for (; x <= screenWidth; x += backgroundWidth) {
                        g.drawImage(backgroundSprite, x, bottom, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (stageResult) {
            case 0:
                // Layers from back to front: background, coins, tiles, objects, missiles,
                // explosion, damage numbers, effects, HUD. A paused frame gets an outline.
                drawBackground(g);
                drawCoins(g);
                drawTiles(g);
                drawSprites(g);
                drawMissiles(g);
                drawExplosion(g);
                drawDamagePopups(g);
                drawEffects(g);
                drawHud(g);
                if (paused) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16711680);
                    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                    return;
                }
                break;
            case 1: {
                // A finished level shows a fixed text from menuText row 3 instead of the world.
                MenuScreen.drawOverlay(g, menuText[3][0]);
                return;
            }
            case 2: {
                MenuScreen.drawOverlay(g, menuText[3][2]);
                return;
            }
            case 3: {
                MenuScreen.drawOverlay(g, menuText[3][3]);
                break;
            }
            default:
                break;
        }
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hudImage != null) {
            g.drawImage(hudImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.setColor(11665408);
            g.fillRect(0, hudTop + (hudHeight >> 2), screenWidth, hudHeight);
        }
        // Frame sprite 286 sits at the bottom-left, with the active player's portrait centred
        // inside it.
        drawSprite(g, 286, 0, screenHeight, false);
        if (activePlayer == 0) {
            drawSprite(g, 1, (spriteWidths[286] - spriteWidths[1]) >> 1, screenHeight - ((spriteHeights[286] - spriteHeights[1]) >> 1), false);
        } else {
            drawSprite(g, 70, (spriteWidths[286] - spriteWidths[70]) >> 1, screenHeight - ((spriteHeights[286] - spriteHeights[70]) >> 1), false);
        }
        int gap = uiScale;
        int x = spriteWidths[286] + gap;
        int coinSprite = 0;
        byte iconWidth = spriteWidths[287];
        short iconHeight = spriteHeights[287];
        int digitsWidth = MenuScreen.measureText("00");
        int enemySprite = 0;
        // The counter icons change with the world. The coin icon is measured from sprite 287 for
        // every world.
        switch (worldOf(currentLevel)) {
            case 0:
                coinSprite = 287;
                enemySprite = 288;
                break;
            case 1:
                coinSprite = 289;
                enemySprite = 290;
                break;
            case 2:
                coinSprite = 291;
                enemySprite = 292;
                break;
            default:
                break;
        }
        drawSprite(g, coinSprite, x, screenHeight - 3, false);
        x += iconWidth;
        MenuScreen.drawText(g, Integer.toString(remainingCoins), x, screenHeight - (iconHeight >> 1) - 3, Graphics.VCENTER | Graphics.LEFT);
        x += digitsWidth + gap;
        drawSprite(g, enemySprite, x, screenHeight - 3, false);
        x += iconWidth;
        MenuScreen.drawText(g, Integer.toString(remainingEnemies), x, screenHeight - (iconHeight >> 1) - 3, Graphics.VCENTER | Graphics.LEFT);
        x += digitsWidth + gap;
        // On the first frame of a level, the bar fills the rest of the row, rounded down to a
        // multiple of 4 and split into three colour thirds. Example: x 125 gives 240 - 125 - 5 =
        // 110, rounded to 108, with thirds of 36.
        if (hpBarWidth == 0) {
            hpBarWidth = screenWidth - x - gap;
            int odd = hpBarWidth % 4;
            hpBarWidth -= odd;
            hpBarChunk = hpBarWidth / 3;
            hpBarValues[0] = hpBarValues[1] = hpBarWidth;
        }
        // At or below one third, the bar blinks by alternating between colours and all grey on
        // every paint.
        if (hpBarValues[activePlayer] <= hpBarChunk) {
            hpBlink++;
            if (hpBlink == 2) {
                hpBlink = 0;
            }
        } else {
            hpBlink = 0;
        }
        if (hpBlink == 0) {
            g.setColor(16711680);
            g.fillRect(x, screenHeight - 3 - 6, hpBarChunk, 6);
            g.setColor(16776960);
            g.fillRect(x + hpBarChunk, screenHeight - 3 - 6, hpBarChunk, 6);
            g.setColor(65280);
            g.fillRect(x + (hpBarChunk << 1), screenHeight - 3 - 6, hpBarChunk, 6);
            g.setColor(8421504);
            // Grey covers the lost part, from the current value to the end of the bar.
            g.fillRect(x + hpBarValues[activePlayer], screenHeight - 3 - 6, hpBarWidth - hpBarValues[activePlayer], 6);
        } else {
            g.setColor(8421504);
            g.fillRect(x, screenHeight - 3 - 6, hpBarWidth, 6);
        }
        g.setColor(0);
        g.drawRect(x, screenHeight - 3 - 6, hpBarWidth, 6);
        // A tick every 4 pixels, which is why the width was rounded to a multiple of 4.
        for (int dx = 0; dx <= hpBarWidth; dx += 4) {
            g.drawLine(x + dx, screenHeight - 3 - 6, x + dx, screenHeight - 3);
        }
    }

    private static void drawTiles(Graphics g) {
        // Draws tileCountX by tileCountY cells from the camera's top-left tile, clipped to the
        // map. Example: tileX 10 draws columns 10 to 21.
        int row = tileY <= 0 ? 0 : tileY;
        int bottom = tileCountY + tileY;
        int lastRow = bottom > mapHeight ? mapHeight : bottom;
        int right = tileCountX + tileX;
        int lastCol = right > mapWidth ? mapWidth : right;
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = drawY;
        while (row < lastRow) {
            short[] cells = tileMap[row];
            int col = tileX;
            int x = drawX;
            while (col < lastCol) {
                drawTileImage(g, cells[col], x, y);
                col++;
                x += 24;
            }
            row++;
            y += 24;
        }
    }

    private static void drawTileImage(Graphics g, int type, int x, int y) {
        if (tileImageIndex[type] == -1) {
            return;
        }
        // Tiles may draw outside their 24-pixel cell through the draw offsets, so culling uses the
        // offset rectangle rather than the cell.
        if (x + tileWidths[type] + tileDrawX[type] >= 0 && y + tileHeights[type] + tileDrawY[type] >= 0
                && x + tileDrawX[type] < screenWidth && y + tileDrawY[type] < screenHeight) {
            g.setClip(x + tileDrawX[type], y + tileDrawY[type], tileWidths[type], tileHeights[type]);
            g.drawImage(tileImages[tileImageIndex[type]], x - tileOffsetX[type] + tileDrawX[type],
                    y - tileOffsetY[type] + tileDrawY[type], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawMissiles(Graphics g) {
        if (missileCount != 0) {
            for (int i = missiles.length - 1; i >= 0; i--) {
                if (missiles[i][0] != 0) {
                    int[] p = missiles[i];
                    // Missiles are drawn centred; [7] cycles through [8] frames on each paint.
                    drawSprite(g, p[0] + p[7], p[1] - (p[5] >> 1) - cameraX, p[2] - (p[6] >> 1) - cameraY, false);
                    p[7]++;
                    if (p[7] == p[8]) {
                        p[7] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws sprite index with its bottom-left corner at (x, y). The clip selects the sprite from
     * its sheet. When mirrored, the sheet copy at +spriteSheetCount is used and the source x is
     * measured from its right edge. Example: sheet width 100, offset 10, width 20 give source x
     * 70.
     */
    private static void drawSprite(Graphics g, int index, int x, int y, boolean mirror) {
        if (index == 0) {
            return;
        }
        if (spriteImages[spriteFrameBase[index]] == null) {
            return;
        }
        int top = y - spriteHeights[index];
        int shift = 0;
        int srcX = spriteOffsetX[index];
        if (mirror) {
            shift = spriteSheetCount;
            srcX = spriteImages[spriteFrameBase[index] + shift].getWidth() - spriteOffsetX[index] - spriteWidths[index];
        }
        if (x < screenWidth && top < screenHeight && x + spriteWidths[index] >= 0 && top + spriteHeights[index] >= 0) {
            g.setClip(x, top, spriteWidths[index], spriteHeights[index]);
            g.drawImage(spriteImages[spriteFrameBase[index] + shift], x - srcX, top - spriteOffsetY[index], Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Draws every object from its seven animation parts.
    private static void drawSprites(Graphics g) {
        for (int i = actorCount + itemCount - 1; i >= 0; i--) {
            // Slots are drawn from the last down to 0, so the players end up on top. Type 11
            // objects with o[15] at -1 are hidden.
            if (objects[i][0] != -1 && (objects[i][0] != 11 || objects[i][15] != -1)) {
                if (debugMode) {
                    i = activePlayer;
                }
                int[] o;
                // Culling allows twice the object size as margin, because parts can extend beyond
                // the object box.
                if ((o = objects[i])[3] - cameraX + (o[7] << 1) > 0 && o[3] - cameraX - (o[7] << 1) < screenWidth
                        && o[4] - cameraY + (o[8] << 1) > 0 && o[4] - cameraY - (o[8] << 1) < screenHeight) {
                    short[] anim;
                    // Frame number = base frame + first frame of the state + current frame,
                    // wrapped to 0 to 255. Example: base 10, state start 4 and frame 2 give
                    // animFramesData row 16.
                    int frame = (anim = animTable[o[0]])[0] + anim[(o[5] << 1) + 1] + o[13];
                    if (debugFrame >= 0) {
                        frame = anim[0] + debugFrame;
                    }
                    int frameIndex = MenuScreen.toUnsigned((byte) frame);
                    short[] parts = animFramesData[frameIndex];
                    int offsetX = 0;
                    int offsetY = 0;
                    if (o[0] == 5) {
                        offsetX = shakeX;
                        offsetY = shakeY;
                    }
                    if (o[0] == 17) {
                        offsetY = o[15];
                    }
                    int part = 0;
                    int k = 0;
                    while (part < 7) {
                        int py = o[4] + parts[k + 1] - cameraY + offsetY;
                        // Types 7 and 8 are drawn facing the other way from all other types.
                        // Mirrored parts are placed at x minus the part offset minus the part
                        // width.
                        switch (o[0]) {
                            case 7:
                            case 8:
                                if (o[6] == 1) {
                                    drawSprite(g, parts[k + 2], o[3] + parts[k] - cameraX + offsetX, py, false);
                                    break;
                                }
                                drawSprite(g, parts[k + 2], o[3] - parts[k] - spriteWidths[parts[k + 2]] - cameraX + offsetX, py, true);
                                break;
                            default:
                                if (o[6] == 0) {
                                    drawSprite(g, parts[k + 2], o[3] + parts[k] - cameraX + offsetX, py, false);
                                    break;
                                }
                                drawSprite(g, parts[k + 2], o[3] - parts[k] - spriteWidths[parts[k + 2]] - cameraX + offsetX, py, true);
                                break;
                        }
                        part++;
                        k += 3;
                    }
                }
            }
        }
    }

    private static void handleContact(int object1, int object2) {
        // The player's finished attack hits the enemy first. The enemy then switches to its attack
        // state unless it is already attacking or dying, and hits back with a 50% chance per
        // overlapping frame.
        dealAttackDamage(object1, object2);
        switch (objects[object2][5]) {
            case 7:
            case 11:
            case 13:
            case 14:
                break;
            default:
                if (objects[object2][0] == 4) {
                    // Type 4 enemies use the world's attack state, so their attack can fire a
                    // missile through updateAnimations.
                    switch (worldOf(currentLevel)) {
                        case 0:
                            objects[object2][5] = 7;
                            break;
                        case 1:
                            objects[object2][5] = 13;
                            break;
                        case 2:
                            objects[object2][5] = 14;
                            break;
                        default:
                            break;
                    }
                } else {
                    objects[object2][5] = 7;
                }
                objects[object2][13] = 0;
                break;
        }
        if (randomRange(0, 1) == 0) {
            dealAttackDamage(object2, object1);
        }
    }

    private static void handleMissileHit(int missile, int target) {
        // A missile hitting a type 27 object is consumed and starts the 4-frame explosion at the
        // object's middle. updateExplosion then removes the object.
        if (objects[target][0] == 27) {
            explosionActive = true;
            explosionFrame = 0;
            explodingObject = target;
            explosionX = objects[target][3];
            explosionY = objects[target][4] - (objects[target][8] >> 1);
            missiles[missile][0] = 0;
            return;
        }
        // The two players' missiles pass through each other. Damage uses the current damage of the
        // shooter's slot.
        if (target == 0 && missiles[missile][9] == 1 || target == 1 && missiles[missile][9] == 0) {
            return;
        }
        missiles[missile][0] = 0;
        damageTarget(target, objects[missiles[missile][9]][12]);
    }

    private static void handleTrigger(int o1, int o2, int objectType) {
        // All four differences must bracket zero for the boxes to overlap. shift is the previous
        // bottom minus the current bottom, so it is positive when moving up.
        int left = objectBounds[o1][0] - objectBounds[o2][2];
        int right = objectBounds[o1][2] - objectBounds[o2][0];
        int up = objectBounds[o1][1] - objectBounds[o2][3];
        int down = objectBounds[o1][3] - objectBounds[o2][1];
        int shift = objects[o1][21] - objects[o1][4];
        if (left <= 0 && right >= 0 && up <= 0 && down >= 0) {
            switch (objectType) {
                case 26:
                    // A type 26 platform sets the ride flag that updateMover uses to skip one
                    // falling frame.
                    objects[o1][22] = 1;
                    // fall through
                case 23:
                    if (objects[o1][5] == 8 || objects[o1][5] == 5) {
                        objects[o1][5] = 0;
                        objects[o1][13] = 0;
                    }
                    if (shift == 0) {
                        return;
                    }
                    // Moving up into a type 23 object pushes the player back below it. Moving up
                    // into a type 26 platform is allowed, so platforms can be entered from below.
                    if (shift > 0) {
                        if (objectType != 26) {
                            objectBounds[o1][1] -= up;
                            objectBounds[o1][3] -= up;
                            objects[o1][4] -= up;
                        }
                        return;
                    }
                    // Moving down lands the player on top. Example: bottom 205 and platform top
                    // 200 give down = 5, so the player rises 5 pixels.
                    objectBounds[o1][1] -= down;
                    objectBounds[o1][3] -= down;
                    objects[o1][4] -= down;
                    break;
                case 25:
                    // A type 25 object pushes the player out sideways, against its facing.
                    // Example: facing left, left edge 90, block right 100 gives left = -10, so the
                    // player moves 10 pixels right.
                    if (objects[o1][6] == 1) {
                        objectBounds[o1][0] -= left;
                        objectBounds[o1][2] -= left;
                        objects[o1][3] -= left;
                        return;
                    }
                    objectBounds[o1][0] -= right;
                    objectBounds[o1][2] -= right;
                    objects[o1][3] -= right;
                    return;
                default:
                    break;
            }
        }
    }

    private static void handlePlatformCollision(int o1, int o2) {
        int gap = MenuScreen.absolute(objectBounds[o1][3] - objectBounds[o2][1]);
        // Lands on the block when falling with the previous centre x inside the block's span, or
        // when the bottom already touches its top. Landing puts the bottom on the block top and
        // links the two slots both ways.
        if (objects[o1][14] != 0 && objects[o1][20] < objectBounds[o2][2] && objects[o1][20] > objectBounds[o2][0] || gap == 0) {
            if (objects[o1][14] != 0) {
                objects[o1][14] = 0;
                objects[o1][13] = 2;
                objects[o1][5] = 5;
                objects[o1][4] = objects[o2][4] - objects[o2][8];
                objectBounds[o1][1] -= gap;
                objectBounds[o1][3] -= gap;
                objectBounds[o1][5] -= gap;
            }
            objects[o1][18] = o2 + 1;
            objects[o2][18] = o1 + 1;
            return;
        }
        // Otherwise the object is pushed out sideways against its facing. Example: facing left,
        // block right 100 and player left 94 move the player 6 pixels right.
        if (objects[o1][6] == 1) {
            int dx = objectBounds[o2][2] - objectBounds[o1][0];
            objectBounds[o1][0] += dx;
            objectBounds[o1][2] += dx;
            objectBounds[o1][4] += dx;
            objects[o1][3] += dx;
            return;
        }
        int dx = objectBounds[o1][2] - objectBounds[o2][0];
        objectBounds[o1][0] -= dx;
        objectBounds[o1][2] -= dx;
        objectBounds[o1][4] -= dx;
        objects[o1][3] -= dx;
    }

    private static void handleCoinTouch(int o1, int o2) {
        // Only player type 0 collects. Type 13 changes to state 1 once and stays; other types are
        // removed. Types 43, 48 and 49 lower the second HUD counter and the rest lower the first.
        if (objects[o1][0] == 0) {
            if (objects[o2][0] == 13) {
                if (objects[o2][5] == 0) {
                    objects[o2][5] = 1;
                    remainingCoins--;
                }
                return;
            }
            switch (objects[o2][0]) {
                case 43:
                case 48:
                case 49:
                    remainingEnemies--;
                    break;
                default:
                    remainingCoins--;
                    break;
            }
            objects[o2][0] = -1;
        }
    }

    // The first player pushes the block, the other one stands on it.
    private static void handlePushBlock(int o1, int o2) {
        if (objects[o1][0] != 0) {
            handlePlatformCollision(o1, o2);
            return;
        }
        // Player 0 on the ground moves the block so its near edge lines up with the player's
        // centre. Example: facing left, centre 100 and block right edge 110 move the block 10
        // pixels left.
        int gap = MenuScreen.absolute(objectBounds[o1][3] - objectBounds[o2][1]);
        if (objects[o1][14] == 0 && gap != 0) {
            if (objects[o1][6] == 1) {
                int dx = objectBounds[o2][2] - objectBounds[o1][4];
                objectBounds[o2][0] -= dx;
                objectBounds[o2][2] -= dx;
                objectBounds[o2][4] -= dx;
                objects[o2][3] -= dx;
                return;
            }
            int dx = objectBounds[o1][4] - objectBounds[o2][0];
            objectBounds[o2][0] += dx;
            objectBounds[o2][2] += dx;
            objectBounds[o2][4] += dx;
            objects[o2][3] += dx;
            return;
        }
        // Otherwise a falling player lands on the block and both are linked, as in
        // handlePlatformCollision.
        if (objects[o1][14] != 0) {
            objects[o1][14] = 0;
            objects[o1][13] = 2;
            objects[o1][5] = 5;
            objects[o1][4] = objects[o2][4] - objects[o2][8];
            objectBounds[o1][1] -= gap;
            objectBounds[o1][3] -= gap;
        }
        objects[o1][18] = o2 + 1;
        objects[o2][18] = o1 + 1;
    }

    private static void handleTimedPlatform(int object1, int object2) {
        // Rising players pass through. A landing needs the previous bottom at or above the top and
        // the current bottom at or below it. timedPlatformLanded then lets handleCollision's second pass run
        // the timer.
        if (objects[object1][21] > objects[object1][4]) {
            return;
        }
        int previous = objects[object1][21] - objectBounds[object2][1];
        int gap = objectBounds[object1][3] - objectBounds[object2][1];
        if (previous <= 0 && gap >= 0) {
            timedPlatformLanded = true;
            if (objects[object1][14] != 0) {
                objects[object1][14] = 0;
                objects[object1][13] = 2;
                objects[object1][5] = 5;
                objects[object1][4] = objects[object2][4] - objects[object2][8];
                objectBounds[object1][1] -= gap;
                objectBounds[object1][3] -= gap;
            }
            objects[object1][18] = object2 + 1;
            objects[object2][18] = object1 + 1;
        }
    }

    private static void updateExplosion() {
        if (explosionActive) {
            // The explosion lasts four frames before the hit object is removed.
            explosionFrame++;
            if (explosionFrame > 3) {
                objects[explodingObject][0] = -1;
                explodingObject = 0;
                explosionActive = false;
            }
        }
    }

    private static void updateDamagePopups() {
        for (int i = 0; i < 5; i++) {
            if (damagePopups[i][0] != 0) {
                // Each popup rises 5 pixels per frame and is freed after 6 frames, 30 pixels in
                // all.
                damagePopups[i][3]++;
                damagePopups[i][2] -= 5;
                if (damagePopups[i][3] >= 6) {
                    damagePopups[i][0] = 0;
                    damagePopups[i][3] = 0;
                }
            }
        }
    }

    public static int randomRange(int min, int max) {
        // Maps the random number into min..max inclusive. Example: -5 and 5 give a remainder of 0
        // to 10, shifted to -5..5.
        return MenuScreen.absolute(random.nextInt()) % (max - min + 1) + min;
    }

    // Moves the camera towards the active player, or jumps there when exact.
    private static void scrollToTarget(boolean exactMove) {
        int stepX = cameraStep;
        int stepY = cameraStep;
        if (scrollSnap) {
            scrollingY = true;
            scrollingX = true;
            stepX <<= 1;
            stepY <<= 1;
        }
        int targetY;
        // In state 2 the player is kept 60 pixels from the top; otherwise 60 pixels from the
        // bottom.
        if (objects[activePlayer][5] == 2) {
            targetY = objects[activePlayer][4] - cameraMarginY;
        } else {
            targetY = objects[activePlayer][4] - (screenHeight - cameraMarginY);
        }
        if (targetY < 0) {
            targetY = 0;
        }
        // The map edges clamp the target. A map lower than the screen ends negative after the
        // second check and is centred instead. Example: a 240-pixel map gives (240-300)>>1 = -30.
        if (targetY > mapPixelHeight - screenHeight) {
            targetY = mapPixelHeight - screenHeight;
        }
        if (targetY < 0) {
            targetY = mapPixelHeight - screenHeight >> 1;
        }
        int dy;
        // The camera moves cameraStep (15, or 30 while snapping) per call until within one step,
        // then lands exactly. exactMove skips the stepping.
        if (MenuScreen.absolute(dy = targetY - cameraY) >= stepY && !exactMove) {
            cameraY = dy < 0 ? cameraY - stepY : cameraY + stepY;
        } else {
            cameraY = targetY;
            scrollingY = false;
        }
        tileY = cameraY / 24;
        int targetX;
        // Facing right keeps the player 48 pixels from the left edge, so more of the view lies
        // ahead; facing left keeps the player 48 pixels from the right edge. Example: x 500 facing
        // right targets 452, and a camera at 400 moves to 415.
        if (objects[activePlayer][6] == 0) {
            targetX = objects[activePlayer][3] - cameraMarginX;
        } else {
            targetX = objects[activePlayer][3] - (screenWidth - cameraMarginX);
        }
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > mapPixelWidth - screenWidth) {
            targetX = mapPixelWidth - screenWidth;
        }
        int dx;
        if (MenuScreen.absolute(dx = targetX - cameraX) >= stepX && !exactMove) {
            cameraX = dx < 0 ? cameraX - stepX : cameraX + stepX;
        } else {
            cameraX = targetX;
            scrollingX = false;
        }
        tileX = cameraX / 24;
        // Snapping ends once both axes have reached their targets.
        if (!scrollingX && !scrollingY) {
            scrollSnap = false;
        }
    }

    private static void moveObject(int o, int dx, int dy) {
        // Callers change o[3] and o[4] first and pass the same delta here. The tile cell is
        // derived from the new pixel position, and the box is shifted by the delta.
        objects[o][1] = objects[o][3] / 24;
        objects[o][2] = objects[o][4] / 24;
        objectBounds[o][0] += dx;
        objectBounds[o][2] += dx;
        objectBounds[o][4] += dx;
        objectBounds[o][1] += dy;
        objectBounds[o][3] += dy;
        objectBounds[o][5] += dy;
    }

    public final void run() {
        // Boot sequence: logo, title for at least 1.5 s after the logo was shown, text table (exit
        // when missing), at least 0.75 s more, the press-any-key screen polled at about 33 ms,
        // then the sound prompt until keyPressed clears it.
        initScreen();
        screenState = 3;
        try {
            logoImage = MenuScreen.loadImage("logo");
            repaintNow();
            loadEndTime = System.currentTimeMillis();
            logoImage = null;
        } catch (Exception e) {
        }
        screenState = 6;
        try {
            titleImage = MenuScreen.loadImage("ti");
        } catch (Exception e) {
        }
        loadStartTime = System.currentTimeMillis();
        sleepRemaining(1500L, loadStartTime - loadEndTime);
        repaintNow();
        loadEndTime = System.currentTimeMillis();
        menuText = MenuScreen.parseKeyValues("tt", -1);
        if (menuText == null) {
            Launcher.exit();
            return;
        }
        loadStartTime = System.currentTimeMillis();
        sleepRemaining(750L, loadStartTime - loadEndTime);
        screenState = 8;
        while (screenState == 8) {
            try {
                repaintNow();
                Thread.sleep(33L);
            } catch (Exception e) {
            }
        }
        soundPrompt = true;
        screenState = 4;
        loadPicImage();
        repaintNow();
        while (soundPrompt) {
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
            }
        }
        subtitleImage = null;
        savedScreenState = screenState;
        screenState = 7;
        Launcher.screen.repaintNow();
        screenState = savedScreenState;
        menuDrawn = true;
        menuOpen = true;
        exitRequested = false;
        // Each pass runs the menu or the pause dialog, which decide through running and
        // exitRequested whether the game loop runs. The loop stops when running is cleared, for
        // example by the pound key or the end of a game.
        do {
            if (menuOpen) {
                screenState = 0;
                loadSpriteImages(false);
                runMenu();
            } else if (dialogOpen) {
                screenState = 0;
                runDialog();
            }
            screenState = 1;
            while (running) {
                frameStart = System.currentTimeMillis();
                handleInput();
                // A tap released before it was read still acted this frame and is cleared now.
                if (keyReleasedFlag) {
                    heldKey = 0;
                    keyReleasedFlag = false;
                }
                updateFrame();
                frameEnd = System.currentTimeMillis();
                renderTime = frameEnd - frameStart;
                repaint();
                serviceRepaints();
                paintEnd = System.currentTimeMillis();
                paintTime = paintEnd - frameEnd;
                frameDelta = paintEnd - frameStart;
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {
                }
                // Frames are padded to frameInterval, and frameDelta is then reported as exactly
                // that. The extra 7 ms sleep is not counted. Example: 40 ms of work, then 7 ms and
                // 53 ms of sleep, reported as 93.
                if (frameDelta < frameInterval) {
                    try {
                        Thread.sleep(frameInterval - frameDelta);
                    } catch (Exception e) {
                    }
                    frameDelta = frameInterval;
                }
            }
        } while (!exitRequested);
        finishGame();
        Launcher.exit();
    }

    // Pause menu shown during the game.
    private void runDialog() {
        dialogOpen = true;
        if (soundEnabled) {
            playSound(menuSound, true);
        }
        int[] cursorTiles = {106};
        // The dialog is sized from one menu text plus two letters' width, centred, and half the
        // screen high.
        int rowHeight = (MenuScreen.lineHeight << 1) - (MenuScreen.lineHeight >> 2);
        int width = MenuScreen.measureText(menuText[2][13]) + MenuScreen.measureText("AA");
        int height = screenHeight >> 1;
        int left = halfScreenWidth - (width >> 1);
        int top = halfScreenHeight - (height >> 1);
        MenuScreen.setupMenu(pauseMenuLayout, menuText[2], left, top, width, height, rowHeight, 3, -1, -16777216, titleImage, null, subtitleImage, cursorTiles, true);
        int waiting = 1;
        // The loop runs once, because waiting is cleared before the choice is handled. Choices
        // that use continue skip setting running, and return with the value they set.
        while (waiting != 0) {
            byte choice = MenuScreen.runMenu();
            waiting = 0;
            switch (choice) {
                case -1:
                    running = true;
                    continue;
                case 3:
                    // Choice 3 restarts the level. Choices 4 and 5 save both records and free the
                    // level before going to the menu or quitting.
                    savedScreenState = screenState;
                    screenState = 7;
                    Launcher.screen.repaintNow();
                    screenState = savedScreenState;
                    startLevel(currentLevel);
                    break;
                case 4:
                    savedScreenState = screenState;
                    screenState = 7;
                    Launcher.screen.repaintNow();
                    screenState = savedScreenState;
                    menuOpen = true;
                    running = false;
                    saveSettings((byte) 1);
                    saveSettings((byte) 0);
                    releaseResources();
                    continue;
                case 5:
                    savedScreenState = screenState;
                    screenState = 7;
                    Launcher.screen.repaintNow();
                    screenState = savedScreenState;
                    running = false;
                    exitRequested = true;
                    saveSettings((byte) 1);
                    saveSettings((byte) 0);
                    releaseResources();
                    continue;
                default:
                    break;
            }
            running = true;
        }
        MenuScreen.clearTables();
        dialogOpen = false;
        stopSound();
        heldKey = 0;
    }

    // Main menu.
    private void runMenu() {
        menuOpen = true;
        try {
            markerImage = MenuScreen.loadImage("pm");
        } catch (Exception e) {
        }
        try {
            titleImage = MenuScreen.loadImage("me");
        } catch (Exception e) {
        }
        if (titleImage == null) {
            try {
                titleImage = MenuScreen.loadImage("ti");
            } catch (Exception e) {
            }
        }
        loadPicImage();
        // Missing foreground images stop the loading loop at the first failure. The menu frame is
        // sized from fgImages[0] when present.
        fgImages = new Image[4];
        int i = 0;
        try {
            for (; i < fgImages.length; i++) {
                fgImages[i] = MenuScreen.loadImage("fg" + i);
            }
        } catch (Exception e) {
        }
        try {
            fgBottom = MenuScreen.loadImage("fg00");
        } catch (Exception e) {
        }
        fgFrame = 0;
        menuFrameHeight = 0;
        menuFrameWidth = 0;
        menuFrameTop = 0;
        menuFrameRight = 0;
        if (fgImages[0] != null) {
            menuFrameRight = ((screenWidth - fgImages[0].getWidth()) >> 1) + fgImages[0].getWidth();
            menuFrameWidth = fgImages[0].getWidth();
            menuFrameHeight = fgImages[0].getHeight();
        }
        if (fgBottom != null) {
            menuFrameTop = screenHeight - fgBottom.getHeight();
        } else if (fgImages[0] != null) {
            menuFrameTop = (screenHeight - fgImages[0].getHeight()) >> 1;
        }
        if (soundEnabled) {
            playSound(menuSound, true);
        }
        menuDrawn = false;
        int levels;
        if (expertMode) {
            levels = lastLevel;
        } else {
            levels = unlockedLevel;
        }
        int n;
        // Lists one entry per reachable level as codes 16 and up, followed by the closing entry 5.
        // Index 2 holds the entry count. Choosing code 16+n later starts level n+1.
        for (n = 0; n < levels; n++) {
            menuLayout[3][n + 4] = (byte) (16 + n);
        }
        menuLayout[3][2] = (byte) (levels + 1);
        menuLayout[3][n + 4] = 5;
        menuLayout[8][2] = pauseMenuLayout[6][2] = (byte) (soundEnabled ? 0 : 1);
        menuLayout[9][2] = (byte) (vibrationEnabled ? 0 : 1);
        menuLayout[31][2] = (byte) (flagOption2 ? 0 : 1);
        // Entries of both layout tables are rewritten according to which background choices exist.
        switch (maxBackgroundType) {
            case 0:
                menuLayout[2][2] = 4;
                menuLayout[2][7] = 5;
                pauseMenuLayout[0][2] = 6;
                pauseMenuLayout[0][7] = 3;
                pauseMenuLayout[0][8] = 4;
                pauseMenuLayout[0][9] = 5;
                break;
            case 1:
                menuLayout[10][1] = 2;
                menuLayout[10][2] = backgroundType;
                pauseMenuLayout[7][1] = 2;
                pauseMenuLayout[7][2] = backgroundType;
                break;
            case 2:
                menuLayout[10][2] = backgroundType;
                pauseMenuLayout[7][2] = backgroundType;
                break;
            default:
                break;
        }
        int pageWidth = screenWidth;
        int pageLeft = 0;
        int rowHeight = MenuScreen.lineHeight;
        int width = MenuScreen.measureText(menuText[1][28]) + MenuScreen.measureText("AA");
        int height = halfScreenHeight + (screenHeight >> 3);
        int left = halfScreenWidth - (width >> 1);
        int top = halfScreenHeight - (height >> 1);
        if (menuFrameWidth != 0) {
            pageLeft = menuFrameRight - menuFrameWidth;
            top = menuFrameTop;
            pageWidth = menuFrameWidth;
            height = menuFrameHeight;
        }
        int[] cursorTiles = {106};
        MenuScreen.setupMenu(menuLayout, menuText[1], left, top, width, height, rowHeight, 3, -1, -16777216, titleImage, null, null, cursorTiles, false);
        while (true) {
            if (!menuOpen) {
                stopSound();
                MenuScreen.clearTables();
                fgImages = null;
                fgBottom = null;
                picImage = null;
                markerImage = null;
                return;
            }
            byte choice;
            switch (choice = MenuScreen.runMenu()) {
                case 11:
                    savedScreenState = screenState;
                    screenState = 7;
                    Launcher.screen.repaintNow();
                    screenState = savedScreenState;
                    // Continue replays the last level after the game was won; otherwise it reloads
                    // the saved settings and the continue record.
                    if (replayLastLevel) {
                        stageResult = 0;
                        replayLastLevel = false;
                        currentLevel = lastLevel;
                        startLevel(currentLevel);
                    } else {
                        loadSettings((byte) 0);
                        loadSettings((byte) 1);
                        startLevel(currentLevel);
                    }
                    menuOpen = false;
                    running = true;
                    continue;
                case 12:
                    savedScreenState = screenState;
                    screenState = 7;
                    Launcher.screen.repaintNow();
                    screenState = savedScreenState;
                    currentLevel = 1;
                    startLevel(currentLevel);
                    menuOpen = false;
                    running = true;
                    continue;
                case 13:
                    // Text pages block inside MenuScreen.runLoop while key presses go to
                    // MenuScreen.onKey.
                    inputLock = true;
                    screenState = 5;
                    MenuScreen.setupLayout("h", -1, pageLeft, top, pageWidth, height, false, false, 15473, 5271224, 8176383, null, null, true);
                    MenuScreen.runLoop(false);
                    MenuScreen.clearTables();
                    inputLock = false;
                    screenState = 0;
                    continue;
                case 14:
                    inputLock = true;
                    screenState = 5;
                    MenuScreen.setupLayout("cr", -1, pageLeft, top, pageWidth, height, false, false, 15473, 5271224, 8176383, null, null, true);
                    MenuScreen.runLoop(false);
                    // Flags collected on the credits page toggle hidden options. Toggling
                    // expertMode rebuilds the level list with every level, or back to the unlocked
                    // ones.
                    if (MenuScreen.flags[0]) {
                        secretOptionA = !secretOptionA;
                    }
                    if (MenuScreen.flags[1]) {
                        expertMode = !expertMode;
                        if (expertMode) {
                            int k;
                            for (k = 0; k < lastLevel; k++) {
                                menuLayout[3][k + 4] = (byte) (16 + k);
                            }
                            menuLayout[3][2] = (byte) (lastLevel + 1);
                            menuLayout[3][k + 4] = 5;
                        } else {
                            int k;
                            for (k = 0; k < unlockedLevel; k++) {
                                menuLayout[3][k + 4] = (byte) (16 + k);
                            }
                            menuLayout[3][2] = (byte) (unlockedLevel + 1);
                            menuLayout[3][k + 4] = 5;
                        }
                    }
                    if (MenuScreen.flags[3]) {
                        secretOptionB = !secretOptionB;
                    }
                    MenuScreen.clearTables();
                    inputLock = false;
                    screenState = 0;
                    continue;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    // Codes 16 to 27 start level code - 15, so 16 starts level 1.
                    currentLevel = choice - 15;
                    startLevel(currentLevel);
                    menuOpen = false;
                    running = true;
                    continue;
                case 31:
                    dialogOpen = false;
                    menuOpen = false;
                    running = true;
                    return;
                case 32:
                    continue;
                default:
                    // Any other choice ends the program after the current pass of run().
                    running = false;
                    menuOpen = false;
                    exitRequested = true;
                    continue;
            }
        }
    }

    public final void repaintNow() {
        // Requests a repaint and blocks until paint has run, so the screen shown matches
        // screenState before a long operation starts.
        repaint();
        serviceRepaints();
    }

    // Scans the level files for the header offsets of every level.
    private static void loadLevelHeaders() {
        // The scan starts at byte 12 of each level file. Three zero bytes end the object rows
        // (state 1) and the next three end the tile rows (state 2). Example: zeros at byte 41 move
        // pos to 43, giving (43-11)/3 = 10 header rows.
        int pos = 12;
        int state = 0;
        byte[] data = MenuScreen.readResource("l0", 0, 0);
        lastLevel = 0;
        levelHeaderTable = new int[25][];
        try {
            while (true) {
                if (data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0) {
                    state++;
                    pos += 2;
                    if (state == 1) {
                        levelHeaderTable[lastLevel] = new int[3];
                        levelHeaderTable[lastLevel][0] = 0;
                        levelHeaderTable[lastLevel][1] = (pos - 11) / 3;
                    } else if (state == 2) {
                        levelHeaderTable[lastLevel][2] = (pos - 14 - levelHeaderTable[lastLevel][1] * 3) / 3;
                    }
                }
                pos++;
                // After both markers, the next level file is opened. A null result or running past
                // the end of the data ends the scan, and lastLevel is then the number of levels
                // found.
                if (state == 2) {
                    lastLevel++;
                    state = 0;
                    if ((data = MenuScreen.readResource("l" + lastLevel, 0, 0)) == null) {
                        return;
                    }
                    pos = 12;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        }
    }

    private static final void savePreviousPositions() {
        // Stores each object's position as [20] and [21] at the end of the frame. The next frame's
        // collision handlers compare against it to tell rising from falling and to tell where the
        // object came from.
        for (int i = objectCount - 1; i >= 0; i--) {
            int[] o;
            (o = objects[i])[20] = o[3];
            o[21] = o[4];
        }
    }

    private static final void computeJumpScales() {
        int steps = MOVE_STEPS.length;
        int sum = 0;
        for (int i = 0; i < steps; i++) {
            sum += MOVE_STEPS[i];
        }
        jumpScales = new int[2];
        // Scale that makes all jump steps together rise jumpHeights pixels: (72<<16)/1592 = 2963 for
        // player 0 and (48<<16)/1592 = 1975 for player 1.
        jumpScales[0] = (jumpHeights[0] << 16) / sum;
        jumpScales[1] = (jumpHeights[1] << 16) / sum;
    }

    // Deals the damage of a finished attack from object1 to object2.
    private static void dealAttackDamage(int object1, int object2) {
        // Damage lands only on the last frame of the attacker's attack animation (frame + 1
        // reaching the frame count), once per attack. Example: a count of 4 hits on frame 3. A
        // defender that is itself attacking restarts its animation.
        if (objects[object1][0] != -1 && objects[object1][5] != 11) {
            int state1 = 0;
            int state2 = 0;
            switch (objects[object1][5]) {
                case 7:
                case 13:
                case 14:
                    state1 = objects[object1][5];
                    break;
                default:
                    break;
            }
            switch (objects[object2][5]) {
                case 7:
                case 13:
                case 14:
                    state2 = objects[object2][5];
                    break;
                default:
                    break;
            }
            if (state1 != 0 && objects[object1][13] + 1 >= animTable[objects[object1][0]][(state1 << 1) + 2]) {
                damageTarget(object2, objects[object1][12]);
                if (state2 != 0) {
                    objects[object2][13] = 0;
                }
            }
        }
    }

    public final void showNotify() {
        super.showNotify();
    }

    private static void playEffect(int level) {
        // Plays sound index level unless it is at or beyond menuSound, which is reserved for the
        // menu track.
        if (level >= menuSound) {
            return;
        }
        playSound(level, false);
    }

    private static void finishGame() {
        Sound.release();
    }

    public static void stopSound() {
        Sound.stop();
    }

    public static final void playSound(int track, boolean restart) {
        if (soundEnabled) {
            // The sound player is opened on first use, with the wait screen shown meanwhile unless
            // the menu has already been drawn. restart always selects the menu track.
            if (Sound.player == null) {
                if (!menuDrawn) {
                    savedScreenState = screenState;
                    screenState = 7;
                    Launcher.screen.repaintNow();
                    screenState = savedScreenState;
                }
                Sound.open(Launcher.screen);
            }
            if (restart) {
                track = menuSound;
            }
            Sound.play(track);
        }
    }

    private static boolean isOnSlope(int n) {
        int tx = objects[n][1];
        int ty;
        // True when the object's own cell holds a slope tile. Rows below the map count as no slope.
        if ((ty = objects[n][2]) >= mapHeight) {
            return false;
        }
        if (tileTypes[tileMap[ty][tx]] == slopeType) {
            return true;
        }
        return false;
    }

    private static void setStanding(int n) {
        // Entering walking resets the frame. The pushing state 9 is kept while walking, so pushing
        // continues without restarting its animation.
        if (objects[n][5] != 1 && objects[n][5] != 9) {
            objects[n][13] = 0;
        }
        if (objects[n][5] != 9) {
            objects[n][5] = 1;
        }
    }
}
