/*
 * Runs a menu-driven quiz game as a MIDP Canvas. A background thread asks for a repaint about
 * every 90 ms, and each paint runs one step of drawScreen: it polls one queued key, updates the
 * current screen and redraws only the parts whose flags are set. Screens are entered with
 * pushScreen and left with popScreen, which also reload that screen's text labels from
 * /res/tm.bin, while screens 29 to 37 hand their work to a cTest object. Entry names, progress and
 * round scores live in parallel static arrays, which the saveRecord parts 0 to 4 write to a record
 * store as seven semicolon-separated text records. Images and animation frames are read from
 * packed binaries through end-offset tables, bitmap fonts are drawn glyph by glyph from strip
 * images, and MIDI tracks play through a single Player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so only one instance is expected, and instance receives
 * the music events. drawScreen drives every screen as one state machine keyed by currentScreen.
 * Drawing uses a 132 x 176 clip placed at offsetX, offsetY, and the layout constants below are
 * measured inside that box.
 */
public class cGame extends Canvas implements Runnable, PlayerListener {
    /**
     * Used twice: at the end of run to call destroyApp, and on screen 7 to hand a link address to
     * the platform with platformRequest.
     */
    static Englishtrainer midlet;
    /**
     * Set by the constructor. loadMusic registers it as the listener of every new Player, so
     * playerUpdate receives the stop and end-of-media events for the music.
     */
    static cGame instance;
    /**
     * Id of the screen drawScreen runs. The same number selects the tm.bin entry that pushScreen
     * and popScreen split into labels. The value -1 ends the loop in run, and 29 to 37 are passed
     * on to testScreen.
     */
    static byte currentScreen = -1;
    // History of previously shown screens, most recent first
    static byte[] screenHistory;
    
    /**
     * Seeded in the constructor from the hash of the current date and read only through
     * random(int).
     */
    static Random random = null;
    /**
     * Holds the store opened by openRecordStore. Every reader and writer opens it first and closes
     * it when done, so the handle is only usable between those two calls.
     */
    static RecordStore recordStore = null;
    /**
     * Gates playMusic. The startup sound question sets it, and the sound rows of screens 1 and 8
     * toggle it.
     */
    static boolean soundOn;
    /**
     * The last key value seen by keyPressed. keyReleased and clearKeys reset it to -10000, and
     * hideNotify sets it to -6.
     */
    static int heldKey;
    
    /**
     * Pending key values, oldest in slot 0. keyPressed and hideNotify append to it, and pollKey
     * removes one value per call. Each screen step polls at most once, so keys are handled one per
     * frame. The array is created in initScreenSize, before the first tick.
     */
    static int[] keyQueue;
    /**
     * Index of the newest filled slot in keyQueue. -1 means the queue is empty and 3 means it is
     * full, after which new keys are dropped.
     */
    static int lastKeySlot;

    /**
     * Slots indexed by image id, filled on demand from /res/im.bin. Ids 4 to 10 hold the bitmap
     * font strips, so a font id doubles as an image id. Slot 21 holds the single animation frame
     * loaded from /res/imd.bin.
     */
    static Image[] images;
    /**
     * Flips between 0 and 1 on every tick of run.
     */
    static byte frame = 0;
    /**
     * When false, run stops calling repaint, and paint passes false to drawScreen, so screen logic
     * can still run while nothing is drawn.
     */
    static boolean drawEnabled = true;

    /**
     * The single music Player. stopMusic closes it and sets it to null before loadMusic creates
     * the next one.
     */
    static Player player;
    /**
     * Index of the track loaded in player, -1 before the first load. playMusic reloads only when
     * another index is asked for or the player is closed.
     */
    static byte currentMusic = -1;

    //drawing flags
    static boolean needsRedraw = true;
    /**
     * Set together with needsRedraw when a menu changes. The pass at the end of drawScreen
     * repaints the bottom bar and image 19, then clears the flag.
     */
    static boolean redrawMenuButton = false;
    /**
     * Works like redrawMenuButton, for image 17 at the bottom left.
     */
    static boolean redrawOkButton = false;
    /**
     * Makes the end-of-frame pass draw image 43 at the bottom right. While it is set, the bar
     * height comes from image 19.
     */
    static boolean redrawRightButton = false;
    /**
     * Makes the end-of-frame pass draw image 18 at the bottom right. The name entry on screen 26
     * sets it while letters are typed.
     */
    static boolean redrawBackButton = false;

    // 1 = screen entered, 2 = returned from a sub-dialog, other values = normal key handling
    /**
     * Step counter for the current screen. drawScreen adds one per call and stops at 10, so once
     * step is set low again each numbered case runs once, in order, and default then handles
     * input on every later call.
     */
    static byte step = 0;
    /**
     * Highlighted row of the current screen. pushScreen and popScreen reset it to 0, and most
     * screens set it again at their step 1. Screen 22 uses it as the first value column shown, and
     * screen 24 as the chart number.
     */
    static byte selectedRow = 0;
    // -2 while the top-level rows are navigated, otherwise the selected item inside the open row
    /**
     * Scroll offset into rankingRows on screen 22. Screen 26 reuses it as a result flag: -4 after a
     * name is confirmed, -6 after the full-list message is dismissed.
     */
    static byte selectedSubRow = 0;

    /**
     * -1 until initScreenSize runs. drawProgressBar draws nothing before then.
     */
    static short screenWidth = -1;
    static short screenHeight = -1;
    /**
     * Left edge of the 132-pixel play box on the real screen. The drawing helpers add it to
     * coordinates given relative to the box.
     */
    static short offsetX;
    /**
     * Top edge of the 176-pixel play box, added the same way as offsetX.
     */
    static short offsetY;
    /**
     * Length of the last run tick in milliseconds, usually 90. The name entry on screen 26 adds it
     * to charTimer to time its letters.
     */
    static short frameTime;
    /**
     * Milliseconds since the last letter key on screen 26. pushScreen, popScreen and each letter
     * key reset it.
     */
    static short charTimer;
    /**
     * Number of entries in /res/tm.bin, read from its header by loadResourceIndex.
     */
    static short resourceCount;
    /**
     * Absolute byte offset of each tm.bin entry. Entry n ends where entry n + 1 begins.
     */
    static short[] resourceOffsets;
    /**
     * Texts of the current screen, split on '#' from its tm.bin entry. getText with type 2 reads
     * them by index.
     */
    static String[] labels;
    /**
     * System font, created on first use by whichever text helper needs it first.
     */
    static Font font;
    /**
     * Height of font in pixels, -1 until a helper has measured it.
     */
    static byte fontHeight = -1;
    /**
     * -1 until screen 9 sets 1 or 2. Screen 1 and screen 9 reset it. Mode 2 turns off saving in
     * saveRecord and changes the rule in isStageUnlocked.
     */
    static byte playMode = -1;
    /**
     * During a game, the id of the test screen being played, 29 to 37. The ranking path reuses the
     * field: screen 19 sets -1, screen 20 stores a group 0 to 2 and screen 21 a column 0 to 8, and
     * screen 22 passes that number to buildRankedEntries.
     */
    static byte gameId = -1;
    /**
     * Index into chosenPlayers of the slot being chosen or shown. It is -1 while no choice has
     * started.
     */
    static byte playerIndex = -1;
    /**
     * Length above 1 means two players are chosen in turn, with playerIndex as the slot being
     * filled.
     */
    static byte[] chosenPlayers;
    //records table
    static byte playerCount = 0;
    /**
     * Nine progress values: index 0 belongs to level 29 and index 8 to level 37. The level menu
     * hides a level's name while its value is 0, and isStageUnlocked compares the values with
     * fixed thresholds.
     */
    static byte[] bestLevels;
    /**
     * Names of up to four entries, in the same order as roundsPlayed, playerTimes, resumeValues,
     * roundStarted and scoreTable. playerCount says how many slots are in use.
     */
    static String[] playerNames;
    /**
     * Rounds started per entry, -1 for none. startRound adds one per round, and saveRecord uses
     * the value to pick the scoreTable row.
     */
    static short[] roundsPlayed;
    /**
     * Millisecond timestamp per entry. startRound sets it, and saveRecord part 3 sets it while it
     * is still -1.
     */
    static long[] playerTimes;
    /**
     * A value v here encodes two things: difficulty v / 9 and test screen v % 9 + 29 (see screens 13
     * and 14).
     */
    static byte[] resumeValues;
    /**
     * Set by startRound. saveRecord does not write it, so it is not kept across runs.
     */
    static boolean[] roundStarted;
    /**
     * Indexed [player][round 0..4][cell 0..8], shifted together with the other player arrays on
     * delete. Cells 0-2, 3-5 and 6-8 form the three groups that screen 24 charts separately. At
     * most five rounds (index 0 to 4) are read.
     */
    static short[][][] scoreTable;
    /**
     * 0, 1 or 2. It is chosen on screen 14 or decoded from resumeValues on screen 13. loadFrame
     * uses it to pick a block of frames, and screen 28 uses it to pick its label.
     */
    static byte difficulty = 0;
    /**
     * Runs screens 29 to 37. It is created at startup step 7.
     */
    static cTest testScreen = null;
    /**
     * State of screen 7: true while its info panel is shown, false after a failed link request,
     * which then draws the plain text layout.
     */
    static boolean linkOpened;

    // text colour override, -1 means white with outline
    static int drawMode = -1;
    /**
     * When false, the text helpers pass the font id through mapFontCode. Ids 4 to 7 then draw with
     * the system font, and only 8, 9 and 10 use bitmap strips.
     */
    static boolean keepBitmapFonts = false;

    // end offsets of the images packed in /res/im.bin
    static int[] imageOffsets;
    /**
     * Number of images in /res/im.bin, taken from its header.
     */
    static byte imageCount;
    // end offsets of the frames packed in /res/imd.bin
    static int[] imdOffsets;
    /**
     * Number of frames in /res/imd.bin, taken from its header.
     */
    static byte frameCount;

    /**
     * Set on screen 6 by the digit key sequence. While it is set, screen 6 pages through texts
     * instead of showing image 41.
     */
    static boolean cheatActivated = false;
    /**
     * Digits of the sequence typed so far on screen 6, or null when no sequence is under way.
     */
    static Vector keySequence = null;
    /**
     * Position of image 19. It stays -1 until drawMenuButton first reads the image size, and the
     * two fields are cached together.
     */
    static short menuButtonY = -1;
    static short menuButtonX = -1;
    /**
     * Position of image 17, cached by drawOkButton.
     */
    static short okButtonY = -1;
    static short okButtonX = -1;
    /**
     * Position of image 18, cached by drawBackButton.
     */
    static short backY = -1;
    static short backX = -1;
    // 0 = idle, 1 = a track is playing
    static byte playing = 0;
    /**
     * Pixels of the progress bar counted so far. drawProgressBar adds progressStep on each call.
     */
    static short progressValue = 0;
    /**
     * Pixels added per call. It stays -1 until drawProgressBar sets it from its questionCount.
     */
    static short progressStep = -1;
    /**
     * -1 until drawProgressBar starts a bar. resetProgress sets it back so the next bar starts
     * empty.
     */
    static short lastQuestion = -1;
    /**
     * Ranked score rows built by buildRankedEntries and shown on screen 22. It is null again once
     * that screen is left.
     */
    static Vector rankingRows = null;
    /**
     * Set to 0 by screen 1 and by the startup reset. mapGameAction blocks every action on screens
     * 30 and 37 while it is 5.
     */
    static byte state = 0;
    /**
     * Set to -1 by the startup reset and by resetGameState.
     */
    static byte prevState = -1;

    /**
     * Set to 0 by the startup reset.
     */
    static byte selection = 0;
    /**
     * Set to -1 by resetGameState.
     */
    static byte questionIndex = -1;
    /**
     * On screen 26, the char code of the letter being cycled. -1 means none and -2 means the list
     * is full. resetGameState sets it to -1.
     */
    static byte currentChar = -1;
    /**
     * resetGameState drops this array and the game arrays that follow it.
     */
    static short[] questions;
    /**
     * The name typed on screen 26. updatePlayerMenu adds it as a new entry when selectedSubRow is
     * -4. It is null after the full-list message and after resetGameState.
     */
    static String text;
    static String[] words;
    static String[][] wordLists;
    static byte[] options;
    static cObject[] objects;

  
    static short elapsed = 0;

    /**
     * Set by resetGameState and by the resume row of screen 8.
     */
    static boolean redrawPlay = true;
    static boolean redrawText = true;

    /**
     * Set to null by resetGameState.
     */
    static Point2D playArea = null;
    static Point2D textArea = null;
    static boolean redrawHud = true;
    static short score = 0;

    /**
     * Screen 26 sets it to -10000 when a letter is committed. The resume row of screen 8 derives
     * lastTimerDraw from it.
     */
    static int timeLeft = 0;
    /**
     * Screen 27 stores the score sum of the last round here and shows it. The resume row of screen
     * 8 sets it to timeLeft + 1000, and resetGameState sets it to 0.
     */
    static int lastTimerDraw = 0;
    static String[] tipsShort;
    static String[] tipsLong;
    static byte tipMode;

    static byte[] results;

    static Point2D cursor;
    static Point2D cursorSize;
    static Point2D[] buttonCenters;
    static byte entryCount;
    static short[] entryOffsets;
    static byte questionCount;
    static byte counter = 0;
    static short boardBottom;
    static byte animCounter;

    /**
     * pushScreen and popScreen skip loading labels for these two ids.
     */
    private static final byte SCREEN_STARTUP = 0;
    private static final byte SCREEN_NONE = -1;
    /**
     * Position of image 43, cached by drawRightButton.
     */
    static short rightButtonY = -1;
    static short rightButtonX = -1;
    /**
     * The entry chosen for deletion on screens 11 and 23. The next step 2 of that screen shifts it
     * out.
     */
    static int deleteIndex = 0;

    /**
     * Runs before the first paint, so run and the startup steps see currentScreen 0 and a history
     * made only of -1 values. That -1 at screenHistory[0] is what startup treats as the first
     * launch.
     */
    public cGame(Englishtrainer midlet) {
        try {
            Calendar calendar = Calendar.getInstance();
            // The hash of the current Date gives a different seed on each start.
            random = new Random(calendar.getTime().hashCode());
            cGame.midlet = midlet;
            currentScreen = 0;
            screenHistory = new byte[10];
            // Ten -1 entries mean there are no earlier screens. popScreen fills the tail with -1
            // the same way.
            for (int i = 0; i < 10; ++i) {
                screenHistory[i] = -1;
            }
            instance = this;
        } catch (Exception e) {
        }
    }

    /**
     * Runs once, from run, before the first tick. It creates the key queue and centres the 132 x
     * 176 box on the real screen. On a 176 x 208 screen, offsetX is 22 and offsetY is 16.
     */
    final void initScreenSize() {
        if (screenWidth == -1 && screenHeight == -1) {
            keyQueue = new int[4];
            lastKeySlot = -1;
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // A screen smaller than the box in either direction is treated as exactly 132 x 176,
            // which makes both offsets 0.
            if (screenWidth < 132 || screenHeight < 176) {
                screenWidth = 132;
                screenHeight = 176;
            }
            offsetX = (short) ((screenWidth - 132) / 2);
            offsetY = (short) ((screenHeight - 176) / 2);
            if (offsetX < 0) {
                offsetX = 0;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }
        }
    }

    /**
     * Game loop on its own thread. Each tick asks for a repaint, which runs one drawScreen step in
     * paint, then sleeps so ticks last about 90 ms. The loop ends when a screen sets currentScreen
     * to -1, as screen 3 does, and then asks the midlet to shut down.
     */
    public final void run() {
        long tickStart = 0L;
        long sleepTime = 90L;
        initScreenSize();
        // Checked once per tick, so a screen that sets -1 still finishes its current call first.
        while (currentScreen != -1) {
            tickStart = System.currentTimeMillis();
            if (drawEnabled) {
                // repaint only requests a paint; the platform calls paint, and with it drawScreen,
                // separately.
                repaint();
            }
            frame++;
            if (frame > 1) {
                frame = 0;
            }
            long now;
            sleepTime = (now = System.currentTimeMillis()) - tickStart;
            // A tick shorter than 90 ms sleeps for the remainder, so frameTime comes to 90.
            // Example: a 30 ms repaint sleeps 60 ms.
            // A longer tick does not sleep.
            if (sleepTime < 90L) {
                sleepTime = 90L - sleepTime;
            } else {
                sleepTime = 0L;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
            frameTime = (short) (sleepTime + now - tickStart);
        }
        try {
            // Reached only after the loop ends. Any failure while shutting down is ignored.
            midlet.destroyApp(false);
        } catch (Exception e) {
        }

    }

    /**
     * Returns a value in 0 .. max - 1. The shift pair clears the sign bit, so the remainder is
     * never negative: nextInt -5 becomes 2147483643, and with max 10 the result is 3. A max of 0
     * throws ArithmeticException.
     */
    static final int random(int max) {
        return ((random.nextInt() << 1) >>> 1) % max;
    }

  
    /**
     * Loads every saved array from the store, first creating missing arrays with default values. A
     * missing store or bad record is ignored, which leaves the defaults and whatever was parsed
     * before the failure. The store is closed in every case.
     */
    static final void initRecords() {
        try {
            openRecordStore();
            // Defaults are set only when the arrays are still null; values read from the store
            // then overwrite them. A roundsPlayed or playerTimes value of -1 marks an entry with no score yet.
            // There is room for four entries.
            if (bestLevels == null) {
                bestLevels = new byte[9];
                for (int i = 0; i < 9; ++i) {
                    bestLevels[i] = 0;
                }
            }
            if (playerNames == null) {
                playerNames = new String[4];
            }
            if (roundsPlayed == null) {
                roundsPlayed = new short[4];
                for (int i = 0; i < 4; ++i) {
                    roundsPlayed[i] = -1;
                }
            }
            if (playerTimes == null) {
                playerTimes = new long[4];
                for (int i = 0; i < 4; ++i) {
                    playerTimes[i] = -1L;
                }
            }
            if (resumeValues == null) {
                resumeValues = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    resumeValues[i] = 0;
                }
            }
            if (roundStarted == null) {
                roundStarted = new boolean[4];
                for (int i = 0; i < 4; ++i) {
                    roundStarted[i] = false;
                }
            }
            if (scoreTable == null) {
                // New rows are all 0, which buildRankedEntries and the charts treat as no score.
                scoreTable = new short[4][5][9];
            }
            try {
                // readRecords stops at the first failing record, so later arrays keep their
                // defaults. The catch keeps that failure from skipping closeRecordStore.
                readRecords();
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }
        closeRecordStore();
    }

    /**
     * Reads only records 1 and 2 (bestLevels and playerCount); the per-entry arrays are left as they
     * are.
     */
    static final void loadBestLevels() {
        // One buffer serves both records. A record longer than 10000 bytes makes getRecord throw,
        // and the outer catch then leaves the values unchanged.
        byte[] b = new byte[10000];
        String s;
        try {
            openRecordStore();
            if (bestLevels == null) {
                bestLevels = new byte[9];
                for (int i = 0; i < 9; ++i) {
                    bestLevels[i] = 0;
                }
            }
            // Record 1 holds text such as "3;0;12;". Each pass parses the text before the first
            // ';' and cuts through it, until nothing is left.
            int i = recordStore.getRecord(1, b, 0);
            s = new String(b, 0, i);
            try {
                for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                    bestLevels[i++] = (byte) Integer.parseInt(s.substring(0, s.indexOf(";")));
                }
            } catch (Exception e) {
            }
            i = recordStore.getRecord(2, b, 0);
            // Record 2 is the entry count in decimal. If it cannot be read, playerCount keeps its
            // previous value.
            playerCount = (byte) Integer.parseInt(s = new String(b, 0, i));
        } catch (Exception e) {
        }
        closeRecordStore();
    }

    /**
     * Opens the store and creates it if it does not exist. A failure is swallowed, and recordStore
     * keeps its previous value.
     */
    static final void openRecordStore() throws Exception {
        try {
            recordStore = RecordStore.openRecordStore("EnglishtrainerCp", true);
        } catch (Exception e) {
        }
    }

    /**
     * Failures, including a null recordStore, are ignored, so callers can close even after a
     * failed open.
     */
    static final void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the whole store so saveRecord can rebuild it from record 1. It is skipped when this
     * application has no stores at all, and errors are ignored.
     */
    static final void deleteRecordStore() throws Exception {
        try {
            if (RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("EnglishtrainerCp");
            }
        } catch (Exception e) {
        }
    }

