import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a person's run does in its window, and
 * drives it with key presses. Surefire gives every test class a JVM of its own, because all of the
 * game's fields are static.
 */
public abstract class GameRun {
	static final int LEFT = -6, RIGHT = -7, FIRE = 53, UP = 50, DOWN = 56, WEST = 52, EAST = 54;
	static Thread host;

	@BeforeClass
	public static void startMidlet() {
		host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MIDMain"}));
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDMain.table != null && state() == 3 && waiting(), 30000);
	}

	static Object get(String name) {
		try {
			Field f = BattleCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field f = BattleCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static boolean waiting() {
		return (Boolean) get("waitingForKey");
	}

	static int state() {
		return BattleCanvas.state;
	}

	static int battleState() {
		return num("battleState");
	}

	static UnitStats unit(int index) {
		return (UnitStats) ((Vector) get("units")).elementAt(index);
	}

	/** The first unit of a type on the field. */
	static UnitStats unitOfType(int type) {
		return unit(indexOf(type));
	}

	static int indexOf(int type) {
		Vector units = (Vector) get("units");
		for (int i = 0; i < units.size(); i++) {
			if (((UnitStats) units.elementAt(i)).type == type) {
				return i;
			}
		}
		return -1;
	}

	static void press(int key) {
		MIDMain.table.keyPressed(key);
		MIDMain.table.keyReleased(key);
		// Lets the game's next tick take the key before another comes.
		long end = System.currentTimeMillis() + 1000;
		while ((num("pressedKey") != 0 || num("softKey") != 0) && System.currentTimeMillis() < end) {
			sleep(10);
		}
		sleep(30);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + state() + ", battle state " + battleState());
			}
			sleep(20);
		}
	}

	/** Skips scrolling texts, timed pages, panels and battle messages until done holds. */
	static void skipUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + state() + ", battle state " + battleState());
			}
			int s = state();
			int b = battleState();
			if (s == 16) {
				press(RIGHT);
			} else if (s == 19 && waiting() && num("timer") > 3) {
				press(FIRE);
			} else if (s == 18 && waiting()) {
				press(b == 23 ? LEFT : RIGHT);
			} else if (s == 40 && (b == 21 || b == 47) && num("timer") > 3) {
				press(FIRE);
			}
			sleep(60);
		}
	}

	/** From the title: the main menu's first entry, the opening and the story, up to the player's turn. */
	static void newGame() {
		if (state() == 40) {
			endBattle();
		}
		waitFor(() -> state() == 3 && waiting(), 10000);
		press(FIRE);
		waitFor(() -> state() == 20, 5000);
		press(FIRE);
		skipUntil(() -> state() == 40 && battleState() == 0, 60000);
	}

	static int waitBattleState(int battleState) {
		waitFor(() -> battleState() == battleState, 10000);
		return battleState;
	}

	/** Picks the unit under the cursor, moves it cells to the east and waits for its popup. */
	static void stepEast(int cells) {
		press(FIRE);
		for (int i = 0; i < cells; i++) {
			press(EAST);
		}
		press(FIRE);
		waitBattleState(2);
	}

	/** The first hero steps east beside the enemy hero and attacks it, from the keys. */
	static void thrallAttacksTheBoss() {
		stepEast(1);
		press(FIRE);
		waitBattleState(3);
		press(EAST);
		press(FIRE);
	}

	/** The text on show, its lines joined. */
	static String text() {
		return String.join("", (Vector<String>) get("textLines"));
	}

	static void openBattleMenu() {
		press(LEFT);
		waitFor(() -> state() == 25, 3000);
	}

	/** The battle menu's "回合结束". */
	static void endTurnFromMenu() {
		openBattleMenu();
		press(DOWN);
		press(FIRE);
	}

	/** Waits for a death line and returns its text. */
	static String deathLine() {
		waitFor(() -> battleState() == 47 && num("battleReturnState") == 43, 30000);
		return text();
	}

	/** The battle menu's last entry, which returns to the title. */
	static void endBattle() {
		waitFor(() -> state() == 40 && battleState() < 10, 30000);
		openBattleMenu();
		press(UP);
		press(FIRE);
		waitFor(() -> state() == 3 && waiting(), 5000);
	}

	/** Moves the cursor from where it stands to a cell, one key press a step. */
	static void cursorTo(int col, int row) {
		while (num("cursorCol") != col || num("cursorRow") != row) {
			int c = num("cursorCol");
			int r = num("cursorRow");
			press(c < col ? EAST : c > col ? WEST : r < row ? DOWN : UP);
			waitFor(() -> num("cursorCol") != c || num("cursorRow") != r, 3000);
		}
	}
}
