import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Start-up, menus, sound, players, levels, pause, exit, records (jobs 1-11, 14, 21, 22) by keys,
 * and their rules: record store, unlocking, key mapping, tm.bin labels, name entry limits.
 */
public class MenuJobsTest extends GameTestBase {

    // helpers

    /** Presses the keys, then waits for the screen. */
    private void to(int screen, int... keys) {
        key(keys);
        at(screen);
    }

    /** Puts players into the game's tables, as the store would; nothing saved. */
    private void seed(String... names) {
        // Filled in one event-thread task so a frame never sees half-set tables; needsRedraw makes
        // the list show them.
        onEventThread(() -> {
            set("playerCount", names.length);
            for (int i = 0; i < names.length; i++) {
                ((String[]) get("playerNames"))[i] = names[i];
                ((short[]) get("roundsPlayed"))[i] = -1;
                ((long[]) get("playerTimes"))[i] = -1;
            }
            set("needsRedraw", true);
            return null;
        });
    }

    private int row() {
        return getInt("selectedRow");
    }

    /** Waits for the exercise screen and its intro page. */
    private void intro(int screen) {
        waitUntil(() -> getInt("currentScreen") == screen, 5000);
        inState(1, 3);
    }

    private byte[] bytes(String name) {
        return (byte[]) get(name);
    }

    // jobs

    /** Job 1: loading, splashes shown and freed, labels/images/records loaded, sound question. */
    @Test
    public void startUpAsksSoundThenMainMenu() {
        at(0);
        assertEquals(39, getInt("resourceCount"));
        assertArrayEquals(new String[] {"ATIVAR O SOM?", "SIM", "NÃO"}, (String[]) get("labels"));
        Object[] images = (Object[]) get("images");
        assertNull("splash 0 shown, then freed", images[0]);
        assertNull("splash 1 shown, then freed", images[1]);
        assertNotNull(images[2]);
        assertNotNull(images[27]);
        assertNotNull("records read", get("bestLevels"));
        assertNotNull(get("testScreen"));
        assertEquals("row 'no' preselected", 1, row());
        to(1, FIRE);
        assertFalse((Boolean) get("soundOn"));
    }

    /** Job 2: rows play, records, sound, information, exit (row 4 skipped); back asks exit. */
    @Test
    public void mainMenuRowsOpenTheirScreens() {
        mainMenu();
        // From row 0, DOWN gives 1, 2, 3, 5 and then 0: row 4 is skipped and the last press wraps.
        int[] rows = {1, 2, 3, 5, 0};
        for (int r : rows) {
            key(DOWN);
            assertEquals(r, row());
        }
        key(UP);
        assertEquals("up from 0 wraps to exit", 5, row());
        key(DOWN);
        // Each entry holds the expected row, the DOWN presses from row 0, and the screen opened.
        // Back returns to the menu on row 0, so e.g. 4 presses pass 1, 2, 3 and skip 4 to reach
        // exit, row 5.
        int[][] opens = {{0, 0, 9}, {1, 1, 18}, {3, 3, 4}, {5, 4, 2}};
        for (int[] o : opens) {
            for (int i = 0; i < o[1]; i++) key(DOWN);
            assertEquals(o[0], row());
            key(FIRE);
            at(o[2]);
            to(1, SOFT_RIGHT);
        }
        // Back on the main menu opens the exit question, with the menu recorded in
        // screenHistory[0].
        to(2, SOFT_RIGHT);
        assertEquals(1, ((byte[]) get("screenHistory"))[0]);
    }

    /** Job 3: sound from the start-up question, the main-menu row and the pause-menu row. */
    @Test
    public void soundOnOffInThreePlaces() {
        at(0);
        // UP moves from the preselected "no" to "yes".
        to(1, UP, FIRE); // "yes"
        assertEquals("menu music s0", 0, getInt("currentMusic"));
        assertNotNull(get("player"));
        waitUntil(() -> getInt("playing") == 0, 10000); // the track ended
        key(DOWN);
        assertEquals("move sound s1", 1, getInt("currentMusic"));
        key(DOWN, FIRE); // sound row
        assertFalse((Boolean) get("soundOn"));
        assertEquals("OK sound s2, before the switch", 2, getInt("currentMusic"));
        waitUntil(() -> getInt("playing") == 0, 10000);
        key(UP, UP);
        assertEquals("no sound while off", 2, getInt("currentMusic"));
        assertEquals(0, getInt("playing"));
        // Best level 1 on exercise 29 opens it in training.
        bytes("bestLevels")[0] = 1;
        to(9, FIRE);
        to(12, DOWN, FIRE);
        to(14, FIRE, FIRE);
        key(FIRE);
        intro(29);
        key(FIRE);
        inState(5, 2);
        to(8, SOFT_LEFT);
        key(DOWN);
        // Training drops the records row, so DOWN from 0 lands on 2.
        assertEquals("training: records row skipped", 2, row());
        key(FIRE);
        assertTrue((Boolean) get("soundOn"));
        key(UP);
        assertEquals("sound back on", 1, getInt("currentMusic"));
    }

