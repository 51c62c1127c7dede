/*
 * Runs a local HTTP server with one Basic and one Digest protected path and checks that
 * ice.net.HttpURLConnection, through an AuthenticationManager, asks registered listeners for
 * credentials on a 401, repeats the request and then reuses, forgets or restores the answer. JUnit
 * makes a new instance for each test method by default, so each test gets its own server and
 * manager from the constructor. The manager is installed statically, so stop closes the server and
 * resets the managers after each test. The asked list records each Authentication handed to a
 * listener, and its size tells how often credentials were requested, while server.requests tells
 * how many requests reached the server.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AuthenticationManagerTest {

    private final LocalServer server;
    private final AuthenticationManager auth = new AuthenticationManager();
    private final List<Authentication> asked = new ArrayList<>();

    AuthenticationManagerTest() throws Exception {
        server = new LocalServer();
        server.on("/basic", x -> {
            // Only the header carrying base64 of "alice:secret" is accepted; anything else gets a
            // 401 with a Basic challenge for "basic realm".
            if (("Basic " + java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes()))
                    .equals(x.getRequestHeaders().getFirst("Authorization")))
                LocalServer.reply(x, 200, "welcome");
            else
                LocalServer.reply(x, 401, "", "WWW-Authenticate", "Basic realm=\"basic realm\"");
        });
        server.on("/digest", x -> {
            String given = x.getRequestHeaders().getFirst("Authorization");
            // The expected digest follows the qop-less RFC 2617 form: MD5 of HA1, the nonce and
            // HA2 joined by colons, where HA1 hashes user, realm and password and HA2 hashes
            // method and URI; the echoed nonce and uri are required as well.
            String expected = "response=\"" + md5(md5("alice:digest realm:secret") + ":n0nce:"
                    + md5(x.getRequestMethod() + ":" + x.getRequestURI())) + "\"";
            if (given != null && given.startsWith("Digest ") && given.contains(expected)
                    && given.contains("nonce=\"n0nce\"") && given.contains("uri=\"/digest\""))
                LocalServer.reply(x, 200, "digested");
            else
                LocalServer.reply(x, 401, "", "WWW-Authenticate", "Digest realm=\"digest realm\", nonce=\"n0nce\"");
        });
        // This setting is static, so every connection opened in the test goes through auth.
        HttpURLConnection.setAuthenticationManager(auth);
    }

    @AfterEach
    void stop() {
        server.close();
        LocalServer.resetManagers();
    }

    private static String md5(String s) {
        try {
            // Gives the lowercase hex MD5 of the string's default-charset bytes, the form digest
            // responses use; MD5 ships with every JDK, so the checked exception is only rethrown
            // unchecked.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerWith(String user, String password) {
        // Answers every prompt with the same credentials and records the prompt.
        auth.addAuthenticationListener(e -> {
            asked.add(e.getAuthentication());
            e.getAuthentication().setUserName(user);
            e.getAuthentication().setPassword(password);
        });
    }

    @Test
    void basicAsksListenerAndRepeatsRequest() throws Exception {
        answerWith("alice", "secret");
        // The first fetch takes two requests, a 401 and then a retry with credentials, for a
        // single prompt.
        assertEquals("welcome", LocalServer.read(server.url("/basic").openConnection()));
        assertEquals(1, asked.size());
        assertEquals("basic realm", asked.get(0).getRealm());
        assertEquals("Basic", asked.get(0).getType());
        assertEquals(2, server.requests.size());

        // The second fetch adds only one request and no prompt, so the stored credentials go out
        // with the first request.
        assertEquals("welcome", LocalServer.read(server.url("/basic").openConnection()));
        assertEquals(1, asked.size());
        assertEquals(3, server.requests.size());
    }

    @Test
    void digestAnswersTheNonce() throws Exception {
        answerWith("alice", "secret");
        assertEquals("digested", LocalServer.read(server.url("/digest").openConnection()));
        assertEquals("Digest", asked.get(0).getType());
    }

    @Test
    void wrongPasswordIsAskedAgainUntilListenerGivesUp() throws Exception {
        auth.addAuthenticationListener(e -> {
            asked.add(e.getAuthentication());
            e.getAuthentication().setUserName("alice");
            e.getAuthentication().setPassword("guess");
            // The second prompt gives up: the first request gets a 401, the retry with the wrong
            // password gets another, and the last 401 is left as the result.
            if (asked.size() == 2)
                e.getAuthentication().setGiveUp(true);
        });
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/basic").openConnection();
        c.getInputStream();
        assertEquals(401, c.getResponseCode());
        assertEquals(2, asked.size());
        assertEquals(2, server.requests.size());
        // A refused login is not kept among the manager's authentications.
        assertEquals(0, auth.getAllAuthentications().length);
    }

    @Test
    void writtenAuthenticationsAreUsedAfterReading() throws Exception {
        answerWith("alice", "secret");
        LocalServer.read(server.url("/basic").openConnection());
        LocalServer.read(server.url("/digest").openConnection());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        auth.writeAuthentications(out);
        out.flush();
        // Writing to a store that fails must surface as an IOException.
        assertThrows(java.io.IOException.class, () -> auth.writeAuthentications(LocalServer.failingStore()));

        AuthenticationManager restored = new AuthenticationManager();
        restored.readAuthentications(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The restored manager's listener always gives up, so success on both paths proves the
        // credentials read back were used.
        restored.addAuthenticationListener(e -> e.getAuthentication().setGiveUp(true));
        HttpURLConnection.setAuthenticationManager(restored);
        assertEquals("welcome", LocalServer.read(server.url("/basic").openConnection()));
        assertEquals("digested", LocalServer.read(server.url("/digest").openConnection()));
        assertEquals("alice", restored.getAuthentication("basic realm").getUserName());
        // Six requests are two per path before the save plus one per path after, so each restored
        // credential, the digest's saved nonce included, succeeded on the first request.
        assertEquals(6, server.requests.size());
    }
}
