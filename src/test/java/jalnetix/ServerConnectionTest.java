/*
 * Tests ServerConnection's encoding and answer parsing on the test thread. Setup starts the
 * MIDlet, clears running and joins workerThread so only the test calls submitRequest and
 * performRequest, then serves the answer string from a local HttpServer. Parsed results land in
 * PetScene's buffers: scores with itemCount, messages with stringCount, icons with counter.
 */
package jalnetix;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The request encoding and the answer parsing, with the worker's own thread stopped and a local
 * server that answers a given body.
 */
public class ServerConnectionTest
{
  private ServerConnection worker;
  private PetScene state;
  private HttpServer server;
  private String answer;

  @Before
  public void stoppedWorker() throws Exception
  {
    jalneTix app = Phone.start().app;
    worker = app.worker;
    state = app.gameScreen;
    worker.running = false;
    app.workerThread.join();
    // Port 0 lets the system choose a free port, read back in request.
    server = HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        // ISO-8859-1 turns each char into exactly one byte.
        byte[] body = answer.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  @After
  public void stopServer()
  {
    server.stop(0);
  }

  private void request()
  {
    worker.submitRequest("http://localhost:" + server.getAddress().getPort() + "/scores", 0);
    worker.performRequest();
  }

  @Test
  public void encodedRequestDecodesBackWithItsKeyAroundIt()
  {
    // decodeResponse has to recover the query from either encoding, so each carries its own key.
    String query = "ID=&X=162&Y=150&b=key&pl=1|0|0|2|0|2|Rex~&u=walker&pw=secret";
    String first = worker.encodeRequest(query), second = worker.encodeRequest(query);
    assertNotEquals("a new key each time", first, second);
    assertEquals(query, worker.decodeResponse(first));
    assertEquals(query, worker.decodeResponse(second));
  }

  @Test
  public void answerFieldsGoToTheirBuffersByDelimiter() throws Exception
  {
    // The image is read into a 4096-byte buffer and trimmed to the number of bytes read.
    InputStream png = getClass().getResourceAsStream("/pointer.png");
    byte[] image = new byte[4096];
    image = java.util.Arrays.copyOf(image, png.read(image));
    // '|' closes the numbers 0, 7 and -3, skipping the empty field; '~' closes plain messages, '`'
    // one that is decoded first, and '^' a Base64 image: 3 numbers, 3 messages, 1 icon.
    answer = "0|7||-3|Player1~" + worker.encodeRequest("abcdEFGH") + "`~Well done.~" + Base64.getEncoder().encodeToString(image) + "^";
    request();

    assertEquals(3, state.itemCount);
    assertArrayEquals(new int[] {0, 7, -3}, java.util.Arrays.copyOf(state.scores, 3));
    assertEquals(3, state.stringCount);
    assertArrayEquals(new String[] {"Player1", "abcdEFGH", "Well done."}, java.util.Arrays.copyOf(state.messages, 3));
    assertEquals(1, state.counter);
    assertEquals(8, state.icons[0].getWidth());
  }

  @Test
  public void aBadAnswerOrNoServerGivesTheProblemMessage()
  {
    // 'x1' is not a number, so the answer is replaced by a single -1 score and the problem
    // message.
    answer = "0|x1|";
    request();
    assertEquals(1, state.itemCount);
    assertEquals(-1, state.scores[0]);
    assertEquals("Problem talking to server.  Please try again.", state.messages[0]);

    server.stop(0);
    // itemCount is cleared so the run against the stopped server must set it again.
    state.itemCount = 0;
    request();
    assertEquals(-1, state.scores[0]);
    assertEquals(1, state.itemCount);
  }
}
