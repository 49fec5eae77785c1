/*
 * Drives the main menu through Phone, which starts the MIDlet under a headless emulator, presses
 * keys through the canvas and reads private menu fields by reflection. Each test starts a fresh
 * MIDlet, either still on its logo (Phone.start) or already at the menu (Phone.atMenu). press and
 * settle wait after each key until slides and command updates finish, so each assert sees a steady
 * screen. screenState is checked by number: 2 while the logo shows, 4 at the main menu, 5 for
 * help, 6 for about, 7 for the second item and 8 for stats.
 */
package jalnetix;

import static jalnetix.Phone.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuScreensTest
{
  @Test
  public void startShowsLogoThenMenuAfterItsTime() throws Exception
  {
    final Phone phone = Phone.start();
    assertEquals(GameCanvas.MODE_MENU, phone.canvas.activeScreen);
    assertEquals(2, phone.app.menu.screenState);
    // 3250 ms is the logo tone's length, as SoundTest also plays it; the wait below shows the menu
    // follows without any key being pressed.
    assertEquals(3250L, get(phone.app, "soundDuration"));

    // waitFor polls every 20 ms and fails the test after 20 seconds.
    waitFor("the main menu", new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        return phone.app.menu.screenState == 4;
      }
    });
    // At the menu Select sits on the left soft key and Exit on the right, which exitEndsTheMidlet
    // relies on.
    assertSame(phone.canvas.selectCommand, phone.left());
    assertSame(phone.canvas.exitCommand, phone.right());
  }

  @Test
  public void menuPointerWrapsAndItemsOpenAndReturnWithSlides() throws Exception
  {
    Phone phone = Phone.atMenu();
    // atMenu leaves the pointer on 1, so UP wraps to 5, the last item, and DOWN from 5 wraps back
    // to 1.
    assertEquals(1, get(phone.app.menu, "menuIndex"));
    phone.press(UP);
    assertEquals(5, get(phone.app.menu, "menuIndex"));
    phone.press(DOWN);
    assertEquals(1, get(phone.app.menu, "menuIndex"));

    // keyPressed is called directly rather than through press, so scrolling can be seen as true
    // before settle waits for the slide to finish.
    phone.press(DOWN);
    phone.canvas.keyPressed(FIRE);
    assertTrue(phone.canvas.scrolling);
    phone.settle();
    assertEquals(7, phone.app.menu.screenState);

    // The right soft key goes back with a slide, and the menu puts Select back on the left.
    phone.canvas.keyPressed(RIGHT_SOFT);
    assertTrue(phone.canvas.scrolling);
    phone.settle();
    assertEquals(4, phone.app.menu.screenState);
    assertSame(phone.canvas.selectCommand, phone.left());
  }

  @Test
  public void helpScrollsByLinesAndPages() throws Exception
  {
    Phone phone = Phone.atMenu();
    phone.open(PetScreen.MENU_HELP);
    assertEquals(5, phone.app.menu.screenState);
    int page = (Integer) get(phone.app.menu, "linesPerPage");
    // The help text must span more than two pages, so a page step from offset 1 is not cut short
    // by the end of the text.
    assertTrue((Integer) get(phone.app.menu, "lineCount") > 2 * page);

    // DOWN moves one line and '9' a whole page, so the offset goes 0, 1, 1 + page; '3' and two UPs
    // bring it back to 0, below which it does not go.
    phone.press(DOWN);
    assertEquals(1, get(phone.app.menu, "scrollOffset"));
    phone.press('9');
    assertEquals(1 + page, get(phone.app.menu, "scrollOffset"));
    phone.press('3', UP, UP);
    assertEquals(0, get(phone.app.menu, "scrollOffset"));
  }

  @Test
  public void aboutIsCentred() throws Exception
  {
    Phone phone = Phone.atMenu();
    phone.open(PetScreen.MENU_ABOUT);
    assertEquals(6, phone.app.menu.screenState);
    // About uses textStyle 1, and its body begins with two '|' separators, the character the stats
    // body is split on into lines.
    assertEquals(1, get(phone.app.menu, "textStyle"));
    String text = (String) get(phone.app.menu, "bodyText");
    assertTrue(text.startsWith("||") && text.contains("Version 1.0.0.0"));
  }

  @Test
  public void optionsSkipHeaderAndBlankLines() throws Exception
  {
    Phone phone = Phone.atMenu();
    phone.open(PetScreen.MENU_OPTIONS);
    // selectedOption indexes body lines: DOWN from 1 skips 2 and 3 to reach 4, then 5, skips 6 and
    // 7 to 8, then 9, and stays on 9 at the bottom.
    int[] down = {4, 5, 8, 9, 9};
    for (int expected : down)
    {
      phone.press(DOWN);
      assertEquals(expected, get(phone.app.menu, "selectedOption"));
    }
    int[] up = {8, 5, 4, 1, 1};
    for (int expected : up)
    {
      phone.press(UP);
      assertEquals(expected, get(phone.app.menu, "selectedOption"));
      if (expected == 5) assertNotSame(phone.canvas.changeCommand, phone.left());
    }
    assertSame(phone.canvas.changeCommand, phone.left());
  }

  @Test
  public void optionsToggleSoundAndEditLoginAndPetName() throws Exception
  {
    Phone phone = Phone.atMenu();
    phone.open(PetScreen.MENU_OPTIONS);
    phone.press(LEFT_SOFT);
    assertFalse(phone.app.soundEnabled);
    phone.press(RIGHT);
    assertTrue(phone.app.soundEnabled);
    assertTrue(((String) get(phone.app.menu, "bodyText")).contains(" On|"));

    // DOWN three times goes 1, 4, 5, 8, so the left soft key opens the login form; Cancel leaves
    // the login as '?', its value on a fresh store.
    phone.press(DOWN, DOWN, DOWN, LEFT_SOFT);
    TextField user = (TextField) get(phone.app.menu, "userIdField");
    TextField password = (TextField) get(phone.app.menu, "passwordField");
    phone.showing(get(phone.app.menu, "loginForm"));
    user.setString("walker");
    password.setString("secret");
    phone.app.menu.commandAction(phone.canvas.cancelCommand, null);
    assertEquals("?", phone.app.gameScreen.login);

    // loginVerified is set first to show that OK with new details clears it; the user ID is stored
    // trimmed, and the password goes to ownerName.
    phone.app.loginVerified = true;
    phone.press(LEFT_SOFT);
    user.setString(" walker ");
    password.setString("secret");
    phone.app.menu.commandAction(phone.canvas.okCommand, null);
    assertEquals("walker", phone.app.gameScreen.login);
    assertEquals("secret", phone.app.gameScreen.ownerName);
    assertFalse(phone.app.loginVerified);
    phone.showing(phone.canvas);

    phone.press(DOWN, LEFT_SOFT);
    TextField name = (TextField) get(phone.app.menu, "nameField");
    name.setString("Rex");
    phone.app.menu.commandAction(phone.canvas.okCommand, null);
    assertEquals("Rex", phone.app.petName);
    phone.press(LEFT_SOFT);
    name.setString("  ");
    phone.app.menu.commandAction(phone.canvas.okCommand, null);
    assertEquals("?", phone.app.petName);
  }

  @Test
  public void soundShowsNotAvailableWhenLocked() throws Exception
  {
    Phone phone = Phone.atMenu();
    // With unlocked false the sound line reads n/a in place of On.
    phone.app.unlocked = false;
    phone.open(PetScreen.MENU_OPTIONS);
    assertTrue(((String) get(phone.app.menu, "bodyText")).contains("n/a|"));
  }

  @Test
  public void statsListTheLocalFigures() throws Exception
  {
    Phone phone = Phone.atMenu();
    phone.app.petsAdopted = 4;
    phone.app.oldAgeDeaths = 1;
    phone.app.neglectDeaths = 2;
    phone.app.maxAge = 13;
    phone.app.minAge = 2;
    phone.app.totalAge = 21;
    phone.open(PetScreen.MENU_STATS);
    assertEquals(8, phone.app.menu.screenState);
    String[] lines = ((String) get(phone.app.menu, "bodyText")).split("\\|");
    // Each line must start with its label and end with '.' before the figure; the average 5
    // matches totalAge 21 over petsAdopted 4 with the fraction dropped.
    String[] expected = {"Pets", "4", "Happy", "1", "Sad", "2", "Oldest", "13", "Youngest", "2", "Average", "5"};
    for (int i = 0; i < 6; i++)
    {
      assertTrue(lines[i], lines[i].startsWith(expected[2 * i]) && lines[i].endsWith("." + expected[2 * i + 1]));
    }
    // Stats puts Share on the left soft key, which ShareTest presses.
    assertSame(phone.canvas.shareCommand, phone.left());
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    Phone phone = Phone.atMenu();
    // At the menu the right soft key is Exit: the canvas drops its timer and the emulator no
    // longer holds this MIDlet as current.
    phone.canvas.keyPressed(RIGHT_SOFT);
    assertNull(phone.canvas.tickTimer);
    assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void keySequencesAfterAFive() throws Exception
  {
    Phone phone = Phone.atMenu();
    // Each sequence is a digit followed by 5; 7 then 5 leaves health alone until 6 then 5 sets
    // cheatEnabled, after which it sets stats[1] to 0.
    phone.app.stats[1] = 80;
    phone.press('7', '5');
    assertEquals(80, phone.app.stats[1]);
    phone.press('6', '5');
    assertTrue(phone.app.cheatEnabled);
    phone.press('7', '5');
    assertEquals(0, phone.app.stats[1]);

    // 9 then 5 moves birthTime and the first stat time back 86400000 ms, one day each.
    long birth = phone.app.birthTime, time = phone.app.statTimes[0];
    phone.press('9', '5');
    assertEquals(birth - 86400000, phone.app.birthTime);
    assertEquals(time - 86400000, phone.app.statTimes[0]);
  }
}
