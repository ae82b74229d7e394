/*
 * After the opening story, checks that chapter 0's stage is loaded, with thrall at grid[5][2] and
 * the type-51 unit at grid[5][4].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest extends GameRun {
	@Test
	public void aNewGamePlaysTheStoryAndOpensTheFirstBattle() {
		newGame();
		assertEquals(0, num("chapter"));
		assertEquals("荒原初战", get("stageName"));
		byte[][] grid = (byte[][]) get("unitGrid");
		assertEquals(indexOf(1), grid[5][2]);
		assertEquals(indexOf(51), grid[5][4]);
		assertTrue(unitOfType(1).hp > 0);
	}
}