    /** Job 4: exam sets play mode 1 and opens 10; training sets 2 and opens 12. */
    @Test
    public void examOrTraining() {
        mainMenu();
        to(9, FIRE);
        to(10, FIRE);
        assertEquals(1, getInt("playMode"));
        to(9, SOFT_RIGHT);
        // Back from 10 to 9 resets the play mode to -1.
        assertEquals(-1, getInt("playMode"));
        key(UP); // wraps to training
        to(12, FIRE);
        assertEquals(2, getInt("playMode"));
    }

    /** Job 5: one or two player slots, then the player list. */
    @Test
    public void oneOrTwoPlayers() {
        players();
        assertArrayEquals(new byte[] {-1}, bytes("chosenPlayers"));
        to(10, SOFT_RIGHT);
        to(11, DOWN, FIRE);
        assertArrayEquals(new byte[] {-1, -1}, bytes("chosenPlayers"));
        assertEquals(0, getInt("playerIndex"));
    }

    /** Job 6: multi-tap name, 600 ms commit, upper case, back deletes, OK saves to the store. */
    @Test
    public void createPlayerByMultiTap() {
        players();
        to(26, FIRE);
        // Four taps on '2' cycle a, b, c and back to a.
        key('2', '2', '2', '2'); // a b c a
        assertEquals("pending, not yet taken", "", get("text"));
        assertEquals('a', getInt("currentChar"));
        long t0 = System.currentTimeMillis();
        waitUntil(() -> "A".equals(get("text")), 5000);
        // t0 is taken after the last tap, so less than the 600 ms passes from it; 400 leaves room.
        assertTrue("taken after about 600 ms", System.currentTimeMillis() - t0 >= 400);
        letter('n');
        letter('z');
        key(SOFT_RIGHT);
        assertEquals("back deletes a letter", "AN", get("text"));
        letter('a');
        to(11, SOFT_LEFT);
        assertEquals(1, getInt("playerCount"));
        assertEquals("ANA", ((String[]) get("playerNames"))[0]);
        // Records 1-4 hold player count, names, resume values and rounds played, each value ended
        // by ';'.
        assertArrayEquals(new String[] {"1", "ANA;", "0;", "-1;"}, Arrays.copyOfRange(records(), 1, 5));
    }

    /** Job 7: one player → 13; two players in turn (the second skips the first) → 14. */
    @Test
    public void choosePlayers() {
        players();
        seed("ANA", "BIA", "CAU");
        to(13, DOWN, FIRE, FIRE); // BIA, choose
        // With one player, BIA's index 1 fills the only slot.
        assertArrayEquals(new byte[] {1}, bytes("chosenPlayers"));
        to(11, SOFT_RIGHT);
        to(10, SOFT_RIGHT);
        to(11, DOWN, FIRE);
        to(11, FIRE, FIRE); // ANA
        assertEquals(1, getInt("playerIndex"));
        assertEquals("the second player's list starts past the first", 1, row());
        key(DOWN, UP, UP);
        // From row 1, DOWN reaches 2 and UP 1; the next UP skips row 0, the first player, and
        // wraps to the add row.
        assertEquals("up skips the first player to the add row", 3, row());
        key(UP);
        assertEquals(2, row());
        to(14, FIRE, FIRE); // CAU
        // ANA is 0 and CAU is 2.
        assertArrayEquals(new byte[] {0, 2}, bytes("chosenPlayers"));
        assertEquals(0, getInt("playerIndex"));
    }

