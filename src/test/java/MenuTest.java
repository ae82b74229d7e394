import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends GameRun {
	@Test
	public void theBattleMenusEntriesWork() {
		newGame();
		// "下一部队" centres the next ready hero.
		openBattleMenu();
		press(FIRE);
		waitFor(() -> state() == 40, 3000);
		assertEquals(2, num("cursorCol"));
		assertEquals(6, num("cursorRow"));

		// "胜负条件" with a hero picked: the right soft key closes the panel.
		press(FIRE);
		waitBattleState(1);
		openBattleMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor(() -> state() == 18 && waiting(), 3000);
		assertEquals("荒原初战", get("dialogText"));
		press(RIGHT);
		waitFor(() -> state() == 25, 3000);

		// "结束战斗" returns to the title.
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		waitFor(() -> state() == 3, 3000);
	}
}
