public final class Battle {
    static final boolean DEBUG_DRAW = false;
    static final boolean DEBUG_LOG = false;
    static final boolean DEBUG_CHEATS = false;
    static final int GRID_WIDTH = 128;
    static final int GRID_HEIGHT = 128;
    static final byte TILE_HEIGHT = 20;
    static final byte HALF_TILE_WIDTH = 15;
    byte battleMode;
    byte battlePhase;
    byte battleStage;
    static final byte SEARCH_RADIUS = 15;
    static final short LINK_COUNT = 400;
    short[] nextLink = new short[400];

    // 陷阱躲避模式，撤退模式，战车召回模式，聚集撤退模式，反击模式
    static final byte MODE_AVOID_TRAP = 0;
    static final byte MODE_RETREAT = 1;
    static final byte MODE_RECALL = 2;
    static final byte MODE_GATHER = 3;
    static final byte MODE_COUNTER = 4;
    static final byte UNIT_KIND_COUNT = 21;
    static final byte SKILL_GROUP_COUNT = 6;

    // 槽位：技能编号、剩余次数、所属单位
    byte[] shotTarget = new byte[60], shotPower = new byte[60];
    byte[] hintTable = new byte[60];
    byte[] costFactor = new byte[6], energyCount = new byte[2], costScale = new byte[2], tableSlice = new byte[14];
    long maskLow;
    int lastIndex;
    int aiTick;
    int colorToMove;
    int currentIndex;
    byte[][][] mapData;
    int[] deadlineTime = new int[3];
    private int scanIndex;
    private int cursorX;
    private int cursorY;
    private int bestX;
    private int bestY;
    private int retreatCode;
    World world;
    GameScreen context;
    // 数据表及其各段的偏移
    private byte[] tableBytes;
    private short[] offsets;
    // 技能和单位消耗的对应关系表
    private short[] rangeTable2;
    private short[] groupIndex;
    private short[][] grid;
    private byte[] unitData;
    private short[][] cursorPos;
    private byte[][] cellKinds;
    private byte[][] costValues;

    private void updateTick() {
        int totalEnemyEnergy;
        for (colorToMove = 0; colorToMove < 2; colorToMove++) {
            for (currentIndex = colorToMove * 50 + 1, totalEnemyEnergy = energyCount[colorToMove]; currentIndex <= (colorToMove + 1) * 50; currentIndex++) {
                // 死亡
                if (unitData[5454 + currentIndex] == 0) continue;
                // 建筑物灭亡
                if (unitData[5454 + currentIndex] == -1) {
                    if (++unitData[6565 + currentIndex] == 2) {
                        removeStone(currentIndex);
                        spawnEffect(unitData[5252 + currentIndex], unitData[5353 + currentIndex], (byte) 0, (byte) 0, tableBytes[offsets[64] + unitData[5656 + currentIndex]]);
                    }
                    continue;
                }
                // 技能造成后的硬直
                if (isWaiting()) continue;

                byte bulletType;
                if ((bulletType = tableBytes[offsets[60] + unitData[5656 + currentIndex]]) >= 0)
                    processAction(bulletType);
                if (tableBytes[offsets[94] + unitData[5656 + currentIndex]] % 3 > 0) updateAttack();
                if ((unitData[5656 + currentIndex] == 4 || unitData[5656 + currentIndex] == 12) && unitData[6868 + currentIndex] >= 0) {
                    if ((world.tick & 3) == 0) unitData[6565 + currentIndex]++;
                    if (unitData[6565 + currentIndex] >= unitData[6767 + currentIndex]) {
                        unitData[6565 + currentIndex] = unitData[6868 + currentIndex];
                        applyRule(unitData[6868 + currentIndex]);
                        maskLow |= 1L << unitData[6868 + currentIndex];
                        unitData[6868 + currentIndex] = -1;
                        if (-context.targetId == currentIndex) {
                            context.previousSelected = context.selected;
                            context.selected = context.findFreeSlot(context.selected, 1);
                            if (context.selected < 0) context.selected = context.previousSelected;
                            context.dragging = true;
                        }
                    }
                }
                // 晶体的能量生产
                if (colorToMove != world.altFlag && tableBytes[offsets[94] + unitData[5656 + currentIndex]] == 0 && (world.tick & 0x7f) == 127) {
                    cursorPos[colorToMove][4] = (short) clamp(cursorPos[colorToMove][4] + totalEnemyEnergy, 0, 30000);
                    totalEnemyEnergy = totalEnemyEnergy * 7 / 10;
                    if (colorToMove == world.fileFlag)
                        context.cooldowns[7] = 0;
                }
            }
        }
        updateMarkers();
        updateActors();
        advanceSimulation(true);
        rebuildGrid();
        world.tick++;
        if (aiTick >= 0) {
            aiTick++;
            if (aiTick >= 200) aiTick = -1;
        }
    }

