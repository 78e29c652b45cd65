import java.util.Random;

public final class Battle {
    static final boolean flagA = false;
    static final boolean flagB = false;
    static final boolean flagC = false;
    static final byte MAX_SPAN = 15;
    byte mapWidth;
    byte mapHeight;
    byte originX;
    byte originY;
    static final short BUFFER_SIZE = 400;

    short[] nextLink = new short[400];

    static final byte MAX_LIFE    = 31;
    static final byte MAX_DEPTH   = 15;
    byte[] posX  = new byte[400];
    byte[] posY  = new byte[400];
    byte[] offsetX = new byte[400];
    byte[] offsetY = new byte[400];
    byte[] tier = new byte[400];
    byte[] state = new byte[400];
    byte[] phase = new byte[400];
    byte[] velocityX = new byte[400];
    byte[] velocityY = new byte[400];
    byte[] directionCode = new byte[400];
    byte[] age = new byte[400];
    byte[] timeToLive = new byte[400];
    byte[] groupId = new byte[400];
    byte[] typeId = new byte[400];
    // Last four negated velocity steps per projectile, for X and Y.
    byte[][][] boardLayers = new byte[2][4][400]; 

    // Start and length of the projectile ring buffer.
    int head;
    int count;
    byte[] bonusByTeam = new byte[2];

    int lastIndex;
    int aiTick;
    int currentIndex;
    byte mapExtent;
    Random random;


