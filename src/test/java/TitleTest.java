import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TitleTest extends GameRun {
	@Test
	public void aKeyOnTheTitleOpensTheMainMenu() throws InterruptedException {
		// startApp has returned to the host while the game runs on.
		host.join(5000);
		assertFalse(host.isAlive());
		assertEquals(3, state());
		press(FIRE);
		waitFor(() -> state() == 20, 5000);
		assertEquals(4, num("menuCount"));
		assertEquals(0, num("menuIndex"));
	}
}
