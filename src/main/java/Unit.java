/**
 * Models one level object: a fixed-point position with velocity and acceleration, a sprite
 * animation whose frames carry hit boxes, and behaviour chosen by type. load reads a record from
 * level data, and store writes the state, flag byte and position back into the same layout.
 * setState picks an animation sequence and can load that state's preset speeds. Each tick, update
 * moves the unit (through moveStep's tile and partner collision for some types), applies
 * acceleration, then runs the type's behaviour method. paint draws the unit and advances the
 * animation; when a sequence ends it sets reachedEnd, which most behaviours poll to change state,
 * and many of them act on Level.player through changeState, overlaps and collideWith.
 */
public class Unit {

    /**
     * Measured in the same fixed-point units as posX, where 256 is one pixel; runBehaviour
     * compares horizontal distances to the player against it.
     */
    static final int SEARCH_RANGE = 0x2000; // 32px
    /**
     * The four masks decode the flag byte in load and, in setState, select which of velX, velY,
     * accelX and accelY take their preset values.
     */
    static final int FLAG_LEFT = 0x1;
    static final int FLAG_RIGHT = 0x2;
    static final int FLAG_UP = 0x4;
    static final int FLAG_DOWN = 0x8;
    Sprite template;
    /**
     * Positions, velocities and accelerations carry 8 fractional bits, so 256 is one pixel and
     * paint shifts right by 8 to draw; stopX and stopY are written only by probeAhead, in the same
     * units.
     */
    int type, posX, posY, velX, velY, accelX, accelY, stopX, stopY;
    /**
     * update returns false at once while flags[3] is false, so behaviours retire a unit by
     * clearing it; flags[2] is set and cleared by actOnState and runChase.
     */
    boolean[] flags = new boolean[4]; // [0] flip x, [1] flip y, [3] active
    /**
     * Per-type bytes copied from the level record, for example patrol distances for type 2 or
     * actor indices for type 6.
     */
    byte[] params;
    /**
     * Each wall field holds -1 until checked during a moveStep, 2 for contact with another unit
     * from collideWith, or a tile type from clampX or clampY; counter counts ticks on the current
     * frame, and -1 freezes the animation.
     */
    byte wallLeft, wallUp, wallRight, wallDown, counter;
    /**
     * tile indexes both the sprite's frames and its 8-byte box records and is NO_TILE while state
     * is -1; frame is the step within the current state's sequence.
     */
    int tile, state, frame;
    /**
     * atEnd makes the sequence hold its last frame instead of wrapping; reachedEnd is set by
     * advanceTile once the sequence runs past its last frame, and only setState clears it.
     */
    boolean atEnd, reachedEnd;
    /**
     * Hit box as left, top, right and bottom pixel offsets from the position, already mirrored
     * when flags[0] is set.
     */
    byte[] bounds;
    /**
     * Unit that moveStep also resolves collisions against; for type 4 it is the unit launched in
     * state 1.
     */
    Unit partner;
    /**
     * timer counts the hits left before tryAttack picks the final reaction, and waitTime is what
     * it is refilled to. leftLimit and rightLimit are fixed-point patrol bounds for type 2, the
     * start height for type 1 and a home position for type 4.
     */
    int timer, waitTime, leftLimit, rightLimit, pauseTicks;
    /**
     * Number of updates a type 4 unit waits in state 4 or 13, counted down in pauseTicks, before
     * it resumes.
     */
    final int resetDelay = 45;
    /**
     * Tile and frame value while state is -1, and what advanceTile returns when nothing is shown
     * or the animation is frozen.
     */
    static final int NO_TILE = -1;
    static final int NO_ENTRY = -1;
    /**
     * As a direction for advanceTile it means advance by elapsed ticks; as the t argument of
     * setState it means keep the current velocities.
     */
    static final int ZERO_STEP = 0;
    /**
     * As the t argument of setState this bit loads the state's preset speeds; as a direction for
     * advanceTile it steps one frame at once.
     */
    static final int STEP_ONE = 1;
    static final int STEP_FORWARD = 1;

    /**
     * Leaves template null, so load has to run before update, paint or any bounds method is used.
     */
    public Unit() {
        
    }

    //<editor-fold desc="I/O">
    public void load(byte[] data, int off) {
        // Record layout from the given offset: two skipped bytes, type, state, flag byte,
        // parameter count, X and Y as pixel shorts, then eight skipped bytes before the
        // parameters.
        off += 2;
        type = data[off++];
        template = Level.sprites[type];
        state = data[off++];
        byte b = data[off++];
        flags[0] = (b & FLAG_LEFT) != 0;
        flags[1] = (b & FLAG_RIGHT) != 0;
        flags[2] = (b & FLAG_UP) != 0;
        flags[3] = (b & FLAG_DOWN) != 0;
        // len is a signed byte, so params is allocated only for counts from 1 to 127.
        byte len = data[off++];
        // Shifting by 8 turns the stored pixel coordinate into fixed point.
        posX = GameCanvas.readShort(data, off) << 8;
        off += 2;
        posY = GameCanvas.readShort(data, off) << 8;
        off += 2;
        off += 8;
        if (len > 0) {
            params = new byte[len];
            System.arraycopy(data, off, params, 0, len);
        }
        // setState runs first so that tile and bounds exist before initFromType, whose type 8
        // branch tests overlap with the player.
        setState(state, STEP_ONE);
        initFromType();
    }

    /**
     * Writes into the layout that load reads: state at offset 3, the flag byte at 4, and then,
     * after skipping the count byte, X and Y as pixel shorts with the high byte first. The type
     * byte is never written.
     */
    public void store(byte[] data, int off) {
        off += 3;
        byte b;
        // For types 1 and 2 the stored state and position are left alone, so only their flag byte
        // changes.
        if ((type != 2) && (type != 1)) {
            data[off] = (byte) state;
        }
        off++;
        // Adding 1, 2, 4 and 8 for the set flags rebuilds the byte that load decodes with
        // FLAG_LEFT to FLAG_DOWN.
        b = 0;
        if (flags[0]) {
            b++;
        }
        if (flags[1]) {
            b = (byte) (b + 2);
        }
        if (flags[2]) {
            b = (byte) (b + 4);
        }
        if (flags[3]) {
            b = (byte) (b + 8);
        }
        data[off++] = b;
        if ((type != 2) && (type != 1)) {
            off++;
            // Dropping the 8 fractional bits restores the pixel coordinate.
            int pos = posX >> 8;
            data[off++] = (byte) (pos >> 8);
            data[off++] = (byte) pos;
            pos = posY >> 8;
            data[off++] = (byte) (pos >> 8);
            data[off++] = (byte) pos;
        }
    }

    //</editor-fold>
    //<editor-fold desc="Update">
    boolean update(int deltaX, int deltaY) {
        // Movement comes first, then acceleration, then the type's behaviour, so behaviours see
        // the wall fields and positions left by this tick's move.
        if (!flags[3]) {
            return false;
        }
        if (tile == NO_TILE) {
            return false;
        }
        // Types 1, 4, 5 and 6 move through moveStep with tile and partner collision, type 2 moves
        // by its velocity with no collision, and the other types are not moved here.
        switch (type) {
            case 0:
                break;
            case 1:
                moveStep(false);
                break;
            case 2:
                posX += velX;
                posY += velY;
                break;
            case 3:
                break;
            case 4:
                moveStep(false);
                break;
            case 5:
                moveStep(false);
                break;
            case 6:
                moveStep(false);
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
        }
        // Acceleration is added after the move, so a velocity change shows up on the next tick.
        velX += accelX;
        velY += accelY;
        // Falling speed is capped at 4096, 16 pixels per tick; upward speed has no cap.
        if (velY > 4096) {
            velY = 4096;
        }
        // Behaviour dispatch; type 5 has none and only moves.
        switch (type) {
            case 0:
                checkSpawn();
                break;
            case 1:
                runGoto();
                break;
            case 2:
                runPatrol();
                break;
            case 3:
                notifyCollide();
                break;
            case 4:
                runBehaviour();
                break;
            case 5:
                break;
            case 6:
                actOnState();
                break;
            case 7:
                runChase();
                break;
            case 8:
                decideNext();
                break;
            case 9:
                checkStop();
                break;
        }
        return true;
    }

