import java.util.Random;

public final class Battle
{
	static final boolean flagA = false;
	static final boolean flagB = false;
	static final boolean flagC = false;
	static final int boardSize = 128;
	static final int CAPACITY = 128;
	static final byte COST_LIMIT = 20;
	static final byte DEPTH_LIMIT = 15;
	static final byte MAX_SPEED = 10;
	byte mapWidth;
	byte mapHeight;
	byte mapTileWidth;
	byte mapTileHeight;
	static final byte LIMIT_N = 15;
	static final byte LIMIT_O = 15;
	static final byte MODE_ONE = 1;
	static final byte MODE_FLEE = 2;
	static final byte MODE_THREE = 3;
	static final byte MODE_ATTACK = 4;
	static final byte CODE_N = 7;
	static final byte CODE_O = 20;
	byte[][] growthIntervals = new byte[2][2];
	byte[] traceCursor = new byte[6];
	byte[] traceHitNode = new byte[3];
	byte[] pathLengths = new byte[3];
	byte[][][] pathPoints = new byte[3][2][96];
	byte[] pathOrder = new byte[3];
	byte[][][] pathNodes = new byte[2][3][10];
	byte traceDirection;
	byte nodeCount;
	int pendingAction;
	int side;
	int unit;
	int slot;
	int minRange;
	int targetDist;
	byte[][][] unitPaths;
	Random random;
	private int currentNode;
	private int traceStep;
	private int cellState;
	private int counter;
	private int turnCount;
	private int turnSign;
	private int traceBuffer;
	private boolean[] traceHit = new boolean[3];
	private boolean enemiesBlock = true;
	private int opposingSide;
	Game game;
	Screen screen;
	private byte[] byteData;
	private short[] byteOffsets;
	private short[] shortData;
	private short[] shortOffsets;
	private short[][] occupancy;
	private byte[] units;
	private byte[][] typeStats;
	private byte[][] animTables;

	// Follows the obstacle wall in both turning directions and records the two traced paths
	private void traceAroundObstacle()
	{
		try
		{
			turnSign = 1;
			counter = 1;
			while (counter < 3)
			{
				traceBuffer = pathOrder[counter];
				pathLengths[traceBuffer] = 0;
				traceHit[counter - 1] = false;
				traceDirection = byteData[byteOffsets[2] + pathPoints[pathOrder[0]][0][pathNodes[0][2][currentNode] + 1] - pathNodes[0][0][currentNode]
						+ (pathPoints[pathOrder[0]][1][pathNodes[0][2][currentNode] + 1] - pathNodes[0][1][currentNode]) * 3 + 4];
				traceCursor[traceBuffer * 2] = pathNodes[0][0][currentNode];
				traceCursor[traceBuffer * 2 + 1] = pathNodes[0][1][currentNode];
				traceStep = 0;
				trace: while (traceStep < 50)
				{
					turnCount = 0;
					while (true)
					{
						probe:
						{
							if (turnCount < 8)
							{
								byte nextX = (byte) (traceCursor[traceBuffer * 2] + byteData[byteOffsets[1] + traceDirection]);
								byte nextY = (byte) (traceCursor[traceBuffer * 2 + 1] + byteData[byteOffsets[1] + 8 + traceDirection]);
								// 0: free, 1: blocked, 2: outside the map
								if ((cellState = nextX < mapWidth && nextY < mapHeight && nextX >= 0 && nextY >= 0
										? occupancy[nextY][nextX] == 0 ? 0 : (int) blockState((int) nextX, (int) nextY) : 2) == 2)
								{
									traceStep = 130;
								} else
								{
									if (cellState != 0)
									{
										traceDirection = (byte) (traceDirection + turnSign & 7);
										turnCount++;
										continue;
									}
									if ((traceDirection & 1) > 0)
									{
										byte marker;
										if ((marker = game.nodeMarkers[traceCursor[traceBuffer * 2 + 1] + byteData[byteOffsets[1] + 8 + (traceDirection + turnSign & 7)]][traceCursor[traceBuffer * 2]
												+ byteData[byteOffsets[1] + (traceDirection + turnSign & 7)]]) < -currentNode && marker >= -10)
										{
											traceHitNode[traceBuffer] = (byte) -(marker + 1);
											traceHit[counter - 1] = true;
											traceStep = 130;
											break probe;
										}
										if (traceCursor[traceBuffer * 2] + byteData[byteOffsets[1] + (traceDirection + turnSign & 7)] == pathNodes[0][0][currentNode]
												&& traceCursor[traceBuffer * 2 + 1] + byteData[byteOffsets[1] + 8 + (traceDirection + turnSign & 7)] == pathNodes[0][1][currentNode])
										{
											traceStep = 130;
											break probe;
										}
									}
									traceCursor[traceBuffer * 2] += byteData[byteOffsets[1] + traceDirection];
									traceCursor[traceBuffer * 2 + 1] += byteData[byteOffsets[1] + 8 + traceDirection];
								}
							}
						}
						if (turnCount < 8 && (traceCursor[traceBuffer * 2] != pathNodes[0][0][currentNode] || traceCursor[traceBuffer * 2 + 1] != pathNodes[0][1][currentNode]))
						{
							if (traceStep > 127)
							{
								break;
							}
							byte cellMarker;
							if ((cellMarker = game.nodeMarkers[traceCursor[traceBuffer * 2 + 1]][traceCursor[traceBuffer * 2]]) < -currentNode && cellMarker >= -10)
							{
								traceHitNode[traceBuffer] = (byte) -(cellMarker + 1);
								traceHit[counter - 1] = true;
								break;
							}
							pathPoints[traceBuffer][0][traceStep] = traceCursor[traceBuffer * 2];
							pathPoints[traceBuffer][1][traceStep] = traceCursor[traceBuffer * 2 + 1];
							pathLengths[traceBuffer]++;
							traceDirection = (byte) (traceDirection - turnSign * 2 & 7);
							traceStep++;
							continue trace;
						}
						if (turnCount >= 8)
						{
							traceHit[2] = false;
						}
						break;
					}
					break;
				}
				turnSign *= -1;
				counter++;
			}
			return;
		} catch (Exception ex)
		{
			return;
		}
	}