    private boolean isWaiting() {
        if (unitData[5555 + currentIndex] != 0 && (world.tick & 15) == (currentIndex & 15)) {
            retreatCode = unitData[5555 + currentIndex];
            bestX = retreatCode > 0 ? (int) unitData[0 + retreatCode] : (int) unitData[5252 + -retreatCode];
            bestY = retreatCode > 0 ? (int) unitData[101 + retreatCode] : (int) unitData[5353 + -retreatCode];
            planMove(unitData[5252 + currentIndex], unitData[5353 + currentIndex], 7, colorToMove);
            unitData[5555 + currentIndex] = 0;
        }
        if (unitData[7171 + currentIndex] == 0) {
            unitData[5757 + currentIndex] = 0;
            unitData[6969 + currentIndex] = -1;
            return true;
        }
        if ((unitData[6060 + currentIndex] & 1) != 0) {
            if (world.tick % 3 == currentIndex % 3) {
                unitData[5454 + currentIndex]++;
                if ((unitData[5454 + currentIndex] & 0xff) >= (tableBytes[offsets[59] + unitData[5656 + currentIndex]] & 0xff)) {
                    unitData[6060 + currentIndex] &= 0xfe;
                    updateGroupStats(colorToMove);
                }
            }
            return true;
        }
        if (world.tick % 15 == currentIndex % 15)
            if ((unitData[5454 + currentIndex] & 0xff) < (tableBytes[offsets[59] + unitData[5656 + currentIndex]] & 0xff))
                unitData[5454 + currentIndex]++;
        return false;
    }

    // 发射子弹
    private void processAction(byte bulletType) {
        if ((world.tick + currentIndex) % costValues[2][bulletType] == 0) {
            if (unitData[5757 + currentIndex] != 0) updateTerritory(bulletType);
            if (unitData[5757 + currentIndex] == 0) searchTarget(bulletType);
        }

        if (unitData[6969 + currentIndex] >= 0 || unitData[5757 + currentIndex] != 0) {
            unitData[6969 + currentIndex]++;
            if (unitData[6969 + currentIndex] >= costValues[2][bulletType])
                unitData[6969 + currentIndex] = (byte) (unitData[5757 + currentIndex] != 0 ? 0 : -1);
        }
        // 子弹出膛
        if (unitData[5757 + currentIndex] != 0 && unitData[6969 + currentIndex] < tableBytes[offsets[46] + bulletType] && unitData[6969 + currentIndex] % tableBytes[offsets[45] + bulletType] == (bulletType == 9 ? 0 : 1))
            spawnProjectile(unitData[5252 + currentIndex], unitData[5353 + currentIndex], tableBytes[offsets[62] + unitData[5656 + currentIndex] * 2], tableBytes[offsets[62] + unitData[5656 + currentIndex] * 2 + 1], unitData[5757 + currentIndex], -currentIndex, bulletType, unitData[5959 + currentIndex], unitData[5656 + currentIndex] == 7 || unitData[5656 + currentIndex] == 14 ? 15 : 0, -1);
    }

