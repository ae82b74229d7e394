import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameRun {
	@Test
	public void aKeyOnTheTitleOpensTheMainMenu() {
		assertEquals(3, state());
		press(FIRE);
		waitFor(() -> state() == 20, 5000);
		assertEquals(4, num("menuCount"));
		assertEquals(0, num("menuIndex"));
	}
}