	private void mergePaths(boolean extend)
	{
		// pick the shorter successful trace
		if (!traceHit[0] || pathLengths[pathOrder[1]] > pathLengths[pathOrder[2]] && traceHit[1])
		{
			counter = pathOrder[1];
			pathOrder[1] = pathOrder[2];
			pathOrder[2] = (byte) counter;
		}
		counter = 0;
		while (counter <= pathNodes[0][2][currentNode])
		{
			pathPoints[pathOrder[2]][0][counter] = pathPoints[pathOrder[0]][0][counter];
			pathPoints[pathOrder[2]][1][counter] = pathPoints[pathOrder[0]][1][counter];
			counter++;
		}
		pathLengths[pathOrder[2]] = (byte) (pathNodes[0][2][currentNode] + 1);
		counter = 0;
		while (counter <= pathLengths[pathOrder[1]] && counter + pathLengths[pathOrder[2]] < 50)
		{
			pathPoints[pathOrder[2]][0][counter + pathLengths[pathOrder[2]]] = pathPoints[pathOrder[1]][0][counter];
			pathPoints[pathOrder[2]][1][counter + pathLengths[pathOrder[2]]] = pathPoints[pathOrder[1]][1][counter];
			counter++;
		}
		pathLengths[pathOrder[2]] = (byte) clamp(pathLengths[pathOrder[2]] + pathLengths[pathOrder[1]], 0, 50);
		counter = pathOrder[0];
		pathOrder[0] = pathOrder[2];
		pathOrder[2] = (byte) counter;
		if (extend && pathLengths[pathOrder[0]] < 50)
		{
			turnSign = pathNodes[1][2][traceHitNode[pathOrder[1]]];
			traceBuffer = pathLengths[pathOrder[1]] - turnSign + pathNodes[0][2][currentNode] + 1;
			counter = 0;
			while (counter <= pathLengths[pathOrder[2]] - turnSign && counter + pathLengths[pathOrder[0]] < 50)
			{
				pathPoints[pathOrder[0]][0][counter + pathLengths[pathOrder[0]]] = pathPoints[pathOrder[2]][0][counter + turnSign];
				pathPoints[pathOrder[0]][1][counter + pathLengths[pathOrder[0]]] = pathPoints[pathOrder[2]][1][counter + turnSign];
				counter++;
			}
			pathLengths[pathOrder[0]] = (byte) clamp(pathLengths[pathOrder[0]] + pathLengths[pathOrder[2]] - turnSign, 0, 50);
			currentNode = traceHitNode[pathOrder[1]];
			counter = currentNode + 1;
			while (counter < nodeCount)
			{
				pathNodes[0][2][counter] += traceBuffer;
				pathNodes[1][2][counter] += traceBuffer;
				counter++;
			}
			return;
		}
	}

