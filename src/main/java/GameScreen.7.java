import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.TextMessage;

// Draws the game screen: the list rows and labels, the panels and buttons, and the map view
// with its tiles.
public final class GameScreen {

    static final boolean DEBUG = false;
    static final byte STATE_MENU = 0;
    static final byte STATE_EDITOR = 2;
    String[] labels;
    boolean active;
    static final byte STAGE_ROW = 6;
    int animFrame;
    int frameCount;
    int tickCount;
    int timer;
    int bestPage;
    int stage;
    int score;
    int level;
    int actionMode;
    short[] flags = new short[100];
    String[] itemNames = new String[100];
    int hintStep;
    byte animTimer;
    byte bonusTotal;
    int counter;
    static final byte STATE_END = 2;
    // Map redraw phase; -1 when the map view needs no rebuild
    byte phase;
    byte pendingMove;
    byte activeSlot;
    short currentAction;
    short dragItem;
    byte[] cooldowns = new byte[16];
    int selected;
    int itemCount;
    int expCurrent;
    int expNext;
    int firstVisible;
    int goldTarget;
    int goldAmount;
    int extraSpan;
    int currentScreen;
    boolean cursorMoved;
    boolean hasFocus2;
    boolean dragging;
    int dragStartX;
    int dragStartY;
    int dragDeltaX;
    int dragDeltaY;
    int cooldown;
    byte cursorStartCol;
    byte moveDirection;
    int offsetX;
    int offsetY;
    // Width and height of the visible map area in pixels
    int armor;
    int panelHeight;
    int regionX;
    int regionY;
    // First visible map column and row
    int baseCol;
    int baseRow;
    // Map column and row the view is centred on
    int burstDelay;
    int cursorPosY;
    // Size of one map cell in pixels
    int cellDivisor;
    boolean exitRequested;
    byte animSpeed;
    byte animStep2;
    byte animDir2;
    Image image;
    String statusText;
    byte[] slotFlags = new byte[100];
    String[][] rowTexts = new String[3][100];
    private TextMessage message;
    MainCanvas game;
    Battle board;
    Painter painter;
    private byte[] data;
    private short[] offsetTable;
    private short[] costTable;
    private short[] costIndex;
    private Graphics[] layers;
    private byte[] cellData;
    private byte[][] cellCounts;
    private short[][] tileMap;

