import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void withoutThePayloadTheLoaderEndsTheMidletBeforeTheGame() {
        Host.start();
        // loadResources found no payload and ended the MIDlet from iApp's own startApp.
        assertTrue(Host.destroyCallers.contains("GameCanvas.loadResources"));
        assertTrue(Host.destroyCallers.contains("iApp.startApp"));
        // The host is back at its own launcher.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof iApp);
        // The splash never handed over: no game canvas and no launch.
        assertNull(iApp.game);
        assertEquals(0, iApp.launchCount);
    }
}
