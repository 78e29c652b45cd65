import java.util.Random;

public final class Battle {
    static final boolean flagA = false;
    static final boolean flagB = false;
    static final boolean flagC = false;
    static final byte DEPTH_LIMIT = 15;
    byte mapWidth;
    byte mapHeight;
    byte originX;
    byte originY;
    static final byte tileSize = 5;
    static final byte maxLevel = 21;
    static final byte slotCount = 6;
    static final byte CODE_B = 7;
    static final byte unitTypeC = 15;
    static final byte unitTypeD = 8;
    static final byte unitTypeE = 9;
    static final byte unitTypeF = 10;
    static final byte TILE_ELEVEN = 11;
    static final byte TILE_TWELVE = 12;
    static final byte TILE_THIRTEEN = 13;
    static final byte TILE_FOURTEEN = 14;
    static final byte TILE_FIFTEEN = 15;
    static final byte TILE_SIXTEEN = 16;
    static final byte stateSpawn = 37;
    static final byte stateMove = 38;
    static final byte stateAttack = 39;
    static final byte stateDone = 53;
    static final byte stateEnd = 58;
    byte[] offsetX = new byte[400];
    byte[] offsetY = new byte[400];
    static final byte pathCount = 2;
    byte[] bonusByTeam = new byte[pathCount];
    byte[] levelTable;
    static final byte speedBase = 5;
    static final byte speedOffset = 8;
    static final byte rangeBase = 9;
    static final byte rangeLimit = 10;
    static final byte playerSide = 48;
    long maskLow;
    int lastIndex;
    byte scriptFlagY;
    byte scriptFlagB;
    byte scriptFlagC;
    byte bestIndex;
    byte flashX;
    byte flashY;
    byte flashRadius;
    byte mapExtent;
    byte[][] waveTable = new byte[3][41];
    byte[][] blockRects = new byte[3][41];
    byte[] spawnCounter = new byte[3];
    byte[][] pendingCells;
    boolean[] lockFlags = new boolean[3];
    boolean pendingFlag;
    byte[][] scriptOps = new byte[6][100];
    int scriptLength;
    byte lastStepA;
    byte lastStepB;
    byte scriptDelay;
    int counterA;
    int counterB;
    int counterC;
    byte[][] groupCounts = new byte[2][3];
    byte[] intervals = new byte[3];
    int[] nextUpdateTime = new int[3];
    int[] nextShotTime = new int[3];
    byte lastFlag;
    byte[][] historyTable = new byte[3][10];
    byte moveFlag;
    Random random;
    private byte[] jitterRanges = { 0x10, 0xA, 0xA, 0x3, 0x2 };
    private byte[] rangeSteps = { 0xB, 0xF, 0x12, 0x15, 0x19, 0x1B, 0x20, 0x23, 0x25, 0x27, 0x2A, 0x2D, 
       0x30, 0x33, 0x37, 0x3B };
    private byte[] towerKinds = { 0x1, 0x4, 0x0 };
    private short[] baseDamage = { 0xE7, 0xF9, 0xF9, 0x103, 0xF7 };
    private byte layer;
    private int scanIndex;
    private int innerIndex;
    private int cursorX;
    private int cursorY;
    private short[] costTable = { 0x6CD, 0x6D3, 0x6D9, 0x6DF, 0x6E4, 0x6E9, 0x6ED, 0x6F8, 0x701, 0x70A, 0x713 };
    MainCanvas world;
    GameScreen context;
    private byte[] tableBytes;
    private short[] offsets;
    private short[][] grid;
    private byte[][] effectHeads;
    private byte[] effectNext;
    private byte[][] effectData;
    private short[] effectKind;
    private byte[][] actorHeads;
    private byte[] actorNext;
    private byte[][] actorData;
    private byte[] unitData;
    private short[][] cursorPos;
    private byte[][] markerData;
    private byte[][] markerHeads;
    private byte[][] cellKinds;

