import javax.microedition.lcdui.Graphics;

public final class GameBoard {
    public ChipmunkScene scene;
    public boolean ready;
    public GameCanvas2 renderer;
    public SpriteImage[] sprites;
    public SpriteImage background;
    public boolean changed;

    public int counter;


    public GameBoard(ChipmunkScene scene) {
        this.scene = scene;
        renderer = scene.canvas;
        renderer.loader = ChipmunkScene.sharedLoader;
        renderer.board = this;

        renderer.boardX = 0;
        renderer.boardY = 1;
        renderer.columns = 4;
        renderer.rows = 5;

        initSprites();
        renderer.layout();
        loadGame();
        drawHeader(0, false);
    }
    
    
    public final void saveGame() {
        renderer.openRecord("pedos", 129);

        for (int i = 0; i < 8; i++) {
            renderer.writeInt(renderer.slotIds[i]);
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                renderer.writeByte((byte) renderer.grid[i][j]);
            }
        }

        if (renderer.soundOn) {
            renderer.writeByte((byte) 1);
        } else {
            renderer.writeByte((byte) 0);
        }

        renderer.closeRecord();
    }


    public final void loadGame() {
        if (!renderer.hasRecord("pedos", 129)) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            renderer.slotIds[i] = renderer.readInt();
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                renderer.grid[i][j] = (char) renderer.readByte();
            }
        }

        if (renderer.readByte() == 1) {
            renderer.soundOn = true;
        } else {
            renderer.soundOn = false;
        }

        renderer.restoreState();
    }


    public final void flushState() {
        renderer.flush();
    }


    public final void drawHeader(int status, boolean showLevel) {
        renderer.drawHeaderBar(12, renderer.headerX, renderer.screenHeight - renderer.headerX, 8);
        renderer.drawHeader(status, showLevel);
    }


    public final void validate() {
        if (renderer.isReady()) {
            return;
        }
    }


    public final void allocateSprites() {
        sprites = new SpriteImage[6];
    }


    public final void releaseSprites() {
        sprites = null;
        System.gc();
    }


    public final void initSprites() {
        if (!renderer.lowMemory) {
            return;
        }
        allocateSprites();
    }


    public final void drawBoard() {
        if (sprites == null) {
            scene.releaseTiles();
            allocateSprites();
        }

        drawBackground();
        sprites[0].draw(renderer.boardWidth / 2, 16, Graphics.TOP | Graphics.HCENTER);
        drawPanel();
    }


    public final void drawPanel() {
        drawFrame(renderer.panelX, renderer.panelY, renderer.panelW, renderer.panelH);
    }


    // Shadow, border and white fill of a panel.
    public final void drawFrame(int x, int y, int w, int h) {
        int gray1 = 10526880;
        int gray2 = 4210752;
        GameCanvas2.setColor(gray2);
        GameCanvas2.fillRect((x - 3), (y + 1), (w + 2), (h + 2));
        GameCanvas2.setColor(gray1);
        GameCanvas2.drawRect((x - 1), (y - 1), (w + 1), (h + 1));
        GameCanvas2.setColor(16777215);
        GameCanvas2.fillRect(x, y, w, h);
    }


    // Tiles the background image over the screen, or clears it to black.
    public final void drawBackground() {
        if (background == null) {
            GameCanvas2.setColor(0);
            GameCanvas2.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            return;
        }

        for (int i = 0; i < renderer.screenWidth; i += background.getWidth()) {
            for (int j = 0; j < renderer.screenHeight; j += background.getHeight()) {
                background.draw(i, j, 0);
            }
        }
    }
}