    /**
     * Switches to sequence s from its first frame and clears reachedEnd; state -1 hides the unit.
     * When t has the STEP_ONE bit, preset speeds are loaded only where speedFlags enables them, so
     * components that are not selected keep their values.
     */
    void setState(int s, int t) {
        reachedEnd = false;
        state = s;
        if (state == -1) {
            tile = NO_TILE;
            frame = NO_TILE;
            // With tile NO_TILE, updateBounds leaves an all-zero box, which overlapsBox treats as
            // never overlapping.
            updateBounds();
        } else {
            frame = ZERO_STEP;
            counter = 0;
            tile = template.getFrame(state, frame);
            atEnd = false;
            updateBounds();
            if ((t & STEP_ONE) > 0) {
                // speeds holds four entries per state, in the order velX, velY, accelX, accelY;
                // for state 3 these are indices 12 to 15. X values are negated when flags[0] is
                // set and Y values when flags[1] is set, so a preset is given for the unmirrored
                // direction.
                byte stateFlags = template.speedFlags[state];
                if ((stateFlags & FLAG_LEFT) != 0) {
                    velX = template.speeds[state * 4 + 0];
                    if (flags[0]) {
                        velX = -velX;
                    }
                }
                if ((stateFlags & FLAG_RIGHT) != 0) {
                    velY = template.speeds[state * 4 + 1];
                    if (flags[1]) {
                        velY = -velY;
                    }
                }
                if ((stateFlags & FLAG_UP) != 0) {
                    accelX = template.speeds[state * 4 + 2];
                    if (flags[0]) {
                        accelX = -accelX;
                    }
                }
                if ((stateFlags & FLAG_DOWN) != 0) {
                    accelY = template.speeds[state * 4 + 3];
                    if (flags[1]) {
                        accelY = -accelY;
                    }
                }
            }
        }
    }

    /**
     * true stops the tick counter, so the current frame stays until advanceTile gets an explicit
     * step; false makes the sequence hold its last frame instead of wrapping.
     */
    void markDone(boolean done) {
        if (done) {
            counter = -1;
        } else {
            atEnd = true;
        }
    }

    /**
     * With ZERO_STEP it waits getTicks(state, frame) calls per frame: for 3 ticks, the first two
     * calls return the same tile and the third moves on. Any other dir steps at once and bypasses
     * a frozen counter.
     */
    int advanceTile(int dir) {
        if (tile < 0) {
            return NO_TILE;
        }
        if (dir == ZERO_STEP) {
            if (counter < 0) {
                return NO_TILE;
            }
            counter++;
            if (counter < template.getTicks(state, frame)) {
                return tile;
            }
            dir = STEP_ONE;
        }
        // Running past the end wraps to frame 0 or, with atEnd, steps back to the last frame;
        // reachedEnd is set either way.
        frame += dir;
        if (frame >= template.stepCounts[state]) {
            if (atEnd) {
                frame--;
            } else
            {
                frame = ZERO_STEP;
            }
            reachedEnd = true;
        }
        // Bounds follow the frame, since each tile has its own box; resetting counter on return
        // also ends a freeze set by markDone(true).
        tile = template.getFrame(state, frame);
        updateBounds();
        // resets the counter and returns the tile
        return (counter = ZERO_STEP) + tile;
    }
    //</editor-fold>
    //<editor-fold desc="Render">

    public void paint(int camX, int camY) {
        // Camera-relative pixel position, with the fractional bits dropped.
        int x = (posX >> 8) - camX;
        int y = (posY >> 8) - camY;
        template.paintFrame(x, y, flags[0], flags[1], tile);
        // The tile is drawn before advancing, and animation pauses while a message is shown or the
        // canvas is in another state.
        if ((GameCanvas.messageIndex < 0) && (GameCanvas.state == 0)) {
            advanceTile(ZERO_STEP);
        }
    }

    /**
     * template.boxes holds 8 bytes per tile: the main box first, then the second box that
     * getOtherBounds reads. A new array is made on every call, so a caller holding an old array
     * does not see later changes.
     */
    byte[] updateBounds() {
        bounds = new byte[4];
        byte[] boxes = template.boxes;
        if ((tile != NO_TILE) && (boxes != null)) {
            bounds[1] = boxes[tile * 8 + 1];
            bounds[3] = boxes[tile * 8 + 3];
            // Mirroring swaps and negates the horizontal edges so that left stays below right; a
            // box from -4 to 10 becomes -10 to 4.
            if (flags[0]) {
                bounds[0] = (byte) (-boxes[tile * 8 + 2]);
                bounds[2] = (byte) (-boxes[tile * 8 + 0]);
            } else {
                bounds[0] = boxes[tile * 8 + 0];
                bounds[2] = boxes[tile * 8 + 2];
            }
        }
        return bounds;
    }

    /**
     * Builds the box on first use; after that, setState, advanceTile and setFlipped keep it
     * current.
     */
    byte[] getBounds() {
        if (bounds == null) {
            updateBounds();
        }
        return bounds;
    }

    /**
     * Mirrors the tile's second box the same way as updateBounds, building a fresh array on each
     * call without caching it; the result is all zeros when there is no tile.
     */
    byte[] getOtherBounds() {
        byte[] boxes = template.boxes;
        byte[] box = new byte[4];
        if ((tile != NO_TILE) && (boxes != null)) {
            box[1] = boxes[tile * 8 + 4 + 1];
            box[3] = boxes[tile * 8 + 4 + 3];
            if (flags[0]) {
                box[0] = (byte) (-boxes[tile * 8 + 4 + 2]);
                box[2] = (byte) (-boxes[tile * 8 + 4 + 0]);
            } else {
                box[0] = boxes[tile * 8 + 4 + 0];
                box[2] = boxes[tile * 8 + 4 + 2];
            }
        }
        return box;
    }
    //</editor-fold>

    void setFlipped(boolean flip) {
        // Turning around mirrors the horizontal velocity and acceleration as well as the box, so
        // motion follows the new facing without reloading presets.
        if (flags[0] == flip) {
            return;
        }
        flags[0] = flip;
        velX = -velX;
        accelX = -accelX;
        updateBounds();
    }

    /**
     * Tests u's second box against this unit's main box, so a.overlaps(b) and b.overlaps(a) can
     * differ; overlapsAny uses u's main box instead.
     */
    boolean overlaps(Unit u) {
        return overlapsBox(u.posX, u.posY, u.getOtherBounds(), 0);
    }

    boolean overlapsAny(Unit u) {
        return overlapsBox(u.posX, u.posY, u.getBounds(), 0);
    }

