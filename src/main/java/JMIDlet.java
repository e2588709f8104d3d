import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet.
 */
public class JMIDlet extends MIDlet {
    // a reference to itself
    static JMIDlet midlet;
    
    /**
     * The canvas displayed by this MIDlet.
     */
    private static CatCanvas screen;
    
    /**
     * Constructor, create an instance of the canvas and store a
     * reference in the created object.
     */
    public JMIDlet() {
        // The static reference lets startApp and destroyApp reach the Display without passing this
        // MIDlet around.
        midlet = this;
        screen = new CatCanvas();
    }
    
    /**
     * Called when the MIDlet is started.  Display the canvas.  
     */
    public void startApp() {
        // Only set the canvas when construction created one.
        if (screen != null) {
            Display.getDisplay(midlet).setCurrent(screen);
        }
    }
    
    /**
     * Called when the MIDlet is paused.
     */
    public void pauseApp() {
    }
    
    /**
     * Called when the MIDlet is being shut down.  Clear the display
     * and notify that the MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            // Clearing the current displayable before notifyDestroyed releases the canvas from the
            // screen.
            Display.getDisplay(midlet).setCurrent(null);
        }
        notifyDestroyed();
    }
}