    private void updateAttack() {
        if (unitData[6868 + currentIndex] >= 0) {
            byte group = tableBytes[offsets[94] + unitData[5656 + currentIndex]], kind = tableBytes[offsets[95 + group * 2] + tableBytes[offsets[96 + group * 2] + context.barValues[group]] + unitData[6868 + currentIndex]];
            int cost = tableBytes[offsets[42] + tableSlice[kind]] * costFactor[tableBytes[offsets[94] + unitData[5656 + currentIndex]]] / 10 * (4 - (colorToMove + context.difficulty) / 2) / 4;
            if ((world.tick & 1) == 0) {
                unitData[6565 + currentIndex]++;
                if (cursorPos[colorToMove][0] >= (colorToMove == world.fileFlag ? tableBytes[offsets[130] + context.level] : (byte) 50))
                    if (unitData[6565 + currentIndex] >= cost)
                        unitData[6565 + currentIndex] = (byte) (cost - 1);
            }
            if (unitData[6565 + currentIndex] >= cost) {
                findFreeCell(127, unitData[6363 + currentIndex] + world.tileData[18][unitData[5656 + currentIndex]] / 2, unitData[6464 + currentIndex] + world.tileData[19][unitData[5656 + currentIndex]] - 1);
                int cell;
                if ((cell = searchPath(tableSlice[kind], cursorX, cursorY, colorToMove, unitData[6666 + currentIndex])) > 0)
                    if (unitData[6161 + currentIndex] < unitData[6363 + currentIndex] || unitData[6262 + currentIndex] < unitData[6464 + currentIndex] || unitData[6161 + currentIndex] >= unitData[6363 + currentIndex] + world.tileData[18][unitData[5656 + currentIndex]] || unitData[6262 + currentIndex] >= unitData[6464 + currentIndex] + world.tileData[19][unitData[5656 + currentIndex]])
                    {
                        unitData[1717 + cell] = unitData[6161 + currentIndex];
                        unitData[1818 + cell] = unitData[6262 + currentIndex];
                    }
                selectTarget();
                if (colorToMove == world.fileFlag)
                    context.cooldowns[6] = 0;
            }
        } else if (unitData[6767 + currentIndex] >= 0)
            selectTarget();
    }

    // 查找连续 length 个空槽位的起点，没有时返回 -1
    final byte findFreeRun(int length) {
        byte found = -1;
        byte run;
        for (byte start = 0; start <= 60 - length; start = (byte) ((byte) (start + run) + 1)) {
            for (run = 0; run < length && hintTable[start + run] == 0; run++) ;
            if (run >= length) {
                found = start;
                break;
            }
        }
        return found;
    }

