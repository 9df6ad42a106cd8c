/**
 * Player unit state machine. Positions and velocities are fixed point with 8 fractional bits (256
 * = one pixel). flags[0] set means facing left, matching keyStates[2] and a negative cameraLeadX.
 */
public class Player2 extends Unit {
    /**
     * State numbers stored in state and passed to setState; update also uses the literals 11 to 23
     * directly, and several of them have no named constant.
     */
    static final int stateIdle      = 0;
    static final int stateWalk      = 1;
    static final int stateToLedge   = 2;
    static final int stateRising    = 3;
    static final int stateAir       = 4;
    static final int stateLand      = 5;
    static final int stateShielding = 6;
    static final int stateShield    = 7;
    static final int stateHoldBlock = 8;
    static final int statePush      = 9;
    static final int statePull      = 10;
    /**
     * Shares the value 6 with stateShielding and stateStunned, so all three compare equal.
     */
    static final int stateDuck      = 6;
    
    /**
     * Health that tryBoost spends. The boost needs health of at least 24, so paying for it never
     * drives health below zero.
     */
    static final int boostCost = 24;
    static final int stateStunned = 6;
    
    static final int timeoutMs = 1000;
    
    /**
     * Horizontal camera lead. update sets cameraLeadX to -32 or +32 from the facing direction or
     * from a held left or right key.
     */
    static final int leadX = 32;
    /**
     * Vertical camera lead while grounded. update replaces it with +20 while falling, in state 20,
     * or while keyStates[1] is held.
     */
    static final int leadUp = -20;
    /**
     * Loaded into pauseTicks by a hit in changeState(3). Further hits are ignored until update
     * counts pauseTicks back down to 0. paint hides the sprite on the odd values 29 down to 1,
     * which is 15 frames.
     */
    static final int cooldownFrames = 30; // hit cooldown
    static final int lockedMode = 3;
    static final int stepLimit = 50;
    
    /**
     * update sets both to the current state before its switch. When they differ afterwards,
     * setState(nextState, 1) is called once. Branches that call setState themselves also set both
     * fields, so that second call does not happen.
     */
    int prevState;
    int nextState;  // decided this frame
    
    /**
     * Regenerates by 1 per update up to maxHealth. It is spent by boosting, by state 15 and by
     * holding the shield, and each of these pays through damage.
     */
    int health;
    int maxHealth;
    /**
     * Static, so the array is shared by every instance and is not reset by initFromType. Index 1
     * gates the state 11 strike, 2 gates state 15, 3 the boost, 4 the shield, and 5 raises
     * maxHealth to 100. Indices 6 to 9 each add one to waitTime through powerups[0].
     */
    static byte[] powerups = new byte[10];  // acquired powerup flags; index 0 counts extra lives
    
    /**
     * Static camera offsets, recomputed at the end of every update that gets past its early
     * returns.
     */
    static int cameraLeadX;
    static int cameraLeadY;
    /**
     * Facing direction at the respawn point, restored by the state 14 respawn.
     */
    boolean savedFacing;
    /**
     * Incremented by every initFromType call, including the one made on respawn. State 14 ends the
     * level instead of respawning once this exceeds 3.
     */
    int deaths;
    /**
     * Set to 100 frames on respawn and decremented once per update.
     */
    int invulnerable;
    
    /**
     * Resets per-life values. timer holds the hits still allowed and waitTime holds its maximum,
     * which changeState(3) counts down.
     */
    void initFromType() {
        deaths++;
        // leftLimit and rightLimit are reused here as the respawn x and y, not as horizontal
        // limits. changeState(4) writes them and state 14 reads them in the same way.
        leftLimit = posX;  // remember respawn point
        rightLimit = posY;
        savedFacing = flags[0];
        // With powerups[0] = 2, timer starts at 5, so the player survives 4 hits and enters state
        // 14 on the 5th.
        waitTime = 3 + powerups[0];
        timer = waitTime;
        maxHealth = 60 + (powerups[5] * 40);
        health = maxHealth;
        cameraLeadX = leadX;
        cameraLeadY = leadUp;
        partner = null;
    }
    
