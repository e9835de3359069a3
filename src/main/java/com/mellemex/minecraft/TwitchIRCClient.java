/*
 * Connects to Twitch chat over IRC and passes connection changes, chat lines and bit cheers to a
 * Listener. connect() normalizes the channel and token, ends any earlier session, and starts a
 * daemon thread that runs runLoop. runLoop opens a socket (TLS on 6697 when a token is set, plain
 * 6667 otherwise), sends the capability, login and JOIN lines, answers PINGs, and parses PRIVMSG
 * lines. The readerThread field marks the live session, and a thread that is no longer current
 * exits without touching the fields of the newer one. probeConnection performs the same handshake
 * once on the calling thread and uses no instance state.
 */
package com.mellemex.minecraft;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TwitchIRCClient {
	/**
	 * Both endpoints can be overridden by system properties, which are read once when the class
	 * loads.
	 */
	private static final String TWITCH_IRC_HOST = System.getProperty("mellemex.twitch.ircHost", "irc.chat.twitch.tv");
	private static final String TWITCH_VALIDATE_URL = System.getProperty("mellemex.twitch.validateUrl", "https://id.twitch.tv/oauth2/validate");
	/**
	 * Matches "key": "value" pairs whose value is a JSON string, allowing escaped quotes inside
	 * it; numbers, booleans and objects are not matched.
	 */
	private static final Pattern JSON_STRING_FIELD_PATTERN = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");

	public interface Listener {
		void onConnected(String channelWithHash);

		void onDisconnected(String reason);

		void onPrivmsg(String user, String channelWithHash, String message);

		void onCheer(String user, String channelWithHash, int bits, String message);
	}

	private record ParsedPrivmsg(String user, String channelWithHash, String message, int bits) {
	}

	/**
	 * Becomes true only after the 001 welcome line; disconnect and a failing runLoop set it back
	 * to false.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	private volatile String channelWithHash = "";

	private volatile Thread readerThread;
	private volatile String oauthToken = "";
	private volatile Socket socket;
	private volatile BufferedReader reader;
	private volatile BufferedWriter writer;

	/**
	 * Attempts a real Twitch IRC connection handshake, authenticated when an OAuth token is given
	 * and anonymous otherwise.
	 *
	 * This does NOT modify the current in-game connection state.
	 */
	public static ProbeResult probeConnection(String channelInput, String oauthTokenInput) {
		// Failures come back as a ProbeResult instead of an exception, since each IOException
		// below is turned into a failure message.
		String channel = TwitchInputSanitizer.normalizeChannel(channelInput);
		if (channel.isBlank()) {
			return ProbeResult.fail("channel is empty");
		}

		String oauthToken = TwitchInputSanitizer.normalizeOauthToken(oauthTokenInput);
		// A token that the sanitizer rejects becomes "", so the probe then connects anonymously
		// over plain text instead of failing.
		boolean useTls = !oauthToken.isBlank();
		int port = useTls ? 6697 : 6667;
		try {
			// With a token, this makes an HTTP call to the validation endpoint before any socket
			// opens, and a rejected token ends the probe through the IOException handler.
			ConnectionIdentity identity = resolveIdentity(oauthToken);
			Socket s = useTls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			try (Socket socket = s) {
				socket.connect(new InetSocketAddress(TWITCH_IRC_HOST, port), 2000);
				// A 3 s read timeout makes a silent server end readLine with
				// SocketTimeoutException, an IOException, which becomes a failure.
				socket.setSoTimeout(3000);
				if (useTls && socket instanceof SSLSocket ssl) {
					verifyHostDuringHandshake(ssl);
					ssl.startHandshake();
				}

				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					// Requesting tags first makes later lines start with the @tag prefix that
					// parsePrivmsg reads.
					writer.write("CAP REQ :twitch.tv/tags\r\n");
					writer.write("CAP REQ :twitch.tv/commands\r\n");
					if (identity.sendPass()) {
						writer.write("PASS " + identity.oauthToken() + "\r\n");
					}
					writer.write("NICK " + identity.nick() + "\r\n");
					writer.write("USER " + identity.nick() + " 8 * :" + identity.nick() + "\r\n");
					writer.write("JOIN #" + channel + "\r\n");
					writer.flush();

					// The deadline is checked only between lines, and one readLine can block for
					// up to the 3 s socket timeout.
					long deadline = System.currentTimeMillis() + 3000L;
					String line;
					while (System.currentTimeMillis() < deadline && (line = reader.readLine()) != null) {
						if (line.startsWith("PING ")) {
							writer.write("PONG " + line.substring("PING ".length()) + "\r\n");
							writer.flush();
							continue;
						}
						// The 001 welcome means the login was accepted; the result of JOIN is not
						// awaited.
						if (isSuccessfulWelcome(line)) {
							return ProbeResult.success("#" + channel);
						}
					}
				}
			}
		} catch (IOException e) {
			return ProbeResult.fail(e.getMessage() == null ? "IO error" : e.getMessage());
		}

		return ProbeResult.fail("No welcome response within 3 seconds");
	}

	public boolean isConnected() {
		return this.connected.get();
	}

	public String getChannelWithHash() {
		return this.channelWithHash;
	}

	/**
	 * Synchronized together with disconnect and the registration block in runLoop. An invalid
	 * channel is reported through onDisconnected and returns before disconnect, so a session
	 * already running keeps running.
	 */
	public synchronized void connect(String channelInput, String oauthToken, Listener listener) {
		String normalized = TwitchInputSanitizer.normalizeChannel(channelInput);
		if (normalized.isEmpty()) {
			listener.onDisconnected("Channel is empty");
			return;
		}
		// Clearing readerThread here is what makes the old thread see that it is stale and leave
		// the new session alone.
		disconnect("Reconnecting");

		this.channelWithHash = "#" + normalized;
		String token = TwitchInputSanitizer.normalizeOauthToken(oauthToken);
		this.oauthToken = token;
		// The channel and token are stored in volatile fields before the thread starts, because
		// runLoop reads them from there.
		Thread t = new Thread(() -> runLoop(listener), "mellemex-irc");
		t.setDaemon(true);
		this.readerThread = t;
		t.start();
	}

	/**
	 * With no session, it only clears the fields. It does not call the listener. Closing the
	 * socket ends a blocked read, and the interrupt stops the read loop.
	 */
	public synchronized void disconnect(String reason) {
		Thread t = this.readerThread;
		this.readerThread = null;
		this.connected.set(false);
		if (t != null) {
			t.interrupt();
		}
		closeQuietly(this.socket);
		this.socket = null;
		this.reader = null;
		this.writer = null;
	}

	private void runLoop(Listener listener) {
		boolean useTls = !this.oauthToken.isBlank();
		int port = useTls ? 6697 : 6667;
		try {
			ConnectionIdentity identity = resolveIdentity(this.oauthToken);
			Socket s = useTls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			s.connect(new InetSocketAddress(TWITCH_IRC_HOST, port), 5000);
			// The 1 s read timeout makes the loop wake about once a second to check for
			// interruption and the welcome deadline.
			s.setSoTimeout(1000);
			if (useTls && s instanceof SSLSocket ssl) {
				verifyHostDuringHandshake(ssl);
				ssl.startHandshake();
			}
			// Publishing the socket and streams under the same lock as connect/disconnect keeps a
			// stale thread from installing them after being replaced.
			synchronized (this) {
				// A thread replaced while it was still connecting leaves the newer connection's
				// socket, streams and channel alone.
				if (this.readerThread != Thread.currentThread()) {
					closeQuietly(s);
					return;
				}
				this.socket = s;
				this.reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				this.writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			}

			// If disconnect clears the writer in the meantime, sendRaw throws "Not connected", and
			// the thread ends through the catch below.
			sendRaw("CAP REQ :twitch.tv/tags");
			sendRaw("CAP REQ :twitch.tv/commands");

			if (identity.sendPass()) {
				sendRaw("PASS " + identity.oauthToken());
			}
			sendRaw("NICK " + identity.nick());
			sendRaw("USER " + identity.nick() + " 8 * :" + identity.nick());
			sendRaw("JOIN " + this.channelWithHash);

			// Five seconds to receive the welcome, checked only when a read times out.
			long connectDeadlineMs = System.currentTimeMillis() + 5000L;
			while (!Thread.currentThread().isInterrupted()) {
				String line;
				try {
					line = this.reader.readLine();
				} catch (SocketTimeoutException timeout) {
					if (!this.connected.get() && System.currentTimeMillis() > connectDeadlineMs) {
						throw new IOException("No welcome message received");
					}
					continue;
				}

				// null means the server closed the stream; breaking out raises "Connection closed"
				// so the listener gets onDisconnected.
				if (line == null) {
					break;
				}

				if (line.startsWith("PING ")) {
					String payload = line.substring("PING ".length());
					sendRaw("PONG " + payload);
					continue;
				}

				// The welcome is handled once, and the same line still goes on to the PRIVMSG
				// check.
				if (!this.connected.get() && isSuccessfulWelcome(line)) {
					this.connected.set(true);
					listener.onConnected(this.channelWithHash);
				}

				if (line.contains(" PRIVMSG ")) {
					ParsedPrivmsg msg = parsePrivmsg(line);
					if (msg != null) {
						listener.onPrivmsg(msg.user(), msg.channelWithHash(), msg.message());
						// A cheer is reported twice: first as an ordinary message, then through
						// onCheer with the bit count.
						if (msg.bits() > 0) {
							listener.onCheer(msg.user(), msg.channelWithHash(), msg.bits(), msg.message());
						}
					}
				}
			}

			throw new IOException("Connection closed");
		} catch (Exception e) {
			// A connection ended by disconnect() or replaced by a newer one ends quietly and leaves
			// the newer connection's state alone.
			if (this.readerThread != Thread.currentThread()) {
				return;
			}
			this.connected.set(false);
			listener.onDisconnected(e.getMessage() == null ? "Unknown error" : e.getMessage());
		} finally {
			// Only the current thread clears the shared fields and closes its socket; the listener
			// has already been told why.
			if (this.readerThread == Thread.currentThread()) {
				disconnect("Stopped");
			}
		}
	}

	/**
	 * Each line gets CRLF and an immediate flush.
	 */
	private void sendRaw(String line) throws IOException {
		BufferedWriter w = this.writer;
		if (w == null) {
			throw new IOException("Not connected");
		}
		w.write(line);
		w.write("\r\n");
		w.flush();
	}

	private static ParsedPrivmsg parsePrivmsg(String raw) {
		String rest = raw;
		Map<String, String> tags = Map.of();
		if (rest.startsWith("@")) {
			int tagEnd = rest.indexOf(' ');
			if (tagEnd > 0) {
				tags = parseTags(rest.substring(1, tagEnd));
				rest = rest.substring(tagEnd + 1);
			}
		}

		int bang = rest.indexOf('!');
		// bang < 2 needs a prefix of ':' plus at least one character of nick before '!'.
		if (!rest.startsWith(":") || bang < 2) {
			return null;
		}
		String user = rest.substring(1, bang);

		int privmsgIdx = rest.indexOf(" PRIVMSG ");
		if (privmsgIdx < 0) {
			return null;
		}
		int channelStart = privmsgIdx + " PRIVMSG ".length();
		int channelEnd = rest.indexOf(' ', channelStart);
		if (channelEnd < 0) {
			return null;
		}
		String channel = rest.substring(channelStart, channelEnd);

		// The message starts after the first " :" that follows the channel, so any later " :"
		// stays inside the message text.
		int msgIdx = rest.indexOf(" :", channelEnd);
		if (msgIdx < 0) {
			return null;
		}
		String message = rest.substring(msgIdx + " :".length());

		int bits = 0;
		String bitsTag = tags.get("bits");
		if (bitsTag != null) {
			// A bits tag that is not a number leaves bits at 0, so no cheer is reported.
			try {
				bits = Integer.parseInt(bitsTag);
			} catch (NumberFormatException ignored) {
			}
		}

		return new ParsedPrivmsg(user, channel, message, bits);
	}

	/**
	 * For "a=1;b;;c=" this gives {a=1, b="", c=""}: empty parts are skipped and entries without
	 * '=' get an empty value. Values are not unescaped.
	 */
	private static Map<String, String> parseTags(String tagsRaw) {
		HashMap<String, String> tags = new HashMap<>();
		if (tagsRaw == null || tagsRaw.isEmpty()) {
			return tags;
		}
		String[] parts = tagsRaw.split(";");
		for (String p : parts) {
			if (p.isEmpty()) {
				continue;
			}
			int eq = p.indexOf('=');
			if (eq <= 0) {
				tags.put(p, "");
			} else {
				tags.put(p.substring(0, eq), p.substring(eq + 1));
			}
		}
		return tags;
	}

	private static void closeQuietly(Socket s) {
		if (s == null) {
			return;
		}
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	/** The handshake then fails unless the certificate names the host connected to, as for HTTPS. */
	private static void verifyHostDuringHandshake(SSLSocket ssl) {
		SSLParameters params = ssl.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(params);
	}

	private static boolean isSuccessfulWelcome(String line) {
		// Matches the numeric reply surrounded by spaces anywhere in the line, as in ":server 001
		// nick :Welcome".
		return line != null && line.contains(" 001 ");
	}

	private static ConnectionIdentity resolveIdentity(String oauthToken) throws IOException {
		if (oauthToken == null || oauthToken.isBlank()) {
			// Without a token the login is anonymous, under a fixed nick and with no PASS line.
			return new ConnectionIdentity("justinfan12345", "", false);
		}

		// The token's own login becomes the nick, so NICK matches the account behind PASS.
		String login = resolveLoginFromOauthToken(oauthToken);
		if (login.isBlank()) {
			throw new IOException("OAuth token validation returned no login");
		}
		return new ConnectionIdentity(login, oauthToken, true);
	}

	private static String resolveLoginFromOauthToken(String oauthToken) throws IOException {
		// Both "oauth:abc" and "abc" are sent as the header "OAuth abc".
		String tokenBody = oauthToken.startsWith("oauth:") ? oauthToken.substring("oauth:".length()) : oauthToken;
		HttpURLConnection connection = (HttpURLConnection) new URL(TWITCH_VALIDATE_URL).openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestProperty("Authorization", "OAuth " + tokenBody);

		int responseCode = connection.getResponseCode();
		// Any status other than 200 throws, with the error body's "message" field as the text when
		// there is one, so connect and the probe fail before opening the IRC socket.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String errorBody = readResponseBody(connection, true);
			String errorMessage = extractJsonField(errorBody, "message");
			if (errorMessage.isBlank()) {
				errorMessage = "Token validation failed (HTTP " + responseCode + ")";
			}
			throw new IOException(errorMessage);
		}

		String responseBody = readResponseBody(connection, false);
		String login = extractJsonField(responseBody, "login").toLowerCase(Locale.ROOT);
		// The login goes through the same check as channel names, so the nick uses only the
		// allowed characters; anything else is rejected.
		String normalized = TwitchInputSanitizer.normalizeChannel(login);
		if (normalized.isEmpty()) {
			throw new IOException("OAuth token validation returned an invalid login");
		}
		return normalized;
	}

	/**
	 * Lines are joined with no separator, and a missing error stream gives "".
	 */
	private static String readResponseBody(HttpURLConnection connection, boolean errorStream) throws IOException {
		if (connection == null) {
			return "";
		}
		if (errorStream && connection.getErrorStream() == null) {
			return "";
		}
		try (BufferedReader bodyReader = new BufferedReader(new InputStreamReader(errorStream ? connection.getErrorStream() : connection.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bodyReader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}
	}

	/**
	 * Returns the value of the first pair whose key matches, at any nesting depth, or "" when
	 * there is none.
	 */
	private static String extractJsonField(String json, String key) {
		if (json == null || json.isBlank() || key == null || key.isBlank()) {
			return "";
		}

		Matcher matcher = JSON_STRING_FIELD_PATTERN.matcher(json);
		while (matcher.find()) {
			if (key.equals(matcher.group(1))) {
				return unescapeJsonString(matcher.group(2));
			}
		}
		return "";
	}

	private static String unescapeJsonString(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder(raw.length());
		boolean escaping = false;
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			if (escaping) {
				switch (ch) {
					case '"', '\\', '/' -> sb.append(ch);
					case 'b' -> sb.append('\b');
					case 'f' -> sb.append('\f');
					case 'n' -> sb.append('\n');
					case 'r' -> sb.append('\r');
					case 't' -> sb.append('\t');
					default -> sb.append(ch);
				}
				escaping = false;
				continue;
			}

			if (ch == '\\') {
				escaping = true;
			} else {
				sb.append(ch);
			}
		}

		if (escaping) {
			sb.append('\\');
		}
		return sb.toString();
	}

	/**
	 * sendPass is false only for the anonymous identity, whose token is "".
	 */
	private record ConnectionIdentity(String nick, String oauthToken, boolean sendPass) {
	}

	/**
	 * A success has a channel and an empty message, and a failure has an empty channel and a
	 * non-null message.
	 */
	public record ProbeResult(boolean ok, String channelWithHash, String message) {
		static ProbeResult success(String channelWithHash) {
			return new ProbeResult(true, channelWithHash, "");
		}

		static ProbeResult fail(String message) {
			return new ProbeResult(false, "", message == null ? "" : message);
		}
	}
}
