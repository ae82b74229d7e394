/*
 * Checks levelling: thrall, at 99 exp, attacks and reaches level 2 with 10 exp and skill 19; kain,
 * at level 3 with 90 exp, takes the popup's upper entry and reaches level 4 with 1 exp and skill
 * 17.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExperienceTest extends GameRun {
	@Test
	public void anActionGivesExperienceAndLevelsLearnSkills() {
		newGame();
		UnitStats thrall = unitOfType(1);
		thrall.exp = 99;
		thrallAttacksTheBoss();
		waitBattleState(21);
		assertEquals("萨尔成为2级", get("dialogText"));
		waitBattleState(0);
		assertEquals(2, thrall.level);
		assertEquals(10, thrall.exp);
		assertEquals(19, thrall.skill);

		UnitStats kain = unitOfType(2);
		kain.level = 3;
		kain.exp = 90;
		cursorTo(2, 6);
		stepEast(2);
		press(FIRE);
		waitBattleState(3);
		press(UP);
		press(FIRE);
		waitFor(() -> kain.moveState == 1 && battleState() == 0, 10000);
		assertEquals(4, kain.level);
		assertEquals(1, kain.exp);
		assertEquals(17, kain.skill);
	}
}