	// Returns 0 if the occupied cell may be passed by the current unit, 1 if it blocks
	private byte blockState(int x, int y)
	{
		if (occupancy[y][x] == unit)
		{
			return 0;
		}
		if (game.fogMode < 2 && side == game.playerSide && (game.fogMasks[0][x >> 5][y] >> (x & 0x1f) & 1) == 0)
		{
			return 0;
		}
		if (game.fogMode == 2 && side == game.playerSide && (game.sharedFogMask[x >> 5][y] >> (x & 0x1f) & 1) == 0)
		{
			return 0;
		}
		if (occupancy[y][x] >= 121 && occupancy[y][x] <= 123)
		{
			return 0;
		}
		if (!enemiesBlock && occupancy[y][x] >= shortData[shortOffsets[2] + (side ^ 1) * 2] && occupancy[y][x] <= shortData[shortOffsets[2] + (side ^ 1) * 2 + 1])
		{
			return 0;
		}
		if (occupancy[y][x] > (side ^ 1) * 50 && occupancy[y][x] <= ((side ^ 1) + 1) * 50
				&& (0x403f & 1 << units[2323 + occupancy[y][x]]) != 0 && (0x3f80 & 1 << units[2323 + unit]) != 0)
		{
			return 0;
		}
		return 1;
	}

	private int distanceToTarget(int x, int y)
	{
		int dx = units[1717 + unit] - x;
		int dy = units[1818 + unit] - y;
		if (dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15)
		{
			return byteData[byteOffsets[4] + (15 + dy) * 31 + 15 + dx] & 0xff;
		}
		return 255;
	}

	final void update()
	{
		if (game.tick % 30 == 0)
		{
			screen.refreshCounter = 0;
		}
		if (game.tick % 10 == 0 && game.aiSide >= 0)
		{
			updateAi();
		}
		if (game.fogMode < 2 && (game.tick & 3) == 0)
		{
			updateFog();
		}
		side = 0;
		while (side < 2)
		{
			unit = side * 50 + 1;
			while (unit <= (side + 1) * 50)
			{
				if (units[1616 + unit] != 0)
				{
					prepareUnit();
					if (units[1616 + unit] > 0)
					{
						if (units[1616 + unit] < byteData[byteOffsets[42] + units[2323 + unit]]
								&& game.tick % growthIntervals[side][16447 >> units[2323 + unit] & 1] == unit % growthIntervals[side][16447 >> units[2323 + unit] & 1])
						{
							units[1616 + unit]++;
						}
						pendingAction = -1;
						if (side != game.playerSide)
						{
							updateVisibilityTimer();
						}
						slot = 0;
						while (slot < 3)
						{
							if (byteData[byteOffsets[34] + units[2323 + unit] * 3 + slot] >= 0
									&& (units[2525 + slot * 101 + unit] > 0 || (units[2828 + unit] & 1 << slot) != 0))
							{
								units[2525 + slot * 101 + unit] = (byte) ((units[2525 + slot * 101 + unit] + 1)
										% animTables[2][byteData[byteOffsets[34] + units[2323 + unit] * 3 + slot]]);
								if ((0x3f3 & 1 << byteData[byteOffsets[34] + units[2323 + unit] * 3 + slot]) != 0
										&& units[2525 + slot * 101 + unit] == byteData[byteOffsets[46] + byteData[byteOffsets[34] + units[2323 + unit] * 3 + slot]]
										&& (random.nextInt() & 1) == 0)
								{
									units[2525 + slot * 101 + unit] = 0;
								}
								if (units[2525 + slot * 101 + unit] == 0 && byteData[byteOffsets[34] + units[2323 + unit] * 3 + slot] == 10)
								{
									units[2929 + unit] &= 0x7f;
									units[2929 + unit] |= (random.nextInt() & 1) << 7;
								}
							}
							slot++;
						}
						if ((units[2929 + unit] & 0x40) != 0)
						{
							updateTurning();
						} else
						{
							if (units[202 + unit] == 0 && units[303 + unit] == 0)
							{
								minRange = units[1919 + unit] != 0 ? (int) typeStats[3][units[2323 + unit]] : 0;
								targetDist = rangeToTarget(0);
							}
							if (units[2424 + unit] != 0 || !updateCombat())
							{
								if (units[202 + unit] == 0 && units[303 + unit] == 0
										&& (units[1010 + unit] >= units[1111 + unit] || targetDist <= minRange))
								{
									units[1414 + unit] = 0;
									units[1111 + unit] = 0;
									updateWeapons();
								} else
								{
									units[1414 + unit] = 1;
									if (units[202 + unit] == 0 && units[303 + unit] == 0)
									{
										if (!stepAlongPath())
										{
											updateWeapons();
										}
									} else
									{
										moveUnit();
										updateWeapons();
									}
								}
							}
						}
					}
				}
				unit++;
			}
			side++;
		}
		updateEffects();
	}

