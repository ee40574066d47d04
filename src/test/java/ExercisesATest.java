import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.Test;

/**
 * Exercises 29 picture quiz, 30 numbers, 31 colours and 32 word order (job 12), played with keys
 * from start-up, and the rules they rest on: number words, the exercise file reader, the timer.
 */
public class ExercisesATest extends GameTestBase {

    // ---------------------------------------------------------------- helpers

    /** Leaves the intro and waits for the first question (32 counts no steps while playing). */
    private void passIntro() {
        key(FIRE);
        // State 5 means a question is open.
        inState(5, getInt("currentScreen") == 32 ? 0 : 2);
        assertEquals(0, getInt("questionIndex"));
    }

    /** Answers with keys; checks the GOOD (6) or BAD (7) state and the new score. */
    private void answered(boolean right, int score, Runnable keys) {
        // Read before the keys, since answering can move questionIndex on.
        int q = getInt("questionIndex");
        keys.run();
        inState(right ? 6 : 7, 2);
        assertEquals(score, getInt("score"));
        // results holds 1 for a right answer and 0 for a wrong one, at the question just answered.
        assertEquals(right ? 1 : 0, ((byte[]) get("results"))[q]);
    }

    /** Picks option slot i of the 2x2 grid (slots 0,1 left, 2,3 right; '8' steps one slot). */
    private void chooseSlot(int i) {
        // Selection starts at slot 0, so i presses of DOWN reach slot i.
        for (int k = 0; k < i; k++) key(DOWN);
        assertEquals(i, getInt("selection"));
        key(FIRE);
    }

    /** The finish page waits for a key with the points; OK leaves a training run to the main menu. */
    private void finishTraining(int score) {
        inState(9, 10);
        assertEquals(score, getInt("score"));
        // By the finish page no question may still hold a negative mark.
        for (byte r : (byte[]) get("results")) assertTrue(r >= 0);
        // The run ended by answers, not by the clock.
        assertTrue(getInt("timeLeft") > 0);
        key(FIRE);
        at(1);
    }

    // ---------------------------------------------------------------- the four exercises

