/*
 * Keeps a scrolling cell map of one level, drawn into an off-screen back buffer and blitted onto
 * the frame. Cells are 4-bit values held in 49 slots, each covering a 16x16 cell area, with a
 * 5-int record per slot. Slots are filled from three sources: the local store, read by
 * processPacket from 6-byte load requests; 32x32 blocks the server sends in message 4021; and the
 * scene's live grid, read by paintSlot. Changed slots are queued as 133-byte save records before
 * they are evicted or on reset, and processPacket writes them to the store. onPrepareDraw must run
 * before messages that touch slots, since it creates the arrays, queues and back buffer.
 */
package unnamed;

import java.io.IOException;

public final class MapScene extends LayoutNode implements MessageHandler, Lifecycle {
  /**
   * Level being shown; a slot is only treated as visible, and loaded slots are only painted, when
   * their level matches it.
   */
  private volatile int plane;
  /**
   * Cell position whose 32-cell tile decides which queued server requests stay relevant; 4013 sets
   * it and 4023 moves it one cell at a time.
   */
  private volatile int scrollX;
  private volatile int scrollY;
  /**
   * Time of the last server request, used to clear loading after 20 seconds without a reply.
   */
  private long lastRequestTime;

  /**
   * Decoded 32x32 block from message 4021, one cell per byte, 1024 bytes in all.
   */
  private byte[] runBuffer;
  private boolean reloadPending;
  private int markerColor = 0xffffff;
  private int highlightColor = 0xff2020;
  /**
   * Milliseconds since the highlight colour last flipped.
   */
  private int frameAccumulator;
  private GameMap scene;
  /**
   * -1 until message 4013 gives a position; hasMapData treats -1 as no map yet.
   */
  private int originX = -1;
  private int originY;
  private int targetX;
  private int targetY;
  private int targetPlane;
  private long startTime;
  private int viewCenterX;
  private int viewCenterY;
  // 128 bytes per slot, two 4-bit cells per byte
  private byte[] tileData;
  private Logger tileStore;
  // 5 ints per slot: x, y, level, last use time, state
  private int[] slots;
  private DoubleBuffer backBuffer;
  private int viewHeight;
  private int viewWidth;
  private boolean redrawPending;
  private int slotCount;
  /**
   * Six-byte load records (slot, x, y, level) that allocSlot writes and processPacket reads.
   */
  private Logger loadRequests;
  /**
   * Slot indexes that processPacket has finished loading, drained by onTick.
   */
  private Logger loadedQueue;
  private Logger saveQueue;
  /**
   * Request buffers kept for reuse, so queueTile allocates only when this pool is empty.
   */
  private Buffer freeRequests;
  /**
   * Tile requests waiting for requestNextTile, capped at 12 by queueTile.
   */
  private Buffer pendingRequests;
  /**
   * True while a server tile request is in flight; only one is sent at a time.
   */
  private volatile boolean loading;

