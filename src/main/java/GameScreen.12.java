import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    // message address prefix, as character codes
    private byte[] addressBytes = {115,109,115,58,47,47};
    private String[] recordKeys = {"lic1", "lic2", "cash", "score" };
    int counterValue;
    byte[] nameChars = new byte[30];
    int nameLength2;
    int loginResult;

    boolean active;
    Painter painter;
    MainCanvas game;
    Battle board;
    private byte[] data;
    private short[] offsetTable;
    private Graphics[] layers;
    int offsetX;
    int offsetY;
    private byte[] cellData;
    private byte[][] effectData;

    private byte[][] effectGrid;
    private boolean connected;

    byte animSpeed;

    static final byte ACTION_ATTACK = 2;

    static final byte ACTION_END = 6;

    int animFrame;
    int armor;
    int panelHeight;
    int regionX;
    int regionY;
    int baseCol;
    int baseRow;
    int burstDelay;
    int cellDivisor;
    byte cursorCol;
    byte cursorRow;
    byte lastCol;
    byte lastRow;

    private int anchorX;
    private byte anchorKind;

    int barWidth;
    int barOffset;

    byte attackPower;

    byte activeSlot;
    short currentAction;
    short boundsY;
    short targetId;
    int gridX;
    int gridY;
    int gridW;
    int bottomLimit;
    int focusX;
    int focusY;
    boolean focusLocked;

    boolean redrawing;
    byte phase;
    boolean buttonHeld;
    boolean buttonReleased;
    static final byte STATE_IDLE = 0;
    byte cursorStartCol;

    int[][] scoreTable;

    short dragItem;
    int currentScreen;

    int labelX;
    int labelY;
    int firstVisible;
    int itemCount;
    int goldTarget;
    int selected;
    int expNext;
    int cursorPosY;
    int cursorX;
    int cursorY;
    byte cursorStartRow2;
    static final byte MODE_SPRITE = 7;
    String[] labels;
    static final byte MODE_ICON = 8;

    String pendingText;

    private static void idle() { }

    private void drawUnit(int i, int dx, int dy) {
        int xx = dx + cellData[202 + i], yy = dy + cellData[303 + i];
        if(cellData[1616 + i] > 0 && i > game.currentTeam * 50 && i <= (game.currentTeam + 1) * 50 && (cellData[2929 + i] & 1 ) != 0)
         {
            drawGroup(1811 + (3 - data[offsetTable[57] + cellData[2323 + i]]), xx - 90, yy - 60);
        }// body
        int sprite = cellData[1414 + i] >= 10 ? 231 + cellData[1414 + i] - 10 : board.getTable(
            cellData[2323 + i], cellData[1414 + i]) + ((0xf & 1 << cellData[2323 + i]) != 0 &&
            cellData[1414 + i] == 0 && (cellData[2828 + i] & 7) != 0 ? 8 : 0) + (int) cellData[404
            + i];
        int frameCount = game.tileIndex[12][sprite] - game.tileIndex[11][sprite] + 1;

        boolean inSelection = cursorStartCol  >= 0 && i > game.currentTeam * 50 && i <= (game.currentTeam + 1) * 50 && Math.min(cursorStartCol , cursorCol) <= cellData[0 + i] && Math.max(cursorStartCol , cursorCol) >= cellData[0 + i] && Math.min(cursorStartRow2, cursorRow) <= cellData[101 + i] && Math.max
            (cursorStartRow2, cursorRow) >= cellData[101 + i];

        int frame = game.tileIndex[11][sprite] + (cellData[1313 + i] < frameCount ? cellData[1313 + i] : 0);
        drawPieces(i, game.tileIndex[13][frame], xx + game.tileData[15][frame], yy + game.tileData[16][frame], i >= 51);
        if(cellData[1616 + i] > 0 && (i - 1) / 50 == game.currentTeam && ( (cellData[2929 + i] & 1 ) != 0 || targetId == i || inSelection))
        {
            drawGroup(1854 + (data[offsetTable[42] + cellData[2323 + i]] - 30) / 12, xx - 90, yy - 60);
            barWidth = (12 + (data[offsetTable[42] + cellData[2323 + i]] - 30) / 12 * 2) * cellData[1616 + i] /
                data[offsetTable[42] + cellData[2323 + i]];
            barOffset = ((cellData[1616 + i] - 1 ) * 3) / data[offsetTable[42] + cellData[2323 + i]];
            drawShape(1399 - barOffset, labelX, labelY);
        }
        if(cellData[1616 + i] > 0) {
            if(targetId == i && boundsY >= 0)
                drawFrame(boundsY, xx, yy, Math.max(attackPower, 0), -1);
            if(inSelection)
                drawFrame(253 + ((0x403f & 1 << cellData[2323 + i]) == 0 ? 1 : 0), xx, yy, Math.max(attackPower, 0), -1);
        }
    }
    private void drawTarget(int i, int j, int k) {
        int xx = j + cellData[202 + i], yy = k + cellData[303 + i];

        int sprite = board.getTable(cellData[2323 + i], cellData[1414 + i]) + (int) cellData[404 + i];
        int frameCount = game.tileIndex[12][sprite] - game.tileIndex[11][sprite] + 1;

        int frame = game.tileIndex[11][sprite] + (cellData[1313 + i] < frameCount ? cellData[1313 + i] : 0);

        for(int part = 0; part < 3; part++)
            if(data[offsetTable[34] + cellData[2323 + i] * 3 + part] == 10 && (cellData[2828 + i] & 1 << part) != 0)
             {

                drawFrame(59 + (cellData[2929 + i] >> 7 & 1), xx + game.tileData[15][frame], yy + game.tileData[16][frame], cellData[2525 + part * 101 + i], i);
            }
    }
    private void drawPieces(int unit, int index, int x, int y, boolean mirror) {
        byte mask = 7;
        connected = mirror;
        for(int i = 0; i < 3; i++) {
            mask = (byte) (mask | 1 << data[offsetTable[54 + (cellData[2828 + unit] >> i & 1)] + i]);
        }

        for(int k = game.tileIndex[8][index]; k <= game.tileIndex[9][index]; k++)
            if((mask & 1 << game.tileData[13][k]) != 0) {
                int shape = game.tileIndex[10][k];
                byte slot;
                if((slot = data[offsetTable[53] + game.tileData[13][k]]) > 0)
                    if(cellData[2323 + unit] == 17)
                        continue;
                    else
                        shape += (int) cellData[404 + slot * 101 + unit] - (int) cellData[404 + unit];
                if(game.tileData[12][k] == 0) {
                    drawShape(shape, x + game.tileData[10][k], y + game.tileData[11][k]);
                } else
                if(game.tileData[12][k] == 1)
                    drawGroup(shape, x + game.tileData[10][k], y + game.tileData[11][k]);
                else
                if(game.tileData[13][k] <= 2)
                    drawFrame(shape, x + game.tileData[10][k], y + game.tileData[11][k], game.scrollY + unit, -1);
                else
                if(cellData[2525 + slot * 101 + unit] <= game.tileIndex[6][shape] - game.tileIndex[5][shape]) {
                    mask = (byte) (mask & ~(1 << data[offsetTable[54] + game.tileData[13][k] - 3]));
                    drawFrame(shape, x + game.tileData[10][k], y + game.tileData[11][k], cellData[2525 + slot * 101 + unit], -1);
                }
            }

        connected = false;
    }
    private void drawFrame(int index, int x, int y, int tick, int unit) {
        try {
            int frame = game.tileIndex[5][index] + tick % (game.tileIndex[6][index] - game.tileIndex[5][index] + 1);
            if(index == 59) {
                anchorX = x;
                anchorKind = board.directionCode[unit];
            }

            if(game.tileData[9][frame] == 0)
                drawShape(game.tileIndex[7][frame], x + game.tileData[7][frame], y + game.tileData[8][frame]);
            else
                drawGroup(game.tileIndex[7][frame], x + game.tileData[7][frame], y + game.tileData[8][frame]);
            anchorX = -1000;
        } catch (Exception e) {}
    }

    final void drawGroup(int index, int x, int y) {
        if(!game.needMenu && index >= 2229) return;

        for(int i = game.tileIndex[0][index]; i <= game.tileIndex[1][index]; i++) {
            short id = game.tileIndex[2][i];
            if(game.tileData[6][i] == 0)
                drawShape(id, x + game.tileIndex[3][i], y + game.tileIndex[4][i]);
            else {
                drawGroup(id, x + game.tileIndex[3][i], y + game.tileIndex[4][i]);
            }

            if((i == game.tileIndex[0][index]) && (index >= 1854 && index <= 1867))
            {
                labelX = x + game.tileIndex[3][i] + 1;
                labelY = y + game.tileIndex[4][i] + 1;
            }
        }
    }

    /* 几何 + 位图混合绘制 */
    private void drawShape(int index, int off_x, int off_y) {
        if(!game.needMenu && index >= 2098) return;
        int kind = (int)game.tileData[0][index] & 0xff;
        try {

            int x = off_x, y = off_y;

            if(anchorX > -1000) {
                y += ((((x - anchorX) * (data[offsetTable[14] + 32 + anchorKind]))) / 100) ;
                x = ((((((x - anchorX -15) + (game.tileData[3][index] & 0xff) / 2) * data[offsetTable[14] + anchorKind]) / 100)) + anchorX - ((int)game.tileData[3][index] & 0xff) / 2) + 15;
            }

            x += 15 + offsetX;
            y += 10 + offsetY;

            if(game.fastMode && !redrawing) {
                x -= game.shakeX;
                y -= game.shakeY;
            }
            switch(kind) {
                case 46: // '.'
                    layers[activeSlot].setColor(Palette.colors[game.tileData[5][index] & 0xff]);

                    drawLine(layers[activeSlot], x + ((int)game.tileData[1][index] & 0xff), y + ((int)game.tileData[2][index] & 0xff), x + ((int)game.tileData[3][index] & 0xff), y + ((int)game.tileData[4][index] & 0xff));
                     return;

                case 47: // '/'
                    layers[activeSlot].setColor(Palette.colors[game.tileData[5][index] & 0xff]);

                    drawRect(layers[activeSlot], x + ((int)game.tileData[1][index] & 0xff), y + ((int)game.tileData[2][index] & 0xff), game.tileData[3][index] & 0xff, game.tileData[4][index] & 0xff);
                    return;

                case 48: // '0'
                    layers[activeSlot].setColor(Palette.colors[game.tileData[5][index] & 0xff]);
                    fillRect(layers[activeSlot], x + ((int)game.tileData[1][index] & 0xff), y + ((int)game.tileData[2][index] & 0xff), game.tileData[3][index] & 0xff, game.tileData[4][index] & 0xff);
                    return;

                case 49: // '1'
                    layers[activeSlot].setColor(Palette.colors[game.tileData[5][index] & 0xff]);
                    drawRect(layers[activeSlot], x + (((int)game.tileData[1][index] & 0xff) << 2), y + (((int)game.tileData[2][index] & 0xff) << 2), (((int)game.tileData[3][index] & 0xff) << 2), (((int)game.tileData[4][index] & 0xff) << 2));
                    return;

                default:
                    drawImageRegion(layers[activeSlot], game.imageGrid[0][kind + (kind == 8 && connected ? 1 : 0)],

                        game.tileData[1][index] & 0xff, game.tileData[2][index] & 0xff,
                        ((index >= 1397 && index <= 1402) ? barWidth : game.tileData[3][index] & 0xff
                        ), game.tileData[4][index] & 0xff, x, y, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        } catch (Exception e) {}

    }

    // sends the message through a LoginRequest, waits for it and returns its result code
    private int requestAuth(int kind, int envMode)
    {
        int innerTimeOut = 0;
        LoginRequest postRequest;
        (postRequest = new LoginRequest()).recipient = game.textGrid[0][kind];
        if(envMode == 4) {
            pendingText = labels[animFrame * 3 + 2];
        }
        else {
            pendingText = game.textGrid[1][kind] + "41 " + game.appInfo.getInfo()[1] + " " + "aow21" + " " + recordKeys[envMode] + " " + counterValue;
            if(envMode == 3) {
                pendingText += " ";
                for(int i = 0; i < nameLength2; i++) {
                    pendingText += (char)nameChars[i];
                }
            }
        }

        postRequest.url = "";
        for(int i = 0; i < 6; i++)
        {
            postRequest.url += (char)addressBytes[i];
        }
        postRequest.url += postRequest.recipient.toString();

        postRequest.start(game);
        while (postRequest.sending)
        {
            Thread.yield();
            MainCanvas.sleepMillis(1000L);
        }

        int reply = loginResult = postRequest.result;

        game.phaseByte = (byte)(data[offsetTable[0] + 37] ^ reply);

        return reply;
    }

    private void handlePress(int mx, int my)
    {
        lastCol = -1;
        buttonReleased = false;
        focusLocked = false;
        buttonHeld = true;
        if (mx < scoreTable[2][10] && my >= scoreTable[1][10])
        {
            game.lastKey = 10;
            return;
        }
        else
        if (mx >= scoreTable[0][11] && my >= scoreTable[1][11])
        {
            game.lastKey = 11;
            return;
        }
        switch(game.gameState)
        {
            case 0:
                for(byte button = 0; button < 12; button++)
                {
                    if(mx < scoreTable[0][button] || mx >= scoreTable[0][button] + scoreTable[2][button])
                    {
                        continue;
                    }
                    if(my < scoreTable[1][button] || my >= scoreTable[1][button] + scoreTable[3][button])
                    {
                        continue;
                    }
                    game.lastKey = button;
                    break;
                }

                if(currentScreen == 8)
                {
                    switch(game.lastKey)
                    {
                        case 1: // '\001'
                            selected = firstVisible;
                            game.lastKey = 5;
                            return;

                        case 3: // '\003'
                            selected = firstVisible + 1;
                            game.lastKey = 5;
                            return;

                        case 7: // '\007'
                            selected = firstVisible + 2;
                            game.lastKey = 5;
                            break;
                    }
                    return;
                }
                if((data[offsetTable[89] + (currentScreen >> 3)] & 1 << (currentScreen & 7)) == 0 && my >= expNext && my < expNext + Math.min(goldTarget, itemCount) * 12 &&
                    mx >= 70 && mx < 170)
                {
                    selected = firstVisible + (my - expNext) / 12;
                    game.lastKey = 5;
                    return;
                }
                break;

            case 1:
                if(currentAction == -1)
                {
                    if(my >= 15 && my < 305)
                    {
                        byte prevCol = cursorCol, prevRow = cursorRow;
                        byte tmpX = (byte)board.originX, tmpY = (byte)board.originY;
                        if(board.originX + 8 == board.mapWidth)
                            tmpX -= 0;
                        cursorCol = (byte)((mx + 0) / 30 + (int)tmpX);
                        cursorRow = (byte)((my + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + (int)tmpY);
                        if(animSpeed >= 0 && cursorCol >= (int)prevCol && cursorCol < (int)prevCol + (int)game.tileData[18][animSpeed] && cursorRow >= prevRow && cursorRow < (int)prevRow + (int)game.tileData[19][animSpeed])
                        {
                            cursorCol = prevCol;
                            cursorRow = prevRow;
                        }
                        if(animSpeed < 0 && dragItem == 0)
                        {
                            lastCol = cursorCol;
                            lastRow = cursorRow;
                        }
                        if(mx < gridX)
                        {
                            game.lastKey = 4;
                            break;
                        }
                        if(my < gridY)
                        {
                            game.lastKey = 2;
                            break;
                        }
                        if(mx > gridW)
                        {
                            game.lastKey = 6;
                            break;
                        }
                        if(my > bottomLimit)
                        {
                            game.lastKey = 8;
                            break;
                        }
                        buttonHeld = false;
                        buttonReleased = true;
                        focusX = mx;
                        focusY = my;
                        return;
                    }
                    if(my >= 305)
                    {
                        for(int pad = 0; pad < 4; pad++)
                        {
                            if(mx >= (int) scoreTable[0][data[offsetTable[66] + pad]] && mx < (int) scoreTable[0][data[offsetTable[66] + pad]] + (int) scoreTable[2][data[offsetTable[66] + pad]])
                            {
                                game.lastKey = data[offsetTable[66] + pad];
                                break;
                            }
                        }

                    }
                }
                    else
                    {
                        for(byte button = 0; button < 12; button++)
                        {
                            if(mx < scoreTable[0][button] || mx >= scoreTable[0][button] + scoreTable[2][button])
                            {
                                continue;
                            }
                            if(my < scoreTable[1][button] || my >= scoreTable[1][button] + scoreTable[3][button])
                            {
                                continue;
                            }
                            game.lastKey = button;
                            break;
                        }

                    }
                    break;

                case 2:
                    if(my >= 305)
                    {
                        for(byte button = 0; button < 12; button++)
                            if(mx >= scoreTable[0][button] && mx < scoreTable[0][button] + scoreTable[2][button])
                            {
                                game.lastKey = button;
                                break;
                            }

                    }
                    if(mx >= regionX && mx < regionX + armor && my >= regionY && my < regionY + panelHeight)
                    {
                        burstDelay = baseCol + (mx - regionX) / cellDivisor;
                        cursorPosY = baseRow + (my - regionY) / cellDivisor;
                        game.lastKey = 5;
                    }
                    break;
                }
    }

    private void handleDrag(int mx, int my)
    {

        if(game.gameState == 1 && buttonReleased && currentAction == -1)
        {
            focusLocked = true;
            my = Battle.clamp(my, 15, 304);
            byte tmpX = (byte)board.originX, tmpY = (byte)board.originY;
            if(board.originX + 8 == board.mapWidth)
                tmpX -= 0;
            cursorCol = (byte)((mx + 0) / 30 + (int)tmpX);
            cursorRow = (byte)((my + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + (int)tmpY);
            if(mx < gridX)
                game.lastKey = 4;
            else if(my < gridY)
                game.lastKey = 2;
            else if(mx > gridW)
                game.lastKey = 6;
            else if(my > bottomLimit)
                game.lastKey = 8;
            else
            {
                game.lastKey = -1;
                if(lastCol >= 0 && (Math.abs(focusX - mx) >= 10 || Math.abs(focusY - my) >= 10))
                {
                    cursorStartCol = lastCol;
                    cursorStartRow2 = lastRow;
                }
            }
            if(animSpeed >= 0)
            {
                if((int)cursorCol + game.tileData[18][animSpeed] - 1 >= board.originX + 8 - 1)
                    game.lastKey = 6;
                else if((int)cursorRow + game.tileData[19][animSpeed] - 1>= board.originY + board.mapExtent - 1)
                    game.lastKey = 8;
                cursorCol = (byte) Math.min(cursorCol, board.originX + 8 - game.tileData[18][animSpeed]);
                cursorRow = (byte) Math.min(cursorRow, board.originY + board.mapExtent - game.tileData[19][animSpeed]);
            }
        }

    }

    private void handleRelease(int mx, int my)
    {
        if(game.gameState == 1 && currentAction == -1&& !buttonHeld)
        {
            my = Battle.clamp(my, 15, 304);
            byte tmpX = (byte)board.originX, tmpY = (byte)board.originY;
            if(board.originX + 8 == board.mapWidth)
                tmpX -= 0;
            byte column = cursorCol;
            byte row = cursorRow;
            cursorCol = (byte)((mx + 0) / 30 + (int)tmpX);
            cursorRow = (byte)((my + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + (int)tmpY);
            if(animSpeed >= 0)
            {
                if(!focusLocked && cursorCol >= column && cursorCol < column + game.tileData[18][animSpeed] && cursorRow >= row && cursorRow < row + game.tileData[19][animSpeed])
                {
                    cursorCol = column;
                    cursorRow = row;
                }
                else
                {
                    return;
                }
            }
            game.lastKey = 5;
        }
    }

    private void setDropArea(int x, int y, int w, int h, boolean drop)
    {
        byte tmpX = (byte)board.originX, tmpY = (byte)board.originY;
        if(board.originX + 8 == board.mapWidth)
            tmpX -= 0;
        cursorCol = (byte)((x + 0) / 30 + (int)tmpX);
        cursorRow = (byte)((y + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + (int)tmpY);
        x += w;
        if(board.originX + 8 == board.mapWidth)
            tmpX -= 0;
        else
            tmpX = (byte)board.originX;
        cursorStartCol = (byte)((x + 0) / 30 + (int)tmpX);
        cursorStartRow2 = (byte)((y + h + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + (int)tmpY);
        if(drop)
        {
            markRegion(cursorStartCol, cursorStartRow2, cursorCol, cursorRow);
            cursorStartCol = -1;
            game.keyMode = 0;
        }
    }

    private void scrollBy(int dir)
    {
        if(dir < 0 && !painter.atTop)
            painter.scrollOffset--;
        if(dir > 0 && !painter.atBottom)
            painter.scrollOffset++;
    }

    // simple scroll+effect shift
    private void scrollMap(int dx, int dy)
    {
        if(dx < 0 && board.originX > 0)
        {
            board.originX--;
            for(int j = 10; j > 0; j--) {
                for(int row = 0; row < 18; row++)
                    effectGrid[row][j] = effectGrid[row][j - 1];

            }

            for(int l = 0; l < 18; l++)
                effectGrid[l][0] = -1;

            for(int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[2][slot]++;
                    if (effectData[2][slot] >= 11) {
                        effectData[6][slot] = (effectData[1][slot] = -1);
                    }
                }
            }

            if (game.fastMode)
                game.shakeX = -15;
            phase = (byte) (phase == -1 ? 0 : 4);
        }
        if(dx > 0 && board.originX + 8 < board.mapWidth) {
            board.originX++;
            for(int k = 0; k < 10; k++) {
                for(int row = 0; row < 18; row++)
                    effectGrid[row][k] = effectGrid[row][k + 1];

            }
            for(int row = 0; row < 18; row++)
                effectGrid[row][10] = -1;
            for(int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[2][slot]--;
                    if (effectData[2][slot] < 0) {
                        effectData[6][slot] = (effectData[1][slot] = -1);
                    }
                }
            }

            if (game.fastMode)
                game.shakeX = 15;
            phase = (byte) (phase == -1 ? 1 : 4);
        }
        if(dy < 0 && board.originY > 0) {
            board.originY--;
            for(int col = 0; col < 11; col++)
            {
                for(int row = 17; row > 0; row--)
                    effectGrid[row][col] = effectGrid[row - 1][col];

            }
            for(int col = 0; col < 11; col++)
                effectGrid[0][col] = -1;
            for(int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[3][slot]++;
                    if (effectData[3][slot] >= 18) {
                        effectData[6][slot] = (effectData[1][slot] = -1);
                    }
                }
            }
            if (game.fastMode)
                game.shakeY = -10;
            phase = (byte) (phase == -1 ? 2 : 4);
        }
        if(dy > 0 && board.originY + board.mapExtent < board.mapHeight) {
            board.originY++;
            for(int col = 0; col < 11; col++) {
                for(int row = 0; row < 17; row++)
                    effectGrid[row][col] = effectGrid[row + 1][col];

            }
            for(int col = 0; col < 11; col++)
                effectGrid[17][col] = -1;
            for(int slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] != -1) {
                    effectData[3][slot]--;
                    if (effectData[3][slot] < 0) {
                        effectData[6][slot] = (effectData[1][slot] = -1);
                    }
                }
            }
            if (game.fastMode)
                game.shakeY = 10;
            phase = (byte) (phase == -1 ? 3 : 4);
        }
    }
}