    // Picks one of the unit's still armed corners (bits 7..5) at random, disarms it and spawns its effect.
    private void trySpawnShot(byte slot, int kind) {
        if ((unitData[2828 + slot] & 0xE0) == 0)  {
            return;
        }
        
        int corner = 0;
		int remaining = (random.nextInt() & 0xff) % 6;
        
		while (true) {
            if ((unitData[2828 + slot] & (1 << 7 - corner)) != 0) {
                if (remaining <= 0) {
                    unitData[2828 + slot] &= (byte)~(1 << 7 - corner);
                    addEffect((short)(baseDamage[kind] + (random.nextInt() & 0xffff) % jitterRanges[kind]), unitData[0 + slot], unitData[101 + slot], 
                        (byte)(unitData[202 + slot] + tableBytes[offsets[41] + corner * 2]), (byte)(unitData[303 + slot] + tableBytes[offsets[41] + corner * 2 + 1]), slot);
                    return;
                }
                remaining--;
            }
            
            corner = (corner + 1) % 3;
        }
    }

    private void addEffect(short sprite, byte x, byte y, byte dx, byte dy, byte owner) {
        for (byte index = 1; index < 101; index++) {
			if (effectData[4][index] >= 0) {
				continue;
			}
            effectKind[index] = sprite;
            effectData[0][index] = x;
            effectData[1][index] = y;
            effectData[2][index] = dx;
            effectData[3][index] = dy;
            effectData[4][index] = 0;
            effectData[5][index] = owner;
            effectNext[index] = effectHeads[y][x];
			effectHeads[y][x] = index;
            return;
        }
    }

    // When no slot is free, the off-screen actor with the highest stage above 6 is evicted and the search resumes there.
    private void addActor(byte x, byte y, byte dx, byte dy, byte team) {
        byte bestPriority = 6;
		byte oldest = 0;

        for (byte index = 1; index < 90; index++) {
			if (actorData[4][index] < 0) {
                actorData[0][index] = x;
                actorData[1][index] = y;
                actorData[2][index] = dx;
                actorData[3][index] = dy;
                actorData[4][index] = (byte)((random.nextInt() & 0xffff) % 30);
                actorData[5][index] = team;
                actorData[6][index] = (byte)(team < 6 ? 0 : (random.nextInt() & 0xffff) % (costTable[team + 1] - costTable[team]));
                actorNext[index] = actorHeads[y][x];
                actorHeads[y][x] = index;
				
				if (x >= originX - 1 && y >= originY - 1 && x <= originX + 8 && y <= originY + mapExtent) {
					context.effectFrame = 0;
					context.addEffectSprite(costTable[team] + actorData[6][index], (x - world.viewTileX) * 30 + dx - 90, (y - world.viewTileY) * 20 + dy - 60);
				}
                return;
            }

            if (actorData[5][index] > bestPriority && (actorData[0][index] < originX || actorData[0][index] > originX + 8 || actorData[1][index] < originY || actorData[1][index] > originY + mapExtent)) {
                oldest = index;
                bestPriority = actorData[5][index];
            }
            if (index == 89 && oldest != 0) {
                actorData[4][oldest] = -1;
                if (actorHeads[actorData[1][oldest]][actorData[0][oldest]] != oldest) {
                    for (byte prev = actorHeads[actorData[1][oldest]][actorData[0][oldest]]; actorNext[prev] != 0; prev = actorNext[prev]) {
                        if (actorNext[prev] == oldest) {
                            actorNext[prev] = actorNext[oldest];
                            break;
                        }
					}
                } else {
                    actorHeads[actorData[1][oldest]][actorData[0][oldest]] = actorNext[oldest];
                }
                actorNext[oldest] = 0;
				index = (byte)(oldest - 1);
            }
        }
    }

    private void tickActorAt(byte x, byte y) {
        if (actorHeads[y][x] < 0) {
            addActor(x, y, offsetX[innerIndex], offsetY[innerIndex], (byte)8);
        } else if (actorData[5][actorHeads[y][x]] >= 7) {
            actorData[4][actorHeads[y][x]] -= 15;
            if (actorData[4][actorHeads[y][x]] < 0) {
                if (actorData[5][actorHeads[y][x]] > 7) {
                    actorData[5][actorHeads[y][x]]--;
                    actorData[4][actorHeads[y][x]] += 30;
					
                    if (x >= originX - 1 && y >= originY - 1 && x <= originX + 8 && y <= originY + mapExtent) {
                        context.effectFrame = 0;
                        context.addEffectSprite(costTable[actorData[5][actorHeads[y][x]]] + actorData[6][actorHeads[y][x]], (x - world.viewTileX) * 30 + offsetX[innerIndex] - 90, 
                            (y - world.viewTileY) * 20 + offsetY[innerIndex] - 60);
                    }
                } else {
                    actorData[4][actorHeads[y][x]] = 0;
                }
            }
        }
    }