    /**
     * Restores one of the allowed hits when timer is below waitTime, plays a sound, enters state
     * 21 and clears input. At full count it returns false and changes nothing.
     */
    boolean tryRefill() {
        if(timer >= waitTime) {
            return false;
        }
        GameCanvas.playSound(5, 1);
        setState(21, 1);
        GameCanvas.resetKeys();
        timer++;
        return true;
    }
    
    /**
     * Index 0 refills timer silently. An index the player already owns is refused if it is below
     * 6; from 6 up it only acts as a refill, and only when timer is not full. A new index is
     * recorded and applies its effect. Every accepted call except index 0 plays a sound, enters
     * state 22 and clears input.
     */
    boolean activatePowerup(int power) {
        if(power == 0) {
            waitTime = 3 + powerups[0];
            timer = waitTime;
            return true;
        }
        else if(powerups[power] > 0) {  // already have this powerup
            if(power < 6 || timer >= waitTime) {
                return false;
            }
            timer = waitTime;
        }
        else {
            if(power == 5) {
                maxHealth = 100;
                health = maxHealth;
                timer = waitTime;
            }
            else if(power >= 6) {
                // Each new index of 6 or higher raises the maximum hit count by one. powerups[0]
                // stops growing at 4.
                waitTime++;
                timer = waitTime;
                if(powerups[0] < 4) {
                    powerups[0]++;
                }
            }
            else timer = waitTime;
            powerups[power] = 1;  // acquired
        }
        GameCanvas.playSound(4, 1);
        setState(22, 1);
        GameCanvas.resetKeys();
        return true;
    }
    
    /**
     * Clamps health at 0 and returns what remains, so callers test the result against 0. With
     * health 4, damage(6) returns 0.
     */
    int damage(int amount) {
        health -= amount;
        if(health < 0) {
            health = 0;
        }
        return health;
    }
    
    /**
     * Precedence makes this (difference) << 8, turning the pixel bounds into fixed point. Facing
     * left places the player's left edge on the partner's right edge. For example, with partner
     * right bound 8 and own left bound -8, posX becomes partner.posX + 4096. A wall value of 3 or
     * more on the facing side releases the partner instead.
     */
    void alignToTarget() {  // match edges, unless near a wall
        partner.velX = velX;  // move at the same speed
        if(flags[0]) {
            if(wallLeft < 3) {
                posX = partner.posX + (partner.getBounds()[2] - getBounds()[0] << 8);
            }
            else {
                changeState(2, partner);
            }
        }
        else {
            if(wallRight < 3) {
                posX = partner.posX + (partner.getBounds()[0] - getBounds()[2] << 8);
            }
            else {
                changeState(2, partner);
            }
        }
    }
    
