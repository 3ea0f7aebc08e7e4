/*
 * Drives the menu and each screen of the one running game through simulated key presses, checking
 * the scene's public fields rather than its pixels, except in the pause test. Each test opens a
 * screen with Phone.open or openGrid and ends with back(), so the next test finds the menu again.
 * openGrid waits for sub-state 2, the point where the grids take input. Sound numbers give a
 * worked check of the cell pressed: on the easy grid the sound is the cell index plus 2, and on
 * the hard grid it is the index plus 11.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

public class JobsTest {
    /**
     * Menu entry types as Phone.select matches them against scene.itemTypes; type 5 is the exit
     * that ExitTest selects.
     */
    static final int EASY = 0, HARD = 1, DOWNLOADS = 2, SMS = 3, ABOUT = 4;

    static ChipmunkScene openGrid(int type) {
        Phone.open(type);
        Phone.waitFor(() -> Phone.scene.subState == 2, 5000);
        return Phone.scene;
    }

    /**
     * Waiting for screen 1 keeps the next press from landing on a screen that is still closing.
     */
    static void back() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.scene.screen == 1, 5000);
    }

    @Test
    public void menuMovesOpensSettledEntriesAndEachScreenGoesBack() {
        ChipmunkScene scene = Phone.start();
        int first = scene.selectedIndex;
        // The direction depends on whether the cursor starts at index 0, so the move away and back
        // works either way.
        Phone.press(first == 0 ? Phone.DOWN : Phone.UP);
        assertTrue(scene.selectedIndex != first);
        Phone.press(first == 0 ? Phone.UP : Phone.DOWN);
        assertEquals(first, scene.selectedIndex);
        for (int type : new int[] {EASY, HARD, DOWNLOADS, SMS}) {
            // Only the two grids need the sub-state 2 wait; downloads and SMS just need the screen
            // to change.
            if (type < DOWNLOADS) {
                openGrid(type);
            } else {
                Phone.open(type);
            }
            back();
            // The entries slide in again: select does nothing until the chosen one has settled.
            Phone.press(Phone.SELECT);
            assertEquals(1, scene.subState);
        }
    }

    @Test
    public void easyGridPressesCellsAndArrowsWrap() {
        ChipmunkScene scene = openGrid(EASY);
        // Key '3' is cell index 2 and plays sound 4, which is index plus 2.
        Phone.press('3');
        assertEquals(2, scene.selectedIndex);
        assertEquals(4, scene.canvas.currentSound);
        // From cell 1, UP wraps to 7, the bottom of the same column, so the grid is 3 by 3: 1 - 3
        // + 9 = 7.
        Phone.press('2', Phone.UP);
        assertEquals(7, scene.selectedIndex);
        // RIGHT from the last cell, 8, wraps to 0, not to the start of its row.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, scene.selectedIndex);
        // LEFT from 0 wraps to 8, and DOWN from 8 wraps to 2: 8 + 3 - 9.
        Phone.press(Phone.LEFT, Phone.DOWN);
        assertEquals(2, scene.selectedIndex);
        back();
    }

    @Test
    public void countdownTimerIsSetCountsDownAndPressesTheSelectedCell() {
        ChipmunkScene scene = openGrid(EASY);
        // '7' selects index 6, RIGHT moves to 7, and the left soft key opens the timer, which
        // starts at 10.
        Phone.press('7', Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(4, scene.subState);
        assertEquals(10, scene.countdown);
        Phone.hold(Phone.UP, 500);
        assertTrue(scene.countdown > 12);
        // Holding DOWN for longer than UP was held brings the count back to exactly 10, so 10 is
        // its floor.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(10, scene.countdown);
        Phone.hold(Phone.UP, 200);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, scene.subState);
        int started = scene.countdown;
        Phone.sleep(1600);
        // One or two steps in 1.6 s allows for timing while showing about one step per second.
        assertTrue(scene.countdown == started - 1 || scene.countdown == started - 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, scene.subState);
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT);
        assertEquals(5, scene.subState);
        long start = System.currentTimeMillis();
        Phone.waitFor(() -> scene.subState == 2, 13000);
        // The count runs for more than 9 s before cell 7 is pressed, giving sound 7 + 2.
        assertTrue(System.currentTimeMillis() - start > 9000);
        assertEquals(2 + 7, scene.canvas.currentSound);
        back();
    }

    @Test
    public void hardGridRecordsPressesAndPlaysThemBack() {
        ChipmunkScene scene = openGrid(HARD);
        // '1', '5' and '9' are cells 0, 4 and 8; the last plays sound 19, index plus 11.
        Phone.press('1', '5', '9');
        assertEquals(19, scene.canvas.currentSound);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(scene.replaying);
        List<Integer> played = new ArrayList<>();
        boolean going;
        do {
            // going is read before the sample, so the last sound is still logged after replaying
            // turns false. The first change is compared with 19, the sound already playing, so
            // only replayed sounds are listed.
            going = scene.replaying;
            int sound = scene.canvas.currentSound;
            if (sound != (played.isEmpty() ? 19 : played.get(played.size() - 1))) {
                played.add(sound);
            }
            Phone.sleep(5);
        } while (going);
        assertEquals(java.util.Arrays.asList(11, 15, 19), played);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(scene.replaying);
        // A second left soft press during the replay stops it.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(scene.replaying);
        back();
    }

    @Test
    public void downloadsStepThroughSevenEntriesAndHandEachAddressToThePhone() {
        List<String> urls = new ArrayList<>();
        // MicroEmulator reports each URL the MIDlet hands to the device as a message, so the
        // listener collects them.
        Message.addListener((level, title, text, thrown) -> urls.add(text));
        ChipmunkScene scene = Phone.start();
        Phone.open(DOWNLOADS);
        int first = scene.downloadIndex;
        for (int i = 0; i < 7; i++) {
            // Waiting for sub-state 2 lets each entry finish arriving before it is selected.
            Phone.waitFor(() -> scene.subState == 2, 5000);
            Phone.press(Phone.SELECT);
            Phone.press(Phone.RIGHT);
        }
        Phone.waitFor(() -> scene.subState == 2, 5000);
        // Seven RIGHT moves wrap back to the starting entry.
        assertEquals(first, scene.downloadIndex);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> scene.subState == 2, 5000);
        // LEFT wraps backwards: from entry 0, (0 + 6) % 7 gives the last entry, 6.
        assertEquals((first + 6) % 7, scene.downloadIndex);
        Phone.waitFor(() -> urls.size() == 7, 2000);
        // Seven distinct texts show that each entry hands over its own address.
        assertEquals(7, new java.util.HashSet<>(urls).size());
        String prefix = "MIDlet requests that the device handle the following URL: ";
        assertTrue(urls.contains(prefix + "http://servlet-host.example:8080/ChipmunkServlet/1?w=176"));
        assertTrue(urls.contains(prefix + "http://downloads.example/chip/cippi_contact.gif"));
        back();
    }

    @Test
    public void aboutImageDropsInAndAnyKeyReturns() {
        Phone.open(ABOUT);
        ChipmunkScene scene = Phone.scene;
        // The image has landed at sub-state 1 with subTimer 0, and from then on any key returns to
        // the menu.
        Phone.waitFor(() -> scene.subState == 1 && scene.subTimer == 0, 3000);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> scene.screen == 1, 3000);
    }

    @Test
    public void pauseAndResumeShowBlankFramesThenCarryOn() throws Exception {
        Phone.open(SMS);
        ChipmunkScene scene = Phone.scene;
        Phone.press('4', '2');
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        // The display's context field is private, so reflection is used to reach the component
        // whose repaints are watched.
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        int[] blank = {0};
        int[] centre = new int[1];
        ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(image -> {
            // Reads the pixel at (88, 110) of each repainted frame and counts the frame as blank
            // when its RGB, ignoring alpha, is black.
            image.getRGB(centre, 0, 1, 88, 110, 1, 1);
            if ((centre[0] & 0xffffff) == 0) {
                blank[0]++;
            }
        });
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        // Pausing and restarting the way the host does must produce at least one blank frame.
        access.pauseApp();
        access.startApp();
        Phone.waitFor(() -> blank[0] > 0, 2000);
        Phone.press('7');
        assertEquals(4, scene.screen);
        // The digits typed before the pause survive it, so the new 7 is appended to 4, 2.
        assertArrayEquals(new int[] {4, 2, 7}, java.util.Arrays.copyOf(scene.digits, scene.digitCount));
        back();
    }
}
