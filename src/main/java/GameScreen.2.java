public final class GameScreen {
	static final boolean DEBUG=false;
	static final byte ACTION_ATTACK=2;
	static final byte ACTION_END=6;
	int stageState;
	int lastStage;
	int cursorX2;
	int stageCursor;
	int bestPage;
	int stage;
	int scoreTimer;
	int scoreBonus;
	int cursorY;
	int ammo2;
	static final byte STATE_IDLE2=0;
	static final byte MODE_IDLE=1;
	static final byte MODE_TALK=2;
	int level;
	boolean finished;
	boolean cancelFlag;
	int actionMode;
	short[] flags=new short[100];
	String[] itemNames=new String[100];
	int activeIndex;
	int baseScore;
	int targetScore;
	boolean editorActive;
	boolean bonusClaimed;
	byte animStep1;
	int savedStage;
	byte phase2;
	int qc1,qc2;
	byte phase;
	byte cursorCol,cursorRow; //cursor coords
	byte attackPower;
	short targetId;
	short bannerX;
	short boundsY;
	short bannerY;
	int mapState;
	byte animStep,animSpeed;
	boolean animating;
	short activeMove;
	short currentAction,bufferedMove;
	byte actionTimer;
	short currentAnim;
	short dragItem;
	byte[] cooldowns=new byte[16];
	int selected;
	int leftTarget, actionTarget;
	int lastCommand, lastCursorArg;
	int currentScreen;
	boolean dragging;
	int cooldown;
	short[] spawnX,spawnY;
	byte selectedUnit;
	int dropItem;
	byte flashTimer;
	byte[] hintBytes=new byte[2];
	byte hintX,animStep2,animDir2;
	byte difficulty,bonusStage;
	int dataIndexA;
	short[] itemCounts=new short[100];
	private static final byte SPRITE_WALL = 4;
	private static final byte SPRITE_FLOOR = 6;
	static final byte SPRITE_DOOR = 14;
	static final byte SPRITE_KEY = 18;
	static final byte SPRITE_EXIT = 19;
	private static final byte SPRITE_ITEM = 14;
	private static final byte SPRITE_ENEMY = 26;
	private static final byte SPRITE_BLOCK = 8;
	private static final byte SPRITE_PLAYER = 1;
	MainCanvas game;
	Battle board;
	Painter painter;
	private byte[] data;
	private short[] offsetTable;
	private short[] costTable;
	private short[] costIndex;
	private byte[] cellData;
	private byte[][] cellCounts;
	private byte[][] spriteSheets;
	private short[][] tileMap;

	private void loadStage(int stageIndex) {
		if (stageIndex<=6) {
			game.loadFile("mi"+stageIndex); //general level info
		} else {
			loadSlot(stageIndex-6-1);
		}
		dataIndexA=0; //reading level data index
		byte mapIndex=(byte)readBits(1);
		if (mapIndex>=0) {
			//custom map layout
			game.loadFile("m"+mapIndex);
			dataIndexA=0;
			readTileMap();
			game.loadFile("mi"+stageIndex);
			dataIndexA=1;
		} else {
			readTileMap();
		}
		int unitAmount=readBits(1);
		byte[][] deployableUnits=new byte[4][50+1];
		deployableUnits[0][50]=0;
		for (int j=0;j<unitAmount;j++) {
			int n=readBits(1);
			int x=readBits(1);
			int y=readBits(1);
			int spawnCond=readBits(1);
			if (x>=0&&y>=0&&x<board.width&&y<board.height) {
				if (editorActive) {
					if (n>=15) {
						tileMap[y][x]=(short)(1001+100*((n-15)/10)+((n-15)%5)*20);
					} else {
						spawnUnit((byte)n,x,y,n/8,spawnCond,true);
					}
				}
				if (n<15&&n/8==game.localSide) {
					deployableUnits[0][deployableUnits[0][50]]=(byte)n;
					deployableUnits[1][deployableUnits[0][50]]=(byte)x;
					deployableUnits[2][deployableUnits[0][50]]=(byte)y;
					deployableUnits[3][deployableUnits[0][50]]=(byte)spawnCond;
					deployableUnits[0][50]++;
				}
			}
		}
		for (int i=0;i<2;i++) {
			for (int j=0;j<3;j++) {
				board.zoneTable[i][j][20]=(byte)readBits(1);
				for (int k=0;k<board.zoneTable[i][j][20];k++) {
					for (int p=0;p<4;p++) {
						board.zoneTable[i][j][k*4+p]=(byte)readBits(1); //spawn ranges
					}
				}
			}
		}
		byte[] pos1=board.pendingCells[0];
		byte[] pos2=board.pendingCells[1];
		byte[] rightUnits=board.pendingCells[2];
		rightUnits[50]=pos2[50]=pos1[50]=0;
		for (int j=0;j<deployableUnits[0][50];j++) {
			byte side=data[offsetTable[109]+deployableUnits[0][j]];
			int k;
			for (k=0;k<board.zoneTable[side][deployableUnits[3][j]][20];k++) {
				if (deployableUnits[1][j]>=board.zoneTable[side][deployableUnits[3][j]][k*4+0]&&
						deployableUnits[2][j]>=board.zoneTable[side][deployableUnits[3][j]][k*4+1]&&
						deployableUnits[1][j]<board.zoneTable[side][deployableUnits[3][j]][k*4+0]+board.zoneTable[side][deployableUnits[3][j]][k*4+2]&&
						deployableUnits[2][j]<board.zoneTable[side][deployableUnits[3][j]][k*4+1]+board.zoneTable[side][deployableUnits[3][j]][k*4+3]) {
					board.pendingCells[deployableUnits[3][j]][board.pendingCells[deployableUnits[3][j]][50]]=deployableUnits[0][j];
					board.pendingCells[deployableUnits[3][j]][50]++;
					break;
				}
			}
			if (side==1&&editorActive&&k>=board.zoneTable[side][deployableUnits[3][j]][20]) {
				cellData[6666+j+50*game.localSide+1]=3;
			}
		}
		for (int i=0;i<3;i++) {
			board.waveTable[i][40]=(byte)readBits(1);
			for (int j=0;j<board.waveTable[i][40];j++) {
				for (int k=0;k<4;k++) {
					board.waveTable[i][j*4+k]=(byte)readBits(1); //waves ranges
				}
			}
		}
		for (int i=0;i<3;i++) {
			board.blockRects[i][40]=(byte)readBits(1);
			for (int j=0;j<board.blockRects[i][40];j++) {
				for (int k=0;k<4;k++) {
					board.blockRects[i][j*4+k]=(byte)readBits(1);
				}
			}
		}
		for (int i=0;i<3;i++) {
			board.pathCount2[i]=(byte)readBits(1);
			int n=readBits(1);
			for (int j=0;j<n;j++) {
				board.pathCells[i][j]=(byte)readBits(1);
			}
			for (int j=0;j<board.pathCount2[i]+1;j++) {
				board.pathRanges[i][j]=(byte)readBits(1); //enemy paths ranges
			}
		}
		for (int i=0;i<3;i++) {
			board.historyTable[i][8]=(byte)readBits(1);
			for (int j=0;j<board.historyTable[i][8];j++) {
				for (int k=0;k<2;k++) {
					board.historyTable[i][j*2+k]=(byte)readBits(1);
				}
			}
		}
		for (int i=0;i<3;i++) {
			board.rectSpecs[i][8]=(byte)readBits(1);
			for (int j=0;j<board.rectSpecs[i][8];j++) {
				for (int k=0;k<4;k++) {
					board.rectSpecs[i][j*4+k]=(byte)readBits(1);
				}
			}
		}
		board.scriptLength=readBits(1);
		for (int i=0;i<board.scriptLength;i++) {
			for (int j=0;j<6;j++) {
				board.scriptOps[j][i]=(byte)readBits(1);
			}
		}
		if (stageIndex>6) {
			//random map item
			int n=readBits(2);
			int rnd=0;
			for (int i=0;i<n;i++) {
				int code=readBits(1);
				if (code==124) {
					painter.setSlot(95+rnd+1,(short)(painter.getSlot(95)+i-rnd));
					rnd++;
				} else {
					painter.setSlot(painter.getSlot(95)+i-rnd,data[offsetTable[133]+code]);
					painter.setAux(painter.getSlot(95)+i-rnd,data[offsetTable[134]+code]);
				}
			}
			readBits(2);
			int hintCount=readBits(2);
			int extraCount=readBits(2);
			for (int i=0;i<hintCount+1;i++) {
				data[offsetTable[139]+32+i]=(byte)(95+readBits(1));
			}
			for (int i=0;i<hintCount;i++) {
				data[offsetTable[140]+32+i]=(byte)readBits(1);
			}
			for (int i=0;i<extraCount;i++) {
				data[offsetTable[141]+95+i]=(byte)readBits(1);
			}
		}

	}

	private void readTileMap() {
		board.width=(byte)readBits(1);
		board.height=(byte)readBits(1);
		for (int i=0;i<board.height;i++) {
			for (int j=0;j<board.width;j++) {
				tileMap[i][j]=128-4;
				spriteSheets[i][j]=0;
			}
		}
		int tileSet=readBits(1);
		spawnX=game.tileSets[tileSet];
		spawnY=game.tileRanges[tileSet];
		int n=readBits(2);
		int x=0,y=0;
		for (int i=0;i<n;i++) {
			int runSize=readBits(1);
			int tile=readBits(1);
			for (int j=0;j<runSize;j++) {
				spriteSheets[y][x]=(byte)tile;
				//pick a random variant within the tile's range
				for (int t=0;t<5;t++) {
					if (spriteSheets[y][x]>=spawnY[t]&&spriteSheets[y][x]<spawnY[t+1]) {
						spriteSheets[y][x]=(byte)(spawnY[t]+(board.random.nextInt()&0xffff)%(spawnY[t+1]-spawnY[t]));
						break;
					}
				}
				if (spriteSheets[y][x]>=spawnY[13]) {
					tileMap[y][x]=128-2;
				}
				x++;
				if (x>=board.width) {
					x-=board.width;
					y++;
				}
			}
		}
		int objectCount=readBits(2);
		for (int i=0;i<objectCount;i++) {
			int objectIndex=readBits(1);
			int x1=readBits(1);
			int y1=readBits(1);
			int object=objectIndex+spawnY[14];
			if (x1>=0&&y1>=0&&x1<board.width&&y1<board.height) {
				for (int x2=x1;x2<x1+game.objectInfo[18][spawnX[object]];x2++) {
					for (int y2=y1;y2<y1+game.objectInfo[19][spawnX[object]];y2++) {
						tileMap[y2][x2]=(short)(object>=spawnY[13]&&object<spawnY[15]?128-2:128-3);
					}
				}
				tileMap[y1][x1]=(short)(128+object);
			}
		}
		int mask;
		for (int y3=0;y3<board.height;y3++) {
			for (int k=0;k<(board.width-1)/32+1;k++) {
				mask=readBits(4);
				for (int x5=k*32;x5<(k+1)*32&&x5<board.width;x5++) {
					if ((mask&1<<(k+1)*32-1-x5)==0&&(tileMap[y3][x5])>100&&(tileMap[y3][x5])<1001) {
						tileMap[y3][x5]=0;
					}
				}
			}
		}

	}

	//reads a big-endian value of byteCount bytes from the loaded file
	private int readBits(int byteCount)
	{
		int i = 0;
		for(int j = 0; j < byteCount; j++)
			i += (0xff & game.fileData[j + dataIndexA]) << (byteCount - 1 - j) * 8;
		dataIndexA += byteCount;
		return i;
	}

	final void updateFrame() {
		if(level == 0 && stage == 1 && game.frameCount >= 2500 && game.gameMode == 1)
		{
			game.gameMode = 0;
			currentScreen = 0;
			changeState(29, true);
			lastCommand = -7;
			leftTarget = 65;
			lastCursorArg = -1;
			actionTarget = 0;
			cooldown = 52;
			phase = 4;
			game.pressedKey = - 1;
			return;
		}
		updateTimers();
		if (board.scriptFlagY  != 0 && game.gameMode  == 1)
		{
			board.stateB ++;
			if (board.stateB  >= 50)
			{
				finishStage();
			}
		}
		for (int i = 10; i < cooldowns.length; i ++)
		{
			if (cooldowns[i] < 0)
				continue;
			cooldowns[i] ++;
			if (cooldowns[i] >= data[offsetTable[126] + i])
				cooldowns[i] = - 1;
		}

		switch(game.gameMode)
		{
		case 0: // '\0'
			if (animDir2  != 0)
				updateStep();
			if (currentScreen  == 46)
				handleTextInput();
			else if (currentScreen  == 62)
				handleNavigation();
			else
				handleActionInput();
			break;
		case 1: // '\001'
			updateAnimation();
			if (hintX  >= 0)
			{
				handleExit();
				game.pressedKey = - 1;
			} else
			if (currentAnim  < 0)
				if (currentAction  == - 1)
					dispatchCommand();
				else
					handleInput();
			break;
		case 2: // '\002'
			handleMovementInput();
			break;
		}
		if (game.pressedKey  != - 1)
		{
			game.keyHoldFrames ++;
			if (game.keyReleased )
				game.pressedKey = - 1;
		}
	}

	private void updateTimers() {
		if (game.tapState > 0 && game.tapState < 4) {
			game.tapState--;
		}
		if (currentAnim >= 0) {
			actionTimer++;
			if (actionTimer > game.animFrames[1+5][currentAnim] - game.animFrames[1+4][currentAnim]) {
				if (game.gameMode == 0 && currentAnim == 271) {
					game.gameMode = 1;
					phase = 4;
					if (bufferedMove >= 0) {
						if (game.animationsEnabled) {
							currentAnim = 270;
							actionTimer = 0;
						}
						currentAction = bufferedMove;
						bufferedMove = -1;
						targetId = (short) leftTarget;
						selected = actionTarget;
					}
				}
				currentAnim = -1;
			}
		}
		if (game.gameMode == 1) {
			if (game.frameCount % 300 == 0) {
				cursorY = game.frameCount;
				syncState();
			}
		}
	}

	private void finishStage() {
		int n;
		if (board.scriptFlagY  == 1)
		{
			game.playerStats[game.activePlayer][9] += game.playerStats[game.activePlayer][6] * 10 - game.playerStats[game.activePlayer][8] * 5;
			n = Battle.clamp(game.playerStats[game.activePlayer][9], 0, baseScore >0 ? targetScore * 100 : 0x186a0);
			int i = Math.max((baseScore  * 500) - game.frameCount / 20, 0);
			if (ammo2  > 0)
			{
				for (int j = 0; j < ammo2; j ++)
					i = i * 9 / 10;

			}
			if (baseScore  > 0)
				game.playerStats[game.activePlayer][9] = (short)((i + n * (i / 2) / (targetScore  * 100)) / (2 - activeIndex));
			else
				game.playerStats[game.activePlayer][9] = (short)(n / (2 - activeIndex));
			if (actionMode == 0)
				game.playerStats[game.activePlayer][10] += game.playerStats[game.activePlayer][9];
			else
			if (stage > 6)
			{
				savedStage = stage;
				refreshLevel();
			}
			cursorY = 0;
			ammo2 = 0;
			syncState();
		}
		if (board.scriptFlagY  == 1 && actionMode == 0)
		{
			if (stage < 6)
			{
				stage ++;
				cursorX2 = stage;
				bestPage = Math.max(cursorX2, bestPage);
			} else
			{
				stage = -1;
				lastStage = -1;
				cursorX2 = -1;
			}
			refreshLevel();
		}
		game.gameMode = 0;
		phase = 4;
		currentScreen = -1;
		if (difficulty >= 0 && board.scriptFlagY  == 1)
		{
			changeState(18, true);
			animStep2 = 0;
			animDir2 = 1;
			hintX = difficulty;
			cooldown = data[offsetTable[139] + difficulty];
			difficulty= - 1;
		} else
		{
			changeState(25 + board.scriptFlagY  - 1, true);
		}
		if (game.animationsEnabled)
		{
			currentAnim = 270;
			actionTimer = 0;
		}
		dragging = true;
	}

	private void updateAnimation() {
		boolean flag;
		if (activeMove >= 0)
		{
			animStep ++;
			if (animStep > game.animFrames[1+5][activeMove] - game.animFrames[1+4][activeMove])
				activeMove = - 1;
		}
		if (flashTimer >= 0)
		{
			flashTimer ++;
			if (flashTimer >= 5)
				flashTimer = - 1;
		}
		for (int i = 0; i < 10; i ++)
		{
			if (cooldowns[i] < 0)
				continue;
			cooldowns[i] ++;
			if (cooldowns[i] >= data[offsetTable[126] + i])
				cooldowns[i] = - 1;
		}

		if (attackPower >= 0 && bannerY >= 0)
		{
			attackPower ++;
			if (attackPower > game.animFrames[1+5][bannerY] - game.animFrames[1+4][bannerY])
			{
				attackPower = - 1;
				bannerY = (short)(targetId > 0 ? bannerY- 3 -1 : bannerY==261 ? 625+1362: 625+1370);
			}
		}
		flag = true;
		if (dragItem  == 0 && animSpeed < 0 && selectedUnit < 0 && currentAction == - 1)
			flag = isTargetNear();
		boundsY =  dragItem != 0 ? (short)249 : flag ? cellCounts[0][50] > 0 ? (short)251 : (short)250 : (short)252;
		if (bannerX != targetId)
		{
			if (targetId != 0 && (flag || cellCounts[0][50] > 0))
			{
				bannerY = (short)((targetId > 0 && (0x403f & 1 << cellData[2323 + targetId]) == 0 ? 1 : 0) + (targetId < 0 ? flag ? 261 : 265 : flag ? 257 : 259));
				attackPower = 0;
			} else
			{
				attackPower = - 1;
				bannerY = - 1;
			}
			bannerX = targetId;
		}
	}

	private void handleExit() {
		if (currentAnim < 0 && currentAction >= 0) {
			bufferedMove = currentAction;
			leftTarget = targetId;
			lastCommand = leftTarget;
			actionTarget = selected;
			lastCursorArg = actionTarget;
			if (game.animationsEnabled) {
				currentAnim = 271;
				actionTimer = 0;
			}
			currentAction = - 1;
		}
		if (currentAnim < 0 && currentAction < 0) {
			game.gameMode = 0;
			currentScreen = -1;
			if (hintX < 50) {
				changeState(18, true);
				animStep2 = 0;
				animDir2 = 1;
				cooldown = data[offsetTable[139] + hintX];
			} else {
				changeState(17, true);
			}
			if (game.animationsEnabled) {
				currentAnim = 270;
				actionTimer = 0;
			}
			dragging = true;
		}
	}

	private void updateStep() {
		if (animDir2<0) //running virtual knight to a tip
		{
			animDir2--;
			if (-animDir2-1>game.animFrames[1+5][285]-game.animFrames[1+4][285]) {
				animStep2++;
				if (animStep2<data[offsetTable[139]+hintX+1]-data[offsetTable[139]+hintX]) {
					animDir2=1;
					cooldown=data[offsetTable[139]+hintX]+animStep2;
					dragging=true;
				} else if (bonusStage>=0) { //move to bonus level
					hintX=bonusStage;
					bonusStage=-1;
					currentScreen=-1;
					changeState(17,true);
					dragging=true;
					animDir2=0;
				} else if (board.stateB>=50) {
					changeState(25+board.scriptFlagY-1,true);
					hintX=-1;
					animDir2=0;
				} else {
					if (game.animationsEnabled) {
						currentAnim=271;
						actionTimer=0;
					} else {
						game.gameMode=1;
						phase=4;
						if (bufferedMove>=0) {
							currentAction=bufferedMove;
							bufferedMove=-1;
							targetId=(short)leftTarget;
							selected=actionTarget;
						}
					}
					hintX=-1;
					animDir2=0;
				}
			}
		} else
		{
			animDir2++;
			if (animDir2-1>game.animFrames[1+5][289]-game.animFrames[1+4][289]) //hint text
			{
				animDir2=0;
			}
		}
	}

	private void dispatchCommand() {
		switch(game.pressedKey)
		{
		case 10: // '\n'
			game.gameMode = 2;
			phase = 4;
			game.pressedKey = - 1;
			break;

		case 1: // '\001'
		case 3: // '\003'
		case 7: // '\007'
		case 9: // '\t'
			if (dragItem  != 0 || animSpeed >= 0 || selectedUnit >= 0)
			{
				game.tapState = 0;
				game.pressedKey = - 1;
				break;
			}
			if (game.tapState  == 4)
			{
				if (dropItem  == data[offsetTable[67] + game.pressedKey])
					centerOnUnits();
				game.tapState = 0;
				game.pressedKey = - 1;
				break;
			}
			if (game.keyHoldFrames  >= 4)
			{
				moveLayer(0, data[offsetTable[67] + game.pressedKey]);
				game.pressedKey = - 1;
				break;
			}
			if (game.keyReleased )
			{
				moveLayer(data[offsetTable[67] + game.pressedKey], 0);
				game.pressedKey = - 1;
			}
			break;

		case 4: // '\004'
			scrollLeft();
			countSelected();
			break;

		case 6: // '\006'
			scrollRight();
			countSelected();
			break;

		case 2: // '\002'
			scrollUp();
			countSelected();
			break;

		case 8: // '\b'
			scrollDown();
			countSelected();
			break;

		case 5: // '\005'
			useItem();
			break;

		case 11: // '\013'
			cancelAction();
			game.pressedKey = - 1;
			break;

		case - 1:
			return;
		}

		if (animSpeed >= 0)
		{
			if (game.pressedKey ==4 || game.pressedKey ==6 || game.pressedKey ==2 || game.pressedKey ==8)
				updateNearby();
		}
	}

	private void updateNearby() {
		int i;
		animating = false;
		for (i = game.activePlayer * 50 + 1; i <= (game.activePlayer + 1) * 50 && !animating; i++)
			if ((cellData[5454 + i] + 1 & 0xff) > 1 && (cellData[6060 + i] & 1) == 0 && data[offsetTable[94] + cellData[5656 + i]] % 3 == 0) {
			    animating = (cursorCol + game.objectInfo[18][animSpeed] / 2 - (cellData[5252 + i])) * (cursorCol + game.objectInfo[18][animSpeed] / 2 - (cellData[5252 + i])) + (cursorRow + game.objectInfo[19][animSpeed] / 2 - (cellData[5353 + i])) * (cursorRow + game.objectInfo[19][animSpeed] / 2 - (cellData[5353 + i])) <= hintBytes[game.activePlayer] * hintBytes[game.activePlayer];

			}
	}

	private void useItem() {

		if(animSpeed < 0 && dragItem == 0)
		{
			updateMap();
			return;
		}
		if(dragItem != 0)
		{
			cellData[6161 + -dragItem] = cursorCol;
			cellData[6262 + -dragItem] = cursorRow;
			targetId = dragItem;
			dragItem = 0;
			currentAction = 135;
			if (game.animationsEnabled) {
				currentAnim = 270;
				actionTimer = 0;
			}
			game.pressedKey = - 1;
			return;
		}
		if(animSpeed >= 0)
		{
			if(game.playerStats[game.activePlayer][1] >= 50 && animSpeed < 15)
			{
				game.pressedKey = - 1;
				return;
			}
			if(game.playerStats[game.activePlayer][4] >= costTable[costIndex[6] + animSpeed])
			{
				if(canPlaceAt(cursorCol, cursorRow, animSpeed))
				{
					game.playerStats[game.activePlayer][4] -= costTable[costIndex[6] + animSpeed];
					if(animSpeed < 15)
						spawnUnit(animSpeed, cursorCol, cursorRow, 0, 0, false);
					else
					{
						tileMap[cursorRow][cursorCol] = (short)(1001 + game.activePlayer * 100);
						phase = 4;
					}
				}
			} else
			{
				cooldowns[5] = 0;
			}
		}
		game.pressedKey = - 1;
	}

	private void cancelAction() {
		if (dragItem != 0) {
			targetId = dragItem;
			dragItem = 0;
			currentAction = 135;
			if (game.animationsEnabled) {
				currentAnim = 270;
				actionTimer = 0;
				return;
			} else {
				return;
			}
		} else if(animSpeed >= 0)
		{
			animSpeed = - 1;
			return;
		}
		if(selectedUnit >= 0 || cellCounts[0][50] > 0)
		{
			selectedUnit = - 1;
			clearLayer(0);
			return;
		} else
		{
			game.gameMode = 0;
			currentScreen = -1;
			changeState(1, true);
			if (game.animationsEnabled)
			{
				currentAnim = 270;
				actionTimer = 0;
			}
			return;
		}
	}

	final void resetPending() {
		if (game.gameMode  == 1)
		{
			game.gameMode = 0;
			currentScreen = -1;
			changeState(1, true);
		}
	}

}