    private byte[] jitterRanges = { 16, 10, 10,  3,  2};
    private byte[] rangeSteps =
        { 11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte[] rangeTable =
        {  6,  6,  7,  6,  7,  8,  8,  8,  6,  6,  6,  6,  7,  8,  8};


    private short[] baseDamage =
        { 231, 249, 249, 259, 247};

    private int scanIndex;

    private int innerIndex;
    private int freedCount;
    private int loopIndex;
    private int dirCount;
    private int bestX;
    private int bestY;
    private int retreatCode;
    MainCanvas world;
    GameScreen context;
    short[][] scoreTable;

    private byte[] tableBytes;

    private short[] offsets;
    private short[] rangeTable2;
    private short[] groupIndex;
    private byte[][] costValues;

    private byte[][] cellKinds;
    private short[][] grid;

    private byte[] unitData;

    
    /**
     * Spawns a projectile at (x, y) aimed at the entity with the given code.
     * A negative fixedSlot takes a new slot at the end of the ring buffer;
     * otherwise the given slot is overwritten.
     */
    private void spawnProjectile(int x, int y, int offX, int offY, int code, int cell, int ptype, byte phaseValue, int flipBit, int fixedSlot) {
        // Skip when the target's stored phase no longer matches.
        if (code <= 100 && phaseValue !=
                (code > 0 ? unitData[3030 + code] : unitData[5858 + -code])) return;

        int slot = fixedSlot < 0 ? (head + count) % (int) BUFFER_SIZE : fixedSlot;

        int dx = (code > 0 ? (code > 100 ? unitData[1717 + cell] : unitData[0 + code]) : unitData[5252 + -code]) - x;
        int dy = (code > 0 ? (code > 100 ? unitData[1818 + cell] : unitData[101 + code]) : unitData[5353 + -code]) - y;
        if ((0x10000 & (1 << unitData[2323 + cell])) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) { dx *= 2; dy *= 2; }
            if (dx == 0 && dy == 0) dx = 2;
        }
        if(world.fastMode)
            timeToLive[slot] = (byte) (tableBytes[offsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] * 2 /
                tableBytes[offsets[38] + ptype] );
        else
            timeToLive[slot] = (byte) (tableBytes[offsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] /
                tableBytes[offsets[38] + ptype] );
        int offTX = dx * 30 +
            (code > 0 ? (code > 100 ? 0 : unitData[202 + code])
                : (int) tableBytes[offsets[63] + unitData[5656 + -code] * 4] +
                  (x * 7 + y * 5 + cell * 10) %
                  (int) tableBytes[offsets[63] + unitData[5656 + -code] * 4 + 2]) -
            offX;
        int offTY = dy * 20 +
            (code > 0 ? (code > 100 ? 0 : unitData[303 + code])
                : (int) tableBytes[offsets[63] + unitData[5656 + -code] * 4 + 1] +
                  (x * 10 + y * 7 + cell * 5) %
                  (int) tableBytes[offsets[63] + unitData[5656 +-code] * 4 + 3]) -
            offY;


        int angle;


        angle = findBucket(offTX, offTY, tableBytes[offsets[51] + tableBytes[offsets[48] + ptype]]);
        directionCode[slot] = (byte) angle;
        velocityX[slot] = (byte)(offTX / (timeToLive[slot] + 1));
        velocityY[slot] = (byte)(offTY / (timeToLive[slot] + 1));
        if(ptype == 10) {
            if (world.fastMode)
                timeToLive[slot] /= 2;
            velocityX[slot] = (byte) clamp(offTX / clamp((timeToLive[slot] + 1)&0xfe, 2, 6), -15, 15);
            velocityY[slot] = (byte) clamp(offTY / clamp((timeToLive[slot] + 1)&0xfe, 2, 6), -10, 10);
            timeToLive[slot] = (byte)(world.tileIndex[6][59] - world.tileIndex[5][59] + 1);
        }
        state[slot] = (byte) code;
        phase[slot] = phaseValue;
        tier[slot] = (byte) cell;

        if (tableBytes[offsets[39] + ptype] != 0) {
            velocityX[slot] -= tableBytes[offsets[39] + ptype] - (random.nextInt() & 0xFFFF) % (tableBytes[offsets[39] + ptype] * 2);
            velocityY[slot] -= tableBytes[offsets[39] + ptype] - (random.nextInt() & 0xFFFF) % (tableBytes[offsets[39] + ptype] * 2);
        }
        posX[slot] = (byte) x;
        posY[slot] = (byte) y;
        offsetX[slot] = (byte) offX;
        offsetY[slot] = (byte) offY;
        typeId[slot] = (byte) ptype;
        groupId[slot] = (byte) flipBit;
        age[slot] = 0;

        if (fixedSlot < 0) {
            if ((tableBytes[offsets[48] + ptype]) == 2) {
                for (int t = 0; t < 4; t++) {
                    boardLayers[1][t][slot] = boardLayers[0][t][slot] = 0;
                }
            }
            count++;
            if (count > (int) BUFFER_SIZE) {
                count   = (int) BUFFER_SIZE;
                head    = (head + 1) % (int) BUFFER_SIZE;
            }
        }
    }

    // Maps the slope dy/dx to one of (16 >> cfg) * 2 direction buckets.
    private byte findBucket(int dx, int dy, byte cfg) {

        int value = dx != 0 ? dy * 1000 / dx : dy * 10000;


        int i = 0;

        int radius     = 16 >> cfg;

        if (dx < 0) {
            i = radius;
        }

        if (dx >= 0) {
            for (; i < radius; i++) {
                if (value <= rangeTable2[groupIndex[0 + cfg] + i])
                    break;
            }
        } else {
            for (; i < radius * 2; i++) {
                if (value <= rangeTable2[groupIndex[0 + cfg] + i - radius])
                    break;
            }
        }

        return (byte) (i & ((radius * 2) - 1));
    }