	private void updateVisibilityTimer()
	{
		if (units[5151 + unit] < 0)
		{
			if (game.fogMode < 2 && (game.fogMasks[1][units[0 + unit] >> 5][units[101 + unit]] >> (units[0 + unit] & 0x1f) & 1) != 0)
			{
				units[5151 + unit] = 0;
			}
			if (game.fogMode == 2 && (game.sharedFogMask[units[0 + unit] >> 5][units[101 + unit]] >> (units[0 + unit] & 0x1f) & 1) != 0)
			{
				units[5151 + unit] = 0;
			}
			if (game.fogMode > 2)
			{
				units[5151 + unit] = 0;
				return;
			}
		} else
		{
			if (units[5151 + unit] <= game.timingTable[6][284] - game.timingTable[5][284])
			{
				units[5151 + unit]++;
				return;
			}
			if (game.fogMode < 2 && (game.fogMasks[1][units[0 + unit] >> 5][units[101 + unit]] >> (units[0 + unit] & 0x1f) & 1) == 0)
			{
				units[5151 + unit]++;
			}
			if (game.fogMode == 2 && (game.sharedFogMask[units[0 + unit] >> 5][units[101 + unit]] >> (units[0 + unit] & 0x1f) & 1) == 0)
			{
				units[5151 + unit]++;
			}
		}
	}

	private void updateTurning()
	{
		if (units[1414 + unit] == 0)
		{
			if (units[404 + unit] != units[707 + unit])
			{
				rotate(0);
			} else
			{
				units[1414 + unit] = 3;
				units[1313 + unit] = 0;
				if ((16447 >> units[2323 + unit] & 1) == 0)
				{
					units[404 + unit] = units[707 + unit] = 0;
				} else if ((114688 >> units[2323 + unit] & 1) != 0)
				{
					units[404 + unit] = units[707 + unit] = units[505 + unit];
				}
			}
		}
		slot = 1;
		while (slot < 3)
		{
			if (byteData[byteOffsets[32] + units[2323 + unit] * 3 + slot] >= 0 && units[404 + unit] != units[404 + slot * 101 + unit])
			{
				units[707 + slot * 101 + unit] = units[404 + unit];
				rotate(slot);
			}
			slot++;
		}
	}

	private boolean updateCombat()
	{
		if ((units[2929 + unit] & 0x20) != 0)
		{
			performSpecial(game.aiSide != side);
			return true;
		}
		if (units[1919 + unit] != 0)
		{
			selectTarget(0);
		} else if (units[0 + unit] == units[1717 + unit] && units[101 + unit] == units[1818 + unit])
		{
			units[1515 + unit] = 0;
			if (units[4545 + unit] > 0 && (0x1c000 & 1 << units[2323 + unit]) == 0)
			{
				onArrival();
			}
		}
		refreshTarget();
		if (side == game.aiSide)
		{
			if (targetDist <= typeStats[(0x1c000 & 1 << units[2323 + unit]) == 0 ? 1 : 3][units[2323 + unit]] && units[1919 + unit] != 0
					&& units[1919 + unit] <= 100)
			{
				if (byteData[byteOffsets[52] + units[2323 + unit]] >= 0 && shortData[shortOffsets[4] + units[2323 + unit]] > 1)
				{
					opposingSide = side ^ 1;
					if (units[1919 + unit] < 0 || findTargetNear(units[1717 + unit], units[1818 + unit], shortData[shortOffsets[4] + units[2323 + unit]], 5, 0) != 0)
					{
						units[2929 + unit] |= 0x20;
					}
				}
			} else if ((0x1c000 & 1 << units[2323 + unit]) != 0)
			{
				units[2929 + unit] |= 0x20;
			}
		}
		if ((units[2929 + unit] & 0x20) != 0)
		{
			performSpecial(game.aiSide != side);
			return true;
		}
		if (units[1010 + unit] >= units[1111 + unit] && (units[0 + unit] != units[1717 + unit] || units[101 + unit] != units[1818 + unit]) && targetDist > minRange)
		{
			findPath(units[101 + unit], units[0 + unit], units[1818 + unit], units[1717 + unit]);
		}
		return false;
	}

