import java.util.Random;

public final class Battle {
   static final boolean flagA = false;
   static final boolean flagB = false;
   static final boolean flagC = false;
   static final int CAPACITY = 128;
   static final byte DEPTH_LIMIT = 15;
   static final byte MAX_SPEED = 10;
   byte mapWidth;
   byte mapHeight;
   byte originX;
   byte originY;
   static final byte CODE_11 = 11;
   static final byte CODE_12 = 12;
   static final byte CODE_13 = 13;
   static final byte CODE_14 = 14;
   static final byte CODE_15 = 15;
   static final byte CODE_16 = 16;
   byte[] shotTarget = new byte[60];
   byte[] shotPower = new byte[60];
   byte[] hintTable = new byte[60];
   byte[] energyLimit = new byte[2];
   static final byte FRAME_STEP = 24;
   long maskLow;
   long availableSlots;
   long lockedSlots;
   byte scriptFlagY;
   byte scriptFlagC;
   byte mapExtent;
   boolean[] activeFlags = new boolean[3];
   byte[][][] zoneTable = new byte[2][3][21];
   byte[][] waveTable = new byte[3][41];
   byte[][] blockRects = new byte[3][41];
   byte[] spawnCounter = new byte[3];
   byte[][] pendingCells;
   byte[][] rectSpecs = new byte[3][9];
   boolean[] lockFlags = new boolean[3];
   boolean[] markFlags = new boolean[3];
   boolean pendingFlag;
   byte maxRandom;
   byte lastStepA;
   byte lastStepB;
   byte[][] groupCounts = new byte[2][3];
   byte[] intervals = new byte[3];
   int[] nextUpdateTime = new int[3];
   int[] deadlineTime = new int[3];
   int[] nextShotTime = new int[3];
   byte[][] pathCells = new byte[3][100];
   byte[][] pathRanges = new byte[3][11];
   byte[] pathCount2 = new byte[3];
   byte[] handCounts = new byte[3];
   byte[][] historyTable = new byte[3][10];
   Random random;
   private int cursorX;
   private int cursorY;
   World world;
   GameContext context;
   private byte[] tableBytes;
   private short[] offsets;
   private short[] rangeTable2;
   private short[] groupIndex;
   private short[][] grid;
   // Per-unit attributes, one 101-wide column per attribute, indexed by unit slot.
   private byte[] unitData;
   private short[][] cursorPos;
   private byte[][] limitTable;
   private byte[][] cellKinds;

   final void setPhase(int phase) {
        this.context.hpMax = phase;
        switch (phase) {
            case 20:
                break;
            case 21:
                this.lockedSlots |= 8192L;
                this.lockedSlots |= 16384L;
                break;
            case 22:
                this.lockedSlots |= 30720L;
                this.context.barValues[2] = 2;
                return;
            case 23:
                this.lockedSlots |= 1146496L;
                this.context.barValues[2] = 4;
            default:
                return;
        }
        this.context.barValues[2] = 0;
    }

