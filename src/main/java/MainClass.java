/*
 * MIDlet entry point: it creates the display, canvas and scene, and links the canvas to the
 * scene's renderer. startApp shows and starts the canvas. pauseApp sets a flag that
 * GameCanvas.paint clears, which restarts the blank frames.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet {
    private Display display = Display.getDisplay(this);
    private GameCanvas canvas = new GameCanvas(display);
    public ChipmunkScene gameState = new ChipmunkScene();
    public static boolean paused = false;
    
    public MainClass() {
        gameState.midlet = this;
        canvas.renderer = gameState.canvas;
        canvas.gameState = gameState;
    }
    
    
    public final void startApp() {
        display.setCurrent(canvas);
        canvas.start();
    }


    public final void pauseApp() {
        paused = true;
    }


    public final void destroyApp(boolean unconditional) {
    }
}
