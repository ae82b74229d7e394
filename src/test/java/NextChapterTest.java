/*
 * Wins the first stage by killing the type-51 unit from 1 hp, then follows the chapter change to
 * the next stage. There the type-51 unit is gone and a type-53 unit stands at grid[9][4]. Thrall
 * carries over as the same object, with its exp kept and its hp refilled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class NextChapterTest extends GameRun {
	@Test
	public void winningAStageLoadsTheNextChaptersStoryAndStage() {
		newGame();
		UnitStats thrall = unitOfType(1);
		unitOfType(51).hp = 1;
		thrallAttacksTheBoss();
		assertEquals("阿克蒙德:" + MIDMain.getUnitQuote(51), deathLine());
		waitFor(() -> num("dayCount") == 255, 20000);
		waitFor(() -> state() == 43 || state() == 16, 60000);
		assertEquals(1, num("chapter"));
		// Read before the story is skipped, so the check shows the stage load leaves it alone.
		int exp = thrall.exp;
		skipUntil(() -> state() == 40 && battleState() == 0, 60000);
		assertEquals("坚守营地", get("stageName"));
		assertEquals(-1, indexOf(51));
		assertEquals(indexOf(53), ((byte[][]) get("unitGrid"))[9][4]);
		assertEquals(thrall, unitOfType(1));
		assertEquals(exp, thrall.exp);
		assertEquals(thrall.getMaxHp(), thrall.hp);
		assertEquals(indexOf(1), ((byte[][]) get("unitGrid"))[4][3]);
	}
}
