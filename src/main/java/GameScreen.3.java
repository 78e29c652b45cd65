/// <summary>
/// GameScreen class - scrolls the map view and handles key input for the game screen and its menus.
/// <seealso cref="MainCanvas"/>
/// <seealso cref="Battle"/>
/// <seealso cref="Painter"/>
/// </summary>
public final class GameScreen
{
    static final boolean DEBUG = false;

    static final byte ACTION_ATTACK = 2;

    String[] textLines;

    boolean active;

    int lastStage;

    int pendingIndex;

    int bestPage;

    int stage;

    int dataIndexA;

    int dataIndexB;

    int cooldown;

    static final byte MODE_IDLE = 1;

    static final byte MODE_TALK = 2;

    int level;

    boolean cancelFlag;

    boolean bonusClaimed;

    static final byte DIR_NONE = 0;

    static final byte DIR_ANY = 1;

    int cursorX2;

    static final byte MAX_SLOTS = 100;

    short[] flags = new short[100];

    String[] itemNames = new String[100];

    int activeIndex;

    int hintStep;

    int currentScreen;

    boolean finished;

    byte animTimer;

    byte animState;

    int attackTimer;

    static final byte MODE_ITEM = 3;

    byte slotIndex;

    int holdFrames;

    byte phase;

    byte cursorCol;

    byte cursorRow;

    short targetId;

    int elapsed;

    int duration;

    byte animSpeed;

    boolean actionComplete;

    short currentAction;

    short bufferedMove;

    byte actionTimer;

    boolean menuOpen;

    short currentAnim;

    short dragItem;

    byte[] cooldowns = new byte[16];

    byte[] barValues = new byte[6];

    int hpCurrent;

    int selected;

    int itemCount;

    int firstVisible;

    int bytePos;

    int extraSpan;

    int leftTarget;

    int actionTarget;

    int lastCommand;

    int lastCursorArg;

    byte[] ammo = new byte[5];

    int menuId;

    boolean dirty;

    int messageId;

    int armor;

    int panelHeight;

    int baseCol;

    int baseRow;

    int burstDelay;

    int cursorPosY;

    int cellDivisor;

    boolean exitRequested;

    byte animDir2;

    byte animStep2;

    byte animDir;

    int readOffset;

    boolean busy;

    short[] itemCounts = new short[100];

    byte[] slotFlags = new byte[100];

    byte mode;

    private int portA;

    private int portB;

    private int bestLow;

    private int bestHigh;

    MainCanvas game;

    Battle board;

    Painter painter;

    private byte[] data;

    private short[] offsetTable;

    private short[] costTable;

    private short[] costIndex;

    private byte[] cellData;

    private byte[][] effectData;

    private byte[][] effectGrid;

