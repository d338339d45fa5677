package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

/**
 * The status link: a long-lived connection to the server on a thread of its own. Each time it
 * connects it subscribes the user's devices (CmdHelper.runUpdateState, on the main looper);
 * status frames the server pushes update the device nodes and reach the pages. It reconnects by
 * itself, every RETRY ms, for as long as the app runs.
 */
public class ConnTcpStatus {
	private static final long RETRY = 3000;
	private static Thread _thread;
	private static Socket _sock;
	private static Writer _out;
	private static final ExecutorService _writer = Command.worker("status-write");

	/** Starts the link unless it runs; never blocks the caller. */
	public static synchronized void checkConn() {
		// A link to another server than the setting names is dropped and made again.
		if (_sock != null && _sock.getPort() != Server.getPort())
			close(_sock);
		if (_thread != null && _thread.isAlive())
			return;
		_thread = new Thread("status-link") {
			@Override
			public void run() {
				loop();
			}
		};
		_thread.setDaemon(true);
		_thread.start();
	}

	private static void loop() {
		while (true) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(Server.getHost(), Server.getPort()), (int) Server.getTimeout());
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				synchronized (ConnTcpStatus.class) {
					_sock = s;
					_out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				}
				Command.main().post(new Runnable() {
					@Override
					public void run() {
						CmdHelper.runUpdateState();
					}
				});
				for (String line; (line = in.readLine()) != null; )
					onFrame(line);
			} catch (IOException e) {
				Log.i("devConnTcpStatus", "link: " + e);
			}
			synchronized (ConnTcpStatus.class) {
				_out = null;
				_sock = null;
			}
			close(s);
			try {
				Thread.sleep(RETRY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// A reply or push with rows of device status: merged into the devices and sent to the pages.
	private static void onFrame(String line) {
		final TreeNode reply = Command.parse(line);
		if (reply == null || !reply.get("sys_head.ret_code").equals("000000"))
			return;
		final TreeNode req = new TreeNode();
		req.set("code", reply.get("sys_head.code"));
		Command.main().post(new Runnable() {
			@Override
			public void run() {
				ActionDeviceStatus.apply(reply.node("body.rows"));
				ControllerHelper.notify(req, reply);
			}
		});
	}

	/** Queues one request line on the link; false while it is not connected. */
	static synchronized boolean send(final String text) {
		if (_out == null)
			return false;
		_writer.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (ConnTcpStatus.class) {
					try {
						if (_out != null) {
							_out.write(text + "\n");
							_out.flush();
						}
					} catch (IOException e) {
						Log.i("devConnTcpStatus", "send: " + e);
					}
				}
			}
		});
		return true;
	}
}