  /**
   * The message code is carried in buffer.size.
   */
  public void onMessage(Object sender, Buffer buffer) {
    switch (buffer.size) {
      case 4005:
      case 4001:
        refreshLayout();
        break;
      case 4025:
        // 4025 sets the target that drawContent marks; a targetX of 0 hides the mark.
        targetX = buffer.getInt(0);
        targetY = buffer.getInt(1);
        targetPlane = buffer.getByte(0);
        break;
      case 4013:
        // 4013 places the view: scroll starts at the origin, the scene grid and the whole view are
        // repainted on the next tick, and all nine tiles around it are queued.
        originX = buffer.getInt(0);
        originY = buffer.getInt(1);
        plane = buffer.getInt(2);
        scrollX = originX;
        scrollY = originY;
        reloadPending = true;
        redrawPending = true;
        queueNearbyTiles(-1);
        loading = false;
        break;
      case 4021:
        int ox = buffer.getInt(0);
        int oy = buffer.getInt(1);
        int nv = buffer.getByte(0);
        if (runBuffer == null) {
          runBuffer = new byte[1024];
        }

        // run-length encoded 32x32 cells: high nibble is run length - 1, low nibble the value
        int yi = 0;
        // The loop ends after 1024 cells or at a terminator value. Example: run 0x35 gives 3+1 = 4
        // cells of value 5.
        for (int k = 2; yi < 1024; k++) {
          int run = buffer.getInt(k);
          byte count = (byte) ((run >>> 4) + 1);
          // Happens only when (run >>> 4) + 1 is a multiple of 256, e.g. run 0xFF0, so the byte
          // cast wraps to zero.
          if (count == 0) {
            break;
          }
          for (int l = 0; l < count && yi < runBuffer.length; l++) {
            runBuffer[yi++] = (byte) (run & 15);
          }
        }

        for (int xc = 0; xc < 2; xc++) {
          for (int yc = 0; yc < 2; yc++) {
            // Splits the 32-cell tile into 2x2 slots. Example: ox=3, xc=1 gives (96+16)>>4 = 7.
            int tx = (ox << 5) + xc * 16 >> 4;
            int ty = (oy << 5) + yc * 16 >> 4;
            int slot = allocSlot(tx, ty, nv);
            if (slot == -1) {
              continue;
            }
            for (int tsx = 0; tsx < 16; tsx++) {
              for (int tsy = 0; tsy < 16; tsy++) {
                byte cell = runBuffer[(tsy + yc * 16) * 32 + (tsx + xc * 16)];
                if (cell != 0) {
                  setCell(slot, tsx, tsy, cell);
                }
              }
            }
            // Marks the slot as changed, so its block is written to the store before eviction or
            // on reset.
            setSlotState(slot, 4);
          }
        }
        redrawPending = true;
        refreshLayout();
        loading = false;
        break;
      case 4023:
        // Direction 0 moves up, 1 right, 2 down and 3 left by one cell.
        switch (buffer.getInt(0)) {
          case 0:
            --scrollY;
            break;
          case 3:
            --scrollX;
            break;
          case 2:
            ++scrollY;
            break;
          case 1:
            ++scrollX;
        }
        queueNearbyTiles(buffer.getInt(0));
        break;
      case 4022:
        loading = false;
        break;
      case 4008:
        // 4008 moves the origin one step. The back buffer is shifted the opposite way, so only the
        // new edge needs drawing.
        byte heading = buffer.getByte(0);
        int dx = GameMap.dirDx(heading), dy = GameMap.dirDy(heading);
        originX += dx;
        originY += dy;
        backBuffer.swapBuffers(-dx, -dy);
        switch (heading) {
          case 0:
            // For each heading, the leading edge of the 7x7 grid is copied from the scene first,
            // then the newly exposed view row or column is painted.
            invalidateRegion(originX - 3, originY - 3, 7, 1, true);
            invalidateRegion(originX - viewCenterX, originY - viewCenterY, viewWidth, 1, false);
            break;
          case 1:
            invalidateRegion(originX + 3, originY - 3, 1, 7, true);
            invalidateRegion(originX - viewCenterX + viewWidth - 1, originY - viewCenterY, 1, viewHeight, false);
            break;
          case 2:
            invalidateRegion(originX - 3, originY + 3, 7, 1, true);
            invalidateRegion(originX - viewCenterX, originY - viewCenterY + viewHeight - 1, viewWidth, 1, false);
            break;
          case 3:
            invalidateRegion(originX - 3, originY - 3, 1, 7, true);
            invalidateRegion(originX - viewCenterX, originY - viewCenterY, 1, viewHeight, false);
            break;
        }
        refreshLayout();
        break;
      case 6015:
        // Sets the scene under the lock that hasMapData and paintSlot read it with, and wakes any
        // thread waiting on this object.
        synchronized (this) {
          scene = (GameMap) buffer.getObject(0);
          notifyAll();
        }
        reloadPending = true;
        redrawPending = true;
        break;
    }
  }