    private void selectTarget() {
        int i;
        byte slot = unitData[6767 + currentIndex];
        if (unitData[6868 + currentIndex] >= 0) {
            for (i = unitData[6767 + currentIndex]; i < 60; i++) {
                if (hintTable[i] != currentIndex) break;
                if (shotTarget[i] == unitData[6868 + currentIndex]) {
                    slot = (byte) i;
                    break;
                }
            }

            if (i >= 60 || hintTable[i] != currentIndex || (++slot >= 60 || hintTable[slot] != currentIndex))
                slot = unitData[6767 + currentIndex];
        }
        // 当前槽位已空时，循环查找本单位下一个还有次数的槽位
        if (shotPower[slot] == 0) {
            i = slot + 1;
            while (i != slot) {
                if (i < 60 && hintTable[i] == currentIndex) {
                    if (shotPower[i] <= 0) {
                        i++;
                        continue;
                    }
                } else {
                    i = unitData[6767 + currentIndex];
                    if (shotPower[i] <= 0) continue;
                }
                break;
            }
            if (i == slot) slot = -1;
            else slot = (byte) i;
        }
        if (slot == -1) {
            // 子弹耗尽
            for (scanIndex = unitData[6767 + currentIndex]; scanIndex < 60; scanIndex++) {
                if (hintTable[scanIndex] != currentIndex) break;
                hintTable[scanIndex] = 0;
            }
            unitData[6868 + currentIndex] = -1;
            unitData[6767 + currentIndex] = -1;
            return;
        }
        // 分配新的子弹
        unitData[6868 + currentIndex] = shotTarget[slot];
        byte group = tableBytes[offsets[94] + unitData[5656 + currentIndex]], kind = tableBytes[offsets[95 + group * 2] + tableBytes[offsets[96 + group * 2] + context.barValues[group]] + unitData[6868 + currentIndex]];
        int cost = rangeTable2[groupIndex[5] + tableSlice[kind]] * costScale[colorToMove] / 10;
        if (cursorPos[colorToMove][0] >= 50 || (colorToMove != world.altFlag && cursorPos[colorToMove][4] < cost))
            unitData[6868 + currentIndex] = -1;
        else {
            if (colorToMove != world.altFlag) cursorPos[colorToMove][4] -= cost;
            shotPower[slot]--;
            if (context.screenState == 135 && -context.targetId == currentIndex)
                context.ammoCounts[shotTarget[slot]] = (byte) Math.max(context.ammoCounts[shotTarget[slot]] - 1, 0);
        }
        unitData[6565 + currentIndex] = 0;
    }

    // 动画
    private void advanceAnimation() {
        int animIndex = unitData[1414 + currentIndex] >= 10 ? 231 + unitData[1414 + currentIndex] - 10
                : animTable[unitData[2323 + currentIndex]][unitData[1414 + currentIndex]] + ((0b1111 & 1 << unitData[2323 + currentIndex]) != 0 && unitData[1414 + currentIndex] == 0 && (unitData[2828 + currentIndex] & 7) != 0 ? 8 : 0);

        if (unitData[1313 + currentIndex] >= (world.tileIndex[12][animIndex] - world.tileIndex[11][animIndex])) {
            unitData[1313 + currentIndex] = 0;
            if (unitData[1616 + currentIndex] <= 0) {
                // 死亡动画结束
                removeUnit(currentIndex);
                return;
            }
            if (unitData[1414 + currentIndex] == 3) {
                // 变为新的类型
                unitData[2323 + currentIndex] = tableBytes[offsets[52] + unitData[2323 + currentIndex]];
                unitData[2929 + currentIndex] &= 0b10011111;
                unitData[1414 + currentIndex] = 0;
                if ((16447 >> unitData[2323 + currentIndex] & 1) != 0 && (114688 >> unitData[2323 + currentIndex] & 1) != 0) {
                    unitData[505 + currentIndex] = unitData[808 + currentIndex] = unitData[404 + currentIndex];
                    unitData[404 + currentIndex] = unitData[707 + currentIndex] = 0;
                }
            }
        } else
            unitData[1313 + currentIndex]++;
    }