    final void advanceSimulation(boolean playing) {

        boolean canClean = true;

        freedCount = 0;

        for (scanIndex = 0; scanIndex < (int) count; scanIndex++) {
            innerIndex = (head + scanIndex) % (int) BUFFER_SIZE;

            if (state[innerIndex] == 0) {
                if (canClean)
                    freedCount++;
                continue;
            }

            if ((typeId[innerIndex]) != 10 || playing)
                age[innerIndex]++;
            if ((typeId[innerIndex]) != 10 || (age[innerIndex]) <= 6 && playing) {
                offsetX[innerIndex] += velocityX[innerIndex];
                offsetY[innerIndex] += velocityY[innerIndex];

                if ((tableBytes[offsets[48] +typeId[innerIndex]]) == 2) {
                    for (int k = 3; k > 0; k--) {
                        boardLayers[0][k][innerIndex] = boardLayers[0][k - 1][innerIndex];
                        boardLayers[1][k][innerIndex] = boardLayers[1][k -1][innerIndex];
                    }
                    boardLayers[0][0][innerIndex]= (byte)-velocityX[innerIndex];
                    boardLayers[1][0][innerIndex]= (byte)-velocityY[innerIndex];
                }

                if (tableBytes[offsets[39] +typeId[innerIndex]] != 0) {
                    offsetX[innerIndex] += (random.nextInt() & 1);
                    offsetY[innerIndex] += (random.nextInt() & 1);
                }


                // Move whole tiles out of the pixel offsets into the tile position.
                loopIndex = (offsetX[innerIndex] + 3000 + 15) / 30 - 100;
                dirCount = (offsetY[innerIndex] + 2000 + 10) / 20 - 100;

                posX[innerIndex]  += loopIndex;
                posY[innerIndex]  += dirCount;
                offsetX[innerIndex] -= loopIndex * 30;
                offsetY[innerIndex] -= dirCount * 20;
            }

            if (posX[innerIndex]  < 0 || posY[innerIndex]  < 0 ||
                posX[innerIndex]  >= (int) mapWidth || posY[innerIndex]  >= (int) mapHeight)
            {
                if (canClean)
                    freedCount++;
                state[innerIndex] = 0;
                continue;
            }
            if ((typeId[innerIndex]) == (byte) 10 && playing && (age[innerIndex]) <= (byte) 6 && (age[innerIndex] & 1) == 0) {
                if(!(
                    (grid[posY[innerIndex]][posX[innerIndex]] >= 1 &&
                     grid[posY[innerIndex]][posX[innerIndex]] <= 100 &&
                     ((grid[posY[innerIndex]][posX[innerIndex]] - 1) / 50 == world.fileFlag ))))
                {
                    if (grid[posY[innerIndex]][posX[innerIndex]] >= 1 &&
                        grid[posY[innerIndex]][posX[innerIndex]] <= 100 &&
                        (0x403f &
                         (1 << unitData[2323 + grid[posY[innerIndex]][posX[innerIndex]]])) != 0) {
                        resolveCell(
                            (int)(grid[posY[innerIndex]][posX[innerIndex]]),
                            (int)(tier[innerIndex]),
                            (int)(typeId[innerIndex]),
                            (int)(unitData[1616 + grid[posY[innerIndex]][posX[innerIndex]]]),
                            (int)(posX[innerIndex] ),
                            (int)(posY[innerIndex]));
                    } else if (
                        ((grid[posY[innerIndex]][posX[innerIndex]] >= 1 &&
                          grid[posY[innerIndex]][posX[innerIndex]] <= 100) ||
                         (-grid[posY[innerIndex]][posX[innerIndex]] >= 1 &&
                          -grid[posY[innerIndex]][posX[innerIndex]] <= 100)) ||
                        (grid[posY[innerIndex]][posX[innerIndex]] >= (int)1001 &&
                         grid[posY[innerIndex]][posX[innerIndex]] <= (int)1200)) {
                        byte terReduce = grid[posY[innerIndex]][posX[innerIndex]] > 100 ? (byte)0 :
                                (grid[posY[innerIndex] ][posX[innerIndex]] > 0 ?
                                        cellKinds[2]
                                                [unitData[2323 + grid[posY[innerIndex]][posX[innerIndex]]]] :
                                        bonusByTeam[(-grid[posY[innerIndex]][posX[innerIndex]] - 1) / 50]);
                            resolveCell(
                            (int) (grid[posY[innerIndex] ][posX[innerIndex]])
                            , (int)(tier[innerIndex])
                            , (int)(typeId[innerIndex])
                            , (int) Math.max(Math.min((costValues[0][typeId[innerIndex]] * (10 - terReduce) / 10),
                                    costValues[0][typeId[innerIndex]] - terReduce), 1)
                            , (int) (posX[innerIndex])
                            , (int) (posY[innerIndex])

                        );
                    }
                }
            }
            if ((age[innerIndex]) > (timeToLive[innerIndex]))
            {
                if (canClean)
                    freedCount++;
                updateUnit();
            }
            else
                canClean = false;
        }

        head  = (head  + freedCount) % (int) BUFFER_SIZE;
        count -= freedCount;
    }



