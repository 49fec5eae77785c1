/*
 * Renders every screen into an off-screen back buffer, draws that buffer at an optional slide-in
 * offset, and paints a two-label softkey bar along the bottom of the display. A repeating timer
 * calls tick, which forwards to the menu or the game screen according to activeScreen; key presses
 * and softkey commands are routed the same way. Text is drawn from bitmap glyph strips that are
 * loaded on demand for each font index. drawText wraps, aligns, underlines and highlights lines
 * into the back buffer, and it reads shared state (fonts, colors, lineSpacing, highlight range),
 * so callers set that state before calling it.
 */
package jalnetix;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
  /**
   * activeScreen takes these values to choose where ticks, keys and commands go; any other value,
   * such as the initial 0, drops them.
   */
  public static final int MODE_MENU = 1;
  public static final int MODE_GAME = 2;

  /**
   * Number of font strips; each index has its own glyph size in glyphWidths/glyphHeights and its
   * own image "/font<i>.png".
   */
  private final static int FONT_COUNT = 6;
  /**
   * A character's index in this string picks its glyph cell: row = index / CHARS_PER_ROW and
   * column = index % CHARS_PER_ROW. Characters missing from it draw nothing but still advance the
   * pen.
   */
  private final static String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!@#$%&*()<>;-\u00a9+=?/\\'\"[]_~";
  private final static int CHARS_PER_ROW = 13;

  public static final int STATE_NONE = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_PAUSED = 2;
  
  public final static int SCROLL_STEPS = 8; 

  public final Command selectCommand = new Command("Select", Command.OK, 1);
  public final Command exitCommand = new Command("Exit", Command.EXIT, 1);
  public final Command backCommand = new Command("Back", Command.BACK, 1);
  public final Command menuCommand = new Command("Menu", Command.BACK, 1);

  public final Command okCommand = new Command("OK", Command.OK, 1);
  public final Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
  public final Command shareCommand = new Command("Share", Command.OK, 1);
  public final Command changeCommand = new Command("Change", Command.OK, 1);

  /**
   * Read only once, by the constructor when it schedules the tick timer; changing it later does
   * not alter the running period.
   */
  public int tickPeriod = 250;

  public int glyphWidths[] = new int[FONT_COUNT];
  public int glyphHeights[] = new int[FONT_COUNT];
  public Image glyphImages[] = new Image[FONT_COUNT];
  private int fontIndex = 0;
  private int highlightFontIndex = 0;

  public int lineSpacing = 0;

  public Image backBuffer;
  public Graphics backGraphics;

  private jalneTix app;

  /**
   * The constructor reduces canvasHeight by the softkey bar height, so it is the drawable area
   * above the bar and the height of the back buffer.
   */
  public int canvasWidth = getWidth(), canvasHeight = getHeight();
  /**
   * Offsets at which paint draws the back buffer; ScrollTask moves them toward zero.
   */
  public int scrollX=0, scrollY=0;
  
  /**
   * Per-frame increments whose signs are set by startScroll so each offset reaches exactly zero
   * after ten steps.
   */
  int scrollStepX, scrollStepY;

  public Timer tickTimer, scrollTimer;

  public int activeScreen = 0;

  private Command leftCommand = null, rightCommand = null;

  
  /**
   * paint redraws the softkey bar only while this is set and then clears it; addCommand and
   * removeCommand set it.
   */
  public boolean needsRepaint = true;

  
  private int softkeyBarHeight;

  public boolean scrolling = false;

  /**
   * Inclusive range of wrapped line numbers drawn with the highlight font and color; line numbers
   * start at 0, so -1,-1 highlights nothing.
   */
  private int highlightStart = -1, highlightEnd = -1;

  private int textColor = 0, highlightColor = 0;

  /**
   * Set by drawFrame; while the canvas is scrolling, paint then clips to the centered content area
   * instead of the whole canvas.
   */
  private boolean boxed = false;

  private Font font;

  /**
   * Top-left corner of a SCREEN_WIDTH x SCREEN_HEIGHT area centered on the display, clamped to 0
   * on smaller displays.
   */
  private int offsetX, offsetY;

  private Image spareImage;

	/**
	 * Empty hook called by the constructor before the tick timer starts.
	 */
	public void init(Canvas canvas) {
	};

  public GameCanvas(jalneTix app)
  {
    // Computed before canvasHeight loses the bar height, so it centers on the full display; e.g. a
    // 240 px tall display gives (240-220)/2 = 10.
    offsetX = Math.max(0, (canvasWidth-jalneTix.SCREEN_WIDTH)/2);
    offsetY = Math.max(0, (canvasHeight-jalneTix.SCREEN_HEIGHT)/2);
    
    this.app = app;

    font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    // The bar is one line of small bold system font plus 4 px of padding.
    softkeyBarHeight = font.getHeight() + 4;
    canvasHeight -= softkeyBarHeight;

    glyphWidths[0] = 7;
    glyphHeights[0] = 10;
    glyphWidths[1] = 7;
    glyphHeights[1] = 10;
    glyphWidths[2] = 7;
    glyphHeights[2] = 10;
    glyphWidths[3] = 7;
    glyphHeights[3] = 6;
    glyphWidths[4] = 7;
    glyphHeights[4] = 6;
    glyphWidths[5] = 7;
    glyphHeights[5] = 10;

    backBuffer = Image.createImage(canvasWidth,canvasHeight);
    backGraphics = backBuffer.getGraphics();

    init(this);
    tickTimer = new Timer();
    TickTask tickTask = new TickTask(this);
    // The first tick runs after 1 ms and then every tickPeriod ms on the timer's thread, alongside
    // UI key events.
    tickTimer.schedule(tickTask,1,tickPeriod);
  }

  public void addCommand(Command command)
  {
    // The first free slot is filled left before right, and a command already held by the other
    // slot is not added twice; with both slots full the command is ignored.
    if (leftCommand==null && command != rightCommand) leftCommand = command;
    else if (rightCommand==null && command != leftCommand) rightCommand = command;

    needsRepaint = true;
    repaint();
  }

  public void removeCommand(Command command)
  {
    if (command == rightCommand) rightCommand = null;
    if (command == leftCommand) leftCommand = null;
    
    needsRepaint = true;
    repaint();
  }

  /**
   * The Displayable is passed through unchanged; keyPressed passes null.
   */
  public void dispatchCommand(Command command, Displayable d)
  {
    switch (activeScreen)
    {
      case MODE_MENU : 
        app.menu.commandAction(command,d);
        break;
      case MODE_GAME : 
        app.gameScreen.commandAction(command,d);
        break; 
    }
  }
  
  public void keyPressed(int keyCode)
  {
    // -6 and -7 are accepted alongside the softkey constants; a softkey whose slot is empty falls
    // through to the screen's own key handler.
    if ((keyCode == KEY_SOFTKEY1 || keyCode == -6) && leftCommand != null)
    {
      dispatchCommand(leftCommand,null);
    }
    else if ((keyCode == KEY_SOFTKEY2 || keyCode == -7) && rightCommand != null)
    {
      dispatchCommand(rightCommand,null);
    }
    else
    {
      switch (activeScreen)
      {
        case MODE_MENU : 
          app.menu.handleKey(keyCode, getGameAction(keyCode));
          break;
        case MODE_GAME : 
          app.gameScreen.handleKey(keyCode, getGameAction(keyCode));
          break;
      }
    }

  }

  public void tick()
  {
    // Sound expiry and pending sounds are handled on every tick, before the screen refresh.
    app.updateSound();

    switch (activeScreen)
    {
      case MODE_MENU : 
        app.menu.refreshScreen(); 
        break;
      case MODE_GAME : 
        app.gameScreen.tick();
        break;
    }
  }

  protected void paint(Graphics g)
  {
    // During a boxed slide, only the part of the centered area the shifted image covers is
    // exposed; e.g. scrollX = -100 gives x = offsetX and w = 176-100 = 76.
    if (boxed && scrollX+scrollY != 0)
    {
      int x = Math.max(offsetX,offsetX + scrollX);
      int y = Math.max(offsetY,offsetY + scrollY);
      int w = jalneTix.SCREEN_WIDTH - Math.abs(scrollX);
      int h = jalneTix.SCREEN_HEIGHT - Math.abs(scrollY);
      
      g.setClip(x,y,w,h);

      g.drawImage(backBuffer,scrollX,scrollY,Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      g.setClip(scrollX,scrollY,canvasWidth - scrollX,canvasHeight - scrollY);
      g.drawImage(backBuffer,scrollX,scrollY,Graphics.LEFT | Graphics.TOP);
    }

    // The bar is placed using the full display size, below the back buffer's area.
    int width = super.getWidth();
    int height = super.getHeight();

    if (needsRepaint)
    {
      needsRepaint = false;

      g.setFont(font);

      g.setClip(0,height-softkeyBarHeight,width,softkeyBarHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0,height-softkeyBarHeight,width,softkeyBarHeight);

      g.setColor(0x000000);
 	  if (leftCommand!=null) g.drawString(leftCommand.getLabel(),2,height-2,Graphics.LEFT | Graphics.BOTTOM);
	  if (rightCommand!=null) g.drawString(rightCommand.getLabel(),width-2,height-2,Graphics.RIGHT | Graphics.BOTTOM);
    }
  }
  
  /**
   * Starts a ten-step slide: each nonzero axis begins one full distance away, opposite the sign of
   * x or y, and steps back to 0. With canvasWidth 176 and x > 0, the step is 17 and scrollX starts
   * at -170; with x < 0 it starts at +170 and the step is -17. Setting scrolling makes TickTask
   * skip ticks until ScrollTask finishes, and frames run every 50 ms.
   */
  public void startScroll(int x,int y)
  {
    scrolling = true;
    
    scrollStepX = scrollStepY = 0;
    if (x!=0) scrollStepX = canvasWidth/10;
    if (y!=0) scrollStepY = canvasHeight/10;
    
    scrollX = scrollStepX*10;
    scrollY = scrollStepY*10;
    
    if (x > 0) scrollX = -scrollX;
    else scrollStepX = -scrollStepX;
    
    if (y > 0) scrollY = -scrollY;
    else scrollStepY = -scrollStepY;
    
    scrollTimer = null;
    scrollTimer = new Timer();
    ScrollTask scrollTask = new ScrollTask(this);
    scrollTimer.schedule(scrollTask,1,50);    
  }
  
  /**
   * Acts only when the canvas is larger than the content. It blacks out the whole back buffer and
   * draws two nested outlines around the centered area; boxed is never cleared afterwards.
   */
  public void drawFrame(int width, int height)
  {
    if (canvasWidth > width || canvasHeight > height)
    {
      boxed = true;
      
      int frameX = (canvasWidth - width)/2 - 2;
      int frameY = (canvasHeight - height)/2 - 2;

      backGraphics.setClip(0,0,canvasWidth,canvasHeight);

      backGraphics.setColor(0x000000);
      backGraphics.fillRect(0,0,canvasWidth,canvasHeight);
      backGraphics.setColor(0xF0B125);
      backGraphics.drawRect(frameX,frameY,width + 3,height + 3);
      backGraphics.drawRect(frameX - 2,frameY - 2,width + 7,height + 7);
    }
  }

  /**
   * On failure the exception is printed and the slot stays null.
   */
  private void loadFont(int index)
  {
    try
    {
      glyphImages[index] = Image.createImage("/font"+index+".png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Frees the strips only when cacheImages is false; drawText reloads them the next time they are
   * used.
   */
  public void releaseFonts()
  {
    if (!app.cacheImages)
    {
      for (int i=0; i<FONT_COUNT; i++) glyphImages[i] = null;
    }
  }

  /**
   * An out-of-range index leaves that font unchanged, so passing -1 keeps the current one.
   */
  public void setFonts(int normal, int highlight)
  {
    if (normal >= 0 && normal < FONT_COUNT) fontIndex = normal;
    if (highlight >= 0 && highlight < FONT_COUNT) highlightFontIndex = highlight;
  }

  public void setHighlight(int start, int end)
  {
    highlightStart = start;
    highlightEnd = end;
  }

  public void setTextColors(int normal, int highlight)
  {
    textColor = normal;
    highlightColor = highlight;
  }

  /**
   * Draws a 12 px band of shaded stripes, then centers a single line of title text in font 2. As a
   * side effect it leaves fontIndex at 2, lineSpacing at 0 and no highlight, so later drawText
   * callers must set their own fonts again.
   */
  public void drawTitleBar(int x, int y, int width, int height, String title)
  {
    backGraphics.setClip(x,y,width,height);

    backGraphics.setColor(0x908888);
    backGraphics.fillRect(x,y,width,5);
    backGraphics.setColor(0x807878);
    backGraphics.fillRect(x,y+5,width,2);
    backGraphics.setColor(0x706870);
    backGraphics.fillRect(x,y+7,width,2);
    backGraphics.setColor(0x585060);
    backGraphics.fillRect(x,y+9,width,2);

    backGraphics.setColor(0x484050);
    backGraphics.fillRect(x,y+11,width,1);

    setFonts(2,highlightFontIndex);

    lineSpacing = 0;
    setHighlight(-1,-1);
    drawText(title,x+2,y+1,width-4,glyphHeights[2],0,1);
  }

  public void drawPanel(int x, int y, int width, int height, boolean divider)
  {
    backGraphics.setClip(x,y,width,height);

    backGraphics.setStrokeStyle(Graphics.SOLID);
    backGraphics.setColor(0x000000);
    backGraphics.fillRect(x,y,width,height);

    backGraphics.setColor(0x706870);
    backGraphics.drawRect(x,y,width-1,height-1);
    backGraphics.setColor(0x908888);
    backGraphics.drawRect(x+1,y+1,width-3,height-3);
    backGraphics.setColor(0x383048);
    backGraphics.drawRect(x+2,y+2,width-5,height-5);

    if (divider)
    {
      backGraphics.setColor(0x908888);
      backGraphics.drawLine(x+width-8,y+2,x+width-8,y+height-2);
      backGraphics.setColor(0x383048);
      backGraphics.drawLine(x+width-8-1,y+2,x+width-8-1,y+height-3);
    }
  }

  /**
   * The bar is 5 px wide, sits right of offset+width and starts at x-1. The thumb takes
   * currentItem/itemCount of the track, with a minimum of 5 px. Example: height 100, itemCount 20,
   * currentItem 5 gives a 25 px thumb, and itemPosition 15 places it (100-25+1)*15/15 = 76 px
   * down. The thumb is drawn only when itemCount > currentItem, which also keeps the divisor
   * positive.
   */
  public void drawScrollbar(int itemCount, int currentItem, int itemPosition, int offset, int x, int width, int height)
  {
    int scrX = offset + width + 2;
    int scrY = x - 1;
    int scrW = 5;
    int scrH = height + 2;

    backGraphics.setClip(scrX,scrY,scrW,scrH);

    backGraphics.setColor(0x282040);
    backGraphics.fillRect(scrX,scrY,scrW,scrH);
    
    backGraphics.setColor(0x383048);
    backGraphics.drawRect(scrX,scrY+1,scrW-1,scrH-2);

    if (itemCount > currentItem)
    {
      int scrollH = Math.max((scrH*currentItem)/itemCount,5);
      int scrollY = scrY + ((height - scrollH+1)*itemPosition)/(itemCount - currentItem);

      backGraphics.setColor(0xADADAD);
      backGraphics.fillRect(scrX,scrollY,scrW,scrollH);

      backGraphics.setColor(0xFFFFFF);
      backGraphics.drawLine(scrX,scrollY,scrX+scrW,scrollY);
      backGraphics.drawLine(scrX,scrollY,scrX,scrollY+scrollH);
      backGraphics.setColor(0x000000);
      backGraphics.drawLine(scrX+scrW-1,scrollY,scrX+scrW-1,scrollY+scrollH);
      backGraphics.drawLine(scrX+1,scrollY+scrollH,scrX+8,scrollY+scrollH);
    }
  }

  /**
   * Returns how many lines the text wraps to at this width using the current font, following the
   * same break rules as drawText but with no visible-line limit.
   */
  public int countLines(String text, int x, int y, int width, int height)
  {
    if (y+height > canvasHeight)
    {
      height = canvasHeight - y;
    }

    // Characters per line; e.g. width 160 with 7 px glyphs gives 22.
    int lineWidth = width / glyphWidths[fontIndex];

    int textLength = text.length();
    int lines = 0;

    int lineEnd = 0;

    while (textLength > 0)
    {
      if (text.charAt(0) == '`')
      {
        text = text.substring(1);
        textLength--;
      }

      int sep = text.indexOf('|');

      if (sep != -1 && sep <= lineWidth)
      {
        lineEnd = sep+1;
      }
      else if (textLength <= lineWidth)
      {
        lineEnd = textLength;
      }
      else if (text.charAt(lineWidth) == ' ')
      {
        lineEnd = lineWidth;
      }
      else
      {
        lineEnd = text.substring(0,lineWidth).lastIndexOf(' ');
        if (lineEnd != -1)
        {
        }
        else lineEnd = lineWidth;
      }

      text = text.substring(lineEnd).trim();
      textLength = text.length();
      lines++;
    }
    return lines;
  }

  // Draws bitmap-font text; a leading '`' underlines a line, '|' forces a line break
  public boolean drawText(String text, int x, int y, int width, int height, int offset, int align)
  {
    // The return value is true when text is left over after the last visible line. offset is the
    // number of leading wrapped lines that are still consumed for wrapping but not drawn.
    boolean partial = false;

    int fi = fontIndex;

    // Both the normal and highlight strips are loaded on demand, because any line may switch to
    // the highlight font.
    if (glyphImages[fontIndex] == null)
    {
      loadFont(fontIndex);
    }

    if (glyphImages[highlightFontIndex] == null)
    {
      loadFont(highlightFontIndex);
    }

    if (y + height > canvasHeight)
    {
      height = canvasHeight - y;
    }

    int lineWidth = width / glyphWidths[fontIndex];
    // Visible rows = height / (glyph height + lineSpacing); the loop processes up to offset +
    // lineCount lines.
    int lineCount = height / (glyphHeights[fontIndex] + lineSpacing);

    int textLength = text.length();
    int lines = 0;

    int charPos = 0;
    int lineEnd = 0;
    int slideOffset = 0;

    while (textLength > 0 && lines < lineCount + offset)
    {
      slideOffset = 0;

      if (lines >= highlightStart && lines <= highlightEnd)
      {
        fi = highlightFontIndex;
      }
      else fi = fontIndex;

      boolean underline = false;

      if (text.charAt(0) == '`')
      {
        underline = true;
        text = text.substring(1);
        textLength--;
      }

      int sep = text.indexOf('|');

      // Break choice: a '|' within the line width, else the whole remainder if it fits, else
      // exactly at the width if a space follows, else at the last space, else a hard split.
      // Example: lineWidth 10 and "hello big world": charAt(10) is 'w', the last space is at 9, so
      // "hello big" is drawn and "world" continues.
      if (sep != -1 && sep <= lineWidth)
      {
        lineEnd = sep+1;
      }
      else if (textLength <= lineWidth)
      {
        lineEnd = textLength;
      }
      else if (text.charAt(lineWidth) == ' ')
      {
        lineEnd = lineWidth;
      }
      else
      {
        lineEnd = text.substring(0,lineWidth).lastIndexOf(' ');
        if (lineEnd != -1)
        {
          slideOffset = 1;
        }
        else lineEnd = lineWidth;
      }

      // A '|' break keeps the separator in the line, so it becomes a space and is then trimmed
      // away.
      String line = text.substring(0,lineEnd).replace('|',' ');

      text = text.substring(lineEnd).trim();
      textLength = text.length();

      line = line.trim();
      lineEnd = line.length();

      // Rows always use the normal font's height, even on highlighted lines.
      int yPos = y + (lines-offset)*(glyphHeights[fontIndex] + lineSpacing);
      int xPos;

      // align 0 is left, 1 is centered, and any other value is right-aligned, all using the
      // trimmed line length.
      if (align == 0)
      {
        xPos = x;
      }
      else if (align == 1)
      {
        xPos = x + (width-lineEnd*glyphWidths[fontIndex])/2;
      }
      else
      {
        xPos = x + width-lineEnd*glyphWidths[fontIndex];
      }

      if (lines >= offset)
      {
        int sourceX, sourceY;
        int charIdx;

        if (underline)
        {
          if (lines >= highlightStart && lines <= highlightEnd)
          {
            backGraphics.setColor(highlightColor);
          }
          else backGraphics.setColor(textColor);

          // The underline sits on the last pixel row of the glyph cells and spans the line; its
          // color follows the highlight range.
          backGraphics.setClip(xPos,yPos + glyphHeights[fontIndex]-1,glyphWidths[fontIndex]*lineEnd,1);
          backGraphics.drawLine(xPos,yPos + glyphHeights[fontIndex]-1,xPos + glyphWidths[fontIndex]*lineEnd,yPos + glyphHeights[fontIndex]-1);
        }

        for (int c = 0; c < lineEnd; c++)
        {
          charIdx = CHARSET.indexOf(line.charAt(c));

          if (charIdx != -1)
          {
            // Example: 'a' is index 26, giving row 2 and column 0; with 7x10 glyphs the strip is
            // drawn shifted up 20 px, so the clip exposes just that cell. Sizes come from
            // fontIndex even when drawing the highlight image fi.
            sourceY = charIdx/CHARS_PER_ROW;
            sourceX = (charIdx-sourceY*CHARS_PER_ROW)*glyphWidths[fontIndex];
            backGraphics.setClip(xPos,yPos,glyphWidths[fontIndex],glyphHeights[fontIndex]);
            backGraphics.drawImage(glyphImages[fi],xPos-sourceX,yPos-sourceY*glyphHeights[fontIndex],Graphics.LEFT | Graphics.TOP);
          }
          charPos++;
          xPos += glyphWidths[fontIndex];
        }
      }
      else
      {
        charPos += lineEnd;
      }

      lines++;
      charPos += slideOffset;
    }

    if (textLength > 0) partial = true;
    return partial;
  }

}
