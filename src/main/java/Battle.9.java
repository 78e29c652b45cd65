public final class Battle {
    final static boolean flagA = false;
    final static boolean flagB = false;
    final static boolean flagC = false;

    final static int boardSize = 0x80;
    final static int CAPACITY = 128;

    static final byte MAX_LEVEL = 30;
    final static byte DEPTH_LIMIT = (byte) (MAX_LEVEL / 2);

    byte mapHeight;
    byte originY;

    final static byte LIMIT_N = 15;

    final static short BUFFER_SIZE = 400;

    final static byte ruleLimit = 19;
    final static byte RULE_COUNT = ruleLimit + 1;

    byte[] radiusTable;
    byte bestIndex;
    byte flashX;
    byte flashY;
    byte flashRadius;

    int colorToMove;
    int currentIndex;
    int score;
    int maxDistance;

    private byte layer;
    // Per group, an 8x8 grid of linked lists of unit slots (head slot per cell, next slot per unit)
    private byte[][][] bucketHead = new byte[5][8][8];
    private byte[][] bucketNext = new byte[5][50];
    private int phase2;
    private int scanX, scanY;
    private int opponentSide;
    private int currentSlot;
    private int currentIndex2;
    private int bestScore;
    private int score2;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    private int minX, maxX;
    private int minY, maxY;
    private int bestX, bestY;
    private int retreatCode;
    private int dirIndex2;
    private int loopIndex2;
    private int blockIndex;
    private int blockMask;
    private int spanLength;

    private short[] costTable = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    MainCanvas world;
    private byte[] tableBytes;
    private short[] offsets;
    private byte[] unitData;
    private byte[][] cellKinds, costValues;

    private void refreshCell(int unit, int slot, boolean notify) {
        if (cellKinds[3][unitData[2323 + unit]] <= 0) {
            if (slot == 0 && notify) {
                setSearchRange(unitData[0 + unit], unitData[101 + unit], cellKinds[1][unitData[2323 + unit]], (unit - 1) / 50);
            }
            return;
        }
        if (slot > 0 && unitData[1919 + slot * 101 + unit] != retreatCode) {
            unitData[2828 + unit] &= ~(1 << (slot - 1));
        }
        unitData[1919 + slot * 101 + unit] = (byte) retreatCode;

        if (retreatCode <= 100) {
            unitData[3131 + slot * 101 + unit] = retreatCode > 0 ? unitData[3030 + retreatCode] : unitData[5858 + -retreatCode];
        }
        if (slot == 0) {
            unitData[1717 + unit] = (byte) bestX;
            unitData[1818 + unit] = (byte) bestY;
            unitData[1111 + unit] = 0;
            unitData[707 + unit] = unitData[404 + unit];
            if (unit == currentIndex) {
                maxDistance = unitData[1919 + currentIndex] != 0 ? cellKinds[3][unitData[2323 + currentIndex]] : 0;
                score = evaluatePoint(0);
            }
            if (notify) {
                setSearchRange(unitData[0 + unit], unitData[101 + unit], cellKinds[1][unitData[2323 + unit]], (unit - 1) / 50);
            }
        }
    }

    final void buildBuckets() {
        try {
            for (int kind = 0; kind < 5; kind++)
                for (int row = 0; row < 8; row++)
                    for (int col = 0; col < 8; col++)
                        bucketHead[kind][row][col] = -1;
            for (int group = 0; group < 4; group++) {

                int baseX = group < 2 ? 0 : 5252;
                int baseY = group < 2 ? 101 : 5353;
                int baseFlag = group < 2 ? 1616 : 5454;

                for (int idx = tableBytes[offsets[10] + group]; idx <= tableBytes[offsets[11] + group]; idx++) {
                    if ((unitData[baseFlag + idx] + 1 & 255) > 1) {
                        int col = unitData[(baseX + idx)] >> 4;
                        int row = unitData[(baseY + idx)] >> 4;
                        int slot = idx - tableBytes[offsets[10] + group];
                        bucketNext[group][slot] = bucketHead[group][row][col];
                        bucketHead[group][row][col] = (byte) slot;
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    final void insertBucket(int unit) {
        int group = 0, col = 0, row = 0, slot = 0;

        if (unit > 0) {
            group = (unit - 1) / 50;
            col = unitData[(0 + unit)] >> 4;
            row = unitData[(101 + unit)] >> 4;
        } else {
            group = ((unit *= -1) - 1) / 50 + 2;
            col = unitData[(5252 + unit)] >> 4;
            row = unitData[(5353 + unit)] >> 4;
        }
        slot = unit - tableBytes[offsets[10] + group];
        bucketNext[group][slot] = bucketHead[group][row][col];
        bucketHead[group][row][col] = (byte) slot;
    }

    private void removeBucket(int unit) {
        int group = 0, col = 0, row = 0, slot = 0;
        byte prev;

        if (unit > 0) {
            group = (unit - 1) / 50;
            col = unitData[(0 + unit)] >> 4;
            row = unitData[(101 + unit)] >> 4;
        } else {
            group = ((unit *= -1) - 1) / 50 + 2;
            col = unitData[(5252 + unit)] >> 4;
            row = unitData[(5353 + unit)] >> 4;
        }
        slot = unit - tableBytes[offsets[10] + group];
        if (bucketHead[group][row][col] != slot) {
            for (prev = bucketHead[group][row][col]; prev != -1; prev = bucketNext[group][prev]) {
                if (bucketNext[group][prev] == slot) {
                    bucketNext[group][prev] = bucketNext[group][slot];
                    break;
                }
            }
        } else {
            bucketHead[group][row][col] = bucketNext[group][slot];
        }
        bucketNext[group][slot] = -1;
    }

    private void evaluateDirections() {
        if (cellKinds[3][unitData[2323 + currentIndex]] <= 0)
            return;
        for (dirIndex2 = 0; dirIndex2 < 4; dirIndex2++) {
            if ((dirIndex2 != 0 || (unitData[1515 + currentIndex] <= 0 && (unitData[1919 + currentIndex] <= 0 || unitData[1919 + currentIndex] > 100 || score > maxDistance))) && (dirIndex2 <= 0 || (tableBytes[offsets[34] + unitData[2323 + currentIndex] * 3 + dirIndex2 - 1] != -1 && (unitData[1919 + currentIndex] == 0 || unitData[1919 + currentIndex] != unitData[1919 + dirIndex2 * 101 + currentIndex]) && (unitData[1919 + currentIndex] != 0 || unitData[1919 + dirIndex2 * 101 + currentIndex] <= 0)))) {
                if (dirIndex2 > 0 && unitData[1919 + currentIndex] != 0 && unitData[1919 + currentIndex] <= 100 && unitData[1919 + dirIndex2 * 101 + currentIndex] > 100) {
                    unitData[2828 + currentIndex] &= ~(1 << (dirIndex2 - 1));
                    unitData[1919 + dirIndex2 * 101 + currentIndex] = 0;
                }
                if (dirIndex2 <= 0 || unitData[1919 + currentIndex] == 0 || score > costValues[1][tableBytes[offsets[34] + unitData[2323 + currentIndex] * 3 + dirIndex2 - 1]] || (unitData[1414 + currentIndex] != 0 && !isWithinRange(getLevel(0), dirIndex2))) {
                    int steps = (unitData[1919 + dirIndex2 * 101 + currentIndex] != 0 && unitData[1919 + dirIndex2 * 101 + currentIndex] <= 100) ? 2 : 4;
                    int limit = (dirIndex2 == 0 && (0x1c000 & 1 << unitData[2323 + currentIndex]) == 0) ? Math.max(cellKinds[1][unitData[2323 + currentIndex]], cellKinds[3][unitData[2323 + currentIndex]]) : ((dirIndex2 > 0) ? costValues[1][tableBytes[offsets[34] + unitData[2323 + currentIndex] * 3 + dirIndex2 - 1]] : cellKinds[3][unitData[2323 + currentIndex]]);

                    setBounds(unitData[0 + currentIndex], unitData[101 + currentIndex], limit);
                    for (phase2 = colorToMove ^ 1; phase2 < steps; phase2 += 2) {
                        opponentSide = phase2;
                        if (scanTargets(unitData[0 + currentIndex], unitData[101 + currentIndex], 0, limit, cellKinds[3][unitData[2323 + currentIndex]])) {
                            refreshCell(currentIndex, dirIndex2, true);
                            break;
                        }
                    }
                } else {
                    if (unitData[1919 + dirIndex2 * 101 + currentIndex] != unitData[1919 + currentIndex]) {
                        unitData[2828 + currentIndex] &= ~(1 << (dirIndex2 - 1));
                    }
                    unitData[1919 + dirIndex2 * 101 + currentIndex] = unitData[1919 + currentIndex];
                    unitData[3131 + dirIndex2 * 101 + currentIndex] = unitData[3131 + currentIndex];
                }
            }
        }
    }

    private void searchTarget(byte kind) {
        byte cost = costValues[1][kind];
        setBounds(unitData[5252 + currentIndex], unitData[5353 + currentIndex], cost);
        for (phase2 = colorToMove ^ 1; phase2 < 4; phase2 += 2) {
            opponentSide = phase2;
            if (scanTargets(unitData[5252 + currentIndex], unitData[5353 + currentIndex], -1, cost, 0)) {
                unitData[5757 + currentIndex] = (byte) retreatCode;
                unitData[5959 + currentIndex] = retreatCode > 0 ? unitData[3030 + retreatCode] : unitData[5858 + -retreatCode];
                unitData[7070 + currentIndex] = (byte) computeNext();
                return;
            }
        }
    }

    private void setSearchRange(byte x, byte y, int range, int side) {
        setBounds(x, y, range);
        this.opponentSide = side;
        scanTargets(x, y, 1, range, 0);
    }

    private void setBounds(byte x, byte y, int range) {
        bestScore = 127;
        minX = clamp((x - range >> 4), 0, 7);
        maxX = clamp((x + range >> 4), 0, 7);
        minY = clamp((y - range >> 4), 0, 7);
        maxY = clamp((y + range >> 4), 0, 7);
    }

    // mode < 1: pick the best target, mode == 1: refresh nearby idle units, mode > 1: sum strength until it reaches mode
    private boolean scanTargets(byte x, byte y, int mode, int limit, int extra) {
        int sideBase = opponentSide < 2 ? 0 : 5252;
        int sideBaseY = opponentSide < 2 ? 101 : 5353;
        int sideFlag = opponentSide < 2 ? 1616 : 5454;
        byte bestKind = -1;

        if (mode != 1)
            retreatCode = 0;
        for (scanX = minX; scanX <= maxX; scanX++) {
            for (scanY = minY; scanY <= maxY; scanY++) {
                for (currentSlot = bucketHead[opponentSide][scanY][scanX]; currentSlot >= 0; currentSlot = bucketNext[opponentSide][currentSlot]) {
                    currentIndex2 = currentSlot + this.tableBytes[this.offsets[10] + opponentSide];
                    this.targetX = opponentSide >= 2 ? clamp(x, unitData[6363 + currentIndex2], this.unitData[6363 + currentIndex2] + world.tileData[18][this.unitData[5656 + currentIndex2]] - 1) : this.unitData[sideBase + currentIndex2];
                    this.targetY = opponentSide >= 2 ? clamp(y, unitData[6464 + currentIndex2], this.unitData[6464 + currentIndex2] + world.tileData[19][this.unitData[5656 + currentIndex2]] - 1) : this.unitData[sideBaseY + currentIndex2];
                    if ((world.saveVersion >= 2 || (world.colorCache[1][this.targetX >> 5][this.targetY] >> (this.targetX & 31) & 1) != 0) && (world.saveVersion != 2 || (world.scoreRows[this.targetX >> 5][this.targetY] >> (this.targetX & 31) & 1) != 0)) {
                        this.deltaX = this.targetX - x;
                        this.deltaY = this.targetY - y;

                        this.score2 = (this.tableBytes[this.offsets[4] + (this.deltaY >= -15 && this.deltaY <= 15 ? 15 + this.deltaY : 0) * 31 + (this.deltaX >= -15 && this.deltaX <= 15 ? 15 + this.deltaX : 0)] & 255) >> 3;

                        if (mode <= 0) {
                            if ((unitData[sideFlag + currentIndex2] + 1 & 255) > 1 && score2 <= limit && (mode < 0 || dirIndex2 == 0 || unitData[1414 + currentIndex] == 0 || isWithinRange(tableBytes[offsets[4] + (15 + deltaY) * 31 + 15 + deltaX] & 7, dirIndex2))) {
                                score2 = (score2 + limit - 1) % (limit + 1);
                                byte kindValue;
                                if ((kindValue = this.opponentSide < 2 ? this.tableBytes[this.offsets[42] + this.unitData[2323 + currentIndex2]] : (this.tableBytes[this.offsets[60] + this.unitData[5656 + currentIndex2]] >= 0 ? (byte) 1 : (byte) 0)) > bestKind || (this.score2 < this.bestScore && kindValue == bestKind)) {
                                    this.bestScore = this.score2;
                                    bestKind = kindValue;
                                    bestX = opponentSide >= 2 && extra > 1 ? unitData[sideBase + currentIndex2] : this.targetX;
                                    bestY = opponentSide >= 2 && extra > 1 ? unitData[sideBaseY + currentIndex2] : this.targetY;
                                    retreatCode = currentIndex2 * (1 - (opponentSide & '\376'));
                                }
                            }
                        } else if (mode == 1) {
                            if (this.score2 <= limit && this.unitData[1515 + currentIndex2] <= 0 && this.unitData[1919 + currentIndex2] == 0 && (this.unitData[2929 + currentIndex2] & 96) == 0)
                                refreshCell(currentIndex2, 0, false);
                        } else if (this.score2 <= limit) {
                            this.retreatCode += this.unitData[1616 + currentIndex2];
                            if (retreatCode >= mode) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        if (mode > 1 || this.bestScore >= 127) {
            return false;
        }
        return true;
    }

    final void refreshLayers() {
        if (this.world.finished)
            return;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 128; col++)
                this.world.colorCache[1][row][col] = 0;
        }
        int unit;
        for (unit = world.fileFlag * 50 + 1; unit <= (world.fileFlag + 1) * 50; unit++) {
            if (unitData[1616 + unit] != 0) {
                fillCircle(unitData[0 + unit], unitData[101 + unit], cellKinds[1][unitData[2323 + unit]]);
            }
        }
        for (unit = (world.fileFlag ^ 1) * 50; unit <= ((world.fileFlag ^ 1) + 1) * 50; unit++) {
            if (unitData[1616 + unit] != 0 && (unitData[2828 + unit] & 7) != 0) {
                fillCircle(unitData[0 + unit], unitData[101 + unit], 0);
            }
        }
        for (unit = world.fileFlag * 50 + 1; unit <= (world.fileFlag + 1) * 50; unit++) {
            if (unitData[5454 + unit] != 0) {
                fillCircle(unitData[5252 + unit], unitData[5353 + unit], radiusTable[unitData[5656 + unit]]);
            }
        }
        for (unit = (world.fileFlag ^ 1) * 50; unit <= ((world.fileFlag ^ 1) + 1) * 50; unit++) {
            if (unitData[5454 + unit] != 0 && unitData[5757 + unit] != 0) {
                fillColumn(unitData[6363 + unit], unitData[6464 + unit], world.tileData[18][unitData[5656 + unit]], world.tileData[19][unitData[5656 + unit]]);
            }
        }
        if (this.bestIndex >= 0) {
            fillCircle(flashX, flashY, flashRadius);
            this.bestIndex++;
            if (this.bestIndex >= 13) {
                this.bestIndex = -1;
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 128; col++) {
                this.world.colorCache[0][row][col] |= this.world.colorCache[1][row][col];
            }
        }
    }

    final void fillCircle(int cx, int cy, int radius) {
        for (loopIndex2 = 0; loopIndex2 <= radius << 1; ++loopIndex2) {
            if (cy - radius + loopIndex2 >= 0) {
                if (cy - radius + loopIndex2 >= this.mapHeight) break;
                spanLength = Math.min(tableBytes[offsets[6] + 15 - radius + loopIndex2] - tableBytes[offsets[7] + radius], (radius << 1) + 1);
                setBits(cx - (spanLength >> 1), cy - radius + loopIndex2, spanLength);
            }
        }
    }

    private void fillColumn(int cx, int startY, int span, int count) {
        for (loopIndex2 = 0; loopIndex2 < count; loopIndex2++) {
            if (startY + loopIndex2 >= 0) {
                if (startY + loopIndex2 >= mapHeight) {
                    break;
                }
                setBits(cx, startY + loopIndex2, span);
            }
        }
    }

    // ORs a run of len bits starting at column start into the row, split over four 32-bit words
    private void setBits(int start, int row, int len) {
        int mask = (1 << len) - 1;

        for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
            blockMask = 0;
            if (start < blockIndex << 5) {
                if (start + len >= blockIndex << 5) {
                    blockMask = mask >> (blockIndex << 5) - start;
                }
            } else if (start < blockIndex + 1 << 5) {
                blockMask = mask << start - (blockIndex << 5);
            }
            if (blockMask != 0) {
                if (world.saveVersion < 2) {
                    world.colorCache[layer][blockIndex][row] |= blockMask;
                } else {
                    world.scoreRows[blockIndex][row] |= blockMask;
                }
            }
        }
    }
    final short getTable(int i, int j) {
        return this.lookupTable[i][j];
    }

    final short getThreshold(int i) {
        return this.costTable[i];
    }
}
