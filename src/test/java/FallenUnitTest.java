/*
 * An enemy phase kills kain from 1 hp. The test checks his death line, his hp of zero and that no
 * unitGrid cell still holds his index, and that the battle goes on to day 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallenUnitTest extends GameRun {
	@Test
	public void aFallenHeroSaysItsLineAndLeavesTheGrid() {
		newGame();
		UnitStats kain = unitOfType(2);
		kain.hp = 1;
		endTurnFromMenu();
		assertEquals("凯恩:" + MIDMain.getUnitQuote(2), deathLine());
		assertEquals(0, kain.hp);
		byte[][] grid = (byte[][]) get("unitGrid");
		for (byte[] row : grid) {
			for (byte cell : row) {
				assertTrue(cell != indexOf(2));
			}
		}
		// The conditions hold on: the enemy phase goes on to day 2.
		waitFor(() -> num("dayCount") == 2, 30000);
		assertEquals(40, state());
	}
}