    /** Job 8: delete on 11 and on 23 removes the player and rewrites the store. */
    @Test
    public void deletePlayer() {
        players();
        seed("ANA", "BIA", "CAU");
        onEventThread(() -> {
            // Distinct values per player (resume 3-5, rounds 1-3, score 100-300 at [p][0][p]) show
            // which player's data moved where.
            short[][][] cv = (short[][][]) get("scoreTable");
            for (int p = 0; p < 3; p++) {
                bytes("resumeValues")[p] = (byte) (p + 3);
                ((short[]) get("roundsPlayed"))[p] = (short) (p + 1);
                cv[p][0][p] = (short) (100 * (p + 1));
            }
            return null;
        });
        key(DOWN, FIRE, DOWN, FIRE); // BIA, delete
        waitUntil(() -> getInt("playerCount") == 2, 5000);
        at(11);
        String[] rec = records();
        // BIA is gone: ANA's and CAU's values move up, and CAU's round-0 row, with 300 at exercise
        // 2, now follows ANA's.
        assertArrayEquals(new String[] {"2", "ANA;CAU;", "3;5;", "1;3;"}, Arrays.copyOfRange(rec, 1, 5));
        assertTrue(rec[6], rec[6].contains("-0;0;300;0;0;0;0;0;0;:"));
        // a new player in the freed slot starts clean
        key(DOWN, DOWN);
        addPlayer("D");
        rec = records();
        assertEquals("ANA;CAU;D;", rec[2]);
        assertEquals("the new player has no saved run", "3;5;0;", rec[3]);
        // The new player in slot 2, CAU's old slot, has five rounds of zeros, so the old 300 did
        // not carry over.
        assertTrue("no scores: " + rec[6], rec[6].endsWith("-" + "0;0;0;0;0;0;0;0;0;:".repeat(5) + "-"));
        to(10, SOFT_RIGHT);
        to(9, SOFT_RIGHT);
        to(1, SOFT_RIGHT);
        to(18, DOWN, FIRE);
        to(23, DOWN, FIRE); // charts: the player list without an add row
        key(FIRE, DOWN, FIRE); // ANA, delete
        waitUntil(() -> getInt("playerCount") == 2, 5000);
        at(23);
        assertEquals("CAU;D;", records()[2]);
    }

    /** Job 9: restart → 14 clears the saved run; continue jumps to the saved level and exercise. */
    @Test
    public void continueOrRestartExam() {
        players();
        seed("ANA");
        // These tests read resumeValues as level × 9 + (exercise − 29): 12 = 1 × 9 + 3.
        bytes("resumeValues")[0] = 12; // level 1, exercise 32 next
        to(13, FIRE, FIRE);
        assertEquals("continue preselected", 1, row());
        to(14, UP, FIRE); // restart
        // Restart clears the player's resume value.
        assertEquals(0, bytes("resumeValues")[0]);
        to(13, SOFT_RIGHT);
        key(DOWN);
        // With resume value 0 there is only one row, so DOWN stays on 0.
        assertEquals("nothing to continue: one row", 0, row());
        to(11, SOFT_RIGHT);
        bytes("resumeValues")[0] = 12;
        to(13, FIRE, FIRE);
        key(FIRE);
        intro(32);
        assertEquals(32, getInt("gameId"));
        assertEquals(1, getInt("difficulty"));
        assertEquals(1, getInt("playMode"));
    }

    /** Job 10: locked levels are skipped; OK starts exercise 29 at the chosen level. */
    @Test
    public void chooseLevelSkipsLocked() {
        players();
        seed("ANA");
        to(13, FIRE, FIRE);
        to(14, FIRE);
        key(DOWN);
        assertEquals("1 and 2 locked", 0, row());
        byte[] counts = bytes("bestLevels");
        // 4 × 9 = 36, the sum that opens level 1.
        for (int i = 0; i < 4; i++) counts[i] = 9; // sum 36
        key(DOWN);
        assertEquals(1, row());
        key(DOWN);
        assertEquals("2 locked", 1, row());
        key(UP, UP);
        assertEquals("up wraps to 2, locked, back to 0", 0, row());
        // 9 × 13 = 117, the sum that opens level 2.
        for (int i = 0; i < 9; i++) counts[i] = 13; // sum 117
        key(UP);
        assertEquals(2, row());
        key(FIRE);
        intro(29);
        assertEquals(2, getInt("difficulty"));
        // 18 = level 2 × 9 + (29 − 29): the run is saved at its first exercise.
        assertEquals(18, bytes("resumeValues")[0]);
    }

