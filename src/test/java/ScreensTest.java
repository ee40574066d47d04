import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;

/**
 * The screens around the exercises, driven by keys: end of an exam run (27, 28), ranking table
 * (18 → 19 → 20/21/22), progress charts (18 → 23 → 24), help (5), hidden pages (6), web link (7).
 */
public class ScreensTest extends GameTestBase {

    // ---------------------------------------------------------------- helpers

    private String label(int k) {
        return ((String[]) get("labels"))[k];
    }

    /**
     * Players and scores as a finished game would leave them, saved by the game's own code:
     * the fields saveRecord writes, then its five steps (as startRound runs them).
     * scores[player][round][exercise]; rounds[player] is the player's points (last round index).
     */
    private void seed(String[] names, int[] rounds, short[][][] scores, byte[] counts, byte[] resume) {
        call("initRecords");
        set("playerCount", names.length);
        String[] playerNames = (String[]) get("playerNames");
        short[] points = (short[]) get("roundsPlayed");
        byte[] states = (byte[]) get("resumeValues");
        short[][][] cells = (short[][][]) get("scoreTable");
        for (int p = 0; p < names.length; p++) {
            playerNames[p] = names[p];
            // -1 stands for a player with no rounds, as CAL in the progress charts.
            points[p] = (short) rounds[p];
            states[p] = resume[p];
            // Cells are copied so the arrays of the test are never shared with the game; rounds
            // not given stay as initRecords left them.
            for (int r = 0; r < scores[p].length; r++) cells[p][r] = scores[p][r].clone();
        }
        // Exactly nine best levels are copied, one for each exercise.
        System.arraycopy(counts, 0, (byte[]) get("bestLevels"), 0, 9);
        // These are the five saving steps in the order startRound runs them; -1, -1 passes no
        // player or round.
        for (int step = 0; step <= 4; step++) call("saveRecord", step, -1, -1);
    }

    /** A row of nine exercise scores. */
    private static short[] row(int... v) {
        short[] r = new short[9];
        // Exercises not given stay 0; more than nine values throw.
        for (int i = 0; i < v.length; i++) r[i] = (short) v[i];
        return r;
    }

    /** history as "player/round/column/group/value" rows, from the fields buildRankedEntries fills. */
    private List<String> ranking() {
        Vector<?> history = (Vector<?>) get("rankingRows");
        String[] names = (String[]) get("playerNames");
        String[] out = new String[history.size()];
        for (int i = 0; i < out.length; i++) {
            Vector<?> e = (Vector<?>) history.elementAt(i);
            // An entry holds player, column, group, value and round, and is printed with the round
            // moved after the player.
            out[i] = names[(Integer) e.elementAt(0)] + "/" + e.elementAt(4) + "/" + e.elementAt(1) + "/"
                    + e.elementAt(2) + "/" + e.elementAt(3);
        }
        return Arrays.asList(out);
    }

