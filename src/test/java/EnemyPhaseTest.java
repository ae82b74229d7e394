/*
 * Plays one enemy phase from a new game and checks its effects: the first type-100 unit with frame
 * 4, wounded by 30, regains hp, the type-51 unit leaves its column, and the three heroes' summed
 * hp falls. It then checks the save written before day 2, by its slot name and by record 1 of the
 * "save" store, and waits through the day-1 event to the player's turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyPhaseTest extends GameRun {
	@Test
	public void theEnemiesMoveAttackAndHealThenTheNextDayBegins() throws Exception {
		newGame();
		UnitStats healer = null;
		// Only the first 20 units are scanned, and the first match is kept.
		for (int i = 0; i < 20; i++) {
			if (unit(i).type == 100 && unit(i).frame == 4) {
				healer = unit(i);
				break;
			}
		}
		UnitStats boss = unitOfType(51);
		healer.hp -= 30;
		int healerHp = healer.hp;
		int bossCol = boss.col;
		int heroHp = unitOfType(1).hp + unitOfType(2).hp + unitOfType(3).hp;
		endTurnFromMenu();
		// Waiting for the enemy-phase text first proves the phase began before the longer wait for
		// the day-2 text.
		waitFor(() -> battleState() == 21 && "敌军行动".equals(text()), 5000);
		waitFor(() -> battleState() == 21 && "第 2 日".equals(text()), 30000);
		assertTrue(healer.hp > healerHp);
		assertTrue(boss.col != bossCol);
		assertTrue(unitOfType(1).hp + unitOfType(2).hp + unitOfType(3).hp < heroHp);
		assertEquals("自.荒原初战*第1日", ((String[]) get("saveSlotNames"))[0]);
		// Slot 0 is record 1 of the "save" store: chapter 0, day 1.
		byte[] auto = javax.microedition.rms.RecordStore.openRecordStore("save", false).getRecord(1);
		assertEquals(0, auto[2]);
		assertEquals(1, auto[3]);
		// The day-1 event plays at the start of day 2, then the player's turn.
		waitFor(() -> num("eventIndex") == 1 && battleState() == 47, 10000);
		assertTrue(text().startsWith("凯恩: "));
		waitBattleState(0);
		assertEquals(0, unitOfType(1).moveState);
	}
}