    // Each step appends the next records of the store; steps 0 to 4 rewrite it completely.
    static final void saveRecord(int part, int player, int gained) throws Exception {
        byte[] b;
        // -1 means no scoreTable row has been chosen. Part 3 replaces it from roundsPlayed when an
        // entry is given, and the score is added only when it is set.
        short round = -1;
        // With playMode 2 nothing is ever written, including the delete in step 0.
        if (playMode == 2) {
            return;
        }
        // Returning here also skips the delete of part 0 and the close of part 4, so a null
        // scoreTable leaves the store as it was.
        if(scoreTable == null){
          return;  
        }
        switch (part) {
            // Part 0 deletes the store and reopens it empty. The addRecord calls that follow then
            // get record ids 1 to 7 in order, which are the ids readRecords expects, so parts 1 to
            // 3 must follow in order before part 4 closes the store.
            case 0:
                deleteRecordStore();
                openRecordStore();
                return;
            case 1:
                // Writes bestLevels as nine values, each followed by ';', for example
                // "0;5;0;0;0;0;0;0;0;".
                String s = "";
                for (int i = 0; i < 9; i++) {
                    s = s + bestLevels[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                return;
            case 2:
                // Part 2 writes three records: the count, the names and the resume values. Only
                // the first playerCount names and values are written.
                s = "" + playerCount;
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                s = "";
                for (int i = 0; i < playerCount; i++) {
                    s = s + playerNames[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                // The resume value changes only when an entry is given and gained is not negative.
                // The calls from startRound and the player menu pass gained -1, so they leave it
                // as it is.
                if (player != -1 && gained >= 0) {
                    // Stores difficulty * 9 + column + 1, where the column is gameId - 29 (0..8
                    // for gameId 29..37). Example: difficulty 1 and gameId 31 give 9 + 2 + 1
                    // = 12.
                    resumeValues[player] = (byte) (difficulty * 9 + (gameId - 29) + 1);
                    if (chosenPlayers.length == 1) {
                        // A gameId of 37 or more clears the value to 0; with several level ids
                        // this applies only from playerIndex 1 on.
                        if (gameId + 1 > 37) {
                            resumeValues[player] = 0;
                        }
                    } else if (playerIndex + 1 > 1 && gameId + 1 > 37) {
                        resumeValues[player] = 0;
                    }
                }
                s = "";
                for (int i = 0; i < playerCount; i++) {
                    s = s + resumeValues[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                return;
            case 3:
                if (player != -1) {
                    // Selects the scoreTable row from the entry's roundsPlayed: -1 counts as 0 and
                    // anything of 5 or more as 4, so the row stays in 0..4.
                    round = roundsPlayed[player];
                    if (round == -1) {
                        round = 0;
                    }
                    if( round >= 5){
                        round = 4; 
                    }
                }
                s = "";
                // roundsPlayed and playerTimes are written for the first playerCount entries, as
                // decimal values, each followed by ';'.
                for (int i = 0; i < playerCount; i++) {
                    s = s + roundsPlayed[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                // A new entry keeps playerTimes at -1 until this point, so its first save stamps
                // the current time.
                if (player != -1) {
                    if (playerTimes[player] == -1L) {
                        playerTimes[player] = System.currentTimeMillis();
                    }
                }
                s = "";
                for (int i = 0; i < playerCount; i++) {
                    s = s + playerTimes[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                if (gained >= 0 && round != -1 && player != -1) {
                    // Adds gained to the cell for this entry, roundsPlayed row and level column; it is
                    // skipped when gained is negative or no entry is given.
                    scoreTable[player][round][gameId - 29] += gained;
                }
                // scoreTable is written entry by entry as five rows of nine values. Each row ends
                // with ':' and each entry with '-', so an unused entry reads "0;0;0;0;0;0;0;0;0;:"
                // five times followed by '-'.
                s = "";
                for (int i = 0; i < playerCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < 9; k++) {
                            s = s + scoreTable[i][j][k] + ";";
                        }
                        s = s + ":";

                    }
                    s = s + "-";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                return;
            case 4:
                // Part 4 only closes the store and writes nothing.
                closeRecordStore();
                return;
        }

    }

    static final void onRoundStart(byte player) {
        startRound(player);
    }

    /**
     * Records that an entry starts a new round: it counts the round, stamps the time, frees a
     * scoreTable row when all five are used, and rewrites the whole store. Once roundsPlayed is 5
     * or more, saveRecord part 3 clamps the row to 4, the row this shift has just zeroed, so the
     * newest round writes into a clean last row.
     */
    static final void startRound(byte player) {
        roundStarted[player] = true;
        // A new entry starts at -1, so its first round makes this 0 and uses scoreTable row 0.
        roundsPlayed[player]++;
        playerTimes[player] = System.currentTimeMillis();
        // From 5 rounds on, every row moves up one (row 0 takes row 1, and so on) and row 4 is
        // zeroed, so the oldest row is dropped.
        if (roundsPlayed[player] >= 5) {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 9; j++) {
                    if (i + 1 < 5) {
                        scoreTable[player][i][j] = scoreTable[player][i + 1][j];
                    } else {
                        scoreTable[player][i][j] = 0;
                    }
                }
            }
        }
        try {
            // All five parts get -1 arguments, so only the arrays as they now stand are written
            // and no score is added.
            saveRecord(0, -1, -1);
            saveRecord(1, -1, -1);
            saveRecord(2, -1, -1);
            saveRecord(3, -1, -1);
            saveRecord(4, -1, -1);
        } catch (Exception e) {
        }
    }

    /**
     * Records 1 to 7 hold bestLevels, playerCount, playerNames, resumeValues, roundsPlayed, playerTimes and scoreTable, in this
     * order. Each list stops at its first malformed item and keeps what was parsed before it,
     * while a bad playerCount throws out of the method. A record longer than 10000 bytes makes
     * getRecord throw.
     */
    static final void readRecords() throws Exception {
        // One buffer serves all seven records. Each getRecord call overwrites it and returns the
        // number of bytes used.
        byte[] b = new byte[10000];
        int i = recordStore.getRecord(1, b, 0);
        String s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                bestLevels[i++] = (byte) Integer.parseInt(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(2, b, 0);
        playerCount = (byte) Integer.parseInt(s = new String(b, 0, i));
        i = recordStore.getRecord(3, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                playerNames[i++] = new String(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(4, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                resumeValues[i++] = (byte) Integer.parseInt(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(5, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                roundsPlayed[i++] = (short) Integer.parseInt(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(6, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                playerTimes[i++] = Long.parseLong(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        // scoreTable is null after the ranking screen or releaseMenuImages, and record 7 is then
        // not read.
        if (scoreTable != null) {
            int j = recordStore.getRecord(7, b, 0);
            s = new String(b, 0, j);
            try {
                // Three nested loops undo the format of saveRecord part 3. The outer loop cuts one
                // entry at each '-', the middle loop one row at each ':', and the inner loop one
                // value at each ';'. i counts entries, j rows and l cells, so "1;2;..." at the
                // very start fills scoreTable[0][0][0] with 1 and scoreTable[0][0][1] with 2.
                for (i = j = 0; !s.equals(""); s = s.substring(s.indexOf("-") + 1, s.length())) {
                    j = 0;
                    for (String entryText = s.substring(0, s.indexOf("-")); !entryText.equals(""); entryText = entryText.substring(entryText.indexOf(":") + 1, entryText.length())) {
                        int l = 0;
                        for (String rowText = entryText.substring(0, entryText.indexOf(":")); !rowText.equals(""); rowText = rowText.substring(rowText.indexOf(";") + 1, rowText.length())) {
                            String cell = rowText.substring(0, rowText.indexOf(";"));
                            scoreTable[i][j][l++] = (short) Integer.parseInt(cell);
                        }
                        j++;
                    }
                    i++;
                }
            } catch (Exception e) {
            }
        }
    }

 
    /**
     * Returns slot 0, shifts the later slots down and lowers the count; -10000 means the queue is
     * empty.
     */
    public static final int pollKey() {
        if (lastKeySlot < 0) {
            return -10000;
        }
        int key = keyQueue[0];
        // Slots 1 to 3 are copied down. Slot 3 keeps its old value, but lastKeySlot now marks it
        // as free.
        System.arraycopy(keyQueue, 1, keyQueue, 0, 3);
        lastKeySlot--;
        return key;
    }

    /**
     * Empties the queue and forgets the held key. pushScreen calls it, so keys pressed on one
     * screen are not read by the next.
     */
    public static final void clearKeys() {
        for (int i = 0; i < 4; i++) {
            keyQueue[i] = -10000;
        }
        heldKey = -10000;
        lastKeySlot = -1;

    }

    // Maps a game action to a numeric key code; -10000 means no key.
    public static final int mapGameAction(int action) {
        switch (action) {
            default:
                break;
            case DOWN:
                // MIDP actions UP, LEFT, RIGHT, DOWN and FIRE become keypad codes '2', '4', '6',
                // '8' and '5'. On screen 26, and on screens 30 or 37 while state is 5, every
                // action yields -10000.
                if ((currentScreen == 30 || currentScreen == 37) && state == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return KEY_NUM8;

            case LEFT:
                if ((currentScreen == 30 || currentScreen == 37) && state == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return KEY_NUM4;

            case RIGHT:
                if ((currentScreen == 30 || currentScreen == 37) && state == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return KEY_NUM6;

            case UP:
                if ((currentScreen == 30 || currentScreen == 37) && state == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return KEY_NUM2;

            case FIRE:
                if ((currentScreen == 30 || currentScreen == 37) && state == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return KEY_NUM5;

        }
        // Game actions other than the four directions and fire, and the blocked cases above, all
        // end here.
        return -10000;
    }

    /**
     * Puts one value per press into keyQueue. Codes of 35 and above pass unchanged, which covers
     * the keypad digits, and -8 passes unchanged too. Smaller codes become keypad codes or the
     * soft-key values -6 and -7: 21 and -21 become -6, and 22 and -22 become -7, when the platform
     * reports no game action for them, while -1 and -4 become -6 and -7 when they report FIRE. All
     * other codes go through mapGameAction.
     */
    public final void keyPressed(int key) {
        int pressed = key;
        try {
            if (key != -8 && key < 35) {
                switch (key) {
                    case -22:
                    case 22:
                        int action = getGameAction(pressed);
                        if (action == 0) {
                            key = -7;
                            break;
                        }
                        key = mapGameAction(action);
                        break;

                    case -21:
                    case 21:
                        action = getGameAction(pressed);
                        if (action == 0) {
                            key = -6;
                            break;
                        }
                        key = mapGameAction(action);
                        break;

                    case -7:
                    case -6:
                        break;

                    case -4:
                        action = getGameAction(pressed);
                        if (action == FIRE) {
                            key = -7;
                            break;
                        }
                        key = mapGameAction(action);
                        break;

                    case -1:
                        action = getGameAction(pressed);
                        if (action == FIRE) {
                            key = -6;
                            break;
                        }
                        key = mapGameAction(action);
                        break;

                    default:
                        // A code with no mapped action becomes -10000, and that value is still
                        // queued. The screens in this class have no case for it, so it is read and
                        // has no effect.
                        key = mapGameAction(getGameAction(pressed));
                }
            }
            // heldKey holds the key currently held down and is reset to -10000 on release.
            heldKey = key;
            
            // When four keys are already waiting the new one is dropped, but heldKey is still
            // updated above.
            if (lastKeySlot < 3) {
                lastKeySlot++;
                keyQueue[lastKeySlot] = key;
            }
        } catch (Exception e) {
        }
    }

    public final void keyReleased(int keyCode) {
        heldKey = -10000;
    }

    // Offsets in the index are relative to the end of the header.
    static final void loadResourceIndex() throws Exception {
        // The path starts with '/', so it is resolved from the root of the application's
        // resources.
        InputStream inStream = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin");
        resourceCount = (short) readInt(inStream);
        // Offsets are kept as short, so every entry must start below byte 32768 of the file.
        resourceOffsets = new short[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            // Adding the header size, 4 * count + 4, makes each offset absolute: with 3 entries, a
            // stored offset of 0 becomes 16.
            resourceOffsets[i] = (short) (readInt(inStream) + 4 * resourceCount + 4);
        }

        inStream.close();
    }

    static final String readResourceString(int entry) throws Exception {
        InputStream inStream = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin");
        // The stream is reopened and skipped from the start on each call. An entry ends where the
        // next one begins, so entry must be below resourceCount - 1.
        inStream.skip(resourceOffsets[entry]);
        // The entry's length is the distance to the next offset: offsets 16 and 40 give a 24-byte
        // entry.
        byte[] buffer = new byte[resourceOffsets[entry + 1] - resourceOffsets[entry]];
        inStream.read(buffer);
        inStream.close();
        // Entries are decoded as UTF-8 text.
        return new String(buffer, "UTF-8");
    }

    /**
     * Replaces labels with the '#'-terminated pieces of s, so "A#B#" gives {"A", "B"}. Text after
     * the last '#' is dropped: indexOf then returns -1, the substring throws and the loop ends, so
     * "A#B" keeps only "A". With no pieces, labels stays null, and getText then returns "" for
     * every label.
     */
    static final void splitLabels(String s) {
        Vector vector = new Vector();
        try {
            for (; !s.equals(""); s = s.substring(s.indexOf("#") + "#".length(), s.length())) {
                vector.addElement(new String(s.substring(0, s.indexOf("#"))));
            }

        } catch (Exception e) {
        }
        short count;
        try {
            // The old labels are dropped and collection is requested before the new array is
            // filled.
            labels = null;
            System.gc();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if ((count = (short) vector.size()) > 0) {
            labels = new String[count];
            for (int i = 0; i < count; i++) {
                labels[i] = new String((String) vector.elementAt(i));
            }

        }
    }

    static final String getText(int type, int textId, int labelIndex, int unused) {
        String s = "";
        try {
            // Type 0 reads menu texts and type 1 game texts, both by textId; type 2 reads the loaded
            // labels by labelIndex. Any other type, or any failure, gives "".
            switch (type) {
                case 0:
                    s = new String(Texts.menuLabels[textId], "UTF-8");
                    break;
                case 1:
                    s = new String(Texts.gameLabels[textId], "UTF-8");
                    break;
                case 2:
                    if (labels != null) {
                        // An index outside labels throws, and the catch turns that into "". The
                        // fourth parameter is not read.
                        s = labels[labelIndex];
                    }
                    break;
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Number of labels of the current screen; it throws when labels is null. Screens 5 and 6 use
     * it to find their last page.
     */
    static final byte labelCount() {
        return (byte) labels.length;
    }

    // Reads a big-endian 32-bit integer.
    static final int readInt(InputStream inStream) throws IOException {
        // At end of stream, read returns -1, and the ORs then make the whole value -1.
        int value = inStream.read() << 24;
        value |= inStream.read() << 16;
        value |= inStream.read() << 8;
        value |= inStream.read();
        return value;
    }

    /**
     * All bitmap fonts share one glyph order, so fontId is ignored.
     */
    static final int getGlyphIndex(char c, byte fontId) {
        return getGlyphIndex(c);
    }

    /**
     * Maps a character to its place in a font strip. Letters follow the alphabet from 0, with 'Ñ'
     * inserted at 14: 'A' is 0, 'N' is 13, 'O' is 15 and 'Z' is 26. Punctuation and digits have
     * fixed places from 27 to 51.
     */
    static final int getGlyphIndex(char c) {
        int glyph = 0;
        switch (c) {
            default:
                // Characters that are not listed take this formula too, so only 'A' to 'Z' give
                // letter glyphs. Lowercase 'a', for example, gives 33, the place of '1'.
                if ((glyph = c - 65) > 13) {
                    glyph++;
                }
                break;

            case '!':
                glyph = 47;
                break;

            case '"':
                glyph = 49;
                break;

            case '\'':
                glyph = 48;
                break;

            case '(':
                glyph = 50;
                break;

            case ')':
                glyph = 51;
                break;

            case ',':
                glyph = 29;
                break;

            case '\u00d1':
                glyph = 14;
                break;

            case '-':
                glyph = 43;
                break;

            case '.':
                glyph = 31;
                break;

            case ';':
                glyph = 30;
                break;

            case '<':
                glyph = 27;
                break;

            case '>':
                glyph = 28;
                break;

            case '0':
                glyph = 42;
                break;

            case '1':
                glyph = 33;
                break;

            case '2':
                glyph = 34;
                break;

            case '3':
                glyph = 35;
                break;

            case '4':
                glyph = 36;
                break;

            case '5':
                glyph = 37;
                break;

            case '6':
                glyph = 38;
                break;

            case '7':
                glyph = 39;
                break;

            case '8':
                glyph = 40;
                break;

            case '9':
                glyph = 41;
                break;

            case ':':
                glyph = 32;
                break;

            case '?':
                glyph = 45;
                break;

            case '\u00a1':
                glyph = 46;
                break;

            case '\u00bf':
                glyph = 44;
                break;
        }
        return glyph;
    }

    /**
     * Returns the advance width of one character. Spaces have a fixed width per font, ids 4 to 10
     * read their width tables, and any other id uses the system font. An index outside a table, or
     * a missing system font, gives 0.
     */
    static final int charWidth(char c, byte fontId) {
        try {
            switch (fontId) {
                case 10:
                    if (c == ' ') {
                        return 3;
                    }
                    return Define.font10Widths[getGlyphIndex(c, fontId)];

                case 9:
                    if (c == ' ') {
                        return 4;
                    }
                    return Define.font9Widths[getGlyphIndex(c, fontId)];

                case 8:
                    if (c == ' ') {
                        return 5;
                    }
                    return Define.font8Widths[getGlyphIndex(c, fontId)];

                case 6:
                    if (c == ' ') {
                        return 4;
                    }
                    return Define.font6Widths[getGlyphIndex(c, fontId)];

                case 5:
                    if (c == ' ') {
                        return 5;
                    }
                    return Define.font5Widths[getGlyphIndex(c, fontId)];

                case 7:
                    if (c == ' ') {
                        return 3;
                    }
                    return Define.font7Widths[getGlyphIndex(c, fontId)];

                case 4:
                    if (c == ' ') {
                        return 5;
                    }
                    return Define.font4Widths[getGlyphIndex(c, fontId)];
            }
            return font.charWidth(c);
        } catch (Exception e) {
            return 0;
        }
    }

    // Sum of the widths of all glyphs before this character's glyph.
    static final int charOffset(char c, int fontId) {
        // The result is the glyph's x inside the font strip image, and drawClippedImage shifts the
        // strip left by that amount. For glyph 2 it is width[0] + width[1]. Unknown font ids give
        // 0.
        int offset = 0;
        int glyph = getGlyphIndex(c, (byte) fontId);
        switch (fontId) {
            case 10:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font10Widths[i];
                }

                break;

            case 9:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font9Widths[i];
                }

                break;

            case 8:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font8Widths[i];
                }

                break;

            case 6:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font6Widths[i];
                }

                break;

            case 5:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font5Widths[i];
                }

                break;

            case 7:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font7Widths[i];
                }

                break;

            case 4:
                for (int i = 0; i < glyph; i++) {
                    offset += Define.font4Widths[i];
                }
                break;
        }
        return offset;
    }

	
	/**
	 * Sums character widths: bitmap widths for a font id, or system-font widths for -1. Ids are
	 * not passed through mapFontCode here, so callers map them first when they want the system
	 * font.
	 */
	final static int textWidth(String str, byte font_id)
	{
		int width = 0;
		int len = str.length();

		if (font_id != -1)
		{
			for (int i = 0; i < len; i++)
				width += cGame.charWidth(str.charAt(i), font_id);
		}
		else
		{
			if (cGame.font == null)
			{
				cGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				cGame.fontHeight = (byte) cGame.font.getHeight();
			}
			
			for (int i = 0; i < len; i++)
				width += cGame.font.charWidth(str.charAt(i));
		}
		
		return width;
	}
	
	
	/**
	 * Width of str in the system font, with spacing pixels added after every character: "AB" with
	 * spacing 1 is the two character widths plus 2. On first use it also creates font and
	 * fontHeight, which drawText relies on.
	 */
	final static int measureSpacedText(String str, int spacing)
	{
		int width = 0;
		int len = str.length();

		if (font == null)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontHeight = (byte) font.getHeight();
		}
		
		for (int i = 0; i < len; i++)
			width += cGame.font.charWidth(str.charAt(i)) + spacing;

		return width;
	}
	
	
	/**
	 * Turns ids 4 to 7 into -1, the system font, and returns every other id unchanged.
	 */
	final static byte mapFontCode(byte font_id)
	{
		switch (font_id)
		{
			case 4:
				return -1;
			case 5:
				return -1;
			case 6:
				return -1;
			case 7:
				return -1;
			
			default:
				break;
		}
		
		return font_id;
	}
	
	
	/**
	 * Line height in pixels for a font id. -1 gives the system font height and creates the font if
	 * needed. The bitmap heights equal the strip heights that drawClippedImage uses for the same
	 * ids, and unknown ids give 0.
	 */
	final static byte getLineHeight(byte font_id)
	{
		int line_height = 0;
		
		switch (font_id)
		{
			case -1:
				if (cGame.font == null)
					cGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				
				if (cGame.fontHeight == -1)
					cGame.fontHeight = (byte) cGame.font.getHeight();
				
				line_height = cGame.fontHeight;
				break;
			
			case 5:
				line_height = 6;
				break;
				
			case 6:
				line_height = 6;
				break;
			
			case 7:
				line_height = 11;
				break;
			
			case 8:
				line_height = 10;
				break;
			
			case 9:
				line_height = 9;
				break;
			
			case 10:
				line_height = 6;
				break;
				
			case 4:
				line_height = 10;
				break;
			
			default:
				break;
		}
		
		return (byte) line_height;
	}
	
	
	/**
	 * Draws str in the system font whatever font_id is, aligned by mode: 1 centres it on x, 2 ends
	 * it at x, and any other value starts it at x. It returns the left edge after alignment in box
	 * coordinates, so centring a 40-pixel text on x 66 returns 46. The clip is the given
	 * rectangle, or the whole 132 x 176 box.
	 */
	final static int drawText(final Graphics g, final String str, int x, int y, byte font_id, int mode, final Point2D minClip, final Point2D maxClip, final int clrBackground)
	{
		int PADDING_VERTICAL = 0;
		int PADDING_HORIZONTAL = 0;
		
		// Measuring first also creates font and fontHeight, which the background box needs.
		final int width = measureSpacedText(str, 0);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		switch (mode)
		{
			case 1:
				x -= width >> 1;
				break;

			case 2:
				x -= width;
				break;

			default:
				break;
		}
		
		x += cGame.offsetX;
		y += cGame.offsetY;
		
		if (minClip != null && maxClip != null)
			g.setClip(cGame.offsetX + minClip.x, cGame.offsetY + minClip.y, maxClip.x - minClip.x, maxClip.y - minClip.y);
		else
			g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
		
		if (clrBackground != -1)
		{
			g.setColor(clrBackground);
			
			// With the outline on, the box grows by one pixel on each side to cover the outline
			// copies.
			if (Define.TEXT_OUTLINE)
				g.fillRect(x - 1 - PADDING_HORIZONTAL, y - 1 - PADDING_VERTICAL, width + 2 + 2 * PADDING_HORIZONTAL, cGame.fontHeight + 2 + 2 * PADDING_VERTICAL);
			else
				g.fillRect(x - PADDING_HORIZONTAL, y - PADDING_VERTICAL, width + 2 * PADDING_HORIZONTAL, cGame.fontHeight + 2 * PADDING_VERTICAL);
		}
		
		// Four black copies, one pixel left, right, up and down, form the outline under the white
		// text. A drawMode colour turns the outline off.
		if (Define.TEXT_OUTLINE && cGame.drawMode == -1)
		{
			g.setColor(0x000000);
			g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		if (cGame.drawMode != -1)
			g.setColor(cGame.drawMode);
		else
			g.setColor(0xFFFFFF);
		// (x, y) is the text's top-left corner.
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);

		return (x - cGame.offsetX);
	}
	
	
	/**
	 * Draws one line of text, either in the system font (id -1 after mapping) or glyph by glyph
	 * from a bitmap strip. Both branches align by mode and use drawMode. Mode 3 means x and y
	 * already include the offsets. Outside mode 3 it returns the aligned left edge in box
	 * coordinates.
	 */
	final static int drawStyledText(final Graphics g, final String str, int x, int y, byte font_id, int mode, final Point2D minClip, final Point2D maxClip, final int clrBackground)
	{
		int width;
		
		int first_char = 0;
		
		// Unless keepBitmapFonts is set, ids 4 to 7 fall through to the system-font branch.
		if (keepBitmapFonts == false)
			font_id = mapFontCode(font_id);
		
		// System-font branch: the same drawing as drawText, plus modes 3 to 5 and the optional
		// background.
		if (font_id == -1)
		{
			width = measureSpacedText(str, 0);
			
			g.setFont(font);
			
			if (cGame.fontHeight == -1)
			{
				if (cGame.font == null)
					cGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				
				cGame.fontHeight = (byte) cGame.font.getHeight();
			}

			// modes 4 and 5 align like 1 and 2 but take x and y as absolute (mode 3)
			switch (mode)
			{
				case 1:
					x -= width >> 1;
					break;

				case 2:
					x -= width;
					break;

				case 4:
					x -= width >> 1;
					mode = 3;
					break;

				case 5:
					x -= width;
					mode = 3;
					break;

				default:
					break;
			}
			
			// Mode 3 keeps whatever clip the caller set. The other modes clip to the box or to the
			// given rectangle.
			if (mode != 3)
			{
				x += cGame.offsetX;
				y += cGame.offsetY;
				
				if (minClip != null && maxClip != null)
					g.setClip(cGame.offsetX + minClip.x, cGame.offsetY + minClip.y, maxClip.x - minClip.x, maxClip.y - minClip.y);
				else
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
			}
			
			if (clrBackground != -1)
			{
				g.setColor(clrBackground);
				
				if (Define.TEXT_OUTLINE)
					g.fillRect(x - 1, y - 1, width + 2, cGame.fontHeight + 2);
				else
					g.fillRect(x, y, width, cGame.fontHeight);
			}
			
			if (Define.TEXT_OUTLINE && cGame.drawMode == -1)
			{
				g.setColor(0x000000);
				g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
			}

			if (cGame.drawMode != -1)
				g.setColor(cGame.drawMode);
			else
				g.setColor(0xFFFFFF);
			g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
			
			return (x - cGame.offsetX);
		}
		
		// Bitmap branch: widths come from the font's table, and the offsets are left for
		// drawClippedImage to add.
		width = textWidth(str, font_id);

		switch (mode)
		{
			case 1:
				x -= width >> 1;
				break;

			case 2:
				x -= width;
				break;

			case 4:
				x -= width >> 1;
				mode = 3;
				break;

			case 5:
				x -= width;
				mode = 3;
				break;

			default:
				break;
		}
		
		if (clrBackground != -1)
		{
			// The background uses the font's line height, not the clip area.
			g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
			g.setColor(clrBackground);
			g.fillRect(x + cGame.offsetX, y + cGame.offsetY, width, cGame.getLineHeight(font_id));
		}
		
		final int len = str.length();
		int count = 0;

		// bitmap font: draw glyph by glyph, spaces only advance
		for (int i = 0; i < len; i++)
		{
			final char c = str.charAt(i);
			final int char_width = cGame.charWidth(c, font_id);
			
			// font_id is passed as the image id, because the glyph strips live in images 4 to 10.
			// Each glyph is clipped to its own width and drawn from its offset in the strip.
			if (c != 0x20)
				drawClippedImage(g, font_id, x + count, y, cGame.getGlyphIndex(c, font_id), char_width, cGame.charOffset(c, font_id), minClip, maxClip, mode);

			count += char_width;
		}
		
		return x;
	}
	
	
	/**
	 * Draws str as lines no wider than wndW - 4, breaking only at spaces. It returns the y just
	 * below the last line: that line's y plus one line height and vertical_gap. With draw false
	 * nothing is drawn, so the same call measures the height. Alignment 1 or 4 centres each line
	 * in the window. str must not be empty, since its first character is read before any check.
	 */
	final static short drawWrappedText(boolean draw, final Graphics g, final String str, int x, int y, final int wndW, byte font_id, final byte alignment, final Point2D minClip, final Point2D maxClip, final byte vertical_gap)
	{
		int width = 0;
		
		int count = 0;
		
		String str_line = "";
		String str_new = "";
		
		if (keepBitmapFonts == false)
			font_id = mapFontCode(font_id);

		final int line_height = cGame.getLineHeight(font_id);
		
		int maxW = wndW;
		maxW -= 4;
		
		switch (alignment)
		{
			case 1:
			case 4:
				x += maxW >> 1;
				break;

			default:
				break;
		}
		
		int i = 0;
		
		// Width is checked only when a space or the last character arrives, so a word that
		// overruns moves to the next line whole. With 5-pixel characters and spaces and wndW 34
		// (maxW 30), "AB CDE FG" keeps "AB CDE" on the first line, since its width is exactly 30
		// at the second space, and puts "FG" on the second.
		do 
		{
			final char c = str.charAt(i++);
			
			if (i < str.length())
			{
				if (c == 0x20)
				{
					if (width <= maxW)
					{
						// remember the line up to the last word break
						str_new = str_line;
						str_line = str_line + c;
						width += cGame.charWidth(' ', font_id);
					}
					else
					{
						// str_new holds the line up to the last space that still fitted. That part
						// is drawn, and the rest of the line, with this space, carries over to the
						// next line.
						if (str_new.length() > 0)
						{
							if (draw)
								cGame.drawStyledText(g, str_new, x, y, font_id, alignment, minClip, maxClip, -1);
							
							str_line = str_line.substring(str_new.length() + 1);
							str_line += " ";
							width = cGame.textWidth(str_line, font_id);
							
							str_new = "";

							y += line_height + vertical_gap;
						}
						else
						{
							// No earlier break fitted, so the line is cut at its last space, or
							// drawn whole when it has no space, and the remainder starts the next
							// line.
							if (str_line.lastIndexOf(' ') != -1)
							{
								if (draw)
									cGame.drawStyledText(g, str_line.substring(0, str_line.lastIndexOf(' ')), x, y, font_id, alignment, minClip, maxClip, -1);
								
								str_line = str_line.substring(str_line.lastIndexOf(' ') + 1, str_line.length());
								str_line += " ";
								width = cGame.textWidth(str_line, font_id);

								str_new = "";

								y += line_height + vertical_gap;
							}
							else
							{
								if (draw)
									cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
								
								str_line = "";
								width = 0;

								str_new = "";

								y += line_height + vertical_gap;
							}
						}
					}
				}
				else
				{
					str_line = str_line + c;
					width += cGame.charWidth(c, font_id);
				}
			}
			else
			{
				// Last character: the line is finished. If it is too wide, it is split once more
				// at the last fitting break, which gives two lines.
				str_line = str_line + c;
				
				if (width <= maxW)
				{
					if (draw)
						cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
				}
				else
				{
					if (str_new.length() > 0)
					{
						if (draw)
							cGame.drawStyledText(g, str_new, x, y, font_id, alignment, minClip, maxClip, -1);
						
						str_line = str_line.substring(str_new.length() + 1);
						str_line += " ";
						y += line_height + vertical_gap;
						
						if (draw)
							cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
					}
					else if (str_line.lastIndexOf(' ') != -1)
					{
						if (draw)
							cGame.drawStyledText(g, str_line.substring(0, str_line.lastIndexOf(' ')), x, y, font_id, alignment, minClip, maxClip, -1);
						
						str_line = str_line.substring(str_line.lastIndexOf(' ') + 1, str_line.length());
						y += line_height + vertical_gap;
						
						if (draw)
							cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
					}
					else
					{
						if (draw)
							cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
					}
				}
				
				break;
			}
		}
		while (true);
		
		return (short) (y + line_height + vertical_gap);
	}
	
	
	/**
	 * Joins four signed bytes into one big-endian int, adding 256 to negative bytes so each counts
	 * as 0 to 255: (0, 0, 1, -1) gives 0x1FF, which is 511.
	 */
	final static int bytesToInt(final int highByte, final int secondByte, final int thirdByte, final int lowByte)
	{
		int part = highByte;
		if (part < 0)
			part += 256;
		int value = (part << 24);
		
		part = secondByte;
		if (part < 0)
			part += 256;
		value = value | (part << 16);
		
		part = thirdByte;
		if (part < 0)
			part += 256;
		value = value | (part << 8);
		
		part = lowByte;
		if (part < 0)
			part += 256;
		return value | part;
	}
	
	
	// reads the offset table at the head of /res/im.bin; the images themselves load on demand
	final static void loadImages() throws Exception
	{
		if (images == null)
		{
			// There are 49 slots whatever the file declares, so imageCount must not exceed 49.
			images = new Image[49];
			
			for (int i = 0; i < 49; i++)
				images[i] = null;
			
			final InputStream inStream = "/res".getClass().getResourceAsStream("/res/im.bin");
			// The header is the image count followed by one 4-byte end offset per image, measured
			// from the end of the header.
			cGame.imageCount = (byte) cGame.readInt(inStream);
			
			imageOffsets = new int[imageCount];
			final byte[] buffer = new byte[4 * imageCount];
			
			new DataInputStream(inStream).readFully(buffer);
			
			int index = 0;
			for (int i = 0; i < imageCount; i++)
			{
				imageOffsets[i] = cGame.bytesToInt(buffer[index], buffer[index + 1], buffer[index + 2], buffer[index + 3]);
				images[i] = null;
				index += 4;
			}
			
			inStream.close();
		}
	}
	
	
	/**
	 * Reads the bytes of one image from im.bin and decodes them with Image.createImage. Image n
	 * runs from the end offset of image n - 1 to its own end offset, past a header of 4 + 4 *
	 * imageCount bytes. With 3 images and end offsets 100, 250 and 400, image 1 is 150 bytes
	 * starting at byte 116.
	 */
	final static void loadImage(int image_index) throws Exception
	{
		final InputStream inStream = "/res".getClass().getResourceAsStream("/res/im.bin");
		byte[] buffer;
		
		if (image_index == 0)
		{
			// Image 0 starts right after the header, so its size is its end offset.
			buffer = new byte[cGame.imageOffsets[image_index]];
			inStream.skip(imageCount * 4 + 4);
		}
		else
		{
			buffer = new byte[cGame.imageOffsets[image_index] - cGame.imageOffsets[image_index - 1]];
			inStream.skip(imageCount * 4 + 4 + cGame.imageOffsets[image_index - 1]);
		}
		
		new DataInputStream(inStream).readFully(buffer);
		images[image_index] = Image.createImage(buffer, 0, buffer.length);
		inStream.close();
	}
	
	
	/**
	 * Same header layout as im.bin, for the animation frames in imd.bin. It must run before
	 * loadFrame, and resetGameState drops the offsets again.
	 */
	final static void loadFrameOffsets() throws Exception
	{
		final InputStream inStream = "/res".getClass().getResourceAsStream("/res/imd.bin");
		cGame.frameCount = (byte) cGame.readInt(inStream);
		
		imdOffsets = new int[frameCount];
		final byte[] buffer = new byte[4 * frameCount];
		
		new DataInputStream(inStream).readFully(buffer);
		
		int index = 0;
		for (int i = 0; i < frameCount; i++)
		{
			imdOffsets[i] = cGame.bytesToInt(buffer[index], buffer[index + 1], buffer[index + 2], buffer[index + 3]);
			index += 4;
		}
		
		inStream.close();
	}
	
	
	/**
	 * Loads one frame into images[21], replacing the previous frame, after adding the difficulty's
	 * block start to frame_index. The old frame is dropped first, so at most one frame is held at
	 * a time.
	 */
	final static void loadFrame(int frame_index) throws Exception
	{
		try
		{
			if (images[21] != null)
			{
				images[21] = null;
				System.gc();
			}
		}
		catch (Exception e) {}
		
		InputStream inStream = "/res".getClass().getResourceAsStream("/res/imd.bin");
		// each difficulty has its own block of 12 frames
		switch (cGame.difficulty)
		{
			// Difficulty 1 uses frames 12 to 23 and difficulty 2 uses 24 to 35. Any other difficulty
			// uses 0 to 11, so frameCount must cover the chosen block.
			case 1:
				frame_index += 12;
				break;

			case 2:
				frame_index += 24;
				break;

			default:
				break;
		}

		byte[] buffer;
		
		// Same end-offset arithmetic as loadImage: difficulty 2 with frame 3 reads entry 27, which
		// begins at the end of entry 26.
		if (frame_index == 0)
		{
			buffer = new byte[imdOffsets[frame_index]];
			inStream.skip(frameCount * 4 + 4);
		}
		else
		{
			buffer = new byte[imdOffsets[frame_index] - imdOffsets[frame_index - 1]];
			inStream.skip(frameCount * 4 + 4 + imdOffsets[frame_index - 1]);
		}
		
		new DataInputStream(inStream).readFully(buffer);
		images[21] = Image.createImage(buffer, 0, buffer.length);
		inStream.close();
		
		// A negative index makes preloadImage return at once.
		cGame.preloadImage(-1);
	}
	
	
	/**
	 * Loads an image the first time it is needed. An index below 0, or an image already present,
	 * makes it do nothing.
	 */
	final static void preloadImage(final int image_index) throws Exception
	{
		if (image_index >= 0 && images[image_index] == null)
		{
			// these images are not loaded here
			switch (image_index)
			{
				case 4:
					return;
				
				case 6:
					return;
				
				case 7:
					return;
				
				case 11:
					return;
				
				case 32:
					return;
				
				case 33:
					return;
				
				case 34:
					return;
				
				case 35:
					return;
				
				case 36:
					return;
				
				case 40:
					return;

				default:
					break;
			}

			// A failed load is swallowed, and the slot stays null, so drawImage draws nothing or
			// its fallback shape.
			try
			{
				loadImage(image_index);
			}
			catch (Exception e) {}
		}
		else
			return;
		
		return;
	}
	
	
	/**
	 * Drops a loaded image and asks for garbage collection. An empty slot is left alone.
	 */
	final static void releaseImage(final int image_index)
	{
		if (images[image_index] != null)
		{
			images[image_index] = null;
			System.gc();
		}
	}
	
	
	/**
	 * Draws image image_index at (x, y) in box coordinates. Per image it sets a cell size and,
	 * from frameId, a sheet column and row, or it centres the image; unlisted images use the full
	 * 132 x 176 cell. It returns the final left edge in box coordinates, or -1 when the image is
	 * missing or a fallback shape was drawn.
	 */
	final static short drawImage(final Graphics g, int image_index, int x, int y, int frameId, final Point2D minClip, final Point2D maxClip, final int clrBackground)
	{
		short width = 132;
		short height = 176;
		
		Point2D minClip_abs = null, maxClip_abs = null;
		
		short frame_col, frame_row;
		// -1 means no shift along that axis, so a frameId of -1 on a sheet image shows its
		// top-left cell.
		frame_col = frame_row = -1;
		
		x += cGame.offsetX;
		y += cGame.offsetY;

		// images 22, 25, 27, 29 and 31 fall back to plain shapes when not loaded
		if (cGame.images[image_index] == null && image_index != 22 && image_index != 25 && image_index != 27 && image_index != 29 && image_index != 31)
			return -1;
		
		if (minClip != null)
			minClip_abs = new Point2D(minClip.x + cGame.offsetX, minClip.y + cGame.offsetY);
		
		if (maxClip != null)
			maxClip_abs = new Point2D(maxClip.x + cGame.offsetX, maxClip.y + cGame.offsetY);

		switch (image_index)
		{
			// These images are shifted by half the box less half their own size, which centres
			// them when x and y are 0.
			case 0:
			case 1:
			case 2:
			case 44:
			case 46:
			case 47:
			case 48:
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				y += 88 - (cGame.images[image_index].getHeight() >> 1);
				break;
			
			case 3:
				width = 25;
				height = 25;
				// Cells are numbered four to a column: column = frameId / 4, row = frameId %
				// 4. For example, 6 gives column 1, row 2.
				frame_col = (short) (frameId >> 2);
				frame_row = (short) (frameId % 4);
				break;
			
			case 11:
				width = 132;
				height = 24;
				frame_row = (short) frameId;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 12:
				width = 100;
				height = 21;
				frame_row = (short) frameId;
				// x equal to offsetX means the caller passed 0, and only then is the image
				// centred.
				if (x == cGame.offsetX)
					x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 13:
				width = 85;
				height = 12;
				frame_row = (short) frameId;
				if (x == cGame.offsetX)
					x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 14:
				width = 132;
				height = 23;
				frame_row = (short) frameId;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 15:
				width = 132;
				height = 21;
				frame_row = (short) frameId;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;
			
			case 20:
				width = 16;
				height = 16;
				frame_col = (short) frameId;
				break;
			
			case 16:
				width = 132;
				height = 16;
				frame_row = (short) frameId;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;
			
			case 22:
				if (cGame.images[image_index] == null)
				{
					// Without the image, only frameId 0 to 2 draw anything: a 38x57 ellipse
					// filled red, blue or green by frameId % 3.
					short row = (short) (frameId / 3);
					final short col = (short) (frameId % 3);
					
					if (row > 0)
						return -1;
					
					switch (col)
					{
						case 0:
							g.setColor(0xFF0000);
							break;
						
						case 1:
							g.setColor(0x0000FF);
							break;
						
						case 2:
							g.setColor(0x00FF00);
							break;
						
						default:
							break;
					}

					short x1 = (short) x;
					short x2 = 132;
					short y1 = (short) y;
					short y2 = 176;
					
					if (x < cGame.offsetX)
					{
						x1 = cGame.offsetX;
						x2 = (short) (132 - (cGame.offsetX - x));
					}
					
					if (y < cGame.offsetY)
					{
						y1 = cGame.offsetY;
						y2 = (short) (176 - (cGame.offsetY - y));
					}
					
					if (x1 + x2 > 132 + cGame.offsetX)
						x2 = (short) (132 + cGame.offsetX - x1);
					
					if (y1 + y2 > 176 + cGame.offsetY)
						y2 = (short) (176 + cGame.offsetY - y1);
					
					if (minClip != null)
					{
						if (x1 < minClip_abs.x)
						{
							x1 = minClip_abs.x;
							x2 = (short) (width - (minClip_abs.x - x));
						}
						
						if (y1 < minClip_abs.y)
						{
							y1 = minClip_abs.y;
							y2 = (short) (height - (minClip_abs.y - y));
						}
					}
					
					if (maxClip != null)
					{
						if (x1 + x2 > maxClip_abs.x)
							x2 = (short) (maxClip_abs.x - x1);
						
						if (y1 + y2 > maxClip_abs.y)
							y2 = (short) (maxClip_abs.y - y1);
					}
					
					g.setClip(x1, y1, x2, y2);
					
					g.fillArc(x, y, 38, 57, 0, 360);
					
					g.setColor(0x000000);
					g.drawArc(x, y, 38, 57, 0, 360);

					return -1;
				}
				
				width = 38;
				height = 57;
				// Loaded cards number three rows per column: frameId 4 gives column 1, row 1,
				// which shifts the sheet by 38 and 57 px.
				frame_col = (short) (frameId / 3);
				frame_row = (short) (frameId % 3);
				
				break;
			
			case 24:
				width = 15;
				height = 25;
				frame_col = (short) frameId;
				break;
			
			case 25:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					g.setColor(0xFF0000);
					g.fillRect(x, y, 30, 10);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 30, 10);
					
					return -1;
				}
				
				width = 30;
				height = 10;
				
				break;
			
			case 26:
				width = 10;
				height = 10;
				frame_row = (short) frameId;
				break;

			case 27:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					g.setColor(0xFF0000);
					g.fillRect(x, y, 109, 149);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 109, 149);
					
					return -1;
				}
				
				break;

			case 28:
				width = 29;
				height = 18;
				frame_col = (short) frameId;
				break;
			
			case 29:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					if (frameId == 0)
						g.setColor(0x595959);
					else
						g.setColor(0xA32950);
					g.fillRect(x, y, 34, 21);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 34, 21);
					
					return -1;
				}
				
				width = 34;
				height = 21;
				frame_row = (short) frameId;
				
				break;

			case 30:
				// Image 30 keeps its own size and is centred horizontally, whatever x was given.
				width = (short) cGame.images[image_index].getWidth();
				height = (short) cGame.images[image_index].getHeight();
				x = (132 - cGame.images[image_index].getWidth()) / 2 + cGame.offsetX;
				break;

			case 31:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					if (frameId == 0)
						g.setColor(0xCE1306);
					else
						g.setColor(0x06CE06);
					g.fillRect(x, y, 51, 31);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 51, 31);
					
					return -1;
				}
				
				width = 51;
				height = 31;
				frame_row = (short) frameId;
				
				break;

			case 37:
			case 38:
			case 39:
				width = 40;
				height = 23;
				frame_row = (short) frameId;
				break;

			case 40:
				width = 109;
				height = 109;
				frame_row = (short) frameId;
				break;
		}
		
		// clip to the screen and the optional clip rectangle
		short x1 = (short) x;
		short x2 = width;
		short y1 = (short) y;
		short y2 = height;
		
		// This trims the clip at the screen's left edge. With offsetX 0, x -10 and width 25, the
		// clip becomes x1 0, width 15.
		if (x < cGame.offsetX)
		{
			x1 = cGame.offsetX;
			x2 = (short) (width - (cGame.offsetX - x));
		}
		
		if (y < cGame.offsetY)
		{
			y1 = cGame.offsetY;
			y2 = (short) (height - (cGame.offsetY - y));
		}

		// The clip is then trimmed at the right and bottom edges of the box.
		if (x1 + x2 > 132 + cGame.offsetX)
			x2 = (short) (132 + cGame.offsetX - x1);
		
		if (y1 + y2 > 176 + cGame.offsetY)
			y2 = (short) (176 + cGame.offsetY - y1);
		
		// The optional rectangle narrows the clip further. Here maxClip is a corner, not a size.
		if (minClip != null)
		{
			if (x1 < minClip_abs.x)
			{
				x1 = minClip_abs.x;
				x2 = (short) (width - (minClip_abs.x - x));
			}
			
			if (y1 < minClip_abs.y)
			{
				y1 = minClip_abs.y;
				y2 = (short) (height - (minClip_abs.y - y));
			}
		}
		
		if (maxClip != null)
		{
			if (x1 + x2 > maxClip_abs.x)
				x2 = (short) (maxClip_abs.x - x1);
			
			if (y1 + y2 > maxClip_abs.y)
				y2 = (short) (maxClip_abs.y - y1);
		}
		
		g.setClip(x1, y1, x2, y2);
		
		// The image is a sprite sheet. Shifting it left by frame_col * width and up by frame_row *
		// height puts the chosen cell at (x, y), and the clip set above shows only that cell. For
		// image 3 with frameId 6, that is column 1, row 2, so the sheet is drawn 25 px left and
		// 50 px up.
		g.drawImage(cGame.images[image_index], x - (frame_col >= 0 ? frame_col * width : 0), y - (frame_row >= 0 ? frame_row * height : 0), 0);
		
		// clrBackground draws a one-pixel frame around the clipped cell, not a fill.
		if (clrBackground != -1)
		{
			g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
			g.setColor(clrBackground);
			g.drawRect(x1, y1, x2, y2);
		}
		
		// Centring may change x, so the return value tells callers where the image really starts;
		// drawMenuItem places its text from it.
		return (short) (x - cGame.offsetX);
	}


    // Draws an image clipped to the visible area and the optional clip box;
    // mode 3 uses absolute coordinates and skips the clamping.
    static final void drawClippedImage(Graphics g, int imageId, int x, int y,
            int frameId, int width, int srcX, Point2D clipMin, Point2D clipMax,
            int mode) {
        int height = 176;
        Point2D drawMin = null;
        Point2D drawMax = null;
        if (mode != 3) {
            x += cGame.offsetX;
            y += cGame.offsetY;
        }
        if (clipMin != null) {
            drawMin = new Point2D(clipMin.x + cGame.offsetX, clipMin.y
                    + cGame.offsetY);
        }
        if (clipMax != null) {
            drawMax = new Point2D(clipMax.x + cGame.offsetX, clipMax.y
                    + cGame.offsetY);
        }
        // The glyph width is the clip width, and the height follows the strip id. Ids 4 to 10
        // match getLineHeight, and any other id uses 176.
        short w = (short) width;
        switch (imageId) {
        case 4:
            height = 10;
            break;
        case 5:
            height = 6;
            break;
        case 6:
            height = 6;
            break;
        case 7:
            height = 11;
            break;
        case 8:
            height = 10;
            break;
        case 9:
            height = 9;
            break;
        case 10:
            height = 6;
            break;
        default:
            break;
        }
        short clipX = (short) x;
        short clipW = w;
        short clipY = (short) y;
        short clipH = (short) height;
        if (mode != 3) {
            if (x < cGame.offsetX) {
                clipX = cGame.offsetX;
                clipW = (short) (w - (cGame.offsetX - x));
            }
            if (y < cGame.offsetY) {
                clipY = cGame.offsetY;
                clipH = (short) (height - (cGame.offsetY - y));
            }
            if (clipX + clipW > 132 + cGame.offsetX) {
                clipW = (short) (132 + cGame.offsetX - clipX);
            }
            if (clipY + clipH > 176 + cGame.offsetY) {
                clipH = (short) (176 + cGame.offsetY - clipY);
            }
            if (clipMin != null) {
                if (clipX < drawMin.x) {
                    clipX = drawMin.x;
                    clipW = (short) (width - (drawMin.x - x));
                }
                if (clipY < drawMin.y) {
                    clipY = drawMin.y;
                    clipH = (short) (height - (drawMin.y - y));
                }
            }
            if (clipMax != null) {
                if (clipX + clipW > drawMax.x) {
                    clipW = (short) (drawMax.x - clipX);
                }
                if (clipY + clipH > drawMax.y) {
                    clipH = (short) (drawMax.y - clipY);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Drawing the strip srcX pixels to the left puts the wanted glyph at x, where the clip
        // shows only that glyph.
        g.drawImage(images[imageId], x - srcX, y, 0);
    }

    /**
     * Draws a background: the image through drawImage when it is loaded, otherwise a white fill.
     * Here clipMax is taken as the width and height of the fill, not as a corner. Without clip
     * points the whole screen is cleared.
     */
    static final void drawImageOrFill(Graphics g, int imageId,
            Point2D clipMin, Point2D clipMax, int borderColorId) {
        if (images != null && images[imageId] != null) {
            drawImage(g, imageId, 0, 0, 0, clipMin, clipMax, borderColorId);
            return;
        }
        if (clipMin != null && clipMax != null) {
            g.setClip(clipMin.x + cGame.offsetX, clipMin.y + cGame.offsetY,
                    clipMax.x, clipMax.y);
            g.setColor(0xffffff);
            g.fillRect(clipMin.x + cGame.offsetX, clipMin.y + cGame.offsetY,
                    clipMax.x, clipMax.y);
            return;
        }
        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
    }

    /**
     * Fills a rectangle in box coordinates with colorCode. The optional white border is drawn one
     * pixel shorter, so it ends on the fill's last row.
     */
    static final void fillArea(Graphics g, int y, int h, int x,
            int w, boolean drawBorder, int colorCode) {
        g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
        g.setColor(colorCode);
        g.fillRect(x + cGame.offsetX, y + cGame.offsetY, w, h);
        if (drawBorder) {
            h--;
            g.setColor(0xffffff);
            g.drawRect(x + cGame.offsetX, y + cGame.offsetY, w, h);
        }
    }

    /**
     * Places image 19 once, then draws it there. When the image is missing, getHeight throws
     * before the position is stored, so nothing is drawn and the placement is tried again on the
     * next call.
     */
    static final void drawMenuButton(Graphics g) {
        try {
            if (cGame.menuButtonY == -1 && cGame.menuButtonX == -1) {
                // menuButtonY holds the y and menuButtonX the x: bottom-left, one pixel in.
                cGame.menuButtonY = (short) (176 - images[19]
                        .getHeight());
                cGame.menuButtonX = 1;
            }
            drawImage(g, 19, cGame.menuButtonX, cGame.menuButtonY, -1,
                    null, null, -1);
        } catch (Exception ex) {
        }
    }

    static final void drawOkButton(Graphics g) {
        try {
            // Same one-time placement; okButtonY holds the y and okButtonX the x.
            if (cGame.okButtonY == -1 && cGame.okButtonX == -1) {
                cGame.okButtonY = (short) (176 - images[17]
                        .getHeight());
                cGame.okButtonX = 1;
            }
            // While image 17 is missing nothing is drawn here, and the placement above is retried
            // on the next call.
            drawImage(g, 17, cGame.okButtonX, cGame.okButtonY, -1,
                    null, null, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Image 18 sits in the bottom-right corner, since its size is subtracted from 132 and 176: a
     * 30 x 20 image lands at 102, 156.
     */
    static final void drawBackButton(Graphics g) {
        try {
            if (cGame.backY == -1 && cGame.backX == -1) {
                cGame.backY = (short) (176 - images[18]
                        .getHeight());
                cGame.backX = (short) (132 - images[18].getWidth());
            }
            drawImage(g, 18, cGame.backX, cGame.backY, -1, null,
                    null, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Image 43 takes the bottom-right corner the same way as image 18, with its own cached
     * position.
     */
    static final void drawRightButton(Graphics g) {
        try {
            if (cGame.rightButtonY == -1 && cGame.rightButtonX == -1) {
                cGame.rightButtonY = (short) (176 - images[43]
                        .getHeight());
                cGame.rightButtonX = (short) (132 - images[43].getWidth());
            }
            drawImage(g, 43, cGame.rightButtonX, cGame.rightButtonY, -1,
                    null, null, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Called by the platform when the canvas is hidden. It acts only while a test screen (29 to
     * 37) runs, and then replaces any pending keys with a single -6 for that screen to read.
     */
    public final void hideNotify() {
        try {
            if (cGame.currentScreen < 29
                    || cGame.currentScreen > 37) {
                return;
            }
            cGame.clearKeys();
            heldKey = -6;
            // The value is queued into keyQueue, which needs at least four slots. When lastKeySlot is
            // already 3 the value is dropped.
            if (cGame.lastKeySlot < 3) {
                cGame.lastKeySlot++;
                cGame.keyQueue[cGame.lastKeySlot] = heldKey;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each repaint runs one step of the current screen. Any exception is swallowed, so a failing
     * step loses only that frame. For screens below 29 the step has already been raised, so the
     * failed numbered step is not retried.
     */
    public final void paint(Graphics g) {
        try {
            drawScreen(g, drawEnabled);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the path /res/s<index>.mid, so track 8 is /res/s8.mid, and creates a prefetched MIDI
     * player that plays once and reports its events to instance.
     */
    static final void loadMusic(int musicIndex) throws Exception {
        String filename = "/res/";
        filename = (new StringBuffer()).append(filename).append("s")
                .append(musicIndex).append(".mid").toString();
        player = Manager.createPlayer("m".getClass().getResourceAsStream(
                filename), "audio/midi");
        player.setLoopCount(1);
        player.prefetch();
        player.addPlayerListener(instance);
    }

    /**
     * Stops and closes the player and drops it. The parameter is not read, and a closed or missing
     * player is left alone.
     */
    static final void stopMusic(int i) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.stop();
            player.close();
            player = null;
            System.gc();
        }
    }

    static final void playMusic(int musicIndex) {
        try {
            // Nothing plays before soundOn is set. While playing is 1 nothing new starts, except
            // track 2, which always interrupts.
            if (soundOn && (playing == 0 || musicIndex == 2)) {
                // A different track, or a closed player, is loaded fresh. The same track is
                // stopped and started again on the player already loaded.
                if (currentMusic != musicIndex || player.getState() == Player.CLOSED) {
                    stopMusic(-1);
                    loadMusic(musicIndex);
                } else {
                    player.stop();
                }
                player.start();
                currentMusic = (byte) musicIndex;
                // playing stays 1 until playerUpdate sees the player stop or reach its end, or
                // until finishSound clears it.
                playing = 1;
            }
        } catch (Exception ex) {
        }
    }

    // Called after the pass or fail jingle, so the next screen's track can start without waiting
    // for the jingle to end.
    static final void finishSound() {
        playing = 0;
    }

    public final void playerUpdate(Player player, String eventType,
            Object eventData) {
        // Events of a replaced player, or a stop that a restart has overtaken, leave playing set.
        if (player != cGame.player || player.getState() == Player.STARTED) {
            return;
        }
        if (eventType == PlayerListener.STOPPED
                || eventType == PlayerListener.END_OF_MEDIA) {
            playing = 0;
        }
    }

    /**
     * Enters screenId and records the current screen in the history. step becomes 0, so the next
     * drawScreen call raises it to 1 and runs the new screen's setup. selectedSubRow is not
     * touched, which lets callers set it right after the push as a message to the new screen.
     */
    static final void pushScreen(byte screenId) {
        needsRedraw = true;
        // The ten-entry history shifts down by one and the oldest entry is dropped; screenHistory must hold
        // ten entries.
        for (int i = 8; i >= 0; i--) {
            screenHistory[i + 1] = screenHistory[i];
        }
        screenHistory[0] = currentScreen;
        currentScreen = screenId;
        if (cGame.currentScreen != SCREEN_NONE
                && cGame.currentScreen != SCREEN_STARTUP) {
            try {
                // Labels are loaded from the tm.bin entry numbered like the screen. A failure
                // leaves labels as they were.
                splitLabels(readResourceString(cGame.currentScreen));
            } catch (Exception e) {
            }
        }
        // Pending keys and the progress bar are cleared only on a push; popScreen keeps both.
        clearKeys();
        resetProgress();
        cGame.step = 0;
        cGame.selectedRow = 0;
        cGame.charTimer = 0;
    }

    /**
     * Returns to the most recent screen in the history and shifts the rest up, filling the last
     * place with -1. The screen restarts at step 0, so it runs its setup again on the next call,
     * and its labels are reloaded.
     */
    static final void popScreen() {
        needsRedraw = true;
        cGame.currentScreen = screenHistory[0];
        for (int i = 0; i < 10; i++) {
            if (i != 9) {
                screenHistory[i] = screenHistory[i + 1];
            } else {
                screenHistory[i] = -1;
            }
        }
        if (cGame.currentScreen != SCREEN_NONE
                && cGame.currentScreen != SCREEN_STARTUP) {
            try {
                splitLabels(readResourceString(cGame.currentScreen));
            } catch (Exception e) {
            }
        }

        cGame.step = 0;
        cGame.selectedRow = 0;
        cGame.charTimer = 0;
    }

    /**
     * The -1 markers make the next drawProgressBar call start an empty bar.
     */
    static final void resetProgress() {
        progressValue = 0;
        progressStep = -1;
        lastQuestion = -1;
    }

    /**
     * Draws a loading screen and advances a bar by one share per call. The first call after
     * resetProgress divides 112 pixels by questionCount: 8 gives 14 pixels per call, so after 8
     * calls 112 are counted and 109 are filled, because the fill starts 2 pixels in and is 3
     * narrower. questionIndex is not read.
     */
    static final void drawProgressBar(Graphics g, int questionCount,
            int questionIndex, boolean newQuestion, String text) {
        try {
            if (cGame.screenWidth == -1 || cGame.screenHeight == -1) {
                return;
            }

            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);

            if (lastQuestion == -1 && progressStep == -1
                    || lastQuestion < 0) {
                progressValue = 0;
                // A questionCount of 0 makes this division throw, and the catch then skips the
                // whole draw.
                lastQuestion = 112;
                progressStep = (short) (112 / questionCount);
            }

            // A new question clears the whole screen to white and draws background image 2 when it
            // is loaded.
            if (newQuestion) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);

                if (images != null && images[2] != null) {
                    drawImageOrFill(g, 2, null, null, -1);
                }

            }

            // Font 4 maps to the system font, so f_h is its line height. The label sits four lines
            // above the bottom, and the bar two lines below the label.
            byte fontId = mapFontCode((byte) 4);
            byte f_h = getLineHeight(fontId);
            int y = 176 - f_h * 4;

            if (cGame.currentScreen == SCREEN_STARTUP && cGame.step == 1) {
                g.setColor(0x00);
                // The text's top-left corner is at 46, the centre, 66, less 20.
                g.drawString(text, cGame.offsetX + 66 - 20, cGame.offsetY + y,
                        Graphics.TOP | Graphics.LEFT);
            } else if (images[42] != null) {
                // Outside startup step 1, image 42 replaces the text when it is loaded.
                drawImage(g, 42, 66
                        - (images[42].getWidth() >> 1), y, -1,
                        null, null, -1);
            } else {
                drawStyledText(g, text, 66, y, (byte) 4, 1, null, null, -1);
            }

            y += f_h * 2;

            g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
            g.setColor(0xff0000);
            g.drawRect(10 + cGame.offsetX, y + cGame.offsetY, 112, f_h);
            progressValue += progressStep;
            // The outline is 112 pixels wide from x 10. The fill starts 2 pixels inside it and
            // grows with progressValue.
            g.fillRect(12 + cGame.offsetX, y + 3 + cGame.offsetY,
                    progressValue - 3, f_h - 5);

        } catch (Exception ex) {
        }
    }

    /**
     * Draws one menu row in box coordinates: an optional background box, its text and optional
     * arrows. It returns the vertical offset that centres a text line in h. itemSelectionType is
     * the text indent from the box's left edge. colorId -2 takes the box colour from a table keyed
     * by bgImgId and bgFrameId, and a result of -1 there means no box.
     */
    static final int drawMenuItem(boolean drawEnable, Graphics g,
            String text, byte fontId, int alignment, int bgImgId,
            int bgFrameId, int colorId, int w, int h,
            int x, int y, int itemSelectionType, byte leftArrow, byte rightArrow,
            Point2D clipMin, Point2D clipMax, int borderColorId) {
        int x2 = x;
        Point2D drawMin = null;
        Point2D drawMax = null;

        g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);

        // The background is drawn only when both colorId and bgFrameId are set. With the image
        // loaded and drawEnable true the sprite is used, and the text is then placed from what
        // drawImage returns.
        if (colorId != -1 && bgFrameId != -1) {
            if (bgImgId >= 0 && images[bgImgId] != null && drawEnable) {
                x2 = drawImage(g, bgImgId, x, y, bgFrameId, clipMin, clipMax,
                        borderColorId);
            } else {

                // The table is used when the sprite is missing or drawEnable is false. For bgImgId
                // 14 and 15 it also sets leftArrow to 11, which becomes a '>' marker when image 3
                // is missing.
                if (colorId == -2) {
                    switch (bgImgId) {
                    case 11:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0xE30000;
                            break;
                        case 1:
                            colorId = 0x00b20f;
                            break;
                        case 2:
                            colorId = 0xFF7CF3;
                            break;
                        case 3:
                            colorId = 0x54C2FF;
                            break;
                        case 4:
                            colorId = 0xCF66C7;
                            break;
                        case 5:
                            colorId = 0xFFA15D;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 12:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0xFF3333;
                            break;
                        case 1:
                            colorId = 0xFF3333;
                            break;
                        case 2:
                            colorId = 0xFF3333;
                            break;
                        case 3:
                            colorId = 0xAFF2FF;
                            break;
                        case 4:
                            colorId = 0xF2FDFF;
                            break;
                        case 5:
                            colorId = 0x5CC8FF;
                            break;
                        case 6:
                            colorId = 0xD685FF;
                            break;
                        case 7:
                            colorId = 0xFFB15F;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 13:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0xDEF5FF;
                            break;
                        case 1:
                            colorId = 0xF4DEFF;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 14:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0x777777;
                            leftArrow = 0xb;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 15:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0x777777;
                            leftArrow = 0xb;
                            break;
                        case 1:
                            colorId = 0x777777;
                            leftArrow = 0xb;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 16:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0x777777;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    default:
                        colorId = -1;
                    }
                }

                if (colorId != -1) {
                    // Centre these boxes horizontally when no x was given
                    switch (bgImgId) {
                    case 12:
                        if (x == 0) {
                            x2 = x += 66 - (w >> 1);
                        }
                        break;
                    case 13:
                        if (x == 0) {
                            x2 = x += 66 - (w >> 1);
                        }
                        break;
                    }

                    if (clipMin != null) {
                        drawMin = new Point2D(clipMin.x + cGame.offsetX,
                                clipMin.y + cGame.offsetY);
                    }
                    if (clipMax != null) {
                        // drawMax holds a width and height, so clipMin must be given whenever
                        // clipMax is.
                        drawMax = new Point2D(clipMax.x - clipMin.x, clipMax.y
                                - clipMin.y);
                    }

                    if (drawMin != null && drawMax != null) {
                        g.setClip(drawMin.x, drawMin.y, drawMax.x, drawMax.y);
                    }
                    g.setColor(colorId);
                    g.fillRect(cGame.offsetX + x, cGame.offsetY + y, w, h);
                    g.setColor(0x00);
                    // The outline is one pixel narrower and one pixel taller than the fill.
                    g.drawRect(cGame.offsetX + x, cGame.offsetY + y, w - 1, h);

                    if (borderColorId != -1 && drawMin != null
                            && drawMax != null) {
                        g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
                        g.setColor(borderColorId);
                        g.drawRect(drawMin.x, drawMin.y, drawMax.x, drawMax.y);
                    }

                }

            }

        }

        fontId = mapFontCode(fontId);
        byte lineHeight = getLineHeight(fontId);

        // Centres a line of lineHeight in h, rounding up: h 23 with line height 12 gives 5,
        // remainder 1, so 6.
        int y2 = ((h - lineHeight) / 2);
        if ((h - lineHeight) % 2 == 1) {
            y2 += 1;
        }

        if (text.length() > 0) {
            switch (alignment) {
            // Centred text aims at the middle of the box plus half the indent. Right-aligned text
            // ends at the box's right edge plus the indent.
            case 1:
                drawStyledText(g, text, x2 + (itemSelectionType + w) / 2, y
                        + y2, fontId, alignment, clipMin, clipMax, -1);
                break;
            case 2:
                drawStyledText(g, text, x2 + itemSelectionType + w, y + y2,
                        fontId, alignment, clipMin, clipMax, -1);
                break;
            default:
                drawStyledText(g, text, x2 + itemSelectionType, y + y2,
                        fontId, alignment, clipMin, clipMax, -1);
                break;
            }
        }

        if (leftArrow != -1 || rightArrow != -1) {
            if (images[3] == null) {
                if (leftArrow != -1) {
                    if (leftArrow == 11) {
                        drawStyledText(g, ">", x2 + 4, y + y2, fontId, -1,
                                clipMin, clipMax, -1);
                    } else {
                        drawStyledText(g, "<", x2 + 4, y + y2, fontId, -1,
                                clipMin, clipMax, -1);
                    }
                }

                if (rightArrow != -1) {
                    drawStyledText(g, ">", x2 + w - 10, y + y2, fontId, -1,
                            clipMin, clipMax, -1);
                }
            } else {
                // The arrow cells of image 3 are 25 pixels square. yArrow is half of h rounded up,
                // less 13, which is -1 for h 23, so the cell's top sits one pixel above the row.
                int yArrow = (short) (h / 2);
                if (h % 2 == 1) {
                    yArrow += 1;
                }
                yArrow = (short) (yArrow - 12);
                yArrow = (short) (yArrow - 1);
                if (leftArrow != -1) {
                    drawImage(g, 3, x2, y + yArrow, leftArrow,
                            clipMin, clipMax, -1);
                }
                if (rightArrow != -1) {
                    // The right arrow's cell starts 25 pixels before the row's right edge.
                    drawImage(g, 3, x2 + w - 25, y + yArrow,
                            rightArrow, clipMin, clipMax, -1);
                }
            }
        }

        return y2;
    }

    static final void releaseImages() {
        // releaseMenuImages only releases images and drops scoreTable, so scoreTable must be rebuilt
        // before buildRankedEntries runs again.
        releaseMenuImages(true);
        releaseImage(3);
        releaseImage(11);
        releaseImage(12);
        releaseImage(13);
        releaseImage(14);
        releaseImage(15);
        releaseImage(16);
        releaseImage(4);
        releaseImage(5);
        releaseImage(6);
        releaseImage(7);
        releaseImage(8);
        releaseImage(9);
        releaseImage(10);
    }

    /**
     * Drops the splash, background, panel and menu-row images, and scoreTable with them. Callers
     * must reload scoreTable through initRecords before the charts or rankings use it.
     */
    static final void releaseMenuImages(boolean isMobile) {
        releaseImage(0);
        releaseImage(1);
        releaseImage(27);
        releaseImage(28);
        if (isMobile) {
            releaseImage(2);
        } else {
            releaseImage(2);
        }
        releaseImage(11);
        releaseImage(12);
        releaseImage(13);
        releaseImage(14);
        releaseImage(15);
        releaseImage(16);
        if (scoreTable != null) {
            scoreTable = null;
        }
        System.gc();
    }

    // Collects the non-zero cells, sorted by value (then by row, descending),
    // into rankingRows as {record, column, column / 3, value, row}
    static final void buildRankedEntries(int mode, int groupOrColumn, byte unused, byte maxRows) {
        int value = 0, column = 0;
        // scoreTable must hold playerCount records of 5 by 9 cells; releaseMenuImages sets it to null.
        rankingRows = new Vector();
        Vector entries = new Vector();
        Vector entry;
        // Entries here are {record, row, column, value}. Mode 0 takes all 45 cells of each record.
        // Mode 1 takes the three columns of group groupOrColumn, so groupOrColumn 1 gives columns 3 to
        // 5. Mode 2 takes only column groupOrColumn. Any other mode leaves rankingRows empty.
        switch (mode) {
        case 0:
            for (int r = 0; r < playerCount; r++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        entry = new Vector();
                        entry.addElement(new Integer(r));
                        entry.addElement(new Integer(i));
                        entry.addElement(new Integer(j));
                        entry.addElement(new Integer(scoreTable[r][i][j]));
                        entries.addElement(entry);
                    }
                }
            }
            break;
        case 1:
            for (int r = 0; r < playerCount; r++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        switch (groupOrColumn) {
                        case 0:
                            if (j >= 0 && j < 3) {
                                entry = new Vector();
                                entry.addElement(new Integer(r));
                                entry.addElement(new Integer(i));
                                entry.addElement(new Integer(j));
                                entry.addElement(new Integer(scoreTable[r][i][j]));
                                entries.addElement(entry);
                            }
                            break;
                        case 1:
                            if (j >= 3 && j < 6) {
                                entry = new Vector();
                                entry.addElement(new Integer(r));
                                entry.addElement(new Integer(i));
                                entry.addElement(new Integer(j));
                                entry.addElement(new Integer(scoreTable[r][i][j]));
                                entries.addElement(entry);
                            }
                            break;
                        case 2:
                            if (j >= 6 && j < 9) {
                                entry = new Vector();
                                entry.addElement(new Integer(r));
                                entry.addElement(new Integer(i));
                                entry.addElement(new Integer(j));
                                entry.addElement(new Integer(scoreTable[r][i][j]));
                                entries.addElement(entry);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            break;
        case 2:
            for (int r = 0; r < playerCount; r++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        if (j == groupOrColumn) {
                            entry = new Vector();
                            entry.addElement(new Integer(r));
                            entry.addElement(new Integer(i));
                            entry.addElement(new Integer(j));
                            entry.addElement(new Integer(scoreTable[r][i][j]));
                            entries.addElement(entry);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
        int pickIndex;
        int record = 0, row = -1;
        Vector first, candidate;
        // Selection sort: each pass picks the largest value left. On a tie it takes the larger
        // row, and on a full tie the earliest entry, meaning the lower record and then the lower
        // column. The pick is always removed, so entries shrinks by one per pass.
        while (entries.size() > 0) {
            pickIndex = 0;
            first = (Vector) entries.elementAt(0);
            record = ((Integer) first.elementAt(0)).intValue();
            row = ((Integer) first.elementAt(1)).intValue();
            column = ((Integer) first.elementAt(2)).intValue();
            value = ((Integer) first.elementAt(3)).intValue();
            for (int j = 1; j < entries.size(); j++) {
                candidate = (Vector) entries.elementAt(j);
                int otherValue = ((Integer) candidate.elementAt(3)).intValue();
                if (value < otherValue) {
                    pickIndex = j;
                    record = ((Integer) candidate.elementAt(0)).intValue();
                    row = ((Integer) candidate.elementAt(1)).intValue();
                    column = ((Integer) candidate.elementAt(2)).intValue();
                    value = ((Integer) candidate.elementAt(3)).intValue();
                } else if (value == otherValue && row < ((Integer) candidate.elementAt(1)).intValue()) {
                    pickIndex = j;
                    record = ((Integer) candidate.elementAt(0)).intValue();
                    row = ((Integer) candidate.elementAt(1)).intValue();
                    column = ((Integer) candidate.elementAt(2)).intValue();
                    value = ((Integer) candidate.elementAt(3)).intValue();
                }
            }
            // Picks come in falling order, so once a pick is 0 or less every later pick is too,
            // and rankingRows stops growing, even though passes continue until maxRows rows are
            // kept or the entries run out.
            if (value > 0) {
                candidate = new Vector();
                candidate.addElement(new Integer(record));
                // The order {record, column, group, value, row} is what screen 22 reads: its value
                // column n shows element n + 1.
                candidate.addElement(new Integer(column));
                candidate.addElement(new Integer(column / 3));
                candidate.addElement(new Integer(value));
                candidate.addElement(new Integer(row));
                rankingRows.addElement(candidate);
            }
            entries.removeElementAt(pickIndex);
            // The loop stops once maxRows entries are kept. With maxRows 0 or less it stops
            // after the first pass.
            if (rankingRows.size() >= maxRows) {
                break;
            }
        }
    }


	/**
	 * Handles input and drawing for the three-by-three level menu. The step values are 1
	 * for entry and 2 for return from a sub-dialog; any other value reads a key.
	 */
	static final void updateLevelMenu(Graphics graphics, boolean draw) {
		switch (step) {
			case 1:
				// -2 puts the menu back on its three top-level rows with none open.
				selectedSubRow = -2;
				selectedRow = 0;
				needsRedraw = true;
				redrawMenuButton = true;
				redrawOkButton = true;
				break;
			case 2:
				// On return from a sub-dialog the progress values are read again from the store,
				// so the item labels match what was saved.
				loadBestLevels();
				break;
			default:
				switch (pollKey()) {
					case -7:
						playMusic(2);
						// Back closes an open row first, and only with no row open does it leave
						// the screen.
						if (selectedSubRow != -2) {
							selectedSubRow = -2;
							needsRedraw = true;
							redrawMenuButton = true;
							redrawOkButton = true;
							break;
						}
						popScreen();
						return;
					case -6:
					case FIRE:
					case KEY_NUM5:
						playMusic(2);
						if (selectedSubRow == -2) {
							// On a top-level row, screens 12 and 21 open the row's three items.
							// Screen 20 ranks the whole group instead: gameId takes the row number
							// 0 to 2, which screen 22 reads as a group.
							switch (currentScreen) {
								case 12:
									selectedSubRow = 0;
									needsRedraw = true;
									redrawMenuButton = true;
									redrawOkButton = true;
									break;
								case 20:
									gameId = selectedRow;
									pushScreen((byte) 22);
									return;
								case 21:
									selectedSubRow = 0;
									needsRedraw = true;
									redrawMenuButton = true;
									redrawOkButton = true;
									break;
								default:
									break;
							}
							break;
						}
						// levels are numbered from 29, three per row
						switch (selectedRow) {
							case 0:
								switch (selectedSubRow) {
									case 0:
										gameId = 29;
										break;
									case 1:
										gameId = 30;
										break;
									case 2:
										gameId = 31;
										break;
									default:
										break;
								}
								break;
							case 1:
								switch (selectedSubRow) {
									case 0:
										gameId = 32;
										break;
									case 1:
										gameId = 33;
										break;
									case 2:
										gameId = 34;
										break;
									default:
										break;
								}
								break;
							case 2:
								switch (selectedSubRow) {
									case 0:
										gameId = 35;
										break;
									case 1:
										gameId = 36;
										break;
									case 2:
										gameId = 37;
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						switch (currentScreen) {
							case 12:
								// Screen 12 opens difficulty selection only for a level with
								// progress; otherwise the key does nothing. selectedSubRow is
								// reset after the push because pushScreen leaves it untouched.
								if (bestLevels[gameId - 29] > 0) {
									pushScreen((byte) 14);
									selectedSubRow = 0;
									return;
								}
								break;
							case 21:
								// Screen 21 turns the level into its column, 0 to 8, for the
								// per-level ranking.
								gameId -= 29;
								pushScreen((byte) 22);
								return;
							default:
								break;
						}
						break;
					case UP:
					case LEFT:
					case KEY_NUM2:
					case KEY_NUM4:
						playMusic(1);
						// Up and down wrap within the three rows, or within the three items of the
						// open row.
						if (selectedSubRow == -2) {
							selectedRow--;
							if (selectedRow < 0) {
								selectedRow = 2;
							}
						} else {
							selectedSubRow--;
							if (selectedSubRow < 0) {
								selectedSubRow = 2;
							}
						}
						needsRedraw = true;
						redrawMenuButton = true;
						redrawOkButton = true;
						break;
					case RIGHT:
					case DOWN:
					case KEY_NUM6:
					case KEY_NUM8:
						playMusic(1);
						if (selectedSubRow == -2) {
							selectedRow++;
							if (selectedRow > 2) {
								selectedRow = 0;
							}
						} else {
							selectedSubRow++;
							if (selectedSubRow > 2) {
								selectedSubRow = 0;
							}
						}
						needsRedraw = true;
						redrawMenuButton = true;
						redrawOkButton = true;
						break;
					default:
						break;
				}
				break;
		}
		if (draw && needsRedraw) {
			needsRedraw = false;
			drawImageOrFill(graphics, 2, null, null, -1);
			drawMenuItem(true, graphics, getText(2, currentScreen, 0, -1), (byte) 4, 0, 11, currentScreen == 12 ? 1 : 0, -2, 132, 24, 0, 0, 2, (byte) -1,
					(byte) -1, null, null, -1);
			// With selectedSubRow at -2 or 0 to 2 this is 88 - 111 / 2 = 33, so the list starts 33
			// pixels down.
			int y = 88 - (63 + (selectedSubRow != -1 ? 48 : 0)) / 2;
			if (y < 26) {
				y = 26 + getLineHeight(mapFontCode((byte) 7));
			}
			for (int row = 0; row < 3; row++) {
				// While no row is open, all three rows are drawn 23 pixels apart. Once one is
				// open, only that row and its three 16-pixel items are drawn.
				if (selectedSubRow == -2) {
					if (selectedRow == row && selectedSubRow == -2) {
						drawMenuItem(true, graphics, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, y + 0 + 1, 0, (byte) -1, (byte) -1,
								null, null, -1);
					}
					drawMenuItem(true, graphics, getText(2, currentScreen, 2 + row, -1), (byte) 4, 0, 12, row == 0 ? 5 : row == 1 ? 6 : 7, -2, 100, 21,
							0, y, 10, (byte) -1, (byte) -1, null, null, -1);
					y += 23;
				} else if (selectedRow == row) {
					drawMenuItem(true, graphics, getText(2, currentScreen, 2 + row, -1), (byte) 4, 0, 12, row == 0 ? 5 : row == 1 ? 6 : 7, -2, 100, 21,
							0, y, 10, (byte) -1, (byte) -1, null, null, -1);
					y += 23;
					for (int item = 0; item < 3; item++) {
						String label;
						// bestLevels is indexed from 0 for level 29; levels without progress
						// show a placeholder text in font 7.
						if (bestLevels[selectedRow * 3 + item] > 0) {
							label = getText(2, currentScreen, 5 + row * 3 + item, -1);
						} else {
							label = getText(1, 30, -1, -1);
						}
						drawMode = 0;
						drawMenuItem(true, graphics, label, bestLevels[selectedRow * 3 + item] > 0 ? (byte) 6 : (byte) 7, 1, 16, selectedSubRow == item ? 0 : -1, -2, 132,
								16, 0, y, 0, (byte) -1, (byte) -1, null, null, -1);
						drawMode = -1;
						y += 16;
					}
				}
			}
		}
	}

	/**
	 * Runs the entry list of screens 11 and 23: choose an entry for the current slot, delete one,
	 * or add one through screen 26. selectedSubRow carries the mode: -2 browsing, 0 or 1 on an
	 * entry's items, -3 after a deletion was picked, -4 after a name was confirmed, -5 for the
	 * list reopened for a second slot, and -6 after the full-list message. It returns true when it
	 * changed screen.
	 */
	static final boolean updatePlayerMenu(Graphics graphics, boolean draw) throws Exception {
		input: switch (step) {
			case 1:
				// For -6, -4 and -3, step 1 asks for no redraw, so the loading bar is not drawn
				// over the returned list; any other value draws it.
				switch (selectedSubRow) {
					case -6:
					case -4:
					case -3:
						break;
					default:
						needsRedraw = true;
						break;
				}
				break;
			case 2:
				switch (selectedSubRow) {
					case -4:
						// a new player name was entered
						if (text != null && !text.equals("")) {
							// The new entry goes into the next free slot with no rounds, no time
							// and empty scores. Screen 26 has already made sure fewer than four
							// entries exist.
							playerCount++;
							playerNames[playerCount - 1] = new String(text);
							roundsPlayed[playerCount - 1] = -1;
							playerTimes[playerCount - 1] = -1L;
							resumeValues[playerCount - 1] = 0;
							scoreTable[playerCount - 1] = new short[5][9];
						}
						// Saving with the new entry's index makes part 3 stamp its time, since
						// playerTimes was just set to -1.
						saveRecord(0, playerCount - 1, -1);
						saveRecord(1, playerCount - 1, -1);
						saveRecord(2, playerCount - 1, -1);
						saveRecord(3, playerCount - 1, -1);
						saveRecord(4, playerCount - 1, -1);
						// With two slots, the choice starts again from the first slot.
						if (chosenPlayers.length > 1) {
							playerIndex = 0;
						}
						break;
					case -3:
						{
							// deletion confirmed: shift the following players down
							int start = deleteIndex;
							for (int idx = start; idx < playerCount; idx++) {
								if (idx + 1 < playerCount) {
									playerNames[idx] = playerNames[idx + 1];
									roundsPlayed[idx] = roundsPlayed[idx + 1];
									playerTimes[idx] = playerTimes[idx + 1];
									resumeValues[idx] = resumeValues[idx + 1];
								} else {
									playerNames[idx] = null;
								}
							}
							for (int idx = start; idx < playerCount; idx++) {
								if (idx + 1 < playerCount) {
									for (int table = 0; table < 5; table++) {
										for (int cell = 0; cell < 9; cell++) {
											scoreTable[idx][table][cell] = scoreTable[idx + 1][table][cell];
										}
									}
								}
							}
							playerCount--;
							saveRecord(0, -1, -1);
							saveRecord(1, -1, -1);
							saveRecord(2, -1, -1);
							saveRecord(3, -1, -1);
							saveRecord(4, -1, -1);
							deleteIndex = 0;
							if (chosenPlayers.length > 1) {
								playerIndex = 0;
							}
							break;
						}
					default:
						break;
				}
				// The arrays are reloaded from the store, except for -5, where the list has only
				// been reopened for the second slot and nothing was saved.
				if (selectedSubRow != -5) {
					initRecords();
				}
				selectedSubRow = -2;
				selectedRow = 0;
				// For the second slot the list starts past the row taken by the first slot.
				if (chosenPlayers.length > 1 && playerIndex == 1 && chosenPlayers[0] == selectedRow) {
					selectedRow++;
					if (selectedRow > playerCount) {
						selectedRow = playerCount;
					}
				}
				needsRedraw = true;
				redrawMenuButton = true;
				redrawOkButton = true;
				break;
			default:
				switch (pollKey()) {
					case -7:
						playMusic(2);
						// Back closes an entry's items first, and with none open it leaves the
						// screen.
						if (selectedSubRow != -2) {
							selectedSubRow = -2;
							needsRedraw = true;
							redrawMenuButton = true;
							redrawOkButton = true;
							break;
						}
						popScreen();
						return true;
					case -6:
					case FIRE:
					case KEY_NUM5:
						playMusic(2);
						if (selectedSubRow == -2) {
							// The row after the last entry is the add row, which opens name entry
							// on screen 26.
							if (selectedRow < playerCount) {
								selectedSubRow = 0;
								needsRedraw = true;
								redrawMenuButton = true;
								redrawOkButton = true;
								break;
							}
							pushScreen((byte) 26);
							return true;
						}
						switch (selectedSubRow) {
							case 0:
								// Item 0 takes this entry for the current slot.
								chosenPlayers[playerIndex] = selectedRow;
								// After the first of two slots, a second copy of the list is
								// pushed, and -5 tells its step 2 not to reload.
								if (chosenPlayers.length > 1 && playerIndex == 0) {
									playerIndex++;
									pushScreen((byte) 11);
									selectedSubRow = -5;
									return true;
								}
								switch (currentScreen) {
									case 11:
										// One slot asks about resuming on screen 13. Two slots
										// clear both resume values and go straight to difficulty
										// selection on screen 14.
										if (chosenPlayers.length == 1) {
											pushScreen((byte) 13);
										} else {
											resumeValues[chosenPlayers[0]] = 0;
											resumeValues[chosenPlayers[1]] = 0;
											playerIndex = 0;
											pushScreen((byte) 14);
										}
										selectedSubRow = 0;
										return true;
									// Screen 23 shows the chosen entry's chart on screen 24.
									case 23:
										pushScreen((byte) 24);
										return true;
									default:
										// Other screens stop here; the labelled break leaves the
										// outer switch.
										break input;
								}
							case 1:
								// ask for confirmation before deleting the player
								deleteIndex = selectedRow;
								step = 0;
								selectedRow = 0;
								charTimer = 0;
								selectedSubRow = -3;
								needsRedraw = true;
								redrawMenuButton = true;
								redrawOkButton = true;
								break;
							default:
								break;
						}
						break;
					case UP:
					case LEFT:
					case KEY_NUM2:
					case KEY_NUM4:
						playMusic(1);
						// Rows clamp at both ends; row playerCount is the add row.
						if (selectedSubRow == -2) {
							selectedRow--;
							if (selectedRow < 0) {
								selectedRow = 0;
							}
							// the second player may not pick the first player's entry
							if (chosenPlayers.length > 1 && playerIndex == 1 && chosenPlayers[0] == selectedRow) {
								if (selectedRow == 0) {
									selectedRow = playerCount;
								} else {
									selectedRow--;
									if (selectedRow < 0) {
										selectedRow = 0;
									}
								}
							}
						} else {
							selectedSubRow--;
							if (selectedSubRow < 0) {
								selectedSubRow = 0;
							}
						}
						needsRedraw = true;
						redrawMenuButton = true;
						redrawOkButton = true;
						break;
					case RIGHT:
					case DOWN:
					case KEY_NUM6:
					case KEY_NUM8:
						playMusic(1);
						if (selectedSubRow == -2) {
							selectedRow++;
							if (selectedRow > playerCount) {
								selectedRow = playerCount;
							}
							// Screen 23 has no add row, so it stops at the last entry.
							if (currentScreen == 23 && selectedRow > playerCount - 1) {
								selectedRow = (byte) (playerCount - 1);
							}
							if (chosenPlayers.length > 1 && playerIndex == 1 && chosenPlayers[0] == selectedRow) {
								selectedRow++;
								if (selectedRow > playerCount) {
									selectedRow = playerCount;
								}
								if (currentScreen == 23 && selectedRow > playerCount - 1) {
									selectedRow = (byte) (playerCount - 1);
								}
							}
						} else {
							// The two items clamp at 0 and 1.
							selectedSubRow++;
							if (selectedSubRow > 1) {
								selectedSubRow = 1;
							}
						}
						needsRedraw = true;
						redrawMenuButton = true;
						redrawOkButton = true;
						break;
					default:
						break;
				}
				break;
		}
		if (draw && needsRedraw) {
			needsRedraw = false;
			switch (step) {
				case 1:
					// Step 1 draws only the loading bar.
					drawProgressBar(graphics, 2, 0, true, getText(1, 0, -1, -1));
					break;
				default:
					{
						// With -3 a one-line strip with label 4 is drawn at the bottom, and the
						// list is left as it is.
						if (selectedSubRow == -3) {
							drawMenuItem(true, graphics, getText(2, currentScreen, 4, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 152, 2, (byte) -1,
									(byte) -1, null, null, -1);
							redrawMenuButton = false;
							redrawOkButton = false;
							break;
						}
						drawImageOrFill(graphics, 2, null, null, -1);
						String slotSuffix = "";
						int titleFont = 4;
						// With two slots, the title gets label 5 and the slot number, for example
						// label 5 followed by " 2", and it uses font 7.
						if (chosenPlayers.length > 1) {
							slotSuffix = new StringBuffer().append(getText(2, currentScreen, 5, -1)).append(" ").append(playerIndex + 1).toString();
							titleFont = 7;
						}
						String title = "";
						switch (currentScreen) {
							case 11:
								title = getText(1, playMode == 1 ? 19 : 20, -1, -1);
								break;
							case 23:
								title = getText(2, currentScreen, 5, -1);
								break;
							default:
								break;
						}
						drawMenuItem(true, graphics, new StringBuffer().append(title).append(slotSuffix).toString(), (byte) titleFont, -1, 11,
								currentScreen == 11 ? 2 : 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);
						int y = 37;
						// scroll so that the selected row stays among the three visible ones
						int first = 0;
						// Rows scroll once selectedRow reaches 3: selectedRow 4 gives first = 2,
						// which shows rows 2 to 4.
						if (3 - selectedRow <= 0) {
							first = Math.abs(3 - selectedRow) + 1;
						}
						int row = first;
						while (true) {
							if (row >= 3 + first) {
								break;
							}
							// Past the last entry, screens other than 23 draw the add row (label
							// 1) and stop.
							if (row >= playerCount && currentScreen != 23) {
								if (row == playerCount) {
									if (selectedRow == row) {
										drawMenuItem(true, graphics, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, y + 0 + 1, 0,
												(byte) -1, (byte) -1, null, null, -1);
									}
									drawMenuItem(true, graphics, getText(2, currentScreen, 1, -1), (byte) 4, 1, 12, 3, -2, 100, 21, 0, y, 0,
											(byte) -1, (byte) -1, null, null, -1);
								}
								break;
							}
							if (row < playerCount) {
								if (selectedRow == row && selectedSubRow < 0) {
									drawMenuItem(true, graphics, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, y + 0 + 1, 0, (byte) -1,
											(byte) -1, null, null, -1);
								}
								drawMenuItem(true, graphics, playerNames[row], (byte) 4, 0, 12, 1, -2, 100, 21, 0, y, 10, (byte) -1,
										(byte) -1, null, null, -1);
								y += 21;
								// An open entry shows its two items, labels 2 and 3, below it,
								// each 16 pixels high.
								if (selectedSubRow >= 0 && selectedRow == row) {
									drawMode = 0;
									for (int item = 0; item < 2; item++) {
										drawMenuItem(true, graphics, getText(2, currentScreen, 2 + item, -1), (byte) 6, 1, 16, selectedSubRow == item ? 0 : -1, -2,
												132, 16, 0, y, 0, (byte) -1, (byte) -1, null, null, -1);
										y += 16;
									}
									drawMode = -1;
								}
								y += 2;
							}
							row++;
						}
						break;
					}
			}
		}
		return false;
	}

	/**
	 * Tells whether difficulty stage 0, 1 or 2 may be chosen. Outside mode 2 it sums all nine
	 * progress values: stage 1 needs a total of 36 and stage 2 needs 117, so a total of 40 unlocks
	 * stage 1 but not stage 2. Stage 0, and any stage above 2, are allowed there. In mode 2 even
	 * stage 0 needs that level's value above 0.
	 */
	public static final boolean isStageUnlocked(int stage) {
		if (playMode == 2) {
			// This branch reads gameId as 29-based. A stage unlocks once that level's
			// progress exceeds 9 per stage, so stage 1 needs at least 10 and stage 2 at least 19.
			if (bestLevels[gameId - 29] <= 9 * stage) {
				return false;
			}
		} else {
			int total = 0;
			for (int level = 0; level < 9; level++) {
				total += bestLevels[level];
			}
			switch (stage) {
				case 0:
					return true;
				case 1:
					if (total < 36) {
						return false;
					}
					break;
				case 2:
					if (total < 117) {
						return false;
					}
					break;
				default:
					break;
			}
		}
		return true;
	}


    // Runs one step of the current screen's logic and, when asked to, draws it.
    public static final void drawScreen(Graphics g, boolean draw) throws Exception {
        // The cap keeps the byte from growing further and keeps each screen in its default (input)
        // branch once setup is done. Screens 29 to 37 count their own steps in cTest.
        if (step < 10 && currentScreen < 29) {
            step++;
        }

        // Each case follows one pattern: numbered steps do their setup once, the default step
        // handles one polled key, and the drawing block runs when draw is true and needsRedraw is
        // set.
        switch (currentScreen) {
            case 0:
                // Startup is spread over steps 1 to 7, one load step per call, so the progress
                // bar drawn below can appear between the steps.
                switch (step) {
                    case 1:
                        resetProgress();
                        // Step 1 draws nothing; the first bar appears at step 2.
                        needsRedraw = false;
                        break;
                    case 2:
                        needsRedraw = true;
                        playMode = -1;
                        // The two paths differ by screenHistory[0]. Any other value resets the game data
                        // and asks for a collection. -1 loads the saved scores instead.
                        if (screenHistory[0] != -1) {
                            state = 0;
                            prevState = -1;
                            selection = 0;
                            // A return to startup from another screen drops the game's data and
                            // images before anything is reloaded.
                            resetGameState();
                            System.gc();
                        } else {
                            // On the first launch only the progress values and the entry count are
                            // read here; the full records are loaded when a menu needs them.
                            loadBestLevels();
                        }
                        // loadImages reads the im.bin table only while images is null, so later
                        // visits keep the images still loaded.
                        loadImages();
                        preloadImage(4);
                        preloadImage(5);
                        preloadImage(6);
                        preloadImage(42);
                        break;
                    case 3:
                        preloadImage(8);
                        preloadImage(9);
                        preloadImage(10);
                        if (screenHistory[0] == -1) {
                            // The tm.bin index is read once, on the first launch, and screen 0's
                            // labels are split here, because pushScreen never loads labels for
                            // screen 0.
                            loadResourceIndex();
                            splitLabels(readResourceString(currentScreen));
                        }
                        preloadImage(7);
                        needsRedraw = true;
                        break;
                    case 4:
                        needsRedraw = true;
                        break;
                    case 5:
                        if (screenHistory[0] == -1) {
                            preloadImage(0);
                        }
                        preloadImage(3);
                        preloadImage(17);
                        preloadImage(18);
                        preloadImage(19);
                        preloadImage(43);
                        preloadImage(11);
                        preloadImage(12);
                        preloadImage(13);
                        preloadImage(14);
                        preloadImage(15);
                        preloadImage(16);
                        needsRedraw = true;
                        break;
                    case 6:
                        if (screenHistory[0] == -1) {
                            // Image 0, drawn at step 5, stays up for two seconds before it is
                            // released; step 7 does the same for image 1.
                            try {
                                Thread.sleep(2000L);
                            } catch (Exception e) {
                            }
                            releaseImage(0);
                        }
                        preloadImage(1);
                        needsRedraw = true;
                        break;
                    case 7:
                        if (screenHistory[0] == -1) {
                            try {
                                Thread.sleep(2000L);
                            } catch (Exception e) {
                            }
                        }
                        releaseImage(1);
                        preloadImage(2);
                        preloadImage(27);
                        preloadImage(28);
                        // Row 1 is preselected on the sound question.
                        selectedRow = 1;
                        // testScreen is created here, so screens 29 to 37 can only work after
                        // startup has reached step 7.
                        testScreen = new cTest();
                        // Any screenHistory[0] other than -1 skips the sound question and goes straight to
                        // screen 1. The return skips this call's drawing.
                        if (screenHistory[0] == -1) {
                            needsRedraw = true;
                            redrawMenuButton = true;
                            redrawOkButton = true;
                        } else {
                            pushScreen((byte) 1);
                            return;
                        }
                        break;
                    default:
                        // Across the menus, UP, LEFT, KEY_NUM2 and KEY_NUM4 move up, RIGHT, DOWN,
                        // KEY_NUM6 and KEY_NUM8 move down, and -6 (the left soft key), FIRE and
                        // KEY_NUM5 confirm.
                        switch (pollKey()) {
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                // Row 0 turns sound on and row 1 turns it off; either way the main
                                // menu follows.
                                if (selectedRow == 0) {
                                    soundOn = true;
                                } else {
                                    soundOn = false;
                                }
                                pushScreen((byte) 1);
                                return;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                selectedRow = 0;
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                selectedRow = 1;
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    switch (step) {
                        case 1:
                            // Each drawn startup step shows the same bar, which grows by 112 / 8 =
                            // 14 pixels per call.
                            drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            break;
                        case 2:
                            drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            if (screenHistory[0] == -1) {
                            }
                            break;
                        case 3:
                            if (screenHistory[0] != -1) {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            } else {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            }
                            if (screenHistory[0] == -1) {
                            }
                            break;
                        case 4:
                            if (screenHistory[0] != -1) {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            } else {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            }
                            if (screenHistory[0] == -1) {
                            }
                            break;
                        case 5:
                            // On the -1 path step 5 replaces the progress bar with sprite 0 on a
                            // white fill. Level 6 then shows sprite 1 on black.
                            if (screenHistory[0] == -1) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0xFFFFFF);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                drawImage(g, 0, 0, 0, 0, null, null, -1);
                            } else {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            }
                            break;
                        case 6:
                            // Image 1 is drawn on black on both paths.
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawImage(g, 1, 0, 0, 0, null, null, -1);
                            break;
                        default:
                            // The default step draws the sound question with its two rows.
                            drawImageOrFill(g, 2, null, null, -1);

                            // The 109 x 149 panel, image 27, is right-aligned at x 23. Its y
                            // centres it over the space above the bottom bar: with a 20-pixel
                            // image 17, panelY is 156, and 156 - (149 + 7 / 2) gives 4. The same
                            // layout is repeated on the other panel screens.
                            Point2D panel = new Point2D(109, 149);
                            byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                            int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                            int yOffset;
                            if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                                yOffset = 0;
                            }

                            drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                            yOffset += 20;

                            // Text starts 109 / 6 = 18 pixels into the panel, at x 41. The white
                            // rule below runs from x 36 to x 119.
                            drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                            yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFFFFFF);
                            g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                            yOffset += getLineHeight((byte) 4);

                            int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                            // Row labels are centred at 23 + 54 = 77, the middle of the panel.
                            drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                            yOffset += 23;

                            itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                            drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                            break;
                    }
                }
                break;
            case 1:
                // Entering the main menu clears playMode, chosenPlayers and playerIndex, so a new game
                // starts with none of the earlier choices.
                if (step == 1) {
                    preloadImage(2);
                    preloadImage(3);
                    preloadImage(11);
                    preloadImage(13);
                    state = 0;
                    selectedRow = 0;
                    playMode = -1;
                    chosenPlayers = null;
                    playerIndex = -1;
                    needsRedraw = true;
                    redrawMenuButton = true;
                    redrawOkButton = true;
                    // Track 0 starts when the main menu is entered.
                    playMusic(0);
                } else {
                    switch (pollKey()) {
                        // Back opens the exit question on screen 2.
                        case -7:
                            playMusic(2);
                            pushScreen((byte) 2);
                            return;
                        case -6:
                        case FIRE:
                        case KEY_NUM5:
                            playMusic(2);
                            // Row 0 starts game setup on screen 9, row 1 opens the statistics on
                            // screen 18, row 2 toggles sound in place, row 3 opens screen 4 and
                            // row 5 the exit question.
                            switch (selectedRow) {
                                case 0:
                                    pushScreen((byte) 9);
                                    return;
                                case 1:
                                    pushScreen((byte) 18);
                                    return;
                                case 2:
                                    soundOn = !soundOn;
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawOkButton = true;
                                    break;
                                case 3:
                                    pushScreen((byte) 4);
                                    return;
                                case 4:
                                    pushScreen((byte) 7);
                                    return;
                                case 5:
                                    pushScreen((byte) 2);
                                    return;
                            }
                            break;
                        case UP:
                        case LEFT:
                        case KEY_NUM2:
                        case KEY_NUM4:
                            playMusic(1);
                            --selectedRow;
                            if (selectedRow < 0) {
                                selectedRow = 5;
                            }
                            // No row 4 is drawn, so moving up from 5 lands on 3 and moving down
                            // from 3 lands on 5.
                            if (selectedRow == 4) {
                                selectedRow = 3;
                            }
                            needsRedraw = true;
                            redrawMenuButton = true;
                            redrawOkButton = true;
                            break;
                        case RIGHT:
                        case DOWN:
                        case KEY_NUM6:
                        case KEY_NUM8:
                            playMusic(1);
                            ++selectedRow;
                            if (selectedRow > 5) {
                                selectedRow = 0;
                            }
                            if (selectedRow == 4) {
                                selectedRow = 5;
                            }
                            needsRedraw = true;
                            redrawMenuButton = true;
                            redrawOkButton = true;
                            break;
                    }
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    String label = getText(2, currentScreen, 3, -1);
                    // Frame 0 or 1 of image 28, at x 102, shows whether sound is on.
                    drawImage(g, 28, 102, yOffset + 2, soundOn ? 0 : 1, null, null, -1);
                    drawStyledText(g, label, 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 3 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 4, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    // The fifth row drawn is selected as row 5.
                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 5 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 5, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                }
                break;
            case 2:
                if (step == 1) {
                    needsRedraw = true;
                    redrawMenuButton = true;
                    redrawOkButton = true;
                    clearKeys();
                } else {
                    switch (pollKey()) {
                        case -7:
                            playMusic(2);
                            popScreen();
                            return;
                        case -6:
                        case FIRE:
                        case KEY_NUM5:
                            playMusic(2);
                            // Row 0 confirms and moves to the shutdown screen 3; row 1 returns.
                            if (selectedRow == 0) {
                                pushScreen((byte) 3);
                                return;
                            }
                            popScreen();
                            return;
                        case UP:
                        case LEFT:
                        case KEY_NUM2:
                        case KEY_NUM4:
                            playMusic(1);
                            selectedRow = 0;
                            needsRedraw = true;
                            redrawMenuButton = true;
                            redrawOkButton = true;
                            break;
                        case RIGHT:
                        case DOWN:
                        case KEY_NUM6:
                        case KEY_NUM8:
                            playMusic(1);
                            selectedRow = 1;
                            needsRedraw = true;
                            redrawMenuButton = true;
                            redrawOkButton = true;
                            break;
                    }
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                }
                break;
            case 3:
                switch (step) {
                    case 1:
                        // Step 1 shows a bar a third full, because 112 / 3 is 37 pixels.
                        resetProgress();
                        needsRedraw = true;
                        if (draw && needsRedraw) {
                            needsRedraw = false;
                            drawProgressBar(g, 3, 0, true, getText(1, 2, -1, -1));
                        }
                        break;
                    default:
                        // releaseImages runs first, then the game data is freed, then screen -1 is
                        // entered.
                        releaseImages();
                        resetGameState();
                        // Entering -1 ends the run loop at its next check, which then calls
                        // destroyApp.
                        pushScreen((byte) -1);
                        return;
                }
                break;
            case 4:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                // Rows 0 to 2 open screens 5, 6 and 7.
                                switch (selectedRow) {
                                    case 0:
                                        pushScreen((byte) 5);
                                        return;
                                    case 1:
                                        pushScreen((byte) 6);
                                        return;
                                    case 2:
                                        pushScreen((byte) 7);
                                        return;
                                }
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 2;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 2) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                }
                break;
            case 5:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case RIGHT:
                            case DOWN:
                            case FIRE:
                            case KEY_NUM5:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                ++selectedRow;
                                // Pages run from label 1 to label labelCount() - 1. With 6 labels,
                                // moving on from row 4 (label 5) leaves the screen.
                                if (selectedRow >= labelCount() - 1) {
                                    playMusic(2);
                                    popScreen();
                                    return;
                                }
                                playMusic(1);
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);

                    // With a system font taller than 12 pixels the text gets a wider box that
                    // starts nearer the panel edge.
                    if (fontHeight > 12) {
                        yOffset += 2;
                    } else {
                        yOffset += getLineHeight((byte) 4);
                    }

                    String text = getText(2, currentScreen, selectedRow + 1, -1);
                    int sep;
                    if ((sep = text.indexOf("&")) == -1) {
                        if (fontHeight > 12) {
                            drawWrappedText(true, g, text, 132 - panel.x + 4, yOffset, 105, (byte) 5, (byte) 0, null, null, (byte) 1);
                        } else {
                            drawWrappedText(true, g, text, 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 2, (byte) 5, (byte) 0, null, null, (byte) 1);
                        }
                    } else {
                        // Text is split into "number%text&" parts
                        while ((sep = text.indexOf("&")) != -1) {
                            Integer.parseInt(text.substring(0, text.indexOf("%")));
                            if (fontHeight > 12) {
                                drawWrappedText(true, g, text.substring(text.indexOf("%") + 1, sep), 132 - panel.x + 1, yOffset, 106, (byte) 5, (byte) 0, null, null, (byte) 1);
                            } else {
                                drawWrappedText(true, g, text.substring(text.indexOf("%") + 1, sep), 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 2, (byte) 5, (byte) 0, null, null, (byte) 1);
                            }
                            text = text.substring(sep + 1, text.length());
                        }
                    }
                }
                break;
            case 6:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        // Without the code, image 41 is loaded, drawn once in this step and freed
                        // again at step 2. No later key redraws it until the code is entered.
                        if (!cheatActivated) {
                            preloadImage(41);
                        }
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    case 2:
                        releaseImage(41);
                        break;
                    default:
                        int key;
                        switch (key = pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case RIGHT:
                            case DOWN:
                            case FIRE:
                            case KEY_NUM5:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                if (cheatActivated) {
                                    playMusic(1);
                                    ++selectedRow;
                                    // Cheat pages end three labels earlier than the help pages of
                                    // screen 5.
                                    if (selectedRow >= labelCount() - 1 - 3) {
                                        playMusic(2);
                                        popScreen();
                                        return;
                                    }
                                    playMusic(1);
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawOkButton = true;
                                } else {
                                    // Without the code, any navigation key cancels a sequence in
                                    // progress, and a confirm key leaves the screen.
                                    if (keySequence != null) {
                                        keySequence.removeAllElements();
                                        keySequence = null;
                                    }
                                    switch (key) {
                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            popScreen();
                                            return;
                                    }
                                    break;
                                }
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                if (cheatActivated) {
                                    playMusic(1);
                                    --selectedRow;
                                    if (selectedRow < 0) {
                                        selectedRow = 0;
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawOkButton = true;
                                }
                                if (keySequence != null) {
                                    keySequence.removeAllElements();
                                    keySequence = null;
                                }
                                break;
                            case KEY_NUM0:
                            case KEY_NUM1:
                            case KEY_NUM3:
                            case KEY_NUM7:
                            case KEY_NUM9:
                                // Key sequence 1, 3, 7, 9, 0 sets cheatActivated
                                if (keySequence == null) {
                                    if (key == KEY_NUM1) {
                                        keySequence = new Vector();
                                        keySequence.addElement(new Integer(key));
                                    }
                                } else {
                                    switch (keySequence.size()) {
                                        case 1:
                                            if (key == KEY_NUM3) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 2:
                                            if (key == KEY_NUM7) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 3:
                                            if (key == KEY_NUM9) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 4:
                                            if (key == KEY_NUM0) {
                                                playMusic(11);
                                                cheatActivated = true;
                                                keySequence.removeAllElements();
                                                keySequence = null;
                                                needsRedraw = true;
                                                redrawMenuButton = true;
                                                redrawOkButton = true;
                                            } else {
                                                keySequence.removeAllElements();
                                                keySequence = null;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    if (cheatActivated) {
                        Point2D panel = new Point2D(109, 149);
                        byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                        int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                        int yOffset;
                        if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                            yOffset = 0;
                        }

                        drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                        yOffset += 20;

                        String text = getText(2, currentScreen, selectedRow + 1, -1);
                        // Text up to and including ':' is the heading; the rest is wrapped below
                        // the rule.
                        int startIndex = text.indexOf(":") + 1;
                        drawStyledText(g, text.substring(0, startIndex), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                        yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                        g.setClip(offsetX, offsetY, 132, 176);
                        g.setColor(0xFFFFFF);
                        g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                        yOffset += getLineHeight((byte) 4);

                        drawWrappedText(true, g, text.substring(text.indexOf(":") + 1, text.length()), 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 4, (byte) 4, (byte) 0, null, null, (byte) 1);
                    } else {
                        Point2D panel = new Point2D(109, 149);
                        byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                        int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                        int yOffset;
                        if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                            yOffset = 0;
                        }

                        drawImage(g, 41, 132 - panel.x, yOffset, -1, null, null, -1);
                    }
                }
                break;
            case 7:
                switch (step) {
                    case 1:
                        // Step 1 shows the info panel. Step 2, on the next call, builds and opens
                        // the link.
                        linkOpened = true;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        break;
                    case 2:
                        linkOpened = false;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        try {
                            // linkOpened is true while the info page is shown. In that state the
                            // default branch still reads the leaving keys.
                            linkOpened = true;
                            needsRedraw = false;
                            redrawMenuButton = false;

                            String part1 = new String(getText(2, currentScreen, 3, -1));
                            String part2 = new String(getText(2, currentScreen, 4, -1));
                            // Parts that read "URL" are placeholders and are left out of the
                            // address.
                            if (part2.equals("URL")) {
                                part2 = "";
                            }
                            String part3 = new String(getText(2, currentScreen, 5, -1));
                            if (part3.equals("URL")) {
                                part3 = "";
                            }
                            String url = part1 + part2 + part3;

                            // platformRequest returns true when the application must close for the
                            // request to be handled, and -1 then ends the run loop.
                            if (midlet.platformRequest(url)) {
                                currentScreen = -1;
                                resetGameState();
                                needsRedraw = true;
                            }
                        } catch (ConnectionNotFoundException e) {
                            linkOpened = false;
                            needsRedraw = true;
                        } catch (Exception e) {
                            linkOpened = false;
                            needsRedraw = true;
                        }
                        break;
                    default:
                            switch (pollKey()) {
                                // The -1 set here is replaced at once by popScreen, which restores
                                // the previous screen, so the loop keeps running.
                                case -7:
                                    currentScreen = -1;
                                    needsRedraw = true;
                                    popScreen();
                                    return;
                                case -6:
                                case FIRE:
                                    currentScreen = -1;
                                    needsRedraw = true;
                                    popScreen();
                                    return;
                            }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    if (linkOpened) {
                        Point2D panel = new Point2D(109, 149);
                        byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                        int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                        int yOffset;
                        if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                            yOffset = 0;
                        }

                        drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                        yOffset += 20;

                        drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                        yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                        g.setClip(offsetX, offsetY, 132, 176);
                        g.setColor(0xFFFFFF);
                        g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                        yOffset += getLineHeight((byte) 4);

                        drawWrappedText(true, g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 2, (byte) 4, (byte) 0, null, null, (byte) 1);
                    } else {
                        // Without the panel, labels 2 to 5 are drawn centred 34 pixels apart, and
                        // placeholder labels are skipped.
                        drawText(g, getText(2, currentScreen, 2, -1), 66, 17, (byte) -1, 1, null, null, -1);
                        drawText(g, getText(2, currentScreen, 3, -1), 66, 51, (byte) -1, 1, null, null, -1);

                        String text;
                        if (!(text = getText(2, currentScreen, 4, -1)).equals("URL")) {
                            drawText(g, text, 66, 85, (byte) -1, 1, null, null, -1);
                        }
                        if (!(text = getText(2, currentScreen, 5, -1)).equals("URL")) {
                            drawText(g, text, 66, 119, (byte) -1, 1, null, null, -1);
                        }
                    }
                }
                break;
            case 8:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        clearKeys();
                        break;
                    case 2:
                        clearKeys();
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                // Row 0 returns to the interrupted test screen. Rows 1 to 5 open
                                // the statistics, toggle sound, open help, restart from screen 0
                                // and open the exit question.
                                switch (selectedRow) {
                                    case 0:
                                        if (images[27] != null) {
                                            releaseImage(27);
                                            System.gc();
                                        }
                                        // Image 27 is freed before returning. After popScreen,
                                        // currentScreen is the test screen, and its id goes into
                                        // gameId.
                                        popScreen();
                                        gameId = currentScreen;
                                        drawImageOrFill(g, 2, null, null, -1);
                                        redrawPlay = true;
                                        redrawText = true;
                                        redrawHud = true;
                                        redrawRightButton = true;
                                        // All play parts and the right-hand button are flagged for
                                        // one redraw.
                                        lastTimerDraw = timeLeft + 1000;
                                        clearKeys();
                                        return;
                                    case 1:
                                        pushScreen((byte) 18);
                                        return;
                                    case 2:
                                        soundOn = !soundOn;
                                        needsRedraw = true;
                                        redrawMenuButton = true;
                                        break;
                                    case 3:
                                        pushScreen((byte) 5);
                                        return;
                                    case 4:
                                        pushScreen((byte) 0);
                                        return;
                                    case 5:
                                        pushScreen((byte) 2);
                                        return;
                                }
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 5;
                                }
                                // Row 1 exists only when playMode is 1. Otherwise up from row 2
                                // lands on 0, and down from row 0 lands on 2.
                                if (playMode != 1 && selectedRow == 1) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 5) {
                                    selectedRow = 0;
                                }
                                if (playMode != 1 && selectedRow == 1) {
                                    selectedRow = 2;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    // This menu starts 9 pixels below the panel top instead of 20, to fit its
                    // rows.
                    yOffset += 9;

                    if (yOffset < 0) {
                        yOffset = 0;
                    }

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    if (playMode == 1) {
                        itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                        drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                        yOffset += 23;
                    }

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    String label = getText(2, currentScreen, 3, -1);
                    // Without image 28, the sound state is written as text from label 3 or 4.
                    if (images[28] != null) {
                        drawImage(g, 28, 102, yOffset + 2, soundOn ? 0 : 1, null, null, -1);
                    } else {
                        label = label + " " + getText(1, soundOn ? 3 : 4, -1, -1);
                    }
                    drawStyledText(g, label, 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 3 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 4, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 4 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 5, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 5 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 6, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                }
                break;
            case 9:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        playMode = -1;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                // Row 0 sets playMode 1 and opens screen 10. Row 1 sets
                                // playMode 2 and opens screen 12. Later screens pick titles
                                // (label 19 or 20) and the extra row on screen 8 by testing
                                // playMode == 1.
                                switch (selectedRow) {
                                    case 0:
                                        playMode = 1;
                                        pushScreen((byte) 10);
                                        return;
                                    case 1:
                                        playMode = 2;
                                        pushScreen((byte) 12);
                                        return;
                                }
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 1;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 1) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 5, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 5, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 5, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 5, 0, null, null, -1);
                }
                break;
            case 10:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        // The choice sizes chosenPlayers to one or two slots. -1 marks
                                        // a slot not yet filled, and playerIndex 0 starts at the
                                        // first. Screen 27 compares both slots when there are two.
                                        chosenPlayers = new byte[1];
                                        chosenPlayers[0] = -1;
                                        playerIndex = 0;
                                        break;
                                    case 1:
                                        chosenPlayers = new byte[2];
                                        chosenPlayers[0] = -1;
                                        chosenPlayers[1] = -1;
                                        playerIndex = 0;
                                        break;
                                }
                                pushScreen((byte) 11);
                                return;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 1;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 1) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);
                    drawMenuItem(true, g, getText(1, playMode == 1 ? 19 : 20, -1, -1), (byte) 4, -1, 11, 2, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                    int yOffset = 0;
                    drawMode = 0;
                    // The intro text is wrapped in black under the title. The buttons start at y
                    // 64, or one line below the text when the text reaches further down.
                    int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                    drawMode = -1;

                    yOffset = (yOffset = 64) < textHeight ? textHeight + getLineHeight(mapFontCode((byte) 7)) : yOffset;

                    for (int btnIndex = 0; btnIndex < 2; btnIndex++) {
                        if (selectedRow == btnIndex) {
                            // The selected button gets the frame-1 strip of image 15 drawn behind
                            // it.
                            drawMenuItem(true, g, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, yOffset + 0 + 1, 0, (byte) -1, (byte) -1, null, null, -1);
                        }
                        drawMenuItem(true, g, getText(2, currentScreen, btnIndex == 0 ? 1 : 2, -1), (byte) 5, 0, 12, btnIndex == 0 ? 1 : 2, -2, 100, 21, 0, yOffset, 10, (byte) -1, (byte) -1, null, null, -1);
                        yOffset += 23;
                    }
                }
                break;
            case 11:
                updatePlayerMenu(g, draw);
                break;
            case 12:
                updateLevelMenu(g, draw);
                break;
            case 13:
                switch (step) {
                    case 1:
                        // Reached only once slot playerIndex holds a real index into resumeValues. A
                        // state of 0 allows only row 0, and any other state preselects row 1.
                        if (resumeValues[chosenPlayers[playerIndex]] == 0) {
                            selectedRow = 0;
                        } else {
                            selectedRow = 1;
                        }
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        // Starting over clears the saved position and opens
                                        // difficulty selection.
                                        resumeValues[chosenPlayers[playerIndex]] = 0;
                                        pushScreen((byte) 14);
                                        return;
                                    case 1:
                                        // Decoding the state: 20 gives difficulty 20 / 9 = 2 and
                                        // screen 20 % 9 + 29 = 31. Screens 29 to 37 are the nine
                                        // testScreen screens.
                                        difficulty = (byte) (resumeValues[chosenPlayers[playerIndex]] / 9);
                                        gameId = (byte) (resumeValues[chosenPlayers[playerIndex]] % 9 + 29);
                                        pushScreen(gameId);
                                        playerIndex = 0;
                                        break;
                                }
                                return;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 1;
                                }
                                if (resumeValues[chosenPlayers[playerIndex]] == 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 1) {
                                    selectedRow = 0;
                                }
                                if (resumeValues[chosenPlayers[playerIndex]] == 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);
                    drawMenuItem(true, g, getText(1, playMode == 1 ? 19 : 20, -1, -1), (byte) 4, -1, 11, 2, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                    int yOffset = 0;
                    drawMode = 0;
                    int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                    drawMode = -1;

                    yOffset = (yOffset = 65) < textHeight ? textHeight + getLineHeight(mapFontCode((byte) 7)) : yOffset;

                    for (int btnIndex = 0; btnIndex < 2; btnIndex++) {
                        if (selectedRow == btnIndex) {
                            drawMenuItem(true, g, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, yOffset + 0 + 1, 0, (byte) -1, (byte) -1, null, null, -1);
                        }
                        // The resume button is left out when there is nothing to resume.
                        if (btnIndex != 1 || resumeValues[chosenPlayers[playerIndex]] != 0) {
                            drawMenuItem(true, g, getText(2, currentScreen, btnIndex == 0 ? 1 : 2, -1), (byte) 4, 0, 12, 3, -2, 100, 21, 0, yOffset, 10, (byte) -1, (byte) -1, null, null, -1);
                            yOffset += 23;
                        }
                    }
                }
                break;
            case 14:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                // With playMode 2 only difficulty changes, and the screen already
                                // in gameId is opened.
                                if (playMode == 2) {
                                    switch (selectedRow) {
                                        case 0:
                                            difficulty = 0;
                                            break;
                                        case 1:
                                            difficulty = 1;
                                            break;
                                        case 2:
                                            difficulty = 2;
                                            break;
                                    }
                                    pushScreen(gameId);
                                    return;
                                }
                                // Otherwise the state becomes 0, 9 or 18, which decodes to
                                // difficulty 0, 1 or 2 on screen 29, since each value % 9 is 0.
                                switch (selectedRow) {
                                    case 0:
                                        resumeValues[chosenPlayers[playerIndex]] = 0;
                                        break;
                                    case 1:
                                        resumeValues[chosenPlayers[playerIndex]] = 9;
                                        break;
                                    case 2:
                                        resumeValues[chosenPlayers[playerIndex]] = 18;
                                        break;
                                }
                                difficulty = (byte) (resumeValues[chosenPlayers[playerIndex]] / 9);
                                gameId = (byte) (resumeValues[chosenPlayers[playerIndex]] % 9 + 29);
                                pushScreen(gameId);
                                return;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 2;
                                }
                                // Moving onto a row isStageUnlocked rejects is undone by one step
                                // in the other direction. Going up from 0 wraps to 2, and if 2 is
                                // locked the selection returns to 0.
                                if (!isStageUnlocked(selectedRow)) {
                                    ++selectedRow;
                                    if (selectedRow > 2) {
                                        selectedRow = 0;
                                    }
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 2) {
                                    selectedRow = 0;
                                }
                                if (!isStageUnlocked(selectedRow)) {
                                    --selectedRow;
                                    if (selectedRow < 0) {
                                        selectedRow = 0;
                                    }
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);
                    // The title uses frame 2 in mode 1 and frame 1 otherwise.
                    drawMenuItem(true, g, getText(1, playMode == 1 ? 19 : 20, -1, -1), (byte) 4, -1, 11, playMode == 1 ? 2 : 1, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                    int yOffset = 0;
                    drawMode = 0;
                    int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                    drawMode = -1;

                    yOffset = (yOffset = 53) < textHeight ? textHeight + getLineHeight(mapFontCode((byte) 7)) : yOffset;

                    // Only rows that isStageUnlocked accepts are drawn, each 23 pixels below the
                    // last, so locked rows leave no gap.
                    for (int btnIndex = 0; btnIndex < 3; btnIndex++) {
                        if (isStageUnlocked(btnIndex)) {
                            if (selectedRow == btnIndex) {
                                drawMenuItem(true, g, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, yOffset + 0 + 1, 0, (byte) -1, (byte) -1, null, null, -1);
                            }
                            drawMenuItem(true, g, getText(2, currentScreen, btnIndex == 0 ? 1 : btnIndex == 1 ? 2 : 3, -1), (byte) 4, 0, 12, 3, -2, 100, 21, 0, yOffset, 10, (byte) -1, (byte) -1, null, null, -1);
                            yOffset += 23;
                        }
                    }
                }
                break;
            case 18:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        pushScreen((byte) 19);
                                        return;
                                    case 1:
                                        // Without a playMode chosen, screen 23 gets a single
                                        // empty slot. Otherwise screen 24 charts the slots already
                                        // set.
                                        if (playMode == -1) {
                                            pushScreen((byte) 23);
                                            chosenPlayers = new byte[1];
                                            chosenPlayers[0] = -1;
                                            playerIndex = 0;
                                        } else {
                                            pushScreen((byte) 24);
                                        }
                                        return;
                                }
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                // Without entries only row 0 exists, so both directions keep the
                                // selection at 0.
                                if (playerCount > 0) {
                                    if (selectedRow < 0) {
                                        selectedRow = 1;
                                    }
                                } else {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (playerCount > 0) {
                                    if (selectedRow > 1) {
                                        selectedRow = 0;
                                    }
                                } else {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    // The second row is drawn only when entries exist.
                    if (playerCount > 0) {
                        itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                        drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    }
                }
                break;
            case 19:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        pushScreen((byte) 22);
                                        // gameId -1 makes screen 22's step 3 call buildRankedEntries
                                        // with 0 instead of the screenHistory[0] choices.
                                        gameId = -1;
                                        return;
                                    case 1:
                                        // Rows 1 and 2 open the group and level menus, which lead
                                        // to screen 22 with a group or a level.
                                        pushScreen((byte) 20);
                                        return;
                                    case 2:
                                        pushScreen((byte) 21);
                                        return;
                                }
                                break;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 2;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 2) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawImage(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 4, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                }
                break;
            case 20:
                updateLevelMenu(g, draw);
                break;
            case 21:
                updateLevelMenu(g, draw);
                break;
            case 22: {
                // Rows are laid out by the system font height. rowH is fontHeight, which is set
                // once a text helper has measured the font.
                byte rowH = fontHeight;
                int inset = -1;
                int rowTop = -1;
                int rowHeight = -1;
                // These stay -1 unless step 4 runs or a key arrives in this call. A draw in any
                // other call would see -1.
                short perPage = -1;

                switch (step) {
                    case 1:
                        needsRedraw = true;
                        break;
                    case 2:
                        // Image 26 holds the arrow markers for the table.
                        preloadImage(26);
                        // rankingRows and scoreTable are built here, and dropped again when the screen
                        // is left.
                        initRecords();
                        needsRedraw = true;
                        break;
                    case 3:
                        // gameId -1 ranks all scores. Otherwise screenHistory[0] 20 or 21 chooses the
                        // ranking, and any other value builds nothing.
                        if (gameId == -1) {
                            buildRankedEntries(0, -1, (byte) 2, (byte) 10);
                        } else {
                            switch (screenHistory[0]) {
                                case 20:
                                    buildRankedEntries(1, gameId, (byte) 2, (byte) 10);
                                    break;
                                case 21:
                                    buildRankedEntries(2, gameId, (byte) 2, (byte) 10);
                                    break;
                            }
                        }
                        System.gc();
                        needsRedraw = true;
                        break;
                    case 4:
                        inset = 0;
                        rowTop = 28;
                        rowHeight = 109;
                        // Rows per page are 109 / (rowH + 4) - 1, so a 12-pixel font gives 109 /
                        // 16 - 1 = 5.
                        perPage = (short) (109 / (rowH + 4) - 1);
                        selectedRow = 0;
                        selectedSubRow = 0;
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        int key;
                        if ((key = pollKey()) != -10000) {
                            inset = 0;
                            rowTop = 28;
                            rowHeight = 109;
                            perPage = (short) (109 / (rowH + 4) - 1);
                        }
                        switch (key) {
                            case -7:
                            case -6:
                                // Leaving drops rankingRows and scoreTable, so the next visit rebuilds
                                // them at step 2. Screen 24 checks scoreTable for null for the
                                // same reason.
                                playMusic(1);
                                rankingRows.removeAllElements();
                                rankingRows = null;
                                scoreTable = (short[][][]) null;
                                releaseImage(26);
                                System.gc();
                                popScreen();
                                return;
                            case UP:
                            case KEY_NUM2:
                                playMusic(1);
                                --selectedSubRow;
                                if (selectedSubRow < 0) {
                                    selectedSubRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case LEFT:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case KEY_NUM6:
                                playMusic(1);
                                ++selectedRow;
                                // selectedRow picks the first value column shown, 0 to 3.
                                if (selectedRow + 1 > 4) {
                                    --selectedRow;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case DOWN:
                            case KEY_NUM8:
                                playMusic(1);
                                ++selectedSubRow;
                                // The top row stops at size - perPage, which keeps the last page
                                // full: 10 rows at 5 per page allow a top row of 5, and fewer rows
                                // than a page keep it at 0.
                                if (selectedSubRow >= rankingRows.size() - perPage) {
                                    selectedSubRow = (byte) (rankingRows.size() - perPage);
                                }
                                if (rankingRows.size() - perPage < 0) {
                                    selectedSubRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    switch (step) {
                        case 1:
                        case 2:
                        case 3:
                            drawProgressBar(g, 4, 0, true, getText(1, 0, -1, -1));
                            break;
                        default:
                            drawImageOrFill(g, 2, null, null, -1);
                            drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                            drawMode = 0;
                            g.setColor(0xFFFFFF);

                            // With inset 0 the table is 132 wide and the value column is 66 wide
                            // from x 66, so only the column at selectedRow falls inside the box;
                            // the next one would be centred at 165.
                            int tableWidth = 132 - inset * 2;
                            int colW = tableWidth / 2;
                            int colX = tableWidth - 1 * colW + inset;

                            if (selectedSubRow + perPage > rankingRows.size() && selectedSubRow < rankingRows.size()) {
                                rankingRows.size();
                            }
                            short bandY = (short) (rowTop + 0);
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFFFFFF);
                            g.fillRect(offsetX + inset, offsetY + bandY, 132 - inset * 2, rowHeight);

                            short headerBottom = (short) (bandY + (short) (rowH + 6));
                            short stripY = (short) (headerBottom + 4);
                            // Alternating row stripes
                            for (int row = selectedSubRow * perPage; row < (selectedSubRow + 1) * perPage; row++) {
                                if (row % 2 == 0) {
                                    g.setColor(0xFFFFFF);
                                } else {
                                    g.setColor(0xFFE5E6);
                                }
                                g.fillRect(offsetX + inset, offsetY + stripY - 1, 132 - inset * 2, rowH + 4 + 1);
                                stripY += rowH + 4;
                            }

                            g.setColor(0xFFFFFF);
                            g.fillRect(offsetX + inset, offsetY + stripY - 1, 132 - inset * 2, 22);
                            short iconsY = (short) (stripY + (20 - (rowH + 2)));
                            short lineY = (short) (iconsY + (rowH + 1));
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFF0000);
                            g.drawLine(offsetX + inset, offsetY + lineY, offsetX + 132 - inset, offsetY + lineY);

                            // Frames of image 26 show what can be scrolled: frame 1 when rows lie
                            // above, 0 when more lie below, and 3 and 2 when further value columns
                            // lie to the left or right.
                            if (selectedSubRow > 0) {
                                drawImage(g, 26, 110, lineY - 20, 1, null, null, -1);
                            }
                            if (perPage < rankingRows.size() && selectedSubRow < (byte) (rankingRows.size() - perPage)) {
                                drawImage(g, 26, 110, lineY - 10, 0, null, null, -1);
                            }
                            if (selectedRow > 0) {
                                drawImage(g, 26, 100, lineY - 15, 3, null, null, -1);
                            }
                            if (selectedRow + 1 < 4) {
                                drawImage(g, 26, 120, lineY - 15, 2, null, null, -1);
                            }

                            short textY = (short) (bandY + 6);
                            drawStyledText(g, getText(2, currentScreen, 2, -1), inset + 2, textY, (byte) 6, -1, null, null, -1);

                            for (int valueColumn = selectedRow; valueColumn < 4; valueColumn++) {
                                int column = valueColumn - selectedRow;
                                drawStyledText(g, getText(2, currentScreen, 3 + valueColumn, -1), colX + column * colW + colW / 2, textY, (byte) 6, 1, null, null, -1);
                            }

                            short rowBottom = (short) (textY + (rowH + 2));
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFF0000);
                            g.drawLine(offsetX + inset, offsetY + rowBottom, offsetX + 132 - inset, offsetY + rowBottom);
                            short y = (short) (rowBottom + 4);

                            // Rows are numbered from 1 by their position in rankingRows, not by the
                            // page.
                            for (int m = selectedSubRow; m - selectedSubRow < perPage && m < rankingRows.size(); m++) {
                                if (m < rankingRows.size()) {
                                    Vector entry = (Vector) rankingRows.elementAt(m);
                                    drawStyledText(g, (m + 1) + " " + playerNames[((Integer) entry.elementAt(0)).intValue()], inset + 2, y, (byte) 7, -1, null, null, -1);

                                    for (int valueColumn = selectedRow; valueColumn < 4; valueColumn++) {
                                        int column = valueColumn - selectedRow;
                                        String cell;
                                        switch (valueColumn) {
                                            case 0:
                                                // Value column 0 shows the level name (label 12 +
                                                // column) and column 1 the group name (label 9 +
                                                // group), both cut to six characters plus '.'.
                                                // Columns 2 and 3 show the value and the round.
                                                if ((cell = getText(2, currentScreen, 12 + ((Integer) entry.elementAt(valueColumn + 1)).intValue(), -1)).length() > 6) {
                                                    cell = cell.substring(0, 6) + ".";
                                                }
                                                break;
                                            case 1:
                                                if ((cell = getText(2, currentScreen, 9 + ((Integer) entry.elementAt(valueColumn + 1)).intValue(), -1)).length() > 6) {
                                                    cell = cell.substring(0, 6) + ".";
                                                }
                                                break;
                                            default:
                                                cell = "" + ((Integer) entry.elementAt(valueColumn + 1)).intValue();
                                                break;
                                        }
                                        drawStyledText(g, cell, colX + column * colW + colW / 2, y, (byte) 7, 1, null, null, -1);
                                    }

                                    y += rowH + 4;
                                }
                            }
                            break;
                    }
                    drawMode = -1;
                }
                break;
            }
            case 23:
                updatePlayerMenu(g, draw);
                break;
            case 24: {
                // Size of the legend squares; it also sets the height of the arrows below the
                // chart.
                byte matrixSize = 6;
                switch (step) {
                    case 1:
                        needsRedraw = true;
                        break;
                    case 2:
                        // scoreTable is built only when missing, so data left by an earlier screen
                        // is reused.
                        if (scoreTable == null) {
                            initRecords();
                        }
                        needsRedraw = true;
                        break;
                    case 3:
                        // Image 10 is the small digit font used for the axis labels.
                        preloadImage(10);
                        preloadImage(26);
                        needsRedraw = true;
                        redrawMenuButton = true;
                        redrawOkButton = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                            case -6:
                                playMusic(2);
                                releaseImage(26);
                                System.gc();
                                // When screenHistory[0] is 27, step is set to 1 after popScreen. The next
                                // call's increment then runs step 2 of the screen returned to and
                                // skips its step 1.
                                if (screenHistory[0] == 27) {
                                    popScreen();
                                    step = 1;
                                    redrawMenuButton = true;
                                    return;
                                }
                                popScreen();
                                return;
                            // Up and down only redraw. Left and right step through five charts: 0
                            // the total, 1 to 3 the groups, and 4 the pie.
                            case UP:
                            case DOWN:
                            case KEY_NUM2:
                            case KEY_NUM8:
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case LEFT:
                            case KEY_NUM4:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 4;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                            case RIGHT:
                            case KEY_NUM6:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 4) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawOkButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    switch (step) {
                        case 1:
                            drawProgressBar(g, 2, 0, true, getText(1, 0, -1, -1));
                            break;
                        default:
                            drawImageOrFill(g, 2, null, null, -1);

                            String title = getText(2, currentScreen, 0, -1);
                            String suffix;
                            // The suffix is at least ':'. When the chart label is not empty, the
                            // title is cut to four characters plus '.' to make room for it.
                            if ((suffix = ":" + getText(2, currentScreen, 2 + selectedRow, -1)).length() > 1) {
                                title = title.substring(0, 4) + ".";
                            }

                            drawMenuItem(true, g, title + suffix, (byte) 4, -1, 11, 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                            drawMode = 0;

                            short footerY;
                            if (selectedRow == 4) {
                                // Pie chart of the three score groups
                                short graphBottom = (short) (152 - ((images[17] != null ? images[17].getHeight() : fontHeight) + 6));

                                matrixSize = getLineHeight(mapFontCode((byte) 7));
                                short legendY = (short) (24 + matrixSize);
                                for (int group = 0; group < 3; group++) {
                                    g.setClip(offsetX, offsetY, 132, 176);
                                    switch (group) {
                                        case 0:
                                            g.setColor(0xB694E1);
                                            break;
                                        case 1:
                                            g.setColor(0x971E4B);
                                            break;
                                        case 2:
                                            g.setColor(0xF5EFBD);
                                            break;
                                    }
                                    g.fillRect(offsetX + 2, offsetY + legendY, matrixSize, matrixSize);
                                    g.setColor(0);
                                    g.drawRect(offsetX + 2, offsetY + legendY, matrixSize, matrixSize);
                                    drawStyledText(g, getText(2, currentScreen, 3 + group, -1), matrixSize + 4, legendY, (byte) 7, -1, null, null, -1);
                                    legendY += matrixSize + 3;
                                }

                                // The pie fills the space between the legend and the bottom of the
                                // graph area, plus 12 pixels.
                                short pieSize = (short) (graphBottom - legendY + 12);
                                // The chart belongs to the entry in the current slot.
                                byte recordIndex = chosenPlayers[playerIndex];
                                short totalScore = 0;
                                short startAngle = 0;
                                short rounds;
                                // Rounds shown is roundsPlayed + 1, capped at 5. roundsPlayed 2 gives 3
                                // rounds, and roundsPlayed 7 gives 5.
                                if ((rounds = (short) (roundsPlayed[recordIndex] + 1)) > 5) {
                                    rounds = 5;
                                }

                                for (int slice = 0; slice < 4; slice++) {
                                    short sliceScore = 0;
                                    int sliceColor = -1;

                                    switch (slice) {
                                        case 0:
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    // Slice 0 only sums the total that sizes the other
                                                    // slices.
                                                    totalScore += scoreTable[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                        case 1:
                                            sliceColor = 0xB694E1;
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    if (cell >= 0 && cell < 3) {
                                                        sliceScore += scoreTable[recordIndex][round][cell];
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            sliceColor = 0x971E4B;
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    if (cell >= 3 && cell < 6) {
                                                        sliceScore += scoreTable[recordIndex][round][cell];
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            sliceColor = 0xF5EFBD;
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    if (cell >= 6 && cell < 9) {
                                                        sliceScore += scoreTable[recordIndex][round][cell];
                                                    }
                                                }
                                            }
                                            break;
                                    }

                                    if (slice > 0) {
                                        // Integer division can leave a gap. Groups of 1, 2 and 4
                                        // out of 7 give 51, 102 and 205 degrees, 358 in all, so 2
                                        // degrees stay undrawn. A total of 0 draws
                                        // no slices: every sweep is then 0.
                                        short sweep = (short) (totalScore == 0 ? 0 : sliceScore * 360 / totalScore);
                                        g.setClip(offsetX, offsetY, 132, 176);
                                        g.setColor(sliceColor);
                                        // fillArc measures angles counter-clockwise from 3
                                        // o'clock, so the groups follow one another from there.
                                        g.fillArc(offsetX + 66 - pieSize / 2, offsetY + legendY, pieSize, pieSize, startAngle, sweep);
                                        startAngle += sweep;
                                    }
                                }

                                g.setColor(0);
                                g.drawArc(offsetX + 66 - pieSize / 2 - 4, offsetY + legendY - 4, pieSize + 8, pieSize + 8, 0, 360);
                                footerY = (short) (legendY + (pieSize - matrixSize));
                            } else {
                                // Line graph of the scores per round
                                short graphBottom = (short) (152 - ((images[17] != null ? images[17].getHeight() : fontHeight) + 6));

                                short graphHeight;
                                // The grid spans graphBottom - 34 pixels in nine steps: with a
                                // 20-pixel image 17, graphBottom is 126, the height 92 and each
                                // step 10.
                                short rowStep = (short) ((graphHeight = (short) (graphBottom - 24 - 10)) / 9);
                                short gridY = 36;
                                short leftMargin = (short) (textWidth("4500", (byte) 10) + 3);
                                int graphWidth = 132 - leftMargin;
                                int labelValue;
                                int labelStep;
                                if (selectedRow == 0) {
                                    labelValue = 4500;
                                    labelStep = 500;
                                } else {
                                    labelValue = 1800;
                                    labelStep = 200;
                                }

                                short labelSpacing = 7;
                                for (int gridLine = 0; gridLine < 10; gridLine++) {
                                    // A label is drawn only after more than 6 pixels since the
                                    // last one: with steps of 10 every line is labelled, and with
                                    // steps of 4 every second line.
                                    if (labelSpacing > 6) {
                                        drawStyledText(g, "" + labelValue, 1, gridY, (byte) 10, -1, null, null, -1);
                                        labelSpacing = rowStep;
                                    } else {
                                        labelSpacing += rowStep;
                                    }

                                    g.setClip(offsetX, offsetY, 132, 176);
                                    if (gridLine != 9) {
                                        g.setColor(0x0000FF);
                                        g.drawLine(offsetX + leftMargin, offsetY + gridY + 3, offsetX + leftMargin + graphWidth, offsetY + gridY + 3);
                                    } else {
                                        g.setColor(0);
                                        g.drawLine(offsetX + leftMargin - 3, offsetY + gridY + 3, offsetX + leftMargin + graphWidth, offsetY + gridY + 3);
                                    }

                                    if (gridLine != 9) {
                                        gridY += rowStep;
                                        if ((labelValue -= labelStep) < 0) {
                                            labelValue = 0;
                                        }
                                    }
                                }

                                g.setColor(0);
                                g.setClip(offsetX, offsetY, 132, 176);
                                g.drawLine(offsetX + leftMargin, offsetY + 36, offsetX + leftMargin, offsetY + gridY + 6);

                                byte recordIndex = chosenPlayers[playerIndex];
                                footerY = (short) (gridY + 3);
                                short rounds;
                                if ((rounds = (short) (roundsPlayed[recordIndex] + 1)) > 5) {
                                    rounds = 5;
                                }
                                // Columns divide the graph width into rounds + 1 parts, and each
                                // round's point sits one part further right.
                                short columnWidth = (short) ((graphWidth + 4) / (rounds + 1));
                                short columnX = leftMargin;
                                short prevX = -1;
                                short prevY = -1;
                                for (int round = 0; round < rounds; round++) {
                                    columnX += columnWidth;
                                    drawStyledText(g, "" + (round + 1), columnX, footerY + 3, (byte) 10, 1, null, null, -1);

                                    short roundScore = 0;
                                    int maxScore = 0;
                                    // The full score is plotted against 4500, and each three-cell
                                    // group against 1800, the tops of their axes.
                                    switch (selectedRow) {
                                        case 0:
                                            maxScore = 4500;
                                            for (int cell = 0; cell < 9; cell++) {
                                                roundScore += scoreTable[recordIndex][round][cell];
                                            }
                                            break;
                                        case 1:
                                            maxScore = 1800;
                                            for (int cell = 0; cell < 9; cell++) {
                                                if (cell >= 0 && cell < 3) {
                                                    roundScore += scoreTable[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                        case 2:
                                            maxScore = 1800;
                                            for (int cell = 0; cell < 9; cell++) {
                                                if (cell >= 3 && cell < 6) {
                                                    roundScore += scoreTable[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                        case 3:
                                            maxScore = 1800;
                                            for (int cell = 0; cell < 9; cell++) {
                                                if (cell >= 6 && cell < 9) {
                                                    roundScore += scoreTable[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                    }

                                    short pointX = (short) (offsetX + columnX);
                                    // Scores are scaled to graphHeight, so 2250 of 4500 on a
                                    // 92-pixel graph sits 46 pixels above the axis.
                                    short pointY = (short) (offsetY + footerY - graphHeight * roundScore / maxScore);
                                    g.setClip(offsetX, offsetY, 132, 176);
                                    if (prevX != -1 && prevY != -1) {
                                        g.setColor(0x0000FF);
                                        g.drawLine(prevX, prevY, pointX, pointY);
                                    }
                                    g.setColor(0xFF0000);
                                    // Each point gets a red line down to the axis and a dot, and a
                                    // blue line joins it to the previous point.
                                    g.drawLine(offsetX + columnX, offsetY + footerY, pointX, pointY);
                                    g.fillArc(pointX - 3, pointY - 3, 6, 6, 0, 360);
                                    prevX = pointX;
                                    prevY = pointY;
                                }
                            }

                            short arrowY = (short) (footerY + (3 * matrixSize / 2 + 1 - (selectedRow == 4 ? 10 : 0)));
                            drawImage(g, 26, 112, arrowY, 3, null, null, -1);
                            drawImage(g, 26, 122, arrowY, 2, null, null, -1);
                            break;
                    }
                    drawMode = -1;
                }
                break;
            }
            case 26:
                switch (step) {
                    case 1:
                        selectedRow = 0;
                        text = "";
                        currentChar = -1;
                        // Four entries fill the arrays, so a fifth cannot be added, and the screen
                        // shows a message instead.
                        if (playerCount + 1 > 4) {
                            currentChar = -2;
                            needsRedraw = true;
                            redrawMenuButton = true;
                        } else {
                            needsRedraw = true;
                            redrawMenuButton = true;
                            redrawOkButton = true;
                        }
                        break;
                    default:
                        if (currentChar == -2) {
                            switch (pollKey()) {
                                // Only -6 leaves the message. selectedSubRow -6 and a null text
                                // tell the list that nothing was added.
                                case -6:
                                    playMusic(2);
                                    popScreen();
                                    selectedSubRow = -6;
                                    text = null;
                                    needsRedraw = true;
                                    break;
                            }
                        } else {
                            // Multi-tap input: a letter is taken after 600 ms without a new key
                            charTimer += frameTime;
                            if (charTimer > 600 && currentChar != -1) {
                                charTimer = 0;
                                text += (char) currentChar;
                                // Letters arrive as lowercase char codes, and the whole name is
                                // turned to uppercase after each one.
                                text = text.toUpperCase();
                                currentChar = -1;
                                timeLeft = -10000;
                                needsRedraw = true;
                                redrawMenuButton = true;
                                redrawBackButton = true;
                            }

                            switch (pollKey()) {
                                case -7:
                                    // -7 erases the last letter, or leaves without a name when
                                    // there is none.
                                    if (text.length() > 0) {
                                        text = text.substring(0, text.length() - 1);
                                        needsRedraw = true;
                                        redrawMenuButton = true;
                                        if (text.length() > 0) {
                                            redrawBackButton = true;
                                        } else {
                                            redrawOkButton = true;
                                        }
                                    } else {
                                        popScreen();
                                        return;
                                    }
                                    break;
                                case -6:
                                    playMusic(2);
                                    // Confirming a name returns to the list with -4, and its step
                                    // 2 stores the name; a letter still cycling is not included.
                                    // Confirming an empty name just returns.
                                    if (text.length() == 0) {
                                        popScreen();
                                        return;
                                    }
                                    popScreen();
                                    selectedSubRow = -4;
                                    needsRedraw = true;
                                    break;
                                // Each digit key cycles its letters while the name has fewer than
                                // six. Key 2 runs codes 97 to 99 ('a' to 'c'), and pressing it
                                // again within 600 ms moves on, wrapping after the last. Keys 7
                                // and 9 have four letters.
                                case KEY_NUM2:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 97;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 99) {
                                                currentChar = 97;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM3:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 100;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 102) {
                                                currentChar = 100;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM4:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 103;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 105) {
                                                currentChar = 103;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM5:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 106;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 108) {
                                                currentChar = 106;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM6:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 109;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 111) {
                                                currentChar = 109;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM7:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 112;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 115) {
                                                currentChar = 112;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM8:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 116;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 118) {
                                                currentChar = 116;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                                case KEY_NUM9:
                                    if (text.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 119;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 122) {
                                                currentChar = 119;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    redrawMenuButton = true;
                                    redrawBackButton = true;
                                    break;
                            }
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    // After popScreen the list screen is current, so this draws a status strip at
                    // y 152: label 21 when a name was confirmed, label 22 otherwise.
                    if (currentScreen != 26) {
                        if (selectedSubRow == -4) {
                            drawMenuItem(true, g, getText(1, 21, -1, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 152, 2, (byte) -1, (byte) -1, null, null, -1);
                        } else {
                            drawMenuItem(true, g, getText(1, 22, -1, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 152, 2, (byte) -1, (byte) -1, null, null, -1);
                        }
                    } else {
                        drawImageOrFill(g, 2, null, null, -1);
                        drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                        if (currentChar == -2) {
                            drawWrappedText(true, g, getText(2, currentScreen, 2, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                        } else {
                            drawMode = 0;
                            int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 1, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                            drawMode = -1;

                            int buttonY = 76;
                            buttonY = (buttonY = 76) < textHeight ? textHeight : buttonY;

                            String displayWord = text;
                            if (currentChar != -1) {
                                displayWord += (char) currentChar;
                            }

                            // A name wider than 60 pixels in font 4 drops the cycling letter from
                            // the display and from the input.
                            if (textWidth(displayWord = displayWord.toUpperCase(), (byte) 4) > 60) {
                                displayWord = text;
                                currentChar = -1;
                            }

                            drawMenuItem(true, g, displayWord, (byte) 4, 0, 12, 1, -2, 100, 21, 0, buttonY, 10, (byte) -1, (byte) -1, null, null, -1);
                        }
                    }
                }
                break;
            case 27:
                switch (step) {
                    case 1:
                        // lastTimerDraw is -1 until step 2 computes the result.
                        lastTimerDraw = -1;
                        selectedRow = 0;
                        // A single slot shows its chart on screen 24 first. Coming back with
                        // screenHistory[0] 27 resumes here at step 2, so this redirect is not repeated.
                        if (chosenPlayers.length == 1) {
                            pushScreen((byte) 24);
                            return;
                        }
                        needsRedraw = true;
                        redrawMenuButton = true;
                        if (scoreTable == null) {
                            initRecords();
                        }
                        break;
                    case 2:
                        if (chosenPlayers.length == 1) {
                            short sum = 0;
                            // For one slot, the score is the sum of the nine cells of the entry's
                            // latest row, clamped to row 4 the same way as in saveRecord.
                            byte pairLevelIndex = chosenPlayers[0];
                            short roundIndex;
                            if ((roundIndex = roundsPlayed[pairLevelIndex]) >= 5) {
                                roundIndex = 4;
                            }
                            for (int i = 0; i < 9; i++) {
                                sum += scoreTable[pairLevelIndex][roundIndex][i];
                            }
                            lastTimerDraw = sum;
                            playing = 0;
                            // A sum of 1350 or more (1350 / 45 = 30) plays track 8 and a lower sum
                            // track 9; a sum of 1500 gives 33.
                            if (lastTimerDraw / 45 >= 30) {
                                playMusic(8);
                            } else {
                                playMusic(9);
                            }
                        }
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                if (chosenPlayers.length == 1) {
                                    // A single slot moves on to the next difficulty. Past difficulty
                                    // 2, or when isStageUnlocked rejects it, the game returns to
                                    // screen 0. Screen 28 is shown only for an unlocked next
                                    // difficulty.
                                    int nextDifficulty = difficulty + 1;
                                    // playMode becomes 1 whichever way the game continues.
                                    playMode = 1;
                                    if (nextDifficulty > 2) {
                                        pushScreen((byte) 0);
                                        return;
                                    }
                                    if (isStageUnlocked(nextDifficulty)) {
                                        pushScreen((byte) 28);
                                        playing = 0;
                                        return;
                                    }
                                    pushScreen((byte) 0);
                                    return;
                                }
                                pushScreen((byte) 0);
                                return;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                needsRedraw = true;
                                redrawMenuButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                needsRedraw = true;
                                redrawMenuButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, 1, 11, 0, -2, 132, 24, 0, 0, 0, (byte) -1, (byte) -1, null, null, -1);

                    if (chosenPlayers.length == 1) {
                        drawMenuItem(true, g, playerNames[chosenPlayers[playerIndex]], (byte) 4, 1, 12, 3, -2, 100, 21, 0, 34, 0, (byte) -1, (byte) -1, null, null, -1);
                        drawMenuItem(true, g, getText(1, 12, -1, -1) + " " + lastTimerDraw, (byte) 7, 1, 12, 4, -2, 100, 21, 0, 55, 0, (byte) -1, (byte) -1, null, null, -1);
                        // The rating divides the sum by 45 and names its band: below 30, 30 to 49,
                        // 50 to 69, 70 to 89, or 90 and up, shown as labels 14 to 18.
                        drawMenuItem(true, g, getText(1, 13, -1, -1) + " " + getRangeLabel(lastTimerDraw / 45, (byte) 30, (byte) 20), (byte) 7, 1, 12, 4, -2, 100, 21, 0, 76, 0, (byte) -1, (byte) -1, null, null, -1);
                    } else {
                        // Two slots compare the sums of the two entries' latest rows.
                        byte pairLevelIndex = chosenPlayers[0];
                        byte pairLevelIndex2 = chosenPlayers[1];
                        short pointsIndex1 = roundsPlayed[pairLevelIndex];
                        // The last round is capped the same way as at step 2.
                        if (roundsPlayed[pairLevelIndex] >= 5) {
                            pointsIndex1 = 4;
                        }
                        short pointsIndex2 = roundsPlayed[pairLevelIndex2];
                        if (roundsPlayed[pairLevelIndex2] >= 5) {
                            pointsIndex2 = 4;
                        }
                        int sum1 = 0;
                        for (int i = 0; i < 9; i++) {
                            sum1 += scoreTable[pairLevelIndex][pointsIndex1][i];
                        }
                        int sum2 = 0;
                        for (int i = 0; i < 9; i++) {
                            sum2 += scoreTable[pairLevelIndex2][pointsIndex2][i];
                        }

                        drawMode = 0;
                        int recordHeaderHeight = drawWrappedText(true, g, getText(1, 25, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                        drawMode = -1;

                        int buttonY = 66;
                        buttonY = (buttonY = 66) < recordHeaderHeight ? recordHeaderHeight + getLineHeight(mapFontCode((byte) 7)) : buttonY;

                        // A higher or equal sum gets a green box, and the other takes the table
                        // colour; a tie colours both green.
                        int result1 = sum1 >= sum2 ? 0xFF00 : -2;
                        drawMenuItem(true, g, playerNames[pairLevelIndex], (byte) 4, -1, 12, 0, result1, 100, 21, 0, buttonY, 5, (byte) -1, (byte) -1, null, null, -1);

                        byte valueFontHeight = getLineHeight(mapFontCode((byte) 7));
                        int valueWidth = textWidth("" + sum1, mapFontCode((byte) 7));
                        // Each sum is right-aligned so that it ends 4 pixels before x 116.
                        drawStyledText(g, "" + sum1, 116 - valueWidth - 4, buttonY + (21 - valueFontHeight) / 2, (byte) 7, -1, null, null, -1);

                        buttonY += 23;

                        int result2 = sum2 >= sum1 ? 0xFF00 : -2;
                        drawMenuItem(true, g, playerNames[pairLevelIndex2], (byte) 4, -1, 12, 0, result2, 100, 21, 0, buttonY, 5, (byte) -1, (byte) -1, null, null, -1);

                        byte valueFontHeight2 = getLineHeight(mapFontCode((byte) 7));
                        int valueWidth2 = textWidth("" + sum2, mapFontCode((byte) 7));
                        drawStyledText(g, "" + sum2, 116 - valueWidth2 - 4, buttonY + (21 - valueFontHeight2) / 2, (byte) 7, -1, null, null, -1);
                    }
                }
                break;
            case 28:
                switch (step) {
                    case 1:
                        needsRedraw = true;
                        redrawMenuButton = true;
                        // Track 11 plays on entry, the same track as the code on screen 6.
                        playMusic(11);
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case FIRE:
                            case KEY_NUM5:
                                playMusic(2);
                                pushScreen((byte) 0);
                                return;
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                needsRedraw = true;
                                redrawMenuButton = true;
                                break;
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                needsRedraw = true;
                                redrawMenuButton = true;
                                break;
                        }
                        break;
                }

                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, 1, 11, 0, -2, 132, 24, 0, 0, 0, (byte) -1, (byte) -1, null, null, -1);

                    int headerHeight = drawWrappedText(true, g, getText(2, currentScreen, 1, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);

                    int buttonY = 77;
                    buttonY = (buttonY = 77) < headerHeight ? headerHeight + getLineHeight(mapFontCode((byte) 7)) : buttonY;

                    drawMenuItem(true, g, getText(2, currentScreen, 2 + difficulty, -1), (byte) 4, 0, 12, 3, -2, 100, 21, 0, buttonY, 10, (byte) -1, (byte) -1, null, null, -1);
                }
                break;
            case 29:
                // These screens need testScreen, which is created at startup step 7.
                testScreen.runScreen(g);
                break;
            case 30:
                testScreen.runInputScreen(g);
                break;
            case 31:
                testScreen.runChaseScreen(g);
                break;
            case 32:
                testScreen.runPickScreen(g);
                break;
            case 33:
                testScreen.runSelectScreen(g);
                break;
            case 34:
                testScreen.runReadScreen(g);
                break;
            case 35:
                testScreen.runCardScreen(g);
                break;
            case 36:
                testScreen.runTypeScreen(g);
                break;
            case 37:
                testScreen.runDigitScreen(g);
                break;
        }

        // Bottom bar behind the soft key labels
        if (redrawMenuButton || redrawOkButton || redrawRightButton) {
            int barHeight;
            if (!redrawRightButton) {
                // The bar height comes from image 19 while redrawRightButton is set and image 17
                // otherwise, or from fontHeight when the image is missing. A 20-pixel image puts barY at 156.
                barHeight = images[17] != null ? images[17].getHeight() : fontHeight;
            } else {
                barHeight = images[19] != null ? images[19].getHeight() : fontHeight;
            }

            // The bar is white with a red top line, drawn over the bottom barHeight pixels of the
            // box before the buttons.
            int barY = 176 - barHeight;
            g.setClip(offsetX, offsetY + barY, 132, barHeight);
            if (images[2] == null) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.fillRect(offsetX, offsetY + barY, 132, barHeight);
            g.setColor(0xFF0000);
            g.drawLine(offsetX, offsetY + barY, offsetX + 132, offsetY + barY);
        }

        if (redrawMenuButton) {
            redrawMenuButton = false;
            drawMenuButton(g);
        }

        if (redrawOkButton) {
            redrawOkButton = false;
            drawOkButton(g);
        }

        if (redrawBackButton) {
            redrawBackButton = false;
            drawBackButton(g);
        }

        // redrawRightButton is set by screen 8 row 0 and cleared here after one hint button draw.
        if (redrawRightButton) {
            redrawRightButton = false;
            drawRightButton(g);
        }
    }

    // Releases the data and images of the current game.
    public static final void resetGameState() {
        try {
            prevState = -1;
            questionIndex = -1;
            currentChar = -1;
            if (questions != null) {
                questions = null;
            }
            text = null;
            if (words != null) {
                words = null;
            }
            if (wordLists != null) {
                wordLists = (String[][]) null;
            }
            if (options != null) {
                options = null;
            }
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    try {
                        // Each object is released before it is dropped, and a failure on one does
                        // not stop the others.
                        objects[i].release();
                        objects[i] = null;
                    } catch (Exception ex) {
                    }
                }
                objects = null;
            }
            redrawPlay = true;
            redrawText = true;
            playArea = null;
            textArea = null;
            redrawHud = true;
            lastTimerDraw = 0;
            if (tipsShort != null) {
                tipsShort = null;
            }
            if (tipsLong != null) {
                tipsLong = null;
            }
            tipMode = -1;
            if (results != null) {
                results = null;
            }
            if (cursor != null) {
                cursor = null;
            }
            if (cursorSize != null) {
                cursorSize = null;
            }
            // imdOffsets is dropped too, so loadFrameOffsets must run again before the next
            // loadFrame.
            if (imdOffsets != null) {
                imdOffsets = null;
            }
            if (entryOffsets != null) {
                entryOffsets = null;
            }
            // Game images 20 to 25 and 29 to 39 are freed, while the menu images and the font
            // strips stay loaded.
            releaseImage(32);
            releaseImage(33);
            releaseImage(34);
            releaseImage(35);
            releaseImage(36);
            releaseImage(37);
            releaseImage(38);
            releaseImage(39);
            releaseImage(29);
            releaseImage(20);
            releaseImage(30);
            releaseImage(31);
            releaseImage(21);
            releaseImage(22);
            releaseImage(23);
            releaseImage(24);
            releaseImage(25);
            if (buttonCenters != null) {
                for (int i = 0; i < buttonCenters.length; i++) {
                    try {
                        buttonCenters[i] = null;
                    } catch (Exception ex) {
                    }
                }
                buttonCenters = null;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Names the band value falls in: below limit1 gives label 14, the next three bands of width
     * interval give labels 15, 16 and 17, and anything beyond them gives label 18. With 30 and 20,
     * the value 55 gives label 16. Negative values give "". The bounds are cast to byte, so limit1
     * + 3 * interval must stay within 127.
     */
    static final String getRangeLabel(int value, byte limit1, byte interval) {
        if (value >= 0 && value < limit1) {
            return getText(1, 14, -1, -1);
        }
        if (value >= limit1 && value < limit1 + interval) {
            return getText(1, 15, -1, -1);
        }
        int upperBound1 = (int) (byte) (limit1 + interval);
        if (value >= upperBound1 && value < upperBound1 + interval) {
            return getText(1, 16, -1, -1);
        }
        int upperBound2 = (int) (byte) (upperBound1 + interval);
        if (value >= upperBound2 && value < upperBound2 + interval) {
            return getText(1, 17, -1, -1);
        }
        if (value >= (byte) (upperBound2 + interval)) {
            return getText(1, 18, -1, -1);
        }
        return "";
    }
}
