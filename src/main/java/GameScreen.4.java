import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    //--------------------------------------------------------------

    static final boolean DEBUG = false;

    // Modes in which the update program executes
    static final byte ACTION_TARGET_SELECTION = 0;
    static final byte ACTION_ATTACK = 2;
    static final byte ACTION_END = 6;

    int itemCount;
    int lastStage;
    int stageLimit;
    int bonusTotal;
    int bestPage;
    int stage;
    // Level the player is on currently
    int level;
    boolean bonusClaimed;
    int actionMode;
    short[] flags = new short[100];
    int attackTimer;
    byte entryStage;
    int holdFrames;
    int savedCursor;
    int duration;

    static final byte NO_ID = -1;
    static final byte FIRST_ID = 0;
    static final byte SECOND_ID = 1;

    byte phase;
    byte cursorCol;
    byte cursorRow;
    byte cursorCol2;
    byte brightness;
    short targetId;
    int animFrame;
    byte animFrame2;
    byte animDir;
    byte animStep;
    byte animSpeed;
    short activeMove;
    byte activeSlot;
    short currentAction;
    byte actionTimer;
    short currentAnim;
    int selected;
    int emblemIndex;
    int firstVisible;
    int levelCount;
    int nextAction;
    int equippedSlot;
    int lastMenuIndex;
    int returnScreen;
    int returnSelection;
    int markedScreen;
    int markedSelection;

    static final byte ACTION_CANCEL = -13;
    static final byte ACCUMULATOR_INDEX = 32;
    static final byte SPARE_INDEX = 33;

    /*The currently displayed screen*/
    int currentScreen;
    boolean cursorMoved;
    int effectX;
    int effectY;
    boolean dragging;
    int cooldown;
    short[] spawnX;
    byte cursorStartCol;
    byte cursorStartRow;
    byte cursorLabel;
    int dropItem;
    boolean redrawing;
    int offsetX;
    int offsetY;
    byte[] hintBytes = new byte[2];
    byte facingIndex;
    int fileSlot;

    static final byte VIEW_SIZE = 3;

    MainCanvas game;
    Battle board;
    Connection bytecode;

    private byte[] data;
    private short[] offsetTable;
    private short[] costTable;
    private short[] costIndex;
    private Graphics[] layers;
    private byte[][] soundData;
    private byte[] nextLinks;
    private byte[][] levelData;
    private byte[] cellData;
    private byte[][] cellCounts;
    private byte[][] effectData;
    private byte[][] effectGrid;
    private byte[][] spriteSheets;
    private short[][] tileMap;

    //--------------------------------------------------------------

    final boolean changeState(int screen, boolean saveSelection)
    {
        game.accumulator = data[32];
        game.spareByte = data[33];
        game.phaseByte = data[34];

        // Screen 0 stands for screen 65
        if (screen == 0)
        {
            screen = 65;
        }

        if (screen == 53)
        {
            if (currentScreen == 6)
            {
                returnScreen = 6;
                returnSelection = 1;
                bytecode.entryPoint = 1;
            }
            else if (currentScreen == 54)
            {
                bytecode.entryPoint = 2;
            }
            else if (currentScreen == 50)
            {
                bytecode.entryPoint = 3;
            }
            else if (currentScreen == 46)
            {
                bytecode.entryPoint = 4;
            }
            else if (currentScreen == 34 || currentScreen == 64)
            {
                bytecode.entryPoint = 6;
                returnScreen = 64;
                returnSelection = 0;
            }
            bytecode.refresh((byte) 2);
        }

        // Load the text data if it isn't loaded yet
        if (screen == 48 && game.textLines == null)
        {
            game.loadTextData(0);
        }

        if (screen == 8)
        {
            emblemIndex = fileSlot;
            levelCount = 3;
        }

        if (screen == 40)
        {
            attackTimer = 0;
            game.slotValues[game.fileFlag][10] = 0;
            prepareTargetSelection();
        }

        if (currentScreen == 13)
        {
            savedCursor = selected;
        }

        // Go to screen 44 if no flag is set
        if ((screen == 7 && bestPage < 0) || screen == 57)
        {
            int i;
            for (i = 0; i < 100 && flags[i] < 0; i++)
            {
            }
            if (i >= 100)
            {
                screen = 44;
            }
        }

        if (screen == 30 && currentScreen >= 0 && saveSelection)
        {
            markedScreen = returnScreen = currentScreen;
            markedSelection = returnSelection = selected;
        }
        if (screen == 30 && level >= 2)
        {
            screen = 31;
        }

        if (screen == 30)
        {
            holdFrames = level;
            entryStage = 3;
        }

        if (screen == 4)
        {
            if (lastStage < 0 && stageLimit <= 0)
            {
                actionMode = 0;
                currentScreen = 23;
                selected = 0;
                screen = 10;
            }
        }
        else if (screen == 16)
        {
            if (actionMode == 1)
            {
                currentScreen = 16;
                selected = 0;
                return false;
            }
        }
        else if (screen == 5 && bonusTotal < 0)
        {
            actionMode = 1;
            screen = 6;
        }
        else if (screen == 28 && actionMode == 1)
        {
            currentScreen = 28;
            selected = 0;
            screen = 9;
        }

        if (screen == 65)
        {
            stage = 0;
        }

        if (currentScreen == 14)
        {
            cooldown = 1 + selected;
            dragging = true;
        }

        if (saveSelection)
        {
            // Store the previous menu state unless leaving a screen that isn't returned to
            if ((currentScreen >= 19 && currentScreen != 65 && currentScreen != 1 && currentScreen != 14)
                    || (screen >= 25 && screen < 29)
                )
            {
                nextAction = -1;
                lastMenuIndex = 0;
            }
            else
            {
                nextAction = currentScreen;
                equippedSlot = selected;
                lastMenuIndex = firstVisible;
            }

            selected = 0;
            firstVisible = 0;
        }
        else
        {
            if (currentScreen != 28)
            {
                // Return to the previous menu row
                selected = (equippedSlot >= 0 ? equippedSlot : data[offsetTable[86] + currentScreen]);
                firstVisible = lastMenuIndex;
            }
            else
            {
                firstVisible = 0;
                selected = 0;
            }

            equippedSlot = -1;
            nextAction = -1;
            lastMenuIndex = 0;
        }

        // Force a full redraw unless the new screen is flagged to keep it
        if (currentScreen < 0 ||
            (data[offsetTable[88] + (screen >> 3)] & (1 << (screen & 0x7))) == 0)
        {
            phase = 4;
        }

        currentScreen = screen;
        cursorMoved = true;

        if (currentScreen == 4)
        {
            actionMode = 0;
        }
        else if (currentScreen == 5)
        {
            actionMode = 1;
        }

        if (currentScreen == 9)
        {
            cooldown = -1;
        }

        if (data[offsetTable[84] + currentScreen] >= 0)
        {
            cooldown = (data[offsetTable[84] + currentScreen] == 127 ? 125 : data[offsetTable[84] + currentScreen] + (currentScreen >= 19 ? 12 : 0));
            dragging = true;
        }
        if (currentScreen == 17)
        {
            cooldown = data[offsetTable[139] + facingIndex + board.scriptDelay];
            dragging = true;
        }

        return true;
    }

    private boolean findTarget()
    {
        targetId = 0;

        // Remember the cursor position as the target position
        cursorCol2 = cursorCol;
        brightness = cursorRow;

        if ((game.saveVersion < 2 && ((game.colorCache[0][cursorCol>>5][cursorRow]>>(cursorCol&0x1f))&1) != 0) ||
            (game.saveVersion == 2 && ((game.scoreRows[cursorCol>>5][cursorRow]>>(cursorCol&0x1f))&1) != 0) ||
            game.saveVersion > 2)
        {
            if ((-tileMap[cursorRow][cursorCol]) <= 100 && tileMap[cursorRow][cursorCol] <= 100 && tileMap[cursorRow][cursorCol] != 0)
            {
                boolean isEnemy = (tileMap[cursorRow][cursorCol] > 0);
                // Whether the id under the cursor belongs to the current player
                boolean isOwn = isEnemy
                        ? tileMap[cursorRow][cursorCol] > game.fileFlag*50 && tileMap[cursorRow][cursorCol] <= (game.fileFlag+1)*50
                        : -tileMap[cursorRow][cursorCol] > game.fileFlag*50 && -tileMap[cursorRow][cursorCol] <= (game.fileFlag+1)*50;
                boolean hasValidTarget = (isEnemy ? (cellData[1616 + tileMap[cursorRow][cursorCol]] > 0) : (((cellData[5454 + -tileMap[cursorRow][cursorCol]]+1)&0xff) > 1));
                if (hasValidTarget)
                {
                    if (game.saveVersion >= 2)
                    {
                        targetId = tileMap[cursorRow][cursorCol];
                        return isOwn;
                    }
                    if (((game.colorCache[1][cursorCol>>5][cursorRow]>>(cursorCol&0x1f))&1) != 0
                            || (!isEnemy && (cellData[6060 + -tileMap[cursorRow][cursorCol]]&2) != 0))
                    {
                        targetId = tileMap[cursorRow][cursorCol];
                        return isOwn;
                    }
                }
            }
            if (cellCounts[0][50] > 0 && tileMap[cursorRow][cursorCol] >= 1001+((game.fileFlag^1)*100)
                    && tileMap[cursorRow][cursorCol] < 1001+(((game.fileFlag^1)+1)*100))
            {
                targetId = tileMap[cursorRow][cursorCol];
                return false;
            }
        }
        // Otherwise look for the nearest unit around the cursor
        final int targetPlayer = (cellCounts[0][50] <= 0 ? game.fileFlag : game.fileFlag^1);

        int chosenScore = 10000;
        int chosenCol = 0;
        int chosenRow = 0;
        short chosenTarget = 0;
        for (int i = Math.max(cursorRow-1, 0); i <= Math.min(cursorRow+1, board.mapHeight-1); ++i)
        {
            for (int j = Math.max(cursorCol-1, 0); j <= Math.min(cursorCol+1, board.mapWidth-1); ++j)
            {
                if ((game.saveVersion >= 2 || ((game.colorCache[1][j>>5][i]>>(j&0x1f))&1) != 0)
                        && (game.saveVersion != 2 || ((game.scoreRows[j>>5][i]>>(j&0x1f))&1) != 0)
                        && tileMap[i][j] > targetPlayer*50 && tileMap[i][j] <= (targetPlayer+1)*50
                        && cellData[1616 + tileMap[i][j]] > 0)
                {
                    final int score = ((j-cursorCol)*30+cellData[202 + tileMap[i][j]])*((j-cursorCol)*30+cellData[202 + tileMap[i][j]])
                            + ((i-cursorRow)*20+cellData[303 + tileMap[i][j]])*((i-cursorRow)*20+cellData[303 + tileMap[i][j]]);
                    if (chosenScore > score)
                    {
                        chosenScore = score;
                        chosenTarget = tileMap[i][j];
                        chosenCol = j;
                        chosenRow = i;
                    }
                }
            }
        }

        if (chosenTarget > 0)
        {
            targetId = chosenTarget;
            cursorCol2 = (byte)chosenCol;
            brightness = (byte)chosenRow;

            if (targetPlayer == game.fileFlag)
                return true;
            return false;
        }

        return true;
    }

    private void markRegion(int i1, int j1, int i2, int j2)
    {
        clearLayer(0);

        for(int x = Math.min(i1, i2); x <= Math.max(i1, i2); x++)
            for(int y = Math.min(j1, j2); y <= Math.max(j1, j2); y++)
                if(tileMap[y][x] > game.fileFlag*50 && tileMap[y][x] <= (game.fileFlag+1)*50 &&
                   cellData[1616 + tileMap[y][x]]>0)
                {
                    cellCounts[0][cellCounts[0][50]] = (byte)tileMap[y][x];
                    cellData[2929 + tileMap[y][x]] |= 1;
                    cellCounts[0][50]++;
                }
    }

    private void moveLayer(int i1, int i2)
    {
        // Special case: empty selection, do nothing
        if(cellCounts[i1][50]<=0)
            return;

        clearLayer(i2);

        for(int a = 0; a < cellCounts[i1][50]; ++a)
        {
            if (i2 > 0)
            {
                for(int b = 1; b <= 4; ++b)
                {
                    if ((cellData[2929 + cellCounts[i1][a]] & (1<<b)) != 0)
                    {
                        cellData[2929 + cellCounts[i1][a]] &= ~(1<<b);
                        // Remove the item from the other selection that holds it
                        for(int c = 0; c < cellCounts[b][50]; ++c)
                        {
                            if (cellCounts[b][c] == cellCounts[i1][a])
                            {
                                for(; c < cellCounts[b][50]-1; ++c)
                                {
                                    cellCounts[b][c] = cellCounts[b][c+1];
                                }

                                cellCounts[b][50]--;

                                break;
                            }
                        }
                    }
                }

            }
            cellCounts[i2][a] = cellCounts[i1][a];
            cellData[2929+cellCounts[i2][a]] |= 1<<i2;
        }

        cellCounts[i2][50] = cellCounts[i1][50];
        dropItem = Math.max(i1, i2);
    }

    private void clearLayer(int i)
    {
        for(int a = 0; a < cellCounts[i][50]; a++)
        {
            cellData[2929+cellCounts[i][a]] &= ~(1<<i);
        }

        cellCounts[i][50] = 0;
        dropItem = 0;
    }

    private void countSelected()
    {
        // If no selection needs to be done, do nothing
        if (cursorStartCol < 0)
            return;
        // Count the amount of units selected
        cursorLabel = 0;
        for (int j = Math.min(cursorCol, cursorStartCol); j <= Math.max(cursorCol, cursorStartCol); ++j)
        {
            for (int i = Math.min(cursorRow, cursorStartRow); i <= Math.max(cursorRow, cursorStartRow); ++i)
            {
                if ((tileMap[i][j] > game.fileFlag*50 &&
                     tileMap[i][j] <= (game.fileFlag+1)*50) &&
                    (cellData[1616 + tileMap[i][j]]>0))
                {
                    ++cursorLabel;
                }
            }
        }
    }

    private void centerOnUnits()
    {
        // No units
        if (cellCounts[0][50]<=0)
            return;
        int x = 0;
        int y = 0;
        int d = 1000;
        byte c = 0;

        // Calculate center point
        for (int i=0; i < cellCounts[0][50]; ++i)
        {
            x += cellData[0 + cellCounts[0][i]];
            y += cellData[101 + cellCounts[0][i]];
        }
        int centerX = x / cellCounts[0][50];
        int centerY = y / cellCounts[0][50];

        // Get the unit closest to the point
        for (int i=0; i < cellCounts[0][50]; ++i)
        {
            int d2 = Math.abs(centerX-cellData[0 + cellCounts[0][i]])+Math.abs(centerY-cellData[101 + cellCounts[0][i]]);
            if (d2 < d)
            {
                d = d2;
                c = cellCounts[0][i];
            }
        }

        // Center viewport on the chosen unit
        cursorCol = cellData[0 + c];
        cursorRow = cellData[101 + c];
        recenterView();
    }

    final void recenterView()
    {
        // Center view around cursor

        final byte baseX = board.originX;
        final byte baseY = board.originY;
        board.originX = (byte)Battle.clamp(cursorCol-4, 0, board.mapWidth-8);
        board.originY = (byte)Battle.clamp(cursorRow-board.mapExtent/2, 0, board.mapHeight-board.mapExtent);

        // Move the effects in sync with the viewport
        shiftEffects(board.originX-baseX, board.originY-baseY);

        // Force sprite redraw
        phase = 4;
    }

    private void shiftEffects(int offsetX, int offsetY)
    {
        // Move the effect grid
        for (int x = (offsetX >= 0 ? 0 : 10); (offsetX >= 0 && x < 11) || (offsetX < 0 && x >= 0); x += (offsetX >= 0 ? 1 : -1))
        {
            for (int y = (offsetY >= 0 ? 0 : 17); (offsetY >= 0 && y < 18) || (offsetY < 0 && y >= 0); y += (offsetY >= 0 ? 1 : -1))
            {
                if (x+offsetX >= 0 && y+offsetY >= 0 && x+offsetX < 11 && y+offsetY < 18)
                {
                    effectGrid[y][x] = effectGrid[y+offsetY][x+offsetX];
                }
                else
                {
                    effectGrid[y][x] = -1;
                }
            }
        }

        // Move all effects, freeing those that leave the grid
        for (int i = 0; i < 50; ++i)
        {
            // Non-free effect slot, move current position
            if (effectData[1][i] != -1)
            {
                effectData[2][i] -= offsetX;
                effectData[3][i] -= offsetY;
                if (effectData[2][i] < 0 || effectData[3][i] < 0 || effectData[2][i] >= 11 || effectData[3][i] >= 18)
                {
                    effectData[6][i] = effectData[1][i] = -1;
                }
            }
        }
    }

    private void setPendingSpell(short spell)
    {
        activeMove = spell;

        // Store target position
        animFrame2 = cursorCol2;
        animDir = brightness;
        animStep = 0;
    }

    private void setMode(int oldMode, int mode)
    {
        // Set game configuration options
        game.difficulty = (byte)mode;

        game.fastMode = mode >= 2;
        game.hasSound = mode >= 2;
        game.needRedraw = mode >= 1;
        game.needMenu = mode >= 1;
        game.needSave = mode >= 1;
        game.needLoad = mode >= 1;
        game.saveVersion = (byte)(mode >= 1 ? 0 : 1);

        // Rescale the running effects when switching between modes
        if (nextAction == 1)
        {
            if (oldMode <= 1 && mode >= 2)
            {
                for (int i = 0; i < 400; ++i)
                {
                    int diff;
                    if ((diff = board.timeToLive[i]-board.age[i]) > 0)
                    {
                        board.timeToLive[i] += diff;
                        board.velocityX[i] /= 2;
                        board.velocityY[i] /= 2;
                    }
                }
            }
            if (oldMode == 2 && mode <= 1)
            {
                for (int i = 0; i < 400; ++i)
                {
                    int diff;
                    if ((diff = board.timeToLive[i]-board.age[i]) > 0)
                    {
                        board.timeToLive[i] -= diff/2;
                        board.velocityX[i] *= 2;
                        board.velocityY[i] *= 2;
                    }
                }
            }
        }
        if (mode == 0)
        {
            board.mapExtent = (byte)(16-Battle.reservedRows);
        }
        if (mode >= 1)
        {
            board.mapExtent = 16;

            if (nextAction == 1)
            {
                board.originY = (byte)Math.min(board.originY, board.mapHeight-16);
            }
        }
    }

    //--------------------------------------------------------------

    final void render(boolean fast)
    {
        redrawing = true;

        if(phase!=-1)
        {
            activeSlot = 0;
            drawTiles();
        }

        offsetX = 0;
        offsetY = -(board.originY+board.mapExtent == board.mapHeight ? (20-(game.fastMode ? 320 : 290)%20)%20 : 0)+(game.fastMode ? 0 : 15);
        activeSlot = 1;
        layers[activeSlot].drawImage(game.bufferImages[0], offsetX, offsetY, 0);

        if(!fast)
        {
            activeSlot = 0;
            layers[activeSlot].drawImage(game.bufferImages[1], 0, 0, 0);
        }

        // Draw units above tiles
        drawOverlays();

        drawSelection();

        redrawing = false;

        offsetY = offsetX = 0;

        drawLayerCells(0x85, 0, 0, 1, 0);
        drawLayerCells(0x86, 0, 320, 1, 0);

        // Draw frame
        if(!fast)
            drawGroup(0x839, 0, 0);

        drawLayerCells(0x90, 0, 320, 1, 0);

        if (currentAnim >= 0 &&
            fast)
        {
            drawFrame(currentAnim, 120, 160, actionTimer, -1);
            return;
        }
        if (currentAction >= 0 &&
            fast)
        {
            drawLayerCells(currentAction, (currentAction != 145 ? 120 : effectX), (currentAction != 145 ? 160 : effectY), 1, 0);
        }
    }

    private void drawTiles()
    {
        if(phase!=4)
        {
            layers[1].drawImage(game.bufferImages[0], data[offsetTable[12]+phase*2]*30, data[offsetTable[12]+phase*2+1]*20, 0);
            layers[0].drawImage(game.bufferImages[1], 0, 0, 0);
        }

        final int left = (phase == 1 ? board.originX+8-2 : board.originX-1);
        final int right = (phase == 0 ? board.originX+1 : board.originX+8+1);
        final int top = (phase == 3 ? board.originY+board.mapExtent-2 : board.originY-1);
        final int bottom = (phase == 2 ? board.originY+1 : board.originY+board.mapExtent+1);

        for(int y = top; y < bottom; y++)
        {
            if(y >= 0 && y < board.mapHeight)
            {
                for(int x = left; x < right; x++)
                {
                    if(x >= 0 && x < board.mapWidth)
                    {
                        // Draw groundwork
                        drawGroup(spawnX[(spriteSheets[y][x]&0xff)],((x-board.originX)*30),((y-board.originY)*20));
                    }
                }
            }
        }

        for(int y = top-1; y < bottom+1; y++)
        {
            if(y < 0 || y >= board.mapHeight)
                continue;
            for(int x = left-1; x < right+1; x++)
            {
                if (x >= 0 && x < board.mapWidth)
                {
                    for(byte obj = soundData[y][x]; obj >= 0; obj=nextLinks[obj])
                    {
                        drawGroup((board.getThreshold(levelData[5][obj])+levelData[6][obj]), (x-board.originX)*30+levelData[2][obj]-90, (y-board.originY)*20+levelData[3][obj]-60);
                    }
                }
            }
        }

        for(int y = board.originY-4; y < board.originY+board.mapExtent+2; y++)
        {
            if(y >= 0 && y < board.mapHeight)
            {
                for(int x = board.originX-4; x < board.originX+8+1; x++)
                {
                    if(x >= 0 && x < board.mapWidth)
                        drawCell(x, y, FIRST_ID);
                }
            }
        }

        phase = -1;
    }

    private void drawOverlays()
    {
        for(int y = board.originY-4; y < board.originY+board.mapExtent+2; y++)
        {
            if(y >= 0 && y < board.mapHeight)
            {
                for(int x = board.originX-4; x < board.originX+8+1; x++)
                {
                    if(x >= 0 && x < board.mapWidth)
                    {
                        // Fog state of the current cell
                        int state_d = 0;

                        if(x >= board.originX-1 && y >= board.originY-1 && x < board.originX+8+1 && y < board.originY+board.mapExtent+1)
                        {
                            state_d = (game.saveVersion < 2 && ((game.colorCache[0][x>>5][y]>>(x&0x1f))&1)==0) ||
                               (game.saveVersion == 2 && ((game.scoreRows[x>>5][y]>>(x&0x1f))&1)==0)
                            ? 2 :
                                (game.saveVersion < 2 && ((game.colorCache[1][x>>5][y]>>(x&0x1f))&1)==0)
                                ? 1 : 0;
                        }

                        // Unit on the current cell
                        if(tileMap[y][x]>=1 && tileMap[y][x] <= 100)
                        {
                            if(x >= board.originX-1 && y >= board.originY-1 && x < board.originX+8+1 && y < board.originY+board.mapExtent+1 && (game.saveVersion >= 3 || state_d == 0))
                            {
                                drawUnit(tileMap[y][x], (x-board.originX)*30, (y-board.originY)*20);
                            }
                        }
                        else
                        {
                            drawCell(x, y, SECOND_ID);
                        }

                        // Draw effects
                        if (((game.saveVersion >= 3 || state_d < 2)) && x >= board.originX-3 && y >= board.originY-2 && x < board.originX+8 && y < board.originY+board.mapExtent)
                        {
                            byte obj;
                            for (obj = effectGrid[y-board.originY+2][x-board.originX+3]; obj >= 0; obj = effectData[6][obj])
                            {
                                drawFrame(effectData[0][obj], (x-board.originX)*30+effectData[4][obj], (y-board.originY)*20+effectData[5][obj], effectData[1][obj], -1);
                            }
                        }

                        if(x >= board.originX-1 && y >= board.originY-1 && x < board.originX+8+1 && y < board.originY+board.mapExtent+1)
                        {
                            if((game.saveVersion >= 3 || state_d == 0) && x >= board.originX-1 && y >= board.originY-1 &&
                               x <= board.originX+8 && y <= board.originY+board.mapExtent)
                            {
                                drawObjects(x-board.originX,y-board.originY);
                            }

                            // Draw selection indicator
                            if (currentAction == 135 && cellData[6161 + -targetId] == x && cellData[6262 + -targetId] == y)
                            {
                                drawGroup(0x726, (x-board.originX)*30-90, (y-board.originY)*20-60);
                            }

                            if (game.saveVersion < 2 && state_d == 1)
                            {
                                drawGroup(0x73c+game.saveVersion, (x-board.originX)*30-90, (y-board.originY)*20-60);
                            }
                        }
                    }
                }
            }
        }

        if (animSpeed >= 0)
        {
            layers[activeSlot].setColor(0xff00);
            for (int i = game.fileFlag*50+1; i <= (game.fileFlag+1)*50; ++i)
            {
                if (((cellData[5454 + i]+1)&0xff) <= 1 || ((cellData[6060 + i]&1) != 0) || (data[offsetTable[94] + cellData[5656 + i]]%3) != 0)
                    continue;

                for (int k = 0; k < 20; ++k)
                {
                    drawLine(layers[activeSlot], 15+offsetX+(cellData[5252 + i]-board.originX)*30+costTable[costIndex[8] + k*2]*hintBytes[game.fileFlag]/20, 10+offsetY+(cellData[5353 + i]-board.originY)*20+costTable[costIndex[8] + k*2+1]*hintBytes[game.fileFlag]/20, 15+offsetX+(cellData[5252 + i]-board.originX)*30+costTable[costIndex[8] + k*2+2]*hintBytes[game.fileFlag]/20, 10+offsetY+(cellData[5353 + i]-board.originY)*20+costTable[costIndex[8] + k*2+3]*hintBytes[game.fileFlag]/20);
                }
            }
        }

        if (game.saveVersion < 3)
        {
            drawFogOfWar();
        }
    }

    //--------------------------------------------------------------

}
