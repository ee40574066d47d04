import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Base class of the game's tests: each test gets a fresh Englishtrainer MIDlet (new class
 * loader, so fresh statics; empty in-memory record store) in one headless MicroEmulator per JVM.
 */
public abstract class GameTestBase {
    /** Key codes of the default device; digits are their characters, e.g. press('5'). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;
    /** The running game's MIDlet. */
    protected MIDlet midlet;

    @Before
    public void startGame() {
        launch(new MemoryRecordStoreManager());
    }

    @After
    public void stopGame() throws Exception {
        if (midlet == null) return;
        // A null context means the game already destroyed itself; only a running game is destroyed
        // here.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) context.getMIDletAccess().destroyApp(true);
        midlet = null;
        // Waits until no thread of this game is still running when the next test launches; fails
        // after 15 s.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("MIDletThread-")), 15000);
    }

    /** True once the MIDlet is destroyed (for example after the game called notifyDestroyed). */
    protected boolean gameEnded() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Ends the game and starts it again on the same record store. */
    protected void restartGame() throws Exception {
        stopGame();
        // The store manager still set in common is this test's, so the restarted game reads what
        // the last one saved.
        launch(common.getRecordStoreManager());
    }

    private void launch(RecordStoreManager store) {
        // The first launch in the JVM creates the headless emulator; later ones reuse it through
        // common.
        if (common == null) {
            new Headless();
            common = (Common) MIDletBridge.getMicroEmulator();
        }
        common.initParams(new ArrayList<>(Arrays.asList("--logCallLocation", "false", "Englishtrainer")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.setRecordStoreManager(store);
        // A new MIDlet is detected by comparing with the one current before initMIDlet. If
        // start-up failed the current one stays the same (or null), so this fails at once rather
        // than at a later timeout.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(true); // runs startApp on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == before || gameEnded()) throw new AssertionError("Englishtrainer did not start; see the log above");
    }

    /** Presses and releases each key in turn, then waits until the event thread has handled them. */
    protected void press(int... keyCodes) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int k : keyCodes) {
            display.keyPressed(k);
            display.keyReleased(k);
        }
        // The no-op task is queued behind the key events, so once it has run they have been
        // handled.
        onEventThread(() -> null);
    }

