/*
 * Checks GameCanvas's line counting and text drawing on a quieted canvas; each test starts with no
 * highlight and zero line spacing, so each line is one 10-pixel glyph row. Helpers measure text in
 * a 70 by 100 box and read back single back-buffer pixels.
 */
package jalnetix;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * GameCanvas's bitmap text, with the canvas timer stopped so nothing else draws. Font 0 glyphs are
 * 7 x 10, so a width of 70 holds ten characters.
 */
public class TextTest
{
  private GameCanvas canvas;

  @Before
  public void quietCanvas() throws Exception
  {
    canvas = Phone.start().canvas;
    canvas.tickTimer.cancel();
    canvas.setFonts(0, 1);
    canvas.setHighlight(-1, -1);
    canvas.lineSpacing = 0;
  }

  private int lines(String text)
  {
    return canvas.countLines(text, 0, 0, 70, 100);
  }

  private int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops alpha so results compare with plain RGB values.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void linesBreakAtBarsSpacesOrTheWidth() throws Exception
  {
    assertEquals(1, lines("hello big"));
    assertEquals("at the last space", 2, lines("hello big world"));
    assertEquals("at the width when a space follows", 2, lines("abcdefghij klm"));
    assertEquals("hard split", 2, lines("abcdefghijklmno"));
    // The empty line between the two bars counts too.
    assertEquals(3, lines("one||two"));
    assertEquals("the underline mark takes no room", 1, lines("`abcdefghij"));
  }

  @Test
  public void drawTextKeepsWhatDoesNotFitAndSkipsOffsetLines() throws Exception
  {
    // A 10-pixel height holds only "one", so drawText reports leftover text; offset 1 skips "one",
    // letting "two" fit.
    assertTrue(canvas.drawText("one|two", 0, 0, 70, 10, 0, 0));
    assertFalse(canvas.drawText("one|two", 0, 0, 70, 20, 0, 0));
    assertFalse(canvas.drawText("one|two", 0, 0, 70, 10, 1, 0));
  }

  @Test
  public void drawTextHighlightsItsRangeAndCentres() throws Exception
  {
    canvas.backGraphics.setClip(0, 0, 176, 40);
    canvas.backGraphics.setColor(0);
    canvas.backGraphics.fillRect(0, 0, 176, 40);
    canvas.setHighlight(1, 1);
    canvas.drawText("ab|cd", 0, 0, 70, 20, 0, 1);

    int normal = 0xA5C7DB, highlight = 0xFAD404;
    // Centred "ab" is 14 pixels wide in 70, so it starts at (70 - 14) / 2 = 28 and ends at 41.
    assertEquals(0, pixel(27, 5));
    assertEquals(normal, pixel(28, 5));
    assertEquals(normal, pixel(41, 5));
    assertEquals(0, pixel(42, 5));
    assertEquals(highlight, pixel(28, 15));
  }
}
