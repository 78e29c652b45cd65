import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen {
   static final boolean DEBUG = false;
   static final byte STATE_IDLE = 0;
   static final byte ACTION_ATTACK = 2;
   String[] labels;
   int menuIndex;
   int menuTop;
   int level;
   short selectedUnit;
   byte layer;
   int barWidth;
   byte[] cooldowns = new byte[16];
   byte[] categoryPages = new byte[6];
   int category;
   int itemIndex;
   int itemCount;
   byte[] itemAmounts = new byte[5];
   int currentScreen;
   boolean dragging;
   int dragStartX;
   int dragStartY;
   int dragDeltaX;
   int dragDeltaY;
   int cooldown;
   int selectedStat;
   byte[] itemIcons = new byte[7];
   byte[] equipIcons = new byte[16];
   int viewX;
   int viewY;
   byte[] inputChars = new byte[12];
   byte inputLength;
   byte pressedKey;
   long keyPressTime;
   int cursorX;
   int cellWidth;
   int cellHeight;
   private TextMessage message;
   MainCanvas game;
   Battle board;
   Painter painter;
   private byte[] data;
   private short[] dataOffsets;
   private short[] costTable;
   private short[] costOffsets;
   private Graphics[] layers;
   private byte[] unitData;
   private byte[][] statTable;
   private byte[][] itemStats;
   private short[][] tileMap;

   private void paintPanelItem(int id, int type, int style, int x, int y) {
      switch (id) {
         case 0:
            switch (type) {
               case 0:
                  if (this.cooldowns[4] >= 0) {
                     this.drawFrame(style, x, y, this.cooldowns[4], -1);
                  }
                  break;
               case 1:
                  if (this.cooldowns[6] >= 0) {
                     this.drawFrame(style, x, y, this.cooldowns[6], -1);
                  }
                  break;
               default:
                  this.painter.drawText(x, y, 0, this.game.slotValues[this.game.playerIndex][0] + "", -1);
            }
            break;
         case 1:
            switch (type) {
               case 0:
                  if (this.game.slotValues[this.game.playerIndex][2] > this.game.slotValues[this.game.playerIndex][3]) {
                     this.drawGroup(style, x, y);
                  }
                  break;
               case 1:
                  if (this.cooldowns[8] >= 0) {
                     this.drawFrame(style, x, y, this.cooldowns[8], -1);
                  }
                  break;
               default:
                  this.painter.drawText(x, y, 0, this.game.slotValues[this.game.playerIndex][2] + "/" + this.game.slotValues[this.game.playerIndex][3], -1);
            }
            break;
         case 2:
            switch (type) {
               case 0:
                  if (this.cooldowns[5] >= 0) {
                     this.drawFrame(style, x, y, this.cooldowns[5], -1);
                  }
                  break;
               case 1:
                  if (this.cooldowns[7] >= 0) {
                     this.drawFrame(style, x, y, this.cooldowns[7], -1);
                  }
                  break;
               default:
                  this.painter.drawText(x, y, 0, this.game.slotValues[this.game.playerIndex][4] + "", this.cooldowns[5] >= 0 && this.cooldowns[5] <= 1 ? 0 : -1);
            }
            break;
         case 3:
            switch (type) {
               case 0:
                  this.cellWidth = x;
                  this.cellHeight = y;
                  return;
               case 2:
                  if (this.cooldowns[9] >= 0) {
                     this.drawFrame(style, x, y, this.cooldowns[9], -1);
                  }
                  return;
               default:
                  int minC = this.board.originX + 4 - this.cellWidth;
                  int minR = this.board.originY + this.board.mapExtent / 2 - this.cellHeight;
                  if (this.game.fastMode) {
                     this.setClipRect(this.layers[this.layer], 15 + this.viewX - this.game.shakeX, 10 + this.viewY - this.game.shakeY, x, y);
                  } else {
                     this.setClipRect(this.layers[this.layer], 15 + this.viewX, 10 + this.viewY, x, y);
                  }

                  for (int rowIdx = 0; rowIdx < this.cellHeight * 2; rowIdx++) {
                     if (minR + rowIdx >= 0 && minR + rowIdx < this.board.mapHeight) {
                        for (int colIdx = 0; colIdx < this.cellWidth * 2; colIdx++) {
                           // a cell is only drawn where the visibility bit masks allow it
                           if (minC + colIdx >= 0 && minC + colIdx < this.board.mapWidth
                              && (this.game.saveVersion >= 2 || (this.game.colorCache[0][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)
                              && (this.game.saveVersion != 2 || (this.game.scoreRows[minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)) {
                              short tileIdx;
                              if ((tileIdx = this.tileMap[minR + rowIdx][minC + colIdx]) >= 1 && tileIdx <= 100) {
                                 if (this.game.saveVersion >= 2
                                    || (this.game.colorCache[1][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0) {
                                    this.drawGroup(2019 + this.data[this.dataOffsets[57] + this.unitData[2323 + tileIdx]] + (tileIdx - 1) / 50 * 4, colIdx - 90, rowIdx - 60);
                                    if (this.unitData[5151 + tileIdx] >= 0 && this.unitData[5151 + tileIdx] <= this.game.tileIndex[6][284] - this.game.tileIndex[5][284]) {
                                       this.drawFrame(284, colIdx, rowIdx, this.unitData[5151 + tileIdx], -1);
                                    }
                                 }
                              } else if (-tileIdx >= 1 && -tileIdx <= 100 && (this.unitData[6060 + -tileIdx] >> 1 & 1) != 0 && this.unitData[5252 + -tileIdx] == minC + colIdx && this.unitData[5353 + -tileIdx] == minR + rowIdx) {
                                 this.drawGroup(2019 + (-tileIdx - 1) / 50 * 4, colIdx - 90, rowIdx - 60);
                              }
                           }
                        }
                     }
                  }

                  this.setClipRect(this.layers[this.layer], 0, 0, 500, 500);
                  return;
            }
         case 4:
            this.drawGroup(style, x, y);
            break;
         case 5:
            this.drawGroup(style + (this.game.needSave ? 0 : 1), x, y);
      }
   }

   private void paintMapArea(int page) {
      this.layer = 2;
      this.drawGroup(page, -15 + (this.game.fastMode ? this.game.shakeX : 0), -10 + (this.game.fastMode ? this.game.shakeY : 0));
      int minC = this.board.originX + 4 - this.cellWidth;
      int minR = this.board.originY + this.board.mapExtent / 2 - this.cellHeight;

      for (int rowIdx = 0; rowIdx < this.cellWidth * 2; rowIdx++) {
         if (minR + rowIdx >= 0 && minR + rowIdx < this.board.mapHeight) {
            for (int colIdx = 0; colIdx < this.cellHeight * 2; colIdx++) {
               if (minC + colIdx >= 0 && minC + colIdx < this.board.mapWidth
                  && (this.game.saveVersion >= 2 || (this.game.colorCache[0][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)
                  && (this.game.saveVersion != 2 || (this.game.scoreRows[minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)) {
                  short tileIdx;
                  if ((tileIdx = this.tileMap[minR + rowIdx][minC + colIdx]) >= 1 && tileIdx <= 100) {
                     if (this.game.saveVersion >= 2
                        || (this.game.colorCache[1][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0) {
                        this.drawGroup(
                           2019 + this.data[this.dataOffsets[57] + this.unitData[2323 + tileIdx]] + (tileIdx - 1) / 50 * 4,
                           colIdx - 90 - 15 + (this.game.fastMode ? this.game.shakeX : 0),
                           rowIdx - 60 - 10 + (this.game.fastMode ? this.game.shakeY : 0)
                        );
                     }
                  } else if (-tileIdx >= 1
                     && -tileIdx <= 100
                     && (this.unitData[6060 + -tileIdx] >> 1 & 1) != 0
                     && this.unitData[5252 + -tileIdx] == minC + colIdx
                     && this.unitData[5353 + -tileIdx] == minR + rowIdx) {
                     this.drawGroup(
                        2019 + (-tileIdx - 1) / 50 * 4,
                        colIdx - 90 - 15 + (this.game.fastMode ? this.game.shakeX : 0),
                        rowIdx - 60 - 10 + (this.game.fastMode ? this.game.shakeY : 0)
                     );
                  }
               }
            }
         }
      }

      this.layer = 1;
   }

   private void paintStatusItem(int id, int type, int style, int x, int y) {
      switch (id) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         default:
            if (this.game.gameState == 2) {
               if (id > 2 && id < 5 && type > 1) {
                  this.painter.drawText(x, y, type == 2 ? 1 : 0, type == 2 ? (id == 3 ? "-" : "+") : "" + this.data[this.dataOffsets[66] + id - 3], type == 2 ? -1 : 1);
               }
               break;
            } else {
               if (type == 1 && this.cooldowns[0 + id - 2] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[0 + id - 2], -1);
               }

               if (id - 1 == this.selectedStat) {
                  if (type == 0) {
                     this.drawGroup(style, x, y);
                  } else if (type > 1) {
                     this.painter.drawText(x, y, type == 2 ? 1 : 0, "" + (type == 2 ? this.statTable[id - 1][50] : this.data[this.dataOffsets[66] + id - 2]), type == 2 ? -1 : 2);
                  }
               } else if (type > 1) {
                  this.painter.drawText(x, y, type == 2 ? 1 : 0, "" + (type == 2 ? this.statTable[id - 1][50] : this.data[this.dataOffsets[66] + id - 2]), type == 2 ? -1 : 1);
               }
               break;
            }
         case 6:
            this.drawGroup(style + (this.game.needSave ? 0 : 1), x, y);
            break;
         case 15:
            return;
      }
   }

   private void paintStatsRow(int id, int type, int style, int x, int y) {
      byte index = this.data[this.dataOffsets[95 + this.category * 2] + this.data[this.dataOffsets[96 + this.category * 2] + this.categoryPages[this.category]] + this.itemIndex];
      byte mapIdx = this.board.tableSlice[index];
      switch (id) {
         case 0:
            if (this.itemIndex > 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[10] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[10], -1);
               }
            }
            break;
         case 1:
            if (this.itemIndex < this.itemCount - 1) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[11] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[11], -1);
               }
            }
            break;
         case 2:
            if (this.itemAmounts[this.itemIndex] < 50) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[12] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[12], -1);
               }
            }
            break;
         case 3:
            if (this.itemAmounts[this.itemIndex] > 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[13] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[13], -1);
               }
            }
            break;
         case 4:
            this.painter.drawStringById(x, y, 1, 50 + index);
            break;
         case 5:
            this.drawGroup(style + this.itemIcons[this.data[this.dataOffsets[95 + this.category * 2] + this.data[this.dataOffsets[96 + this.category * 2] + this.categoryPages[this.category]] + this.itemIndex]], x, y);
            break;
         case 6:
            this.painter.drawText(x, y, 1, "" + this.itemAmounts[this.itemIndex], -1);
            break;
         case 7:
            this.painter.drawText(x, y, 1, "" + this.itemStats[4][mapIdx], -1);
            break;
         case 8:
            this.painter.drawText(x, y, 1, "" + this.itemStats[2][mapIdx], -1);
            break;
         case 9:
            this.painter.drawText(x, y, 1, "" + (10 - this.itemStats[0][mapIdx]), -1);
            break;
         case 10:
            this.painter.drawText(x, y, 1, "" + this.costTable[this.costOffsets[5] + mapIdx] * this.board.limitB[0] / 10, -1);
            break;
         case 11:
            if (this.itemIndex == this.unitData[6868 + -this.selectedUnit]) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else {
                  int cl = 0;
                  int rate = this.data[this.dataOffsets[42] + mapIdx]
                     * this.board.unitFactors[this.data[this.dataOffsets[94] + this.unitData[5656 + -this.selectedUnit]]]
                     / 10;
                  int fill = 52 * this.unitData[6565 + -this.selectedUnit] / rate;

                  // the bar is drawn as whole segments followed by the remainder
                  for (; cl < fill / (this.game.tileData[3][1402] & 255); cl++) {
                     this.barWidth = this.game.tileData[3][1402] & 255;
                     this.drawShape(style, x + cl * this.barWidth, y);
                  }

                  this.barWidth = fill % (this.game.tileData[3][1402] & 255);
                  this.drawShape(style, x + cl * (this.game.tileData[3][1402] & 255), y);
               }
            }
      }
   }

   private void paintEquipRow(int id, int type, int style, int x, int y) {
      byte index = this.data[this.dataOffsets[95 + this.category * 2] + this.data[this.dataOffsets[96 + this.category * 2] + this.categoryPages[this.category]] + this.itemIndex];
      byte mapIdx = this.data[this.dataOffsets[93] + index];
      switch (id) {
         case 0:
            if (this.itemIndex > 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[10] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[10], -1);
               }
            }
            break;
         case 1:
            if (this.itemIndex < this.itemCount - 1) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[11] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[11], -1);
               }
            }
            break;
         case 2:
            this.painter.drawStringById(x, y, 1, 64 + index);
            break;
         case 3:
            this.drawGroup(style + this.equipIcons[index], x, y);
            break;
         case 4:
            this.painter.drawText(x, y, 1, this.costTable[this.costOffsets[6] + mapIdx] + "", -1);
            break;
         case 5:
            this.painter.drawText(x, y, 1, this.data[this.dataOffsets[61] + mapIdx] + "", -1);
      }
   }

   private void handleInputItem(
      int id,
      int type,
      int style,
      int x,
      int y
   ) {
      switch (id) {
         case 0:
            if (this.unitData[6868 + -this.selectedUnit] < 0 && this.findFreeSlot(this.itemIndex, -1) >= 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[10] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[10], -1);
               }
            }
            break;
         case 1:
            if (this.unitData[6868 + -this.selectedUnit] < 0 && this.findFreeSlot(this.itemIndex, 1) >= 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.cooldowns[11] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[11], -1);
               }
            }
            break;
         case 2:
            if (this.dragging) {
               if (type == 0) {
                  this.dragStartX = x;
                  this.dragStartY = y;
               } else {
                  this.dragDeltaX = x - this.dragStartX;
                  this.dragDeltaY = y - this.dragStartY;
                  this.painter.drawTextBox(this.dragStartX, this.dragStartY, this.dragDeltaX, this.dragDeltaY, 1, 61 + this.itemIndex, 1);
                  this.dragging = false;
               }
            }

            if (type == 1) {
               this.painter.flushText(this.layers[this.layer]);
            }
            break;
         case 3:
            if (type == 0) {
               this.drawGroup(style + this.itemIndex, x, y);
            } else if ((this.board.availableSlots & 1L << this.itemIndex) == 0L) {
               this.drawGroup(style, x, y);
            } else if ((this.board.maskLow & 1L << this.itemIndex) != 0L && this.unitData[6868 + -this.selectedUnit] < 0) {
               this.drawGroup(style + 1, x, y);
            }
            break;
         case 4:
            this.painter.drawText(x, y, 1, this.costTable[this.costOffsets[7] + this.itemIndex] + "", -1);
            break;
         case 5:
            if (this.unitData[6868 + -this.selectedUnit] >= 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else {
                  this.barWidth = 34 * this.unitData[6565 + -this.selectedUnit] / this.unitData[6767 + -this.selectedUnit];
                  this.drawShape(style, x, y);
               }
            }
      }
   }

   private void paintTimerIcon(int type, int id, int x, int y) {
      switch (type) {
         case 0:
            if (System.currentTimeMillis() - this.keyPressTime > 1000L) {
               this.keyPressTime = 0L;
               this.pressedKey = -1;
            }

            this.painter.drawStringById(x, y, 1, 48);
            break;
         case 1:
            this.painter.drawChars(x, y + 2, 1, this.inputChars, this.inputLength, -1);
            // blinking cursor
            if ((System.currentTimeMillis() / 500L & 1L) == 0L) {
               this.drawShape(id, this.cursorX, y);
            }
      }
   }

   final void sendText(MessageConnection msgConn) {
      this.message = (TextMessage)msgConn.newMessage("text");
      this.message.setPayloadText(this.game.nextHint());
   }

   private void handleTileInput(int id, int type, int style, int x, int y) {
      int offsetY = -1;
      if (this.currentScreen != 17 && this.cooldown >= 12) {
         if (this.cooldown < 101 && (this.cooldown < 22 || this.cooldown >= 61)) {
            if (this.cooldown < 85) {
               offsetY = this.data[this.dataOffsets[82] + this.cooldown - 12 + 19];
            } else if (this.cooldown < 94) {
               offsetY = 64 + this.cooldown - 85 + (this.cooldown - 85 == 8 ? 7 : 0);
            } else if (this.cooldown < 101) {
               offsetY = 50 + this.cooldown - 94;
            }
         }
      } else {
         offsetY = 0 + this.data[this.dataOffsets[82] + this.currentScreen];
      }

      switch (id) {
         case 0:
            if (offsetY >= 0) {
               switch (type) {
                  case 0:
                     this.painter.drawStringById(x, y, 1, offsetY);
                     break;
                  case 1:
                     this.drawGroup(style, x, y);
               }
            }
            break;
         case 1:
            if ((offsetY >= 0 && type == 1 || offsetY < 0 && type == 0) && this.dragging) {
               this.dragStartX = x;
               this.dragStartY = y;
            }
            break;
         case 2:
            if (this.dragging) {
               this.dragDeltaX = x - this.dragStartX;
               this.dragDeltaY = y - this.dragStartY;
               this.painter
                  .drawTextBox(
                     this.dragStartX,
                     this.dragStartY,
                     this.dragDeltaX,
                     this.dragDeltaY,
                     this.currentScreen != 17 && this.currentScreen != 15 ? 1 : 2,
                     this.cooldown,
                     this.currentScreen == 17
                        ? 0
                        : this.cooldown >= 12 && this.cooldown < 61 && this.currentScreen != 30 && this.currentScreen != 31 || this.cooldown == 125
                        ? 3
                        : 1
                  );
               this.dragging = false;
            }

            this.painter.flushText(this.layers[this.layer]);
            break;
         case 3:
            if (!this.painter.scrollEnd) {
               if (type == 0) {
                  this.drawShape(style, x, y);
               } else if (this.cooldowns[13] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[13], -1);
               }
            }
            break;
         case 4:
            if (!this.painter.scrollStart) {
               if (type == 0) {
                  this.drawShape(style, x, y);
               } else if (this.cooldowns[12] >= 0) {
                  this.drawFrame(style, x, y, this.cooldowns[12], -1);
               }
            }
            break;
         case 5:
            if (this.currentScreen == 30 || this.currentScreen == 31) {
               this.drawGroup(style + this.level, x, y);
            }
      }
   }
}