  /**
   * Sends at most one tile request per call, and only when none is in flight. Stale requests are
   * returned to the pool. It returns true only when a request was posted.
   */
  private synchronized boolean requestNextTile() {
    if (!loading) {
      int tileX = scrollX >> 5;
      int tileY = scrollY >> 5;
      int level = plane;
      Buffer request = null;
      while (request == null && pendingRequests.getSize() > 0) {
        request = (Buffer) pendingRequests.removeAt(0);
        // Drops a request whose tile is more than one tile away from the scroll tile, or that is
        // on another level.
        if (
            Math.abs(request.getInt(0) - tileX) > 1
                || Math.abs(request.getInt(1) - tileY) > 1
                || Math.abs(request.getByte(0) - level) > 0
        ) {
          freeRequests.push(request);
          request = null;
        }
        // After this line, the tile is measured from the origin, so a request must be near both
        // positions to be sent.
        tileX = originX >> 5;
        tileY = originY >> 5;
        if (request != null && (Math.abs(request.getInt(0) - tileX) > 1
            || Math.abs(request.getInt(1) - tileY) > 1)) {
          freeRequests.push(request);
          request = null;
        }
      }
      if (request != null) {
        loading = true;
        lastRequestTime = System.currentTimeMillis();
        // The request is recycled only after it is posted. With no client, it is not returned to
        // the pool.
        GameClient client = GameMap.instance.getInputHandler();
        if (client != null) {
          // the last value is the count of filled cells in the four slots of the tile
          client.createUpdate((short) 3059).addInt(request.getInt(0)).addInt(request.getInt(1)).addByte(request.getByte(0))
              .addInt((short) (countFilledCells(request.getInt(2)) + countFilledCells(request.getInt(3)) + countFilledCells(request.getInt(4)) + countFilledCells(request.getInt(5))))
              .post();
          freeRequests.push(request);
          return true;
        }
      }
    } else if (System.currentTimeMillis() - lastRequestTime > 20000) {
      loading = false;
    }
    return false;
  }

  /**
   * Returns the slot already holding (x, y, level), or recycles one. An empty slot is preferred;
   * otherwise the least recently used loaded slot outside the current view is taken. Slots in
   * state 1 are never taken. A recycled slot is cleared and queued for a store load. It returns -1
   * when every slot is busy or visible.
   */
  private int allocSlot(int x, int y, int level) {
    int i = 0;
    int victim = -1;
    int oldest = Integer.MAX_VALUE;
    while (i < slotCount) {
      int state = getSlotState(i);
      int age;
      // Every non-empty slot is checked for a match, so an existing copy is found even after a
      // free slot is seen.
      if (state != 0) {
        if (getSlotX(i) == x
            && getSlotY(i) == y
            && getSlotLevel(i) == level) {
          return i;
        }
        if (state == 3
            || state == 4) {
          int slotX = getSlotX(i);
          int slotY = getSlotY(i);
          boolean visible = false;

          // Converts the view rectangle to slot units. Example: view left 100 and width 80 give
          // slots 6 to 11.
          if (getSlotLevel(i) == plane
              && Logger.inRange(slotX, (originX - viewCenterX) >> 4,
              (originX - viewCenterX + viewWidth - 1) >> 4)
              && Logger.inRange(slotY, (originY - viewCenterY) >> 4,
              (originY - viewCenterY + viewHeight - 1) >> 4)) {
            visible = true;
          }
          if (!visible) {
            age = slots[5 * i + 3];
            if (age < oldest) {
              oldest = age;
              victim = i;
            }
          }
        }
      } else {
        // The lowest possible age, so no later used slot can replace it, but a later empty slot
        // still can.
        oldest = -2147483648;
        victim = i;
      }
      i++;
    }


    if (victim != -1)
    {
      // Queues the unsaved cells before the slot is reused.
      if (getSlotState(victim) == 4)
      {
        sendSlotUpdate(victim);
        setSlotState(victim, 3);
      }
      slots[5 * victim] = x;
      slots[5 * victim + 1] = y;
      slots[5 * victim + 2] = level;
      stampSlotTime(victim);
      // Busy-waits until the request queue has room for 6 bytes.
      while (!loadRequests.reserve(6, 0)) {
      }
      loadRequests.writeByte((byte) victim).writeShort((short) getSlotX(victim)).writeShort((short) getSlotY(victim)).writeByte((byte) getSlotLevel(victim));


      loadRequests.release(6);
      setSlotState(victim, 1);
      // Zeroes the slot's 128 bytes at offset victim*128 through tileStore, whose data array
      // tileData is.
      tileStore.seek(victim << 7).mark(victim << 7).fill((byte) 0, 128);
      return victim;
    }
    Logger.logCode((byte) 1, 1380272967);
    return -1;

  }