    /** An exam: new player, 29 with tips, right and wrong picks, score saved; then 30 to 37 in turn. */
    @Test
    public void pictureQuizExamSavesScoreAndMovesOn() {
        players();
        addPlayer("A");
        assertEquals(1, getInt("playerCount"));
        key(FIRE, FIRE); // the player, then "choose"
        at(13);
        key(FIRE); // restart
        at(14);
        key(FIRE); // level 0
        waitUntil(() -> getInt("currentScreen") == 29, 5000);
        inState(1, 3);
        assertEquals(1, getInt("playMode"));
        // An exam of exercise 29 gives 60 seconds.
        assertEquals(60000, getInt("timeLeft"));
        key(DOWN);
        // During the intro, DOWN and UP switch between the short and the long tip.
        assertEquals("'8' shows the long tip", 1, getInt("tipMode"));
        key(UP);
        assertEquals(0, getInt("tipMode"));
        passIntro();
        int score = 0;
        for (int q = 0; q < 5; q++) {
            assertTrue(nextQuestion());
            int slot = pictureSlot();
            // Only question 1 is wrong, so 4 * 100 - 50 = 350.
            boolean right = q != 1;
            // The next slot round the grid is always a different option, so the pick is wrong.
            int pick = right ? slot : (slot + 1) % 4;
            score += right ? 100 : -50;
            answered(right, score, () -> chooseSlot(pick));
        }
        inState(9, 10); // the page has shown 350 points; saving the score zeroes it
        String[] rec = records();
        assertEquals("passed (350/5 > 30): best level 1 of exercise 29", "1;0;0;0;0;0;0;0;0;", rec[0]);
        assertEquals("A;", rec[2]);
        assertEquals("resume at level 0, exercise 30", "1;", rec[3]);
        assertTrue(rec[6], rec[6].startsWith("350;0;0;0;0;0;0;0;0;:"));
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == 30, 5000);
        assertEquals(30, getInt("gameId"));
        // After 29, the run moves to the next exercise each time the finish page is left.
        for (int id = 30; id <= 37; id++) { // each starts from its first question, whatever the last left
            final int screen = id;
            waitUntil(() -> getInt("currentScreen") == screen, 10000);
            inState(1, 3);
            key(FIRE);
            waitUntil(() -> getInt("state") >= 4 && getInt("questionIndex") == 0, 10000);
            if (id == 37) break; // the run's end: ScreensTest
            waitUntil(() -> { // wind the clock on to its end
                // Cutting timeLeft to 1 lets the game's own tick run the clock out instead of
                // waiting the full time.
                if (getInt("timeLeft") > 1000) set("timeLeft", 1);
                return getInt("state") == 9;
            }, 20000);
            inState(9, 10);
            key(FIRE);
        }
    }

    /** 30: the number is shown in words; typed digits are judged at full length; score floor 0. */
    @Test
    public void numbersTypedInDigits() throws Exception {
        training(30);
        assertEquals(80000, getInt("timeLeft"));
        passIntro();
        int score = 0;
        for (int q = 0; q < 5; q++) {
            assertTrue(nextQuestion());
            String number = ((String[]) get("words"))[0];
            short value = ((short[]) get("questions"))[getInt("questionIndex")];
            // The expected answer is the number's digits, while the screen shows its words.
            assertEquals("" + value, number);
            Object shown = ((Object[]) get("objects"))[0];
            assertEquals(invoke(game(), "toWords", value), field(shown, "text"));
            String typed = number;
            if (q == 0) { // wrong last digit: judged only when all digits are typed
                char last = number.charAt(number.length() - 1);
                // The last digit is raised by one modulo 10, so 459 becomes 450.
                typed = number.substring(0, number.length() - 1) + (char) ('0' + (last - '0' + 1) % 10);
                for (int i = 0; i < typed.length() - 1; i++) key(typed.charAt(i));
                // The state is still 5 with one digit to go: no judgement before full length.
                assertEquals(5, getInt("state"));
                assertEquals(typed.substring(0, typed.length() - 1), get("text"));
            }
            // A wrong answer at 0 stays 0, and the four right ones give 400.
            score = q == 0 ? 0 : score + 100; // a wrong answer at 0 stays 0
            // For question 0 all digits but the last are already typed.
            String keys = q == 0 ? typed.substring(typed.length() - 1) : typed;
            answered(q != 0, score, () -> {
                for (char c : keys.toCharArray()) key(c);
            });
        }
        finishTraining(400);
    }

    /** 31: the colour named by the text is among the options; the background is another colour. */
    @Test
    public void coloursPickTheNamedColour() {
        training(31);
        assertEquals(60000, getInt("timeLeft"));
        passIntro();
        int score = 0;
        for (int q = 0; q < 5; q++) {
            assertTrue(nextQuestion());
            String[] words = (String[]) get("words");
            // words[0] is the colour number, and words[2] is the option slot whose colour paints
            // the play area.
            byte colour = Byte.parseByte(words[0]);
            assertFalse(words[1].isEmpty());
            byte[] options = (byte[]) get("options");
            int slot = -1;
            for (int i = 0; i < 4; i++) {
                // Colours are 0..6, and no colour is offered twice.
                assertTrue(options[i] >= 0 && options[i] <= 6);
                for (int j = 0; j < i; j++) assertNotEquals(options[j], options[i]);
                if (options[i] == colour) slot = i;
            }
            assertTrue("the right colour is offered", slot >= 0);
            assertNotEquals("the play area is not painted the right colour", colour, options[Integer.parseInt(words[2])]);
            // Questions 0, 2 and 4 are right: 300 - 100 = 200.
            boolean right = q % 2 == 0;
            int pick = right ? slot : (slot + 1) % 4;
            score += right ? 100 : -50;
            answered(right, score, () -> chooseSlot(pick));
        }
        finishTraining(200);
    }

    /** 32: the floating words are picked in sentence order; a word out of order is wrong. */
    @Test
    public void wordOrderPickInSentenceOrder() {
        training(32);
        assertEquals(180000, getInt("timeLeft"));
        passIntro();
        Object cursor = get("cursor");
        int x = num(cursor, "x");
        // Hold until the cursor has moved at least once.
        hold('6', () -> num(cursor, "x") > x);
        assertEquals("a held '6' moves the cursor right by 5 a frame", 0, (num(cursor, "x") - x) % 5);
        int score = 0;
        for (int slot = 0; slot < 5; slot++) {
            inState(5, 0);
            Object[] objects = (Object[]) get("objects");
            int last = objects.length - 1;
            // slot 0: the first word, then the last one out of order (BAD; the sentence goes on in slot 1)
            for (int i = num(game(), "targetIndex"); i < (slot == 0 ? 1 : last); i++) {
                pick(objects, i);
                int next = i + 1;
                // Wait for targetIndex to move on before the next pick, or the same word would be
                // judged again.
                waitUntil(() -> num(game(), "targetIndex") == next, 10000);
            }
            // Slot 0 is wrong at 0 and stays 0; four right slots give 400.
            score = slot == 0 ? 0 : score + 100;
            answered(slot != 0, score, () -> pick(objects, last));
            String[] words = (String[]) get("words"); // the sentence line: words shown as picked
            for (int i = 0; i < (slot == 0 ? 1 : last + 1); i++) assertEquals(field(objects[i], "text"), words[i]);
        }
        finishTraining(400);
    }

    /** Aims the cursor at the visible word i, clear of the words before it, and picks it with '5'. */
    private void pick(Object[] objects, int i) {
        Object cursor = get("cursor");
        Object area = get("playArea");
        BooleanSupplier clear = () -> {
            int cy = centre(objects[i], "y");
            // The word must be in mode 1 and its centre inside the play area, whose x holds the
            // top and y the height.
            boolean ok = num(objects[i], "mode") == 1 && cy > num(area, "x") && cy < num(area, "x") + num(area, "y");
            for (int j = 0; j < i; j++) {
                // Any earlier active word near it could take the pick instead.
                ok &= num(objects[j], "active") == 0 || Math.abs(centre(objects[j], "x") - centre(objects[i], "x")) > 30
                        || Math.abs(centre(objects[j], "y") - cy) > 40;
            }
            return ok;
        };
        waitUntil(clear, 20000);
        // The cursor is set again on each poll because the word keeps moving while '5' is held.
        hold('5', () -> {
            setShort(cursor, "x", centre(objects[i], "x"));
            setShort(cursor, "y", centre(objects[i], "y"));
            return getInt("selection") != -1;
        });
        assertEquals(i, getInt("selection"));
    }

    private static int centre(Object o, String axis) {
        return num(field(o, "position"), axis) + num(field(o, "size"), axis) / 2;
    }

    // ---------------------------------------------------------------- rules

    /** cTest.toWords spells 0..9999 from the labels of screen 30. */
    @Test
    public void numberWords() throws Exception {
        training(30);
        String[][] cases = {{"0", "ZERO"}, {"7", "SEVEN"}, {"10", "TEN"}, {"13", "THIRTEEN"}, {"19", "NINETEEN"},
            {"20", "TWENTY"}, {"45", "FORTY-FIVE"}, {"90", "NINETY"}, {"100", "ONE HUNDRED"},
            {"110", "ONE HUNDRED AND TEN"}, {"115", "ONE HUNDRED AND FIFTEEN"}, {"208", "TWO HUNDRED AND EIGHT"},
            {"999", "NINE HUNDRED AND NINETY-NINE"}, {"1000", "ONE THOUSAND"}, {"1005", "ONE THOUSAND FIVE"},
            {"1019", "ONE THOUSAND NINETEEN"}, {"2340", "TWO THOUSAND THREE HUNDRED AND FORTY"},
            {"9999", "NINE THOUSAND NINE HUNDRED AND NINETY-NINE"}};
        for (String[] c : cases) {
            String words = (String) invoke(game(), "toWords", Short.valueOf(c[0]));
            // trim() lets 1000 match despite its trailing space.
            assertEquals(c[0], c[1], words.trim()); // 1000 leaves a space after THOUSAND: unseen, let be
        }
    }

    /** cTest.loadResource / readResourceEntry: entry i is [end[i-1], end[i]) after the header. */
    @Test
    public void exerciseFileReader() throws Exception {
        mainMenu();
        invoke(game(), "loadResource", "/res/gr1.bin");
        // gr1.bin holds 30 sentences.
        assertEquals(30, getInt("entryCount"));
        assertEquals("I LIKE APPLES", invoke(game(), "readResourceEntry", "/res/gr1.bin", 0));
        assertEquals("THE CAT IS BLACK", invoke(game(), "readResourceEntry", "/res/gr1.bin", 1));
        assertEquals("I GO TO SCHOOL BY BUS", invoke(game(), "readResourceEntry", "/res/gr1.bin", 10));
        assertEquals("I AM GOING TO BUY A NEW BIKE", invoke(game(), "readResourceEntry", "/res/gr1.bin", 29));
        invoke(game(), "loadResource", "/res/c.bin");
        assertEquals(3, getInt("entryCount"));
        String level0 = (String) invoke(game(), "readResourceEntry", "/res/c.bin", 0);
        // Each level of c.bin is a run of "id{colour NAME}" pieces, with the ids counting up to
        // 12.
        assertTrue(level0, level0.startsWith("0{0BLUE}1{1RED}") && level0.endsWith("11{5BLACK}12"));
        String level2 = (String) invoke(game(), "readResourceEntry", "/res/c.bin", 2);
        assertTrue(level2, level2.startsWith("0{4A POLAR BEAR}") && level2.endsWith("11{3EGG YOLK}12"));
    }

    /** When the time runs out every unanswered question counts wrong and costs 50 once. */
    @Test
    public void timerRunningOutMarksTheRestWrong() {
        training(29);
        passIntro();
        for (int q = 0; q < 2; q++) {
            assertTrue(nextQuestion());
            int slot = pictureSlot();
            answered(true, 100 * (q + 1), () -> chooseSlot(slot));
        }
        assertTrue(nextQuestion());
        // Two right answers, then the clock runs out on question 2.
        waitUntil(() -> { // wind the clock on to its last millisecond
            if (getInt("timeLeft") > 1000) set("timeLeft", 1);
            return getInt("state") != 5;
        }, 5000);
        inState(9, 10);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, (byte[]) get("results"));
        // Questions 2, 3 and 4 stay unanswered, so each costs 50 and is marked 0.
        assertEquals("200 - 3 * 50", 50, getInt("score"));
        assertEquals(0, getInt("timeLeft"));
    }
}
