/*
 * menuSlot opens the battle menu's entry 3 for the save list or entry 4 for the load list, then a
 * slot position. The save list starts at slot 1: its position 0 fills saveSlotNames[1]. The load
 * list's position n reads slot n. The tests reload an attacked battle field by field, return a
 * mid-move hero to its start cell, load an empty slot, and load from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class SaveLoadTest extends GameRun {
	/**
	 * Text shown when the chosen slot holds no record or bad data.
	 */
	static final String EMPTY = "记录不存在，或记录数据错误！";

	/** The battle menu's entry at index, then the slot at index in its list. */
	static void menuSlot(int entry, int slot) {
		openBattleMenu();
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitFor(() -> state() == 30 || state() == 31, 3000);
		for (int i = 0; i < slot; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Arrays.toString in the check makes a failure show the unit's mismatched values.
	 */
	static int[] snapshot(UnitStats u) {
		return new int[] {u.type, u.col, u.row, u.hp, u.mp, u.level, u.moveState, u.exp, u.movePoints};
	}

	@Test
	public void aSavedSlotLoadsBackTheBattle() {
		newGame();
		thrallAttacksTheBoss();
		waitFor(() -> battleState() == 0 && unitOfType(1).moveState == 1, 10000);
		int count = ((java.util.Vector) get("units")).size();
		int[][] saved = new int[count][];
		for (int i = 0; i < count; i++) {
			saved[i] = snapshot(unit(i));
		}
		menuSlot(3, 0);
		waitFor(() -> state() == 40, 3000);
		assertEquals("1.荒原初战*第1日", ((String[]) get("saveSlotNames"))[1]);

		// Changed after the save so that the load must overwrite them; before is the object the
		// load replaces.
		UnitStats before = unitOfType(1);
		before.hp = 1;
		set("dayCount", 3);
		// As a later battle would leave it: the load counts events from the stage's first.
		set("eventIndex", 3);
		// Load position 1 reads slot 1, which save position 0 just wrote.
		menuSlot(4, 1);
		waitFor(() -> state() == 40 && battleState() == 0, 10000);
		assertNotSame(before, unitOfType(1));
		assertEquals(0, num("chapter"));
		assertEquals(1, num("dayCount"));
		assertEquals(2, num("eventIndex"));
		assertEquals(count, ((java.util.Vector) get("units")).size());
		for (int i = 0; i < count; i++) {
			assertEquals(java.util.Arrays.toString(saved[i]), java.util.Arrays.toString(snapshot(unit(i))));
		}
		assertEquals(indexOf(1), ((byte[][]) get("unitGrid"))[5][3]);
	}

	@Test
	public void aUnitSavedInTheMiddleOfItsMoveComesBackOnItsStartCell() {
		newGame();
		// Picks thrall, moves it two rows down and confirms, so its popup is open before it acts.
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitBattleState(2);
		assertEquals(7, unitOfType(1).row);
		// Save position 1 writes slot 2, which load position 2 then reads.
		menuSlot(3, 1);
		waitFor(() -> state() == 40, 3000);
		menuSlot(4, 2);
		waitFor(() -> state() == 40 && battleState() == 0, 10000);
		UnitStats thrall = unitOfType(1);
		assertEquals(2, thrall.col);
		assertEquals(5, thrall.row);
		assertEquals(79, thrall.getAttack());
		assertEquals(0, thrall.moveState);
	}

	@Test
	public void anEmptySlotShowsItsMessageAndReturnsToTheList() {
		newGame();
		// Load position 5 reads slot 5, which no test here saves to.
		menuSlot(4, 5);
		waitFor(() -> state() == 18, 3000);
		assertEquals(EMPTY, text());
		// The message closes by itself back to the load list; two right soft keys then leave to
		// the battle menu and the battle.
		waitFor(() -> state() == 31, 5000);
		press(RIGHT);
		waitFor(() -> state() == 25, 3000);
		press(RIGHT);
		waitFor(() -> state() == 40, 3000);
	}

	@Test
	public void loadingFromTheMainMenuOpensThatBattle() {
		newGame();
		set("dayCount", 4);
		// Save position 3 writes slot 4, named with the day count set above.
		menuSlot(3, 3);
		waitFor(() -> state() == 40, 3000);
		endBattle();
		press(FIRE);
		waitFor(() -> state() == 20, 3000);
		press(DOWN);
		press(FIRE);
		waitFor(() -> state() == 31, 3000);
		assertEquals("4.荒原初战*第4日", ((String[]) get("saveSlotNames"))[4]);
		// Four presses reach load position 4, that same slot.
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitFor(() -> state() == 40 && battleState() == 0, 10000);
		assertEquals(4, num("dayCount"));
		assertEquals("荒原初战", get("stageName"));
		assertEquals(indexOf(1), ((byte[][]) get("unitGrid"))[5][2]);
	}
}