    // Resolves the impact of the expired projectile at innerIndex and frees its slot.
    private void updateUnit() {
        int sub;
        int randomized;


        if ((typeId[innerIndex]) != 10) {
            sub = (tableBytes[offsets[47] +typeId[innerIndex]]) == 0
                && (state[innerIndex]) > 0 && (state[innerIndex]) <= 100 &&
                (unitData[1616 + (state[innerIndex])] <= 0 ||
                 Math.abs((unitData[0 + (state[innerIndex])] - posX[innerIndex] ) * 30 +
                             (unitData[202 + (state[innerIndex])]) -
                             (offsetX[innerIndex])) > (tableBytes[offsets[56] +
                             (unitData[2323 + (state[innerIndex])]) * 2]
                                               ) ||
                 Math.abs((unitData[(int)101 + (state[innerIndex])] - posY[innerIndex]) *
                             20 +
                             (unitData[303 + (state[innerIndex])]) -
                             (offsetY[innerIndex])) >
                                                  (tableBytes[offsets[56] +
                                                  (unitData[2323 + (state[innerIndex])]) * 2 + 1])) ? 1 : 
                ((state[innerIndex] >= 0 && state[innerIndex] <= 100) && ((( state[innerIndex]) <= 0) || (0x403f & (1 << unitData[2323 + ( state[innerIndex])])) != 0))? 2 : 0;

                randomized =  rangeSteps[(actionTable[typeId[innerIndex] * 3 + sub])]
                    + (random.nextInt() & 0xFFFF) %
                (rangeSteps[((actionTable[typeId[innerIndex] * 3 + sub]) + 1)]
                 - rangeSteps[(actionTable[typeId[innerIndex] * 3 + sub])]);
            if (tableBytes[offsets[47] +typeId[innerIndex]] == 0) {
                if ((state[innerIndex]) > 100
                    || (byte) (phase[innerIndex] ) ==
                    ((state[innerIndex] ) > 0 ?
                     (unitData[3030 + (state[innerIndex])]) :
                     (unitData[5858 + (-(state[innerIndex]))]))
                )
                {
                    if (randomized >= 45 && randomized < 51 ){
                        allocUnit(unitData[0  + (state[innerIndex])], unitData[101  + (state[innerIndex])], unitData[202 + (state[innerIndex])],
                                unitData[303 + (state[innerIndex])], randomized);
                    }else{
                        allocUnit(posX[innerIndex], posY[innerIndex], (offsetX[innerIndex]),
                                (offsetY[innerIndex]), randomized);
                    }


                    byte terReduce = (state[innerIndex]) > 100 ? (byte) 0 : (((state[innerIndex]) > 0) ?
                                cellKinds[2]
                                        [unitData[2323 + (state[innerIndex])]]
                                : bonusByTeam[(-(state[innerIndex]) - 1) / 50]);

                    resolveCell(
                            (state[innerIndex])
                            , (tier[innerIndex])
                            , (typeId[innerIndex])
                            , Math.max(Math.min((costValues[0][typeId[innerIndex]] * (10 - terReduce) / 10),
                                    costValues[0][typeId[innerIndex]] - terReduce), 1)
                            ,( posX[innerIndex] )
                            , (posY[innerIndex] )

                    );
                }
            }
            else{
                // Area hit: the centre cell takes full damage, its neighbours a share of it.
                if(grid[posY[innerIndex]][posX[innerIndex]] >= 0 &&
                        ( grid[posY[innerIndex]][posX[innerIndex]] < 124 || grid[posY[innerIndex]][posX[innerIndex]] == 127 )
                        )
                {
                    hitTerrain(posX[innerIndex], posY[innerIndex]);
                }
                for(int row = Math.max(posY[innerIndex] -1, 0);row <= Math.min((int)posY[innerIndex] + 1, (int)mapHeight - 1);row++) {
                    for (int col = Math.max(posX[innerIndex] - 1, 0); col <= Math.min((int)posX[innerIndex] + 1, (int)mapWidth- 1); col++) {
                                                                if (

                            ((grid[row][col] >= 1 && grid[row][col] <= 100) ||
                             (-grid[row][col] >= 1 && -grid[row][col] <= 100)) ||
                            (grid[row][col] >= (int)1001 && grid[row][col] <= (int)1200)) {


                        byte terReduce = grid[row][col] > 100 ? (byte)0 :
                                (grid[row][col] > 0 ?
                                        cellKinds[2]
                                                [unitData[2323 + grid[row][col]]] :
                                        bonusByTeam[(-grid[row][col] - 1) / 50]);

                        resolveCell(
                                    (grid[row][col])
                                    , (tier[innerIndex])
                                    , (typeId[innerIndex])
                                    , Math.max((Math.min((costValues[0][typeId[innerIndex]] * (10 - terReduce) / 10),
                                        costValues[0][typeId[innerIndex]] - terReduce)
                                * (col == (int) (posX[innerIndex])  && row == (int) (posY[innerIndex] ) ? 12
                                 : tableBytes[offsets[47] +typeId[innerIndex]]) / 12), 1)
                                    , col
                                    , row
                        );
                    }
                    }
                }
                if(( grid[posY[innerIndex]][posX[innerIndex]] >= 121 &&
                        ( grid[posY[innerIndex]][posX[innerIndex]] <= 123)
                        )
                ) {
                    lastIndex = (grid[posY[innerIndex]][posX[innerIndex]] - 121);
                    computeDirection(posX[innerIndex], posY[innerIndex]);
                    grid[posY[innerIndex]][posX[innerIndex]]  = 0;
                }
                allocUnit(posX[innerIndex], posY[innerIndex], (offsetX[innerIndex]),
                        (offsetY[innerIndex]),
                        randomized
                );
            }
        }
        state[innerIndex] = 0;
    }