   private void placeUnits() {
        for (int side = 0; side < 3; side++) {
            if (this.spawnCounter[side] >= 0 && this.handCounts[side] > 0 && this.world.scrollY % (this.activeFlags[side] ? this.context.activeIndex == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                long usedMask = 0;
                int index = 0;
                while (index < this.pendingCells[side][50]) {
                    int slot = this.world.altFlag == 1 ? 51 : 1;
                    byte cell = this.pendingCells[side][index];
                    while (slot <= (this.world.altFlag == 1 ? 100 : 50)) {
                        if (((this.unitData[5454 + slot] + 1) & 255) <= 1 || this.unitData[5656 + slot] != cell || this.unitData[6666 + slot] != side || (usedMask & 1 << slot - (this.world.altFlag == 1 ? 51 : 1)) != 0) {
                            slot++;
                        } else {
                            usedMask |= 1 << slot - (this.world.altFlag == 1 ? 51 : 1);
                            break;
                        }
                    }
                    if (slot <= (this.world.altFlag == 1 ? 100 : 50)) {
                        index++;
                    } else {
                        byte kind = this.tableBytes[this.offsets[109] + cell];
                        int attempt = 0;
                        while (true) {
                            if (attempt >= 20) {
                                break;
                            }
                            int zoneIndex = ((this.random.nextInt() & 65535) % this.zoneTable[kind][side][20]) * 4;
                            int x = this.zoneTable[kind][side][zoneIndex] + ((this.random.nextInt() & 65535) % this.zoneTable[kind][side][zoneIndex + 2]);
                            int y = this.zoneTable[kind][side][zoneIndex + 1] + ((this.random.nextInt() & 65535) % this.zoneTable[kind][side][zoneIndex + 3]);
                            boolean free = true;
                            int px = x - 1;
                            while (px <= this.world.tileData[18][cell] + x && free) {
                                for (int py = y - 1; py <= this.world.tileData[19][cell] + y && free; py++) {
                                    if (this.grid[py][px] != 0) {
                                        free = false;
                                    }
                                }
                                px++;
                            }
                            if (free) {
                                this.context.spawnUnit(cell, x, y, this.world.altFlag, side, false);
                                break;
                            }
                            attempt++;
                        }
                        // Only one missing unit is spawned per pass.
                        break;
                    }
                }
                if (!this.activeFlags[side]) {
                    this.activeFlags[side] = index >= this.tableBytes[this.offsets[108] + this.spawnCounter[side] + 1];
                }
            }
        }
    }

   private void markZones() {
        int x;
        for (int side = 0; side < 3; side++) {
            if (this.lockFlags[side] && this.handCounts[side] > 0) {
                if (this.world.scrollY % 200 / 10 == side + 7) {
                    this.markFlags[side] = false;
                    int unit = this.world.altFlag == 1 ? 1 : 51;
                    while (unit <= (this.world.altFlag == 1 ? 50 : 100) && !this.markFlags[side]) {
                        if (this.unitData[1616 + unit] > 0) {
                            int rect = 0;
                            while (true) {
                                if (rect >= this.rectSpecs[side][8]) {
                                    break;
                                }
                                if (this.unitData[0 + unit] >= this.rectSpecs[side][rect * 4] && this.unitData[101 + unit] >= this.rectSpecs[side][rect * 4 + 1] && this.unitData[0 + unit] <= this.rectSpecs[side][rect * 4 + 2] && this.unitData[101 + unit] <= this.rectSpecs[side][rect * 4 + 3]) {
                                    this.markFlags[side] = true;
                                    break;
                                }
                                rect++;
                            }
                        }
                        unit++;
                    }
                    if (!this.markFlags[side]) {
                        boolean placed = false;
                        int spec = 0;
                        while (spec < this.blockRects[side][40] && !placed) {
                            for (x = this.blockRects[side][spec * 4]; x < this.blockRects[side][spec * 4] + this.blockRects[side][spec * 4 + 2] && !placed; x++) {
                                for (int y = this.blockRects[side][spec * 4 + 1]; y < this.blockRects[side][spec * 4 + 1] + this.blockRects[side][spec * 4 + 3] && !placed; y++) {
                                    if (this.grid[y][x] == 0) {
                                        this.grid[y][x] = this.world.altFlag == 1 ? (short) 1101 : (short) 1001;
                                        if (x > this.originX && y > this.originY && x < this.originX + 8 && y < this.originY + this.mapExtent) {
                                            this.context.phase = 4;
                                        }
                                        placed = true;
                                    }
                                }
                            }
                            spec++;
                        }
                    }
                }
            }
        }
    }

   private void spawnFromZones() {
        for (int side = 0; side < 3; side++) {
            if (this.waveTable[side][40] > 0 && this.handCounts[side] > 0 && this.world.scrollY % 100 / 10 == side + 4 && !this.markFlags[side]) {
                spawnRandomTile(side);
            }
        }
    }

   private void spawnRandomTile(int side) {
        int zoneIndex = (this.random.nextInt() & 65535) % this.waveTable[side][40];
        int x = this.waveTable[side][zoneIndex * 4] + ((this.random.nextInt() & 65535) % this.waveTable[side][zoneIndex * 4 + 2]);
        int y = this.waveTable[side][zoneIndex * 4 + 1] + ((this.random.nextInt() & 65535) % this.waveTable[side][zoneIndex * 4 + 3]);
        if (this.grid[y][x] != 0) {
            return;
        }
        byte count = 0;
        int dx = x - 1;
        while (dx <= x + 1) {
            for (int dy = y - 1; dy <= y + 1; dy++) {
                if (this.grid[dy][dx] >= 121 && this.grid[dy][dx] <= 123) {
                    count = (byte) (count + 1);
                }
            }
            dx++;
        }
        if (count < 5) {
            this.grid[y][x] = (short) (121 + ((this.random.nextInt() & 65535) % this.maxRandom));
        }
    }

   private void assignSlots() {
        if (this.world.scrollY % 420 / 10 != 12) {
            return;
        }
        byte slot = this.world.altFlag == 1 ? (byte) 51 : (byte) 1;
        while (true) {
            byte current = slot;
            if (slot > (this.world.altFlag == 1 ? 100 : 50) || this.pendingFlag) {
                return;
            }
            if (((this.unitData[5454 + current] + 1) & 255) <= 1 || ((this.unitData[5656 + current] != 4 && this.unitData[5656 + current] != 12) || this.unitData[6868 + current] >= 0 || (this.random.nextInt() % 10 >= 4 * (1 + this.context.activeIndex)))) {
                slot = (byte) (current + 1);
            } else {
                this.pendingFlag = true;
                for (int bit = this.world.altFlag == 1 ? 24 : 0; bit < (this.world.altFlag == 1 ? 48 : 24); bit++) {
                    if ((this.maskLow & (1L << bit)) == 0 && (this.availableSlots & (1L << bit)) != 0 && (this.lockedSlots & (1L << bit)) == 0) {
                        this.unitData[6868 + current] = (byte) bit;
                        this.unitData[6767 + current] = 100;
                        this.maskLow |= 1L << bit;
                        this.pendingFlag = false;
                        break;
                    }
                }
                slot = (byte) (current + 1);
            }
        }
    }

   private void fireShots() {
        for (int side = 0; side < 3; side++) {
            if (this.nextShotTime[side] <= this.world.scrollY) {
                this.nextShotTime[side] = this.world.scrollY + (1500 * (4 - this.context.activeIndex)) / 4;
                for (int row = 0; row < 2; row++) {
                    if (this.groupCounts[row][side] >= 0) {
                        byte slot = this.world.altFlag == 1 ? (byte) 51 : (byte) 1;
                        while (true) {
                            byte current = slot;
                            if (slot > (this.world.altFlag == 1 ? 100 : 50)) {
                                break;
                            }
                            if (((this.unitData[5454 + current] + 1) & 255) > 1 && this.unitData[6666 + current] == side && this.tableBytes[this.offsets[94] + this.unitData[5656 + current]] > 3 && this.unitData[6767 + current] < 0) {
                                int tier = this.tableBytes[this.offsets[94] + this.unitData[5656 + current]] - 4;
                                if (row == tier) {
                                    byte count = this.groupCounts[row][side];
                                    this.unitData[6767 + current] = findFreeRun(1);
                                    if (this.unitData[6767 + current] >= 0) {
                                        this.shotTarget[this.unitData[6767 + current]] = this.tableBytes[this.offsets[110 + (tier * 2)] + this.tableBytes[this.offsets[111 + (tier * 2)] + (count / 3)] + ((this.random.nextInt() & 65535) % (this.tableBytes[this.offsets[111 + (tier * 2)] + (count / 3) + 1] - this.tableBytes[this.offsets[111 + (tier * 2)] + (count / 3)]))];
                                        this.shotPower[this.unitData[6767 + current]] = (byte) ((this.tableBytes[this.offsets[114 + tier] + (count % 3)] * (this.context.activeIndex > 0 ? this.scriptFlagC : 10)) / 10);
                                        this.hintTable[this.unitData[6767 + current]] = current;
                                    }
                                    if (this.historyTable[side][8] > 0 && this.unitData[6161 + current] == this.unitData[6363 + current] + this.world.tileData[18][this.unitData[5656 + current]] - 1 && this.unitData[6262 + current] == this.unitData[6464 + current] + this.world.tileData[19][this.unitData[5656 + current]]) {
                                        this.unitData[6161 + current] = this.historyTable[side][this.historyTable[side][9] * 2];
                                        this.unitData[6262 + current] = this.historyTable[side][(this.historyTable[side][9] * 2) + 1];
                                        this.historyTable[side][9] = (byte) ((this.historyTable[side][9] + 1) % this.historyTable[side][8]);
                                    }
                                }
                            }
                            slot = (byte) (current + 1);
                        }
                    }
                }
            }
        }
    }

   private void scheduleUpdates() {
        for (int side = 0; side < 3; side++) {
            if (this.intervals[side] >= 0 && this.nextUpdateTime[side] <= this.world.scrollY) {
                updateGroup(side);
                this.nextUpdateTime[side] = this.world.scrollY + (this.intervals[side] * 200) + ((this.random.nextInt() & 65535) % 200);
            }
        }
    }

   private void updateGroup(int side) {
        int count = 0;
        for (int unit = this.world.altFlag == 1 ? 51 : 1; unit <= (this.world.altFlag == 1 ? 100 : 50); unit++) {
            if (this.unitData[1616 + unit] > 0 && this.unitData[4848 + unit] == side) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        this.deadlineTime[side] = this.world.scrollY;
        int step = (count / Math.max((count / 12) + (this.random.nextInt() & 1), 1)) + 1;
        int pick = 0;
        int placed = 0;
        for (int unit = this.world.altFlag == 1 ? 51 : 1; unit <= (this.world.altFlag == 1 ? 100 : 50); unit++) {
            if (this.unitData[1616 + unit] > 0 && this.unitData[4848 + unit] == side && this.unitData[4545 + unit] == 0 && (this.unitData[2929 + unit] & 6) == 0) {
                if (this.pathCount2[side] <= 0) {
                    return;
                }
                if (placed == 0) {
                    pick = (this.random.nextInt() & 65535) % this.pathCount2[side];
                }
                this.unitData[4646 + unit] = -1;
                int len = this.pathRanges[side][pick + 1] - this.pathRanges[side][pick];
                for (int p = 0; p < len; p++) {
                    this.unitData[3535 + (p * 101) + unit] = this.pathCells[side][this.pathRanges[side][pick] + p];
                }
                this.unitData[4545 + unit] = (byte) (len / 2);
                if (this.unitData[4545 + unit] > 2) {
                    int abs = Math.abs(this.unitData[3535 + ((this.unitData[4545 + unit] - 3) * 2 * 101) + unit] - this.unitData[0 + unit]);
                    int abs2 = Math.abs(this.unitData[3636 + ((this.unitData[4545 + unit] - 3) * 2 * 101) + unit] - this.unitData[101 + unit]);
                    int cost = (((Math.abs(abs - abs2) * this.tableBytes[this.offsets[23] + this.cellKinds[0][this.unitData[2323 + unit]]]) + (Math.min(abs, abs2) * this.tableBytes[this.offsets[24] + this.cellKinds[0][this.unitData[2323 + unit]]])) * 7) / 4;
                    if (this.deadlineTime[side] < this.world.scrollY + cost) {
                        this.deadlineTime[side] = this.world.scrollY + cost;
                    }
                }
                placed = (placed + 1) % step;
            }
        }
    }

   private int allocUnit(byte kind, int x, int y, int group, int owner) {
        if (this.cursorPos[group][0] >= 50 || this.grid[y][x] != 0) {
            return -1;
        }
        byte slot = (byte) ((group * 50) + 1);
        while (slot <= (group + 1) * 50) {
            if (this.unitData[1616 + slot] != 0) {
                slot = (byte) (slot + 1);
            } else {
                byte cellX = (byte) x;
                this.unitData[1717 + slot] = cellX;
                this.unitData[slot + 0] = cellX;
                byte cellY = (byte) y;
                this.unitData[1818 + slot] = cellY;
                this.unitData[slot + 101] = cellY;
                this.unitData[202 + slot] = 0;
                this.unitData[303 + slot] = 0;
                this.unitData[2323 + slot] = kind;
                this.unitData[1616 + slot] = this.tableBytes[this.offsets[42] + kind];
                byte facing = (byte) (this.random.nextInt() & 7);
                this.unitData[909 + slot] = facing;
                this.unitData[808 + slot] = facing;
                this.unitData[707 + slot] = facing;
                this.unitData[606 + slot] = facing;
                this.unitData[505 + slot] = facing;
                this.unitData[404 + slot] = facing;
                this.unitData[1111 + slot] = 0;
                this.unitData[1212 + slot] = 0;
                this.unitData[1313 + slot] = 0;
                this.unitData[1414 + slot] = 0;
                this.unitData[4545 + slot] = 0;
                this.unitData[2222 + slot] = 0;
                this.unitData[2121 + slot] = 0;
                this.unitData[2020 + slot] = 0;
                this.unitData[1919 + slot] = 0;
                this.unitData[5050 + slot] = 0;
                this.unitData[4949 + slot] = 0;
                this.unitData[3030 + slot] = this.world.currentPhase;
                this.world.currentPhase++;
                this.unitData[2424 + slot] = 0;
                this.unitData[4848 + slot] = (byte) owner;
                this.unitData[2727 + slot] = 0;
                this.unitData[2626 + slot] = 0;
                this.unitData[2525 + slot] = 0;
                this.unitData[5151 + slot] = -1;
                this.unitData[2828 + slot] = 0;
                this.unitData[2929 + slot] = 0;
                this.grid[y][x] = (short) slot;
                this.cursorPos[group][0]++;
                insertBucket(slot);
                return slot;
            }
        }
        return -1;
    }

   private void findFreeCell(int radius, int x, int y) {
        byte ring = 0;
        byte sign = 1;
        byte[] offset = new byte[2];
        while (ring < radius) {
            ring = (byte) (ring + 1);
            for (byte axis = 0; axis < 2; axis = (byte) (axis + 1)) {
                for (byte step = 0; step < ring; step = (byte) (step + 1)) {
                    offset[axis] = (byte) (offset[axis] + sign);
                    if (x + offset[0] >= 0 && x + offset[0] < this.mapWidth && y + offset[1] >= 0 && y + offset[1] < this.mapHeight && this.grid[y + offset[1]][x + offset[0]] == 0) {
                        this.cursorX = x + offset[0];
                        this.cursorY = y + offset[1];
                        return;
                    }
                }
            }
            sign = (byte) (sign * -1);
        }
    }

   private void removeUnit(int unit) {
        this.unitData[1616 + unit] = 0;
        if (this.grid[this.unitData[101 + unit]][this.unitData[0 + unit]] == unit) {
            this.grid[this.unitData[101 + unit]][this.unitData[0 + unit]] = (short) this.unitData[4949 + unit];
        }
        if ((this.unitData[2828 + unit] & 16) != 0 && this.grid[this.unitData[101 + unit] + this.tableBytes[this.offsets[1] + 8 + this.unitData[404 + unit]]][this.unitData[0 + unit] + this.tableBytes[this.offsets[1] + this.unitData[404 + unit]]] == 127) {
            this.grid[this.unitData[101 + unit] + this.tableBytes[this.offsets[1] + 8 + this.unitData[404 + unit]]][this.unitData[0 + unit] + this.tableBytes[this.offsets[1] + this.unitData[404 + unit]]] = (short) this.unitData[5050 + unit];
        }
        this.cursorPos[(unit - 1) / 50][0]--;
        if (unit > this.world.fileFlag * 50 && unit <= (this.world.fileFlag + 1) * 50) {
            for (int bit = 0; bit <= 4; bit++) {
                if ((this.unitData[2929 + unit] & (1 << bit)) != 0) {
                    for (int pos = 0; pos < this.limitTable[bit][50]; pos++) {
                        if (this.limitTable[bit][pos] == unit) {
                            while (pos < this.limitTable[bit][50] - 1) {
                                this.limitTable[bit][pos] = this.limitTable[bit][pos + 1];
                                pos++;
                            }
                            this.limitTable[bit][50]--;
                            if (bit > 0) {
                                this.context.cooldowns[bit - 1] = 0;
                                if (this.context.dropItem == bit && this.limitTable[bit][50] <= 0) {
                                    this.context.dropItem = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            this.context.cooldowns[4] = 0;
        }
        if ((unit - 1) / 50 == this.world.fileFlag) {
            this.cursorPos[this.world.fileFlag][7]++;
            this.cursorPos[this.world.fileFlag][9] -= this.tableBytes[this.offsets[44] + this.unitData[2323 + unit]];
        } else {
            this.cursorPos[this.world.fileFlag][5]++;
            this.cursorPos[this.world.fileFlag][9] += this.tableBytes[this.offsets[43] + this.unitData[2323 + unit]];
        }
        this.cursorPos[((unit - 1) / 50) ^ 1][4] += (this.rangeTable2[this.groupIndex[5] + this.unitData[2323 + unit]] * this.energyLimit[((unit - 1) / 50) ^ 1]) / 100;
        if (this.scriptFlagY != 0) {
            return;
        }
        if ((unit - 1) / 50 != this.world.fileFlag && this.lastStepA == 0 && this.cursorPos[(unit - 1) / 50][0] <= 0 && this.cursorPos[(unit - 1) / 50][1] <= 0) {
            this.scriptFlagY = (byte) 1;
        }
        if ((unit - 1) / 50 != this.world.fileFlag || this.lastStepB != 0 || this.cursorPos[(unit - 1) / 50][0] > 0 || this.cursorPos[(unit - 1) / 50][1] > 0) {
            return;
        }
        this.scriptFlagY = (byte) 2;
    }
}