    /** Job 11: groups of three; a locked exercise does not open; an unlocked one → 14 → play. */
    @Test
    public void trainingMenu() {
        mainMenu();
        to(9, FIRE);
        to(12, DOWN, FIRE);
        // Index 4 is exercise 33.
        bytes("bestLevels")[4] = 1; // exercise 33 passed once
        key(UP);
        assertEquals("groups wrap", 2, row());
        // DOWN wraps from group 2 to 0, and FIRE opens it.
        key(DOWN, FIRE);
        assertEquals(0, getInt("selectedSubRow"));
        key(FIRE); // 29: locked (BLOQUEADO), bestLevels[0] is 0
        assertEquals(12, getInt("currentScreen"));
        key(SOFT_RIGHT);
        assertEquals("back closes the group", -2, getInt("selectedSubRow"));
        assertEquals(12, getInt("currentScreen"));
        // Group 1, then its second row: exercise 33.
        key(DOWN, FIRE, DOWN);
        assertEquals(1, getInt("selectedSubRow"));
        to(14, FIRE);
        assertEquals(33, getInt("gameId"));
        key(DOWN);
        // In training, level 1 needs a best level above 9.
        assertEquals("level 1 locked for best level 1", 0, row());
        key(FIRE);
        intro(33);
        assertEquals(2, getInt("playMode"));
        assertEquals(0, getInt("difficulty"));
    }

    /** Job 14: pause in an exam: records, help, exit question, resume, main menu. */
    @Test
    public void pauseMenu() {
        players();
        seed("ANA");
        to(13, FIRE, FIRE);
        to(14, FIRE);
        key(FIRE);
        intro(29);
        key(FIRE);
        inState(5, 2);
        to(8, SOFT_LEFT);
        // Each entry holds the DOWN presses from row 0 and the screen opened; back returns to 8 on
        // row 0.
        int[][] rows = {{1, 18}, {3, 5}, {5, 2}};
        for (int[] r : rows) {
            for (int i = 0; i < r[0]; i++) key(DOWN);
            key(FIRE);
            at(r[1]);
            to(8, SOFT_RIGHT);
        }
        key(DOWN, DOWN, FIRE);
        assertTrue("sound row", (Boolean) get("soundOn"));
        assertEquals(8, getInt("currentScreen"));
        // From the sound row 2, UP UP reaches resume at row 0.
        key(UP, UP, FIRE); // resume
        inState(5, 1);
        assertEquals(29, getInt("currentScreen"));
        assertEquals(29, getInt("gameId"));
        to(8, SOFT_LEFT);
        to(1, UP, UP, FIRE); // main menu (rows wrap 0 → 5 → 4)
        assertEquals(-1, getInt("playMode"));
        // Leaving for the main menu drops the chosen players and the exercise data.
        assertNull(get("chosenPlayers"));
        assertNull("exercise data freed", get("results"));
    }

    /** Job 21: exit question: no returns; yes ends the loop and destroys the MIDlet. */
    @Test
    public void exitEndsTheGame() {
        mainMenu();
        to(2, UP, FIRE); // the exit row
        to(1, DOWN, FIRE); // no
        // Back on the question acts as "no"; back on the menu asks again.
        to(2, SOFT_RIGHT);
        to(1, SOFT_RIGHT);
        to(2, SOFT_RIGHT);
        assertEquals(0, row());
        // press waits only for the event thread; key would also wait on lastKeySlot while the game
        // is ending.
        press(FIRE); // yes
        waitUntil(this::gameEnded, 15000); // destroyApp runs when the loop ends
        // currentScreen is left at -1 once the loop ends.
        assertEquals(-1, getInt("currentScreen"));
    }

