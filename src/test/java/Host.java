import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's host without a window and drives it
 * the way a player does: keys go through GameCanvas.keyPressed and keyReleased.
 */
final class Host {
    /**
     * These are key codes as the canvas receives them: the characters '5', '*', '#', '0', '2',
     * '4', '6' and '8'.
     */
    static final int FIRE = 53, STAR = 42, POUND = 35, ZERO = 48;
    static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    private Host() { }

    /** The running game's canvas, after the main menu has opened. */
    static synchronized GameCanvas canvas() {
        if (GameCanvas.instance == null) {
            // The system class loader makes the game's classes the same ones the tests see, so
            // GameCanvas.instance is the game's own. 128 x 160 is the screen size the tests draw
            // and measure against.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160", "GameMIDlet"});
            waitUntil(() -> GameCanvas.instance != null && screen() instanceof MenuScreen
                    && (Integer) call(screen(), "getState") == 1);
        }
        return GameCanvas.instance;
    }

    static Object screen() {
        return get(GameCanvas.instance, "screen");
    }

    static BattleScreen battle() {
        return (BattleScreen) screen();
    }

    static int mode() {
        return (Integer) get(battle(), "currentMode");
    }

    /** Runs the action on the emulator's event thread, between two frames of the game loop. */
    static void onGameThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // The result and any failure pass back to the waiting thread through the latch and the
        // one-slot array.
        Display.getDisplay((MIDlet) get(canvas(), "midlet")).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            // An action still running after 10 seconds is not waited for.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runtime exceptions come back as they were. Other throwables, including the
        // AssertionError of an assert inside the action, come back wrapped in an AssertionError.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** A short press: one frame of the game loop runs between the key going down and up. */
    /** Calls a method of the game on the emulator's event thread and returns its result. */
    static Object callOnGame(Object target, String name, Object... args) {
        Object[] result = new Object[1];
        onGameThread(() -> result[0] = call(target, name, args));
        return result[0];
    }

    /** True while a battle shows the hint that level 1 pops up every ten seconds of game time. */
    static boolean hintShown() {
        Object screen = screen();
        // String.valueOf keeps a null text from failing the check.
        return screen instanceof BattleScreen && (Boolean) get(screen, "overlayShown")
                && String.valueOf(get(get(screen, "messageBox"), "text")).startsWith("Hint");
    }

    /** Presses the key, after answering a hint with fire as a player does. */
    static void press(int keyCode) {
        // The hint would take the key otherwise. Fire itself needs no answer first, since fire is
        // what closes the hint.
        if (keyCode != FIRE && hintShown()) {
            press(FIRE);
        }
        onGameThread(() -> call(canvas(), "keyPressed", keyCode));
        // The empty call keeps the key down for one more pass of the event thread, so the game
        // loop sees it held before the release.
        onGameThread(() -> { });
        onGameThread(() -> call(canvas(), "keyReleased", keyCode));
        // Gives the game time to react before the caller checks.
        pause(40);
    }

    /** Presses the key again, as a player does, until the game shows that it took the press. */
    static void pressUntil(int keyCode, BooleanSupplier taken) {
        // A press the game dropped is tried again, up to 40 times. After that, waitUntil still
        // gives a slow reaction its full 20 seconds.
        for (int n = 0; n < 40 && !taken.getAsBoolean(); n++) {
            press(keyCode);
        }
        waitUntil(taken);
    }

    /** Opens a scene as the menus do and waits for the player's turn in a battle. */
    static BattleScreen startBattle(int start) {
        openScene(1, start);
        waitUntil(() -> battle().isLoaded());
        skipToMode(6);
        return battle();
    }

    /** Switches scenes as the game does and waits for the new screen. */
    static Object openScene(int scene, int start) {
        // canvas() starts the game on first use. Screens are compared by identity, so only a new
        // screen object ends the wait.
        Object before = canvas() == null ? null : screen();
        onGameThread(() -> GameCanvas.instance.requestScene(scene, start));
        waitUntil(() -> screen() != before && screen() != null);
        return screen();
    }

    /** Answers the messages on the way with fire until the battle reaches the mode. */
    static void skipToMode(int mode) {
        // At most 200 rounds of answering messages, then the usual 20-second wait.
        for (int n = 0; n < 200 && mode() != mode; n++) {
            if ((Boolean) get(battle(), "overlayShown")) {
                press(FIRE);
            } else {
                pause(20);
            }
        }
        waitUntil(() -> mode() == mode);
    }

    static void moveCursorTo(int row, int col) {
        MapView map = (MapView) get(battle(), "map");
        waitUntil(() -> map.isCursorVisible() && !map.isPanning());
        while (map.getCursorRow() != row || map.getCursorColumn() != col) {
            // Rows are matched first, then columns, one step at a time.
            int key = map.getCursorRow() < row ? DOWN : map.getCursorRow() > row ? UP
                    : map.getCursorColumn() < col ? RIGHT : LEFT;
            // A step in any direction changes row * 16 + column, so a change shows the press moved
            // the cursor.
            int before = map.getCursorRow() * 16 + map.getCursorColumn();
            pressUntil(key, () -> map.getCursorRow() * 16 + map.getCursorColumn() != before);
        }
    }

    /** Puts the unit on the cell, as the level data would have placed it. */
    static void at(Unit unit, int row, int col) {
        // Not bound to a thread itself; callers wrap it in onGameThread.
        unit.setRow((byte) row);
        unit.setColumn((byte) col);
    }

    static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach the expected state");
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            // Only fields declared on the target's own class are found, not inherited ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game by name; arguments of primitive types are matched by their boxes. */
    static Object call(Object target, String name, Object... args) {
        // Walks up the superclasses. The first method with the name and argument count wins, so
        // overloads with the same count are not told apart.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The game's own exception is reported, not the reflection wrapper.
                        throw new AssertionError(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
