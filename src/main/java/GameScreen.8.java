import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen
{
	static final boolean DEBUG = false;
	static final byte STATE_IDLE = 0;
	static final byte ACTION_ATTACK = 2;
	String[] messageLines;
	int counterValue;
	int cursorCol2;
	int cursorX2;
	int bonusTotal;
	int cursorRow2;
	int stage;
	int dataIndexA;
	int dataIndexB;
	int level;
	short[] flags = new short[100];
	String[] itemNames = new String[100];
	boolean editorActive;
	byte animTimer;
	byte animState;
	boolean fixedLevel;
	static final byte STATE_PAUSED = 3;
	static final byte PHASE_REDRAW = 4;
	byte phase;
	byte cursorCol;
	byte cursorRow;
	byte attackPower;
	byte selectedRow;
	byte selectedColumn;
	short targetId;
	short bannerX;
	short bannerY;
	int duration;
	byte selectedUnit;
	boolean animating;
	byte activeSlot;
	byte actionTimer;
	boolean acting;
	short currentAnim;
	int selected;
	int bexpNext;
	int firstVisible;
	int goldAmount;
	int extraSpan;
	int leftTarget;
	int actionTarget;
	int currentScreen;
	boolean hasFocus2;
	int cooldown;
	byte pageFlags;
	byte pageFlagsB;
	int bytePos; // curr byte for draw func
	int commandLen;
	boolean busy;
	String statusText;
	int playerIndex;
	short[] itemCounts = new short[100];
	byte[] slotFlags = new byte[100];
	String[][] rowTexts = new String[3][100];
	byte mode;
	String nameText;
	String infoText;
	String dataText;
	int loadMode;
	int bugCode;
	byte keyStep;
	
	private int bitPos;
	private int bitValue;
	private int bitCount;
	private int bitMask;
	private long bitBuffer;
	
	private RecordStore recordStore;
	private DataOutputStream output;
	private DataInputStream input;
	
	MainCanvas game;
	Battle board;
	Painter painter;
	Connection bytecode;
	
	private byte[] data;
	private short[] offsetTable;
	
	private Graphics[] layers;
	
	// unit properties are stored in 101-entry blocks of cellData
	private byte[] cellData;
	private short[][] tileMap;	// object index in each cell
	
	final void render()
	{
		
		if(phase != -1)
		{
			activeSlot = 0;
			
			if((data[offsetTable[87] + (currentScreen >> 3)] & 1 << (currentScreen & 0x07)) == 0 && (currentScreen != 2 || cooldown < 85)) 
			{
				drawGroup(2106, 0, 0);
				hasFocus2 = true;
			} 
			else 
			{
				redraw(false);
				hasFocus2 = false;
			}
			
			phase = -1;
		}
		
		activeSlot = 1;
		layers[activeSlot].drawImage(game.bufferImages[0], 0, 0, 0);
		

		if(animTimer >= 0)
			if(animState == 0) drawFrame(293, 0, 0, animTimer, -1);
			else if(stage == 0) drawGroup(2193, 0, 0);
		
		if(currentAnim >= 0) drawFrame(currentAnim, 120, 160, actionTimer, -1);
		else {
			
			if(currentScreen == 12 || currentScreen == 9) drawLayerCells(141, 120, 160, 1, 0);
			else if(currentScreen == 46) drawLayerCells(138, 120, 160, 1, 0);
			else if(currentScreen == 62 || currentScreen == 16) drawLayerCells(142, 120, 160, 1, 0);
            else if(currentScreen == 18) {
                drawLayerCells(140, 120, 160, 1, 0);
            } else if(currentScreen == 8) {
                drawLayerCells(143, 120, 160, 1, 0);
            }else if((data[offsetTable[89] + (currentScreen >> 3)] & 1 << (currentScreen & 0x07)) == 0) 
			{
				acting = false;
                
				drawLayerCells(139, 120, 160, 1, 0);
                
				drawGroup(1887 + Math.max((goldAmount - 40) / 10, 0), 30, bexpNext + (selected - firstVisible) * 12 + 6 * extraSpan + 3 - 2 - 60);
			}
			else 
			{
				acting = true;
				drawLayerCells(139, 120, 160, 1, 0);
			}
		}
		
		drawLayerCells(144, 0, 320, 1, 0);
	}
	
	// Helpers		:	Misc	:	-
	
	private boolean canPlaceAt(int originY, int originX, int typeId) 
	{
		for(int y = originX; y < originX + game.typeStats[19][typeId]; y++) {
			for(int x = originY; x < originY + game.typeStats[18][typeId]; x++)
            {
                
				if(tileMap[y][x] != 0 || (game.saveVersion < 2
                        && ((game.colorCache[0][x >> 5][y]>>(x & 0x1f)&1)==0
                            || (game.colorCache[1][x >> 5][y]>>(x & 0x1f)&1)==0))
						|| game.saveVersion == 2 && (game.scoreRows[x >> 5][y]>>(x & 0x1f)&1)==0) return false;
             
            }
        }
		return animating;
	}
	
	final boolean spawnUnit(byte type, int y, int x, int player, int power, boolean healer) {
		byte nextUnit;
		
		if(game.slotValues[player][1] >= 50) return false;
		
		for(nextUnit = (byte)(player * 50 + 1); nextUnit <= (player + 1) * 50; nextUnit++)
			if(cellData[5454 + nextUnit] == 0) {
				cellData[6363 + nextUnit] = (byte)y;
				cellData[6464 + nextUnit] = (byte)x;
				cellData[5252 + nextUnit] = (byte)(y + game.typeStats[18][type] / 2);
				cellData[5353 + nextUnit] = (byte)(x + game.typeStats[19][type] / 2);
				cellData[6161 + nextUnit] = (byte)(cellData[6363 + nextUnit] + game.typeStats[18][type] - 1);
				cellData[6262 + nextUnit] = (byte)(cellData[6464 + nextUnit] + game.typeStats[19][type]);
				cellData[5656 + nextUnit] = type;
				if(healer) {
					cellData[5454 + nextUnit] = data[offsetTable[59] + type];
					cellData[6060 + nextUnit] = 0;
				} else {
					cellData[5454 + nextUnit] = (byte)((data[offsetTable[59] + type] & 0xff) / 10);
					cellData[6060 + nextUnit] = 1;
				}
				cellData[6565 + nextUnit] = cellData[5959 + nextUnit] = cellData[5757 + nextUnit] = cellData[7070 + nextUnit] = 0;
				cellData[6868 + nextUnit] = cellData[6767 + nextUnit] = -1;
				cellData[6666 + nextUnit] = (byte)power;
				cellData[5858 + nextUnit] = game.timeoutMs;
				cellData[6969 + nextUnit] = -1;
				cellData[5555 + nextUnit] = 0;
				game.timeoutMs++;
				for(int y2 = x; y2 < x + game.typeStats[19][type]; y2++)
                {
                    
					for(int x2 = y; x2 < y + game.typeStats[18][type]; x2++)
                    {
                        
					  tileMap[y2][x2] = (short)(byte)-nextUnit;
                      
                      
                    }
                }
				game.slotValues[player][1]++;
				if(player == game.fileFlag) {
					selectedUnit = -1;
					if(game.saveVersion == 2)
						board.fillCircle(cellData[5252 + nextUnit], cellData[5353 + nextUnit], board.radiusTable[type]);
				}
				board.insertBucket(-nextUnit);
				board.updateGroupStats(player);
				if(player == game.altFlag && data[offsetTable[94] + type] % 3 == 0) board.handCounts[power]++;
				if(y + game.typeStats[18][type] > board.originX && x + game.typeStats[19][type] > board.originY && y < board.originX + 8 && x < board.originY + board.mapExtent) phase = 4;
				return true;
			}
		
		return false;
	}
	
	
	// Engine
	
	
	
	// Reading script
	final void runScript() // [ size[4] command[1] ... ] x comands
	{
		busy = true;
		
		
        if(pageFlagsB >= pageFlags) { bytecode.code = null; return; }
		
		while(pageFlagsB < pageFlags && busy)
		{
			commandLen = // size
				(bytecode.code[bytePos++] & 0xff) << 24 | 
				(bytecode.code[bytePos++] & 0xff) << 16 | 
				(bytecode.code[bytePos++] & 0xff) << 8 | 
				bytecode.code[bytePos++] & 0xff;
			
			byte comand = bytecode.code[bytePos++]; // comand
			commandLen--;
			
			switch(comand)
			{
			case 0:
				readStateBlock();
				break;
			case 1:
				readInfoTable();
				break;
			case 3:
				setDifficulty();
				break;
			case 4:
				setCounter();
				break;
			case 5:
				readNameTable();
				break;
			case 6:
				readDataText();
				break;
			case 20:
				loadCharacters();
				break;
			case 21:
				saveRecord();
				break;
			}
			
			// command 0 is read twice: first pass with mode 0, then again with mode 1 or 2
			if(comand == 0 && (mode & 1) == 0) {
				mode = (byte)((mode & 1) + 1);
				pageFlagsB--;
				bytePos -= 5;
			} else {
				bytePos += commandLen;
			}
			pageFlagsB++;
		}
		
		if(busy)
		{
			changeState(leftTarget, false);
			selected = actionTarget;
		}
	}
	
	private void loadCharacters()
	{
		int count = bytecode.code[bytePos];
		statusText = "";
		for(int i = 0; i < count; i++)
			statusText = statusText + (char)(bytecode.code[bytePos + 1 + i] & 0xff);
		count++;
		
		playerIndex = Math.min(bytecode.code[bytePos + count++], itemCounts.length);
		for(int i = 0; i < playerIndex; i++) {
			itemCounts[i] = (short)((bytecode.code[bytePos + count] & 0xff) << 8 | bytecode.code[bytePos + count + 1] & 0xff);
			slotFlags[i] = bytecode.code[bytePos + count + 2];
			count += 3;
			for(int i2 = 0; i2 < 3; i2++) {
				byte len = bytecode.code[bytePos + count++];
				rowTexts[i2][i] = "";
				for(int i3 = 0; i3 < len; i3++)
					rowTexts[i2][i] = rowTexts[i2][i] + (char)(bytecode.code[bytePos + count + i3] & 0xff);
				count += len;
			}
			if(slotFlags[i] > 0)
				for(int i2 = 0; i2 < 100; i2++)
					if(itemCounts[i] == flags[i2]) {
						slotFlags[i]++;
						break;
					}
		}
		
		currentScreen = 6;
		changeState(8, true);
		busy = false;
	}
	
	private void saveRecord()
	{
		short status = (short)(bytecode.code[bytePos] << 8 | bytecode.code[bytePos + 1] & 0xff);
		String Name = "";
		int len = bytecode.code[bytePos + 2];
		for(int i = 0; i < len; i++)
			Name = Name + (char)(bytecode.code[bytePos + 3 + i] & 0xff);
		int codeSize = 
			(bytecode.code[bytePos + 3 + len] & 0xff) << 24 | 
			(bytecode.code[bytePos + 4 + len] & 0xff) << 16 | 
			(bytecode.code[bytePos + 5 + len] & 0xff) << 8 | 
			bytecode.code[bytePos + 6 + len] & 0xff;
		boolean added = false;
		for(int i = 0; i < 100; i++)
			if(flags[i] < 0) {
				added = false;
				try {
					String rsName = i < 10 ? "aow210" + i : "aow21" + i;
					try {
						RecordStore.deleteRecordStore(rsName);
					} catch(Exception e) { }
					recordStore = RecordStore.openRecordStore(rsName, true);
					
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					output = new DataOutputStream(bas);
					output.writeShort(codeSize);
					for(int i2 = 0; i2 < codeSize; i2++)
						output.writeByte(bytecode.code[bytePos + 7 + len + i2]);
					byte buffer[] = bas.toByteArray();
					output.close();
					recordStore.addRecord(buffer, 0, buffer.length);
					
					
					recordStore.closeRecordStore();
					added = true;
				} catch(Exception e) { }
				if(added) {
					flags[i] = status;
					itemNames[i] = Name;
					refreshMenu();
					currentScreen = -1;
					changeState(55, true);
					busy = false;
					return;
				}
				break;
			}
		
		
		currentScreen = -1;
		changeState(56, true);
		busy = false;
	}
	
    private void readStateBlock() {
        int dataPointer = 0;

        this.game.textCount = this.bytecode.code[this.bytePos + dataPointer++];
        byte textLines = (byte)(this.bytecode.code[this.bytePos + dataPointer++] & 255);
        if (this.mode == 0) {
            this.game.textLines = new String[textLines];
        }

        for (int i = 0; i < textLines; i++) {
            if (this.mode == 0) {
                this.game.textLines[i] = "";
            }

            byte textLength = this.bytecode.code[this.bytePos + dataPointer++];

            int matched;
            for (matched = 0; matched < textLength; matched++) {
                if (this.mode == 0) {
                    this.game.textLines[i] = this.game.textLines[i] + (char)(this.bytecode.code[this.bytePos + dataPointer++] & 255);
                } else {
                    ++dataPointer;
                }
            }

            boolean matched1 = this.mode == 1 && i == this.game.textIndex;
            if (matched1) {
                for (int j = 0; j < 5; j++) {
                    this.game.textFlags[j] = 0;
                }
            }

            int entryCount = this.bytecode.code[this.bytePos + dataPointer++];

            for (int b = 0; b < entryCount; b++) {
                byte slot = this.bytecode.code[this.bytePos + dataPointer++];
                boolean slotInRange = matched1 && slot >= 0 && slot < this.game.textFlags.length;

                for (int j = 0; j < 4; j++) {
                    boolean cellInRange = slotInRange && slot < this.game.textGrid[j].length;
                    if (cellInRange) {
                        this.game.textGrid[j][slot] = "";
                    }

                    int partLength = this.bytecode.code[this.bytePos + dataPointer++];

                    for (int k = 0; k < partLength; k++) {
                        if (cellInRange) {
                            this.game.textGrid[j][slot] = this.game.textGrid[j][slot] + (char)(this.bytecode.code[this.bytePos + dataPointer++] & 0xFF);
                        } else {
                            ++dataPointer;
                        }
                    }
                }

                if (slotInRange) {
                    this.game.textFlags[slot] = this.bytecode.code[this.bytePos + dataPointer++];
                } else {
                    ++dataPointer;
                }
            }
        }

        if (this.mode == 2)
        {
            for (int a = 0; a < textLines; a++) {
                boolean matched = a == this.game.textIndex;
                int count = ((this.bytecode.code[this.bytePos + dataPointer++] & 255) << 8) + (this.bytecode.code[this.bytePos + dataPointer++] & 255);
                int room = matched ? this.glyphRoom(this.painter.glyphBounds[1][126]) : 0;

                for (int b = 0; b < count; b++) {
                    if (matched && b < room) {
                        this.painter.glyphCodes[1][b + this.painter.glyphBounds[1][126]] = this.data[this.offsetTable[133] + (this.bytecode.code[this.bytePos + dataPointer] & 255)];
                        this.painter.glyphAttrs[1][b + this.painter.glyphBounds[1][126]] = this.data[this.offsetTable[134] + (this.bytecode.code[this.bytePos + dataPointer++] & 255)];
                    } else {
                        ++dataPointer;
                    }
                }

                if (matched) {
                    this.painter.glyphBounds[1][126] += Math.min(count, room);
                    break;
                }
            }
        }

        if (this.mode == 0) {
            this.currentScreen = -1;
            this.changeState(52, true);
            this.busy = false;
        } else if (this.mode == 1) {
            this.refreshMenu();
        }

    }

	
	private void setDifficulty()
	{
		if(fixedLevel) return;
		level = Math.min(Options.getDifficulty() + ((bytecode.code[bytePos + 0] >> 6 & 0x01) != 0 ? 2 : (bytecode.code[bytePos + 0] >> 7 & 0x01) != 0 ? 1 : 0), 2);
		
		refreshMenu();
	}
	
	private void setCounter()
	{
		counterValue = 
			(bytecode.code[bytePos + 0] & 0xff) << 24 | 
			(bytecode.code[bytePos + 1] & 0xff) << 16 | 
			(bytecode.code[bytePos + 2] & 0xff) << 8 | 
			bytecode.code[bytePos + 3] & 0xff;
		
		refreshMenu();
	}
	
	
	private void readNameTable() 
	{
		int currByte = 0;
		
		nameText = "";
		int textLen = bytecode.code[bytePos + 0];
		
		for(int c = 0; c < textLen; c++)
			nameText = nameText + (char)(bytecode.code[bytePos + 1 + c] & 0xff);
		
		currByte += textLen + 1;
		
		int dataLen = ((bytecode.code[bytePos + currByte] & 0xff) << 8) + (bytecode.code[bytePos + currByte + 1] & 0xff);
		
		
		currByte += 2;
		
		int stored = Math.min(dataLen, glyphRoom(painter.glyphBounds[1][125]));
		for(int i = 0; i < stored; i++)
		{
			painter.glyphCodes[1][i + painter.glyphBounds[1][125]] = data[offsetTable[133] + (bytecode.code[bytePos + currByte + i] & 255)];
			painter.glyphAttrs[1][i + painter.glyphBounds[1][125]] = data[offsetTable[134] + (bytecode.code[bytePos + currByte + i] & 255)];
		}
		
		painter.glyphBounds[1][126] = (short)(painter.glyphBounds[1][125] + stored);
		
		
		changeState(49, true);
		busy = false;
	}
	
	private void readInfoTable()
	{
		infoText = "";
		
		int currByte = 0;
		
		int dataLen = bytecode.code[bytePos + currByte + 0] & 255;
		
		int stored = Math.min(dataLen, glyphRoom(painter.glyphBounds[1][125]));
		for(int i = 0; i < stored; i++)
		{
			painter.glyphCodes[1][i + painter.glyphBounds[1][125]] = data[offsetTable[133] + (bytecode.code[bytePos + currByte + 1 + i] & 255)];
			painter.glyphAttrs[1][i + painter.glyphBounds[1][125]] = data[offsetTable[134] + (bytecode.code[bytePos + currByte + 1 + i] & 255)];
		}
		
		painter.glyphBounds[1][126] = (short)(painter.glyphBounds[1][125] + stored);
		
		
		currByte += 1 + dataLen;
		
		int txtlen = bytecode.code[bytePos + currByte] & 255;
		
		currByte++;
		
		
		for(int i = 0; i < txtlen; i++) infoText = infoText + (char)(bytecode.code[bytePos + currByte + i] & 255);
		
		
		changeState(51, true);
		busy = false;
	}
	
	private int glyphRoom(int start)
	{
		int capacity = Math.min(painter.glyphCodes[1].length, painter.glyphAttrs[1].length);
		return start < 0 ? 0 : Math.max(0, capacity - start);
	}
	
	private void readDataText()
	{
		String readings = "";
		int textLen = bytecode.code[bytePos + 0] & 255;
		for(int i = 0; i < textLen; i++)
			readings = readings + (char)(bytecode.code[bytePos + 1 + i] & 255);
		dataText = readings;
		
		
		changeState(40, true);
		busy = false;
	}
	
	
	private void handleDumpLoad() {
		switch(game.lastKey) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			loadMode = game.lastKey;
			if(bytecode.state != null) {
				cursorCol2 = bytecode.state[0];
				cursorX2 = bytecode.state[1];
				bonusTotal = bytecode.state[2];
				level = bytecode.state[3];
				
				game.difficulty = bytecode.state[4];
				dataIndexA = bytecode.state[5];
				dataIndexB = bytecode.state[6];
				
				setMode(-1, game.difficulty);
			}
			editorActive = false;
			resetLevel();
			loadSaveData();
			game.gameState = 1;
			
			phase = 4;
			
			System.out.println("DUMP LOAD " + loadMode);
			// falls through: the dump is cleared after loading
		case 11:
			loadMode = -2;
			System.out.println("DUMP CLEAR");
			break;
		}
	}
	
	
	private void handleBugLoad() {
		switch(game.lastKey) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			bugCode = bugCode * 10 + game.lastKey;
			System.out.println("BUGLOAD ADD TO " + bugCode);
			break;
		case 10:
			System.out.println("BUGLOAD " + bugCode);
			bytecode.bugMode = 4;
			bytecode.bugValue = bugCode;
			bytecode.sendCommand((byte)1);
			
			while(bytecode.connState == 1) MainCanvas.sleepMillis(10);
			// falls through: the code is cleared once sent
		case 11:
			bugCode = -1;
			game.lastKey = -1;
			System.out.println("BUGLOAD CLEAR");
			break;
		}
	}
	
	
	final void checkKeySequence() {
		byte[] keySequence = {3, 7, 9, 7};
		if(keyStep >= keySequence.length) {
			keyStep = 0;
			switch(game.lastKey) {
			case 1:
				game.paused = !game.paused;
				break;
			case 3:
				game.finished = !game.finished;
				if(game.saveVersion < 2) {
					int y;
					for(y = 0; y < 4; y++) {
						for(int x = 0; x < 128; x++) {
							game.colorCache[1][y][x] = -1;
							game.colorCache[0][y][x] = -1;
						}
					}
				}
				if(game.saveVersion == 2)
					for(int y = 0; y < 4; y++)
						for(int x = 0; x < 128; x++)
							game.scoreRows[y][x] = -1;
				break;
			case 7:
				game.slotValues[game.fileFlag][4] = (short)Battle.clamp(game.slotValues[game.fileFlag][4] + 5000, 0, 30000);
				break;
			case 9:
				board.scriptFlagY = 1;
				board.stateB = 50;
				break;
			}
			game.lastKey = -1;
		} else {
			if(keySequence[keyStep] != game.lastKey)
				keyStep = 0;
			if(keySequence[keyStep] == game.lastKey)
				keyStep++;
		}
	}
	
	private void computeCheck()
	{
		int	flaggie = game.checkHigh + game.checkMid + game.checkLow ^ data[offsetTable[0] + 38];	
		
		for(int i2 = 0; i2 < 8; i2++)
			flaggie = (flaggie & 1) | flaggie >> 1;
		
		level += 1 - flaggie;
	}
	
	
	// writes each value as a numBits-wide field to output
	private void packBits(boolean[] in1, byte[] in2, short[] in3, int[] in4, int numBits, int startPos, int count, int inserval) 
	{
		try
		{
			for(bitPos = startPos; bitPos < startPos + count; bitPos++) 
			{
				bitBuffer <<= numBits;
				bitCount += numBits;
				if(in1 != null) 
				{
					if(in1[bitPos]) bitBuffer++;
				}
				else if(in2 != null)
				{
					bitBuffer += in2[bitPos] + inserval;
				}
				else if(in3 != null) 
				{
					bitBuffer += in3[bitPos] + inserval;
				}
				else if(in4 != null) 
				{
					bitBuffer += in4[bitPos] + inserval;
				}
				
				if(bitCount >= 32 || bitPos == startPos + count - 1) 
					while(bitCount >= 8) 
					{
						output.write((int)(bitBuffer >> (bitCount - 8)));
						bitCount -= 8;
					}
			}
		}
		catch(Exception e) 
		{

		}
	}
	
	// reads numBits-wide fields from input into the given array
	private void unpackBits(boolean[] out1, byte[] out2, short[] out3, int[] out4, int numBits, int startPos, int count, int inserval)
	{
		try 
		{
			bitMask = 1;
			for(bitPos = 0; bitPos < numBits; bitPos++) {
				bitMask *= 2;
			}
			bitMask--;
			for(bitPos = startPos; bitPos < startPos + count; bitPos++) {
				
				while(bitCount < numBits) {
					bitBuffer <<= 8;
					bitBuffer += input.read();
					bitCount += 8;
				}
				
				bitValue = (int)(bitBuffer >> (bitCount - numBits) & bitMask);
				bitValue -= inserval;
				if(out1 != null) {
					if(bitValue > 0) out1[bitPos] = true;
					else out1[bitPos] = false;
				} else if(out2 != null) {
					out2[bitPos] = (byte)bitValue;
				} else if(out3 != null) {
					out3[bitPos] = (short)bitValue;
				} else if(out4 != null) {
					out4[bitPos] = bitValue;
				}


				bitCount -= numBits;
			}
		} catch(Exception e) {
			return;
		}
	}
	
	private void loadSlot(int slot) {
		try
		{
		
            String rsName = "aow21" + (slot < 10 ? "0" + slot : slot);
            recordStore = RecordStore.openRecordStore(rsName, true); // loadfile
            if(recordStore.getNumRecords() > 0)
                {
                    byte buffer[] = recordStore.getRecord(1);
                    try
                        {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                            input = new DataInputStream(bis);
                            short codeSize = input.readShort();
                            for(int i = 0; i < codeSize; i++)
                                game.fileBytes[i] = input.readByte();
                        } catch(Exception e)
                    {

                    }
                    if(input != null)
                        input.close();
                }
            recordStore.closeRecordStore();
            return;
        } catch(Exception rse) {
            return;
        }
        
    }
}
