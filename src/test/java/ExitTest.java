/*
 * Confirming menu entry 5 must end the MIDlet and halt the game thread. The test waits up to 40 ×
 * 50 ms for the current MIDlet to change, then checks that frameCounter stays still for 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEntryStopsTheThreadAndEndsTheMIDlet() throws Exception {
        GameScreen game = Phone.menu();
        game.menuScreen.cursor = 5;
        // Phone keeps the thread stopped, so it is restarted here for the exit to stop.
        game.startThread();
        Phone.press(Phone.SELECT);
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        int frame = Define.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, Define.frameCounter);
    }
}