    /** The game area as pixels, for telling two drawings apart. */
    private int[] pixels() {
        BufferedImage img = screen();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Presses the key and checks that the redraw it asked for ran to its end (drawMode back to -1). */
    private int[] drawnAfter(int k) {
        key(k);
        // The flag drops when the redraw is asked for; an empty task on the event thread makes
        // sure the paint has run before drawMode is read.
        waitUntil(() -> !(Boolean) get("needsRedraw"), 5000);
        onEventThread(() -> null);
        assertEquals("the screen's drawing ran to its end", -1, getInt("drawMode"));
        return pixels();
    }

    /**
     * Checks that each round's red dot on a line chart reads, on the chart's own axis, the round's
     * sum of the cells [from, from + count): nine blue lines step by step, the x axis one step below.
     */
    private void pointsReadOnAxis(int[] px, short[][] rounds, int from, int count, int step) {
        int w = screen().getWidth();
        List<Integer> lines = new ArrayList<>();
        for (int y = 0, blue = 0; y < px.length / w; y++, blue = 0) {
            for (int x = 0; x < w; x++) blue += (px[y * w + x] & 0xFFFFFF) == 0x0000FF ? 1 : 0;
            // A row counts as a grid line only if at least 60 of its pixels are pure blue, so the
            // blue line of the chart itself is not taken for one.
            if (blue >= 60) lines.add(y);
        }
        assertEquals(9, lines.size());
        // Nine lines give eight steps; the x axis lies one step below the ninth line, so a value
        // of step sits one step above it.
        double rowStep = (lines.get(8) - lines.get(0)) / 8.0, axis = lines.get(8) + rowStep;
        int x = 0;
        for (short[] round : rounds) {
            int sum = 0, top = Integer.MAX_VALUE;
            for (int c = from; c < from + count; c++) sum += round[c];
            // x carries over between rounds, so each round takes the next red run to the right; a
            // run ends at the first column without red after one with red.
            for (boolean red = false, inDot = false; x < w && (!inDot || red); x++) {
                red = false;
                // The scan starts 10 pixels above the top line so a dot at the top of the axis is
                // still caught, and stops at the x axis.
                for (int y = lines.get(0) - 10; y < axis; y++) {
                    if ((px[y * w + x] & 0xFFFFFF) == 0xFF0000) {
                        red = true;
                        top = Math.min(top, y);
                    }
                }
                inDot |= red;
            }
            // The dot's top is taken as 3 pixels above its centre, with 2 pixels of leeway. For
            // example a first round summing to 1600 on a step of 500 sits 3.2 steps above the
            // axis.
            assertEquals("the dot of a round of " + sum, axis - sum * rowStep / step, top + 3, 2);
        }
    }

    // ---------------------------------------------------------------- jobs

    /**
     * Job 15: the last exercise of an exam run ends on screen 27 (after the player's chart):
     * name, the run's points and mark; best levels summing to 36 unlock level 1 (screen 28); then
     * the main menu.
     */
    @Test
    public void examRunEndsWithResultAndUnlockedLevel() {
        mainMenu();
        // one round played, exercises 29..36 at 300 each, best level 4 everywhere (sum 36),
        // resume value 8: level 0, exercise 37
        byte[] fours = {4, 4, 4, 4, 4, 4, 4, 4, 4};
        seed(new String[] {"ANA"}, new int[] {0}, new short[][][] {{row(300, 300, 300, 300, 300, 300, 300, 300)}},
                fours, new byte[] {8});
        key(FIRE);
        at(9);
        key(FIRE); // exam
        at(10);
        key(FIRE); // one player
        at(11);
        key(FIRE, FIRE); // ANA, choose
        at(13);
        assertEquals("continue is preselected", 1, getInt("selectedRow"));
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == 37 && getInt("state") == 1 && getInt("step") >= 3, 20000);
        assertEquals(0, getInt("difficulty"));
        key(FIRE);
        waitUntil(() -> { // 500 points, then the clock runs out: five questions wrong, -50 each
            // The score is set only once, while the clock is still high. Time then runs out with
            // five questions left, so 500 - 5 * 50 = 250 becomes the ninth score.
            if (getInt("state") == 5 && getInt("timeLeft") > 1000) {
                set("score", 500);
                set("timeLeft", 1);
            }
            return getInt("state") == 9 && getInt("step") == 10;
        }, 20000);
        key(FIRE);
        // With one player the run's chart comes first, and screen 27 waits in the history for when
        // it is left.
        at(24); // one player: the chart of the run first
        assertEquals(27, ((byte[]) get("screenHistory"))[0]);
        key(SOFT_RIGHT);
        at(27);
        assertEquals("ANA", ((String[]) get("playerNames"))[((byte[]) get("chosenPlayers"))[getInt("playerIndex")]]);
        // 8 * 300 + 250 = 2650.
        assertEquals("points of the run: the last round's nine scores", 8 * 300 + 250, getInt("lastTimerDraw"));
        assertEquals("mark: 2650 / 45 = 58 is in the band 50..69", call("getText", 1, 16, -1, -1),
                call("getRangeLabel", getInt("lastTimerDraw") / 45, (byte) 30, (byte) 20));
        String[] rec = records();
        assertEquals("the run is over: no resume value", "0;", rec[3]);
        assertTrue(rec[6], rec[6].startsWith("300;300;300;300;300;300;300;300;250;:"));
        key(FIRE);
        at(28);
        String levels = (String) call("readResourceString", 14); // screen 14's rows: the level names
        assertEquals("the level unlocked: level 1", levels.split("#")[2], label(2 + getInt("difficulty")));
        key(FIRE);
        at(1);
        assertEquals(-1, getInt("playMode"));
    }

