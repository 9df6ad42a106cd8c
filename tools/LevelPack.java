import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the English level pack /oEN.bin that GameCanvas.loadSection reads: the strings, the eight
 * maps, their actors and the animations of the ten unit types. Run from the project's folder:
 *
 *     java tools/LevelPack.java src/main/resources/oEN.bin
 *
 * Positions are in pixels; a unit's position is the middle of its feet. Speeds are 1/256 pixel a
 * tick.
 */
public class LevelPack {
	static final String[] STRINGS = {
		"tiles.png",
		"(--)The palace lies ahead. Find the way out.",
		"(--)The sand creature wakes!",
		"(--)The guard is beaten.",
		"(--)A checkpoint: you will return here.",
		"(--)Sand energy: in a sand pit hold 2 to glide across.",
		"(--)The dagger is yours. Press 5 to strike.",
		"(--)Wall boots: jump at a wall and press 2 to kick off it.",
		"(--)The shield: tap 4 or 6 twice to block.",
		"(--)You grow stronger.",
		"(--)Hint: by a step, press 2 to climb it.",
		"(--)Hint: at an edge, press 8 to hang from it, 8 again to drop.",
		"(--)Hint: walk into a block to grab it, then push or pull.",
		"(--)Hint: strike the guard, then press 5 to finish him.",
		"(--)Hint: a plate sets off the trap it guards."};

