/*
 * Runs Share from the stats screen against a ScoresServer on a free port, reached by pointing the
 * standard http proxy properties at it. share sets the login, opens Stats, presses Share and waits
 * for uploadState to move from 1 to 2; the tests then check what the answer wrote into the MIDlet
 * and the menu.
 */
package jalnetix;

import static jalnetix.Phone.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scores.ScoresServer;

public class ShareTest
{
  private HttpServer server;

  @Before
  public void startServer() throws Exception
  {
    server = ScoresServer.start(0);
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
  }

  @After
  public void stopServer()
  {
    server.stop(0);
    // Clearing the properties keeps later tests in the same JVM off the proxy.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Opens Stats with a login and presses Share, then waits for the server's answer. */
  static Phone share(Phone phone, String login, String password) throws Exception
  {
    phone.app.gameScreen.login = login;
    phone.app.gameScreen.ownerName = password;
    phone.open(PetScreen.MENU_STATS);
    phone.press(LEFT_SOFT);
    final PetScreen menu = phone.app.menu;
    // uploadState is 1 straight after the key, before any answer, and 2 once the answer is
    // handled.
    assertEquals(1, get(menu, "uploadState"));
    waitFor("the upload", new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        return (Integer) get(menu, "uploadState") == 2;
      }
    });
    return phone;
  }

  @Test
  public void shareSendsFiguresAndTakesNameKeyAndVerifiesLogin() throws Exception
  {
    Phone phone = Phone.atMenu();
    phone.app.petsAdopted = 3;
    phone.app.maxAge = 14;
    phone.app.oldestPetName = "Rex";
    share(phone, "walker", "secret");

    // A good share leaves responseText empty, verifies the login and stores the name, an
    // 8-character statsRank and the place message, while the local figures stay as sent.
    assertEquals("", get(phone.app.menu, "responseText"));
    assertTrue(phone.app.loginVerified);
    assertEquals("Player1", phone.app.statsUserName);
    assertEquals(8, phone.app.statsRank.length());
    assertEquals("You are number 1 of 1 players.", phone.app.statsMessage);
    assertEquals(3, phone.app.petsAdopted);
    assertEquals(14, phone.app.maxAge);
    assertEquals("Rex", phone.app.oldestPetName);
    // While progress shows there is no left command; Back comes after it, once the server's image
    // has been shown.
    assertNull(phone.left());

    final Phone shown = phone;
    waitFor("Back after the progress", new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        return shown.left() == shown.canvas.backCommand;
      }
    });
    assertEquals("the server's image was shown", true, get(phone.app.menu, "imageShown"));
    String key = phone.app.statsRank;
    phone.press(LEFT_SOFT);
    // Sharing again with no login must still get back the same statsRank.
    share(phone, "?", "");
    assertEquals("the server keeps the player by ID", key, phone.app.statsRank);
  }

  @Test
  public void anotherPasswordIsRefusedAndLeavesLoginUnverified() throws Exception
  {
    // Each atMenu starts with an empty store while the server keeps its players, so the second
    // share meets the first password.
    share(Phone.atMenu(), "runner", "first");
    Phone phone = share(Phone.atMenu(), "runner", "second");
    assertFalse(phone.app.loginVerified);
    assertEquals("Wrong password for runner.", get(phone.app.menu, "responseText"));
    assertSame(phone.canvas.backCommand, phone.left());
  }

  @Test
  public void shareWithTheServerDownShowsTheProblem() throws Exception
  {
    // With the proxy on port 1 the scores server is never reached, so the problem message and Back
    // show.
    System.setProperty("http.proxyPort", "1");
    Phone phone = share(Phone.atMenu(), "walker", "secret");
    assertEquals("Problem talking to server.  Please try again.", get(phone.app.menu, "responseText"));
    assertFalse(phone.app.loginVerified);
    assertSame(phone.canvas.backCommand, phone.left());
  }
}
