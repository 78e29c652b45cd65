import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

// Saving and loading of the game state to and from record stores.
public final class GameScreen {

	long timestamp;
	boolean active;
	int lastCommand;
	int lastStage;
	int cursorX2;
	int bonusTotal;
	int bestPage;
	int dataIndexA;
	int dataIndexB;
	int cursorY;
	int ammo2;
	int level;
	boolean pending;
	int actionMode;
	short[] flags = new short[100];
	String[] itemNames = new String[100];
	int cursorX;
	int baseScore;
	boolean finished;
	int attackTimer;
	byte cursorCol;
	byte cursorRow;
	short selectedItem;
	int rangeStart;
	int rangeEnd;
	byte modeFlag;
	byte subMode;
	int hpMax;
	int leftTarget;
	int rightTarget;
	int cellDivisor;
	byte difficulty;
	byte[] nameBuffer = new byte[12];
	byte nameIndex;
	private int portA;
	private int portB;
	private int bestLow;
	private int bestHigh;
	private byte[] data;
	private short[] offsetTable;
	private byte[] cellData;
	private byte[][] cellCounts;
	private short[][] tileMap;

	MainCanvas game;

	Battle board;

	private DataInputStream  input  = null;
	private DataOutputStream output = null;
	private RecordStore rs = null;
	private byte salt[]; // shared by load/save
	private int  saltPtr;

	private long bitBuffer;
	private int bitCount;

	//==========================================================
	// Cursor Save
	//==========================================================
	private void saveCursor() {
		try {
			try {
				RecordStore.deleteRecordStore("aow213");
			} catch (Exception e) { /* nothing to do */ }

			rs = RecordStore.openRecordStore("aow213", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeInt(cursorY);
			output.writeInt(ammo2);

			byte data[] = baos.toByteArray();
			output.close();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) { /* nothing to do */ }
	}
	private void loadCursor() {
		try {
			boolean flgNotReset = true;
			rs = RecordStore.openRecordStore("aow213", true);
			if(rs.getNumRecords() > 0) {
				byte data[] = rs.getRecord(1);
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					input = new DataInputStream(bais);
					cursorY = input.readInt();
					ammo2 = input.readInt();
				} catch (Exception e) { flgNotReset = false; }
				if (null != input) {
					input.close();
				}
			} else {
				flgNotReset = false;
			}
			rs.closeRecordStore();
			if(flgNotReset == false) {
				cursorY = 0;
				ammo2 = 0;
			}
		} catch (Exception e) { /* nothing to do */ }
	}

