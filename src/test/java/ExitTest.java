import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndTheLauncherShows() {
        ChipmunkScene scene = Phone.start();
        while (scene.itemTypes[scene.selectedIndex] != 5) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainClass), 5000);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
