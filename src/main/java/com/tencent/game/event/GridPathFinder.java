/*
 * Finds a shortest path with A* on a byte grid, where a cell is blocked when its byte ANDs nonzero
 * with blockMask. init() stores the map and costs and allocates fixed arrays of 5000 shorts, so it
 * must run before any search, and the searched area must fit in 5000 cells. findPathInArea keeps
 * the open list as a doubly linked list through prevOpen and nextOpen, which insertOpen keeps
 * sorted by cost plus heuristic. Closed cells are marked with cost -1. The result is read back
 * through getPathLength, getPathX and getPathY, which index the path from the goal back to the
 * start.
 */
package com.tencent.game.event;

class GridPathFinder
{
	/**
	 * (dx, dy) pairs: indices 0 to 3 are up, down, left and right and 4 to 7 the diagonals, so
	 * neighborCount 4 or 8 picks straight-only or all moves; codes 0 to 3 match the facing values
	 * used for the turn penalty.
	 */
	private static int[] DIRECTIONS = {0, -1, 0, 1,
		-1, 0, 1, 0,
		-1, -1, 1, -1,
		-1, 1, 1, 1};
  private int mapHeight;
  private int openHead;
  private int pathLength;
  private int mapWidth;
  private int diagonalCost;
  private int neighborCount;
  private short[] prevOpen;
  private short[] pathNodes;
  private int blockMask;
  private byte[] mapData;
  private short[] heuristic;
  private short[] parent;
  private short[] cost;
  private short[] nextOpen;
  private int straightCost;
  private int turnPenalty;
  private boolean initialized;

  private int indexToY(int index)
  {
	  return index / this.mapWidth;
  }

  private int indexToX(int index)
  {
	  return index % this.mapWidth;
  }

  private int toIndex(int x, int y)
  {
	  return this.mapWidth * y + x;
  }

  public GridPathFinder()
  {
    this.initialized = false;
  }

  public void init(int width, int height, byte[] mapData, int straightCost, int diagonalCost, int turnPenalty, int neighborCount)
  {
    // blockMask -1 makes any nonzero map byte block.
    init(width, height, mapData, straightCost, diagonalCost, turnPenalty, neighborCount, -1);
  }

  public void init(int width, int height, byte[] mapData, int straightCost, int diagonalCost, int turnPenalty, int neighborCount, int blockMask)
  {
    this.mapWidth = width;
    this.mapHeight = height;
    this.mapData = mapData;
    this.blockMask = blockMask;
    this.straightCost = straightCost;
    this.diagonalCost = diagonalCost;
    this.turnPenalty = turnPenalty;
    this.neighborCount = neighborCount;
    this.parent = new short[5000];
    this.prevOpen = new short[5000];
    this.nextOpen = new short[5000];
    this.cost = new short[5000];
    this.heuristic = new short[5000];
    this.openHead = -1;
    this.pathNodes = new short[5000];
    this.pathLength = -1;
    this.initialized = true;
  }

  public void findPath(int fromX, int fromY, int direction, int toX, int toY)
  {
    findPathInArea(fromX, fromY, direction, toX, toY, 0, 0, this.mapWidth, this.mapHeight);
  }

