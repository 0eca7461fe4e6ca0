// Stand-in for the lock cloud (the TCP server the app's CmdService talks to, and its HTTP file host).
// Loopback only: TCP frames of ProtocolTransfer on 127.0.0.1:<tcpPort>, apk and photos on 127.0.0.1:<httpPort>.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleto.smartlock.ProtocolTransfer;
import com.lorleto.smartlock.Utils.CodeUtil;
import com.lorleto.smartlock.task.CommandCodes;
import com.lorleto.smartlock.task.ResponseTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.mina.core.buffer.IoBuffer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers every OperationSet command from its own state and pushes what happens to the users' sessions.
 * The default accounts and locks are DEFAULTS; load() takes a data file of the same form.
 */
public class CloudServer {
	static final String DEFAULTS = "{'accounts':["
			+ "{'mobile':'13800000001','password':'123456','nickName':'张三'},"
			+ "{'mobile':'13800000002','password':'123456','nickName':'李四'},"
			+ "{'mobile':'13800000003','password':'123456','nickName':'王五'},"
			+ "{'mobile':'13800000004','password':'123456','nickName':'赵六'}],'locks':["
			+ "{'serial':'LOCK-0001','name':'前门','type':101003001,'online':true,'primaryPower':80,'secondaryPower':60,"
			+ "'remoteOpen':true,'wifiName':'HomeWifi','app_version_code':410,'firmware_version_code':3,"
			+ "'soft_version_name':'v4','hard_version_name':'v1','users':[{'mobile':'13800000001','role':0}],"
			+ "'operationLogs':[{'ago':5,'action':3,'userName':'张三','images':['p1.png','p2.png']},"
			+ "{'ago':30,'action':1,'userName':'张三','images':['p3.png']},{'ago':1500,'action':2,'userName':'张三'},"
			+ "{'ago':4400,'action':4,'userName':'临时密码'}],"
			+ "'alarmLogs':[{'ago':10,'type':1,'images':['a1.png','a2.png','a3.png']},{'ago':3000,'type':3}]},"
			+ "{'serial':'LOCK-0002','name':'后门','type':101003001,'online':false,'primaryPower':30,'secondaryPower':20,"
			+ "'wifiName':'HomeWifi','app_version_code':410,'firmware_version_code':3,'soft_version_name':'v4',"
			+ "'hard_version_name':'v1','users':[{'mobile':'13800000002','role':0},{'mobile':'13800000001','role':2}]},"
			+ "{'serial':'LOCK-0101','name':'新型门锁','type':101,'online':true,'primaryPower':90,'secondaryPower':90,"
			+ "'wifiName':'HomeWifi','users':[{'mobile':'13800000003','role':0}]},"
			+ "{'serial':'LOCK-NEW-1','name':'新门锁','type':101003001,'online':true,'primaryPower':100,'secondaryPower':100}]}";

	public static class Account {
		public int id;
		public String mobile, password, nickName, token;
	}

	public static class Member {
		public int userId, parentId, permission;
		public byte role;
		public String timeBar = "", name;
	}

	public static class TempPassword {
		public int id;
		public String password;
	}

	public static class Lock {
		public String serial, name, wifiName, soft_version_name, hard_version_name;
		public int type, primaryPower = 100, secondaryPower = 100, app_version_code, firmware_version_code;
		public boolean online = true, remoteOpen;
		public Map<Integer, Member> users = new LinkedHashMap<Integer, Member>();
		public List<TempPassword> tempPasswords = new ArrayList<TempPassword>();
		public List<JsonObject> opLogs = new ArrayList<JsonObject>(), alarmLogs = new ArrayList<JsonObject>();
	}

	private final Gson gson = new Gson();
	private final int tcpPort, httpPort;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Lock> locks = new LinkedHashMap<String, Lock>();
	private final List<Conn> conns = new ArrayList<Conn>();
	public final List<Short> commands = Collections.synchronizedList(new ArrayList<Short>());
	private int nextUserId = 10001, nextTempId = 1, latestVersion, versionLevel;
	private String apkPath;
	private ServerSocket server;
	private HttpServer http;
	private LockWifiPeer peer;

