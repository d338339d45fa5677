package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The command link to the server. A request is built on the caller's thread (CmdBuilder), sent
 * and answered on one worker thread (one line of text each way), and the reply
 * is handed on the main looper to the slot (CmdHelper.sendMessage) and, when it succeeded, to the
 * pages registered with ControllerHelper.regNotify; then the actions it names under app.actions
 * run. A timer thread drives CmdHelper.checkTimeout on the main looper while timed slots exist.
 */
public class Command {
	/**
	 * The ret code of the error already shown in the current user-started chain; viewAction
	 * clears it, and CmdIvoker shows an error alert only while it is empty.
	 */
	static String _trcd = "";

	private static Handler _main;
	private static Thread _timer;
	private static final ExecutorService _link = worker("cmd-link");
	private static final ExecutorService _http = worker("cmd-http");
	// Used only on the _link thread.
	private static Socket _sock;
	private static BufferedReader _in;
	private static Writer _out;

	static ExecutorService worker(final String name) {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		});
	}

	static Handler main() {
		if (_main == null || _main.getLooper() != Looper.getMainLooper())
			_main = new Handler(Looper.getMainLooper());
		return _main;
	}

	/**
	 * Sends code with body over TCP (flag 1: over the status link). trans is handed to onNotify
	 * with "code" set. The reply, or a failure (EC0122 link, EC0123 not sent), reaches slot.
	 */
	public static int send(String code, TreeNode body, TreeNode trans, int flag, final int slot) {
		final String text = CmdBuilder.getTcp(code, body);
		final TreeNode req = request(code, trans);
		startTimer();
		if (text.isEmpty()) {
			deliver(slot, req, null, "EC0123");
			return -1;
		}
		if (flag == 1) {
			// The answer comes on the status link itself (ConnTcpStatus); the slot learns the send.
			boolean sent = ConnTcpStatus.send(text);
			deliver(slot, req, sent ? new TreeNode() : null, "EC0122");
			return sent ? 0 : -1;
		}
		_link.execute(new Runnable() {
			@Override
			public void run() {
				deliver(slot, req, parse(exchange(text)), "EC0122");
			}
		});
		return 0;
	}

	/** The same request as an HTTPS POST to the server (getHttp with a session, getHttp2 without). */
	public static int sendHttps(String code, TreeNode body, TreeNode trans, int slot) {
		String text = UtilsField.ssk().isEmpty() ? CmdBuilder.getHttp2(code, body) : CmdBuilder.getHttp(code, body);
		CmdBuilder._sequence++;
		startTimer();
		return http(Distribute.getUrl() + "/app", text, request(code, trans), slot);
	}

	/** GET url (post null) or POST text; the answer is parsed as a JSON reply for slot. */
	static int http(final String url, final String post, final TreeNode req, final int slot) {
		_http.execute(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout((int) Server.getTimeout());
					c.setReadTimeout((int) Server.getTimeout());
					if (post != null) {
						c.setDoOutput(true);
						c.setRequestMethod("POST");
						OutputStream os = c.getOutputStream();
						os.write(post.getBytes(StandardCharsets.UTF_8));
						os.close();
					}
					if (c.getResponseCode() == 200) {
						InputStream is = c.getInputStream();
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						for (int n; (n = is.read(b)) > 0; )
							bo.write(b, 0, n);
						is.close();
						text = new String(bo.toByteArray(), StandardCharsets.UTF_8);
					}
					c.disconnect();
				} catch (IOException e) {
					Log.i("devCommand", "http " + url + ": " + e);
				}
				deliver(slot, req, parse(text), "EC0122");
			}
		});
		return 0;
	}

	private static TreeNode request(String code, TreeNode trans) {
		TreeNode req = new TreeNode();
		if (trans != null)
			req.copy(trans);
		req.set("code", code);
		return req;
	}

	// One request line out, one reply line back; null when the link failed. A connection that
	// was already open may have been dropped by the server, so it gets one fresh try; a request
	// the server did not answer in time is never sent again.
	private static String exchange(String text) {
		boolean reused = _sock != null && _sock.getPort() == Server.getPort();
		if (!reused)
			close();
		for (int i = 0; i < (reused ? 2 : 1); i++) {
			try {
				if (_sock == null) {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(Server.getHost(), Server.getPort()), (int) Server.getTimeout());
					s.setSoTimeout((int) Server.getTimeout());
					_sock = s;
					_in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					_out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				}
				_out.write(text + "\n");
				_out.flush();
				String line = _in.readLine();
				if (line != null)
					return line;
			} catch (SocketTimeoutException e) {
				Log.i("devCommand", "link: " + e);
				close();
				return null;
			} catch (IOException e) {
				Log.i("devCommand", "link: " + e);
			}
			close();
		}
		return null;
	}

	private static void close() {
		try {
			if (_sock != null)
				_sock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_sock = null;
	}

	/** A reply line as a tree: the JSON before the MAC suffix; null for null or no JSON. */
	static TreeNode parse(String text) {
		int end = text == null ? -1 : text.lastIndexOf('}');
		if (end < 0)
			return null;
		TreeNode reply = new TreeNode();
		try {
			TreeJson.parse(reply, text.substring(0, end + 1));
			return reply;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Hands a reply (null: failed with failCode) to slot on the main looper: exceptionExecute first
	 * on a failure, then finishExecute; a reply with ret_code "000000" also goes to the pages. An
	 * invalid session (EC0102) clears the session key, so the next request logs in again.
	 */
	static void deliver(final int slot, final TreeNode req, TreeNode r, String failCode) {
		int err = 0;
		if (r == null) {
			r = new TreeNode();
			UtilsField.setRetCode(r, failCode);
			err = -1;
		}
		final TreeNode reply = r;
		String rc = reply.get("sys_head.ret_code");
		if (err == 0 && !rc.isEmpty() && !rc.equals("000000"))
			err = 1;
		if (rc.equals("EC0102"))
			UtilsField.setSsk("");
		final int code = err;
		main().post(new Runnable() {
			@Override
			public void run() {
				if (code < 0)
					exceptin(slot, code, reply);
				CmdHelper.sendMessage(slot, code, reply, true);
				if (reply.get("sys_head.ret_code").equals("000000"))
					ControllerHelper.notify(req, reply);
				// Actions the server names under app.actions (paths, comma separated) run last.
				for (String a : reply.get("app.actions").split(","))
					if (!a.trim().isEmpty())
						CmdHelper.ctrlAction(a.trim(), -1, "");
			}
		});
	}

	static void exceptin(int slot, int code, TreeNode reply) {
		IAction.Delegate dlg = CmdHelper._calls.get(slot);
		if (dlg != null)
			dlg.exceptionExecute(code, reply);
	}

	/** Starts the thread that has CmdHelper.checkTimeout run on the main looper every 500 ms. */
	static synchronized void startTimer() {
		if (_timer != null)
			return;
		_timer = new Thread("cmd-timeout") {
			@Override
			public void run() {
				final Runnable check = new Runnable() {
					@Override
					public void run() {
						CmdHelper.checkTimeout();
					}
				};
				while (true) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					if (!CmdHelper._timeout.isEmpty())
						main().post(check);
				}
			}
		};
		_timer.setDaemon(true);
		_timer.start();
	}
}
