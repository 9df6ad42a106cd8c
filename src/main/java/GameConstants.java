/**
 * Holds the game's shared constants: key codes, unit kinds and types, screen and view geometry,
 * colours, image ids and many numbered index series. All are static final primitives or a String
 * set to constant expressions, so the compiler copies their values into each class that uses them,
 * and changing one needs those classes recompiled. Level and Sprite use the unit kinds, the block
 * type, the persistent flag and the image ids by name. They write geometry values such as 128,
 * 120, 20, 8 and 64 as literals, so those places must be kept in step by hand.
 */
public class GameConstants {
    /**
     * A four-character placeholder string, parentheses around two dashes.
     */
    public static final String EMPTY_TEXT = "(--)";

    /**
     * Level.moveCamera turns level sizes from tiles into pixels with the literal 8 (levelWidth *
     * 8), which must agree with this value.
     */
    public static final int TILE_SIZE = 8;
    /**
     * Two tiles, so 2 * TILE_SIZE = 16 pixels.
     */
    public static final int DOUBLE_TILE_SIZE = 16;

    /**
     * Unit types, compared against byte 2 of each actor record in Level.loadActors and against a
     * unit's type, so these values must match the level data. TRAP_FALLING is a trap's state.
     */
    public static final int KIND_0 = 0;
    /**
     * Level.findOverlappingActor accepts only types from KIND_TRAP (1) through KIND_PLAYER (5), so
     * KIND_0 units and types 6 and 7 never count as overlaps there.
     */
    public static final int KIND_TRAP = 1;
    public static final int KIND_2 = 2;
    /**
     * Level.removeActor looks for a KIND_TRAP unit in this state with params[0] at or below zero
     * and clears its flags[3] before storing it, so the trap comes back inactive when its record
     * is next turned into a unit.
     */
    public static final int TRAP_FALLING = 3;
    /**
     * Level.createActor makes persistentActor the partner of a unit of this type whose state is
     * below 6. Level.loadActors creates persistentActor only for a record of this type whose
     * PERSISTENT_FLAG bit is set.
     */
    public static final int KIND_GUARD = 4;
    /**
     * Level.loadActors makes a Player2 for each record of this kind and stores it in Level.player,
     * so a later such record replaces an earlier one in that field.
     */
    public static final int KIND_PLAYER = 5;
    /**
     * Key codes are negative, and KEY_BACK at -11 leaves -9 and -10 without a name here.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_CLEAR = -8;
    public static final int KEY_BACK = -11;

    /**
     * TYPE_ shares values with KIND_ (TYPE_4 == KIND_GUARD == 4). Level mixes both series when
     * testing a unit's type, so the two must stay aligned.
     */
    public static final byte TYPE_NONE = -1;
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    /**
     * Block units get clampY(1, true) when created and count in hasContactWith and isBlockNear.
     * Their value 6 lies outside the 1..5 range that findOverlappingActor accepts.
     */
    public static final byte TYPE_BLOCK = 6;
    public static final byte TYPE_7 = 7;

    public static final byte DIRECTION_NONE = -1;
    public static final byte DIRECTION_0 = 0;
    public static final byte DIRECTION_1 = 1;
    public static final byte DIRECTION_2 = 2;
    public static final byte DIRECTION_3 = 3;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;
    public static final int STATE_10 = 10;
    public static final int STATE_11 = 11;
    public static final int STATE_12 = 12;
    public static final int STATE_13 = 13;
    public static final int STATE_14 = 14;
    public static final int STATE_15 = 15;
    public static final int STATE_16 = 16;
    public static final int STATE_17 = 17;
    public static final int STATE_18 = 18;
    public static final int STATE_19 = 19;

    public static final boolean DEFAULT_OFF = false;
    public static final boolean DEFAULT_ON = true;

    /**
     * Level.paint restores the clip to 0, 0, 128, 160 using literals, which must track these two
     * values.
     */
    public static final short SCREEN_WIDTH = 128;
    public static final short SCREEN_HEIGHT = 160;

    /**
     * Sprite.paintFrame clips drawing to rows 20 through 140, which is the top bar plus
     * VIEW_HEIGHT. Level.paint passes cameraY - 20 so that world rows land below the bar. Both
     * places use literals.
     */
    public static final short TOP_BAR_HEIGHT = 20;
    /**
     * Level.isInView tests x + 128 and y + 120. Level.moveCamera clamps the camera to the level
     * size minus 128 and 120. The view size is therefore written as literals in both places.
     */
    public static final short VIEW_WIDTH = 128;
    public static final short VIEW_HEIGHT = 120;

    public static final int BOX_WIDTH = 88;
    public static final int BOX_HEIGHT = 80;
    public static final int BOX_MARGIN_X = 9;
    public static final int BOX_MARGIN_Y = 8;

    /**
     * This bit is tested in byte 4 of an actor record; together with type KIND_GUARD it makes
     * loadActors create persistentActor.
     */
    public static final int PERSISTENT_FLAG = 4;

