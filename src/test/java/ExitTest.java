import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the game, in a JVM of its own: Да destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenClosesTheMidlet() {
        Host.toMenu();
        Host.press(Host.LEFT, () -> Host.is("menuIndex", 3));
        Host.press(Host.FIRE, () -> Host.is("state", 5));
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 0));
        // A tap on the menu box opens the item as FIRE does, and a tap at the lower right answers
        // no.
        Host.tap(180, 560);
        Host.tap(330, 620);
        assertEquals(0, Host.get("state"));
        Host.press(Host.FIRE, () -> Host.is("state", 5));
        Host.press(Host.SOFT_LEFT, () -> MIDletBridge.getCurrentMIDlet() != JMIDlet.midlet);
    }
}
