/*
 * Full-screen canvas that passes keys to the renderer and drives the frame loop. start requests a
 * repaint and queues run. run asks for a repaint of one region and queues itself again. paint then
 * draws according to the same checks in the same order: blank intro frames, loading, a ready
 * board, a pending redraw, and otherwise a scene update. The size and offset fields are static and
 * shared by both paths.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   
    public GameCanvas2 renderer;
    public Display display;
    public static int width = 0;
    public static int height = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public ChipmunkScene gameState;
    /**
     * paint checks this count and run decrements it; paint resets it to 3 after a pause.
     */
    public static int introFrames = 3;

    
    public final void keyPressed(int key) {
        renderer.setKey(key);
    }


    public final void keyReleased(int key) {
        renderer.clearKey(key);
    }

    
    public GameCanvas(Display display) {
        this.display = display;
        width = getWidth();
        height = getHeight();
    }


    public final void start() {
        repaintRegion(0, 0, width, height);
        display.callSerially(this);
    }


    public final void paint(Graphics g) {
        // Kept in a static field so GameCanvas2 and SpriteImage.draw can draw through it.
        GameCanvas2.graphics = g;

        // On resume, the screen is marked dirty and the blank frames start again.
        if (MainClass.paused) {
            renderer.screenDirty = true;
            MainClass.paused = false;
            introFrames = 3;
        }

        // Blank frames after start or resume.
        if (introFrames != 0) {
            GameCanvas2.setColor(0);
            GameCanvas2.fillRect(0, 0, width, height);
            return;
        }

        // Blank frames cover the whole canvas before the translation, and later drawing is shifted
        // by the offset.
        g.translate(offsetX, offsetY);

        if (renderer.loading) {
            renderer.drawLoadingFrame(gameState.advanceLoading());
            return;
        }
        
        if (gameState.board != null && gameState.board.ready) {
            gameState.board.update();
            // Cleared after each frame, so each key press is acted on only once.
            renderer.currentKey = 0;
            renderer.gameAction = 0;
            renderer.waitFrame();

            return;
        }

        if (ChipmunkScene.redrawPending) {
            gameState.clearRedraw();
            return;
        }

        renderer.frameInterval = 50L;
        gameState.update();
        renderer.currentKey = 0;
        renderer.gameAction = 0;
        renderer.waitFrame();
    }


    public final void repaintRegion(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }


    // Requests a repaint of only the area that the current state changes.
    public final void run() {
        if (introFrames != 0) {
            // Starting at 3, calls take the count to 2 and then 1 with full repaints, and to 0
            // with a repaint of only the game area. After that, paint draws normally.
            if (--introFrames != 0) {
                repaintRegion(0, 0, width, height);
            } else {
                repaintRegion(offsetX, offsetY, renderer.screenWidth, renderer.screenHeight);
            }
            // Each branch queues run again, so the loop continues.
            display.callSerially(this);
            return;
        } else if (renderer.loading) {
            repaintRegion(offsetX, offsetY, renderer.screenWidth, renderer.screenHeight);
            display.callSerially(this);
            return;
        } else if (gameState.board != null && gameState.board.ready) {
                if (gameState.board.screen == 0 && !renderer.redrawBackground) {
                    repaintRegion(offsetX + renderer.boxX, offsetY + renderer.boxY, renderer.boxWidth, renderer.boxHeight);
                } else {
                    repaintRegion(offsetX, offsetY, renderer.screenWidth, renderer.screenHeight);
                }

                display.callSerially(this);
                return;
        } else if (ChipmunkScene.redrawPending) {
            repaintRegion(offsetX + renderer.offsetX, offsetY + renderer.offsetY, renderer.wrapWidth, renderer.wrapHeight);
            display.callSerially(this);
            return;
        }

        repaintRegion(offsetX + renderer.originX, offsetY + renderer.originY, renderer.viewWidth, renderer.viewHeight);
        display.callSerially(this);
    }
}
