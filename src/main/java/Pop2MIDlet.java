/*
 * Creates and shows the game canvas on the first startApp and runs it on its own thread. pauseApp
 * and destroyApp forward to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pop2MIDlet extends MIDlet {
    static Display display = null;
    static GameCanvas game = null;
    public static long version = 25104041L;
    
    protected void startApp() {
        // game is static, so a startApp call after a pause does not create a second canvas or
        // thread.
        if(game == null) {
            game = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(game);
            (new Thread(game)).start();
        }
    }

    protected void pauseApp() {
        game.pauseGame();  // called when app paused
    }

    protected void destroyApp(boolean param) {
        if(game != null) {
            game.shutdown();
        }
    }
}
