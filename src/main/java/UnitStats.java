/**
 * Mutable state of one unit. Template rows in BattleCanvas.unitTemplates hold attack, defense, hp,
 * mp and movePoints in columns 0–4.
 */
public final class UnitStats {
	/**
	 * 棋子类型
	 */
	public byte type;
	/**
	 * For type 100 it picks template row frame - 1 and the frame-4 rule in getMaxMp; for other
	 * types it picks the offsets in getAttack and getDefense.
	 */
	public byte frame;
	/**
	 * Stored in the top two bits of record byte 1; side 0 takes the later generic sprite pair and
	 * flips the choice in getFrameId.
	 */
	public byte side;
	/**
	 * 攻击范围
	 */
	public byte attackReach;
	public byte col;
	public byte row;
	/**
	 * 0 lets getFrameId return the sprite named by flip directly.
	 */
	public byte moveState;
	public short hpChange;
	/**
	 * 当前hp
	 */
	public short hp;
	/**
	 * Level-1 values that getMaxHp, getAttack and getDefense scale by level.
	 */
	private short baseHp;
	private short attackBase;
	private short defenseBase;
	/**
	 * 当前mp
	 */
	public short mp;
	private short baseMp;
	public byte skill;
	public byte level;
	public short exp;
	/**
	 * Template column 4; not stored in the record, so readFrom looks it up again.
	 */
	public byte movePoints;
	/**
	 * Two sprite ids, the second always one past the first.
	 */
	private byte[] frameIds = new byte[2];
	
	public UnitStats() {
		super();
	}
	public final void init(byte[] info) {
		this.load(info, 0);
	}

	/**
	 * Reads a 4-byte placement record: type code, side, col, row. A code above 100 makes a
	 * type-100 unit with frame equal to the code minus 100 and template row frame - 1 (code 103
	 * gives frame 3, row 2). Types above 50 use row type - 41 (52 gives row 11), and the rest use
	 * row type.
	 */
	public final void load(byte[] info, int off) {
		if( info[off] > 100) {
			this.type = 100;
			this.frame = (byte)(info[off] - 100);
			this.attackBase = BattleCanvas.unitTemplates[frame - 1][0];
			this.defenseBase = BattleCanvas.unitTemplates[frame - 1][1];
			this.baseHp = BattleCanvas.unitTemplates[frame - 1][2];
			this.baseMp = BattleCanvas.unitTemplates[frame - 1][3];
			this.movePoints = BattleCanvas.unitTemplates[frame - 1][4];
		}
		else {
			this.type = info[off];
			this.frame = 1;
			if(this.type > 50){
				this.attackBase = BattleCanvas.unitTemplates[this.type - 51 + 10][0];
				this.defenseBase = BattleCanvas.unitTemplates[this.type - 51 + 10][1];
				this.baseHp = BattleCanvas.unitTemplates[this.type - 51 + 10][2];
				this.baseMp = BattleCanvas.unitTemplates[this.type - 51 + 10][3];
				this.movePoints = BattleCanvas.unitTemplates[this.type - 51 + 10][4];
			}else{
				this.attackBase = BattleCanvas.unitTemplates[this.type][0];
				this.defenseBase = BattleCanvas.unitTemplates[this.type][1];
				this.baseHp = BattleCanvas.unitTemplates[this.type][2];
				this.baseMp = BattleCanvas.unitTemplates[this.type][3];
				this.movePoints = BattleCanvas.unitTemplates[this.type][4];
			}
		}
		this.side = info[off + 1];
		this.col = info[off + 2];
		this.row = info[off + 3];
		// Types 1–99 get their default skill and sprites (type % 50 - 1) * 2 and one more, so type
		// 3 gives 4 and 5 and type 52 gives 2 and 3; the rest use 16 and 17, or 18 and 19 on side
		// 0.
		if(type > 0 && type < 100 ) {
			this.skill = (byte) MIDMain.getUnitSkill(type);
			this.frameIds[0] = (byte) ((type % 50 - 1) << 1);
		} else {
			this.frameIds[0] = 16;
			if(this.side == 0) {
				this.frameIds[0] += 2;
			}
		}
		this.frameIds[1] = (byte) (this.frameIds[0] + 1);
		// level must be set before resetHp and resetMp, since both scale by it.
		this.level = 1;

		this.resetHp();
		this.resetMp();
		this.moveState = 0;
		this.hpChange = 0;
		this.exp = 0;
		this.attackReach = 8;
	}