    /**
     * Commands: 1 is contact with partner, 2 releases it, 3 is a hit from it, and 4 stores it as
     * the respawn point.
     */
    void changeState(int command, Unit partner) {
        switch(command) {
        case 1:
            if(this.partner == null || !this.partner.equals(partner)) {
                this.partner = partner;
                collideWith(this.partner);
            }
            // The XOR is true only when the player faces the partner. Holding also requires
            // walking, partner.params[0] > 0, less than 2 pixels of vertical offset, and a wall
            // value below 3 on the facing side.
            if(flags[0] ^ posX < partner.posX && state == stateWalk && partner.params[0] > 0 && Math.abs(posY - partner.posY) < 512 && (!flags[0] || wallLeft < 3) && (flags[0] || wallRight < 3)) {
                setState(stateHoldBlock, 1);
                alignToTarget();
            }
            break;
        case 2:
            if(this.partner != null && this.partner.equals(partner)) {
                this.partner.velX = 0;
                this.partner = null;
                // Release only ends push, pull or hold states. In any other state clampY(1, true)
                // runs instead.
                if(state == statePush || state == statePull || state == stateHoldBlock) {
                    setState(0, 1);
                }
                else {
                    clampY(1, true);
                }
            }
            break;
        case 3:
            // Hits are ignored during the pauseTicks cooldown and in states 13 and 14.
            if(pauseTicks == 0 && state != 13 && state != 14) {
                // The partner is dropped here directly rather than through command 2, so the state
                // is not reset to idle.
                if(state == stateHoldBlock || state == statePull || state == statePush) {
                    this.partner.velX = 0;
                    this.partner = null;
                }
                GameCanvas.hits++;
                if(state == 18) {
                    dropFromLedge(true);
                }
                
                // The last allowed hit enters state 14, which update turns into a respawn or the
                // end of the level.
                if(--timer <= 0) {
                    GameCanvas.playSound(12, 1);
                    setState(14, 1);
                } else {
                    GameCanvas.playSound(18, 1);
                    if(state != stateAir) {
                        setState(13, 1);
                    }
                    // Partners of type 2 and 3 do not turn the player to face them.
                    if(partner.type != 2 && partner.type != 3) {
                        setFlipped(posX > partner.posX);
                    }
                    pauseTicks = cooldownFrames;
                }
            }
            break;
        case 4:
            // The partner's position, not the player's, becomes the respawn point.
            leftLimit = partner.posX;  // new respawn point
            rightLimit = partner.posY;
            savedFacing = flags[0];
            Level.syncBackup(true);
            break;
        }
    }
    
