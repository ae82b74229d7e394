import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTurnTest extends GameRun {
	@Test
	public void aHeroMovesAttacksAndEndsItsTurnAndBackStepsUndo() {
		newGame();
		UnitStats thrall = unitOfType(1);
		UnitStats enemy = unitOfType(51);
		int enemyHp = enemy.hp;
		press(FIRE);
		assertEquals(1, waitBattleState(1));
		assertTrue(((byte[][]) get("moveGrid"))[5][3] > 0);
		press(EAST);
		press(FIRE);
		waitBattleState(2);
		assertEquals(3, thrall.col);
		assertEquals(3, num("optionCount"));
		press(FIRE);
		waitBattleState(3);
		press(EAST);
		press(FIRE);
		waitFor(() -> battleState() == 0, 10000);
		assertTrue(enemy.hp < enemyHp);
		assertEquals(1, thrall.moveState);

		// The back key puts a moved hero back, then opens the info screen.
		UnitStats kate = unitOfType(3);
		cursorTo(2, 4);
		press(FIRE);
		waitBattleState(1);
		press(EAST);
		press(FIRE);
		waitBattleState(2);
		assertEquals(3, kate.col);
		press(RIGHT);
		waitBattleState(1);
		assertEquals(2, kate.col);
		assertEquals(indexOf(3), ((byte[][]) get("unitGrid"))[4][2]);
		press(RIGHT);
		waitBattleState(0);
		press(RIGHT);
		waitFor(() -> state() == 12, 3000);
		press(FIRE);
		waitFor(() -> state() == 40, 3000);

		// "End of turn" is the popup's last entry.
		press(FIRE);
		waitBattleState(1);
		press(FIRE);
		waitBattleState(2);
		press(UP);
		waitFor(() -> num("optionIndex") == num("optionCount") - 1, 3000);
		press(FIRE);
		waitFor(() -> kate.moveState == 1, 3000);

		// The map scrolls when the cursor nears its far corner.
		cursorTo(9, 10);
		assertEquals(128 - 10 * 16, num("mapOffsetX"));
		assertEquals(92 - 11 * 10, num("mapOffsetY"));
	}
}
