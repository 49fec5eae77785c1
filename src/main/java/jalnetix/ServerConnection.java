/*
 * Runs HTTP GET requests on a background thread and loads each reply into the shared PetScene:
 * integers into scores, base64 images into icons, and plain or encrypted strings into messages.
 * Callers hand over work through submitRequest, which waits for the single pending-URL slot to be
 * empty and then fills it; run keeps polling that slot and calls performRequest, which empties it
 * before connecting. When a request in REFRESH_MODE ends, whether it worked or failed, the menu is
 * notified. Base64 and block-cipher helpers let encodeRequest and decodeResponse wrap a text
 * around a random 8-character key that travels inside the string.
 */
package jalnetix;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ServerConnection implements Runnable {

    private jalneTix owner;
    /**
     * Scene whose counters and arrays each response overwrites; it is taken from the owner once,
     * in the constructor.
     */
    private PetScene state;
    /**
     * An empty string means no request is waiting; this one slot is the only handoff between
     * submitRequest and run.
     */
    private String pendingUrl = "";
    /**
     * Set to -1 once performRequest has taken the waiting request.
     */
    private int pendingMode;
    public boolean running = true;
    public boolean paused = false;
    public String serverKey = "";
    /**
     * Timing across all requests, failed ones included: after requests of 300 ms and 500 ms,
     * totalElapsed is 800 and averageTime is 400.
     */
    public long totalElapsed = 0;
    public long averageTime = 0;
    private long requestCount = 0;
    public static final int REFRESH_MODE = 1;

    public ServerConnection (jalneTix parent) {
        owner = parent;
        state = owner.gameScreen;
    }

    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception error) {
        }
    }

    public void performRequest() {
        String URL;
        StringBuffer buffer = new StringBuffer();
        int character, mode = 1;
        boolean firstImage = true;
        HttpConnection connection = null;
        InputStream stream = null;
        long startTime;

        // The slot is copied and then cleared before the network call, so a caller blocked in
        // awaitIdle can queue its next request while this one is still running.
        URL = pendingUrl;
        mode = pendingMode;
        firstImage = true;
        pendingUrl = "";
        pendingMode = -1;
        startTime = System.currentTimeMillis();
        try {
            connection = (HttpConnection)Connector.open(URL);
            connection.setRequestMethod(HttpConnection.GET);
            stream = connection.openInputStream();
            // Only the counts are reset; array entries past the new counts keep their old values.
            state.itemCount = 0;
            state.stringCount = 0;
            // Response fields end with a delimiter: '|' integer, '^' base64 image,
            // '`' encrypted string, '~' plain string.
            while ((character = stream.read()) != -1) {
                if (character == '|') {
                    // Empty fields are skipped, so "12||34|" still gives scores 12 and 34 and an
                    // itemCount of 2. Values beyond SCORE_SLOTS are dropped, but the buffer is
                    // still cleared.
                    if (buffer.length() > 0) {
                        if (state.itemCount < PetScene.SCORE_SLOTS) {
                            state.scores[state.itemCount++] = Integer.parseInt(buffer.toString());
                        }
                        buffer.delete(0, buffer.length());
                    }
                } else if (character == '^') {
                    byte[] imageData;

                    if (buffer.length() > 0) {
                        imageData = base64Decode(buffer.toString());
                        buffer.delete(0, buffer.length());
                        // Old icons are released only when the first image of this reply arrives,
                        // so a reply with no images leaves the earlier icons in place.
                        if (firstImage) {
                            for (int i=0; i<state.counter; i++) state.icons[i] = null;
                            state.counter = 0;
                            firstImage = false;
                        }
                        if (state.counter < PetScene.ICON_SLOTS) {
                            state.icons[state.counter++] = Image.createImage(imageData, 0, imageData.length);
                            imageData = null;
                        }
                    }
                } else if (character == '`') {
                    if (buffer.length() > 0) {
                        if (state.stringCount < PetScene.TEXT_SLOTS) {
                            state.messages[state.stringCount++] = decodeResponse(buffer.toString());
                        }
                        buffer.delete(0, buffer.length());
                    }
                } else if (character == '~') {
                if (buffer.length() > 0) {
                        if (state.stringCount < PetScene.TEXT_SLOTS) {
                            state.messages[state.stringCount++] = buffer.toString();
                        }
                        buffer.delete(0, buffer.length());
                    }
                } else {
                    // Any character that is not a delimiter is added to the current field; text
                    // after the last delimiter is thrown away when the stream ends.
                    buffer.append((char)character);
                }
            }
            buffer.delete(0, buffer.length());
        } catch (Exception error) {
            error.printStackTrace();
            // Fields parsed before the failure stay in the arrays, but the counts now expose only
            // one score of -1 and one error message.
            state.itemCount = 1;
            state.stringCount = 1;
            state.scores[0] = -1;
            state.messages[0] = "Problem talking to server.  Please try again.";
        } finally {
            try {
                if (stream != null) stream.close();
                if (connection != null) connection.close();
            } catch (Exception error) {
                error.printStackTrace();
            }
            // Placed in finally so the menu is told the request has ended even when it failed.
            if (mode == REFRESH_MODE) owner.menu.onUploadFinished();
        }

        totalElapsed += System.currentTimeMillis() - startTime;
        ++requestCount;
        averageTime = totalElapsed / requestCount;
    }

    private boolean awaitIdle() {
        int attempts = 100;

        // Polls at most 100 times, 20 ms apart, so a caller waits about two seconds before giving
        // up.
        while (pendingUrl.length() != 0 && attempts > 0) {
            try {
                Thread.sleep(20);
                --attempts;
            } catch (Exception error) {
            }
        }
        return attempts != 0;
    }

    public void submitRequest(String URL, int mode) {
        if (awaitIdle()) {
            // The mode is stored before the URL because the run loop starts as soon as the URL is
            // non-empty; if the order were reversed, performRequest could read a stale mode.
            pendingMode = mode;
            pendingUrl = URL;
        } else {
            state.setResult(-1, "Failed to make server request.");
        }
    }

    public void run() {
        while (running) {
            // A waiting request runs straight away. Otherwise the loop sleeps 1000 ms while not
            // paused and 50 ms while paused, so when not paused a new request can wait up to a
            // second.
            if (pendingUrl.length() > 0) {
                performRequest();
            } else if (!paused) {
                sleep(1000);
            } else {
                sleep(50);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //base64
    ////////////////////////////////////////////////////////////////////////////
    
    private static char[] base64Chars = new char[64];
    private static byte[] base64Lookup;

    static {
        int index = 0;
        for (char ch = 'A'; ch <= 'Z'; ch++) base64Chars[index++] = ch;
        for (char ch = 'a'; ch <= 'z'; ch++) base64Chars[index++] = ch;
        for (char ch = '0'; ch <= '9'; ch++) base64Chars[index++] = ch;
        base64Chars[index++] = '+';
        base64Chars[index++] = '/';

        // Reverse table for decoding: the index is an ASCII code, the value is its 6-bit digit, or
        // -1 for characters outside the alphabet.
        base64Lookup = new byte[128];
        for (int i=0; i<base64Lookup.length; i++) base64Lookup[i] = (byte)-1;
        for (int i=0; i<64; i++) base64Lookup[base64Chars[i]] = (byte)i;
    }

    private static String base64Encode(byte[] data) {
        int     index1 = 0;
        int     dataLength = data.length;
        // Counts the output characters that carry data; the rest up to a multiple of four become
        // '='. For 4 input bytes, fullChars is 6 and the output is 8 characters, ending in "==".
        int     fullChars = (dataLength * 4 + 2) / 3;
        char[]  out = new char[((dataLength + 2) / 3) * 4];

        for (int index = 0; index < dataLength; ) {
            int i0 = data[index++] & 0xff;
            int i1 = index < dataLength ? data[index++] & 0xff : 0;
            int i2 = index < dataLength ? data[index++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;

            out[index1++] = base64Chars[o0];
            out[index1++] = base64Chars[o1];
            out[index1] = index1 < fullChars ? base64Chars[o2] : '=';
            index1++;
            out[index1] = index1 < fullChars ? base64Chars[o3] : '=';
            index1++;
        }
        return new String(out);
    }

    public static byte[] base64Decode(String s) {
        int o0, o1, o2;
        int e1, e2, e3, e4;
        int     dataLength = s.length();
        int     index = 0;
        int     index1 = 0;

        while (dataLength > 0 && s.charAt(dataLength - 1) == '=') {
            dataLength--;
        }
        // After the padding is stripped, every four characters give three bytes. With 6 characters
        // left, the output is 4 bytes: the second group fills its missing characters with 'A'
        // (zero), and the bounds checks below keep only the first byte of that group.
        byte[] out = new byte[(dataLength * 3) / 4];
        int outLength = out.length;

        while (index < dataLength) {
            char ch0 = s.charAt(index++);
            char ch1 = s.charAt(index++);
            char ch2 = index < dataLength ? s.charAt(index++) : 'A';
            char ch3 = index < dataLength ? s.charAt(index++) : 'A';

            e1 = base64Lookup[ch0];
            e2 = base64Lookup[ch1];
            e3 = base64Lookup[ch2];
            e4 = base64Lookup[ch3];

            o0 = (e1 << 2) | (e2 >>> 4);
            o1 = ((e2 & 0xf) << 4) | (e3 >>> 2);
            o2 = ((e3 & 3) << 6) | e4;

            out[index1++] = (byte)o0;
            if (index1 < outLength) {
                out[index1++] = (byte)o1;
            }
            if (index1 < outLength) {
                out[index1++] = (byte)o2;
            }
        }
        return out;
    }

    ///////////////////////////////////////////////////////////////////////////
    //tea encryption
    ///////////////////////////////////////////////////////////////////////////

    public String encrypt(String plaintext, String password) {
        // The text is packed into 32-bit words and mixed as one block.
        int[] v = stringToInts(plaintext);
        int[] k = keyToInts(password);
        int n = v.length;

        if (n == 0) return "";
        // The mixing loop needs at least two words, so a single word gets a zero partner.
        if (n == 1) {
            int[] newv = new int[2];
            newv[0] = v[0];
            newv[1] = 0;
            v = newv;
            ++n;
        }

        int z = v[n - 1], y = v[0];
        int sum = 0;
        int e;
        int DELTA = 0x9e3779b9;
        int p;
        // Short blocks get more passes: 2 words give 32 rounds, 10 words give 11.
        int rounds = 6 + 52 / n;

        while (rounds-- > 0) {
            sum += DELTA;
            e = (sum >>> 2) & 3;
            for (p=0; p<n-1; p++) {
                y = v[p + 1];
                // Each word is changed using its two neighbours, the running sum and one of the
                // four key words, picked by its position and by bits of sum. The last word wraps
                // around to use v[0].
                z = v[p] += (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (k[p & 3 ^ e] ^ z);
            }
            y = v[0];
            z = v[n - 1] += (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (k[p & 3 ^ e] ^ z);
        }
        return base64Encode(intsToBytes(v));
    }

    public String decrypt(byte[] ciphertext, String password) {
        int[] v = bytesToInts(ciphertext);
        int[] k = keyToInts(password);
        int DELTA = 0x9e3779b9;
        int e;
        int n = v.length;

        if (n == 0) return "";
        int z = v[n - 1];
        int p;
        int y = v[0];
        // Starts from the sum that encrypt reaches after all its rounds and subtracts back down to
        // zero, undoing the words in reverse order.
        int sum = (6 + 52 / n) * DELTA;

        while (sum != 0) {
            e = (sum >>> 2) & 3;
            for (p = n - 1; p > 0; p--) {
                z = v[p-1];
                y = v[p] -= (z >>> 5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (k[p & 3 ^ e] ^ z);
            }
            z = v[n - 1];
            y = v[0] -= (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (k[p & 3 ^ e] ^ z);
            sum -= DELTA;
        }
        ciphertext = intsToBytes(v);
        String result = "";
        for (int i=0; i<ciphertext.length; i++) {
            // Zero bytes are dropped, which removes the padding added by stringToInts and encrypt,
            // and also any zero character in the text itself.
            if (ciphertext[i] != 0) result = result + (char)ciphertext[i];
        }
        return result;
    }

    private int[] stringToInts(String s) {
        int     n = (s.length() + 3) / 4;
        int[]   result = new int[n];

        // Pads with character 0 up to a multiple of four: a 5-character string becomes 2 words,
        // with 3 zeros added. The characters go into a word lowest byte first.
        int padding = 4*n-s.length();
        for (int i=0; i<padding; i++) s = s + (char)0;
        for (int i=0; i<n; i++) {
            result[i] = s.charAt(i*4) + (s.charAt(i*4+1) << 8) + (s.charAt(i*4+2) << 16) + (s.charAt(i*4+3) << 24);
        }
        return result;
    }

    private byte[] intsToBytes(int[] i) {
        byte[] result = new byte[i.length * 4];

        for (int resultIndex=0, index=0; index<i.length; index++, resultIndex += 4) {
            result[resultIndex]   = (byte)(i[index] & 0xff);
            result[resultIndex+1] = (byte)((i[index] >> 8) & 0xff);
            result[resultIndex+2] = (byte)((i[index] >> 16) & 0xff);
            result[resultIndex+3] = (byte)((i[index] >> 24) & 0xff);
        }
        return result;
    }

    private int[] bytesToInts(byte[] b) {
        int n = (b.length + 3) / 4;
        int[] result = new int[n];

        // Reads four bytes for each word, lowest byte first, so the input length is expected to be
        // a multiple of four, as it is for output from intsToBytes.
        for (int i=0, resultIndex=0; i<n; i++, resultIndex += 4) {
            result[i] = (b[resultIndex] & 0xff) + ((b[resultIndex+1] & 0xff) << 8) + ((b[resultIndex+2] & 0xff) << 16) + ((b[resultIndex + 3] & 0xff) << 24);
        }
        return result;
    }

    private int[] keyToInts(String s) {
        int[] result = new int[4];
        int index = 0;

        // The key is padded with spaces to 16 characters, four words in all; an 8-character token
        // gets 8 spaces. Keys longer than 16 characters do not fit the four-word result.
        int padding = 16 - s.length();
        for (int i=0; i<padding; i++) s = s + " ";
        for (int i=0; i<s.length(); i += 4) {
            result[index++] = packFourChars(s.substring(i, i + 4));
        }
        return result;
    }

    private int packFourChars(String s) {
        return s.charAt(0) + (s.charAt(1) << 8) + (s.charAt(2) << 16) + (s.charAt(3) << 24);
    }

    public String randomToken() {
        String pool = "abcdefghijklmnopqrstuvwzyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234356789";
        String result = "";
        int poolLength = pool.length();

        for (int i=0; i<8; i++) {
            // Characters come from the random generator held statically by jalneTix.
            result = result + pool.charAt(Math.abs(jalneTix.random.nextInt()) % poolLength);
        }
        return result;
    }

    // The 8-character key is split into pairs and placed around the
    // encrypted text, before its trailing '=' padding.
    public String encodeRequest(String input) {
        String  token = randomToken();
        String  encoded = encrypt(input, token);
        // Finds the last character that is not padding; at most 50 '=' characters are stripped.
        int     encodedLength = encoded.length() - 1;
        int     trips = 50;

        while (trips-- > 0 && encodedLength >= 0 && encoded.charAt(encodedLength) == '=') {
            encodedLength--;
        }
        // For the token "abcdefgh", the result is "ab" + "ef" + body + "gh" + "cd" + padding;
        // decodeResponse relies on this exact layout.
        return token.substring(0, 2) + token.substring(4, 6) + encoded.substring(0, encodedLength + 1) + token.substring(6, 8) + token.substring(2, 4) + encoded.substring(encodedLength + 1, encoded.length());
    }

    public String decodeResponse(String response) {
        int encodedLength = response.length();
        int trips = 50;
        String token;

        encodedLength--;
        while (trips-- > 0  && encodedLength >= 0 && response.charAt(encodedLength) == '=') {
            encodedLength--;
        }
        // The key is rebuilt from around the body: its first two characters, the two just before
        // the padding, characters 2 to 3, and the two before those. For the layout built by
        // encodeRequest, this gives back "abcdefgh".
        token = response.substring(0, 2) + response.substring(encodedLength - 1, encodedLength + 1) + response.substring(2, 4) + response.substring(encodedLength - 3, encodedLength - 1);
        // The body between the four leading and four trailing key characters gets its padding
        // back, and is then base64-decoded and decrypted with the rebuilt key.
        return decrypt(base64Decode(response.substring(4, encodedLength - 3) + response.substring(encodedLength + 1, response.length())), token);
    }

}
