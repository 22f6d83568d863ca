/*
 * Runs one level of a scrolling shooter. A thread started by startLevel calls update about every
 * 50 ms, and each call scrolls the tile map, drops pickups, moves and draws shots, enemies, enemy
 * bullets, the boss and the player, draws the HUD and asks the parent GameCanvas to repaint.
 * Enemies, shots and bullets are parallel slot arrays shared by update and its helpers. startLevel
 * must run first, as it loads the map and images and resets level state. After the map wraps
 * spawnTarget times and all enemies leave, a boss appears; its death or the last life lost returns
 * to the GameCanvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene implements Runnable {
    /**
     * Parent canvas: it receives the repaint request at the end of each frame and the saveGame,
     * showResults and gameOver calls that end a level.
     */
    private GameCanvas screen;
    /**
     * Static rows of tile indices, four columns each, read as tileMap[row][0..3]; each byte
     * indexes tileImages.
     */
    private static byte[][] tileMap;
    private static Image[] tileImages;
    /**
     * Number of map rows, taken from tileMap.length in startLevel; scrolling wraps when scrollRow
     * reaches rowCount minus visibleRows.
     */
    private int rowCount;
    private int tileHeight;
    /**
     * Screen y of the lowest drawn row; it rises from 176 to 208 (one tileHeight), and then the
     * next map row takes its place at 176.
     */
    private int scrollY;
    /**
     * Index of the lowest drawn map row; rows scrollRow to scrollRow+7 are drawn upward from
     * scrollY.
     */
    private int scrollRow;
    private int visibleRows;
    /**
     * Player bounds: once the player moves past one of these, update zeroes that axis' speed, so
     * the player stops one step beyond it.
     */
    public int topLimit;
    public int bottomLimit;
    public int leftLimit;
    public int rightLimit;
    private int screenWidth;
    /**
     * Bottom of the play area at 208: the player starts here, tiles are drawn only above it, and
     * pickups and enemy bullets end when they pass it.
     */
    private int groundY;
    /**
     * Enemies below this y count as off screen and are recycled by resetEnemy.
     */
    private int floorY;
    /**
     * Sideways bounds for the bouncing enemy types (states 2 and 3); outside them their enemyDx is
     * negated.
     */
    private int enemyMaxX;
    private int enemyMinX;
    /**
     * Screen thirds (0, 1, 2, split at x 42 and 84) of the dropping enemy and the player, compared
     * to choose a bullet's sideways drift.
     */
    private int enemyColumn;
    private int playerColumn;
    /**
     * Loop flag for run; cleared when the level is finished or the game is over, which ends the
     * thread.
     */
    public boolean running;
    private Thread thread;
    /**
     * Target of every drawImage in this class; the constructor receives it from the caller.
     */
    private Graphics graphics;
    /**
     * When true the player fires on every tick; it also lowers the score for a kill (see
     * updateEnemy).
     */
    public boolean autofire;
    public int playerX;
    public int playerY;
    private int startX;
    /**
     * Height the player climbs to while entering; startLevel and resetPlayer set it to 140.
     */
    private int landY;
    public int score;
    public int lives;
    public int health;
    public boolean quit;
    public boolean dead;
    /**
     * Cleared while entering, dying or leaving at the end, and set again when the entry climb
     * finishes.
     */
    public boolean inControl;
    /**
     * The player and exhaust are drawn only while this is true; it is cleared after the last death
     * frame.
     */
    private boolean showPlayer;
    /**
     * Invulnerability: while true the player sprite flashes and bullets and enemies cannot hurt
     * the player; update clears it once hitTimer passes 60.
     */
    public boolean hurt;
    private boolean entering;
    /**
     * Index into sprites: 1 to 3 for the ship, 16 to 18 for the flashing ship, 13 to 15 for the
     * death animation.
     */
    public int playerFrame;
    /**
     * Per-frame player movement in pixels, applied in update and zeroed at the limits.
     */
    public int speedX;
    public int speedY;
    /**
     * Set once the boss has gone; the player then flies up off the screen and finished is set.
     */
    private boolean ended;
    private boolean pickupFalling;
    public boolean pickupShown;
    /**
     * Index into sprites of the current pickup, 8 to 12; the same value picks its effect when
     * caught.
     */
    private int pickupType;
    private int pickupX;
    private int pickupY;
    /**
     * Boss images: bossFrame, the leg frames 1 to 6 and the slot marker at index 1 all index this
     * array.
     */
    private static Image[] partSprites;
    /**
     * Six HUD images cut from the /gm.aga resource in the constructor.
     */
    private static Image[] hudImages = new Image[6];
    /**
     * Enemy images indexed directly by enemyState.
     */
    private static Image[] enemySprites;
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Per-enemy animation frame, which is also its type: the pairs 0/1, 2/3, 4/5, 6/7 and the
     * triple 8/9/10 alternate on ticks, and the group decides behaviour (2-3 bounce sideways, 4-5
     * and 8-10 dive, 6-7 drop bullets).
     */
    private int[] enemyState;
    /**
     * Sprite indices of the three flash pieces drawn around an enemy that was hit but not killed;
     * wingFrameA steps 23, 24, 25 and the others follow it.
     */
    private int[] wingFrameA;
    private int[] wingFrameB;
    private int[] wingFrameC;
    private int[] enemyDx;
    private int[] enemyDy;
    /**
     * Remaining hit points; a shot subtracts its shotPower, and contact with the player costs the
     * player enemyHp+1 health.
     */
    private int[] enemyHp;
    /**
     * Frames counted while dropCooldown is set; it limits each enemy to one bullet every four
     * frames.
     */
    private int[] dropTimer;
    private int[] enemyOrder;
    /**
     * Start points as spawnTable[enemy][choice][0 = x, 1 = y]; every y is negative, so enemies
     * begin above the screen.
     */
    private int[][][] spawnTable;
    /**
     * Explosion frame of a dying enemy, 13 to 15 in sprites; after 15 the enemy is recycled.
     */
    private int[] deathFrame;
    private boolean[] hitFlash;
    /**
     * Once set, an enemy is deactivated instead of respawned when it next leaves the screen or is
     * recycled.
     */
    private boolean[] escaping;
    /**
     * Scratch flag set while testing one shot against one enemy and cleared as soon as the hit is
     * applied.
     */
    private boolean[] shotHit;
    /**
     * Makes contact damage happen once per overlap; it is cleared only on a frame when the enemy
     * no longer overlaps the player.
     */
    private boolean[] touchedPlayer;
    private boolean[] leftScreen;
    private boolean[] wasHit;
    private boolean[] enemyActive;
    private boolean[] enemyDying;
    private boolean[] dropCooldown;
    private boolean[] diving;
    /**
     * Chooses which state cycle resetEnemy uses: only dive-capable enemies reach the diving and
     * dropping types.
     */
    private boolean[] diveCapable;
    /**
     * Index of the bullet slot the next enemy drop uses; drops count it down from 4, and a bullet
     * that lands or hits counts it back up. At 0 no enemy can drop, so enemy drops use slots 1 to
     * 4.
     */
    private int freeBulletSlot;
    /**
     * Shared level images: 0 is the enemy bullet, 4, 5 and 7 are shot images, 8 to 12 pickups, 13
     * to 15 explosions, 19 to 22 exhaust and 23 to 31 flash pieces, besides the player frames.
     */
    private static Image[] sprites;
    /**
     * Slot fireShot writes next; update cycles it through 0 to 6.
     */
    public int shotIndex;
    /**
     * Weapon pattern 0 to 3 used by fireShot and copied into shotType of each shot.
     */
    public int shotMode;
    public int[] shotLeftX;
    public int[] shotMidX;
    public int[] shotRightX;
    public int[] shotY;
    private int[] shotTimer;
    public int[] shotType;
    /**
     * Damage a shot deals, subtracted once however many of its columns overlap the target.
     */
    public int[] shotPower;
    private boolean[] shotActive;
    public int level;
    public boolean bossDead;
    /**
     * Boss image: an index into partSprites while alive, and 13 to 15 into sprites while dying.
     */
    public int bossFrame;
    public boolean bossHit;
    /**
     * Gives type 0 boss contact one hit per overlap; it is cleared on a frame without overlap.
     */
    private boolean hitCooldown;
    public boolean bossActive;
    private int bossWingC;
    private int bossWingB;
    private int bossWingA;
    /**
     * Type 0 boss movement: 1 sweeps left and 2 right (both sinking 1 px a frame), 4 rises to y
     * 12, 5 chases the player.
     */
    private int bossState;
    /**
     * Counts map rows scrolled during the wave phase; the pickup schedule in update is keyed on
     * its value.
     */
    private int waveTimer;
    /**
     * Maps each score character to its index in digitImages.
     */
    private char[] digitChars;
    private String scoreText;
    private static Image[] digitImages;
    private int shotSpeed;
    private int shotMinY;
    /**
     * Requests for one more leg animation step on the left or right side of the type 0 boss.
     */
    private boolean stepLeft;
    private boolean stepRight;
    /**
     * Which way the middle leg frame moves next: true moves leftFrame to 6 (rightFrame to 3),
     * false moves it to 4 (rightFrame to 1).
     */
    private boolean leftPhase;
    private boolean rightPhase;
    public boolean vibrateEnabled;
    public boolean tick;
    private int leftFrame;
    private int rightFrame;
    /**
     * Set once the boss has descended to y 20; only then does a type 1 boss start bombing.
     */
    private boolean bossEntered;
    /**
     * Set when the boss death animation ends; it lets update end the level.
     */
    private boolean bossGone;
    public boolean scrolling;
    /**
     * Set when the wave phase is over; from then on the boss is spawned and enemies are recycled
     * as its minions.
     */
    private boolean levelOver;
    private boolean gameWon;
    /**
     * Set when the player has flown past y -40 after the boss fight; the next update saves or
     * reports and stops the thread.
     */
    private boolean finished;

    private boolean[] bulletActive;
    private int[] bulletX;
    private int[] bulletY;
    /**
     * Sideways pixels per frame of each enemy bullet during the wave phase: 0 or ±2.
     */
    private int[] bulletDrift;

    /**
     * Width of the boss box that player shots are tested against: 42 for type 0, 73 for type 1.
     */
    public int bossWidth;
    /**
     * True while a boss volley is out; cleared when bullet slot 2 lands, which lets the boss fire
     * a new volley.
     */
    private boolean bulletsSpawned;
    /**
     * Static index of the next slotFilled entry that fillSlot marks; startLevel resets it to 0.
     */
    public static int filledSlots;
    /**
     * Minions the type 1 boss still releases; each release recycles enemy bombsLeft, so enemies 9
     * down to 1 come out.
     */
    private int bombsLeft;
    private int bombTimer;
    private boolean bombing;
    /**
     * Pixels scrolled per frame; scrollY only reaches 208 exactly if this divides 32.
     */
    private int scrollStep;
    private int[][] slotPositions;
    public boolean fireHeld;
    /**
     * While true, run keeps its 50 ms rhythm but skips update.
     */
    public boolean paused;
    public int bossType;
    public int bossHealth;
    public int bossX;
    public int bossY;
    /**
     * Number of times the map has wrapped back to row 0; the wave phase ends when it equals
     * spawnTarget.
     */
    private int spawnCount;
    private int spawnTarget;
    /**
     * Counts frames of the hurt flash, which ends once it passes 60: starting from 0 the flash
     * lasts 61 frames, from 30 it lasts 31.
     */
    public int hitTimer;
    private int tickDelay;
    private int exhaustFrame;
    /**
     * Shared token so that only one enemy dives at a time; a dive takes it and the dive's end or
     * the enemy's reset hands it back.
     */
    private boolean diveFree;

    /**
     * Kills per enemy group (states 0-1, 2-3, 4-5, 6-7, 8-10), passed to showResults.
     */
    public int killsByType[];
    public Random random;
    public ToxicTerror midlet;
    /**
     * One flag per boss slot drawn by drawSlot, set in order by fillSlot.
     */
    public boolean slotFilled[];

    /**
     * Sets defaults, reads the HUD images and fills spawnTable; it does not start the thread.
     * startLevel resets most of these fields, but scrollY, scrollStep, the player limits, floorY,
     * groundY and the enemy bounce bounds keep the values set here.
     */
    public LevelScene(ToxicTerror midlet, Graphics g, GameCanvas parentScreen, Image[] digits) {
        enemyOrder = new int[10];
        digitChars = new char[]{'0','1','2','3','4','5','6','7','8','9'};
        bulletX = new int[5];
        bulletY = new int[5];
        bulletDrift = new int[5];
        // Draw positions for the 10 boss slots, as {x, y} pairs in the same order as
        // slotFilled.
        slotPositions = new int[][]{{68,42},{88,56},{60,34},{72,56},{30,36},{42,54},{83,40},{34,29},{52,52},{36,25}};
        killsByType = new int[5];
        slotFilled = new boolean[10];
        bulletActive = new boolean[5];
        shotSpeed = 10;
        shotMinY = -5;
        shotLeftX = new int[8];
        shotMidX = new int[8];
        shotRightX = new int[8];
        shotY = new int[8];
        shotTimer = new int[8];
        shotType = new int[8];
        shotPower = new int[8];
        shotActive = new boolean[8];
        enemyX = new int[10];
        enemyY = new int[10];
        enemyState = new int[10];
        deathFrame = new int[10];
        wingFrameA = new int[10];
        wingFrameB = new int[10];
        wingFrameC = new int[10];
        enemyDx = new int[10];
        enemyDy = new int[10];
        enemyHp = new int[10];
        dropTimer = new int[10];
        floorY = 240;
        enemyMinX = -10;
        enemyMaxX = 118;
        enemyColumn = 0;
        playerColumn = 0;
        freeBulletSlot = 4;
        spawnTable = new int[10][3][2];
        shotHit = new boolean[10];
        touchedPlayer = new boolean[10];
        leftScreen = new boolean[10];
        wasHit = new boolean[10];
        escaping = new boolean[10];
        enemyActive = new boolean[10];
        enemyDying = new boolean[10];
        hitFlash = new boolean[10];
        dropCooldown = new boolean[10];
        diving = new boolean[10];
        diveCapable = new boolean[10];
        diveFree = true;
        tileHeight = 32;
        scrollY = 176;
        visibleRows = 8;
        scrollRow = 0;
        scrollStep = 1;
        topLimit = 16;
        bottomLimit = 170;
        leftLimit = -3;
        rightLimit = 99;
        spawnCount = 0;
        hitTimer = 0;
        tickDelay = 0;
        groundY = 208;
        screenWidth = 176;
        startX = 49;
        landY = 70;
        playerFrame = 1;
        playerX = startX;
        playerY = groundY;
        score = 0;
        lives = 3;
        health = 12;
        speedX = 0;
        speedY = 4;
        shotIndex = 0;
        shotMode = 0;
        level = 1;
        bombTimer = 0;
        bossWingA = 23;
        bossWingB = 26;
        bossWingC = 29;
        waveTimer = 0;
        pickupFalling = false;
        pickupShown = false;
        bombsLeft = 9;
        random = new Random();
        bossHit = false;
        fireHeld = false;
        bombing = false;
        gameWon = false;
        vibrateEnabled = true;
        this.midlet = midlet;
        graphics = g;
        screen = parentScreen;
        digitImages = digits;

        // If opening, reading or decoding fails, the exception is dropped and any HUD image not
        // yet created stays null.
        try {
            int readByte = 0;
            InputStream is = getClass().getResourceAsStream("/gm.aga");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while ((readByte = is.read()) != -1) buf.write(readByte);
            is.close();
            byte[] arr = buf.toByteArray();
            // Each image starts where the previous one ends: 0+106 = 106, 106+110 = 216, 216+195 =
            // 411, 411+179 = 590 and 590+156 = 746.
            hudImages[0] = Image.createImage(arr, 0, 106);
            hudImages[1] = Image.createImage(arr, 106, 110);
            hudImages[2] = Image.createImage(arr, 216, 195);
            hudImages[3] = Image.createImage(arr, 411, 179);
            hudImages[4] = Image.createImage(arr, 590, 156);
            hudImages[5] = Image.createImage(arr, 746, 6070);
            System.gc();
        } catch (Exception e) {}

        // Spawn table
        spawnTable[0][0][0]=0;   spawnTable[0][0][1]=-30;  spawnTable[0][1][0]=67;  spawnTable[0][1][1]=-87;  spawnTable[0][2][0]=26;  spawnTable[0][2][1]=-152;
        // startLevel picks only from the first two choices of a row, while resetEnemy picks from
        // all three.
        spawnTable[1][0][0]=90;  spawnTable[1][0][1]=-32;  spawnTable[1][1][0]=23;  spawnTable[1][1][1]=-64;  spawnTable[1][2][0]=64;  spawnTable[1][2][1]=-125;
        spawnTable[2][0][0]=36;  spawnTable[2][0][1]=-32;  spawnTable[2][1][0]=31;  spawnTable[2][1][1]=-88;  spawnTable[2][2][0]=80;  spawnTable[2][2][1]=-152;
        spawnTable[3][0][0]=67;  spawnTable[3][0][1]=-60;  spawnTable[3][1][0]=105; spawnTable[3][1][1]=-89;  spawnTable[3][2][0]=-2;  spawnTable[3][2][1]=-150;
        spawnTable[4][0][0]=54;  spawnTable[4][0][1]=-35;  spawnTable[4][1][0]=13;  spawnTable[4][1][1]=-84;  spawnTable[4][2][0]=44;  spawnTable[4][2][1]=-155;
        spawnTable[5][0][0]=95;  spawnTable[5][0][1]=-62;  spawnTable[5][1][0]=28;  spawnTable[5][1][1]=-124; spawnTable[5][2][0]=62;  spawnTable[5][2][1]=-147;
        spawnTable[6][0][0]=5;   spawnTable[6][0][1]=-60;  spawnTable[6][1][0]=41;  spawnTable[6][1][1]=-32;  spawnTable[6][2][0]=10;  spawnTable[6][2][1]=-120;
        spawnTable[7][0][0]=0;   spawnTable[7][0][1]=-30;  spawnTable[7][1][0]=67;  spawnTable[7][1][1]=-87;  spawnTable[7][2][0]=36;  spawnTable[7][2][1]=-152;
        spawnTable[8][0][0]=59;  spawnTable[8][0][1]=-55;  spawnTable[8][1][0]=-2;  spawnTable[8][1][1]=-90;  spawnTable[8][2][0]=108; spawnTable[8][2][1]=-124;
        spawnTable[9][0][0]=72;  spawnTable[9][0][1]=-30;  spawnTable[9][1][0]=46;  spawnTable[9][1][1]=-122; spawnTable[9][2][0]=8;   spawnTable[9][2][1]=-154;
    }

    // one frame of the game (called from the thread)
    public final synchronized void update() {
        // A row takes 32 frames to scroll by at scrollStep 1, so a 40-row map (32 steps before
        // wrapping) takes 1024 frames, about 51 s, per pass. waveTimer and spawnCount stop
        // counting once levelOver is set.
        if (scrolling) {
            if (scrollRow < rowCount - visibleRows) {
                scrollY += scrollStep;
                if (scrollY == 208) { scrollRow++; scrollY = 176; if (!levelOver) waveTimer++; }
            } else {
                scrollRow = 0; scrollY = 176;
                if (!levelOver) spawnCount++;
            }
        }

        // Rows are drawn from scrollY upward, one tileHeight apart, and only those whose top lies
        // between -32 and groundY are drawn; anchor 20 is Graphics.TOP|LEFT.
        int tileY = scrollY;
        for (int row = scrollRow; row < scrollRow + visibleRows; row++) {
            if (tileY >= -32 && tileY < groundY) {
                // Four 32 px columns cover x 0 to 127.
                graphics.drawImage(tileImages[tileMap[row][0]],  0, tileY, 20);
                graphics.drawImage(tileImages[tileMap[row][1]], 32, tileY, 20);
                graphics.drawImage(tileImages[tileMap[row][2]], 64, tileY, 20);
                graphics.drawImage(tileImages[tileMap[row][3]], 96, tileY, 20);
            }
            tileY -= tileHeight;
        }

        // pickup falling
        if (pickupFalling) {
            // The pickup falls 1 px a frame, about 228 frames from y -20 to groundY. It is caught
            // when its left or right edge (it is 15 px wide) lies between playerX+7 and playerX+25
            // and it lies vertically inside playerY+5 to playerY+25.
            if (pickupY < groundY) {
                pickupY++;
                graphics.drawImage(sprites[pickupType], pickupX, pickupY, 20);
                if ((pickupX > playerX+7 && pickupX < playerX+25) || (pickupX+15 > playerX+7 && pickupX+15 < playerX+25)) {
                    if (pickupY > playerY+5 && pickupY+15 < playerY+25) {
                        pickupShown = true;
                        pickupFalling = false;
                        switch (pickupType) {
                            // Type 8 gives a life up to 3 plus full health and resets the weapon;
                            // 9 scores level×100, so 300 on level 3; 10, 11 and 12 switch the
                            // weapon to modes 3, 1 and 2.
                            case 8: if (lives < 3) lives++; health = 12; shotMode = 0; break;
                            case 9: score += level * 100; break;
                            case 10: shotMode = 3; break;
                            case 11: shotMode = 1; break;
                            case 12: shotMode = 2; break;
                        }
                    }
                }
            } else pickupFalling = false;
        } else if (!levelOver) {
            // drop pickups on wave timers
            switch (level) {
                case 1:
                    switch (waveTimer) {
                        case 5:  pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 17: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=11; break;
                        case 29: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (shotMode==0) pickupType=11; else pickupType=9; break;
                    }
                    break;
                case 2:
                    switch (waveTimer) {
                        case 2:  pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 12: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (lives==1) pickupType=8; else pickupType=9; break;
                        case 19: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=12; break;
                        case 29: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 39: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 49: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (shotMode==0) pickupType=12; else pickupType=9; break;
                    }
                    break;
                case 3:
                    switch (waveTimer) {
                        case 2:  pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 12: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (lives==1) pickupType=8; else pickupType=9; break;
                        case 19: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=11; break;
                        case 29: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 39: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 49: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (lives==1) pickupType=8; else pickupType=9; break;
                        case 59: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 69: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (shotMode==0) pickupType=11; else pickupType=9; break;
                    }
                    break;
                case 4:
                    switch (waveTimer) {
                        case 2:  pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 12: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (lives==1) pickupType=8; else pickupType=9; break;
                        case 19: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=10; break;
                        case 29: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 39: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 49: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (lives==1) pickupType=8; else pickupType=9; break;
                        case 59: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                        case 69: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (shotMode==0) pickupType=10; else pickupType=9; break;
                        case 79: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20;
                                 if (shotMode==0) pickupType=10; else pickupType=9; break;
                        case 89: pickupShown=false; pickupFalling=true; pickupX=Math.abs(random.nextInt()%110)+2; pickupY=-20; pickupType=9; break;
                    }
                    break;
            }
        }

        // tick is raised every third frame; the player fires on ticks
        if (tickDelay == 0) {
            // With tickDelay reset to 2, tick is true one frame in three; at 50 ms per frame that
            // is about every 150 ms.
            tickDelay = 2;
            tick = true;
            // Shots start only on ticks while autofire is on and the player is neither dying,
            // leaving nor entering, so one shot every three frames.
            if (autofire && !dead && !ended && !entering) {
                fireShot();
                shotIndex++;
                // With the player near y 140 a shot passes y -5 within 15 frames, well before its
                // slot comes round again after 7 ticks, which is 21 frames.
                if (shotIndex == 7) shotIndex = 0;
            }
        } else {
            tick = false;
            tickDelay--;
        }

        // boss logic
        if (bossActive) {
            // The boss descends from its start y to y 20: 3 px a frame on levels 1 and 3, and with
            // the scroll on levels 2 and 4, where the scroll then stops.
            if (!bossEntered) {
                if (bossY < 20) {
                    if (level != 2 && level != 4) bossY += 3; else bossY += scrollStep;
                } else {
                    if (level == 2 || level == 4) { scrolling = false; bossY += scrollStep; }
                    bossEntered = true;
                    if (bossType == 1) bombing = true;
                }
            }

            if (bossType == 0) {
                // first boss type: moves around and chases the player
                if (!bossDead) {
                    // On each tick a random pick may request leg steps: 0 requests none, 1 the
                    // left leg, 2 both.
                    if (tick) {
                        if (!stepLeft && !stepRight) {
                            int dir = Math.abs(random.nextInt() % 3);
                            switch (dir) {
                                case 1: stepLeft=true; stepRight=false; break;
                                case 2: stepLeft=true; stepRight=true;  break;
                                case 3: stepLeft=false; stepRight=true; break;
                            }
                        }
                        if (stepLeft) {
                            // A requested step moves the leg until it is back on the middle frame:
                            // from 4 it moves to 5, and from 5 it moves out to 6 (or 4, by
                            // leftPhase) and back to 5 on the next tick; rightFrame does the same
                            // with 1 to 3.
                            switch (leftFrame) {
                                case 4: leftFrame=5; leftPhase=true; stepLeft=false; break;
                                case 5: if (leftPhase) leftFrame=6; else leftFrame=4; break;
                                case 6: leftFrame=5; leftPhase=false; stepLeft=false; break;
                            }
                        }
                        if (stepRight) {
                            switch (rightFrame) {
                                case 1: rightFrame=2; rightPhase=true; stepRight=false; break;
                                case 2: if (rightPhase) rightFrame=3; else rightFrame=1; break;
                                case 3: rightFrame=2; rightPhase=false; stepRight=false; break;
                            }
                        }
                    }

                    // A hit shows three flash pieces around the boss for three frames (wing index
                    // 23, 24, 25) and then resets them.
                    if (bossHit) {
                        switch (bossWingA) {
                            case 23: bossWingA=24; bossWingB=27; bossWingC=30; break;
                            case 24: bossWingA=25; bossWingB=28; bossWingC=29; break;
                            case 25: bossHit=false; bossWingA=23; bossWingB=26; bossWingC=31; break;
                        }
                        graphics.drawImage(sprites[bossWingA], bossX-10, bossY+16, 20);
                        graphics.drawImage(sprites[bossWingB], bossX+39, bossY+16, 20);
                        graphics.drawImage(sprites[bossWingC], bossX+21, bossY-13, 20);
                    }

                    switch (bossState) {
                        case 1:
                            if (bossX > -10) { bossX -= 3; bossY++; }
                            else bossState = 2;
                            break;
                        case 2:
                            if (bossX < 95) { bossX += 3; bossY++; }
                            else bossState = 1;
                            break;
                        case 4:
                            if (bossY > 12) bossY -= 3;
                            else bossState = 5;
                            break;
                        // The boss moves 2 px on each axis until it lies within a window around
                        // the player (its top no more than 20 below the player and its bottom no
                        // more than 30 above, with a similar window for x); once no axis moves, it
                        // rises again (state 4).
                        case 5: {
                            boolean moveDown=true, moveUp=true, moveRight=true, moveLeft=true;
                            if (bossY + 30 < playerY) bossY += 2; else moveDown=false;
                            if (bossY > playerY + 20) bossY -= 2; else moveUp=false;
                            if (bossX + 35 < playerX) bossX += 2; else moveRight=false;
                            if (bossX > playerX + 20) bossX -= 2; else moveLeft=false;
                            if (!moveDown && !moveUp && !moveRight && !moveLeft)
                                bossState = 4;
                            break;
                        }
                    }

                    // A boss that has sunk below y 140, or whose target has died, goes back to
                    // rising.
                    if (bossY > 140 || dead) bossState = 4;

                    // boss hits player
                    if (!hurt) {
                        // Contact uses the boss's bottom corners, x and x+45 at y+35, against the
                        // player's 25 px box; a hit costs 5 health and, with hitTimer at 30, gives
                        // a 31-frame flash.
                        if (((bossX > playerX && bossX < playerX+25) || (bossX+45 > playerX && bossX+45 < playerX+25))
                            && bossY+35 > playerY && bossY+35 < playerY+25) {
                            if (!hitCooldown) {
                                if (health > 0) {
                                    health -= 5;
                                    hurt = true;
                                    hitTimer = 30;
                                    hitCooldown = true;
                                } else {
                                    dead = true;
                                    hurt = false;
                                    inControl = false;
                                }
                                // After contact the boss backs off: it rises if below y 40,
                                // otherwise it starts sweeping left.
                                if (bossY > 40) bossState = 4; else bossState = 1;
                                if (vibrateEnabled) {
                                    try { ToxicTerror.display.vibrate(250); } catch (Exception ex) {}
                                }
                            }
                        } else hitCooldown = false;
                    }

                    // bullets
                    if (!bulletsSpawned) {
                        bulletsSpawned = true;
                        bulletActive[0]=true; bulletX[0]=bossX+20; bulletY[0]=bossY+30;
                        bulletActive[1]=true; bulletX[1]=bossX+20; bulletY[1]=bossY+30;
                        bulletActive[2]=true; bulletX[2]=bossX+20; bulletY[2]=bossY+30;
                        bulletActive[3]=true; bulletX[3]=bossX+20; bulletY[3]=bossY+30;
                        bulletActive[4]=true; bulletX[4]=bossX+20; bulletY[4]=bossY+30;
                    } else {
                        updateBullet(0); updateBullet(1); updateBullet(2);
                        updateBullet(3); updateBullet(4);
                    }

                    // draw boss body parts
                    graphics.drawImage(partSprites[bossFrame], bossX, bossY, 20);
                    graphics.drawImage(partSprites[rightFrame], bossX-6, bossY+20, 20);
                    graphics.drawImage(partSprites[leftFrame], bossX+27, bossY+20, 20);

                } else {
                    // boss dying
                    if (tick) {
                        switch (bossFrame) {
                            case 13: bossFrame=14; break;
                            case 14: bossFrame=15; break;
                            case 15: bossGone=true; bossActive=false; break;
                        }
                    }
                    graphics.drawImage(sprites[bossFrame], bossX+10, bossY+5, 20);
                }
            } else if (bossType == 1) {
                // second boss type: stays in place and sends enemies out
                if (!bossDead) {
                    graphics.drawImage(partSprites[bossFrame], bossX, bossY, 20);
                    // Each slot is drawn only once the matching slotFilled flag is set.
                    drawSlot(0); drawSlot(1); drawSlot(2); drawSlot(3);
                    drawSlot(4); drawSlot(5); drawSlot(6); drawSlot(7);
                    drawSlot(8); drawSlot(9);

                    if (!bulletsSpawned) {
                        bulletsSpawned = true;
                        bulletActive[0]=true; bulletX[0]=bossX+10; bulletY[0]=bossY+10;
                        bulletActive[1]=true; bulletX[1]=bossX+10; bulletY[1]=bossY+10;
                        bulletActive[2]=true; bulletX[2]=bossX+10; bulletY[2]=bossY+10;
                        bulletActive[3]=true; bulletX[3]=bossX+10; bulletY[3]=bossY+10;
                        bulletActive[4]=true; bulletX[4]=bossX+10; bulletY[4]=bossY+10;
                    } else {
                        updateBullet(0); updateBullet(1); updateBullet(2);
                        updateBullet(3); updateBullet(4);
                    }

                    // One minion is released every 5 frames, so nine releases take 45 frames; with
                    // levelOver set and the boss alive, resetEnemy reactivates each one at the
                    // boss.
                    if (bombing) {
                        bombTimer++;
                        if (bombsLeft > 0) {
                            if (bombTimer == 5) { resetEnemy(bombsLeft); bombsLeft--; bombTimer = 0; }
                        } else bombing = false;
                    }

                    // The player flying above y 50 counts as touching this boss: each such frame
                    // costs 5 health, and at health 0 or less the player dies.
                    if (playerY < 50) {
                        if (health > 0) {
                            health -= 5;
                            hurt = true;
                            hitTimer = 20;
                            hitCooldown = true;
                        } else {
                            dead = true;
                        }
                        if (bossY > 40) bossState = 4; else bossState = 1;
                        if (vibrateEnabled) {
                            try { ToxicTerror.display.vibrate(250); } catch (Exception ex) {}
                        }
                    }
                } else {
                    // This boss explodes as four copies of the same explosion frame spread over
                    // its body.
                    if (tick) {
                        switch (bossFrame) {
                            case 13: bossFrame=14; break;
                            case 14: bossFrame=15; break;
                            case 15: bossGone=true; bossActive=false; break;
                        }
                    }
                    graphics.drawImage(sprites[bossFrame], bossX+10, bossY+5, 20);
                    graphics.drawImage(sprites[bossFrame], bossX+25, bossY+15, 20);
                    graphics.drawImage(sprites[bossFrame], bossX+35, bossY+25, 20);
                    graphics.drawImage(sprites[bossFrame], bossX+45, bossY+8, 20);
                }
            }
        }

        // update all shots
        if (shotActive[0]) updateShot(0); if (shotActive[1]) updateShot(1);
        if (shotActive[2]) updateShot(2); if (shotActive[3]) updateShot(3);
        if (shotActive[4]) updateShot(4); if (shotActive[5]) updateShot(5);
        if (shotActive[6]) updateShot(6); if (shotActive[7]) updateShot(7);

        // update enemies
        if (enemyActive[0]) updateEnemy(0); if (enemyActive[1]) updateEnemy(1);
        if (enemyActive[2]) updateEnemy(2); if (enemyActive[3]) updateEnemy(3);
        if (enemyActive[4]) updateEnemy(4); if (enemyActive[5]) updateEnemy(5);
        if (enemyActive[6]) updateEnemy(6); if (enemyActive[7]) updateEnemy(7);
        if (enemyActive[8]) updateEnemy(8); if (enemyActive[9]) updateEnemy(9);

        // move bullets
        if (!levelOver) {
            if (bulletActive[0]) updateBullet(0); if (bulletActive[1]) updateBullet(1);
            if (bulletActive[2]) updateBullet(2); if (bulletActive[3]) updateBullet(3);
            if (bulletActive[4]) updateBullet(4);
        }

        // At 4 px a frame the entry climb from groundY 208 to landY 140 takes 17 frames, and then
        // firing and control start.
        if (entering) {
            if (playerY > landY) playerY -= speedY;
            else { autofire=true; entering=false; speedY=0; inControl=true; }
        }

        // invincibility flash
        if (hurt) {
            switch (playerFrame) {
                case 1: playerFrame=16; break;
                case 2: playerFrame=17; break;
                case 3: playerFrame=18; break;
                case 16: playerFrame=1; break;
                case 17: playerFrame=2; break;
                case 18: playerFrame=3; break;
            }
            hitTimer++;
            if (hitTimer > 60) {
                hurt = false; hitTimer = 0; showPlayer = true;
                switch (playerFrame) {
                    case 16: playerFrame=1; break;
                    case 17: playerFrame=2; break;
                    case 18: playerFrame=3; break;
                }
            }
        }

        // The death animation is forced to start at frame 13 and steps once per tick; after frame
        // 15 a life is lost, and with none left the game quits, otherwise the player flies in
        // again.
        if (dead) {
            if (playerFrame != 13 && playerFrame != 14 && playerFrame != 15) playerFrame = 13;
            if (tick) {
                switch (playerFrame) {
                    case 13: playerFrame=14; break;
                    case 14: playerFrame=15; break;
                    case 15:
                        showPlayer = false;
                        lives--;
                        if (lives <= 0) { quit = true; }
                        else { dead=false; resetPlayer(); }
                        break;
                }
            }
        }

        // The position is updated before the limit test, so the player overshoots a limit by one
        // step and stops there; hitting a side limit also resets the ship frame to 1.
        if (!dead && !entering) {
            playerY += speedY;
            playerX += speedX;
            if (playerX > rightLimit || playerX < leftLimit) { speedX = 0; playerFrame = 1; }
            if (playerY > bottomLimit || playerY < topLimit) speedY = 0;
        }

        // Once the boss is gone the player climbs 10 px a frame until it is above y -40, and then
        // the level is finished.
        if (ended && !entering && !dead) {
            autofire = false;
            if (playerY > -40) speedY = -10; else finished = true;
        }

        if (showPlayer) {
            graphics.drawImage(sprites[playerFrame], playerX, playerY, 20);
            if (!dead) {
                // The exhaust sits under the ship and advances one frame per update.
                switch (exhaustFrame) {
                    // The exhaust cycles through sprites 19 to 22; exhaustFrame must start at one
                    // of these values (startLevel sets 19) or nothing is drawn.
                    case 19: exhaustFrame=20; graphics.drawImage(sprites[19], playerX+11, playerY+30, 20); break;
                    case 20: exhaustFrame=21; graphics.drawImage(sprites[20], playerX+11, playerY+30, 20); break;
                    case 21: exhaustFrame=22; graphics.drawImage(sprites[21], playerX+11, playerY+30, 20); break;
                    case 22: exhaustFrame=19; graphics.drawImage(sprites[22], playerX+10, playerY+30, 20); break;
                }
            }
        }

        // HUD panel on the right side, from x 123.
        graphics.drawImage(hudImages[5], 123, 0, 20);

        // One life icon (hudImages[3]) per remaining life and an empty icon (hudImages[4]) for
        // each lost one, in three spots 13 px apart.
        switch (lives) {
            case 0:
                graphics.drawImage(hudImages[4], 134, 111, 20);
                graphics.drawImage(hudImages[4], 147, 111, 20);
                graphics.drawImage(hudImages[4], 160, 111, 20);
                break;
            case 1:
                graphics.drawImage(hudImages[3], 134, 111, 20);
                graphics.drawImage(hudImages[4], 147, 111, 20);
                graphics.drawImage(hudImages[4], 160, 111, 20);
                break;
            case 2:
                graphics.drawImage(hudImages[3], 134, 111, 20);
                graphics.drawImage(hudImages[3], 147, 111, 20);
                graphics.drawImage(hudImages[4], 160, 111, 20);
                break;
            case 3:
                graphics.drawImage(hudImages[3], 134, 111, 20);
                graphics.drawImage(hudImages[3], 147, 111, 20);
                graphics.drawImage(hudImages[3], 160, 111, 20);
                break;
        }

        // score display
        int scoreX = 160;
        // The score is padded to five characters, so 42 becomes "00042"; for scores of 100000 or
        // more only the first five characters are drawn.
        if (score < 10) scoreText = "0000" + score;
        else if (score < 100 && score > 9) scoreText = "000" + score;
        else if (score >= 100 && score < 1000) scoreText = "00" + score;
        else if (score >= 1000 && score < 10000) scoreText = "0" + score;
        else if (score >= 10000) scoreText = "" + score;

        // Characters are drawn right to left from x 160, each 7 px left of the last; the inner
        // loop finds the digit image whose character matches.
        for (int ch = 4; ch >= 0; ch--) {
            char digit = scoreText.charAt(ch);
            for (int di = 9; di >= 0; di--) {
                if (digit == digitChars[di]) {
                    graphics.drawImage(digitImages[di], scoreX, 15, 20);
                    scoreX -= 7;
                }
            }
        }

        // health bar
        int healthX = 165;
        // Twelve cells, 3 px apart, from x 165 leftward to x 132: cell hi uses hudImages[1] when
        // health is at least hi, so at health 7 the seven leftmost cells use it and the five
        // rightmost use hudImages[0].
        for (int hi = 12; hi > 0; hi--) {
            if (health >= hi) graphics.drawImage(hudImages[1], healthX, 53, 20);
            else graphics.drawImage(hudImages[0], healthX, 53, 20);
            healthX -= 3;
        }

        if (pickupShown) graphics.drawImage(sprites[pickupType], 132, 160, 20);

        // In the boss phase the boss spawns once, when none is active or gone and the player is
        // alive; its death sets bossGone, which then starts the end sequence.
        if (levelOver) {
            if (bossGone && !ended && !finished) { ended = true; inControl = false; }
            if (!bossGone && !bossActive && !dead) {
                bossActive = true; bossDead = false;
                switch (level) {
                    // Levels 1 and 3 use the roaming boss type 0, levels 2 and 4 the static type
                    // 1, with level-dependent health.
                    case 1: bossType=0; bossX=43; bossY=-20; bossHealth=45;  bossWidth=42; break;
                    case 2: bossType=1; bossX=27; bossY=-40; bossHealth=30;  bossWidth=73; break;
                    case 3: bossType=0; bossX=43; bossY=-20; bossHealth=55;  bossWidth=42; break;
                    case 4: bossType=1; bossX=27; bossY=-40; bossHealth=65;  bossWidth=73; break;
                }
                bossFrame = 0;
            }
        } else {
            // Once the map has wrapped spawnTarget times, every enemy is marked escaping so it
            // leaves instead of respawning; when none is active the boss phase starts.
            if (spawnCount == spawnTarget) {
                escaping[0]=true; escaping[1]=true; escaping[2]=true; escaping[3]=true;
                escaping[4]=true; escaping[5]=true; escaping[6]=true; escaping[7]=true;
                escaping[8]=true; escaping[9]=true;
                if (!enemyActive[0] && !enemyActive[1] && !enemyActive[2] && !enemyActive[3] &&
                    !enemyActive[4] && !enemyActive[5] && !enemyActive[6] && !enemyActive[7] &&
                    !enemyActive[8] && !enemyActive[9])
                    levelOver = true;
            }
        }

        // After the last level the game is won; otherwise progress for the next level is saved
        // first, and in both cases the results are shown and the thread stops.
        if (finished) {
            if (level == 4) gameWon = true;
            else { screen.saveGame(level+1, lives, health, score); gameWon = false; }
            screen.showResults(gameWon, killsByType, score);
            running = false;
        }

        if (quit) {
            screen.gameOver(score);
            running = false;
            thread = null;
        }

        // Repaints only the play area, x 16 to 192 and y 0 to 208; serviceRepaints then waits for
        // that paint before the frame ends.
        screen.repaint(16, 0, screenWidth, groundY);
        screen.serviceRepaints();
    }

    private void drawSlot(int slot) {
        if (slotFilled[slot])
            graphics.drawImage(partSprites[1], slotPositions[slot][0], slotPositions[slot][1], 20);
    }

    // fire player shot
    public final void fireShot() {
        // Each shot carries its own type and power, so changing shotMode later does not alter
        // shots already in flight.
        shotType[shotIndex] = shotMode;
        switch (shotMode) {
            // Mode 0: one shot from the ship's centre with power 1; mode 1: two side shots lower
            // down with power 2; mode 2: one shot of another image with power 2; mode 3: three
            // columns with power 3.
            case 0:
                shotLeftX[shotIndex] = playerX + 15;
                shotY[shotIndex] = playerY - 5;
                shotPower[shotIndex] = 1; break;
            case 1:
                shotLeftX[shotIndex] = playerX + 6;  shotMidX[shotIndex] = playerX + 22;
                shotY[shotIndex] = playerY + 2;
                shotPower[shotIndex] = 2; break;
            case 2:
                shotLeftX[shotIndex] = playerX + 12; shotY[shotIndex] = playerY - 5;
                shotPower[shotIndex] = 2; break;
            case 3:
                shotLeftX[shotIndex] = playerX + 7;  shotMidX[shotIndex] = playerX + 15;
                shotRightX[shotIndex] = playerX + 23; shotY[shotIndex] = playerY - 5;
                shotPower[shotIndex] = 3; break;
        }
        shotActive[shotIndex] = true;
    }

    // move one player shot
    private void updateShot(int slot) {
        // A shot rises 10 px a frame; once above y -5 it is deactivated and parked at (-50, 50),
        // so its columns fall outside every boss and enemy box.
        shotY[slot] -= shotSpeed;
        if (shotY[slot] < shotMinY) {
            shotActive[slot] = false;
            shotRightX[slot] = shotMidX[slot] = shotLeftX[slot] = -50;
            shotY[slot] = 50;
        }
        // A hit needs any shot column strictly inside the boss width, the shot within 20 px below
        // bossY, and the boss already below y 0.
        if (bossActive && !bossDead &&
            ((shotLeftX[slot]  > bossX && shotLeftX[slot]  < bossX+bossWidth) ||
             (shotMidX[slot]   > bossX && shotMidX[slot]   < bossX+bossWidth) ||
             (shotRightX[slot] > bossX && shotRightX[slot] < bossX+bossWidth)) &&
            shotY[slot] > bossY && shotY[slot] < bossY+20 && bossY > 0) {
            // When health reaches 0 the boss switches to its death frames; otherwise the hit flash
            // starts.
            bossHealth -= shotPower[slot];
            if (bossHealth <= 0) { bossDead = true; bossFrame = 13; }
            else bossHit = true;
            shotActive[slot] = false;
            shotRightX[slot] = shotMidX[slot] = shotLeftX[slot] = -50;
            shotY[slot] = 50;
            // Scrolling stops only for the level 2 and 4 bosses, so only their hits mark slots.
            if (!scrolling) fillSlot();
        }
        // Shots are not drawn while the player enters or leaves, but they still move and hit.
        if (!ended && !entering) {
            switch (shotType[slot]) {
                case 0: graphics.drawImage(sprites[5], shotLeftX[slot], shotY[slot], 20); break;
                case 1:
                    graphics.drawImage(sprites[5], shotLeftX[slot], shotY[slot], 20);
                    graphics.drawImage(sprites[5], shotMidX[slot],  shotY[slot], 20); break;
                case 2: graphics.drawImage(sprites[4], shotLeftX[slot], shotY[slot], 20); break;
                case 3:
                    graphics.drawImage(sprites[7], shotLeftX[slot],  shotY[slot],   20);
                    graphics.drawImage(sprites[7], shotMidX[slot],   shotY[slot]-4, 20);
                    graphics.drawImage(sprites[7], shotRightX[slot], shotY[slot],   20); break;
            }
        }
    }

    /**
     * Resets all level state from savedGame (index 0 is the level, 2 the lives, 3 the health, 4
     * the score; index 1 is not read) and starts a new frame thread. Every switch covers levels
     * 1-4 only. Call it when no thread is running, or two threads will update the same state.
     */
    public final void startLevel(boolean vibrate, byte[][] map, int[] savedGame,
                                  Image[] tiles, Image[] parts, Image[] levelImages, Image[] enemies) {
        tileImages = tiles;
        tileMap = map;
        partSprites = parts;
        sprites = levelImages;
        enemySprites = enemies;
        vibrateEnabled = vibrate;
        scrollRow = 0;
        rowCount = tileMap.length;
        level = savedGame[0];
        lives = savedGame[2];
        health = savedGame[3];
        // A saved health below 2 is raised to 2.
        if (health < 2) health = 2;
        score = savedGame[4];
        hitTimer = 0;
        tickDelay = 0;
        exhaustFrame = 19;
        startX = 49;
        // The player flies in from groundY to y 140.
        landY = 140;
        playerX = startX;
        playerY = groundY;
        playerFrame = 1;
        waveTimer = 0;
        bossState = 1;
        speedX = 0;
        speedY = 4;
        freeBulletSlot = 4;
        shotIndex = 0;
        spawnCount = 0;
        shotMode = 0;
        // filledSlots is static, so it has to be reset here along with slotFilled.
        filledSlots = 0;
        bombsLeft = 9;
        bombTimer = 0;
        leftFrame = 4;
        rightFrame = 1;
        leftPhase = true;
        rightPhase = true;
        stepLeft = false;
        stepRight = false;
        pickupFalling = false;
        killsByType[0] = 0; killsByType[1] = 0; killsByType[2] = 0; killsByType[3] = 0; killsByType[4] = 0;
        enemyColumn = 0;
        playerColumn = 0;
        // Every enemy starts as type 0 (state 0), at one of the first two start points of its
        // spawnTable row and falling 2 to 4 px a frame.
        int enemy = 9;
        while (enemy >= 0) {
            enemyState[enemy] = 0;
            enemyOrder[enemy] = enemy;
            enemyDx[enemy] = 0;
            enemyDy[enemy] = Math.abs(random.nextInt() % 3) + 2;
            int slot = Math.abs(random.nextInt() % 2);
            enemyX[enemy] = spawnTable[enemy][slot][0];
            enemyY[enemy] = spawnTable[enemy][slot][1];
            shotHit[enemy] = false;
            touchedPlayer[enemy] = false;
            leftScreen[enemy] = false;
            wasHit[enemy] = false;
            escaping[enemy] = false;
            enemyActive[enemy] = false;
            enemyDying[enemy] = false;
            hitFlash[enemy] = false;
            dropCooldown[enemy] = false;
            diving[enemy] = false;
            deathFrame[enemy] = 13;
            wingFrameA[enemy] = 23;
            wingFrameB[enemy] = 26;
            wingFrameC[enemy] = 31;
            dropTimer[enemy] = 0;

            // Starting health is 1, 2, 3 and 3 on levels 1 to 4; enemies from index 5 (index 6 on
            // level 3) can dive and drop bullets.
            switch (level) {
                case 1:
                    enemyHp[enemy] = 1;
                    if (enemy < 5) diveCapable[enemy] = false; else diveCapable[enemy] = true;
                    break;
                case 2:
                    enemyHp[enemy] = 2;
                    if (enemy < 5) diveCapable[enemy] = false; else diveCapable[enemy] = true;
                    break;
                case 3:
                    enemyHp[enemy] = 3;
                    if (enemy < 6) diveCapable[enemy] = false; else diveCapable[enemy] = true;
                    break;
                case 4:
                    enemyHp[enemy] = 3;
                    if (enemy < 5) diveCapable[enemy] = false; else diveCapable[enemy] = true;
                    break;
            }
            enemy--;
        }

        diveFree = true;

        // Levels 1 and 2 use enemies 0 to 7, level 3 adds 8 and level 4 uses all ten; the wave
        // phase lasts level+1 passes of the map.
        switch (level) {
            case 1:
                spawnTarget = 2;
                enemyActive[0]=true; enemyActive[1]=true; enemyActive[2]=true; enemyActive[3]=true;
                enemyActive[4]=true; enemyActive[5]=true; enemyActive[6]=true; enemyActive[7]=true;
                break;
            case 2:
                spawnTarget = 3;
                enemyActive[0]=true; enemyActive[1]=true; enemyActive[2]=true; enemyActive[3]=true;
                enemyActive[4]=true; enemyActive[5]=true; enemyActive[6]=true; enemyActive[7]=true;
                break;
            case 3:
                spawnTarget = 4;
                enemyActive[0]=true; enemyActive[1]=true; enemyActive[2]=true; enemyActive[3]=true;
                enemyActive[4]=true; enemyActive[5]=true; enemyActive[6]=true; enemyActive[7]=true;
                enemyActive[8]=true;
                break;
            case 4:
                spawnTarget = 5;
                enemyActive[0]=true; enemyActive[1]=true; enemyActive[2]=true; enemyActive[3]=true;
                enemyActive[4]=true; enemyActive[5]=true; enemyActive[6]=true; enemyActive[7]=true;
                enemyActive[8]=true; enemyActive[9]=true;
                break;
        }

        inControl = false;
        // The player enters flashing with hitTimer 0, so it cannot be hurt for the first 61
        // frames.
        hurt = true;
        showPlayer = true;
        entering = true;
        dead = false;
        bossHit = false;
        // The boss hit flash starts on its last step; the first hit then runs from index 25.
        bossWingA = 25;
        bossWingB = 28;
        bossWingC = 31;
        shotSpeed = 10;
        shotMinY = -5;
        int shotIdx = 7;
        while (shotIdx >= 0) {
            shotY[shotIdx] = 50;
            shotRightX[shotIdx] = shotMidX[shotIdx] = shotLeftX[shotIdx] = -50;
            shotTimer[shotIdx] = 0;
            shotType[shotIdx] = 0;
            shotPower[shotIdx] = 1;
            shotActive[shotIdx] = false;
            // The five bullet slots are reset in the same loop as the first five shot slots.
            if (shotIdx < 5) {
                bulletActive[shotIdx] = false;
                bulletDrift[shotIdx] = 0;
            }
            shotIdx--;
        }
        tick = false;
        paused = false;
        ended = false;
        finished = false;
        bossActive = false;
        bossEntered = false;
        bulletsSpawned = false;
        bossDead = false;
        hitCooldown = false;
        bombing = false;
        bossGone = false;
        levelOver = false;
        scrolling = true;
        running = true;
        quit = false;
        pickupShown = false;
        autofire = false;
        slotFilled[0]=false; slotFilled[1]=false; slotFilled[2]=false; slotFilled[3]=false;
        slotFilled[4]=false; slotFilled[5]=false; slotFilled[6]=false; slotFilled[7]=false;
        slotFilled[8]=false; slotFilled[9]=false;
        startThread();
    }

    // move one enemy bullet
    private void updateBullet(int slot) {
        // In the boss phase the five slots spread out like a fan: slot 0 moves 3 left and 3 down
        // per frame, slot 2 straight down 4, slot 4 3 right and 3 down. In the wave phase every
        // bullet falls 6 px a frame plus its drift.
        if (levelOver) {
            switch (slot) {
                case 0: bulletX[slot] -= 3; bulletY[slot] += 3; break;
                case 1: bulletX[slot] -= 2; bulletY[slot] += 4; break;
                case 2: bulletY[slot] += 4; break;
                case 3: bulletX[slot] += 2; bulletY[slot] += 4; break;
                case 4: bulletX[slot] += 3; bulletY[slot] += 3; break;
            }
        } else {
            bulletY[slot] += 6;
            bulletX[slot] += bulletDrift[slot];
        }
        // The bullet must lie fully inside the player's 25x25 box; the bullet is treated as 5x5.
        // While the player flashes (hurt), bullets pass through.
        if (!hurt && bulletX[slot] > playerX && bulletX[slot] + 5 < playerX + 25 &&
            bulletY[slot] > playerY && bulletY[slot] + 5 < playerY + 25) {
            if (health > 0) {
                // A hit at health > 0 removes the bullet and returns its slot as the ground does.
                // A hit at health <= 0 kills the player but leaves the bullet active.
                health--;
                bulletActive[slot] = false;
                if (freeBulletSlot < 5 && !levelOver) freeBulletSlot++;
                hurt = true;
                hitTimer = 30;
            } else {
                dead = true;
                hurt = false;
                inControl = false;
            }
        }
        // Landing on the ground returns the slot; slot 2 landing also lets the boss fire its next
        // volley.
        if (bulletY[slot] > groundY) {
            bulletActive[slot] = false;
            if (slot == 2) bulletsSpawned = false;
            if (freeBulletSlot < 5 && !levelOver) freeBulletSlot++;
            bulletDrift[slot] = 0;
        }
        // The bullet is drawn even on the frame it is removed.
        graphics.drawImage(sprites[0], bulletX[slot], bulletY[slot], 20);
    }

    /**
     * Recycles an enemy after its death animation, after it leaves the screen, or as a boss
     * minion. Its type moves on to the next state group, so an enemy changes type each time it
     * returns.
     */
    private void resetEnemy(int idx) {
        enemyDying[idx] = false;
        enemyDx[idx] = 0;
        deathFrame[idx] = 13;
        // A diving enemy hands back the shared diveFree flag, so another enemy may start a dive.
        if (diving[idx]) { diving[idx] = false; diveFree = true; }
        switch (level) {
            case 1:
                // Health alternates within a level: on level 1 it goes 1, 2, 1, 2; on level 4 it
                // starts at 3 and then goes 4, 5, 4, 5.
                if (enemyHp[idx] < 2) enemyHp[idx]++; else enemyHp[idx] = 1;
                // On level 1 a dive-capable enemy goes from type 0 to the bouncing 2, then the
                // diving 4 and back to 0, while the others only swap between 0 and 2; levels 2 and
                // 4 also pass through the dropping 6 and the fast diving 8.
                if (diveCapable[idx]) {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=4; break;
                        case 3: enemyState[idx]=5; break;
                        case 4: enemyState[idx]=0; break;
                        case 5: enemyState[idx]=0; break;
                    }
                } else {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=0; break;
                        case 3: enemyState[idx]=0; break;
                    }
                }
                break;
            case 2:
                if (enemyHp[idx] < 3) enemyHp[idx]++; else enemyHp[idx] = 2;
                if (diveCapable[idx]) {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=4; break;
                        case 3: enemyState[idx]=4; break;
                        case 4: enemyState[idx]=6; break;
                        case 5: enemyState[idx]=6; break;
                        case 6: enemyState[idx]=8; break;
                        case 7: enemyState[idx]=8; break;
                        case 8: enemyState[idx]=0; break;
                        case 9: enemyState[idx]=0; break;
                        case 10: enemyState[idx]=0; break;
                    }
                } else {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=0; break;
                        case 3: enemyState[idx]=0; break;
                    }
                }
                break;
            case 3:
                if (enemyHp[idx] < 4) enemyHp[idx]++; else enemyHp[idx] = 3;
                if (diveCapable[idx]) {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=4; break;
                        case 3: enemyState[idx]=4; break;
                        case 4: enemyState[idx]=6; break;
                        case 5: enemyState[idx]=6; break;
                        case 6: enemyState[idx]=0; break;
                        case 7: enemyState[idx]=0; break;
                    }
                } else {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=0; break;
                        case 3: enemyState[idx]=0; break;
                    }
                }
                break;
            case 4:
                if (enemyHp[idx] < 5) enemyHp[idx]++; else enemyHp[idx] = 4;
                if (diveCapable[idx]) {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=4; break;
                        case 3: enemyState[idx]=4; break;
                        case 4: enemyState[idx]=6; break;
                        case 5: enemyState[idx]=6; break;
                        case 6: enemyState[idx]=8; break;
                        case 7: enemyState[idx]=8; break;
                        case 8: enemyState[idx]=0; break;
                        case 9: enemyState[idx]=0; break;
                        case 10: enemyState[idx]=0; break;
                    }
                } else {
                    switch (enemyState[idx]) {
                        case 0: enemyState[idx]=2; break;
                        case 1: enemyState[idx]=2; break;
                        case 2: enemyState[idx]=0; break;
                        case 3: enemyState[idx]=0; break;
                    }
                }
                break;
        }
        // The position is still reassigned below, but an inactive enemy is no longer updated or
        // drawn.
        if (escaping[idx]) enemyActive[idx] = false;
        if (!levelOver) {
            // A wave enemy restarts at one of its three start points with a new fall speed of 2 to
            // 4, and bouncing types get a random sideways speed of ±1 or ±2.
            int pick = Math.abs(random.nextInt() % 3);
            enemyX[idx] = spawnTable[idx][pick][0];
            enemyY[idx] = spawnTable[idx][pick][1];
            enemyDy[idx] = Math.abs(random.nextInt() % 3) + 2;
            if (enemyState[idx] == 2 || enemyState[idx] == 3) {
                int dir = Math.abs(random.nextInt() % 4);
                switch (dir) {
                    case 0: enemyDx[idx] = 1;  break;
                    case 1: enemyDx[idx] = -1; break;
                    case 2: enemyDx[idx] = 2;  break;
                    case 3: enemyDx[idx] = -2; break;
                }
            }
        } else if (!bossDead) {
            // While the boss lives, the enemy becomes a minion: it is reactivated, a type 1 boss
            // releases it at x 43, its health is fixed at 3 or 4, and it drifts sideways by 0 or
            // ±1 to 2 px a frame.
            escaping[idx] = false;
            enemyActive[idx] = true;
            if (bossType == 1) {
                enemyX[idx] = 43;
                if (enemyState[idx] == 4) enemyY[idx] = 54; else enemyY[idx] = 59;
            }
            switch (level) {
                case 2: enemyHp[idx] = 3; break;
                case 4: enemyHp[idx] = 4; break;
            }
            int dir = Math.abs(random.nextInt() % 3);
            switch (dir) {
                case 0: enemyDx[idx] = 0; break;
                case 1: enemyDx[idx] = Math.abs(random.nextInt() % 2) + 1; break;
                case 2: enemyDx[idx] = (Math.abs(random.nextInt() % 2) + 1) * -1; break;
            }
        } else {
            // Once the boss is dead, minions are marked escaping so they vanish instead of
            // returning.
            escaping[idx] = true;
        }
        touchedPlayer[idx] = false;
        leftScreen[idx] = false;
        hitFlash[idx] = false;
    }

    public final void run() {
        // Each loop times one update and sleeps for the rest of 50 ms; if the update took 50 ms or
        // more it only yields. Exceptions from update are printed and the loop goes on.
        while (running) {
            long t = System.currentTimeMillis();
            try {
                if (!paused) update();
            } catch (Exception ex) {
                System.out.println(ex);
            }
            long elapsed = System.currentTimeMillis() - t;
            if (elapsed < 50L) {
                try { Thread.sleep(50L - elapsed); } catch (Exception ex) {}
            } else {
                Thread.yield();
            }
        }
    }

    private void fillSlot() {
        // filledSlots stops at 9, so after the tenth mark later hits keep setting slotFilled[9].
        slotFilled[filledSlots] = true;
        if (filledSlots < 9) filledSlots++;
    }

    /**
     * Sets the player up after a lost life: full health of 12, the basic weapon, and the flying
     * entry with a 61-frame flash.
     */
    private void resetPlayer() {
        entering = true;
        landY = 140;
        playerFrame = 1;
        playerX = startX;
        playerY = groundY;
        health = 12;
        speedY = 4;
        speedX = 0;
        hurt = true;
        hitTimer = 0;
        inControl = false;
        showPlayer = true;
        shotMode = 0;
        autofire = false;
        pickupShown = false;
    }

    /**
     * Each call starts a new thread on this object; the thread ends once running is cleared.
     */
    public final void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    private void updateEnemy(int idx) {
        // On each tick a living enemy swaps to the other frame of its group, while a dying one
        // steps its explosion and is recycled after frame 15.
        if (tick) {
            if (!enemyDying[idx]) {
                switch (enemyState[idx]) {
                    case 0: enemyState[idx]=1; break;
                    case 1: enemyState[idx]=0; break;
                    case 2: enemyState[idx]=3; break;
                    case 3: enemyState[idx]=2; break;
                    case 4: enemyState[idx]=5; break;
                    case 5: enemyState[idx]=4; break;
                    case 6: enemyState[idx]=7; break;
                    case 7: enemyState[idx]=6; break;
                    case 8: enemyState[idx]=9; break;
                    case 9: enemyState[idx]=10; break;
                    case 10: enemyState[idx]=8; break;
                }
            } else {
                switch (deathFrame[idx]) {
                    case 13: deathFrame[idx]=14; break;
                    case 14: deathFrame[idx]=15; break;
                    case 15: resetEnemy(idx); break;
                }
            }
        }

        if (!enemyDying[idx]) {
            // bullet drop cooldown
            if (dropCooldown[idx]) {
                if (dropTimer[idx] < 3) dropTimer[idx]++;
                else { dropTimer[idx] = 0; dropCooldown[idx] = false; }
            }

            // bounce off side walls
            if ((enemyState[idx] == 2 || enemyState[idx] == 3) &&
                (enemyX[idx] < enemyMinX || enemyX[idx] > enemyMaxX))
                enemyDx[idx] *= -1;

            // diving toward player
            if (diving[idx]) {
                // A diving enemy steers toward playerX by 1 px a frame (types 4-5) or 2 px (types
                // 8-10).
                if (enemyState[idx] == 4 || enemyState[idx] == 5) {
                    if (enemyX[idx] > playerX) enemyDx[idx] = -1;
                    if (enemyX[idx] < playerX) enemyDx[idx] =  1;
                }
                if (enemyState[idx] == 8 || enemyState[idx] == 9 || enemyState[idx] == 10) {
                    if (enemyX[idx] > playerX) enemyDx[idx] = -2;
                    if (enemyX[idx] < playerX) enemyDx[idx] =  2;
                }
                // A dive ends once the enemy is below the player and sets the shared diveFree flag.
                if (enemyY[idx] > playerY) { diving[idx] = false; diveFree = true; }
            }

            enemyY[idx] += enemyDy[idx];
            enemyX[idx] += enemyDx[idx];

            // An enemy below floorY or past x 128 or -16 is recycled; one marked escaping is
            // deactivated instead.
            if (enemyY[idx] > floorY || enemyX[idx] > 128 || enemyX[idx] < -16) {
                if (!leftScreen[idx]) leftScreen[idx] = true;
                if (escaping[idx]) enemyActive[idx] = false;
                resetEnemy(idx);
            }

            // check if player shots hit this enemy
            int si = 0;
            // Every shot slot is tested against the enemy.
            while (si < shotActive.length) {
                if (shotActive[si]) {
                    // A hit needs a shot column strictly inside the enemy's width (15 px for mode
                    // 0, 16 otherwise), the shot y within 20 px below the enemy top, and the enemy
                    // below y 0.
                    switch (shotType[si]) {
                        case 0:
                            if (shotLeftX[si] > enemyX[idx] && shotLeftX[si] < enemyX[idx]+15 &&
                                shotY[si] > enemyY[idx] && shotY[si] < enemyY[idx]+20 && enemyY[idx] > 0)
                                shotHit[idx] = true;
                            break;
                        case 1:
                            if (((shotLeftX[si] > enemyX[idx] && shotLeftX[si] < enemyX[idx]+16) ||
                                 (shotMidX[si]  > enemyX[idx] && shotMidX[si]  < enemyX[idx]+16)) &&
                                shotY[si] > enemyY[idx] && shotY[si] < enemyY[idx]+20 && enemyY[idx] > 0)
                                shotHit[idx] = true;
                            break;
                        case 2:
                            if (shotLeftX[si] > enemyX[idx] && shotLeftX[si] < enemyX[idx]+16 &&
                                shotY[si] > enemyY[idx] && shotY[si] < enemyY[idx]+20 && enemyY[idx] > 0)
                                shotHit[idx] = true;
                            break;
                        case 3:
                            if (((shotLeftX[si]  > enemyX[idx] && shotLeftX[si]  < enemyX[idx]+16) ||
                                 (shotMidX[si]   > enemyX[idx] && shotMidX[si]   < enemyX[idx]+16) ||
                                 (shotRightX[si] > enemyX[idx] && shotRightX[si] < enemyX[idx]+16)) &&
                                shotY[si] > enemyY[idx] && shotY[si] < enemyY[idx]+20 && enemyY[idx] > 0)
                                shotHit[idx] = true;
                            break;
                    }

                    if (shotHit[idx]) {
                        shotHit[idx] = false;
                        enemyHp[idx] -= shotPower[si];
                        if (enemyHp[idx] <= 0) {
                            enemyDying[idx] = true;
                            // A kill scores more while autofire is off, as it is before the player
                            // gains control, than with it on: 10+level against 5+level.
                            if (!autofire) score += 10 + level;
                            else score += 5 + level;

                            // Kills are counted by the group the enemy's current state belongs to.
                            if (enemyState[idx] == 0 || enemyState[idx] == 1) killsByType[0]++;
                            else if (enemyState[idx] == 2 || enemyState[idx] == 3) killsByType[1]++;
                            else if (enemyState[idx] == 4 || enemyState[idx] == 5) killsByType[2]++;
                            else if (enemyState[idx] == 6 || enemyState[idx] == 7) killsByType[3]++;

                            if (enemyState[idx] == 8 || enemyState[idx] == 9 || enemyState[idx] == 10)
                                killsByType[4]++;
                        } else {
                            hitFlash[idx] = true;
                        }
                        // The shot is used up and parked off screen, so it cannot also hit a later
                        // enemy.
                        shotY[si] = 50;
                        shotRightX[si] = shotMidX[si] = shotLeftX[si] = -50;
                        shotActive[si] = false;
                    }
                }
                si++;
            }

            // The flash pieces step one frame per update and disappear after the third.
            if (hitFlash[idx]) {
                switch (wingFrameA[idx]) {
                    case 23: wingFrameA[idx]=24; wingFrameB[idx]=27; wingFrameC[idx]=30; break;
                    case 24: wingFrameA[idx]=25; wingFrameB[idx]=28; wingFrameC[idx]=29; break;
                    case 25: hitFlash[idx]=false; wingFrameA[idx]=23; wingFrameB[idx]=26; wingFrameC[idx]=31; break;
                }
            }

            // enemy hits player
            if (!hurt && !ended) {
                // Contact needs the enemy's left or right edge (it is 15 px wide) between
                // playerX+7 and playerX+25 and its bottom inside playerY+5 to playerY+25. An enemy
                // with 2 health costs 3 health and 2 points, clears the weapon and pickup icon,
                // and then explodes without a kill being counted.
                if (((enemyX[idx] > playerX+7 && enemyX[idx] < playerX+25) ||
                     (enemyX[idx]+15 > playerX+7 && enemyX[idx]+15 < playerX+25)) &&
                    enemyY[idx]+20 > playerY+5 && enemyY[idx]+20 < playerY+25) {
                    if (!touchedPlayer[idx]) {
                        if (health > 0) {
                            health -= enemyHp[idx] + 1;
                            hurt = true;
                            hitTimer = 30;
                            pickupShown = false;
                            shotMode = 0;
                            if (score > 0) score -= enemyHp[idx];
                        } else {
                            dead = true;
                            hurt = false;
                            inControl = false;
                        }
                        touchedPlayer[idx] = true;
                        if (vibrateEnabled) {
                            try { ToxicTerror.display.vibrate(250); } catch (Exception ex) {}
                        }
                        enemyDying[idx] = true;
                    }
                } else {
                    touchedPlayer[idx] = false;
                }
            }

            // An escaping enemy still above y -25 is dropped at once; the start points lie from y
            // -30 upward, so enemies waiting to enter leave without appearing.
            if (enemyY[idx] < -25 && escaping[idx]) enemyActive[idx] = false;

            // trigger dive
            if ((enemyState[idx] == 4 || enemyState[idx] == 5 ||
                 enemyState[idx] == 8 || enemyState[idx] == 9 || enemyState[idx] == 10) &&
                enemyY[idx] > 20 && enemyY[idx] < playerY && diveFree) {
                diveFree = false;
                diving[idx] = true;
                if (enemyState[idx] == 8 || enemyState[idx] == 9 || enemyState[idx] == 10)
                    enemyDy[idx] = 5;
            }

            // attack / drop bullet
            if ((enemyState[idx] == 6 || enemyState[idx] == 7) &&
                enemyY[idx] > -5 && !dropCooldown[idx] && freeBulletSlot > 0 && !bulletActive[freeBulletSlot]) {

                // An x of exactly 42 or 84 matches no branch, so the column keeps its previous
                // value.
                if (enemyX[idx] < 42) enemyColumn = 0;
                else if (enemyX[idx] > 42 && enemyX[idx] < 84) enemyColumn = 1;
                else if (enemyX[idx] > 84) enemyColumn = 2;

                if (playerX < 42) playerColumn = 0;
                else if (playerX > 42 && playerX < 84) playerColumn = 1;
                else if (playerX > 84) playerColumn = 2;

                // Example: enemy at x 20 (third 0) and player at x 90 (third 2) give drift +2, so
                // the bullet falls 6 px and moves 2 px right per frame.
                if (playerColumn == enemyColumn) bulletDrift[freeBulletSlot] = 0;
                else if (playerColumn < enemyColumn) bulletDrift[freeBulletSlot] = -2;
                else if (playerColumn > enemyColumn) bulletDrift[freeBulletSlot] = 2;

                // The bullet starts under the enemy, 5 px in and 25 px down, and the slot counter
                // moves down to the next slot.
                bulletActive[freeBulletSlot] = true;
                bulletX[freeBulletSlot] = enemyX[idx] + 5;
                bulletY[freeBulletSlot] = enemyY[idx] + 25;
                dropCooldown[idx] = true;
                freeBulletSlot--;
            }
        }

        if (!enemyDying[idx]) {
            // Living enemies are drawn only between y -30 and groundY; a dying one is always drawn
            // as its explosion frame.
            if (enemyY[idx] > -30 && enemyY[idx] < groundY) {
                graphics.drawImage(enemySprites[enemyState[idx]], enemyX[idx], enemyY[idx], 20);
                if (hitFlash[idx]) {
                    graphics.drawImage(sprites[wingFrameA[idx]], enemyX[idx]-13, enemyY[idx]+10, 20);
                    graphics.drawImage(sprites[wingFrameB[idx]], enemyX[idx]+16, enemyY[idx]+10, 20);
                    graphics.drawImage(sprites[wingFrameC[idx]], enemyX[idx]+7, enemyY[idx]-13, 20);
                }
            }
        } else {
            graphics.drawImage(sprites[deathFrame[idx]], enemyX[idx], enemyY[idx], 20);
        }
    }
}
