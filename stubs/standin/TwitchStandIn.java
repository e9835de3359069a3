// Stand-in for Twitch chat and Twitch's token check, on loopback only.
// Chat: IRC on 127.0.0.1:6667 in plain text and 6697 over TLS (its key pair is made on this machine
// with the JDK's keytool, in twitch-standin.p12 unless --keystore names another file). CAP REQ is
// acknowledged, NICK is welcomed (a PASS with an unknown token is refused), JOIN enters a channel,
// PING gets PONG, and a PRIVMSG goes to every other client in that channel with its tags, bits=<sum>
// when the text holds cheer words such as cheer100.
// Token check: GET http://127.0.0.1:6680/oauth2/validate with "Authorization: OAuth <token>" answers
// 200 with the login for the tokens given as --token TOKEN=LOGIN, and 401 for any other.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Serves Twitch-style IRC chat and token checks on loopback, doing much less than Twitch. Each
 * session holds only one channel. The welcome is a single 001 reply, where Twitch follows it with
 * more numeric lines. A JOIN gets only its echo, without the name list and state lines Twitch
 * adds.
 */
public final class TwitchStandIn implements AutoCloseable {
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final Pattern CHEER = Pattern.compile("(?i)(?:^|\\s)cheer(\\d+)(?=\\s|$)");

    private final Map<String, String> loginsByToken;
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final HttpServer validate;

    public static void main(String[] args) throws Exception {
        Map<String, String> tokens = new HashMap<>();
        Path keystore = Path.of("twitch-standin.p12");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--token")) {
                String[] pair = args[i + 1].split("=", 2);
                tokens.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
            } else if (args[i].equals("--keystore")) {
                keystore = Path.of(args[i + 1]);
            }
        }
        new TwitchStandIn(tokens, keystore, 6680);
        System.out.println("Twitch stand-in: IRC on 127.0.0.1:6667 and TLS on 6697, token check on http://127.0.0.1:6680/oauth2/validate");
        Thread.currentThread().join();
    }

    public TwitchStandIn(Map<String, String> loginsByToken, Path keystore, int validatePort) throws Exception {
        this.loginsByToken = loginsByToken;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        validate = HttpServer.create(new InetSocketAddress(loopback, validatePort), 0);
        // Twitch's validate answer also carries user_id. This one returns a fixed client_id,
        // scopes of only chat:read and an expires_in of 3600 for any known token.
        validate.createContext("/oauth2/validate", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("OAuth ") ? auth.substring("OAuth ".length()).trim() : "";
            String login = loginsByToken.get(token);
            byte[] body = (login == null
                    ? "{\"status\":401,\"message\":\"invalid access token\"}"
                    : "{\"client_id\":\"standin\",\"login\":\"" + login + "\",\"scopes\":[\"chat:read\"],\"expires_in\":3600}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(login == null ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        validate.start();
        listen(new ServerSocket(6667, 50, loopback));
        listen(tlsContext(keystore).getServerSocketFactory().createServerSocket(6697, 50, loopback));
    }

    private static SSLContext tlsContext(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "twitch-standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keystore.toString(), "-storetype", "PKCS12",
                    "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void listen(ServerSocket server) {
        servers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session session = new Session(server.accept());
                    sessions.add(session);
                    Thread reader = new Thread(session::run, "twitch-standin-session");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "twitch-standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() {
        validate.stop(0);
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    static int cheerBits(String text) {
        int bits = 0;
        Matcher m = CHEER.matcher(text);
        while (m.find()) {
            bits += Integer.parseInt(m.group(1));
        }
        return bits;
    }

    private final class Session {
        private final Socket socket;
        private final BufferedWriter out;
        private String pass;
        private String nick;
        private volatile String channel;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] parts = line.split(" ", 2);
                    String arg = parts.length > 1 ? parts[1] : "";
                    switch (parts[0].toUpperCase()) {
                        // Every requested capability is acknowledged here, while Twitch answers
                        // NAK to ones it does not support.
                        case "CAP" -> send(":tmi.twitch.tv CAP * ACK " + arg.replaceFirst("^REQ ", ""));
                        case "PASS" -> pass = arg.replaceFirst("^oauth:", "");
                        case "NICK" -> {
                            if (pass != null && !loginsByToken.containsKey(pass)) {
                                send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                                return;
                            }
                            nick = arg.trim().toLowerCase();
                            send(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!");
                        }
                        case "JOIN" -> {
                            channel = arg.trim().toLowerCase();
                            send(":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN " + channel);
                            System.out.println("[twitch] " + nick + " joined " + channel + (socket instanceof SSLSocket ? " over TLS" : ""));
                        }
                        case "PING" -> send("PONG " + arg);
                        case "PRIVMSG" -> privmsg(arg);
                        // Unknown commands are ignored here, where Twitch replies 421.
                        default -> { }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        private void privmsg(String arg) throws IOException {
            int colon = arg.indexOf(" :");
            if (colon < 0 || nick == null) {
                return;
            }
            String target = arg.substring(0, colon).trim().toLowerCase();
            String text = arg.substring(colon + 2);
            int bits = cheerBits(text);
            // Tags are added here whether or not the tags capability was requested, and only
            // display-name and bits appear. Twitch sends tags only after that request, and with
            // many more fields.
            String line = "@display-name=" + nick + (bits > 0 ? ";bits=" + bits : "")
                    + " :" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv PRIVMSG " + target + " :" + text;
            for (Session other : sessions) {
                if (other != this && target.equals(other.channel)) {
                    try {
                        other.send(line);
                    } catch (IOException e) {
                        other.close();
                    }
                }
            }
        }

        synchronized void send(String line) throws IOException {
            out.write(line + "\r\n");
            out.flush();
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
