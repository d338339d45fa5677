package com.mivenex.server;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vehicle backend: the transactions. Each request is the app's JSON text
 * followed by its HMAC-SHA1 (upper-case hex, 8 characters on TCP, 40 on HTTPS) keyed with the
 * session's txnkey, or with the empty key for the codes that need no session (10001x, 100021,
 * 1020xx). Replies are {"sys_head":{code, consumer_ssn, ret_code, ret_msg}, "body":{...}}
 * signed the same way. State lives in memory, starting from data.json.
 */
public class Backend {
	/** Every request received, as its JSON text without the MAC, oldest first. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Codes the line links leave unanswered, as for a vehicle out of reach (set by tests). */
	public final Set<String> mute = ConcurrentHashMap.newKeySet();
	/** The latest SMS code sent to each number (100021), as printed. */
	public final Map<String, String> sms = new ConcurrentHashMap<>();
	final List<Link> links = new CopyOnWriteArrayList<>();
	final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
	final Map<String, Object> data;
	private final Map<String, String[]> sessions = new HashMap<>(); // uid: ssk, txnkey
	private final Map<String, Object> orders = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> trips = new HashMap<>();
	// The reply's "app" node of the request being answered (app.actions: action paths to run).
	private Map<String, Object> appNode;
	private final SecureRandom rnd = new SecureRandom();
	private static final Map<String, String> MSG = new HashMap<>();

	static {
		MSG.put("EC0101", "Bad MAC");
		MSG.put("EC0102", "Session invalid, please log in");
		MSG.put("EC0103", "Wrong login name or password");
		MSG.put("EC0104", "Unknown transaction");
		MSG.put("EC0105", "Bad request");
		MSG.put("EC0106", "User exists");
		MSG.put("EC0107", "Not permitted");
	}

	/** One TCP connection: the devices it listens to and the key its pushes are signed with. */
	static class Link {
		final Writer out;
		final Set<String> listen = ConcurrentHashMap.newKeySet();
		volatile String key = "";

		Link(Writer out) {
			this.out = out;
		}

