import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** In a JVM of its own: a screen not 360 wide shows only the notice. */
public class NarrowScreenTest {
    @Test
    public void narrowScreenShowsOnlyTheNotice() {
        Host.start(240, 320);
        // Nothing to wait on: after two seconds the state must still be 96, with no frame painted.
        Host.pause(2000);
        assertEquals(96, Host.get("state"));
        assertEquals(0, CatCanvas.frameCount);
        assertEquals(0, Host.screen(5, 5, 1, 1)[0]);
        assertTrue(Arrays.stream(Host.screen(0, 160, 240, 20)).anyMatch(rgb -> rgb == 0xFFFFFF));
    }
}
