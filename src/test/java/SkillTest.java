/*
 * Uses skills from the hero popup. Thrall's area skill costs 1 mp and hurts the boss and the
 * soldier at grid[4][5] but not the unit at grid[6][5]. A heal from the type-3 hero restores two
 * wounded heroes. Skill 1 refuses an empty cell, then hits the boss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest extends GameRun {
	@Test
	public void aSkillSpendsMpAndHitsTheEnemiesInItsArea() {
		newGame();
		UnitStats thrall = unitOfType(1);
		UnitStats boss = unitOfType(51);
		// unitGrid is indexed [row][col] and holds indexes into units.
		UnitStats soldier = unit(((byte[][]) get("unitGrid"))[4][5]);
		UnitStats far = unit(((byte[][]) get("unitGrid"))[6][5]);
		int mp = thrall.mp;
		int bossHp = boss.hp, soldierHp = soldier.hp, farHp = far.hp;
		stepEast(1);
		press(DOWN);
		waitFor(() -> num("optionIndex") == 1, 3000);
		press(FIRE);
		waitBattleState(3);
		assertEquals(19, num("currentSkill"));
		press(UP);
		press(EAST);
		press(FIRE);
		waitFor(() -> battleState() == 0, 10000);
		assertEquals(mp - 1, thrall.mp);
		assertTrue(boss.hp < bossHp);
		assertTrue(soldier.hp < soldierHp);
		assertEquals(farHp, far.hp);
	}

	@Test
	public void aHealGivesHpBackToTheAlliesInItsArea() {
		newGame();
		UnitStats thrall = unitOfType(1);
		UnitStats kain = unitOfType(2);
		UnitStats kate = unitOfType(3);
		thrall.hp -= 40;
		kain.hp -= 40;
		int thrallHp = thrall.hp, kainHp = kain.hp, mp = kate.mp;
		cursorTo(2, 4);
		press(FIRE);
		// The first press picks the hero and the second confirms it where it stands.
		press(FIRE);
		waitBattleState(2);
		assertEquals(23, ((byte[]) get("menuOptions"))[0]);
		press(FIRE);
		waitBattleState(3);
		press(DOWN);
		press(FIRE);
		waitFor(() -> battleState() == 0, 10000);
		assertEquals(mp - 1, kate.mp);
		assertTrue(thrall.hp > thrallHp);
		assertTrue(kain.hp > kainHp);
		assertEquals(1, kate.moveState);
	}

	@Test
	public void aJointAttackTakesAnEnemyOnItsCellAndTheAlliesBesideItStrike() {
		newGame();
		UnitStats thrall = unitOfType(1);
		UnitStats boss = unitOfType(51);
		// Set so that the second popup entry offers skill 1.
		thrall.skill = 1;
		int mp = thrall.mp, bossHp = boss.hp;
		// Kain steps below the boss and ends his turn.
		cursorTo(2, 6);
		stepEast(2);
		// Steps to the popup's last entry, which ends kain's turn.
		while (num("optionIndex") != num("optionCount") - 1) {
			press(DOWN);
		}
		press(FIRE);
		waitBattleState(0);
		cursorTo(2, 5);
		stepEast(1);
		press(DOWN);
		press(FIRE);
		waitBattleState(3);
		assertEquals(1, num("currentSkill"));
		// An empty cell beside the boss is no target.
		press(UP);
		press(FIRE);
		// A refused target changes no state, so a fixed pause comes before the check.
		sleep(300);
		assertEquals(3, battleState());
		press(DOWN);
		press(EAST);
		press(FIRE);
		waitFor(() -> thrall.moveState == 1 && battleState() == 0, 10000);
		assertEquals(mp - 1, thrall.mp);
		assertTrue(boss.hp < bossHp);
	}
}
