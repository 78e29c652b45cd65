import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
   static final byte ACTION_ATTACK = 2;
   MainCanvas game;
   Battle board;
   int hpMax;
   int baseScore;
   int cellDivisor;
   int cursorX;
   int cursorY;
   byte cursorCol;
   byte cursorRow;
   byte difficulty;
   int elapsed;
   private DataInputStream input;
   private DataOutputStream output;
   private RecordStore recordStore;
   int ammo2;
   int actionMode;
   private byte[] data;
   private byte[] cellData;
   int activeIndex;
   byte animStep;
   byte animPhase;
   short boundsY;
   int dataIndexA;
   int dataIndexB;
   int phaseId;
   private short[] offsetTable;
   private short[][] tileMap;
   private byte[][] cellCounts;
   private long bitBuffer;
   private int bitCount;
   byte[][] rawRows;
   int rawLength;
   int[] rawIndices;

	// Restores the saved game from the record store and rebuilds the derived map state.
	private void loadState() {
		try {
			this.recordStore = RecordStore.openRecordStore(new StringBuffer().append("aow21").append(this.actionMode == 0 ? "1" : "4").toString(), true);
			if (this.recordStore.getNumRecords() > 0) {
				byte[] record = this.recordStore.getRecord(1);
				try {
					ByteArrayInputStream stream = new ByteArrayInputStream(record);
					this.input = new DataInputStream(stream);
					this.game.currentPhase = this.input.readByte();
					this.game.scrollY = this.input.readInt();
					this.game.fileFlag = this.input.readByte();
					this.board.head = this.input.readInt();
					this.board.count = this.input.readInt();
					this.board.counterA = this.input.readByte();
					this.board.lastStepA = this.input.readByte();
					this.cursorX = this.input.readByte();
					this.baseScore = this.input.readByte();
					this.board.lastStepB = this.input.readByte();
					this.board.scriptDelay = this.input.readByte();
					this.board.counterB = this.input.readInt();
					this.board.counterC = this.input.readInt();
					this.board.lastFlag = this.input.readByte();
					this.board.originX = this.input.readByte();
					this.board.originY = this.input.readByte();
					this.board.maskLow = this.input.readLong();
					this.board.scriptFlagY = this.input.readByte();
					this.board.stateB = this.input.readByte();
					this.board.scriptFlagB = this.input.readByte();
					this.board.scriptFlagC = this.input.readByte();
					this.cursorCol = this.input.readByte();
					this.cursorRow = this.input.readByte();
					this.cellDivisor = this.input.readByte();
					this.difficulty = this.input.readByte();
					if (this.game.saveVersion < 2) {
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 128; j++)
								this.game.colorCache[0][i][j] = this.input.readInt();
						}
					} else if (this.game.saveVersion < 3) {
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 128; j++)
								this.game.scoreRows[i][j] = this.input.readInt();
						}
					}
					// Tiles with codes 121..123 are stored as (x, y, code - 121).
					int markerCount = this.input.readInt();
					for (int i = 0; i < markerCount; i++) {
						byte x = this.input.readByte();
						byte y = this.input.readByte();
						this.tileMap[y][x] = (short) (121 + this.input.readByte());
					}
					// Tiles with codes 1001..1200 are stored as (x, y, code - 1001).
					int tileCount = this.input.readInt();
					for (int i = 0; i < tileCount; i++) {
						byte x = this.input.readByte();
						byte y = this.input.readByte();
						this.tileMap[y][x] = (short) (1001 + (this.input.readByte() & 255));
					}
					this.bitCount = 0;
					this.unpackBits(null, null, this.game.slotValues[0], null, 18, 0, 10, 65536);
					this.unpackBits(null, null, this.game.slotValues[1], null, 18, 0, 10, 65536);
					for (int i = 1; i <= 4; i++)
						this.unpackBits(null, this.cellCounts[i], null, null, 7, 0, 51, 0);
					// cellData is laid out as 72 columns of 101 bytes each.
					int offset = 0;
					for (int i = 0; i < 72; i++) {
						if (this.data[this.offsetTable[8] + i] > 0) {
							this.unpackBits(null, this.cellData, null, null, this.data[this.offsetTable[8] + i], offset + 1, 100, this.data[this.offsetTable[9] + i] & 255);
						} else {
							for (int k = 1; k < 101; k++)
								this.cellData[offset + k] = (byte) 0;
						}
						offset += 101;
					}
					this.unpackBits(null, this.board.shotTarget, null, null, 5, 0, 60, 1);
					this.unpackBits(null, this.board.shotPower, null, null, 6, 0, 60, 1);
					this.unpackBits(null, this.board.hintTable, null, null, 7, 0, 60, 1);
					this.unpackBits(null, this.board.posX, null, null, 7, 0, 400, 0);
					this.unpackBits(null, this.board.posY, null, null, 7, 0, 400, 0);
					this.unpackBits(null, this.board.offsetX, null, null, 5, 0, 400, 16);
					this.unpackBits(null, this.board.offsetY, null, null, 5, 0, 400, 16);
					this.unpackBits(null, this.board.tier, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.state, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.phase, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.velocityX, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.velocityY, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.directionCode, null, null, 5, 0, 400, 0);
					this.unpackBits(null, this.board.age, null, null, 5, 0, 400, 1);
					this.unpackBits(null, this.board.timeToLive, null, null, 5, 0, 400, 1);
					this.unpackBits(null, this.board.groupId, null, null, 5, 0, 400, 1);
					this.unpackBits(null, this.board.typeId, null, null, 5, 0, 400, 1);
					this.unpackBits(this.board.activeFlags, null, null, null, 1, 0, 3, 0);
					this.unpackBits(null, this.board.spawnCounter, null, null, 5, 0, 3, 0);
					this.unpackBits(null, this.board.handCounts, null, null, 5, 0, 3, 0);
					this.unpackBits(this.board.lockFlags, null, null, null, 1, 0, 3, 0);
					this.unpackBits(this.board.markFlags, null, null, null, 1, 0, 3, 0);
					this.unpackBits(null, this.board.groupCounts[0], null, null, 5, 0, 3, 1);
					this.unpackBits(null, this.board.groupCounts[1], null, null, 5, 0, 3, 1);
					this.unpackBits(null, this.board.intervals, null, null, 5, 0, 3, 1);
					this.unpackBits(null, null, null, this.board.nextUpdateTime, 24, 0, 3, 1);
					this.unpackBits(null, null, null, this.board.deadlineTime, 24, 0, 3, 1);
					this.unpackBits(null, null, null, this.board.nextShotTime, 24, 0, 3, 1);
					try {
						this.phaseId = this.input.readByte();
						this.board.setPhase(this.phaseId);
						this.board.moveFlag = this.input.readByte();
					} catch (Exception exception) {
					}
				} catch (Exception exception) {
				}
				if (this.input != null)
					this.input.close();
			}
			this.recordStore.closeRecordStore();
			this.cellCounts[0][50] = (byte) 0;
			for (int i = 0; i < 48; i++) {
				if ((this.board.maskLow & 1L << i) != 0L) {
					boolean orphaned = true;
					for (int slot = i / 24 * 50 + 1; slot <= (i / 24 + 1) * 50; slot++) {
						if ((this.cellData[5454 + slot] + 1 & 255) > 1 && (this.cellData[5656 + slot] == 4 || this.cellData[5656 + slot] == 12) && this.cellData[6868 + slot] == i) {
							orphaned = false;
							break;
						}
					}
					if (orphaned)
						this.board.applyRule(i);
				}
			}
			for (int i = 0; i < 2; i++)
				this.board.updateGroupStats(i);
			for (int i = 1; i < 101; i++)
				this.cellData[5151 + i] = (byte) -1;
			for (int i = 1; i <= 100; i++) {
				if (this.cellData[5454 + i] != 0) {
					for (int dx = 0; dx < this.game.tileData[18][this.cellData[5656 + i]]; dx++) {
						for (int dy = 0; dy < this.game.tileData[19][this.cellData[5656 + i]]; dy++)
							this.tileMap[this.cellData[6464 + i] + dy][this.cellData[6363 + i] + dx] = (short) -i;
					}
				}
			}
			for (byte i = 1; i <= 100; i++) {
				if (this.cellData[1616 + i] != 0) {
					if (this.tileMap[this.cellData[101 + i]][this.cellData[0 + i]] == 0)
						this.tileMap[this.cellData[101 + i]][this.cellData[0 + i]] = (short) i;
					if ((this.cellData[2828 + i] & 16) != 0) {
						if (this.tileMap[this.cellData[101 + i] + this.data[this.offsetTable[1] + 8 + this.cellData[404 + i]]][this.cellData[0 + i] + this.data[this.offsetTable[1] + this.cellData[404 + i]]] == 0)
							this.tileMap[this.cellData[101 + i] + this.data[this.offsetTable[1] + 8 + this.cellData[404 + i]]][this.cellData[0 + i] + this.data[this.offsetTable[1] + this.cellData[404 + i]]] = (short) '\u007f';
					}
				}
			}
			this.board.buildBuckets();
			this.refreshBounds();
			if (this.elapsed > this.game.scrollY) {
				this.ammo2++;
				this.elapsed = this.game.scrollY;
				this.handleTimeout();
			}
			if (this.game.saveVersion < 2)
				this.board.refreshLayers();
			if (this.actionMode == 0)
				this.activeIndex = this.dataIndexA;
			else
				this.activeIndex = this.dataIndexB;
			for (byte i = 0; i < 3; i = (byte) (i + 1)) {
				if (this.board.spawnCounter[i] > 0) {
					this.board.pendingCells[i][50] = (byte) (this.data[this.offsetTable[108] + (this.board.spawnCounter[i] + 1)] - this.data[this.offsetTable[108] + this.board.spawnCounter[i]]);
					for (byte k = 0; k < this.board.pendingCells[i][50]; k = (byte) (k + 1))
						this.board.pendingCells[i][k] = this.board.levelTable[this.data[this.offsetTable[107] + this.data[this.offsetTable[108] + this.board.spawnCounter[i]] + k]];
				}
			}
		} catch (Exception exception) {
		}
	}

    // Serializes the game state into the next of the five rotating buffers in rawRows.
    private void saveState() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.output = new DataOutputStream(stream);
            this.output.writeByte(this.game.currentPhase);
            this.output.writeInt(this.game.scrollY);
            this.output.writeByte(this.game.fileFlag);
            this.output.writeInt(this.board.head);
            this.output.writeInt(this.board.count);
            this.output.writeByte(this.board.counterA);
            this.output.writeByte(this.board.lastStepA);
            this.output.writeByte(this.cursorX);
            this.output.writeByte(this.baseScore);
            this.output.writeByte(this.board.lastStepB);
            this.output.writeByte(this.board.scriptDelay);
            this.output.writeInt(this.board.counterB);
            this.output.writeInt(this.board.counterC);
            this.output.writeByte(this.board.lastFlag);
            this.output.writeByte(this.board.originX);
            this.output.writeByte(this.board.originY);
            this.output.writeLong(this.board.maskLow);
            this.output.writeByte(this.board.scriptFlagY);
            this.output.writeByte(this.board.stateB);
            this.output.writeByte(this.board.scriptFlagB);
            this.output.writeByte(this.board.scriptFlagC);
            this.output.writeByte(this.cursorCol);
            this.output.writeByte(this.cursorRow);
            this.output.writeByte(this.cellDivisor);
            this.output.writeByte(this.difficulty);
            if (this.game.saveVersion < 2) {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 128; j++)
                        this.output.writeInt(this.game.colorCache[0][i][j]);
                }
            } else if (this.game.saveVersion < 3) {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 128; j++)
                        this.output.writeInt(this.game.scoreRows[i][j]);
                }
            }
            int markerCount = 0;
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.tileMap[i][x] >= 121 && this.tileMap[i][x] <= 123)
                        markerCount++;
                }
            }
            this.output.writeInt(markerCount);
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.tileMap[i][x] >= 121 && this.tileMap[i][x] <= 123) {
                        this.output.writeByte(x);
                        this.output.writeByte(i);
                        this.output.writeByte(this.tileMap[i][x] - 121);
                    }
                }
            }
            int tileCount = 0;
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.tileMap[i][x] >= 1001 && this.tileMap[i][x] <= 1200)
                        tileCount++;
                }
            }
            this.output.writeInt(tileCount);
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.tileMap[i][x] >= 1001 && this.tileMap[i][x] <= 1200) {
                        this.output.writeByte(x);
                        this.output.writeByte(i);
                        this.output.writeByte(this.tileMap[i][x] - 1001);
                    }
                }
            }
            this.bitCount = 0;
            this.packBits(null, null, this.game.slotValues[0], null, 18, 0, 10, 65536);
            this.packBits(null, null, this.game.slotValues[1], null, 18, 0, 10, 65536);
            for (int i = 1; i <= 4; i++)
                this.packBits(null, this.cellCounts[i], null, null, 7, 0, 51, 0);
            // Columns 10 and 11 are always written, with fixed packing parameters.
            int offset = 0;
            for (int i = 0; i < 72; i++) {
                if (this.data[this.offsetTable[8] + i] > 0 || i * 101 == 1010 || i * 101 == 1111) {
                    if (i * 101 != 1010 && i * 101 != 1111)
                        this.packBits(null, this.cellData, null, null, this.data[this.offsetTable[8] + i], offset + 1, 100, this.data[this.offsetTable[9] + i] & 255);
                    else
                        this.packBits(null, this.cellData, null, null, 7, offset + 1, 100, 1);
                }
                offset += 101;
            }
            this.packBits(null, this.board.shotTarget, null, null, 5, 0, 60, 1);
            this.packBits(null, this.board.shotPower, null, null, 6, 0, 60, 1);
            this.packBits(null, this.board.hintTable, null, null, 7, 0, 60, 1);
            this.packBits(null, this.board.posX, null, null, 7, 0, 400, 0);
            this.packBits(null, this.board.posY, null, null, 7, 0, 400, 0);
            this.packBits(null, this.board.offsetX, null, null, 5, 0, 400, 16);
            this.packBits(null, this.board.offsetY, null, null, 5, 0, 400, 16);
            this.packBits(null, this.board.tier, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.state, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.phase, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.velocityX, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.velocityY, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.directionCode, null, null, 5, 0, 400, 0);
            this.packBits(null, this.board.age, null, null, 5, 0, 400, 1);
            this.packBits(null, this.board.timeToLive, null, null, 5, 0, 400, 1);
            this.packBits(null, this.board.groupId, null, null, 5, 0, 400, 1);
            this.packBits(null, this.board.typeId, null, null, 5, 0, 400, 1);
            this.packBits(this.board.activeFlags, null, null, null, 1, 0, 3, 0);
            this.packBits(null, this.board.spawnCounter, null, null, 5, 0, 3, 0);
            this.packBits(null, this.board.handCounts, null, null, 5, 0, 3, 0);
            this.packBits(this.board.lockFlags, null, null, null, 1, 0, 3, 0);
            this.packBits(this.board.markFlags, null, null, null, 1, 0, 3, 0);
            this.packBits(null, this.board.groupCounts[0], null, null, 5, 0, 3, 1);
            this.packBits(null, this.board.groupCounts[1], null, null, 5, 0, 3, 1);
            this.packBits(null, this.board.intervals, null, null, 5, 0, 3, 1);
            this.packBits(null, null, null, this.board.nextUpdateTime, 24, 0, 3, 1);
            this.packBits(null, null, null, this.board.deadlineTime, 24, 0, 3, 1);
            this.packBits(null, null, null, this.board.nextShotTime, 24, 0, 3, 1);
            for (int i = 1; i <= 100; i++) {
                if (this.cellData[1111 + i] > 0) {
                    this.packBits(null, this.board.mapData[0][i], null, null, 7, 0, this.cellData[1111 + i], 0);
                    this.packBits(null, this.board.mapData[1][i], null, null, 7, 0, this.cellData[1111 + i], 0);
                }
            }
            // Flush the remaining bits, left-aligned in the final byte.
            if (this.bitCount > 0)
                this.output.write((int) (this.bitBuffer << 8 - this.bitCount));
            byte[] bytes = stream.toByteArray();
            this.output.close();
            this.rawLength = (this.rawLength + 1) % 5;
            for (int i = 0; i < bytes.length; i++)
                this.rawRows[this.rawLength][i] = bytes[i];
            this.rawIndices[this.rawLength] = bytes.length;
        } catch (Exception exception) {
        }
    }
}