    private void addMarker(byte x, byte y, byte dx, byte dy, int kind) {
        if (x < originX - 3 || y < originY - 2 || x >= originX + 8 || y >= originY + mapExtent) {
            return;
        }
		
        for (byte index = 0; index < 50; index++) {
			if (markerData[1][index] != -1) {
				continue;
			}
            markerData[1][index] = 0;
            markerData[0][index] = (byte)kind;
            markerData[2][index] = (byte)(x - originX + 3);
            markerData[3][index] = (byte)(y - originY + 2);
            markerData[4][index] = (byte)(dx - 1 + (random.nextInt() & 0xffff) % 3);
            markerData[5][index] = (byte)(dy - 1 + (random.nextInt() & 0xffff) % 3);
            markerData[6][index] = markerHeads[markerData[3][index]][markerData[2][index]];
            markerHeads[markerData[3][index]][markerData[2][index]] = index;
            return;
        }
    }

    private void updateEffects() {
        for (byte index = 1; index < 101; index++) {
			if (effectData[4][index] >= 0) {
                effectData[4][index]++;
                if (effectData[4][index] > world.tileIndex[12][effectKind[index]] - world.tileIndex[11][effectKind[index]]) {
                    effectData[4][index] = -1;
                    if (effectHeads[effectData[1][index]][effectData[0][index]] != index) {
                        for (byte prev = effectHeads[effectData[1][index]][effectData[0][index]]; effectNext[prev] != 0; prev = effectNext[prev]) {
                            if (effectNext[prev] == index) {
                                effectNext[prev] = effectNext[index];
                                break;
                            }
                        }
                    } else {
                        effectHeads[effectData[1][index]][effectData[0][index]] = effectNext[index];
                    }
                    effectNext[index] = 0;
                }
            }
        }
    }

    private void updateActors() {
        for (byte index = 1; index < 90; index++) {
            if (actorData[4][index] >= 0 && (index & 0xf) == (world.scrollY & 0xf) && ((actorData[4][index] + 1) % 30 != 0 || actorData[0][index] < originX 
				|| actorData[0][index] >= originX + 8 || actorData[1][index] < originY || actorData[1][index] >= originY + mapExtent)) {
                actorData[4][index]++;
                
				if (actorData[4][index] >= 30) {
                    if ((actorData[5][index] < 6 && actorData[6][index] >= costTable[actorData[5][index] + 1] - costTable[actorData[5][index]]) || actorData[5][index] == 9) {
                        actorData[4][index] = -1;

                        if (actorHeads[actorData[1][index]][actorData[0][index]] != index) {
                            for (byte prev = actorHeads[actorData[1][index]][actorData[0][index]]; actorNext[prev] != 0; prev = actorNext[prev]) {
                                if (actorNext[prev] == index) {
                                    actorNext[prev] = actorNext[index];
                                    break;
                                }
							}
                        } else {
                            actorHeads[actorData[1][index]][actorData[0][index]] = actorNext[index];
                        }
                        actorNext[index] = 0;
                    } else {
                        actorData[4][index] = 0;
                        if (actorData[5][index] < 6) {
                            actorData[6][index]++;
                        } else {
                            actorData[5][index]++;
                            actorData[6][index] = (byte)((random.nextInt() & 0xffff) % (costTable[actorData[5][index] + 1] - costTable[actorData[5][index]]));
                        }
                    }
                }
            }
        }
    }

