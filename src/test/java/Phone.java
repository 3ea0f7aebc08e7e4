/*
 * Launches MicroEmulator's Headless host on its own thread on the first call and keeps the MIDlet
 * and its scene in static fields, which every later call reuses. Keys go straight to the MIDlet's
 * DisplayAccess as press and release events. waitFor polls a condition every 20 ms and throws
 * AssertionError when its deadline passes. select and open build on start, so a test can begin
 * from the settled menu as long as the previous test returned to it.
 */
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator without a window, as the host does, and presses its keys.
final class Phone {
    /**
     * RulesTest shows how the canvas maps these negative codes; digit keys are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    static MainClass midlet;
    static ChipmunkScene scene;

    // ChipmunkScene.stage is static, so the MIDlet starts once per JVM.
    static ChipmunkScene start() {
        if (scene == null) {
            System.setProperty("java.awt.headless", "true");
            // The host loads MainClass through the system class loader the tests use, so the cast
            // below succeeds.
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "MainClass"})).start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainClass, 10000);
            midlet = (MainClass) MIDletBridge.getCurrentMIDlet();
            scene = midlet.gameState;
        }
        // This wait also runs when the game has already started, so every caller gets an idle menu
        // with each entry slid into place.
        waitFor(() -> scene.screen == 1 && scene.subState == 1 && settled(), 15000);
        return scene;
    }

    static boolean settled() {
        for (int i = 0; i < scene.itemCount; i++) {
            if (scene.xPositions[i] != scene.centerX) {
                return false;
            }
        }
        // With no items the loop passes trivially, so an empty menu counts as not settled.
        return scene.itemCount > 0;
    }

    static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void hold(int key, long millis) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        // The pause after each release gives the game time to act before the next key or check.
        sleep(150);
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 30);
        }
    }

    // From the settled menu, moves to the entry of the given type and selects it.
    static void select(int type) {
        start();
        // Steps by comparing types, which assumes itemTypes ascend; the type must be present in
        // the menu.
        while (scene.itemTypes[scene.selectedIndex] != type) {
            press(scene.itemTypes[scene.selectedIndex] < type ? DOWN : UP);
        }
        press(SELECT);
    }

    static void open(int type) {
        select(type);
        // Returns as soon as the menu is left, not when the new screen is ready.
        waitFor(() -> scene.screen != 1, 5000);
    }
}
