/*
 * Checks the game's parts one at a time against known inputs: little-endian ints, the resource
 * container, packed images, string lookup, key actions, number and time formatting, saving, and
 * drawing the board panel. Pixel checks render into off-screen images on the display's event
 * thread and then compare the pixels they read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    // Images and the record store need the host; /pack is a test pack: a 3x2 image whose colour 0
    // has palette index 0, a 2x1 image whose colour 0 has index 5, then an empty entry.
    @BeforeClass
    public static void startHost() {
        Phone.start();
    }

    /**
     * The decoder and the canvas return only a length and leave the characters in a shared buffer.
     */
    static String text(char[] chars, int length) {
        return new String(chars, 0, length);
    }

    // The game's paints set the shared Graphics too, so draw between them, on the event thread.
    static void draw(Runnable drawing) throws InterruptedException {
        CountDownLatch drawn = new CountDownLatch(1);
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            drawing.run();
            drawn.countDown();
        });
        // The test fails if the queued drawing has not run within 5 s.
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void decoderReadsLittleEndianInts() {
        ResourceDecoder decoder = new ResourceDecoder(null);
        decoder.data = new byte[] {1, 2, 3, 4, (byte) 0xfe, (byte) 0x81, 0, 0};
        // 1, 2, 3, 4 give 0x04030201 with the first byte lowest, and 0xfe, 0x81 give 0x81fe, so
        // bytes are read unsigned.
        assertEquals(0x04030201, decoder.readInt(0));
        assertEquals(0x81fe, decoder.readInt(4));
    }

    @Test
    public void containerHasAThreeByteLengthAndXoredPayload() {
        // With no decoder involved, loadResource alone strips the container and leaves an 878-byte
        // payload.
        byte[] payload = new GameCanvas2().loadResource("/pack");
        assertEquals(878, payload.length);
        assertArrayEquals(new byte[] {10, 20, 30, (byte) 200, 100, 50}, java.util.Arrays.copyOf(payload, 6));
    }

    @Test
    public void decoderRebuildsPackedImages() {
        ResourceDecoder decoder = new ResourceDecoder(new GameCanvas2());
        decoder.loadResource("/pack", true);
        int[] pixels = new int[3];
        SpriteImage transparent = decoder.readImage();
        assertEquals(3, transparent.getWidth());
        assertEquals(2, transparent.getHeight());
        transparent.image.getRGB(pixels, 0, 3, 0, 0, 3, 1);
        // Colour 0 of the first image has palette index 0, so its pixel has alpha 0, while the
        // next pixel is opaque 0xc86432.
        assertEquals(0, pixels[0] >>> 24);
        assertEquals(0xffc86432, pixels[1]);
        SpriteImage opaque = decoder.readImage();
        opaque.image.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        // Here colour 0 has index 5 and stays opaque; the empty entry after it reads as null.
        assertEquals(0xff010203, pixels[0]);
        assertNull(decoder.readImage());
    }

    @Test
    public void stringsAreFoundByBlockAndIndex() {
        ResourceDecoder decoder = new ResourceDecoder(null);
        decoder.data = new byte[] {4, 0, 0, 0, 2, 0, 0, 0, 1, 'a', 0, 'b', 0, 1, 'c', 0, 'd', 'e', 0};
        decoder.readTable();
        // In this table block 1 holds "b" then "de" and block 0 holds "c" at index 1; each string
        // ends at a zero byte.
        assertEquals("de", text(decoder.textBuffer, decoder.decodeString(1, 1)));
        assertEquals("c", text(decoder.textBuffer, decoder.decodeString(0, 1)));
        assertEquals("b", text(decoder.textBuffer, decoder.decodeString(1, 0)));
    }

    @Test
    public void keysMapToActionsAndHeldKeysClearOnRelease() {
        GameCanvas2 canvas = new GameCanvas2();
        // Pairs of key code and expected action: the arrows and digits 2, 8, 4 and 6 give 3, 4, 1
        // and 2, both select and the left soft key give 5, and '1' maps to nothing, 0.
        int[][] actions = {{-1, 3}, {-2, 4}, {-3, 1}, {-4, 2}, {-5, 5}, {-6, 5}, {-7, 6}, {-8, 8},
            {'2', 3}, {'8', 4}, {'4', 1}, {'6', 2}, {'5', 5}, {'7', 7}, {'1', 0}};
        for (int[] action : actions) {
            canvas.setKey(action[0]);
            assertEquals("key " + action[0], action[1], canvas.gameAction);
        }
        canvas.setKey(-1);
        // heldKey keeps the action only while the key is down, whereas currentKey still holds it
        // after the release.
        assertEquals(1, canvas.heldKey);
        canvas.clearKey(-1);
        assertEquals(0, canvas.heldKey);
        assertEquals(1, canvas.currentKey);
    }

    @Test
    public void numbersAndTimesAreFormatted() throws InterruptedException {
        GameCanvas2 canvas = new GameCanvas2();
        canvas.allocateCharBuffers();
        assertEquals("05", text(canvas.charBuffer, canvas.formatInt(5, 2)));
        assertEquals("12", text(canvas.charBuffer, canvas.formatInt(12, 2)));
        // Width 2 pads with zeros; with 4 the value gets a sign and no padding.
        assertEquals("+7", text(canvas.charBuffer, canvas.formatInt(7, 4)));
        assertEquals("-42", text(canvas.charBuffer, canvas.formatInt(-42, 4)));
        assertEquals("0", text(canvas.charBuffer, canvas.formatInt(0, 0)));

        GameCanvas2 font = Phone.scene.canvas;
        // The fresh canvas borrows the running game's font so that it can draw glyphs.
        canvas.setFontData(font.font, font.glyphData, font.fontHeight, font.glyphBase, font.glyphOffset, font.charSpacing);
        canvas.setClipRegion(0, 0, 60, 20);
        Image time = Image.createImage(60, 20);
        Image text = Image.createImage(60, 20);
        draw(() -> {
            time.getGraphics().fillRect(0, 0, 60, 20);
            text.getGraphics().fillRect(0, 0, 60, 20);
            GameCanvas2.graphics = time.getGraphics();
            // 65 seconds must render exactly like "1:05": 65 = 1 × 60 + 5. The \0 ends the text.
            canvas.drawTime(65, 0, 2);
            GameCanvas2.graphics = text.getGraphics();
            canvas.drawText("1:05\0".toCharArray(), 0, 2, 0);
        });
        int[] timePixels = new int[60 * 20];
        int[] textPixels = new int[60 * 20];
        time.getRGB(timePixels, 0, 60, 0, 0, 60, 20);
        text.getRGB(textPixels, 0, 60, 0, 0, 60, 20);
        assertArrayEquals(textPixels, timePixels);
        // More than one colour rules out two blank images matching trivially.
        assertNotEquals(1, java.util.Arrays.stream(textPixels).distinct().count());
    }

    @Test
    public void boardSavesAndLoadsScoresNamesAndSoundThroughTheRecordStore() {
        GameBoard board = new GameBoard(new ChipmunkScene());
        board.renderer.scoreTable[2] = 1234;
        board.renderer.nameTable[2][0] = 'Z';
        board.renderer.soundEnabled = false;
        board.saveGame();
        // Creating a second board reads back what saveGame wrote to the record store.
        GameCanvas2 loaded = new GameBoard(new ChipmunkScene()).renderer;
        assertEquals(1234, loaded.scoreTable[2]);
        // Only the first character of name 2 changed, so the rest of "Score3" remains, and name 3
        // keeps its default.
        assertEquals("Zcore3", text(loaded.nameTable[2], 6));
        assertEquals("Score4", text(loaded.nameTable[3], 6));
        assertFalse(loaded.soundEnabled);
    }

    @Test
    public void boardDrawsItsPanelAfterItsSpritesWereReleased() throws InterruptedException {
        GameBoard board = new GameBoard(new ChipmunkScene());
        board.releaseSprites();
        GameCanvas2 canvas = board.renderer;
        Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        draw(() -> {
            GameCanvas2.graphics = screen.getGraphics();
            board.drawBoard();
        });
        int[] pixel = new int[1];
        // Even without its sprites, the board draws the panel inside boxX, boxY white and leaves
        // the corner black.
        screen.getRGB(pixel, 0, 1, canvas.boxX + 1, canvas.boxY + 1, 1, 1);
        assertEquals(0xffffffff, pixel[0]);
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff000000, pixel[0]);
    }
}