	/**
	 * 设置棋子的类型
	 * @param type
	 */
	public final void setType(int type) {
		// Side follows the type: above 50 is side 1, otherwise 0. hp and mp are zeroed rather
		// than reset to their maxima.
		this.type = (byte)type;
		this.frame = 1;
		if(this.type > 50){
			this.attackBase = BattleCanvas.unitTemplates[this.type - 51 + 10][0];
			this.defenseBase = BattleCanvas.unitTemplates[this.type - 51 + 10][1];
			this.baseHp = BattleCanvas.unitTemplates[this.type - 51 + 10][2];
			this.baseMp = BattleCanvas.unitTemplates[this.type - 51 + 10][3];
			this.movePoints = BattleCanvas.unitTemplates[this.type - 51 + 10][4];
			this.side = 1;
		}else{
			this.attackBase = BattleCanvas.unitTemplates[this.type][0];
			this.defenseBase = BattleCanvas.unitTemplates[this.type][1];
			this.baseHp = BattleCanvas.unitTemplates[this.type][2];
			this.baseMp = BattleCanvas.unitTemplates[this.type][3];
			this.movePoints = BattleCanvas.unitTemplates[this.type][4];
			this.side = 0;
		}
		this.col = 0;
		this.row = 0;
		// Unlike load, every type gets its default skill here.
		this.skill = (byte) MIDMain.getUnitSkill(this.type);
		this.hp = 0;
		this.mp = 0;
		this.moveState = 0;
		this.hpChange = 0;
		this.level = 1;
		this.exp = 0;
		this.attackReach = 8;
		if(this.type > 0 && this.type < 100 ) {
			this.frameIds[0] = (byte) ((this.type % 50 - 1) << 1);
		} else {
			this.frameIds[0] = 16;
			if(this.side == 0) {
				this.frameIds[0] += 2;
			}
		}
		this.frameIds[1] = (byte) (this.frameIds[0] + 1);
	}

	public final void reset(byte[] info) {
		this.resetState(info, 0);
	}

	public final void resetState(byte[] info, int off) {
		// Only col and row come from the record, and type, level and exp are kept.
		this.col = info[off + 2];
		this.row = info[off + 3];
		this.moveState = 0;
		this.hpChange = 0;
		// Refills hp and mp to the maxima for the kept level.
		this.resetHp();
		this.resetMp();
	}

	public final void nextFrame() {
		// Cycles 1, 2, 3, 1; 0 steps to 1 and anything above 3 wraps to 1.
		if(this.frame >= 3)
			this.frame = 0;
		this.frame++;
	}

	/**
	 * 取攻击
	 * @return
	 */
	public final short getAttack() {
		if(this.type == 100) {
			// Generic units skip the frame offset. Each level above 1 adds (attack + 20) / 13,
			// multiplied before dividing, so base 30 in frame 1 at level 3 gives 34 + 2 * 54 / 13
			// = 34 + 8 = 42.
			return (short)(this.attackBase + (this.level - 1) * (this.attackBase + 20) / 13);
		}

		int attack = this.attackBase + MIDMain.getAttackOffset(this.frame);
		return (short)(attack + (this.level - 1) * (attack + 20) / 13);
	}

	/**
	 * 取防守
	 * @return
	 */
	public final short getDefense() {
		if(this.type == 100) {
			return (short)(this.defenseBase + (this.level - 1) * (this.defenseBase + 10) / 13);
		}

		// Example: base 20 in frame 2 at level 3 gives 24 + 2 * 34 / 13 = 24 + 5 = 29.
		int defense = this.defenseBase + MIDMain.getDefenseOffset(this.frame);
		return (short)(defense + (this.level - 1) * (defense + 10) / 13);
	}