    private void resolveCell(int target, int source, int striker, int hit, int tX, int tY) {
        if (target > 100) {
            if ((grid[tY][tX] >= 1001 &&
                 grid[tY][tX] <= 1200)
                )
                // Gate cells keep a value in their grid entry; a hit raises it, and
                // wrapping past the hundred clears the cell.
                for (int mo = 0; mo < 2; mo++) {
                    if (grid[tY][tX] >=
                            (rangeTable2[groupIndex[2] + mo * 2]) &&
                        grid[tY][tX] <=
                            (rangeTable2[groupIndex[2] + mo * 2 + 1])
                        ) {
                        if ((grid[tY][tX] +
                             (hit / (int)(world.pairBuffer[mo])) -
                             1001) %
                            100 < (grid[tY][tX] -
                                                    1001
                                                    ) %
                            100) {
                            grid[tY][tX] = 0;
                            allocUnit((byte) (tX),
                                    (byte) (tY), (byte) 0, (byte) 0, (byte) 6);
                            if (tX >= (int) (originX) &&
                                tY >= (int) (originY) &&
                                tX < (originX) + 8 &&
                                tY < (originY) + mapExtent
                                ) {
                                context.phase = 4;
                            }

                        } else {
                            grid[tY][tX] += (hit / (int)(world.pairBuffer[mo]));
                            if ((hit / (int)(world.pairBuffer[mo])) >=
                                20 ||
                                (grid[tY][tX] -
                                 (hit / (int)(world.pairBuffer[mo])) -
                                 1001) %
                                20 > (grid[tY][tX] -
                                                        1001
                                                        ) %
                                    20) {
                                context.activeSlot = 0;
                                context.drawLayerCells(
                                    context.labelSprites[grid[tY][tX] / 1101] +
                                                         ((grid[tY][tX] -
                                                          1001
                                                        ) %
                                                        100)
                                        / 20
                                    ,
                                    (int)((tX - world.cameraX) * 30),
                                    (int)((tY - world.cameraY) * 20),
                                    0,
                                    0
                                );
                            }
                        }
                    }
                }

            return;
        } else if (target > 0) {
            dealDamage((byte)target,hit,(int)tableBytes[offsets[48] +striker]);
            if( (striker) != 22 &&
                (((target - 1) / 50) !=
                 ((source - 1) / 50)) &&
                unitData[1616 + target] > 0 &&
                (unitData[1515 + target] == 0 && unitData[1919 + target] == 0)) {
                retreatCode = source;
                bestX = retreatCode > 0 ? unitData[0 + retreatCode] : unitData[5252 + -retreatCode];
                bestY = retreatCode > 0 ? unitData[101 + retreatCode] : unitData[5353 + -retreatCode];
                refreshCell(target, 0, true);
            }
        } else {
            reduceHealth((byte) (-target),hit);
            if( (striker) != 22 && (-(int)target - 1) / 50 != ((source - 1) /
                                                            50)
                && unitData[5555 + -target] == 0
                ) {
                unitData[5555 + -target] = (byte) (source);
            }
        }
    }

