/*
 * Runs one level of an underwater diving game on a MIDP canvas: it loads a level's sprites and
 * tile map, moves the diver, tracks air, enemies and short-lived objects, and paints the
 * playfield, the HUD and the intro, failure and score screens. The integer state drives
 * everything: update advances one tick, paint draws one frame and also makes some transitions, and
 * key events set holds or move state along (6 loading, 7 intro, 10 level start, 3 and 4 curtain
 * opening, 0 play, 1 or 2 curtain closing, 5 panel menu, 8 score tally, 9 level failed). Positions
 * are kept in 1/32 pixel units in posX and posY, and playerX and playerY hold the pixel values
 * that the camera, collisions and drawing use. update returns exitCode, which stays 0 until the
 * game should leave this screen.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld
{
    /**
     * Both entries are zero; passed as the size array when air pocket enemies are created.
     */
    public static final byte[] POCKET_SIZE;
    public static final byte[][] POCKET_RECT;
    // collision probe x offsets inside the player sprite
    public static final byte[] PROBE_X;
    // collision probe y offsets inside the player sprite
    public static final byte[] PROBE_Y;
    // sides each probe reports: 1 left, 2 top, 4 right, 8 bottom
    public static final byte[] PROBE_SIDES;
    /**
     * Eighteen offsets forming one sideways swing; breathing bubbles index it by their phase, and
     * uncollected keys by frame to bob up and down.
     */
    public static final int[] WOBBLE;
    /**
     * X offset inside the diver box (whose corner is the diver's centre minus 32) where a
     * breathing bubble appears, indexed by facing; BUBBLE_SPAWN_X_ALT is used instead while
     * fastSwim is set.
     */
    public static final int[] BUBBLE_SPAWN_X;
    /**
     * Player hit rectangle per facing
     */
    public static final byte[][] PLAYER_RECT;
    // divisor used when accelerating the player
    public static int accelDivisor = 5;
    /**
     * Added to gem tile 13 in paint, so a gem shows tile 14 for two of every eight frames, at a
     * phase set by its map position.
     */
    public static final byte[] GEM_BLINK;
    /**
     * Height offsets of the wave tiles per animation step; paint and update read the same entry,
     * so the drawn crest and its hurt box match.
     */
    public static final byte[] WAVE;
    public static final byte[] OCTO_SIZE;
    public static final byte[][] OCTO_RECT;
    public static final byte[][] BUBBLE_RECT;
    public static final byte[] OYSTER_ANIM;
    public static final byte[] PIRANHA_SIZE;
    public static final byte[][] PIRANHA_RECT;
    /**
     * Half the screen size. When the camera equals playerX and playerY the diver's centre is drawn
     * at the screen centre, so the diver's world centre is playerX + scrW_2, playerY + scrH_2.
     */
    public static final int scrW_2;
    public static final int scrH_2;
    // sparkle flight path as x, y pairs
    public static final byte[] SPARKLE_PATH;
    /**
     * Flags per tile id
     */
    public static final short[] TILE_FLAGS;
    public static final int SCREEN_H;
    /**
     * Tiles drawn per row and column: screen size over 16, plus one for the partly shown tile. A
     * 176 pixel wide screen gives 12.
     */
    public static final int P_W;
    public static final int P_H;
    public static final int SCREEN_W;
    public static final int[] BUBBLE_SPAWN_X_ALT;
    public static final byte[][] EXTRA_RECT;
    /**
     * Trigger rectangles of the vent tiles
     */
    public static final byte[][] VENT_RECT;
    /**
     * Eight small vertical offsets, used for the drift of ink objects and for the bubbles along
     * the curtain edge.
     */
    public static final int[] SWAY;
    /**
     * Fifteen positions, paired with CURTAIN_BUBBLE_Y, of the bubble pairs drawn along the
     * curtain's top edge relative to its height.
     */
    public static final int[] CURTAIN_BUBBLE_X;
    public static final int[] CURTAIN_BUBBLE_Y;
    public static final byte[] BUBBLE_SIZE;
    /**
     * False after update opens the panel menu on Main.paused; the next FIRE release is then
     * consumed to set it back to true instead of reaching the menu.
     */
    public boolean menuReady;
    public Sprite[] pocketSprites;
    public Sprite backgroundSprite;
    public int spareX;
    public int spareY;
    public int[] fishX;
    public int[] fishY;
    /**
     * Background scroll, set each tick to a quarter of cameraX and a sixth of cameraY; fish
     * positions live in this scrolled space.
     */
    public int parallaxX;
    public int parallaxY;
    /**
     * Set when loading finishes; on bonus levels air is not used up underwater and the time limit
     * is 15 seconds instead of 420.
     */
    public boolean bonusLevel;
    /**
     * Ten breathing bubble slots in parallel arrays; bubbleLife 0 marks a free slot, and a bubble
     * keeps rising only while bubbleLife stays above bubblePhase, which also indexes WOBBLE.
     */
    public int[] bubbleLife;
    public int[] bubblePhase;
    /**
     * Ticks until the next breathing bubble; loadLevel sets 1 so one spawns on the first play
     * tick.
     */
    public int bubbleTimer;
    // bubble coordinates
    public int[] bubbleX;
    public int[] bubbleY;
    /**
     * Set when the player was hit during the last update
     */
    public static boolean hit;
    /**
     * rectLeft, rectTop, rectRight and rectBottom hold the diver's hit box in world pixels,
     * refreshed each play tick before objects, waves and vents are checked; overlaps tests against
     * them.
     */
    public static int rectBottom;
    /**
     * Invincibility after damage: set to 4 on a hit and counted down by paint while it draws the
     * breathless pose; damage sources check for 0 before applying.
     */
    public int hurtTimer;
    public static int rectLeft;
    public byte[] probeHits;
    public static int rectRight;
    public static int rectTop;
    /**
     * Ticks of the drowning sequence: 0 while alive, then 1 plays a sound, 15 reloads the level in
     * dying mode, 50 ends the round; paint draws the shutter and drowning pose from it.
     */
    public int deathTimer;
    // bubble sprite
    public Sprite bubbleSprite;
    /**
     * 0 facing right, 1 facing left; indexes the diver sprite pairs, PLAYER_RECT and the bubble
     * spawn tables.
     */
    public int facing;
    public Sprite drownHead;
    public Sprite drownLegs;
    public Sprite[] breathlessSprites;
    public Sprite[] headSprites;
    public Sprite[] legSprites;
    // door
    public Sprite doorSprite;
    /**
     * Per key index, 1 once that door was opened in this attempt; paint adds it to the door frame
     * number.
     */
    public byte[] doorOpen;
    public boolean holdDown;
    /**
     * Velocity in 1/32 pixel per tick, clamped to plus or minus 512, that is at most 16 pixels,
     * one tile, per tick.
     */
    public int velX;
    public int velY;
    /**
     * Position in 1/32 pixel units; playerX and playerY are these shifted right by 5.
     */
    public int posX;
    public int posY;
    // vertical position of the curtain
    public int curtain;
    /**
     * Set by entering the exit tile or by the finish cheat; finishRound then shows the score tally
     * instead of the failure screen.
     */
    public boolean exitReached;
    // fish sprite
    public Sprite fishSprite;
    /**
     * Frame counter read by animations, the curtain sway and key bobbing; the score screen also
     * uses it as the tally pace and resets it to 0 during pauses.
     */
    public int frame = 0;
    /**
     * Copy of frame taken on each play tick, so tile, diver and wave animations hold still outside
     * play.
     */
    public int animFrame;
    /**
     * Air used, from 0 (full) to 400 (drowning). finishRound turns it into the percentage of air
     * left for the tally.
     */
    public int breathUsed;
    /**
     * prevBreath holds the air value before the last change, and breathFlash counts the paints
     * during which the air bar still shows the difference.
     */
    public int prevBreath;
    public int breathFlash;
    public Sprite inkSprite;
    // keys
    public Sprite[] keySprites;
    /**
     * 1 for each key index collected in this level; loadLevel clears all entries.
     */
    public byte[] keys;
    public boolean holdLeft;
    /**
     * Level time in seconds, 420 normally and 15 on bonus levels.
     */
    public int timeLimit;
    public Sprite lifeSprite;
    /**
     * Spare lives; each retry after a failed level costs one, and FIRE on the failure screen with
     * none left sets exitCode 7.
     */
    public int lives;
    public String loadingText;
    /**
     * Row-major tile ids, one byte each, index column + row * mapWidth; read as unsigned (& 255)
     * wherever it indexes TILE_FLAGS.
     */
    public static byte[] tileMap;
    public static int mapHeight;
    public static int mapWidth;
    /**
     * Camera in pixels, clamped so the P_W by P_H tile window stays inside the map: the largest
     * cameraX, (mapWidth - P_W) * 16 + 15, still gives firstCol = mapWidth - P_W.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Octopus sprites
     */
    public Sprite[] octoSprites;
    /**
     * Oyster sprite
     */
    public Sprite[] oysterSprites;
    public GameScreen2 menu;
    /**
     * Play time in milliseconds when play stopped; when the curtain has fully opened again
     * startTime is moved back by it so the clock resumes from there.
     */
    public long pausedTime;
    public Sprite pearlSprite;
    /**
     * Piranha sprite
     */
    public Sprite[] piranhaSprites;
    /**
     * Camera-space reference of the diver: its centre is at world playerX + scrW_2, playerY +
     * scrH_2, and the camera is centred on it when cameraX equals playerX.
     */
    public int playerX;
    public int playerY;
    /**
     * Twenty short-lived objects in parallel arrays; objectType 0 marks a free slot, 1 a sparkle,
     * 2 a pearl, 5 or -5 drifting ink and 3 the ink's end animation.
     */
    public int[] objectDir;
    public int[] objectTimer;
    public int[] objectOffset;
    public short[] objectType;
    public int[] objectX;
    public int[] objectY;
    public boolean holdRight;
    public Sprite[] spareSprites;
    public boolean fastSwim;
    /**
     * Screen y of the water surface line, 30 minus cameraY and never negative; the diver breathes
     * when his centre reaches it.
     */
    public int surfaceY;
    /**
     * Eight sounds from Main.loadSound; this code plays 0 on drowning, 1 when a door opens, 2 on
     * pickups and air gain, 4 on curtain and state changes, 5 on damage.
     */
    public Object[] sounds;
    /**
     * Line of the text screen that gets the marker tile drawn before it; 100 is past any line, so
     * no marker.
     */
    public int highlightLine;
    /**
     * Gems collected this level; the tally drains it into the score at 20 points each.
     */
    public int gems;
    /**
     * Milliseconds when play began, moved forward by pauses; paint derives elapsed seconds as (now
     * - startTime) / 1000.
     */
    public long startTime;
    public int state;
    /**
     * Wrapped text of the current message screen, with lineX the x of each line; setting lines to
     * null makes paint build them again.
     */
    public String[] lines;
    public String airLabel;
    public String scoreLabel;
    public String timeLabel;
    public int[] lineX;
    // color tone of level palette
    public int palette = 0;
    public Sprite bottomSprite;
    public Sprite[] cornerSprites;
    public Sprite leftSprite;
    public Sprite tilesSprite;
    public Sprite leftMirrorSprite;
    public Sprite bottomMirrorSprite;
    /**
     * Four pause counters of the score tally, each held for 10 paints before the next bonus is
     * counted.
     */
    public int[] tallyDelays;
    /**
     * Seconds played, updated by paint during play; the tally raises it toward timeLimit while
     * turning the remaining time into score.
     */
    public long elapsed;
    public boolean holdUp;
    /**
     * Exit value controlling exit screen
     */
    public int exitCode;
    // max achieved game level
    public static int maxLevel;
    // current player level
    public static int level;
    /**
     * Running total kept across levels; only the score tally adds to it.
     */
    public static int score;

    static {
        BUBBLE_SPAWN_X = new int[]{36, 28};
        BUBBLE_SPAWN_X_ALT = new int[]{21, 45};
        WOBBLE = new int[]{0, 2, 4, 5, 6, 6, 5, 4, 2, 0, -2, -4, -5, -6, -6, -5, -4, -2};
        PLAYER_RECT = new byte[][]{{18, 18, 32, 22}, {13, 18, 32, 22}};
        VENT_RECT = new byte[][]{{0, 0, 7, 15}, {8, 0, 15, 15}, {0, 8, 15, 15}, {0, 0, 15, 7}};
        CURTAIN_BUBBLE_X = new int[]{7, 27, 51, 71, 93, 115, 133, 152, 170, 19, 39, 56, 77, 113, 166};
        CURTAIN_BUBBLE_Y = new int[]{11, 7, 13, 9, 12, 8, 13, 16, 12, 18, 14, 21, 19, 19, 22};
        SWAY = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
        GEM_BLINK = new byte[]{0, 0, 1, 0, 0, 0, 0, 1};
        WAVE = Main.readResource("/bytes.bin", 4);
        PROBE_X = new byte[]{15, 20, 44, 49, 15, 20, 44, 49, 15, 15, 49, 49};
        PROBE_Y = new byte[]{20, 20, 20, 20, 41, 41, 41, 41, 25, 36, 25, 36};
        PROBE_SIDES = new byte[]{3, 2, 2, 6, 9, 8, 8, 12, 1, 1, 4, 4};
        // Bits the code reads: 1 solid (collision, minimap, bubbles, ink, pearls), 2 blocks
        // sideways, 4 blocks vertically, 8 no tile frame, 0x10 and 0x20 animate to the next or
        // previous id, 0x40 and 0x80 horizontal and vertical current, 0x100 positive direction,
        // 0x200 strong current, 0x1000 vent, 0x4000 door, bit 15 drifting current bubbles.
        TILE_FLAGS = new short[]{8, 0, 0, 0, 0, 0, 0, 0, 16, 32, 0, 0, 0, 0, 0, 9, 0, 0, 0, 5, 8, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8,
                8, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 336, 864, 4096, -31928, -31928, -31928, 328,
                -31928, -31928, -31928, 3, 3, 3, 3, 3, 3, 80, 608, 4096, -32184, -32184, -32184, 72, -32184, -32184,
                -32184, 5, 5, 5, 5, 5, 5, 144, 672, 4096, -32120, -32120, -32120, 136, -32120, -32120, -32120, 5, 5, 5,
                5, 5, 5, 400, 928, 4096, -31864, -31864, -31864, 392, -31864, -31864, -31864, 0, 0, 0, 0, 2048, 2048,
                2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 1024, 1024, 2048,
                1024, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 8192, 8192, 8192, 8192,
                16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0};
        // Screen size is read from Main.screen when the class is initialised, so that screen must
        // exist before GameWorld is first used.
        SCREEN_W = Main.screen.getWidth();
        SCREEN_H = Main.screen.getHeight();
        P_W = SCREEN_W / 16 + 1;
        P_H = SCREEN_H / 16 + 1;
        scrW_2 = SCREEN_W / 2;
        scrH_2 = SCREEN_H / 2;
        OYSTER_ANIM = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};
        OCTO_RECT = new byte[][]{{-10, -10, 5, 9}, {-6, -10, 9, 9}};
        PIRANHA_RECT = new byte[][]{{-9, -9, 5, 6}, {-4, -9, 10, 6}};
        BUBBLE_RECT = new byte[][]{{-14, -20, 14, 8}, {-14, -20, 14, 8}};
        POCKET_RECT = new byte[][]{{0, 0, 17, 17}, {0, 0, 17, 17}};
        EXTRA_RECT = new byte[][]{{-13, 4, 17, 17}, {-13, 4, 17, 17}};
        OCTO_SIZE = new byte[]{15, 15};
        PIRANHA_SIZE = new byte[]{14, 14};
        BUBBLE_SIZE = new byte[]{16, 24};
        POCKET_SIZE = new byte[]{0, 0};
        hit = false;
        score = 0;
        level = 1;
        maxLevel = 1;
        // Read in x, y pairs by objectTimer, which advances by two per tick from 0; a sparkle
        // climbs 25 pixels over 25 ticks while swinging sideways.
        SPARKLE_PATH = new byte[]{-2, -1, -4, -2, -5, -3, -5, -4, -4, -5, -2, -6, 0, -7, 2, -8, 4, -9, 5, -10, 5, -11, 4,
                -12, 2, -13, -2, -14, -4, -15, -5, -16, -5, -17, -4, -18, -2, -19, 0, -20, 0, -21, 0, -22, 0, -23, 0,
                -24, 0, -25};
    }

    /**
     * Allocates fixed pools (20 objects, 10 bubbles, 5 fish, 3 keys and doors), starts with 2
     * spare lives and calls load last, which puts state at 6 and starts loading, or sets exitCode
     * 9 when the level is not available.
     */
    public GameWorld() {
        headSprites = new Sprite[2];
        legSprites = new Sprite[2];
        breathlessSprites = new Sprite[2];
        octoSprites = new Sprite[2];
        piranhaSprites = new Sprite[2];
        oysterSprites = new Sprite[1];
        pocketSprites = new Sprite[1];
        keySprites = new Sprite[4];
        keys = new byte[] {0, 0, 0};
        doorOpen = new byte[] {0, 0, 0};
        spareSprites = new Sprite[2];
        fishX = new int[5];
        fishY = new int[5];
        bubbleX = new int[10];
        bubbleY = new int[10];
        bubblePhase = new int[10];
        bubbleLife = new int[10];
        holdLeft = false;
        holdRight = false;
        holdUp = false;
        holdDown = false;
        menuReady = true;
        probeHits = new byte[PROBE_X.length];
        exitCode = 0;
        lives = 2;
        fastSwim = false;
        objectX = new int[20];
        objectY = new int[20];
        objectType = new short[20];
        objectOffset = new int[20];
        objectTimer = new int[20];
        objectDir = new int[20];
        Main.paused = false;
        load();
    }

    /**
     * Store the held direction keys
     */
    public final void setHeld(boolean left,
                              boolean right,
                              boolean up,
                              boolean down) {
        // Holds are only ever set to true here; keyReleased clears them. Input is ignored once air
        // reaches 400 or outside play, and when both left and right are passed, right decides
        // facing because it is checked second.
        if (breathUsed < 400 && state == 0) {
            if (left) {
                holdLeft = true;
                facing = 1;
            }
            if (right) {
                holdRight = true;
                facing = 0;
            }
            if (up) {
                holdUp = true;
            }
            if (down) {
                holdDown = true;
            }
        }
    } // setHeld

    /**
     * Test if current level is bonus stage
     *
     * @param lv current level
     */
    public static final boolean isBonusLevel(int lv) {
        // Every third level up to 15; keyReleased steps the saved level counter past these.
        return ((lv == 3) || (lv == 6) || (lv == 9) || (lv == 12) || (lv == 15));
    }

    /**
     * Inclusive edges, so boxes that only share a border still overlap; the result is only
     * meaningful after update has set the player rect for this tick.
     */
    public static final boolean overlaps(int rx1, int ry1, int rx2, int ry2) {
        if (rectLeft > rx2) return false;
        if (rectRight < rx1) return false;
        if (rectTop > ry2) return false;
        if (rectBottom < ry1) return false;

        return true;
    } // overlaps

    /**
     * Collect objects on player contact
     *
     * @param playerx player x tile position
     * @param playery player y tile position
     */
    public final void collectAt(int playerx, int playery) {
        final int layer_index = playerx + (playery * mapWidth);
        final int z = tileMap[layer_index] & 255;

        // gem
        if (z == 13) {
            // A gem changes the map itself to tile 0, whereas a key tile stays in place and paint
            // hides it once keys[q] is 1.
            tileMap[layer_index] = 0;
            gems++;
            // The sparkle starts at the tile's top-left corner in world pixels with dir 0, so its
            // timer runs from the start of SPARKLE_PATH.
            spawnObject((short) 1, playerx * 16, playery * 16, 0, tilesSprite);
            Main.playSound(sounds[2], 1);
        }

        // key
        if (z >= 144 && z < 148) {
            // Ids 144 to 147 count, with key index id & 3. A key already held gives no sound.
            final int key = z & 3;

            if (keys[key] == 0) {
                Main.playSound(sounds[2], 1);
                keys[key] = 1;
            }
        }
    } // collectAt

    /**
     * Format time value
     *
     * @param t time in seconds
     */
    public final String formatTime(long t) {
        // Minutes are not padded and seconds get a leading zero: 125 gives 2:05 and 420 gives
        // 7:00.
        final long seconds = t % 60L;
        return "" + (t / 60L) + ":" + (seconds < 10L ? "0" : "") + seconds;
    } // formatTime

    /**
     * Load level.
     *
     * @param dying restart after drowning
     */
    public final void loadLevel(boolean dying) {
        // Resets per-attempt state and rebuilds the map and enemies. With dying set it swaps in
        // the surface map, starts the diver rising at velY -160 with air at 400 and keeps
        // deathTimer running; otherwise play starts with a full tank and a zeroed clock.
        Main.resetMemory();
        exitReached = false;
        tileMap = null;
        Enemy.head = null;
        Enemy.tail = null;
        for (int count = 0; count < objectX.length; count++) {
            objectType[count] = 0;
        }
        gems = 0;
        parallaxX = 0;
        parallaxY = 0;
        spareX = 0;
        spareY = 0;
        bubbleTimer = 1;
        cameraX = 0;
        cameraY = 0;
        // cameraY is 0 at this point, so surfaceY starts at 30; a start tile 28 recomputes it.
        surfaceY = Math.max(30 - cameraY, 0);
        // Fallback start for a map without tile 28: 50 pixels right and 100 pixels above the
        // origin, in 1/32 pixel units.
        posX = 1600;
        pausedTime = 0L;
        elapsed = 0L;
        posY = -3200;
        velX = 0;
        this.facing = 0;

        if (dying) {
            velY = -160;
            // A dying reload restarts the clock now and leaves deathTimer at its value, so update
            // stays in its drowning branch until deathTimer reaches 50.
            startTime = System.currentTimeMillis();
            breathUsed = 400;
        } else {
            velY = 0;
            startTime = 0L;
            breathUsed = 0;
            this.deathTimer = 0;
        }

        hurtTimer = 0;
        Main.gcAndSleep();

        // doors are solid again
        for (int z = 0; z < 16; z++) {
            // Door ids 148 to 163 get bit 1 (solid) back, undoing doors opened in the previous
            // attempt; although the array is final its contents change during play.
            TILE_FLAGS[148 + z] |= 1;
        }

        for (int k = 0; k < keys.length; k++) {
            keys[k] = 0;
            doorOpen[k] = 0;
        }

        // Fish are scattered over one screen width in parallax space and the top 150 pixels.
        for (int k = 0; k < fishX.length; k++) {
            fishX[k] = Main.randomInt(SCREEN_W);
            fishY[k] = Main.randomInt(150);
        }

        for (int k = 0; k < bubbleX.length; k++) {
            bubbleLife[k] = 0;
        }
        Main.logMemory("INIT PARAMETERS");

        try {
            Main.resetMemory();

            if (level <= 32 || this.deathTimer != 0) {
                // deathTimer 15 means the drowning sequence called this, so the surface map
                // replaces the level file; otherwise the path is /level followed by the number and
                // 0.bin, for example /level30.bin for level 3.
                final String lvlPath = (this.deathTimer == 15) ? "/surface.bin" : "/level" + level + "0.bin";
                InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(lvlPath);
                // Header: width as two bytes, low byte first, two skipped bytes, a one-byte
                // height, then 19 more bytes, 24 in all, followed by width times height tile
                // bytes, row by row.
                mapWidth = is.read();
                mapWidth += (is.read() << 8);
                is.skip(2L);
                mapHeight = is.read();
                // skip the rest of the header
                is.skip(19L);
                final int size = mapWidth * mapHeight;

                tileMap = new byte[size];

                for (int z = 0; z < size; z++) {
                    tileMap[z] = (byte) is.read();
                }
                is.close();
            }
            Main.logMemory("LOAD LEVEL");

            // boost lacks -1, so a current tile of id base (57, 73, 89 or 105) becomes one of base
            // - 4 to base + 2 except base - 1; offsets shifts the pattern per row or column so
            // neighbouring lanes differ in phase.
            final byte boost[] = {-4, -3, -2, 0, 1, 2};
            final byte offsets[] = {4, 1, 2, 5, 0, 3};

            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    final int x = col + (row * mapWidth);
                    // h walks along a row and v down a column; for row 0 and column 0, h = 0 +
                    // offsets[0] = 4, so tile 57 gets boost[4] = 1 and becomes 58.
                    final int h = col + offsets[row % 6];
                    final int v = row + offsets[col % 6];
                    // z is a signed byte here; every case value is below 128, so these comparisons
                    // match the unsigned ids.
                    final byte z = tileMap[x];
                    final int xpos = col * 16 + 8;
                    final int ypos = row * 16 + 8;

                    switch (z) {
                        // air bubbles
                        case 16:
                            new Enemy(this, xpos, ypos, z, null, null, BUBBLE_RECT, BUBBLE_SIZE, 20);
                            break;
                        // air pocket
                        case 19:
                            new Enemy(this, xpos, ypos, z, pocketSprites, null, POCKET_RECT, POCKET_SIZE, -100);
                            break;
                        // piranha
                        case 20:
                        case 25:
                            new Enemy(this, xpos, ypos, z, piranhaSprites, Enemy.attackFrames, PIRANHA_RECT, PIRANHA_SIZE, 25);
                            break;
                        // octopus
                        case 24:
                        case 29:
                        case 30:
                            new Enemy(this, xpos, ypos, z, octoSprites, Enemy.idleFrames, OCTO_RECT, OCTO_SIZE, 25);
                            break;
                        // oyster
                        case 26:
                            new Enemy(this, xpos, ypos, z, oysterSprites, OYSTER_ANIM, BUBBLE_RECT, BUBBLE_SIZE, 25);
                            break;
                        // player start
                        case 28:
                            // Precedence makes this (xpos - scrW_2) << 5, putting the diver's
                            // centre on the start tile's centre; the camera then starts on the
                            // diver, clamped at 0.
                            posX = xpos - scrW_2 << 5;
                            posY = ypos - scrH_2 << 5;
                            cameraX = Math.max(posX >> 5, 0);
                            cameraY = Math.max(posY >> 5, 0);
                            surfaceY = Math.max(30 - cameraY, 0);
                            break;
                        // vary the current tiles
                        case 57:
                            tileMap[x] += boost[h % 6];
                            break;
                        case 73:
                            tileMap[x] += boost[5 - h % 6];
                            break;
                        case 89:
                            tileMap[x] += boost[5 - v % 6];
                            break;
                        case 105:
                            tileMap[x] += boost[v % 6];
                            break;
                        default:
                            break;
                    }
                }
            }

            Main.logMemory("ENEMIES");
        } catch (Exception e) {}

        // Derived from posX and posY whether or not the read and scan above completed; any
        // exception there is ignored.
        playerX = posX >> 5;
        playerY = posY >> 5;
    } // loadLevel

    /**
     * Start loading the level resources.
     */
    public final void load() {
        // path and flags are parallel arrays for Main.startLoading. The first nine entries
        // (corner, tiles, bottom, left) form the level's tile set and get the palette bits; the
        // rest are shared sprites, listed only while inkSprite is still null, before the first
        // loadSprites.
        final String path[] = {
            "/corner.bin", "/corner.bin",
            "/corner.bin", "/corner.bin",
            "/tiles.bin",
            "/bottom.bin", "/bottom.bin",
            "/left.bin", "/left.bin",
            "/octo.bin", "/octo.bin",
            "/piranha.bin", "/piranha.bin",
            "/oister.bin",
            "/door.bin", "/key.bin",
            "/key.bin", "/key.bin", "/key.bin",
            "/airpocket.bin", "/diverbubbles.bin", "/fish.bin",
            "/background.bin", "/scuba.bin", "/scuba.bin",
            "/rotor.bin", "/lifeindicator.bin",
            "/perl.bin", "/ink.bin",
            "/diverswimhead.bin", "/diverswimhead.bin",
            "/diverswimlegs.bin", "/diverswimlegs.bin",
            "/outofbreath.bin", "/outofbreath.bin",
            "/airouthead.bin", "/airoutlegs.bin"
        };
        final int flags[] = {
            0, 1, 2, 3, 0, 0, 2, 0, 1, 0, 1, 0, 1, 0, 0, 0, 128, 64, 256, 0, 0, 0, 4, 0, 1, 0, 0, 0, 0,
            512, 513, 512, 513, 512, 513, 512, 512
        };
        this.state = 6;

        // Goes ahead for levels up to 32, bonus levels or levels with a stored LEVEL record;
        // otherwise exitCode 9 ends the screen.
        if (level <= 32 || isBonusLevel(level) || Main.readRecord("LEVEL" + level).length != 0) {
            // Clearing the tile-set sprites makes loadSprites rebuild them with the new palette,
            // since it tests leftMirrorSprite for null.
            tileMap = null;
            tilesSprite = null;
            cornerSprites = null;
            bottomSprite = null;
            bottomMirrorSprite = null;
            leftSprite = null;
            leftMirrorSprite = null;

            // Palette from level & 3: 1 gives 0, 2 gives 32, 3 gives 8, 0 gives 16, so level 6
            // uses 32. It replaces everything above the low three bits of the first nine flags,
            // keeping their variant numbers 0 to 3.
            final int id = level & 0x3;
            palette = 0;
            if (id == 0) palette = 16;
            if (id == 2) palette = 32;
            if (id == 3) palette = 8;
            for (int z = 0; z < 9; z++) {
                flags[z] &= 7;
                flags[z] |= palette;
            }

            // When the shared sprites already exist only the first nine paths, the tile set, are
            // loaded.
            Main.startLoading(path,
                              flags,
                              (this.inkSprite == null) ? path.length : 9);

            // state is already 6, so paint shows this text with Main.progress until it reaches
            // 100.
            loadingText = Main.readText(null, 9);
            return;
        }
        // level is not available
        this.exitCode = 9;
    } // load

    /**
     * Spawn new object in level
     *
     * @param itemid Object ID
     * @param spawnx X position (in world coordinates)
     * @param spawny Y position (in world coordinates)
     * @param dir Object direction
     * @param img Sprite used by this object
     */
    public final void spawnObject(short itemid,
                                  int spawnx, int spawny,
                                  int dir,
                                  Sprite img) {
        // Takes the first slot whose type is 0; when all 20 are busy the object is dropped without
        // notice. dir also seeds objectTimer and objectOffset, so a sparkle spawned with dir 0
        // starts at the first SPARKLE_PATH pair.
        for (int z = 0; z < objectX.length; z++) {
            if (objectType[z] == 0) {
                objectType[z] = itemid;
                objectX[z] = spawnx;
                objectY[z] = spawny;
                objectDir[z] = dir;
                objectTimer[z] = dir;
                objectOffset[z] = dir;
                return;
            }
        }
    } // spawnObject

    /**
     * Builds sprites once loading is done: the tile set when leftMirrorSprite is null, which load
     * arranges for each level, and the sounds and shared sprites when inkSprite is null, which
     * only holds before the first call. The flags match those load passes for the same paths.
     */
    public final void loadSprites() {
        if (leftMirrorSprite == null) {
            tilesSprite = Sprite.getSheet("/tiles.bin", palette);

            cornerSprites = new Sprite[4];
            cornerSprites[0] = Sprite.getSheet("/corner.bin", palette);
            cornerSprites[1] = Sprite.getSheet("/corner.bin", 1 | palette);
            cornerSprites[2] = Sprite.getSheet("/corner.bin", 2 | palette);
            cornerSprites[3] = Sprite.getSheet("/corner.bin", 3 | palette);

            bottomSprite = Sprite.getSheet("/bottom.bin", palette);
            bottomMirrorSprite = Sprite.getSheet("/bottom.bin", 2 | palette);
            leftSprite = Sprite.getSheet("/left.bin", palette);
            leftMirrorSprite = Sprite.getSheet("/left.bin", 1 | palette);
        }
        if (inkSprite == null) {
            Main.resetMemory();

            sounds = new Object[8];
            for (int k = 0; k < 8; k++) {
                sounds[k] = Main.loadSound(k);
            }
            Main.logMemory("SOUNDS");

            headSprites[0] = Sprite.getSheet("/diverswimhead.bin", 512);
            headSprites[1] = Sprite.getSheet("/diverswimhead.bin", 513);
            legSprites[0] = Sprite.getSheet("/diverswimlegs.bin", 512);
            legSprites[1] = Sprite.getSheet("/diverswimlegs.bin", 513);
            breathlessSprites[0] = Sprite.getSheet("/outofbreath.bin", 512);
            breathlessSprites[1] = Sprite.getSheet("/outofbreath.bin", 513);
            drownHead = Sprite.getSheet("/airouthead.bin", 512);
            drownLegs = Sprite.getSheet("/airoutlegs.bin", 512);
            octoSprites[0] = Sprite.getSheet("/octo.bin", 0);
            octoSprites[1] = Sprite.getSheet("/octo.bin", 1);
            piranhaSprites[0] = Sprite.getSheet("/piranha.bin", 0);
            piranhaSprites[1] = Sprite.getSheet("/piranha.bin", 1);
            oysterSprites[0] = Sprite.getSheet("/oister.bin", 0);
            pocketSprites[0] = Sprite.getSheet("/airpocket.bin", 0);
            bubbleSprite = Sprite.getSheet("/diverbubbles.bin", 0);
            fishSprite = Sprite.getSheet("/fish.bin", 0);
            backgroundSprite = Sprite.getSheet("/background.bin", 4);
            lifeSprite = Sprite.getSheet("/lifeindicator.bin", 0);
            pearlSprite = Sprite.getSheet("/perl.bin", 0);
            doorSprite = Sprite.getSheet("/door.bin", 0);
            keySprites[0] = Sprite.getSheet("/key.bin", 0);
            keySprites[1] = Sprite.getSheet("/key.bin", 64);
            keySprites[2] = Sprite.getSheet("/key.bin", 128);
            keySprites[3] = Sprite.getSheet("/key.bin", 256);
            // Key sheet 3 supplies the flash frame shown every eighth frame for uncollected keys;
            // its frames 1 and 2 are set to null.
            keySprites[3].frames[1] = null;
            keySprites[3].frames[2] = null;
            inkSprite = Sprite.getSheet("/ink.bin", 0);
            return;
        }
    } // loadSprites

    /**
     * Key pressed
     *
     * @param keyCode Key code
     * @param gameAction Game action
     */
    public final void keyPressed(int keyCode, int gameAction) {
        // A press only sets holds, and release in keyReleased clears them. Keypad 1, 3, 7 and 9
        // hold two directions at once.
        switch (keyCode) {
            // Star is caught here so it never reaches the game-action switch below; its effect
            // happens on release.
            case Canvas.KEY_STAR:
                break;
            // up-left
            case Canvas.KEY_NUM1:
                // Diagonals pass the current values for the other two directions, so holds set by
                // other keys stay as they are.
                setHeld(true, holdRight, true, holdDown);
                break;
            // up-right
            case Canvas.KEY_NUM3:
                setHeld(holdLeft, true, true, holdDown);
                break;
            // down-left
            case Canvas.KEY_NUM7:
                setHeld(true, holdRight, holdUp, true);
                break;
            // down-right
            case Canvas.KEY_NUM9:
                setHeld(holdLeft, true, holdUp, true);
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        setHeld(holdLeft, holdRight, true, holdDown);
                        break;
                    case Canvas.LEFT:
                        setHeld(true, holdRight, holdUp, holdDown);
                        break;
                    case Canvas.RIGHT:
                        setHeld(holdLeft, true, holdUp, holdDown);
                        break;
                    case Canvas.DOWN:
                        setHeld(holdLeft, holdRight, holdUp, true);
                        break;
                    case Canvas.FIRE:
                        // FIRE changes no hold; passing the current holds only reapplies facing
                        // from them.
                        setHeld(holdLeft, holdRight, holdUp, holdDown);
                        break;
                    default:
                        break;
                }
                break;
        }
    } // keyPressed

    /**
     * Key released
     *
     * @param keyCode Key code
     * @param gameAction Game action
     */
    public final void keyReleased(int keyCode, int gameAction) {
        // In state 5 every release goes to the menu except the first FIRE after update opened the
        // panel on Main.paused, which is consumed by setting menuReady back to true.
        if (state == 5) {
            // inside gameplay menu
            if (gameAction == Canvas.FIRE && !menuReady) {
                menuReady = true;
            } else {
                menu.keyReleased(keyCode, gameAction);
            }
        } else {
            switch (keyCode) {
                // soft keys
                case -7:
                case -6:
                    // Either soft key pauses only during play: state 2 closes the curtain, and
                    // pausedTime freezes the clock until it reopens.
                    if (state == 0) {
                        state = 2; // open control panel
                        pausedTime = System.currentTimeMillis() - startTime;
                        Main.playSound(sounds[4], 1);
                    }
                    break;

                case Canvas.KEY_NUM1:
                    holdLeft = false;
                    holdUp = false;
                    break;

                case Canvas.KEY_NUM3:
                    holdRight = false;
                    holdUp = false;
                    break;

                case Canvas.KEY_NUM7:
                    holdLeft = false;
                    holdDown = false;
                    break;

                case Canvas.KEY_NUM9:
                    holdRight = false;
                    holdDown = false;
                    break;

                default:
                    switch (gameAction) {
                        case Canvas.UP:
                            holdUp = false;
                            break;

                        case Canvas.LEFT:
                            holdLeft = false;
                            break;

                        case Canvas.RIGHT:
                            holdRight = false;
                            break;

                        case Canvas.DOWN:
                            holdDown = false;
                            break;

                        case Canvas.FIRE:
                            // Order matters: state 7 is tested before 9 and 8, so a failure screen
                            // moved to 7 below needs another FIRE release to start the level.
                            if (state == 7) {
                                state = 10;
                            }
                            // level failed screen
                            if (state == 9) {
                                // A retry costs a life and replays the same level through the
                                // intro; clearing lines makes paint build the intro text.
                                if (lives > 0) {
                                    lives--;
                                    lines = null;
                                    state = 7;
                                } else {
                                    exitCode = 7; // game over
                                }
                            }
                            // level complete score
                            if (state == 8) {
                                // Level 17 is the last; finishing it sets exitCode 8 instead of
                                // advancing.
                                if (level == 17) {
                                    exitCode = 8; // last level done
                                } else {
                                    tallyDelays = null;
                                    level++;

                                    // Only a new best is saved, and one landing on a bonus level
                                    // is stepped past it: finishing level 5 makes level 6, a bonus
                                    // level, so 7 is saved.
                                    if (level > maxLevel) {
                                        maxLevel = level;

                                        // bonus levels are skipped in the counter
                                        if (isBonusLevel(maxLevel)) maxLevel++;
                                        Main.saveCounter(maxLevel);
                                    }

                                    lines = null;
                                    lineX = null;
                                    // load puts state at 6 and starts loading the next level's
                                    // tile set; the cleared text and tally fields are rebuilt for
                                    // the next screens.
                                    load();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        // Cheats are checked after the switch, on any release during play, using match flags kept
        // by GameScreen2.
        if (state == 0) {
            // refill air
            if (GameScreen2.cheatMatched[0] && keyCode == Canvas.KEY_STAR) {
                breathUsed = 0;
            }

            // finish level
            if (GameScreen2.cheatMatched[2] && keyCode == Canvas.KEY_POUND) {
                exitReached = true;
                state = 1;
            }
        }
    } // keyReleased

    /**
     * Paint game world.
     *
     * @param g graphics context
     */
    public final void paint(Graphics g) {
        // States 0 to 4 draw the playfield back to front: background with parallax, fish, air
        // above the surface, breathing bubbles, enemies, the diver, objects, tiles, then the
        // minimap, HUD, death shutter and curtain. Along the way paint also advances the play
        // clock and sets state 1 when time runs out.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // The background strip scrolls with parallaxX and repeats sideways from a start at
                // or left of 0, so the left edge is always covered.
                final int backgroundY = 150 - parallaxY;
                g.setColor(0, 222, 214);
                g.fillRect(0, surfaceY, SCREEN_W, backgroundY);

                for (int bx = 0 - parallaxX % backgroundSprite.width; bx < SCREEN_W; bx += backgroundSprite.width) {
                    backgroundSprite.drawFrame(g, 0, bx, backgroundY);
                }

                final int deepWaterY = backgroundY + backgroundSprite.height;
                g.setColor(4, 150, 180);
                g.fillRect(0, deepWaterY, SCREEN_W, SCREEN_H - deepWaterY);

                for (int k = 0; k < fishX.length; k++) {
                    fishSprite.drawFrame(g, k & 1, fishX[k] - parallaxX, fishY[k] - parallaxY);
                }

                // The band above the surface line is painted over the background and fish.
                g.setColor(163, 255, 255);
                g.fillRect(0, 0, SCREEN_W, surfaceY);

                for (int k = 0; k < bubbleX.length; k++) {
                    if (bubbleLife[k] > 0) {
                        // Bubbles are in world pixels and swing sideways by WOBBLE at their phase.
                        bubbleSprite.drawFrame(g, k & 1, bubbleX[k] - WOBBLE[bubblePhase[k]] - cameraX, bubbleY[k] - cameraY);
                    }
                }

                // enemies
                g.translate(-cameraX, -cameraY);
                // Enemies paint in world coordinates; the translate around this loop maps them to
                // the screen and is undone right after.
                for (Enemy obj = Enemy.head; obj != null; obj = obj.next) {
                    obj.paint(g, animFrame);
                }
                g.translate(cameraX, cameraY);

                // The diver's world centre is playerX + scrW_2, so subtracting cameraX and 32
                // gives the screen corner of the box drawn around it.
                int px = playerX - cameraX - 32 + scrW_2;
                int py = playerY - cameraY - 32 + scrH_2;

                // Drowning sprites while deathTimer runs; the five-frame swim cycle when unhurt
                // with at most 320 air used; otherwise the breathless pose, which is also where
                // hurtTimer counts down.
                if (this.deathTimer > 0) {
                    py += 10;
                    drownHead.drawFrame(g, 0, px, py);
                    drownLegs.drawFrame(g, animFrame & 1, px, py);
                } else if (hurtTimer <= 0 && breathUsed <= 320) {
                    headSprites[facing].drawFrame(g, fastSwim ? 2 : animFrame % 5, px, py);
                    legSprites[facing].drawFrame(g, fastSwim ? 2 : animFrame % 5, px, py);
                } else {
                    if (hurtTimer > 0) {
                        hurtTimer--;
                    }
                    breathlessSprites[facing].drawFrame(g, animFrame & 1, px, py);
                }

                g.translate(-cameraX, -cameraY);
                for (int k = 0; k < objectX.length; k++) {
                    switch (objectType[k]) {
                        case -5:
                        case 5:
                            // Drifting ink shows frame 0 raised or lowered by its SWAY offset.
                            inkSprite.drawFrame(g, 0, objectX[k], objectY[k] + objectOffset[k]);
                            break;
                        // sparkles
                        case 1:
                            // objectTimer stays even here, as it advances by two per tick from 0,
                            // so it indexes an x entry and the next entry is its y.
                            tilesSprite.drawFrame(g, 15,
                                                  objectX[k] + SPARKLE_PATH[objectTimer[k]],
                                                  objectY[k] + SPARKLE_PATH[objectTimer[k] + 1]);
                            break;
                        case 2:
                            // Pearl positions are in 1/32 pixel units; the frame is drawn 6 pixels
                            // up and left of that point.
                            pearlSprite.drawFrame(g, objectTimer[k] % 5, (objectX[k] >> 5) - 6, (objectY[k] >> 5) - 6);
                            break;
                        case 3: {
                            final int ox = objectX[k];
                            final int oy = objectY[k] + objectOffset[k];
                            // The end animation shows one frame per tick; at timer 2 frames 2 to 7
                            // are layered on top, and update frees the slot at timer 3.
                            inkSprite.drawFrame(g, objectTimer[k], ox, oy);
                            if (objectTimer[k] == 2) {
                                inkSprite.drawFrame(g, 2, ox, oy);
                                inkSprite.drawFrame(g, 3, ox, oy);
                                inkSprite.drawFrame(g, 4, ox, oy);
                                inkSprite.drawFrame(g, 5, ox, oy);
                                inkSprite.drawFrame(g, 6, ox, oy);
                                inkSprite.drawFrame(g, 7, ox, oy);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                g.translate(cameraX, cameraY);

                // scrollX and scrollY are the pixel scroll inside a tile, firstCol and firstRow the
                // first visible tile. P_W by P_H tiles cover the screen plus a partly shown row and
                // column.
                final int scrollX = cameraX & 0xf;
                final int scrollY = cameraY & 0xf;
                final int firstCol = cameraX / 16;
                final int firstRow = cameraY / 16;

                for (int y = 0; y < P_H; y++) {
                    for (int x = 0; x < P_W; x++) {
                        // Tile ids are read unsigned; animation, gem blink and door state then
                        // choose the frame without changing the map.
                        int z = tileMap[x + firstCol + (y + firstRow) * mapWidth] & 0xff;
                        final int x1 = (x << 4) - scrollX;
                        final int y1 = (y << 4) - scrollY;
                        final short flags = TILE_FLAGS[z];

                        // water waves
                        if (z >= 112 && z < 144) {
                            // Each of the four wave variants (z & 3) starts a quarter of the WAVE
                            // table later: with a 16-entry table, z & 3 = 2 starts 8 entries on.
                            final int waveStart = WAVE.length * (z & 3) / 4;
                            final byte wave = WAVE[(animFrame + waveStart) % WAVE.length];
                            final int height = 16 + wave;

                            // For ids 128 and up, frame 12 is clipped to a strip of wave pixels
                            // ending at the tile bottom and frame 11 is drawn raised by wave;
                            // lower ids fill a strip of wave pixels at the tile top with frame 12
                            // and draw frame 10 lowered by wave. The clip is reset to the full
                            // screen after each.
                            if (z >= 128) {
                                g.setClip(0, y1 + 16 - wave, SCREEN_W, wave);
                                g.clipRect(0, y1 + 16 - wave, SCREEN_W, wave);
                                tilesSprite.drawFrame(g, 12, x1, y1 + 16 - wave);
                                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                                g.clipRect(0, 0, SCREEN_W, SCREEN_H);
                                tilesSprite.drawFrame(g, 11, x1, y1 - wave);
                            } else {
                                if (wave > 0) {
                                    g.setClip(0, y1, SCREEN_W, wave);
                                    g.clipRect(0, y1, SCREEN_W, wave);
                                    tilesSprite.drawFrame(g, 12, x1, y1);
                                }
                                g.setClip(0, y1, SCREEN_W, height);
                                g.clipRect(0, y1, SCREEN_W, height);
                                tilesSprite.drawFrame(g, 10, x1, y1 + wave);
                                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                                g.clipRect(0, 0, SCREEN_W, SCREEN_H);
                            }
                        } else {
                            // A tile with 0x10 shows the next id and one with 0x20 the previous id
                            // during steps 2 and 3 of each group of four frames, giving two-frame
                            // animations.
                            if ((flags & 0x10) == 16 && (animFrame & 3) > 1) {
                                z++;
                            }
                            if ((flags & 0x20) == 32 && (animFrame & 3) > 1) {
                                z--;
                            }
                            // The blink phase mixes the absolute column and row, each & 7, so
                            // neighbouring gems blink at different times.
                            if (z == 13) {
                                z += GEM_BLINK[(animFrame + (x + firstCol & 7) + (y + firstRow & 7)) % GEM_BLINK.length];
                            }

                            // Flag 8 tiles get no tile frame; of those, ones with the top bit of
                            // their flags set draw only drifting bubbles.
                            if ((flags & 8) == 0) {
                                // Ids below 144 map to sheets by range, each indexed from its
                                // range start: under 32 the main tiles, 32 to 43 a corner sheet
                                // per pair of ids, 44 to 59 left, 60 to 75 left mirror, 76 to 91
                                // bottom, the rest bottom mirror.
                                if (z < 144) {
                                    if (z < 32) {
                                        tilesSprite.drawFrame(g, z, x1, y1);
                                    } else if (z < 44) {
                                        cornerSprites[(z - 32) / 2].drawFrame(g, z & 1, x1, y1);
                                    } else if (z < 60) {
                                        leftSprite.drawFrame(g, z - 44, x1, y1);
                                    } else if (z < 76) {
                                        leftMirrorSprite.drawFrame(g, z - 60, x1, y1);
                                    } else if (z < 92) {
                                        bottomSprite.drawFrame(g, z - 76, x1, y1);
                                    } else {
                                        bottomMirrorSprite.drawFrame(g, z - 92, x1, y1);
                                    }
                                } else {
                                    // 144 to 147 are keys, 148 to 151 show that key's frame 1
                                    // until its door opens, and 152 up are door parts. Door frame:
                                    // (z - 152) rounded down to a multiple of 4, halved, plus
                                    // doorOpen, so id 157 shows 2 closed and 3 open.
                                    final int q = z & 3;
                                    if (z < 152) {
                                        if (z < 148) {
                                            // key
                                            if (keys[q] == 0) {
                                                // An uncollected key bobs by WOBBLE and shows the
                                                // flash sheet 3 once every eight frames.
                                                keySprites[(frame & 7) == 0 ? 3 : q]
                                                        .drawFrame(g, 0, x1, y1 + WOBBLE[frame % WOBBLE.length]);
                                            }
                                        } else if (doorOpen[q] == 0) {
                                            keySprites[q].drawFrame(g, 1, x1, y1);
                                        }
                                    } else {
                                        doorSprite.drawFrame(g, (z - 152 & 0xffc) / 2 + doorOpen[q], x1, y1);
                                    }
                                }
                            } else if ((flags & ~0x7fff) == -32768) {
                                // current tiles show drifting bubbles
                                int b0 = frame % 12 >> 1;
                                // flags is a short, so & ~0x7fff sign-extends and equals -32768
                                // exactly when bit 15 is set. b0 = (frame % 12) / 2 steps 0 to 5
                                // and is raised past 2, giving 0, 1, 2, 4, 5, 6; added to 53, 69,
                                // 85 or 101 this covers the ids loadLevel derives from 57, 73, 89
                                // and 105, so each current tile shows its bubble in its own phase,
                                // and b1 moves it 8 pixels on alternate frames.
                                final int b1 = frame % 2;
                                if (b0 > 2) {
                                    b0++;
                                }
                                // Bases 53 and 69 move the bubble along x, 69 in reverse, and 85
                                // and 101 along y, 85 in reverse, matching the reversed row and
                                // column walks in loadLevel.
                                if (z == b0 + 53) {
                                    bubbleSprite.drawFrame(g, 1, (b1 << 3) + x1, y1 + 8);
                                }
                                if (z == b0 + 69) {
                                    bubbleSprite.drawFrame(g, 1, (2 - b1 << 3) + x1, y1 + 8);
                                }
                                if (z == b0 + 85) {
                                    bubbleSprite.drawFrame(g, 1, x1 + 8, (2 - b1 << 3) + y1);
                                }
                                if (z == b0 + 101) {
                                    bubbleSprite.drawFrame(g, 1, x1 + 8, (b1 << 3) + y1);
                                }
                            }
                        }
                    } // for x
                } // for y

                if (this.deathTimer == 0) {
                    // minimap
                    final int mapLeft = Math.max((playerX + scrW_2 + 8) / 16 - 12, 0);
                    final int mapTop = Math.max((playerY + scrH_2 + 8) / 16 - 12, 0);
                    // A window of up to 24 by 24 tiles around the player's centre tile, clamped at
                    // the map's top-left edges. Each solid tile is a 2 by 2 dot. A centre tile of
                    // 30 gives mapLeft 18 and columns 18 to 41.
                    final int mapCols = Math.min(mapLeft + 24, mapWidth) - mapLeft;
                    final int mapRows = Math.min(mapTop + 24, mapHeight) - mapTop;
                    g.setColor(0);

                    final Image dot = bubbleSprite.frames[2];
                    for (int y = 0; y < mapRows; y++) {
                        for (int x = 0; x < mapCols; x++) {
                            if ((TILE_FLAGS[tileMap[x + mapLeft + (y + mapTop) * mapWidth] & 0xff] & 1) == 1) {
                                g.drawImage(dot, 4 + x * 2, 4 + y * 2, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    // The frame encloses exactly the drawn window, one pixel outside the dots.
                    g.drawRect(3, 3, mapCols * 2 + 1, mapRows * 2 + 1);

                    // player position
                    final int dotX = (playerX + scrW_2 + 8) / 16 - mapLeft;
                    // Uses the same centre tile as mapLeft, so the dot sits 12 cells in unless the
                    // window was clamped at the left or top edge.
                    final int dotY = (playerY + scrH_2 + 8) / 16 - mapTop;
                    g.setColor((animFrame & 3) > 1 ? 0xff0000 : 0xffffff);
                    g.fillRect(4 + dotX * 2, 4 + dotY * 2, 2, 2);
                }

                int shown;
                int previous;
                // Past 320 of 400 used, the bar shows full for four of every eight frames as a
                // warning; otherwise breathUsed is scaled to 70 pixels (200 used draws 35), with
                // the pre-hit value kept for breathFlash paints.
                if (breathUsed > 320 && (animFrame & 7) <= 3 && this.deathTimer <= 0) {
                    shown = 70;
                    previous = 70;
                } else {
                    shown = breathUsed * 70 / 400;
                    if (breathFlash > 0) {
                        breathFlash--;
                        previous = prevBreath * 70 / 400;
                    } else {
                        previous = shown;
                    }
                }
                drawAirBar(g, previous, shown);

                // Lives stack leftwards from the right edge 13 pixels apart; collected keys below
                // them likewise at 9 pixels, packed without gaps.
                for (int k = 0; k < lives; k++) {
                    lifeSprite.drawFrame(g, 0, SCREEN_W - 15 - k * 13, 31);
                }

                int shownKeys = 0;
                for (int k = 0; k < keys.length; k++) {
                    if (keys[k] == 1) {
                        keySprites[k].drawFrame(g, 2, SCREEN_W - 13 - shownKeys++ * 9, 43);
                    }
                }

                if (state == 0) {
                    // The play clock is derived here rather than in update; running out of time
                    // sets state 1, and finishRound later shows the failure screen unless the exit
                    // was reached or the level is a bonus level.
                    elapsed = (System.currentTimeMillis() - startTime) / 1000L;
                }
                if (elapsed >= timeLimit) {
                    state = 1;
                }
                Main.drawString(g, formatTime(timeLimit - elapsed), SCREEN_W - 34, 18);

                // Bars from top and bottom grow with deathTimer to cover the screen at 14, then
                // retreat from 15 to 28; deathTimer 7 or 21 both give bars a quarter of the screen
                // high. The reload at 15 happens while the screen is nearly covered.
                if (this.deathTimer > 0) {
                    // closing shutter
                    int shutter = this.deathTimer;
                    if (this.deathTimer > 14) {
                        shutter = Math.max(0, 28 - this.deathTimer);
                    }
                    final int h = SCREEN_H / 2 * shutter / 14;
                    g.setColor(0);
                    g.fillRect(0, 0, SCREEN_W, h);
                    g.fillRect(0, SCREEN_H - h, SCREEN_W, h);
                }

                if (state != 0) {
                    // curtain is in 1/32 pixels; its edge is 40 pixels above curtain >> 5, and the
                    // solid fill starts 17 pixels below that edge, under the bubble row.
                    final int sy = (curtain >> 5) - 40;
                    g.setColor(13209);
                    g.fillRect(0, Math.max(sy + 17, 0), SCREEN_W, SCREEN_H);

                    for (int z = 0; z < CURTAIN_BUBBLE_X.length; z++) {
                        final int swayA = SWAY[(z * 2 + frame) % SWAY.length];
                        final int swayB = SWAY[(z * 3 + frame) % SWAY.length];
                        pocketSprites[0].drawFrame(g, 0, CURTAIN_BUBBLE_X[z] - 9, CURTAIN_BUBBLE_Y[z] - 9 + sy + swayA);
                        pocketSprites[0].drawFrame(g, 1, CURTAIN_BUBBLE_X[z] + 2, CURTAIN_BUBBLE_Y[z] - 8 + sy + swayB);
                    }
                }
                break;
            }
            case 5: {
                // The panel menu is stepped from paint: result 12 resumes play by reopening the
                // curtain from 128, result 13 sets exitCode 2.
                final int result = menu.updateScreen();
                menu.paint(g);
                menu.frameCount++;

                if (result == 12) {
                    Main.resetMemory();
                    Main.gcAndSleep();
                    menu = null;
                    Main.gcAndSleep();
                    Main.logMemory("PanelMenu");
                    state = 3;
                    Main.paused = false;
                    curtain = 128;
                }
                if (result == 13) {
                    exitCode = 2;
                }
                break;
            }
            case 6: {
                g.setColor(13209);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                final String s = loadingText + " " + Main.progress + "%";
                // Loading finished: the time limit is fixed here and the intro follows, where
                // state 7 waits for a FIRE release.
                if (Main.progress == 100) {
                    bonusLevel = isBonusLevel(level);
                    timeLimit = bonusLevel ? 15 : 420;
                    state = 7;
                }
                Main.drawString(g, s, -1024, SCREEN_H / 2);
                break;
            }
            // level failed
            case 9:
                // Failure text is message 23 followed by 22 when time ran out or 21 otherwise;
                // this case falls through into the intro and score code, whose own state checks
                // skip their text setup.
                if (lines == null) {
                    lines = Main.wrapText(Main.readText(null, 23) + "\n\n"
                                          + Main.readText(null, elapsed >= timeLimit ? 22 : 21), SCREEN_W);
                    lineX = GameScreen2.centerTextX(lines);
                }
            // level intro
            case 7:
                // The last trailing blank line is replaced by label 28 and the time limit, for
                // example 7:00.
                if (state == 7 && lines == null) {
                    lines = Main.wrapText(Main.readText(null, 32 + level - 1) + "\n\n\n", SCREEN_W);
                    lines[lines.length - 1] = Main.readText(null, 28) + " " + formatTime(timeLimit);
                    lineX = GameScreen2.centerTextX(lines);
                }
                // 100 is past any line, so no marker is drawn on intro or failure screens.
                highlightLine = 100;
            // level complete score
            case 8: {
                // Each bonus drains remaining / (20 - frame) per paint, so the step grows as frame
                // rises toward 19, where the rest goes at once; a pause phase resets frame to 0.
                // With 10 gems starting at frame 10 one gem moves per paint, and all are gone at
                // frame 19, adding 200.
                if (state == 8) {
                    if (lines == null) {
                        lines = Main.wrapText(Main.readText(null, 17) + "\n\n\n\n\n\n\n", SCREEN_W);
                        timeLabel = Main.readText(null, 15);
                        airLabel = Main.readText(null, 20);
                        scoreLabel = Main.readText(null, 16);
                    } else {
                        frame %= 20;
                    }

                    // The marker line shows the gem count; the time, air and score lines are
                    // rewritten each paint as the tally moves values between them.
                    highlightLine = lines.length - 5;
                    lines[highlightLine] = "   " + gems;
                    lines[lines.length - 4] = timeLabel + " " + formatTime(timeLimit - elapsed);
                    lines[lines.length - 3] = airLabel + " " + breathUsed + "%";
                    lines[lines.length - 1] = scoreLabel + " " + score;
                    lineX = GameScreen2.centerTextX(lines);

                    // Points: 20 per gem, 5 per remaining second as elapsed is raised toward
                    // timeLimit, 2 per percent of air left; the phases run in that order with a
                    // pause before each.
                    final int n = 20 - frame;

                    // count the bonuses one after another with pauses between
                    if (tallyDelays[0] > 0) {
                        tallyDelays[0]--;
                        frame = 0;
                    } else if (gems > 0) {
                        final int k = gems / n;
                        gems -= k;
                        score += 20 * k;
                    } else if (tallyDelays[1] > 0) {
                        tallyDelays[1]--;
                        frame = 0;
                    } else if (elapsed < timeLimit) {
                        final int k = (int) (timeLimit - elapsed) / n;
                        elapsed += k;
                        score += 5 * k;
                    } else if (tallyDelays[2] > 0) {
                        tallyDelays[2]--;
                        frame = 0;
                    } else if (breathUsed > 0) {
                        final int k = breathUsed / n;
                        breathUsed -= k;
                        score += 2 * k;
                    } else if (tallyDelays[3] > 0) {
                        tallyDelays[3]--;
                        frame = 0;
                    }
                }

                g.setColor(13209);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);

                // Lines are 20 pixels apart and the block is centred vertically.
                int ly = (SCREEN_H - lines.length * 20 + 4 - Main.font.height) / 2;
                for (int z = 0; z < lines.length; z++) {
                    if (highlightLine == z) {
                        tilesSprite.drawFrame(g, 14, lineX[z], ly - 3);
                    }
                    Main.drawString(g, lines[z], lineX[z], ly);
                    ly += 20;
                }

                // The prompt blinks on frames 4 to 7 of each 8 once the air share, the last one
                // counted, is empty, or when tallyDelays is null.
                if ((tallyDelays == null || breathUsed == 0) && (frame & 7) > 3) {
                    Main.drawString(g, GameScreen2.promptText, GameScreen2.promptX, SCREEN_H - Main.font.height);
                }
                break;
            }
            case 10:
                // Start of play for this level: clears text, builds any missing sprites, loads the
                // map fresh and opens the curtain from 128; the clock starts once it is fully
                // open.
                state = 3;
                Main.paused = false;
                curtain = 128;
                lines = null;
                lineX = null;
                loadSprites();
                loadLevel(false);
                break;
            default:
                break;
        }
    } // paint

    /**
     * Draws the air gauge at the top right: a 74 pixel frame around a 70 pixel track. The track is
     * filled from the left in one colour up to previous, a second up to 70, then a third from
     * current to the end over both, so the strip between previous and current shows only while
     * current is larger. A negative previous draws a thinner 2 pixel bar lower, at y 18.
     */
    private void drawAirBar(Graphics g, int previous, int current) {
        final int left = SCREEN_W - 78;
        int top;
        int height;

        if (previous < 0) {
            previous = current;
            top = 18;
            height = 2;
        } else {
            top = 4;
            height = 4;
        }

        g.setColor(11316396);
        // top/bottom border
        g.fillRect(left + 1, top, 72, 1);
        g.fillRect(left + 1, top + 4 + height, 72, 1);
        // left/right border
        g.fillRect(left, top + 1, 1, height + 3);
        g.fillRect(left + 73, top + 1, 1, height + 3);
        g.setColor(16777215);
        g.drawRect(left + 1, top + 1, 71, height + 2);
        g.setColor(15505996);
        g.fillRect(left + 2, top + 2, 70, 1);
        g.setColor(10027008);
        g.fillRect(left + 2, top + 3, previous, height);
        g.setColor(13391104);
        g.fillRect(left + 2 + previous, top + 3, 70 - previous, height);
        g.setColor(16776960);
        g.fillRect(left + 2 + current, top + 3, 70 - current, height);
    } // drawAirBar

    /**
     * Called when the curtain has closed: opens the menu or shows the result.
     */
    public final void finishRound() {
        // Runs when the closing curtain passes below 32, or directly from update on Main.paused. A
        // pause opens the panel menu; otherwise the round fails (9) unless the exit was reached or
        // the level is a bonus level, which go to the tally (8), where breathUsed becomes percent
        // left: 100 used gives (400 - 100) * 100 / 400 = 75.
        if (state == 2) {
            Main.resetMemory();
            Main.gcAndSleep();
            menu = new GameScreen2(10);
            Main.gcAndSleep();
            Main.logMemory("PanelMenu");
            state = 5;
        } else if (!exitReached && !isBonusLevel(level)) {
            state = 9;
        } else {
            state = 8;
            tallyDelays = new int[]{10, 10, 10, 10};
            // remaining air in percent
            breathUsed = (400 - breathUsed) * 100 / 400;
        }
    } // finishRound

    /**
     * Advances one tick. Play runs in this order: pickups, exit, input and currents into velocity,
     * drag or drowning, movement, wall probes and push-back, camera, breathing, fish and bubbles,
     * hit box, enemies, objects, waves and vents, then a pending pause. States 1 to 4 only move
     * the curtain.
     */
    public final int update() {
        // hit is recomputed every tick; any damage below sets it again.
        hit = false;

        switch (state) {
            case 0: {
                animFrame = frame;

                // player center will pass through these tiles
                final int collectCol = (playerX + scrW_2 - 16) / 16;
                // The 3 by 2 block starts 16 pixels left of and 10 above the diver's centre: a
                // centre at world 100, 70 checks columns 5 to 7 and rows 3 and 4.
                final int collectRow = (playerY + scrH_2 - 10) / 16;
                collectAt(collectCol, collectRow);
                collectAt(collectCol + 1, collectRow);
                collectAt(collectCol + 2, collectRow);
                collectAt(collectCol, collectRow + 1);
                collectAt(collectCol + 1, collectRow + 1);
                collectAt(collectCol + 2, collectRow + 1);

                // tile under player center
                final int centerTile = tileMap[(playerX + scrW_2) / 16 + (playerY + scrH_2) / 16 * mapWidth] & 0xff;
                final short centerFlags = TILE_FLAGS[centerTile];

                // exit sign
                if (centerTile == 18 && breathUsed < 400) {
                    // Reaching the exit with air left ends the round as a success.
                    exitReached = true;
                    state = 1;
                    Main.playSound(sounds[4], 1);
                }

                boolean movedX = false;
                boolean movedY = false;

                if (breathUsed < 400 && state == 0) {
                    if (holdLeft) {
                        // Each held direction closes a fraction of the gap to plus or minus 512:
                        // with divisor 5 and velX 0, holding right gives 102, then 184, then 249.
                        // fastSwim uses divisor 3.
                        velX -= (velX - -512) / (fastSwim ? 3 : accelDivisor);
                        movedX = true;
                    }
                    if (holdRight) {
                        velX += (512 - velX) / (fastSwim ? 3 : accelDivisor);
                        movedX = true;
                    }
                    if (holdUp) {
                        velY -= (velY - -512) / (fastSwim ? 3 : accelDivisor);
                        movedY = true;
                    }
                    if (holdDown) {
                        velY += (512 - velY) / (fastSwim ? 3 : accelDivisor);
                        movedY = true;
                    }
                }

                // water currents
                final boolean forward = (centerFlags & 0x100) == 256;
                // Currents push 60 per tick, or 120 with 0x200, positive along the axis with 0x100
                // and negative otherwise; they act without input and before the clamp below.
                final boolean strong = (centerFlags & 0x200) == 512;
                if ((centerFlags & 0x40) == 64) {
                    velX += forward ? strong ? 120 : 60 : -(strong ? 120 : 60);
                }
                if ((centerFlags & 0x80) == 128) {
                    velY += forward ? strong ? 120 : 60 : -(strong ? 120 : 60);
                }

                // Horizontal drag of 32 per tick applies only with no horizontal key held and
                // stops at zero.
                if (!movedX) {
                    if (velX > 0) {
                        velX = Math.max(velX - 32, 0);
                    }
                    if (velX < 0) {
                        velX = Math.min(velX + 32, 0);
                    }
                }

                if (breathUsed != 400 && this.deathTimer <= 0) {
                    if (!movedY) {
                        if (velY < 0) {
                            velY = Math.min(velY + 32, 0);
                        } else {
                            // With no vertical input and not rising, velY settles at 64, 2 pixels
                            // down per tick: 200 decays to 168, 136, 104, 72, then 64, and 0 jumps
                            // to 64.
                            velY = Math.max(velY - 32, 64);
                        }
                    }
                } else {
                    // drowning
                    this.deathTimer++;
                    // Drowning runs while breathUsed is 400 or deathTimer is positive: the diver
                    // floats up as velY is pushed by 38 until it passes -64, the level reloads at
                    // 15 and the round ends at 50.
                    if (this.deathTimer == 1) {
                        Main.playSound(sounds[0], 1);
                    } else if (this.deathTimer == 15) {
                        loadLevel(true);
                    } else if (this.deathTimer == 50) {
                        state = 1;
                        Main.playSound(sounds[4], 1);
                    }
                    if (velY > -64) {
                        velY -= 38;
                    }
                }

                // Clamping after all pushes keeps movement to at most one tile per tick.
                if (velX > 512) {
                    velX = 512;
                }
                if (velX < -512) {
                    velX = -512;
                }
                if (velY > 512) {
                    velY = 512;
                }
                if (velY < -512) {
                    velY = -512;
                }

                posX += velX;
                posY += velY;
                playerX = posX >> 5;
                playerY = posY >> 5;

                int hitLeft = 0;
                int hitRight = 0;
                int hitTop = 0;
                int hitBottom = 0;

                // Twelve probes at fixed points in the diver box; each side has four, so push-back
                // below needs two on a side. A solid tile blocks sideways only with bit 2 and
                // vertically only with bit 4.
                for (int k = 0; k < PROBE_X.length; k++) {
                    final int probeTile = tileMap[(playerX + scrW_2 - 32 + PROBE_X[k]) / 16
                                                  + (playerY + scrH_2 - 32 + PROBE_Y[k]) / 16 * mapWidth] & 0xff;
                    final short tileFlags = TILE_FLAGS[probeTile];

                    if ((tileFlags & 1) == 1) {
                        final byte sides = PROBE_SIDES[k];

                        if ((tileFlags & 2) == 2) {
                            if ((sides & 1) == 1) {
                                hitLeft++;
                            }
                            if ((sides & 4) == 4) {
                                hitRight++;
                            }

                            // door: opens when the matching key was collected
                            if ((tileFlags & 0x4000) == 16384) {
                                final int key = probeTile & 3;
                                if (keys[key] == 1) {
                                    doorOpen[key] = 1;
                                    // Clears the solid bit of the four door ids sharing this key
                                    // index (148, 152, 156 and 160 plus the index), so every such
                                    // door in the map opens at once.
                                    TILE_FLAGS[148 + key + 0] &= ~1;
                                    TILE_FLAGS[148 + key + 4] &= ~1;
                                    TILE_FLAGS[148 + key + 8] &= ~1;
                                    TILE_FLAGS[148 + key + 12] &= ~1;
                                    Main.playSound(sounds[1], 1);
                                }
                            }
                        }

                        if ((tileFlags & 4) == 4) {
                            if ((sides & 2) == 2) {
                                hitTop++;
                            }
                            if ((sides & 8) == 8) {
                                hitBottom++;
                            }
                        }
                    }
                }

                // push the player back out of walls
                if (hitLeft > 1 && velX < 0) {
                    // Push-back snaps the blocking probe column to the tile edge: a left probe at
                    // world x 37 moves right by 16 - 5 = 11 to 48, a right probe at 50 moves left
                    // by 2 to 48. Each needs velocity into the wall, so sliding along it keeps the
                    // other axis.
                    velX = 0;
                    posX += 16 - (playerX + scrW_2 - 32 + 15 & 0xf) << 5;
                }
                if (hitRight > 1 && velX > 0) {
                    velX = 0;
                    posX -= (playerX + scrW_2 - 32 + 49 & 0xf) << 5;
                }
                if (hitTop > 1 && velY < 0) {
                    velY = 0;
                    posY += 16 - (playerY + scrH_2 - 32 + 20 & 0xf) << 5;
                }
                if (hitBottom > 1 && velY > 0) {
                    velY = 0;
                    posY -= (playerY + scrH_2 - 32 + 41 & 0xf) << 5;
                }

                playerX = posX >> 5;
                playerY = posY >> 5;

                // camera follows a point ahead of the player
                final int targetX = playerX + (velX >> 5) * 12;
                // playerX is in camera space, so the target leads the diver by 12 ticks of current
                // speed; the camera closes an eighth of the gap per tick, rounded up, so it moves
                // at least one pixel and never overshoots. A gap of 20 moves 3.
                final int targetY = playerY + (velY >> 5) * 12;
                if (cameraX < targetX) {
                    cameraX = Math.min(cameraX + (targetX - cameraX + 7) / 8, (mapWidth - P_W) * 16 + 15);
                } else if (cameraX > targetX) {
                    cameraX = Math.max(cameraX - (cameraX - targetX + 7) / 8, 0);
                }
                if (cameraY < targetY) {
                    cameraY = Math.min(cameraY + (targetY - cameraY + 7) / 8, (mapHeight - P_H) * 16 + 15);
                } else if (cameraY > targetY) {
                    cameraY = Math.max(cameraY - (cameraY - targetY + 7) / 8, 0);
                }

                // After the dying reload the view is pinned to the map origin with the surface
                // line at 80.
                if (this.deathTimer >= 15) {
                    cameraX = 0;
                    cameraY = 0;
                    surfaceY = 80;
                } else {
                    surfaceY = Math.max(30 - cameraY, 0);
                }

                // parallax scroll
                parallaxX = cameraX / 4;
                parallaxY = cameraY / 6;

                // at the surface the player breathes
                if (playerY - cameraY + scrH_2 <= surfaceY) {
                    // At the surface line the diver is held there and air refills 5 per tick;
                    // underwater it drains 1 per tick except on bonus levels, so a full tank lasts
                    // 400 ticks and an empty one refills in 80.
                    playerY = surfaceY + cameraY - scrH_2;
                    posY = playerY << 5;
                    breathUsed = Math.max(breathUsed - 5, 0);
                } else if (!bonusLevel) {
                    breathUsed = Math.min(breathUsed + 1, 400);
                }

                // Fish swim left 1 pixel per tick in parallax space and wrap to the view's right
                // edge with a new height once 10 pixels past the left.
                for (int k = 0; k < fishX.length; k++) {
                    if (--fishX[k] < parallaxX - 10) {
                        fishX[k] = parallaxX + SCREEN_W;
                        fishY[k] = Main.randomInt(150);
                    }
                }

                for (int k = 0; k < bubbleX.length; k++) {
                    // A bubble rises 2 pixels per tick while its life exceeds its phase, it is
                    // below y 30 and its tile is not solid; otherwise the slot is freed.
                    if (bubbleLife[k] > bubblePhase[k] && bubbleY[k] > 30
                            && (TILE_FLAGS[tileMap[bubbleX[k] / 16 + bubbleY[k] / 16 * mapWidth] & 0xff] & 1) == 0) {
                        bubbleY[k] -= 2;
                        bubblePhase[k] = (bubblePhase[k] + 1) % WOBBLE.length;
                    } else {
                        bubbleLife[k] = 0;
                    }
                }

                // spawn a breathing bubble
                if (this.deathTimer == 0 && --bubbleTimer < 1) {
                    // Every 2 + Main.randomInt(5) ticks a bubble starts in the first free slot at
                    // the BUBBLE_SPAWN_X offset for the facing, 12 pixels into the box (41 while
                    // fastSwim); none starts when all ten are in use.
                    bubbleTimer = 2 + Main.randomInt(5);
                    for (int k = 0; k < bubbleX.length; k++) {
                        if (bubbleLife[k] == 0) {
                            bubbleX[k] = playerX + (fastSwim ? BUBBLE_SPAWN_X_ALT[facing] : BUBBLE_SPAWN_X[facing]) - 32 + scrW_2;
                            bubbleY[k] = playerY + (fastSwim ? 41 : 12) - 32 + scrH_2;
                            bubblePhase[k] = 0;
                            bubbleLife[k] = 10 + Main.randomInt(20);
                            break;
                        }
                    }
                }

                // PLAYER_RECT rows hold left, top, width and height offsets in the diver box; the
                // rect must be set before objects, waves and vents call overlaps.
                rectLeft = playerX + PLAYER_RECT[facing][0] - 32 + scrW_2;
                rectTop = playerY + PLAYER_RECT[facing][1] - 32 + scrH_2;
                rectRight = rectLeft + PLAYER_RECT[facing][2];
                rectBottom = rectTop + PLAYER_RECT[facing][3];

                for (Enemy ot = Enemy.head; ot != null; ot = ot.next) {
                    // A positive result is damage added to breathUsed and ignored while hurtTimer
                    // is set; a negative result returns air and is ignored during drowning.
                    final int d = ot.update(frame);

                    if (d > 0) {
                        if (hurtTimer == 0) {
                            hurtTimer += 4; // player invincibility
                            prevBreath = breathUsed;
                            breathFlash = 5;
                            breathUsed = Math.min(breathUsed + d, 400);
                            hit = true;
                            Main.playSound(sounds[5], 1);
                        }
                    } else if (d < 0 && this.deathTimer == 0) {
                        prevBreath = breathUsed;
                        breathFlash = 5;
                        breathUsed = Math.max(breathUsed + d, 0);
                        this.deathTimer = 0;
                        Main.playSound(sounds[2], 1);
                    }
                }

                for (int k = 0; k < objectX.length; k++) {
                    final short type = objectType[k];

                    if (type != 0) {
                        boolean remove = false;
                        boolean touched = false;
                        // The timer advances before the switch, so with the increment in case 1
                        // sparkles step two entries per tick.
                        objectTimer[k]++;

                        switch (objectType[k]) {
                            case -5:
                            case 5:
                                // The type doubles as speed: 5 drifts right and -5 left, 5 pixels
                                // per tick.
                                objectX[k] += type;
                                objectOffset[k] = SWAY[objectTimer[k] % SWAY.length];
                                // A lookup outside the map array throws and frees the slot;
                                // hitting a wall or the player turns the ink into type 3, and the
                                // player contact also counts as a hit.
                                try {
                                    if ((TILE_FLAGS[tileMap[(objectX[k] + 11) / 16 + (objectY[k] + 15) / 16 * mapWidth] & 0xff] & 1) == 1) {
                                        objectType[k] = 3;
                                        objectTimer[k] = 0;
                                    }
                                    if (overlaps(objectX[k] + 8, objectY[k] + objectOffset[k] + 8,
                                                 objectX[k] + 21, objectY[k] + objectOffset[k] + 21)) {
                                        objectType[k] = 3;
                                        objectTimer[k] = 0;
                                        touched = true;
                                    }
                                } catch (Exception e) {
                                    remove = true;
                                }
                                break;

                            // sparkles
                            case 1:
                                objectTimer[k]++;
                                remove = objectTimer[k] >= SPARKLE_PATH.length;
                                break;

                            case 2: {
                                // Pearls move by 8 times the direction's cosine and sine per tick
                                // in 1/32 pixel units, then test the 8 by 8 box around their pixel
                                // position.
                                objectX[k] += Enemy.cosine(objectDir[k]) * 8;
                                objectY[k] += Enemy.sine(objectDir[k]) * 8;
                                final int x = objectX[k] >> 5;
                                final int y = objectY[k] >> 5;
                                try {
                                    if ((TILE_FLAGS[tileMap[x / 16 + y / 16 * mapWidth] & 0xff] & 1) == 1) {
                                        remove = true;
                                    }
                                } catch (Exception e) {
                                    remove = true;
                                }
                                if (overlaps(x - 4, y - 4, x + 4, y + 4)) {
                                    remove = true;
                                    touched = true;
                                }
                                break;
                            }

                            case 3:
                                // The end animation lasts three ticks.
                                if (objectTimer[k] == 3) {
                                    remove = true;
                                }
                                break;

                            default:
                                break;
                        }

                        if (remove) {
                            objectType[k] = 0;
                        }

                        // Touching an object costs 20 air, with the same invincibility as enemy
                        // hits.
                        if (touched && hurtTimer == 0) {
                            hurtTimer += 4; // player invincibility
                            prevBreath = breathUsed;
                            breathFlash = 5;
                            breathUsed = Math.min(breathUsed + 20, 400);
                            Main.playSound(sounds[5], 1);
                            hit = true;
                        }
                    }
                }

                // Only the visible P_W by P_H window is scanned, so off-screen waves and vents
                // cannot hurt.
                final int vcol = cameraX / 16;
                final int vrow = cameraY / 16;

                for (int j = 0; j < P_H; j++) {
                    for (int i = 0; i < P_W; i++) {
                        final int tile = tileMap[i + vcol + (j + vrow) * mapWidth] & 0xff;
                        final short tileFlags = TILE_FLAGS[tile];

                        if (tile >= 112 && tile < 144) {
                            // wave tiles
                            final byte wave = WAVE[(animFrame + WAVE.length * (tile & 3) / 4) % WAVE.length];
                            // World pixel of the tile: i * 16 is a multiple of 16, so the mask
                            // gives (i + vcol) * 16 for a non-negative camera.
                            final int tx = i * 16 + cameraX & 0xfff0;
                            // The box uses the same WAVE entry as paint, starts 4 pixels above the
                            // tile and grows with the wave; ids 128 and up are lifted by wave - 8.
                            int ty = (j * 16 + cameraY & 0xfff0) - 4;
                            if (tile >= 128) {
                                ty -= wave - 8;
                            }

                            // Contact costs 60 air and stops the diver once per invincibility, but
                            // the position reset applies on every tick of contact: ids 128 and up
                            // put the centre 14 pixels above the tile row, lower ids 39 pixels
                            // below its top.
                            if (overlaps(tx, ty, tx + 16, ty + 16 + wave)) {
                                if (hurtTimer == 0) {
                                    hurtTimer += 4;
                                    prevBreath = breathUsed;
                                    breathFlash = 5;
                                    breathUsed = Math.min(breathUsed + 60, 400);
                                    Main.playSound(sounds[5], 1);
                                    hit = true;
                                    velX = 0;
                                    velY = 0;
                                }
                                if (tile >= 128) {
                                    posY = (j + vrow) * 16 - 14 - scrH_2 << 5;
                                } else {
                                    posY = (j + vrow) * 16 + 39 - scrH_2 << 5;
                                }
                            }
                        } else if ((tileFlags & 0x1000) == 4096) {
                            // vents
                            final int tx = i * 16 + cameraX & 0xfff0;
                            final int ty = j * 16 + cameraY & 0xfff0;
                            int d = 0;
                            // The vent id picks its VENT_RECT: 52 the left half, 68 the right
                            // half, 84 the bottom half and 100 the top half of the tile.
                            switch (tile) {
                                case 52:
                                    d = 0;
                                    break;
                                case 68:
                                    d = 1;
                                    break;
                                case 84:
                                    d = 2;
                                    break;
                                case 100:
                                    d = 3;
                                    break;
                                default:
                                    break;
                            }
                            // Vent contact costs 25 air, checked only when not already invincible.
                            if (hurtTimer == 0 && overlaps(tx + VENT_RECT[d][0], ty + VENT_RECT[d][1],
                                                           tx + VENT_RECT[d][2], ty + VENT_RECT[d][3])) {
                                hurtTimer += 4;
                                prevBreath = breathUsed;
                                breathFlash = 5;
                                breathUsed = Math.min(breathUsed + 25, 400);
                                Main.playSound(sounds[5], 1);
                                hit = true;
                            }
                        }
                    }
                }

                // An external pause skips the curtain: finishRound opens the panel menu at once,
                // and menuReady false makes the menu ignore the next FIRE release.
                if (Main.paused) {
                    Main.paused = false;
                    state = 2;
                    menuReady = false;
                    finishRound();
                    break;
                }
                // pausedTime follows play every tick, so any later pause or menu resumes the clock
                // from this point.
                pausedTime = System.currentTimeMillis() - startTime;
                break;
            }
            // curtain closing
            case 1:
            case 2:
                // Each tick removes a quarter of curtain + 512: from 616 it goes to 334, 123, then
                // -35, which is below 32 and calls finishRound.
                curtain -= (curtain + 512) / 4;
                if (curtain < 32) {
                    finishRound();
                }
                break;
            // curtain opening
            case 3:
                // Opening grows curtain by a quarter per tick from 128: 160, 200, 250, 312, 390;
                // once past 384 a sound plays, state 4 is set and the code falls through to keep
                // growing.
                if (curtain > 384) {
                    Main.playSound(sounds[4], 1);
                    state = 4;
                }
            case 4:
                curtain += curtain / 4;
                // Fully open past (SCREEN_H + 40) << 5: holds are cleared and startTime is moved
                // back by pausedTime so the clock continues without the stopped span.
                if (curtain > SCREEN_H + 40 << 5) {
                    startTime = System.currentTimeMillis() - pausedTime;
                    holdLeft = false;
                    holdRight = false;
                    holdUp = false;
                    holdDown = false;
                    state = 0;
                }
                break;
            default:
                break;
        }

        // Any exit code drops the map and enemy list before returning.
        if (exitCode != 0) {
            tileMap = null;
            Enemy.head = null;
            Enemy.tail = null;
        }
        return exitCode;
    } // update
} // class