    /**
     * Job 16 and the ranking rule (buildRankedEntries): records → ranking → all scores, by group,
     * by exercise: the ten best non-zero cells, highest first, a tie going to the later round, then
     * to the earlier player, then to the earlier exercise; '8'/'2' scroll the rows and '6'/'4' the
     * columns, both clamped.
     */
    @Test
    public void rankingTables() {
        mainMenu();
        seed(new String[] {"ANA", "BOB"}, new int[] {1, 1},
                new short[][][] {{row(300, 500, 0, 0, 200, 0, 400, 150, 100), row(500, 0, 0, 250, 0, 0, 400)},
                    {row(0, 500, 350, 0, 450, 50, 0, 0, 350), row(0, 0, 0, 0, 100, 0, 0, 500)}},
                new byte[9], new byte[2]);
        key(DOWN, FIRE); // records
        at(18);
        key(FIRE); // ranking
        at(19);
        key(FIRE); // all scores
        at(22);
        // ANA's 500 of round 1 comes before the two 500s of round 0, because on a tie the later
        // round wins; among these, ANA comes before BOB.
        assertEquals(Arrays.asList("ANA/1/0/0/500", "BOB/1/7/2/500", "ANA/0/1/0/500", "BOB/0/1/0/500",
                "BOB/0/4/1/450", "ANA/1/6/2/400", "ANA/0/6/2/400", "BOB/0/2/0/350", "BOB/0/8/2/350",
                "ANA/0/0/0/300"), ranking());
        // For example, a font height of 14 gives 109 / 18 - 1 = 5 rows on a page.
        int perPage = 109 / (getInt("fontHeight") + 4) - 1;
        int[] page0 = pixels();
        key(DOWN);
        assertEquals(1, getInt("selectedSubRow"));
        assertFalse("the rows moved", Arrays.equals(page0, pixels()));
        for (int i = 0; i < 12; i++) key(DOWN);
        // Twelve presses are more than the rows there are, so the clamp is reached: the last page
        // starts at 10 - perPage.
        assertEquals("the last page stays full", 10 - perPage, getInt("selectedSubRow"));
        key(UP);
        assertEquals(9 - perPage, getInt("selectedSubRow"));
        for (int i = 0; i < 12; i++) key(UP);
        assertEquals(0, getInt("selectedSubRow"));
        key(RIGHT);
        assertEquals(1, getInt("selectedRow"));
        assertFalse("the columns moved", Arrays.equals(page0, pixels()));
        key(RIGHT, RIGHT, RIGHT, RIGHT);
        // Four columns with the first shown able to go up to 3 means at least one column is always
        // on screen.
        assertEquals("four columns: the first shown stops at 3", 3, getInt("selectedRow"));
        key(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, getInt("selectedRow"));
        // Going back to column 0 draws exactly the first page again.
        assertArrayEquals(page0, pixels());
        assertEquals(-1, getInt("drawMode"));
        key(SOFT_RIGHT);
        at(19);
        assertNull("leaving drops the table", get("rankingRows"));
        key(DOWN, FIRE); // by group
        at(20);
        key(DOWN, DOWN, FIRE); // group 2: exercises 35..37
        at(22);
        assertEquals(Arrays.asList("BOB/1/7/2/500", "ANA/1/6/2/400", "ANA/0/6/2/400", "BOB/0/8/2/350",
                "ANA/0/7/2/150", "ANA/0/8/2/100"), ranking());
        key(DOWN, DOWN, DOWN);
        assertEquals(6 - perPage, getInt("selectedSubRow"));
        key(SOFT_RIGHT);
        at(20);
        key(SOFT_RIGHT);
        at(19);
        key(DOWN, DOWN, FIRE); // by exercise
        at(21);
        key(DOWN, FIRE, DOWN, FIRE); // group 1, its second exercise: 33
        at(22);
        assertEquals(Arrays.asList("BOB/0/4/1/450", "ANA/0/4/1/200", "BOB/1/4/1/100"), ranking());
        key(DOWN, DOWN);
        assertEquals("fewer rows than a page: no scrolling", 0, getInt("selectedSubRow"));
        key(SOFT_LEFT);
        at(21);
    }