    /** Job 22: players, best levels, resume values and scores come back on the next start. */
    @Test
    public void recordsLastToNextStart() throws Exception {
        players();
        addPlayer("ANA");
        long created = ((long[]) get("playerTimes"))[0];
        assertTrue(created > 0);
        // Changed after ANA was saved; adding BO saves them with the rest.
        onEventThread(() -> {
            bytes("bestLevels")[0] = 3;
            bytes("bestLevels")[1] = 11;
            bytes("resumeValues")[0] = 12;
            ((short[]) get("roundsPlayed"))[0] = 2;
            ((short[][][]) get("scoreTable"))[0][1][3] = 350;
            return null;
        });
        key(DOWN);
        addPlayer("BO"); // saves everything
        // The store is kept, while the new class loader starts cGame's statics afresh, so every
        // value below comes from the store.
        restartGame();
        // Records are read during start-up: the count is already 2 on the sound question.
        at(0);
        assertEquals(2, getInt("playerCount"));
        assertArrayEquals(new byte[] {3, 11, 0, 0, 0, 0, 0, 0, 0}, bytes("bestLevels"));
        to(1, FIRE);
        to(9, FIRE);
        to(10, FIRE);
        to(11, FIRE);
        assertArrayEquals(new String[] {"ANA", "BO", null, null}, (String[]) get("playerNames"));
        assertEquals(2, ((short[]) get("roundsPlayed"))[0]);
        assertEquals(created, ((long[]) get("playerTimes"))[0]);
        assertEquals(350, ((short[][][]) get("scoreTable"))[0][1][3]);
        to(13, FIRE, FIRE);
        assertEquals(12, bytes("resumeValues")[0]);
        assertEquals("continue offered", 1, row());
    }

    // rules

    /** saveRecord steps 0-4 write 7 records; initRecords/readRecords read them all back. */
    @Test
    public void recordStoreRoundTrip() {
        mainMenu();
        call("initRecords");
        onEventThread(() -> {
            set("playMode", 1);
            set("playerCount", 4);
            String[] names = {"ANA", "BO", "CAU", "DUDA"};
            short[][][] cv = (short[][][]) get("scoreTable");
            for (int p = 0; p < 4; p++) {
                ((String[]) get("playerNames"))[p] = names[p];
                ((short[]) get("roundsPlayed"))[p] = (short) (p == 0 ? -1 : 3 * p);
                ((long[]) get("playerTimes"))[p] = p == 0 ? -1 : 1700000000000L + p;
                bytes("resumeValues")[p] = (byte) (p * 7);
                // Each cell p × 1000 + r × 10 + e is distinct, e.g. [2][3][1] = 2031, so a shifted
                // read shows.
                for (int r = 0; r < 5; r++) for (int e = 0; e < 9; e++) cv[p][r][e] = (short) (p * 1000 + r * 10 + e);
            }
            for (int e = 0; e < 9; e++) bytes("bestLevels")[e] = (byte) (e * 3);
            return null;
        });
        save(0, 33, 1, 150); // player 0: points -1 → round 0; run saved at level 1, next 34
        save(3, 37, 2, 400); // player 3: points 9 → round 4; last exercise: nothing to continue
        String[] rec = records();
        assertEquals(7, rec.length);
        // Record 0 holds best levels, followed by count, names, resume values and rounds played;
        // record 5 holds the times and record 6 the scores.
        assertArrayEquals(new String[] {"0;3;6;9;12;15;18;21;24;", "4", "ANA;BO;CAU;DUDA;", "14;7;14;0;", "-1;3;6;9;"},
                Arrays.copyOf(rec, 5));
        // Player 0's -1 time is written as a 13-digit number; the others keep their values.
        assertTrue(rec[5], rec[5].matches("\\d{13};1700000000001;1700000000002;1700000000003;"));
        onEventThread(() -> { // forget everything, read the store again
            // Clearing the tables makes every check below come only from the store.
            for (String f : new String[] {"bestLevels", "playerNames", "roundsPlayed", "playerTimes", "resumeValues", "scoreTable"}) set(f, null);
            set("playerCount", 0);
            return null;
        });
        call("initRecords");
        assertEquals(4, getInt("playerCount"));
        assertArrayEquals(new byte[] {0, 3, 6, 9, 12, 15, 18, 21, 24}, bytes("bestLevels"));
        assertArrayEquals(new String[] {"ANA", "BO", "CAU", "DUDA"}, (String[]) get("playerNames"));
        assertArrayEquals(new short[] {-1, 3, 6, 9}, (short[]) get("roundsPlayed"));
        assertArrayEquals(new byte[] {14, 7, 14, 0}, bytes("resumeValues"));
        assertEquals(1700000000003L, ((long[]) get("playerTimes"))[3]);
        short[][][] cv = (short[][][]) get("scoreTable");
        for (int p = 0; p < 4; p++) for (int r = 0; r < 5; r++) for (int e = 0; e < 9; e++) {
            // Only the two saved cells change: player 0, round 0, index 4 (exercise 33); player 3,
            // round 4, index 8 (exercise 37).
            int added = p == 0 && r == 0 && e == 4 ? 150 : p == 3 && r == 4 && e == 8 ? 400 : 0;
            assertEquals(p + "/" + r + "/" + e, p * 1000 + r * 10 + e + added, cv[p][r][e]);
        }
        set("playMode", 2);
        // Play mode 2 is training.
        save(1, 29, 0, 500);
        assertArrayEquals("training writes nothing", rec, records());
    }