    /**
     * Box test in pixels: rx and ry place the other box's origin relative to this one, and offset
     * widens this box on every side. Touching edges count as overlapping. A box with equal left
     * and right is taken as empty.
     */
    boolean overlapsBox(int bx, int by, byte[] box, int offset) {
        if (box[0] == box[2]) {
            return false;
        }
        byte[] myBox = getBounds();
        int rx = (bx - posX) >> 8;
        int ry = (by - posY) >> 8;
        if (((rx + box[0]) <= myBox[2] + offset)
                && ((ry + box[1]) <= (myBox[3] + offset))
                && ((rx + box[2]) >= myBox[0] - offset)
                && ((ry + box[3]) >= myBox[1] - offset)) {
            return true;
        }
        return false;
    }

    /**
     * Moves one tick's velocity in substeps, resolving against solid tiles and the partner, and
     * leaves every wall field set for the behaviours. It returns false without moving only when
     * both velocities are zero and ignoreVelocity is false.
     */
    boolean moveStep(boolean ignoreVelocity) {
        if (!ignoreVelocity) {
            if ((velX == 0) && (velY == 0)) {
                return false;
            }
        }
        int noY = velY == 0 ? 1 : 0;
        // The substep count is one more than the whole tiles covered, so each substep is shorter
        // than a tile. With 16-pixel tiles, a velX of 0x2800 (40 px) gives 3 substeps of 0xD55,
        // and the remainder of one unit is dropped.
        int i = Math.max(Math.abs(velX / GameCanvas.tileWidth) >> 8, Math.abs(velY / GameCanvas.tileHeight) >> 8) + 1;
        int stepX = velX / i;
        int stepY = velY / i;
        // -1 marks a side as not yet checked; sides still at -1 after the loop are checked one
        // pixel out at the end.
        wallLeft = -1;
        wallRight = -1;
        wallUp = -1;
        wallDown = -1;
        // Without vertical motion, the unit is first pushed out of any solid tile at its origin,
        // in the direction that flags[0] selects.
        if (noY != 0) {
            clampX(0, false);
        }
        // Before moving, a solid tile already touching a side cancels the horizontal step toward
        // it; the order only decides which side's correction runs first.
        if (flags[0]) {
            if (clampX(-1, false) && (stepX < 0)) {
                stepX = 0;
            }
            if (clampX(1, false) && (stepX > 0)) {
                stepX = 0;
            }
        } else {
            if (clampX(1, false) && (stepX > 0)) {
                stepX = 0;
            }
            if (clampX(-1, false) && (stepX < 0)) {
                stepX = 0;
            }
        }
        // Each substep moves X and then Y, checking only the side the velocity points to; a hit
        // zeroes that axis's step for the remaining substeps.
        while (i-- > 0) {
            posX += stepX;
            if (velX != 0) {
                boolean ret;
                if (velX > 0) {
                    ret = clampX(1, false);
                } else {
                    ret = clampX(-1, false);
                }
                if (ret) {
                    stepX = 0;
                }
            }
            posY += stepY;
            if (velY != 0) {
                boolean ret;
                if (velY > 0) {
                    ret = clampY(1, false);
                } else {
                    ret = clampY(-1, false);
                }
                if (ret) {
                    stepY = 0;
                }
            }
            // collideWith may zero the velocity while snapping onto or under the partner, and the
            // matching step is then zeroed too.
            if ((partner != null) && collideWith(partner)) {
                if (velX == 0) {
                    stepX = 0;
                }
                if (velY == 0) {
                    stepY = 0;
                }
            }
        }
        // A final Y step of zero means vertical motion was blocked or absent. velY is cleared, and
        // accelY too if the unit was moving down, so a unit that lands stops accelerating until a
        // setState reloads it.
        if (stepY == 0) {
            if (velY > 0) {
                accelY = 0;
            }
            velY = 0;
        }
        // Checking with probe set records the tile type beside each unchecked side even when it is
        // not solid.
        if (wallLeft == -1) {
            clampX(-1, true);
        }
        if (wallRight == -1) {
            clampX(1, true);
        }
        if (wallUp == -1) {
            clampY(-1, true);
        }
        if (wallDown == -1) {
            clampY(1, true);
        }
        return true;
    }
    //<editor-fold desc="Collision">

