/*
 * Runs the pet game screen: home with a six-entry menu, bath, vet, eat, play and walk scenes, a
 * status chart, the adoption shelter and two death scenes, all painted into the canvas back
 * buffer. open charges elapsed-time decay to the stats and picks the first scene. Each scene has
 * an init method that changes stats, saves and loads images, and a draw method that marks the
 * state busy while it paints; most also have an animate method. tick repaints a scroll transition
 * until it ends, then adds commands and sound, or else runs one animation step. The painting flag
 * keeps input handling and tick from building frames at once, and returnToMenu starts a fresh menu
 * thread.
 */
package jalnetix;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PetScene extends Thread implements CommandListener {

    // ===== Layout & logic constants =====
    public static final int STATE_BUSY = 1;
    /**
     * Scene identifiers for screenState. Each scene's draw method first writes STATE_BUSY, the
     * value just above, and writes its own value when it finishes, so code that reads screenState
     * mid-draw sees no scene.
     */
    public static final int STATE_HOME = 2;
    public static final int STATE_BATH = 3;
    public static final int STATE_VET = 4;
    public static final int STATE_PLAY = 5;
    public static final int STATE_EAT = 6;
    public static final int STATE_WALK = 7;
    public static final int STATE_SHELTER = 8;
    public static final int STATE_HEAVEN = 9;
    public static final int STATE_DEAD = 10;
    public static final int STATE_STATUS = 11;
    public static final int ITEM_NONE = 0;
    public static final int ITEM_FOOD = 1;
    public static final int ITEM_TOY = 2;
    public static final int ITEM_BATH = 3;
    public static final int ITEM_MEDICINE = 4;

    private final int ICON_W = 16;
    private  final int ICON_H = 16;
    private final int PAD = 6;
    private final int SCENE_W = 132;
    private final int SCENE_H = 144;
    private final int STAT_X = 79;
    private final int BATH_Y = 38;
    private final int SLEEP_X = 20;
    private final int SLEEP_Y = 26;
    private final int BANNER_Y = 114;
    private final int ZERO_OFFSET = 0;
    private final int WALK_X = 99;
    private final int WALK_Y = 19;
    private final int HUNGER_LIMIT = 50;
    private final int EAT_X = 40;
    private final int EAT_Y = 24;
    private int shelterCloudX = 21;
    private final int HEAVEN_X = 32;
    private final int HEAVEN_Y = 47;
    private final int CLOUD_Y = 77;
    private final int MIN_OFFSET = 0;
    private final int SOFA_WIDTH = 126;
    private final int CLOCK_RADIUS = 43;
    private final int HOUSE_Y = 80;
    private final int ZERO_2 = 0;
    private final int TICK_A = 7;
    private final int TICK_B = 6;
    private final int ROOM_Y = 34;
    private final int TOY_Y = 47;
    private final int BALL_W = 40;
    private final int BALL_H = 40;
    private final int PAW_SIZE = 30;
    private final int PAW_STEP = 30;
    private final int LOGO_Y = 206;
    private final int ZERO_3 = 0;
    private final int LIGHT_LIMIT = 127;
    private final int SHADE = 12;
    private final int FLOOR_Y = 87;
    private final int ROOF_Y = 68;
    private final int CHAIR_W = 17;
    private final int CHAIR_H = 15;
    private final int TABLE_W = 126;
    private final int TABLE_H = 43;
    private final int TUB_X = 19;
    private final int TUB_Y = 19;
    private final int ZERO_4 = 0;
    private final int ZERO_5 = 0;
    private final int FRAME_X = 17;
    private final int FRAME_Y = 17;
    private final int ZERO_6 = 0;
    private final int DOOR_Y = 47;
    private final int WINDOW_X = 17;
    private final int WINDOW_Y = 47;
    private final int BED_X = 36;
    private final int BED_Y = 64;
    private final int BED_W = 63;
    private final int LAMP_X = 17;
    private final int LAMP_Y = 50;
    private final int CURTAIN_X = 10;
    private final int CURTAIN_GAP = 2;
    private final int BOWL_Y = 55;
    private final int BOWL_X = 62;
    private final int TOP_X = 35;
    private final int ZERO_7 = 0;
    private final int SHELF_X = 19;
    private final int SHELF_H = 8;
    private final int SHELF_W = 15;
    private final int PLANT_Y = 53;
    private final int ZERO_8 = 0;
    private final int BOOK_X = 28;
    private final int BOOK_GAP = 2;
    private final int BOOK_Y = 53;
    private final int TOWEL_Y = 15;
    private final int HOOK_X = 64;
    private final int HOOK_Y = 34;
    private final int ZERO_9 = 0;
    private final int MIRROR_X = 65;
    private final int MIRROR_Y = 24;
    private final int LEG_Y = 24;
    private final int ZERO_10 = 0;
    private final int ZERO_11 = 0;
    private final int RUG_Y = 57;
    private final int CUP_Y = 44;
    private final int CUP_X = 17;
    private final int PILLOW_X = 32;
    private final int PILLOW_Y = 68;
    private final int HAT_Y = 31;
    private final int HAT_X = 56;
    private final int ZERO_12 = 0;
    private final int HEAD_W = 15;
    private final int HEAD_H = 31;
    private final int ZERO_13 = 0;
    private final int NOSE_X = 71;
    private final int NOSE_Y = 109;
    private final int EAR_W = 15;
    private final int EAR_H = 22;
    private final int ZERO_14 = 0;
    private final int TAIL_X = 24;
    private final int TAIL_Y = 31;
    private final int LEG_X = 32;
    private final int LEG_W = 24;
    private final int ZERO_15 = 0;
    private final int HAND_W = 22;
    private final int HAND_H = 15;
    private final int FACE_Y = 60;
    private final int FACE_X = 73;
    private final int BODY_Y = 76;
    private final int BODY_X = 50;
    private final int FOOT_Y = 28;
    private final int FOOT_X = 22;
    private final int BUBBLE_X = 21;
    private final int BUBBLE_Y = 21;
    private final int BADGE_X = 26;
    private final int ZERO_16 = 0;
    private final int BADGE_Y = 26;
    private final int CAP_Y = 56;
    private final int ZERO_17 = 0;
    private final int ZERO_18 = 0;
    private final int HAIR_X = 32;
    private final int HAIR_Y = 47;
    private final int TAG_Y = 77;
    private final int ZERO_19 = 0;
    private final int COLLAR_Y = 25;
    private final int COLLAR_X = 38;
    private final int ZERO_20 = 0;
    private final int ZERO_21 = 0;
    private final int BED_HEIGHT = 52;
    private final int SLIDER_X = 47;
    private final int SLIDER_Y = 25;
    private final int ZERO_22 = 0;
    private final int DEAD_TEXT_Y = 76;
    private final int TEXT_PAD = 17;
    private final int TEXT_SHADOW = 41;
    private final int TEXT_LINE = 47;
    private final int ICON_GAP = 11;
    private final int BAR_HEIGHT = 14;
    private final int BAR_Y = 110;
    private final int ZERO_23 = 0;
    private final int CHECK_Y = 59;
    private final int CHECK_X = 58;
    private final int ZERO_24 = 0;
    private final int ZERO_25 = 0;
    private final int DOG_X = 54;
    private final int DOG_Y = 46;
    private final int DOG_W = 59;
    private final int ZERO_26 = 0;
    private final int BUTTON_W = 8;
    private final int BUTTON_H = 6;
    private final int BUTTON_Y = 61;
    private final int BUTTON_GAP = 48;
    private int birdX = 61;
    private int birdY = -75;
    private int cloudX = 9;
    private int cloudY = -66;
    private final int TOOL_X = 7;
    private final int TOOL_Y = 21;
    private final int ZERO_27 = 0;
    private final int GRASS_Y = 34;
    private final int FENCE_H = 9;
    private final int FENCE_W = 13;
    private final int KNOB_X = 7;
    private final int KNOB_Y = 42;
    private final int PIPE_X = 69;
    private final int PIPE_Y = 55;
    private final int PIPE_H = 16;
    private final int ZERO_28 = 0;
    private final int STOOL_X = 10;
    private final int STOOL_Y = 30;
    private final int STOOL_H = 32;
    private final int ZERO_29 = 0;
    private final int SPOON_X = 64;
    private final int SPOON_Y = 60;
    private final int ZERO_30 = 0;
    private final int ZERO_31 = 0;
    private final int ZERO_32 = 0;
    private final int SOAP_X = 30;
    private final int ZERO_33 = 0;
    private final int SOAP_Y = 30;
    private final int SOAP_H = 64;
    private final int ZERO_34 = 0;
    private final int ZERO_35 = 0;
    private final int RAG_X = 21;
    private final int RAG_Y = 16;
    private final int RAG_H = 30;
    private final int SPONGE_X = 100;
    private final int ZERO_36 = 0;
    private final int SPONGE_Y = 64;
    private final int SPONGE_H = 30;
    private final int COMB_X = 32;
    private final int ZERO_37 = 0;
    private final int COMB_Y = 64;
    private final int COMB_H = 21;
    private final int BRUSH_X = 12;
    private final int BRUSH_Y = 31;
    private final int BRUSH_H = 88;
    private final int CAN_X = 12;
    private final int CAN_Y = 12;
    private final int CAN_H = 30;
    private final int TOWEL_X = 116;
    private final int TOWEL_H = 30;
    private final int FAN_X = 64;
    private final int FAN_Y = 17;
    private final int FAN_H = 9;
    private final int MUG_X = 60;
    private final int MUG_Y = 88;
    /**
     * Capacities of the reply buffers scores, messages and icons; itemCount and stringCount say
     * how many entries of the first two are filled.
     */
    public static final int SCORE_SLOTS = 250;
    public static final int TEXT_SLOTS = 50;
    public static final int ICON_SLOTS = 5;
    public static final int MENU_SIZE = 12;

    /**
     * Images for the current scene. Each init method loads the ones its scene draws into these
     * fields, and releaseImages drops them before the next scene is set up unless the game caches
     * images.
     */
    private Image imgDay = null;
    private Image imgIcons = null;
    private Image imgPet = null;
    private Image imgCommon = null;
    private Image imgSprite = null;
    private Image imgScene = null;
    private Image imgPaw = null;

    /**
     * Divider counter shared by the bath, vet, eat, shelter, heaven and play animations to act
     * every few ticks; initHome, initWalk and initHeaven reset it.
     */
    private int subTick = 0;
    private int blink = 0;
    private boolean isDay;
    /**
     * Selected home menu entry, 1 to 6. onSelect maps 1 to bath, 2 vet, 3 eat, 4 play, 5 walk and
     * 6 status, and drawMenuIcons highlights icon menuIndex - 1.
     */
    private int menuIndex = 1;
    /**
     * Set once the shelter has shown the login hint and withdrawn Select; drawShelter uses it to
     * put Select back when the poodle is chosen again.
     */
    private boolean hintShown = false;
    /**
     * Top-left corner and size of the playfield inside the canvas, fixed in the constructor; every
     * scene positions itself from these.
     */
    private int originX;
    private int originY;
    private int viewW;
    private int viewH;
    /**
     * The value "?" is read as no login entered, both when applySharedStats marks a login verified
     * and when the shelter words its hint.
     */
    public String login = "";
    public String statusText = "";
    public String ownerName = "";
    public String petType = "";

    private jalneTix gameRef;
    private GameCanvas canvas;
    private int screenWidth;
    private int screenHeight;
    private Graphics graphics;
    /**
     * Set by each draw method; tick repaints and clears it after an animation step, so a step that
     * drew nothing costs no repaint.
     */
    private boolean repaintPending = false;
    /**
     * True while the canvas scrolls a new scene in. Keys and commands are ignored until tick sees
     * the scroll finish, clears it and adds the scene's commands.
     */
    private boolean busy = false;
    /**
     * Lock flag taken by acquirePaintLock. It is held while a frame is built or a scene switch
     * runs, so the key handler and tick do not draw into the shared back buffer at the same time.
     */
    private boolean painting = false;
    /**
     * Status of the last operation: 0 on success, otherwise the code from scores[0].
     */
    private int resultCode;
    public String resultMessage = "";
    private boolean running = false;
    /**
     * Reply buffers: scores[0] holds a status code and later slots hold numeric values, messages
     * holds text values. itemCount and stringCount give how many are valid; applySharedStats
     * consumes them and resets both counts.
     */
    public int[] scores = new int[SCORE_SLOTS];
    public String[] messages = new String[TEXT_SLOTS];
    public Image[] icons = new Image[ICON_SLOTS];
    public int itemCount;
    public int stringCount;
    public int counter;
    /**
     * Current scene; tick and the key handler read it to choose the commands and the meaning of
     * FIRE.
     */
    private int screenState = STATE_BUSY;
    private int scrollDirX = 0;
    private int scrollDirY = 0;
    /**
     * Anchor of the current scene, recomputed from the view by each init or draw method. Home uses
     * it as the top-left of its 132 by 144 picture; the other scenes mostly use sceneY as a floor
     * or ground line and draw pieces at offsets above it.
     */
    private int sceneY;
    private int sceneX;
    /**
     * Centre of the clock dial, from which drawClock draws both hands.
     */
    private int faceX;
    private int faceY;
    /**
     * frameTick counts home ticks; every fifth one advances frameIndex, which wraps after 99 and
     * slides the daytime window picture one pixel.
     */
    private int frameTick = 0;
    private int frameIndex = 0;
    /**
     * Pendulum phase, 0 to 7, advanced once per home tick.
     */
    private int tick8 = 0;
    /**
     * secondCounter counts home ticks between clock refreshes; stepCounter counts ticks between
     * pet frame changes.
     */
    private int secondCounter = 0;
    private int stepCounter = 0;
    /**
     * hour is the 12-hour value 0 to 11 from Calendar.HOUR, used for the dial.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Screen position of the pet on the home scene, picked at random in initHome and moved by
     * animateHome for a dead pet.
     */
    private int homeX = 0;
    private int homeY = 0;
    // Clock hand end offsets for each of the 24 dial positions
    private int[] minuteHandX = new int[]{0, 1, 3, 4, 5, 5, 6, 5, 5, 4, 3, 1, 0, -2, -4, -5, -6, -6, -6, -6, -6, -5, -3, -3};
    private int[] minuteHandY = new int[]{-6, -6, -6, -5, -4, -2, 0, 1, 3, 4, 5, 5, 6, 5, 5, 4, 3, 1, 0, -2, -4, -5, -6, -7};

    /**
     * Hour hand offsets use the same 24 half-hour positions as the minute table but are shorter,
     * at most four pixels from the centre.
     */
    private int[] hourHandX = new int[]{0, 1, 2, 3, 3, 4, 4, 3, 3, 3, 2, 1, 0, -2, -3, -3, -4, -4, -4, -4, -3, -3, -3, -1};
    private int[] hourHandY = new int[]{-4, -4, -4, -3, -2, -1, 0, 1, 2, 3, 3, 3, 4, 3, 3, 2, 2, 1, 0, -1, -2, -3, -4, -4};
    /**
     * Star positions for the night window, relative to sceneX/sceneY. initPlay and initWalk
     * fill skyX/skyY with their own star positions.
     */
    private int[] dotX = new int[]{54, 52, 71, 66, 54, 63, 69, 70, 59, 72};
    private int[] dotY = new int[]{41, 45, 41, 46, 55, 54, 54, 49, 58, 57};
    /**
     * Star positions for the play and walk nights: initPlay fills them as view coordinates,
     * initWalk as offsets measured right from the scrolling scene edge and up from the ground.
     */
    private int[] skyX = new int[10];
    private int[] skyY = new int[10];
    /**
     * Prefix of every pet image path: "poodle" for breed 0 and "chihuahua" otherwise.
     */
    private String breedName;
    /**
     * Pet sprite position in the vet, play and eat scenes. On the home scene petX is instead the
     * source column in the pet sheet, 0 by day and 30 at night.
     */
    private int petX;
    private int petY;
    /**
     * Number of idle frames initHome and animateHome pick from: 3 by day, 2 at night, 1 for a dead
     * pet.
     */
    private int frameCount;
    /**
     * Extra row added in drawPet: 1 for the adult day pose, 2 for the adult night pose, otherwise
     * 0.
     */
    private int variant;
    private int frame;
    /**
     * Resting line of a dead pet on the home scene; the rising copy starts just above it.
     */
    private int deadY;
    /**
     * Becomes true once the dead pet has risen 48 pixels above deadY; from then on it wanders
     * instead of rising.
     */
    private boolean floating;
    /**
     * Frame selector used as a row index of 32 pixels in the pet sheets; 0 or 1 in most scenes.
     */
    private int animFrame;
    /**
     * Per-tick pet movement in the vet and play scenes. The sign of velX also tells which way the
     * pet runs and sets the draw order in drawVet.
     */
    private int velX = 0;
    private int velY = 0;

    /**
     * Ball position and per-tick speed in the play scene; ballY -= ballDY, so a positive ballDY
     * moves the ball up.
     */
    private int ballX = 0;
    private int ballY = 0;
    private int ballDX = 0;
    private int ballDY = 0;
    /**
     * Steps through the adult chihuahua's jump in animatePlay: 0 to 2 while in the air, 3 once
     * landed.
     */
    private int jumpTicks = 0;
    /**
     * Chosen at random in initPlay. When set the pet is drawn carrying the ball on its way back,
     * and a ball caught in a jump stops.
     */
    private boolean ballMode;
    /**
     * Whether the ball is drawn ahead of the running pet; true for an adult poodle or a puppy
     * chihuahua.
     */
    private boolean hit;
    private boolean jumping;

    /**
     * Source offsets of the pet sprite inside its sheet, selecting a pose; offsetY 64 is the row
     * used on the return run in vet and play.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Horizontal scenery scroll of the walk, from -60 to 60 in steps of 3.
     */
    private int walkScroll = -60;
    /**
     * Position of the sky piece in play and walk: a 76 by 17 piece by day, an 11 by 14 piece at
     * night. x is measured from the scene edge, y as height above the ground line.
     */
    private int dropX;
    private int dropY;

    /**
     * Chosen at random on every heaven tick; when set drawHeaven adds an 8 by 6 piece beside
     * birdX/birdY.
     */
    private boolean flip = false;

    /**
     * Takes the canvas and its back buffer from the game, centres a view of jalneTix.SCREEN_WIDTH
     * by SCREEN_HEIGHT in the canvas and starts the thread. Example: a 240-wide canvas with a
     * 176-wide SCREEN_WIDTH gives originX 32 and viewW 176, while a 128-wide canvas gives originX
     * 0 and viewW 128.
     */
    public PetScene(jalneTix gameRef) {
        this.gameRef = gameRef;
        this.canvas = this.gameRef.canvas;
        this.screenWidth = this.canvas.canvasWidth;
        this.screenHeight = this.canvas.canvasHeight;
        this.graphics = this.canvas.backGraphics;

        // Clamped at 0 so a canvas smaller than the screen size starts at its own corner rather
        // than at a negative origin.
        this.originX = Math.max((this.screenWidth - jalneTix.SCREEN_WIDTH) / 2, 0);
        this.originY = Math.max((this.screenHeight - jalneTix.SCREEN_HEIGHT) / 2, 0);
        this.viewW = Math.min(this.screenWidth, jalneTix.SCREEN_WIDTH);
        this.viewH = Math.min(this.screenHeight, jalneTix.SCREEN_HEIGHT);
        // run starts here, so the thread is live as soon as the object exists.
        start();
    }

    /**
     * Enters the game screen from the menu: clears reply counters and the result, shows the
     * shelter for a pet that was already dead, otherwise applies elapsed-time decay and shows
     * death, heaven or home. It then drops the menu objects and starts the scroll in; busy stays
     * true until tick sees the scroll end.
     */
    public void open() {
        itemCount = 0;
        stringCount = 0;
        resultCode = 0;
        canvas.setHighlight(-1, -1);
        canvas.lineSpacing = 0;
        resultMessage = "";
        screenState = STATE_HOME;
        canvas.drawFrame(jalneTix.SCREEN_WIDTH, jalneTix.SCREEN_HEIGHT);
        painting = false;
        // A pet already dead when the screen opens leads straight to the shelter to adopt a new
        // one.
        if (gameRef.petDead) {
            initShelter();
            drawShelter(true);
        } else {
            if (gameRef.breed == 0L) {
                breedName = "poodle";
            } else {
                breedName = "chihuahua";
            }
            // Decay may kill the pet now. The two checks below tell a neglect death, where the vet
            // stat is at or below 0, from an old-age death, where it is still positive.
            updateStats();
            if (gameRef.petDead && gameRef.stats[1] <= 0L) {
                initDeath();
                drawDeath();
            } else if (gameRef.petDead) {
                initHeaven();
                drawHeaven();
            } else {
                initHome();
                drawHome();
            }
        }
        // Menu references are cleared so their objects can be collected by the gc request that
        // follows.
        canvas.activeScreen = GameCanvas.MODE_GAME;
        gameRef.menu = null;
        gameRef.menuThread = null;
        gameRef.menuLoop = null;
        System.gc();
        // busy blocks input until the scroll started here ends; tick then adds the commands and
        // plays the scene sound.
        busy = true;
        canvas.startScroll(-1, 0);
    }

    /**
     * Only sleeps: 5 s at a time while running is false and 1 s otherwise. All scene work happens
     * in tick and the input handlers.
     */
    public void run() {
        while (true) {
            if (!running) {
                pause(5000);
                continue;
            }
            pause(1000);
        }
    }

    /**
     * Interruptions and any other exception end the sleep early without being reported.
     */
    private void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    /**
     * Copies the reply of a statistics share into the game. On success the texts fill user name,
     * rank, message and oldest pet name in that order, and scores from slot 1 fill adoption and
     * death counts and ages, each only if that many entries arrived, then state is saved. On
     * failure resultCode and resultMessage take slot 0. Example: itemCount 3 sets only petsAdopted
     * and oldAgeDeaths.
     */
    public int applySharedStats() {
        int textIndex = 0;
        int valueIndex = 1;
        if (checkResult("Error sharing statistics") == 0) {
            // A successful share with an entered login marks it verified, which lets the chihuahua
            // be chosen in the shelter.
            if (login.compareTo("?") != 0) {
                gameRef.loginVerified = true;
            }
            if (stringCount > textIndex) {
                gameRef.statsUserName = messages[textIndex++];
            }
            if (stringCount > textIndex) {
                gameRef.statsRank = messages[textIndex++];
            }
            if (stringCount > textIndex) {
                gameRef.statsMessage = messages[textIndex++];
            }
            if (stringCount > textIndex) {
                gameRef.oldestPetName = messages[textIndex++];
            }
            if (itemCount > valueIndex) {
                gameRef.petsAdopted = scores[valueIndex++];
            }
            if (itemCount > valueIndex) {
                gameRef.oldAgeDeaths = scores[valueIndex++];
            }
            if (itemCount > valueIndex) {
                gameRef.neglectDeaths = scores[valueIndex++];
            }
            if (itemCount > valueIndex) {
                gameRef.maxAge = scores[valueIndex++];
            }
            if (itemCount > valueIndex) {
                gameRef.minAge = scores[valueIndex++];
            }
            if (itemCount > valueIndex) {
                gameRef.totalAge = scores[valueIndex++];
            }
            gameRef.saveState();
        } else {
            resultCode = scores[0];
            resultMessage = messages[0];
        }
        itemCount = 0;
        stringCount = 0;
        return resultCode;
    }

    private void saveGame() {
        gameRef.saveState();
    }

    /**
     * Leaves the game screen: clears running, stops sound, removes the four game commands, saves,
     * frees images, then builds a new menu, its loop and a thread for that loop, starts the thread
     * and shows the main menu.
     */
    private void returnToMenu() {
        running = false;
        gameRef.stopSound();
        canvas.removeCommand(canvas.backCommand);
        canvas.removeCommand(canvas.menuCommand);
        canvas.removeCommand(canvas.exitCommand);
        canvas.removeCommand(canvas.selectCommand);
        saveGame();
        releaseImages();
        gameRef.menu = new PetScreen(gameRef);
        gameRef.menuLoop = new MenuLoop(gameRef);
        gameRef.menuThread = new Thread(gameRef.menuLoop);
        gameRef.menuThread.start();
        gameRef.menu.showScreen(false);
        gameRef.menu.showMainMenu(true);
    }

    /**
     * In the shelter any step toggles the breed between 0 and 1, since there are only two choices.
     * At home it cycles menuIndex through 1 to 6 with wrap, so step -1 from 1 gives 6, then tick
     * runs one animation step and pushes the frame. Other scenes ignore the step.
     */
    private void moveSelection(int step) {
        if (screenState == STATE_SHELTER) {
            gameRef.breed = (gameRef.breed + 1L) % 2L;
            drawShelter(true);
        } else if (screenState == STATE_HOME) {
            menuIndex += step;
            if (menuIndex < 1) {
                menuIndex = 6;
            } else if (menuIndex > 6) {
                menuIndex = 1;
            }
            drawHome();
            tick();
        }
    }

    private void onBack() {
        resultMessage = "";
        returnToMenu();
    }

    /**
     * Switches from home or shelter to the chosen scene. The commands are removed first so no
     * second select arrives; the paint lock is taken and old images freed before the next init
     * loads its own. Each branch records a scroll direction that onDone reuses. It ends with busy
     * set, the scroll started and the lock released, leaving tick to finish the transition.
     */
    private void onSelect() {
        canvas.removeCommand(canvas.backCommand);
        canvas.removeCommand(canvas.selectCommand);
        gameRef.stopSound();
        acquirePaintLock();
        releaseImages();
        // From the shelter, Select adopts the breed shown and opens the home scene.
        if (screenState == STATE_SHELTER) {
            adoptPet();
            initHome();
            drawHome();
            scrollDirX = -1;
            scrollDirY = 0;
        } else if (menuIndex == 2) {
            initVet();
            drawVet();
            scrollDirX = 1;
            scrollDirY = 0;
        } else if (menuIndex == 3) {
            initEat();
            drawEat();
            scrollDirX = 0;
            scrollDirY = -1;
        } else if (menuIndex == 4) {
            initPlay();
            drawPlay();
            scrollDirX = 0;
            scrollDirY = 1;
        } else if (menuIndex == 5) {
            initWalk();
            drawWalk();
            scrollDirX = 1;
            scrollDirY = 1;
        } else if (menuIndex == 1) {
            initBath();
            drawBath();
            scrollDirX = -1;
            scrollDirY = 0;
        } else {
            drawStatus();
            scrollDirX = 1;
            scrollDirY = 1;
        }
        busy = true;
        canvas.startScroll(-scrollDirX, -scrollDirY);
        painting = false;
    }

    /**
     * Returns from an activity or the status chart to home, scrolling with the direction stored by
     * the last onSelect. Play and walk also arrive here by themselves when their animation ends.
     */
    private void onDone() {
        gameRef.stopSound();
        canvas.removeCommand(canvas.okCommand);
        acquirePaintLock();
        releaseImages();
        initHome();
        drawHome();
        busy = true;
        canvas.startScroll(-scrollDirX, -scrollDirY);
        painting = false;
    }

    /**
     * Ignored while busy, during a scene scroll. handleKey and animate also call this directly, so
     * their calls are dropped as well while busy.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (!busy) {
            if (command == canvas.backCommand) {
                onBack();
            } else if (command == canvas.okCommand) {
                onDone();
            } else if (command == canvas.selectCommand) {
                onSelect();
            }
        }
    }

    /**
     * Number keys 6 and 8 step the selection forward and 2 and 4 back, checked by key code before
     * any game action; other keys go by game action. Everything is ignored while busy.
     */
    public void handleKey(int keyCode, int gameAction) {
        if (!busy) {
            if (keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8) {
                if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4) {
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                            moveSelection(-1);
                            break;
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            moveSelection(1);
                            break;
                        case Canvas.FIRE:
                            // On home and shelter FIRE selects, but not the chihuahua while Select
                            // is withdrawn. On heaven and neglect death it acts as Back, on every
                            // other scene as Done. A frame marks the scene busy while it draws,
                            // so the scene is read under the paint lock.
                            acquirePaintLock();
                            int scene = screenState;
                            painting = false;
                            if (scene == STATE_HEAVEN || scene == STATE_DEAD) {
                                commandAction(canvas.backCommand, null);
                                break;
                            }
                            if (scene != STATE_HOME && scene != STATE_SHELTER) {
                                commandAction(canvas.okCommand, null);
                                break;
                            }
                            if (scene == STATE_SHELTER && gameRef.breed == 1L && !gameRef.loginVerified) {
                                break;
                            }
                            commandAction(canvas.selectCommand, null);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(-1);
                }
            } else {
                moveSelection(1);
            }
        }
    }

    /**
     * Maps the current scene to a sound name; home picks by time of day, and the shelter shares
     * the status sound. tick calls this once a transition's scroll has ended; a state with no
     * case, such as STATE_BUSY, plays nothing.
     */
    public void playSceneSound() {
        String sound = "";
        switch (screenState) {
            case STATE_HOME:
                if (isDay) {
                    sound = "day";
                    break;
                }
                sound = "night";
                break;
            case STATE_BATH:
                sound = "bath";
                break;
            case STATE_VET:
                sound = "vet";
                break;
            case STATE_PLAY:
                sound = "playing";
                break;
            case STATE_EAT:
                sound = "eating";
                break;
            case STATE_WALK:
                sound = "walk";
                break;
            case STATE_SHELTER:
                sound = "status";
                break;
            case STATE_HEAVEN:
                sound = "heaven";
                break;
            case STATE_DEAD:
                sound = "death";
                break;
            case STATE_STATUS:
                sound = "status";
                break;
            default:
                break;
        }
        if (sound != "") {
            gameRef.playSound(sound, -1, -1L, true);
        }
    }

    /**
     * One step of the scene loop, skipped if the paint lock cannot be had within about 500 ms.
     * During a transition it repaints until the canvas stops scrolling, then clears busy, adds Ok
     * for activity and status scenes, Back for heaven and death, or Back and Select for home and
     * shelter, and starts the scene sound. Otherwise it runs one animation step and repaints only
     * if that step drew.
     */
    public void tick() {
        if (acquirePaintLock()) {
            if (busy) {
                canvas.repaint();
                canvas.serviceRepaints();
                if (!canvas.scrolling) {
                    busy = false;
                    if (screenState != STATE_HOME && screenState != STATE_SHELTER) {
                        if (screenState != STATE_HEAVEN && screenState != STATE_DEAD) {
                            canvas.addCommand(canvas.okCommand);
                        } else {
                            canvas.addCommand(canvas.backCommand);
                        }
                    } else {
                        canvas.addCommand(canvas.backCommand);
                        canvas.addCommand(canvas.selectCommand);
                    }
                    playSceneSound();
                }
            } else {
                switch (screenState) {
                    case STATE_HOME:
                    case STATE_BATH:
                    case STATE_VET:
                    case STATE_PLAY:
                    case STATE_EAT:
                    case STATE_WALK:
                    case STATE_SHELTER:
                    case STATE_HEAVEN:
                    case STATE_DEAD:
                    case STATE_STATUS:
                        animate();
                        if (repaintPending) {
                            repaintPending = false;
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        painting = false;
    }

    /**
     * Stores a result from outside and withdraws Select; tick adds Select again at the next home
     * or shelter transition.
     */
    public void setResult(int resultCode, String resultMessage) {
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
        canvas.removeCommand(canvas.selectCommand);
    }

    /**
     * Dispatches one animation step by scene. Play and walk report when they are done, which fires
     * Ok as if pressed; painting is cleared first because onDone takes the paint lock itself.
     */
    private void animate() {
        switch (screenState) {
            case STATE_HOME:
                // blink cycles 0..3 and drives the blinking of low stat icons on two of every four
                // ticks.
                blink = (blink + 1) % 4;
                animateHome();
                break;
            case STATE_BATH:
                animateBath();
                break;
            case STATE_VET:
                animateVet();
                break;
            case STATE_PLAY:
                if (animatePlay()) {
                    painting = false;
                    commandAction(gameRef.canvas.okCommand, null);
                }
                break;
            case STATE_EAT:
                animateEat();
                break;
            case STATE_WALK:
                if (animateWalk()) {
                    painting = false;
                    commandAction(gameRef.canvas.okCommand, null);
                }
                break;
            case STATE_SHELTER:
                animateShelter();
                break;
            case STATE_HEAVEN:
                animateHeaven();
                break;
            case STATE_DEAD:
                // The death scene reuses the home animation, and drawHome leaves STATE_HOME, so
                // the state is set back to keep Back as the command and FIRE acting as Back.
                animateHome();
                screenState = STATE_DEAD;
                break;
            // STATE_STATUS falls here, so the status chart stays as drawStatus left it.
            default:
                break;
        }
    }

    /**
     * When cacheImages is set the images stay loaded, but a gc is still requested.
     */
    private void releaseImages() {
        if (!gameRef.cacheImages) {
            imgDay = null;
            imgIcons = null;
            imgPet = null;
            imgCommon = null;
            imgSprite = null;
            imgScene = null;
            imgPaw = null;
            canvas.releaseFonts();
        }
        System.gc();
    }

    /**
     * Returns the status in scores[0], forcing -19 when no numeric items arrived. On a non-zero
     * status with no text it fills messages[0] from action, e.g. "Error sharing statistics (-19).
     * Try again later."; on 0 it clears resultCode.
     */
    private int checkResult(String action) {
        if (itemCount == 0) {
            scores[0] = -19;
        }
        if (scores[0] != 0) {
            if (stringCount == 0 || messages[0].length() == 0) {
                messages[0] = action + " (" + scores[0] + ").  Try again later.";
            }
        } else {
            resultCode = 0;
        }
        return scores[0];
    }

    // Waits up to 50 x 10 ms for the current paint to finish, then takes the lock
    private boolean acquirePaintLock() {
        int attempts = 50;
        boolean acquired = false;
        while (painting && attempts > 0) {
            attempts--;
            pause(10);
        }
        if (!painting) {
            painting = true;
            acquired = true;
        }
        return acquired;
    }

    /**
     * Starts a new pet of the chosen breed: all five stats go to 100 with their clocks at the
     * birth time, age to 0, one more adoption is counted and state is saved.
     */
    private void adoptPet() {
        gameRef.petDead = false;
        gameRef.birthTime = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            gameRef.stats[i] = 100L;
            gameRef.statTimes[i] = gameRef.birthTime;
        }
        if (gameRef.breed == 0L) {
            breedName = "poodle";
        } else {
            breedName = "chihuahua";
        }
        gameRef.age = 0L;
        gameRef.petsAdopted++;
        gameRef.saveState();
    }

    // Ages the pet and drains each stat by the whole hours elapsed since its last update
    private void updateStats() {
        long previousAge = this.gameRef.age;
        long now = System.currentTimeMillis();
        long hourMs = 3600000L;
        // Age is one unit per 48 hours alive, clamped to 0..100; e.g. 100 hours alive gives age 2.
        long hoursAlive = (now - this.gameRef.birthTime) / hourMs;
        long sinceBath = (now - this.gameRef.statTimes[0]) / hourMs;
        long sinceVet = (now - this.gameRef.statTimes[1]) / hourMs;
        long sinceFood = (now - this.gameRef.statTimes[2]) / hourMs;
        long sincePlay = (now - this.gameRef.statTimes[3]) / hourMs;
        long sinceWalk = (now - this.gameRef.statTimes[4]) / hourMs;
        this.gameRef.age = hoursAlive / 48L;
        if (this.gameRef.age < 0L) {
            this.gameRef.age = 0L;
        } else if (this.gameRef.age > 100L) {
            this.gameRef.age = 100L;
        }
        if (this.gameRef.age > this.gameRef.maxAge) {
            this.gameRef.maxAge = (int) this.gameRef.age;
            this.gameRef.oldestPetName = this.gameRef.petName;
        }
        // Only whole hours are charged, and each stat clock moves forward by exactly the hours
        // charged, so leftover minutes carry into the next call. Example: 5 h 40 min since the
        // bath lowers the bath stat by 10, moves its clock 5 h and keeps 40 min pending; if the
        // stat is now below zero the vet stat also loses 5 / 2 = 2.
        if (sinceBath > 0L) {
            this.gameRef.statTimes[0] += sinceBath * hourMs;
            this.gameRef.stats[0] -= (int) sinceBath * 2;
            if (this.gameRef.stats[0] < 0L) {
                this.gameRef.stats[1] -= sinceBath / 2L;
            }
        }
        // The vet stat drops 1 per full two hours and an odd hour stays on its clock. Example: 5
        // hours gives periods 2, the stat -2 and the clock +4 h.
        if (sinceVet > 0L) {
            int periods = (int) sinceVet / 2;
            this.gameRef.statTimes[1] += periods * 2 * hourMs;
            this.gameRef.stats[1] -= periods;
        }
        // Food drops 4 per hour, play 3 and walk 4. While one of them is below zero the vet stat
        // loses a further sinceFood, sincePlay / 4 or sinceWalk / 2.
        if (sinceFood > 0L) {
            this.gameRef.statTimes[2] += sinceFood * hourMs;
            this.gameRef.stats[2] -= (int) sinceFood * 4;
            if (this.gameRef.stats[2] < 0L) {
                this.gameRef.stats[1] -= sinceFood;
            }
        }
        if (sincePlay > 0L) {
            this.gameRef.statTimes[3] += sincePlay * hourMs;
            this.gameRef.stats[3] -= (int) sincePlay * 3;
            if (this.gameRef.stats[3] < 0L) {
                this.gameRef.stats[1] -= sincePlay / 4L;
            }
        }
        if (sinceWalk > 0L) {
            this.gameRef.statTimes[4] += sinceWalk * hourMs;
            this.gameRef.stats[4] -= (int) sinceWalk * 4;
            if (this.gameRef.stats[4] < 0L) {
                this.gameRef.stats[1] -= sinceWalk / 2L;
            }
        }
        // A vet stat at or below zero is a neglect death. Otherwise old age is tested only when
        // the age unit changed in this call, so reopening within the same 48-hour span gives no
        // extra chance.
        if (this.gameRef.stats[1] <= 0L) {
            this.gameRef.petDead = true;
            this.gameRef.neglectDeaths++;
        } else if (this.gameRef.age != previousAge) {
            checkOldAgeDeath();
        }
        // Any death updates the lifetime figures: the age is added to totalAge and minAge is
        // lowered, with 0 in minAge read as not yet set.
        if (this.gameRef.petDead) {
            this.gameRef.totalAge = (int) (this.gameRef.totalAge + this.gameRef.age);
            if (this.gameRef.age < this.gameRef.minAge || this.gameRef.minAge == 0) {
                this.gameRef.minAge = (int) this.gameRef.age;
            }
        }
    }

    /**
     * Past age 12, each change of age unit gives about a one-in-ten chance of death.
     */
    private void checkOldAgeDeath() {
        if (this.gameRef.age > 12L) {
            if (Math.abs(jalneTix.random.nextInt()) % 10 == 0) {
                this.gameRef.petDead = true;
                this.gameRef.oldAgeDeaths++;
            }
        }
    }

    /**
     * Returns null when the resource cannot be loaded; callers draw with whatever comes back.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // Draws a region of the image, clipped horizontally to the visible view
    private void drawClipped(int x, int width, int y, Image image, int srcX, int srcY, int height) {
        int left = x;
        int fullWidth = width;
        // Example with originX 0 and viewW 176: x 160 and width 30 give width 16; x -10 and width
        // 30 give width 20 with the clip starting at 0, while the image still goes at left - srcX
        // so its hidden part is cut off. Only one side is trimmed per call.
        if (x + width > originX + viewW) {
            width = fullWidth - (x + width - (originX + viewW));
        } else if (x < originX) {
            width = fullWidth - (originX - x);
            x = originX;
        }
        // A piece wholly outside the view ends with width 0 or less and is not drawn.
        if (width > 0) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, left - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Day runs from 5:00 through 18:59 by the 24-hour field; hour keeps the 12-hour value for the
     * dial.
     */
    private void updateClock() {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        hour = calendar.get(Calendar.HOUR);
        minute = calendar.get(Calendar.MINUTE);
        if (hourOfDay >= 5 && hourOfDay <= 18) {
            isDay = true;
        } else {
            isDay = false;
        }
    }

    /**
     * Sets up the home scene: refreshes the clock, centres the 132 by 144 picture, loads icons,
     * shared furniture, the pet sheet and the day or night background, then picks the pet's spot
     * and pose at random.
     */
    private void initHome() {
        updateClock();
        subTick = 0;
        blink = 0;
        // Centres the 144-high picture; on a view lower than 108 it also moves up by the
        // shortfall, e.g. viewH 100 gives originY - 22 - 8 = originY - 30.
        sceneY = originY + (viewH - 144) / 2;
        if (viewH < 108) {
            sceneY -= 108 - viewH;
        }
        // Centres a 120-wide area and steps 6 further left for the 132-wide picture; faceX and
        // faceY below are the clock centre inside it.
        sceneX = originX + (viewW - 120) / 2 - 6;
        faceX = sceneX + 88;
        faceY = sceneY + 47;
        try {
            imgIcons = loadImage("/icons.png");
            imgCommon = loadImage("/commonLR.png");
            if (this.gameRef.petDead) {
                imgPet = loadImage("/" + breedName + "Dead.png");
            } else {
                imgPet = loadImage("/" + breedName + "LR.png");
            }
            if (isDay) {
                imgDay = loadImage("/day.png");
            } else {
                imgDay = loadImage("/night.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Default spot: 28 to 69 pixels right of the scene corner and 68 to 80 pixels down.
        homeX = sceneX + 28 + Math.abs(jalneTix.random.nextInt()) % 42;
        homeY = sceneY + 100 - 32 + Math.abs(jalneTix.random.nextInt()) % 13;
        // By day: three idle frames from source column 0. An adult gets the variant-1 pose about
        // half the time, and an adult chihuahua is then moved to a fixed spot.
        if (isDay) {
            frameCount = 3;
            petX = 0;
            variant = 0;
            if (this.gameRef.age > 6L) {
                if (jalneTix.random.nextInt() > 0) {
                    variant = 1;
                    if (this.gameRef.breed == 1L) {
                        homeX = sceneX + 23;
                        homeY = sceneY + 109 - 32;
                    }
                }
            }
        } else {
            // At night: two frames from source column 30. An adult gets the variant-2 pose about
            // half the time at a spot further up, 6 pixels higher for a chihuahua.
            frameCount = 2;
            petX = 30;
            variant = 0;
            if (this.gameRef.age > 6L) {
                if (jalneTix.random.nextInt() > 0) {
                    variant = 2;
                    homeX = sceneX + 41 + Math.abs(jalneTix.random.nextInt()) % 17;
                    homeY = sceneY + 58 - (int) this.gameRef.breed * 6;
                }
            }
        }
        // A dead pet is centred horizontally and starts at deadY, kept 5 pixels plus a text line
        // above the view bottom so the pet clears the caption drawn by drawHome.
        if (this.gameRef.petDead) {
            homeX = (screenWidth - 30) / 2;
            deadY = Math.min(sceneY + 116 - 32 - 1, originY + viewH - canvas.glyphHeights[5] - 5 - 32);
            homeY = deadY - 1;
            frameCount = 1;
            petX = 0;
            floating = false;
        }
        // frame is in 0 .. frameCount - 1.
        frame = Math.abs(jalneTix.random.nextInt()) % frameCount;
    }

    /**
     * Shows a 24 by 19 window cut from commonLR.png, shifted left by frameIndex so the window
     * slides across the picture as frameIndex climbs to 99.
     */
    private void drawWindowDay() {
        graphics.setClip(sceneX + 50, sceneY + 40, 24, 19);
        graphics.drawImage(imgCommon, sceneX + 50 - 0 - frameIndex, sceneY + 40, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Lights one of the ten dotX/dotY points in a random colour per frame; drawHome repaints the
     * background first, so one point shows at a time.
     */
    private void drawWindowNight() {
        int star = Math.abs(jalneTix.random.nextInt() % 10);
        graphics.setClip(sceneX + 50, sceneY + 40, 24, 19);
        graphics.setColor(Math.abs(jalneTix.random.nextInt() % 256), Math.abs(jalneTix.random.nextInt() % 256),
                Math.abs(jalneTix.random.nextInt() % 256));
        graphics.drawLine(sceneX + dotX[star], sceneY + dotY[star], sceneX + dotX[star], sceneY + dotY[star]);
    }

    /**
     * hourIndex steps every half hour over the 12-hour dial, e.g. 3:45 gives 3 * 2 + 1 = 7.
     * minuteIndex = 2 * minute / 5 steps every 2.5 minutes, e.g. 45 minutes gives 18 and 59 gives
     * 23.
     */
    private void drawClock() {
        int hourIndex = hour * 2;
        if (minute >= 30) {
            hourIndex++;
        }
        if (hourIndex > 23) {
            hourIndex -= 24;
        }
        int minuteIndex = 2 * minute / 5;
        if (minuteIndex < 0) {
            minuteIndex = 0;
        } else if (minuteIndex > 23) {
            minuteIndex = 23;
        }
        graphics.setClip(sceneX + 79, sceneY + 38, 20, 26);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(faceX, faceY, faceX + hourHandX[hourIndex], faceY + hourHandY[hourIndex]);
        graphics.drawLine(faceX, faceY, faceX + minuteHandX[minuteIndex], faceY + minuteHandY[minuteIndex]);
        graphics.setColor(192, 192, 192);
        graphics.drawLine(faceX, faceY, faceX, faceY);
        // Pendulum frame by tick8: 0 gives 3, 1 and 7 give 4, 3 and 5 give 1, 4 gives 2, and 2 and
        // 6 keep 0. Frames lie 20 pixels apart in commonLR.png from x 114 and are drawn through
        // the clip set above.
        int pendulumFrame = 0;
        if (tick8 == 0) {
            pendulumFrame = 3;
        } else if (tick8 != 1 && tick8 != 7) {
            if (tick8 != 3 && tick8 != 5) {
                if (tick8 == 4) {
                    pendulumFrame = 2;
                }
            } else {
                pendulumFrame = 1;
            }
        } else {
            pendulumFrame = 4;
        }
        graphics.drawImage(imgCommon, sceneX + 79 - 114 - pendulumFrame * 20, sceneY + 38, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The source row is frame, or 1 for a dead pet, plus variant on the third frame or at night;
     * rows are 32 pixels high and the column comes from petX. Example: at night, frame 1 with
     * variant 2 gives row 3.
     */
    private void drawPet() {
        int row = this.frame;
        if (gameRef.petDead) {
            row = 1;
        }
        if (this.frame == 2 || !isDay) {
            row += variant;
        }
        if (gameRef.petDead) {
            graphics.setClip(homeX, homeY, 30, 32);
            graphics.drawImage(imgPet, (screenWidth - 30) / 2, deadY, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(homeX, homeY, 30, 32);
        graphics.drawImage(imgPet, homeX - petX, homeY - 32 * row, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Lays six 16-pixel icons along the bottom: spread over the full width, or 22 pixels apart
     * inside an inset scene, 2 pixels above the scene or screen bottom, whichever is higher. Icons
     * 0 to 4 show stats[0..4], icon 5 counts as full, and the selected one uses the second row of
     * icons.png. A stat under 25 is covered with background on blink 2 and 3, so it flashes.
     * Nothing is drawn for a dead pet.
     */
    private void drawMenuIcons() {
        int spacing = screenWidth / 6;
        int bottom = screenHeight - 2;
        int x = (spacing - 16) / 2;
        if (sceneX > 0) {
            spacing = 22;
            x = sceneX + (spacing - 16) / 2;
        }
        if (sceneY + 144 < screenHeight) {
            bottom = sceneY + 144 - 2;
        }
        if (!gameRef.petDead) {
            for (int icon = 0; icon < 6; icon++) {
                int level;
                if (icon < 5) {
                    level = (int) gameRef.stats[icon];
                } else {
                    level = 100;
                }
                graphics.setClip(x, bottom - 16, 16, 16);
                if (blink > 1 && level < 25) {
                    graphics.drawImage(imgDay, sceneX, sceneY, Graphics.LEFT | Graphics.TOP);
                } else if (icon == menuIndex - 1) {
                    graphics.drawImage(imgIcons, x - icon * 16, bottom - 16 - 16, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(imgIcons, x - icon * 16, bottom - 16, Graphics.LEFT | Graphics.TOP);
                }
                x += spacing;
            }
        }
    }

    /**
     * Advances the home counters and redraws. The pet frame changes every third call; a dead pet
     * still rising moves up 1 pixel on every call until it is 48 above deadY, then wanders by at
     * most 1 pixel each way every third call.
     */
    private void animateHome() {
        frameTick++;
        secondCounter++;
        stepCounter++;
        if (frameTick > 4) {
            frameTick = 0;
            frameIndex++;
            if (frameIndex > 99) {
                frameIndex = 0;
            }
        }
        // The clock is reread every 121 calls.
        if (secondCounter > 120) {
            secondCounter = 0;
            updateClock();
        }
        tick8 = (tick8 + 1) % 8;
        if (!floating && this.gameRef.petDead || stepCounter > 2) {
            stepCounter = 0;
            frame = Math.abs(jalneTix.random.nextInt()) % frameCount;
            if (this.gameRef.petDead) {
                if (!floating) {
                    homeY--;
                    if (homeY < deadY - 48) {
                        floating = true;
                    }
                } else {
                    int dy = Math.abs(jalneTix.random.nextInt()) % 3 - 1;
                    if (dy < 0) {
                        homeY++;
                    } else if (dy > 0) {
                        homeY--;
                    }
                    int dx = Math.abs(jalneTix.random.nextInt()) % 3 - 1;
                    if (dx < 0) {
                        homeX++;
                    } else if (dx > 0) {
                        homeX--;
                    }
                }
            }
        }
        drawHome();
    }

    /**
     * Paints the whole home view: sky and floor halves, the side margins when the picture is
     * inset, then the 132 by 144 picture with clock, window, pet, the death caption if any, and
     * the menu icons.
     */
    private void drawHome() {
        screenState = STATE_BUSY;
        graphics.setClip(originX, originY, viewW, viewH);
        if (isDay) {
            graphics.setColor(187, 210, 183);
        } else {
            graphics.setColor(139, 168, 251);
        }
        graphics.fillRect(originX, originY, viewW, viewH / 2);
        if (isDay) {
            graphics.setColor(163, 83, 83);
        } else {
            graphics.setColor(204, 204, 255);
        }
        graphics.fillRect(originX, originY + viewH / 2, viewW, viewH / 2);
        if (sceneX > 0) {
            // Fill the side margins with a perspective border
            int leftTop;
            int leftBottom;
            int rightTop;
            int rightBottom;
            if (isDay) {
                graphics.setColor(154, 189, 146);
                leftTop = sceneY + 1;
                leftBottom = sceneY + 144 - 23;
                rightTop = sceneY + 1;
                rightBottom = sceneY + 144 - 22;
            } else {
                leftTop = sceneY + 2;
                leftBottom = sceneY + 144 - 23;
                rightTop = sceneY + 2;
                rightBottom = sceneY + 144 - 22;
                graphics.setColor(17, 0, 153);
                graphics.drawLine(sceneX, leftTop - 1, 0, leftTop - sceneX - 1);
                graphics.setColor(51, 34, 238);
                graphics.drawLine(sceneX, leftTop - 2, 0, leftTop - sceneX - 2);
                graphics.drawLine(screenWidth - sceneX, rightTop - 1, screenWidth, rightTop - sceneX - 1);
                graphics.setColor(153, 68, 255);
                graphics.drawLine(sceneX, leftBottom + 3, 0, leftBottom + sceneX + 3);
                graphics.drawLine(sceneX, leftBottom + 4, 0, leftBottom + sceneX + 4);
                graphics.drawLine(screenWidth - sceneX, rightBottom + 3, screenWidth, rightBottom + sceneX + 3);
                graphics.drawLine(screenWidth - sceneX, rightBottom + 4, screenWidth, rightBottom + sceneX + 4);
                graphics.setColor(17, 0, 153);
                graphics.drawLine(sceneX, leftBottom + 1, 0, leftBottom + sceneX + 1);
                graphics.drawLine(sceneX, leftBottom + 2, 0, leftBottom + sceneX + 2);
                graphics.setColor(17, 17, 153);
                graphics.drawLine(screenWidth - sceneX, rightBottom + 1, screenWidth, rightBottom + sceneX + 1);
                graphics.drawLine(screenWidth - sceneX, rightBottom + 2, screenWidth, rightBottom + sceneX + 2);
                graphics.setColor(75, 123, 255);
            }
            // Each column outward moves the top edge up and the bottom edge down by one, so with
            // sceneX 20 column 0 reaches 20 pixels further each way than column 20; the right
            // margin mirrors this at screenWidth - x.
            for (int x = sceneX; x >= 0; x--) {
                graphics.drawLine(x, leftTop, x, leftBottom);
                graphics.drawLine(screenWidth - x, rightTop, screenWidth - x, rightBottom);
                leftTop--;
                leftBottom++;
                rightTop--;
                rightBottom++;
            }
        }
        // The picture goes over white, so transparent parts of the background image show white.
        graphics.setClip(sceneX, sceneY, 132, 144);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(sceneX, sceneY, 132, 144);
        graphics.drawImage(imgDay, sceneX, sceneY, Graphics.LEFT | Graphics.TOP);
        drawClock();
        if (isDay) {
            drawWindowDay();
        } else {
            drawWindowNight();
        }
        drawPet();
        // A second copy of the dead pet, row 0 of its sheet, stays at deadY below the caption area
        // while drawPet draws row 1 at the moving spot.
        if (gameRef.petDead) {
            canvas.setFonts(5, 0);
            canvas.drawText("Died of neglect!", originX, originY + viewH - canvas.glyphHeights[5] - 4, viewW,
                    canvas.glyphHeights[5], 0, 1);
            graphics.setClip(originX + (viewW - 30) / 2, deadY, 30, 32);
            graphics.drawImage(imgPet, originX + (viewW - 30) / 2, deadY, Graphics.LEFT | Graphics.TOP);
        }
        drawMenuIcons();
        repaintPending = true;
        screenState = STATE_HOME;
    }

    /**
     * Shows the status chart: a yellow field tiled with paw prints, the pet name (or "Status"
     * while the name is "?") at the top, age at the bottom, and five vertical bars over their stat
     * icons.
     */
    private void drawStatus() {
        screenState = STATE_BUSY;
        try {
            imgPaw = loadImage("/paw.png");
            imgIcons = loadImage("/icons.png");
            int halfHeight = imgPaw.getHeight() / 2;
            int halfWidth = imgPaw.getWidth() / 2;
            // rows = viewW / (4 * halfWidth); e.g. a 20-pixel paw on a 176-wide view gives 4 rows,
            // each with 5 pairs of prints stepping up to the right.
            int rows = viewW / (4 * halfWidth);
            graphics.setClip(originX, originY, viewW, viewH);
            graphics.setColor(253, 215, 0);
            graphics.fillRect(originX, originY, viewW, viewH);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col <= rows; col++) {
                    graphics.drawImage(imgPaw, originX + (4 + row) * col * halfWidth, originY + (row * 5 + 2 - col) * halfHeight, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(imgPaw, originX + ((4 + row) * col + 2) * halfWidth, originY + (row * 5 + 4 - col) * halfHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String title = "Status";
        if (gameRef.petName.compareTo("?") != 0) {
            title = gameRef.petName;
        }
        canvas.setFonts(5, 0);
        canvas.drawText(title, originX, originY + 4, viewW, canvas.glyphHeights[5], 0, 1);
        String ageText = "Age: " + gameRef.age;
        canvas.drawText(ageText, originX, originY + viewH - 2 - canvas.glyphHeights[5], viewW, canvas.glyphHeights[5], 0, 1);
        graphics.setColor(0, 0, 0);
        // Five equal columns across viewW - 10; the bar area is what remains after title, age
        // line, icon row and margins, starting one eighth down. Example: viewW 176 gives columns
        // 33 wide with the first icon 13 pixels in.
        int columnWidth = (viewW - 10) / 5;
        int x = originX + (columnWidth - 16) / 2 + 5;
        int space = viewH - 4 - 2 * (gameRef.canvas.glyphHeights[5] + 2) - 16 - 2;
        int barTop = originY + 4 + gameRef.canvas.glyphHeights[5] + space / 8;
        int barHeight = 7 * space / 8 - 4;
        int barWidth = 6;
        int barInset = (16 - barWidth) / 2;
        for (int stat = 0; stat < 5; stat++) {
            graphics.setClip(x, originY + viewH - canvas.glyphHeights[5] - 16 - 4, 16, 16);
            graphics.drawImage(imgIcons, x - stat * 16, originY + viewH - canvas.glyphHeights[5] - 16 - 4, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(x + barInset, barTop - 1, barWidth, barHeight + 2);
            graphics.setColor(224, 224, 224);
            graphics.fillRect(x + barInset, barTop - 1, barWidth - 1, barHeight + 1);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(x + barInset, barTop - 1, barWidth - 1, barHeight + 1);
            int level = (int) gameRef.stats[stat];
            if (level >= 50) {
                graphics.setColor(32, 237, 36);
            } else if (level >= 25) {
                graphics.setColor(247, 148, 29);
            } else {
                graphics.setColor(255, 16, 16);
            }
            // Fill is level percent of barHeight and at least 1, so an empty or negative stat
            // still shows a red sliver; e.g. level 40 in a 60-pixel bar fills 24 pixels in orange.
            int fill = level * barHeight / 100;
            if (fill < 1) {
                fill = 1;
            }
            graphics.fillRect(x + barInset + 1, barTop + barHeight - fill, barWidth - 2, fill);
            x += columnWidth;
        }
        repaintPending = true;
        screenState = STATE_STATUS;
    }

    /**
     * Bathing restores the bath stat by 100 capped at 100, restarts its decay clock and saves
     * before any image loads. A stat that had decayed to -20 comes back only to 80.
     */
    private void initBath() {
        updateClock();
        gameRef.statTimes[0] = System.currentTimeMillis();
        gameRef.stats[0] += 100L;
        if (gameRef.stats[0] > 100L) {
            gameRef.stats[0] = 100L;
        }
        gameRef.saveState();
        try {
            imgSprite = loadImage("/common.png");
            imgPet = loadImage("/" + breedName + "AS1.png");
            imgScene = loadImage("/bathroom.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws on every third call, toggling animFrame between 0 and 1.
     */
    private void animateBath() {
        subTick++;
        if (subTick > 2) {
            subTick = 0;
            animFrame = (animFrame + 1) % 2;
            drawBath();
        }
    }

    /**
     * Paints the bathroom: a wall of 19-pixel tiles above sceneY, a coloured floor below, fixed
     * pieces from bathroom.png and common.png, then the pet. An adult uses another scene piece,
     * with a chihuahua 4 left and 5 up and a random frame each draw; a puppy poodle is one sprite
     * and a puppy chihuahua two sprites in opposite phase.
     */
    private void drawBath() {
        screenState = STATE_BUSY;
        sceneY = originY + 58 + (viewH - 80) / 2;
        sceneX = originX + (viewW - 120) / 2;
        // One extra column and row cover partial tiles; tiles start centred on the view and are
        // clipped at its left, top and right. Example: viewW 176 gives 10 columns, 190 pixels,
        // starting 7 pixels left of originX.
        int columns = viewW / 19 + 1;
        int rows = sceneY / 19 + 1;
        int tileLeft = originX + (viewW - columns * 19) / 2;
        this.graphics.setClip(originX, originY, viewW, viewH);
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(originX, originY, viewW, viewH);
        this.graphics.setColor(102, 153, 153);
        this.graphics.fillRect(originX, sceneY, viewW, originY + viewH - sceneY);
        for (int row = 1; row <= rows; row++) {
            for (int col = 0; col < columns; col++) {
                int clipX = Math.max(tileLeft + col * 19, originX);
                int clipY = Math.max(sceneY - row * 19, originY);
                int clipWidth = 19;
                if (clipX + clipWidth > originX + viewW) {
                    clipWidth = 19 - (clipX + clipWidth - (originX + viewW));
                }
                this.graphics.setClip(clipX, clipY, clipWidth, 19);
                this.graphics.drawImage(imgScene, tileLeft + col * 19 - 0, clipY - 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        this.graphics.setClip(sceneX + 14, sceneY - 56, 17, 17);
        this.graphics.drawImage(imgSprite, sceneX + 14 - 0, sceneY - 56 - 47, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 33, sceneY - 56, 17, 17);
        this.graphics.drawImage(imgSprite, sceneX + 33 - 17, sceneY - 56 - 47, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 85, sceneY - 58, 36, 64);
        this.graphics.drawImage(imgScene, sceneX + 85 - 63, sceneY - 58 - 17, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 75, sceneY + 7, 50, 10);
        this.graphics.drawImage(imgScene, sceneX + 75 - 2, sceneY + 7 - 55, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 21, sceneY - 13, 62, 35);
        this.graphics.drawImage(imgScene, sceneX + 21 - 0, sceneY - 13 - 19, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 58, sceneY - 39, 28, 2);
        this.graphics.drawImage(imgScene, sceneX + 58 - 53, sceneY - 39 - 15, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 62, sceneY - 39, 8, 15);
        this.graphics.drawImage(imgScene, sceneX + 62 - 53, sceneY - 39 - 0, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 72, sceneY - 39, 8, 15);
        this.graphics.drawImage(imgScene, sceneX + 72 - 53, sceneY - 39 - 0, Graphics.LEFT | Graphics.TOP);
        if (this.gameRef.age > 6L) {
            this.graphics.setClip(sceneX + 19, sceneY - 26, 64, 34);
            this.graphics.drawImage(imgScene, sceneX + 19 - 0, sceneY - 26 - 65, Graphics.LEFT | Graphics.TOP);
            this.graphics.setClip(sceneX + 35 - 4 * (int) this.gameRef.breed, sceneY - 22 - 5 * (int) this.gameRef.breed, 30, 32);
            int petLeft = sceneX + 35 - 4 * (int) this.gameRef.breed - 0;
            int petTop = sceneY - 22 - 5 * (int) this.gameRef.breed - 0;
            this.graphics.drawImage(imgPet, petLeft, petTop - 32 * Math.abs(jalneTix.random.nextInt() % 2), Graphics.LEFT | Graphics.TOP);
        } else if (this.gameRef.breed == 0L) {
            this.graphics.setClip(sceneX + 88, sceneY - 48, 30, 32);
            this.graphics.drawImage(this.imgPet, sceneX + 88 - 60, sceneY - 48 - 0 - 32 * animFrame, Graphics.LEFT | Graphics.TOP);
        } else {
            this.graphics.setClip(sceneX + 61, sceneY - 18, 30, 32);
            this.graphics.drawImage(this.imgPet, sceneX + 61 - 30, sceneY - 18 - 0 - 32 * animFrame, Graphics.LEFT | Graphics.TOP);
            this.graphics.setClip(sceneX + 43, sceneY - 36, 30, 32);
            this.graphics.drawImage(this.imgPet, sceneX + 43 - 30, sceneY - 36 - 64 - 32 * (1 - animFrame), Graphics.LEFT | Graphics.TOP);
        }
        repaintPending = true;
        screenState = STATE_BATH;
    }

    /**
     * Sets the vet stat straight to 100, restarts its clock and saves, then loads images and
     * places the pet. An adult starts on sprite row 64 and a puppy poodle at the left on column
     * 30; a puppy chihuahua starts just off the left edge moving right 8 pixels per tick.
     */
    private void initVet() {
        updateClock();
        gameRef.statTimes[1] = System.currentTimeMillis();
        gameRef.stats[1] = 100L;
        gameRef.saveState();
        try {
            imgSprite = loadImage("/common.png");
            // A puppy chihuahua uses the AS2 sheet, every other pet the AS1 sheet.
            if (gameRef.breed == 1L && gameRef.age <= 6L) {
                imgPet = loadImage("/" + breedName + "AS2.png");
            } else {
                imgPet = loadImage("/" + breedName + "AS1.png");
            }
            imgScene = loadImage("/vet.png");
            sceneY = originY + 56 + (viewH - 80) / 2;
            sceneX = originX + (viewW - 120) / 2;
            velX = 0;
            velY = 0;
            if (gameRef.age > 6L) {
                petX = sceneX + 64;
                petY = sceneY - 32 - 3;
                offsetX = 0;
                offsetY = 64;
            } else {
                petX = sceneX + 13;
                petY = sceneY - 32 + 2;
                offsetX = 30;
                offsetY = 0;
                if (gameRef.breed == 1L) {
                    velX = 8;
                    petX = originX - 30;
                    petY = sceneY - 32 + 10;
                    offsetX = 0;
                    offsetY = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A puppy chihuahua moves on every call: past the right edge it turns, drops 20 pixels and
     * switches to row 64; past 30 pixels left of the view it turns back, rises 20 and returns to
     * row 0. velY is 0 from initVet. Other pets change pose every third call.
     */
    private void animateVet() {
        subTick++;
        if (this.gameRef.age <= 6L && this.gameRef.breed == 1L) {
            petX += velX;
            petY -= velY;
            this.animFrame = (this.animFrame + 1) % 2;
            if (petX > originX + viewW) {
                velX = -velX;
                velY = -velY;
                petY += 20;
                offsetX = 0;
                offsetY = 64;
            }
            if (petX < originX - 30) {
                velX = -velX;
                velY = -velY;
                petY -= 20;
                offsetX = 0;
                offsetY = 0;
            }
        } else if (subTick > 2) {
            subTick = 0;
            if (this.gameRef.age > 6L) {
                this.animFrame = Math.abs(jalneTix.random.nextInt()) % 2;
            } else {
                // Puppy poses are numbered 0 (row 0) and 1 or 2 (row 32 with animFrame 0 or 1);
                // previousFrame rebuilds that number so a pick more than one pose away is pulled
                // to 1. Example: from pose 0 a random 2 becomes 1, giving row 32 and animFrame 0.
                int previousFrame = this.animFrame;
                if (offsetY == 32) {
                    previousFrame++;
                }
                this.animFrame = Math.abs(jalneTix.random.nextInt()) % 3;
                if (Math.abs(this.animFrame - previousFrame) > 1) {
                    this.animFrame = 1;
                }
                if (this.animFrame == 0) {
                    offsetX = 30;
                    offsetY = 0;
                } else {
                    this.animFrame--;
                    offsetX = 30;
                    offsetY = 32;
                }
            }
        }
        drawVet();
    }

    /**
     * Paints the vet room, then the pet between two scene pieces: one piece is drawn before the
     * pet when velX <= 0 and after it when velX > 0, so the running chihuahua passes behind it on
     * its way right. The pet is clipped to the view and shifted 4 left and 5 up for a chihuahua.
     */
    private void drawVet() {
        screenState = STATE_BUSY;
        graphics.setClip(originX, originY, viewW, viewH);
        graphics.setColor(190, 208, 220);
        graphics.fillRect(originX, originY, viewW, viewH);
        graphics.setColor(131, 147, 202);
        graphics.fillRect(originX, sceneY, viewW, originY + viewH - sceneY);
        graphics.setClip(sceneX + 38, sceneY - 48, 17, 17);
        graphics.drawImage(imgSprite, sceneX + 38 - 0, sceneY - 48 - 47, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(sceneX + 56, sceneY - 48, 17, 17);
        graphics.drawImage(imgSprite, sceneX + 56 - 17, sceneY - 48 - 47, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(sceneX + 87, sceneY - 54, 21, 21);
        graphics.drawImage(imgScene, sceneX + 87 - 26, sceneY - 54 - 0, Graphics.LEFT | Graphics.TOP);
        if (velX <= 0) {
            graphics.setClip(sceneX + 41, sceneY - 30, 76, 50);
            graphics.drawImage(imgScene, sceneX + 41 - 28, sceneY - 30 - 22, Graphics.LEFT | Graphics.TOP);
        }
        if (petX <= originX + viewW) {
            int clipX = Math.max(petX - 4 * (int) gameRef.breed, originX);
            int clipWidth = 30;
            if (clipX + clipWidth > originX + viewW) {
                clipWidth = 30 - (clipX + clipWidth - (originX + viewW));
            } else if (clipX == originX) {
                clipWidth = 30 - (originX - (petX - 4 * (int) gameRef.breed));
            }
            graphics.setClip(clipX, petY - 5 * (int) gameRef.breed, clipWidth, 32);
            graphics.drawImage(imgPet, petX - 4 * (int) gameRef.breed - offsetX, petY - 5 * (int) gameRef.breed - offsetY - 32 * animFrame, Graphics.LEFT | Graphics.TOP);
        }
        if (velX > 0) {
            graphics.setClip(sceneX + 41, sceneY - 30, 76, 50);
            graphics.drawImage(imgScene, sceneX + 41 - 28, sceneY - 30 - 22, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(sceneX + 3, sceneY - 50, 26, 56);
        graphics.drawImage(imgScene, sceneX + 3 - 0, sceneY - 50 - 0, Graphics.LEFT | Graphics.TOP);
        repaintPending = true;
        screenState = STATE_VET;
    }

    /**
     * Playing raises the play stat by 75 capped at 100 and takes 25 each from food and bath, with
     * no lower bound here; state is saved before images load.
     */
    private void initPlay() {
        updateClock();
        this.gameRef.statTimes[3] = System.currentTimeMillis();
        this.gameRef.stats[3] += 75L;
        this.gameRef.stats[2] -= 25L;
        this.gameRef.stats[0] -= 25L;
        if (this.gameRef.stats[3] > 100L) {
            this.gameRef.stats[3] = 100L;
        }
        this.gameRef.saveState();
        try {
            imgSprite = loadImage("/common.png");
            imgScene = loadImage("/play.png");
            imgPet = loadImage("/" + breedName + "AS2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The sky piece lands at random inside the view: by day it is 76 wide, at night 11, hence
        // the different ranges. Example: viewW 176 puts the day piece 0 to 99 pixels from originX.
        int skyHeight = (viewH - 80) / 2 + 29;
        int sceneLeft = (viewW - 120) / 2;
        if (isDay) {
            dropX = -sceneLeft + Math.abs(jalneTix.random.nextInt()) % (viewW - 76);
            dropY = 68 + Math.abs(jalneTix.random.nextInt()) % (skyHeight - 17);
        } else {
            dropX = -sceneLeft + Math.abs(jalneTix.random.nextInt()) % (viewW - 11);
            dropY = 65 + Math.abs(jalneTix.random.nextInt()) % (skyHeight - 14);
            // At night the ten sky stars get positions relative to the view.
            for (int i = 0; i < 10; i++) {
                skyX[i] = this.originX + Math.abs(jalneTix.random.nextInt()) % viewW;
                skyY[i] = this.originY + Math.abs(jalneTix.random.nextInt()) % 62;
            }
        }
        // sceneY is the ground line. The pet starts fully off the left edge and the ball 30 pixels
        // further left, moving faster (11 against 8 per tick), so it overtakes the pet.
        sceneY = this.originY + 80 + (viewH - 80) / 2;
        sceneX = this.originX + (viewW - 120) / 2;
        velX = 8;
        velY = 2;
        offsetX = 0;
        offsetY = 0;
        petX = this.originX - 30;
        petY = sceneY - 32 + 8 + 8;
        ballX = this.originX - 60;
        ballY = sceneY - 32 + 8;
        ballDY = 10;
        ballDX = 11;
        jumping = false;
        // A wider view gets a higher throw.
        if (viewW > 150) {
            ballDY = 12;
        }
        if (this.gameRef.breed == 0L && this.gameRef.age > 6L || this.gameRef.breed == 1L && this.gameRef.age <= 6L) {
            hit = true;
        } else {
            hit = false;
        }
        if (jalneTix.random.nextInt() < 0) {
            ballMode = true;
        } else {
            ballMode = false;
        }
    }

    /**
     * One play step: pet and ball move, and while the ball is below y 0 its upward speed drops by
     * 1 per tick to a floor of -7, so it rises and then falls at up to 7 pixels per tick. Returns
     * true once the pet has run back off the left edge.
     */
    private boolean animatePlay() {
        boolean finished = false;
        petX += velX;
        petY -= velY;
        ballX += ballDX;
        ballY -= ballDY;
        if (ballY > 0 && ballDY > -7) {
            ballDY--;
        }
        animFrame = (animFrame + 1) % 2;
        if (isDay) {
            subTick++;
            if (subTick > 2) {
                dropX--;
                subTick = 0;
            }
        }
        // Turnaround at the right edge: directions flip, row 64 is used for the run back, and the
        // ball is thrown again from x 0 at 8 pixels each way.
        if (petX > originX + viewW) {
            velX = -velX;
            velY = -velY;
            offsetX = 0;
            offsetY = 64;
            ballX = 0;
            ballY = sceneY - 20;
            ballDX = 8;
            ballDY = 8;
        }
        // Jump of the adult chihuahua, from the start below: petY -10 at start, -5 at jumpTicks 1,
        // +5 at 2, then +10 with the landing pose at 3, a net 0. In ballMode landing catches the
        // ball: ballY 0 and no further movement.
        if (jumping && jumpTicks == 2) {
            offsetX = 0;
            offsetY = 64;
            petY += 10;
            jumpTicks++;
            if (ballMode) {
                ballY = 0;
                ballDX = 0;
                ballDY = 0;
            }
        } else if (jumping && jumpTicks < 2) {
            jumpTicks++;
            animFrame = 0;
            if (jumpTicks == 1) {
                petY -= 5;
            } else if (jumpTicks == 2) {
                petY += 5;
            }
        }
        // The jump starts on the run back when the ball two ticks ahead will be right of the pet
        // two ticks ahead.
        if (gameRef.breed == 1L && gameRef.age > 6L && velX < 0 && !jumping && ballX + 2 * ballDX > petX + 2 * velX) {
            jumping = true;
            offsetX = 60;
            offsetY = 0;
            jumpTicks = 0;
            animFrame = 0;
            petY -= 10;
        }
        // With velX -8 this means petX < originX - 38, the pet fully off the left edge.
        if (petX < originX + (-30 + velX)) {
            finished = true;
        }
        drawPlay();
        if (!finished) {
            canvas.repaint();
        }
        return finished;
    }

    /**
     * Paints the park: sky by time of day, the sky piece or random-coloured stars, fixed pieces of
     * common.png around play.png with green filling the ground and the area right of it, then pet
     * and ball. The ball shows ahead of the pet on the way out when hit is set, in flight behind
     * an adult chihuahua on the way back, and carried on row 64 in ballMode.
     */
    private void drawPlay() {
        screenState = STATE_BUSY;
        this.graphics.setClip(originX, originY, viewW, viewH);
        if (isDay) {
            this.graphics.setColor(0, 204, 255);
        } else {
            this.graphics.setColor(0, 0, 0);
        }
        this.graphics.fillRect(originX, originY, viewW, viewH);
        if (isDay) {
            drawClipped(sceneX + dropX, 76, sceneY - dropY, imgSprite, 41, 47, 17);
        } else {
            this.graphics.setClip(sceneX + dropX, sceneY - dropY, 11, 14);
            this.graphics.drawImage(imgSprite, sceneX + dropX - 110, sceneY - dropY - 0, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < 10; i++) {
                this.graphics.setClip(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(Math.abs(jalneTix.random.nextInt() % 256), Math.abs(jalneTix.random.nextInt() % 256),
                        Math.abs(jalneTix.random.nextInt() % 256));
                this.graphics.drawLine(skyX[i], skyY[i], skyX[i], skyY[i]);
            }
        }
        this.graphics.setClip(sceneX + 84, sceneY - 66, 25, 38);
        this.graphics.drawImage(imgSprite, sceneX + 84 - 0, sceneY - 66 - 0, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(originX, originY, viewW, viewH);
        this.graphics.setColor(0, 204, 0);
        this.graphics.drawImage(imgScene, sceneX - 6, sceneY - imgScene.getHeight(), Graphics.LEFT | Graphics.TOP);
        this.graphics.fillRect(originX, sceneY - 1, viewW, originY + viewH - sceneY + 1);
        this.graphics.fillRect(sceneX - 6 + imgScene.getWidth(), sceneY - imgScene.getHeight(),
                originX + viewW - (sceneX - 6 + imgScene.getWidth()), imgScene.getHeight());
        this.graphics.setClip(sceneX + 40, sceneY - 65, 25, 38);
        this.graphics.drawImage(imgSprite, sceneX + 40 - 0, sceneY - 65 - 0, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX - 9, sceneY - 38, 25, 38);
        this.graphics.drawImage(imgSprite, sceneX - 9 - 0, sceneY - 38 - 0, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 62, sceneY - 90, 52, 47);
        this.graphics.drawImage(imgSprite, sceneX + 62 - 25, sceneY - 90 - 0, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(sceneX + 9, sceneY - 56, 32, 47);
        this.graphics.drawImage(imgSprite, sceneX + 9 - 77, sceneY - 56 - 0, Graphics.LEFT | Graphics.TOP);
        // Pet frame from offsetX/offsetY plus 32 per animFrame.
        drawClipped(petX, 30, petY, imgPet, offsetX, offsetY + 32 * animFrame, 32);
        if (velX > 0 && hit) {
            drawClipped(ballX, 12, ballY, imgPet, 30 + (int) this.gameRef.breed * 30, 116, 12);
        } else if (this.gameRef.breed == 1L && this.gameRef.age > 6L && velX < 0 && ballY > 0) {
            drawClipped(ballX, 17, ballY, imgPet, 60, 88, 9);
        }
        if (offsetY == 64 && ballMode) {
            if (hit) {
                drawClipped(petX - 4 + animFrame + (int) this.gameRef.breed, 12, petY + 10 + 2 * (int) this.gameRef.breed + 5 * animFrame, imgPet,
                        42 + (int) this.gameRef.breed * 30, 116, 12);
            } else if (this.gameRef.breed == 0L) {
                drawClipped(petX - 7, 21, petY + 7 + 6 * animFrame, imgPet, 31, 88, 12);
            } else if (this.gameRef.breed == 1L && ballY == 0) {
                drawClipped(petX - 4, 17, petY + 12 + 6 * animFrame, imgPet, 60, 88, 9);
            }
        }
        repaintPending = true;
        screenState = STATE_PLAY;
    }

    /**
     * Eating while the food stat is already above 95 costs 10 of the vet stat; food then rises by
     * 50 capped at 100 and walk drops 10. Example: food 97 gives vet -10 and food 100.
     */
    private void initEat() {
        updateClock();
        this.gameRef.statTimes[2] = System.currentTimeMillis();
        if (this.gameRef.stats[2] > 95L) {
            this.gameRef.stats[1] -= 10L;
        }
        this.gameRef.stats[2] += 50L;
        this.gameRef.stats[4] -= 10L;
        if (this.gameRef.stats[2] > 100L) {
            this.gameRef.stats[2] = 100L;
        }
        this.gameRef.saveState();
        try {
            imgSprite = loadImage("/common.png");
            imgScene = loadImage("/kitchen.png");
            imgPet = loadImage("/" + breedName + "AS2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sceneY = originY + 43 + 2 * (viewH - 80) / 3;
        sceneX = originX + (viewW - 120) / 2;
        // Adults land at random on the floor. A puppy poodle goes about half the time to a random
        // x right of sceneX + 69, 46 above sceneY; otherwise a puppy sits at the fixed spot sceneX
        // + 16.
        if (this.gameRef.age > 6L) {
            if (this.gameRef.breed == 0L) {
                petX = 1 + Math.abs(jalneTix.random.nextInt()) % (screenWidth - 2 - 30);
                int floorTop = sceneY - 32 + 18;
                petY = floorTop + Math.abs(jalneTix.random.nextInt()) % (originY + viewH - sceneY - 14);
            } else {
                petX = 23 + Math.abs(jalneTix.random.nextInt()) % (originX + viewW - 2 - 30 - 22);
                int floorTop = sceneY - 32 + 18;
                petY = floorTop + Math.abs(jalneTix.random.nextInt()) % (originY + viewH - sceneY - 24);
            }
        } else {
            if (jalneTix.random.nextInt() < 0 && this.gameRef.breed == 0L) {
                int counterLeft = sceneX + 69;
                petX = counterLeft + Math.abs(jalneTix.random.nextInt()) % (originX + viewW - sceneX - 69 - 30);
                petY = sceneY - 46;
            } else {
                petX = sceneX + 16;
                petY = sceneY - 43;
            }
        }
    }

    /**
     * Every third call picks a random animFrame and redraws.
     */
    private void animateEat() {
        subTick++;
        if (subTick > 2) {
            subTick = 0;
            animFrame = Math.abs(jalneTix.random.nextInt()) % 2;
            drawEat();
            canvas.repaint();
        }
    }

    /**
     * Paints the kitchen: a wall of 24-pixel tiles above sceneY, the floor below, fixed pieces,
     * then three repeating rows that run to the view's right edge however wide it is, then the
     * pet.
     */
    private void drawEat() {
        screenState = STATE_BUSY;
        // Counts are sized so each row reaches the right edge. Example with originX 0, viewW 176
        // and sceneX 28: cupboards (176 - 99) / 15 + 1 = 6, shelves (176 - 92) / 31 + 1 = 3,
        // drawers (176 - 156) / 30 + 1 = 1.
        int cupboards = (originX + viewW - sceneX - 71) / 15 + 1;
        int shelves = (originX + viewW - sceneX - 64) / 31 + 1;
        int drawers = (originX + viewW - sceneX - 60 - 68) / 30 + 1;
        graphics.setClip(originX, originY, viewW, viewH);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(originX, originY, viewW, viewH);
        graphics.setColor(159, 96, 96);
        graphics.fillRect(originX, sceneY, viewW, originY + viewH - sceneY);
        int columns = viewW / 24 + 1;
        int rows = sceneY / 24 + 1;
        int tileLeft = originX + (viewW - columns * 24) / 2;
        for (int row = 1; row <= rows; row++) {
            for (int col = 0; col < columns; col++) {
                int clipX = Math.max(tileLeft + col * 24, originX);
                int clipY = Math.max(sceneY - row * 24, originY);
                int clipWidth = 24;
                if (clipX + clipWidth > originX + viewW) {
                    clipWidth = 24 - (clipX + clipWidth - (originX + viewW));
                }
                graphics.setClip(clipX, clipY, clipWidth, 24);
                graphics.drawImage(imgScene, clipX - 0, clipY - 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(sceneX + 7, sceneY - 54, 17, 17);
        graphics.drawImage(imgSprite, sceneX + 7 - 0, sceneY - 54 - 47, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(sceneX + 25, sceneY - 54, 17, 17);
        graphics.drawImage(imgSprite, sceneX + 25 - 17, sceneY - 54 - 47, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(sceneX, sceneY - 27, 57, 44);
        graphics.drawImage(imgScene, sceneX - 17, sceneY - 27 - 32, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(sceneX + 60, sceneY - 17, 68, 31);
        graphics.drawImage(imgScene, sceneX + 60 - 56, sceneY - 17 - 0, Graphics.LEFT | Graphics.TOP);
        // The width expression reduces to originX + viewW - sceneX - 71, the space from the first
        // cupboard to the right edge; 77 in the example above.
        graphics.setClip(sceneX + 71, sceneY - 17 - 22, 15 * cupboards - (sceneX + 71 + 15 * cupboards - (originX + viewW)), 22);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(sceneX + 71, sceneY - 17 - 22, 15 * cupboards - (sceneX + 71 + 15 * cupboards - (originX + viewW)), 22);
        for (int i = 0; i < cupboards; i++) {
            int x = sceneX + 71 + i * 15;
            int width = 15;
            if (x + width > originX + viewW) {
                width = 15 - (x + width - (originX + viewW));
            }
            graphics.setClip(x, sceneY - 17 - 22, width, 22);
            graphics.drawImage(imgScene, x - 0, sceneY - 17 - 22 - 24, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < shelves; i++) {
            int x = sceneX + 64 + i * 31;
            int width = 31;
            if (x + width > originX + viewW) {
                width = 31 - (x + width - (originX + viewW));
            }
            graphics.setClip(x, sceneY - 71, width, 32);
            graphics.drawImage(imgScene, x - 24, sceneY - 71 - 0, Graphics.LEFT | Graphics.TOP);
        }
        // Each drawer unit is two 15-pixel halves from different source columns; a half past the
        // edge is trimmed, and a right half wholly past it gets width 0.
        for (int i = 0; i < drawers; i++) {
            int x = sceneX + 59 + 68 + i * 30;
            int leftWidth = 15;
            int rightWidth = 15;
            if (x + leftWidth > originX + viewW) {
                leftWidth = 15 - (x + leftWidth - (originX + viewW));
                rightWidth = 0;
            } else if (x + leftWidth + rightWidth > originX + viewW) {
                rightWidth = 15 - (x + leftWidth + rightWidth - (originX + viewW));
            }
            graphics.setClip(x, sceneY - 17, leftWidth, 31);
            graphics.drawImage(imgScene, x - 71, sceneY - 17 - 0, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(x + 15, sceneY - 17, rightWidth, 31);
            graphics.drawImage(imgScene, x + 15 - 109, sceneY - 17 - 0, Graphics.LEFT | Graphics.TOP);
        }
        // An adult chihuahua gets an extra 22 by 15 piece below and left of its sprite and uses
        // rows 64 and 96.
        if (gameRef.breed == 1L && gameRef.age > 6L) {
            graphics.setClip(petX - 4, petY + 23, 22, 15);
            graphics.drawImage(imgPet, petX - 4 - 60, petY + 23 - 73, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(petX, petY, 30, 32);
            graphics.drawImage(imgPet, petX - 30, petY - 64 - 32 * animFrame, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(petX, petY, 30, 32);
            graphics.drawImage(imgPet, petX - 30, petY - 0 - 32 * animFrame, Graphics.LEFT | Graphics.TOP);
        }
        repaintPending = true;
        screenState = STATE_EAT;
    }

    /**
     * Walking raises the walk stat by 66 capped at 100 and takes 10 each from food and bath; then
     * it resets the scroll and places the sky piece or ten stars at random as offsets from the
     * moving scene.
     */
    private void initWalk() {
        updateClock();
        this.gameRef.statTimes[4] = System.currentTimeMillis();
        this.gameRef.stats[4] += 66L;
        this.gameRef.stats[2] -= 10L;
        this.gameRef.stats[0] -= 10L;
        if (this.gameRef.stats[4] > 100L) {
            this.gameRef.stats[4] = 100L;
        }
        this.gameRef.saveState();
        try {
            imgSprite = loadImage("/common.png");
            imgScene = loadImage("/walk.png");
            imgPet = loadImage("/" + breedName + "AS2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // skyHeight comes from viewW; e.g. viewW 176 gives 45, so the day piece sits 75 to 102
        // pixels above the ground.
        int skyHeight = (viewW - 80) / 3 + 13;
        subTick = 0;
        walkScroll = -60;
        animFrame = 0;
        if (isDay) {
            dropX = -67 + Math.abs(jalneTix.random.nextInt()) % 124;
            dropY = 75 + Math.abs(jalneTix.random.nextInt()) % (skyHeight - 17);
        } else {
            dropX = -67 + Math.abs(jalneTix.random.nextInt()) % 229;
            dropY = 72 + Math.abs(jalneTix.random.nextInt()) % (skyHeight - 14);
            for (int i = 0; i < 10; i++) {
                skyX[i] = -67 + Math.abs(jalneTix.random.nextInt()) % 240;
                skyY[i] = 58 + Math.abs(jalneTix.random.nextInt()) % skyHeight;
            }
        }
    }

    /**
     * Scrolls the scene 3 px per tick. Returns true after 40 ticks, when walkScroll reaches 60.
     */
    private boolean animateWalk() {
        boolean finished = false;
        walkScroll += 3;
        if (isDay) {
            dropX += 2;
        }
        animFrame = (animFrame + 1) % 2;
        drawWalk();
        if (walkScroll >= 60) {
            finished = true;
        }
        return finished;
    }

    /**
     * The pet stays at the view's left edge while the scenery slides left by walkScroll. The day
     * cloud's +2 per tick against the 3-px scroll gives a net drift of 1 px left.
     */
    private void drawWalk() {
        screenState = STATE_BUSY;
        // groundY sits a third of the spare height below 71. left is the scene's left edge moved
        // by walkScroll: 60 right of centre at the start and 60 left at the end.
        int groundY = originY + 71 + (viewH - 80) / 3;
        int left = originX + (viewW - 120) / 2 - walkScroll;
        this.graphics.setClip(originX, originY, viewW, viewH);
        if (isDay) {
            this.graphics.setColor(0, 204, 255);
        } else {
            this.graphics.setColor(0, 0, 0);
        }
        this.graphics.fillRect(originX, originY, viewW, groundY - 3);
        this.graphics.setColor(204, 204, 154);
        this.graphics.fillRect(originX, groundY - 3, viewW, 3);
        this.graphics.setColor(75, 75, 75);
        this.graphics.fillRect(originX, groundY, viewW, originY + viewH - groundY);
        if (isDay) {
            drawClipped(left + dropX, 76, groundY - dropY, imgSprite, 41, 47, 17);
        } else {
            this.graphics.setClip(originX, originY, viewW, viewH);
            for (int i = 0; i < 10; i++) {
                this.graphics.setColor(Math.abs(jalneTix.random.nextInt() % 256), Math.abs(jalneTix.random.nextInt() % 256),
                        Math.abs(jalneTix.random.nextInt() % 256));
                this.graphics.drawLine(left + skyX[i], groundY - skyY[i], left + skyX[i], groundY - skyY[i]);
            }
            drawClipped(left + dropX, 11, groundY - dropY, imgSprite, 110, 0, 14);
        }
        drawClipped(left + 84, 25, groundY - 55, imgSprite, 0, 0, 38);
        drawClipped(left - 21, 25, groundY - 52, imgSprite, 0, 0, 38);
        drawClipped(left + 5, 52, groundY - 52, imgSprite, 25, 0, 47);
        drawClipped(left + 109, 52, groundY - 54, imgSprite, 25, 0, 47);
        drawClipped(left + 24, 69, groundY - 58, imgScene, 16, 0, 55);
        // Two rows of 15 repeated 7-pixel pieces, 105 pixels each, scroll with the scene.
        for (int i = 0; i < 15; i++) {
            drawClipped(left - 66 + i * 7, 7, groundY - 24, imgScene, 0, 34, 21);
            drawClipped(left + 74 + i * 7, 7, groundY - 24, imgScene, 0, 34, 21);
        }
        drawClipped(left - 56, 32, groundY - 50, imgSprite, 77, 0, 47);
        drawClipped(left, 9, groundY - 14, imgScene, 7, 42, 13);
        drawClipped(left + 146, 9, groundY - 14, imgScene, 7, 42, 13);
        // The pet stays at the view's left edge: a 30 by 32 frame, then a 21 by 16 piece that bobs
        // 2 pixels with animFrame and, for a chihuahua, shifts its source by 6 pixels on alternate
        // frames.
        this.graphics.setClip(originX, groundY + 9 - 32, 30, 32);
        this.graphics.drawImage(imgPet, originX - 0, groundY + 9 - 32 - 0 - 32 * animFrame, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(originX, groundY + 13 - 32 + 2 * animFrame, 21, 16);
        this.graphics.drawImage(imgPet, originX - 30 - 30 * (int) this.gameRef.breed - (1 - animFrame) * (int) this.gameRef.breed * 6,
                groundY + 13 - 32 + 2 * animFrame - 100, Graphics.LEFT | Graphics.TOP);
        repaintPending = true;
        screenState = STATE_WALK;
    }

    /**
     * Opens the shelter with breed 0 preselected and shelterCloudX at its start; sceneY is the
     * grass line.
     */
    private void initShelter() {
        updateClock();
        gameRef.breed = 0L;
        sceneY = originY + 26 + (viewH - 80) / 2;
        sceneX = originX + (viewW - 120) / 2;
        shelterCloudX = sceneX + 21;
        try {
            imgSprite = loadImage("/common.png");
            imgScene = loadImage("/shelter.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * subTick is reset on every call, so shelterCloudX moves 1 pixel left each tick and, once its
     * 76-pixel piece is past the left edge, jumps to the right edge.
     */
    private void animateShelter() {
        subTick++;
        if (subTick > 0) {
            subTick = 0;
            shelterCloudX--;
            if (shelterCloudX < originX - 76) {
                shelterCloudX = originX + viewW;
            }
            drawShelter(true);
        }
    }

    /**
     * Paints the shelter scene and then the breed choice; every call in this class passes full as
     * true.
     */
    private void drawShelter(boolean full) {
        screenState = STATE_BUSY;
        if (full) {
            graphics.setClip(originX, originY, viewW, viewH);
            graphics.setColor(0, 204, 255);
            graphics.fillRect(originX, originY, viewW, viewH);
            graphics.setColor(0, 255, 24);
            graphics.fillRect(originX, sceneY, viewW, viewH);
            int clipX = Math.max(shelterCloudX, originX);
            int clipWidth = 76;
            if (clipX + clipWidth > originX + viewW) {
                clipWidth = 76 - (clipX + clipWidth - (originX + viewW));
            }
            graphics.setClip(clipX, sceneY - 49, clipWidth, 17);
            graphics.drawImage(imgSprite, shelterCloudX - 41, sceneY - 49 - 47, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(sceneX - 6, sceneY - 47, 32, 47);
            graphics.drawImage(imgSprite, sceneX - 6 - 77, sceneY - 47 - 0, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(sceneX + 69, sceneY - 36, 7, 6);
            graphics.drawImage(imgScene, sceneX + 69 - 34, sceneY - 36 - 47, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(sceneX + 84, sceneY - 45, 7, 6);
            graphics.drawImage(imgScene, sceneX + 84 - 34, sceneY - 45 - 47, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(sceneX - 3, sceneY - 26, 126, 43);
            graphics.drawImage(imgScene, sceneX - 3 - 80, sceneY - 26 - 0, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(sceneX, sceneY + 38, 127, 12);
            graphics.drawImage(imgScene, sceneX - 87, sceneY + 38 - 68, Graphics.LEFT | Graphics.TOP);
            if (originY + viewH > sceneY + 44 + 15 + 12) {
                // Zig-zag row of flowers along the bottom edge
                int x = originX + 4;
                int y = originY + viewH - 2;
                // Pieces alternate between the view bottom and half the free space above it.
                // Example: 31 free pixels below sceneY + 59 give step -15, so pieces sit at y, y -
                // 15, y and so on, (viewW - 17) / 17 + 1 of them.
                int step = -(originY + viewH - sceneY - 44 - 15) / 2;
                int count = (viewW - 17) / 17;
                for (int i = 0; i <= count; i++) {
                    graphics.setClip(x, y - 15, 17, 15);
                    graphics.drawImage(imgScene, x - 126, y - 15 - 43, Graphics.LEFT | Graphics.TOP);
                    x += 17;
                    y += step;
                    step = -step;
                }
            }
            // Choosing the chihuahua needs a verified login: Select is withdrawn and a hint shown,
            // worded by whether any login was entered. hintShown lets the poodle branch restore
            // Select later.
            if (this.gameRef.breed == 1L && !this.gameRef.loginVerified) {
                String hint = "To choose, enter login on options screen.";
                if (login.compareTo("?") != 0) {
                    hint = "To choose this pet, verify login by sharing stats.";
                }
                this.canvas.setFonts(5, 0);
                // The hint spans the full view width, computed the same way as originX and viewW.
                this.canvas.drawText(hint, Math.max(0, (this.screenWidth - jalneTix.SCREEN_WIDTH) / 2), sceneY + 30 + 6,
                        Math.min(this.screenWidth, jalneTix.SCREEN_WIDTH), this.canvas.glyphHeights[5] * 3, 0, 1);
                this.canvas.removeCommand(this.canvas.selectCommand);
                hintShown = true;
            } else if (hintShown) {
                this.canvas.addCommand(this.canvas.selectCommand);
            }
        }
        drawBreedChoice();
        repaintPending = true;
        screenState = STATE_SHELTER;
    }

    /**
     * Loads the heaven images and resets cloudX/cloudY and birdX/birdY to their start offsets.
     */
    private void initHeaven() {
        try {
            imgSprite = loadImage("/common.png");
            imgPet = loadImage("/" + breedName + "Dead.png");
            imgScene = loadImage("/heaven.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        cloudX = 9;
        cloudY = -66;
        birdX = 61;
        birdY = -75;
        subTick = 0;
    }

    /**
     * flip is chosen again on every call; every fifth call birdX, birdY, cloudX and cloudY each
     * move by -1, 0 or +1.
     */
    private void animateHeaven() {
        if (jalneTix.random.nextInt() < 0) {
            flip = true;
        } else {
            flip = false;
        }
        subTick++;
        if (subTick > 4) {
            subTick = 0;
            int step = Math.abs(jalneTix.random.nextInt()) % 3 - 1;
            if (step < 0) {
                birdX++;
            } else if (step > 0) {
                birdX--;
            }
            step = Math.abs(jalneTix.random.nextInt()) % 3 - 1;
            if (step < 0) {
                birdY++;
            } else if (step > 0) {
                birdY--;
            }
            step = Math.abs(jalneTix.random.nextInt()) % 3 - 1;
            if (step < 0) {
                cloudX++;
            } else if (step > 0) {
                cloudX--;
            }
            step = Math.abs(jalneTix.random.nextInt()) % 3 - 1;
            if (step < 0) {
                cloudY++;
            } else if (step > 0) {
                cloudY--;
            }
        }
        drawHeaven();
    }

    /**
     * Positions come from baseX and baseY, taken from the full screen size rather than the view,
     * plus the wandering offsets. The pet rides on the cloud piece, 15 right and 5 down, using a
     * random one of rows 64 and 96 each frame.
     */
    private void drawHeaven() {
        screenState = STATE_BUSY;
        int baseY = 80 + (screenHeight - 80) / 2;
        int baseX = (screenWidth - 120) / 2;
        graphics.setClip(originX, originY, viewW, viewH);
        graphics.setColor(0, 204, 255);
        graphics.fillRect(originX, originY, viewW, viewH);
        drawClipped(baseX + birdX, 54, baseY + birdY, imgScene, 59, 0, 46);
        if (flip) {
            drawClipped(baseX + birdX + 28, 8, baseY + birdY + 12, imgScene, 61, 48, 6);
        }
        drawClipped(baseX + cloudX, 59, baseY + cloudY, imgScene, 0, 0, 58);
        drawClipped(baseX + cloudX + 15, 30, baseY + cloudY + 5, imgPet, 0, 64 + Math.abs(jalneTix.random.nextInt()) % 2 * 32, 32);
        this.canvas.setFonts(5, 0);
        this.canvas.drawText("Died happy of old age.", originX, originY + viewH - 2 * this.canvas.glyphHeights[5] - 4, viewW,
                2 * this.canvas.glyphHeights[5], 0, 1);
        repaintPending = true;
        screenState = STATE_HEAVEN;
    }

    /**
     * The neglect death scene is the home scene with the dead-pet setup inside initHome.
     */
    private void initDeath() {
        initHome();
    }

    /**
     * drawHome ends by setting STATE_HOME, so the state is put back to STATE_DEAD afterwards.
     */
    private void drawDeath() {
        screenState = STATE_BUSY;
        drawHome();
        repaintPending = true;
        screenState = STATE_DEAD;
    }

    /**
     * Draws two 30 by 30 tabs and two 40 by 40 portraits, breed 0 on the left and 1 on the right.
     * The selected tab uses the source row 30 pixels down in shelter.png; the selected portrait
     * switches between two 40-pixel rows on a random coin each draw, so it moves while the other
     * stays still.
     */
    private void drawBreedChoice() {
        int coin = jalneTix.random.nextInt();
        graphics.setClip(sceneX + 15, sceneY + 5, 30, 30);
        if (this.gameRef.breed == 0L) {
            graphics.drawImage(imgScene, sceneX + 15 - 206, sceneY + 5 - 0 - 30, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(imgScene, sceneX + 15 - 206, sceneY + 5 - 0, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(sceneX + 75, sceneY + 5, 30, 30);
        if (this.gameRef.breed == 1L) {
            graphics.drawImage(imgScene, sceneX + 75 - 206, sceneY + 5 - 0 - 30, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(imgScene, sceneX + 75 - 206, sceneY + 5 - 0, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(sceneX + 10, sceneY, 40, 40);
        if (this.gameRef.breed == 0L && coin < 0) {
            graphics.drawImage(imgScene, sceneX + 10, sceneY - 40, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(imgScene, sceneX + 10, sceneY, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(sceneX + 70, sceneY, 40, 40);
        if (this.gameRef.breed == 1L && coin < 0) {
            graphics.drawImage(imgScene, sceneX + 70 - 40, sceneY - 40, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(imgScene, sceneX + 70 - 40, sceneY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