  /**
   * Even x goes to the high nibble and odd x to the low nibble of byte (y*16+x)/2. Example: x=3,
   * y=2 gives byte 17, low nibble.
   */
  private void setCell(int slot, int x, int y, int value) {
    if ((x & 1) == 0) {
      tileData[slot * 128 + (y * 16 + x) / 2] = (byte) (tileData[slot * 128 + (y * 16 + x) / 2] & 15 | value << 4 & 240);
    } else {
      tileData[slot * 128 + (y * 16 + x) / 2] = (byte) (tileData[slot * 128 + (y * 16 + x) / 2] & 240 | value & 15);
    }
  }

  private boolean hasMapData() {
    synchronized (this) {
      return scene != null && originX != -1;
    }
  }

  /**
   * Visits every slot the cell rectangle overlaps and clips it to a 0..15 local range. Example:
   * posX=20 and sizeX=7 give slot 1, offset 4, width min(15,10)-4+1 = 7. When bool is true, the
   * slot is first updated from the scene, then painted.
   */
  private void invalidateRegion(int posX, int posY, int sizeX, int sizeY, boolean bool) {
    for (int i = posY >> 4; i <= posY + sizeY - 1 >> 4; i++) {
      for (int j = posX >> 4; j <= posX + sizeX - 1 >> 4; j++) {
        int k = allocSlot(j, i, plane);
        int l = Math.max(0, posX - (j << 4));
        int i1 = Math.max(0, posY - (i << 4));
        int j1 = Math.min(15, posX + sizeX - 1 - (j << 4)) - l + 1;
        int k1 = Math.min(15, posY + sizeY - 1 - (i << 4)) - i1 + 1;
        if (k != -1) {
          if (bool) {
            paintSlot(k, l, i1, j1, k1, true);
          }
          paintSlot(k, l, i1, j1, k1, false);
        } else {
          // With no slot free, that part of the view is filled with 0 in the back buffer.
          DoubleBuffer.fillRect(backBuffer, 0, (j << 4) + l - originX + viewCenterX, (i << 4) + i1 - originY + viewCenterY, j1, k1);
        }
      }
    }
  }


