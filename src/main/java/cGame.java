import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class cGame extends Canvas implements Runnable, PlayerListener {
    static Englishtrainer midlet;
    static cGame instance;
    static byte currentScreen = -1;
    static byte[] data;
    
    static Random random = null;
    static RecordStore recordStore = null;
    static boolean ready;
    static int pausedValue;
    
    static int[] indices;
    static int index;

    static Image[] images;
    static byte frame = 0;
    static boolean enabled = true;

    static Player player;
    static byte currentMusic = -1;

    static boolean needsRedraw = true;
    static boolean dirtyMenu = false;
    static boolean dirtyHud = false;
    static boolean paused = false;
    static boolean needsRedraw2 = false;

    static byte level = 0;
    static byte selectedRow = 0;
    static byte mode = 0;

    static short screenWidth = -1;
    static short screenHeight = -1;
    static short offsetX;
    static short offsetY;
    static short frameTime;
    static short charTimer;
    static short resourceCount;
    static short[] resourceOffsets;
    static String[] labels;
    static Font font;
    static byte fontHeight = -1;
    static byte difficulty = -1;
    static byte levelIndex = -1;
    static byte listIndex = -1;
    static byte[] levelIds;
    static byte recordCount = 0;
    static byte[] counts;
    static String[] names;
    static short[] points;
    static long[] times;
    static byte[] stars;
    static boolean[] learned;
    static short[][][] cellValues;
    static byte category = 0;
    static cTest testScreen = null;
    static boolean checked;

    static int drawMode = -1;
    static boolean hasMore = false;

    static int[] imageOffsets;
    static byte imageCount;
    static int[] imdOffsets;
    static byte imdCount;

    static boolean cheatActivated = false;
    static Vector keySequence = null;
    static short hintIndex = -1;
    static short answerIndex = -1;
    static short choiceA = -1;
    static short choiceB = -1;
    static short choiceC = -1;
    static short choiceD = -1;
    static short backY = -1;
    static short backX = -1;
    static byte attempts = 0;
    static short progressValue = 0;
    static short progressStep = -1;
    static short lastQuestion = -1;
    static Vector history = null;
    static byte screenType = 0;
    static byte nextScreen = -1;

    static byte menuIndex = 0;
    static byte highlight = -1;
    static byte currentChar = -1;
    static short[] tempShorts;
    static String currentWord;
    static String[] answers;
    static String[][] tempTable;
    static byte[] letterCounts;
    static cObject[] objects;

  
    static short timer = 0;

    static boolean musicEnabled = true;
    static boolean effectsOn = true;

    static Point2D anchorPoint = null;
    static Point2D focusPoint = null;
    static boolean dragging = true;
    static short dragOffset = 0;

    static int baseScore = 0;
    static int pendingIndex = 0;
    static String[] hintTexts;
    static String[] feedbackTexts;
    static byte lastStyle;

    static byte[] soundData;

    static Point2D cursorPos;
    static Point2D anchorPos;
    static Point2D[] buttonCenters;
    static byte buttonIndex;
    static short[] lengths;

    public cGame(Englishtrainer midlet) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Seeds the generator from the current time so each run gets a different sequence.
            random = new Random(calendar.getTime().hashCode());
            cGame.midlet = midlet;
            currentScreen = 0;
            data = new byte[10];
            for (int i = 0; i < 10; ++i) {
                data[i] = -1;
            }
            instance = this;
        } catch (Exception e) {
        }
    }

    final void initScreenSize() {
        // Runs only once: after it, both sizes are at least 132 by 176.
        if (screenWidth == -1 && screenHeight == -1) {
            indices = new int[4];
            index = -1;
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            if (screenWidth < 132 || screenHeight < 176) {
                screenWidth = 132;
                screenHeight = 176;
            }
            // Centres the 132 by 176 play area. Example: a 176 by 208 screen gives offsets 22 and
            // 16.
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

    public final void run() {
        long l = 0L;
        long l2 = 90L;
        initScreenSize();
        // The loop ends when currentScreen is set to -1, and the MIDlet is then destroyed.
        while (currentScreen != -1) {
            l = System.currentTimeMillis();
            if (enabled) {
                repaint();
            }
            // frame alternates between 0 and 1 on each tick.
            frame++;
            if (frame > 1) {
                frame = 0;
            }
            long now;
            l2 = (now = System.currentTimeMillis()) - l;
            // A tick shorter than 90 ms sleeps for the remainder, so frameTime comes to 90.
            // Example: a 30 ms repaint sleeps 60 ms.
            if (l2 < 90L) {
                l2 = 90L - l2;
            }
            try {
                Thread.sleep(l2);
            } catch (Exception e) {
            }
            frameTime = (short) (l2 + now - l);
        }
        try {
            midlet.destroyApp(false);
        } catch (Exception e) {
        }

    }

    static final int randomBelow(int max) {
        // Shifting left then unsigned-right clears the sign bit, so the result is in 0..max-1 even
        // when nextInt() is negative; max must be above zero or the modulo throws. Example:
        // nextInt() = -1 gives 2147483647, and with max 10 that is 7.
        return ((random.nextInt() << 1) >>> 1) % max;
    }

  
    static final void initRecords() {
        try {
            openRecordStore();
            // Defaults are set only when the arrays are still null; values read from the store
            // then overwrite them. A points or times value of -1 marks an entry with no score yet.
            // There is room for four entries.
            if (counts == null) {
                counts = new byte[9];
                for (int i = 0; i < 9; ++i) {
                    counts[i] = 0;
                }
            }
            if (names == null) {
                names = new String[4];
            }
            if (points == null) {
                points = new short[4];
                for (int i = 0; i < 4; ++i) {
                    points[i] = -1;
                }
            }
            if (times == null) {
                times = new long[4];
                for (int i = 0; i < 4; ++i) {
                    times[i] = -1L;
                }
            }
            if (stars == null) {
                stars = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    stars[i] = 0;
                }
            }
            if (learned == null) {
                learned = new boolean[4];
                for (int i = 0; i < 4; ++i) {
                    learned[i] = false;
                }
            }
            if (cellValues == null) {
                cellValues = new short[4][5][9];
            }
            try {
                readRecords();
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }
        // The store is closed even when opening or reading failed.
        closeRecordStore();
    }

    /**
     * Reads only records 1 and 2 (counts and recordCount); the per-entry arrays are left as they
     * are.
     */
    static final void loadScores() {
        byte[] b = new byte[10000];
        String s;
        try {
            openRecordStore();
            if (counts == null) {
                counts = new byte[9];
                for (int i = 0; i < 9; ++i) {
                    counts[i] = 0;
                }
            }
            int i = recordStore.getRecord(1, b, 0);
            s = new String(b, 0, i);
            try {
                for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                    counts[i++] = (byte) Integer.parseInt(s.substring(0, s.indexOf(";")));
                }
            } catch (Exception e) {
            }
            i = recordStore.getRecord(2, b, 0);
            recordCount = (byte) Integer.parseInt(s = new String(b, 0, i));
        } catch (Exception e) {
        }
        closeRecordStore();
    }

    static final void openRecordStore() throws Exception {
        try {
            // Creates the store if it does not exist; on failure recordStore keeps its previous
            // value.
            recordStore = RecordStore.openRecordStore("EnglishtrainerCp", true);
        } catch (Exception recordstoreexception) {
        }
    }

    static final void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    static final void deleteRecordStore() throws Exception {
        try {
            // The delete is attempted only when this MIDlet has at least one store.
            if (RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("EnglishtrainerCp");
            }
        } catch (Exception recordstoreexception) {
        }
    }

    // Each step appends the next records of the store; steps 0 to 4 rewrite it completely.
    static final void saveRecord(int k, int l, int i1) throws Exception {
        // Record IDs are fixed by order: after step 0 recreates the store, step 1 adds record 1,
        // step 2 adds records 2 to 4 and step 3 adds records 5 to 7. readRecords reads them back
        // by these IDs, so the steps must run 0 to 4 in sequence.
        byte[] b;
        short word0 = -1;
        // With difficulty 2 nothing is ever written, including the delete in step 0.
        if (difficulty == 2) {
            return;
        }
        if(cellValues == null){
          return;  
        }
        switch (k) {
            case 0:
                deleteRecordStore();
                openRecordStore();
                return;
            case 1:
                String s = "";
                for (int i = 0; i < 9; i++) {
                    s = s + counts[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                return;
            case 2:
                s = "" + recordCount;
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                s = "";
                for (int i = 0; i < recordCount; i++) {
                    s = s + names[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                if (l != -1 && i1 >= 0) {
                    // Stores category * 9 + column + 1, where the column is levelIndex - 29 (0..8
                    // for levelIndex 29..37). Example: category 1 and levelIndex 31 give 9 + 2 + 1
                    // = 12.
                    stars[l] = (byte) (category * 9 + (levelIndex - 29) + 1);
                    if (levelIds.length == 1) {
                        // A levelIndex of 37 or more clears the value to 0; with several level ids
                        // this applies only from listIndex 1 on.
                        if (levelIndex + 1 > 37) {
                            stars[l] = 0;
                        }
                    } else if (listIndex + 1 > 1 && levelIndex + 1 > 37) {
                        stars[l] = 0;
                    }
                }
                s = "";
                for (int i = 0; i < recordCount; i++) {
                    s = s + stars[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                return;
            case 3:
                if (l != -1) {
                    // Selects the cellValues row from the entry's points: -1 counts as 0 and
                    // anything of 5 or more as 4, so the row stays in 0..4.
                    word0 = points[l];
                    if (word0 == -1) {
                        word0 = 0;
                    }
                    if( word0 >= 5){
                        word0 = 4; 
                    }
                }
                s = "";
                for (int i = 0; i < recordCount; i++) {
                    s = s + points[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                if (l != -1) {
                    // The time is stamped only on the first save for the entry; later saves keep
                    // it.
                    if (times[l] == -1L) {
                        times[l] = System.currentTimeMillis();
                    }
                }
                s = "";
                for (int i = 0; i < recordCount; i++) {
                    s = s + times[i] + ";";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                if (i1 >= 0 && word0 != -1 && l != -1) {
                    // Adds i1 to the cell for this entry, points row and level column; it is
                    // skipped when i1 is negative or no entry is given.
                    cellValues[l][word0][levelIndex - 29] += i1;
                }
                // Encodes all cells of each entry as ';' after every value, ':' after each of the
                // 5 rows and '-' after each entry; readRecords parses exactly this nesting.
                s = "";
                for (int i = 0; i < recordCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k1 = 0; k1 < 9; k1++) {
                            s = s + cellValues[i][j][k1] + ";";
                        }
                        s = s + ":";

                    }
                    s = s + "-";
                }
                b = s.getBytes();
                recordStore.addRecord(b, 0, b.length);
                return;
            case 4:
                closeRecordStore();
                return;
        }

    }

    static final void onWordLearned(byte b) {
        markWordLearned(b);
    }

    static final void markWordLearned(byte b) {
        // Each call adds one point and restamps the time, unlike saveRecord, which stamps only
        // once.
        learned[b] = true;
        points[b]++;
        times[b] = System.currentTimeMillis();
        // From 5 points on, every row moves up one (row 0 takes row 1, and so on) and row 4 is
        // zeroed, so the oldest row is dropped.
        if (points[b] >= 5) {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 9; j++) {
                    if (i + 1 < 5) {
                        cellValues[b][i][j] = cellValues[b][i + 1][j];
                    } else {
                        cellValues[b][i][j] = 0;
                    }
                }
            }
        }
        // Rewrites the whole store with no entry given, so saveRecord changes no array values and
        // only writes the current ones out; any failure is swallowed.
        try {
            saveRecord(0, -1, -1);
            saveRecord(1, -1, -1);
            saveRecord(2, -1, -1);
            saveRecord(3, -1, -1);
            saveRecord(4, -1, -1);
        } catch (Exception e) {
        }
    }

    /**
     * Records 1 to 7 hold counts, recordCount, names, stars, points, times and cellValues, in this
     * order. Each list stops at its first malformed item and keeps what was parsed before it,
     * while a bad recordCount throws out of the method. A record longer than 10000 bytes makes
     * getRecord throw.
     */
    static final void readRecords() throws Exception {
        byte[] b = new byte[10000];
        int i = recordStore.getRecord(1, b, 0);
        String s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                counts[i++] = (byte) Integer.parseInt(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(2, b, 0);
        recordCount = (byte) Integer.parseInt(s = new String(b, 0, i));
        i = recordStore.getRecord(3, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                names[i++] = new String(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(4, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                stars[i++] = (byte) Integer.parseInt(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(5, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                points[i++] = (short) Integer.parseInt(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        i = recordStore.getRecord(6, b, 0);
        s = new String(b, 0, i);
        try {
            for (i = 0; !s.equals(""); s = s.substring(s.indexOf(";") + 1, s.length())) {
                times[i++] = Long.parseLong(s.substring(0, s.indexOf(";")));
            }
        } catch (Exception e) {
        }
        if (cellValues != null) {
            int j = recordStore.getRecord(7, b, 0);
            s = new String(b, 0, j);
            try {
                // Outer loop per entry ('-'), middle loop per row (':'), inner loop per cell
                // (';'), matching the layout written by saveRecord step 3.
                for (i = j = 0; !s.equals(""); s = s.substring(s.indexOf("-") + 1, s.length())) {
                    j = 0;
                    for (String s1 = s.substring(0, s.indexOf("-")); !s1.equals(""); s1 = s1.substring(s1.indexOf(":") + 1, s1.length())) {
                        int l = 0;
                        for (String s2 = s1.substring(0, s1.indexOf(":")); !s2.equals(""); s2 = s2.substring(s2.indexOf(";") + 1, s2.length())) {
                            String s3 = s2.substring(0, s2.indexOf(";"));
                            cellValues[i][j][l++] = (short) Integer.parseInt(s3);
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
     * Returns slot 0 and lowers the count without shifting the queue; -10000 means the queue is
     * empty.
     */
    public static final int pollKey() {
        if (index < 0) {
            return -10000;
        }
        int k = indices[0];
        index--;
        return k;
    }

    public static final void clearKeys() {
        for (int i = 0; i < 4; i++) {
            indices[i] = -10000;
        }
        pausedValue = -10000;
        index = -1;

    }

    // Maps a game action to a numeric key code; -10000 means no key.
    public static final int mapGameAction(int i) {
        switch (i) {
            default:
                break;
            case 6: // '\006'
                // MIDP actions UP, LEFT, RIGHT, DOWN and FIRE become keypad codes '2', '4', '6',
                // '8' and '5'. On screen 26, and on screens 30 or 37 while screenType is 5, every
                // action yields -10000.
                if ((currentScreen == 30 || currentScreen == 37) && screenType == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return 56; // '8'

            case 2: // '\002'
                if ((currentScreen == 30 || currentScreen == 37) && screenType == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return 52; // '4'

            case 5: // '\005'
                if ((currentScreen == 30 || currentScreen == 37) && screenType == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return 54; // '6'

            case 1: // '\001'
                if ((currentScreen == 30 || currentScreen == 37) && screenType == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return 50; // '2'

            case 8: // '\b'
                if ((currentScreen == 30 || currentScreen == 37) && screenType == 5) {
                    break;
                }
                if (currentScreen == 26) {
                    return -10000;
                }
                return 53; // '5'

        }
        return -10000;
    }

    public final void keyPressed(int k) {
        int pressed = k;
        try {
            // Codes of 35 and above (for example '#' and digits '0' to '9') and -8 pass through
            // unchanged; other codes become soft keys -6 or -7 or keypad digits.
            if (k != -8 && k < 35) {
                switch (k) {
                    case -22:
                    case 22:
                        int l = getGameAction(pressed);
                        // A device code with no game action is treated as the matching soft key.
                        if (l == 0) {
                            k = -7;
                            break;
                        }
                        k = mapGameAction(l);
                        break;

                    case -21:
                    case 21:
                        l = getGameAction(pressed);
                        if (l == 0) {
                            k = -6;
                            break;
                        }
                        k = mapGameAction(l);
                        break;

                    case -7:
                    case -6:
                        break;

                    case -4:
                        l = getGameAction(pressed);
                        // A code that reports FIRE is treated as a soft key instead of '5'.
                        if (l == 8) {
                            k = -7;
                            break;
                        }
                        k = mapGameAction(l);
                        break;

                    case -1:
                        l = getGameAction(pressed);
                        if (l == 8) {
                            k = -6;
                            break;
                        }
                        k = mapGameAction(l);
                        break;

                    default:
                        k = mapGameAction(getGameAction(pressed));
                }
            }
            // pausedValue holds the key currently held down and is reset to -10000 on release.
            pausedValue = k;
            
            // The queue holds at most four codes; presses beyond that are dropped.
            if (index < 3) {
                index++;
                indices[index] = k;
            }
        } catch (Exception exception) {
        }
    }

    public final void keyReleased(int i1) {
        pausedValue = -10000;
    }

    // Offsets in the index are relative to the end of the header.
    static final void loadResourceIndex() throws Exception {
        InputStream inputstream = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin");
        resourceCount = (short) readInt(inputstream);
        resourceOffsets = new short[resourceCount];
        for (char c = '\0'; c < resourceCount; c++) {
            // The header is a 4-byte count followed by 4 bytes per offset. Example: 3 entries give
            // a 16-byte header, so a stored offset of 0 becomes 16. The result is kept as a short,
            // so offsets must stay below 32768.
            resourceOffsets[c] = (short) (readInt(inputstream) + 4 * resourceCount + 4);
        }

        inputstream.close();
    }

    static final String readResourceString(int i) throws Exception {
        InputStream inputstream = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin");
        // The stream is reopened and skipped from the start on each call. Entry i ends where entry
        // i + 1 begins, so i must be below resourceCount - 1.
        inputstream.skip(resourceOffsets[i]);
        byte[] b = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
        inputstream.read(b);
        inputstream.close();
        return new String(b, "UTF-8");
    }

    static final void splitLabels(String s) {
        Vector vector = new Vector();
        try {
            // Each label must end with '#'. Example: "a#b#" gives {"a", "b"}; trailing text
            // without '#' is dropped.
            for (; !s.equals(""); s = s.substring(s.indexOf("#") + "#".length(), s.length())) {
                vector.addElement(new String(s.substring(0, s.indexOf("#"))));
            }

        } catch (Exception exception) {
        }
        short word0;
        try {
            labels = null;
            System.gc();
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        // With no labels, labels stays null, so getText type 2 returns "" and labelCount cannot be
        // used until labels are loaded.
        if ((word0 = (short) vector.size()) > 0) {
            labels = new String[word0];
            for (int i1 = 0; i1 < word0; i1++) {
                labels[i1] = new String((String) vector.elementAt(i1));
            }

        }
    }

    static final String getText(int i, int j, int k, int l) {
        String s = "";
        try {
            // Type 0 reads menu texts and type 1 game texts, both by j; type 2 reads the loaded
            // labels by k. Any other type, or any failure, gives "".
            switch (i) {
                case 0:
                    s = new String(Texts.menuLabels[j], "UTF-8");
                    break;
                case 1:
                    s = new String(Texts.gameLabels[j], "UTF-8");
                    break;
                case 2:
                    if (labels != null) {
                        s = labels[k];
                    }
                    break;
            }
        } catch (Exception exception) {
        }
        return s;
    }

    static final byte labelCount() {
        return (byte) labels.length;
    }

    // Reads a big-endian 32-bit integer.
    static final int readInt(InputStream inputstream) throws IOException {
        int i;
        // Big-endian: bytes 00 00 01 02 give 258.
        int j = i = inputstream.read() << 24;
        int k = j |= inputstream.read() << 16;
        int l = k |= inputstream.read() << 8;
        l |= inputstream.read();
        return l;
    }

    static final int getGlyphIndex(char c, byte byte0) {
        return getGlyphIndex(c);
    }

    static final int getGlyphIndex(char c) {
        int glyph = 0;
        switch (c) {
            default:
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

    static final int charWidth(char c, byte byte0) {
        try {
            switch (byte0) {
                case 10:
                    // Styles 4 to 10 use their own width tables, and a space has a fixed width
                    // that does not come from the table. Other styles use the system font, and any
                    // exception gives width 0.
                    if (c == ' ') {
                        return 3;
                    }
                    return Define.widthTableE[getGlyphIndex(c, byte0)];

                case 9:
                    if (c == ' ') {
                        return 4;
                    }
                    return Define.widthTableF[getGlyphIndex(c, byte0)];

                case 8:
                    if (c == ' ') {
                        return 5;
                    }
                    return Define.widthTableG[getGlyphIndex(c, byte0)];

                case 6:
                    if (c == ' ') {
                        return 4;
                    }
                    return Define.widthTableB[getGlyphIndex(c, byte0)];

                case 5:
                    if (c == ' ') {
                        return 5;
                    }
                    return Define.widthTableC[getGlyphIndex(c, byte0)];

                case 7:
                    if (c == ' ') {
                        return 3;
                    }
                    return Define.widthTableA[getGlyphIndex(c, byte0)];

                case 4:
                    if (c == ' ') {
                        return 5;
                    }
                    return Define.widthTableD[getGlyphIndex(c, byte0)];
            }
            return font.charWidth(c);
        } catch (Exception exception) {
            return 0;
        }
    }

    // Sum of the widths of all glyphs before this character's glyph.
    static final int charOffset(char c, int i) {
        int offset = 0;
        // Gives the x position of the glyph in its strip. Example: glyph 2 starts at width[0] +
        // width[1]. Styles without a table give 0.
        int j = getGlyphIndex(c, (byte) i);
        switch (i) {
            case 10:
                for (int k = 0; k < j; k++) {
                    offset += Define.widthTableE[k];
                }

                break;

            case 9:
                for (int l = 0; l < j; l++) {
                    offset += Define.widthTableF[l];
                }

                break;

            case 8:
                for (int i1 = 0; i1 < j; i1++) {
                    offset += Define.widthTableG[i1];
                }

                break;

            case 6:
                for (int k = 0; k < j; k++) {
                    offset += Define.widthTableB[k];
                }

                break;

            case 5:
                for (int l = 0; l < j; l++) {
                    offset += Define.widthTableC[l];
                }

                break;

            case 7:
                for (int i1 = 0; i1 < j; i1++) {
                    offset += Define.widthTableA[i1];
                }

                break;

            case 4:
                for (int j1 = 0; j1 < j; j1++) {
                    offset += Define.widthTableD[j1];
                }
                break;
        }
        return offset;
    }

}