	//==========================================================
	// Game Save
	//==========================================================
	private void saveMain() {
		try {
			try {
				RecordStore.deleteRecordStore("aow212");
			} catch (Exception e) { /* nothing to do */ }

			rs = RecordStore.openRecordStore("aow212", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeInt(lastCommand);
			output.writeInt(game.appInfo.keyCode);
			output.writeByte(game.textCount);
			output.writeByte(game.textIndex);
			output.writeByte(lastStage);
			output.writeByte(cursorX2);
			output.writeByte(bestPage);
			output.writeByte(bonusTotal);
			output.writeByte(level);
			output.writeBoolean(finished);

			output.writeByte(game.difficulty);
			output.writeByte(dataIndexA);
			output.writeByte(dataIndexB);
			output.writeShort(game.slotValues[game.fileFlag][10]);

			for(int i = 0; i < 100; i ++) {
				output.writeShort(flags[i]);
				if(flags[i] >= 0) {
					output.writeByte(itemNames[i].length());
					for(int j = 0; j < itemNames[i].length(); j ++) {
						output.writeByte((byte)itemNames[i].charAt(j));
					}
				}
			}
			output.write(nameBuffer);
			output.writeByte(nameIndex);
			output.writeLong(timestamp);

			output.writeByte(2); // version

			// text entries, XOR-masked with the salt
			int saveNum = 0;
			{
				for(int j = 0; j < 5; j ++) {
					if(game.textFlags[j] <= 0) continue;
					saveNum ++;
				}
			}

			output.writeByte(saveNum);
			saltPtr = 0;
			for(int j = 0; j < 5; j ++) {
				if(game.textFlags[j] <= 0) continue;
				writeXorByte(j);
				for(int i = 0; i < 4; i ++) {
					writeXorByte((int)game.textGrid[i][j].length());
					for(int k = 0; k < game.textGrid[i][j].length(); k ++){
						writeXorByte((int)game.textGrid[i][j].charAt(k));
					}
					writeXorByte((int)game.textFlags[j]);
				}
			}
			output.writeByte(attackTimer);

			output.writeShort(game.slotValues[game.fileFlag][9]);
			output.writeInt(game.levelNumber);

			byte data[] = baos.toByteArray();
			output.close();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) { /* nothing to do */ }
	}
	private void writeXorByte(int data) {
		try {
			output.writeByte(data ^ salt[saltPtr]);
			saltPtr = (saltPtr + 1) % salt.length;
		} catch (Exception e) { /* nothing to do */ }
	}
	private int readXorByte() {
		int result = 0;
		try {
			result = (input.readByte() ^ salt[saltPtr]);
			saltPtr = (saltPtr + 1) % salt.length;
		} catch (Exception e) { /* nothing to do */ }
		return result;
	}

	//==========================================================
	// Game Load
	//==========================================================
	final void loadMain() {
		try {
			boolean flgNotReset = true;
			int version = 0;
			int savedLevelNumber = 0;
			rs = RecordStore.openRecordStore("aow212", true);
			if(rs.getNumRecords() > 0) {
				byte data[] = rs.getRecord(1);
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					input = new DataInputStream(bais);
					lastCommand = input.readInt();
					game.appInfo.keyCode = input.readInt();
					game.textCount = input.readByte();
					game.textIndex = input.readByte();
					lastStage = input.readByte();
					cursorX2 = input.readByte();
					bestPage = input.readByte();
					bonusTotal = input.readByte();
					level = input.readByte();
					finished = input.readBoolean();

					game.difficulty = input.readByte();
					dataIndexA = input.readByte();
					dataIndexB = input.readByte();
					game.slotValues[game.fileFlag][10] = input.readShort();

					for(int i = 0; i < 100; i ++) {
						flags[i] = input.readShort();
						if(flags[i] >= 0) {
							byte len = input.readByte();
							itemNames[i] = "";
							for(int j = 0; j < len; j ++) {
								itemNames[i] += (char)(input.readByte() & 0xFF);
							}
						}
					}
					input.read(nameBuffer);
					nameIndex = input.readByte();

					timestamp = input.readLong();

					try {
						version = input.readByte();
						if(version >= 1) {
							int saveNum = input.readByte();
							saltPtr = 0;
							for(int i = 0; i < 5; i ++) game.textFlags[i] = 0;
							for(int j = 0; j < saveNum; j ++) {
								int idx = readXorByte();
								int len;
								for(int i = 0; i < 4; i ++) {
									len = readXorByte();
									game.textGrid[i][idx] = "";
									for(int k = 0; k < len; k ++){
										game.textGrid[i][idx] += (char)readXorByte();
									}
									game.textFlags[idx] = (byte)readXorByte();
								}
							}
						}

						attackTimer = input.readByte();
						game.slotValues[game.fileFlag][9] = input.readShort();
						savedLevelNumber = input.readInt();
					} catch (Exception e) { /* nothing to do */ }
				} catch (Exception e) { flgNotReset = false; }
				if (null != input) {
					input.close();
				}
			} else {
				flgNotReset = false;
			}
			if(flgNotReset == true) {
				flgNotReset = game.appInfo.applyKey(game.appInfo.keyCode);
			}
			rs.closeRecordStore();
			if(flgNotReset == false) {
				lastCommand = 100000000 + (board.random.nextInt() & 0x7fffffff) % 900000000;
				game.appInfo.applyKey(0);
				lastStage = -1;
				cursorX2 = -1;
				bestPage = -1;
				bonusTotal = -1;
				level = Settings.defaultLevel();
				for(int i = 0; i < 100; i ++) flags[i] = -1;
				nameIndex = 0;
				game.textIndex = -1;
				game.textCount = -1;
				timestamp = 0;
				attackTimer = 0;
			} else if (version < 2) {
				bonusTotal = -1;
			}
			long ct = System.currentTimeMillis();
			if((ct - timestamp) > (1000L * 60L * 60L * 24L * 14L)) {
				active = true;
				timestamp = ct;
			}
			if(game.textIndex >= 0 && savedLevelNumber == game.levelNumber) {
				if(version <= 0) {
					game.loadTextData(1);
				}
				if(active == true) {
					changeState(50, true);
					rightTarget = 27;
					leftTarget = 27;
					active = false;
				}
			} else {
				changeState(63, true);
			}
			if(game.textCount == 4) {
				if(game.textIndex == 1 || game.textIndex == 2) {
					if(ct >= 1241092746184L) {
						game.textGrid[0][3] = "" + (portA | portB);
						game.textGrid[0][4] = "" + (bestLow | bestHigh);
					}
				}
			}

			setMode(-1, game.difficulty);

			saveMain();
		} catch (Exception e) { /* nothing to do */ }
	}

	//==========================================================
	// Board Save
	//==========================================================
	static final byte STATE_IDLE = 0;
	static final byte ACTION_ATTACK = 2;