  /**
   * Serves loads and saves in turn until nothing is waiting. Its three objects are, in order: the
   * store, the load requests and the save records. It stops only when there is no owner and
   * onReset has cleared slots.
   */
  public void processPacket(Buffer buffer) {
    Logger tileBuffer = new Logger(128, false);
    Logger store = (Logger) buffer.getObject(0);
    Logger requests = (Logger) buffer.getObject(1);
    Logger saves = (Logger) buffer.getObject(2);

    while (true) {
      boolean loaded = false;
      // Each load record is 6 bytes: slot byte, x short, y short, level byte.
      if (requests.beginRead(6, false, -1) != -1) {
        int slot = requests.readByte();

        int px = requests.readShort();
        int py = requests.readShort();
        int pl = requests.readByte();
        requests.consume(6);
        try {
          tileBuffer.clear();
          // Only nonzero stored cells are copied, so cells already set in the slot are kept. A
          // failed fetch still reports the slot as loaded.
          if (store.fetchTile(px, py, pl, tileBuffer)) {
            byte[] data = tileBuffer.getData();
            for (int ty = 0; ty < 16; ty++) {
              for (int tx = 0; tx < 16; tx++) {
                int value = readCell(data, 0, tx, ty);
                if (value != 0) {
                  setCell(slot, tx, ty, value);
                }
              }
            }
          }
        } catch (IOException iOException) {
          Logger.log((byte) 2, 1479749943, iOException);
        }
        while (!loadedQueue.reserve(1, 0)) {
        }
        loadedQueue.writeByte((byte) slot);
        loadedQueue.release(1);
        loaded = true;
      }

      boolean saved = false;
      // Each save record is 133 bytes: x, y and level (5 bytes) followed by 128 cell bytes.
      if (saves.beginRead(133, false, -1) != -1) {
        int x = saves.readShort();
        int y = saves.readShort();
        int z = saves.readByte();
        try {
          store.storeTile(saves, x, y, z);
        } catch (IOException iOException) {
          Logger.log((byte) 2, 1480931396, iOException);
          // Skips the unread cell bytes on failure; consume in finally then releases the whole
          // record either way.
          saves.skip(128);
        } finally {
          saves.consume(133);
        }
        saved = true;
      }

      if (!loaded && !saved) {
        // While attached, idle time is used to send server tile requests every 250 ms.
        if (hasOwner()) {
          requestNextTile();
          Logger.pause(250);
          continue;
        }
        if (slots != null) {
          // taken out of the tree but onReset has not queued its last saves yet: keep draining
          Logger.pause(50);
          continue;
        }
        return;
      }
    }
  }


  /**
   * Busy-waits for 133 bytes of room, then copies the slot's position and its 128 packed cell
   * bytes.
   */
  private void sendSlotUpdate(int i) {
    while (!saveQueue.reserve(133, 0)) {
    }
    saveQueue.writeShort((short) getSlotX(i)).writeShort((short) getSlotY(i)).writeByte((byte) getSlotLevel(i)).write(tileData, i << 7, 128);
    saveQueue.release(133);
  }

  /**
   * States used: 0 empty, 1 load requested, 3 loaded, 4 changed and not yet saved.
   */
  private void setSlotState(int i, int j) {
    slots[i * 5 + 4] = j;
  }