    private void updateMarkers() {
        for (byte index = 0; index < 50; index++) {
			if (markerData[1][index] == -1) {
                continue;
            }
            markerData[1][index]++;
			
			if (markerData[1][index] <= world.tileIndex[6][markerData[0][index]] - world.tileIndex[5][markerData[0][index]]) {
				continue;
            }
            markerData[1][index] = -1;

            if (markerHeads[markerData[3][index]][markerData[2][index]] != index) {
                for (byte prev = markerHeads[markerData[3][index]][markerData[2][index]]; markerData[6][prev] >= 0; prev = markerData[6][prev]) {
                    if (markerData[6][prev] == index) {
                        markerData[6][prev] = markerData[6][index];
                        break;
                    }
                }
            } else {
                markerHeads[markerData[3][index]][markerData[2][index]] = markerData[6][index];
            }
            markerData[6][index] = -1;
        }
    }

    // Damages every unit in the blast square, scaled by distance and reduced by armour.
    private void areaAttack(byte x, byte y) {
        for (int dy = -tableBytes[offsets[69] + lastIndex]; dy <= tableBytes[offsets[69] + lastIndex]; dy++) {
            for (int dx = -tableBytes[offsets[69] + lastIndex]; dx <= tableBytes[offsets[69] + lastIndex]; dx++) {
                int gx = x + dy;
				int gy = y + dx;
                if (gx < 0 || gy < 0 || gx >= mapWidth || gy >= mapHeight || (grid[gy][gx] < 1 || grid[gy][gx] > 100) 
					&& (-grid[gy][gx] < 1 || -grid[gy][gx] > 100) && (grid[gy][gx] < 1001 || grid[gy][gx] > 1200)) {
                    continue;
                }
				
                byte armor = grid[gy][gx] > 100 ? 0 : grid[gy][gx] > 0 ? cellKinds[2][unitData[2323 + grid[gy][gx]]] : bonusByTeam[(-grid[gy][gx] - 1) / 50];
                
				int damage = tableBytes[offsets[68] + lastIndex] * tableBytes[offsets[70 + lastIndex] + Math.abs(dx) * (tableBytes[offsets[69] + lastIndex] + 1) 
                    + Math.abs(dy)] / 12;
					
                dealDamage(grid[gy][gx], 0, 22, Math.max(Math.min(damage * (10 - armor) / 10, damage - armor), 1), gx, gy);
            }
        }
		
        addMarker(x, y, (byte)0, (byte)0, rangeSteps[towerKinds[lastIndex]] + (random.nextInt() & 0xffff) % (rangeSteps[towerKinds[lastIndex] + 1] - rangeSteps[towerKinds[lastIndex]]));
        tickActorAt(x, y);
    }

    // Runs every script op whose delay has elapsed since the previous one.
    private void runScript() {
        placeUnits();
        markZones();
        
		if (world.altFlag == 1) {
            spawnFromZones();
        }
        if (!pendingFlag) {
            assignSlots();
        }
        while (counterA < scriptLength && world.scrollY >= counterB + (scriptOps[4][counterA] & 0xFF) * 10) {
            switch (scriptOps[0][counterA]) {
                case 20, 21, 22, 23, 24 -> execFlowOp();
                case 25, 26, 27 -> execSpawnOp();
                case 28, 29, 30, 31, 32, 34, 35 -> execEventOp();
                case 33, 36, 37, 38, 39 -> execCommandOp();
                default -> {
                }
            }
            counterA++;
            counterB = world.scrollY;
        }
        fireShots();
        scheduleUpdates();
    }

    private void execFlowOp() {
        switch (scriptOps[0][counterA]) {
            case 20:
                if (scriptOps[3][counterA] / 30 == 0) {
                    groupCounts[0][scriptOps[5][counterA]] = groupCounts[1][scriptOps[5][counterA]] = scriptOps[3][counterA];
                } else {
                    groupCounts[scriptOps[3][counterA] / 30 - 1][scriptOps[5][counterA]] = (byte)(scriptOps[3][counterA] % 30);
                }
                
				nextShotTime[scriptOps[5][counterA]] = world.scrollY;
                break;
            case 21:
                intervals[scriptOps[5][counterA]] = scriptOps[3][counterA];
                nextUpdateTime[scriptOps[5][counterA]] = world.scrollY;
                break;
            case 22:
                break;
            case 23:
                // Loop end: jump back to the matching loop start (op 22) until the repeat count is reached.
                if (counterC >= scriptOps[3][counterA] && scriptOps[3][counterA] != -1) {
                    counterC = 0;
					lastFlag = 0;
                } else {
                    while (scriptOps[0][counterA] != 22 && counterA > 0) {
                        counterA--;
                    }
                    counterC++;
                }
                break;
            case 24:
                lastStepA = scriptOps[3][counterA];
                context.focusX = scriptOps[1][counterA];
				context.focusY = scriptOps[2][counterA];
                if (lastStepA == 2) {
                    scriptFlagY = 1;
                }
                break;
			default:
				break;
        }
    }

