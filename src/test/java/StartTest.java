/*
 * Starts the game and checks that loading completed: stage 9, six menu entries of types 0 to 5, an
 * image in every sprite of four ranges, three glyph values for each of 95 glyphs, and 20 sounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsEveryStepAndReachesTheMainMenu() {
        ChipmunkScene scene = Phone.start();
        assertEquals(9, ChipmunkScene.stage);
        assertEquals(6, scene.itemCount);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, java.util.Arrays.copyOf(scene.itemTypes, 6));
        int[][] packs = {{0, 17}, {20, 57}, {60, 62}, {70, 71}};
        for (int[] range : packs) {
            for (int i = range[0]; i <= range[1]; i++) {
                assertNotNull("sprite " + i, scene.sprites[i].image);
            }
        }
        assertNotNull(scene.canvas.font.image);
        assertEquals(95 * 3, scene.canvas.glyphData.length);
        assertEquals(20, scene.canvas.soundCount);
    }
}
