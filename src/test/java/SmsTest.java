/*
 * Checks the SMS screen by capturing standard output, where the stub connection prints each sent
 * message. openSms redirects System.out into this test's buffer after opening the screen, then
 * waits for sub-state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SmsTest {
    static final int SMS = 3;
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    ChipmunkScene openSms() {
        Phone.open(SMS);
        System.setOut(new PrintStream(sent, true));
        Phone.waitFor(() -> Phone.scene.subState == 1, 3000);
        return Phone.scene;
    }

    @Test
    public void sendsTheTypedNumberThenReturnsToTheMenuAfterItsPause() {
        ChipmunkScene scene = openSms();
        // CLEAR drops the trailing 9, so the address shows 555123 followed by the port 5000.
        Phone.press('5', '5', '5', '1', '2', '3', '9', Phone.CLEAR, Phone.SELECT);
        Phone.waitFor(() -> scene.subState == 3, 3000);
        long sentAt = System.currentTimeMillis();
        assertEquals("SMS to sms://555123:5000: esto es una prueba\n", sent.toString());
        Phone.waitFor(() -> scene.screen == 1, 6000);
        // The screen waits more than 2.5 s after sending before it returns to the menu.
        assertTrue(System.currentTimeMillis() - sentAt > 2500);
    }

    @Test
    public void selectWithoutDigitsSendsNothingAndAtMostFifteenDigitsAreKept() {
        ChipmunkScene scene = openSms();
        Phone.press(Phone.SELECT);
        Phone.sleep(300);
        assertEquals(4, scene.screen);
        for (int i = 0; i < 17; i++) {
            // The 17 digits are 0 to 9 then 0 to 6; the last two are dropped, so the fifteenth is
            // the value 4.
            Phone.press('0' + i % 10);
        }
        assertEquals(15, scene.digitCount);
        assertEquals(4, scene.digits[14]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> scene.screen == 1, 3000);
        assertEquals("", sent.toString());
    }
}
