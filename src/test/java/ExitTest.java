import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameRun {
	@Test
	public void quittingFromTheMainMenuEndsTheMidlet() throws InterruptedException {
		press(FIRE);
		waitFor(() -> state() == 20, 3000);
		press(UP);
		press(FIRE);
		// startApp returns once destroyApp has told the host, and the host's start then returns.
		host.join(5000);
		assertTrue(!host.isAlive());
		assertTrue(MIDMain.initialized && MIDMain.created);
	}
}
