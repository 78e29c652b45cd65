public final class Battle {

    static final boolean flagA    = false;
    static final boolean flagB     = false;
    static final boolean flagC      = false;
    static final int    boardSize          = 128;
    static final int    CAPACITY        = 128;
    static final byte   DEPTH_LIMIT            = 15;
    byte      mapHeight;
    byte      originX;
    byte      originY;
    static final byte   LIMIT_N         = 15;
    static final byte   LIMIT_O         = 15;
    static final byte   ruleHigh          = 17;
    static final byte   ruleLimit        = 19;

    byte[][]  cellScores    = new byte[2][2];
    byte[]  bonusByTeam       = new byte[2];
    byte[]  thresholdB       = new byte[2];
    byte[]  dataZ         = new byte[6];
    byte[]  energyCount         = new byte[2];
    byte[]  energyLimit        = new byte[2];
    byte[]  tableSlice         = new byte[14];
    byte[]  levelTable;
    long    maskLow;
    long    availableSlots;
    long    lockedSlots;
    byte    scriptFlagY;
    int     colorToMove;
    int     currentIndex;
    int     maxDistance;
    int     score;
    byte    maxRandom;
    byte    lastStepA;
    byte    lastStepB;

    byte[]  handCounts = new byte[3];
    MainCanvas world;
    GameScreen context;

    private byte[]                    tableBytes;
    private short[]                offsets;
    private short[][]                 grid;
    private byte[]                    unitData;
    private short[][]                 cursorPos;
    private byte[][]                  cellKinds;
    private byte[][]                  costValues;

    /** Removes unit {@code cell} from the board and checks whether its side has lost. */
    private void removeStone(int cell) {
        unitData[5454 + cell] = 0;
        if ((unitData[5656 + cell]==4 || unitData[5656 + cell]==12)
                && unitData[6868 + cell]>=0) {
            maskLow &= ~(1L << unitData[6868 + currentIndex]);
        }
        // clear the unit's footprint on the grid
        for (int _r=unitData[6464+cell]; _r<unitData[6464+cell]+world.tileData[19][unitData[5656+cell]]; _r++) {
            for (int _c=unitData[6363+cell]; _c<unitData[6363+cell]+world.tileData[18][unitData[5656+cell]]; _c++)
                grid[_r][_c] = 0;
        }
        cursorPos[(cell-1)/50][1]--;
        updateGroupStats((cell-1)/50);
        context.phase = 4;
        if ((cell-1)/50==world.altFlag && tableBytes[offsets[94]+unitData[5656+cell]]%3==0)
            handCounts[unitData[6666+cell]]--;
        if ((cell-1)/50==world.fileFlag)
            cursorPos[world.fileFlag][8]++;
        else
            cursorPos[world.fileFlag][6]++;
        // defeat check for the side that lost the unit
        if (scriptFlagY!=0) return;
        if ((cell-1)/50!=world.fileFlag) {
            if (lastStepA==0 && cursorPos[(cell-1)/50][0]<=0 && cursorPos[(cell-1)/50][1]<=0)
                scriptFlagY=1;
            if (lastStepA==1) {
                scriptFlagY=1;
                for (int _j=(cell-1)/50*50+1; _j<=((cell-1)/50+1)*50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)>1 && tableBytes[offsets[94]+unitData[5656+_j]]%3==0) { scriptFlagY=0; break; }
            }
            if (lastStepA>50) {
                scriptFlagY=1;
                for (int _j=(cell-1)/50*50+1; _j<=(cell-1)/50*50+lastStepA-50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)>1) { scriptFlagY=0; break; }
            }
        }
        if ((cell-1)/50==world.fileFlag) {
            if (lastStepB==0 && cursorPos[(cell-1)/50][0]<=0 && cursorPos[(cell-1)/50][1]<=0)
                scriptFlagY=2;
            if (lastStepB==1) {
                scriptFlagY=2;
                for (int _j=(cell-1)/50*50+1; _j<=((cell-1)/50+1)*50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)>1 && tableBytes[offsets[94]+unitData[5656+_j]]%3==0) { scriptFlagY=0; break; }
            }
            if (lastStepB>50) {
                for (int _j=(cell-1)/50*50+1; _j<=(cell-1)/50*50+lastStepB-50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)<=1) { scriptFlagY=2; return; }
            }
        }
    }  // end removeStone

    /** Validates the target of slot {@code cell} (0 = main target) of the current unit; clears it when invalid. */
    private boolean placeStone(int cell) {
        int    _dist=0;
        if (cell>0) {
            _dist = getLevel(cell);
        }
        byte      _pm;
        int   _baseP, _stP, _ownP;
        _pm=unitData[1919+cell*101+currentIndex];
        _baseP =_pm>0?0:5252;
        _ownP  =_pm>0?101:5353;
        _stP   =_pm>0?1616:5454;
        int _ownP2 =_pm>0?3030:5858;
        int _dmabs=Math.abs(_pm);
        int _mcR=distanceAt(unitData[0+currentIndex], unitData[101+currentIndex])>>3;
        int    _mcP=_mcR<=cellKinds[1][unitData[2323+currentIndex]]?1:0;
        int _mcL=evaluatePoint(cell);
        int _mcLP=_mcL<=cellKinds[1][unitData[2323+currentIndex]]?1:0;
        if (cell==0 && _mcLP!=0) {
            if (_dmabs<=100 && _baseP==0) { unitData[1717+currentIndex]=unitData[_baseP+_dmabs]; unitData[1818+currentIndex]=unitData[_ownP+_dmabs]; }
            maxDistance=cellKinds[3][unitData[2323+currentIndex]]; }
        boolean _ok=true;
        if (cell==0 && _mcLP!=0) {
            score=_mcL;
        }
        if (unitData[1919+currentIndex]==127 && cell>0 && _mcL>costValues[1][tableBytes[offsets[34]+unitData[2323+currentIndex]*3+(cell-1)]]) {
            unitData[2828+currentIndex]&=~(1<<(cell-1));
            unitData[1515+currentIndex]=0;
            unitData[1919+currentIndex]=0;
            unitData[1919+cell*101+currentIndex]=0; _ok=false;
        }
        else if (_dmabs==126 && (cell>0 && _mcL>costValues[1][tableBytes[offsets[34]+unitData[2323+currentIndex]*3+(cell-1)]] || grid[unitData[1818+currentIndex]][unitData[1717+currentIndex]]<1001 || grid[unitData[1818+currentIndex]][unitData[1717+currentIndex]]>1200)) {
            if (cell>0) { unitData[2828+currentIndex]&=~(1<<(cell-1)); }
            else {        unitData[1515+currentIndex]=0; unitData[1111+currentIndex]=0; unitData[1717+currentIndex]=unitData[0+currentIndex]; unitData[1818+currentIndex]=unitData[101+currentIndex]; score=0; maxDistance=0; }
            unitData[1919+cell*101+currentIndex]=0; _ok=false;
        }
        else if (_dmabs<=100 && (((unitData[_stP+_dmabs]+1&0xFF)<=1 || unitData[3131+cell*101+currentIndex]!=unitData[_ownP2+_dmabs]) && (_mcLP!=0 || unitData[1515+currentIndex]<=0)
         || _mcP!=0&&_mcLP==0
         || (cell>0||(0x1C000&1<<unitData[2323+currentIndex])!=0) && (_mcL>(cell>0?costValues[1][tableBytes[offsets[34]+unitData[2323+currentIndex]*3+(cell-1)]]:cellKinds[3][unitData[2323+currentIndex]])||_mcL<=(0x10000>>unitData[2323+currentIndex]&1))
         || cell>0 && unitData[1414+currentIndex]==1 && !isWithinRange(_dist, cell))) {
            if (cell>0) { unitData[2828+currentIndex]&=~(1<<(cell-1)); }
            else { unitData[1515+currentIndex]=0; unitData[1111+currentIndex]=0; unitData[1717+currentIndex]=unitData[0+currentIndex]; unitData[1818+currentIndex]=unitData[101+currentIndex]; score=0; maxDistance=0; }
            unitData[1919+cell*101+currentIndex]=0; _ok=false; }
        if (_ok) {
            if (cell!=0) {
                if ((unitData[2828+currentIndex]&(1<<(cell-1)))==0) {
                    unitData[707+(cell-1)*101+currentIndex]=(byte)_dist;
                    if (unitData[404+(cell-1)*101+currentIndex]==unitData[707+(cell-1)*101+currentIndex]) unitData[2828+currentIndex]|=(1<<(cell-1));
                } else {
                    unitData[404+(cell-1)*101+currentIndex]=unitData[707+(cell-1)*101+currentIndex]=(byte)_dist;
                    if ((0x403F&1<<unitData[2323+currentIndex])!=0 && unitData[1414+currentIndex]==0 && unitData[2323+currentIndex]<14)
                        unitData[707+currentIndex]=unitData[404+currentIndex]=(byte)_dist;
                }
            }
        }
        return _ok;
    } // end placeStone

    /** Keeps the tracked target in slot 5757 while it is alive and in range, else clears it. */
    private void updateTerritory(byte _mv) { byte _mpk;
        {
        int _msBase =(_mpk=unitData[5757+currentIndex])>0?1616:5454;
        int _msOwner=_mpk>0?3030:5858;
        int _msAb  =Math.abs(_mpk);
        if ((unitData[_msBase+_msAb]+1&0xFF)>1 && unitData[5959+currentIndex]==unitData[_msOwner+_msAb]
                && getScore()<=costValues[1][_mv]) {
            unitData[7070+currentIndex]=(byte)computeNext();
        } else {
            unitData[5757+currentIndex]=0; } } }

    // ---- Distance measurement ----

    /** Table distance from the current unit to the target of slot {@code cell}; 127 when out of table range. */
    private int evaluatePoint(int cell) {
        byte _pm=unitData[1919+cell*101+currentIndex];
        int _ox, _oy;
        if (cell!=0 && _pm<=100) {
            if (_pm>0) { _ox=unitData[0+_pm]; _oy=unitData[101+_pm]; }
            else { byte _pkd=tableBytes[offsets[48]+tableBytes[offsets[34]+unitData[2323+currentIndex]*3+cell-1]];
             if (_pkd!=3) { _ox=unitData[5252+(-_pm)]; _oy=unitData[5353+(-_pm)]; }
             else { _ox=clamp(unitData[0+currentIndex],unitData[6363+(-_pm)],unitData[6363+(-_pm)]+world.tileData[18][unitData[5656+(-_pm)]]-1);
                    _oy=clamp(unitData[101+currentIndex],unitData[6464+(-_pm)],unitData[6464+(-_pm)]+world.tileData[19][unitData[5656+(-_pm)]]-1); } }
        } else { _ox=unitData[1717+currentIndex]; _oy=unitData[1818+currentIndex]; }
        int _dx=_ox-unitData[0+currentIndex];
        int _dy=_oy-unitData[101+currentIndex];
        if (_dx<=DEPTH_LIMIT && _dy<=DEPTH_LIMIT && _dx>=-DEPTH_LIMIT && _dy>=-DEPTH_LIMIT)
            return (tableBytes[offsets[4]+31*(_dy+DEPTH_LIMIT)+_dx+DEPTH_LIMIT]&0xFF)>>3;
        return 127;
    }

    /** Table distance from the position in 5252/5353 to the tracked target in 5757; 127 when out of range. */
    private int getScore() { byte _ms;
        int _ox=(_ms=unitData[5757+currentIndex])>0?unitData[0+_ms]:unitData[5252+(-_ms)];
        int _oy=_ms>0?unitData[101+_ms]:unitData[5353+(-_ms)];
        int _dx=_ox-unitData[5252+currentIndex];
        int _dy=_oy-unitData[5353+currentIndex];
        if (_dx<=DEPTH_LIMIT && _dy<=DEPTH_LIMIT && _dx>=-DEPTH_LIMIT && _dy>=-DEPTH_LIMIT)
            return (tableBytes[offsets[4]+31*(_dy+DEPTH_LIMIT)+_dx+DEPTH_LIMIT]&0xFF)>>3;
        return 127;
    }

    /** Direction (0..7) from the current unit to the target of slot {@code cell}. */
    private int getLevel(int cell) { byte _pk;
        int _dx=((_pk=unitData[1919+cell*101+currentIndex])>100?unitData[1717+currentIndex]:_pk>0?unitData[0+_pk]:cell!=0 && tableBytes[offsets[48]+tableBytes[offsets[34]+unitData[2323+currentIndex]*3+cell-1]]==3 ?
            clamp(unitData[0+currentIndex],unitData[6363+(-_pk)],unitData[6363+(-_pk)]+world.tileData[18][unitData[5656+(-_pk)]]-1):unitData[5252+(-_pk)])-unitData[0+currentIndex];
        int _dy=(_pk>100?unitData[1818+currentIndex]:_pk>0?unitData[101+_pk]:cell!=0 && tableBytes[offsets[48]+tableBytes[offsets[34]+unitData[2323+currentIndex]*3+cell-1]]==3 ?
            clamp(unitData[101+currentIndex],unitData[6464+(-_pk)],unitData[6464+(-_pk)]+world.tileData[19][unitData[5656+(-_pk)]]-1):unitData[5353+(-_pk)])-unitData[101+currentIndex];
        if (Math.abs(_dx)<=DEPTH_LIMIT && Math.abs(_dy)<=DEPTH_LIMIT)
            return tableBytes[offsets[4]+31*(_dy+DEPTH_LIMIT)+_dx+DEPTH_LIMIT]&7;
        return 0;
    }

    /** Direction (0..7) from the position in 5252/5353 to the tracked target in 5757. */
    private int computeNext() { byte _ms;
        int _dx=(_ms=unitData[5757+currentIndex])>0?unitData[0+_ms]:unitData[5252+(-_ms)];
        int _dx2=_dx-unitData[5252+currentIndex];
        int _dy=(_ms>0?unitData[101+_ms]:unitData[5353+(-_ms)])-unitData[5353+currentIndex];
        if (Math.abs(_dx2)<=DEPTH_LIMIT && Math.abs(_dy)<=DEPTH_LIMIT)
            return tableBytes[offsets[4]+31*(_dy+DEPTH_LIMIT)+_dx2+DEPTH_LIMIT]&7;
        return 0;
    }

    /** Checks whether direction {@code x} lies within the turn limit of slot {@code slot} (8 directions, wrapping). */
    private boolean isWithinRange(int x, int slot) {
        int _min=Math.min(x, unitData[404+currentIndex]), _max=Math.max(x, unitData[404+currentIndex]);
        if (Math.min(_max-_min,_min+8-_max)<=tableBytes[offsets[40]+tableBytes[offsets[34]+unitData[2323+currentIndex]*3+(slot-1)]]) return true;
        return false;
    }

    /** Recomputes the totals of side {@code col} and which of its units are covered by them. */
    final void updateGroupStats(int col) {
        short _ppNowByte1 = 0;
        if (colorToMove==world.fileFlag) {
            _ppNowByte1 = world.slotValues[col][3];
        }
        world.slotValues[col][3]=0;
        world.slotValues[col][2]=0;
        for (int j=col*50+1; j<=(col+1)*50; j++) {
            if ((unitData[5454+j]+1&0xFF)>1) {
                if (unitData[5656+j]==1 || unitData[5656+j]==9) {
                    if ((unitData[6060+j]&1)==0) world.slotValues[col][3]+=thresholdB[col];
                }
                world.slotValues[col][2]+=tableBytes[offsets[61]+unitData[5656+j]];
            }
        }
        if (colorToMove==world.fileFlag && _ppNowByte1 < world.slotValues[col][3]) {
            context.cooldowns[8] = 0;
        }
        int used=0;
        for (int j=col*50+1; j<=(col+1)*50; j++)
            if ((unitData[5454+j]+1&0xFF)>1) {
                if (used+tableBytes[offsets[61]+unitData[5656+j]]<=world.slotValues[col][3]) { unitData[7171+j]=1; used+=tableBytes[offsets[61]+unitData[5656+j]]; } else unitData[7171+j]=0;
            }
    }

    /** Applies the stat changes of the given effect id. */
    final void applyRule(int cardType) {
        switch(cardType) {
            case 0: cellKinds[2][1]+=2; cellKinds[2][3]+=2; cellKinds[2][5]+=2; markFlag(1); break;
            case 1: cellScores[0][1]/=3; break;
            case 2: costValues[2][1]-=2; break;
            case 3: costValues[0][1]+=2; cellKinds[4][1]+=2; break;
            case 4: costValues[0][16]+=4; cellKinds[4][3]+=4; break;
            case 5: context.barValues[1]++; markFlag(6); break;
            case 6: tableSlice[3]=7; for(int _j=1;_j<=100;_j++) if(unitData[2323+_j]==18) unitData[2323+_j]=7; for(int _j=offsets[118];_j<offsets[119];_j++) if(tableBytes[_j]==18) tableBytes[_j]=7; break;
            case 7: costValues[0][11]+=5; costValues[0][13]+=8; cellKinds[4][11]+=5; cellKinds[4][17]+=5; cellKinds[4][9]+=5; break;
            case 8: for (int j=1; j<=50; j++) { if ((0x403F&1<<unitData[2323+j])==0) { int _pp2,_pm2; _pp2=unitData[404+j]&1; _pm2=cellKinds[0][unitData[2323+j]]; unitData[1212+j]=tableBytes[offsets[25+_pp2]+tableBytes[offsets[20+(_pp2<<1)]+_pm2]+unitData[1212+j]]; } } cellKinds[0][7]--; cellKinds[0][18]--; cellKinds[0][9]--; cellKinds[0][11]--; cellKinds[0][17]--; cellKinds[0][13]--; cellKinds[0][16]--; markFlag(9); markFlag(10); markFlag(11); markFlag(12); break;
            case 9: cellKinds[2][7]+=2; cellKinds[2][18]+=2; cellKinds[2][9]+=2; cellKinds[2][11]+=2; cellKinds[2][17]+=2; cellKinds[2][13]+=2; cellKinds[2][16]+=2; break;
            case 10: cellScores[0][0]/=3; break;
            case 11: costValues[2][11]-=2; costValues[2][13]-=2; break;
            case 12: tableSlice[5]=11; for(int _j=1;_j<=100;_j++) if(unitData[2323+_j]==17) unitData[2323+_j]=11; context.dwellTable[5]++; for(int _j=offsets[118];_j<offsets[119];_j++) if(tableBytes[_j]==17) tableBytes[_j]=11; break;
            case 13: context.barValues[2]++; markFlag(14); break;
            case 14: costValues[0][21]+=10; costValues[1][21]+=2; cellKinds[3][16]+=2; cellKinds[4][13]+=5; break;
            case 15: thresholdB[0]=8; updateGroupStats(0); break;
            case 16: bonusByTeam[0]=9; break;
            case 17: world.pairBuffer[0]+=2; context.spriteTable[15]++; context.labelSprites[0] = 20; levelTable[15] = 20; break;
            case 18: context.barValues[0]++; break;
            case 19: dataZ[1]=7; break;
            case 20: dataZ[2]=7; break;
            case 21: energyCount[0]=120; break;
            case 22: energyLimit[0]=30; break;
            case 23: context.hintBytes[0]=25; break;
            case 24: cellKinds[2][0]++; cellKinds[2][2]++; cellKinds[2][4]++; cellKinds[2][14]++; break;
            case 25: cellScores[1][1]/=3; break;
            case 26: costValues[0][0]++; costValues[0][2]++; costValues[0][3]++; cellKinds[4][0]++; cellKinds[4][4]++; break;
            case 27: for (int j=51; j<=100; j++) { if ((0x403F&1<<unitData[2323+j])!=0) { int _pp2,_pm2; _pp2=unitData[404+j]&1; _pm2=cellKinds[0][unitData[2323+j]]; unitData[1212+j]=tableBytes[offsets[25+_pp2]+tableBytes[offsets[20+(_pp2<<1)]+_pm2]+unitData[1212+j]]; } } cellKinds[0][0]--; cellKinds[0][2]--; cellKinds[0][4]--; cellKinds[0][14]--; break;
            case 28: costValues[1][15]++; cellKinds[3][2]++; cellKinds[1][2]++; break;
            case 29: markFlag(30); break;
            case 30: costValues[0][3]+=2; costValues[1][3]+=2; cellKinds[1][14]+=2; cellKinds[3][14]+=2; cellKinds[1][4]+=2; cellKinds[4][4]+=2; break;
            case 31: costValues[0][4]++; costValues[0][5]++; cellKinds[4][6]++; cellKinds[4][8]++; break;
            case 32: for (int j=51; j<=100; j++) { if ((0x403F&1<<unitData[2323+j])==0) { int _pp2,_pm2; _pp2=unitData[404+j]&1; _pm2=cellKinds[0][unitData[2323+j]]; unitData[1212+j]=tableBytes[offsets[25+_pp2]+tableBytes[offsets[20+(_pp2<<1)]+_pm2]+unitData[1212+j]]; } } cellKinds[0][6]--; cellKinds[0][8]--; cellKinds[0][10]--; cellKinds[0][15]--; cellKinds[0][12]--; markFlag(33); markFlag(34); markFlag(35); break;
            case 33: cellKinds[2][6]++; cellKinds[2][8]++; cellKinds[2][10]++; cellKinds[2][15]++; cellKinds[2][12]++; break;
            case 34: cellScores[1][0]/=3; break;
            case 35: costValues[2][12]-=2; costValues[2][14]-=2; break;
            case 36: tableBytes[offsets[52]+10]=15; break;
            case 37: markFlag(38); break;
            case 38: costValues[0][20]+=2; costValues[1][20]+=2; cellKinds[1][12]+=2; break;
            case 39: thresholdB[1]=8; updateGroupStats(1); break;
            case 40: bonusByTeam[1]=9; break;
            case 41: maxRandom=2; break;
            case 42: maxRandom=3; break;
            case 43: dataZ[4]=7; break;
            case 44: dataZ[5]=7; break;
            case 45: energyCount[1]=120; break;
            case 46: energyLimit[1]=30; break;
            case 47: context.hintBytes[1]=25; break;
            default: break;
        }
    }

    /** Marks id {@code p} as available unless it is locked. */
    private void markFlag(int p) {
        if ((lockedSlots&(1L<<p))==0) availableSlots|=(1L<<p);
    }

    /** Clamp value to [min, max]: less min -> min, > max -> max, else itself. */
    static int clamp(int val, int min, int max) {
        return (val < min) ? min : (val < max) ? val : max;
    }
}
