/*
 * Runs a small-screen game on one full-screen canvas. A thread in run() loops at a fixed frame
 * period, calling updateState to advance a numeric state machine (menus, loading, play, pause,
 * text pages, result screens) and then repainting. It waits for paint to set paintDone before
 * timing the next frame. Platform key events are queued into pendingKeys and keyStates and
 * promoted once per frame by updateKeys, so input edges line up with updates. Level content comes
 * from a language-specific binary resource read one section per frame in the loading state, and
 * images are swapped in and out of a few shared slots to bound memory. Progress, settings and
 * scores persist as one 36-byte record in the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Incremented once per frame in run(); on reaching 3900 it wraps to zero and a garbage
	 * collection is requested, about every five minutes at the 77 ms frame period.
	 */
	static int frameCounter = 0;
	static final String recordName = "POP2RECORD";
	/**
	 * Row index into every localized table (0 to 4) and selector for the level resource suffix;
	 * the default 1 picks the row whose strings are English.
	 */
	static int language = 1;
	static final int menuRows = 6;
	static final int frameLimit = 27;
	/**
	 * Counted down by one on each in-game paint while positive; keyReleased zeroes it for any key
	 * other than fire.
	 */
	static int strikeTimer = 0;
	static int strikeCount = 0;
	/**
	 * True when the level just loaded had already been completed, which makes the result screen
	 * offer level select instead of the next level.
	 */
	static boolean levelDone = false;
	/**
	 * Snapshot of Player2.powerups taken when a level starts. It is copied back whenever a level
	 * is left without winning, and after a winning replay.
	 */
	static byte[] savedBackup = new byte[10];
	/**
	 * Set when a replay decays the powerups; tells every exit path to restore savedBackup before
	 * anything is saved.
	 */
	static boolean savePending = false;
	Pop2MIDlet midlet;
	static Level level;
	/**
	 * The main loop in run() continues while this is nonzero; clearing it ends the loop, after
	 * which notifyDestroyed is called.
	 */
	static byte running = 1;
	static int soundCount = 0;
	static int currentSound = -1;
	static Player[] players;
	/**
	 * Per logical key slot: 0 up, 1 down, 2 left, 3 right, 4 fire in game, 5 left soft, 6 right
	 * soft (or fire outside play). Values are 0 idle, 1 just pressed, 2 held, -1 just released, 3
	 * quick repeat of left or right.
	 */
	static byte[] keyStates = new byte[7];
	/**
	 * Holds an edge that arrived while keyStates still showed the opposite edge, so that
	 * updateKeys can apply it one frame later and each edge is seen for at least one update.
	 */
	static byte[] pendingKeys = new byte[7];
	/**
	 * Slot of the most recent press, or -1 after resetKeys; text screens treat any value other
	 * than -1 as "a key was pressed".
	 */
	static byte lastKey = -1;
	static int keyHeldFrames;
	/**
	 * Which of the two startup notice images is showing; advanced by a timer in state 14.
	 */
	static byte legalPage;
	/**
	 * Makes keyPressed and keyReleased ignore input; case 14 of updateState sets it again on every
	 * frame, so it only stays set while the notice pages show.
	 */
	static boolean inputLocked = false;
	static final int lineSpacing = 20;
	static final int scrollStep = 3;
	static Graphics graphics;
	/**
	 * Four shared full-screen image slots; setImageSet decides which are loaded, and slot 0 is
	 * reused for the splash logo, notice pages and story background.
	 */
	static Image[] images = new Image[4];
	static Image sandImage;
	static Image miscImage;
	static Image princeImage;
	static Image sandmanImage;
	static Image iconImage;
	static Font font;
	/**
	 * Kept even so that lineHeight >> 1, used for centring two-line text, has no rounding.
	 */
	static short lineHeight;
	/**
	 * Wrap-around tile cache slightly larger than the 128x120 play view; drawView refreshes only
	 * the cells that scrolled in.
	 */
	Image backBuffer;
	static Image tileset;
	static byte[] levelData;
	static int levelWidth;
	static int levelHeight;
	static int tileWidth = 8;
	static int tileHeight = 8;
	static boolean redrawAll;
	static int tilesetIndex;
	/**
	 * Columns of tiles in the tileset image, used to turn a tile number into a source rectangle.
	 */
	int tilesPerRow;
	/**
	 * Cell range last drawn into backBuffer, compared with the new camera range to find newly
	 * exposed rows and columns.
	 */
	int lastCellLeft;
	int lastCellRight;
	int lastCellTop;
	int lastCellBottom;
	int bufferWidth;
	int bufferHeight;
	/**
	 * String table from the level resource, loaded once per run and reused by later loads; entries
	 * starting with "(--)" are rewrapped in place the first time they are shown.
	 */
	static String[] levelStrings;
	static int animTick = 0;
	/**
	 * Index of the in-game message being shown, or -1 for none; while it is 0 or more, level
	 * updates are suspended.
	 */
	static int messageIndex;
	/**
	 * Wrapped line of the current message being shown at the bottom of the screen.
	 */
	static int messageLine;
	static long messageHold;
	/**
	 * Step counter of the loading state, 1 to 13, advanced one per frame; it also drives the
	 * progress bar.
	 */
	static int subStep;
	/**
	 * First text line shown by drawScrollText, moved in steps of nine lines (one page).
	 */
	static int scrollOffset;
	/**
	 * Set by drawScrollText when the last line of the text has been laid out on the current page.
	 */
	static boolean atTextEnd;
	static final int maxMenuIndex = 8;
	/**
	 * Eight main-menu labels per language in cursor order; entries 3 and 4 get the hint and sound
	 * on/off word appended by drawMenuItem.
	 */
	final String[][] menuLabels = new String[][]{
		{"Neues Spiel", "Weiter", "Freies Spiel", "Tipps :", "Sound :", "Steuerung",
			"\u00DCber", "Ende"},
		{"New Game", "Continue", "Levels", "Hints :", "Sound :", "Controls", "About",
			"Exit"},
		{"Nouveau jeu", "Continuer", "Niveaux", "Astuces :", "Son :", "Contr\u00F4les",
			"A propos", "Quitter"},
		{"Nuova partita", "Continua", "Giro libero", "Suggerimenti :", "Audio :",
			"Comandi", "Info", "Esci"},
		{"Nuevo juego", "Continuar", "Acceso libre", "Consejos :", "Sonido :",
			"Controles", "Sobre", "Salir"}};
	static final int keyCount = 5;
	/**
	 * Pause-menu labels indexed by subCursor; entry 4 is also reused as the "Menu" soft-key label
	 * throughout.
	 */
	static final String[][] pauseLabels = new String[][]{
		{"Fortsetzen", "Tipps :", "Sound :", "Ende", "Men\u00FC"},
		{"Resume", "Hints :", "Sound :", "Exit", "Menu"},
		{"Reprendre", "Astuces :", "Son :", "Quitter", "Menu"},
		{"Riprendi", "Suggerimenti :", "Audio :", "Esci", "Men\u00F9"},
		{"Volver", "Consejos :", "Sonido :", "Salir", "Men\u00FA"}};
	/**
	 * Shared words per language; drawing code indexes them directly, for example 14 and 15 for
	 * on/off, 10 for next and 16 for back.
	 */
	static final String[][] uiStrings = new String[][]{
		{"Nochmal", "Nein", "Ja", "LEVEL", "PAUSE", "Level", "Aufladen", "Zeit :",
			"Getroffen :", "Punkte :", "N\u00E4chstes", "Level w\u00E4hlen", "Leer",
			"W\u00E4hlen", "An", "Aus", "Zuruck"},
		{"Again", "No", "Yes", "LEVEL", "PAUSE", "Level", "Loading", "Time :", "Hurt :",
			"Score :", "Next", "Select level", "Empty", "Select", "On", "Off", "Back"},
		{"Rejouer", "Non", "Oui", "NIVEAU", "PAUSE", "Niveau", "Chargement",
			"Temps :", "Coups re\u00E7us :", "Score :", "Suivant", "Choisir le niveau",
			"Vide", "S\u00E9lect", "Oui", "Non", "Retour"},
		{"Ancora", "No", "Si", "LIVELLO", "PAUSA", "Livello", "Caricamento", "Tempo :",
			"Colpi :", "Punteggio :", "Successivo", "Seleziona Livello", "Vuoto",
			"Seleziona", "On", "Off", "Ind"},
		{"Reanudar", "No", "S\u00ED", "NIVEL", "PAUSA", "Nivel", "Cargando", "Tiempo :",
			"Veces tocado :", "Puntos :", "Siguiente", "Selecc nivel", "Vac\u00EDo",
			"Selecc", "S\u00ED", "No", "Atras"}};
	/**
	 * Page texts use '^' as a line break, '^~' for a half-height gap and "#<...>" for highlighted
	 * text; the MIDlet version string is appended after each entry here.
	 */
	final String[] versionStrings = new String[] {
		"^^^Info und support :^www.studio.example^support@studio.example^^^^^^Prince of Persia^die \"Sands of Time\"^Version ",
		"^^^Info and support :^www.studio.example^support@studio.example^^^^^^Prince of Persia^the Sands of Time^Version ",
		"^^^Aide et support :^www.studio.example^support@studio.example^^^^^^Prince of Persia^Les Sables du Temps^Version ",
		"^^^Info e supporto :^www.studio.example^support@studio.example^^^^^^Prince of Persia^Le Sabbie del Tempo^Version ",
		"^^^Info y ayuda :^www.studio.example^support@studio.example^^^^^^Prince of Persia^Las Arenas del Tiempo^Versi\u00F3n "};
	final String[] creditStrings = new String[] {
		"^^~Copyright 2004^Example Studio^^^~#<Credits>^^~#<Port Team>^^~#<Studio Manager :>^Alex Morgan^^~#<Produzente :>^Sam Porter^Lee Tanner^^~^#<Programmierer :>^Chris Dalton^^~#<QA Manager :>^Robin Hayes^^~#<QA Leitende :>^Jordan Blake^^^#<Qualit\u00E4tssicherung :>^Taylor Reed^Casey Brooks^Jamie Frost^^^^^#<Urspr\u00FCngliches Team>^^~#<Project Manager :>^Drew Parker^^~#<Produzent :>^Kim Walsh^^~#<Game Designer :>^Kim Walsh^^~^^~#<Sound Designer :>^Pat Quinn^^~#<Grafiker :>^Lou Harper^Max Ellis^Kai Benson^^#<Programmierer :>^Ray Collins^Noel Grant^Dana Price^Sky Turner^#<Qualit\u00E4tssicherung :>^Ash Carter^Jesse Lowe^Remy Stone",
		"^^~Copyright 2004^Example Studio^^^~#<Credits>^^~#<Porting Team>^^~#<Studio Director :>^Alex Morgan^^~#<Producers :>^Sam Porter^Lee Tanner^^~^#<Developer :>^Chris Dalton^^~#<QA Manager :>^Robin Hayes^^~#<QA Lead :>^Jordan Blake^^^#<Quality Assurance :>^Taylor Reed^Casey Brooks^Jamie Frost^^^^^#<Original Team>^^~#<Project Manager :>^Drew Parker^^~#<Producer :>^Kim Walsh^^~#<Game Designer :>^Kim Walsh^^~^^~#<Sound Designer :>^Pat Quinn^^~#<Artists :>^Lou Harper^Max Ellis^Kai Benson^^#<Developers :>^Ray Collins^Noel Grant^Dana Price^Sky Turner^#<Quality Assurance :>^Ash Carter^Jesse Lowe^Remy Stone",
		"^^~Copyright 2004^Example Studio^^^~#<Cr\u00E9dits>^^~#<Equipe Portage>^^~#<Resp. Studio :>^Alex Morgan^^~#<Producteurs :>^Sam Porter^Lee Tanner^^~^#<D\u00E9veloppement :>^Chris Dalton^^~#<Responsable QA :>^Robin Hayes^^~#<Chef d'equipe QA :>^Jordan Blake^^^#<Assurance Qualit\u00E9 :>^Taylor Reed^Casey Brooks^Jamie Frost^^^^^#<Equipe d'origine>^^~#<Chef de Projet :>^Drew Parker^^~#<Producteur :>^Kim Walsh^^~#<Game Design :>^Kim Walsh^^~^^~#<Design Son :>^Pat Quinn^^~#<Graphismes :>^Lou Harper^Max Ellis^Kai Benson^^#<D\u00E9veloppement :>^Ray Collins^Noel Grant^Dana Price^Sky Turner^#<Assurance Qualit\u00E9 :>^Ash Carter^Jesse Lowe^Remy Stone",
		"^^~Copyright 2004^Example Studio^^^~#<Crediti>^^~#<Equipe Port>^^~#<Manager Di Studio>^Alex Morgan^^~#<Produttori>^Sam Porter^Lee Tanner^^~^#<Programmazione>^Chris Dalton^^~#<Manager Controllo Qualit\u00E0>^Robin Hayes^^~#<Controllo Qualit\u00E0 Capo>^Jordan Blake^^^#<Controllo Qualit\u00E0>^Taylor Reed^Casey Brooks^Jamie Frost^^^^^#<Original Team>^^~#<Project Manager>^Drew Parker^^~#<Produttore>^Kim Walsh^^~#<Game Design>^Kim Walsh^^~^^~#<Sound Design>^Pat Quinn^^~#<Grafica>^Lou Harper^Max Ellis^Kai Benson^^#<Programmazione>^Ray Collins^Noel Grant^Dana Price^Sky Turner^#<Controllo Qualit\u00E0>^Ash Carter^Jesse Lowe^Remy Stone",
		"^^~Copyright 2004^Example Studio^^^~#<Cr\u00E9ditos>^^~#<Equipo de Adaptaciones>^^~#<Jefe De Estudio :>^Alex Morgan^^~#<Productores :>^Sam Porter^Lee Tanner^^~^#<Programaci\u00F3n :>^Chris Dalton^^~#<Jefe control de calidad :>^Robin Hayes^^~#<Jefe equipo calidad :>^Jordan Blake^^^#<Control de calidad :>^Taylor Reed^Casey Brooks^Jamie Frost^^^^^#<Equipo Original>^^~#<Director de proyecto :>^Drew Parker^^~#<Productor :>^Kim Walsh^^~#<Dise\u00F1o del juego :>^Kim Walsh^^~^^~#<Dise\u00F1o de sonido :>^Pat Quinn^^~#<Grafismos :>^Lou Harper^Max Ellis^Kai Benson^^#<Programaci\u00F3n :>^Ray Collins^Noel Grant^Dana Price^Sky Turner^#<Control de calidad :>^Ash Carter^Jesse Lowe^Remy Stone"};
	final String[] controlsText = new String[] {
		"^^#<Steuerung>^^~#<2 :> Springen, Klettern.^#<8 :> Herunter Klettern.^#<4 :> Nach Links.^#<6 :> Nach Rechts.^^^~^^#<Rechte Men\u00FC-Taste :>^Auswahl Men\u00FC,^Pause im Spiel.^^~#<5 :> Auswahl Men\u00FC,^Attacke im Spiel.",
		"^^#<Controls>^^~#<2 :> Jump, Climb Up.^#<8 :> Climb Down.^#<4 :> Move Left.^#<6 :> Move Right.^^^~^^#<Right Soft Key :>^Select in Menu,^Pause in Game.^^~#<5 :> Select in Menu,^Attack in Game.",
		"^^#<Contr\u00F4les>^^~#<2 :> Sauter, Monter.^#<8 :> Descendre.^#<4 :> Aller \u00E0 Gauche.^#<6 :> Aller \u00E0 Droite.^^^~^^~#<Touche de>^#<s\u00E9lection droite :>^S\u00E9lectionne le Menu,^Pause en cours de jeu.^^~#<5 :> S\u00E9lectionne le Menu,^Attaque en cours de jeu.",
		"^^#<Comandi>^^~#<2 :> Saltare, Arrampicarsi.^#<8 :> Scendere^#<4 :> Spostarsi a Sinistra.^#<6 :> Spostarsi a Destra.^^^~^^~#<Select : Richiamare>^#<il Men\u00F9>^Tasto men\u00F9 Destro,^Pausa il Gioco.^^~#<5 :> Richiamare il Men\u00F9,^Attacco il Gioco.",
		"^^#<Controles>^^~#<2 :> Saltar, Subir.^#<8 :> Descender.^#<4 :> Moverse a la izq.^#<6 :> Moverse a la dcha.^^^~^^#<Seleccionar : men\u00FA>^Tecla men\u00FA Derecha,^Pausar el Juego.^^~#<5 :> Men\u00FA,^Atacar el Juego."};
	/**
	 * The "(--)" prefix marks text that is not yet wrapped; drawTextPage strips it and stores the
	 * wrapped form back into this array.
	 */
	final String[] storyText = new String[] {
		"(--)Vor vielen Monden, im alten K\u00F6nigreich Persien, lagen K\u00F6nig Shahraman und sein junger Sohn der Prinz im Krieg mit dem Maharajah von Indien. Unterst\u00FCtzt wurden sie von einem Wezir, der den Maharajah verrriet, so dass die persische Armee den Palast einnehmen konnte. Als der Palast des Maharjahs gepl\u00FCndert wurde, bat der Wesir den Prinzen einen magischen Dolch zu stehlen, der sich unter scharfer Bewachung im Tresorraum des Palastes fand. Der Prinz wusste jedoch nicht, dass der Wesir es auf etwas ganz anderes abgesehen hatte : die \"Sands of Time\" !",
		"(--)Many moons ago, in the ancient kingdom of Persia, King Shahraman and his young son, the Prince, were at war with the Maharajah of India. They were helped by a Vizier who betrayed the Maharajah and allowed the Persian army to sack the palace. When the palace was plundered, the Vizier asked the Prince to steal a magic dagger which was locked up in the Maharajah's vaults, under heavy guard. Little did the prince know, however, that the Vizier had his greedy eye on quite another prize : the Sands of Time !",
		"(--)Il y a bien longtemps, dans l'ancien royaume de Perse, le Roi Shahraman et son jeune fils, le Prince, livraient combat \u00E0 L'inde et \u00E0 son Maharadjah. Ils \u00E9taient assist\u00E9s par un Vizir qui avait trahi le Maharadjah pour permettre \u00E0 l'arm\u00E9e Perse d'attaquer le palais. Quand celui-ci fut conquis, le Vizir demanda au Prince de voler une dague magique des coffres forts du Palais. Ce que le Prince ignorait, c'est que le Vizir \u00E9tait en fait apr\u00E8s un tout autre tr\u00E9sor : les Sables du Temps.",
		"(--)Molte lune fa, nell'antico regno di Persia, il re Shahraman e il suo giovane figlio, il Principe, entrarono in guerra con l'India e il suo Maharajah. Vennero aiutati da un Visir, che trad\u00EC il Maharajah e consent\u00EC all'esercito persiano di saccheggiare il palazzo. Durante l'assalto, il Visir chiese al Principe di rubare un Pugnale magico custodito nei forzieri del Maharajah, tenuti sotto stretta sorveglianza. Quello che il Principe ignorava, tuttavia, era che in realt\u00E0 il Visir aveva messo i suoi occhi avidi su un altro tesoro : le Sabbie del Tempo !",
		"(--)Hace ya muchas lunas, en el antiguo reino de Persia, el rey Shahraman y su joven hijo, el Pr\u00EDncipe, estaban en guerra con el Maharaj\u00E1 de la India. Un visir traicion\u00F3 al Maharaj\u00E1 y los ayud\u00F3 al permitir que el ej\u00E9rcito persa saqueara el palacio. Cuando los persas conquistaron la plaza, el visir pidi\u00F3 al Pr\u00EDncipe que robara una daga m\u00E1gica que estaba fuertemente custodiada en la c\u00E1mara secreta del palacio. Poco pod\u00EDa imaginarse el Pr\u00EDncipe que el visir en realidad andaba detr\u00E1s de un tesoro bien distinto : las Arenas del Tiempo."};
	final String[] endingText = new String[] {
		"(--)Und so begab es sich, das der Dolch des Prinzen zur\u00FCckschlug und der Wesir seinen Lebensatem aushauchte. Die \"Sands of Time\" kamen zur\u00FCck nach Indien und brachten den Menschen die Gl\u00FCckseligkeit. M\u00F6gen ihre guten Seelen f\u00FCr immer in Gl\u00FCck und Frieden leben, auf dass unser Held - der Prinz - ewig in ihren Herzen verweilt !",
		"(--)And so it was that the Prince's dagger struck home and the Vizier breathed his last. The Sands of Time came back to bless the people of India. And long may those good souls continue to live in peace and felicity, for our hero - the Prince - dwells on, forever in their hearts !",
		"(--)C'est ainsi que la dague fut rendue \u00E0 ses dignes propri\u00E9taires, et que le Vizir mourut dans un dernier souffle. Les Sables Du Temps revinrent prot\u00E9ger l'Inde et son peuple. Que ces bons esprits veillent avec amour et f\u00E9licit\u00E9, et que notre h\u00E9ros, le Prince, demeure \u00E0 jamais en nos c\u0153urs !",
		"(--)E fu cos\u00EC che il Pugnale del Principe ritorn\u00F2 nelle mani giuste e il Visir esal\u00F2 il suo ultimo respiro. Le Sabbie del Tempo tornarono a vegliare sull'India e sul suo popolo, che a lungo vivr\u00E0 in pace e armonia. E il nostro eroe - il Principe - dimorer\u00E0 per sempre nei loro cuori !",
		"(--)As\u00ed fue como la daga del Pr\u00EDncipe volvi\u00F3 al lugar que le correspond\u00EDa y el visir exhal\u00F3 su \u00FAltimo suspiro. Las Arenas del Tiempo volvieron a proteger a la India y a su pueblo. Y que esas buenas almas sigan viviendo en paz y felicidad, ya que nuestro h\u00E9roe, el Pr\u00EDncipe, \u00A1permanecer\u00E1 para siempre en sus corazones !"};
	/**
	 * Score divided by 100, capped at 4, selects a rank name and its colour from the parallel
	 * rankColors array.
	 */
	final String[][] rankNames = new String[][]{
		{"Ganz \u00FCbel", "D\u00FCrftig", "Gut", "Gro\u00DFartig", "Exzellent"},
		{"Qualified", "Skilled", "Expert", "Master", "Grandmaster"},
		{"Novice", "Apprenti", "Expert", "Ma\u00EEtre", "Grand ma\u00EEtre"},
		{"Qualificato", "Abile", "Esperto", "Maestro", "Gran Maestro"},
		{"Principiante", "Habilidoso", "Experto", "Maestro", "Gran Maestro"}};
	final int[] rankColors = new int[]{
		0x0000fe, 0x00fefe, 0xfefe00, 0xfe7e7e, 0xfe0000};
	/**
	 * Added to each level's score in finishLevel, so levels with larger values allow more seconds
	 * before the score drops.
	 */
	static final int[] timeLimits = new int[]{
		50, 60, 60, 70, 100, 160, 160, 220};
	/**
	 * 10 powerup bytes, 8 completion flags, sound byte, hints byte and 8 two-byte scores: 10 + 8 +
	 * 1 + 1 + 16 = 36.
	 */
	static final int saveSize = 36;
	/**
	 * Handshake with the frame loop: run() clears it before repaint and spins until paint sets it
	 * to 1.
	 */
	byte paintDone;
	static byte[] levelDoneFlags = new byte[8];
	static byte soundOn = 1;
	static byte hintsOn = 1;
	static byte[] recordBuffer = new byte[saveSize];
	static short[] scores = new short[8];
	/**
	 * Screen state: 0 play, 1 quit prompt, 2 main menu, 3 pause, 4 loading, 5 result, 6 splash, 7
	 * reset confirmation, 8 level select, 9 story, 10 ending, 11 controls, 12 about, 13 level
	 * failed, 14 startup notices.
	 */
	static int state;
	static int selectedLevel;
	static int currentLevel;
	static int menuCursor;
	/**
	 * Pause-menu cursor; -1 whenever the pause menu is not open, which the quit prompt uses to
	 * know whether to return to the pause menu or the main menu.
	 */
	static int subCursor = -1;
	static int hits;
	/**
	 * Holds the level start timestamp during play, but pause and resume flip it with now -
	 * startTime. For example, start at 10000 ms and pause at 25000 gives 15000 elapsed; resuming
	 * at 40000 gives 25000, so the paused 15 seconds are not counted.
	 */
	static long startTime;
	/**
	 * Minimum frame period in milliseconds, about 13 frames per second.
	 */
	static long frameDelay = 77L;
	static long elapsed;
	static long now;
	static boolean started;
	static final int stateGame = 0;
	static final int stateQuitPrompt = 1;
	static final int stateLoading = 4;
	/**
	 * Loading state kept between frames: the open resource stream, its table of section end
	 * offsets and the running byte count checked after each section.
	 */
	int sectionCount;
	int bytesRead;
	int sectionSize;
	byte[] sectionData;
	DataInputStream stream = null;

	/**
	 * Uses the small system font and a fixed 16-pixel line height; the parity check leaves 16
	 * unchanged.
	 */
	public GameCanvas(Pop2MIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = 16;
		if (lineHeight % 2 == 1) {
			++lineHeight;
		}

		// Keeps paint from drawing anything until the game thread has started.
		started = false;
	}

	/**
	 * Creates the level, loads the shared menu images and sounds, then reads saved progress, which
	 * fills Player2.powerups and the completion flags. The initial cursor is New Game with no
	 * progress, Levels once all eight levels are done, and Continue otherwise.
	 */
	void initGame() {
		level = new Level();
		resetKeys();
		loadLevelImages(true);
		loadSounds();
		System.gc();
		loadProgress();
		System.gc();
		currentLevel = -1;
		// Slot 0 still holds the splash logo; it is dropped before the first notice page is loaded
		// into the same slot.
		images[0] = null;
		state = 14;
		legalPage = 0;
		loadImage(0, "/legal1.png");
		if (levelDoneFlags[0] == 0) {
			menuCursor = 0;
		} else {
			if (levelDoneFlags[7] > 0) {
				menuCursor = 2;
			} else {
				menuCursor = 1;
			}
		}
	}

	public void run() {
		started = true;
		// Shows the splash immediately with serviceRepaints, so it is on screen during the 1.5 s
		// pause and the heavy loading in initGame.
		state = 6;
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(1500L);
		} catch (Exception e) {
		}
		initGame();

		while (running != 0) {
			// elapsed briefly holds the previous frame's start time; a gap over one second during
			// play, such as after the device suspended the app, opens the pause menu.
			elapsed = now;
			now = System.currentTimeMillis();
			if (state == 0 && now - elapsed > 1000L) {
				pauseGame();
			}
			updateState();
			// Update and paint must alternate: the loop yields until paint has run for this frame.
			paintDone = 0;
			repaint();
			while (paintDone == 0) {
				Thread.yield();
			}
			++frameCounter;
			if (frameCounter >= 3900) {
				frameCounter = 0;
				System.gc();
			}
			// Busy-waits with yields until frameDelay has passed since the frame began; an update
			// and paint taking 30 ms are followed by about 47 ms of waiting.
			elapsed = System.currentTimeMillis() - now;
			if (state == 0 && elapsed > 1000L) {
				pauseGame();
			}
			while (elapsed < frameDelay) {
				Thread.yield();
				elapsed = System.currentTimeMillis() - now;
				if (state == 0 && elapsed > 1000L) {
					pauseGame();
				}
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Only acts during play. Converts startTime to elapsed time, puts the cursor on Resume and
	 * clears input so the key that paused is not applied again.
	 */
	void pauseGame() {
		if (state == 0) {
			subCursor = 0;
			state = 3;
			startTime = now - startTime;
			resetKeys();
		}
	}

	void shutdown() {
		// Puts back the pre-replay powerups so that the decay applied to a replay is not saved.
		if (savePending) {
			System.arraycopy(savedBackup, 0, Player2.powerups, 0, 10);
			savePending = false;
		}
		saveProgress();
		for (int i = 0; i < 4; ++i) {
			images[i] = null;
		}
		level = null;
		stopSound();
		for (int i = 0; i < soundCount; ++i) {
			if (players[i] != null) {
				players[i] = null;
			}
		}
		System.gc();
		// Ends the frame loop; run() then calls notifyDestroyed.
		running = 0;
	}

	/**
	 * Static because level code calls it when a level ends. A win marks the level done, scores it,
	 * saves and shows the result screen; a loss restores the powerup snapshot and shows the
	 * failure screen.
	 */
	static void finishLevel(boolean won) {
		if (won) {
			levelDoneFlags[currentLevel] = 1;
			// startTime holds the start timestamp during play, so this yields whole seconds spent
			// in the level.
			startTime = (now - startTime) / 1000L;
			// Score is 500 minus seconds minus 30 per hit plus the level's allowance. Level 1
			// finished in 40 s with 2 hits gives 500 - 40 - 60 + 50 = 450, shown as rank index 4.
			scores[currentLevel] = (short)(500L - startTime - 30 * hits + timeLimits[currentLevel]);
			if (scores[currentLevel] < 0) {
				scores[currentLevel] = 0;
			}
			playSound(14, 1);
			if (savePending) {
				System.arraycopy(savedBackup, 0, Player2.powerups, 0, 10);
				savePending = false;
			}
			saveProgress();
			state = 5;
		} else {
			// A loss always discards powerups gained during the attempt, replay or not.
			System.arraycopy(savedBackup, 0, Player2.powerups, 0, 10);
			if (savePending) {
				savePending = false;
			}
			state = 13;
		}
		// Frees the level's sprite sheets and tileset but keeps the menu images; the loading state
		// reloads them for the next level.
		unloadImages(false);
	}

	/**
	 * Ages the key edges once per frame, after updateState has read them: 1 becomes 2, -1 becomes
	 * 0, and a queued edge from pendingKeys is applied instead when present.
	 */
	static void updateKeys() {
		// Counts frames since the last press.
		++keyHeldFrames;

		for (int i = 0; i <= 4; ++i) {
			if (pendingKeys[i] == 0) {
				if (keyStates[i] == 1) {
					keyStates[i] = 2;
				} else if (keyStates[i] == -1) {
					keyStates[i] = 0;
				}
			} else {
				keyStates[i] = pendingKeys[i];
				pendingKeys[i] = 0;
			}
		}
		// Soft keys never get a held state; they are cleared every frame, so they act as
		// single-frame events.
		keyStates[5] = 0;
		keyStates[6] = 0;
	}

	/**
	 * Advances one frame of the current state. Tests for == 1 fire once per press, while tests for
	 * >= 1 also accept held (2) and quick-repeat (3) keys.
	 */
	void updateState() {
		// Releases the input lock each frame; state 14 sets it again below.
		if (inputLocked) {
			inputLocked = false;
		}

		switch (state) {
		case 0:
			if (messageIndex < 0) {
				// Either soft key pauses play; the level is not updated while a message is
				// showing.
				if (keyStates[5] < 1 && keyStates[6] < 1) {
					level.update();
				} else {
					pauseGame();
				}
			}
			break;
		case 1:
			// Left soft is No: back to the pause menu if the prompt came from there, otherwise to
			// the main menu. Right soft is Yes: discard attempt powerups and stop the loop.
			if (keyStates[5] >= 1) {
				state = subCursor < 0 ? 2 : 3;
			} else if (keyStates[6] >= 1) {
				System.arraycopy(savedBackup, 0, Player2.powerups, 0, 10);
				if (savePending) {
					savePending = false;
				}
				running = 0;
			}
			break;
		case 2:
			if (keyStates[6] >= 1) {
				switch (menuCursor) {
				case 0:
					// New Game with existing progress asks to confirm the reset first; without
					// progress it goes straight to the story.
					if (levelDoneFlags[0] > 0) {
						state = 7;
					} else {
						scrollOffset = 0;
						state = 9;
					}
					++menuCursor;
					break;
				case 1:
					// Continue loads the first level not yet completed.
					for (int i = 0; i < 8; ++i) {
						if (levelDoneFlags[i] == 0) {
							selectedLevel = i;
							break;
						}
					}
					state = 4;
					break;
				case 2:
					state = 8;
					break;
				case 3:
					hintsOn = (byte)(1 - hintsOn);
					break;
				case 4:
					soundOn = (byte)(1 - soundOn);
					break;
				case 5:
					scrollOffset = 0;
					state = 11;
					break;
				case 6:
					scrollOffset = 0;
					state = 12;
					break;
				case 7:
					state = 1;
					break;
				}
				playSound(8, 1);
				resetKeys();
			} else if (keyStates[0] == 1 || keyStates[2] == 1) {
				playSound(7, 1);
				menuCursor = (menuCursor + 8 - 1) % 8;
				if (menuCursor == 2 && levelDoneFlags[0] == 0) {
					menuCursor = 1;
				}
				if (menuCursor == 1
						&& (levelDoneFlags[0] == 0 || levelDoneFlags[7] > 0)) {
					menuCursor = 0;
				}
			} else if (keyStates[1] == 1 || keyStates[3] == 1) {
				playSound(7, 1);
				menuCursor = (menuCursor + 1) % 8;
				if (menuCursor == 1
						&& (levelDoneFlags[0] == 0 || levelDoneFlags[7] > 0)) {
					menuCursor = 2;
				}
				if (menuCursor == 2 && levelDoneFlags[0] == 0) {
					menuCursor = 3;
				}
			}
			break;
		case 3:
			if (keyStates[6] >= 1) {
				switch (subCursor) {
				case 0:
					subCursor = -1;
					state = 0;
					// Turns the elapsed time back into a start timestamp that excludes the paused
					// time.
					startTime = now - startTime;
					break;
				case 1:
					hintsOn = (byte)(1 - hintsOn);
					break;
				case 2:
					soundOn = (byte)(1 - soundOn);
					break;
				case 3:
					state = 1;
					break;
				case 4:
					// Leaving to the menu abandons the attempt: powerups are restored and the
					// level images are freed.
					System.arraycopy(savedBackup, 0, Player2.powerups, 0, 10);
					if (savePending) {
						savePending = false;
					}
					subCursor = -1;
					unloadImages(false);
					state = 2;
					break;
				}
				playSound(8, 1);
				resetKeys();
			} else if (keyStates[0] == 1 || keyStates[2] == 1) {
				playSound(7, 1);
				subCursor = (subCursor + 5 - 1) % 5;
			} else if (keyStates[1] == 1 || keyStates[3] == 1) {
				playSound(7, 1);
				subCursor = (subCursor + 1) % 5;
			}
			break;
		case 4:
			// Loading spreads the work over 13 frames so the progress bar can repaint between
			// steps.
			switch (++subStep) {
			case 1:
				// Step 1 frees the previous level and drops all full-screen images and the tile
				// cache, since set 0 releases every slot.
				playSound(15, 1);
				unloadImages(false);
				resetLevel();
				setImageSet(0);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// Steps 2 to 7 each read one part of the level resource through loadSection; step
				// 7 closes it.
				loadSection();
				if (subStep == 7 && currentLevel != selectedLevel) {
					state = 2;
					subStep = 0;
				}
				break;
			case 8:
			case 9:
			case 10:
				// Steps 8 to 10 each load one image, the tileset last because its name comes from
				// the string table.
				loadLevelImages(false);
				break;
			case 11:
				level.reset();
				break;
			case 12:
				// The tile cache is created only now because its layout needs the tileset width
				// and the tile size read from the playfield.
				setImageSet(1);
				break;
			case 13:
				// Step 13 starts play: the timer starts, hits and message state clear, and the
				// current powerups are snapshotted. A replay of a completed level decays powerups
				// and marks that the snapshot must be restored.
				state = 0;
				subStep = 0;
				messageIndex = -1;
				messageLine = -1;
				messageHold = 0L;
				hits = 0;
				startTime = now;
				resetKeys();
				playSound(13, 1);
				System.arraycopy(Player2.powerups, 0, savedBackup, 0, 10);
				levelDone = levelDoneFlags[currentLevel] > 0;
				if (levelDone) {
					Level.player.decayPowerups(currentLevel);
					savePending = true;
				}
			}
			break;
		case 5:
			// Right soft key: on a replay go to level select with the next level chosen if it is
			// done; after the last level show the ending; otherwise load the next level. Left soft
			// key goes to the menu with the next level selected, or, after the last level, only on
			// a replay.
			if (keyStates[6] >= 1) {
				if (levelDone) {
					if (currentLevel != 7 && levelDoneFlags[currentLevel + 1] > 0) {
						selectedLevel = currentLevel + 1;
					}
					state = 8;
				} else if (currentLevel == 7) {
					selectedLevel = 0;
					scrollOffset = 0;
					resetKeys();
					state = 10;
					playSound(11, 1);
				} else {
					selectedLevel = currentLevel + 1;
					state = 4;
				}
			} else if (keyStates[5] >= 1) {
				if (currentLevel != 7) {
					selectedLevel = currentLevel + 1;
					state = 2;
				} else if (levelDone) {
					state = 2;
				}
			}
			break;
		case 7:
			// Right soft confirms: progress is cleared and the story is shown before starting
			// level 1.
			if (keyStates[6] >= 1) {
				resetSave();
				scrollOffset = 0;
				state = 9;
				resetKeys();
			} else if (keyStates[5] >= 1) {
				state = 2;
			}
			break;
		case 8:
			// Level select: only completed levels can be chosen, and moving skips incomplete ones.
			if (keyStates[5] >= 1) {
				playSound(8, 1);
				state = 2;
			} else if (keyStates[6] >= 1) {
				if (levelDoneFlags[selectedLevel] > 0) {
					playSound(8, 1);
					state = 4;
				}
			} else if (keyStates[0] == 1 || keyStates[2] == 1) {
				playSound(7, 1);
				int startLevel = selectedLevel;
				// Stops after one full circle, so with no completed level the selection stays put.
				// With only levels 1 and 3 done and level 3 selected, moving up passes level 2 and
				// stops on level 1.
				do {
					selectedLevel = (selectedLevel + 8 - 1) % 8;
				} while (levelDoneFlags[selectedLevel] == 0
						&& selectedLevel != startLevel);
			} else if (keyStates[1] == 1 || keyStates[3] == 1) {
				playSound(7, 1);
				int startLevel = selectedLevel;
				do {
					selectedLevel = (selectedLevel + 1) % 8;
				} while (levelDoneFlags[selectedLevel] == 0
						&& selectedLevel != startLevel);
			}
			break;
		case 9:
			// After the story has been read to its end, any key starts level 1 from cleared
			// progress.
			if (atTextEnd && lastKey != -1) {
				resetSave();
				selectedLevel = 0;
				state = 4;
			}
			break;
		case 10:
			// After the ending, any key returns to the main menu with Levels highlighted.
			if (atTextEnd && lastKey != -1) {
				state = 2;
				menuCursor = 2;
			}
			break;
		case 12:
		case 11:
			if (atTextEnd && lastKey != -1) {
			}
			break;
		case 13:
			// Right soft reloads the same level; left soft returns to the menu.
			if (keyStates[6] >= 1) {
				state = 4;
			} else if (keyStates[5] >= 1) {
				state = 2;
			}
			break;
		case 14:
			inputLocked = true;
			// keyHeldFrames only grows here, since keys are locked, so each notice page stays
			// about 50 frames, roughly 3.9 s; after two pages the menu opens.
			if (keyHeldFrames > 50) {
				keyHeldFrames = 0;
				++legalPage;
				images[0] = null;
				if (legalPage < 2) {
					loadImage(0, "/legal" + (legalPage + 1) + ".png");
				} else {
					state = 2;
					playSound(16, 1);
				}
			}
			break;
		}

		// Aged last, so the next update sees this frame's edges as held or cleared.
		updateKeys();
	}

	/**
	 * Draws the screen for the current state through the static graphics field, which the static
	 * helpers use. The field is nulled afterwards, and paintDone is set to release the frame loop.
	 */
	public void paint(Graphics canvas) {
		if (started && canvas != null) {
			graphics = canvas;
			graphics.setFont(font);
			switch (state) {
			// Falls through on purpose: in game the strike timer counts down, then the pause and
			// quit drawing is shared.
			case 0:
				if (strikeTimer > 0) {
					--strikeTimer;
				}
			case 1:
			case 3:
				// A quit prompt opened from the main menu has no level to show behind it.
				if (state == 1 && subCursor < 0) {
					drawBackground(1);
				} else {
					// The play view fills y 20 to 140 from the tile cache. The 20-pixel bands
					// above and below are cleared around level.paint, and the lives counter is
					// redrawn over anything the level drew there.
					drawView(Level.cameraX, Level.cameraY);
					graphics.setClip(0, 0, 128, 20);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 20);
					drawHud(1);
					level.paint();
					graphics.setClip(0, 140, 128, 20);
					graphics.setColor(0);
					graphics.fillRect(0, 140, 128, 20);
					drawHud(1);
				}
				if (state == 1) {
					// Two-line prompts sit one line above and at y 80; single-line prompts are
					// centred on y 80.
					switch (language) {
					case 0:
						drawText("Spiel verlassen ?", -1, 80 - (lineHeight >> 1),
								0xffebaf, 0);
						break;
					case 2:
						drawText("Voulez-vous quitter", -1, 80 - lineHeight,
								0xffebaf, 0);
						drawText("le jeu ?", -1, 80, 0xffebaf, 0);
						break;
					case 3:
						drawText("Vuoi uscire", -1, 80 - lineHeight, 0xffebaf, 0);
						drawText("dal gioco ?", -1, 80, 0xffebaf, 0);
						break;
					case 4:
						drawText("\u00BFQuiere abandonar", -1, 80 - lineHeight,
								0xffebaf, 0);
						drawText("el juego ?", -1, 80, 0xffebaf, 0);
						break;
					default:
						drawText("Do you want to", -1, 80 - lineHeight, 0xffebaf, 0);
						drawText("quit game ?", -1, 80, 0xffebaf, 0);
					}
					drawSoftKeys(uiStrings[language][1], uiStrings[language][2]);
				} else {
					if (state == 0) {
						if (messageIndex >= 0) {
							// drawTextLine returns true once messageLine has passed the last
							// wrapped line, which ends the message; message 6 additionally changes
							// the player's state.
							if (drawTextLine(levelStrings, messageIndex, messageLine)) {
								if (messageIndex == 6) {
									Level.player.setState(11, 1);
								}
								messageIndex = -1;
								messageLine = -1;
							} else if (messageHold == 0L && lastKey > -1) {
								++messageLine;
							} else if (now > messageHold) {
								messageHold = 0L;
							}
							resetKeys();
						}
					} else {
						drawText(uiStrings[language][3] + " " + (currentLevel + 1),
								-1, 80 - lineHeight - (lineHeight >> 1), 0xffebaf, 0);
						drawText(uiStrings[language][4], -1, 80 - (lineHeight >> 1),
								0xffebaf, 0);
						drawMenuItem(80 + (lineHeight >> 1) + 2, subCursor, 0xffebaf);
					}
					drawHud(0);
				}
				break;
			case 2:
				// Corrects the cursor if Continue became hidden, for example after all levels were
				// completed.
				if (menuCursor == 1 && levelDoneFlags[7] > 0) {
					menuCursor = 2;
				}
				if (menuCursor == 1 && levelDoneFlags[0] == 0) {
					menuCursor = 0;
				}
				drawBackground(2);
				drawMenuItem(88, menuCursor, 0xffebaf);
				drawHud(0);
				break;
			case 4:
				// From step 12 the background images have been freed for the tile cache, and
				// redrawing the background would load them again.
				if (subStep < 12) {
					drawBackground(2);
				}
				drawText(uiStrings[language][5] + " " + (selectedLevel + 1), -1,
						88 - lineHeight, 0xffebaf, 0);
				drawText(uiStrings[language][6], -1, 93, 0xffebaf, 0);
				drawProgressBar(subStep, 12);
				break;
			case 5:
				drawBackground(1);
				drawText(uiStrings[language][7] + " " + startTime + "s", -1,
						80 - (lineHeight << 1) - 2, 0xffebaf, -1);
				drawText(uiStrings[language][8] + " " + hits, -1,
						80 - lineHeight, 0xffebaf, -1);
				drawText(uiStrings[language][9] + " " + scores[currentLevel], -1,
						82, 0xffebaf, -1);
				// Rank is the score in hundreds capped at 4, blinking: drawn only during the
				// second half of each second.
				int rank = scores[currentLevel] / 100;
				if (rank > 4) {
					rank = 4;
				}
				if (now % 1000L > 500L) {
					drawText(rankNames[language][rank], -1, 80 + lineHeight + 4,
							rankColors[rank], -1);
				}
				// A replay offers Menu and Levels; finishing the last level the first time offers
				// only Next, which leads to the ending; otherwise Menu and Next.
				if (levelDone) {
					drawSoftKeys(pauseLabels[language][4], menuLabels[language][2]);
				} else if (currentLevel == 7) {
					drawSoftKeys(null, uiStrings[language][10]);
				} else {
					drawSoftKeys(pauseLabels[language][4], uiStrings[language][10]);
				}
				break;
			case 6:
				// The splash logo is loaded on first paint, since this state is drawn before
				// initGame runs.
				if (images[0] == null) {
					loadImage(0, "/gameloft.png");
				}
				if (images[0] != null) {
					canvas.setClip(0, 0, 128, 160);
					canvas.setColor(0);
					canvas.fillRect(0, 0, 128, 160);
					canvas.drawImage(images[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 7:
				drawBackground(1);
				switch (language) {
				case 0:
					drawText("Daten zur\u00FCcksetzen ?", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
					break;
				case 2:
					drawText("Confirmez-vous", -1, 80 - lineHeight - (lineHeight >> 1),
							0xffebaf, 0);
					drawText("l'effacement des", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
					drawText("donn\u00E9es ?", -1, 80 + (lineHeight >> 1), 0xffebaf, 0);
					break;
				case 3:
					drawText("Vuoi resettare i dati ?", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
					break;
				case 4:
					drawText("\u00BFQuiere borrar", -1, 80 - lineHeight, 0xffebaf, 0);
					drawText("los datos ?", -1, 80, 0xffebaf, 0);
					break;
				default:
					drawText("Do you want to", -1, 80 - lineHeight, 0xffebaf, 0);
					drawText("reset data ?", -1, 80, 0xffebaf, 0);
				}
				drawSoftKeys(uiStrings[language][1], uiStrings[language][2]);
				break;
			case 8:
				drawBackground(1);
				drawText(uiStrings[language][11], -1, 80 - lineHeight, 0xffebaf, -1);
				int lastDone;
				// Walks down from the selected level to the nearest completed one to display; when
				// none is found, "Empty" is shown with no Select key.
				for (lastDone = selectedLevel; levelDoneFlags[lastDone] == 0 && lastDone >= 0; --lastDone) {
					// find last completed level
				}
				int textX;
				int textEnd;
				if (lastDone < 0) {
					drawText(uiStrings[language][12], -1, 80, 0xffebaf, 0);
					drawSoftKeys(pauseLabels[language][4], null);
					textX = (128 - font.stringWidth(uiStrings[language][12])) / 2 - 1;
					textEnd = textX + font.stringWidth(uiStrings[language][12]) + 1;
				} else {
					drawText(uiStrings[language][5] + " " + (lastDone + 1), -1, 80,
							0xffebaf, 0);
					drawSoftKeys(pauseLabels[language][4], uiStrings[language][13]);
					textX = (128 - font.stringWidth(uiStrings[language][5] + " " + (lastDone + 1))) / 2 - 1;
					textEnd = textX + font.stringWidth(uiStrings[language][5] + " " + (lastDone + 1)) + 1;
				}
				// animTick cycles 0 to 15 and folds into a triangle wave 0..8..1, for example 12
				// becomes 4, so the arrows either side of the label drift in and out.
				animTick = (animTick + 1) % 16;
				int wobble = animTick;
				if (animTick > 8) {
					wobble = 16 - wobble;
				}
				// Each 5x9 clip shows one arrow region of miscImage, placed just outside the
				// label's left and right edges.
				graphics.setClip(textX - 5 - 3 - wobble, 83, 5, 9);
				graphics.drawImage(miscImage, textX - 5 - 3 - 39 - wobble, 14,
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(textEnd + 3 + wobble, 83, 5, 9);
				graphics.drawImage(miscImage, textEnd + 3 - 39 - 4 + wobble, 14,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 9:
				drawBackground(1);
				drawTextPage(storyText, language, false);
				drawHud(0);
				break;
			case 10:
				drawBackground(3);
				drawTextPage(endingText, language, false);
				drawHud(0);
				break;
			case 11:
				drawBackground(1);
				drawScrollText(controlsText[language], true);
				break;
			case 12:
				drawBackground(1);
				String version;
				try {
					// Falls back to a fixed version text if reading the property throws.
					version = midlet.getAppProperty("MIDlet-Version");
				} catch (Exception e) {
					version = "0.0.1";
				}
				drawScrollText(versionStrings[language] + version
						+ creditStrings[language], true);
				break;
			case 13:
				drawBackground(1);
				switch (language) {
				case 0:
					drawText("Level gescheitert", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
					break;
				case 2:
					drawText("Fin de la partie", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
					break;
				case 3:
					drawText("Livello non", -1, 80 - lineHeight, 0xffebaf, 0);
					drawText("completato", -1, 80, 0xffebaf, 0);
					break;
				case 4:
					drawText("Nivel incompleto", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
					break;
				default:
					drawText("Level Failed", -1, 80 - (lineHeight >> 1),
							0xffebaf, 0);
				}
				drawSoftKeys(pauseLabels[language][4], uiStrings[language][0]);
				break;
			case 14:
				if (images[0] != null) {
					canvas.setClip(0, 0, 128, 160);
					canvas.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Releases the frame loop waiting in run().
			paintDone = 1;
			graphics = null;
		}
	}

	/**
	 * x == -1 centres the text on the 128-px screen. shadow >= 0 first draws a one-pixel outline
	 * in that colour.
	 */
	static void drawText(String text, int x, int y, int color, int shadow) {
		if (x == -1) {
			x = (128 - font.stringWidth(text)) / 2;
		}
		// Callers leave narrow clips set, so the full screen is restored before drawing.
		graphics.setClip(0, 0, 128, 160);
		// The outline is made by four one-pixel offsets in the shadow colour under the main text.
		if (shadow >= 0) {
			graphics.setColor(shadow);
			graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Kind 1 is the story picture, 2 the menu splash with menu.png strips at the top and bottom, 3
	 * the ending picture. setImageSet only loads the slot each kind needs, so the menu's two
	 * images coexist.
	 */
	private void drawBackground(int kind) {
		switch (kind) {
		case 0:
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			break;
		case 1:
			setImageSet(3);
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			setImageSet(5);
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			setImageSet(2);
			graphics.setClip(0, 5, 128, 31);
			graphics.drawImage(images[2], 64, -5, Graphics.TOP | Graphics.HCENTER);
			graphics.setClip(31, 149, 65, 10);
			graphics.drawImage(images[2], 31, 149, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			setImageSet(4);
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The modulo lets a cursor of -1 still map to a label. The label gets the on/off word for the
	 * hints and sound entries and animated arrows on both sides.
	 */
	private void drawMenuItem(int y, int cursor, int color) {
		String label = "";
		String text;
		if (state == 2) {
			int index = (cursor + 8) % 8;
			text = menuLabels[language][index];
			if (index == 3) {
				text = text + " "
						+ (hintsOn != 0 ? uiStrings[language][14] : uiStrings[language][15]);
			} else if (index == 4) {
				text = text + " "
						+ (soundOn != 0 ? uiStrings[language][14] : uiStrings[language][15]);
			}
		} else {
			int index = (cursor + 5) % 5;
			text = pauseLabels[language][index];
			if (index == 1) {
				text = text + " "
						+ (hintsOn != 0 ? uiStrings[language][14] : uiStrings[language][15]);
			} else if (index == 2) {
				text = text + " "
						+ (soundOn != 0 ? uiStrings[language][14] : uiStrings[language][15]);
			}
		}

		drawText(text, -1, y, color, 0);
		int textX = (128 - font.stringWidth(text)) / 2 - 1;
		int textEnd = textX + font.stringWidth(text) + 1;
		animTick = (animTick + 1) % 16;
		int wobble = animTick;
		if (animTick > 8) {
			wobble = 16 - wobble;
		}
		graphics.setClip(textX - 5 - 3 - wobble, y + 3, 5, 9);
		graphics.drawImage(miscImage, textX - 5 - 3 - 39 - wobble, y + 3 - 69,
				Graphics.TOP | Graphics.LEFT);
		graphics.setClip(textEnd + 3 + wobble, y + 3, 5, 9);
		graphics.drawImage(miscImage, textEnd + 3 - 39 - 4 + wobble, y + 3 - 69,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws "Level n" centred, with the packed colour value divided by two for levels not yet
	 * completed.
	 */
	private void drawLevelItem(int unused, int y, int index, int color) {
		int slot = (index + 8) % 8;
		if (levelDoneFlags[slot] == 0) {
			color /= 2;
		}
		drawText(uiStrings[language][5] + " " + (slot + 1), -1, y, color, -1);
	}

	/**
	 * Soft-key labels sit on the bottom line, left one at x 2 and right one right-aligned 2 px
	 * from the edge; a null label is skipped.
	 */
	private static void drawSoftKeys(String left, String right) {
		if (left != null) {
			drawText(left, 2, 160 - lineHeight + 2, 0xffebaf, 0);
		}
		if (right != null) {
			drawText(right, 128 - font.stringWidth(right) - 2,
					160 - lineHeight + 2, 0xffebaf, 0);
		}
	}

	/**
	 * Kind 0 draws a small mark from miscImage in the bottom-right corner; kind 1 draws the player
	 * icon and "x" followed by 4 minus the player's deaths.
	 */
	private static void drawHud(int kind) {
		switch (kind) {
		case 0:
			graphics.setClip(118, 154, 9, 5);
			graphics.drawImage(miscImage, 106, 119, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			graphics.setClip(2, 3, 15, 15);
			graphics.drawImage(iconImage, 2, 3, Graphics.TOP | Graphics.LEFT);
			drawText("x " + (4 - Level.player.deaths), 20, -1, 0xffebaf, -1);
		}
	}

	/**
	 * The bar's outline is 98 px wide and its fill grows to 96 px; loading step 6 of 12 fills 48
	 * px.
	 */
	private void drawProgressBar(int value, int max) {
		graphics.setColor(0xfefefe);
		graphics.setClip(15, 88 + (lineHeight << 1) - 3, 98, 6);
		graphics.drawRect(15, 88 + (lineHeight << 1) - 3, 97, 5);
		graphics.setColor(0xffebaf);
		if (value > 0) {
			graphics.fillRect(16, 88 + (lineHeight << 1) - 2, value * 96 / max, 4);
		}
	}

	/**
	 * pos[0] is an in-out cursor: it returns the text up to the next space and moves past that
	 * space. The last word sets pos[0] to -1, so the following call returns null. Adjacent spaces
	 * yield empty words.
	 */
	private static String nextWord(String text, int[] pos) {
		if (text == null || text.length() <= 0 || pos[0] >= text.length() || pos[0] < 0) {
			return null;
		}
		int start = pos[0];
		pos[0] = text.indexOf(" ", pos[0]);
		if (pos[0] < 0) {
			return text.substring(start);
		}
		return text.substring(start, pos[0]++);
	}

	/**
	 * Greedy wrap: words are added to the current line until the next word would exceed width
	 * pixels, and lines are joined with '^'. A single word wider than the limit still gets a line
	 * of its own; empty input returns "".
	 */
	private static String wrapText(String text, Font textFont, int width) {
		int[] pos = new int[1];
		Vector lines = new Vector();
		pos[0] = 0;
		String trimmed = text.trim();
		String current = null;
		String word;
		do {
			word = nextWord(trimmed, pos);
			if (word == null) {
				if (current != null) {
					lines.addElement(current);
				}
				break;
			}
			if (current == null) {
				current = word;
			} else if (textFont.stringWidth(current + " " + word) > width) {
				lines.addElement(current);
				current = word;
			} else {
				current = current + " " + word;
			}
		} while (word != null);
		String result = "";
		int i;
		for (i = 0; i < lines.size(); ++i) {
			result = result + "^" + lines.elementAt(i);
		}
		if (i > 0) {
			result = result.substring(1);
		}
		lines.removeAllElements();
		return result;
	}

	/**
	 * Wraps a "(--)" entry to 118 px once and writes the result back into the array, so later
	 * frames skip the wrapping.
	 */
	private static void drawTextPage(String[] pages, int index, boolean menu) {
		if (pages == null || pages.length <= index || pages[index] == null) {
			return;
		}
		if (pages[index].startsWith("(--)") && font != null) {
			pages[index] = wrapText(pages[index].substring("(--)".length()), font, 118);
		}
		drawScrollText(pages[index], menu);
	}

	/**
	 * Draws one page of up to 9 lines, starting at line scrollOffset. '^' ends a line,
	 * '^~' adds a half-height gap, and '#<...>' marks text drawn in yellow. atTextEnd is set once
	 * the text runs out on this page.
	 */
	private static void drawScrollText(String text, boolean menu) {
		int extraSpace = 0;
		int pos = 0;
		int maxLines = 9;
		int top = menu ? 4 : 8;
		// Starting y is moved up by scrollOffset lines, so earlier lines are still parsed to
		// advance pos but are not drawn.
		int y = top - scrollOffset * (lineHeight + extraSpace);
		// Bit 0 means more text follows this page, bit 1 means an earlier page exists;
		// drawChoiceKeys and the key handling below read them.
		int pageFlags;
		if (scrollOffset / 9 > 0) {
			pageFlags = 3;
		} else {
			pageFlags = 1;
		}
		atTextEnd = false;
		int breakFlag = 0;
		int lineCount = 0;
		// Allows nine full-height lines: with lineHeight 16, the last drawn line starts at top +
		// 128.
		while (y < top + (lineHeight + extraSpace) * (maxLines - 1) + 1) {
			int sep = text.indexOf('^', pos);
			if (sep < 0) {
				sep = text.length();
			} else if (sep + 1 < text.length() && text.charAt(sep + 1) == '~') {
				breakFlag = 1;
			}
			String line = text.substring(pos, sep);
			if (y >= top) {
				Vector parts = new Vector();
				int width = 0;
				while (line.length() > 0) {
					// Splits the line into alternating plain and tagged parts; an empty plain part
					// is still stored, so even positions are plain and odd positions are
					// highlighted.
					int tagStart = line.indexOf("#<");
					int tagEnd = -1;
					if (tagStart >= 0) {
						tagEnd = line.indexOf(">", tagStart + 2);
					}
					if (tagEnd >= 0) {
						String before = line.substring(0, tagStart);
						String tag = line.substring(tagStart + 2, tagEnd);
						parts.addElement(before);
						parts.addElement(tag);
						line = line.substring(tagEnd + 1);
						width += font.stringWidth(before) + font.stringWidth(tag);
					} else {
						parts.addElement(line);
						width += font.stringWidth(line);
						line = "";
					}
				}
				int x = (128 - width) / 2;
				int colorIndex = 0;
				for (int k = 0; k < parts.size(); ++k) {
					int color;
					if (colorIndex == 0) {
						color = 0xffebaf;
					} else {
						color = 0xffff00;
					}
					String part = (String)parts.elementAt(k);
					// Story and ending pages use a grey outline; other pages use a one-pixel drop
					// shadow.
					if (state == 10 || state == 9) {
						drawText(part, x, y + 1, color, 0x444444);
					} else {
						drawText(part, x + 1, y + 1, 0x444444, -1);
						drawText(part, x, y, color, -1);
					}
					x += font.stringWidth(part);
					colorIndex = (colorIndex + 1) % 2;
				}
				parts.removeAllElements();
			}
			// After '^~' the '~' is skipped and the line advance is halved, 8 px for lineHeight
			// 16.
			if (breakFlag != 0) {
				breakFlag = 0;
				++sep;
				y += (lineHeight + extraSpace + 1) / 2;
			} else {
				y += lineHeight + extraSpace;
			}
			pos = sep + 1;
			// pos passes the length only after the final segment, which marks the end of the text.
			if (pos > text.length()) {
				atTextEnd = true;
				pageFlags &= ~1;
				break;
			}
			++lineCount;
		}

		if (menu) {
			drawChoiceKeys(pageFlags);
			if (lastKey != -1) {
				boolean up = (pageFlags & 2) != 0;
				boolean down = (pageFlags & 1) != 0;
				// Up, left and left soft go back a page, or leave to the menu when there is no
				// earlier page. Other keys, and the fall-through when neither flag is set, go
				// forward a page or leave after the last one. These match the Back, Menu and Next
				// labels.
				switch (lastKey) {
				case 0:
				case 2:
				case 5:
					if (up) {
						scrollOffset -= maxLines;
						atTextEnd = false;
						break;
					}
					if (down) {
						atTextEnd = true;
						state = 2;
						break;
					}
				default:
					if (down) {
						scrollOffset += maxLines;
					} else {
						atTextEnd = true;
						state = 2;
					}
				}
				resetKeys();
			}
		} else if (!atTextEnd && lastKey != -1) {
			scrollOffset += maxLines;
			resetKeys();
		}
	}

	/**
	 * Returns true when there is nothing more to show, which ends the current message; text is
	 * wrapped to 103 px for the bottom caption line.
	 */
	static boolean drawTextLine(String[] texts, int index, int page) {
		if (texts == null || texts.length <= index || texts[index] == null) {
			return true;
		}
		if (texts[index].startsWith("(--)") && font != null) {
			texts[index] = wrapText(texts[index].substring("(--)".length()), font, 103);
		}
		return drawPageLine(texts[index], page);
	}

	/**
	 * Draws wrapped line number index on the bottom line and returns false; returns true when the
	 * text has fewer lines. Lines wider than 108 px are shifted 4 px further left: a 110 px line
	 * gives x = (128 - 121) / 2 = 3.
	 */
	static boolean drawPageLine(String text, int index) {
		int pos = 0;
		boolean notDone = true;
		int lineIndex = 0;
		while (true) {
			int sep = text.indexOf('^', pos);
			if (sep == -1) {
				sep = text.length();
			}
			if (lineIndex == index) {
				String line = text.substring(pos, sep);
				int lineWidth = font.stringWidth(line) + 2;
				if (lineWidth > 108) {
					lineWidth += 9;
				}
				drawText(line, (128 - lineWidth) / 2, 160 - lineHeight - 1,
						0xffebaf, -1);
				notDone = false;
				return notDone;
			}
			pos = sep + 1;
			if (pos > text.length()) {
				break;
			}
			++lineIndex;
		}
		return notDone;
	}

	/**
	 * Sets 0 and 1 are play (1 also allocates the tile cache); 2 to 5 are the menu, story, ending
	 * and splash images. The current set is guessed from the first loaded slot in a fixed order,
	 * and only sets 0 and 1 free anything.
	 */
	void setImageSet(int set) {
		int current = 0;
		
		if ( backBuffer != null)
			current = 1;
		else if ( images[2] != null )
			current = 2;
		else if ( images[0] != null )
			current = 3;
		else if ( images[3] != null )
			current = 4;
		else if ( images[1] != null )
			current = 5;

		if (current == set) {
			return;
		}
		// Any other set needs the memory held by the tile cache.
		if (current == 1) {
			backBuffer = null;
			System.gc();
		}
		switch (set) {
		case 0:
		case 1:
			images[2] = null;
			images[0] = null;
			images[3] = null;
			images[1] = null;
			System.gc();
			if (set == 1) {
				tilesPerRow = tileset.getWidth() / tileWidth;
				// Buffer is the view plus two tiles, rounded down to a tile multiple: for 8 px
				// tiles, 144x136. The rounding mask assumes tile sizes are powers of two.
				bufferWidth = 128 + tileWidth * 2 & ~(tileWidth - 1);
				bufferHeight = 120 + tileHeight * 2 & ~(tileHeight - 1);
				backBuffer = Image.createImage(bufferWidth, bufferHeight);
				// Forces drawView to fill the whole new buffer on its next call.
				redrawAll = true;
			}
			break;
		case 2:
			if (images[2] == null) {
				loadImage(2, "/menu.png");
			}
			break;
		case 3:
			if (images[0] == null) {
				loadImage(0, "/story.png");
			}
			break;
		case 4:
			if (images[3] == null) {
				loadImage(3, "/storyend.png");
			}
			break;
		case 5:
			if (images[1] == null) {
				loadImage(1, "/splash.png");
			}
		}
	}

	/**
	 * On failure returns false and leaves the slot as it was.
	 */
	static boolean loadImage(int slot, String path) {
		try {
			images[slot] = Image.createImage(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads record 1 and applies it only if it is exactly saveSize bytes, so a record of another
	 * length leaves the defaults. A store with no records gets cleared progress.
	 */
	static synchronized void loadProgress() {
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore(recordName, true);
				if (store.getNumRecords() > 0) {
					int size = store.getRecord(1, recordBuffer, 0);
					// Closed and nulled here so the finally block does not close it a second time.
					store.closeRecordStore();
					store = null;
					if (size == saveSize) {
						int base = 0;
						for (int i = 0; i < 10; ++i) {
							Player2.powerups[i] = recordBuffer[i];
						}
						base += 10;
						for (int i = 0; i < 8; ++i) {
							levelDoneFlags[i] = recordBuffer[base + i];
						}
						base += 8;
						soundOn = recordBuffer[base];
						++base;
						hintsOn = recordBuffer[base];
						++base;
						for (int i = 0; i < 8; ++i) {
							// Scores are stored low byte first; the low byte is masked to
							// unsigned, so bytes 0xC2 0x01 give 194 + 256 = 450.
							scores[i] = (short)((recordBuffer[(i * 2) + base] & 0xFF)
									+ (recordBuffer[(i * 2) + base + 1] << 8));
						}
					}
				} else {
					resetSave();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Clears powerups and completion flags only; scores and the sound and hint settings are kept.
	 */
	static void resetSave() {
		for (int i = 0; i < 10; ++i) {
			Player2.powerups[i] = 0;
		}
		for (int i = 0; i < 8; ++i) {
			levelDoneFlags[i] = 0;
		}
	}

	/**
	 * Writes the same 36-byte layout that loadProgress reads. The store is opened without creating
	 * it, so if it does not exist the exception is printed and nothing is written.
	 */
	static synchronized void saveProgress() {
		int base = 0;
		for (int i = 0; i < 10; ++i) {
			recordBuffer[i] = Player2.powerups[i];
		}
		base += 10;
		for (int i = 0; i < 8; ++i) {
			recordBuffer[i + base] = levelDoneFlags[i];
		}
		base += 8;
		recordBuffer[base] = soundOn;
		++base;
		recordBuffer[base] = hintsOn;
		++base;
		for (int i = 0; i < 8; ++i) {
			recordBuffer[(i * 2) + base] = (byte)scores[i];
			recordBuffer[(i * 2) + base + 1] = (byte)(scores[i] >> 8);
		}
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore(recordName, false);
				if (store.getNumRecords() > 0) {
					store.setRecord(1, recordBuffer, 0, saveSize);
				} else {
					store.addRecord(recordBuffer, 0, saveSize);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Big-endian unsigned 16-bit read: bytes 0x01 0xF4 give 256 + (-12) + 256 = 500.
	 */
	static final int readShort(byte[] buffer, int offset) {
		int value = buffer[offset++];
		if (value < 0) {
			value += 256;
		}
		value = (value << 8) + buffer[offset];
		if (buffer[offset] < 0) {
			value += 256;
		}
		return value;
	}

	/**
	 * Big-endian 32-bit read; each negative byte is corrected by 256 so it counts as unsigned.
	 */
	static final int readInt(byte[] buffer, int offset) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			value = (value << 8) + buffer[offset];
			if (buffer[offset] < 0) {
				value += 256;
			}
			++offset;
		}
		return value;
	}

	/**
	 * Little-endian read of size bytes, starting from the last: header bytes 0x12 0x00 give 18.
	 */
	static int readValue(byte[] buffer, int offset, int size) {
		int value = 0;
		for (int i = size - 1; i >= 0; --i) {
			value = (value << 8) + buffer[i + offset];
			if (buffer[i + offset] < 0) {
				value += 256;
			}
		}
		return value;
	}

	/**
	 * One loading step per call. Step 2 opens the language's resource and reads a table of
	 * cumulative section end offsets, counted after the header. Steps 3 to 6 each read one section
	 * and check that the running byte count equals that section's end plus the header size. Any
	 * mismatch or read failure destroys the MIDlet.
	 */
	void loadSection() {
		try {
			switch (subStep) {
			case 2:
				String prefix = "/o";
				String suffix;
				switch (language) {
				case 0:
					suffix = prefix + "DE";
					break;
				case 2:
					suffix = prefix + "FR";
					break;
				case 3:
					suffix = prefix + "IT";
					break;
				case 4:
					suffix = prefix + "SP";
					break;
				default:
					suffix = prefix + "EN";
				}
				String path = suffix + ".bin";
				stream = new DataInputStream(this.getClass().getResourceAsStream(path));
				sectionCount = stream.readUnsignedShort();
				sectionData = new byte[sectionCount * 4];
				stream.readFully(sectionData, 0, sectionCount * 4);
				// The header is 2 bytes of count plus 4 per section: 4 sections give 18, so a
				// string section ending at offset 1000 must leave bytesRead at 1018.
				sectionSize = 2 + sectionCount * 4;
				bytesRead += sectionSize;
				break;
			case 3:
				if (levelStrings == null) {
					bytesRead += readStrings(stream);
				} else {
					// Strings are loaded only once per run; later loads skip the whole first
					// section.
					bytesRead += stream.skipBytes(readInt(sectionData, 0));
				}
				if (bytesRead != readInt(sectionData, 0) + sectionSize) {
					throw new Exception("error string size");
				}
				break;
			case 4:
				bytesRead += readPlayfield(stream);
				if (bytesRead != readInt(sectionData, 4) + sectionSize) {
					throw new Exception("error playfield size");
				}
				break;
			case 5:
				bytesRead += readScene(stream);
				if (bytesRead != readInt(sectionData, 8) + sectionSize) {
					throw new Exception("error scene size");
				}
				break;
			case 6:
				bytesRead += readAnimations(stream);
				if (bytesRead != readInt(sectionData, 12) + sectionSize) {
					throw new Exception("error animation size");
				}
				break;
			case 7:
				// Step 7 records the loaded level and resets the loading state so the next load
				// starts clean.
				currentLevel = selectedLevel;
				sectionCount = 0;
				bytesRead = 0;
				sectionSize = 0;
				stream.close();
				stream = null;
				sectionData = null;
				System.gc();
				break;
			}
		} catch (Exception e) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Reads a count, skips its 4-byte-per-entry offset table and reads each string with readUTF,
	 * adding 2 plus the string's length to the byte count. Three-character accent markers are then
	 * replaced with accented letters. Returns 0 on failure, which fails the caller's size check.
	 */
	int readStrings(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			stream.skipBytes(count * 4);
			int consumed = 2 + count * 4;
			if (levelStrings == null) {
				levelStrings = new String[count];
			}
			for (int i = 0; i < count; ++i) {
				levelStrings[i] = stream.readUTF();
				consumed += 2 + levelStrings[i].length();
				levelStrings[i] = replace(levelStrings[i], "a**", "\u00E4");
				levelStrings[i] = replace(levelStrings[i], "o**", "\u00F6");
				levelStrings[i] = replace(levelStrings[i], "u**", "\u00FC");
				levelStrings[i] = replace(levelStrings[i], "a``", "\u00E0");
				levelStrings[i] = replace(levelStrings[i], "e''", "\u00E9");
				levelStrings[i] = replace(levelStrings[i], "e``", "\u00E8");
				levelStrings[i] = replace(levelStrings[i], "i^^", "\u00EE");
				levelStrings[i] = replace(levelStrings[i], "o``", "\u00F2");
				levelStrings[i] = replace(levelStrings[i], "a''", "\u00E1");
				levelStrings[i] = replace(levelStrings[i], "!''", "\u00A1");
				levelStrings[i] = replace(levelStrings[i], "?''", "\u00BF");
				levelStrings[i] = replace(levelStrings[i], "i''", "\u00ED");
				levelStrings[i] = replace(levelStrings[i], "o''", "\u00F3");
				levelStrings[i] = replace(levelStrings[i], "u''", "\u00FA");
			}
			return consumed;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The playfield section holds an end-offset table per level. This skips to the selected level,
	 * reads its 10-byte header, fills levelData with the remaining bytes (2 per cell), and skips
	 * the rest of the section. Ends of 400, 900 and 1500 for level 2 give start 400, length 500
	 * and tail 600.
	 */
	int readPlayfield(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			byte[] offsets = new byte[count * 4];
			stream.readFully(offsets, 0, count * 4);
			// An out-of-range level number falls back to the first level, and later steps use the
			// corrected value.
			if (selectedLevel >= count || selectedLevel < 0) {
				selectedLevel = 0;
			}
			int prevEnd;
			if (selectedLevel > 0) {
				prevEnd = readInt(offsets, (selectedLevel - 1) * 4);
			} else {
				prevEnd = 0;
			}
			int length = readInt(offsets, selectedLevel * 4) - prevEnd;
			int consumed = 2 + count * 4;
			consumed += stream.skipBytes(prevEnd);
			int tail = readInt(offsets, (count - 1) * 4) - length - prevEnd;
			tilesetIndex = stream.readUnsignedShort();
			levelWidth = stream.readUnsignedShort();
			levelHeight = stream.readUnsignedShort();
			tileWidth = stream.readUnsignedShort();
			tileHeight = stream.readUnsignedShort();
			consumed += 10;
			length -= 10;
			levelData = new byte[length];
			stream.readFully(levelData, 0, length);
			consumed += length;
			consumed += stream.skipBytes(tail);
			return consumed;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same layout as the playfield section; the selected level's actor data is parsed by
	 * level.loadActors, which reports how many bytes it used.
	 */
	int readScene(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			byte[] offsets = new byte[count * 4];
			stream.readFully(offsets, 0, count * 4);
			int prevEnd;
			if (selectedLevel > 0) {
				prevEnd = readInt(offsets, (selectedLevel - 1) * 4);
			} else {
				prevEnd = 0;
			}
			int length = readInt(offsets, selectedLevel * 4) - prevEnd;
			int consumed = 2 + count * 4;
			consumed += stream.skipBytes(prevEnd);
			consumed += level.loadActors(stream, length);
			consumed += stream.skipBytes(readInt(offsets, (count - 1) * 4) - length - prevEnd);
			return consumed;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Each entry has a 2-byte value that is read and discarded, followed by data parsed by
	 * Sprite.read.
	 */
	int readAnimations(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			int consumed = 2;
			Level.sprites = new Sprite[count];
			for (int i = 0; i < count; ++i) {
				stream.readUnsignedShort();
				consumed += 2;
				Sprite sprite = new Sprite();
				Level.sprites[i] = sprite;
				consumed += sprite.read(stream);
			}
			return consumed;
		} catch (Exception e) {
			return 0;
		}
	}

	void resetLevel() {
		currentLevel = -1;
		levelData = null;
		level.unload();
	}

	/**
	 * The menu images are always ensured. Outside menus, loading steps 8, 9 and 10 each add their
	 * own images. Failures are swallowed and leave the field null.
	 */
	static void loadLevelImages(boolean menu) {
		try {
			if (miscImage == null) {
				miscImage = Image.createImage("/misc.png");
			}
			if (iconImage == null) {
				iconImage = Image.createImage("/icons/icon.png");
			}
			if (!menu) {
				switch (subStep) {
				case 8:
					if (princeImage == null) {
						princeImage = Image.createImage("/prince.png");
					}
					break;
				case 9:
					if (sandImage == null) {
						sandImage = Image.createImage("/sand.png");
					}
					if (sandmanImage == null) {
						sandmanImage = Image.createImage("/sandman.png");
					}
					break;
				case 10:
					if (tileset == null) {
						// The tileset file name is the string table entry selected by the
						// playfield header.
						tileset = Image.createImage("/" + levelStrings[tilesetIndex]);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Passing false keeps the menu images, which the menus and HUD still use.
	 */
	static void unloadImages(boolean all) {
		princeImage = null;
		sandImage = null;
		sandmanImage = null;
		tileset = null;
		if (all) {
			miscImage = null;
			iconImage = null;
		}
		System.gc();
	}

	/**
	 * The sound resource is a 2-byte little-endian count followed by entries of one type byte, a
	 * 2-byte little-endian length and the data. Type 1 is played as WAV and anything else as MIDI.
	 * Each player reports to this canvas so finished sounds are released.
	 */
	void loadSounds() {
		try {
			String path = "/sound.bin";
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			byte[] header = new byte[2];
			stream.readFully(header);
			soundCount = readValue(header, 0, 2);
			players = new Player[soundCount];
			byte[] entryHeader = new byte[3];
			for (int i = 0; i < soundCount; ++i) {
				stream.readFully(entryHeader);
				byte type = entryHeader[0];
				int length = readValue(entryHeader, 1, 2);
				byte[] soundBytes = new byte[length];
				stream.readFully(soundBytes, 0, length);
				ByteArrayInputStream soundStream = new ByteArrayInputStream(soundBytes);
				switch (type) {
				case 1:
					players[i] = Manager.createPlayer(soundStream, "audio/x-wav");
					break;
				default:
					players[i] = Manager.createPlayer(soundStream, "audio/midi");
				}
				players[i].addPlayerListener(this);
			}
			currentSound = -1;
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * An id of -1 stops the current sound. Ids outside 0..soundCount-1 are ignored, and so is
	 * every call while sound is off. Replaying the current id stops it if started and starts it
	 * again. A new id stops the old sound and prefetches before starting.
	 */
	public static void playSound(int soundId, int loops) {
		if (soundOn == 0) {
			return;
		}
		if (soundId >= -1 && soundId < soundCount) {
			if (soundId == -1) {
				stopSound();
				return;
			}
			if (currentSound == soundId) {
				if (players[currentSound].getState() == Player.STARTED) {
					try {
						players[currentSound].stop();
					} catch (Exception e) {
					}
				}
				try {
					players[currentSound].start();
				} catch (Exception e) {
				}
			} else {
				if (currentSound >= 0 && currentSound < soundCount) {
					stopSound();
				}
				try {
					players[soundId].prefetch();
				} catch (Exception e) {
				}
				currentSound = soundId;
				try {
					players[soundId].start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops a started player and deallocates a prefetched one, so only one sound holds resources.
	 */
	public static void stopSound() {
		if (currentSound < 0 || currentSound >= soundCount) {
			return;
		}
		if (players[currentSound].getState() == Player.STARTED) {
			try {
				players[currentSound].stop();
			} catch (Exception e) {
			}
		}
		if (players[currentSound].getState() == Player.PREFETCHED) {
			players[currentSound].deallocate();
		}
		currentSound = -1;
	}

	/**
	 * Keeps backBuffer as a wrap-around cache of the cells around the camera: only newly exposed
	 * columns or rows are drawn, then the view is copied out. The buffer origin is (x mod
	 * bufferWidth, y mod bufferHeight), so a view crossing the buffer edge is split into two or
	 * four copies.
	 */
	void drawView(int x, int y) {
		Graphics viewGraphics = backBuffer.getGraphics();
		int cellLeft = x / tileWidth;
		// With 8 px tiles the range is 17 columns by 16 rows, one more than the view needs on each
		// axis.
		int cellRight = cellLeft + 128 / tileWidth + 1;
		int cellTop = y / tileHeight;
		int cellBottom = cellTop + 120 / tileHeight + 1;
		if (redrawAll) {
			redrawAll = false;
			drawTiles(viewGraphics, cellLeft, cellTop, cellRight, cellBottom);
			lastCellLeft = cellLeft;
			lastCellTop = cellTop;
			lastCellRight = cellRight;
			lastCellBottom = cellBottom;
		}
		// Scrolling right by one cell, from left cell 10 to 11, draws only column 28, just past
		// the old right edge of 27.
		if (lastCellLeft != cellLeft) {
			int fromX;
			int toX;
			if (lastCellLeft < cellLeft) {
				fromX = lastCellRight + 1;
				toX = cellRight;
			} else {
				fromX = cellLeft;
				toX = lastCellLeft - 1;
			}
			drawTiles(viewGraphics, fromX, cellTop, toX, cellBottom);
			lastCellLeft = cellLeft;
			lastCellRight = cellRight;
		}
		if (lastCellTop != cellTop) {
			int fromY;
			int toY;
			if (lastCellTop < cellTop) {
				fromY = lastCellBottom + 1;
				toY = cellBottom;
			} else {
				fromY = cellTop;
				toY = lastCellTop - 1;
			}
			// Row updates use the already updated column range, so a diagonal move also fills the
			// corner.
			drawTiles(viewGraphics, cellLeft, fromY, cellRight, toY);
			lastCellTop = cellTop;
			lastCellBottom = cellBottom;
		}
		int px = x % bufferWidth;
		int py = y % bufferHeight;
		int px2 = (x + 128) % bufferWidth;
		int py2 = (y + 120) % bufferHeight;
		// With a 144 px buffer, x = 100 gives px 100 and px2 84; since px2 is not greater than px,
		// the left 44 px come from buffer x 100 and the right 84 px from buffer x 0.
		if (px2 > px) {
			if (py2 > py) {
				drawClipped(px, py, 128, 120, 0, 20);
			} else {
				drawClipped(px, py, 128, 120 - py2, 0, 20);
				drawClipped(px, 0, 128, py2, 0, 140 - py2);
			}
		} else if (py2 > py) {
			drawClipped(px, py, 128 - px2, 120, 0, 20);
			drawClipped(0, py, px2, 120, 128 - px2, 20);
		} else {
			drawClipped(px, py, 128 - px2, 120 - py2, 0, 20);
			drawClipped(px, 0, 128 - px2, py2, 0, 140 - py2);
			drawClipped(0, py, px2, 120 - py2, 128 - px2, 20);
			drawClipped(0, 0, px2, py2, 128 - px2, 140 - py2);
		}
	}

	/**
	 * Draws cells inclusive of both ends into the buffer, wrapping destination coordinates at the
	 * buffer edges. Cells outside the map or with flag byte -1 are filled black.
	 */
	void drawTiles(Graphics g, int fromCellX, int fromCellY, int toCellX, int toCellY) {
		int dstY = fromCellY * tileHeight % bufferHeight;
		for (int row = fromCellY; row <= toCellY; ++row) {
			int dstX = fromCellX * tileWidth % bufferWidth;
			for (int col = fromCellX; col <= toCellX; ++col) {
				byte flags;
				int index = tileIndex(col, row);
				g.setClip(dstX, dstY, tileWidth, tileHeight);
				if (index >= 0 && (flags = levelData[index]) != -1) {
					// Each cell is a flag byte and a tile byte; flag bit 0 is the tile number's
					// ninth bit. Flags 0x41 with tile byte 0x05 give tile 261, which with 16 tiles
					// per row is row 16, column 5, mirrored.
					int tileNum = (levelData[index + 1] & 0xFF)
							+ ((flags & 1) << 8);
					int srcY = tileNum / tilesPerRow * tileHeight;
					int srcX = tileNum % tilesPerRow * tileWidth;
					int transform = 0;
					// A mirror plus a 180-degree rotation flips vertically; with the horizontal
					// mirror as well the two give TRANS_ROT180.
					if ((flags & 0x40) != 0) {
						transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
					}
					if ((flags & 0x80) != 0) {
						transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
					}
					g.drawRegion(tileset, srcX, srcY, tileWidth, tileHeight,
							transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(0);
					g.fillRect(dstX, dstY, tileWidth, tileHeight);
				}
				dstX += tileWidth;
				if (dstX >= bufferWidth) {
					dstX -= bufferWidth;
				}
			}
			dstY += tileHeight;
			if (dstY >= bufferHeight) {
				dstY -= bufferHeight;
			}
		}
	}

	/**
	 * Returns the byte offset of a cell in levelData, or -1 outside the map.
	 */
	int tileIndex(int cellX, int cellY) {
		if (cellX >= 0 && cellX < levelWidth && cellY >= 0 && cellY < levelHeight) {
			return (cellY * levelWidth + cellX) * 2;
		}
		return -1;
	}

	/**
	 * Reads bits 1 to 5 of a cell's flag byte, exchanging codes 1 and 2 so that 2 becomes 1 and 1
	 * becomes 3. Outside the map returns 3. Flags 0x04 give code 2, returned as 1.
	 */
	static byte tileType(int cellX, int cellY) {
		if (cellX >= 0 && cellX < levelWidth && cellY >= 0 && cellY < levelHeight) {
			byte type = (byte)((levelData[(cellY * levelWidth + cellX) * 2] & 0x3E) >> 1);
			if (type == 2) {
				return 1;
			}
			if (type == 1) {
				return 3;
			}
			return type;
		}
		return 3;
	}

	/**
	 * The clip keeps the copy inside the play area (y 20 to 140). The whole buffer is drawn offset
	 * so that the source rectangle lands at the destination.
	 */
	void drawClipped(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		int clipX = Math.max(0, dstX);
		int clipY = Math.max(20, dstY);
		int clipW = Math.min(128 - clipX, width);
		int clipH = Math.min(140 - clipY, height);
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears every key state, any queued edge and the last press, so a key used to change screens
	 * does not act on the next one.
	 */
	static void resetKeys() {
		for (int i = 0; i < 7; ++i) {
			keyStates[i] = 0;
			pendingKeys[i] = 0;
		}
		lastKey = -1;
		keyHeldFrames = 0;
	}

	/**
	 * Fire outside play acts as the right soft key. A second press of left or right in play within
	 * 4 frames of the first becomes state 3. A press arriving before a release has been seen is
	 * queued.
	 */
	protected void keyPressed(int keyCode) {
		if (inputLocked) {
			return;
		}

		int key = -1;
		switch (keyCode) {
		case GameConstants.KEY_UP:
		case KEY_NUM2:
			key = 0;
			break;
		case GameConstants.KEY_DOWN:
		case KEY_NUM8:
			key = 1;
			break;
		case GameConstants.KEY_LEFT:
		case KEY_NUM4:
			key = 2;
			break;
		case GameConstants.KEY_RIGHT:
		case KEY_NUM6:
			key = 3;
			break;
		case GameConstants.KEY_SOFT_RIGHT:
			key = 6;
			break;
		case GameConstants.KEY_SOFT_LEFT:
			key = 5;
			break;
		case GameConstants.KEY_FIRE:
		case KEY_NUM5:
			lastKey = -1;
			if (state == 0) {
				key = 4;
				break;
			}
			key = 6;
		}
		if (key > -1) {
			// keyHeldFrames is not reset on a quick repeat, so the window is measured from the
			// first of the presses.
			if (state == 0 && lastKey == key
					&& (lastKey == 2 || lastKey == 3) && keyHeldFrames <= 4) {
				keyStates[key] = 3;
			} else {
				lastKey = (byte)key;
				keyHeldFrames = 0;
				if (keyStates[key] == -1) {
					pendingKeys[key] = 1;
				} else {
					keyStates[key] = 1;
					pendingKeys[key] = 0;
				}
			}
		}
	}

	/**
	 * Soft keys have no release handling because updateKeys clears them each frame. Releasing any
	 * key except fire ends the strike window.
	 */
	protected void keyReleased(int keyCode) {
		if (inputLocked) {
			return;
		}

		int key = -1;
		switch (keyCode) {
		case GameConstants.KEY_UP:
		case KEY_NUM2:
			key = 0;
			break;
		case GameConstants.KEY_DOWN:
		case KEY_NUM8:
			key = 1;
			break;
		case GameConstants.KEY_LEFT:
		case KEY_NUM4:
			key = 2;
			break;
		case GameConstants.KEY_RIGHT:
		case KEY_NUM6:
			key = 3;
			break;
		case GameConstants.KEY_FIRE:
		case KEY_NUM5:
			if (state == 0) {
				key = 4;
			}
			break;
		default:
			break;
		}
		if (key > -1) {
			if (key != 4) {
				strikeTimer = 0;
			}
			// A release arriving before the press has been seen is queued, so the press is still
			// handled for one frame.
			if (keyStates[key] == 1) {
				pendingKeys[key] = -1;
			} else {
				keyStates[key] = -1;
				pendingKeys[key] = 0;
			}
		}
	}

	/**
	 * Losing the display during play opens the pause menu.
	 */
	protected void hideNotify() {
		pauseGame();
	}

	protected void showNotify() {
	}

	/**
	 * Acts on whichever sound is current rather than on the player passed in.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (event == END_OF_MEDIA) {
			stopSound();
		}
	}

	/**
	 * Bit 1 shows Back on the left, else bit 0 shows Menu there. The right key is Next while more
	 * text follows, otherwise Menu.
	 */
	private static void drawChoiceKeys(int flags) {
		boolean up = (flags & 2) != 0;
		boolean down = (flags & 1) != 0;
		String leftKey = null;
		String rightKey = down ? uiStrings[language][10] : pauseLabels[language][4];
		if (up) {
			leftKey = uiStrings[language][16];
		} else if (down) {
			leftKey = pauseLabels[language][4];
		}
		drawSoftKeys(leftKey, rightKey);
	}

	/**
	 * Replaces every occurrence, searching again from the start after each replacement.
	 */
	public static String replace(String text, String target, String replacement) {
		String result = text;
		int from = 0;
		int index = result.indexOf(target, from);
		while (index >= 0) {
			result = result.substring(0, index) + replacement
					+ result.substring(index + target.length());
			index = result.indexOf(target, from);
		}
		return result;
	}
}
