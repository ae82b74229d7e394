import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameRun {
	@Test
	public void quittingFromTheMainMenuEndsTheMidlet() {
		press(FIRE);
		waitFor(() -> state() == 20, 3000);
		press(UP);
		press(FIRE);
		// destroyApp tells the host, which then drops the MIDlet's context.
		waitFor(() -> MIDletBridge.getMIDletContext((MIDlet) get("midlet")) == null, 5000);
		assertTrue(MIDMain.quitting && MIDMain.threadStopped);
	}
}
