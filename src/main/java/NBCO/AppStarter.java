package NBCO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

/**
 * Static entry point that wires GameCanvas to the running MIDlet and starts its single loop thread.
 */
public final class AppStarter {
    // Decremented on each construction.
    private static long guard = 9013834996004373L;
    public AppStarter()
    {
        guard--;
        GameCanvas.midlet = CMIDlet.instance;
    }
    /**
     * Creates the GameCanvas object if needed, executes thread and sets 
     * application state.
     */
    public static void start() {
        
        // Construct GameCanvas and show it only once; later calls reuse the existing canvas.
        if (GameCanvas.instance == null) {
            
            new GameCanvas();
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.instance);
        }
        
        GameCanvas.running = false;
        
        // The thread is started only once; repeated calls leave an existing thread running.
        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
        GameCanvas.notifyState(GameCanvas.stateTop, 7);
    }
}
