/*
 * Runs the menu side of a MIDP pet game: the logo and splash, a five-item main menu, and the help,
 * about, options and stats screens, all drawn into the canvas's back buffer. Keys and commands
 * come in through handleKey and handleCommand, which change screenState, menuIndex or
 * selectedOption and then redraw with drawMenu or a show method. refreshScreen runs on each tick:
 * it adds soft commands once a slide has ended, flushes pending repaints and moves on the timed
 * splash and upload displays. screenState also works as a lock: drawing sets TRANSITION_STATE, and
 * waitForTransition polls until that state clears. Option edits go through LCDUI forms and then
 * return to the canvas, while stats uploads go to the midlet's worker and come back through
 * onUploadFinished.
 */
package jalnetix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Also serves as the command listener for its own text-entry forms, so their OK and Cancel
 * commands come back through commandAction.
 */
public class PetScreen implements CommandListener
{
    
    /**
     * Owning midlet; it supplies the canvas, display, worker, game screen and the saved counters
     * this screen reads and writes.
     */
    private jalneTix midlet;
    /**
     * Menu item numbers, counted from 1 in the same order as the PLAY|OPTIONS|STATS|HELP|ABOUT
     * text that drawMenu draws; menuIndex holds one of them.
     */
    public static final int      MENU_PLAY = 1;
    public static final int      MENU_OPTIONS = 2;
    public static final int      MENU_STATS = 3;
    public static final int      MENU_HELP = 4;
    public static final int      MENU_ABOUT = 5;      
    /**
     * Values for screenState, together with the private ones below. They share one number space
     * with each other but not with the MENU_ items, so MENU_HELP and MENU_STATE can both be 4.
     */
    public static final int      ABOUT_STATE = 6;
    public static final int      OPTIONS_STATE = 7;
    public static final int      STATS_STATE = 8;
    public static final int      PROGRESS_STATE = 12;
    /**
     * Height in pixels of the title bar that drawTextPanel draws; the list panel starts just below
     * it.
     */
    private static final int     LINE_HEIGHT = 13;
    private static final int     DIR_FORWARD = 1;
    private static final int     MENU_STATE = 4;
    private static final int     HELP_STATE = 5;
    /**
     * Side length in pixels of the square menu pointer; the same width is also kept free at the
     * right edge of list areas.
     */
    private static final int     ICON_SIZE = 8;
    private static final int     LAST_OPTION = 9; // index of the last option line, the pet name; the login is the line before it
    private static final int     DEFAULT_SELECTION = 1; 
    private static final int     SPLASH_STATE = 2;
    private static final int     TRANSITION_STATE = 3;
    /**
     * Time the post-upload progress bar takes to fill, which is also how long a successful share
     * waits before Back is offered.
     */
    private static final int     PROGRESS_DURATION_MS = 5000;
    
    /**
     * Shared timer: set when the logo is drawn, for the splash timeout, and again when an upload
     * finishes, for the progress bar. Zero means the bar has run its full time.
     */
    private long startTime;

    private int menuIndex = DEFAULT_SELECTION; // menu highlight position
    /**
     * Canvas, screen size and back-buffer graphics are copied in showScreen; every drawing method
     * relies on them.
     */
    private GameCanvas   canvas;
    private int          screenWidth;        // screen dimensions
    private int          screenHeight;
    private Graphics	 graphics;
    /**
     * Held at TRANSITION_STATE while a screen is being drawn, which waitForTransition and drawList
     * rely on.
     */
    public int           screenState = 1;    // current screen
    private boolean repaintPending = false;  // if true, repaint flushed at next tick.
    private boolean commandsDirty = false;   // if true, when screen visible, commands added.
    /**
     * Direction of the slide that opened the current screen, set in activateMenuItem; goBack
     * slides the opposite way.
     */
    private int selectionDx = 0;
    private int selectionDy = 0;
    private int scrollOffset = 0;         // line index of first item shown in a list
    /**
     * True on the help, about, options and stats screens, where arrow keys scroll the list or move
     * the option highlight instead of the menu pointer.
     */
    private boolean inList = false;
    /**
     * True while waitForTransition is polling; refreshScreen skips its flush during that time.
     */
    private boolean busy = false;

    // menu graphics
    private Image logoImage = null;
    private Image splashImage = null;
    private Image pointerImage = null;
    
    /**
     * List box set by drawTextPanel and used by every list draw; showOptions then moves listY down
     * and shrinks listHeight to centre the options.
     */
    private int listX, listY, listWidth, listHeight;
    /**
     * Text of the current list, with '|' separating lines; each show method rebuilds it.
     */
    private String bodyText = "";
    /**
     * lineCount comes from canvas.countLines after each rebuild; linesPerPage is the list height
     * divided by the small font height.
     */
    private int lineCount = 0;
    private int linesPerPage = 0;
    /**
     * Passed to canvas.drawText: 0 for help and 1 for the other lists.
     */
    private int textStyle;    
    /**
     * Line index of the highlighted entry on the options screen. scrollList keeps it between 1 and
     * lineCount-1 and steps over the blank and header lines.
     */
    private int selectedOption;
    /**
     * When true, handleKey sends most keys to activateOption; moving the selection or pressing
     * fire clears it.
     */
    private boolean pendingRedraw = false;
    /**
     * Filler between a label and its value: spaces on the options screen, dots on the stats
     * screen, and leading '|' lines on the about screen. buildOptionsText reads whatever is stored
     * here, so showOptions has to recompute it first.
     */
    private String padding = "";
        
    // text lines for help text
    private String helpText = "http://www.pocketpaw.example for full help and tips.||`Object:|Take good care of your pet so it will live a long and happy life.||Monitor your pet's status daily and take action when status is low.||Use the left and right arrow keys to choose a pet or an action.||Your pet will die if health goes to zero, so monitor it closely.||`Statistics|You can view various statistics concerning your play on the stats screen.  Upload your stats to see how well you rank versus others (no subscription needed).  Use the Name and Key fields on the options screen to customize your screen name on our high scores list.  See our website for details.||`Pet Choice|Enter your Pocketpaw screen name and password on the options screen, then share your stats (this verifies your userid) to enable the ability to choose the second pet.  If you don't have a user id, register at www.pocketpaw.example.  It's free!";
    
    // about text
    private String aboutText = "MobilePet Dog||Version " + jalneTix.VERSION + "||© 2005|Pocketpaw Games"; 

    // upload state    
    private int uploadState = 0;     
    /**
     * Server message shown on the stats screen after a failed share, empty otherwise. uploadState
     * is 0 for the plain stats, 1 while connecting and 2 once the upload has returned.
     */
    private String responseText = "";
    
