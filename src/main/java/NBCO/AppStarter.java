package NBCO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

/**
 * Static entry point that wires GameCore to the running MIDlet and starts its single loop thread.
 */
public final class AppStarter {
    // Decremented on each construction.
    private static long guard = 9013834996004373L;
    public AppStarter()
    {
        guard--;
        GameCore.midlet = CMIDlet.instance;
    }
    /**
     * Creates the GameCore object if needed, executes thread and sets 
     * application state.
     */
    public static void start() {
        
        // Construct GameCore and show its canvas only once; later calls reuse the existing canvas.
        if (GameCore.canvas == null) {
            
            new GameCore();
            Display.getDisplay(GameCore.midlet).setCurrent(GameCore.canvas);
        }
        
        GameCore.running = false;
        
        // The thread is started only once; repeated calls leave an existing thread running.
        if (GameCore.thread == null) {
            GameCore.thread = new Thread(GameCore.canvas);
            GameCore.thread.start();
        }
        GameCore.setState(GameCore.mode, 7);
    }
}