	private void saveBoard() {
		try {
			try {
				RecordStore.deleteRecordStore(actionMode == 0 ? "aow211" : "aow214");
			} catch (Exception e) { /* nothing to do */ }

      rs = RecordStore.openRecordStore(actionMode == 0 ? "aow211" : "aow214", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);

			output.writeByte(game.currentPhase);
			output.writeInt(game.scrollY);
			output.writeByte(game.fileFlag);

			output.writeInt(board.head);
			output.writeInt(board.count);

			output.writeByte(board.counterA);
			output.writeByte(board.lastStepA);
			output.writeByte(cursorX);
			output.writeByte(baseScore);
			output.writeByte(board.lastStepB);

			output.writeByte(board.scriptDelay);
			output.writeInt(board.counterB);
			output.writeInt(board.counterC);
			output.writeByte(board.lastFlag);

			output.writeByte(board.originX);
			output.writeByte(board.originY);
			output.writeLong(board.maskLow);
			output.writeByte(board.scriptFlagY);
			output.writeByte(board.stateB);
			output.writeByte(board.scriptFlagB);
			output.writeByte(board.scriptFlagC);

			output.writeByte(cursorCol);
			output.writeByte(cursorRow);
			output.writeByte(cellDivisor);
			output.writeByte(difficulty);

			if (game.saveVersion < 2) {
				for(int i = 0; i < 4; i ++) {
					for(int j = 0; j < 128; j ++) {
						output.writeInt(game.colorCache[0][i][j]);
					}
				}
			} else if (game.saveVersion < 3) {
				for(int i = 0; i < 4; i ++) {
					for(int j = 0; j < 128; j ++) {
						output.writeInt(game.scoreRows[i][j]);
					}
				}
			}

			// tiles 121 - 123
			{
				int numItem = 0;
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(tileMap[i][j] < 121) continue;
						if(tileMap[i][j] > 123) continue;
						numItem ++;
					}
				}
				output.writeInt(numItem);
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(tileMap[i][j] < 121) continue;
						if(tileMap[i][j] > 123) continue;
						output.writeByte(j);
						output.writeByte(i);
						output.writeByte(tileMap[i][j] - 121);
					}
				}
			}

			// tiles 1001 - 1200
			{
				int numItem = 0;
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(tileMap[i][j] < 1001) continue;
						if(tileMap[i][j] > 1200) continue;
						numItem ++;
					}
				}
				output.writeInt(numItem);
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(tileMap[i][j] < 1001) continue;
						if(tileMap[i][j] > 1200) continue;
						output.writeByte(j);
						output.writeByte(i);
						output.writeByte(tileMap[i][j] - 1001);
					}
				}

			}

			bitCount = 0;
			{
				packBits(null, null, game.slotValues[0], null, 18, 0, 10, 65536);
				packBits(null, null, game.slotValues[1], null, 18, 0, 10, 65536);
			}
			{
				for(int i = 1; i <= 4; i ++)  packBits(null, cellCounts[i], null, null, 7, 0, 51, 0);
			}
			{
				{
					int idx = 0;
					for(int i = 0; i < 72; i ++) {
						if(data[offsetTable[8] + i] > 0) {
							packBits(null, cellData, null, null, data[offsetTable[8]+i], idx+1, 100, data[offsetTable[9]+i]&0xFF);
						}
						idx += 101;
					}
				}
			}

			packBits(null, board.shotTarget, null, null, 5, 0, 60, 1);
			packBits(null, board.shotPower, null, null, 6, 0, 60, 1);
			packBits(null, board.hintTable,  null, null, 7, 0, 60, 1);

			packBits(null, board.posX, null, null, 7, 0, 20 * 20, 0);
			packBits(null, board.posY, null, null, 7, 0, 20 * 20, 0);
			packBits(null, board.offsetX, null, null, 5, 0, 20 * 20, 16);
			packBits(null, board.offsetY, null, null, 5, 0, 20 * 20, 16);
			packBits(null, board.tier, null, null, 8, 0, 20 * 20, 128);

			packBits(null, board.state, null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.phase, null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.velocityX,  null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.velocityY, null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.directionCode,  null, null, 5, 0, 20 * 20, 0);
			packBits(null, board.age, null, null, 5, 0, 20 * 20, 1);
			packBits(null, board.timeToLive, null, null, 5, 0, 20 * 20, 1);
			packBits(null, board.groupId, null, null, 5, 0, 20 * 20, 1);
			packBits(null, board.typeId, null, null, 5, 0, 20 * 20, 1);

			packBits(board.activeFlags, null, null, null, 1, 0, 3, 0);
			packBits(null, board.spawnCounter, null, null, 5, 0, 3, 0);
			packBits(null, board.handCounts, null, null, 5, 0, 3, 0);
			packBits(board.lockFlags, null, null, null, 1, 0, 3, 0);
			packBits(board.markFlags, null, null, null, 1, 0, 3, 0);

			packBits(null, board.groupCounts[0], null, null, 5, 0, 3, 1);
			packBits(null, board.groupCounts[1], null, null, 5, 0, 3, 1);
			packBits(null, board.intervals, null, null, 5, 0, 3, 1);
			packBits(null, null, null, board.nextUpdateTime, 24, 0, 3, 1);
			packBits(null, null, null, board.deadlineTime, 24, 0, 3, 1);
			packBits(null, null, null, board.nextShotTime, 24, 0, 3, 1);

			if(bitCount > 0) output.write((int)(bitBuffer << (8 - bitCount)));

			output.writeByte(hpMax);
			output.writeByte(board.moveFlag);

			byte data[] = baos.toByteArray();
			output.close();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) { /* nothing to do */ }
	}

}