	public final short getMaxMp() {
		if(this.type == 100) {
			// Of these units only frame 4, the healer, has mp.
			if(this.frame == 4)
				return (short)(20 + (this.level - 1));

			return 0;
		}
		return (short)(this.baseMp + (this.level - 1));
	}

	public final short getMaxHp() {
		// Example: baseHp 100 at level 2 gives 100 + 120 / 13 = 109.
		return (short)(this.baseHp + (this.level - 1) * (this.baseHp + 20) / 13);
	}

	public final void resetHp() {
		this.hp= getMaxHp();
	}

	public final void resetMp() {
		this.mp = this.getMaxMp();
	}

	public final int getFrameId(int flip) {
		// When idle, flip 0 or 1 picks the sprite directly. Otherwise frames 3 and up give side 0
		// the second id and other sides the first, and lower frames the reverse.
		if(this.moveState == 0 && (flip == 0 || flip == 1))
			return this.frameIds[flip];

		if(this.frame >= 3) {
			if(this.side == 0)
				return this.frameIds[1];

			return this.frameIds[0];
		}
		else {
			if(this.side == 0)
				return this.frameIds[0];

			return this.frameIds[1];
		}
	}

	/**
	 * 从字节数组读取
	 * @param data
	 * @param off
	 */
	public final void readFrom(byte[] data, int off) {
		// Reads the 20-byte layout written by toBytes, starting at off.
		this.type = data[off];
		this.frame = (byte)(data[off + 1] & 63);
		// The low six bits are the frame; the arithmetic shift means only sides 0 and 1 come back
		// unchanged.
		this.side = (byte)(data[off + 1] >> 6);
		this.baseHp = MIDMain.readShort(data, off + 2);
		this.hp = MIDMain.readShort(data, off + 4);
		this.attackBase = MIDMain.readShort(data, off + 6);
		this.defenseBase = MIDMain.readShort(data, off + 8);
		this.baseMp = MIDMain.readShort(data, off + 10);
		this.mp = MIDMain.readShort(data, off + 12);
		this.skill = data[off + 14];
		this.level = data[off + 15];
		this.col = data[off + 16];
		this.row = data[off + 17];
		this.moveState = data[off + 18];
		// exp goes through one byte, so only -128 to 127 survive the round trip. Movement points,
		// attack reach, hp change and sprite ids are rebuilt here, not read.
		this.exp = data[off + 19];
		// Same template row rules as load.
		if(this.type == 100) {
			this.movePoints = BattleCanvas.unitTemplates[this.frame - 1][4];
		}else if(this.type > 50){
			this.movePoints = BattleCanvas.unitTemplates[(this.type - 51) + 10][4];
		}else {
			this.movePoints = BattleCanvas.unitTemplates[this.type][4];
		}
		this.attackReach = 8;
		this.hpChange = 0;
		if(type > 0 && type < 100) {
			this.frameIds[0] = (byte) ((type % 50 - 1) << 1);
		} else {
			this.frameIds[0] = 16;
			if(this.side == 0) {
				this.frameIds[0] += 2;
			}
		}
		this.frameIds[1] = (byte) (this.frameIds[0] + 1);
	}

	public final byte[] toBytes() {
		// Layout: type, then frame plus side shifted by 6. Bytes 2–13 hold little-endian shorts
		// baseHp, hp, attackBase, defenseBase, baseMp and mp. Then come skill, level, col, row,
		// moveState and the low byte of exp.
		byte[] data = new byte[20];

		data[0] = this.type;
		// frame must stay below 64 so it does not spill into the side bits.
		data[1] = (byte)(this.frame + (this.side << 6));
		MIDMain.writeShort(data, 2, this.baseHp);
		MIDMain.writeShort(data, 4, this.hp);
		MIDMain.writeShort(data, 6, this.attackBase);
		MIDMain.writeShort(data, 8, this.defenseBase);
		MIDMain.writeShort(data, 10, this.baseMp);
		MIDMain.writeShort(data, 12, this.mp);
		data[14] = this.skill;
		data[15] = this.level;
		data[16] = this.col;
		data[17] = this.row;
		data[18] = this.moveState;
		data[19] = (byte)this.exp;

		return data;
	}
}