    boolean collideWith(Unit u) {
        // Resolves an overlap of this unit's main box with u's, moving only this unit, and returns
        // true whenever the boxes overlap. It reads bounds directly, so bounds must already exist,
        // as they do after setState.
        int relX = (posX - u.posX) >> 8;
        int relY = (posY - u.posY) >> 8;
        byte[] box = u.getBounds();
        if (((relX + bounds[0]) <= box[2])
                && ((relX + bounds[2]) >= box[0])
                && ((relY + bounds[1]) <= box[3])
                && ((relY + bounds[3]) >= box[1])) {
            
            // When falling, the penetration into u's top is compared with this tick's fall; if it
            // fits, the unit is set on top with wallDown 2 and all its motion stopped.
            if (velY > 0)
            {
                if ((relY + bounds[3]) >= box[1]) {
                    // A bottom edge 3 pixels below u's top gives 768: with velY 1024 the unit
                    // lands, but with velY 512 the overlap is resolved sideways.
                    int delta = ((relY + bounds[3]) - box[1]) << 8;
                    if (delta <= velY) {
                        posY -= delta;
                        wallDown = 2;
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        return true;
                    }
                }
            } else if (velY < 0)
            {
                if ((relY + bounds[1]) <= box[3]) {
                    // Here delta is zero or negative, like velY, so the test asks whether the
                    // overlap with u's bottom fits within this tick's rise.
                    int delta = ((relY + bounds[1]) - box[3]) << 8;
                    if (delta >= velY) {
                        posY -= delta;
                        wallUp = 2;
                        velY = 0;
                        return true;
                    }
                }
            } else if ((relY + bounds[3]) == box[1]) {
                // With no vertical motion, a bottom edge exactly on u's top counts as resting on
                // it.
                wallDown = 2;
                return true;
            }
            // If this box sticks out past one of u's edges, where this unit's origin lies relative
            // to u decides which side u is on; if the box lies within u horizontally, flags[0]
            // decides.
            if ((relX + bounds[0]) < box[0]) {
                if (relX > box[2]) {
                    wallLeft = 2;
                } else {
                    wallRight = 2;
                }
            } else if ((relX + bounds[2]) > box[2]) {
                if (relX < box[0]) {
                    wallRight = 2;
                } else {
                    wallLeft = 2;
                }
            } else if (flags[0]) {
                wallLeft = 2;
            } else {
                wallRight = 2;
            }
            // wallLeft 2 moves the left edge to u's right edge, and wallRight 2 moves the right
            // edge to u's left edge. The push is skipped when the other side already holds a value
            // above 2, as clampX records for solid tiles.
            if (wallLeft == 2) {
                if (wallRight <= 2) {
                    posX -= ((relX + bounds[0]) - box[2]) << 8;
                }
            } else if (wallRight == 2) {
                if (wallLeft <= 2) {
                    posX -= ((relX + bounds[2]) - box[0]) << 8;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the tile column at the left edge (dir -1), right edge (dir 1) or origin (dir 0), one
     * pixel further out when probing, and snaps posX clear of the lowest type 3 tile in the box's
     * height. It returns true on a hit, and records the type in wallLeft or wallRight when probing
     * or on a hit.
     */
    boolean clampX(int dir, boolean probe) {
        int x = posX >> 8;
        if (dir == -1) {
            x += bounds[0];
            if (probe) {
                x--;
            }
        } else if (dir == 1) {
            x += bounds[2];
            if (probe) {
                x++;
            }
        }
        int tx;
        // Integer division rounds toward zero, so a small negative x would fall in column 0; any
        // negative x is mapped to column -1 instead.
        if (x < 0) {
            tx = -1;
        } else {
            tx = x / GameCanvas.tileWidth;
        }
        // The +1 starts the scan one pixel below the box top, so a tile row reached only by the
        // top pixel is skipped.
        int endY = (((posY >> 8) + bounds[1]) + 1) / GameCanvas.tileHeight;
        int ty = ((posY >> 8) + bounds[3]) / GameCanvas.tileHeight;
        byte tile = 0;
        while (ty >= endY) {
            tile = GameCanvas.tileType(tx, ty);
            if (tile != 3) {
                ty--;
                continue;
            }
            // A hit in any row except the topmost scanned one reports 4 instead of 3; both count
            // as blocking.
            if (ty != endY) {
                tile = 4;
            }
            // A left hit puts the left edge on the first pixel past the tile, and a right hit puts
            // the right edge on the last pixel before it. With 16-pixel tiles and a left offset of
            // -6, a hit in column 4 sets posX to 86 pixels, so the left edge is at 80.
            if ((dir == -1) || ((dir == 0) && flags[0])) {
                posX = ((tx + 1) * GameCanvas.tileWidth) - bounds[0];
                posX <<= 8;
            } else {
                posX = ((tx * GameCanvas.tileWidth) - 1) - bounds[2];
                posX <<= 8;
            }
            probe = true;
            break;
        }
        // Without a hit, the recorded type is that of the last row scanned, the uppermost one, or
        // 0 if no row was scanned; dir 0 records nothing.
        if (probe) {
            if (dir == -1) {
                wallLeft = tile;
            } else if (dir == 1) {
                wallRight = tile;
            }
        }
        return tile >= 3;
    }

    /**
     * Vertical counterpart of clampX. It scans the columns spanned by the box in the row at the
     * top edge (dir -1) or bottom edge (any other dir), one pixel further out when probing, and
     * snaps posY clear of the first type 3 tile from the left.
     */
    boolean clampY(int dir, boolean probe) {
        int stY;
        int ty;
        int stX = ((posX >> 8) + bounds[0]) / GameCanvas.tileWidth;
        int edX = ((posX >> 8) + bounds[2]) / GameCanvas.tileWidth;
        int y = posY >> 8;
        if (dir == -1) {
            y += bounds[1];
            if (probe) {
                y--;
            }
        } else {
            y += bounds[3];
            if (probe) {
                y++;
            }
        }
        ty = y / GameCanvas.tileHeight;
        byte ret = 0;
        for (stY = stX; stY <= edX; stY++) {
            ret = GameCanvas.tileType(stY, ty);
            if (ret != 3) {
                continue;
            }

            // Moving up puts the top edge on the first pixel below the tile row; moving down puts
            // the bottom edge on the last pixel above it, which is how a falling unit comes to
            // rest.
            if (dir == -1) {
                posY = (ty + 1) * GameCanvas.tileHeight - bounds[1];
                posY <<= 8;
            } else {
                posY = (ty * GameCanvas.tileHeight) - 1;
                posY -= bounds[3];
                posY <<= 8;
            }
            probe = true;
            break;
        }
        // Without a hit, the recorded value is the type found in the rightmost column scanned.
        if (probe) {
            if (dir == -1) {
                wallUp = ret;
            } else {
                wallDown = ret;
            }
        }
        return ret == 3;
    }
//</editor-fold>

    int probeAhead(boolean right) {
        // Scans the row just under the bottom edge from one edge's column toward one column past
        // the other, in the direction given by right. It returns 0 when the first column is solid
        // or nothing solid is found. If non-solid columns come first, it returns 1 when the tile
        // one row lower under the last of them is solid; otherwise it stores stopX and stopY
        // beside the solid column and returns 2.
        byte bottom = bounds[3];
        byte near;
        byte far;
        int step;
        if (right) {
            near = bounds[0];
            far = bounds[2];
            step = 1;
        } else {
            near = bounds[2];
            far = bounds[0];
            step = -1;
        }
        int stX = ((posX >> 8) + near) / GameCanvas.tileWidth;
        int edX = ((posX >> 8) + far) / GameCanvas.tileWidth + step;
        int y = ((posY >> 8) + bottom + 1) / GameCanvas.tileHeight;
        // Starting as solid means a solid first column ends the scan with 0.
        byte lastX = 3;
        int x = stX;
        while (x != edX) {
            byte curX = GameCanvas.tileType(x, y);
            if (curX != 3) {
                lastX = curX;
                x += step;
                continue;
            }
            if (lastX != 3) {
                x -= step;
                // This loop runs exactly once and tests only the row below y.
                for (int Y = y + 1; Y > y; Y--) {
                    byte type = GameCanvas.tileType(x, Y);
                    if (type == 3) {
                        return 1;
                    }
                }
                x += step;
                // Scanning right, stopX is the last pixel before the solid column; otherwise it is
                // the first pixel after it.
                if (right) {
                    stopX = (x * GameCanvas.tileWidth) - 1;
                    stopX <<= 8;
                } else {
                    stopX = (x + 1) * GameCanvas.tileWidth;
                    stopX <<= 8;
                }
                stopY = (y * GameCanvas.tileHeight) - 1;
                stopY <<= 8;
                return 2;
            }
            break;
        }
        return 0;
    }
    //<editor-fold desc="States">

    void initFromType() {
        // Sets up type-specific fields after load has filled in type, state, position and params;
        // the label lets type 8's inner switch leave the method with break init.
        init:
        switch (type) {
            case 0:
                break;
            case 1:
                // Both limits keep the loaded height, which runGoto restores.
                leftLimit = rightLimit = posY;
                break;
            case 2:
                switch (state) {
                    case 0:
                    case 1:
                        // Parameter bytes are read unsigned as pixel distances: with posX at 100
                        // px and params 16 and 24, the limits are 84 and 124 px in fixed point.
                        // States 0 and 1 use X, and other states use Y.
                        leftLimit = posX - ((params[0] & 255) << 8);
                        rightLimit = posX + ((params[1] & 255) << 8);
                        break;
                    default:
                        leftLimit = posY - ((params[0] & 255) << 8);
                        rightLimit = posY + ((params[1] & 255) << 8);
                        break;
                }
                break;
            case 3:
                break;
            case 4:
                // tryAttack needs this many hits: 2 when selectedLevel is below 3, otherwise 3.
                timer = waitTime = GameCanvas.selectedLevel < 3 ? 2 : 3;
                pauseTicks = 0;
                // A non-zero leftLimit marks a home position for headToward; state 9 also sets
                // rightLimit, so headToward returns it to state 9 rather than 6.
                if (state == 9) {
                    leftLimit = rightLimit = posX;
                } else if (state == 6) {
                    leftLimit = posX;
                }
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                // Two hits: in runChase, the first sends the unit to state 2 and the second to
                // state 5.
                waitTime = 2;
                timer = 2;
                break;
            case 8:
                switch (state) {
                    case 1:
                        // The unit is retired at once when the player already holds the powerup
                        // named by params[0].
                        if (Level.player.powerups[params[0]] > 0) {
                            flags[3] = false;
                        }
                        break init;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Restarts the sequence without touching velocities and freezes it on the
                        // first frame; decideNext steps it on only when the player touches it.
                        setState(state, ZERO_STEP);
                        markDone(true);
                        break init;
                    case 11:
                    case 12:
                        break;
                    case 13:
                    case 14:
                        // 13 and 14 map to 11 and 12, and those states go on to the contact check
                        // below.
                        setState((state - 13) + 11, STEP_ONE);
                        break;
                    default:
                        break init;
                }
                // Loading on top of a player whose invulnerable is above 50 shows the alternate
                // state at once and caps invulnerable at 50.
                if (Level.player.invulnerable > 50 && Level.player.overlapsAny(this)) {
                    setState((state - 11) + 13, STEP_ONE);
                    Level.player.invulnerable = 50;
                }
                break init;
        }
    }

    /**
     * Asks Level for an actor overlapping this one and decides whether it counts. Types 1 and 3
     * always count. Type 2 counts after being sent to state 4, where runPatrol retires it. Types 4
     * and 5 count only when params[1] is positive.
     */
    boolean checkNeighbor() {
        Unit u = Level.findOverlappingActor(this);
        if (u == null) {
            return false;
        }
        switch (u.type) {
            case 1:
            case 3:
                return true;
            case 2:
                u.setState(4, STEP_ONE);
                return true;
            case 4:
            case 5:
                return params[1] > 0;
        }
        return false;
    }

    /**
     * Type 6 behaviour. States 0 to 2 and 4 to 6 form two parallel sets reached by adding 1 or 2
     * or subtracting 1, and the branches report to the player through changeState.
     */
    void actOnState() {
        switch (state) {
            case 0:
            case 4:
                // Resting states clear horizontal speed before the checks.
                velX = 0;
                if (checkNeighbor()) {
                    if (params[2] >= 0) {
                        // The actor index is params[3] on even values of GameCanvas.now when
                        // params[3] is non-negative, otherwise params[2]. The actor is created on
                        // first use and placed at this unit's horizontal box centre.
                        byte i = params[(params[3] >= 0) && ((GameCanvas.now & 1) == 0L) ? 3 : 2];
                        if (Level.actors[i] == null) {
                            Level.actors[i] = Level.createActor(i);
                        }
                        Unit u = Level.actors[i];
                        u.flags[3] = true;
                        u.flags[2] = true;
                        // Adding the left and right offsets and shifting by 7 halves the sum while
                        // converting it to fixed point: offsets -4 and 12 give 8 << 7 = 1024,
                        // which is 4 pixels.
                        u.posX = posX + (((getBounds()[0] + getBounds()[2]) << 7));
                        u.posY = posY;
                    }
                    Level.player.changeState(2, this);
                    // ZERO_STEP keeps the zeroed velocity instead of loading the next state's
                    // preset.
                    setState(state + 2, ZERO_STEP);
                } else if (wallDown >= 2) {
                    // When standing, the player is given state 1 if it is within this box widened
                    // by 8 pixels, and state 2 otherwise.
                    if (Level.player.overlapsBox(posX, posY, getBounds(), 8)) {
                        Level.player.changeState(1, this);
                    } else {
                        Level.player.changeState(2, this);
                    }
                } else {
                    Level.player.changeState(2, this);
                    // With nothing below, the unit switches to the falling state and its preset
                    // speeds.
                    setState(state + 1, STEP_ONE);
                }
                break;
            case 1:
            case 5:
                if (checkNeighbor()) {
                    Level.player.changeState(2, this);
                    setState(state + 1, ZERO_STEP);
                } else if (wallDown >= 2) {
                    GameCanvas.playSound(17, STEP_ONE);
                    setState(state - 1, STEP_ONE);
                }
                break;
            case 2:
            case 6:
                if (reachedEnd) {
                    flags[3] = false;
                }
                break;
            case 3:
                // When the player's partner shares this unit's height, this unit becomes that
                // unit's partner, which moveStep resolves collisions against.
                if (Level.player.partner != null) {
                    if (Level.player.partner.posY == posY) {
                        Level.player.partner.partner = this;
                    }
                }
        }
    }

    /**
     * Index 0 to 9 is always shown, a higher index only while hintsOn is positive, and a negative
     * one never. Showing a message resets the player to state 0, clears keys and sets messageHold
     * 100 units of GameCanvas.now ahead.
     */
    void handleEvent(byte index) {
        if (index >= 0) {
            boolean show = false;
            switch (index) {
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
                    show = true;
                    break;
                default:
                    show = GameCanvas.hintsOn > 0;
            }
            if (show) {
                GameCanvas.messageIndex = index;
                GameCanvas.messageLine = 0;
                GameCanvas.messageHold = GameCanvas.now + 100L;
                Level.player.setState(0, STEP_ONE);
                GameCanvas.resetKeys();
            }
        }
    }

    /**
     * Type 8 behaviour. Animated states first play out their sequence. After that, and only while
     * the player's main box touches this unit's main box, the state decides what the touch does.
     */
    void decideNext() {
        switch (state) {
            default:
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Once the sequence ends, it is restarted and frozen again on its first frame.
                if (reachedEnd) {
                    setState(state, ZERO_STEP);
                    markDone(true);
                    return;
                }
                break;
            case 13:
            case 14:
                // 13 and 14 fall back to 11 and 12 when their animation ends, and touches are
                // ignored until then.
                if (reachedEnd) {
                    setState((state - 13) + 11, STEP_ONE);
                }
                return;
        }
        if (!Level.player.overlapsAny(this)) {
            return;
        }
        touched:
        {
            // Breaking out of touched leads to the powerup and end-of-sequence handling below,
            // breaking only the switch leads to the hintsOn check, and return skips both.
            switch (state) {
                case 0:
                    break touched;
                case 1:
                case 2:
                    // Touching state 1 or 2 while the player is airborne, in a state above 1 other
                    // than 5, forces the player into state 4 with keys cleared and no horizontal
                    // speed.
                    if (Level.player.state > 1 && Level.player.state != 5 && Level.player.wallDown < 2) {
                        Level.player.setState(4, STEP_ONE);
                        GameCanvas.resetKeys();
                        Level.player.velX = 0;
                        return;
                    }
                    break touched;
                case 3:
                case 4:
                case 5:
                    // States 3, 4 and 5 need powerups 2, 3 and 4 respectively, with the player
                    // facing the same way as this unit; state 3, for example, checks powerups[2].
                    if (Level.player.powerups[(state - 3) + 2] > 0 && Level.player.flags[0] == flags[0]) {
                        break;
                    }
                    return;
                case 6:
                case 7:
                case 8:
                case 9:
                    break;
                case 10:
                    // The player is put into state 23 first; when that animation has ended and the
                    // player is still touching, the level finishes.
                    if (Level.player.state <= 1) {
                        Level.player.setState(23, STEP_ONE);
                    } else if ((Level.player.state == 23) && Level.player.reachedEnd) {
                        GameCanvas.finishLevel(true);
                    }
                    return;
                case 11:
                case 12:
                    // Damage through changeState comes only when invulnerable is 0, but every tick
                    // of contact sets invulnerable back to 50.
                    if (Level.player.invulnerable == 0) {
                        Level.player.changeState(4, this);
                        setState((state - 11) + 13, STEP_ONE);
                    }
                    Level.player.invulnerable = 50;
                    return;
                case 15:
                    // A failed refill leaves the unit active, so the touch is retried on the next
                    // tick.
                    if (Level.player.tryRefill()) {
                        flags[3] = false;
                    }
                    return;
                case 16:
                    // On success the unit retires and shows params[1] through handleEvent.
                    if (Level.player.activatePowerup(params[0])) {
                        flags[3] = false;
                        handleEvent(params[1]);
                    }
                    return;
                default:
                    return;
            }
            // With hints on, one explicit frame step also resets the counter, so the frozen
            // animation plays until reachedEnd refreezes it in the first switch.
            if (GameCanvas.hintsOn == 0) {
                return;
            }
            advanceTile(STEP_ONE);
            return;
        }
        // In state 1, the powerup in params[0] is granted and the unit restarts state 0 without
        // its preset speeds, or retires if activation fails. Other states retire at the end of
        // their sequence and show params[1].
        if (state == 1) {
            if (Level.player.activatePowerup(params[0])) {
                setState(0, ZERO_STEP);
            } else {
                flags[3] = false;
            }
        } else if (reachedEnd) {
            flags[3] = false;
            handleEvent(params[1]);
        }
    }

    /**
     * Type 9 behaviour: the unit retires after its animation plays through.
     */
    void checkStop() {
        if (reachedEnd) {
            flags[3] = false;
        }
    }

    /**
     * Type 3 behaviour: when the player's main box touches this unit's second box, the player is
     * sent through changeState(3).
     */
    void notifyCollide() {
        if (Level.player.overlaps(this)) {
            Level.player.changeState(3, this);
        }
    }

    /**
     * Type 0 behaviour. State 0 turns to 1 on the contact reported by Level.hasContactWith, plays
     * a sound and sends the actor at index params[0] from state 2 back to state 0 with its
     * presets. State 1 returns to 0 once the contact ends.
     */
    void checkSpawn() {
        switch (state) {
            case 0:
                if (Level.hasContactWith(this)) {
                    GameCanvas.playSound(19, STEP_ONE);
                    setState(1, ZERO_STEP);
                    if ((Level.actors[params[0]] != null) && (Level.actors[params[0]].state == 2)) {
                        Level.actors[params[0]].setState(0, STEP_ONE);
                    }
                }
                break;
            case 1:
                if (!Level.hasContactWith(this)) {
                    setState(0, ZERO_STEP);
                }
        }
    }

    //</editor-fold>
    //<editor-fold desc="Types">
    void runGoto() {
        // Type 1 behaviour. Case 0 has no break, so in state 0 the contact and landing checks of
        // state 3 also run, including on the tick it switches to 3.
        switch (state) {
            case 0:
                if (reachedEnd) {
                    GameCanvas.playSound(3, STEP_ONE);
                    setState(3, STEP_ONE);
                }
            case 3:
                if (Level.player.overlaps(this)) {
                    Level.player.changeState(3, this);
                }
                // A value of 3 or more is a tile type from clampY; resting on a unit gives only 2.
                if (wallDown >= 3) {
                    setState(1, STEP_ONE);
                }
                break;
            case 1:
                if (reachedEnd) {
                    // A positive params[0] returns the unit to the starting height stored in
                    // rightLimit and pins it there in state 2; otherwise the unit retires.
                    if (params[0] > 0) {
                        posY = rightLimit;
                        setState(2, STEP_ONE);
                        wallDown = 0;
                    } else {
                        flags[3] = false;
                    }
                }
                break;
            case 2:
                posY = rightLimit;
                break;
        }
    }

    //</editor-fold>
    //<editor-fold desc="Unit #7">
    void runChase() {
        // Type 7 behaviour, moving by setting posX and posY directly, outside moveStep's
        // collision. States 0 and 1 move toward the player, 6 moves straight ahead, 2 moves away,
        // 3 waits for the player to come near, and 5 retires the unit when its sequence ends.
        switch (state) {
            case 0:
            case 1:
            case 6:
                // The first unit in these states claims Level.target, and the final-hit branch
                // releases it.
                if (Level.target == null) {
                    Level.target = this;
                }
                // 768 is 3 pixels per tick in state 0, and 1280 is 5 pixels in states 1 and 6.
                int step = state == 0 ? 768 : 1280;
                if (state == 6) {
                    if (flags[0]) {
                        posX -= step;
                    } else {
                        posX += step;
                    }
                    if (reachedEnd) {
                        setState(0, STEP_ONE);
                        break;
                    }
                } else {
                    // The flip is set exactly when the player is to the left. Horizontal steps are
                    // not clamped and can pass the player by up to one step, while vertical ones
                    // stop at the target.
                    setFlipped(posX > Level.player.posX);
                    if (posX > Level.player.posX) {
                        posX -= step;
                    } else {
                        posX += step;
                    }
                    // The target height is the vertical centre of the player's box: the offset sum
                    // shifted by 7 is half of it in fixed point.
                    int targetY = Level.player.posY + ((Level.player.getBounds()[1] + Level.player.getBounds()[3]) << 7);
                    if (posY > targetY) {
                        posY -= step;
                        if (posY < targetY) {
                            posY = targetY;
                        }
                    } else {
                        posY += step;
                        if (posY > targetY) {
                            posY = targetY;
                        }
                    }
                }
                // Two one-way tests. The player's main box against this unit's second box hurts
                // the player and sends this unit to state 6; otherwise, this unit's main box
                // against the player's second box counts as a hit on this unit.
                if (Level.player.overlaps(this)) {
                    Level.player.changeState(3, this);
                    setState(6, STEP_ONE);
                } else if (overlaps(Level.player)) {
                    // With timer starting at 2, the first hit leaves 1 and plays the recoil, and
                    // the second reaches 0 and moves to state 5.
                    if (--timer > 0) {
						GameCanvas.playSound(2, STEP_ONE);
                        setState(2, STEP_ONE);
                    } else {
						GameCanvas.playSound(0, STEP_ONE);
                        setState(5, STEP_ONE);
                        if (Level.target.equals(this)) {
                            Level.target = null;
                        }
                    }
                }
                break;
            case 2:
                step = 1024;
                // The recoil moves 4 pixels away from the player horizontally and 2 pixels
                // vertically each tick until the sequence ends.
                if (posX > Level.player.posX) {
                    posX += step;
                } else {
                    posX -= step;
                }
                int targetY = Level.player.posY + ((Level.player.getBounds()[1] + Level.player.getBounds()[3]) << 7);
                if (posY > targetY) {
                    posY += step / 2;
                } else {
                    posY -= step / 2;
                }
                if (reachedEnd) {
                    setState(1, STEP_ONE);
                }
                break;
            case 3:
                // Wakes when the player is within 90 pixels horizontally and 50 pixels vertically.
                if ((Math.abs(posX - Level.player.posX) < ((45 << 8) * 2))
                        && ((Math.abs(posY - Level.player.posY) < ((25 << 8) * 2)))) {
                    flags[2] = true;
                    setState(4, STEP_ONE);
                    setFlipped(posX > Level.player.posX);
                }
                break;
            case 4:
                if (reachedEnd) {
                    setState(0, STEP_ONE);
                    pauseTicks = 0;
                }
                break;
            case 5:
                if (reachedEnd) {
                    flags[2] = false;
                    flags[3] = false;
                }
                break;
        }
    }

    //</editor-fold>
    //<editor-fold desc="Unit #4/5">
    boolean seesHunter() {
        // Returns true for an overlapping actor unless it is type 5. In that case this unit
        // switches to state 16, takes the flip when the actor is to its right, and returns false.
        Unit u = Level.findOverlappingActor(this);
        if (u == null) {
            return false;
        }
        if (u.type == 5) {
            setState(16, STEP_ONE);
            setFlipped(u.posX > posX);
            return false;
        }
        return true;
    }

    /**
     * Type 5 takes one from timer, and any type other than 4 or 5 empties it. Type 4 counts only
     * in state 15 or 16 while heading toward this unit; it is then ended with state 17 and falls
     * through to the type 5 handling.
     */
    boolean tryAttack() {
        Unit u = Level.findOverlappingActor(this);
        if (u == null) {
            return false;
        } else {
            switch (u.type) {
                case 4:
                    if ((u.state == 15) || (u.state == 16)) {
                        // True when u is right of this unit and moving left, or not to its right
                        // with non-negative velX.
                        if (!((u.posX > posX) ^ (u.velX < 0))) {
                            u.setState(17, STEP_ONE);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                case 5:
                    timer--;
                    if (timer != 0) {
                        // Unless timer has just reached 0, the unit turns by the same flip rule
                        // used to face the player.
                        setFlipped(posX > u.posX);
                    }
                    break;
                default:
                    timer = 0;
            }
        }
        // States above 5 react with 11 or 12, lower ones with 2 or 3. An emptied timer also loads
        // pauseTicks with resetDelay for the countdown in state 4 or 13.
        if (state > 5) {
            GameCanvas.playSound(2, STEP_ONE);
            if (timer <= 0) {
                pauseTicks = resetDelay;
                setState(12, STEP_ONE);
            } else {
                setState(11, STEP_ONE);
            }
        } else {
            GameCanvas.playSound(2, STEP_ONE);
            if (timer <= 0) {
                pauseTicks = resetDelay;
                setState(3, STEP_ONE);
            } else {
                setState(2, STEP_ONE);
            }
        }
        return true;
    }

    boolean inRange() {
        // True only when the flip matches the player's side (set exactly when the player is to the
        // left), the horizontal distance is under 27136 (106 pixels), and the boxes overlap
        // vertically.
        if ((posX > Level.player.posX) ^ flags[0]) {
            return false;
        } else if (Math.abs(posX - Level.player.posX) < 27136) {
            return verticalOverlap();
        } else {
            return false;
        }
    }

    boolean verticalOverlap() {
        // Compares the pixel rows of the player's main box with this box; a player in state 14
        // never counts.
        byte[] box = Level.player.getBounds();
        return (Level.player.state != 14)
                && (((Level.player.posY >> 8) + box[3]) >= ((posY >> 8) + bounds[1]))
                && (((Level.player.posY >> 8) + box[1]) < ((posY >> 8) + bounds[3]));
    }

    boolean headToward() {
        // leftLimit holds the home position, and zero means there is none. With rightLimit also
        // set, the unit goes to state 9; at home it goes to state 6, facing the player in both
        // cases. Away from home it walks back in state 8, and returns false if already walking so
        // the caller keeps its own choice.
        if (leftLimit == 0) {
            return false;
        }
        if (rightLimit != 0) {
            setState(9, STEP_ONE);
            setFlipped(Level.player.posX < posX);
        } else if (leftLimit == posX) {
            setState(6, STEP_ONE);
            setFlipped(Level.player.posX < posX);
        } else {
            if (state == 8) {
                return false;
            }
            setState(8, STEP_ONE);
            setFlipped(leftLimit < posX);
        }
        return true;
    }

    void pushOthers() {
        // In states 7, 8 and 10, a player with no horizontal speed is first resolved against this
        // unit by collideWith. Then, when the origins are vertically within the box height, any
        // horizontal overlap is undone.
        if (Level.player.state == 14) {
            return;
        }
        if (Level.player.velX == 0) {
            if ((state == 8) || (state == 7) || (state == 10)) {
                Level.player.collideWith(this);
            }
        }
        if (Math.abs(posY - Level.player.posY) > (bounds[3] - bounds[1]) << 8) {
            return;
        }
        if (posX > Level.player.posX) {
            // dist is the player position at which its right edge meets this unit's left edge. If
            // the player is blocked on its left, this unit moves instead. An overlap over 4 pixels
            // pushes the player back 4 pixels plus its velX, and a smaller one snaps it to dist.
            int dist = posX + ((bounds[0] - Level.player.getBounds()[2]) << 8);
            if (Level.player.posX > dist) {
                if (Level.player.wallLeft >= 2) {
                    collideWith(Level.player);
                } else if ((Level.player.posX - dist) > 1024) {
                    // For example, an overlap of 6 pixels with velX 256 moves the player 5 pixels
                    // left, while an overlap of 2 pixels just sets it to dist.
                    Level.player.posX -= 1024 + Level.player.velX;
                } else {
                    Level.player.posX = dist;
                }
            }
        } else {
            // Mirror case for a unit left of the player, checking the player's right side instead.
            int dist = posX + ((bounds[2] - Level.player.getBounds()[0]) << 8);
            if (Level.player.posX < dist) {
                if (Level.player.wallRight >= 2) {
                    collideWith(Level.player);
                } else if ((dist - Level.player.posX) > 1024) {
                    Level.player.posX += 1024 - Level.player.velX;
                } else {
                    Level.player.posX = dist;
                }
            }
        }
    }

    boolean tryJump() {
        // A non-negative params[0] presses the jump key, keyStates[4], for the player, so the jump
        // starts without input and skips the distance limit below.
        if (params[0] >= 0) {
            GameCanvas.resetKeys();
            GameCanvas.keyStates[4] = 1;
        }
        if (GameCanvas.keyStates[4] != 1) {
            return false;
        }
        // The player must be within 2 pixels of this unit's height.
        if ((Level.player.posY > (posY + 512)) || (Level.player.posY < (posY - 512))) {
            return false;
        }
        if ((Level.player.state <= 1)
                || ((Level.player.state == 11) && (Level.player.frame == 0))) {
            // dist runs from the player's origin to this unit's origin plus the sum of its left
            // and right offsets, and is mirrored when the player is flipped. Without the forced
            // key, it must lie between -width/2 and 3*width/2.
            int width = bounds[2] - bounds[0];
            int dist = ((posX >> 8) + bounds[2] + bounds[0]) - (Level.player.posX >> 8);
            if (Level.player.flags[0]) {
                dist = -dist;
            }
            if ((params[0] < 0) && ((dist < -width / 2) || (dist > width * 3 / 2))) {
                return false;
            }
            // markDone(false) holds the player's jump animation on its last frame. velX is a third
            // of dist minus width in fixed point: width 16 and dist 22 give (6 << 8) / 3 = 512, 2
            // pixels per tick.
            Level.player.setState(12, STEP_ONE);
            Level.player.markDone(false);
            Level.player.velX = ((dist - width) << 8) / 3;
            if (Level.player.flags[0]) {
                Level.player.velX = -Level.player.velX;
            }
            return true;
        }
        return false;
    }

    void runBehaviour() {
        // Type 4 behaviour, which also handles states 15 to 17, the states given to the partner
        // launched in state 1. Two reaction chains are offset by 9: 2, 3, 4, 5 and 11, 12, 13, 14.
        // control records whether the player touched this unit's second box this tick.
        boolean control = false;
        if (Level.player.overlaps(this)) {
            control = true;
            Level.player.changeState(3, this);
        }
        switch (state) {
            case 0:
                pushOthers();
                // Holding the last frame keeps the idle sequence from wrapping.
                markDone(false);
                if (tryAttack()) {
                    break;
                }
                setFlipped(posX > Level.player.posX);
                if (inRange()) {
                    // Launching waits until the partner exists and is inactive, so a partner still
                    // in flight is not reused.
                    if ((partner != null) && !partner.flags[3]) {
                        setState(state + 1, STEP_ONE);
                    }
                }
                break;
            case 1:
                pushOthers();
                if (!tryAttack()) {
                    if (reachedEnd) {
                        GameCanvas.playSound(9, STEP_ONE);
                        // The partner is activated at this unit's X and 6 pixels below its box
                        // top, facing the same way. Its leftLimit records the launch point for the
                        // 128-pixel range check in states 15 and 16.
                        partner.flags[3] = true;
                        partner.posX = posX;
                        partner.leftLimit = posX;
                        partner.posY = posY + ((((getBounds()[1] + 6)) << 8));
                        partner.setState(15, STEP_ONE);
                        partner.setFlipped(flags[0]);
                        setState(state - 1, STEP_ONE);
                    }
                }
                break;
            case 2:
            case 11:
                pushOthers();
                if (reachedEnd) {
                    setState(state - 1, STEP_ONE);
                }
                break;
            case 3:
            case 12:
                if (reachedEnd) {
                    // params[0] is both a message index and, while non-negative, tryJump's forced
                    // jump; with hints off it is set to -1 after the first use.
                    handleEvent(params[0]);
                    if (GameCanvas.hintsOn == 0) {
                        params[0] = -1;
                    }
                    setState(state + 1, STEP_ONE);
                }
                break;
            case 4:
            case 13:
                // A jumping player (state 12) moves the chain on, or tryJump may start a jump.
                // Without rightLimit, the unit counts pauseTicks down from resetDelay, then
                // refills timer from waitTime, turns to the player and goes back to state 2 or 11.
                if (Level.player.state == 12) {
                    setState(state + 1, STEP_ONE);
                } else if (tryJump()) {
                    GameCanvas.playSound(1, STEP_ONE);
                } else if (rightLimit == 0) {
                    pauseTicks--;
                    if (pauseTicks <= 0) {
                        timer = waitTime;
                        setFlipped(posX > Level.player.posX);
                        GameCanvas.playSound(2, STEP_ONE);
                        setState(state - 2, STEP_ONE);
                        pushOthers();
                    }
                } else {
                    setState(state + 1, STEP_ONE);
                }
                break;
            case 5:
            case 14:
                // Once the player stops jumping, a unit without rightLimit goes back to waiting
                // with a fresh pauseTicks.
                if (Level.player.state != 12) {
                    if (rightLimit == 0) {
                        pauseTicks = resetDelay;
                        setState(state - 1, STEP_ONE);
                    }
                } else if (reachedEnd) {
                    GameCanvas.resetKeys();
                    Level.player.setState(0, STEP_ONE);
                }
                // Whatever state the player is in, the end of this sequence retires the unit and
                // starts Level.effect at its position.
                if (reachedEnd) {
                    Level.player.setState(0, STEP_ONE);
                    flags[3] = false;
                    Unit effect = Level.effect;
                    effect.posX = posX;
                    effect.posY = posY;
                    effect.setState(0, STEP_ONE);
                    effect.flags[3] = true;
                }
                break;
            case 6:
                pushOthers();
                if (!tryAttack()) {
                    if (inRange()) {
                        setFlipped(posX > Level.player.posX);
                        setState(9, STEP_ONE);
                    }
                }
                break;
            case 7:
            case 9:
            case 10:
                pushOthers();
                if (tryAttack()) {
                    break;
                }
                // The shake and sound run on every update while state 10 shows its final frame.
                if ((state == 10) && (frame == (template.stepCounts[state] - 1))) {
                    Level.shakeTimer += 2;
                    GameCanvas.playSound(6, STEP_ONE);
                }
                if (reachedEnd) {
                    if (inRange()) {
                        if (Math.abs(posX - Level.player.posX) <= SEARCH_RANGE) {
							// With a home set, pauseTicks alternates between 0 and 1 when it
							// starts at either, so repeated close encounters alternate between
							// states 7 and 10.
							if (leftLimit != 0) {
				                pauseTicks = 1 - pauseTicks;
				            }
                            setState(pauseTicks == 1 ? 7 : 10, STEP_ONE);
                        } else {
                            // Farther away, a unit lacking either limit walks in state 8, and one
                            // with both limits goes to state 9.
                            if ((leftLimit == 0) || (rightLimit == 0)) {
                                setState(8, STEP_ONE);
                            } else {
                                setState(9, STEP_ONE);
                            }
                        }                        
                    } else {
                        // Out of range, the unit heads home when headToward can, and otherwise
                        // walks.
                        if (!headToward()) {
                            setState(8, STEP_ONE);
                        }
                    }
                }
                break;
            case 8:
                pushOthers();
                if (tryAttack()) {
                    break;
                }
                if (inRange()) {
                    // Close in front: a jumping player sends the unit to state 9; otherwise
                    // pauseTicks picks state 7 or 10.
                    if (Math.abs(posX - Level.player.posX) <= SEARCH_RANGE) {
                        if ((Level.player.state == 12)) {
                            setState(9, STEP_ONE);
                            break;
                        } else {
                            setState(pauseTicks == 1 ? 7 : 10, STEP_ONE);
                        }
                        break;
                    }
                } else {
                    if (headToward()) {
                        break;
                    }
                }
                // The walk turns around when probeAhead, called with flags[0] as its direction,
                // returns a non-zero result, or when a wall value of 3 or more is on the left
                // while flipped or on the right otherwise.
                if ((probeAhead(flags[0]) > 0) || (flags[0] && (wallLeft >= 3)) || (!flags[0] && (wallRight >= 3))) {
                    setFlipped(!flags[0]);
                }
                break;
            case 15:
            case 16:
                // The launched partner ends on a side wall value of 3 or more, a touch from the
                // player, an overlapping actor other than type 5, or a distance of more than 128
                // pixels from its launch point.
                if ((wallLeft >= 3) || (wallRight >= 3) || control || seesHunter() || ((Math.abs(posX - leftLimit) >> 8) > 128)) {
                    setState(17, STEP_ONE);
                }
                break;
            case 17:
                if (reachedEnd) {
                    flags[3] = false;
                }
        }
        // In state 11, horizontal motion stops whenever probeAhead reports something in the
        // direction opposite to flags[0].
        if ((state == 11) && (probeAhead(!flags[0]) > 0)) {
            velX = 0;
        }
    }

    //</editor-fold>
    //<editor-fold desc="Unit #2">
    void runPatrol() {
        // Type 2 behaviour. update moves the unit by its velocity, and this method only switches
        // between states 0 and 1 or 2 and 3 at the limits, each state loading its own preset
        // speeds. Touching it sends the player through changeState(3).
        if (Level.player.overlaps(this)) {
            Level.player.changeState(3, this);
        }
        switch (state) {
            case 0:
                // The limit is tested only after the move, so the unit can pass it by up to one
                // tick's velocity before it switches.
                if (leftLimit >= posX) {
                    setState(1, STEP_ONE);
                }
                break;
            case 1:
                if (rightLimit <= posX) {
                    setState(0, STEP_ONE);
                }
                break;
            case 2:
                if (leftLimit >= posY) {
                    setState(3, STEP_ONE);
                }
                break;
            case 3:
                if (rightLimit <= posY) {
                    setState(2, STEP_ONE);
                }
                break;
            // checkNeighbor sets state 4 when a type 6 unit lands on this one; the unit retires
            // when that animation ends.
            case 4:
                if (reachedEnd) {
                    flags[3] = false;
                }
                break;
        }
    }
//</editor-fold>
}