  /**
   * Slot -1 (no slot given) counts as 0; otherwise counts the nonzero cells of all 256.
   */
  private short countFilledCells(int i) {
    short count = 0;
    if (i == -1) {
      return count;
    }
    for (int j = 0; j < 16; j++) {
      for (int k = 0; k < 16; k++) {
        if (getCell(i, j, k) != 0) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Queues tiles of 32x32 cells around the scroll tile. A negative direction queues the full 3x3
   * block. A step queues the row or column ahead, but only when the computed distance is exactly
   * 5.
   */
  private void queueNearbyTiles(int direction) {
    int tileX = scrollX >> 5;
    int tileY = scrollY >> 5;
    byte level = (byte) plane;
    switch (direction) {
      case 0:
        // Example: tileY=2 and originY=91 give 64+32-91 = 5, so the row above is queued.
        if (tileY * 32 + 32 - originY == 5) {
          queueTile(tileX - 1, tileY - 1, level);
          queueTile(tileX, tileY - 1, level);
          queueTile(tileX + 1, tileY - 1, level);
        }
        break;
      case 1:
        if (originX - tileX * 32 == 5) {
          queueTile(tileX + 1, tileY - 1, level);
          queueTile(tileX + 1, tileY, level);
          queueTile(tileX + 1, tileY + 1, level);
        }
        break;
      case 2:
        if (originY - tileY * 32 == 5) {
          queueTile(tileX - 1, tileY + 1, level);
          queueTile(tileX, tileY + 1, level);
          queueTile(tileX + 1, tileY + 1, level);
        }
        break;
      case 3:
        if (tileX * 32 + 32 - originX == 5) {
          queueTile(tileX - 1, tileY - 1, level);
          queueTile(tileX - 1, tileY, level);
          queueTile(tileX - 1, tileY + 1, level);
        }
        break;
      default:
        queueTile(tileX - 1, tileY - 1, level);
        queueTile(tileX, tileY - 1, level);
        queueTile(tileX + 1, tileY - 1, level);
        queueTile(tileX - 1, tileY, level);
        queueTile(tileX, tileY, level);
        queueTile(tileX + 1, tileY, level);
        queueTile(tileX - 1, tileY + 1, level);
        queueTile(tileX, tileY + 1, level);
        queueTile(tileX + 1, tileY + 1, level);
    }
  }

  /**
   * Works on the part of the slot's local rectangle that falls in an area. With paintActual, it
   * copies nonzero scene grid values into the slot and marks it changed if any differ. Otherwise
   * it draws the slot's cells into the back buffer. Either way, it refreshes the slot's use time,
   * keeping it from eviction.
   */
  private void paintSlot(int i, int leftOffset, int topOffset, int sizeX, int sizeY, boolean paintActual) {
    GameMap scene;
    synchronized (this) {
      scene = this.scene;
    }
    int slotX = getSlotX(i);
    int slotY = getSlotY(i);
    stampSlotTime(i);
    boolean changed = false;
    int areaWidth;
    int areaLeft;
    int areaTop;
    int areaHeight;
    if (paintActual) {
      // The scene grid starts at the origin minus the player's tile and is getGridSize cells on
      // each side.
      areaLeft = originX - scene.getPlayer().getTileX();
      areaTop = originY - scene.getPlayer().getTileY();
      areaWidth = scene.getGridSize();
      areaHeight = scene.getGridSize();
    } else {
      areaLeft = originX - viewCenterX;
      areaTop = originY - viewCenterY;
      areaWidth = viewWidth;
      areaHeight = viewHeight;
    }
    // x0..x1 and y0..y1 are world cell bounds; span is their overlap with the area, and zero or
    // less skips all work.
    int x0 = Math.max(areaLeft, (slotX << 4) + leftOffset);
    int x1 = (slotX << 4) + leftOffset + sizeX;
    int y0 = Math.max(areaTop, (slotY << 4) + topOffset);
    int y1 = (slotY << 4) + topOffset + sizeY;
    int spanX = Math.min(areaLeft + areaWidth, x1) - x0;
    int spanY = Math.min(areaTop + areaHeight, y1) - y0;
    if (spanX > 0 && spanY > 0) {
      // curX is the column within the area; x0 becomes the column within the slot.
      int curX = x0 - areaLeft;
      x0 -= slotX << 4;
      int curY = y0 - areaTop;
      y0 -= slotY << 4;
      for (int y = 0; y < spanY; y++) {
        for (int x = 0; x < spanX; x++) {
          int tileX = x0 + x;
          int tileY = y0 + y;
          if (paintActual) {
            int nextValue = scene.getTileLayerAt(curX + x, curY + y);
            if (nextValue != 0) {
              // Cells are compared only until the first difference is found; after that, every
              // nonzero value is written.
              if (!changed) {
                if (getCell(i, tileX, tileY) != nextValue) {
                  changed = true;
                  setCell(i, tileX, tileY, nextValue);
                }
              } else {
                setCell(i, tileX, tileY, nextValue);
              }
            }
          } else {
            int value = getCell(i, tileX, tileY);
            backBuffer.drawPixel(scene.getImageId(value), curX + x, curY + y);
          }
        }

      }

    }
    if (changed) {
      setSlotState(i, 4);
    }
  }

  /**
   * At most 12 requests wait at once; extras are dropped. Each request holds the tile x, y and
   * level, then the four slot indexes for its 2x2 slots, which may be -1.
   */
  private void queueTile(int tileX, int tileY, byte plane) {
    Buffer buffer;
    synchronized (this) {
      if (pendingRequests.getSize() >= 12) {
        return;
      }
      if (freeRequests.getSize() > 0) {
        buffer = (Buffer) freeRequests.pop();
        buffer.reset();
      } else {
        buffer = new Buffer();
      }
    }
    buffer.addInt(tileX).addInt(tileY).addByte(plane);
    for (int x = 0; x < 2; x++) {
      for (int y = 0; y < 2; y++) {
        int slotX = (tileX << 5) + x * 16 >> 4;
        int slotY = (tileY << 5) + y * 16 >> 4;
        // allocSlot runs outside the lock, so this can queue store loads for the tile's slots.
        buffer.addInt(allocSlot(slotX, slotY, plane));
      }
    }
    synchronized (this) {
      pendingRequests.push(buffer);
    }
  }

  private int getSlotX(int i) {
    return slots[i * 5];
  }

  private int getSlotY(int i) {
    return slots[i * 5 + 1];
  }

  private int getSlotState(int i) {
    return slots[i * 5 + 4];
  }

  private int getSlotLevel(int i) {
    return slots[i * 5 + 2];
  }

  /**
   * Reads a nibble laid out as in setCell, starting at a slot's byte offset.
   */
  private static int readCell(byte[] data, int offset, int x, int y) {
    byte b = data[offset + ((y << 4) + x >> 1)];
    int shift;
    if ((x & 1) == 0) {
      shift = 4;
    } else {
      shift = 0;
    }
    return b >> shift & 15;
  }

  private int getCell(int slot, int x, int y) {
    return readCell(tileData, slot << 7, x, y);
  }

  /**
   * Time is kept as milliseconds since startTime in an int, so allocSlot can compare ages.
   */
  private void stampSlotTime(int i) {
    slots[5 * i + 3] = (int) (System.currentTimeMillis() - startTime);
  }

  /**
   * Changed slots are queued for saving before slots is cleared. processPacket keeps draining
   * while slots is non-null.
   */
  protected void onReset() {
    for (int i = 0; i < slotCount; i++) {
      if (getSlotState(i) == 4) {
        sendSlotUpdate(i);
        setSlotState(i, 3);
      }
    }
    if (backBuffer != null) {
      backBuffer.dispose();
      backBuffer = null;
    }
    slots = null;
    tileStore = null;
    tileData = null;
    loadedQueue = null;
    loadRequests = null;
    saveQueue = null;
  }


  /**
   * Without a scene or position, it fills the whole span with 0. Otherwise, it blits the back
   * buffer and draws the target and origin crosses.
   */
  protected void drawContent(GameMap gameFrame) {
    if (!hasMapData()) {
      gameFrame.fillRect(0, 0, 0, getSpanEnd((byte) 0), getSpanEnd((byte) 1));
      gameFrame.setDirtyRect();
      return;
    } else {
      backBuffer.draw(gameFrame, 0, 0);
    }
    if (targetX != 0 && plane == targetPlane) {
      int targetDx = targetX - originX;
      int targetDy = targetY - originY;
      int distX = targetDx > 0 ? targetDx : -targetDx;
      int distY = targetDy > 0 ? targetDy : -targetDy;
      // The target is marked only if it lies within half the view from the origin on both axes.
      if (2 * distX < viewWidth
          && 2 * distY < viewHeight) {
        int centerX = viewCenterX + targetDx;
        int centerY = viewCenterY + targetDy;
        gameFrame.drawFrame(highlightColor, centerX + 1, centerY, 1, 1);
        gameFrame.drawFrame(highlightColor, centerX - 1, centerY, 1, 1);
        gameFrame.drawFrame(highlightColor, centerX, centerY + 1, 1, 1);
        gameFrame.drawFrame(highlightColor, centerX, centerY - 1, 1, 1);
      }
    }
    // Looks up the cell under the origin. allocSlot returns the slot already holding it, or queues
    // a load for it.
    int centerValue = getCell(
        allocSlot(originX / 16, originY / 16, plane),
        originX % 16,
        originY % 16
    );
    // When the colour under the origin has all low 24 bits set, the cross is drawn in 0; otherwise
    // in 0xFFFFFF.
    if ((scene.getImageId(centerValue) & 16777215) == 16777215) {
      markerColor = 0;
    } else {
      markerColor = 16777215;
    }
    gameFrame.drawFrame(markerColor, viewCenterX + 1, viewCenterY, 1, 1);
    gameFrame.drawFrame(markerColor, viewCenterX - 1, viewCenterY, 1, 1);
    gameFrame.drawFrame(markerColor, viewCenterX, viewCenterY + 1, 1, 1);
    gameFrame.drawFrame(markerColor, viewCenterX, viewCenterY - 1, 1, 1);
    gameFrame.setDirtyRect();
  }

  public MapScene() {
    super(false);
    setExpanded(true);
    setJustify((byte) 2);
    // Nine request buffers are made ahead of time, one for each tile of the 3x3 block.
    pendingRequests = new Buffer(9);
    freeRequests = new Buffer(9);
    for (int i = 0; i < 9; i++) {
      freeRequests.push(new Buffer());
    }
    loading = false;
  }


  /**
   * The centre is half the size, rounded down, and is used as the origin's position in the view.
   */
  public MapScene setViewHeight(int i) {
    viewHeight = i;
    viewCenterY = viewHeight >> 1;
    setBounds(viewWidth, viewHeight);
    return this;
  }

  public MapScene setViewWidth(int i) {
    viewWidth = i;
    viewCenterX = viewWidth >> 1;
    setBounds(viewWidth, viewHeight);
    return this;
  }

  /**
   * Sets up the per-draw state: the back buffer, the time base, slots and queues. It then starts a
   * worker that is given this object and the buffer of objects processPacket reads.
   */
  protected void onPrepareDraw(GameMap gameFrame) {
    backBuffer = gameFrame.newBox(viewWidth, viewHeight);
    backBuffer.clearToColor(0);
    startTime = System.currentTimeMillis();
    // slots for a 7x7 block of 16x16 cell areas
    slotCount = (6 + 1) * (6 + 1);
    slots = new int[slotCount * 5];
    tileStore = new Logger(slotCount << 7, false);
    tileData = tileStore.getData();
    // Queue sizes in bytes: 36 slot indexes, 6 save records of 133 bytes, and 432 bytes, or 72
    // load records of 6 bytes.
    loadedQueue = new Logger(6 * 6, false);
    saveQueue = new Logger(133 * Math.max(6, 6), false);
    loadRequests = new Logger(6 * 6 * 6 << 1, false);

    new Worker(this, false, new Buffer().addObject(getStyles().getRegistry()).addObject(loadRequests).addObject(saveQueue)).start();
  }

  protected void onTick(int delta) {
    if (hasMapData()) {
      if (reloadPending) {
        // Copies the 7x7 cells around the origin from the scene before the whole view is
        // repainted.
        invalidateRegion(originX - 3, originY - 3, 7, 7, true);
        reloadPending = false;
      }
      if (redrawPending) {
        invalidateRegion(originX - viewCenterX, originY - viewCenterY, viewWidth, viewHeight, false);
        refreshLayout();
        redrawPending = false;
      }
      // At most four loaded slots are handled per tick. Slots on other levels are only marked
      // loaded.
      for (int i = 0; i < 4 && loadedQueue.beginRead(1, false, -1) != -1; i++) {
        int slotIndex = loadedQueue.readByte();
        loadedQueue.consume(1);
        if (getSlotLevel(slotIndex) == plane) {
          paintSlot(slotIndex, 0, 0, 16, 16, false);
        }
        if (getSlotState(slotIndex) != 4) {
          // loaded from the store; a slot the server's block (4021) already changed stays to be saved
          setSlotState(slotIndex, 3);
        }
        refreshLayout();
      }
    }
    // Every 800 ms of accumulated delta, the target highlight switches between two colours.
    if (frameAccumulator + delta >= 800) {
      frameAccumulator = 0;
      highlightColor = highlightColor == 16755200 ? 16776960 : 16755200;
      refreshLayout();
    } else {
      frameAccumulator += delta;
    }
  }
}