    /**
     * Job 17: records → progress → a player → line charts of all exercises and of each group over
     * the rounds played, and the pie chart of the groups; '6'/'4' change the chart and wrap. Each
     * chart is drawn to its end, also the pie of a player with no scores yet.
     */
    @Test
    public void progressCharts() {
        mainMenu();
        short[][] rounds = {row(500, 400, 300, 100, 100, 0, 200, 0, 0), row(300, 300, 300, 400, 500, 100, 0, 0, 100),
            row(500, 500, 500, 200, 200, 200, 500, 400, 300)};
        seed(new String[] {"ANA", "CAL"}, new int[] {2, -1}, new short[][][] {rounds, {}}, new byte[9], new byte[2]);
        key(DOWN, FIRE); // records
        at(18);
        key(DOWN, FIRE); // progress
        at(23);
        key(FIRE, FIRE); // ANA, choose
        at(24);
        assertEquals(0, ((byte[]) get("chosenPlayers"))[getInt("playerIndex")]);
        assertEquals(-1, getInt("drawMode"));
        int[][] charts = new int[5][];
        charts[0] = pixels();
        for (int c = 1; c <= 4; c++) {
            charts[c] = drawnAfter(RIGHT);
            assertEquals(c, getInt("selectedRow"));
        }
        for (int a = 0; a < 5; a++) {
            for (int b = a + 1; b < 5; b++) assertFalse("charts " + a + " and " + b, Arrays.equals(charts[a], charts[b]));
        }
        pointsReadOnAxis(charts[0], rounds, 0, 9, 500); // GERAL: 4500 down to 0
        for (int c = 1; c <= 3; c++) pointsReadOnAxis(charts[c], rounds, 3 * c - 3, 3, 200); // groups: 1800 down to 0
        assertArrayEquals("after the pie the first chart again", charts[0], drawnAfter(RIGHT));
        assertArrayEquals(charts[4], drawnAfter(LEFT));
        assertArrayEquals("'2' and '8' only redraw", charts[4], drawnAfter(DOWN));
        assertEquals(4, getInt("selectedRow"));
        key(SOFT_RIGHT);
        at(23);
        key(DOWN, DOWN, FIRE, FIRE); // CAL, the last row
        at(24);
        assertEquals(1, ((byte[]) get("chosenPlayers"))[getInt("playerIndex")]);
        drawnAfter(LEFT);
        assertEquals("the pie chart of a player without scores", 4, getInt("selectedRow"));
        key(SOFT_LEFT);
        at(23);
    }

    /** Job 18: information → help: each forward key turns a page, back stops at the first, past the last page it leaves. */
    @Test
    public void helpPages() {
        mainMenu();
        key(DOWN, DOWN, DOWN, FIRE); // information
        at(4);
        key(FIRE); // help
        at(5);
        // The title takes the first label, so a list of 8 labels gives 7 pages.
        int pages = ((String[]) get("labels")).length - 1; // one page per label after the title
        int[] first = pixels();
        key(DOWN);
        assertEquals(1, getInt("selectedRow"));
        assertFalse("the next page is shown", Arrays.equals(first, pixels()));
        key(UP, UP);
        assertEquals("back stops at the first page", 0, getInt("selectedRow"));
        assertArrayEquals(first, pixels());
        // The keys take turns, so every forward key is shown to turn a page; the first one pressed
        // is FIRE.
        int[] forward = {RIGHT, FIRE, SOFT_LEFT, '8', '6', '5'};
        // The loop stops on the last page, so the next DOWN leaves the help.
        for (int p = 1; p < pages; p++) {
            key(forward[p % forward.length]);
            assertEquals(5, getInt("currentScreen"));
            assertEquals(p, getInt("selectedRow"));
        }
        key(DOWN);
        at(4);
        key(FIRE);
        at(5);
        key(SOFT_RIGHT);
        at(4);
    }