	public CloudServer(int tcpPort, int httpPort) {
		this.tcpPort = tcpPort;
		this.httpPort = httpPort;
		load(JsonParser.parseString(DEFAULTS).getAsJsonObject());
	}

	public CloudServer load(File json) throws IOException {
		load(JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject());
		return this;
	}

	private synchronized void load(JsonObject data) {
		accounts.clear();
		locks.clear();
		long now = System.currentTimeMillis();
		for (JsonElement e : arr(data, "accounts")) {
			JsonObject a = e.getAsJsonObject();
			addAccount(str(a, "mobile"), str(a, "password"), str(a, "nickName"));
		}
		for (JsonElement e : arr(data, "locks")) {
			JsonObject o = e.getAsJsonObject();
			JsonObject fields = o.deepCopy();
			fields.remove("users");
			fields.remove("alarmLogs");
			Lock l = gson.fromJson(fields, Lock.class);
			locks.put(l.serial, l);
			for (JsonElement u : arr(o, "users")) {
				addUser(l.serial, str(u.getAsJsonObject(), "mobile"), u.getAsJsonObject().get("role").getAsByte());
			}
			for (int k = 0; k < 2; k++) {
				for (JsonElement g : arr(o, k == 0 ? "operationLogs" : "alarmLogs")) {
					JsonObject log = g.getAsJsonObject().deepCopy();
					if (log.has("ago")) {
						log.addProperty("createTime", now - log.remove("ago").getAsLong() * 60000);
					}
					log.addProperty("serial", l.serial);
					if (k == 1 && log.has("images")) {
						JsonArray imgs = new JsonArray();
						for (JsonElement i : log.getAsJsonArray("images")) {
							JsonObject img = new JsonObject();
							img.add("img", i);
							imgs.add(img);
						}
						log.add("images", imgs);
					}
					addLog(k == 0 ? l.opLogs : l.alarmLogs, log);
				}
			}
		}
		if (data.has("version")) {
			JsonObject v = data.getAsJsonObject("version");
			setLatestVersion(v.get("versionCode").getAsInt(), v.get("level").getAsInt(), str(v, "apk"));
		}
	}