    private void drawItem(int item, int part, int group, int x, int y) {
        switch(item) {
            case 0:
                if(this.data[this.offsetTable[82] + this.currentScreen] >= 0) {
                    switch(part) {
                        case 0:
                            this.painter.drawSprite(x, y, 1, 0 + this.data[this.offsetTable[82] + this.currentScreen]);
                            break;
                        case 1:
                            this.drawGroup(group, x, y);
                    }
                }
                break;
            case 1:
                if(this.cursorMoved) {
                    if(this.data[this.offsetTable[82] + this.currentScreen] >= 0 && part == 1 || this.data[this.offsetTable[82] + this.currentScreen] < 0 && part == 0) {
                        this.dragStartY = y;
                    }
                }
                break;
            case 2:
                if(this.cursorMoved) {
                    this.dragDeltaY = y - this.dragStartY;
                    if(this.currentScreen == 7) {
                        this.itemCount = Math.min(this.bestPage, this.data[this.offsetTable[132] + this.level]) + 1;

                        for(int i = 0; i < 100; ++i) {
                            if((this.flags[i] & '\uffff') < '\u8000') {
                                ++this.itemCount;
                            }
                        }
                    } else if(this.currentScreen == 57) {
                        this.itemCount = 0;

                        for(int i = 0; i < 100; ++i) {
                            if((this.flags[i] & '\uffff') < '\u8000') {
                                ++this.itemCount;
                            }
                        }
                    } else if(this.currentScreen == 59) {
                        this.itemCount = 0;

                        for(int i = 0; i < 5; ++i) {
                            if(this.game.textFlags[i] > 0) {
                                ++this.itemCount;
                            }
                        }
                    } else if(this.currentScreen == 48) {
                        this.itemCount = this.game.textLines.length;
                    } else {
                        this.itemCount = this.data[this.offsetTable[81] + this.currentScreen + 1] - this.data[this.offsetTable[81] + this.currentScreen];
                    }

                    this.expNext = this.itemCount * 12 + 3 - 8;
                    if(this.expNext > this.dragDeltaY) {
                        this.expNext = this.dragStartY + 2;
                        this.goldTarget = this.dragDeltaY / 12;
                    } else {
                        this.expNext = this.dragStartY + 2 + (this.dragDeltaY - this.expNext) / 2;
                        this.goldTarget = this.itemCount;
                    }

                    if(this.selected >= this.itemCount) {
                        this.selected = 0;
                    }

                    this.cursorMoved = false;
                }

                byte rowShift = 4;
                byte skipped = 0;

                for(int row = 0; row < this.goldTarget; ++row) {
                    if(this.currentScreen != 59 || this.game.textFlags[row + skipped] > 0) {
                        if(this.selected == row + this.firstVisible || this.selected == row + this.firstVisible - 1) {
                            rowShift = (byte)(rowShift - 2);
                        }

                        if(this.currentScreen == 48) {
                            this.painter.drawText(120, this.expNext + 12 * row - rowShift - (this.extraSpan != 0 && (this.selected == row + this.firstVisible || this.selected + this.extraSpan == row + this.firstVisible)?this.extraSpan:0), 1, this.game.textLines[row + this.firstVisible], -1);
                        } else if(this.currentScreen != 59) {
                            if(this.currentScreen == 7 && row + this.firstVisible > Math.min(this.bestPage, this.data[this.offsetTable[132] + this.level]) || this.currentScreen == 57) {
                                int index = this.currentScreen == 7?Math.min(this.bestPage, this.data[this.offsetTable[132] + this.level]):-1;
                                int slot;

                                // Find the used name slot that belongs to this row
                                for(slot = 0; slot < 100; ++slot) {
                                    if((this.flags[slot] & '\uffff') < '\u8000') {
                                        ++index;
                                        if(row + this.firstVisible == index) {
                                            break;
                                        }
                                    }
                                }

                                this.painter.drawText(120, this.expNext + 12 * row - rowShift - (this.extraSpan != 0 && (this.selected == row + this.firstVisible || this.selected + this.extraSpan == row + this.firstVisible)?this.extraSpan:0), 1, this.itemNames[slot], -1);
                            } else {
                                this.painter.drawSprite(120, this.expNext + 12 * row - rowShift - (this.extraSpan != 0 && (this.selected == row + this.firstVisible || this.selected + this.extraSpan == row + this.firstVisible)?this.extraSpan:0), 1, (this.currentScreen == 7?88 + row + this.firstVisible:0 + this.data[this.offsetTable[80] + this.data[this.offsetTable[81] + this.currentScreen] + row + this.firstVisible]) + (this.currentScreen == 11?(row == 0?this.hintStep:(int)this.game.difficulty):0));
                            }
                        } else {
                            this.painter.drawText(120, this.expNext + 12 * row - rowShift - (this.extraSpan != 0 && (this.selected == row + this.firstVisible || this.selected + this.extraSpan == row + this.firstVisible)?this.extraSpan:0), 1, "" + this.game.textGrid[2][row + this.firstVisible + skipped] + " - " + this.game.textGrid[3][row + this.firstVisible + skipped], -1);
                        }
                        if(row + this.firstVisible == this.selected) {
                            if(this.extraSpan != 0) {
                                this.goldAmount = (this.painter.widths[this.painter.font] + this.goldAmount) / 2;
                            } else {
                                this.goldAmount = this.painter.widths[this.painter.font];
                            }
                        }
                    } else {
                        ++skipped;
                        --row;
                    }
                }
                break;
            case 3:
                if(this.firstVisible + this.goldTarget < this.itemCount) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.cooldowns[13] >= 0) {
                        this.drawFrame(group, x, y, this.cooldowns[13], -1);
                    }
                }
                break;
            case 4:
                if(this.firstVisible > 0) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.cooldowns[12] >= 0) {
                        this.drawFrame(group, x, y, this.cooldowns[12], -1);
                    }
                }
        }

    }

    final TextMessage takeMessage() {
        this.game.spareByte += this.data[this.offsetTable[0] + 36];
        return this.message;
    }


    private void drawSlot(int item, int part, int group, int x, int y) {
        byte frameOffset = this.data[this.offsetTable[141] + this.data[this.offsetTable[139] + this.animSpeed] + this.animStep2];
        switch(item) {
            case 0:
                if(this.animDir2 == 0 && part == 0) {
                    this.drawGroup(group + frameOffset, x, y);
                } else if(this.animDir2 < 0 && part == 1) {
                    this.drawFrame(group + frameOffset, x, y, -this.animDir2 - 1, -1);
                } else if(this.animDir2 > 1 && part == 2) {
                    this.drawFrame(group + frameOffset, x, y, this.animDir2 - 1, -1);
                }
                break;
            case 1:
                if(this.dragging) {
                    this.dragStartX = x;
                    this.dragStartY = y;
                }
                break;
            case 2:
                if(this.dragging) {
                    this.dragDeltaX = x - this.dragStartX;
                    this.dragDeltaY = y - this.dragStartY;
                    this.painter.drawPanel(this.dragStartX, this.dragStartY, this.dragDeltaX, this.dragDeltaY, 2, this.cooldown, 0);
                    this.dragging = false;
                }

                this.painter.present(this.layers[this.activeSlot]);
                break;
            case 3:
                if(!this.painter.busy) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.cooldowns[13] >= 0) {
                        this.drawFrame(group, x, y, this.cooldowns[13], -1);
                    }
                }
                break;
            case 4:
                if(!this.painter.paused) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.cooldowns[12] >= 0) {
                        this.drawFrame(group, x, y, this.cooldowns[12], -1);
                    }
                }
                break;
            case 5:
                this.painter.drawSprite(x, y, 0, 98 + frameOffset);
                break;
            case 6:
                this.painter.drawSprite(x, y, 0, 102 + frameOffset);
                break;
            case 7:
                this.painter.drawSprite(x, y, 0, 106 + frameOffset);
        }

    }

  private void drawLabel(int item, int part, int group, int x, int y) {
        if((item != 6 || this.currentScreen != 12) && (item == 6 || this.currentScreen == 12)) {
          switch(item) {
            case 0:
              if (part == 0) {
                painter.drawSprite(x, y, 0, 110);
                return;
              } else {
                if (part == 1) {
                  int secs = game.scrollY * 100 / 1000 % 60;
                  int mins = game.scrollY * 100 / 60000 % 60;
                  int hours = game.scrollY * 100 / 3600000;
                  painter.drawText(x, y, 2,
                      (hours < 10 ? "0" : "") + hours + (mins < 10
                          ? ":0" : ":") + mins + (secs < 10 ? ":0" : ":") + secs, -1);
                  return;
                }
                if (part == 2 || part == 3 || part == 4 || part == 5
                    || part == 6) {
                  if (currentScreen == 12) {
                    this.drawGroup(group, x, y);
                  }
                }
                return;
              }
            case 1:
              if (part == 0) {
                painter.drawSprite(x, y, 1, 111);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 0, "" + game.slotValues[game.fileFlag][5], -1);
              }
              return;
            case 2:
              painter.drawText(x, y, 2, "" + game.slotValues[game.fileFlag][6], -1);
              return;
            case 3:
              if (part == 0) {
                painter.drawSprite(x, y, 1, 112);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 0, "" + game.slotValues[game.fileFlag][7], -1);
              }
              return;
            case 4:
              painter.drawText(x, y, 2, "" + game.slotValues[game.fileFlag][8], -1);
              return;
            case 5:
              if (part == 0) {
                painter.drawSprite(x, y, 0, 113);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 2, "" + game.slotValues[game.fileFlag][9], -1);
              }
              return;
            case 6:
              if (part == 0) {
                painter.drawSprite(x, y, 1, 80 + (actionMode == 0 ? stage : 7));
                return;
              } else if (part == 1) {
                if (stage <= 6) {
                  painter.drawSprite(x, y, 1, 88 + stage);
                } else {
                  painter.drawText(x, y, 1, itemNames[stage-6-1], -1);
                }
              }
              return;
            case 7:
              if (part == 0) {
                painter.drawSprite(x, y, 0, 114);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 2,
                    "" + game.slotValues[game.fileFlag][this.actionMode == 0 ? 10 : 9], -1);
              }
              return;
          }
        }
    }

    private void drawImageItem(int item, int part, int group, int x, int y) {
        if(this.currentScreen == 62) {
            if(this.cursorMoved) {
                this.itemCount = this.labels.length / 3;

                try {
                    this.image = Image.createImage("/r" + (this.selected < 10?"0":"") + this.selected);
                } catch (Exception ex) {
                }

                this.cursorMoved = false;
            }

            if(item == 1) {
                switch(part) {
                    case 0:
                       painter.drawText(x, y, 1, labels[selected * 3],
                            -1);
                        break;
                    case 1:
                        drawImageRegion(this.layers[this.activeSlot], this.image, 0, 0, this.image.getWidth() / 1, this.image.getHeight() / 1, x - this.image.getWidth() / 2 + 15, y - this.image.getHeight() / 2 + 10, 0);
                        break;
                    case 2:
                    case 3:
                        this.drawGroup(group, x, y);
                }
            }
        } else if(item == 0) {
            switch(part) {
                case 0:
                    this.drawGroup(group, x, y);
                    break;
                case 1:
                    switch(this.bonusTotal) {
                        case 1:
                        case 2:
                        case 3:
                            this.drawFrame(294 + this.bonusTotal - 1, x, y, this.animTimer, -1);
                            break;
                        case 4:
                            this.drawFrame(297 + this.stage, x, y, this.animTimer, -1);
                    }
            }
        }

    }

    private void drawRow(int item, int part, int group, int x, int y) {
        switch(item) {
            case 0:
              painter.drawText(x, y, 1, statusText, -1);
                break;
            case 1:
            case 2:
            case 3:
                if(this.itemCount >= item) {
                    switch(part) {
                        case 0:
                            if(this.selected == this.firstVisible + item - 1) {
                                this.drawGroup(group, x, y);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if(part == 3 && this.slotFlags[this.firstVisible + item - 1] == 1) {
                                this.painter.drawText(x, y, 2, ">", 0);
                            } else if(part != 3 || this.slotFlags[this.firstVisible + item - 1] == 0) {
                                this.painter.drawText(x, y, part == 1?1:(part == 2?0:2), this.rowTexts[part - 1][this.firstVisible + item - 1], -1);
                            }
                            break;
                        case 4:
                            if(this.slotFlags[this.firstVisible + item - 1] >= 2) {
                                this.drawGroup(group, x, y);
                            }
                    }
                }
                break;
            case 4:
                if(this.firstVisible + this.goldTarget < this.itemCount) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.cooldowns[13] >= 0) {
                        this.drawFrame(group, x, y, this.cooldowns[13], -1);
                    }
                }
                break;
            case 5:
                if(this.firstVisible > 0) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.cooldowns[12] >= 0) {
                        this.drawFrame(group, x, y, this.cooldowns[12], -1);
                    }
                }
        }

    }

    private void drawButton(int item, int part, int group, int x, int y) {
        switch(item) {
            case 0:
                if(this.game.gameState != 0 || (this.data[this.offsetTable[90] + (this.currentScreen >> 3)] & 255 & 1 << (this.currentScreen & 7)) != 0 || !this.hasFocus2 && part <= 0) {
                    if(part == 2) {
                        if(this.cooldowns[14] >= 0) {
                            this.drawFrame(group, x, y, this.cooldowns[14], -1);
                        }
                    } else {
                        this.drawGroup(group + (part == 1 && this.currentAction == -1 && this.game.gameState == 1?1:0), x, y);
                    }
                }
                break;
            case 1:
                if(this.game.gameState != 0 || (this.data[this.offsetTable[91] + (this.currentScreen >> 3)] & 255 & 1 << (this.currentScreen & 7)) != 0 || !this.hasFocus2 && part <= 0) {
                    if(part == 2) {
                        if(this.cooldowns[15] >= 0) {
                            this.drawFrame(group, x, y, this.cooldowns[15], -1);
                        }
                    } else {
                        this.drawGroup(group + (part == 1 && this.pendingMove < 0 && this.cursorStartCol < 0 && this.dragItem == 0 && this.currentAction == -1 && this.game.gameState == 1 && this.cellCounts[0][50] == 0?1:0), x, y);
                    }
                }
        }

    }

    private void drawMenuEntry(int item, int part, int group, int x, int y) {
        if(item != 15) {
            if(item == 0) {
                this.drawGroup(group + this.expCurrent, x, y);
            } else if(item <= this.expCurrent + 2) {
                switch(part) {
                    case 0:
                        if(item - 1 == this.selected) {
                            this.drawGroup(group, x, y);
                        }
                        break;
                    case 1:
                        this.drawShape(group + (item == 3?this.moveDirection:(byte)0), x, y);
                        break;
                    case 2:
                        this.painter.drawText(x, y, 0, "" + this.data[this.offsetTable[66] + item - 1], item - 1 == this.selected?2:1);
                        break;
                    default:
                        return;
                }
            }
        }

    }

    final void drawMapView() {
        if(this.phase != -1) {
            this.activeSlot = 0;
            this.renderMap();
        }

        activeSlot = 1;
        layers[activeSlot].drawImage(game.bufferImages[0], 0, 0, 0);
        setClipRect(layers[activeSlot], 15 + offsetX + regionX, 10 + offsetY + regionY, armor, panelHeight);
        drawGroup(2034, regionX + (burstDelay - baseCol) * cellDivisor - 200, regionY + (cursorPosY - baseRow) * cellDivisor - 200);
        setClipRect(layers[activeSlot], 0, 0, 500, 500);
    }

    private void renderMap() {
        phase = 4;
        if (phase != 4) {
            layers[1].drawImage(game.bufferImages[0],
                data[offsetTable[12] + phase * 2] * 20 * 1, data[offsetTable[12] + phase * 2 + 1] * 20 * 1,
                0);
            layers[0].drawImage(game.bufferImages[1], 0, 0, 0);
        } else {
            render(false);
            phase = 4;
            if (exitRequested) {
                burstDelay = board.originX + 4;
                cursorPosY = board.originY + board.mapExtent / 2;
                exitRequested = false;
            }
            if (board.mapWidth * cellDivisor < 200) {
                armor = board.mapWidth * cellDivisor;
                baseCol = 0;
            } else {
                armor = 200;
                baseCol = Battle.clamp(burstDelay - armor / 2 / cellDivisor, 0, board.mapWidth
                    - armor / cellDivisor);
            }
            if (board.mapHeight * cellDivisor < 280) {
                panelHeight = board.mapHeight * cellDivisor;
                baseRow = 0;
            } else {
                panelHeight = 280;
                baseRow = Battle.clamp(cursorPosY - panelHeight / 2 / cellDivisor, 0, board.mapHeight
                    - panelHeight / cellDivisor);
            }
            regionX = (240 - armor) / 2;
            regionY = (320 - panelHeight) / 2;
            // Frame corners, then the frame edges
            drawGroup(2035, regionX - 90, regionY - 60);
            drawGroup(2036, regionX + armor - 90, regionY - 60);
            drawGroup(2037, regionX + armor - 90, regionY + panelHeight - 60);
            drawGroup(2038, regionX - 90, regionY + panelHeight - 60);
            for (int i = 0; i < armor; i += 20) {
                drawGroup(2039, regionX + i - 90, regionY - 60);
            }
            for (int i = 0; i < panelHeight; i += 20) {
                drawGroup(2040, regionX + armor - 90, regionY + i - 60);
            }
            for (int i = 0; i < armor; i += 20) {
                drawGroup(2041, regionX + i - 90, regionY + panelHeight - 60);
            }
            for (int i = 0; i < panelHeight; i += 20) {
                drawGroup(2042, regionX - 90, regionY + i - 60);
            }
            layers[activeSlot].setColor(1825);
            fillRect(layers[activeSlot], 15 + offsetX + regionX, 10 + offsetY + regionY, armor, panelHeight);
        }
        setClipRect(layers[activeSlot], 15 + offsetX + regionX, 10 + offsetY + regionY, armor, panelHeight);
        int paintStartX = phase == 1 ? regionX + armor - 20 : regionX;
        int paintEndX = phase == 0 ? regionX + 20 : regionX + armor;
        int paintStartY = phase == 3 ? regionY + panelHeight - 20 : regionY;
        int paintEndY = phase == 2 ? regionY + 1 : regionY + panelHeight;
        int drawX = 0;
        int drawLength = 0;
        byte drawPattern = -1;
        int drawType = -1;
        // Cells of the same colour in a row are merged into one filled run
        for (int paintY = paintStartY; paintY < paintEndY; paintY += cellDivisor) {
            for (int paintX = paintStartX; paintX < paintEndX; paintX += cellDivisor) {
                short tile = tileMap[baseRow + (paintY - regionY) / cellDivisor][baseCol
                    + (paintX - regionX) / cellDivisor];
                int fogType = 0;
                if (game.saveVersion < 2) {
                    if (((game.colorCache[0][(baseCol + (paintX - regionX) / cellDivisor) >> 5][baseRow
                        + (paintY - regionY) / cellDivisor] >> ((baseCol + (paintX - regionX) / cellDivisor) & 31)) & 1) == 0) {
                        tile = -101;
                    } else if (((game.colorCache[1][(baseCol + (paintX - regionX) / cellDivisor) >> 5][baseRow
                        + (paintY - regionY) / cellDivisor] >> ((baseCol + (paintX - regionX) / cellDivisor) & 31)) & 1) == 0) {
                        if (-tile >= 1 && -tile <= 100 && ((cellData[6060 + -tile] >> 1) & 1) == 0) {
                            tile = 0;
                        }
                        fogType = 3;
                    }
                }
                if (game.saveVersion == 2) {
                    if (((game.scoreRows[(baseCol + (paintX - regionX) / cellDivisor) >> 5][baseRow
                        + (paintY - regionY) / cellDivisor] >> ((baseCol + (paintX - regionX) / cellDivisor) & 31)) & 1) == 0) {
                        tile = -101;
                    }
                }
                for (int i = 0; i < 15; i++) {
                    if (tile <= costTable[costIndex[3] + i]) {
                        if (paintX >= paintEndX - cellDivisor) {
                            if (drawPattern == data[offsetTable[79] + i] && drawType == fogType) {
                                drawLength++;
                                fillRect(layers[activeSlot], 15 + offsetX + drawX, 10 + offsetY + paintY, drawLength * cellDivisor, cellDivisor);
                            } else {
                                fillRect(layers[activeSlot], 15 + offsetX + drawX, 10 + offsetY + paintY, drawLength * cellDivisor, cellDivisor);
                                layers[activeSlot].setColor(data[offsetTable[73 + fogType] + i] & 0xff, data[offsetTable[74 + fogType] + i] & 0xff,
                                    data[offsetTable[75 + fogType] + i] & 0xff);
                                fillRect(layers[activeSlot], 15 + offsetX + paintX, 10 + offsetY + paintY, cellDivisor, cellDivisor);
                            }
                            drawLength = 0;
                            drawPattern = -1;
                        } else {
                            if (drawPattern == data[offsetTable[79] + i] && drawType == fogType) {
                                drawLength++;
                            } else {
                                if (drawLength > 0) {
                                    fillRect(layers[activeSlot], 15 + offsetX + drawX, 10 + offsetY + paintY, drawLength * cellDivisor, cellDivisor);
                                }
                                drawLength = 1;
                                drawPattern = data[offsetTable[79] + i];
                                drawX = paintX;
                                drawType = fogType;
                                layers[activeSlot].setColor(data[offsetTable[73 + fogType] + i] & 0xff, data[offsetTable[74 + fogType] + i] & 0xff,
                                    data[offsetTable[75 + fogType] + i] & 0xff);
                            }
                        }
                        break;
                    }
                }
            }
        }
        for (int paintY = paintStartY - baseRow * cellDivisor % 20; paintY < paintEndY; paintY += 20) {
            for (int paintX = paintStartX - baseCol * cellDivisor % 20; paintX < paintEndX; paintX += 20) {
                drawGroup(2043, paintX, paintY);
            }
        }
        setClipRect(layers[activeSlot], 0, 0, 500, 500);
        phase = -1;
    }
}