  public void findPathInArea(int fromX, int fromY, int direction, int toX, int toY, int offsetX, int offsetY, int areaWidth, int areaHeight)
  {
    // Every array is cleared on each call, whatever the area size.
    for (int i = 0; i < this.parent.length; ++i)
    {
      this.parent[i] = -1;
      this.prevOpen[i] = -1;
      this.nextOpen[i] = -1;
      this.cost[i] = 0;
      this.heuristic[i] = 0;
      this.pathNodes[i] = 0;
    }
    this.openHead = -1;

    // Search indices are local to the area with stride areaWidth, while mapData and the stored
    // path use the full map with stride mapWidth.
    int current = (fromY - offsetY) * areaWidth + (fromX - offsetX);
    if (current >= this.parent.length) {
    	return;
    }
    toX -= offsetX;
    toY -= offsetY;

    while (current != -1)
    {
      removeOpen(current);
      // Closing a cell overwrites its cost with -1, so the cost is saved here first for the
      // neighbours' sums.
      short currentCost = this.cost[current];
      this.cost[current] = -1;
      this.heuristic[current] = -1;

      int curX = current % areaWidth;
      int curY = current / areaWidth;
      if (curX == toX && curY == toY) {
    	  break;
      }
      for (int dir = 0; dir < this.neighborCount; ++dir)
      {
        int dx = DIRECTIONS[(dir << 1) + 0];
        int dy = DIRECTIONS[(dir << 1) + 1];
        int moveCost = dx != 0 && dy != 0 ? this.diagonalCost : this.straightCost;
        int neighborX = dx + curX;
        int neighborY = dy + curY;

        // Because the neighbour is in bounds, the two straight cells checked for a diagonal are in
        // bounds too.
        if (neighborX < 0 || neighborX >= areaWidth || neighborY < 0 || neighborY >= areaHeight) {
        	continue;
        }
        // a diagonal step is only allowed when both adjacent straight cells are free
        if (dir >= 4)
        {
          if (dir == 4)
          {
            if ((this.mapData[toIndex(curX - 1 + offsetX, curY + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            if ((this.mapData[toIndex(curX + offsetX, curY - 1 + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            
          }
          else if (dir == 5)
          {
            if ((this.mapData[toIndex(curX + 1 + offsetX, curY + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            if ((this.mapData[toIndex(curX + offsetX, curY - 1 + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            
          }
          else if (dir == 6)
          {
            if ((this.mapData[toIndex(curX - 1 + offsetX, curY + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            if ((this.mapData[toIndex(curX + offsetX, curY + 1 + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            
          }
          else if (dir == 7)
          {
            if ((this.mapData[toIndex(curX + 1 + offsetX, curY + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
            if ((this.mapData[toIndex(curX + offsetX, curY + 1 + offsetY)] & this.blockMask) != 0)
            {
              continue;
            }
          }
        }
        
        int neighborIndex = neighborY * areaWidth + neighborX;

        // cost -1 means closed, so closed cells are never reopened.
        if (((this.mapData[toIndex(neighborX + offsetX, neighborY + offsetY)] & this.blockMask) == 0) && (this.cost[neighborIndex] != -1))
        {
          // Once the search has moved, the facing only takes values 0 to 3, so diagonal steps then
          // always pay turnPenalty.
          int neighborCost = moveCost + currentCost + (direction == dir ? 0 : this.turnPenalty);
          int distX = Math.abs(neighborX - toX);
          int distY = Math.abs(neighborY - toY);
          int heuristicDist = 0;
          // With 4 moves the estimate is Manhattan distance; with 8 it takes diagonals first:
          // distX 5, distY 2, diagonalCost 14 and straightCost 10 give 2*14 + 3*10 = 58.
          if (this.neighborCount == 4)
          {
            heuristicDist = (distX + distY) * this.straightCost;
          }
          else if (distX > distY)
          {
            heuristicDist = distY * this.diagonalCost;
            heuristicDist += (distX - distY) * this.straightCost;
          }
          else
          {
            heuristicDist = distX * this.diagonalCost;
            heuristicDist += (distY - distX) * this.straightCost;
          }

          // A cell is new when it has no links and is not the head; only a new cell gets its
          // heuristic stored.
          if ((this.prevOpen[neighborIndex] == -1) && (this.nextOpen[neighborIndex] == -1) && (this.openHead != neighborIndex))
          {
            this.parent[neighborIndex] = (short)current;
            this.cost[neighborIndex] = (short)neighborCost;
            this.heuristic[neighborIndex] = (short)heuristicDist;
            insertOpen(neighborIndex);
          }
          else if (this.cost[neighborIndex] > neighborCost)
          {
            // On a cheaper route the cell is unlinked and reinserted so the list stays sorted; its
            // heuristic stays, as the cell is the same.
            this.parent[neighborIndex] = (short)current;
            this.cost[neighborIndex] = (short)neighborCost;
            removeOpen(neighborIndex);
            insertOpen(neighborIndex);
          }
        }
      }

      // The facing for the next expansion comes from the step that reached the new head. A change
      // in x, diagonals included, gives 3 or 2; otherwise a change in y gives 1 down or 0 up.
      current = this.openHead;
      if (current != -1)
      {
        short parentIndex = this.parent[current];
        if (current % areaWidth != parentIndex % areaWidth)
        {
          direction = current % areaWidth > parentIndex % areaWidth ? 3 : 2;
        }
        else if (current / areaWidth != parentIndex / areaWidth)
          direction = current / areaWidth > parentIndex / areaWidth ? 1 : 0;
        else {
          direction = 0;
        }
      }
    }

    // The open list emptied before reaching the goal, so getPathLength will return 0.
    if (current == -1)
    {
      this.pathLength = -1;
      return;
    }

    this.pathLength = 0;
    // Following parent links from the goal ends at the start, whose parent stays -1 because it is
    // closed before any neighbour is examined.
    while (current != -1)
    {
      int cellX = current % areaWidth;
      int cellY = current / areaWidth;
      cellX += offsetX;
      cellY += offsetY;

      this.pathNodes[(this.pathLength++)] = (short)toIndex(cellX, cellY);

      current = this.parent[current];
    }

    // Keeps pathLength one below the node count and getPathLength adds it back: adjacent start and
    // goal store 2 nodes, pathLength 1 and length 2, with index 0 the goal.
    --this.pathLength;
  }

  public int getPathLength()
  {
    return this.pathLength + 1;
	  }

  public int getPathX(int index)
  {
    return indexToX(this.pathNodes[index]);
	  }

  public int getPathY(int index)
  {
    return indexToY(this.pathNodes[index]);
	  }

  /**
   * Walks from the head to the first entry with a larger cost plus heuristic and links the cell
   * before it, or appends it at the tail; the strict < places ties after existing equal entries.
   */
  private void insertOpen(int index)
  {
    if (this.openHead != -1)
    {
      short costValue = this.cost[index];
      int sumValue = this.heuristic[index] + costValue;
      int curIndex = this.openHead;
      while (curIndex != -1)
      {
        if (sumValue < this.cost[curIndex] + this.heuristic[curIndex])
        {
          if (this.prevOpen[curIndex] == -1)
          {
            this.openHead = index;
          }
          else
          {
            short prevIndex = this.prevOpen[curIndex];
            this.nextOpen[prevIndex] = (short)index;
          }
          this.prevOpen[index] = this.prevOpen[curIndex];
          this.nextOpen[index] = (short)curIndex;
          this.prevOpen[curIndex] = (short)index;
          return;
        }

        if (this.nextOpen[curIndex] == -1)
        {
          this.nextOpen[curIndex] = (short)index;
          this.prevOpen[index] = (short)curIndex;
          return;
        }

        curIndex = this.nextOpen[curIndex];
      }
    }
    else
    {
      this.openHead = index;
    }
	  }

  /**
   * Unlinks a cell from both neighbours and moves the head if needed; for a cell not in the list
   * all links are -1, so it only clears them.
   */
  private void removeOpen(int index)
  {
    if (this.nextOpen[index] != -1)
    {
      short nextIndex = this.nextOpen[index];
      this.prevOpen[nextIndex] = this.prevOpen[index];
    }

    if (this.openHead == index)
    {
      this.openHead = this.nextOpen[index];
    }
    else if (this.prevOpen[index] != -1)
    {
      short prevIndex = this.prevOpen[index];
      this.nextOpen[prevIndex] = this.nextOpen[index];
    }

    this.prevOpen[index] = -1;
    this.nextOpen[index] = -1;
	  }
	}
