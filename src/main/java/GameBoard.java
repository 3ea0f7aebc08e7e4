/*
 * Sets up the renderer with this board as its screen manager, restores saved scores, names and the
 * sound setting, and shows screen 0. saveGame and loadGame must handle the record fields in the
 * same order. drawBoard paints in layers: a tiled or black background, then an optional sprite in
 * slot 0, then a framed white panel at the renderer's box.
 */
import javax.microedition.lcdui.Graphics;

public final class GameBoard {
    public ChipmunkScene scene;
    public boolean ready;
    public GameCanvas2 renderer;
    public SpriteImage[] sprites;
    public SpriteImage background;
    public boolean changed;

    /**
     * Read by GameCanvas.run: on screen 0, unless the background needs redrawing, only the panel
     * box is repainted.
     */
    public int screen;


    public GameBoard(ChipmunkScene scene) {
        this.scene = scene;
        renderer = scene.canvas;
        renderer.textReader = ChipmunkScene.sharedLoader;
        renderer.screenManager = this;

        renderer.idleSound = 0;
        renderer.activeSound = 1;
        renderer.doneId = 4;
        renderer.cancelId = 5;

        // loadGame runs after initNameTable, so when a saved record exists, its names are the ones
        // kept.
        initSprites();
        renderer.initNameTable();
        loadGame();
        showScreen(0, false);
    }
    
    
    /**
     * Writes 8 scores, then 8 names of 8 characters each, then one sound byte. loadGame reads them
     * back in exactly this order.
     */
    public final void saveGame() {
        renderer.beginRecordBuffer("pedos", 129);

        for (int i = 0; i < 8; i++) {
            renderer.writeInt(renderer.scoreTable[i]);
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Only the low 8 bits of each character are stored.
                renderer.writeByte((byte) renderer.nameTable[i][j]);
            }
        }

        if (renderer.soundEnabled) {
            renderer.writeByte((byte) 1);
        } else {
            renderer.writeByte((byte) 0);
        }

        renderer.saveRecords();
    }


    public final void loadGame() {
        // With no saved record, every field keeps the value it already had.
        if (!renderer.loadRecord("pedos", 129)) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            renderer.scoreTable[i] = renderer.readInt();
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                renderer.nameTable[i][j] = (char) renderer.readByte();
            }
        }

        // Any byte other than 1 turns sound off.
        if (renderer.readByte() == 1) {
            renderer.soundEnabled = true;
        } else {
            renderer.soundEnabled = false;
        }

        renderer.closeStore();
    }


    public final void flushState() {
        renderer.updateScreenAction();
    }


    public final void showScreen(int screen, boolean wipe) {
        renderer.setTextLayout(12, renderer.lineSpacing, renderer.screenHeight - renderer.lineSpacing, 8);
        renderer.setScreen(screen, wipe);
    }


    public final void update() {
        if (renderer.updateScreen()) {
            return;
        }
    }


    public final void allocateSprites() {
        sprites = new SpriteImage[6];
    }


    /**
     * drawBoard recreates the array the next time it runs, freeing scene tiles first.
     */
    public final void releaseSprites() {
        sprites = null;
        System.gc();
    }


    public final void initSprites() {
        // Without showFlag the array stays null until drawBoard first runs.
        if (!renderer.showFlag) {
            return;
        }
        allocateSprites();
    }


    public final void drawBoard() {
        // The new slots are empty, so slot 0 is skipped until something is loaded into it.
        if (sprites == null) {
            scene.releaseTiles();
            allocateSprites();
        }

        drawBackground();
        // The slots are only allocated here; like the background, an image left unloaded is not drawn.
        if (sprites[0] != null) {
            sprites[0].draw(renderer.viewWidth / 2, 16, Graphics.TOP | Graphics.HCENTER);
        }
        drawPanel();
    }


    public final void drawPanel() {
        drawFrame(renderer.boxX, renderer.boxY, renderer.boxWidth, renderer.boxHeight);
    }


    // Shadow, border and white fill of a panel.
    public final void drawFrame(int x, int y, int w, int h) {
        // Example: a box at (10,20) of size 100x50 gets a shadow filled at (7,21) of size 102x52,
        // a border rectangle at (9,19) of size 101x51, and then the fill itself.
        int borderGray = 0xA0A0A0;
        int shadowGray = 0x404040;
        GameCanvas2.setColor(shadowGray);
        GameCanvas2.fillRect(x - 3, y + 1, w + 2, h + 2);
        GameCanvas2.setColor(borderGray);
        GameCanvas2.drawRect(x - 1, y - 1, w + 1, h + 1);
        GameCanvas2.setColor(0xFFFFFF);
        GameCanvas2.fillRect(x, y, w, h);
    }


    // Tiles the background image over the screen, or clears it to black.
    public final void drawBackground() {
        if (background == null) {
            GameCanvas2.setColor(0);
            GameCanvas2.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            return;
        }

        // Tiles step by the image's size, and the last row and column are clipped. A 176-wide
        // screen with 32-wide tiles draws columns at 0, 32, … 160.
        for (int i = 0; i < renderer.screenWidth; i += background.getWidth()) {
            for (int j = 0; j < renderer.screenHeight; j += background.getHeight()) {
                background.draw(i, j, 0);
            }
        }
    }
}
