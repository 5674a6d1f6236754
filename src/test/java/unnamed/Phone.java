/*
 * Runs the game's MIDlet in MicroEmulator's headless mode and feeds it key events through the
 * emulator's display access, so tests act only through keys and by reading game fields. start
 * boots the MIDlet once, and newGame goes from any state to a fresh AdventureCanvas. tap,
 * holdUntil and tapUntil press keys, while waitFor and settle poll fields under time limits and
 * fail with AssertionError instead of hanging.
 */
package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import src.RpgMidlet;

/**
 * Test helper: starts the real MIDlet in MicroEmulator without a window and presses its keys
 * through the emulator, so they are queued in order with the game's paints.
 */
final class Phone {

    /**
     * Negative key codes handed to keyPressed: the arrows, select and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Lambdas that read game fields. They are polled repeatedly, so they must have no side
     * effects.
     */
    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet once per JVM (Surefire forks one for each test class). */
    static synchronized void start() {
        if (RpgMidlet.instance == null) {
            // The system class loader is passed so that the MIDlet runs in the tests' class loader
            // and its statics are the ones the tests read.
            Headless.main(new String[] {"--appclassloader", "system", "src.RpgMidlet"});
        }
        waitFor(() -> RpgMidlet.menuCanvas != null);
    }

    /** Starts a new game from the title menu, restarting first if a game is on. */
    static AdventureCanvas newGame() {
        start();
        if (RpgMidlet.gameScreen != null) {
            // as the game menu's restart entry does, on the emulator's event thread
            RpgMidlet.display.callSerially(() -> RpgMidlet.restartGame());
            waitFor(() -> RpgMidlet.gameScreen == null && RpgMidlet.menuCanvas != null);
        }
        MenuCanvas menu = RpgMidlet.menuCanvas;
        // Below 80 the intro is running, and the first SELECT only skips it. The wait for a value
        // above 80 covers both cases before the next SELECT starts the game.
        if (menu.introTimer < 80) tap(SELECT);
        waitFor(() -> menu.introTimer > 80);
        tap(SELECT);
        // isShown makes sure the canvas is on screen, so that the key events which follow reach
        // it.
        waitFor(() -> RpgMidlet.gameScreen != null && RpgMidlet.gameScreen.isShown());
        return RpgMidlet.gameScreen;
    }

    static void press(int code) {
        // Goes through the emulator's display, so the event is queued like a real key rather than
        // called on the canvas directly.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key, holding it long enough for a few frames to be painted. */
    static void tap(int code) {
        // Holding for 100 ms lets several frames see the key, and the 60 ms after release keeps
        // two taps from merging.
        press(code);
        sleep(100);
        release(code);
        sleep(60);
    }

    /** Taps a key until the condition holds, at most fifteen times. */
    static void tapUntil(int code, Condition condition) {
        // The condition is checked before each tap, so no key is pressed if it already holds, and
        // fifteen taps cover any wrap in these menus.
        for (int i = 0; i < 15 && !condition.holds(); i++) tap(code);
        if (!condition.holds()) {
            throw new AssertionError("the key never brought the game there");
        }
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void holdUntil(int code, Condition condition) {
        press(code);
        try {
            waitFor(condition);
        } finally {
            release(code);
        }
    }

    /** Waits at most ten seconds for the condition, polling every 10 ms. */
    static void waitFor(Condition condition) {
        // A condition that holds on entry returns at once without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(10);
        }
    }

    /** Waits until the value that the probe reads stays the same for 300 ms, and returns it. */
    static int settle(IntProbe probe) {
        // stableSince restarts on every change, so the value must stay unchanged for 300 ms in a
        // row, and the whole wait still ends after 10 s.
        int last = probe.read();
        long end = System.currentTimeMillis() + 10000;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - stableSince < 300) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the value never settled");
            }
            sleep(20);
            int now = probe.read();
            if (now != last) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
        return last;
    }

    interface IntProbe {
        int read();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