    // text input forms
    private Form loginForm;
    /**
     * Login form fields, built on first use in activateOption and read back by saveOptions; the
     * Password field's value is stored in gameScreen.ownerName.
     */
    private TextField userIdField;
    private TextField passwordField;
    /**
     * Single-field form reused for text entry, at present the pet name.
     */
    private Form nameForm;
    private TextField nameField;
    private int dotCount;   // ticks since the last progress dot
    /**
     * True from uploadStats until onUploadFinished or goBack; it blocks list scrolling and decides
     * whether onUploadFinished acts at all.
     */
    private boolean uploading = false;   
    private boolean imageShown = false;  // so image only displayed once
    /**
     * Adds up digit keys: '6' adds 1, '7' adds 8, '8' adds 64 and '9' adds 1024, while '5' acts on
     * the total and then resets it to 0. Because it starts at 2048, no total matches until a '5'
     * has cleared it; for example the keys 5, 6, 5 give 0, then 1, then set cheatEnabled.
     */
    private int cheatMask = 2048; 

    
    // construct
    public PetScreen(jalneTix midlet)
    {
        this.midlet = midlet;
    }
    
    // show the first screen on startup
    public void showScreen(boolean logo)
    {
        canvas = midlet.canvas;
        screenWidth = canvas.canvasWidth;
        screenHeight = canvas.canvasHeight;
        graphics = canvas.backGraphics;
        // With the logo flag set, the logo is drawn at once and startTime is set, which starts the
        // splash timeout that refreshScreen checks.
        if (logo)
        {
            drawLogo();
            canvas.activeScreen = GameCanvas.MODE_MENU;
        }
    }

    // show splash screen, for a while
    public void showSplash()
    {
       // Only changes the state: refreshScreen returns to the main menu 4000 ms after startTime,
       // and any key does so sooner.
       screenState = SPLASH_STATE;
    }

    public void commandAction(Command command, Displayable object)
    {
        // Commands from the login and name forms are forwarded to the midlet's menu handler.
        midlet.menu.handleCommand(command);
    }    
        