    /** Job 19: information → hidden pages: a locked picture until 1 3 7 9 0 is typed, then pages. */
    @Test
    public void hiddenPagesUnlockWithCode() {
        mainMenu();
        key(DOWN, DOWN, DOWN, FIRE);
        at(4);
        key(DOWN, FIRE);
        at(6);
        int[] locked = pixels();
        key(FIRE);
        at(4); // locked: OK leaves
        key(DOWN, FIRE);
        at(6);
        // The first seven digits end with the code only after a false start, and 1 3 7 9 8 0 has a
        // stray key; neither may unlock.
        key(DOWN, '1', '3', '1', '3', '7', '9', '0', '1', '3', '7', '9', '8', '0');
        assertFalse("a broken code does not unlock", (Boolean) get("cheatActivated"));
        assertEquals(6, getInt("currentScreen"));
        key('1', '3', '7', '9', '0');
        assertTrue((Boolean) get("cheatActivated"));
        int[] page0 = pixels();
        assertFalse("the first page replaces the picture", Arrays.equals(locked, page0));
        // Four labels are not pages, so the pages are the rest.
        int pages = ((String[]) get("labels")).length - 4;
        key(DOWN);
        assertEquals(1, getInt("selectedRow"));
        assertFalse(Arrays.equals(page0, pixels()));
        key(UP, UP);
        assertEquals(0, getInt("selectedRow"));
        for (int p = 1; p < pages; p++) key(FIRE);
        assertEquals(pages - 1, getInt("selectedRow"));
        key(RIGHT);
        at(4);
        key(DOWN, FIRE);
        at(6);
        assertArrayEquals("unlocked stays unlocked", page0, pixels());
    }

    /**
     * Written by the browser stub and read by the test; failRequest decides whether the next
     * request throws.
     */
    private String requested;
    private boolean failRequest;

    /** Job 20: information → web link: asks the phone to open the address made of labels 3..5 ("URL" counts empty). */
    @Test
    public void webLink() throws Exception {
        // The context is swapped through reflection so every platformRequest of the game lands
        // here; the other methods pass on to the real phone.
        Common common = (Common) MIDletBridge.getMicroEmulator();
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext phone = (EmulatorContext) f.get(common);
        f.set(common, new EmulatorContext() { // the phone, with a browser that may fail
            public DisplayComponent getDisplayComponent() { return phone.getDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return phone.getDeviceInputMethod(); }
            public DeviceDisplay getDeviceDisplay() { return phone.getDeviceDisplay(); }
            public FontManager getDeviceFontManager() { return phone.getDeviceFontManager(); }
            public InputStream getResourceAsStream(String name) { return phone.getResourceAsStream(name); }
            public boolean platformRequest(String url) {
                requested = url;
                // The unchecked cast inside raise is erased, so the checked
                // ConnectionNotFoundException leaves platformRequest without being declared, which
                // is how a phone with no browser behaves.
                if (failRequest) ScreensTest.<RuntimeException>raise(new ConnectionNotFoundException(url));
                return false; // served while the game goes on
            }
        });
        try {
            mainMenu();
            key(DOWN, DOWN, DOWN, FIRE);
            at(4);
            key(DOWN, DOWN, FIRE);
            at(7);
            String url = label(3);
            // A label reading "URL" adds nothing to the address.
            for (int k = 4; k <= 5; k++) url += label(k).equals("URL") ? "" : label(k);
            assertEquals(url, requested);
            assertTrue("the page says the address was opened", (Boolean) get("linkOpened"));
            int[] opened = pixels();
            key(SOFT_RIGHT);
            at(4);
            failRequest = true;
            key(DOWN, DOWN, FIRE);
            at(7);
            assertFalse("no browser: the address is shown", (Boolean) get("linkOpened"));
            assertFalse(Arrays.equals(opened, pixels()));
            key(SOFT_LEFT);
            at(4);
        } finally {
            // The emulator is shared by every test, so the real context must come back even when
            // an assertion fails, or later tests would get this browser.
            f.set(common, phone);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }
}