    private void dealDamage(byte unit, int hit, int striker ) {
        if (unitData[1616 + unit] <= 0)
            return;

        if (!world.paused || ((unit - 1) / 50) != world.fileFlag ||
            (striker) == 4) {
            unitData[1616 + unit] -= hit;
        }

        if (unitData[1616 + unit] <= 0) {
            unitData[1616 + unit] = (byte) (-1);

            unitData[1414 + unit] = (byte) ((0x403f & (1 << unitData[2323 + unit])) != 0 ? 
                    baseDamage[ (striker) ] +
                    (random.nextInt() & 0xFFFF) %
                    jitterRanges[striker] +
                    10 - 231 :2);

            unitData[1313 + unit] = (byte) (0);
            if ((0x403f & (1 << unitData[2323 + unit])) == 0) {
                allocUnit(unitData[0 + unit], unitData[101 +
                    unit],
                              unitData[202 + unit],
                               unitData[303 + unit],
                    11 + (random.nextInt() & 0xFFFF) % 4);
                allocUnit(unitData[0 + unit], unitData[101 +
                    unit],
                              unitData[202 + unit],
                              unitData[303 + unit],
                    27 + (random.nextInt() & 0xFFFF) % 5);
                allocUnit(unitData[0 + unit], unitData[101 +
                    unit],
                              unitData[202 + unit],
                              unitData[303 + unit],
                    (byte) 6);
            }

            removeBucket((int)unit);
        }
        if (((unit - 1) / 50) == world.fileFlag) {
            if (aiTick < 0)
                context.cooldowns[9] = 0;
            aiTick = 0;
        }
    }