    private void updateMovement() {
        int parity = (unitData[404 + currentIndex] & 1);
        byte kind = cellKinds[0][unitData[2323 + currentIndex]];
        unitData[1212 + currentIndex] = (byte) ((unitData[1212 + currentIndex] + 1) % tableBytes[offsets[23 + parity] + kind]);
        unitData[202 + currentIndex] = tableBytes[offsets[17 + parity] + tableBytes[offsets[20 + (parity << 1)] + kind] + (tableBytes[offsets[23 + parity] + kind] + unitData[1212 + currentIndex] * tableBytes[offsets[1] + unitData[404 + currentIndex]]) % tableBytes[offsets[23 + parity] + kind]];
        unitData[303 + currentIndex] = tableBytes[offsets[19 + (parity << 1)] + tableBytes[offsets[20 + (parity << 1)] + kind] + (tableBytes[offsets[23 + parity] + kind] + unitData[1212 + currentIndex] * tableBytes[offsets[1] + 8 + unitData[404 + currentIndex]]) % tableBytes[offsets[23 + parity] + kind]];

        // 格子移动
        if (unitData[1212 + currentIndex] == ((tableBytes[offsets[23 + parity] + kind] + 1) / 2)) {
            if ((tableBytes[offsets[23 + parity] + kind] & 1) == 0) {
                if (tableBytes[offsets[1] + 0 + unitData[404 + currentIndex]] < 0)
                    unitData[202 + currentIndex] += 30;
                if (tableBytes[offsets[1] + 8 + unitData[404 + currentIndex]] < 0)
                    unitData[303 + currentIndex] += 20;
            }

            // 是否跨入另一个 16x16 区块
            int crossed = (unitData[0 + currentIndex] >> 4) == ((unitData[0 + currentIndex] + tableBytes[offsets[1] + unitData[404 + currentIndex]]) >> 4) && (unitData[101 + currentIndex] >> 4) == ((unitData[101 + currentIndex] + tableBytes[offsets[1] + 8 + unitData[404 + currentIndex]]) >> 4) ? 0 : 1;
            // 消去元点
            grid[unitData[101 + currentIndex]][unitData[0 + currentIndex]] = (short) ((unitData[2828 + currentIndex] & 8) == 0 ? unitData[4949 + currentIndex] : (byte) 127);
            unitData[4949 + currentIndex] = unitData[5050 + currentIndex];
            if (crossed != 0) removeBucket(currentIndex);
            unitData[0 + currentIndex] += tableBytes[offsets[1] + unitData[404 + currentIndex]];
            unitData[101 + currentIndex] += tableBytes[offsets[1] + 8 + unitData[404 + currentIndex]];
            if (crossed != 0) insertBucket(currentIndex);
            short s1;
            if ((s1 = grid[unitData[101 + currentIndex]][unitData[0 + currentIndex]]) > (colorToMove ^ 1) * 50 && s1 <= ((colorToMove ^ 1) + 1) * 50 && (0x403f & 1 << unitData[2323 + s1]) != 0 && (unitData[2828 + s1] & 8) != 0)
                damageUnit((byte) s1, (int) unitData[1616 + s1], 4);
            grid[unitData[101 + currentIndex]][unitData[0 + currentIndex]] = (short) (byte) currentIndex;
            unitData[2828 + currentIndex] &= 0b11100111;
            if (world.saveVersion == 2 && colorToMove == world.fileFlag)
                fillCircle(unitData[0 + currentIndex], unitData[101 + currentIndex], cellKinds[1][unitData[2323 + currentIndex]]);
        }

        if (colorToMove == 0 && unitData[1212 + currentIndex] == 0 && unitData[4949 + currentIndex] >= 121 && unitData[4949 + currentIndex] <= 123)
            if (unitData[4949 + currentIndex] != 123 || (0x403f & 1 << unitData[2323 + currentIndex]) == 0)
                lastIndex = unitData[4949 + currentIndex] - 121;
    }

    private void commitMove() {
        int k;
        boolean flag = unitData[1919 + currentIndex] != 0;
        if (!flag)
            for (k = unitData[1010 + currentIndex]; k < unitData[1111 + currentIndex]; k++)
                if (grid[mapData[1][currentIndex][k]][mapData[0][currentIndex][k]] == 0 || isPassable(mapData[0][currentIndex][k], mapData[1][currentIndex][k]) == 0) {
                    flag = true;
                    break;
                }
        if (!flag) flag = evaluatePoint(0) > 5;
        if (flag) {
            unitData[707 + currentIndex] = unitData[404 + currentIndex];
            refineSegment(unitData[101 + currentIndex], unitData[0 + currentIndex], unitData[1818 + currentIndex], unitData[1717 + currentIndex]);
            return;
        }
        unitData[1515 + currentIndex] = 0;
        unitData[1717 + currentIndex] = unitData[0 + currentIndex];
        unitData[1818 + currentIndex] = unitData[101 + currentIndex];
    }