    // draw the initial logo screen
    private void drawLogo()
    {
        // clear the back screen first
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // load pet logo
        try
        {
            // The logo is loaded on demand and dropped after drawing unless cacheImages is set; if
            // loading fails, the exception is swallowed and only the white screen is shown.
            if (logoImage == null)
            {
                logoImage = Image.createImage("/logo.png");
            }
            
            // draw pet logo
            graphics.drawImage(logoImage, screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
            if (!midlet.cacheImages)
            {
                logoImage = null; // free memory
            }
        }
        catch (Exception e)
        {}
        
        // Pushes the back buffer to the display straight away, then starts the splash timer.
        canvas.repaint();
        canvas.serviceRepaints();
        startTime = System.currentTimeMillis();
        
    }
    
    private void startPlay()
    {
        // The menu's commands are removed before the game screen takes over the canvas.
        canvas.removeCommand(canvas.okCommand);
        canvas.removeCommand(canvas.backCommand);
        canvas.removeCommand(canvas.exitCommand);
        canvas.removeCommand(canvas.selectCommand);
        // The play start time is saved along with the state before menu resources are released.
        midlet.playStartTime = System.currentTimeMillis();
        midlet.saveState();
        resetGame();
        midlet.gameScreen.open();
    }
    
    private void applyTheme()
    {
        // apply graphical style to text
        canvas.setFonts(0, 1);
        // Undoes what drawMenu and showOptions change: the highlight is set to -1, and line
        // spacing returns to 0 so the previous screen's spacing does not carry over.
        canvas.setHighlight(-1, -1);
        canvas.setTextColors(0x00A5C7DB, 0x00FAD404);
        canvas.lineSpacing = 0;        
    }
    
    public void showMainMenu(boolean first)
    {
        // Setting the transition state first makes callers of waitForTransition wait until
        // drawMenu sets MENU_STATE.
        screenState = TRANSITION_STATE;
        canvas.activeScreen = GameCanvas.MODE_MENU;
        applyTheme();
        menuIndex = DEFAULT_SELECTION;

        // Images may have been released when a sub-screen was opened, so they are reloaded before
        // drawing.
        loadAssets();
        
        drawMenu();
        // The first showing slides the menu in, and refreshScreen adds Select and Exit once
        // canvas.scrolling has ended; otherwise the commands are added at once.
        if (first)
        {
            commandsDirty = true;
            canvas.startScroll(1, 0);
        }
        else
        {
            canvas.addCommand(canvas.selectCommand);
            canvas.addCommand(canvas.exitCommand);
        }
    }
    
    // wait up to about a second for a pending redraw to finish
    private void waitForTransition()
    {    	 
        // Polls every 20 ms at most 50 times, so for about one second, and then returns even if
        // the state is still TRANSITION_STATE. busy stops refreshScreen from flushing a half-drawn
        // buffer in the meantime.
        busy = true;
        int count = 50;
        while (screenState == TRANSITION_STATE && count > 0)
        {
            try
            {
                Thread.sleep(20);
                count--;
            }
            catch (Exception e) {}
        }
         busy = false;    	
    }

    /**
     * Returns to the main menu from any sub-screen: it drops the sub-screen commands and list
     * state, saves, redraws the menu and slides opposite to the entry slide. For example, options
     * opened with (-1,-1), so going back slides (1,1). refreshScreen adds Select and Exit after
     * the slide.
     */
    private void goBack()
    {        	
        // Clearing this means onUploadFinished ignores any upload result that arrives later.
        uploading = false;
        canvas.removeCommand(canvas.okCommand);
        canvas.removeCommand(canvas.selectCommand);
        canvas.removeCommand(canvas.backCommand);
        canvas.removeCommand(canvas.shareCommand);
        canvas.removeCommand(canvas.changeCommand);
        inList = false;
        scrollOffset = 0;
        uploadState = 0;
        midlet.saveState();
        loadAssets();
        drawMenu();
        commandsDirty = true;
        canvas.startScroll(-selectionDx, -selectionDy);
    }    
    
    private void activateMenuItem()
    {
        boolean altAnim = true;
        // only when the main menu is showing
        if (screenState == MENU_STATE)
        {
            // clean up here
            screenState = TRANSITION_STATE;
            // With cacheImages off, the menu images are released before the next screen is drawn;
            // loadAssets reloads them on the way back.
            if (!midlet.cacheImages)
            {
                splashImage = null;
                pointerImage = null;
                System.gc();
            }
            canvas.removeCommand(canvas.selectCommand);
            canvas.removeCommand(canvas.exitCommand);
            selectionDx = 0;
            selectionDy = 0;
            if (menuIndex == MENU_PLAY)
            {
                selectedOption = 0;
                selectionDx = -1;
                altAnim = false;     // play screen starts without a transition
                startPlay();
            }
            else if (menuIndex == MENU_OPTIONS)
            {
                selectionDx = -1;
                selectionDy = -1;
                // Options open with the Sound entry, index 1, highlighted.
                selectedOption = 1;
                showOptions();
            }
            else if (menuIndex == MENU_STATS)
            {
                selectionDx = 1;
                selectionDy = 1;
                // Stats always open on the local figures, not on a previous share result.
                responseText = "";
                uploadState = 0;
                showStats();
            }
            else if (menuIndex == MENU_HELP)
            {
                selectionDy = -1;
                showHelp();
            }
            else // show about
            {
                selectionDy = 1;
                showAbout();
            }
            
            // transition to the new screen
            if (altAnim)
            {
                // Play opens the game screen directly, so only the other items slide; their
                // commands are added after the slide by refreshScreen.
                commandsDirty = true;
                canvas.startScroll(selectionDx, selectionDy);
            }
        }
    }

    private void onOptionCommand()
    {   
        // Ignored while pendingRedraw is set, because handleKey then routes keys to activateOption
        // itself.
        if (pendingRedraw) return;
        activateOption(0);
    }
    
    /**
     * OK handler for both forms. selectedOption still marks the entry that opened the form, and
     * that decides which fields are read.
     */
    private void saveOptions()
    {        
        if (selectedOption == LAST_OPTION-1)
        {
            // Any change to either trimmed value clears loginVerified, whatever the new values
            // are.
            if (midlet.gameScreen.login.compareTo(userIdField.getString().trim()) != 0 ||
                midlet.gameScreen.ownerName.compareTo(passwordField.getString().trim()) != 0)
            {
                midlet.loginVerified = false;   // changing user id or password disables second pet
            }
            midlet.gameScreen.login = userIdField.getString().trim();
            midlet.gameScreen.ownerName = passwordField.getString().trim();
            // An empty login is stored as '?'; uploadStats then sends no credentials, since it
            // needs at least 4 characters.
            if (midlet.gameScreen.login.length() == 0)
            {
                midlet.gameScreen.login = "?";
            }
        }
        else if (selectedOption == LAST_OPTION)
        {
            midlet.petName = nameField.getString().trim();
            // An empty pet name is likewise stored as '?'.
            if (midlet.petName.length() == 0)
            {
                midlet.petName = "?";
            }
        }
        // The options screen is redrawn into the back buffer before the canvas is shown again, and
        // the state is then saved.
        showOptions();            
        midlet.saveState();
        showCanvas();
    }
    
    private void showCanvas()
    {
        midlet.display.setCurrent(canvas);        
        // A full repaint is requested only when repaintOnShow or cacheImages is set; otherwise the
        // canvas shows whatever its buffer holds.
        if (midlet.repaintOnShow || midlet.cacheImages)
        {
            canvas.needsRepaint = true;
            canvas.repaint();
        }
    }

    /**
     * Runs when the worker's upload ends, and does nothing unless uploading is still true. A
     * nonzero result from applySharedStats counts as failure: Back is added and resultMessage is
     * shown. Otherwise the response is cleared, and uploadState 2 with a fresh startTime makes
     * refreshScreen run the progress bar.
     */
    public void onUploadFinished()
    {
        uploadState = 0;
        scrollOffset = 0;
        if (uploading)
        {
            if (midlet.gameScreen.applySharedStats() != 0)
            {   
                // offer back if the upload failed
                canvas.addCommand(canvas.backCommand);
                responseText = midlet.gameScreen.resultMessage;
            }
            else
            {
                responseText = "";
            }
            startTime = System.currentTimeMillis();
            uploadState = 2;
            midlet.saveState();  
            // Reset so that drawUploadProgress draws the icon once for this result.
            imageShown = false;
            uploading = false;
        }
    }    
    
    
    /**
     * Adds the local totals as '&pl=' followed by six '|'-separated values and then the oldest
     * pet's name, ending in '~'. For example: 3 pets, 1 old-age death, 2 neglect deaths, ages 10,
     * 4 and 20 total, and the name Rex give '&pl=3|1|2|10|4|20|Rex~'.
     */
    private String buildQuery()
    {
        // build local stats to send in query
        String query = "&pl=" + midlet.petsAdopted + "|";
        query = query + midlet.oldAgeDeaths + "|";
        query = query + midlet.neglectDeaths + "|";
        query = query + midlet.maxAge + "|";
        query = query + midlet.minAge + "|";
       	query = query + midlet.totalAge + "|";
       	query = query + midlet.oldestPetName + "~";
        return query;
    }
    
    private void uploadStats()
    {  
        // Share and Back are removed so they cannot be pressed during the upload; onUploadFinished
        // adds Back on failure, and refreshScreen adds it after a success.
        canvas.removeCommand(canvas.shareCommand);
        canvas.removeCommand(canvas.backCommand);
        inList = false;
        // uploadState 1 makes showStats draw the connecting text with its growing trail of dots.
        uploadState = 1;
        scrollOffset = 0;
        showStats();  
        refreshScreen();    // explicitly refresh so we can build text
        String query = "ID=" + midlet.statsUserName;
        // Sends the inner size of the list area: its width minus 2, and its height minus one
        // small-font line and 2.
        query = query + "&X=" + (listWidth - 2) + "&Y=" + (listHeight - canvas.glyphHeights[0] - 2); 
        query = query + "&b=YOUR_SCORES_KEY" + buildQuery();
        // Login and password are added only when both are at least 4 characters long.
        if (midlet.gameScreen.login.length() >= 4 && midlet.gameScreen.ownerName.length() >= 4)
        {
            query = query + "&u=" + midlet.gameScreen.login + "&pw=" + midlet.gameScreen.ownerName;
        }
        uploading = true;
        // The worker encodes the query and sends it on its own; this method returns at once.
        midlet.worker.submitRequest("http://scores.pocketpaw.example/scores.aspx/u?" + midlet.worker.encodeRequest(query), ServerConnection.REFRESH_MODE);
        // let onUploadFinished render the screen when upload complete
    }    
    
    /**
     * Waiting first lets a screen that is still being drawn finish before the command changes
     * state.
     */
    public void handleCommand(Command command)
    {   
       waitForTransition();
       if (command == canvas.backCommand)
       {
           goBack();
       }
       else if (command == canvas.selectCommand)
       {
           activateMenuItem();
       }
       else if (command == canvas.changeCommand)
       {
           onOptionCommand();
       }
       else if (command == canvas.okCommand)
       {
           saveOptions();
       }
       else if (command == canvas.cancelCommand)
       {
           // Cancel on either form returns to the canvas without reading the fields.
           showCanvas();
       }
       else if (command == canvas.shareCommand)
       {
           uploadStats();
       }
       else if (command == canvas.exitCommand)
       {
           jalneTix.shutdown();
	   }
    }
    
    
    /**
     * Clears pendingRedraw, then either scrolls the open list or steps the main-menu pointer,
     * which wraps around.
     */
    private void moveSelection(int direction, int keyCode)
    {
        pendingRedraw = false;
        if (inList)
        {
           scrollList(direction, keyCode);
        }
        else
        {
           setMenuIndex(menuIndex + direction);
        }
    }    
    
    // process keystrokes, alter state and call appropriate update
    public void handleKey(int keyCode, int gameAction)
    {  
        // anykey to main menu during splash screen
        if (screenState == SPLASH_STATE)
        {
            // During the splash, any key skips straight to the menu.
            showMainMenu(false);
        }    
        else if (pendingRedraw && keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5 && keyCode != 8 && keyCode != 9 && keyCode != 10 && keyCode != 11 && keyCode != 12)
        {
            // While pendingRedraw is set, any key outside the listed codes acts on the current
            // option.
            activateOption(keyCode);
        }
        else if (!commandsDirty)
        {
            // Keys are ignored while commands are still waiting to be added after a slide; here, a
            // pending option edit is first redrawn from freshly built text.
            if (pendingRedraw)
            {
                pendingRedraw = false;
                buildOptionsText();
                drawList(true);                
                refreshScreen();
            }
            // check for direct key mappings;
            switch (keyCode)
            {
                // Digit keys 2, 4, 6 and 8 act as up, left, right and down; 3 and 9 page a list up
                // or down by linesPerPage.
                case '2':
                    moveSelection(-1, Canvas.UP);
                    break;
	            case '3':
                    if (inList)
                    {
                        scrollList(-linesPerPage, keyCode);                            	
	                }
                    break;
                case '4':
                    moveSelection(-1, Canvas.LEFT);
                    break;
	            // Checks the total built up in cheatMask: 1 sets cheatEnabled, 8 zeroes stats[1],
	            // and 1024 moves birthTime and the first four statTimes back one day (86400000
	            // ms). Any other total does nothing, and every total is reset to 0.
	            case '5':
                    if (cheatMask == 1)
                    {
                        midlet.cheatEnabled = true;
                    }
                    else if (cheatMask == 8)
                    {
                        midlet.stats[1] = 0;
                    }
                    else if (cheatMask == 1024)
                    {
                        midlet.birthTime -= 86400000;
                        for (int iter = 0; iter < 4; iter++)
                        {
                            midlet.statTimes[iter] -= 86400000;
                        }
                    }
                    cheatMask = 0;
                    break;
                case '6':
                    // Besides its usual mapping, each of the keys 6 to 9 adds its weight to
                    // cheatMask.
                    cheatMask++;
                    moveSelection(1, Canvas.RIGHT);
                    break;
                case '7':
                    cheatMask += 8;
                    break;
                case '8':
                    cheatMask += 64;
                    moveSelection(1, Canvas.DOWN);
                    break;
                case '9':
                    cheatMask += 1024;
                    if (inList)
                    {
                        scrollList(linesPerPage, keyCode);                            	
 		            }
                    break;
                default:
                    // Other keys fall back to their game action.
                    switch (gameAction)
                    {
                        case Canvas.UP:
                            moveSelection(-1, Canvas.UP);
                            break;
                        case Canvas.LEFT:
                            moveSelection(-1, Canvas.LEFT);
                            break;
                        case Canvas.RIGHT:
                            moveSelection(1, Canvas.RIGHT);
                            break;
                        case Canvas.DOWN:
                            moveSelection(1, Canvas.DOWN);
                            break;
                         case  Canvas.FIRE:
                            pendingRedraw = false;
                            // FIRE selects on the main menu and acts as Back on every other
                            // screen.
                            if (screenState == MENU_STATE)  // main menu
                            {
                                handleCommand(canvas.selectCommand);
                            }
                            else
                            {
                                handleCommand(canvas.backCommand);
                            }
                            break;
                    }
	                break;
	    	}
	    }
	}
	
	/**
	 * The form and field are created once, with this listener and OK/Cancel, and are retitled and
	 * refilled on later calls; if resetGame has nulled them, they are built again.
	 */
	private void showTextInput(String title, String label, String value, int maxSize)
	{	
	    if (nameForm == null)
	    {
	        nameField = new TextField(label, value, maxSize, TextField.ANY);
	        nameForm = new Form(title);
            nameForm.append(nameField);
	        nameForm.addCommand(canvas.okCommand);
	        nameForm.addCommand(canvas.cancelCommand);
	        nameForm.setCommandListener(this);
	    }
	    else	
	    {
	        nameForm.setTitle(title);
	        nameField.setLabel(label);
	        nameField.setMaxSize(maxSize);
	        nameField.setString(value);	        
	    }
	    midlet.display.setCurrent(nameForm);
	}	
    
    
    /**
     * Acts on the highlighted option: the Sound entry toggles sound, LAST_OPTION-1 opens the login
     * form and LAST_OPTION opens the pet-name form, after which the list is redrawn. setCurrent
     * returns at once, so that redraw goes to the back buffer behind the form.
     */
    private void activateOption(int keyCode)
    {
        if (selectedOption == 1)
        {
            midlet.soundEnabled = !midlet.soundEnabled;
        }
        
        if (selectedOption == LAST_OPTION-1)
        {
            if (loginForm == null)
            {
                userIdField = new TextField("User ID:", midlet.gameScreen.login, 20, TextField.ANY);
                passwordField = new TextField("Password:", midlet.gameScreen.ownerName, 12, TextField.PASSWORD);
                loginForm = new Form("Pocketpaw Login");
                loginForm.append(userIdField);
                loginForm.append(passwordField);
                loginForm.addCommand(canvas.okCommand);
                loginForm.addCommand(canvas.cancelCommand);
                loginForm.setCommandListener(this);
            }
            else
            {
                userIdField.setString(midlet.gameScreen.login);
                passwordField.setString(midlet.gameScreen.ownerName);
            }
            midlet.display.setCurrent(loginForm);
        }
        else if (selectedOption == LAST_OPTION)
        {
            // A pet name of '-' is offered as an empty field.
            if (midlet.petName.compareTo("-") == 0)
            {
                showTextInput("Pet Name", "Name:", "", 12);
            }
            else
            {
                showTextInput("Pet Name", "Name:", midlet.petName, 12);
            }
        }
        // The text is rebuilt here only when pendingRedraw is clear; otherwise handleKey rebuilds
        // it on the next key.
        if (!pendingRedraw)
        {
            buildOptionsText();
        }
        drawList(true);                
        refreshScreen();
    }
    
    /**
     * step is a line count, negative for up. On the options screen it moves the highlight instead,
     * and the page scrolls only when the highlight comes near an edge.
     */
    private void scrollList(int step, int keyCode)
    {
       waitForTransition();
       int orig = scrollOffset;
       boolean optionsChanged = false;
       if (uploading)
       {
           step = 0;    // no scrolling while uploading        
       }
       else if (screenState == OPTIONS_STATE)
       {
            // Left and right never scroll; on the Sound entry they toggle it.
            if (keyCode == Canvas.RIGHT || keyCode == Canvas.LEFT)
            {
                step = 0;    // no scrolling on left or right
                if (selectedOption == 1)
                {
                    activateOption(keyCode);
                }
            }
            else       // select upper or lower list item
            {
                // The highlight steps over the blank and header lines: a step down from 1 lands on
                // 4 and one from 5 lands on 8, and steps up do the reverse. The step is tripled so
                // that any scroll follows the jump, e.g. 1 becomes 3.
                int pos = selectedOption;
                pos += step;
                pos = Math.max(1, pos);
                pos = Math.min(pos, lineCount-1);
                if (pos != selectedOption)
                {
                    if (pos > 1 && pos < 4)
                    {
                        if (step > 0)
                        {
                            pos = 4;
                        }
                        else
                        {
                            pos = 1;
                        }
                        step *= 3;
                    }
                    if (pos > 5 && pos < 8)
                    {
                        if (step > 0)
                        {
                            pos = 8;
                        }
                        else
                        {
                            pos = 5;
                        }
                        step *= 3;
                    }                    
                    // The Name and Key entries (4 and 5) have no change action, so the change
                    // command is removed on entering them and added back on leaving.
                    if ((pos == 4 || pos == 5) && selectedOption != 4 && selectedOption != 5)
                    {
                        canvas.removeCommand(canvas.changeCommand);
                    }
                    else if (pos != 4 && pos != 5 && (selectedOption == 4 || selectedOption == 5))
                    {
                        canvas.addCommand(canvas.changeCommand); // show select command
                    }
                    selectedOption = pos;
                    canvas.setHighlight(selectedOption, selectedOption);
                    optionsChanged = true;
                }
               
                // The page scrolls only when the highlight is within two lines of the edge it is
                // moving towards. With 8 lines per page at offset 0, moving down to 4 keeps the
                // page (4+2 < 8), while moving to 8 scrolls it.
                if (linesPerPage >= lineCount)
                {
                    step = 0;  // no scrolling
                }
                else if (step < 0 && selectedOption - 2 > scrollOffset)
                {
                   step = 0;
                }
                else if (step > 0 && selectedOption + 2 < scrollOffset + linesPerPage)
                {
                   step = 0;
                }
            }
        } 
        else if (screenState == STATS_STATE && uploadState != 0)
        {
            // Stats do not scroll while a share is connecting or showing its result.
            step = 0;
        }        
           
        scrollOffset += step;
        // The offset is clamped to 0..lineCount-linesPerPage, and a list that fits on one page
        // keeps its old offset. For example, 20 lines at 8 per page, offset 10 plus a page of 8 is
        // clamped to 12.
        if (lineCount > linesPerPage)
        {
            scrollOffset = Math.max(0, scrollOffset);
            scrollOffset = Math.min(scrollOffset, lineCount - linesPerPage);
            
        }
        else
        {
            // otherwise the offset is left unchanged
            scrollOffset = orig;
        }
        
        // Redraws only on a real change, so keys pressed at a list edge cost nothing.
        if (scrollOffset != orig || optionsChanged)
        {
            drawList(true);                
            refreshScreen();
        }
    }
    
    // move the main menu highlight, wrapping around
    private void setMenuIndex(int menuItem)
    {
        // Ignored unless the menu is showing; going past ABOUT wraps to PLAY, and going before
        // PLAY wraps to ABOUT.
        if (screenState == MENU_STATE)          
        {
            if (menuItem < MENU_PLAY)
            {
                menuItem = MENU_ABOUT;
            }
            else if (menuItem > MENU_ABOUT)
            {
                menuItem = MENU_PLAY;
            }
            menuIndex = menuItem;
            drawMenu();        // draw menu
            refreshScreen();
        }
    }
    // return 1 if this menu slot is selected
    public int isMenuSelected(int menuItem)
    {
        // Gives 1 for the item at menuIndex and 0 for any other item.
        if (menuItem == menuIndex) 
        {
           return 1;
		}
		else
		{
		    return 0;
        }
    }
    
    // called on each tick
    public void refreshScreen()
    {
        // After a slide has started, this keeps repainting. While canvas.scrolling is true it
        // returns early, so commandsDirty stays set and the commands are added on a later tick
        // once the slide ends; each state then gets its own soft commands.
        if (commandsDirty)
        {
            canvas.repaint();
            canvas.serviceRepaints();
            if (canvas.scrolling)
            {
                return; // skip command update
            }
            commandsDirty = false;
            if (screenState == MENU_STATE)   // add play and shutdown buttons
            {
                canvas.addCommand(canvas.selectCommand);
                canvas.addCommand(canvas.exitCommand);
            }
            else if (screenState == OPTIONS_STATE)   // add select and back buttons
            {
                canvas.addCommand(canvas.changeCommand);
                canvas.addCommand(canvas.backCommand);
            }
            else if (screenState == STATS_STATE)  // upload stats option
            {
                canvas.addCommand(canvas.shareCommand);
                canvas.addCommand(canvas.backCommand);
            }
            else // all other states
            {
                canvas.addCommand(canvas.backCommand);
            }
        }
        else if (busy)
        {
        	// do not flush if graphics have not been updated yet.
        }
        else // flush pending changes
        {
            // Connecting text that ends in '...' gains one dot every fourth tick and is redrawn;
            // it still ends in '...' afterwards, so the trail keeps growing until the text
            // changes.
            if (screenState == PROGRESS_STATE || screenState == STATS_STATE)
            {
                // increment progress bar string if needed
                if (bodyText.endsWith("..."))
                {
                    dotCount++;
                    if (dotCount > 3)
                    {
                        bodyText += ".";
                        dotCount = 0;
                        drawList(true);
                    }
                }
            }
            // After a finished upload, Back appears once PROGRESS_DURATION_MS has passed and
            // startTime 0 marks the bar as full; until then showStats redraws the bar on each
            // tick.
            if (screenState == STATS_STATE && uploadState == 2 && startTime > 0)
            {
                if (System.currentTimeMillis() - startTime > PROGRESS_DURATION_MS)
                {
                    canvas.addCommand(canvas.backCommand);    // add back option
                    startTime = 0;
                }                
                if (screenState == STATS_STATE)
                {   
                    showStats();
                }
            }     
            switch (screenState)
            {
                case SPLASH_STATE:
                    // The splash times out 4000 ms after the logo was drawn.
                    if (System.currentTimeMillis() - startTime > 4000)
                    {
                        showMainMenu(false);
                    }
                    break;  
                    
                default:
                {
                    // flush a pending paint
                    if (repaintPending)
                    {
                        // Drawing methods only set repaintPending; the actual repaint happens here
                        // on the next tick.
                        repaintPending = false;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    break;
                }
            }
	    }
    }

    // load the menu images and size the play area
    private void loadAssets()
    {
        // With cacheImages off, fonts are released and the heap is collected before loading, to
        // make room for the images; images already held are not loaded again, and a failed load is
        // only logged.
        if (!midlet.cacheImages)
        {
            canvas.releaseFonts();      // manage memory to permit image loading
            System.gc();
        }
        
        try
        {
            // load menu images
            if (splashImage == null)
            {
                splashImage = Image.createImage("/splash.png");
            }
            if (pointerImage == null)
            {
                pointerImage = Image.createImage("/pointer.png");
            }  
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Draws the frame around the fixed-size game area.
        canvas.drawFrame(jalneTix.SCREEN_WIDTH, jalneTix.SCREEN_HEIGHT);
        inList = false;
    }    
    
    // display menu items, with highlighted choice
    private void drawMenu()
    {
        // Holds TRANSITION_STATE while drawing and sets MENU_STATE at the end, so callers of
        // waitForTransition resume only after the menu is complete. splashImage and pointerImage
        // must already be loaded by loadAssets.
        screenState = TRANSITION_STATE;

        // Centres the fixed-size game area on larger screens and clips it on smaller ones; for
        // example, a 176-pixel screen and a 128-pixel area give a left edge of 24 and a clip width
        // of 128.
        int canvasLeft = Math.max(0, (screenWidth - jalneTix.SCREEN_WIDTH)/2);
        int canvasTop = Math.max(0, (screenHeight - jalneTix.SCREEN_HEIGHT)/2);
        int clipWidth = Math.min(jalneTix.SCREEN_WIDTH, screenWidth);
        int clipHeight = Math.min(jalneTix.SCREEN_HEIGHT, screenHeight);
        
        int splashLeft = (screenWidth - splashImage.getWidth())/2;
        // The splash sits 14 pixels above centre but never above the top edge.
        int splashTop = Math.max(0, (screenHeight - splashImage.getHeight())/2) - 14;
        if (splashTop < 0)
        {
            splashTop = 0;
        }
        
        // pet menu background 0xccee11
        graphics.setClip(canvasLeft, canvasTop, clipWidth, clipHeight);
        graphics.setColor(0xccee11);
        graphics.fillRect(canvasLeft, canvasTop, clipWidth, clipHeight);

         // pet splash 
        graphics.setClip(splashLeft, splashTop, splashImage.getWidth(), splashImage.getHeight());

        graphics.drawImage(splashImage, splashLeft, splashTop, Graphics.LEFT |Graphics.TOP);        
        
        // prepare to draw text, with remaining space divided equally
        canvas.setFonts(3, 4);        
        canvas.lineSpacing = 2;
        // Text lines count from 0, while menuIndex counts from 1.
        canvas.setHighlight(menuIndex-1, menuIndex-1);

        // draw text on paint canvas
        int menuWidth = canvas.glyphWidths[3] *ICON_SIZE;
        int menuHeight = (canvas.glyphHeights[3] + canvas.lineSpacing) * 5;
        int menuLeft = splashLeft + (splashImage.getWidth()/2)+ (2*ICON_SIZE);
        int menuTop = canvasTop + (clipHeight/2) + canvas.glyphHeights[3]+4;
        // adjust spacing if it doesn't fit
        if (menuTop + menuHeight > canvasTop + clipHeight)
        {
            // If five lines would overflow the area, spacing drops to 1, the box is sized for six
            // lines and it is pinned to the bottom edge.
            canvas.lineSpacing = 1;
            menuHeight = (canvas.glyphHeights[3] + canvas.lineSpacing) * 6;
            menuTop = canvasTop + clipHeight - menuHeight;
        }
        canvas.drawText("PLAY|OPTIONS|STATS|HELP|ABOUT", 
                menuLeft, menuTop, menuWidth, menuHeight, 
		        0, 0);
		 
        // draw pointer at currently selected menu location
        int pointerTop = -1+ (menuIndex-1)*(canvas.lineSpacing+canvas.glyphHeights[3]);
        // The pointer row uses the same line pitch as the text: with glyph height 10 and spacing
        // 2, item 3 sits at -1 + 2*12 = 23 pixels below menuTop. The clip limits it to one icon
        // square left of the text.
        graphics.setClip(menuLeft - ICON_SIZE - 1, menuTop + pointerTop, ICON_SIZE, ICON_SIZE);
		graphics.drawImage(pointerImage, menuLeft - ICON_SIZE - 1, menuTop + pointerTop, Graphics.LEFT|Graphics.TOP);

        // show pointer		        
        repaintPending = true;
        screenState = MENU_STATE;
    }    
    
    // release menu resources before play starts
    private void resetGame()
    {
        // prepareGame runs first; any drawing still in progress is then waited out before the
        // state is held at TRANSITION_STATE.
        midlet.prepareGame();
        waitForTransition();
        screenState = TRANSITION_STATE;
        inList = false;
        // With cacheImages off, the menu images, fonts and both forms are dropped; loadAssets,
        // activateOption and showTextInput each rebuild their part when next needed.
        if (!midlet.cacheImages)
        {
            splashImage = null;
            pointerImage = null;
            canvas.releaseFonts();
            userIdField = null;
            passwordField = null;
            loginForm = null;
            nameField = null;
            nameForm = null;
        }
        System.gc();        
    }   
    
    
    // paint the list canvas black
    private void drawList(boolean fullPageScroll)
    {
        // render list
        int savedState = screenState;
        screenState = TRANSITION_STATE;  // block other processes
        graphics.setColor(0,0,0);
        graphics.setClip(listX, listY, listWidth, listHeight);
        graphics.fillRect(listX, listY, listWidth, listHeight);
        canvas.setFonts(0, 1);
        if (fullPageScroll)
        {            
            // The scrollbar, drawn only when fullPageScroll is true, reflects lineCount,
            // linesPerPage and scrollOffset.
            canvas.drawScrollbar(lineCount, linesPerPage, scrollOffset, listX, listY, listWidth, listHeight);
        }
        // Draws bodyText from line scrollOffset inside the list box; the saved state is then
        // restored, so a redraw does not change which screen is active.
        canvas.drawText(bodyText, listX, listY, listWidth, listHeight, scrollOffset, textStyle);        
        repaintPending = true;
        screenState = savedState;        
    }
    
    // clear the screen, draw a title and set up the list region
    private void drawTextPanel(String title, boolean applyFormat)
    {
        // Uses the same centring and clipping of the game area as drawMenu.
        int canvasLeft = Math.max(0, (screenWidth - jalneTix.SCREEN_WIDTH)/2);
        int canvasTop = Math.max(0, (screenHeight - jalneTix.SCREEN_HEIGHT)/2);
        int clipWidth = Math.min(jalneTix.SCREEN_WIDTH, screenWidth);
        int clipHeight =  Math.min(jalneTix.SCREEN_HEIGHT, screenHeight);
        
        // draw dark screen background
        graphics.setColor(0,0,0);
        graphics.setClip(canvasLeft, canvasTop, clipWidth, clipHeight);
        graphics.fillRect(canvasLeft, canvasTop, clipWidth, clipHeight);
         
        // render text header 
        if (title.length() > 0)
        {
            canvas.drawTitleBar(canvasLeft, canvasTop, clipWidth, LINE_HEIGHT, title);
        }
        
        // set up text rendering region okay to set these every time
        if (applyFormat)
        {
            // The list box sits below the title bar, inset by 3 pixels, with room on the right for
            // the scrollbar. A clip height of 160 gives a panel of 147 and a list of 141, which
            // holds 11 lines of a 12-pixel font.
            int listTop = canvasTop + LINE_HEIGHT;
            int panelHeight = clipHeight - LINE_HEIGHT;   
    
            // slightly indent
            listX = canvasLeft+3;
            listWidth = clipWidth - 4 - ICON_SIZE;  // icon width
            listY = listTop+3;
            listHeight = panelHeight - 6;
            linesPerPage = listHeight /canvas.glyphHeights[0];   // calc maximum
            canvas.drawPanel(canvasLeft, listTop, clipWidth, panelHeight, true);        
        }
    }

    // show scrolling help text
    private void showHelp()
    {
        screenState = TRANSITION_STATE;
        drawTextPanel("HELP", true);
        applyTheme();
        bodyText = helpText;
        textStyle = 0;
        inList = true;
        // lineCount has to be computed after drawTextPanel has set the list box.
        lineCount = canvas.countLines(bodyText, listX, listY, listWidth, listHeight);
        drawList(true);        
        repaintPending = true;
        screenState = HELP_STATE;
    }

    private void showAbout()
    {
        screenState = TRANSITION_STATE;
        drawTextPanel("ABOUT", true);
        applyTheme();
        bodyText = aboutText;
        textStyle = 1;
        inList = true;
        lineCount = canvas.countLines(bodyText, listX, listY, listWidth, listHeight);
        // The about text is centred vertically by putting empty lines in front: 11 lines per page
        // and 5 text lines give (11-5)/2 = 3 leading '|'. lineCount is then counted again with the
        // padding included.
        int topPadding = Math.max(0, (linesPerPage - lineCount)/2);        

        padding = "";
        for (int i=0; i < (topPadding); i++)
        {
            padding += "|";
        }
        bodyText = padding + bodyText;
        lineCount = canvas.countLines(bodyText, listX, listY, listWidth, listHeight);

        drawList(true);        
        repaintPending = true;
        screenState = ABOUT_STATE;

    }

    /**
     * Trims the text, then pads it on the left with padChar up to targetLength, or cuts it to
     * targetLength-1 characters plus '~'. For example ("42", 5, '.') gives "...42" and
     * ("Bartholomew", 7, ' ') gives "Bartho~". Truncation needs targetLength of at least 1.
     */
    public String padOrTruncate(String source, int targetLength, char padChar)
    {
        source = source.trim();
        if (source.length() <= targetLength)
        {
            while (source.length() < targetLength)
            {
                source = padChar + source;
            }
        }
        else
        {
        	source = source.substring(0, targetLength-1) + "~";
        }
        return source;
    }    
    
    // update bodyText with current values
    private void buildOptionsText()
    {    
        // The line order fixes the option indexes when no line wraps: 0 header, 1 Sound, 2 blank,
        // 3 header, 4 Name, 5 Key, 6 blank, 7 header, 8 Login, 9 Pet Name. scrollList and
        // LAST_OPTION depend on this order.
        bodyText = "--- General ---|";
        bodyText += "Sound:   " + padding;
        // Sound shows n/a until the game is unlocked, although activateOption still toggles
        // soundEnabled.
        if (!midlet.unlocked)
        {
            bodyText += "n/a|";
        }
        else if (midlet.soundEnabled)
        {
            bodyText += " On|";
        }
        else
        {
            bodyText += "Off|";
        }  
        
        // field labels are used for display line formatting,
        bodyText += "|---  Local  ---|";
        // Each label and its value add up to 12 characters: 'Name:' is 5 plus 7, and 'Pet Name:'
        // is 9 plus 3. With the same padding on every line, the values line up on the right.
        bodyText += "Name:" + padding;
        bodyText += padOrTruncate(midlet.statsUserName, 7, ' ') + "|";
        bodyText += "Key:" + padding;
        bodyText += padOrTruncate(midlet.statsRank, 8, ' ') + "|";
        bodyText += "|--- Online ---|";
        bodyText += "Login:" + padding;
        bodyText += padOrTruncate(midlet.gameScreen.login, 6, ' ')  + "|";
        bodyText += "Pet Name:" + padding;
        bodyText += padOrTruncate(midlet.petName, 3, ' ') + "|";    
    }
    
    
    // prepare option lines from system parameters and flip to options screen
    private void showOptions()
    {
        screenState = TRANSITION_STATE;
        drawTextPanel("OPTIONS", true);

        // assign padding first here.
        int leftAlign = 13; // difference between field name and value
        // Spaces fill whatever width is left after 13 small glyphs; a 116-pixel list with 6-pixel
        // glyphs gives (116-78)/6 = 6 spaces.
        int paddingCount = Math.max(0, (listWidth - (leftAlign * canvas.glyphWidths[0]))/canvas.glyphWidths[0]);
        padding = "";
        for (int i=0; i < paddingCount; i++)
        {
            padding += " ";
        }
        buildOptionsText();             // require padding
        // compute vertical centering after applying format

        textStyle = 1;
        inList = true;
        lineCount = canvas.countLines(bodyText, listX, listY, listWidth, listHeight);

        // center vertical if not enough lines to fill display
        if (lineCount < linesPerPage)
        { 
            // When lines are to spare, the spare height minus one line is shared out among all
            // lines, and the block is then centred. With a 12-pixel font, 15 lines per page and 10
            // lines, that gives 12*4/10 = 4 pixels per line, and a 180-pixel list shifts down by
            // (180-160)/2 = 10.
            int lineSpacing = 0;

            // vertical positioning
            lineSpacing = (canvas.glyphHeights[0] * 
                    (linesPerPage - lineCount-1))/lineCount;
            int verticalShift = (listHeight - ((canvas.glyphHeights[0]+lineSpacing) * lineCount))/2;
            listY += verticalShift;
            listHeight -= verticalShift;        // reduce list height
            canvas.lineSpacing = lineSpacing;
            buildOptionsText(); 
        }
        else
        {
            canvas.lineSpacing = 0;    // assure no crosstalk between screens
        }
        canvas.setHighlight(selectedOption, selectedOption);  // highlight selected item

        drawList(true);        
        repaintPending = true;
        screenState = OPTIONS_STATE;
    }

    private void drawUploadProgress(String title, String message)
    {
        // progress bar and upload
        int progTop = listY + listHeight - canvas.glyphHeights[0] - 2 - 4;
        int progHeight = canvas.glyphHeights[0]+2;       
        int progWidth = listWidth - 16; 
        int progLeft = listX + 8;
        
        if (responseText.length() == 0)
        {
            // The shared icon is drawn once per result, centred above the bar, and is then removed
            // from gameScreen.icons to free memory.
            if (midlet.gameScreen.icons[0] != null && !imageShown)
            {
                imageShown = true; // do this only once
                drawTextPanel(title, true);  // clear the screen before drawing the image
                if (midlet.gameScreen.icons[0] != null)
                {
                    graphics.setClip(listX + (listWidth - midlet.gameScreen.icons[0].getWidth())/2, 
                            listY + (listHeight - progHeight - midlet.gameScreen.icons[0].getHeight())/2,
                            midlet.gameScreen.icons[0].getWidth(),
                            midlet.gameScreen.icons[0].getHeight());
                    graphics.drawImage(midlet.gameScreen.icons[0], listX + (listWidth - midlet.gameScreen.icons[0].getWidth())/2, 
                            listY + (listHeight - progHeight - midlet.gameScreen.icons[0].getHeight())/2, Graphics.LEFT|Graphics.TOP);
                    midlet.gameScreen.icons[0] = null;      // unload this to save on memory
                }            
            }
            if (responseText.length() == 0)
            {
                graphics.setClip(progLeft, progTop, progWidth+1, progHeight+1);            
                graphics.setColor(0xa4c6da);
                // animate upload progress bar
                int elapsed = (int)(System.currentTimeMillis()-startTime);
                if (startTime == 0)
                {
                    elapsed = PROGRESS_DURATION_MS;
                }
                // The bar grows in proportion to elapsed time over PROGRESS_DURATION_MS: a
                // 100-pixel bar is 50 pixels wide after 2500 ms, and startTime 0 means full width.
                graphics.fillRect(progLeft, progTop, elapsed*progWidth/PROGRESS_DURATION_MS, progHeight);
                
                // draw a border around the bar
                graphics.setColor(0xfad404);
                graphics.drawRect(progLeft, progTop, progWidth, progHeight);
                
                canvas.setFonts(0, 0);
                canvas.drawText(message, progLeft, progTop+1, progWidth, progHeight, 0, 1);          
            }
        }    
    }    
    
    // prepare text lines for display, transition to stats screen
    private void showStats()
    {
        screenState = TRANSITION_STATE;
        
        if (uploadState == 1)
        {
            bodyText = "SHARING STATS";
        }
        else
        {
            bodyText = "PET STATS";
        }
        // After an upload the panel is not cleared, so the icon drawn earlier stays and only the
        // bar is redrawn.
        if (uploadState != 2)
        {        
            drawTextPanel(bodyText, true);
        }
        else if (responseText.length() == 0)
        {
            drawUploadProgress("SHARING STATS", "Uploading");
        }
        applyTheme();
        textStyle = 1;        
        inList = true;
        
        // The message from a failed share takes priority over every other body text.
        if (responseText.length() != 0)
        {
            bodyText = "||" + responseText;
        }
        else if (uploadState == 1)
        {
            // start progressbar
            bodyText = "||Connecting to scores server|...";            

        }
        else if (uploadState == 2)
        {
            if (responseText.length() > 0)
            {
                bodyText = "|" + responseText;
            }
            else
            {
                bodyText = "";
            }
        }
        else
        {
            // Local stats use dotted leaders as the options screen does, with each label and value
            // totalling 12 characters, e.g. 'Youngest' is 8 plus 4.
            int leftAlign = 13;
            int paddingCount = Math.max(0, (listWidth - (leftAlign * canvas.glyphWidths[0]))/canvas.glyphWidths[0]);
            padding = "";
            for (int i=0; i < paddingCount; i++)
            {
                padding += ".";
            }
            
            textStyle = 1;
            int petLife = 0;        // average pet life
            // Average life is total age divided by pets adopted, and stays 0 before any adoption
            // so there is no division by zero.
            if (midlet.petsAdopted > 0)
            {
                petLife = midlet.totalAge/midlet.petsAdopted;
            }
            bodyText = "Pets" + padding;
            bodyText += padOrTruncate(Integer.toString(midlet.petsAdopted), 8, '.') + "|";
            bodyText += "Happy" + padding;
            bodyText += padOrTruncate(Integer.toString(midlet.oldAgeDeaths), 7, '.') + "|";
            bodyText += "Sad" + padding;
            bodyText += padOrTruncate(Integer.toString(midlet.neglectDeaths), 9, '.') + "|";
            bodyText += "Oldest" + padding;
            bodyText += padOrTruncate(Integer.toString(midlet.maxAge), 6, '.') + "|";
            bodyText += "Youngest" + padding;
            bodyText += padOrTruncate(Integer.toString(midlet.minAge), 4, '.') + "|";
            bodyText += "Average" + padding;
            bodyText += padOrTruncate(Integer.toString(petLife), 5, '.');
        }
     
        // center lines if too few
        lineCount = canvas.countLines(bodyText, listX, listY, listWidth, listHeight);
        // Only the plain stats list is spread out: 6 lines at 11 per page with a 12-pixel font
        // give (5*12)/6 = 10 extra pixels per line.
        if (lineCount < linesPerPage && uploadState == 0 && responseText.length() == 0)
        {            
        	canvas.lineSpacing = ((linesPerPage - lineCount)*canvas.glyphHeights[0])/lineCount;
        }
        // An empty body after a successful upload leaves the progress bar as drawn.
        if (bodyText.length() > 0)
        {
            drawList(true);
        }
        repaintPending = true;
        screenState = STATS_STATE;     
     }


}