	private static JsonArray arr(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	// ---- data for tests ----

	public synchronized int addAccount(String mobile, String password, String nickName) {
		Account a = new Account();
		a.id = nextUserId++;
		a.mobile = mobile;
		a.password = password;
		a.nickName = nickName;
		accounts.put(mobile, a);
		return a.id;
	}

	public synchronized void addUser(String serial, String mobile, byte role) {
		Lock l = locks.get(serial);
		Account a = accounts.get(mobile);
		Member m = new Member();
		m.userId = a.id;
		m.role = role;
		m.name = a.nickName != null ? a.nickName : a.mobile;
		Member owner = owner(l);
		m.parentId = owner == null || role == 0 ? 0 : owner.userId;
		l.users.put(a.id, m);
	}

	public synchronized void addOperationLog(String serial, long time, int action, String userName, String... photos) {
		JsonObject log = new JsonObject();
		log.addProperty("createTime", time);
		log.addProperty("action", action);
		log.addProperty("userName", userName);
		log.addProperty("serial", serial);
		log.add("images", gson.toJsonTree(photos));
		addLog(locks.get(serial).opLogs, log);
	}

	/** Keeps logs newest first. */
	private static void addLog(List<JsonObject> logs, JsonObject log) {
		long t = log.get("createTime").getAsLong();
		int i = 0;
		while (i < logs.size() && logs.get(i).get("createTime").getAsLong() >= t) {
			i++;
		}
		logs.add(i, log);
	}

	public synchronized void setLatestVersion(int versionCode, int level, String apkPath) {
		this.latestVersion = versionCode;
		this.versionLevel = level;
		this.apkPath = apkPath;
	}

	public synchronized Account account(String mobile) {
		return accounts.get(mobile);
	}

	public synchronized Lock lock(String serial) {
		return locks.get(serial);
	}

	public synchronized int lockType(String serial) {
		return locks.get(serial).type;
	}

	public synchronized boolean isLoggedIn(String mobile) {
		Account a = accounts.get(mobile);
		for (Conn c : conns) {
			if (a != null && c.userId == a.id) {
				return true;
			}
		}
		return false;
	}

	public LockWifiPeer lockPeer() {
		return peer;
	}

	// ---- lock-side events ----

	public synchronized void lockPower(String serial, int power) {
		locks.get(serial).primaryPower = power;
		pushLock(serial, CommandCodes.Push.APP_DEVICE_SYNCHRONOUS_BATTERY, serial + "," + power);
	}

	public synchronized void lockOnline(String serial, boolean online) {
		locks.get(serial).online = online;
		pushLock(serial, CommandCodes.Push.APP_DEVICE_ONLINE_STATE, serial + "," + (online ? 1 : 0));
	}

	public synchronized void lockFactoryReset(String serial) {
		Lock l = locks.get(serial);
		l.tempPasswords.clear();
		l.remoteOpen = false;
		pushLock(serial, CommandCodes.Push.RESTORE_FACTORY_SETTINGS, serial);
	}

	public synchronized void loginElsewhere(String mobile) {
		int id = accounts.get(mobile).id;
		for (Conn c : conns) {
			if (c.userId == id) {
				c.send(0, CommandCodes.Push.APP_REPEAT_LOGIN, 0, mobile);
				c.userId = 0;
			}
		}
	}

	private void pushLock(String serial, int code, String body) {
		for (Integer id : locks.get(serial).users.keySet()) {
			pushUser(id, code, body);
		}
	}

	/** To every session of the user (the same device may hold more than one). */
	private boolean pushUser(int userId, int code, String body) {
		boolean sent = false;
		for (Conn c : conns) {
			if (c.userId == userId) {
				c.send(0, code, 0, body);
				sent = true;
			}
		}
		return sent;
	}

	// ---- servers ----

	public CloudServer start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = file(ex.getRequestURI().getPath());
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = ex.getResponseBody();
					out.write(body);
					out.close();
				}
				ex.close();
			}
		});
		http.start();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "cloud-accept");
		t.setDaemon(true);
		t.start();
		Lock free = null;
		synchronized (this) {
			for (Lock l : locks.values()) {
				if (free == null && l.users.isEmpty()) {
					free = l;
				}
			}
		}
		if (free != null) {
			peer = new LockWifiPeer(free.serial, free.name, free.type);
			peer.start();
		}
		return this;
	}

	/** Also after a failed start(). */
	public void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		if (http != null) {
			http.stop(0);
		}
		if (peer != null) {
			peer.stop();
		}
		dropConnections();
	}

	private void dropConnections() {
		List<Conn> all;
		synchronized (this) {
			all = new ArrayList<Conn>(conns);
		}
		for (Conn c : all) {
			c.close();
		}
	}

	private byte[] file(String path) throws IOException {
		String apk;
		synchronized (this) {
			apk = apkPath;
		}
		if (apk != null && path.equals("/" + apk)) {
			// The apk served here is 1024 bytes holding only 'PK' followed by zeros, so the
			// download succeeds but the file is no installable package, where a real update host
			// returns the actual apk.
			byte[] b = new byte[1024];
			b[0] = 'P';
			b[1] = 'K';
			return b;
		}
		if (!path.endsWith(".png")) {
			return null;
		}
		// Any path ending in .png gets a generated 8x8 image of one color, its hue taken from the
		// low byte of the path's hash, so every photo or head name loads here instead of a stored
		// photo.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			img.setRGB(i % 8, i / 8, Color.HSBtoRGB((path.hashCode() & 255) / 255f, 0.6f, 0.9f));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Conn c = new Conn(server.accept());
				synchronized (this) {
					conns.add(c);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						c.run();
					}
				}, "cloud-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	class Conn {
		final Socket socket;
		int userId;
		String token;

		Conn(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte b = in.readByte();
					if (b != (byte) 0xff) {
						continue;
					}
					byte[] head = new byte[10];
					in.readFully(head);
					int headLength = head[0];
					int dataLength = ((head[1] & 255) << 24) | ((head[2] & 255) << 16) | ((head[3] & 255) << 8) | (head[4] & 255);
					if (headLength < 11 || dataLength < 0 || dataLength > 1 << 20) {
						continue;
					}
					IoBuffer frame = IoBuffer.allocate(headLength + dataLength);
					frame.put(b).put(head);
					byte[] rest = new byte[headLength + dataLength - 11];
					in.readFully(rest);
					frame.put(rest).position(0);
					ResponseTask task = ProtocolTransfer.decoder(frame);
					if (task == null) {
						continue;
					}
					if (task.getCmdCode() == CommandCodes.APP_COMMAND_HEART) {
						send(task.getCmdIndex(), CommandCodes.APP_COMMAND_HEART, 0, null);
						continue;
					}
					commands.add(task.getCmdCode());
					handle(this, task);
				}
			} catch (Exception e) {
				close();
			}
		}

		synchronized void send(int index, int code, int state, String body) {
			try {
				socket.getOutputStream().write(ProtocolTransfer.encodeData(body == null ? null : CodeUtil.UTF8ToUnicode(body),
						index, (byte) 0, (byte) 0, code, (byte) state, (byte) 0).array());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				// the reader thread sees the closed socket and cleans up
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (CloudServer.this) {
				conns.remove(this);
			}
		}
	}

	/** A failed command: the error goes back in the state byte. */
	static class Fail extends Exception {
		final int code;

		Fail(int code) {
			this.code = code;
		}
	}

	private synchronized void handle(Conn c, ResponseTask task) {
		String reply = null;
		int state = 0;
		try {
			JsonObject p = task.getResponse() == null ? new JsonObject()
					: JsonParser.parseString(task.getResponse()).getAsJsonObject();
			reply = answer(c, task.getCmdCode(), p);
		} catch (Fail f) {
			state = f.code;
		} catch (RuntimeException e) {
			state = 100;
		}
		c.send(task.getCmdIndex(), task.getCmdCode(), state, reply);
		for (Runnable r : afterReply) {
			r.run();
		}
		afterReply.clear();
	}

	private final List<Runnable> afterReply = new ArrayList<Runnable>();

	private void later(final int userId, final int code, final String body) {
		afterReply.add(new Runnable() {
			@Override
			public void run() {
				pushUser(userId, code, body);
			}
		});
	}

	private Lock lockOf(JsonObject p) throws Fail {
		Lock l = locks.get(str(p, "serial"));
		if (l == null) {
			throw new Fail(115);
		}
		return l;
	}

	private static Member owner(Lock l) {
		for (Member m : l.users.values()) {
			if (m.role == 0) {
				return m;
			}
		}
		return null;
	}

	private Account byId(int id) {
		for (Account a : accounts.values()) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	private String device(Lock l, int userId) {
		JsonObject d = gson.toJsonTree(l).getAsJsonObject();
		for (String k : new String[] {"users", "tempPasswords", "opLogs", "alarmLogs"}) {
			d.remove(k);
		}
		d.addProperty("userId", userId);
		d.addProperty("role", l.users.get(userId).role);
		return d.toString();
	}

	private String tempList(Lock l) {
		return gson.toJson(l.tempPasswords);
	}

	private void checkTemp(Lock l, String password, int id) throws Fail {
		for (TempPassword t : l.tempPasswords) {
			if (t.password.equals(password) && t.id != id) {
				throw new Fail(120);
			}
		}
	}

	private TempPassword temp(Lock l, int id) throws Fail {
		for (TempPassword t : l.tempPasswords) {
			if (t.id == id) {
				return t;
			}
		}
		throw new Fail(100);
	}

	private String answer(Conn c, short code, JsonObject p) throws Fail {
		Account a;
		Lock l;
		Member m;
		switch (code) {
		case CommandCodes.Users.LOGIN:
			a = accounts.get(str(p, "account"));
			if (a == null || !a.password.equals(str(p, "password"))) {
				throw new Fail(101);
			}
			a.token = str(p, "token");
			for (Conn o : conns) {
				// Another device (both tokens known and different) is logged out; the same device may relogin.
				if (o != c && o.userId == a.id && o.token != null && a.token != null && !o.token.equals(a.token)) {
					o.send(0, CommandCodes.Push.APP_REPEAT_LOGIN, 0, a.mobile);
					o.userId = 0;
				}
			}
			c.userId = a.id;
			c.token = a.token;
			JsonObject u = new JsonObject();
			u.addProperty("userId", a.id);
			u.addProperty("userName", a.mobile);
			u.addProperty("mobile", a.mobile);
			u.addProperty("nickName", a.nickName);
			u.addProperty("headUrl", "http://127.0.0.1:" + httpPort + "/head/" + a.id + ".png");
			// sigId is the account id and sig is "sig" plus that id, with sigTiime 0: fixed values
			// built from the id rather than a signature issued for the session.
			u.addProperty("sigId", a.id);
			u.addProperty("sig", "sig" + a.id);
			u.addProperty("sigTiime", 0);
			return u.toString();
		case CommandCodes.Users.LOGOUT:
			c.userId = 0;
			return null;
		case CommandCodes.Users.REGISTER:
			if (accounts.containsKey(str(p, "account"))) {
				throw new Fail(109);
			}
			addAccount(str(p, "account"), str(p, "password"), null);
			return null;
		case CommandCodes.Users.FORGET_PASSWORD:
		case CommandCodes.Users.EDIT_PASSWORD:
			a = accounts.get(str(p, code == CommandCodes.Users.EDIT_PASSWORD ? "mobile" : "account"));
			if (a == null) {
				throw new Fail(110);
			}
			if (code == CommandCodes.Users.EDIT_PASSWORD && !a.password.equals(str(p, "oldPassword"))) {
				throw new Fail(103);
			}
			a.password = str(p, code == CommandCodes.Users.EDIT_PASSWORD ? "newPassword" : "password");
			return null;
		case CommandCodes.Users.APP_MODIFY_USER_NAME:
			byId(p.get("userId").getAsInt()).nickName = str(p, "nickName");
			return null;
		case CommandCodes.Users.APP_CHECK_VERSION:
			if (apkPath == null || p.get("versionCode").getAsInt() >= latestVersion) {
				return null;
			}
			JsonObject v = new JsonObject();
			v.addProperty("level", versionLevel);
			v.addProperty("url", "http://127.0.0.1:" + httpPort + "/" + apkPath);
			v.addProperty("versionCode", latestVersion);
			return v.toString();
		case CommandCodes.Users.APP_CHANGE_TYPE:
			lockOf(p).type = p.get("type").getAsInt();
			return null;
		case CommandCodes.Users.GET_DEVIES:
			int uid = p.get("userId").getAsInt();
			JsonArray list = new JsonArray();
			for (Lock k : locks.values()) {
				if (k.users.containsKey(uid)) {
					list.add(JsonParser.parseString(device(k, uid)));
				}
			}
			return list.size() == 0 ? null : list.toString();
		case CommandCodes.Users.DEVICE_BIND:
			l = lockOf(p);
			if (!l.users.isEmpty()) {
				throw new Fail(104);
			}
			a = byId(p.get("userId").getAsInt());
			l.name = str(p, "name");
			l.type = p.get("type").getAsInt();
			l.wifiName = str(p, "wifiName");
			l.app_version_code = p.get("app_version_code").getAsInt();
			l.firmware_version_code = p.get("firmware_version_code").getAsInt();
			l.soft_version_name = str(p, "soft_version_name");
			l.hard_version_name = str(p, "hard_version_name");
			addUser(l.serial, a.mobile, (byte) 0);
			later(a.id, CommandCodes.Push.APP_ADD_DEVICE, device(l, a.id));
			return device(l, a.id);
		case CommandCodes.Users.APP_UNBIND_DEVICE:
			l = lockOf(p);
			m = l.users.get(p.get("userId").getAsInt());
			if (m == null) {
				throw new Fail(110);
			}
			if (m.role == 0) {
				for (Integer id : l.users.keySet()) {
					if (id != m.userId) {
						later(id, CommandCodes.Push.APP_PUSH_DELETE_SUB_USER, l.serial);
					}
				}
				l.users.clear();
				l.tempPasswords.clear();
			} else {
				l.users.remove(m.userId);
			}
			return null;
		case CommandCodes.Users.APP_RENAME_DEVICE:
			lockOf(p).name = str(p, "name");
			return null;
		case CommandCodes.Users.APP_SET_REMOTE_OPEN:
			l = lockOf(p);
			if (!"RemoteOpen".equals(str(p, "attribute"))) {
				throw new Fail(108);
			}
			l.remoteOpen = p.get("value").getAsBoolean();
			return null;
		case CommandCodes.Device.OPEN_DOOR:
			l = lockOf(p);
			if (!l.online) {
				throw new Fail(111);
			}
			a = byId(p.get("userId").getAsInt());
			// No command reaches a lock here: an online lock only gains an operation log with
			// action 3 under the user's nick name (or mobile when there is none), whereas opening
			// a real door needs the command delivered to the lock.
			addOperationLog(l.serial, System.currentTimeMillis(), 3, a.nickName != null ? a.nickName : a.mobile);
			return null;
		case CommandCodes.Users.APP_CLEAR_LOG:
			l = lockOf(p);
			l.opLogs.clear();
			l.alarmLogs.clear();
			return null;
		case CommandCodes.Users.GET_ACTION_LOG:
		case CommandCodes.Users.GET_ALARM_LOG:
			l = lockOf(p);
			long start = p.get("startTime").getAsLong();
			int count = p.get("count").getAsInt();
			JsonArray logs = new JsonArray();
			for (JsonObject log : code == CommandCodes.Users.GET_ACTION_LOG ? l.opLogs : l.alarmLogs) {
				if (logs.size() < count && (start == 0 || log.get("createTime").getAsLong() < start)) {
					logs.add(log);
				}
			}
			return logs.toString();
		case CommandCodes.Users.APP_DIVERT_USER:
			JsonArray users = new JsonArray();
			for (Member u2 : lockOf(p).users.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("id", u2.userId);
				o.addProperty("name", u2.name);
				users.add(o);
			}
			return users.toString();
		case CommandCodes.Users.APP_GET_NATIVE_USER:
			return gson.toJson(lockOf(p).users.values());
		case CommandCodes.Users.ADD_USER_TO_LOCK:
			l = lockOf(p);
			a = accounts.get(str(p, "mobile"));
			if (a == null) {
				throw new Fail(110);
			}
			if (l.users.containsKey(a.id)) {
				throw new Fail(109);
			}
			addUser(l.serial, a.mobile, (byte) 2);
			m = l.users.get(a.id);
			if (l.users.containsKey(c.userId)) {
				m.parentId = c.userId;
			}
			later(a.id, CommandCodes.Push.APP_PUSH_ADD_SUB_USER, device(l, a.id));
			return gson.toJson(m);
		case CommandCodes.Users.MODIFY_USER_LOCK:
			m = lockOf(p).users.get(p.get("userId").getAsInt());
			if (m == null) {
				throw new Fail(110);
			}
			m.role = p.get("role").getAsByte();
			m.name = str(p, "name");
			m.permission = p.get("permission").getAsInt();
			m.timeBar = str(p, "timeBar");
			return null;
		case CommandCodes.Users.APP_DELETE_USER_LOCK:
			l = lockOf(p);
			m = l.users.get(p.get("userId").getAsInt());
			if (m == null) {
				throw new Fail(110);
			}
			if (m.role == 0) {
				throw new Fail(113);
			}
			l.users.remove(m.userId);
			later(m.userId, CommandCodes.Push.APP_PUSH_DELETE_SUB_USER, l.serial);
			return null;
		case CommandCodes.Users.APP_GET_REMOTE_TEMP_PASSWORD:
			return tempList(lockOf(p));
		case CommandCodes.Users.APP_ADD_REMOTE_TEMP_PASSWORD:
			l = lockOf(p);
			if (l.tempPasswords.size() >= 10) {
				throw new Fail(122);
			}
			checkTemp(l, str(p, "password"), -1);
			TempPassword t = new TempPassword();
			t.id = nextTempId++;
			t.password = str(p, "password");
			l.tempPasswords.add(t);
			return tempList(l);
		case CommandCodes.Users.APP_MODIFY_REMOTE_TEMP_PASSWORD:
			l = lockOf(p);
			TempPassword t2 = temp(l, p.get("id").getAsInt());
			checkTemp(l, str(p, "password"), t2.id);
			t2.password = str(p, "password");
			return tempList(l);
		case CommandCodes.Users.APP_DEL_REMOTE_TEMP_PASSWORD:
			l = lockOf(p);
			l.tempPasswords.remove(temp(l, p.get("id").getAsInt()));
			return tempList(l);
		default:
			throw new Fail(108);
		}
	}
}
