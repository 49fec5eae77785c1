/*
 * Stand-in for the game's scores server, which can't be had: a small HTTP server on this machine,
 * written from the client's code (PetScreen.uploadStats, ServerConnection). It decodes the
 * request, keeps players in memory and answers in the fields ServerConnection.performRequest
 * reads: '|' an int, '~' a plain string, '`' a string in decodeResponse's form, '^' a base64 image.
 *
 * java -cp target/classes scores.ScoresServer PORT
 */
package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class ScoresServer implements HttpHandler
{
  private static final int DELTA = 0x9e3779b9;
  private static final String TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  /**
   * A player as the server knows it: the name and key it gave, and the figures last uploaded.
   */
  private static class Player
  {
    String name, key;
    int[] figures = new int[6];
    String oldestPetName = "";
  }

  private final Map<String, Player> players = new HashMap<String, Player>();
  private final Map<String, String> passwords = new HashMap<String, String>();
  private final Random random = new Random();

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("Scores stand-in listening on localhost:" + server.getAddress().getPort());
  }

  /**
   * Port 0 takes any free port; the server's address tells which.
   */
  public static HttpServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", new ScoresServer());
    server.start();
    return server;
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    String query = exchange.getRequestURI().getRawQuery();
    byte[] body = answer(decodeRequest(query == null ? "" : query)).getBytes("ISO-8859-1");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private synchronized String answer(String request) throws IOException
  {
    Map<String, String> fields = new HashMap<String, String>();
    for (String pair : request.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
    }

    String login = fields.get("u");
    if (login != null)
    {
      String known = passwords.get(login);
      if (known == null) passwords.put(login, fields.get("pw"));
      else if (!known.equals(fields.get("pw"))) return "2|Wrong password for " + login + ".~";
    }

    String id = fields.get("ID");
    Player player = id == null ? null : players.get(id);
    if (player == null)
    {
      player = new Player();
      player.name = "Player" + (players.size() + 1);
      player.key = token();
      players.put(player.name, player);
    }

    // pl=<six figures, each ending in '|'><oldest pet name>~
    String[] figures = fields.containsKey("pl") ? fields.get("pl").split("\\|") : new String[0];
    StringBuilder reply = new StringBuilder("0|");
    for (int i = 0; i < 6; i++)
    {
      if (i < figures.length) player.figures[i] = Integer.parseInt(figures[i]);
      reply.append(player.figures[i]).append('|');
    }
    if (figures.length > 6) player.oldestPetName = figures[6].replace("~", "");

    // the place counts the players with an older pet (figure 3) ahead of this one
    int place = 1;
    for (Player other : players.values())
    {
      if (other.figures[3] > player.figures[3]) place++;
    }

    reply.append(player.name).append('~');
    reply.append(encode(player.key)).append('`');
    reply.append("You are number ").append(place).append(" of ").append(players.size()).append(" players.~");
    reply.append(player.oldestPetName).append('~');
    reply.append(blankImage(fields.get("X"), fields.get("Y"))).append('^');
    return reply.toString();
  }

  private static String blankImage(String width, String height) throws IOException
  {
    BufferedImage image = new BufferedImage(Integer.parseInt(width), Integer.parseInt(height), BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return Base64.getEncoder().encodeToString(png.toByteArray());
  }

  private String token()
  {
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < 8; i++) token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
    return token.toString();
  }

  // The client sends t0t1 t4t5 <base64 without its '=' padding> t6t7 t2t3 <padding>, where t is an
  // 8-character key for the block cipher below.
  static String decodeRequest(String text)
  {
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) == '=') end--;
    if (end < 8) return "";
    String token = text.substring(0, 2) + text.substring(end - 2, end) + text.substring(2, 4) + text.substring(end - 4, end - 2);
    byte[] plain = crypt(Base64.getDecoder().decode(text.substring(4, end - 4) + text.substring(end)), token, false);
    StringBuilder result = new StringBuilder();
    for (byte b : plain)
    {
      if (b != 0) result.append((char) (b & 0xff));
    }
    return result.toString();
  }

  /**
   * The same layout as the client's encodeRequest, which its decodeResponse reads.
   */
  String encode(String text)
  {
    String token = token();
    byte[] data = new byte[Math.max(8, (text.length() + 3) / 4 * 4)];
    for (int i = 0; i < text.length(); i++) data[i] = (byte) text.charAt(i);
    String encoded = Base64.getEncoder().encodeToString(crypt(data, token, true));
    int end = encoded.length();
    while (end > 0 && encoded.charAt(end - 1) == '=') end--;
    return token.substring(0, 2) + token.substring(4, 6) + encoded.substring(0, end) + token.substring(6, 8) + token.substring(2, 4) + encoded.substring(end);
  }

  // The block cipher both sides use: 32-bit words taken little-endian, the key padded with spaces
  // to 16 characters.
  private static byte[] crypt(byte[] data, String password, boolean encrypt)
  {
    int n = data.length / 4;
    int[] v = new int[n];
    for (int i = 0; i < n; i++)
    {
      v[i] = (data[4 * i] & 0xff) | (data[4 * i + 1] & 0xff) << 8 | (data[4 * i + 2] & 0xff) << 16 | (data[4 * i + 3] & 0xff) << 24;
    }
    String keyText = (password + "                ").substring(0, 16);
    int[] k = new int[4];
    for (int i = 0; i < 4; i++)
    {
      k[i] = keyText.charAt(4 * i) | keyText.charAt(4 * i + 1) << 8 | keyText.charAt(4 * i + 2) << 16 | keyText.charAt(4 * i + 3) << 24;
    }
    int rounds = 6 + 52 / n;
    if (encrypt)
    {
      int sum = 0, z = v[n - 1];
      while (rounds-- > 0)
      {
        sum += DELTA;
        int e = (sum >>> 2) & 3;
        for (int p = 0; p < n; p++)
        {
          int y = v[(p + 1) % n];
          z = v[p] += mix(sum, y, z, k[(p & 3) ^ e]);
        }
      }
    }
    else
    {
      int sum = rounds * DELTA, y = v[0];
      while (sum != 0)
      {
        int e = (sum >>> 2) & 3;
        for (int p = n - 1; p >= 0; p--)
        {
          int z = v[(p + n - 1) % n];
          y = v[p] -= mix(sum, y, z, k[(p & 3) ^ e]);
        }
        sum -= DELTA;
      }
    }
    byte[] out = new byte[n * 4];
    for (int i = 0; i < n; i++)
    {
      for (int b = 0; b < 4; b++) out[4 * i + b] = (byte) (v[i] >> (8 * b));
    }
    return out;
  }

  private static int mix(int sum, int y, int z, int key)
  {
    return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (key ^ z));
  }
}