    /** Saves a score as cTest.saveScore does. */
    private void save(int player, int gameId, int level, int score) {
        onEventThread(() -> {
            set("gameId", gameId);
            set("difficulty", level);
            set("chosenPlayers", new byte[] {(byte) player});
            set("playerIndex", 0);
            // saveRecord steps 0-4 run in order within one event-thread task.
            for (int k = 0; k <= 4; k++) invoke(null, "saveRecord", k, player, score);
            return null;
        });
    }

    /** isStageUnlocked: exam by the sum of best levels (36, 117); training by the exercise's (> 9k). */
    @Test
    public void unlockRules() {
        mainMenu();
        set("gameId", 31);
        // play mode, exam: sum of best levels / training: best level of 31; then stages 0, 1, 2 open
        int[][] cases = {{1, 0, 1, 0, 0}, {1, 35, 1, 0, 0}, {1, 36, 1, 1, 0}, {1, 116, 1, 1, 0}, {1, 117, 1, 1, 1},
            {1, 126, 1, 1, 1}, {1, 135, 1, 1, 1}, {1, 243, 1, 1, 1},
            {2, 0, 0, 0, 0}, {2, 1, 1, 0, 0}, {2, 9, 1, 0, 0}, {2, 10, 1, 1, 0}, {2, 18, 1, 1, 0}, {2, 19, 1, 1, 1}};
        // Exam: stage 0 is always open, 1 from a sum of 36, 2 from 117. Training: 0 from 1, 1 from
        // 10, 2 from 19.
        for (int[] c : cases) {
            byte[] counts = new byte[9];
            if (c[0] == 2) {
                counts[2] = (byte) c[1];
                // gameId 31 is index 2; a full best level at index 0 shows that training counts
                // only its own exercise.
                counts[0] = 27; // another exercise's best level does not count
            } else {
                // Spreads the sum over the nine exercises at most 27 each: 117 → 27, 27, 27, 27,
                // 9, then zeros; 243 fills all nine.
                for (int i = 0, left = c[1]; i < 9; i++, left -= counts[i - 1]) counts[i] = (byte) Math.min(27, left);
            }
            set("bestLevels", counts);
            set("playMode", c[0]);
            for (int stage = 0; stage < 3; stage++) {
                assertEquals(Arrays.toString(c) + " stage " + stage, c[stage + 2] == 1, call("isStageUnlocked", stage));
            }
        }
    }

    /** keyPressed: arrows → '2' '4' '6' '8', fire → '5', soft keys and digits as they are; none on 26. */
    @Test
    public void keyMapping() {
        mainMenu();
        int[][] map = {{UP, '2'}, {LEFT, '4'}, {RIGHT, '6'}, {DOWN, '8'}, {FIRE, '5'}, {SOFT_LEFT, -6},
            {SOFT_RIGHT, -7}, {'0', '0'}, {'7', '7'}, {'9', '9'}, {'#', '#'}, {'*', '*'}};
        for (int[] m : map) {
            // UP..FIRE are -1..-5; soft keys (-6, -7) and digits still pass on those screens.
            int none = m[0] < 0 && m[0] >= FIRE ? -10000 : m[1]; // arrows and fire are off on 26, 30/37 typing
            assertEquals("menu " + m[0], m[1], mapped(m[0], 1, 0));
            assertEquals("name " + m[0], none, mapped(m[0], 26, 0));
            assertEquals("typing " + m[0], none, mapped(m[0], 37, 5));
            assertEquals("intro " + m[0], m[1], mapped(m[0], 30, 1));
        }
    }

