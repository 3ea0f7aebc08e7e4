/*
 * Selects the exit entry, type 5, then waits for the game MIDlet to close and expects
 * MicroEmulator's launcher to take its place.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndTheLauncherShows() {
        Phone.select(5);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainClass), 5000);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