    private void scrollLeft()
    {
        if (cursorCol <= 0)
        {
            return;
        }
        cursorCol--;
        if (cursorCol < (board.viewCol + 1) && board.viewCol > 0)
        {
            board.viewCol--;
            // Shift the effect grid along with the view
            for (int i = 10; i > 0; i--)
            {
                for (int j = 0; j < 18; j++)
                {
                    effectGrid[j][i] = effectGrid[j][i - 1];
                }
            }
            for (int i = 0; i < 18; i++)
            {
                effectGrid[i][0] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (effectData[1][i] == -1)
                {
                    continue;
                }
                effectData[2][i]++;
                if (effectData[2][i] >= 11)
                {
                    byte[] row = effectData[1];
                    effectData[6][i] = -1;
                    row[i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.shakeX = -15;
            }
            phase = phase == -1 ? (byte) 0 : (byte) 4;
        }
        if (game.fastMode)
        {
            elapsed = -15;
        }
    }

    private void scrollRight()
    {
        int offset = animSpeed >= 0 ? game.tileData[18][animSpeed] - 1 : 0;
        if ((cursorCol + offset) >= (board.mapCols - 1))
        {
            return;
        }
        cursorCol++;
        if ((cursorCol + offset) >= ((board.viewCol + 8) - 1) && (board.viewCol + 8) < board.mapCols)
        {
            board.viewCol++;
            for (int i = 0; i < 10; i++)
            {
                for (int j = 0; j < 18; j++)
                {
                    effectGrid[j][i] = effectGrid[j][i + 1];
                }
            }
            for (int i = 0; i < 18; i++)
            {
                effectGrid[i][10] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (effectData[1][i] == -1)
                {
                    continue;
                }
                effectData[2][i]--;
                if (effectData[2][i] < 0)
                {
                    byte[] row = effectData[1];
                    effectData[6][i] = -1;
                    row[i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.shakeX = 15;
            }
            phase = phase == -1 ? (byte) 1 : (byte) 4;
        }
        if (game.fastMode)
        {
            elapsed = 15;
        }
    }

    private void scrollUp()
    {
        if (cursorRow <= 0)
        {
            return;
        }
        cursorRow--;
        if (cursorRow < (board.viewRow + 3) && board.viewRow > 0)
        {
            board.viewRow--;
            for (int j = 0; j < 11; j++)
            {
                for (int i = 17; i > 0; i--)
                {
                    effectGrid[i][j] = effectGrid[i - 1][j];
                }
            }
            for (int i = 0; i < 11; i++)
            {
                effectGrid[0][i] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (effectData[1][i] == -1)
                {
                    continue;
                }
                effectData[3][i]++;
                if (effectData[3][i] >= 18)
                {
                    byte[] row = effectData[1];
                    effectData[6][i] = -1;
                    row[i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.shakeY = -10;
            }
            phase = phase == -1 ? (byte) 2 : (byte) 4;
        }
        if (game.fastMode)
        {
            duration = -10;
        }
    }

    private void scrollDown()
    {
        int offset = animSpeed >= 0 ? game.tileData[19][animSpeed] - 1 : 0;
        if ((cursorRow + offset) >= (board.mapRows - 1))
        {
            return;
        }
        cursorRow++;
        if ((cursorRow + offset) >= ((board.viewRow + board.viewRows) - 2) && (board.viewRow + board.viewRows) < board.mapRows)
        {
            board.viewRow++;
            for (int j = 0; j < 11; j++)
            {
                for (int i = 0; i < 17; i++)
                {
                    effectGrid[i][j] = effectGrid[i + 1][j];
                }
            }
            for (int i = 0; i < 11; i++)
            {
                effectGrid[17][i] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (effectData[1][i] == -1)
                {
                    continue;
                }
                effectData[3][i]--;
                if (effectData[3][i] < 0)
                {
                    byte[] row = effectData[1];
                    effectData[6][i] = -1;
                    row[i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.shakeY = 10;
            }
            phase = phase == -1 ? (byte) 3 : (byte) 4;
        }
        if (game.fastMode)
        {
            duration = 10;
        }
    }

    private void handleInput()
    {
        if (game.keyState >= 1 && game.keyState <= 2)
        {
            return;
        }
        switch (game.pendingKey)
        {
        case -1:
            return;

        case 0:
            selectAction();
            game.pendingKey = -1;
            return;

        case 1:
            if (currentAction == 135)
            {
                dragItem = targetId;
                game.pendingKey = -1;
                if (game.needRedraw)
                {
                    currentAnim = 271;
                    actionTimer = 0;
                }
                currentAction = -1;
                return;
            }
            break;

        case 3:
        case 7:
        case 9:
            break;

        case 2:
            if (!painter.atTop)
            {
                painter.scrollOffset--;
            }
            if (currentAction == 135 && ammo[selected] < data[offsetTable[130] + level])
            {
                ammo[selected]++;
            }
            cooldowns[12] = 0;
            return;

        case 4:
            if (currentAction == 137)
            {
                if (cellData[6868 + -targetId] < 0 && findFreeSlot(selected, -1) >= 0)
                {
                    selected = findFreeSlot(selected, -1);
                    dirty = true;
                }
            } else
            if (selected > 0)
            {
                selected--;
            }
            cooldowns[10] = 0;
            return;

        case 5:
            if (currentAction == 145)
            {
                handleActionMode();
            }
            // fall through

        case 10:
            if (handleTargeting())
            {
                return;
            }
            if (handleInventory())
            {
                return;
            }
            // fall through

        case 11:
            endAction();
            game.pendingKey = -1;
            return;

        case 6:
            if (currentAction == 137)
            {
                if (cellData[6868 + -targetId] < 0 && findFreeSlot(selected, 1) >= 0)
                {
                    selected = findFreeSlot(selected, 1);
                    dirty = true;
                }
            } else
            if (selected < itemCount - 1)
            {
                selected++;
            }
            cooldowns[11] = 0;
            return;

        case 8:
            if (!painter.atBottom)
            {
                painter.scrollOffset++;
            }
            if (currentAction == 135 && ammo[selected] > 0)
            {
                ammo[selected]--;
            }
            cooldowns[13] = 0;
            return;

        default:
            return;
        }
        // Keys 1, 3, 7 and 9 pick an entry of the action menu directly
        if (currentAction == 145 && data[offsetTable[67] + game.pendingKey] <= itemCount)
        {
            selected = data[offsetTable[67] + game.pendingKey] - 1;
            handleActionMode();
            currentAction = -1;
        }
        game.pendingKey = -1;
    }

    private void selectAction()
    {
        messageId = -1;
        byte idx = data[offsetTable[95 + hpCurrent * 2] + data[offsetTable[96 + hpCurrent * 2] + barValues[hpCurrent]] + selected];
        switch (currentAction)
        {
        case 135:
            messageId = 94 + idx;
            break;

        case 136:
            messageId = 85 + Math.min(idx, 8);
            break;

        case 137:
            messageId = 101 + selected;
            break;
        }
        menuId = -1;
        if (messageId >= 0)
        {
            bufferedMove = currentAction;
            actionTarget = selected;
            leftTarget = targetId;
            menuId = -1;
            dirty = menuOpen = true;
            changeState(2, true);
            game.cursorMode = 0;
        }
    }

    private boolean handleTargeting()
    {
        if (cancelFlag)
        {
            cancelFlag = false;
            menuId = leftTarget = lastCommand = -12;
            game.cursorMode = 0;
            slotIndex = 3;
            holdFrames = level;
            changeState(34, true);
            phase = 4;
            game.pendingKey = -1;
            return true;
        } else
        if (currentAction == 136)
        {
            animSpeed = board.typeTable[data[offsetTable[95 + hpCurrent * 2] + data[offsetTable[96 + hpCurrent * 2] + barValues[hpCurrent]] + selected]];
            if (animSpeed < 15 && game.slotValues[game.fileFlag][1] >= data[offsetTable[131] + level])
            {
                messageId = 30;
                dirty = menuOpen = true;
                menuId = -1;
                currentAction = 139;
                actionTarget = lastCursorArg = 136;
                cancelFlag = true;
                animSpeed = -1;
                return true;
            }
            if (animSpeed < 15 && game.slotValues[game.fileFlag][1] >= 50)
            {
                messageId = 37;
                dirty = menuOpen = true;
                menuId = -1;
                currentAction = 139;
                animSpeed = -1;
                return true;
            }
            cellData[6868 + -targetId] = (byte) selected;
            actionComplete = true;
            cursorCol = (byte) Battle.clamp(cursorCol, board.viewCol + 1, (board.viewCol + 8 - game.tileData[18][animSpeed]) - 1);
            cursorRow = (byte) Battle.clamp(cursorRow, board.viewRow + 1, (board.viewRow + board.viewRows - game.tileData[19][animSpeed]) - 1);
        }
        return false;
    }

    private boolean handleInventory()
    {
        if (currentAction == 135)
        {
            if (cellData[6767 + -targetId] >= 0)
            {
                // Release the order entries this target held before
                int i;
                for (i = cellData[6767 + -targetId]; i < 60 && board.orderOwner[i] == -targetId; i++)
                {
                    board.orderOwner[i] = 0;
                }

                cellData[6767 + -targetId] = -1;
            }
            int count = 0;
            for (int i = 0; i < itemCount; i++)
            {
                if (ammo[i] > 0)
                {
                    count++;
                }
            }

            if (count > 0)
            {
                byte idx;
                if ((idx = board.findFreeRun(count)) >= 0)
                {
                    int p = 0;
                    for (byte i = 0; i < itemCount; i++)
                    {
                        if (ammo[i] <= 0)
                        {
                            continue;
                        }
                        board.orderOwner[idx + p] = (byte) (-targetId);
                        board.orderItem[idx + p] = i;
                        board.orderAmount[idx + p] = ammo[i];
                        p++;
                    }

                    cellData[6767 + -targetId] = idx;
                }
            } else
            {
                byte idx;
                if (cellData[6868 + -targetId] >= 0 && (idx = board.findFreeRun(1)) >= 0)
                {
                    board.orderOwner[idx] = (byte) (-targetId);
                    board.orderItem[idx] = cellData[6868 + -targetId];
                    board.orderAmount[idx] = 0;
                    cellData[6767 + -targetId] = idx;
                }
            }
        }
        if (currentAction == 137)
        {
            if ((board.builtMask & 1L << selected) != 0L)
            {
                return true;
            }
            if ((board.unlockedMask & 1L << selected) == 0L)
            {
                return true;
            }
            if (game.slotValues[game.fileFlag][4] < costTable[costIndex[7] + selected])
            {
                cooldowns[5] = 0;
                return true;
            }
            cellData[6868 + -targetId] = (byte) selected;
            cellData[6767 + -targetId] = 100;
            cellData[6565 + -targetId] = 0;
            board.builtMask |= 1L << selected;
            game.slotValues[game.fileFlag][4] -= costTable[costIndex[7] + selected];
        }
        return false;
    }

    private void endAction()
    {
        cancelFlag = false;
        if (currentAction == 137 && cellData[6868 + -targetId] < 0)
        {
            cellData[6565 + -targetId] = (byte) selected;
        }
        if (bufferedMove >= 0)
        {
            currentAction = bufferedMove;
            bufferedMove = -1;
            dirty = true;
            game.pendingKey = -1;
            return;
        }
        if (currentAction != 145 && game.needRedraw)
        {
            currentAnim = 271;
            actionTimer = 0;
        }
        currentAction = -1;
    }

    private void handleMovementInput()
    {
        switch (game.pendingKey)
        {
        case -1:
            break;

        case 1:
        case 3:
            cellDivisor = (game.pendingKey + 1) / 2;
            phase = 4;
            game.pendingKey = -1;
            break;

        case 5:
        case 10:
            cursorCol = (byte) burstDelay;
            cursorRow = (byte) cursorPosY;
            byte preL = board.viewCol;
            byte preM = board.viewRow;
            board.viewCol = (byte) Battle.clamp(cursorCol - 4, 0, board.mapCols - 8);
            board.viewRow = (byte) Battle.clamp(cursorRow - board.viewRows / 2, 0, board.mapRows - board.viewRows);
            shiftEffects(board.viewCol - preL, board.viewRow - preM);
            countSelected();
            if (animSpeed >= 0)
            {
                updateNearby();
            }
            // fall through

        case 11:
            phase = 4;
            game.cursorMode = 1;
            exitRequested = true;
            game.pendingKey = -1;
            break;

        case 2:
            if (cursorPosY > 0)
            {
                cursorPosY = Math.max(cursorPosY - (game.keyState != 0 ? 2 : 1), 0);
                if (baseRow > 0 && cursorPosY - baseRow < 5)
                {
                    baseRow -= 20;
                    phase = 2;
                }
            }
            break;

        case 4:
            if (burstDelay > 0)
            {
                burstDelay = Math.max(burstDelay - (game.keyState != 0 ? 2 : 1), 0);
                if (baseCol > 0 && burstDelay - baseCol < 5)
                {
                    baseCol -= 20;
                    phase = 0;
                }
            }
            break;

        case 6:
            if (burstDelay < board.mapCols - 1)
            {
                burstDelay = Math.min(burstDelay + (game.keyState != 0 ? 2 : 1), board.mapCols - 1);
                if (baseCol < board.mapCols - armor / cellDivisor && (baseCol + armor / cellDivisor) - burstDelay < 5)
                {
                    baseCol += 20;
                    phase = 1;
                }
            }
            break;

        case 8:
            if (cursorPosY < board.mapRows - 1)
            {
                cursorPosY = Math.min(cursorPosY + (game.keyState != 0 ? 2 : 1), board.mapRows - 1);
                if (baseRow < board.mapRows - panelHeight / cellDivisor && (baseRow + panelHeight / cellDivisor) - cursorPosY < 5)
                {
                    baseRow += 20;
                    phase = 3;
                }
            }
            break;
        }
    }

    private void handleActionInput()
    {
        if (!updateTimers() && (game.keyState < 1 || game.keyState > 2))
        {
            byte idx = data[offsetTable[80] + data[offsetTable[81] + menuId] + selected];
            boolean hasOptions = data[offsetTable[81] + menuId + 1] - data[offsetTable[81] + menuId] > 0;
            boolean flag = (data[offsetTable[89] + (menuId >> 3)] & 1 << (menuId & 7)) != 0;
            switch (game.pendingKey)
            {
            case -1:
                break;

            case 7:
                game.pendingKey = -1;
                break;

            case 9:
                game.pendingKey = -1;
                break;

            case 3:
                game.pendingKey = -1;
                break;

            case 8:
                if (!flag)
                {
                    if (selected < itemCount - 1)
                    {
                        selected++;
                        if (selected >= firstVisible + bytePos)
                        {
                            firstVisible = selected - bytePos + 1;
                        }
                        extraSpan = game.smoothScroll ? -1 : 0;
                    }
                } else
                if (!painter.atBottom)
                {
                    painter.scrollOffset++;
                }
                cooldowns[13] = 0;
                break;

            case 2:
                if (!flag)
                {
                    if (selected > 0)
                    {
                        selected--;
                        if (selected < firstVisible)
                        {
                            firstVisible = selected;
                        }
                        extraSpan = game.smoothScroll ? 1 : 0;
                    }
                } else
                if (!painter.atTop)
                {
                    painter.scrollOffset--;
                }
                cooldowns[12] = 0;
                break;

            case 5:
            case 10:
                cooldowns[14] = 0;
                if (!busy && menuId != 52)
                {
                    if (menuId == 48)
                    {
                        game.languageIndex = (byte) selected;
                    } else
                    {
                        if (menuId == 60)
                        {
                            game.textCache = null;
                        }
                        runScript();
                        if (!busy)
                        {
                            return;
                        }
                    }
                }
                if (handleCommand())
                {
                    return;
                }
                if (hasOptions && (data[offsetTable[83] + idx] < 0 || !changeState(data[offsetTable[83] + idx], true)))
                {
                    byte i = data[offsetTable[80] + data[offsetTable[81] + menuId] + selected];
                    switch (data[offsetTable[83] + i])
                    {
                    case -18:
                    case -17:
                    case -15:
                    case -14:
                    case -13:
                    case -12:
                    case -11:
                    case -10:
                    case -9:
                    case -8:
                        handleKeyGroupA(i);
                        break;

                    case -7:
                    case -2:
                        handleKeyGroupB(i);
                        break;

                    case -6:
                    case -5:
                    case -4:
                    case -3:
                        handleKeyGroupC(i);
                        break;
                    }
                }
                if (menuId == 18)
                {
                    if (animStep2 + 1 < data[offsetTable[139] + animDir2 + 1] - data[offsetTable[139] + animDir2] && data[offsetTable[141] + data[offsetTable[139] + animDir2] + animStep2] == data[offsetTable[141] + data[offsetTable[139] + animDir2] + animStep2 + 1])
                    {
                        animStep2++;
                        messageId = data[offsetTable[139] + animDir2] + animStep2;
                        dirty = true;
                    } else
                    {
                        animDir = -1;
                    }
                }
                game.pendingKey = -1;
                break;

            case 11:
                cooldowns[15] = 0;
                if (!busy && menuId != 53 && menuId != 60 && (data[offsetTable[91] + (menuId >> 3)] & 1 << (menuId & 7)) != 0)
                {
                    runScript();
                    if (!busy)
                    {
                        return;
                    }
                }
                handleCurrentItem();
                game.pendingKey = -1;
                break;
            }
        }
    }

    private boolean updateTimers()
    {
        if (animTimer >= 0)
        {
            animTimer++;
            switch (animState)
            {
            case 0:
                if (animTimer > game.tileIndex[6][293] - game.tileIndex[5][293])
                {
                    animTimer = 0;
                    if (stage == 0 || stage == 3 || stage == 5)
                    {
                        animState = (byte)(stage / 2 + 1);
                    } else
                    {
                        animState = 4;
                    }
                    changeState(16, true);
                }
                break;

            case 1:
            case 2:
            case 3:
                if (animTimer > game.tileIndex[6][(294 + animState) - 1] - game.tileIndex[5][(294 + animState) - 1])
                {
                    animTimer = 0;
                    animState = 4;
                }
                break;

            case 4:
                if (animTimer > game.tileIndex[6][297 + stage] - game.tileIndex[5][297 + stage])
                {
                    animTimer = 0;
                }
                break;
            }
            if (animState < 4)
            {
                game.pendingKey = -1;
                return true;
            }
        }
        if (extraSpan != 0)
        {
            extraSpan = 0;
            return true;
        }
        if (currentAnim >= 0)
        {
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 18 && animDir != 0)
        {
            game.pendingKey = -1;
            return true;
        }
        return false;
    }

    private boolean handleCommand()
    {
        if (menuId == 28)
        {
            finished = true;
            refreshView();
        }
        if (menuId == 65 && selected < 2)
        {
            cursorX2 = -1;
            if (selected == 0 && pendingIndex < 0 && game.slotValues[game.fileFlag][10] > 0)
            {
                cursorX2 = 0;
            } else
            if (attackTimer > 0)
            {
                cursorX2 = 1;
            }
            if (cursorX2 >= 0)
            {
                menuId = selected != 0 ? 6 : 4;
                lastCommand = 65;
                actionTarget = lastCursorArg = selected;
                leftTarget = 65;
                changeState(42, true);
                game.pendingKey = -1;
                return true;
            }
        }
        if (menuId == 57)
        {
            actionTarget = selected;
            leftTarget = 57;
            changeState(58, true);
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 8)
        {
            if (itemCounts[selected] == 0)
            {
                changeState(59, true);
            } else
            {
                actionTarget = lastCursorArg = selected;
                leftTarget = lastCommand = 8;
                changeState(slotFlags[selected] < 2 ? 54 : 55, true);
            }
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 59)
        {
            actionTarget = lastCursorArg = selected;
            leftTarget = 59;
            lastCommand = 59;
            holdFrames = 2;
            int idx = 0;
            slotIndex = 0;
            // Find the slot of the selected entry among the non-empty ones
            for (; slotIndex < 5; slotIndex++)
            {
                if (game.slotCounts[slotIndex] <= 0)
                {
                    continue;
                }
                if (selected == idx)
                {
                    break;
                }
                idx++;
            }

            changeState(34, true);
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 48)
        {
            game.languageIndex = (byte) selected;
            for (int i = 0; i < painter.frameRanges[1][50] - painter.frameRanges[1][49]; i++)
            {
                painter.frames[1][i + painter.frameRanges[1][125]] = painter.frames[1][i + painter.frameRanges[1][49]];
                painter.frameFlags[1][i + painter.frameRanges[1][125]] = painter.frameFlags[1][i + painter.frameRanges[1][49]];
            }

            painter.frameRanges[1][126] = (short) ((painter.frameRanges[1][125] + painter.frameRanges[1][50]) - painter.frameRanges[1][49]);
            if (!busy)
            {
                mode = 2;
                readOffset += 5;
                readStateBlock();
                readOffset -= 5;
            } else
            {
                game.loadTextData(2);
            }
            changeState(60, true);
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 60)
        {
            game.textCache = null;
            game.loadTextData(1);
            // Only applies from a fixed point in time on
            if (game.gameVariant == 4 && (game.languageIndex == 1 || game.languageIndex == 2) && System.currentTimeMillis() >= 1241092746184L)
            {
                game.textTable[0][3] = (new StringBuffer()).append("").append(portA | portB).toString();
                game.textTable[0][4] = (new StringBuffer()).append("").append(bestLow | bestHigh).toString();
            }
            refreshView();
            if (active)
            {
                changeState(50, true);
                leftTarget = lastCommand = 27;
                active = false;
                game.pendingKey = -1;
                return true;
            }
        }
        if (menuId == 15 && messageId < data[offsetTable[139] + 0 + 1] - 1)
        {
            messageId++;
            dirty = true;
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 63 && messageId != 51)
        {
            messageId = 51;
            dirty = true;
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 7)
        {
            if (selected > Math.min(bestPage, data[offsetTable[132] + level]))
            {
                int idx = 0;
                for (stage = 0; stage < 100; stage++)
                {
                    if (flags[stage] < 0)
                    {
                        continue;
                    }
                    idx++;
                    if (idx == selected - Math.min(bestPage, data[offsetTable[132] + level]))
                    {
                        break;
                    }
                }

                stage += 7;
            } else
            {
                stage = selected;
            }
            changeState(10, true);
            game.pendingKey = -1;
            return true;
        }
        if (menuId == 9 && cursorX2 == 0)
        {
            animTimer = 0;
            if (stage == 0)
            {
                animState = 0;
                game.pendingKey = -1;
                return true;
            }
            if (stage == 0)
            {
                animState = 1;
            } else
            if (stage == 3)
            {
                animState = 2;
            } else
            if (stage == 5)
            {
                animState = 3;
            } else
            {
                animState = 4;
            }
        }
        if (menuId == 27)
        {
            hintStep = 1;
            game.refreshState();
        }
        if (menuId == 10)
        {
            activeIndex = selected;
            if (cursorX2 == 0)
            {
                dataIndexA = activeIndex;
            } else
            {
                dataIndexB = activeIndex;
            }
            refreshView();
        }
        if (menuId == 12)
        {
            if (cursorX2 == 0 && stage < 0 || stage > 6)
            {
                menuId = 65;
                leftTarget = lastCommand = 65;
                actionTarget = lastCursorArg = 0;
                if (cursorX2 == 0)
                {
                    changeState(47, true);
                } else
                {
                    changeState(33, true);
                }
                game.pendingKey = -1;
                return true;
            }
            if (cursorX2 == 1)
            {
                menuId = -1;
                changeState(65, true);
                game.pendingKey = -1;
                return true;
            }
        }
        return false;
    }
}