    private void nextCandidate() {
        if (unitData[4646 + currentIndex] >= 0) {
            int deltaX = unitData[3535 + unitData[4646 + currentIndex] * 101 * 2 + currentIndex] - unitData[0 + currentIndex], deltaY = unitData[3636 + unitData[4646 + currentIndex] * 101 * 2 + currentIndex] - unitData[101 + currentIndex];
            if (deltaX <= 15 && deltaY <= 15 && deltaX >= -15 && deltaY >= -15)
                if ((tableBytes[offsets[4] + 31 * (deltaY + 15) + deltaX + 15] & 0xff) >> 3 <= 5)
                    if (colorToMove != world.altFlag || unitData[4646 + currentIndex] != unitData[4545 + currentIndex] - 3 || deadlineTime[unitData[4848 + currentIndex]] <= world.tick)
                        unitData[4646 + currentIndex]++;
        } else unitData[4646 + currentIndex]++;
        if (unitData[4646 + currentIndex] >= unitData[4545 + currentIndex]) {
            unitData[4545 + currentIndex] = 0;
            return;
        }
        unitData[1717 + currentIndex] = unitData[3535 + unitData[4646 + currentIndex] * 101 * 2 + currentIndex];
        unitData[1818 + currentIndex] = unitData[3636 + unitData[4646 + currentIndex] * 101 * 2 + currentIndex];
        unitData[707 + currentIndex] = unitData[404 + currentIndex];
        unitData[1111 + currentIndex] = 0;
        unitData[1515 + currentIndex] = (byte) (colorToMove == world.altFlag ? 0 : 1);
    }

    private void updateDirection(int dirIndex) {
        if (tableBytes[offsets[32] + unitData[2323 + currentIndex] * 3 + dirIndex] <= 0)
            // 快速转向
            unitData[404 + 101 * dirIndex + currentIndex] = unitData[707 + 101 * dirIndex + currentIndex];
        else if ((world.tick + currentIndex) % (tableBytes[offsets[32] + unitData[2323 + currentIndex] * 3 + dirIndex]) == 0)
            unitData[404 + 101 * dirIndex + currentIndex] = (byte) (unitData[404 + 101 * dirIndex + currentIndex] + tableBytes[offsets[33] + 7 + unitData[707 + 101 * dirIndex + currentIndex] - unitData[404 + 101 * dirIndex + currentIndex]] & 7);

        if (dirIndex > 0 && (0x403f & 1 << unitData[2323 + currentIndex]) != 0)
            if (unitData[1414 + currentIndex] == 0 && unitData[2323 + currentIndex] < 14)
                unitData[707 + currentIndex] = unitData[404 + currentIndex] = unitData[404 + 101 * dirIndex + currentIndex];
    }

    private void resetSprite(boolean reset) {
        if (reset) {
            unitData[1717 + currentIndex] = unitData[0 + currentIndex];
            unitData[1818 + currentIndex] = unitData[101 + currentIndex];
            unitData[1919 + currentIndex] = 0;
            unitData[4545 + currentIndex] = 0;
        }
        unitData[2020 + currentIndex] = unitData[2121 + currentIndex] = unitData[2222 + currentIndex] = 0;
        unitData[1111 + currentIndex] = 0;
        unitData[1515 + currentIndex] = 0;
        unitData[1414 + currentIndex] = 0;
        unitData[2828 + currentIndex] &= 0b11111000;
        unitData[2929 + currentIndex] |= 0b01000000;
        if ((16447 >> unitData[2323 + currentIndex] & 1) == 0)
            unitData[707 + currentIndex] = 0;
    }
}