		synchronized void write(String line) {
			if (line == null)
				return;
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				System.out.println("stand-in: write failed: " + e);
			}
		}
	}

	Backend(Map<String, Object> data) {
		this.data = data;
		long today = midnight(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		for (Map.Entry<String, Object> e : obj(data.get("tracks")).entrySet()) {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Object o : list(e.getValue())) {
				Map<String, Object> t = obj(o);
				long bg = today + Long.parseLong(str(t, "day")) * 86400 + secs(str(t, "bg"));
				List<Map<String, Object>> pts = new ArrayList<>();
				for (Object po : list(t.get("points"))) {
					List<Object> p = list(po);
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("t", "" + (bg + Long.parseLong(p.get(0).toString())));
					m.put("lat", p.get(1));
					m.put("lng", p.get(2));
					m.put("spd", p.get(3));
					pts.add(m);
				}
				Map<String, Object> r = new LinkedHashMap<>();
				r.put("bgsdt", "" + bg);
				r.put("edsdt", "" + (today + Long.parseLong(str(t, "day")) * 86400 + secs(str(t, "ed"))));
				r.put("bglat", pts.get(0).get("lat"));
				r.put("bglng", pts.get(0).get("lng"));
				r.put("edlat", pts.get(pts.size() - 1).get("lat"));
				r.put("edlng", pts.get(pts.size() - 1).get("lng"));
				r.put("trip", str(t, "trip"));
				r.put("top", str(t, "top"));
				r.put("points", pts);
				l.add(r);
			}
			trips.put(e.getKey(), l);
		}
	}

	/** Replaces the data (devices, their state, users, ...) with fresh; the track templates stay. */
	synchronized void reset(Map<String, Object> fresh) {
		data.clear();
		data.putAll(fresh);
	}

	/**
	 * Answers one request line (text = JSON + MAC of macLen characters); link is null on HTTP.
	 * A muted code on a line link gets null: no answer.
	 */
	synchronized String handle(String text, int macLen, Link link) {
		String json = text.length() > macLen ? text.substring(0, text.length() - macLen) : "";
		String mac = text.substring(json.length());
		received.add(json);
		Map<String, Object> req;
		try {
			req = obj(Json.parse(json));
		} catch (RuntimeException e) {
			req = new LinkedHashMap<>();
		}
		Map<String, Object> head = obj(req.get("sys_head")), app = obj(req.get("app_head")), body = obj(req.get("body"));
		String code = str(head, "code");
		if (link != null && mute.contains(code))
			return null;
		String[] s = sessions.get(str(app, "uid"));
		boolean session = s != null && (s[0].equals(str(app, "ssk")) || devAuth(code, app));
		String key = session ? s[1] : "";
		Map<String, Object> out = new LinkedHashMap<>();
		appNode = new LinkedHashMap<>();
		String err;
		if (!session && !open(code))
			err = "EC0102";
		else if (!mac.equalsIgnoreCase(mac(key, json, macLen)))
			err = "EC0101";
		else
			err = run(code, head, body, session ? find("uid", str(app, "uid")) : null, out, link, key);
		Map<String, Object> h = new LinkedHashMap<>(), r = new LinkedHashMap<>();
		h.put("code", code);
		h.put("consumer_ssn", str(head, "consumer_ssn"));
		h.put("ret_code", err == null ? "000000" : err);
		h.put("ret_msg", err == null ? "ok" : MSG.get(err));
		r.put("sys_head", h);
		r.put("body", out);
		if (!appNode.isEmpty())
			r.put("app", appNode);
		String j = Json.write(r);
		return j + mac(key, j, macLen);
	}

	// A 303xxx command to a device with server auth (srvauth "1") carries its authkey as the ssk.
	private boolean devAuth(String code, Map<String, Object> app) {
		return code.startsWith("303") && str(device(str(app, "tid")), "srvauth").equals("1")
				&& authkey(str(app, "uid"), str(app, "tid")).equals(str(app, "ssk"));
	}

	// The device's row in data.json (empty for an unknown tid).
	private Map<String, Object> device(String tid) {
		return obj(obj(data.get("devices")).get(tid));
	}

	private static String authkey(String uid, String tid) {
		return mac(uid, tid, 40).substring(0, 32);
	}

	// The codes CmdBuilder.getTcp sends without a session.
	static boolean open(String code) {
		return (code.length() >= 6 && code.startsWith("10001")) || code.equals("100021") || code.startsWith("1020");
	}

	// null on success, else the error code; out is the reply body.
	private String run(String code, Map<String, Object> head, Map<String, Object> body, Map<String, Object> user,
					   Map<String, Object> out, Link link, String key) {
		String lname = str(body, "lname"), tid = str(body, "tid"), date = str(head, "trans_date");
		switch (code) {
			case "100011": {
				Map<String, Object> u = find("lname", lname);
				if (u == null || !password(str(u, "paswd"), str(body, "paswd")))
					return "EC0103";
				login(u, out, true);
				return null;
			}
			case "100012":
			case "100013": {
				if (!str(body, "valid").equals(sms.get(lname)))
					return "EC0105";
				Map<String, Object> u = find("lname", lname);
				if (code.equals("100013")) {
					if (u == null)
						return "EC0103";
					u.put("paswd", str(body, "paswd"));
					return null;
				}
				if (u != null || lname.isEmpty())
					return "EC0106";
				u = new LinkedHashMap<>();
				u.put("uid", "" + (10001 + list(data.get("users")).size()));
				u.put("lname", lname);
				u.put("paswd", str(body, "paswd"));
				u.put("roleid", "R001");
				u.put("roles", new ArrayList<>(Collections.singletonList("R001")));
				u.put("devs", new ArrayList<>());
				list(data.get("users")).add(u);
				login(u, out, true);
				return null;
			}
			case "100021":
				if (lname.isEmpty())
					return "EC0105";
				sms.put(lname, String.format("%06d", rnd.nextInt(1000000)));
				System.out.println("stand-in SMS to " + lname + ": " + sms.get(lname));
				return null;
		}
		if (user == null)
			return "EC0102";
		if (code.equals("201206"))
			return str(user, "roleid").contains("R025") ? rows(out, devs(null, null), "tid", "dev_name", "lloc") : "EC0107";
		if (!tid.isEmpty() && !list(user.get("devs")).contains(tid))
			return "EC0105";
		List<Map<String, Object>> mine = devs(user, tid);
		switch (code) {
			case "201101":
			case "201207":
				return rows(out, mine, "tid", "dev_name", "active_date", "expire_date", "lloc", "ble");
			case "201201":
			case "201202":
				return rows(out, mine, "tid", "lloc");
			case "201205":
				return rows(out, mine, "tid", "active_date", "expire_date");
			case "201103":
			case "201203":
			case "201204":
			case "201601":
			case "201602": {
				if (tid.isEmpty())
					return "EC0105";
				Map<String, Object> row = new LinkedHashMap<>(), lloc = new LinkedHashMap<>();
				row.put("tid", tid);
				if (code.equals("201103")) {
					row.put("authkey", authkey(str(user, "uid"), tid));
					for (String k : new String[]{"srvauth", "domain", "ip", "portcmd"})
						row.put(k, str(device(tid), k));
				} else if (code.equals("201203")) {
					long day = midnight(date), dis = 0, cnt = 0, time = 0;
					for (Map<String, Object> t : trips(tid))
						if (Long.parseLong(str(t, "bgsdt")) >= day && Long.parseLong(str(t, "bgsdt")) < day + 86400) {
							dis += Long.parseLong(str(t, "trip"));
							time += Long.parseLong(str(t, "edsdt")) - Long.parseLong(str(t, "bgsdt"));
							cnt++;
						}
					Map<String, Object> trip = new LinkedHashMap<>();
					trip.put("dis", "" + dis);
					trip.put("time", "" + time);
					trip.put("cnt", "" + cnt);
					trip.put("txndate", date);
					lloc.put("trip", trip);
					row.put("lloc", lloc);
				} else if (code.equals("201204")) {
					Map<String, Object> w = new LinkedHashMap<>(obj(obj(data.get("weather")).get(tid)));
					w.put("txndate", date);
					lloc.put("weather", w);
					row.put("lloc", lloc);
				} else {
					Map<String, Object> obd = obj(obj(data.get("obd")).get(tid));
					if (code.equals("201601")) {
						obd.put("faults", new ArrayList<>());
						obd.put("fcnt", "0");
					}
					row.put("obd", obd);
				}
				out.put("rows", Collections.singletonList(row));
				return null;
			}
			case "201209": {
				// Chart data of each device, computed from its track points and state: his (speed
				// and voltage by point time), unit, inf (online while a status link listens to it;
				// alarm when armed with a door or the trunk open), stat.pie (minutes driving and
				// parked in the 7 days to trans_date) and stat.bars (km a day in those days).
				long end = midnight(date) + 86400, bg = end - 7 * 86400;
				List<Map<String, Object>> l = new ArrayList<>();
				for (Map<String, Object> d : mine) {
					String t = str(d, "tid");
					long drive = 0;
					Map<String, Object> lloc = obj(d.get("lloc")), row = new LinkedHashMap<>(), his = new LinkedHashMap<>();
					Map<String, Object> inf = new LinkedHashMap<>(), stat = new LinkedHashMap<>(), bars = new LinkedHashMap<>();
					Map<String, Object> unit = new LinkedHashMap<>(), pie = new LinkedHashMap<>();
					String volt = String.format(Locale.US, "%.1f", num(str(lloc, "volt")) / 10.0);
					for (Map<String, Object> tr : trips(t))
						for (Object po : list(tr.get("points"))) {
							Map<String, Object> sen = new LinkedHashMap<>(), h = new LinkedHashMap<>();
							sen.put("speed", str(obj(po), "spd"));
							sen.put("volt", volt);
							h.put("sen", sen);
							his.put(str(obj(po), "t"), h);
						}
					SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
					for (long day = bg; day < end; day += 86400) {
						long m = 0;
						for (Map<String, Object> tr : trips(t))
							if (num(str(tr, "bgsdt")) >= day && num(str(tr, "bgsdt")) < day + 86400) {
								m += num(str(tr, "trip"));
								drive += num(str(tr, "edsdt")) - num(str(tr, "bgsdt"));
							}
						bars.put(ymd.format(new Date(day * 1000)), Collections.singletonMap("km", String.format(Locale.US, "%.1f", m / 1000.0)));
					}
					boolean online = false;
					for (Link k : links)
						online |= k.listen.contains(t);
					inf.put("tol", online ? "1" : "0");
					inf.put("alm", str(lloc, "defence").equals("1") && (!str(lloc, "dorst").equals("0") || str(lloc, "trunk").equals("1")) ? "1" : "0");
					pie.put("drive", "" + drive / 60);
					pie.put("park", "" + (end - bg - drive) / 60);
					stat.put("pie", pie);
					stat.put("bars", bars);
					row.put("tid", t);
					row.put("his", his);
					unit.put("speedU", "kmh");
					unit.put("voltU", "v");
					row.put("unit", unit);
					row.put("inf", inf);
					row.put("stat", stat);
					l.add(row);
				}
				out.put("rows", l);
				return null;
			}
			case "201301":
			case "201302": {
				long bg = num(str(body, "bgdt")), ed = num(str(body, "eddt"));
				List<Map<String, Object>> l = new ArrayList<>();
				for (Map<String, Object> t : trips(tid)) {
					if (code.equals("201302")) {
						for (Object p : list(t.get("points")))
							if (num(str(obj(p), "t")) >= bg && num(str(obj(p), "t")) <= ed)
								l.add(obj(p));
					} else if (num(str(t, "bgsdt")) >= bg && num(str(t, "bgsdt")) < ed) {
						Map<String, Object> r = new LinkedHashMap<>(t);
						r.remove("points");
						l.add(r);
					}
				}
				int pos = (int) Math.min(num(str(body, "pos")), l.size());
				int size = str(body, "page_size").isEmpty() ? l.size() : (int) num(str(body, "page_size"));
				out.put("rows", l.subList(pos, Math.min(l.size(), pos + size)));
				return null;
			}
			case "201208": {
				// The address of the known place nearest to the position (data.json places).
				double lat, lng, best = Double.MAX_VALUE;
				try {
					lat = Double.parseDouble(str(body, "lat"));
					lng = Double.parseDouble(str(body, "lng"));
				} catch (NumberFormatException e) {
					return "EC0105";
				}
				String addr = "";
				for (Object o : list(data.get("places"))) {
					Map<String, Object> p = obj(o);
					double d = Math.hypot(Double.parseDouble(str(p, "lat")) - lat,
							(Double.parseDouble(str(p, "lng")) - lng) * Math.cos(Math.toRadians(lat)));
					if (d < best) {
						best = d;
						addr = str(p, "addr");
					}
				}
				out.put("tid", tid);
				out.put("addr", addr);
				return null;
			}
			case "201501":
				out.put("module_id", str(body, "module_id"));
				out.put("bind", index(of("modules", tid), "module_id", str(body, "module_id")) >= 0 ? "1" : "0");
				return null;
			case "100101":
			case "100102":
			case "100103":
			case "100104":
			case "101321":
			case "101322":
			case "101323":
			case "101324": {
				boolean mod = code.startsWith("1001");
				List<Object> l = of(mod ? "modules" : "fences", tid);
				String id = mod ? "module_id" : "gis_uuid";
				int i = index(l, id, str(body, id));
				if (code.equals("100102") || code.equals("101321")) {
					Map<String, Object> r = fields(body);
					if (mod) {
						r.put("active_time", "" + System.currentTimeMillis() / 1000);
						if (str(r, "serial").isEmpty())
							r.put("serial", tid);
					} else if (str(r, id).isEmpty())
						r.put(id, UUID.randomUUID().toString());
					if (i >= 0)
						l.remove(i);
					l.add(r);
				} else if ((code.equals("100104") || code.equals("101323")) && i >= 0)
					obj(l.get(i)).putAll(fields(body));
				else if ((code.equals("100103") || code.equals("101324")) && i >= 0)
					l.remove(i);
				List<Map<String, Object>> rows = new ArrayList<>();
				for (Object o : l) {
					Map<String, Object> r = new LinkedHashMap<>(obj(o));
					r.put("tid", tid);
					rows.add(r);
				}
				out.put("rows", rows);
				return null;
			}
			case "202110": {
				List<Map<String, Object>> l = new ArrayList<>();
				for (String t : obj(body.get("listen")).keySet())
					if (list(user.get("devs")).contains(t)) {
						l.addAll(devs(user, t));
						if (link != null) {
							link.listen.add(t);
							link.key = key;
						}
					}
				return rows(out, l, "tid", "lloc");
			}
			case "205201":
				try {
					avatars.put(str(user, "uid"), Base64.getDecoder().decode(str(body, "context")));
				} catch (IllegalArgumentException e) {
					return "EC0105";
				}
				out.put("url", "/avatar/" + str(user, "uid") + ".png");
				return null;
			case "206001": {
				Map<String, Object> st = obj(user.get("settings"));
				st.putAll(fields(body));
				user.put("settings", st);
				out.putAll(st);
				return null;
			}
			case "206002":
				if (!password(str(user, "paswd"), str(body, "paswd")))
					return "EC0103";
				user.put("paswd", str(body, "newpaswd"));
				return null;
			case "206003":
				if (!list(user.get("roles")).contains(str(body, "roleid")))
					return "EC0107";
				user.put("roleid", str(body, "roleid"));
				login(user, out, false);
				return null;
			case "207001": {
				String id = "O" + (orders.size() + 1) + tid;
				orders.put(id, fields(body));
				out.put("order_id", id);
				out.put("prepayid", id);
				out.put("noncestr", hex(8));
				out.put("timestamp", "" + System.currentTimeMillis() / 1000);
				return null;
			}
			case "207002":
				// No payment notice ever reaches the stand-in, so an order stays unpaid.
				if (!orders.containsKey(str(body, "order_id")))
					return "EC0105";
				out.put("order_id", str(body, "order_id"));
				out.put("paid", "0");
				return null;
			case "207003":
				// A vehicle the lookup does not cover gets no rows and an action that says so.
				if (obj(data.get("violations")).containsKey(tid))
					out.put("rows", of("violations", tid));
				else {
					appNode.put("actions", "actions.wz.noinfo");
					out.put("rows", new ArrayList<>());
				}
				return null;
			case "208001":
			case "208002":
				System.out.println("stand-in: " + code + " from " + str(user, "uid") + ": " + fields(body).keySet());
				return null;
			case "303093":
			case "303096":
			case "303097":
			case "303098":
			case "303099":
			case "303100": {
				if (tid.isEmpty())
					return "EC0105";
				Map<String, Object> lloc = obj(device(tid).get("lloc"));
				String mode = str(body, "mode"), on = mode.equals("1") ? "1" : "0";
				String now = "" + System.currentTimeMillis() / 1000;
				if (code.equals("303093"))
					lloc.put("find", now);
				else if (code.equals("303096"))
					lloc.put("lock", on);
				else if (code.equals("303097"))
					lloc.put("trunk", "1");
				else if (code.equals("303098"))
					lloc.put("eng", on);
				else
					lloc.put(code.equals("303099") ? "gear" : "defence", mode);
				lloc.put("sdt", now);
				rows(out, devs(user, tid), "tid", "lloc");
				push(tid, out.get("rows"));
				return null;
			}
		}
		return "EC0104";
	}

	// Status frame 202111 to every link that listens to tid.
	private void push(String tid, Object rows) {
		for (Link l : links) {
			if (!l.listen.contains(tid))
				continue;
			Map<String, Object> h = new LinkedHashMap<>(), b = new LinkedHashMap<>(), r = new LinkedHashMap<>();
			h.put("code", "202111");
			h.put("ret_code", "000000");
			h.put("ret_msg", "ok");
			b.put("rows", rows);
			r.put("sys_head", h);
			r.put("body", b);
			String j = Json.write(r);
			l.write(j + mac(l.key, j, 8));
		}
	}

	// A login body: a fresh session (or the current one) and the user's devices as rows.
	private void login(Map<String, Object> u, Map<String, Object> out, boolean fresh) {
		String uid = str(u, "uid");
		if (fresh || !sessions.containsKey(uid))
			sessions.put(uid, new String[]{hex(16), hex(16)});
		out.put("uid", uid);
		out.put("lname", str(u, "lname"));
		out.put("ssk", sessions.get(uid)[0]);
		out.put("txnkey", sessions.get(uid)[1]);
		out.put("roleid", str(u, "roleid"));
		rows(out, devs(u, null), "tid", "dev_name", "active_date", "expire_date", "lloc", "ble");
	}

	// The device nodes of user (all devices for null), only tid when it is not empty.
	private List<Map<String, Object>> devs(Map<String, Object> user, String tid) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map.Entry<String, Object> e : obj(data.get("devices")).entrySet())
			if ((user == null || list(user.get("devs")).contains(e.getKey())) && (tid == null || tid.isEmpty() || tid.equals(e.getKey())))
				l.add(obj(e.getValue()));
		return l;
	}

	// out.rows = the given keys of each node; always succeeds (null).
	private static String rows(Map<String, Object> out, List<Map<String, Object>> nodes, String... keys) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> n : nodes) {
			Map<String, Object> r = new LinkedHashMap<>();
			for (String k : keys)
				if (n.containsKey(k))
					r.put(k, n.get(k));
			l.add(r);
		}
		out.put("rows", l);
		return null;
	}

	private List<Map<String, Object>> trips(String tid) {
		return trips.containsKey(tid) ? trips.get(tid) : new ArrayList<Map<String, Object>>();
	}

	// The list data.<group>.<tid>, made when missing.
	@SuppressWarnings("unchecked")
	private List<Object> of(String group, String tid) {
		Map<String, Object> g = obj(data.get(group));
		data.put(group, g);
		if (!(g.get(tid) instanceof List))
			g.put(tid, new ArrayList<>());
		return (List<Object>) g.get(tid);
	}

	private static int index(List<Object> l, String key, String value) {
		for (int i = 0; i < l.size(); i++)
			if (!value.isEmpty() && str(obj(l.get(i)), key).equals(value))
				return i;
		return -1;
	}

	// The body without the addressing fields.
	private static Map<String, Object> fields(Map<String, Object> body) {
		Map<String, Object> r = new LinkedHashMap<>(body);
		for (Iterator<String> it = r.keySet().iterator(); it.hasNext(); ) {
			String k = it.next();
			if (k.equals("uid") || k.equals("tid") || k.equals("suffix") || k.equals("page_size") || k.equals("pos"))
				it.remove();
		}
		return r;
	}

	Map<String, Object> find(String key, String value) {
		for (Object o : list(data.get("users")))
			if (!value.isEmpty() && str(obj(o), key).equals(value))
				return obj(o);
		return null;
	}

	// The app sends the password as typed or as its MD5 hex (Password.encode).
	private static boolean password(String stored, String sent) {
		return !sent.isEmpty() && (sent.equals(stored) || sent.equalsIgnoreCase(md5(stored)));
	}

	private static String md5(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** HMAC-SHA1 of text under key as upper-case hex, its first len characters. */
	static String mac(String key, String text, int len) {
		try {
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			Mac m = Mac.getInstance("HmacSHA1");
			m.init(new SecretKeySpec(k.length == 0 ? new byte[1] : k, "HmacSHA1"));
			return toHex(m.doFinal(text.getBytes(StandardCharsets.UTF_8))).substring(0, len);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	private String hex(int n) {
		byte[] b = new byte[n];
		rnd.nextBytes(b);
		return toHex(b);
	}

	private static long midnight(String ymd) {
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(ymd).getTime() / 1000;
		} catch (ParseException e) {
			return midnight(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		}
	}

	private static long secs(String hms) {
		String[] p = hms.split(":");
		return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + (p.length > 2 ? Long.parseLong(p[2]) : 0);
	}

	private static long num(String s) {
		try {
			return (long) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
	}

	static String str(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return o == null || o instanceof Map || o instanceof List ? "" : o.toString();
	}
}