    // Damages the entry referred to by a negative grid code; 0 and -1 (as unsigned 0 and 255) are skipped.
    private void reduceHealth(byte unit, int hit) {
        if ((unitData[5454 + unit] + 1 & 0xFF) <= 1)
            return;

        if (!world.paused || ((unit - 1) / 50) != world.fileFlag) {
            if ((unitData[5454 + unit] & 0xFF) <= hit) {
                unitData[5454 + unit] = (byte) (-1);
                unitData[6565 + unit] = (byte) (0);
                removeBucket(-unit);
                allocUnit(unitData[6363 + unit], unitData[6464 + unit], (byte) 0, (byte) 0,
                        rangeSteps[rangeTable[unitData[5656 + unit]]]
                        + (random.nextInt() & 0xFFFF) %
                        (rangeSteps[rangeTable[unitData[5656 + unit]] + 1]
                         - rangeSteps[rangeTable[unitData[5656 + unit]]]));
                if (((unit - 1) / 50) == world.fileFlag) {
                    context.cooldowns[9] = 0;
                    aiTick = 0;
                }
            } else {
                unitData[5454 + unit] -= hit;
            }
            if (((unit - 1) / 50) == world.fileFlag) {
                if (aiTick < 0)
                    context.cooldowns[9] = 0;
                aiTick = 0;
            }
        }
    }

    private void scanNeighbors() {

        for (int i = 0; i < 3; i++) {
            int tx = unitData[0 + currentIndex] + tableBytes[offsets[13] +
                    unitData[4747 + currentIndex] * 6 + i * 2];
            int ty = unitData[101 + currentIndex] + tableBytes[offsets[13] +
                    unitData[4747 + currentIndex] * 6 + i * 2 +
                    1];

            if (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight) {
                if (grid[ty][tx] >= 1 && grid[ty][tx] <= 100 &&
                    unitData[2323 + grid[ty][tx]] !=
                        (int) 5) {
                    if ((0x403f &
                         (1 << unitData[2323 + grid[ty][tx]])) != 0) {
                        dealDamage((byte)grid[ty][tx],
                            (tableBytes[offsets[42] +
                            unitData[2323 + grid[ty][tx]]]) *
                            (1 + i / 2) / 2 + 1, 3);

                    } else {
                        byte terReduce =  cellKinds[2][unitData[2323 + grid[ty][tx]]];

                        resolveCell(
                                (int)grid[ty][tx],
                                 currentIndex,
                                10, (int)Math.max(Math.min((costValues[0][10] * (10 - terReduce) / 10),
                                        costValues[0][10] - terReduce), 1),
                                tx, ty
                        );
                    }
                } else if (-grid[ty][tx] >= 1 && -grid[ty][tx] <= 100) {
                    byte terReduce =  bonusByTeam[(-grid[ty][tx] - 1) / 50];

                    resolveCell(
                            (int)grid[ty][tx],
                             currentIndex,
                            10, (int)Math.max(Math.min((costValues[0][10] * (10 - terReduce) / 10),
                                    costValues[0][10] - terReduce), 1),
                            tx, ty
                    );

                }else if ( grid[ty][tx] >= 1001 && grid[ty][tx] <= 1200){
                    resolveCell(
                             grid[ty][tx],
                             currentIndex,
                            10,
                            costValues[0][10],
                            tx, ty
                    );
                }
            }
        }
    }


    // Links every visible projectile into per-cell chains: scoreTable holds the head
    // index of each cell, nextLink the following entry.
    final void rebuildGrid() {
        for (scanIndex = 0; scanIndex < 10; scanIndex++)
            for (innerIndex = 0; innerIndex < (10) * 2 - 2; innerIndex++) {
                scoreTable[innerIndex][scanIndex] = -1;
            }

        for (scanIndex = 0; scanIndex < (int) count; scanIndex++) {
            innerIndex = (head + scanIndex) % (int) BUFFER_SIZE;

            if (state[innerIndex] == 0)
                continue;

            if (posX[innerIndex] < originX - 1 ||
                posX[innerIndex] > originX + 8 ||
                posY[innerIndex] < originY - 1 ||
                posY[innerIndex] > originY + mapExtent
                )
                continue;

            nextLink[innerIndex] = scoreTable[posY[innerIndex] - originY +
                                                        1][posX[innerIndex] -
                originX + 1];
            scoreTable[posY[innerIndex] - originY + 1][
                posX[innerIndex] - originX + 1] = (short)
                innerIndex;
        }
    }


}