    public static final byte SCROLL_SPEED = 2;

    /**
     * NO_SELECTION and FIRST_SELECTION are both 0, so the two cannot be told apart by value.
     */
    public static final byte NO_SELECTION = 0;
    public static final byte FIRST_SELECTION = 0;

    public static final byte SLOT_0 = 0;
    public static final byte SLOT_1 = 1;
    public static final byte SLOT_2 = 2;
    public static final byte SLOT_3 = 3;
    public static final byte SLOT_4 = 4;

    public static final byte ITEM_0 = 0;
    public static final byte ITEM_1 = 1;
    public static final byte ITEM_2 = 2;
    public static final byte ITEM_3 = 3;
    public static final byte ITEM_4 = 4;
    public static final byte ITEM_5 = 5;
    public static final byte ITEM_9 = 9;
    public static final byte ITEM_10 = 10;
    public static final byte ITEM_11 = 11;
    public static final byte ITEM_8 = 8;
    /**
     * ITEM_LIMIT has the same value as ITEM_8, and ITEM_6 and ITEM_7 are not defined.
     */
    public static final byte ITEM_LIMIT = 8;

    /**
     * Sprite.validIndex, getFrame and getTicks also return -1 for an index out of range. Passing
     * ANIM_NONE to them therefore just yields -1 again.
     */
    public static final byte ANIM_NONE = -1;
    public static final byte ANIM_0 = 0;
    public static final byte ANIM_1 = 1;
    public static final byte ANIM_2 = 2;
    public static final byte ANIM_3 = 3;
    public static final byte ANIM_4 = 4;
    public static final byte ANIM_10 = 10;
    public static final byte ANIM_12 = 12;

    public static final byte SWITCH_OFF = 0;
    public static final byte SWITCH_ON = 1;

    /**
     * These are 0xRRGGBB values of the kind Graphics.setColor(int) takes. Several use 0xFE
     * channels instead of 0xFF.
     */
    public static final int COLOR_LIGHT_GRAY = 0xFEFEFE;
    public static final int COLOR_CYAN = 0x00FEFE;
    public static final int COLOR_SOFT_YELLOW = 0xFEFE00;
    public static final int COLOR_PEACH = 0xFFEBAF;
    public static final int COLOR_YELLOW = 0xFFFF00;

    /**
     * Level.paintHud scales health by dividing by the literal 100, which matches this value and
     * FULL_HEALTH.
     */
    public static final int MAX_PERCENT = 100;

    public static final byte SOUND_0 = 0;
    public static final byte SOUND_1 = 1;
    public static final byte SOUND_2 = 2;
    public static final byte SOUND_3 = 3;
    public static final byte SOUND_4 = 4;
    public static final byte SOUND_5 = 5;
    public static final byte SOUND_6 = 6;
    public static final byte SOUND_7 = 7;
    public static final byte SOUND_8 = 8;
    public static final byte SOUND_9 = 9;
    public static final byte SOUND_10 = 10;
    public static final byte SOUND_11 = 11;
    public static final byte SOUND_12 = 12;
    public static final byte SOUND_13 = 13;
    public static final byte SOUND_14 = 14;

    public static final int LAYER_0 = 0;
    public static final int LAYER_1 = 1;
    public static final int LAYER_2 = 2;
    public static final int LAYER_3 = 3;
    public static final int LAYER_4 = 4;

    /**
     * In decimal these values are FONT_HEIGHT 13, CHAR_COUNT 77, CHAR_WIDTH 8 and SPLASH_DURATION
     * 3900.
     */
    public static final int FONT_HEIGHT = 0xD;
    public static final int CHAR_COUNT = 0x4D;
    public static final int CHAR_WIDTH = 0x8;
    public static final int SPLASH_DURATION = 0xF3C;

    /**
     * Level.moveCamera subtracts the literal 64 to put the focus at the horizontal centre of the
     * 128-pixel view. It subtracts 60 for the vertical centre of the 120-pixel view, and no
     * constant here holds that value.
     */
    public static final short HALF_SCREEN_WIDTH = 64;
    public static final short HALF_VIEW_WIDTH = 64;

    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;

    public static final byte MAX_LIVES = 3;
    public static final byte MIN_LIVES = 1;
    public static final byte LEVEL_COUNT = 7;
    public static final byte LONG_DELAY = 60;
    public static final byte SHORT_DELAY = 40;
    public static final byte FULL_HEALTH = 100;

