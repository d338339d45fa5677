package com.mivenex.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the vehicle backend: a server on 127.0.0.1 for the app's command link, status
 * link, HTTPS and HTTP, all on one port. The first byte of a connection tells them apart: '{'
 * starts the line protocol (one request line, "JSON + 8-hex MAC\n", answered by one reply line;
 * status frames are pushed on the same connection to the devices it subscribed with 202110),
 * 0x16 a TLS handshake, anything else plain HTTP. Over HTTP(S): POST /app (request with a 40-hex
 * MAC), GET /update/<dist>/android/master.json and GET /avatar/<uid>.png. Its files (data.json,
 * server.pem) are read from DIR, relative to the project root, or the property standin.dir.
 */
public class StandInServer {
	static final String DIR = System.getProperty("standin.dir", "stubs/server/com/mivenex/server/");
	public final Backend backend;
	private final ServerSocket _ss;
	private final SSLContext _tls;

	/** port 0 takes a free port; see port(). */
	public StandInServer(int port) throws Exception {
		backend = new Backend(data());
		KeyStore ks = keys();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		_tls = SSLContext.getInstance("TLS");
		_tls.init(kmf.getKeyManagers(), null, null);
		_ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** The data file as shipped. */
	private static Map<String, Object> data() throws IOException {
		return Backend.obj(Json.parse(new String(Files.readAllBytes(new File(DIR + "data.json").toPath()), StandardCharsets.UTF_8)));
	}

	/** Puts the data back as the data file has it; links and sessions stay. */
	public void reset() throws IOException {
		backend.reset(data());
	}

	public int port() {
		return _ss.getLocalPort();
	}

	/** Serves on a background thread. */
	public StandInServer start() {
		Thread t = new Thread(this::serve, "stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		_ss.close();
	}

	private void serve() {
		while (!_ss.isClosed()) {
			try {
				final Socket s = _ss.accept();
				Thread t = new Thread(() -> connection(s), "stand-in-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!_ss.isClosed())
					System.out.println("stand-in: accept: " + e);
			}
		}
	}

	private void connection(Socket s) {
		Backend.Link link = null;
		try {
			InputStream raw = s.getInputStream();
			int b = raw.read();
			if (b < 0)
				return;
			ByteArrayInputStream first = new ByteArrayInputStream(new byte[]{(byte) b});
			if (b == 0x16) {
				SSLSocket t = (SSLSocket) _tls.getSocketFactory().createSocket(s, first, true);
				t.setUseClientMode(false);
				http(t.getInputStream(), t.getOutputStream());
				return;
			}
			InputStream in = new SequenceInputStream(first, raw);
			if (b != '{') {
				http(in, s.getOutputStream());
				return;
			}
			link = new Backend.Link(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			backend.links.add(link);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null; )
				if (!line.isEmpty())
					link.write(backend.handle(line, 8, link));
		} catch (IOException e) {
			System.out.println("stand-in: connection: " + e);
		} finally {
			if (link != null)
				backend.links.remove(link);
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// One HTTP/1.1 request and its answer, then the connection closes.
	private void http(InputStream in, OutputStream out) throws IOException {
		String[] req = line(in).split(" ");
		int length = 0;
		for (String h; !(h = line(in)).isEmpty(); )
			if (h.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(h.substring(15).trim());
		byte[] body = new byte[length];
		for (int n = 0; n < length; ) {
			int k = in.read(body, n, length - n);
			if (k < 0)
				break;
			n += k;
		}
		String path = req.length > 1 ? req[1] : "";
		byte[] reply = null;
		String type = "application/json";
		if (req[0].equals("POST") && path.equals("/app"))
			reply = backend.handle(new String(body, StandardCharsets.UTF_8), 40, null).getBytes(StandardCharsets.UTF_8);
		else if (path.matches("/update/[^/]+/android/master\\.json"))
			reply = Json.write(backend.data.get("update")).getBytes(StandardCharsets.UTF_8);
		else if (path.matches("/avatar/[^/]+\\.png")) {
			reply = backend.avatars.get(path.substring(8, path.length() - 4));
			type = "image/png";
		}
		String head = reply == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
				: "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + reply.length + "\r\n";
		out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		if (reply != null)
			out.write(reply);
		out.flush();
		out.close();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0 && c != '\n'; )
			if (c != '\r')
				b.write(c);
		return new String(b.toByteArray(), StandardCharsets.US_ASCII);
	}

	// The key and certificate of server.pem in a key store.
	private static KeyStore keys() throws Exception {
		String pem = new String(Files.readAllBytes(new File(DIR + "server.pem").toPath()), StandardCharsets.US_ASCII);
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(pem, "PRIVATE KEY")));
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setKeyEntry("server", key, "standin".toCharArray(), new Certificate[]{cert(pem)});
		return ks;
	}

	private static Certificate cert(String pem) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem(pem, "CERTIFICATE")));
	}

	private static byte[] pem(String pem, String label) {
		int b = pem.indexOf("-----BEGIN " + label + "-----") + label.length() + 16;
		return Base64.getMimeDecoder().decode(pem.substring(b, pem.indexOf("-----END " + label + "-----")));
	}

	/** Makes this JVM's HTTPS trust the stand-in's certificate (and only it). */
	public static void trustJvm() throws Exception {
		KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
		ts.load(null, null);
		ts.setCertificateEntry("stand-in", cert(new String(Files.readAllBytes(new File(DIR + "server.pem").toPath()), StandardCharsets.US_ASCII)));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	/** Starts the stand-in standalone: args[0] is the port (default 7100, 0 = a free one). */
	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7100);
		System.out.println("stand-in vehicle backend on 127.0.0.1:" + s.port());
		s.serve();
	}
}
