/*
 * Two runs to an ending. In the first, thrall falls from 1 hp in the enemy phase; the defeat text
 * shows, then the game-info panel is opened, scrolled one line and closed from the main menu. In
 * the second, a forced chapter makes winning the first stage show the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutcomeTest extends GameRun {
	@Test
	public void losingShowsTheDefeatTextThenTheTitle() {
		newGame();
		unitOfType(1).hp = 1;
		endTurnFromMenu();
		waitFor(() -> battleState() == 21 && "我军失败...".equals(text()), 30000);
		waitFor(() -> state() == 16, 10000);
		assertEquals("恶魔之王阿克蒙德的阴谋得逞了！", text());
		skipUntil(() -> state() == 3, 10000);

		// Game info from the main menu after the lost battle: it scrolls, and the right soft key
		// closes it.
		waitFor(() -> waiting(), 3000);
		press(FIRE);
		waitFor(() -> state() == 20, 3000);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor(() -> state() == 18 && waiting(), 3000);
		assertEquals("游戏信息", get("dialogText"));
		press(DOWN);
		waitFor(() -> num("scrollOffset") == 1, 3000);
		press(RIGHT);
		waitFor(() -> state() == 20, 3000);
		press(RIGHT);
		waitFor(() -> state() == 3, 3000);
	}

	@Test
	public void winningTheSeventhStageShowsTheEndingThenTheTitle() {
		// The earlier test in this JVM may have left the game on the title; this waits until it
		// takes keys.
		waitFor(() -> state() == 3 && waiting(), 10000);
		newGame();
		set("chapter", 6);
		unitOfType(51).hp = 1;
		thrallAttacksTheBoss();
		waitFor(() -> state() == 16, 60000);
		assertEquals(7, num("chapter"));
		assertTrue(text().startsWith("恶魔之王阿克蒙德率领的燃烧军团被击退了"));
		skipUntil(() -> state() == 3, 10000);
	}
}
