import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
    public Image image;


    public SpriteImage(String resourceName) {
        try {
            image = Image.createImage(resourceName);
        } catch (IOException err) {
            // A picture that cannot be read stays a blank pixel, so drawing and sizing it still work.
            image = Image.createImage(1, 1);
        }
    }
    
    
    /**
     * The caller sets image afterwards; draw and the size getters need it set.
     */
    public SpriteImage() {
    }
    
    
    // Bottom and right anchors are resolved manually into top/left ones.
    public final void draw(int x, int y, int anchor) {
        // For example, BOTTOM with an image 20 pixels high at y = 100 is drawn as TOP at y = 80.
        if((anchor & Graphics.BOTTOM) != 0) {
            y -= image.getHeight();
            anchor -= Graphics.BOTTOM;
            anchor += Graphics.TOP;
        }
        
        if((anchor & Graphics.RIGHT) != 0) {
            x -= image.getWidth();
            anchor -= Graphics.RIGHT;
            anchor += Graphics.LEFT;
        }
        
        GameCanvas2.graphics.drawImage(image, x, y, anchor);
    }

    
    public final int getWidth() {
        return image.getWidth();
    }
    
    
    public final int getHeight() {
        return image.getHeight();
    }
}