    /**
     * Reacts only when the wall value on the facing side is exactly 4. It returns true there even
     * when the boost is unaffordable, so the air case stops and skips state 15. When powerups[3]
     * is owned and health is at least 24, it turns around, queues state 16 and pays 24.
     */
    private boolean tryBoost() {
        if((flags[0] && wallLeft == 4) || (!flags[0] && wallRight == 4)) {
            if(powerups[3] > 0 && health >= boostCost) {
                setFlipped(!flags[0]);
                nextState = 16;
                damage(boostCost);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Probes a column 7 pixels beyond the facing edge. It scans from as far above the head as the
     * body is tall down to the feet row. For example, with the head in row 3 and the feet in row
     * 5, rows 1 to 5 are scanned. A type-3 tile in the adjacent column on the player's side aborts
     * the search.
     */
    private boolean findLedge() {
        int x = (posX >> 8) + (flags[0] ? bounds[0] - 7 : bounds[2] + 7);
        x /= GameCanvas.tileWidth;
        int check = flags[0] ? x + 1 : x - 1;
        int y2 = bounds[3] + (posY >> 8);
        y2 /= GameCanvas.tileHeight;
        int y = (posY >> 8) + bounds[1];
        y /= GameCanvas.tileHeight;
        for(int row = y - (y2 - y); row <= y2; row++) {
            if(GameCanvas.tileType(check, row) == 3) {
                return false;
            }
            if(GameCanvas.tileType(x, row) == 3) {  // found it!
                // Only rows 3 and 4 in that example are accepted. stopX lands just outside the
                // tile on the player's side, and stopY lands one pixel above the tile's top.
                if(row < y2 && row >= y) {
                    if(flags[0]) {
                        stopX = (x + 1) * GameCanvas.tileWidth << 8;
                    }
                    else {
                        stopX = (x * GameCanvas.tileWidth) - 1 << 8;
                    }
                    stopY = (row * GameCanvas.tileHeight) - 1 << 8;
                    return true;  // found ledge
                }
                return false;
            }
        }
        // Without a tile ledge, a partner at the same height on the facing side gives its top
        // corner on the near side as the stop point.
        if(partner != null) {  // try the partner's top edge
            byte[] bounds = partner.getBounds();
            if(posY == partner.posY) {
                if(flags[0] && posX > partner.posX) {
                    stopX = partner.posX + (bounds[2] << 8);
                    stopY = partner.posY + (bounds[1] << 8);
                    return true;
                }
                else if (!flags[0] && posX < partner.posX) {
                    stopX = partner.posX + (bounds[0] << 8);
                    stopY = partner.posY + (bounds[1] << 8);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Scans upward from the row above the head, two rows in all, and tries three columns outward
     * from the facing edge in each row. A type-3 tile counts only if there is no type-3 tile above
     * it and none on the player's side of it.
     */
    private boolean findLedgeAbove() {
        int dir = flags[0] ? -1 : 1;
        byte[] bounds = getBounds();
        int x = (posX >> 8) + (flags[0] ? bounds[0] : bounds[2]);
        x /= GameCanvas.tileWidth;
        int y = (posY >> 8) + bounds[1];
        y /= GameCanvas.tileHeight;
        --y;  // start above top tile
        for(int f=0; f<2; f++) {
            int check = x;
            for(int i=0; i<3; i++) {
                if(GameCanvas.tileType(check, y) == 3) {
                    if(GameCanvas.tileType(check, y - 1) == 3 || GameCanvas.tileType(check - dir, y) == 3) {
                        // This leaves only the column loop, so the next row up is still tried.
                        break;
                    }
                    if(flags[0]) {
                        stopX = (check + 1) * GameCanvas.tileWidth << 8;
                    }
                    else {
                        stopX = check * GameCanvas.tileWidth - 1 << 8;
                    }
                    stopY = y * GameCanvas.tileHeight - 1 << 8;
                    return true;  // found ledge
                }
                check += dir;
            }
            --y;
        }
        return false;
    }
    
    /**
     * Uses a single probe 7 pixels beyond the facing edge and 3 pixels below the head. The edge is
     * refused if a type-3 tile lies above the probe, or on the player's side of it, or diagonally
     * above on that side.
     */
    private boolean tryGrabEdge() {
        int x = (posX >> 8) + (flags[0] ? bounds[0] -7 : bounds[2] + 7);
        x /= GameCanvas.tileWidth;
        int y = (posY >> 8) + bounds[1] + 3;
        y /= GameCanvas.tileHeight;
        if(GameCanvas.tileType(x, y) == 3) {
            if(GameCanvas.tileType(x, y - 1) == 3 || (GameCanvas.tileType(x  - (flags[0] ? -1 : 1), y) == 3) || (GameCanvas.tileType(x - (flags[0] ? -1 : 1), y - 1) == 3)) {
                return false;  // cannot grab here
            }
            else {  // found ledge
                if(flags[0]) {
                    stopX = (x + 1) * GameCanvas.tileWidth << 8;
                }
                else {
                    stopX = (x * GameCanvas.tileWidth) - 1 << 8;
                }
                stopY = (y * GameCanvas.tileHeight) - 1 << 8;
                return true;  // found ledge
            }
        }
        return false;
    }
    
    /**
     * Moves tentatively to the stop point and switches to state 18 before reading bounds. It then
     * checks for room: type-3 tiles at the body's centre column in the feet row or the two rows
     * above it, or a block nearby, undo the move and restore prevState's animation.
     */
    private boolean tryMoveToLedge() {
        int prevX = posX;
        int prevY = posY;
        posX = stopX;
        posY = stopY;

        setState(18, 0);
        advanceTile(2);
        int x = posX >> 8;
        int width = bounds[0] + bounds[2];
        // This adds half the sum of the bounds, giving the centre. Bounds of -8 and 8 give an
        // offset of 0.
        x += (width / 2);
        int y = posY >> 8;
        y += bounds[3];
        x /= GameCanvas.tileWidth;
        y /= GameCanvas.tileHeight;
        if(GameCanvas.tileType(x, y) == 3 || GameCanvas.tileType(x, y - 1) == 3 || GameCanvas.tileType(x, y - 2) == 3
                 || Level.isBlockNear(posY >> 8, posX >> 8, flags[0])) {
            posX = prevX;
            posY = prevY;
            setState(prevState, 0);
            return false;  // no room to hang
        }
        nextState = 18;
        return true;
    }
    
    /**
     * Lowers the body by its own height and then shifts it half its width plus one pixel away from
     * the facing side. For example, bounds of -6 and 6 give 7 pixels. If clampY reports ground,
     * the player goes straight to idle.
     */
    private void dropFromLedge(boolean nudge) {
        if(nudge) {
            setState(18, 0);
            advanceTile(2);
        }
        byte[] bounds = getBounds();
        posY += bounds[3] - bounds[1] << 8;
        setState(stateAir, 1);
        // nextState and prevState are set too, so update sees no change and doesn't call setState
        // again.
        nextState = stateAir;
        prevState = stateAir;
        bounds = getBounds();
        int width = bounds[2] - bounds[0];
        width = (width / 2) + 1;
        posX += flags[0] ? width << 8 : - (width << 8);
        if(clampY(1, true)) {
            setState(stateIdle, 1);
            nextState = stateIdle;
            prevState = stateIdle;
        }
    }
    
    /**
     * Checks only the side behind the player. When facing left it needs wallRight below 3 and
     * probeAhead(false) of 0 or less, and the reverse when facing right.
     */
    private final boolean isRoomBehind() {  // used by pull
        return ((flags[0] || wallLeft < 3 && probeAhead(true) <= 0) && (!flags[0] || wallRight < 3 && probeAhead(false) <= 0));
    }
    
    /**
     * Also sets nextState to stateWalk on failure, so any direction press that is not a shield
     * becomes a walk.
     */
    private boolean tryShieldBlock() {  // returns true if shielding and enough health
        // The shield needs powerups[4] and a left or right key in state 3. With health 12 or
        // lower, that key is demoted to 2 so the request is not seen again, and the player walks.
        if(powerups[4] > 0 && (GameCanvas.keyStates[2] == 3 || GameCanvas.keyStates[3] == 3)) {
            if(health > 12) {
                nextState = stateShield;
                return true;
            }
            if(GameCanvas.keyStates[2] == 3) {
                GameCanvas.keyStates[2] = 2;
            }
            else {
                GameCanvas.keyStates[3] = 2;
            }
        }
        nextState = stateWalk;
        return false;
    }
    
    /**
     * Returns false without any update when flags[3] is clear or tile is -1. Otherwise, each frame
     * it regenerates health, counts down the timers, runs the state switch, applies the
     * transition, marks airborne and hanging states with markDone(false), and sets the camera
     * leads.
     */
    public boolean update(int x, int y) {
        if(!flags[3]) {
            return false;
        }
        if(tile == -1) {
            return false;
        }
        super.update(x, y);
        
        if(health < maxHealth) {
            health++;
        }
        
        if(pauseTicks > 0) {
            pauseTicks--;
        }
        if(invulnerable > 0) {
            invulnerable--;
        }
        // prevState and nextState both start as the current state; a difference after the switch
        // means a transition.
        prevState = nextState = state;

        switch(prevState) {
        // Falls through to the idle logic, so held input can replace the 0 set here in the same
        // frame.
        case 21:
            if(reachedEnd) {
                nextState = 0;
            }
        case stateIdle:
            // A wallDown value below 2 means falling. The down key needs 3 or more before
            // probeAhead on either side is tried for state 20.
            if(wallDown < 2) {  // fall instead
                nextState = 4;
            }
            else if(GameCanvas.keyStates[1] == 1 && wallDown >= 3) {
                if(probeAhead(false) == 2) {
                    setFlipped(true);
                    posX = stopX;
                    posY = stopY;
                    nextState = 20;
                }
                else if(probeAhead(true) == 2) {
                    setFlipped(false);
                    posX = stopX;
                    posY = stopY;
                    nextState = 20;
                }
            }
            else if(GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1) {
                setFlipped(GameCanvas.keyStates[2] >= 1);
                tryShieldBlock();
            }
            else if(GameCanvas.keyStates[0] == 1) {
                if(findLedge()) {
                    posX = stopX;
                    posY = stopY;
                    nextState = 19;  // leap to ledge
                }
                else if(findLedgeAbove()) {
                    nextState = stateToLedge;
                }
                else {
                    nextState = stateRising;
                }
            }
            else if(powerups[1] > 0 && GameCanvas.keyStates[4] == 1) {
                if(GameCanvas.strikeTimer < 1) {
                    GameCanvas.strikeTimer = GameCanvas.frameLimit;
                    GameCanvas.strikeCount = 0;
                }
                if(GameCanvas.strikeCount < 2) {
                    nextState = 11;
                    GameCanvas.strikeCount++;
                }
            }
            break;
        case stateWalk:
            if(wallDown < 2) {  // fall instead
                nextState = stateAir;
            }
            else if(!tryShieldBlock()) {  // shield overrides jumping
                if(GameCanvas.keyStates[0] == 1) {
                    nextState = stateRising;
                }
                else if(GameCanvas.keyStates[2] < 1 && GameCanvas.keyStates[3] < 1 || flags[0] != GameCanvas.keyStates[2] >= 1) {
                    nextState = stateIdle;
                }
            }
            break;
        case stateToLedge:
            // Steers toward the ledge at one eighth of the remaining distance per frame. A gap of
            // 4096 (16 pixels) gives velX 512.
            velX = (stopX - posX) / 8;
            // Stays in this state while still rising with no ceiling and no grabbable edge.
            // Otherwise it tries to hang at the stop point last found, and falls if there is no
            // room.
            if(!tryGrabEdge() && wallUp < 2 && velY < 0 || tryMoveToLedge()) {
                break;
            }
            nextState = stateAir;
            break;
        case stateRising:
        case 17:
            // A downward speed above 768 (3 pixels per frame) switches to the air animation at
            // once. The code then falls through, so the air checks also run this frame.
            if(velY > 768) {
                setState(stateAir, 1);
                nextState = stateAir;
                prevState = stateAir;
            }
        case stateAir:
            if(tryGrabEdge()) {
                if(tryMoveToLedge()) {
                    break;
                }
            }
            // Jump in the air tries the boost first. State 15 then needs the player to not be in
            // state 17, wallDown exactly 1, powerups[2], and health left after paying 6.
            if(GameCanvas.keyStates[0] == 1) {
                if(tryBoost()) {
                    break;
                }
                if(state != 17 && wallDown == 1 && powerups[2] > 0 && damage(6) > 0) {
                    nextState = 15;
                    break;
                }
            }
            // Lands when not rising and wallDown is 2 or more. The land state returns to idle when
            // its animation ends.
            if(velY >= 0 && wallDown >= 2) {
                GameCanvas.playSound(17, 1);
                nextState = stateLand;
            }
            break;
        case stateLand:
            if(reachedEnd) {
                nextState = 0;
            }
            break;
        // While a key stays at 3, 6 health is paid each frame. Because update first regenerates 1,
        // the net loss is 5 per frame until damage returns 0. Losing ground instead lowers the
        // body by half its height and falls.
        case stateShielding:
            if(wallDown < 2) {  // fall
                nextState = stateAir;
                byte[] bounds = getBounds();
                posY += (bounds[3] - bounds[1]) / 2 << 8;
            }
            else if(damage(6) > 0 && (GameCanvas.keyStates[2] == 3 || GameCanvas.keyStates[3] == 3)) {
                // stay in this state
            }
            else {
                if(GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1) {
                    setFlipped(GameCanvas.keyStates[2] >= 1);
                }
                nextState = stateIdle;
            }
            break;
        // The state 7 animation leads into state 6, the held shield.
        case stateShield:
            if(reachedEnd) {
                nextState = 6;
            }
            break;
        // A direction toward the partner pushes, and the opposite direction pulls, but only with
        // room behind. Both call setState at once and set prevState, so the transition block skips
        // them.
        case stateHoldBlock:
            if(GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1) {
                boolean side = GameCanvas.keyStates[2] >= 1;
                if(side && posX > partner.posX || !side && posX < partner.posX) {
                    nextState = statePush;
                    setState(nextState, 1);
                    prevState = nextState;
                    alignToTarget();
                }
                else if(isRoomBehind()) { 
                    nextState = statePull;
                    setState(nextState, 1);
                    prevState = nextState;
                    alignToTarget();
                }
            }
            else if(GameCanvas.keyStates[4] >= 1 || GameCanvas.keyStates[1] >= 1) {
                nextState = stateIdle;
                partner.velX = 0;
                // Shifts the player 2 pixels in the facing direction.
                posX += flags[0] ? -512 : 512;
            }
            else if(GameCanvas.keyStates[0] >= 1 && findLedge()) {
                posX = stopX;
                posY = stopY;
                nextState = 19;  // leap to ledge
            }
            break;
        case statePush:
        case statePull:
            alignToTarget();  // re-align each frame until blocked
            // Falls back to holding when blocked (velX 0), when the key matching push or pull is
            // released, or when pulling has no more room behind.
            if(partner != null
                  && (velX == 0
                  || (state == statePush && ((flags[0] && GameCanvas.keyStates[2] <= 0) || (!flags[0] && GameCanvas.keyStates[3] <= 0))) 
                  || (state == statePull && ((!flags[0] && GameCanvas.keyStates[2] <= 0) || (flags[0] && GameCanvas.keyStates[3] <= 0) || !isRoomBehind())))) {
                nextState = stateHoldBlock;
                partner.velX = 0;
            }
            break;
        case 11:
            if(reachedEnd) {
                nextState = 0;
            }
            break;
        // State 12 only stops horizontal motion when its animation ends; this switch never leaves
        // it.
        case 12:
            if(reachedEnd) {
                velX = 0;
            }
            break;
        case 13:
        case 22:
            if(reachedEnd) {
                nextState = 0;
            }
            break;
        // Waits for the animation to end and for vertical motion to stop. Beyond 3 deaths it ends
        // the level. Otherwise it restores the level backup, moves to the respawn point and
        // re-runs initFromType, which counts this death and refills timer and health. It also
        // grants 100 invulnerable frames.
        case 14:
            if(reachedEnd) {
                if(velY != 0) {
                    break;  // wait until landed
                }
                if(deaths > 3) {
                    GameCanvas.finishLevel(false);
                }
                else {
                    Level.syncBackup(false);
                    posX = leftLimit;  // back to the respawn point
                    posY = rightLimit;
                    setFlipped(savedFacing);
                    initFromType();
                    invulnerable = 100;
                    Level.moveCamera(true);
                    setState(21, 1);
                }
            }
            break;
        case 15:
            // State 15 continues only while each frame's 6 health is affordable, the jump key
            // state stays above 1, wallDown is exactly 1, and both side walls are below 2.
            if(damage(6) == 0 || GameCanvas.keyStates[0] <= 1 || wallDown != 1 || wallLeft >= 2 || wallRight >= 2) {
                nextState = stateAir;
            }
            break;
        case 16:
            if(reachedEnd) {
                // With health spent by the boost, the player falls instead of entering state 17.
                // State 17 shares the rising logic but cannot start state 15.
                nextState = health == 0 ? stateAir : 17;
            }
            break;
        case 18:
            // While hanging: jump climbs into state 19, down drops off, and key 4 flips the sign
            // of cameraLeadY, which the block below leaves as it is in this state.
            if(GameCanvas.keyStates[0] == 1) {
                nextState = 19;
            }
            else if(GameCanvas.keyStates[1] == 1) {
                dropFromLedge(true);
            }
            else if(GameCanvas.keyStates[4] == 1) {
                cameraLeadY = -cameraLeadY;
            }
            break;
        case 19:
            if(reachedEnd) {
                // After the climb the player steps one pixel further in the facing direction, then
                // becomes idle.
                posX += flags[0] ? -1 << 8 : 1 << 8;
                nextState = stateIdle;
            }
            break;
        case 20:
            // If there is no room to hang, the player drops without the nudge, because the state
            // 18 setup in tryMoveToLedge has already run.
            if(reachedEnd) {
                if(!tryMoveToLedge()) {
                    dropFromLedge(false);
                }
            }
            break;
        }
        
        if(prevState != nextState) {  // changed
            setState(nextState, 1);
            if(nextState == 11) {
                GameCanvas.playSound(10, 1);
            }
            else if(nextState == stateAir) {
                // Entering the air pushes the body down one pixel and halves velX, truncating
                // toward zero, so 3 becomes 1.
                posY += 256;
                velX /= 2;
            }
            else if(nextState == stateIdle) {
                moveStep(true);
            }
        }
        if(nextState == 18 || nextState == stateToLedge || nextState == stateRising || nextState == 14 || nextState == stateAir || nextState == 23) {
            markDone(false);
        }
        
        // Positive cameraLeadY in these states; negative otherwise, except that hanging keeps its
        // current value unless just entered from the air.
        if(nextState == 20 || nextState == stateAir) {
            cameraLeadY = 20;
        }
        else if(nextState == 18 && prevState == stateAir) {
            cameraLeadY = leadUp;
        }
        else if(nextState != 18) {
            if(flags[0]) {
                cameraLeadX = -leadX;
            }
            else {
                cameraLeadX = leadX;
            }
            cameraLeadY = leadUp;
        }
        // Keys override the state-based leads. Down takes precedence, and when it is held the
        // horizontal lead is left as set above.
        if(GameCanvas.keyStates[1] >= 1) {
            cameraLeadY = 20;
        }
        else if(GameCanvas.keyStates[2] >= 1) {
            cameraLeadX = -leadX;
        }
        else if(GameCanvas.keyStates[3] >= 1) {
            cameraLeadX = leadX;
        }
        return true;
    }

    public void paint(int camX, int camY) {
        // On odd cooldown frames, while no message is shown, the player is not drawn, so it
        // blinks; its animation still advances.
        if(pauseTicks % 2 == 1 && GameCanvas.messageIndex < 0) {
            advanceTile(0);
        }
        else {
            super.paint(camX, camY);
        }
    }
    
    /**
     * Takes away powerups belonging to levels at or above the one given. For example, level 3
     * clears 9, 5, 8, 4 and 7 and keeps 6, 3, 2 and 1. Removing an index from 6 to 9 also lowers
     * powerups[0] and refills timer to the new maximum, and removing index 5 resets maxHealth to
     * 60.
     */
    public void decayPowerups(int level) {
        if(level < 6 && powerups[9] > 0) {
            powerups[9] = 0;
            if(powerups[0] > 0) {
                powerups[0]--;
                waitTime = 3 + powerups[0];
                timer = waitTime;
            }
        }
        if(level < 5) {
            if(powerups[5] > 0) {
                powerups[5] = 0;
                maxHealth = 60 + (powerups[5] * 40);
                health = maxHealth;
            }
            if(powerups[8] > 0) {
                powerups[8] = 0;
                if(powerups[0] > 0) {
                    powerups[0]--;
                    waitTime = 3 + powerups[0];
                    timer = waitTime;
                }
            }
        }
        if(level < 4) {  // shield
            if(powerups[4] > 0) {
                powerups[4] = 0;
            }
            if(powerups[7] > 0) {
                powerups[7] = 0;
                if(powerups[0] > 0) {
                    powerups[0]--;
                    waitTime = 3 + powerups[0];
                    timer = waitTime;
                }
            }
        }
        if(level < 3) {
            if(powerups[6] > 0) {
                powerups[6] = 0;
                if(powerups[0] > 0) {
                    powerups[0]--;
                    waitTime = 3 + powerups[0];
                    timer = waitTime;
                }
            }
            if(powerups[3] > 0) {  // boost
                powerups[3] = 0;
            }
        }
        
        if(level < 2) {
            if(powerups[2] > 0) {
                powerups[2] = 0;
            }
        }
        
        if(level < 1) {
            if(powerups[1] > 0) {
                powerups[1] = 0;
            }
        }
    }
}
