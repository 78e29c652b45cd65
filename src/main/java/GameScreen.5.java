import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
        
    private void drawFogOfWar()
    {
        int open = 0;
        int start = 0;
        
        // blacken each run of cells hidden in both masks, one rectangle per run
        for(int j = board.originY - 1; j < board.originY + board.mapExtent + 1; j++)
        {
            if(j < 0 || j >= board.mapHeight)
                continue;
            
            for(int i = board.originX - 1; i < board.originX + 8 + 1; i++)
            {
                if(i < 0)
                    continue;
                
                if(i >= board.mapWidth)
                {
                    if(open != 0)
                    {
                        int width = (i - start) + 1;
                        layers[activeSlot].setColor(0);
                        fillRect(layers[activeSlot], 15 + offsetX + start * 30 - board.originX * 30, 10 + offsetY + j * 20 - board.originY * 20, width * 30, 20);
                        open = 0;
                    }
                    continue;
                }
                int k = game.saveVersion < 2 && (game.colorCache[0][i >> 5][j] >> (i & 0x1f) & 1) == 0 || game.saveVersion == 2 && (game.scoreRows[i >> 5][j] >> (i & 0x1f) & 1) == 0 ? 2 : game.saveVersion < 2 && (game.colorCache[1][i >> 5][j] >> (i & 0x1f) & 1) == 0 ? 1 : 0;
                if(k == 2 && open == 0)
                {
                    open = 1;
                    start = i;
                }
                if(k < 2 || i + 1 >= board.originX + 8 + 1)
                {
                    if(open != 0)
                    {
                        int width = (i - start) + (k != 2 ? 0 : 1);
                        layers[activeSlot].setColor(0);
                        fillRect(layers[activeSlot], 15 + offsetX + start * 30 - board.originX * 30, 10 + offsetY + j * 20 - board.originY * 20, width * 30, 20);
                        open = 0;
                    }
                }
            }
        }
        
        if(game.saveVersion != 0)
            return;
        
        // hidden cells next to an uncovered one get an edge sprite
        for(int j = board.originY - 1; j < board.originY + board.mapExtent + 1; j++)
        {
            if(j < 0 || j >= board.mapHeight)
                continue;
            
            for(int l = board.originX - 1; l < board.originX + 8 + 1; l++)
            {
                if(l < 0 || l >= board.mapWidth)
                    continue;
                
                if(((game.colorCache[0][l >> 5][j] >> (l & 0x1f)) & 1) != 0)
                    continue;
                
                if((l > 0 && ((game.colorCache[0][(l - 1) >> 5][j] >> ((l - 1) & 0x1f)) & 1) != 0) ||
                   (l < board.mapWidth - 1 && ((game.colorCache[0][(l + 1) >> 5][j] >> ((l + 1) & 0x1f)) & 1) != 0) ||
                   (j > 0 && ((game.colorCache[0][l >> 5][j - 1] >> (l & 0x1f)) & 1) != 0) ||
                   (j < board.mapHeight - 1 && ((game.colorCache[0][l >> 5][j + 1] >> (l & 0x1f)) & 1) != 0))
                    drawGroup(1851,
                              (l - board.originX) * 30 - 90,
                              (j - board.originY) * 20 - 60);
            }
        }
    }
    
    private void drawCell(int i, int j, int tag)
    {
        boolean isUnit = -tileMap[j][i] >= 1 && -tileMap[j][i] <= 100;
        boolean isLabel = tileMap[j][i] >= 1001 && tileMap[j][i] <= 1200;
        boolean isSprite = tileMap[j][i] >= 128;
        int kind = isUnit ? cellData[5656 + -tileMap[j][i]] : isLabel ? 15 + (((tileMap[j][i] - 1001) % 100) / 50) : isSprite && tileMap[j][i] - 128 >= spawnY[14] ? spawnX[tileMap[j][i] - 128] : -1;
        boolean hidden;
        if(tag == 1 && (game.saveVersion < 2 && (game.colorCache[0][i >> 5][j] >> (i & 0x1f) & 1) == 0 || game.saveVersion == 2 && (game.scoreRows[i >> 5][j] >> (i & 0x1f) & 1) == 0))
            hidden = true;
        else
            hidden = false;
        
        if(i < board.originX - 1 || j < board.originY - 1 || j >= board.originY + board.mapExtent + 1)
        {
            if(kind < 0 || i < board.originX - game.tileData[18][kind] || j <= board.originY - game.tileData[19][kind])
                return;
        }
        if(hidden)
        {
            if(kind < 0 || isLabel)
                return;
            
            for(int dx = 0; dx < game.tileData[18][kind] && hidden; dx++)
            {
                for(int dy = j > 0 ? -tag : 0; dy < game.tileData[19][kind] && hidden; dy++)
                    hidden = game.saveVersion < 2 && (game.colorCache[0][i + dx >> 5][j + dy] >> (i + dx & 0x1f) & 1) == 0 || game.saveVersion == 2 && (game.scoreRows[i + dx >> 5][j + dy] >> (i + dx & 0x1f) & 1) == 0;
                
            }
            
            if(hidden)
                return;
        }
        if(isUnit)
        {
            if(game.saveVersion < 2 && (game.colorCache[1][i >> 5][j] >> (i & 0x1f) & 1) != 0 || game.saveVersion == 2 && (game.scoreRows[i >> 5][j] >> (i & 0x1f) & 1) != 0 || game.saveVersion > 2)
            {
                if((cellData[6060 + -tileMap[j][i]] & 2) == 0 && (cellData[6363 + -tileMap[j][i]] != i || cellData[6464 + -tileMap[j][i]] != j || tag != 0))
                {
                    activeSlot = 0;
                    drawLayerCells(kind, (cellData[6363 + -tileMap[j][i]] - board.originX) * 30 - offsetX, (cellData[6464 + -tileMap[j][i]] - board.originY) * 20 - offsetY, 0, -tileMap[j][i]);
                    activeSlot = (byte)tag;
                }
                cellData[6060 + -tileMap[j][i]] |= 2;
            }
            if(cellData[6363 + -tileMap[j][i]] == i && cellData[6464 + -tileMap[j][i]] == j && (cellData[6060 + -tileMap[j][i]] & 2) != 0)
            {
                drawUnit(i, j, tag, kind);
                return;
            }
        } else
        if(isLabel)
            drawLayerCells(labelSprites[tileMap[j][i] / 1101] + ((tileMap[j][i] - 1001) % 100) / 20, (i - board.originX) * 30, (j - board.originY) * 20, tag, 0);
        else
        if(isSprite)
        {
            if(tileMap[j][i] - 128 < spawnY[14])
            {
                if(tag == 1)
                    drawGroup(spawnX[tileMap[j][i] - 128], (i - board.originX) * 30, (j - board.originY) * 20);
            } else
            {
                drawLayerCells(spawnX[tileMap[j][i] - 128], (i - board.originX) * 30, (j - board.originY) * 20, tag, 0);
            }
        }
    }
    
    private void drawUnit(int i, int j, int tag, int kind)
    {
        drawLayerCells(kind, (i - board.originX) * 30, (j - board.originY) * 20, tag, -tileMap[j][i]);
        if(tag == 1 && (cellData[5454 + -tileMap[j][i]] + 1 & 0xff) > 1)
        {
            int n = 0;
            int maxLength = 30 + (((data[offsetTable[59] + kind] & 0xff) - 100) / 35) * 10;
            int segment = game.tileData[3][1399] & 0xff;
            // bars are drawn in pieces of at most one segment width
            if(targetId == tileMap[j][i] && (-tileMap[j][i] - 1) / 50 == game.fileFlag || (cellData[6060 + -tileMap[j][i]] & 1) != 0)
            {
                drawGroup(1863 + ((data[offsetTable[59] + kind] & 0xff) - 100) / 35, (i - board.originX) * 30 + game.tileData[18][kind] * 15 - 90, (j - board.originY) * 20 - 60);
                barOffset = (cellData[6060 + -tileMap[j][i]] & 1) != 0 ? 1401 : 1399 - (3 * ((cellData[5454 + -tileMap[j][i]] & 0xff) - 1)) / (data[offsetTable[59] + kind] & 0xff);
                int fill = (maxLength * (cellData[5454 + -tileMap[j][i]] & 0xff)) / (data[offsetTable[59] + kind] & 0xff);
                barWidth = segment;
                
                for(; n < fill / segment; n++)
                    drawShape(barOffset, labelX + n * barWidth, labelY);
                
                barWidth = fill % segment;
                drawShape(barOffset, labelX + n * segment, labelY);
            }
            
            if(cellData[6868 + -tileMap[j][i]] >= 0 && (-tileMap[j][i] - 1) / 50 == game.fileFlag && (data[offsetTable[94] + kind] > 0 || kind == 4 || kind == 12))
            {
                byte statIndex = kind != 4 && kind != 12 ? board.tableSlice[data[offsetTable[95 + data[offsetTable[94] + kind] * 2] + data[offsetTable[96 + data[offsetTable[94] + kind] * 2] + barValues[data[offsetTable[94] + kind]]] + cellData[6868 + -tileMap[j][i]]]] : (byte)0;
                drawGroup(1863 + ((data[offsetTable[59] + kind] & 0xff) - 100) / 35, (i - board.originX) * 30 + game.tileData[18][kind] * 15 - 90, (j - board.originY) * 20 - 60 + 5);
                int fill = (maxLength * cellData[6565 + -tileMap[j][i]]) / (kind != 4 && kind != 12 ? (data[offsetTable[42] + statIndex] * board.dataZ[data[offsetTable[94] + kind]]) / 10 : (int)cellData[6767 + -tileMap[j][i]]);
                barWidth = segment;
                int m;
                for(m = 0; m < fill / segment; m++)
                    drawShape(1400, labelX + m * barWidth, labelY);
                
                barWidth = fill % segment;
                drawShape(1400, labelX + m * segment, labelY);
            }
            if(cellData[7171 + -tileMap[j][i]] == 0)
                drawFrame(269, (cellData[6363 + -tileMap[j][i]] - board.originX) * 30 + (game.tileData[18][kind] - 1) * 15, (cellData[6464 + -tileMap[j][i]] - board.originY) * 20 + (game.tileData[19][kind] - 1) * 10, game.scrollY + -tileMap[j][i], -1);
            if(targetId == tileMap[j][i] && boundsY >= 0)
                if(attackPower >= 0)
                {
                    drawFrame(boundsY, (cellData[6363 + -tileMap[j][i]] - board.originX) * 30, (cellData[6464 + -tileMap[j][i]] - board.originY) * 20, attackPower, -1);
                    drawFrame(boundsY + 1, ((cellData[6363 + -tileMap[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, (cellData[6464 + -tileMap[j][i]] - board.originY) * 20, attackPower, -1);
                    drawFrame(boundsY + 2, (cellData[6363 + -tileMap[j][i]] - board.originX) * 30, ((cellData[6464 + -tileMap[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20, attackPower, -1);
                    drawFrame(boundsY + 3, ((cellData[6363 + -tileMap[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, ((cellData[6464 + -tileMap[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20, attackPower, -1);
                } else
                {
                    drawGroup(boundsY, (cellData[6363 + -tileMap[j][i]] - board.originX) * 30, (cellData[6464 + -tileMap[j][i]] - board.originY) * 20);
                    drawGroup(boundsY + 1, ((cellData[6363 + -tileMap[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, (cellData[6464 + -tileMap[j][i]] - board.originY) * 20);
                    drawGroup(boundsY + 2, (cellData[6363 + -tileMap[j][i]] - board.originX) * 30, ((cellData[6464 + -tileMap[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20);
                    drawGroup(boundsY + 3, ((cellData[6363 + -tileMap[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, ((cellData[6464 + -tileMap[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20);
                }
        }
    }
    
    private void drawSelection()
    {
        if(activeMove >= 0)
            drawFrame(activeMove, (animFrame2 - board.originX) * 30, (animDir - board.originY) * 20, animStep, -1);
        
        if(game.fastMode)
        {
            if(animSpeed >= 0)
            {
                for(int j = cursorRow; j < cursorRow + game.tileData[19][animSpeed]; j++)
                {
                    for(int i = cursorCol; i < cursorCol + game.tileData[18][animSpeed]; i++)
                    {
                        drawGroup(tileMap[j][i] == 0 && animating && (game.saveVersion >= 2 || (game.colorCache[0][i >> 5][j] >> (i & 0x1f) & 1) != 0 && (game.colorCache[1][i >> 5][j] >> (i & 0x1f) & 1) != 0) && (game.saveVersion != 2 || (game.scoreRows[i >> 5][j] >> (i & 0x1f) & 1) != 0) ? 2016 : 2017, (i - board.originX) * 30 - slideX, (j - board.originY) * 20 - slideY);
                    }
                    
                }
                
                drawGroup(1991, (cursorCol - board.originX) * 30 - slideX, (cursorRow - board.originY) * 20 - slideY);
                drawGroup(1992, ((cursorCol + game.tileData[18][animSpeed]) - 1 - board.originX) * 30 - slideX, (cursorRow - board.originY) * 20 - slideY);
                drawGroup(1993, (cursorCol - board.originX) * 30 - slideX, ((cursorRow + game.tileData[19][animSpeed]) - 1 - board.originY) * 20 - slideY);
                drawGroup(1994, ((cursorCol + game.tileData[18][animSpeed]) - 1 - board.originX) * 30 - slideX, ((cursorRow + game.tileData[19][animSpeed]) - 1 - board.originY) * 20 - slideY);
                painter.setText((cursorCol - board.originX) * 30 - slideX + 2, (cursorRow - 1 - board.originY) * 20 - slideY + 9, 0, (new StringBuffer()).append("").append(costTable[costIndex[6] + animSpeed]).append("^").toString(), 0);
                painter.paint(layers[activeSlot]);
            } else
            {
                drawFrame(bannerY, (cursorCol - board.originX) * 30 - slideX, (cursorRow - board.originY) * 20 - slideY, game.scrollY, -1);
                if(cellCounts[0][50] > 0)
                {
                    painter.setText(((cursorCol + 1) - board.originX) * 30 - slideX - 7, ((cursorRow + 1) - board.originY) * 20 - slideY + 4, 0, (new StringBuffer()).append("").append(cellCounts[0][50]).toString(), 0);
                    painter.paint(layers[activeSlot]);
                }
            }
            slideY = slideX = 0;
        } else
        if(animSpeed >= 0)
        {
            for(int j = cursorRow; j < cursorRow + game.tileData[19][animSpeed]; j++)
            {
                for(int i = cursorCol; i < cursorCol + game.tileData[18][animSpeed]; i++)
                {
                    drawGroup(tileMap[j][i] == 0 && animating && (game.saveVersion >= 2 || (game.colorCache[0][i >> 5][j] >> (i & 0x1f) & 1) != 0 && (game.colorCache[1][i >> 5][j] >> (i & 0x1f) & 1) != 0) && (game.saveVersion != 2 || (game.scoreRows[i >> 5][j] >> (i & 0x1f) & 1) != 0) ? 2016 : 2017, (i - board.originX) * 30, (j - board.originY) * 20);
                }
                
            }
            
            drawGroup(1991, (cursorCol - board.originX) * 30, (cursorRow - board.originY) * 20);
            drawGroup(1992, ((cursorCol + game.tileData[18][animSpeed]) - 1 - board.originX) * 30, (cursorRow - board.originY) * 20);
            drawGroup(1993, (cursorCol - board.originX) * 30, ((cursorRow + game.tileData[19][animSpeed]) - 1 - board.originY) * 20);
            drawGroup(1994, ((cursorCol + game.tileData[18][animSpeed]) - 1 - board.originX) * 30, ((cursorRow + game.tileData[19][animSpeed]) - 1 - board.originY) * 20);
            painter.setText((cursorCol - board.originX) * 30 + 2, (cursorRow - 1 - board.originY) * 20 + 9, 0, (new StringBuffer()).append("").append(costTable[costIndex[6] + animSpeed]).append("^").toString(), 0);
            painter.paint(layers[activeSlot]);
        } else
        {
            drawFrame(bannerY, (cursorCol - board.originX) * 30, (cursorRow - board.originY) * 20, game.scrollY, -1);
            if(cellCounts[0][50] > 0)
            {
                painter.setText(((cursorCol + 1) - board.originX) * 30 - 7, ((cursorRow + 1) - board.originY) * 20 + 4, 0, (new StringBuffer()).append("").append(cellCounts[0][50]).toString(), 0);
                painter.paint(layers[activeSlot]);
            }
        }
        if(cursorStartCol >= 0)
        {
            int left = Math.max(board.originX - 1, Math.min(cursorCol, cursorStartCol));
            int right = Math.min(board.originX + 8, Math.max(cursorCol, cursorStartCol));
            int top = Math.max(board.originY - 1, Math.min(cursorRow, cursorStartRow));
            int bottom = Math.min(board.originY + board.mapExtent, Math.max(cursorRow, cursorStartRow));
            if(game.needLoad)
            {
                for(int col = left; col <= right; col++)
                {
                    for(int row = top; row <= bottom; row++)
                        drawGroup(2015, (col - board.originX) * 30, (row - board.originY) * 20);
                    
                }
                
            }
            for(int col = left; col <= right; col++)
            {
                drawGroup(2011, (col - board.originX) * 30, (Math.min(cursorRow, cursorStartRow) - board.originY) * 20);
                drawGroup(2012, (col - board.originX) * 30, (Math.max(cursorRow, cursorStartRow) - board.originY) * 20);
            }
            
            for(int row = top; row <= bottom; row++)
            {
                drawGroup(2013, (Math.min(cursorCol, cursorStartCol) - board.originX) * 30, (row - board.originY) * 20);
                drawGroup(2014, (Math.max(cursorCol, cursorStartCol) - board.originX) * 30, (row - board.originY) * 20);
            }
            
            drawGroup(1987, (Math.min(cursorCol, cursorStartCol) - board.originX) * 30, (Math.min(cursorRow, cursorStartRow) - board.originY) * 20);
            drawGroup(1988, (Math.max(cursorCol, cursorStartCol) - board.originX) * 30, (Math.min(cursorRow, cursorStartRow) - board.originY) * 20);
            drawGroup(1989, (Math.min(cursorCol, cursorStartCol) - board.originX) * 30, (Math.max(cursorRow, cursorStartRow) - board.originY) * 20);
            drawGroup(1990, (Math.max(cursorCol, cursorStartCol) - board.originX) * 30, (Math.max(cursorRow, cursorStartRow) - board.originY) * 20);
            painter.setText(((cursorCol + 1) - board.originX) * 30 - 7, ((cursorRow + 1) - board.originY) * 20 + 4, 0, (new StringBuffer()).append("").append(cursorLabel).toString(), -1);
            painter.paint(layers[activeSlot]);
        }
    }
    
    private void drawObjects(int i, int j)
    {
        for(short obj = board.scoreTable[j + 1][i + 1]; obj >= 0; obj = board.nextLink[obj])
        {
            int k = (i * 30 + board.offsetX[obj] + 15) - 90;
            int l = (j * 20 + board.offsetY[obj] - (board.groupId[obj] * ((board.timeToLive[obj] + 1) - board.age[obj])) / (board.timeToLive[obj] + 1) + 10) - 60 - 10;
            switch(data[offsetTable[48] + board.typeId[obj]])
            {
                case 0:
                    drawGroup(1277 + data[offsetTable[49] + board.typeId[obj]] * 32 + board.directionCode[obj], k, l);
                    break;
                
                case 1:
                    drawGroup(1341 + data[offsetTable[49] + board.typeId[obj]] * 32 + board.directionCode[obj], k, l);
                    break;
                
                case 2:
                    int flags = 0;
                    if((flags & 1 << board.typeId[obj]) != 0)
                        l -= data[offsetTable[50] + 15 - board.timeToLive[obj] + board.age[obj] * 2] - data[offsetTable[50] + 15 - board.timeToLive[obj]];
                    if(board.boardLayers[1][0][obj] >= 0)
                        drawGroup(1405 + data[offsetTable[49] + board.typeId[obj]] * 16 + board.directionCode[obj], k, l);
                    int px = k;
                    int py = l;
                    if(data[offsetTable[49] + board.typeId[obj]] == 0)
                    {
                    }
                    // sample points along the path in sevenths of each leg
                    int step;
                    int pos = step = 4 / (game.fastMode ? 1 : 2);
                    int count = 0;
                    for(int leg = 0; leg < 4 && (board.boardLayers[0][leg][obj] != 0 || board.boardLayers[1][leg][obj] != 0); leg++)
                    {
                        for(; pos < 7 && count < 7; pos += step, count++)
                        {
                            keyTable[0][count] = (short)(px + (board.boardLayers[0][leg][obj] * pos) / 7);
                            keyTable[1][count] = (short)(py + (board.boardLayers[1][leg][obj] * pos) / 7);
                        }
                        
                        pos -= 7;
                        px += board.boardLayers[0][leg][obj];
                        py += board.boardLayers[1][leg][obj];
                    }
                    
                    for(int n = board.boardLayers[1][0][obj] < 0 ? count - 1 : 0; (board.boardLayers[1][0][obj] >= 0 && n < count) || (board.boardLayers[1][0][obj] < 0 && n >= 0); n += board.boardLayers[1][0][obj] < 0 ? -1 : 1)
                        drawGroup(1440 + data[offsetTable[49] + board.typeId[obj]] * 7 + n, keyTable[0][n], keyTable[1][n]);
                    
                    if(board.boardLayers[1][0][obj] < 0)
                        drawGroup(1405 + data[offsetTable[49] + board.typeId[obj]] * 16 + board.directionCode[obj], k, l);
                    break;
                
                case 3:
                    drawFrame(59, i * 30 + board.offsetX[obj], j * 20 + board.offsetY[obj], board.age[obj] - 1, obj);
                    break;
                
                default:
                    break;
            }
        }
        
    }
    
    static final byte ACTION_ATTACK = 2;
    static final byte FIRST_ID = 0;
    static final byte SECOND_ID = 1;
    MainCanvas game;
    int slideY;
    int slideX;
    short targetId;
    short bannerY;
    short boundsY;
    byte attackPower;
    Painter painter;
    Battle board;
    private byte[] data;
    short activeMove;
    byte activeSlot;
    byte animFrame2;
    byte animDir;
    byte animStep;
    byte animSpeed;
    int elapsed;
    int duration;
    boolean animating;
    private short offsetTable[];
    private short costTable[];
    private short costIndex[];
    private Graphics layers[];
    int barOffset;
    int barWidth;
    int labelX;
    int labelY;
    static final byte SPRITE_BAR_X = 6;
    static final byte SPRITE_BAR_Y = 9;
    static final byte SPRITE_BASE = 2;
    static final byte KIND_NONE = 0;
    static final byte KIND_ONE = 1;
    static final byte KIND_TWO = 2;
    static final byte KIND_THREE = 3;
    int offsetX;
    int offsetY;
    static final byte SPRITE_LIMIT = 9;
    int bestPage;
    private byte cellData[];
    private byte cellCounts[][];
    private short tileMap[][];
    byte barValues[] = new byte[6];
    short spawnX[];
    short spawnY[];
    byte labelSprites[] = new byte[2];
    byte cursorCol;
    byte cursorRow;
    byte cursorStartCol;
    byte cursorStartRow;
    byte cursorLabel;
    private short keyTable[][] = new short[2][7];
    int cursorY;
    private static final byte TEXT_LAYER = 1;
}