    private void execSpawnOp() {
        switch (scriptOps[0][counterA]) {
            case 25:
                lastStepB = scriptOps[3][counterA];
                cursorPos[0][4] = (short)((scriptOps[1][counterA] & 0xff) * 10);
                cursorPos[1][4] = (short)((scriptOps[2][counterA] & 0xff) * 10);
                break;
            case 26:
                historyTable[scriptOps[5][counterA]][scriptOps[3][counterA] * 2] = scriptOps[1][counterA];
                historyTable[scriptOps[5][counterA]][scriptOps[3][counterA] * 2 + 1] = scriptOps[2][counterA];
                break;
            case 27:
                int side = scriptOps[5][counterA] < 3 ? 1 : 0;
                int variant = scriptOps[3][counterA] % 3;
                int band = scriptOps[3][counterA] % 30 / 3;
                int group = scriptOps[3][counterA] / 30;
                if (lastFlag != 0 && cursorPos[world.fileFlag][0] + lastFlag > 50) {
                    break;
                }

                for (scanIndex = group / 2; scanIndex < 2 - (group & 1); ++scanIndex) {
                    int slotBase = 116 + side * 4 + scanIndex * 2;

                    for (innerIndex = 0; innerIndex < tableBytes[offsets[114 + scanIndex] + variant] * (context.scaleMode > 0 ? (side == world.altFlag ?
					scriptFlagC : scriptFlagB) : 10) / 10 && (lastFlag != 0 || side != world.fileFlag || cursorPos[side][0] < tableBytes[offsets[130] + context.stageIndex]); innerIndex++) {
                        findFreeCell(127, scriptOps[1][counterA], scriptOps[2][counterA]);
                        int tileAt = offsets[slotBase] + tableBytes[offsets[slotBase + 1] + band] + (random.nextInt() & 0xffff) % (tableBytes[offsets[slotBase + 1] + band + 1] 
                            - tableBytes[offsets[slotBase + 1] + band]);

                        if (tableBytes[tileAt] == 13 && (maskLow >> 13 & 1L) == 0L) {
                            tileAt--;
                        }
                        allocUnit(tableBytes[tileAt], cursorX, cursorY, side, scriptOps[5][counterA]);
                    }
                }

                if (lastFlag > 0) {
                    lastFlag = 0;
                    counterA++;
                }
			default:
				break;
        }
    }