    /** Runs the call on the emulator's event thread (after the events queued before it) and returns its result; null once the game has ended. */
    protected <T> T onEventThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        try {
            // callSerially throws once the game has ended; any other failure is passed on.
            Display.getDisplay(midlet).callSerially(task);
        } catch (RuntimeException e) { // the game has just ended
            if (gameEnded()) return null;
            throw e;
        }
        // If the game ends first the task may never run, so the wait also stops on gameEnded and
        // the call then yields null.
        waitUntil(() -> task.isDone() || gameEnded(), 10000);
        try {
            // task.get rethrows the call's exception inside an ExecutionException, and it reaches
            // the caller wrapped again in a RuntimeException.
            return task.isDone() ? task.get() : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls the condition every 10 ms; fails the test after timeoutMs. */
    protected static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the clock, so it is checked at least once even with a
            // zero timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the screen is shown and its set-up steps have run (menus count step to 10). */
    protected void at(int screen) {
        waitUntil(() -> getInt("currentScreen") == screen && getInt("step") == 10, 20000);
    }

    /** Presses each key and waits until the game's frame (on the event thread) has handled it. */
    protected void key(int... keys) {
        for (int k : keys) {
            press(k);
            // lastKeySlot back below 0 means the game has taken the queued key; the following
            // no-op task then waits out the rest of that event-thread run.
            waitUntil(() -> getInt("lastKeySlot") < 0, 5000);
            onEventThread(() -> null);
        }
    }

    /** Waits until the exercise is in the state and has run the given number of steps in it. */
    protected void inState(int state, int step) {
        try {
            waitUntil(() -> getInt("state") == state && getInt("step") >= step, 20000);
        } catch (AssertionError e) {
            // Reports the state and step actually reached, read again after the timeout.
            throw new AssertionError("state " + getInt("state") + " step " + getInt("step") + ", not " + state + "/" + step, e);
        }
    }

    /** Calls the target's method name (a static one of cGame when target is null) through a method handle. */
    protected Object invoke(Object target, String name, Object... args) throws Exception {
        // cGame is loaded through the running MIDlet's class loader. Each test has a new loader,
        // so any other loader would reach a different copy of the class and its statics, not the
        // live game's.
        Class<?> c = target != null ? target.getClass() : Class.forName("cGame", true, midlet.getClass().getClassLoader());
        for (Method m : c.getDeclaredMethods()) {
            // Methods match by name and parameter count only, and the first match is called, so
            // overloads of equal arity cannot be told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // a method handle: Method.invoke would soon define an accessor class in the game's loader, which fails
                try {
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (Throwable e) {
                    // Checked and runtime exceptions pass through unchanged; errors are wrapped.
                    throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls the static method cGame.name on the event thread. */
    protected Object call(String name, Object... args) {
        return onEventThread(() -> invoke(null, name, args));
    }

    /** Start-up with sound off (OK on the preselected row "no"), then the main menu. */
    protected void mainMenu() {
        // Screen 0 is the sound question; FIRE takes the preselected "no".
        at(0);
        key(FIRE);
        at(1);
    }

    /** Main menu → play → exam → one player → the player list. */
    protected void players() {
        mainMenu();
        key(FIRE);
        at(9);
        key(FIRE);
        at(10);
        key(FIRE);
        at(11);
    }

    private static final String[] TAPS = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    /** Types one letter with multi-tap and waits for the 600 ms commit. */
    protected void letter(char c) {
        String before = (String) get("text");
        for (int k = 0; k < TAPS.length; k++) {
            // A key not holding the letter gives indexOf -1, so zero taps. For example, 'n' is at
            // 1 in "mno" (k 4), so '6' is tapped twice. A character in no group gets no taps, and
            // the wait below times out.
            int taps = TAPS[k].indexOf(Character.toLowerCase(c)) + 1;
            for (int t = 0; t < taps; t++) key('2' + k);
        }
        // Each letter is committed before the next is typed, so two letters on one key (m and o)
        // are not merged into one cycle.
        waitUntil(() -> (before + Character.toUpperCase(c)).equals(get("text")), 5000);
    }

    /** From the player list's add row: types the name and confirms it with OK. */
    protected void addPlayer(String name) {
        key(FIRE);
        at(26);
        for (char c : name.toCharArray()) letter(c);
        key(SOFT_LEFT);
        at(11);
    }

    /** Start-up (sound off) → main menu → play → training → group/exercise → level 0 → intro. */
    protected void training(int gameId) {
        mainMenu();
        // a training exercise opens once it was passed in an exam: best level 1 of the exercise
        ((byte[]) get("bestLevels"))[gameId - 29] = 1;
        key(FIRE);
        at(9);
        key(DOWN, FIRE);
        at(12);
        // Groups hold three exercises each: 33 is group 1, row 1.
        for (int i = 0; i < (gameId - 29) / 3; i++) key(DOWN);
        key(FIRE);
        for (int i = 0; i < (gameId - 29) % 3; i++) key(DOWN);
        key(FIRE);
        at(14);
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == gameId, 5000);
        // State 1 step 3 is the intro page; training always starts at level 0 in play mode 2.
        inState(1, 3);
        assertEquals(0, getInt("difficulty"));
        assertEquals(2, getInt("playMode"));
    }

    /** The option slot holding the word of the picture shown (29: picture q goes with word q). */
    protected int pictureSlot() {
        short answer = ((short[]) get("questions"))[getInt("questionIndex")];
        byte[] options = (byte[]) get("options");
        for (int i = 0; i < 4; i++) if (options[i] == answer) return i;
        throw new AssertionError("the picture's word is not offered");
    }

    /** Waits for the next question (state 5) unless the exercise is over. */
    protected boolean nextQuestion() {
        // && binds before ||: either state 5 with step ≥ 2, or state 9.
        waitUntil(() -> getInt("state") == 5 && getInt("step") >= 2 || getInt("state") == 9, 20000);
        return getInt("state") == 5;
    }

    /** The exercises, cGame.testScreen. */
    protected Object game() {
        return get("testScreen");
    }

    /** A field of a game object such as testScreen or a cObject. */
    protected static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static int num(Object o, String name) {
        return ((Number) field(o, name)).intValue();
    }

    protected static void setShort(Object o, String name, int v) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // The field must be a short; v keeps only its low 16 bits.
            f.setShort(o, (short) v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key down until the condition holds (the game reads held keys every frame). */
    protected void hold(int key, BooleanSupplier until) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(key);
        try {
            waitUntil(until, 10000);
        } finally {
            d.keyReleased(key);
            onEventThread(() -> null);
        }
    }

    private Field field(String name) throws Exception {
        // This uses the same loader as the running MIDlet, so the statics read and written are the
        // live game's, not another copy of cGame.
        Field f = Class.forName("cGame", true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The game's static field cGame.name (boxed; arrays as they are). */
    protected Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A numeric static field of cGame as an int. */
    protected int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Sets the static field cGame.name; a number is converted to the field's numeric type. */
    protected void set(String name, Object value) {
        try {
            Field f = field(name);
            Class<?> t = f.getType();
            if (value instanceof Number) {
                Number n = (Number) value;
                // Field.set only widens, so an Integer put into a byte or short field would throw;
                // it is narrowed first, e.g. Integer 300 into a short field stores (short) 300.
                // Booleans, arrays and null pass unchanged.
                value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                        : t == long.class ? (Object) n.longValue() : t == int.class ? (Object) n.intValue() : value;
            }
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The records of "EnglishtrainerCp" as text, [i] = record i+1 (null if deleted); empty when there is no store. */
    protected String[] records() {
        try {
            RecordStore rs = RecordStore.openRecordStore("EnglishtrainerCp", false);
            try {
                // Record ids start at 1, so the next id less one is the number of ids ever used,
                // deleted ones included; an empty store gives length 0.
                String[] out = new String[rs.getNextRecordID() - 1];
                for (int id = 1; id <= out.length; id++) {
                    try {
                        byte[] b = rs.getRecord(id);
                        // getRecord gives null for a record of no bytes; that is stored as "",
                        // kept apart from deleted ids.
                        out[id - 1] = b == null ? "" : new String(b);
                    } catch (InvalidRecordIDException deleted) {
                        // stays null
                    }
                }
                return out;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return new String[0];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A copy of the phone's screen (176x176 on the default device; the game's 132x176 area at x 22). */
    protected BufferedImage screen() {
        return onEventThread(() -> {
            // Copied on the event thread so the game does not draw into the image midway.
            java.awt.Image img = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(img, 0, 0, null);
            return copy;
        });
    }

    /** Saves the screen as target/screens/NAME.png, for looking at while debugging. */
    protected void saveScreen(String name) throws Exception {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(screen(), "png", f);
    }
}
