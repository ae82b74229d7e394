/*
 * Runs the MIDlet lifecycle and holds static helpers shared by the game. startApp builds the
 * display and a BattleCanvas, then starts a watcher thread that calls destroyApp once both
 * quitting and threadStopped are true. The other static methods are lookup tables. They map unit,
 * skill, terrain and action ids to names, quotes, reach, area, default skill and per-frame stat
 * offsets. The rest are little-endian helpers for shorts and two-byte strings, and a line-breaking
 * routine. UnitStats relies on getUnitSkill, the frame offsets and readShort/writeShort for its
 * stats and 20-byte records.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDMain extends MIDlet {

	public static Display display;
	public static BattleCanvas table;
	
	static {
		System.gc();
	}
	/**
	 * The watcher thread in startApp ends the MIDlet only when this and threadStopped are both
	 * true.
	 */
	public static boolean quitting = false;
	public static boolean threadStopped = false;

	public MIDMain() {
		super();
		// threadStopped starts true here, so while it stays true, setting quitting alone lets the
		// watcher call destroyApp.
		threadStopped = true;
		quitting = false;
	}

	protected final void pauseApp() {

	}

	protected final void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		table = new BattleCanvas(this);
		if(display == null)
			display = Display.getDisplay(this);
		if(table == null)
			table = new BattleCanvas(this);
		
		
		// 等待两个标志都置位后退出, on a thread of its own so that startApp returns to the platform
		new Thread() {
			public void run() {
				// Polls every 200 ms; an interrupted sleep is swallowed and the flags are checked
				// again.
				while(!(quitting && threadStopped)){
					try{
						Thread.sleep(200);
					}catch(Exception ex){}
				}		
				destroyApp(true);
			}
		}.start();
	}

	protected final void destroyApp(boolean unconditional) {
		// Clears the current screen before notifyDestroyed ends the MIDlet; display must already
		// be set by startApp.
		display.setCurrent(null);
		notifyDestroyed();
	}
		
	
	/**
	 * 计算文本在给定宽度内的换行位置
	 * @param text
	 * @param fnt
	 * @param scrW
	 * @param wrap 是否回退到数字、字母以外的字符处断行
	 * @return 换行位置，不需要换行时为0
	 */
	public static final int wrapText(String text, Font fnt, int scrW, boolean wrap) {
		// len trails i by one and holds the index of the last character that fit. A newline at i
		// returns i + 1 (len + 2, or 1 at i = 0), so the newline belongs to the first line.
		int len = 0;
		int w = 0;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				if (i == 0)
					return 1;

				return len + 2;
			}

			w += fnt.charWidth(text.charAt(i));

			// Without wrap, an overflow at i returns i, but at least 1 when i is 0. With wrap, the
			// scan goes back from len to any character below '0' or from 128 up and breaks just
			// after it. If none is found the count stays i. Example: each char 6 wide, scrW 20, "a
			// bcd" overflows at i = 3. The scan finds the space at 1 and returns 2; without wrap
			// the result is 3.
			if (w > scrW) {
				if (wrap) {
					for (int j = len; j >= 0; j--) {
						if ((text.charAt(j) < '0') ||
								(text.charAt(j) >= 128)) {
							len = j;
							break;
						}
					}
				}

				return len + 1;
			}

			len = i;
		}

		return 0;
	}


	public static final String decodeString(byte[] buf, int off, int end) {
		StringBuffer sb = new StringBuffer();
		int i = off;

		// 按小端双字节解码，遇到两个零字节结束
		for (; (i <= end) && ((buf[i] != 0) || (buf[i + 1] != 0));
				i += 2) {
			// The low byte is masked against sign extension; the high byte needs no mask because
			// the char cast keeps only 16 bits. end is the last allowed low-byte index and buf[i +
			// 1] is read, so end + 1 must lie inside buf.
			sb.append((char) ((buf[i] & 0xff) | (buf[i + 1] << 8)));
		}

		return new String(sb);
	}


	public static final byte[] encodeString(String text) {
		int len = text.length();
		// Two bytes per char, low byte first, with no zero pair appended, so decodeString needs an
		// end bound or a following zero pair.
		byte[] buf = new byte[len << 1];
		int index = 0;

		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);

			buf[index++] = (byte) (ch & 0xff);
			buf[index++] = (byte) (ch >> 8);
		}

		return buf;
	}

	/**
	 * Per-frame attack offset used before level scaling. getDefenseOffset gives the matching defense
	 * offset.
	 */
	public static final int getAttackOffset(int frame) {
		switch(frame) {
		case 1: return 4;
		case 2: return 0;
		case 3: return -4;
		default: return 0;
		}
	}

	/**
	 * Frame 3 and unlisted frames give 0 here, so frame 1 trades 4 defense for 4 attack, frame 2
	 * adds 4 defense and frame 3 loses 4 attack.
	 */
	public static final int getDefenseOffset(int frame) {
		switch(frame) {
		case 1: return -4;
		case 2: return 4;
		default: return 0;
		}
	}

	public static final void writeShort(byte[] buf, int off, short num) {
		buf[off] = (byte) (num & 0xff);
		buf[off + 1] = (byte) ((num >> 8) & 0xff);
	}

	public static final short readShort(byte[] buf, int off) {
		// Adding 256 maps negative bytes to 0–255. Example: bytes 0xFF 0xFF give 255 + 65280 =
		// 65535, which the short cast turns back into -1, as writeShort stored it.
		int ch0 = (buf[off] >= 0) ? buf[off] : (buf[off] + 256);
		int ch1 = (buf[off + 1] >= 0) ? (buf[off + 1]) : (buf[off + 1] + 256);

		return (short) (ch0 + (ch1 << 8));
	}

	public static final String getUnitName(int type) {
		// Type 100 is the generic type that UnitStats.load assigns to record codes above 100;
		// unlisted ids give an empty string.
		switch (type) {
		case 1: return "萨尔";
		case 2: return "凯恩";
		case 3: return "凯特";
		case 4: return "";
		case 5: return "";
		case 6: return "";
		case 7: return "";
		case 8: return "";
		case 9: return "";
		case 10: return "";
		case 51: return "阿克蒙德";
		case 52: return "克拉苏斯";
		case 53: return "亡灵术士";
		case 54: return "王总管";
		case 55: return "";
		case 56: return "";
		case 57: return "";
		case 58: return "杀手";
		case 59: return "";
		case 60: return "";
		case 100: return "士兵";
		default: return "";
		}
	}

	public static final String getUnitQuote(int type) {
		switch (type) {
		case 1:return "没想到竟然在阴沟里翻船了";
		case 2:return "小伙子们不错呀！我先歇会了";
		case 3:return "敌人厉害我先撤了";
		case 4:return "我一定会报这个 仇的";
		case 5:return "下次再见到你们，一定给你们好看 ";
		case 6:return "剩下的交给你们了";
		case 7:return "敌人好厉害，大家小心";
		case 8:return "敌人厉害，大家小心";
		case 9:return "这些人好厉害";
		case 51:return "这不可能……";
		case 52:return "算你们走运";
		case 53:return "快救我……";
		case 54:return "";
		case 55:return "";
		case 56:return "";
		case 57:return "";
		case 58:return "";
		case 59:return "";
		default: return "";
		}
	}

	public static final String getTerrainName(int terrain) {
		switch (terrain) {
		case 0:
		case 1:
		case 2:
			return "草地";
		case 3:
		case 5:
			return "砖地";
		case 4:
			return "道路";
		case 6:
		case 7:
			return "桥";
		case 8:
			return "河流";
		case 9:
			return "村庄";
		case 10:
		case 11:
		case 12:
			return "树林";
		case 13:
		case 14:
			return "山";
		case 15:
		case 16:
		case 17:
		case 18:
			return "栅栏";
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			return "城墙";
		case 34:
		case 35:
			return "军旗";
		default:
			return "";
		}
	}

	public static final String getActionName(int actionID) {
		switch(actionID) {
		case 0: return "进攻";
		case 1: return "防守";
		// Actions after the two fixed ones map to skills shifted by one, so action 2 is skill 1.
		default: return MIDMain.getSkillName(actionID - 1);
		}
	}

	public static final String getSkillName(int skillID) {
		switch(skillID) {
		case 1: return "乱舞";
		case 2: return "顺水推舟";
		case 3: return "嗜神";
		case 4: return "振击";
		case 5: return "猛击";
		case 6: return "狂击";
		case 7: return "回旋腿";
		case 8: return "连环腿";
		case 9: return "随波逐 流";
		case 10: return "爪击";
		case 11: return "霹雳钩";
		case 12: return "狱火重生";
		case 13: return "霹雳斩";
		case 14: return "雷 鸣斩";
		case 15: return "灭世狂雷";
		case 16: return "烈火拳";
		case 17: return "烈焰拳";
		case 18: return "火雨满天";
		case 19: return "回 旋一击";
		case 20: return "凝神一击";
		case 21: return "扭转天地";
		case 22: return "治疗";
		case 23: return "急救";
		case 24: return "回春";
		case 25: return "大补给";

		default: return "无";
		}
	}
	public static final int getSkillReach(int skillID) {
		// Unknown ids give 0; skills 13, 16 and 19 share values, as do 14, 17 and 20, and 15, 18
		// and 21, here and in getSkillArea.
		switch(skillID) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6: return 8;
		case 7: return 4;
		case 8: return 8;
		case 9:
		case 10: return 12;
		case 11: return 24;
		case 12: return 40;
		case 13:
		case 16:
		case 19: return 8;
		case 14:
		case 17:
		case 20: return 12;
		case 15:
		case 18:
		case 21: return 20;
		// 以下为辅助技
		case 22: return 12;
		case 23: return 12;
		case 24: return 20;
		case 25: return 20;
		default: return 0;
		}
	}
	public static final int getSkillArea(int skillID) {
		switch(skillID) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6: return 8;
		case 7:
		case 8:
		case 9: 
		case 10:
		case 11: 
		case 12: return 0;
		case 13:
		case 16:
		case 19: return 4;
		case 14:
		case 17:
		case 20: return 8;
		case 15:
		case 18:
		case 21: return 8;
		// 以下为辅助技
		case 22://治疗
			return 4;
		case 23://急救
			return 8;
		case 24://回春
		case 25://大补给
			return 8;
		default: return 0;
		}
	}

	public static final int getUnitSkill(int type) {
		// Types above 9, including 51 and up and 100, give 0; UnitStats.load asks only for types 1
		// to 99, while setType asks for every type.
		switch(type) {
		case 1: return 19;
		case 2: return 16;
		case 3: return 22;
		case 4: return 13;
		case 5: return 7;
		case 6: return 1;
		case 7: return 22;
		case 8: return 10;
		case 9: return 7;
		default: return 0;
		}		
	}
}
