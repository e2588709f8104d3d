import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless host inside the test JVM, once per JVM, and feeds it
 * keys and taps as the host does. Waits poll, since the canvas paints one frame every 200 ms.
 */
final class Host {
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static CatCanvas canvas;

    /**
     * Being synchronized with the null check, the host starts once per JVM; later calls return at
     * once, whatever size they give.
     */
    static synchronized void start(int width, int height) {
        if (canvas != null) return;
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
            "--resizableDevice", "" + width, "" + height, "JMIDlet"}));
        // A daemon thread, so the running host does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", () -> CatCanvas.instance != null);
        canvas = CatCanvas.instance;
    }

    /** Starts the 360×640 phone and waits for the main menu, or for the game where one runs. */
    static void startPhone() {
        start(360, 640);
        // 96 is the narrow-screen notice and 22 is loading; neither is the menu.
        waitFor("the menu", () -> !is("state", 96) && !is("state", 22));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up with a failed assertion after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            pause(5);
        }
    }

    /** Presses and releases a key until the condition holds: a press during a paint is lost. */
    static void press(int keyCode, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            canvas.keyPressed(keyCode);
            // Held 30 ms, then polled for about a second before the key goes down again, so the
            // condition must be one a repeated press also reaches.
            pause(30);
            canvas.keyReleased(keyCode);
            for (int i = 0; i < 200; i++) {
                if (until.getAsBoolean()) return;
                pause(5);
            }
            assertTrue("key " + keyCode + " changed nothing", System.currentTimeMillis() < end);
        }
    }

    static void tap(int x, int y) {
        // Press only, with no release and no wait; tests read the effect right after.
        canvas.pointerPressed(x, y);
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = CatCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean is(String name, int value) {
        // The field must hold an Integer; null would throw on unboxing.
        return (Integer) get(name) == value;
    }

    /** The RGB of a part of what the canvas draws, painted offscreen as the host paints it. */
    static int[] screen(int x, int y, int width, int height) {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        // Alpha is dropped so colours compare as 0xRRGGBB.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Brings the program back to the main menu with its own keys. */
    static void toMenu() {
        startPhone();
        if (is("state", 1)) {
            // The game is left only once recording is over.
            waitFor("the cat idle", () -> CatCanvas.recordMode == 0 && CatCanvas.recordState == -1);
            press(SOFT_RIGHT, () -> is("state", 6));
        }
        // In state 6, the question, the left soft key confirms; elsewhere the right soft key backs
        // out.
        if (!is("state", 0)) press(is("state", 6) ? SOFT_LEFT : SOFT_RIGHT, () -> is("state", 0));
    }

    /** Starts a new game from the menu, unless one runs, and waits for the idle cat. */
    static void toGame() {
        startPhone();
        if (!is("state", 1)) {
            toMenu();
            if (!is("menuIndex", 0)) press(LEFT, () -> is("menuIndex", 0));
            press(FIRE, () -> is("state", 22));
            waitFor("the game", () -> is("state", 1));
        }
        idle();
    }

    /** Waits for the next paint to start, and so for the one under way to end. */
    static void nextPaint() {
        int painted = CatCanvas.frameCount;
        waitFor("the next paint", () -> CatCanvas.frameCount != painted);
    }

    static void idle() {
        waitFor("the idle cat", () -> is("action", 0) && CatCanvas.recordMode == 0);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
