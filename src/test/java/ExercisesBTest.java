import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntPredicate;
import org.junit.Test;

/**
 * Exercises 33 fill the gap, 34 catch the group, 35 true/false, 36 find the marked words and 37
 * count the changes (job 12), played with keys from start-up and checked against their exercise
 * files; the two-player exam (job 13); the mark bands of the finish page.
 */
public class ExercisesBTest extends GameTestBase {

    // ---------------------------------------------------------------- helpers

    /** Leaves the intro and waits for the first question (33 and 34 count no steps while playing). */
    private void passIntro(int playStep) {
        key(FIRE);
        // State 5 is an open question; playStep is the step the exercise sits at while playing.
        inState(5, playStep);
        assertEquals(0, getInt("questionIndex"));
    }

    /** Answers with keys; checks the GOOD (6) or BAD (7) state, the new score and the question's mark. */
    private void answered(boolean right, int score, int mark, Runnable keys) {
        // Read before the keys, since answering can move questionIndex on.
        int q = getInt("questionIndex");
        keys.run();
        inState(right ? 6 : 7, 2);
        assertEquals(score, getInt("score"));
        assertEquals(mark, ((byte[]) get("results"))[q]);
    }

    /** Winds the clock on to its last millisecond while a question is open. */
    private void runOutOfTime() {
        waitUntil(() -> {
            // Cut the clock only while a question is open, so the GOOD and BAD pauses run as they
            // are.
            if (getInt("state") == 5 && getInt("timeLeft") > 1000) set("timeLeft", 1);
            // Done when no question is open and the clock reads 0, i.e. the time really ran out.
            return getInt("state") != 5 && getInt("timeLeft") == 0;
        }, 10000);
    }

    /** The finish page (state 9) with the points and every question marked; OK leaves training to the menu. */
    private void finishTraining(int score, byte... results) {
        inState(9, 10);
        assertEquals(score, getInt("score"));
        assertArrayEquals(results, (byte[]) get("results"));
        key(FIRE);
        at(1);
    }