    public static final int RES_0 = 0;
    public static final int RES_1 = 1;
    public static final int RES_2 = 2;
    public static final int RES_3 = 3;
    public static final int RES_4 = 4;
    public static final int RES_5 = 5;
    public static final int RES_6 = 6;
    public static final int RES_7 = 7;
    public static final int RES_8 = 8;
    public static final int RES_9 = 9;
    public static final int RES_10 = 10;
    public static final int RES_11 = 11;
    public static final int RES_12 = 12;
    public static final int RES_13 = 13;
    public static final int RES_14 = 14;
    public static final int RES_15 = 15;
    public static final int RES_16 = 16;
    public static final int RES_17 = 17;
    public static final int RES_18 = 18;
    public static final int RES_19 = 19;
    public static final int RES_20 = 20;
    public static final int RES_21 = 21;
    public static final int RES_22 = 22;
    /**
     * RES_SAND to RES_SANDMAN are the imageId values Sprite.loadImage maps to shared images.
     */
    public static final int RES_SAND = 23;
    public static final int RES_MISC = 24;
    public static final int RES_PRINCE = 25;
    public static final int RES_SANDMAN = 26;
    public static final int RES_27 = 27;
    public static final int RES_28 = 28;
    public static final int RES_29 = 29;
    /**
     * FIRST_RESOURCE has the same value as RES_0.
     */
    public static final int FIRST_RESOURCE = 0;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;

    /**
     * Each DEFAULT_ value picks one member of the series above it: DEFAULT_MODE is MODE_1,
     * DEFAULT_PHASE is PHASE_2 and DEFAULT_MENU is MENU_3.
     */
    public static final int DEFAULT_MODE = 1;
    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;

    public static final int DEFAULT_PHASE = 2;

    public static final int MENU_0 = 0;
    public static final int MENU_1 = 1;
    public static final int MENU_2 = 2;
    public static final int MENU_3 = 3;
    public static final int MENU_4 = 4;
    public static final int DEFAULT_MENU = 3;

    /**
     * MIN_INDEX through MAX_INDEX spans 0 to 4 inclusive, the same values as SLOT_0 through
     * SLOT_4.
     */
    public static final int MIN_INDEX = 0;
    public static final int MAX_INDEX = 4;

    public static final int TEXT_0 = 0;
    public static final int TEXT_1 = 1;
    public static final int TEXT_2 = 2;
    public static final int TEXT_3 = 3;
    public static final int TEXT_4 = 4;
    public static final int TEXT_5 = 5;
    public static final int TEXT_6 = 6;
    public static final int TEXT_7 = 7;
    public static final int TEXT_8 = 8;
    public static final int TEXT_9 = 9;
    public static final int TEXT_10 = 10;
    public static final int TEXT_11 = 11;
    public static final int TEXT_12 = 12;
    public static final int TEXT_13 = 13;
    public static final int TEXT_14 = 14;
    public static final int TEXT_15 = 15;
    public static final int TEXT_16 = 16;
    public static final int TEXT_17 = 17;

    public static final int TEXT_LINES = 5;
    public static final int STRING_0 = 0;
    public static final int STRING_1 = 1;
    public static final int STRING_2 = 2;
    public static final int STRING_3 = 3;
    public static final int STRING_4 = 4;
    public static final int STRING_5 = 5;
    public static final int STRING_6 = 6;
    public static final int STRING_7 = 7;
    public static final int STRING_8 = 8;
    public static final int STRING_9 = 9;
    public static final int STRING_10 = 10;
    public static final int STRING_11 = 11;
    public static final int STRING_12 = 12;
    public static final int STRING_13 = 13;
    public static final int STRING_14 = 14;
    public static final int STRING_15 = 15;
    public static final int STRING_16 = 16;
    public static final int STRING_17 = 17;
    public static final int STRING_18 = 18;
    public static final int STRING_19 = 19;
    public static final int STRING_20 = 20;
    public static final int STRING_21 = 21;
    public static final int STRING_22 = 22;
    public static final int STRING_23 = 23;

    /**
     * Written in hex, this is 6, one more than TEXT_LINES.
     */
    public static final int STRING_LINES = 0x6;

    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;

    public static final int EVENT_0 = 0;
    public static final int EVENT_1 = 1;
    public static final int EVENT_2 = 2;
    public static final int EVENT_3 = 3;
    public static final int EVENT_4 = 4;
    public static final int EVENT_5 = 5;
    public static final int EVENT_6 = 6;
    /**
     * EVENT_7 is not defined in this series.
     */
    public static final int EVENT_8 = 8;

    public static final int FRAME_0 = 0;
    public static final int FRAME_1 = 1;
    public static final int FRAME_2 = 2;
    public static final int FRAME_3 = 3;
    public static final int FRAME_4 = 4;
    public static final int FRAME_5 = 5;
    public static final int FRAME_6 = 6;
    public static final int FRAME_7 = 7;
    public static final int FRAME_8 = 8;
    public static final int FRAME_9 = 9;
    public static final int FRAME_10 = 10;
    public static final int FRAME_11 = 11;
    public static final int FRAME_12 = 12;
    public static final int FRAME_13 = 13;
    public static final int FRAME_14 = 14;
    public static final int FRAME_15 = 15;
    public static final int FRAME_16 = 16;

    /**
     * DIGIT_MIN through DIGIT_MAX covers the decimal digits 0 to 9 inclusive.
     */
    public static final int DIGIT_MAX = 9;
    public static final int DIGIT_MIN = 0;
}
