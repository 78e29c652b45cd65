public final class Battle {

  static final boolean flagA = false;
  static final boolean flagB = false;
  static final boolean flagC = false;
  static final int boardSize = 128;
  static final byte COST_LIMIT = 20;
  static final byte DEPTH_LIMIT = 15;
  static final byte MAX_SPEED = 10;
  static final byte MIN_STEP = 5;
  byte[] hintTable = new byte[60];
  byte[][] cellScores = new byte[2][2];
  byte[] pathPoints = new byte[6];
  byte[] hitIndex = new byte[3];
  byte[] pathLength = new byte[3];
  byte[][][] pathBuf = new byte[3][2][96];
  byte[] pathOrder = new byte[3];
  byte[][][] candidates = new byte[2][3][10];
  byte[] savedCells = new byte[10];
  byte cellFlag;
  byte prevCellFlag;
  byte dirIndex;
  byte candidateCount;
  byte[] deltaPair = new byte[2];

  byte[] state = new byte[400];
  byte[][][] boardLayers = new byte[2][4][400];
  int head;
  int count;
  byte[] bonusByTeam = new byte[2];
  byte[] thresholdB = new byte[2];
  byte[] dataZ = new byte[6];
  byte[] energyCount = new byte[2];
  byte[] limitB = new byte[2];
  byte[] energyLimit = new byte[2];
  byte[] tableSlice = new byte[14];
  byte[] levelTable;
  byte[] radiusTable;
  long maskLow;
  long availableSlots;
  long lockedSlots;
  int lastIndex;
  byte scriptFlagY;
  byte stateB;
  byte scriptFlagB;
  byte scriptFlagC;
  int aiTick;
  byte bestIndex;
  int colorToMove;
  int currentIndex;
  int maxDistance;
  byte[][][] mapData;
  boolean[] activeFlags = new boolean[3];
  byte[] spawnCounter = new byte[3];
  boolean[] lockFlags = new boolean[3];
  boolean[] markFlags = new boolean[3];
  boolean pendingFlag;
  byte maxRandom;
  byte lastStepA;
  byte lastStepB;
  int counterA;
  int counterB;
  int counterC;
  byte[][] groupCounts = new byte[2][3];
  byte[] intervals = new byte[3];
  int[] deadlineTime = new int[3];
  byte lastFlag;
  byte[] handCounts = new byte[3];
  byte[][] historyTable = new byte[3][10];
  byte moveFlag;
  GameWorld world;
  GameContext context;
  short[][] scoreTable;
  private byte[] tableBytes;
  private short[] offsets;
  private short[] rangeTable2;
  private short[] groupIndex;
  private short[][] grid;
  private byte[][] actorHeads;
  private byte[][] actorData;
  private byte[] unitData;
  private short[][] cursorPos;
  private byte[][] limitTable;
  private byte[][] markerData;
  private byte[][] markerHeads;
  private byte[][] cellKinds;
  private byte[][] costValues;

  final void prepareFrame(){
    try{
    
          for(scanIndex=1;scanIndex<=100;scanIndex++){
            unitData[5454+scanIndex]=0;
      }
      for(scanIndex=1;scanIndex<=100;scanIndex++){
        unitData[1616+scanIndex]=0;
      }
      for(scanIndex=0;scanIndex<2;scanIndex++){
        for(innerIndex=0;innerIndex<10;innerIndex++){
          cursorPos[scanIndex][innerIndex]=0;
        }
      }
      	
      for(scanIndex=0;scanIndex<=4;scanIndex++)
      	{
      		limitTable[scanIndex][50]=0;
    	}
    count=0;
    head=0;
    for(scanIndex=0;scanIndex<400;scanIndex++){
      state[scanIndex]=0;
      for(innerIndex=0;innerIndex<4;innerIndex++)
      {
        boardLayers[0][innerIndex][scanIndex]=boardLayers[1][innerIndex][scanIndex]=0;
      }

    }
    for(scanIndex=0;scanIndex<10;scanIndex++)
      {
        for(innerIndex=0;innerIndex<18;innerIndex++)
        {
          scoreTable[innerIndex][scanIndex]=-1;
        }
      }
      for(scanIndex=0;scanIndex<50;scanIndex++)
      {
        markerData[1][scanIndex]=-1;
        markerData[6][scanIndex]=-1;
      }
      //-1代表没东西
    for(scanIndex=0;scanIndex<11;scanIndex++)
      {
        for(innerIndex=0;innerIndex<18;innerIndex++)
        {
          markerHeads[innerIndex][scanIndex]=-1;
        }
      }
      for(scanIndex=0;scanIndex<90;scanIndex++)
      {
        actorData[4][scanIndex]=-1;
      }
      for(scanIndex=0;scanIndex<boardSize;scanIndex++)
      {
        for(innerIndex=0;innerIndex<boardSize;innerIndex++)
        {
          actorHeads[innerIndex][scanIndex]=-1;
        }
      }
      buildBuckets();

    for(scanIndex=0;scanIndex<4;scanIndex++)
    {
      for(innerIndex=0;innerIndex<boardSize;innerIndex++)
      { 
          if(world.saveVersion<2){
          world.colorCache[0][scanIndex][innerIndex]=0;
        } else if(world.saveVersion<3){
          world.scoreRows[scanIndex][innerIndex]=0;
        }
      }
    }
          if(world.saveVersion<2){
      layer=1;
          }
    for(scanIndex=0;scanIndex<5;scanIndex++){
    	for(innerIndex=0;innerIndex<19;innerIndex++)
    	{
      		cellKinds[scanIndex][innerIndex]=tableBytes[offsets[27+scanIndex]+innerIndex];
      	}
    }
    for(scanIndex=0;scanIndex<3;scanIndex++){
    	for(innerIndex=0;innerIndex<25;innerIndex++)
    	{
    		costValues[scanIndex][innerIndex]=tableBytes[offsets[35+scanIndex]+innerIndex];
    	}
    }
    //两方各自的初始值
    for(scanIndex=0;scanIndex<2;scanIndex++)
      {
        world.pairBuffer[scanIndex]=2;
        thresholdB[scanIndex]=6;
        bonusByTeam[scanIndex]=8;
        dataZ[3*scanIndex]=dataZ[3*scanIndex+1]=dataZ[3*scanIndex+2]=10;
        energyCount[scanIndex]=100;
        limitB[scanIndex]=10;
        energyLimit[scanIndex]=20;
        for(innerIndex=0;innerIndex<2;innerIndex++){
        
          cellScores[scanIndex][innerIndex]=tableBytes[offsets[16]+scanIndex*2+innerIndex];
        }
      }
      for(scanIndex=0;scanIndex<60;scanIndex++){
        hintTable[scanIndex]=0;
      }
      lockedSlots=0L;
      maskLow=0L;
      //每个掩码由6个字节拼成
      for(scanIndex=0;scanIndex<6;scanIndex++){
        maskLow|=((long)(tableBytes[offsets[127]+6*Math.min(context.stage,7)+scanIndex]&255)<<(scanIndex<<3));
        lockedSlots|=((long)(tableBytes[offsets[128]+6*Math.min(context.stage,7)+scanIndex]&255)<<(scanIndex<<3));
      }
      availableSlots=281138895495613L;
      tableBytes[offsets[52]+10]=-1;
      lastIndex=-1;
      for(scanIndex=offsets[92];scanIndex<offsets[93];scanIndex++)
      {
        tableSlice[scanIndex-offsets[92]]=tableBytes[scanIndex];
      }
      for(scanIndex=offsets[93];scanIndex<offsets[94];scanIndex++)
      {
        levelTable[scanIndex-offsets[93]]=tableBytes[scanIndex];
      }
      for(scanIndex=offsets[65];scanIndex<offsets[66];scanIndex++)
      {
        radiusTable[scanIndex-offsets[65]]=tableBytes[scanIndex];
      }

            for(scanIndex=offsets[118];scanIndex<offsets[119];scanIndex++){
        if(tableBytes[scanIndex]==11){
          tableBytes[scanIndex]=17;
        }
        if(tableBytes[scanIndex]==7){
          tableBytes[scanIndex]=18;
        }
      }
      scriptFlagY=0;
      stateB=0;
      scriptFlagB=10;
      scriptFlagC=10;
      aiTick=-1;
      bestIndex=(byte)(-1);
      counterC=0;
      counterB=0;
      counterA=0;
      lastStepB=-1;
      lastStepA=-1;
    for(scanIndex=0;scanIndex<3;scanIndex++)
    {
        activeFlags[scanIndex]=false;
        groupCounts[0][scanIndex]=groupCounts[1][scanIndex]=-1;
        intervals[scanIndex]=-1;
        spawnCounter[scanIndex]=0;
        lockFlags[scanIndex]=markFlags[scanIndex]=false;
        for(innerIndex=0;innerIndex<=8;innerIndex++){
          historyTable[scanIndex][innerIndex]=-1;
        }
        historyTable[scanIndex][9]=0;
        handCounts[scanIndex]=0;
      }
      
      maxRandom=1;
      pendingFlag=false;
      lastFlag=0;
      moveFlag=0;
    world.currentPhase=0;
    world.finished=false;
    world.paused=false;
        }catch(Exception e){
        }
  }

  private byte layer;
  private int scanIndex;
  private int innerIndex;
  private int freedCount;


    private byte searchPath(int startY,int startX,int targetY,int targetX,int offset) {
    try {
      planCandidates(startX,startY,targetX,targetY);
      for(scanIndex=0;scanIndex<candidateCount;scanIndex++){
        computePaths();
        if(!blockedFlags[0]&&!blockedFlags[1]){
          findNearestCandidate();
          if(bestCandidate<0){
            pathLength[pathOrder[0]]=(byte)(candidates[0][2][scanIndex]+1);
          } else {
            pathLength[pathOrder[(bestCandidate&1)+1]]=(byte)((bestCandidate>>1)+1);
            blockedFlags[bestCandidate&1]=true;
            rebuildPath(false);
            blockedFlags[bestCandidate&1]=false;
          }
          break;
        }
        rebuildPath(true);
        if(pathLength[pathOrder[0]]+offset>=50){
          break;
        }
      }
      for(restoreIndex=0;restoreIndex<candidateCount;restoreIndex++){
        if(candidates[1][0][restoreIndex]>=0){
          world.mapTiles[candidates[1][1][restoreIndex]][candidates[1][0][restoreIndex]]=savedCells[restoreIndex];
        }
      }
      if(enableFlag&&pathLength[pathOrder[0]]>0){
        accumulatedCost+=pathLength[pathOrder[0]];
      }
      if(pathLength[pathOrder[0]]+offset>=50){
        pathLength[pathOrder[0]]=(byte)(50-offset);
      }
      for(scanIndex=0;scanIndex<pathLength[pathOrder[0]];scanIndex++){
        mapData[0][currentIndex][scanIndex+offset]=pathBuf[pathOrder[0]][0][scanIndex];
        mapData[1][currentIndex][scanIndex+offset]=pathBuf[pathOrder[0]][1][scanIndex];
      }
      unitData[1010+currentIndex]=0;
      unitData[1313+currentIndex]=0;
      return pathLength[pathOrder[0]];
    } catch (Exception e) {
      return pathLength[pathOrder[0]];
    }
  }
  private int pathLength2;
  private int loopIndex;
  private int dirCount;
  private int stepRatio;
  private boolean[] blockedFlags = new boolean[3];
  private int restoreIndex;
  private int distanceTemp;
    private byte planMove(int startY,int startX,int targetY,int targetX) {
    try {
      pathSteps[0][0]=(byte)startX;
      pathSteps[1][0]=(byte)startY;
      pathLength2=1;
      planCandidates(startX,startY,targetX,targetY);
      //搜索候选点
      for(scanIndex=0;scanIndex<candidateCount;scanIndex++){
        computePaths();
        if(!blockedFlags[0]&&!blockedFlags[1]){
          findNearestCandidate();
          pathSteps[0][pathLength2]=bestCandidate<0?candidates[0][0][scanIndex]:pathBuf[pathOrder[(bestCandidate&1)+1]][0][bestCandidate>>1];
          pathSteps[1][pathLength2]=bestCandidate<0?candidates[0][1][scanIndex]:pathBuf[pathOrder[(bestCandidate&1)+1]][1][bestCandidate>>1];
          for(restoreIndex=0;restoreIndex<candidateCount;restoreIndex++){
            if(candidates[1][0][restoreIndex]>=0){
              world.mapTiles[candidates[1][1][restoreIndex]][candidates[1][0][restoreIndex]]=savedCells[restoreIndex];
            }
          }
          return (byte)(pathLength2);
        } else if(blockedFlags[0]&&pathLength[pathOrder[1]]<pathLength[pathOrder[2]]||!blockedFlags[1]){
          innerIndex=1;
        } else {
          innerIndex=2;
        }
        //取所选绕行路线的中点作为中转点
        pathSteps[0][pathLength2]=pathBuf[pathOrder[innerIndex]][0][pathLength[pathOrder[innerIndex]]/2];
        pathSteps[1][pathLength2]=pathBuf[pathOrder[innerIndex]][1][pathLength[pathOrder[innerIndex]]/2];
        scanIndex=hitIndex[pathOrder[innerIndex]];
        pathLength2++;
      }
      bestDist2 = 0;
      pathSteps[0][pathLength2]=(byte)targetX;
      pathSteps[1][pathLength2]=(byte)targetY;
      for(restoreIndex=0;restoreIndex<candidateCount;restoreIndex++){
        if(candidates[1][0][restoreIndex]>=0){
          world.mapTiles[candidates[1][1][restoreIndex]][candidates[1][0][restoreIndex]]=savedCells[restoreIndex];
        }
      }
      return (byte)(pathLength2);
    } catch (Exception e) {
      return (byte)(pathLength2);
    }
  }
  private int bestDist2;
  private int bestCandidate;
  private int searchLimit;

  private void findNearestCandidate(){
    bestDist2 = (unitData[1717+currentIndex]-candidates[0][0][scanIndex])*(unitData[1717+currentIndex]-candidates[0][0][scanIndex])+(unitData[1818+currentIndex]-candidates[0][1][scanIndex])*(unitData[1818+currentIndex]-candidates[0][1][scanIndex]);
    bestCandidate=-1;
    if(bestDist2>maxDistance){
      searchLimit=pathLength[pathOrder[pathLength[pathOrder[1]]>pathLength[pathOrder[2]]?1:2]]*2;
      for(restoreIndex=0;restoreIndex<searchLimit;restoreIndex++){
        if(pathLength[pathOrder[(restoreIndex&1)+1]]>restoreIndex>>1){
          distanceTemp = (unitData[1717+currentIndex]-pathBuf[pathOrder[(restoreIndex&1)+1]][0][restoreIndex>>1])*(unitData[1717+currentIndex]-pathBuf[pathOrder[(restoreIndex&1)+1]][0][restoreIndex>>1])+(unitData[1818+currentIndex]-pathBuf[pathOrder[(restoreIndex&1)+1]][1][restoreIndex>>1])*(unitData[1818+currentIndex]-pathBuf[pathOrder[(restoreIndex&1)+1]][1][restoreIndex>>1]);
          if(distanceTemp<bestDist2){
            bestDist2=distanceTemp;
            bestCandidate=restoreIndex;
            if(distanceAt(pathBuf[pathOrder[(restoreIndex&1)+1]][0][restoreIndex>>1],pathBuf[pathOrder[(restoreIndex&1)+1]][1][restoreIndex>>1])>>3<=maxDistance){
              break;
            }
          }
        }
      }
    }
  }
  private byte[][] pathSteps = new byte[2][50];

  private byte resultA;
  private byte resultB;
  private byte stepIndex;
  private boolean enableFlag = true;
  private byte accumulatedCost;
    private byte scoreSegment(int startY,int startX,int targetY,int targetX) {
    resultB=0;
    //类型14~16不走寻路
    if((1<<unitData[2323+currentIndex]&0x1c000)==0)
    {
        resultA=planMove(startY,startX,targetY,targetX);
        for(stepIndex=0;stepIndex<resultA;stepIndex++)
        {
          resultB+=searchPath((int)pathSteps[1][stepIndex],(int)pathSteps[0][stepIndex],(int)pathSteps[1][stepIndex+1],(int)pathSteps[0][stepIndex+1],resultB);
          if(!blockedFlags[0]&&!blockedFlags[1]){
            break;
          }
        }
    } else {
      if(unitData[1919+currentIndex]==127*1){
        return resultB=0;
      }
      unitData[1919+currentIndex]=0;
      unitData[1515+currentIndex]=5;
    }
    if(resultB==0&&unitData[1919+currentIndex]==0){
      unitData[1515+currentIndex]+=unitData[1515+currentIndex]>0?1:-1;
      if(unitData[1515+currentIndex]>=5||unitData[1515+currentIndex]<=-5){
        if(moveFlag!=0&&colorToMove==world.altFlag&&unitData[4646+currentIndex]==unitData[4545+currentIndex]-3&&deadlineTime[unitData[4848+currentIndex]]>world.scrollY){
          unitData[1515+currentIndex]-=unitData[1515+currentIndex]>0?1:-1;
        } else {
          unitData[1515+currentIndex]=0;
          if(unitData[4545+currentIndex]>0&&unitData[4646+currentIndex]>=0&&unitData[1717+currentIndex]==unitData[3535+unitData[4646+currentIndex]*101*2+currentIndex]&&unitData[1818+currentIndex]==unitData[3636+unitData[4646+currentIndex]*101*2+currentIndex]){
            unitData[4646+currentIndex]++;
            if(unitData[4646+currentIndex]>=unitData[4545+currentIndex]){
              unitData[4545+currentIndex]=0;
            }
          }
          unitData[1717+currentIndex]=unitData[0+currentIndex];
          unitData[1818+currentIndex]=unitData[101+currentIndex];
        }
      }
    }
    return resultB;
  }
  private int retreatCode;
  private int bestX;
  private int bestY;


    private void refineSegment(int startY,int startX,int targetY,int targetX) {
    if(cellKinds[3][unitData[2323+currentIndex]]<=0){
      unitData[1111+currentIndex]=scoreSegment(startY,startX,targetY,targetX);
    }
    else{
      byte index;
          enableFlag = false;
          unitData[1111+currentIndex]=scoreSegment(startY,startX,targetY,targetX);
          enableFlag = true;
      int retreatTrail=Math.min((int)cellKinds[3][unitData[2323+currentIndex]],(int)unitData[1111+currentIndex]);
      //找出路径上第一个落在对方范围内的格子
      for(index=0;index<retreatTrail&&(grid[mapData[1][currentIndex][index]][mapData[0][currentIndex][index]]<rangeTable2[groupIndex[2]+(colorToMove^1)*2]||grid[mapData[1][currentIndex][index]][mapData[0][currentIndex][index]]>rangeTable2[groupIndex[2]+(colorToMove^1)*2+1]);index++){}
      if(index<retreatTrail){
        tryRetreat(mapData[0][currentIndex][index],mapData[1][currentIndex][index]);
      }
    }
  }
  private void tryRetreat(byte sx,byte sy){
      int supportCosts=unitData[1111+currentIndex]-unitData[1010+currentIndex];
      byte retreatX=mapData[0][currentIndex][unitData[1111+currentIndex]-1];
      byte retreatY=mapData[1][currentIndex][unitData[1111+currentIndex]-1];
      accumulatedCost=0;
      unitData[1111+currentIndex]=scoreSegment(unitData[101+currentIndex],unitData[0+currentIndex],retreatY,retreatX);
      if(accumulatedCost>supportCosts+10){
            retreatCode=126*1;
            bestX=sx;
            bestY=sy;
            refreshCell(currentIndex,0,false);
        }
  }

  private void planCandidates(int startX,int startY,int targetX,int targetY){
    try {
      computeDirection(targetX-startX,targetY-startY);
      for(scanIndex=0;scanIndex<3;scanIndex++){
        pathPoints[scanIndex<<1]=(byte)startX;
        pathPoints[(scanIndex<<1)+1]=(byte)startY;
      }
      buildPathSet();
      //-------------预处理出路径----------
      //选择最好的路线
      innerIndex=1000;
      for(scanIndex=0;scanIndex<3;scanIndex++){
        if(hitIndex[scanIndex]<innerIndex){
          innerIndex=hitIndex[scanIndex];
          pathOrder[0]=(byte)scanIndex;
        }
      }
      pathOrder[1]=(byte)((pathOrder[0]+1)%3);
      pathOrder[2]=(byte)((pathOrder[0]+2)%3);
      cellFlag=0;
      candidateCount=0;
      if(hitIndex[pathOrder[0]]>0){
        for(scanIndex=0;scanIndex<pathLength[pathOrder[0]];scanIndex++){
          //遍历最优路，找到最优路上每块受阻的block,并算连接点
          //最优路每格通行性信息
          prevCellFlag = cellFlag;
          byte cellX=pathBuf[pathOrder[0]][0][scanIndex];
          byte cellY=pathBuf[pathOrder[0]][1][scanIndex];
          cellFlag = grid[cellY][cellX]==0?(byte)0:isPassable(cellX,cellY);
          if(prevCellFlag==0 && cellFlag!=0){
            //断块
            if(candidateCount>=10){
            break;
            }
            candidates[0][0][candidateCount]=(byte)(scanIndex==0?startX:pathBuf[pathOrder[0]][0][scanIndex-1]);
            candidates[0][1][candidateCount]=(byte)(scanIndex==0?startY:pathBuf[pathOrder[0]][1][scanIndex-1]);
            candidates[0][2][candidateCount]=(byte)(scanIndex-1);
            candidates[1][0][candidateCount]=-1;
            candidateCount++;
          } else if(prevCellFlag!=0 && cellFlag==0){
            //上块终点
            candidates[1][0][candidateCount-1]=cellX;
            candidates[1][1][candidateCount-1]=cellY;
            candidates[1][2][candidateCount-1]=(byte)(scanIndex);
            savedCells[candidateCount-1]=world.mapTiles[cellY][cellX];
            world.mapTiles[cellY][cellX]=(byte)(256-candidateCount);
          }
        }
      }
    } catch (Exception e) {}
  }

    private void computeDirection(int dx,int dy) {
    dirIndex = 0;
    //方向索引
    if(dx>0){
    dirIndex+=4;
    } else {
    dx *= -1;
    }
    if(dy>0){
    dirIndex+=2;
    } else {
    dy *= -1;
    }
    if(dx>dy){
      dirIndex++;
      deltaPair[0]=(byte)(dx-dy);
      deltaPair[1]=(byte)(dy);
    } else {
      deltaPair[0]=(byte)(dy-dx);
      deltaPair[1]=(byte)(dx);
    }
      //方向和移动量存好
  }
  private void buildPathSet(){
    for(scanIndex=0;scanIndex<3;scanIndex++){
      pathLength[scanIndex]=(byte)(deltaPair[0]+deltaPair[1]);
      hitIndex[scanIndex]=0;
    }

    for(loopIndex=0;loopIndex<2;loopIndex++){
      //前两条路线：两个方向先后走完，顺序相反
      freedCount=0;
      for(scanIndex=loopIndex;scanIndex!=2-3*loopIndex;scanIndex+=1-2*loopIndex){
        for(innerIndex=0;innerIndex<deltaPair[scanIndex];innerIndex++){
          pathPoints[loopIndex<<1]+=tableBytes[offsets[0]+(dirIndex*4+scanIndex*2)];
          pathPoints[(loopIndex<<1)+1]+=tableBytes[offsets[0]+(dirIndex*4+scanIndex*2+1)];
          pathBuf[loopIndex][0][freedCount]=pathPoints[loopIndex<<1];
          pathBuf[loopIndex][1][freedCount]=pathPoints[(loopIndex<<1)+1];
          hitIndex[loopIndex]+=grid[pathPoints[(loopIndex<<1)+1]][pathPoints[loopIndex<<1]]==0?(byte)0:isPassable(pathPoints[loopIndex<<1],pathPoints[(loopIndex<<1)+1]);
          freedCount++;
        }
      }
    }
    //第三条路线：按比例交替两个方向
    loopIndex=0;
    dirCount=0;
    stepRatio=deltaPair[1]>0?deltaPair[0]*50/deltaPair[1]:1000000;
    innerIndex=stepRatio;
    for(scanIndex=0;scanIndex<deltaPair[0]+deltaPair[1];scanIndex++){
      //z形/s形移动法
      if(innerIndex>=50&&loopIndex<deltaPair[0]||dirCount>=deltaPair[1]){
        pathPoints[4]+=tableBytes[offsets[0]+(dirIndex*4+0)];
        pathPoints[5]+=tableBytes[offsets[0]+(dirIndex*4+1)];
        loopIndex++;
        innerIndex-=50;
      } else {
        pathPoints[4]+=tableBytes[offsets[0]+(dirIndex*4+2)];
        pathPoints[5]+=tableBytes[offsets[0]+(dirIndex*4+3)];
        dirCount++;
        innerIndex+=stepRatio;
      }
      pathBuf[2][0][scanIndex]=pathPoints[4];
      pathBuf[2][1][scanIndex]=pathPoints[5];
      hitIndex[2]+=grid[pathPoints[5]][pathPoints[4]]==0?(byte)0:isPassable(pathPoints[4],pathPoints[5]);
    }
  }
}
