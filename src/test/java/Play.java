import static org.junit.jupiter.api.Assertions.fail;

import com.nttdocomo.ui.Display;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the application as the host does, on the stand-in runtime with the shipped
 * sample game, presses keys through the stand-in's key input and waits for the game's own state.
 */
class Play implements AutoCloseable {
    static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT2 = 22;
    static final int TITLE = 3, START = 4, GAME = 5, END = 6, CLOSING = 7;
    static final int WALK = 1, SCRIPT = 2, COMMAND = 3;

    final m11RPGid_MainCanvas cv;
    final m11RPGid_GameStatus st;

    /** Starts the game with the scratchpad in dir and waits for the title screen. */
    Play(Path dir) {
        System.setProperty("scratchpad.file", dir.resolve("scratchpad").toString());
        new m11RPGid().start();
        cv = (m11RPGid_MainCanvas) Display.getCurrent();
        st = cv.m11RPGid_status;
        await(() -> app() == TITLE && proc() == 2);
    }

    /** A new game, past the title and the opening event, walking at (10, 7) in the village. */
    static Play newGame(Path dir) {
        Play p = new Play(dir);
        p.tap(SELECT);
        p.await(() -> p.app() == GAME);
        p.finishScript();
        return p;
    }

    int app() {
        return (Integer) get(cv, "app_status");
    }

    int proc() {
        return (Integer) get(cv, "process_status");
    }

    int stage() {
        return ((m11RPGid_ScriptContext) get(cv, "scriptContext")).stage;
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Waits for n more frames of the game loop. */
    void frames(int n) {
        long target = cv.getFrameCount() + n;
        await(() -> cv.getFrameCount() >= target);
    }

    /**
     * Holds a key for two frames, so the loop sees it, then lets it go for three, so the loop has
     * also seen the release and acted on it.
     */
    void tap(int key) {
        press(0, key);
    }

    void cancel() {
        press(1, 0);
    }

    private void press(int group, int key) {
        cv.setKey(group, key, true);
        frames(2);
        cv.setKey(group, key, false);
        frames(3);
    }

    /** Moves a dialog's cursor down n rows, then selects. */
    void choose(int n) {
        for (int i = 0; i < n; i++) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    /** One step on the stick, done when the scroll has finished. */
    void step(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
            await(() -> (Integer) get(cv, "scroll_state") == 0);
        }
    }

    /** Turns the pages of the running script with select until it hands back to walking. */
    void finishScript() {
        tapUntil(() -> proc() == WALK, "the script to end");
    }

    /** Taps select until the field command menu waits for a choice again. */
    void untilCommandMenu() {
        tapUntil(() -> (Integer) get(cv, "command_status") == 3, "the command menu");
    }

    /**
     * Taps select until the game is in the state given; before each tap it lets two frames pass,
     * so states that move on by themselves are not tapped through.
     */
    void tapUntil(BooleanSupplier done, String what) {
        for (int i = 0; i < 60; i++) {
            frames(2);
            if (done.getAsBoolean()) {
                return;
            }
            tap(SELECT);
        }
        fail("never came: " + what);
    }

    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for the game");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the game thread at APPSTATE_CLOSING and stops its tune. */
    public void close() throws InterruptedException {
        set(cv, "app_status", CLOSING);
        ((Thread) get(cv, "thread")).join(10_000);
        ((m11RPGid_BGMPlayer) get(cv, "bgmPlayer")).stop();
    }
}