	/** The maps, 15 rows each: '#' solid (raw 1), '~' sand (raw 2), '.' empty (raw 0). */
	static final String[][] MAPS = {
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#......................######..................#",
			"#......................######..................#",
			"#..............###.....######..................#",
			"#.........##...###.....######..................#",
			"#.........##...###.....######..................#",
			"################################################",
			"################################################"},
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#........................#######################",
			"#........................#######################",
			"####################~~~~~#######################",
			"####################~~~~~#######################",
			"################################################",
			"################################################"},
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#...........................#..................#",
			"#...........................#..................#",
			"#...........................#..................#",
			"#...........................#..######..........#",
			"#...........................#..######..........#",
			"#...........................#..................#",
			"#...........................#..................#",
			"#..............................................#",
			"#..............................................#",
			"#.............#................................#",
			"################################################",
			"################################################"},
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.........................######################",
			"#.........................######################",
			"################################################",
			"################################################"},
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.....##.......................................#",
			"#.....##.......................................#",
			"##################...###########################",
			"################################################"},
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.............####...............##............#",
			"#.............####...............##............#",
			"#.............####...............##............#",
			"#.............####...............##............#",
			"################################################",
			"################################################"},
		{
			"################################################",
			"#.................................#............#",
			"#.................................#............#",
			"#.................................#............#",
			"#.................................#............#",
			"#.................................#............#",
			"#.................................#............#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.......##.....................................#",
			"#.......##.....................................#",
			"################################################",
			"################################################"},
		{
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#...........###................................#",
			"#...........###.....................##.........#",
			"#...........###.....................##.........#",
			"################################################",
			"################################################"}
	};

	/**
	 * Per level, one row an actor: type, state, flags (1 face left, 2 flip y, 4 kept alive, 8
	 * active), x, y, then its params. The activation box is the level's full height and 48 pixels
	 * either side, or the whole level for kept-alive units. Column c is x = 8c + 4; standing on
	 * row r is y = 8r - 1.
	 */
	static final int[][][] ACTORS = {
		{
			{5, 0, 12, 20, 103},          // 0 player
			{8, 0, 8, 44, 103, 0, 1},     // 1 event: the palace
			{8, 0, 8, 68, 103, 0, 10},    // 2 hint: climb a step
			{8, 6, 8, 172, 103},          // 3 hint mark
			{8, 0, 8, 212, 63, 0, 11},    // 4 hint: hang from the edge
			{8, 16, 8, 276, 103, 1, 6},   // 5 item 1, the dagger
			{8, 11, 8, 308, 103},         // 6 checkpoint
			{8, 10, 8, 364, 103},         // 7 exit
		},
		{
			{5, 0, 12, 20, 87},           // 0 player
			{8, 15, 8, 36, 87},           // 1 refill
			{8, 16, 8, 60, 87, 2, 5},     // 2 item 2, sand energy
			{8, 0, 8, 84, 87, 0, 12},     // 3 hint: blocks
			{6, 0, 8, 120, 87, 1, 0, -1, -1}, // 4 block, pushable
			{8, 3, 8, 156, 87},           // 5 hint mark for item 2
			{8, 11, 8, 252, 71},          // 6 checkpoint
			{8, 10, 8, 364, 71},          // 7 exit
		},
		{
			{5, 0, 12, 20, 103},          // 0 player
			{8, 16, 8, 60, 103, 3, 7},    // 1 item 3, wall boots
			{8, 0, 8, 84, 103, 0, 14},    // 2 hint: plates
			{0, 0, 8, 140, 103, 4},       // 3 plate, sets off 4
			{1, 2, 8, 180, 47, 1},        // 4 falling trap, re-arms
			{8, 1, 8, 268, 47, 6, 9},     // 5 item 6 on the shelf
			{8, 11, 8, 300, 103},         // 6 checkpoint
			{8, 10, 8, 364, 103},         // 7 exit
		},
		{
			{5, 0, 12, 20, 103},          // 0 player
			{8, 16, 8, 60, 103, 4, 8},    // 1 item 4, the shield
			{8, 1, 8, 100, 103, 7, 9},    // 2 item 7
			{8, 11, 8, 140, 103},         // 3 checkpoint
			{4, 15, 4, 0, 0},             // 4 the level's blade
			{4, 0, 9, 300, 87, 13},       // 5 guard that throws, beaten it shows hint 13
			{8, 10, 8, 364, 87},          // 6 exit
		},
		{
			{5, 0, 12, 20, 103},          // 0 player
			{8, 16, 8, 36, 103, 5, 9},    // 1 item 5
			{3, 0, 8, 156, 111},          // 2 spikes in the pit
			{2, 0, 8, 220, 103, 24, 24},  // 3 hazard moving left and right
			{8, 1, 8, 260, 103, 8, 9},    // 4 item 8
			{8, 11, 8, 276, 103},         // 5 checkpoint
			{4, 15, 4, 0, 0},             // 6 the level's blade
			{4, 9, 9, 320, 103, -1},      // 7 guard holding its place
			{8, 10, 8, 364, 103},         // 8 exit
		},
		{
			{5, 0, 12, 20, 103},          // 0 player
			{8, 16, 8, 100, 103, 9, 9},   // 1 item 9
			{7, 3, 8, 216, 71},           // 2 sand creature, asleep
			{8, 11, 8, 244, 103},         // 3 checkpoint
			{8, 2, 8, 308, 103, 0, -1},   // 4 catches a jump
			{8, 10, 8, 364, 103},         // 5 exit
		},
		{
			{5, 0, 12, 20, 103},          // 0 player
			{0, 0, 8, 116, 103, 3},       // 1 plate, sets off 3
			{8, 0, 8, 100, 103, 0, 14},   // 2 hint: plates
			{1, 2, 8, 148, 55, 0},        // 3 falling trap, once
			{2, 2, 8, 252, 80, 32, 16},   // 4 hazard moving up and down
			{8, 11, 8, 220, 103},         // 5 checkpoint
			{4, 15, 4, 0, 0},             // 6 the level's blade
			{4, 6, 9, 332, 103, -1},      // 7 guard that walks home
			{8, 10, 8, 372, 103},         // 8 exit
		},
		{
			{5, 0, 12, 20, 103},          // 0 player
			{3, 0, 8, 180, 103},          // 1 spikes
			{4, 15, 4, 0, 0},             // 2 the level's blade
			{4, 0, 9, 252, 103, -1},      // 3 guard that throws
			{2, 0, 8, 140, 103, 12, 12},  // 4 hazard moving left and right
			{8, 11, 8, 204, 103},         // 5 checkpoint
			{4, 9, 9, 340, 103, -1},      // 6 guard holding its place
			{8, 10, 8, 372, 103},         // 7 exit
		},
	};

	/** Player frames: main box left, top, right, bottom; then the second box, if any. */
	static final int[][] PLAYER_FRAMES = {
		{-4, -22, 3, 0},                 // 0 stand
		{-4, -21, 3, 0},                 // 1 step
		{-4, -22, 3, 0, 4, -15, 13, -12}, // 2 strike
		{-4, -22, 3, 0, 4, -22, 6, 0},   // 3 shield
		{-7, 0, 0, 27},                  // 4 hang, below and behind the ledge point
		{-6, -10, 1, 12},                // 5 half way up or down
		{-5, -20, 4, 0},                 // 6 in the air
		{-5, -18, 4, 0},                 // 7 hurt
		{-9, -6, 8, 0},                  // 8 fallen
		{-4, -22, 3, 0, 99},             // 9 not drawn (blink)
	};

	/**
	 * Player animations, one per state: speed flags (1 velX, 2 velY, 4 accelX, 8 accelY), velX,
	 * velY, accelX, accelY, then frame and ticks pairs.
	 */
	static final int[][] PLAYER_ANIMS = {
		{15, 0, 0, 0, 0, 0, 8},                  // 0 idle
		{15, 512, 0, 0, 0, 1, 3, 0, 3},          // 1 walk
		{10, 0, -1536, 0, 256, 6, 2},            // 2 jump up to a ledge
		{10, 0, -1536, 0, 256, 6, 3},            // 3 jump
		{8, 0, 0, 0, 256, 6, 3},                 // 4 fall
		{15, 0, 0, 0, 0, 1, 2},                  // 5 land
		{15, 0, 0, 0, 0, 3, 3},                  // 6 hold the shield
		{15, 0, 0, 0, 0, 3, 3, 3, 3},            // 7 shield
		{15, 0, 0, 0, 0, 0, 4},                  // 8 hold a block
		{1, 256, 0, 0, 0, 1, 3, 0, 3},           // 9 push
		{1, -256, 0, 0, 0, 1, 3, 0, 3},          // 10 pull
		{15, 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 0, 1}, // 11 strike
		{0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2},       // 12 finishing leap
		{5, 0, 0, 0, 0, 7, 3, 7, 3},             // 13 hurt
		{13, 0, 0, 0, 256, 7, 4, 8, 4, 8, 4},    // 14 die
		{15, 512, 0, 0, 0, 6, 2},                // 15 glide on sand
		{15, 512, -1536, 0, 256, 6, 2, 6, 2},    // 16 kick off a wall
		{0, 0, 0, 0, 0, 6, 3},                   // 17 rise after the kick
		{15, 0, 0, 0, 0, 4, 2, 4, 2, 4, 2},      // 18 hang
		{15, 0, 0, 0, 0, 4, 2, 5, 3, 0, 2},      // 19 climb up
		{15, 0, 0, 0, 0, 0, 2, 5, 3, 4, 2},      // 20 climb down to hang
		{15, 0, 0, 0, 0, 0, 2, 9, 2, 0, 2, 9, 2}, // 21 respawn, refill
		{15, 0, 0, 0, 0, 0, 3, 9, 3, 0, 3},      // 22 item taken
		{15, 0, 0, 0, 0, 0, 3, 9, 3, 0, 3, 9, 3}, // 23 leave by the exit
	};

	/** Guard and its thrown blade (type 4): frames, then animations as for the player. */
	static final int[][] GUARD_FRAMES = {
		{-5, -22, 4, 0},                  // 0 stand
		{-5, -21, 4, 0},                  // 1 step
		{-5, -22, 4, 0, 5, -16, 16, -11}, // 2 strike
		{-6, -18, 5, 0},                  // 3 hurt
		{-10, -6, 9, 0},                  // 4 down
		{6, -2, 12, 1, 6, -2, 12, 1},     // 5 blade
		{7, -1, 10, 0},                   // 6 blade breaking
	};
	static final int[][] GUARD_ANIMS = {
		{15, 0, 0, 0, 0, 0, 6},                 // 0 watch
		{15, 0, 0, 0, 0, 0, 4, 1, 4},           // 1 throw
		{5, -256, 0, 0, 0, 3, 3, 3, 3},         // 2 hit
		{15, 0, 0, 0, 0, 3, 3, 4, 3},           // 3 beaten
		{15, 0, 0, 0, 0, 4, 4},                 // 4 down
		{15, 0, 0, 0, 0, 4, 3, 4, 3},           // 5 finished
		{15, 0, 0, 0, 0, 0, 6},                 // 6 guard its place
		{15, 0, 0, 0, 0, 0, 2, 2, 3, 0, 2},     // 7 strike
		{15, 256, 0, 0, 0, 1, 3, 0, 3},         // 8 walk
		{15, 0, 0, 0, 0, 0, 4},                 // 9 ready
		{15, 0, 0, 0, 0, 0, 3, 2, 2, 2, 2},     // 10 heavy strike
		{5, -256, 0, 0, 0, 3, 3, 3, 3},         // 11 hit
		{15, 0, 0, 0, 0, 3, 3, 4, 3},           // 12 beaten
		{15, 0, 0, 0, 0, 4, 4},                 // 13 down
		{15, 0, 0, 0, 0, 4, 3, 4, 3},           // 14 finished
		{15, 768, 0, 0, 0, 5, 2},               // 15 blade thrown
		{15, 768, 0, 0, 0, 5, 2},               // 16 blade sent back
		{15, 0, 0, 0, 0, 6, 2, 6, 2},           // 17 blade breaks
	};

	/** The sand creature (type 7); it moves by its own code, so no speeds. */
	static final int[][] CREATURE_FRAMES = {
		{-6, -12, 5, 0},                  // 0 asleep
		{-6, -12, 5, 0, -6, -12, 5, 0},   // 1 chasing, hurts
		{-5, -11, 4, 0, -5, -11, 4, 0},   // 2 chasing
		{-6, -10, 5, 0},                  // 3 hit
		{-3, -5, 2, 0},                   // 4 crumbling
	};
	static final int[][] CREATURE_ANIMS = {
		{0, 0, 0, 0, 0, 1, 2, 2, 2}, // 0 chase
		{0, 0, 0, 0, 0, 1, 2, 2, 2}, // 1 chase fast
		{0, 0, 0, 0, 0, 3, 3, 3, 3}, // 2 recoil
		{0, 0, 0, 0, 0, 0, 6},       // 3 asleep
		{0, 0, 0, 0, 0, 0, 3, 3, 3}, // 4 wake
		{0, 0, 0, 0, 0, 3, 3, 4, 3}, // 5 die
		{0, 0, 0, 0, 0, 0, 3, 0, 3}, // 6 retreat
	};

	/** Plate, trap, moving and fixed hazards, block, items and effect: misc.png's units. */
	static final int[][] MISC_FRAMES = {
		{-8, -2, 7, 0},                    // 0 plate up
		{-8, -1, 7, 0},                    // 1 plate down
		{-6, -8, 5, 0, -6, -8, 5, 0},      // 2 trap, hurts
		{-7, -3, 6, 0},                    // 3 trap broken
		{-4, -8, 3, 0, -4, -8, 3, 0},      // 4 moving hazard
		{-8, -4, 7, 0, -8, -4, 7, 0},      // 5 spikes
		{-8, -15, 7, 0},                   // 6 block
		{-8, -5, 7, 0},                    // 7 block broken
		{-3, -8, 2, 0},                    // 8 item
		{-8, -24, 7, 0, 99},               // 9 trigger, not drawn
		{-2, -6, 1, 0},                    // 10 mark
		{-7, -24, 6, 0},                   // 11 exit
		{-3, -12, 2, 0},                   // 12 checkpoint
		{-3, -6, 2, 0},                    // 13 refill
		{-4, -4, 3, 3},                    // 14 effect
		{-2, -2, 1, 1},                    // 15 effect, small
	};
	/** Per type 0, 1, 2, 3, 6, 8 and 9, one row a state. */
	static final int[][] PLATE_ANIMS = {
		{15, 0, 0, 0, 0, 0, 4}, // 0 up
		{15, 0, 0, 0, 0, 1, 4}, // 1 pressed
	};
	static final int[][] TRAP_ANIMS = {
		{15, 0, 0, 0, 0, 2, 2, 3, 2, 2, 2, 3, 2}, // 0 shaking
		{15, 0, 0, 0, 0, 3, 4, 3, 4},             // 1 landed
		{15, 0, 0, 0, 0, 2, 4},                   // 2 armed
		{10, 0, 0, 0, 384, 2, 4},                 // 3 falling
	};
	static final int[][] MOVER_ANIMS = {
		{3, -256, 0, 0, 0, 4, 4},  // 0 left
		{3, 256, 0, 0, 0, 4, 4},   // 1 right
		{3, 0, -256, 0, 0, 4, 4},  // 2 up
		{3, 0, 256, 0, 0, 4, 4},   // 3 down
		{15, 0, 0, 0, 0, 15, 3, 14, 3}, // 4 vanish
	};
	static final int[][] SPIKES_ANIMS = {
		{15, 0, 0, 0, 0, 5, 8}, // 0
	};
	static final int[][] BLOCK_ANIMS = {
		{15, 0, 0, 0, 0, 6, 6},        // 0 at rest
		{10, 0, 0, 0, 256, 6, 3},      // 1 falling
		{15, 0, 0, 0, 0, 7, 3, 7, 3},  // 2 breaking
		{15, 0, 0, 0, 0, 6, 6},        // 3 at rest, linked
		{15, 0, 0, 0, 0, 6, 6},        // 4 at rest
		{10, 0, 0, 0, 256, 6, 3},      // 5 falling
		{15, 0, 0, 0, 0, 7, 3, 7, 3},  // 6 breaking
	};
	static final int[][] ITEM_ANIMS = {
		{0, 0, 0, 0, 0, 9, 1},              // 0 event trigger
		{0, 0, 0, 0, 0, 8, 3, 15, 3},       // 1 item
		{0, 0, 0, 0, 0, 9, 1},              // 2 catch
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 3 hint mark (item 2)
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 4 hint mark (item 3)
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 5 hint mark (item 4)
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 6 hint mark
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 7 hint mark
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 8 hint mark
		{0, 0, 0, 0, 0, 10, 2, 15, 2, 10, 2}, // 9 hint mark
		{0, 0, 0, 0, 0, 11, 4},             // 10 exit
		{0, 0, 0, 0, 0, 12, 4},             // 11 checkpoint
		{0, 0, 0, 0, 0, 12, 4},             // 12 checkpoint
		{0, 0, 0, 0, 0, 15, 2, 12, 2, 15, 2}, // 13 checkpoint taken
		{0, 0, 0, 0, 0, 15, 2, 12, 2, 15, 2}, // 14 checkpoint taken
		{0, 0, 0, 0, 0, 13, 3, 15, 3},      // 15 refill
		{0, 0, 0, 0, 0, 8, 3, 15, 3},       // 16 item with a text
	};
	static final int[][] EFFECT_ANIMS = {
		{0, 0, 0, 0, 0, 14, 2, 15, 2, 14, 2}, // 0
	};

	/** Image ids that Sprite.loadImage knows: 23 sand, 24 misc, 25 prince, 26 sandman. */
	static final int SAND = 23, MISC = 24, PRINCE = 25, SANDMAN = 26;

	public static void main(String[] args) throws IOException {
		byte[][] sections = {strings(), playfield(), scene(), animations()};
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeShort(sections.length);
		int end = 0;
		for (byte[] section : sections) {
			end += section.length;
			out.writeInt(end);
		}
		for (byte[] section : sections) {
			out.write(section);
		}
		FileOutputStream f = new FileOutputStream(args.length > 0 ? args[0] : "src/main/resources/oEN.bin");
		file.writeTo(f);
		f.close();
	}

	static byte[] strings() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(STRINGS.length);
		// The offset table, which the game skips.
		int offset = 0;
		for (String s : STRINGS) {
			out.writeInt(offset);
			offset += 2 + s.length();
		}
		for (String s : STRINGS) {
			out.writeUTF(s);
		}
		return bytes.toByteArray();
	}

	/** A u16 count, one cumulative s32 end offset a level, then the levels' bytes. */
	static byte[] perLevel(byte[][] levels) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(levels.length);
		int end = 0;
		for (byte[] level : levels) {
			end += level.length;
			out.writeInt(end);
		}
		for (byte[] level : levels) {
			out.write(level);
		}
		return bytes.toByteArray();
	}

	static byte[] playfield() throws IOException {
		byte[][] levels = new byte[MAPS.length][];
		for (int l = 0; l < MAPS.length; l++) {
			String[] map = MAPS[l];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(0);
			out.writeShort(map[0].length());
			out.writeShort(map.length);
			out.writeShort(8);
			out.writeShort(8);
			for (String row : map) {
				for (int x = 0; x < row.length(); x++) {
					// Flag byte: the collision type in bits 1 to 5, then the tile: 0 back, 1 wall, 2
					// sand. A flag byte of -1 would read as a solid type 31 cell.
					int tile = "#~".indexOf(row.charAt(x)) + 1;
					out.writeByte(new int[] {0, 1, 2}[tile] << 1);
					out.writeByte(tile);
				}
			}
			levels[l] = bytes.toByteArray();
		}
		return perLevel(levels);
	}

	static byte[] scene() throws IOException {
		byte[][] levels = new byte[ACTORS.length][];
		for (int l = 0; l < ACTORS.length; l++) {
			int width = MAPS[l][0].length() * 8;
			int height = MAPS[l].length * 8;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(ACTORS[l].length);
			for (int[] a : ACTORS[l]) {
				int params = a.length - 5;
				out.writeShort(16 + params);
				out.writeByte(a[0]);
				out.writeByte(a[1]);
				out.writeByte(a[2]);
				out.writeByte(params);
				out.writeShort(a[3]);
				out.writeShort(a[4]);
				boolean whole = (a[2] & 4) != 0;
				out.writeShort(whole ? 0 : Math.max(0, a[3] - 48));
				out.writeShort(0);
				out.writeShort(whole ? width : a[3] + 48);
				out.writeShort(height);
				for (int p = 5; p < a.length; p++) {
					out.writeByte(a[p]);
				}
			}
			levels[l] = bytes.toByteArray();
		}
		return perLevel(levels);
	}

	static byte[] animations() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(10);
		sprite(out, MISC, MISC_FRAMES, PLATE_ANIMS);
		sprite(out, MISC, MISC_FRAMES, TRAP_ANIMS);
		sprite(out, MISC, MISC_FRAMES, MOVER_ANIMS);
		sprite(out, MISC, MISC_FRAMES, SPIKES_ANIMS);
		sprite(out, SANDMAN, GUARD_FRAMES, GUARD_ANIMS);
		sprite(out, PRINCE, PLAYER_FRAMES, PLAYER_ANIMS);
		sprite(out, MISC, MISC_FRAMES, BLOCK_ANIMS);
		sprite(out, SAND, CREATURE_FRAMES, CREATURE_ANIMS);
		sprite(out, MISC, MISC_FRAMES, ITEM_ANIMS);
		sprite(out, MISC, MISC_FRAMES, EFFECT_ANIMS);
		return bytes.toByteArray();
	}

	/**
	 * One entry: an ignored u16, then the Sprite. Each frame is drawn as its boxes filled from the
	 * image's top left corner, so one region a box size; a fifth value 99 leaves the frame undrawn.
	 */
	static void sprite(DataOutputStream out, int image, int[][] frames, int[][] anims) throws IOException {
		out.writeShort(0);
		out.writeShort(image);
		java.util.List<Integer> sizes = new java.util.ArrayList<Integer>();
		for (int[] f : frames) {
			for (int b = 0; b + 3 < f.length; b += 4) {
				int size = (f[b + 2] - f[b] + 1) << 8 | (f[b + 3] - f[b + 1] + 1);
				if (!sizes.contains(size)) {
					sizes.add(size);
				}
			}
		}
		out.writeShort(sizes.size());
		for (int size : sizes) {
			out.write(new byte[] {0, 0, (byte) (size >> 8), (byte) size});
		}
		out.writeShort(frames.length);
		for (int[] f : frames) {
			boolean drawn = f.length != 5;
			int boxes = f.length / 4;
			out.writeByte(0);
			out.writeByte(boxes == 2 ? 128 | 64 : 128);
			out.writeByte(drawn ? boxes : 0);
			for (int b = 0; drawn && b < boxes * 4; b += 4) {
				int size = (f[b + 2] - f[b] + 1) << 8 | (f[b + 3] - f[b + 1] + 1);
				out.write(new byte[] {(byte) sizes.indexOf(size), 0, (byte) f[b], (byte) f[b + 1]});
			}
			for (int b = 0; b < boxes * 4; b++) {
				out.writeByte(f[b]);
			}
		}
		out.writeShort(anims.length);
		for (int[] a : anims) {
			int n = (a.length - 5) / 2;
			out.writeByte(1 + 2 * n + 1 + 8);
			out.writeByte(n);
			for (int i = 5; i < a.length; i++) {
				out.writeByte(a[i]);
			}
			out.writeByte(a[0]);
			for (int i = 1; i < 5; i++) {
				out.writeShort(a[i]);
			}
		}
	}
}