    /** Entry i of an exercise file, read straight from the sources: N, N end offsets, the texts. */
    private static String entry(String file, int i) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/res/" + file))) {
            // The header is an int count N, then N int end offsets.
            int[] end = new int[in.readInt()];
            for (int k = 0; k < end.length; k++) end[k] = in.readInt();
            // Offsets count from the end of the header; entry 0 starts at 0.
            int start = i == 0 ? 0 : end[i - 1];
            // skipBytes starts right after the header, matching the offsets.
            in.skipBytes(start);
            byte[] b = new byte[end[i] - start];
            in.readFully(b);
            // Upper case, as the game shows its texts.
            return new String(b, "UTF-8").toUpperCase();
        }
    }

    private Object[] objects() {
        return (Object[]) get("objects");
    }

    private static int pos(Object o, String axis) {
        return num(field(o, "position"), axis);
    }

    private static int centre(Object o, String axis) {
        return pos(o, axis) + num(field(o, "size"), axis) / 2;
    }

    // ---------------------------------------------------------------- the five exercises

    /** 33: one word of the sentence is hidden; grabbing the floating word with '5' drops it in the gap. */
    @Test
    public void fillTheGapGrabTheHiddenWord() throws Exception {
        training(33);
        assertEquals(80000, getInt("timeLeft"));
        passIntro(0);
        assertEquals("no word is held when play starts", -1, getInt("selection"));
        String hidden = (String) get("text");
        String[] words = ((String[]) get("words")).clone();
        int gap = num(game(), "targetIndex");
        // The gap shows one dash per character of the hidden word: "CAT" becomes "---".
        assertEquals(hidden.replaceAll(".", "-"), words[gap]);
        words[gap] = hidden;
        // Putting the word back gives the file's sentence.
        assertEquals(entry("gr2.bin", ((short[]) get("questions"))[0]), String.join(" ", words));
        Object[] objects = objects();
        assertEquals("object 0 is the hidden word", hidden, field(objects[0], "text"));
        // Right: 100 points and mark 1.
        answered(true, 100, 1, () -> grab(objects, i -> i == 0));
        assertEquals("the gap shows the word", hidden, ((String[]) get("words"))[gap]);
        waitUntil(() -> getInt("state") == 5 && getInt("questionIndex") == 1, 20000);
        Object[] next = objects();
        String word = (String) get("text");
        // Any floating word other than the hidden one is wrong: 100 - 50 = 50, mark 0.
        answered(false, 50, 0, () -> grab(next, i -> !word.equals(field(next[i], "text"))));
        inState(5, 0);
        runOutOfTime(); // three open questions: 50 - 50 - 50, never below 0
        finishTraining(0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    /** Holds '5' with the cursor on a moving word that no earlier word overlaps, until it is held. */
    private void grab(Object[] objects, IntPredicate which) {
        Object cursor = get("cursor");
        Object area = get("playArea");
        int[] pick = {-1};
        waitUntil(() -> {
            // The assignment records the index and always yields true, ending the wait.
            for (int i = 0; i < objects.length; i++) if (which.test(i) && clear(objects, i, area)) return (pick[0] = i) >= 0;
            return false;
        }, 20000);
        int i = pick[0];
        // The cursor is set again on each poll because the word keeps moving.
        hold('5', () -> {
            setShort(cursor, "x", centre(objects[i], "x"));
            setShort(cursor, "y", centre(objects[i], "y"));
            return getInt("selection") != -1;
        });
        assertEquals(i, getInt("selection"));
    }

    /** Word i moves inside the play area, and no earlier active word is near it (hitTestDrag takes the first hit). */
    private static boolean clear(Object[] objects, int i, Object area) {
        int x = centre(objects[i], "x"), y = centre(objects[i], "y"), top = num(area, "x");
        // The centre must sit at x 9..123 and 14 pixels inside the top and bottom of the play
        // area, so the word is still there when the cursor lands.
        if (num(objects[i], "mode") != 1 || x < 9 || x > 123 || y < top + 14 || y > top + num(area, "y") - 14) return false;
        for (int j = 0; j < i; j++) {
            // An earlier word closer than half its width plus 17 across and 22 down would be hit
            // first.
            if (num(objects[j], "active") == 1 && Math.abs(centre(objects[j], "x") - x) < num(field(objects[j], "size"), "x") / 2 + 17
                    && Math.abs(centre(objects[j], "y") - y) < 22) return false;
        }
        return true;
    }

    /** 34: the paddle catches falling phrases; one of the prompted row is right, any other wrong (no mark, 5 s). */
    @Test
    public void catchTheGroupWithThePaddle() throws Exception {
        training(34);
        assertEquals("start time = the finish page's total (drawSummary), so time used = total - left", 120000, getInt("timeLeft"));
        passIntro(0);
        assertTrue("the clock starts at 2:00, no miss charged", getInt("timeLeft") > 115000);
        int row = getInt("selection");
        String level = entry("gr3.bin", 0);
        List<String> group = new ArrayList<>();
        // Row r holds phrase ids 5r..5r+4; each text lies between "id{" and "}id+1", so for row 1
        // these are ids 5 to 9.
        for (int id = row * 5; id < row * 5 + 5; id++) group.add(level.substring(level.indexOf(id + "{") + (id + "{").length(), level.indexOf("}" + (id + 1))));
        Object[] objects = objects();
        assertEquals("5 of the row + 4 rows x 3", 17, objects.length);
        // frameIndex 1 marks exactly the phrases of the prompted row.
        for (Object o : objects) assertEquals((String) field(o, "text"), group.contains(field(o, "text")), num(o, "frameIndex") == 1);
        Object paddle = get("cursor");
        int x = num(paddle, "x");
        hold('4', () -> num(paddle, "x") < x);
        assertEquals("a held '4' moves the paddle left by 5 a frame", 0, (x - num(paddle, "x")) % 5);
        // A wrong catch leaves the question unmarked (-1) and the score at 0.
        answered(false, 0, -1, () -> catchOne(objects, false)); // wrong at 0 stays 0
        int left = getInt("timeLeft");
        inState(5, 0);
        // The penalty is taken from the clock, and the same question stays open.
        assertTrue("a wrong catch costs 5 seconds", left - getInt("timeLeft") >= 5000);
        assertEquals(0, getInt("questionIndex"));
        answered(true, 100, 1, () -> catchOne(objects, true));
        waitUntil(() -> getInt("state") == 5 && getInt("questionIndex") == 1, 20000);
        runOutOfTime();
        finishTraining(0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    /** Waits for a falling phrase of the kind just above the paddle with no other near it, then puts the paddle under it. */
    private void catchOne(Object[] objects, boolean ofGroup) {
        Object paddle = get("cursor");
        int line = num(paddle, "y");
        int[] pick = {-1};
        waitUntil(() -> {
            for (int i = 0; i < objects.length; i++) {
                Object o = objects[i];
                int above = line - pos(o, "y");
                // Take only an active phrase 15..35 pixels above the paddle line, close enough to
                // land before the paddle is needed elsewhere.
                if (num(o, "active") != 1 || num(o, "mode") != 1 || (num(o, "frameIndex") == 1) != ofGroup || above <= 14 || above > 35) continue;
                boolean alone = true;
                for (int j = 0; j < objects.length; j++) {
                    int a = line - pos(objects[j], "y");
                    // No other active moving phrase may be within 50 pixels above the line, or it
                    // could be caught first.
                    alone &= j == i || num(objects[j], "active") != 1 || num(objects[j], "mode") != 1 || a <= 0 || a > 50;
                }
                if (alone) return (pick[0] = i) >= 0;
            }
            return false;
        }, 60000);
        // The paddle centre is clamped to 15..117.
        setShort(paddle, "x", Math.max(15, Math.min(117, centre(objects[pick[0]], "x"))));
        waitUntil(() -> getInt("state") != 5, 10000);
        // The caught phrase goes inactive.
        assertEquals("the phrase aimed at is caught", 0, num(objects[pick[0]], "active"));
    }

    /** 35: a text scrolls by; the statement under it is judged true ('4') or false ('6'). */
    @Test
    public void trueOrFalseAfterTheText() throws Exception {
        training(35);
        assertEquals(200000, getInt("timeLeft"));
        passIntro(2);
        int score = 0;
        for (int q = 0; q < 5; q++) {
            assertTrue(nextQuestion());
            String text = entry("rd1.bin", ((short[]) get("questions"))[q]);
            // The passage is the part of the entry before the first '&'.
            assertEquals("the passage scrolls", text.substring(0, text.indexOf('&')), field(objects()[0], "text"));
            int answer = num(game(), "targetIndex");
            // The entry holds each statement as "&statement;answer&", with answer 0 or 1.
            assertTrue(get("text") + ";" + answer, text.contains("&" + get("text") + ";" + answer + "&"));
            boolean right = q != 1;
            // 1 - answer flips 0 and 1, giving the wrong choice.
            int pick = right ? answer : 1 - answer;
            score += right ? 100 : -50;
            // An answer of 1 is keyed with '6' and 0 with '4'; FIRE confirms.
            answered(right, score, right ? 1 : 0, () -> key(pick == 1 ? '6' : '4', FIRE));
        }
        // Only question 1 is wrong: 4 * 100 - 50 = 350.
        finishTraining(350, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1);
    }

    /** 36: words scroll up; '5' on a marked word finds its whole group (right), on an unmarked one is wrong (no mark, 5 s). */
    @Test
    public void findTheMarkedWords() throws Exception {
        training(36);
        assertEquals(60000, getInt("timeLeft"));
        passIntro(2);
        // Here selection holds the index of the rd2.bin entry in play.
        String text = entry("rd2.bin", getInt("selection"));
        assertEquals("the instruction", text.substring(0, text.indexOf('}')), get("text"));
        // After the instruction each token starts with a group digit, or '#' for an unmarked word;
        // the entry's last character is dropped.
        String[] tokens = text.substring(text.indexOf('}') + 1, text.length() - 1).split(" ");
        Object[] words = objects();
        assertEquals(tokens.length, words.length);
        for (int i = 0; i < tokens.length; i++) {
            assertEquals(tokens[i].substring(1), field(words[i], "text"));
            // finished holds the group digit, or -1 for an unmarked word.
            assertEquals(tokens[i], tokens[i].charAt(0) == '#' ? -1 : tokens[i].charAt(0) - '0', num(words[i], "finished"));
        }
        int score = 0;
        // Five right finds and one wrong pick: 5 * 100 - 50 = 450; the wrong pick leaves no mark,
        // so all five marks are 1.
        for (int k = 0; k < 6; k++) {
            assertTrue(nextQuestion());
            boolean right = k != 1;
            int i = point(words, right);
            char group = tokens[i].charAt(0);
            score += right ? 100 : -50;
            // '5' is held until the pick is judged.
            answered(right, score, right ? 1 : -1, () -> hold('5', () -> getInt("state") != 5));
            for (int j = 0; j < words.length; j++) {
                int colour = num(words[j], "color");
                // Every word of the found group takes the found colour; the wrong word alone takes
                // the other.
                if (right && tokens[j].charAt(0) == group) assertEquals("the group is marked found", 8847202, colour);
                else if (!right && j == i) assertEquals("the wrong word is marked", 13325076, colour);
            }
        }
        finishTraining(450, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
    }

    /** Puts the cursor on a white word, marked or not, that is wholly inside the play area; returns its index. */
    private int point(Object[] words, boolean marked) {
        Object area = get("playArea");
        int[] pick = {-1};
        waitUntil(() -> {
            int top = num(area, "x");
            for (int i = 0; i < words.length; i++) {
                Object w = words[i];
                // 16777215 is white, so words already found or marked wrong are skipped.
                if (num(w, "color") == 16777215 && (num(w, "finished") >= 0) == marked && pos(w, "y") > top
                        && pos(w, "y") + num(field(w, "size"), "y") < top + num(area, "y")) return (pick[0] = i) >= 0;
            }
            return false;
        }, 30000);
        Object cursor = get("cursor");
        setShort(cursor, "x", centre(words[pick[0]], "x"));
        setShort(cursor, "y", centre(words[pick[0]], "y"));
        return pick[0];
    }

    /** 37 in an exam resumed at exercise 37: type how many pairs were left unchanged; the score is saved as the last of the run. */
    @Test
    public void countTheChangesInAnExam() throws Exception {
        players();
        addPlayer("A");
        ((byte[]) get("resumeValues"))[0] = 8; // a saved run that resumes at level 0, exercise 37 (0*9 + 8)
        key(FIRE, FIRE); // the player, then "choose"
        at(13);
        key(FIRE); // continue
        waitUntil(() -> getInt("currentScreen") == 37, 5000);
        inState(1, 3);
        assertEquals(1, getInt("playMode"));
        assertEquals(0, getInt("difficulty"));
        assertEquals(200000, getInt("timeLeft"));
        passIntro(2);
        int score = 0;
        for (int q = 0; q < 5; q++) {
            assertTrue(nextQuestion());
            String text = entry("rd3.bin", ((short[]) get("questions"))[q]);
            String shown = (String) field(objects()[0], "text");
            int unchanged = 0; // level 0: each original occurs once in its passage, and no replacement holds it
            // The pairs follow "&" plus one more character and end two characters before the entry
            // ends; each is "original,replacement".
            for (String pair : text.substring(text.indexOf('&') + 2, text.length() - 2).split(";")) {
                if (shown.contains(pair.substring(0, pair.indexOf(',')))) unchanged++;
            }
            String answer = ((String[]) get("words"))[0];
            assertEquals(shown, "" + unchanged, answer);
            boolean right = q != 1;
            // The digit raised by one modulo 10 is always wrong.
            char typed = right ? answer.charAt(0) : (char) ('0' + (answer.charAt(0) - '0' + 1) % 10);
            score += right ? 100 : -50;
            answered(right, score, right ? 1 : 0, () -> key(typed));
            assertEquals("the typed digit is shown", "" + typed, get("text"));
        }
        inState(9, 10); // the page has shown 350 points; saving the score zeroes it
        String[] rec = records();
        // 350 / 5 = 70 passes, so level 9 is stored in the ninth slot, that of exercise 37.
        assertEquals("passed (350/5 > 30): best level 9 of exercise 37", "0;0;0;0;0;0;0;0;9;", rec[0]);
        assertEquals("no resume after the last exercise", "0;", rec[3]);
        assertTrue(rec[6], rec[6].startsWith("0;0;0;0;0;0;0;0;350;:"));
    }

    // ---------------------------------------------------------------- job 13

    /** Two players take exercise 29 in turn, each announced; after both, the head-to-head result. */
    @Test
    public void twoPlayerExamTurnsThenHeadToHead() {
        mainMenu();
        key(FIRE);
        at(9);
        key(FIRE); // exam
        at(10);
        key(DOWN, FIRE); // two players
        at(11);
        addPlayer("A");
        // After the first player, DOWN moves back to the add row.
        key(DOWN); // the add row again
        addPlayer("D");
        assertEquals(2, getInt("playerCount"));
        key(FIRE, FIRE); // first player A
        at(11);
        // The first player chosen is left out of the list, so row 1 is D.
        assertEquals("the list skips A for the second player", 1, getInt("selectedRow"));
        key(FIRE, FIRE); // second player D
        at(14);
        key(FIRE); // level 0
        waitUntil(() -> getInt("currentScreen") == 29, 5000);
        announced("A");
        key(FIRE);
        inState(1, 3); // the first player sees the tips
        key(FIRE);
        int score = 0;
        for (int q = 0; q < 5; q++) {
            assertTrue(nextQuestion());
            int slot = pictureSlot();
            score += 100;
            answered(true, score, 1, () -> {
                for (int k = 0; k < slot; k++) key(DOWN);
                key(FIRE);
            });
        }
        inState(9, 10);
        key(FIRE);
        announced("D");
        key(FIRE); // the second player goes straight to the questions
        inState(5, 2);
        runOutOfTime();
        inState(9, 10);
        assertEquals(0, getInt("score"));
        key(FIRE);
        inState(10, 10);
        assertEquals(29, getInt("currentScreen"));
        assertEquals("the next exercise is set before the result", 30, getInt("gameId"));
        short[][][] scores = (short[][][]) get("scoreTable");
        // The table holds player A's 500 and player D's 0 for the first exercise.
        assertEquals(500, scores[0][0][0]);
        assertEquals(0, scores[1][0][0]);
        String[] rec = records();
        // The saved line keeps player A's points first and D's after the "-".
        assertTrue(rec[6], rec[6].startsWith("500;") && rec[6].contains("-0;0;0;0;0;0;0;0;0;:"));
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == 30, 5000);
        announced("A");
    }

    /** The intro waits on the turn announcement (steps 1-2 over and over) of the named player. */
    private void announced(String name) {
        waitUntil(() -> getInt("state") == 1 && getInt("step") >= 1, 20000);
        String[] names = (String[]) get("playerNames");
        assertEquals(name, names[((byte[]) get("chosenPlayers"))[getInt("playerIndex")]]);
        for (int n = 0; n < 5; n++) {
            // Each empty task on the event thread lets the game run on; the intro must still be on
            // the announcement.
            onEventThread(() -> null);
            assertTrue("waits for OK", getInt("state") == 1 && getInt("step") <= 2);
        }
    }

    // ---------------------------------------------------------------- rules

    /** cGame.getRangeLabel(avg, 30, 20): the finish page's mark, five bands of the points per question. */
    @Test
    public void markBands() throws Throwable {
        at(0);
        // Loaded through the midlet's class loader so it is the same cGame class the game runs.
        Class<?> cGame = Class.forName("cGame", true, midlet.getClass().getClassLoader());
        MethodHandle band = handle(cGame, "getRangeLabel", int.class, byte.class, byte.class);
        MethodHandle label = handle(cGame, "getText", int.class, int.class, int.class, int.class);
        // Averages 0-29, 30-49, 50-69, 70-89 and 90 or more map to labels 14 to 18.
        int[][] cases = {{0, 14}, {29, 14}, {30, 15}, {49, 15}, {50, 16}, {69, 16}, {70, 17}, {89, 17}, {90, 18}, {100, 18}};
        HashSet<Object> labels = new HashSet<>();
        for (int[] c : cases) {
            // Label c[1] comes from text group 1.
            Object l = label.invoke(1, c[1], -1, -1);
            assertNotEquals("", l);
            labels.add(l);
            assertEquals("average " + c[0], l, band.invoke(c[0], (byte) 30, (byte) 20));
        }
        assertEquals("five different marks", 5, labels.size());
        // A negative average gives no mark.
        assertEquals("", band.invoke(-1, (byte) 30, (byte) 20));
    }

    private static MethodHandle handle(Class<?> c, String name, Class<?>... types) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m); // not Method.invoke: see GameTestBase.invoke
    }
}