	private boolean stepAlongPath()
	{
		short occupant;
		if ((occupant = occupancy[unitPaths[1][unit][units[1010 + unit]]][unitPaths[0][unit][units[1010 + unit]]]) != 0 && (occupant < 121 || occupant > 123))
		{
			if (occupant <= (side ^ 1) * 50 || occupant > ((side ^ 1) + 1) * 50 || (0x403f & 1 << units[2323 + occupant]) == 0
					|| (0x3f80 & 1 << units[2323 + unit]) == 0 || (units[2828 + occupant] & 8) != 0)
			{
				handleBlocked();
				return true;
			}
			units[2828 + occupant] |= 8;
			units[5050 + unit] = units[4949 + occupant];
		}
		if (units[404 + unit] == units[707 + unit])
		{
			units[707 + unit] = byteData[byteOffsets[3] + (unitPaths[0][unit][units[1010 + unit]] - units[0 + unit] + 1) * 3 + unitPaths[1][unit][units[1010 + unit]]
					- units[101 + unit] + 1];
		}
		if (units[404 + unit] != units[707 + unit])
		{
			rotate(0);
		}
		if (units[404 + unit] == units[707 + unit])
		{
			if (occupant == 0 || occupant >= 121 && occupant <= 123)
			{
				units[5050 + unit] = (byte) occupant;
				occupancy[unitPaths[1][unit][units[1010 + unit]]][unitPaths[0][unit][units[1010 + unit]]] = 127;
			}
			units[1010 + unit]++;
			units[2828 + unit] |= 0x10;
			moveUnit();
		}
		return false;
	}

	private void updateWeapons()
	{
		slot = 0;
		while (slot < 3)
		{
			if (units[2020 + slot * 101 + unit] != 0 && units[2525 + slot * 101 + unit] == 0)
			{
				selectTarget(slot + 1);
			}
			if (units[2020 + slot * 101 + unit] != 0)
			{
				if ((slot > 0 || units[1414 + unit] == 0) && units[404 + slot * 101 + unit] != units[707 + slot * 101 + unit])
				{
					rotate(slot);
				}
				if ((units[2828 + unit] & 1 << slot) != 0)
				{
					byte weapon = byteData[byteOffsets[34] + units[2323 + unit] * 3 + slot];
					if (byteData[byteOffsets[46] + weapon] == 0 && units[2525 + slot * 101 + unit] == byteData[byteOffsets[45] + weapon] || byteData[byteOffsets[46] + weapon] != 0
							&& units[2525 + slot * 101 + unit] % byteData[byteOffsets[45] + weapon] == 1
							&& units[2525 + slot * 101 + unit] < byteData[byteOffsets[46] + weapon] || weapon == 14 && units[2525 + slot * 101 + unit] == 2)
					{
						spawnProjectile(units[0 + unit], units[101 + unit], units[202 + unit], units[303 + unit], units[2020 + slot * 101 + unit], unit, weapon,
								units[3232 + slot * 101 + unit], 0, -1);
					}
				}
			}
			if (slot > 0 && (114688 >> units[2323 + unit] & 1) == 0 && units[2020 + slot * 101 + unit] == 0
					&& (units[2828 + unit] & 1 << slot) == 0)
			{
				units[707 + slot * 101 + unit] = units[404 + unit];
				if (units[707 + slot * 101 + unit] != units[404 + slot * 101 + unit])
				{
					rotate(slot);
				}
			}
			slot++;
		}
		if (units[202 + unit] == 0 && units[303 + unit] == 0)
		{
			units[2424 + unit] = (byte) ((units[2424 + unit] + 1) % typeStats[0][units[2323 + unit]]);
		} else
		{
			units[2424 + unit] = -1;
		}
		if (pendingAction != -1)
		{
			units[4949 + unit] = 0;
			occupyCell(units[0 + unit], units[101 + unit]);
		}
	}
}