    /** The code keyPressed queues for the key on the screen in the exercise state. */
    private int mapped(int keyCode, int screen, int state) {
        return onEventThread(() -> {
            // Screen and state are set only for the probe and then put back, all within one
            // event-thread task, so the game's frame never sees them.
            byte s = (byte) getInt("currentScreen"), st = (byte) getInt("state");
            set("currentScreen", screen);
            set("state", state);
            Object game = get("instance");
            invoke(game, "keyPressed", keyCode);
            int queued = ((int[]) get("keyQueue"))[getInt("lastKeySlot")];
            int held = getInt("heldKey");
            invoke(game, "keyReleased", keyCode);
            // Clears the probe's key so the game does not act on it.
            invoke(null, "clearKeys");
            set("currentScreen", s);
            set("state", st);
            // The queued code and heldKey must agree.
            assertEquals(queued, held);
            return queued;
        });
    }

    /** tm.bin: entry per screen, labels end with '#', UTF-8; screens load theirs on push and pop. */
    @Test
    public void labelReader() {
        mainMenu();
        assertArrayEquals(new String[] {"MENU", "JOGAR", "RECORDES", "SOM", "INFORMAÇÕES", "SAIR"}, (String[]) get("labels"));
        to(9, FIRE);
        assertEquals(4, (byte) call("labelCount"));
        assertEquals("no label 4", "", call("getText", 2, 9, 4, -1));
        to(12, DOWN, FIRE);
        assertEquals(14, (byte) call("labelCount"));
        assertEquals("ERROS NO TEXTO", call("getText", 2, 12, 13, -1));
        to(9, SOFT_RIGHT);
        assertEquals("popScreen reloads the labels", "EXAME", call("getText", 2, 9, 2, -1));
        onEventThread(() -> {
            for (int s = 0; s < 38; s++) {
                String entry = (String) invoke(null, "readResourceString", s);
                invoke(null, "splitLabels", entry);
                String[] labels = (String[]) get("labels");
                // The count of '#' in an entry must equal the number of labels, and the labels
                // joined back must rebuild the entry, so no label holds '#'.
                int n = entry.length() - entry.replace("#", "").length();
                assertEquals("screen " + s, n, labels == null ? 0 : labels.length);
                if (n > 0) assertEquals(entry, String.join("#", labels) + "#");
            }
            // labels still hold entry 37 from the loop's last pass.
            assertTrue("the last entry, 37", ((String[]) get("labels")).length >= 4);
            invoke(null, "splitLabels", "A#B#C");
            assertArrayEquals("text after the last '#' is dropped", new String[] {"A", "B"}, (String[]) get("labels"));
            invoke(null, "splitLabels", "");
            assertNull(get("labels"));
            assertEquals("", invoke(null, "getText", 2, 3, 0, -1));
            return null;
        });
    }

    /** At most 6 letters; an empty name adds nobody; the fifth player gets the "list full" page. */
    @Test
    public void nameEntryLimits() {
        players();
        to(26, FIRE);
        // Six letters; m and o share '6', and letter() commits each one before the next.
        for (char c : "bjtsmo".toCharArray()) letter(c);
        key('2');
        // A seventh tap starts no letter, so currentChar stays -1.
        assertEquals("no seventh letter", -1, getInt("currentChar"));
        assertEquals("BJTSMO", get("text"));
        // Six backs delete all six letters.
        key(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals("", get("text"));
        to(11, SOFT_LEFT); // empty: leaves, adds nobody
        assertEquals(0, getInt("playerCount"));
        // Nothing was written, so records() gives no entries.
        assertEquals(0, records().length);
        seed("ANA", "BO", "CAU");
        // With three players the add row is row 3.
        key(DOWN, DOWN, DOWN);
        addPlayer("D");
        String[] full = records();
        assertEquals("4", full[1]);
        key(DOWN, DOWN, DOWN, DOWN);
        assertEquals("add row", 4, row());
        to(26, FIRE);
        // currentChar -2 marks the full list.
        assertEquals("list full", -2, getInt("currentChar"));
        key('2', SOFT_RIGHT);
        assertEquals(26, getInt("currentScreen"));
        assertEquals("", get("text"));
        to(11, SOFT_LEFT);
        assertEquals(4, getInt("playerCount"));
        // The store is unchanged.
        assertArrayEquals(full, records());
    }
}