    private void execEventOp() {
        switch (scriptOps[0][counterA]) {
            case 28:
                context.mainTimer = (byte)(scriptOps[3][counterA] + context.timerBase);
				break;
            case 29:
                scriptDelay = scriptOps[3][counterA];
                if (context.mainTimer < 0) {
                    context.mainTimer = 50;
                } else {
                    context.alertTimer = 50;
                }
                break;
            case 30:
                if (scriptOps[3][counterA] == 0) {
                    groupCounts[0][scriptOps[5][counterA]] = groupCounts[1][scriptOps[5][counterA]] = -1;
                } else {
                    groupCounts[scriptOps[3][counterA] - 1][scriptOps[5][counterA]] = -1;
                }
				break;
            case 31:
                intervals[scriptOps[5][counterA]] = -1;
				break;
            case 32:
                spawnCounter[scriptOps[5][counterA]] = scriptOps[3][counterA];
                pendingCells[scriptOps[5][counterA]][50] = (byte)(tableBytes[offsets[108] + spawnCounter[scriptOps[5][counterA]] + 1] - tableBytes[offsets[108] + spawnCounter[scriptOps[5][counterA]]]);
                for (scanIndex = 0; scanIndex < pendingCells[scriptOps[5][counterA]][50]; scanIndex++) {
                    pendingCells[scriptOps[5][counterA]][scanIndex] = levelTable[tableBytes[offsets[107] + tableBytes[offsets[108] + spawnCounter[scriptOps[5][counterA]]] + scanIndex]];
                }
				break;
            case 34:
                context.sideTimer = (byte)(scriptOps[3][counterA] + context.timerBase);
				break;
            case 35:
                for (scanIndex = scriptOps[5][counterA] < 3 && world.altFlag == 1 ? 51 : 1; scanIndex <= (scriptOps[5][counterA] < 3 && world.altFlag == 1 ? 100 : 50); scanIndex++) {
                    if (unitData[4848 + scanIndex] != scriptOps[5][counterA]) {
                        continue;
                    }
                    unitData[1919 + scanIndex] = 0;
                    unitData[1515 + scanIndex] = 0;
                    unitData[1111 + scanIndex] = 0;
                    unitData[707 + scanIndex] = unitData[404 + scanIndex];
                    unitData[1717 + scanIndex] = scriptOps[1][counterA];
                    unitData[1818 + scanIndex] = scriptOps[2][counterA];
                }
				break;
			default:
				break;
        }
    }

    private void execCommandOp() {
        switch (scriptOps[0][counterA]) {
            case 33:
                if ((scriptOps[3][counterA] & 0xFF) <= 1) {
                    lockFlags[scriptOps[5][counterA]] = true;
                    if (scriptOps[3][counterA] != 1) {
                        break;
                    }

                    byte team = scriptOps[5][counterA];

                    for (int rect = 0; rect < blockRects[team][40]; rect++) {
                        for (int x = blockRects[team][rect * 4]; x < blockRects[team][rect * 4] + blockRects[team][rect * 4 + 2]; x++) {
                            for (int y = blockRects[team][rect * 4 + 1]; y < blockRects[team][rect * 4 + 1] + blockRects[team][rect * 4 + 3]; y++) {
                                if (grid[y][x] != 0) {
                                    continue;
                                }
                                grid[y][x] = world.altFlag == 1 ? (short)1101 : (short)1001;
                                if (x > originX && y > originY && x < originX + 8 && y < originY + mapExtent) {
                                    context.redrawCount = 4;
                                }
                            }
                        }
                    }
                } else if ((scriptOps[3][counterA] & 0xFF) < 10) {
                    scriptFlagB = scriptOps[3][counterA];
                } else if ((scriptOps[3][counterA] & 0xFF) < 20) {
                    scriptFlagC = (byte)(scriptOps[3][counterA] + 1);
                } else if ((scriptOps[3][counterA] & 0xFF) < 29) {
                    setPhase(scriptOps[3][counterA] & 0xFF);
				} else if ((scriptOps[3][counterA] & 0xFF) < 30) {
                    moveFlag = 1;
                } else if ((scriptOps[3][counterA] & 0xFF) >= 30 && waveTable[scriptOps[5][counterA]][40] > 0) {
                    for (scanIndex = 0; scanIndex < (scriptOps[3][counterA] & 0xFF); scanIndex++) {
                        spawnRandomTile(scriptOps[5][counterA]);
                    }
                }
				break;
            case 36:
                context.selectedIndex = -1;
				context.selectedKind = -1;
				context.selectedTarget = -1;
                context.selectedX = scriptOps[1][counterA];
				context.selectedY = scriptOps[2][counterA];
                context.refreshSelection();
				break;
            case 37:
                bestIndex = 0;
				flashRadius = scriptOps[3][counterA];
				flashX = scriptOps[1][counterA];
				flashY = scriptOps[2][counterA];
                layer = 0;
                fillCircle(flashX, flashY, flashRadius);
                layer = 1;
                fillCircle(flashX, flashY, flashRadius);
				break;
            case 38:
                lastFlag = scriptOps[3][counterA];
				break;
            case 39:
                if (context.timerEnabled) {
                    context.mainTimer = (byte)(scriptOps[3][counterA] + context.timerBase);
                }
				break;
			default:
				break;
        }
    }
}
