package app.sej;

import static org.junit.jupiter.api.Assertions.fail;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The SEJ Online stand-in (stubs/server.js) on a free port of this machine, with its standard output
 * (where its e-mails go) kept for the test to read.
 */
public class StandIn implements AutoCloseable {
    private final Process process;
    private final List<String> output = new CopyOnWriteArrayList<>();
    public final String url;

    public StandIn() throws Exception {
        process = new ProcessBuilder("node", "stubs/server.js", "0").redirectErrorStream(true).start();
        // Drains the output as it comes, so tests can wait for lines, and the process never stalls
        // on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) output.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        url = "http://127.0.0.1:" + awaitLine("listening on port (\\d+)").group(1);
    }

    /** Points the program at this stand-in. */
    public void use() {
        Globals.programSettings.setProperty("serviceURL", url);
    }

    /** The latest line of output that matches; waited for. */
    public Matcher awaitLine(String regex) throws Exception {
        return awaitLine(regex, 0);
    }

    /** The latest line of output, from line number from on, that matches; waited for. */
    public Matcher awaitLine(String regex, int from) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        // Every wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Scans newest first, so the latest matching line wins. Lines before index from are
            // skipped, so an earlier e-mail to the same address cannot match.
            for (String line : output.subList(from, output.size()).reversed()) {
                Matcher m = pattern.matcher(line);
                // find() matches anywhere in the line, not the whole line.
                if (m.find()) return m;
            }
            Thread.sleep(50);
        }
        fail("The stand-in printed no line matching " + regex + ": " + output);
        // fail() throws, so this line is only reached by the compiler.
        return null;
    }

    public static int http(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod(method);
        // Sends the request. Error statuses come back as a number rather than an exception.
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    /** The test-only payment call that nothing in the program makes. */
    public void pay(String username) throws Exception {
        if (http("POST", url + "/test/pay/" + username) != 200) fail("payment call refused for " + username);
    }

    /** Opens the verification link that the stand-in e-mailed to this address (from line number from on). */
    public void verify(String email, int from) throws Exception {
        // Pattern.quote keeps the dots in the address literal. The link is the run of non-space
        // characters after the last ": ".
        if (http("GET", awaitLine("To: " + Pattern.quote(email) + " \\| Verify .*: (\\S+)", from).group(1)) != 200) fail("verification refused");
    }

    /** An account that has been created, verified and paid for, made over a socket of its own. */
    public void activeAccount(String username, String password) throws Exception {
        try (Client client = new Client(url)) {
            // Taken before the create request, so only e-mails caused by it are searched.
            int from = output.size();
            client.request("account:create", json("username", username, "password", password, "email", username + "@mail.test"));
            verify(username + "@mail.test", from);
            pay(username);
        }
    }

    /** A new active account, signed in on a socket of its own. */
    public Client signedInClient(String username) throws Exception {
        // Always "password1", the password that signIn uses.
        activeAccount(username, "password1");
        return signIn(username);
    }

    /** An existing account (password "password1"), signed in on another socket of its own. */
    public Client signIn(String username) throws Exception {
        Client client = new Client(url);
        client.userId = client.request("account:signIn", json("username", username, "password", "password1")).getString("id");
        return client;
    }

    /** A socket connected to the stand-in, as the program's own is. */
    public static Socket connect(String url) throws Exception {
        // WebSocket transport only, with no polling fallback.
        Socket socket = IO.socket(url, IO.Options.builder().setTransports(new String[]{"websocket"}).build());
        CompletableFuture<Object> connected = new CompletableFuture<>();
        // The listener is added before connect(), so a fast connect event is not missed.
        socket.on(Socket.EVENT_CONNECT, _ -> connected.complete(null));
        socket.connect();
        connected.get(20, TimeUnit.SECONDS);
        return socket;
    }

    public static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) json.put(keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    /** Another user of the service: a socket of the test's own, outside the program. */
    public static class Client implements AutoCloseable {
        private final Socket socket;
        public String userId;

        Client(String url) throws Exception {
            socket = connect(url);
        }

        /** Sends a request and returns the reply, failing the test when the stand-in refuses it. */
        public JSONObject request(String event, JSONObject data) throws Exception {
            CompletableFuture<JSONObject> reply = new CompletableFuture<>();
            // The acknowledgement's first argument is taken as the reply object.
            socket.emit(event, new Object[]{data}, args -> reply.complete((JSONObject) args[0]));
            JSONObject response = reply.get(20, TimeUnit.SECONDS);
            // A reply without "success" counts as refused.
            if (!response.optBoolean("success")) fail(event + " refused: " + response);
            return response;
        }

        /**
         * Sends a request without waiting for the reply: io.socket runs every socket of this JVM on
         * one thread, which the program's socket handlers block while they show a dialog.
         */
        public void send(String event, JSONObject data) {
            socket.emit(event, data);
        }

        public String createBank(String name) throws Exception {
            // The new bank's id comes back in "data".
            return request("qbank:create", json("name", name)).getString("data");
        }

        /** Uploads a question the way the program does: create, PUT both images, complete. */
        public String addQuestion(String bank, BufferedImage question, BufferedImage answer) throws Exception {
            JSONObject created = request("qbank.questions:create", json("qbankId", bank));
            // Both images must be uploaded before uploadComplete is sent.
            Utils.uploadImage(question, created.getString("questionImgURL"));
            Utils.uploadImage(answer, created.getString("answerImgURL"));
            request("qbank.questions:uploadComplete", json("qbankId", bank, "questionId", created.getString("questionId")));
            return created.getString("questionId");
        }

        @Override
        public void close() {
            socket.disconnect();
        }
    }

    @Override
    public void close() {
        // Once the process ends its output stream closes, which ends the reader thread.
        process.destroy();
    }
}
