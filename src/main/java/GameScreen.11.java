import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class GameScreen {
    static final boolean DEBUG = false;

    static final byte STATE_IDLE = 0;

    static final byte ACTION_ATTACK = 2;

    static final byte ACTION_END = 6;

    boolean active;

    int actionMode;

    byte difficulty;

    int cellDivisor;

    int activeIndex;

    int lastStage;

    byte activeSlot;

    String deviceModel;

    byte[][] rawRows;

    int[] rawIndices;

    int rawLength;

    int packetLength;

    int stageType;

    int cursorX2;

    int bonusTotal;

    int extraCount;

    int dataIndexB;

    int stepValue;

    int currentLevel;

    int cursorX;

    int baseScore;

    byte cursorCol;

    byte cursorRow;

    boolean ready;

    short pendingValue;

    boolean acting;

    MainCanvas game;

    Battle board;

    String commentText;

    Painter painter;

    int counterValue;

    String[] labels;

    byte[] slotFlags = new byte[100];

    Connection bytecode;

    static final byte MODE_SPRITE = 7;

    int loadMode;

    static final byte MODE_ICON = 8;

    ChoiceGroup optionGroup;

    private int bitCount;

    private DataInputStream input;

    private Graphics[] layers;

    private byte[] cellData;

    private short[][] tileMap;

    private byte[][] cellCounts;

    private byte[] data;

    private short[] offsetTable;

    byte[] packetBuffer;

    StringItem infoItem;

    private void loadSaveData() {
        if (bytecode.code == null) return;
        try {
            int size = ((bytecode.code[7 + loadMode * 2] & 0xff) << 8) + (bytecode.code[7 + loadMode * 2 + 1] & 0xff);
            // the selected record starts after the header and all preceding records
            int offset = 1 + 7 + 9;
            for (int s = 0; s < loadMode; s++) offset += ((bytecode.code[7 + s * 2] & 0xff) << 8) + (bytecode.code[7 + s * 2 + 1] & 0xff);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytecode.code, offset, size);
            input = new DataInputStream(bais);

            game.currentPhase = input.readByte();
            game.scrollY = input.readInt();
            game.fileFlag = input.readByte();
            board.head = input.readInt();
            board.count = input.readInt();
            board.counterA = input.readByte();
            board.lastStepA = input.readByte();
            cursorX = input.readByte();
            baseScore = input.readByte();
            board.lastStepB = input.readByte();
            board.scriptDelay = input.readByte();
            board.counterB = input.readInt();
            board.counterC = input.readInt();
            board.lastFlag = input.readByte();
            board.originX = input.readByte();
            board.originY = input.readByte();
            board.maskLow = input.readLong();
            board.scriptFlagY = input.readByte();
            board.stateB = input.readByte();
            board.scriptFlagB = input.readByte();
            board.scriptFlagC = input.readByte();
            cursorCol = input.readByte();
            cursorRow = input.readByte();
            cellDivisor = input.readByte();
            difficulty = input.readByte();
            if (game.saveVersion < 2) {
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 128; j++) game.colorCache[0][i][j] = input.readInt();
            } else if (game.saveVersion < 3) {
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 128; j++) game.scoreRows[i][j] = input.readInt();
            }
            int allySlots = input.readInt();
            for (int s = 0; s < allySlots; s++) {
                byte x = input.readByte();
                byte y = input.readByte();
                tileMap[y][x] = (short) (input.readByte() + 121);
            }
            int heroSlots = input.readInt();
            for (int s = 0; s < heroSlots; s++) {
                byte x = input.readByte();
                byte y = input.readByte();
                tileMap[y][x] = (short) ((input.readByte() & 0xff) + 1001);
            }
            bitCount = 0;
            unpackBits(null, null, game.slotValues[0], null, 18, 0, 10, 1 << 16);
            unpackBits(null, null, game.slotValues[1], null, 18, 0, 10, 1 << 16);
            for (int s = 1; s <= 4; s++) unpackBits(null, cellCounts[s], null, null, MODE_SPRITE, 0, 100 / 2 + 1, 0);

            // each block of cell data is 101 bytes long
            int level = 0;
            for (int s = 0; s < 8 * 9; s++) {
                if ((data[offsetTable[8] + s] <= 0) && (s * 101 != 5 * 202) && (s * 101 != 11 * 101)) {
                    for (int k = 1; k < 101; k++) cellData[level + k] = 0;
                } else if ((s * 101 != 5 * 202) && (s * 101 != 11 * 101))
                    unpackBits(null, cellData, null, null, data[offsetTable[8] + s], level + 1, 100, data[offsetTable[9] + s] & 0xff);
                else unpackBits(null, cellData, null, null, MODE_SPRITE, level + 1, 100, 1);
                level += 101;
            }
            unpackBits(null, board.shotTarget, null, null, 5, 0, 6 * 10, 1);
            unpackBits(null, board.shotPower, null, null, 6, 0, 6 * 10, 1);
            unpackBits(null, board.hintTable, null, null, MODE_SPRITE, 0, 6 * 10, 1);
            unpackBits(null, board.posX, null, null, MODE_SPRITE, 0, 50 * 8, 0);
            unpackBits(null, board.posY, null, null, MODE_SPRITE, 0, 50 * 8, 0);
            unpackBits(null, board.offsetX, null, null, 5, 0, 50 * 8, 16);
            unpackBits(null, board.offsetY, null, null, 5, 0, 50 * 8, 16);
            unpackBits(null, board.tier, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.state, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.phase, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.velocityX, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.velocityY, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.directionCode, null, null, 5, 0, 50 * 8, 0);
            unpackBits(null, board.age, null, null, 5, 0, 50 * 8, 1);
            unpackBits(null, board.timeToLive, null, null, 5, 0, 50 * 8, 1);
            unpackBits(null, board.groupId, null, null, 5, 0, 50 * 8, 1);
            unpackBits(null, board.typeId, null, null, 5, 0, 50 * 8, 1);
            unpackBits(board.activeFlags, null, null, null, 1, 0, 1 * 3, 0);
            unpackBits(null, board.spawnCounter, null, null, 5, 0, 1 * 3, 0);
            unpackBits(null, board.handCounts, null, null, 5, 0, 1 * 3, 0);
            unpackBits(board.lockFlags, null, null, null, 1, 0, 1 * 3, 0);
            unpackBits(board.markFlags, null, null, null, 1, 0, 1 * 3, 0);
            unpackBits(null, board.groupCounts[0], null, null, 5, 0, 1 * 3, 1);
            unpackBits(null, board.groupCounts[1], null, null, 5, 0, 1 * 3, 1);
            unpackBits(null, board.intervals, null, null, 5, 0, 1 * 3, 1);
            unpackBits(null, null, null, board.nextUpdateTime, 24, 0, 1 * 3, 1);
            unpackBits(null, null, null, board.deadlineTime, 24, 0, 1 * 3, 1);
            unpackBits(null, null, null, board.nextShotTime, 24, 0, 1 * 3, 1);
            for (int k = 1; k <= 100; k++)
                if (cellData[1111 + k] > 0) {
                    unpackBits(null, board.mapData[0][k], null, null, MODE_SPRITE, 0, cellData[1111 + k], 0);
                    unpackBits(null, board.mapData[1][k], null, null, MODE_SPRITE, 0, cellData[1111 + k], 0);
                }
            input.close();

            cellCounts[0][50] = 0;
            for (int s = 0; s < 48; s++)
                if ((board.maskLow & 1L << s) != 0L) {
                    boolean f = true;
                    for (int k = s / 24 * 50 + 1; k <= (s / 24 + 1) * 50; k++)
                        if (((cellData[5454 + k] + 1 & 0xff) > 1) && ((cellData[5656 + k] == 4) || (cellData[5656 + k] == 12)) && (cellData[6868 + k] == s)) {
                            f = false;
                            break;
                        }
                    if (f) board.applyRule(s);
                }
            for (int j = 0; j < 2; j++) board.updateGroupStats(j);
            for (int k = 1; k < 101; k++) cellData[5151 + k] = -1;
            for (int k = 1; k <= 100; k++) if (cellData[5454 + k] != 0) for (int m = 0; m < game.tileData[18][cellData[5656 + k]]; m++) for (int l = 0; l < game.tileData[19][cellData[5656 + k]]; l++) tileMap[cellData[6464 + k] + l][cellData[6363 + k] + m] = (short) (-(k));
            for (byte type = 1; type <= 100; type++)
                if (cellData[1616 + type] != 0) {
                    if (tileMap[cellData[101 + type]][cellData[0 + type]] == 0) tileMap[cellData[101 + type]][cellData[0 + type]] = type;
                    if ((cellData[2828 + type] & 0x10) != 0) if (tileMap[cellData[101 + type] + data[offsetTable[1] + 8 + cellData[404 + type]]][cellData[0 + type] + data[offsetTable[1] + cellData[404 + type]]] == 0)
                        tileMap[cellData[101 + type] + data[offsetTable[1] + 8 + cellData[404 + type]]][cellData[0 + type] + data[offsetTable[1] + cellData[404 + type]]] = 127;
                }
            board.buildBuckets();
            if (game.saveVersion < 2) board.refreshLayers();
            actionMode = 0;
            activeIndex = lastStage;
            for (int j = 0; j < 3; j++) if (board.spawnCounter[j] > 0) {
                board.pendingCells[j][50] = (byte) (data[offsetTable[108] + board.spawnCounter[j] + 1] - data[offsetTable[108] + board.spawnCounter[j]]);
                for (byte k = 0; k < board.pendingCells[j][50]; k++) board.pendingCells[j][k] = board.levelTable[data[offsetTable[107] + data[offsetTable[108] + board.spawnCounter[j]] + k]];
            }
        } catch (Exception ignored) {
        }
    }

    private void sendSaveData() {
        packetLength = 0;
        packetBuffer[0] = 'd';
        packetBuffer[1] = '=';
        packetBuffer[2] = 3;
        packetBuffer[3] = 0;
        packetBuffer[4] = 0x01;
        packetBuffer[5] = (byte) (counterValue >> 24);
        packetBuffer[6] = (byte) (counterValue >> 16);
        packetBuffer[7] = (byte) (counterValue >> 8);
        packetBuffer[8] = (byte) counterValue;
        packetBuffer[9] = (byte) 8;
        packetBuffer[10] = (byte) (game.levelNumber >> 24);
        packetBuffer[11] = (byte) (game.levelNumber >> 16);
        packetBuffer[12] = (byte) (game.levelNumber >> 8);
        packetBuffer[13] = (byte) game.levelNumber;
        packetBuffer[14] = (byte) deviceModel.length();
        packetLength = 15;
        // characters above ASCII are shifted down into a single-byte code page
        for (int i = 0; i < deviceModel.length(); i++) {
            short ch = (short) deviceModel.charAt(i);
            if (ch > 127) ch = (short) (ch - 848);
            packetBuffer[packetLength + i] = (byte) ch;
        }
        packetLength = packetLength + deviceModel.length();

        packetBuffer[packetLength] = (byte) (commentText.length() >> 8);
        packetBuffer[packetLength + 1] = (byte) commentText.length();
        packetLength = packetLength + 2;
        for (int i = 0; i < commentText.length(); i++) {
            short ch = (short) commentText.charAt(i);
            if (ch > 127) ch = (short) (ch - 848);
            packetBuffer[packetLength + i] = (byte) ch;
        }
        packetLength = packetLength + commentText.length();

        if (optionGroup.isSelected(0)) {
            int totalSize = 17;
            for (int k = 0; k < 5; k++) totalSize = totalSize + rawIndices[k];
            packetBuffer[packetLength] = (byte) ((totalSize >> 24) & 0xff);
            packetBuffer[packetLength + 1] = (byte) ((totalSize >> 16) & 0xff);
            packetBuffer[packetLength + 2] = (byte) ((totalSize >> 8) & 0xff);
            packetBuffer[packetLength + 3] = (byte) (totalSize & 0xff);
            packetLength = packetLength + 4;

            packetBuffer[packetLength] = (byte) stageType;
            packetBuffer[packetLength + 1] = (byte) cursorX2;
            packetBuffer[packetLength + 2] = (byte) bonusTotal;
            packetBuffer[packetLength + 3] = (byte) currentLevel;
            packetBuffer[packetLength + 4] = game.difficulty;
            packetBuffer[packetLength + 5] = (byte) lastStage;
            packetBuffer[packetLength + 6] = (byte) dataIndexB;
            packetLength = packetLength + 7;

            // rows are written newest first from the ring of five
            for (int k = 0; k < 5; k++) {
                packetBuffer[packetLength] = (byte) ((rawIndices[(-(k) + rawLength + 5) % 5] >> 8) & 0xff);
                packetBuffer[packetLength + 1] = (byte) (rawIndices[(-(k) + rawLength + 5) % 5] & 0xff);
                packetLength = packetLength + 2;
            }

            for (int k = 0; k < 5; k++)
                for (int i = 0; i < rawIndices[(-(k) + rawLength + 5) % 5]; i++) {
                    packetBuffer[packetLength] = rawRows[(-(k) + rawLength + 5) % 5][i];
                    packetLength++;
                }
        }

        packetBuffer[packetLength] = (byte) ((packetLength - 2) >> 24);
        packetBuffer[packetLength + 1] = (byte) ((packetLength - 2) >> 16);
        packetBuffer[packetLength + 2] = (byte) ((packetLength - 2) >> 8);
        packetBuffer[packetLength + 3] = (byte) (packetLength - 2);
        packetLength = packetLength + 4;

        // checksum: XOR of all bytes after the two-byte prefix
        packetBuffer[packetLength] = 0;
        for (int i = 2; i < packetLength; i++) packetBuffer[packetLength] = (byte) (packetBuffer[packetLength] ^ packetBuffer[i]);
        packetLength++;

        packetLength = base64Encode(packetBuffer, 2, packetLength - 2);
        infoItem.setText("Подождите, идет отправка " + (packetLength >= 1024 ? (packetLength / 1024) + "Кб" : packetLength + " байт"));
        bytecode.execute((byte) 0);
    }

    // Base64-style encoding with a custom alphabet, done in place; returns the new end offset
    private int base64Encode(byte[] packet, int offset, int length) {
        byte[] alphabet = {72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};
        if (length <= 0) return 0;
        int outLength = 0;
        byte[] out = new byte[120000];

        for (int q = 0; q <= (length - 1) / 3; q++) {
            int outSize = Battle.clamp(length - q * 3, 1, 3);
            int i = 0;
            for (int k = 0; k < outSize; k++) i = i + ((packet[q * 3 + k + offset] & 0xff) << (16 - 8 * k));
            for (int k = 0; k <= outSize; k++) {
                out[outLength] = alphabet[(i >> (18 - 6 * k)) & 0x3f];
                outLength++;
            }
        }
        Object decoded = null;
        for (int i = 0; i < outLength; i++) packet[offset + i] = out[i];
        return outLength + offset;
    }

    static boolean drawImageRegion(Graphics g, Image img, int tx, int ty, int sprw, int sprh, int x, int y, int flip) {
        try {
            g.drawRegion(img, tx, ty, sprw, sprh, 0, x, y, flip);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height + 0);
    }

    private static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void noOp() {
    }


    final void drawLayerCells(int type, int baseX, int baseY, int phaseMode, int slot) {
        byte lastKind = 0;
        int kindRun = -1;
        int level = 0;
        if (slot > 0)
            if (cellData[5454 + slot] == -1) level = 7;
            else
                level = Battle.clamp((cellData[6060 + slot] & 1) != 0 ? 4 : 7 - ((cellData[5454 + slot] & 0xff) * 4 / (data[offsetTable[59] + type] & 0xff)), 4, 7);
        for (int k = game.tileIndex[14][type]; k <= game.tileIndex[15][type]; k++) {
            short tile = game.tileIndex[16][k];
            if (game.tileData[24][k] == 2) {
                if (type < 15) {
                    switch (game.tileData[25][k]) {
                        case 10:
                            if ((phaseMode == 1)
                                    && ((cellData[6060 + slot] & 1) != 0
                                    || cellData[7171 + slot] == 0
                                    || ((data[offsetTable[94] + type] % 3 > 0)
                                    || (type == 4)
                                    || (type == 12))
                                    && (cellData[6868 + slot] < 0)))
                                if (game.tileData[23][k] == 1)
                                    drawGroup(tile, baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k]);
                            break;
                        case 1:
                            if ((phaseMode == 1)
                                    && (game.tileData[23][k] == 2)
                                    && (cellData[6969 + slot] >= 0)
                                    && (cellData[6969 + slot] < data[offsetTable[46] + data[offsetTable[60] + type]]))
                                drawFrame(tile + cellData[7070 + slot], baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k], cellData[6969 + slot], -1);
                            break;
                        case 2:
                            if (phaseMode == 1)
                                if (game.tileData[23][k] == 1)
                                    drawGroup(tile + cellData[7070 + slot], baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k]);
                            break;
                    }
                } else {
                    // kindRun counts consecutive entries of the same kind
                    if (game.tileData[25][k] != lastKind) {
                        lastKind = game.tileData[25][k];
                        kindRun = 0;
                    } else kindRun++;
                    switch (type) {
                        case 145:
                            drawMenuEntry(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 141:
                            drawLabel(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 134:
                            paintStatusItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 135:
                            paintStatsRow(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 142:
                            drawImageItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 140:
                            drawSlot(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 139:
                            if (acting)
                                handleTileInput(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            else
                                drawItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 135 + 1:
                            drawRow(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 136 + 1:
                            paintEquipRow(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 138:
                            paintTimerIcon(lastKind, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 143:
                            drawButton(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 144:
                            handleInputItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 133:
                            paintPanelItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                    }
                }
            } else if (((game.tileData[24][k] == phaseMode) || type >= 133)
                    && ((game.tileData[25][k] <= 0)
                    || (((phaseMode != 0) || (game.tileData[25][k] == level))
                    && ((phaseMode != 1) || (game.tileData[25][k] <= level)))))
                if (game.tileData[23][k] == 0)
                    drawShape(tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                else if (game.tileData[23][k] == 1)
                    drawGroup(tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                else if (game.tileData[23][k] == 2)
                    if (cellData[7171 + slot] != 0)
                        if ((cellData[6060 + slot] & 1) == 0)
                            if ((data[offsetTable[94] + type] % 3 <= 0) && (type != 4) && (type != 12) || (cellData[6868 + slot] >= 0))
                                drawFrame(tile, baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k], game.scrollY + type + slot, -1);
        }
        if (painter.itemCount > 0) painter.draw(layers[activeSlot]);
    }

}
