/*
 * Replacement of the video service that the app talks to (the real service can't be had): a small
 * HTTP server that answers every request the app sends, in the XML (or text) shapes that the app's
 * parsers read, each reply computed from the request and from the catalogue (Catalogue,
 * stubs/server/catalogue.xml). It keeps accounts, play history, feedback, play statistics and
 * votes in memory, and serves the pictures, TS and MP4 media and the update package (Media), with
 * byte ranges.
 *
 * The app reaches it through the JVM settings http.proxyHost/http.proxyPort (setAsHttpProxy), which
 * send every http:// request of HttpURLConnection here whatever host it names: the host names the
 * code writes stay as they are. Requests are told apart by path; initApp by host (the widget's
 * iface.videoservice.example wants plain text, the app's iface.video-service.example XML). Media
 * addresses handed out name media.videoservice.example (reached through the proxy), except those
 * that Apache's DefaultHttpClient fetches (the update package, the widget's covers), which name
 * this server's own address.
 *
 * Off by default, for tests and tries: the pause answer (-1000 with a reason), the device-id answer
 * (-4) and an update offer (version type 1 or 2); set them with the setters, the system properties
 * videoservice.pause=REASON, videoservice.deviceIdInvalid=true, videoservice.update=1|2 and
 * videoservice.updateVersion=V, or main's options. Also for tests and tries: a slow line for the media
 * (setMediaRate, videoservice.rate=BYTES_PER_SECOND or --rate=) and the byte ranges asked for (mediaRanges).
 */
package stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import stubs.service.Catalogue.Album;
import stubs.service.Catalogue.Channel;
import stubs.service.Catalogue.Episode;
import stubs.service.Catalogue.Leaf;
import stubs.service.Catalogue.Prefecture;
import stubs.service.Catalogue.SubType;

public class VideoService implements HttpHandler {

	public static final String WIDGET_HOST = "iface.videoservice.example";
	public static final String MEDIA_BASE = "http://media.videoservice.example";

	/** Login and history codes. */
	private static final String OK = "A00000";
	private static final String NOT_SIGNED_IN = "A00001";
	private static final String SYSTEM_ERROR = "A00101";
	private static final String BAD_EMAIL = "P00102";
	private static final String BAD_PASSWORD = "P00104";
	private static final String EMAIL_TAKEN = "P00105";
	private static final String WRONG_LOGIN = "P00406";
	private static final String NOT_VIP = "Q00301";
	/** History records uploaded by this client come from a tablet (the app's "flat" terminals). */
	private static final int TERMINAL_TABLET = 21;
	private static final Pattern EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	private static final Pattern PASSWORD = Pattern.compile("[a-zA-Z0-9]{6,16}");

	private final HttpServer server;
	private final Catalogue catalogue;
	private final boolean log = Boolean.getBoolean("videoservice.log");

	private volatile String pauseReason = System.getProperty("videoservice.pause");
	private volatile boolean deviceIdInvalid = Boolean.getBoolean("videoservice.deviceIdInvalid");
	private volatile int updateType = Integer.getInteger("videoservice.update", 0);
	private volatile String updateVersion = System.getProperty("videoservice.updateVersion");
	/** Bytes per second at which media bodies are sent (a slow line); 0: at once. */
	private volatile int mediaRate = Integer.getInteger("videoservice.rate", 0);
	/** "PATH RANGE" of every media request that asked for a byte range, oldest first. */
	private final List<String> ranges = new ArrayList<String>();

	/** account -> password; auth -> account; account -> uid. */
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final Map<String, String> auths = new HashMap<String, String>();
	private final Map<String, Integer> uids = new HashMap<String, Integer>();
	/** account -> play records (albumId, tvId, videoPlayTime, ...), newest first, one per album. */
	private final Map<String, List<Map<String, String>>> histories = new HashMap<String, List<Map<String, String>>>();
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> playStats = new ArrayList<Map<String, String>>();
	/** The widget's initApp, iface22 and exitApp requests: their parameters and "iface". */
	private final List<Map<String, String>> widgetRequests = new ArrayList<Map<String, String>>();
	/** album id -> plays reported; keyword -> searches; album id -> (device id -> star voted). */
	private final Map<String, Integer> plays = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Integer> searches = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Map<String, Integer>> votes = new HashMap<String, Map<String, Integer>>();
	private final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();

	public VideoService(int port, Catalogue catalogue) throws IOException {
		this.catalogue = catalogue;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "VideoService");
				t.setDaemon(true);
				return t;
			}
		}));
	}

	/** Reads the catalogue (Catalogue.locate) and starts serving on the port (0: any free one). */
	public static VideoService start(int port) throws Exception {
		VideoService service = new VideoService(port, new Catalogue(Catalogue.locate()));
		service.server.start();
		return service;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT */
	public String address() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	/** Points this JVM's HttpURLConnection requests for http:// at this server. */
	public void setAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	/** The pause answer (-1000) with this reason; null: off. */
	public void setPause(String reason) {
		pauseReason = reason;
	}

	/** The device-id answer (-4) to initApp and recommend. */
	public void setDeviceIdInvalid(boolean invalid) {
		deviceIdInvalid = invalid;
	}

	/** An update offer: type 1 optional, 2 forced, 0 none; version null: the catalogue's. */
	public void setUpdate(int type, String version) {
		updateType = type;
		updateVersion = version;
	}

	/** Sends media bodies at this many bytes per second (a slow line, so a download can be paused); 0: at once. */
	public void setMediaRate(int bytesPerSecond) {
		mediaRate = bytesPerSecond;
	}

	/** "PATH bytes=FROM-TO" of the media requests that asked for a byte range, oldest first. */
	public List<String> mediaRanges() {
		synchronized (ranges) {
			return new ArrayList<String>(ranges);
		}
	}

	public Catalogue catalogue() {
		return catalogue;
	}

	/** The feedback received (msg, phone, email, feedback_type, did), oldest first. */
	public List<Map<String, String>> feedbacks() {
		synchronized (feedbacks) {
			return new ArrayList<Map<String, String>>(feedbacks);
		}
	}

	/** The play statistics received (id, tv_id, buffer_count, load_time, ...), oldest first. */
	public List<Map<String, String>> playStats() {
		synchronized (playStats) {
			return new ArrayList<Map<String, String>>(playStats);
		}
	}

	/** The widget's requests received (initApp, iface22, exitApp), oldest first. */
	public List<Map<String, String>> widgetRequests() {
		synchronized (widgetRequests) {
			return new ArrayList<Map<String, String>>(widgetRequests);
		}
	}

	/** The play records kept for an account, newest first. */
	public List<Map<String, String>> history(String account) {
		synchronized (histories) {
			List<Map<String, String>> list = histories.get(account);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	/**
	 * java stubs.service.VideoService [PORT] [--pause=REASON] [--device-id-invalid]
	 * [--update=1|2] [--update-version=V] [--rate=BYTES_PER_SECOND] [--catalogue=FILE]; prints the address and serves until
	 * stopped.
	 */
	public static void main(String[] args) throws Exception {
		int port = 0;
		for (String arg : args) {
			if (arg.startsWith("--catalogue=")) {
				System.setProperty("videoservice.catalogue", arg.substring(12));
			} else if (arg.matches("\\d+")) {
				port = Integer.parseInt(arg);
			}
		}
		VideoService service = start(port);
		for (String arg : args) {
			if (arg.startsWith("--pause=")) {
				service.setPause(arg.substring(8));
			} else if (arg.equals("--device-id-invalid")) {
				service.setDeviceIdInvalid(true);
			} else if (arg.startsWith("--update=")) {
				service.setUpdate(Integer.parseInt(arg.substring(9)), service.updateVersion);
			} else if (arg.startsWith("--update-version=")) {
				service.setUpdate(service.updateType, arg.substring(17));
			} else if (arg.startsWith("--rate=")) {
				service.setMediaRate(Integer.parseInt(arg.substring(7)));
			}
		}
		System.out.println("VideoService " + service.address());
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (log) {
				System.err.println("VideoService " + ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			Map<String, String> p = params(ex);
			if (path.startsWith("/api/")) {
				api(ex, path.substring(5), p);
			} else if (path.equals("/t")) {
				text(ex, "{\"t\":\"" + System.currentTimeMillis() / 1000 + "\",\"i\":\""
						+ ex.getRemoteAddress().getAddress().getHostAddress() + "\"}", "application/json");
			} else if (path.startsWith("/mp4/")) {
				Episode ep = catalogue.episode(path.substring(5));
				if (ep == null) {
					notFound(ex);
				} else {
					text(ex, "{\"l\":\"" + mp4Url(ep) + "\",\"t\":\"" + System.currentTimeMillis() / 1000 + "\"}",
							"application/json");
				}
			} else if (path.startsWith("/play/")) {
				playUrl(ex, path.substring(6));
			} else if (path.startsWith("/media/") || path.startsWith("/img/") || path.startsWith("/update/")) {
				byte[] bytes = media(path);
				if (bytes == null) {
					notFound(ex);
				} else {
					send(ex, bytes, path.endsWith(".png") ? "image/png" : path.endsWith(".ts") ? "video/mp2t"
							: path.endsWith(".mp4") ? "video/mp4" : "application/vnd.android.package-archive");
				}
			} else {
				notFound(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String iface, Map<String, String> p) throws IOException {
		if (iface.equals("initApp")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			if ((host != null && host.startsWith(WIDGET_HOST)) || !p.containsKey("ver")) {
				widgetRequest(iface, p);
				text(ex, wrappedDid(p.get("id")), "text/plain");
			} else {
				xml(ex, initApp(p));
			}
		} else if (iface.equals("recommend")) {
			xml(ex, recommend());
		} else if (iface.equals("iface10")) {
			xml(ex, videos(p));
		} else if (iface.equals("search")) {
			xml(ex, search(p));
		} else if (iface.equals("iface11")) {
			xml(ex, keywords(p));
		} else if (iface.equals("iface3")) {
			xml(ex, albumInfo(p));
		} else if (iface.equals("iface4")) {
			xml(ex, vote(p));
		} else if (iface.equals("iface22")) {
			widgetRequest(iface, p);
			xml(ex, widget(p));
		} else if (iface.equals("information")) {
			xml(ex, information());
		} else if (iface.equals("feedback")) {
			synchronized (feedbacks) {
				feedbacks.add(p);
			}
			xml(ex, code(0, OK));
		} else if (iface.equals("register")) {
			xml(ex, register(p.get("account"), p.get("password")));
		} else if (iface.equals("login")) {
			xml(ex, login(p.get("account"), p.get("password")));
		} else if (iface.equals("vip")) {
			xml(ex, "<response><respcode>0</respcode><code>" + NOT_VIP + "</code><msg>"
					+ (account(p) == null ? "not signed in" : "not a member") + "</msg><type>0</type></response>");
		} else if (iface.equals("history")) {
			xml(ex, history(p));
		} else if (iface.equals("historyUpload")) {
			xml(ex, historyUpload(p));
		} else if (iface.equals("historyDelete") || iface.equals("historyClear")) {
			xml(ex, historyDelete(p, iface.equals("historyClear")));
		} else if (iface.equals("videoRes")) {
			xml(ex, videoRes(p.get("tv_id")));
		} else if (iface.equals("videoUrl")) {
			xml(ex, videoUrl(p.get("vid")));
		} else if (iface.equals("suggest")) {
			List<String> list = catalogue.suggest(value(p, "keyword"), 10);
			xml(ex, "<response><respcode>" + (list.isEmpty() ? 2 : 0) + "</respcode><data><code>" + OK
					+ "</code><pagecount>1</pagecount><suggests>" + esc(join(list)) + "</suggests></data></response>");
		} else if (iface.equals("playStat")) {
			synchronized (playStats) {
				playStats.add(p);
			}
			Episode ep = catalogue.episode(p.get("tv_id"));
			if (ep != null) {
				plays.merge(ep.album.id, 1, Integer::sum);
			}
			xml(ex, code(0, OK));
		} else if (iface.equals("playUrl")) {
			String url = value(p, "url");
			playUrl(ex, p.containsKey("tv_id") ? p.get("tv_id") : url.substring(url.lastIndexOf('/') + 1));
		} else if (iface.equals("retrievePassword")) {
			text(ex, "<html><head><title>Password</title></head><body><h3>Forgotten your password?</h3>"
					+ "<p>Send a mail from the e-mail address of your account and a new password will be sent "
					+ "to it. " + esc(catalogue.info.get("contact_me")) + "</p></body></html>", "text/html");
		} else if (iface.equals("exitApp")) {
			widgetRequest(iface, p);
			text(ex, "0", "text/plain");
		} else {
			notFound(ex);
		}
	}

	private void widgetRequest(String iface, Map<String, String> p) {
		Map<String, String> request = new LinkedHashMap<String, String>(p);
		request.put("iface", iface);
		synchronized (widgetRequests) {
			widgetRequests.add(request);
		}
	}

	private String initApp(Map<String, String> p) {
		if (pauseReason != null) {
			return paused();
		}
		if (deviceIdInvalid) {
			return "<response><respcode>-4</respcode></response>";
		}
		String version = updateVersion != null ? updateVersion : catalogue.updateVersion;
		boolean offer = updateType == 1 || updateType == 2;
		return "<response><respcode>0</respcode><did>" + wrappedDid(p.get("id")) + "</did>"
				+ "<download_limit>" + catalogue.downloadLimit + "</download_limit><nldl>" + catalogue.userLimit
				+ "</nldl><vldl>" + catalogue.vipLimit + "</vldl><version><type>" + (offer ? updateType : 0)
				+ "</type><changes>" + (offer ? esc(catalogue.updateChanges) : "") + "</changes><url>"
				+ (offer ? address() + "/update/" + esc(version) + ".apk" : "") + "</url><newversion>"
				+ esc(offer ? version : value(p, "ver")) + "</newversion></version></response>";
	}

	private String paused() {
		return "<response><respcode>-1000</respcode><reason>" + esc(pauseReason) + "</reason></response>";
	}

	/** 8 characters, the device's did (24 hex digits from its device id), 8 characters. */
	private static String wrappedDid(String deviceId) {
		String hash = md5("did:" + (deviceId == null ? "" : deviceId));
		return md5("pad:" + deviceId).substring(0, 8) + hash.substring(0, 24) + md5("end:" + deviceId).substring(0, 8);
	}

	private String recommend() {
		if (pauseReason != null || deviceIdInvalid) {
			return pauseReason != null ? paused() : "<feed><respcode>-4</respcode></feed>";
		}
		StringBuilder sb = new StringBuilder("<feed><respcode>0</respcode><focus>");
		for (Album a : catalogue.albums) {
			if (a.focus.length() > 0) {
				album(sb, a, a.episodes, MEDIA_BASE, false);
			}
		}
		sb.append("</focus><categories>");
		for (Channel c : catalogue.channels) {
			sb.append("<category><category_id>").append(c.id).append("</category_id><category_name>")
					.append(esc(c.name)).append("</category_name><subtypes>");
			for (SubType st : c.subTypes) {
				sb.append("<subtype><sub_type_id>").append(st.id).append("</sub_type_id><sub_type_name>")
						.append(esc(st.name)).append("</sub_type_name><leaf_categories>");
				for (Leaf leaf : st.leaves) {
					sb.append("<leaf><leaf_category_id>").append(leaf.id).append("</leaf_category_id><leaf_category_name>")
							.append(esc(leaf.name)).append("</leaf_category_name></leaf>");
				}
				sb.append("</leaf_categories></subtype>");
			}
			sb.append("</subtypes></category>");
		}
		sb.append("</categories><prefectures>");
		for (Prefecture pr : catalogue.prefectures) {
			List<Album> list = pr.category.length() > 0
					? catalogue.list(pr.category, null, null, pr.sort, plays)
					: sorted(catalogue.albums, pr.sort);
			sb.append("<prefecture><prefecture_name>").append(esc(pr.name)).append("</prefecture_name><albums>");
			for (Album a : list.subList(0, Math.min(pr.size, list.size()))) {
				album(sb, a, a.episodes, MEDIA_BASE, false);
			}
			sb.append("</albums></prefecture>");
		}
		return sb.append("</prefectures></feed>").toString();
	}

	private List<Album> sorted(List<Album> albums, String sort) {
		List<Album> list = new ArrayList<Album>(albums);
		Catalogue.sort(list, sort, plays);
		return list;
	}

	private String videos(Map<String, String> p) {
		if (pauseReason != null) {
			return paused();
		}
		return page(catalogue.list(p.get("category_id"), p.get("leaf_category_id"), p.get("field_value"),
				p.get("sort"), plays), "0", p);
	}

	private String search(Map<String, String> p) {
		if (pauseReason != null) {
			return paused();
		}
		String keyword = value(p, "keyword").trim();
		List<Album> hits = catalogue.search(keyword);
		if (keyword.length() > 0) {
			searches.merge(keyword.toLowerCase(), 1, Integer::sum);
		}
		if (!hits.isEmpty()) {
			if (!Catalogue.SORT_SEARCH.equals(p.get("sort"))) {
				Catalogue.sort(hits, p.get("sort"), plays);
			}
			return page(hits, "0", p);
		}
		if (!"1".equals(p.get("need_recommend"))) {
			return page(hits, "0", p);
		}
		List<Album> recommended = sorted(catalogue.albums, Catalogue.SORT_SCORE);
		return page(recommended.subList(0, Math.min(8, recommended.size())), "122", p);
	}

	/** One page (1-based page, page_size) of the list; respcode 2 when the list is empty. */
	private String page(List<Album> list, String respcode, Map<String, String> p) {
		if (list.isEmpty()) {
			return "<feed><respcode>2</respcode><total>0</total><result></result></feed>";
		}
		int page = Math.max(1, number(p.get("page"), 1));
		int size = Math.max(1, number(p.get("page_size"), 20));
		StringBuilder sb = new StringBuilder("<feed><respcode>").append(respcode).append("</respcode><total>")
				.append(list.size()).append("</total><result>");
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			album(sb, list.get(i), list.get(i).episodes, MEDIA_BASE, false);
		}
		return sb.append("</result></feed>").toString();
	}

	/** The hot keywords of the catalogue, the most searched first. */
	private String keywords(Map<String, String> p) {
		List<String> list = new ArrayList<String>(catalogue.keywords);
		Collections.sort(list, (x, y) -> searches.getOrDefault(y.toLowerCase(), 0) - searches.getOrDefault(x.toLowerCase(), 0));
		int limit = Math.max(1, number(p.get("limit"), 10));
		return "<response><respcode>0</respcode><data><code>" + OK + "</code><pagecount>1</pagecount><keywords>"
				+ esc(join(list.subList(0, Math.min(limit, list.size())))) + "</keywords></data></response>";
	}

	/**
	 * The album (with tv_id only that episode), and before it the vid of its first (or the
	 * requested) episode in the requested res_type, and that episode's MP4 address.
	 */
	private String albumInfo(Map<String, String> p) {
		Album a = catalogue.album(p.get("album_id"));
		if (a == null) {
			return "<feed><respcode>2</respcode></feed>";
		}
		List<Episode> eps = a.episodes;
		Episode ep = catalogue.episode(p.get("tv_id"));
		if (ep != null && ep.album == a) {
			eps = Collections.singletonList(ep);
		}
		int resType = a.resTypes.length > 0 ? a.resTypes[0] : 0;
		for (int r : a.resTypes) {
			if (String.valueOf(r).equals(p.get("res_type"))) {
				resType = r;
			}
		}
		StringBuilder sb = new StringBuilder("<feed><respcode>0</respcode><vid>").append(vid(eps.get(0), resType))
				.append("</vid><url>").append(mp4Url(eps.get(0))).append("</url><result>");
		album(sb, a, eps, MEDIA_BASE, false);
		return sb.append("</result></feed>").toString();
	}

	/**
	 * A vote of 1-5 stars (2 points each) from a device, taken into the album's score and voters; a
	 * second vote of the device replaces its first (status 1, else 0).
	 */
	private String vote(Map<String, String> p) {
		Album a = catalogue.album(p.get("album_id"));
		int star = number(p.get("star"), 0);
		if (a == null || star < 1 || star > 5) {
			return "<feed><respcode>2</respcode></feed>";
		}
		Integer old;
		synchronized (votes) {
			old = votes.computeIfAbsent(a.id, k -> new HashMap<String, Integer>()).put(value(p, "device_id"), star);
			if (old == null) {
				a.score = (a.score * a.voters + star * 2) / (a.voters + 1);
				a.voters++;
			} else {
				a.score += (star - old) * 2f / a.voters;
			}
		}
		return "<feed><respcode>0</respcode><result><status>" + (old == null ? 0 : 1) + "</status><score>" + score(a)
				+ "</score><voters>" + a.voters + "</voters></result></feed>";
	}

	private static String score(Album a) {
		return String.format(Locale.US, "%.1f", a.score);
	}

	/** The widget's page: the newest albums, as many as fit page_size in fours, covers at this address. */
	private String widget(Map<String, String> p) {
		if (pauseReason != null) {
			return "<feed><review><respcode>-1000</respcode><respdesc>" + esc(pauseReason) + "</respdesc></review><reason>"
					+ esc(pauseReason) + "</reason></feed>";
		}
		List<Album> list = sorted(catalogue.albums, Catalogue.SORT_NEWEST);
		int n = Math.min(number(p.get("page_size"), 20), list.size()) / 4 * 4;
		if (n == 0) {
			return "<feed><review><respcode>2</respcode><respdesc>no albums</respdesc></review><total>0</total></feed>";
		}
		StringBuilder sb = new StringBuilder("<feed><review><respcode>0</respcode><respdesc>ok</respdesc></review><serverTime>")
				.append(new SimpleDateFormat("yyyy.MM.dd").format(new Date())).append("</serverTime><total>").append(n)
				.append("</total><result>");
		for (Album a : list.subList(0, n)) {
			album(sb, a, a.episodes, address(), true);
		}
		return sb.append("</result></feed>").toString();
	}

	private String information() {
		StringBuilder sb = new StringBuilder("<dataRoot><respcode>0</respcode><data>");
		for (Map.Entry<String, String> e : catalogue.info.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
		}
		for (String[] qa : catalogue.faq) {
			sb.append("<faq><q>").append(esc(qa[0])).append("</q><a>").append(esc(qa[1])).append("</a></faq>");
		}
		return sb.append("</data></dataRoot>").toString();
	}

	private String register(String account, String password) {
		if (account == null || !EMAIL.matcher(account).matches()) {
			return code(0, BAD_EMAIL);
		}
		if (password == null || !PASSWORD.matcher(password).matches()) {
			return code(0, BAD_PASSWORD);
		}
		synchronized (passwords) {
			if (passwords.containsKey(account)) {
				return code(0, EMAIL_TAKEN);
			}
			passwords.put(account, password);
			uids.put(account, uids.size() + 1);
		}
		return code(0, OK);
	}

	/** A good login gets a new auth string (cookie_qencry) that names the account from then on. */
	private String login(String account, String password) {
		String auth;
		synchronized (passwords) {
			if (account == null || password == null || !password.equals(passwords.get(account))) {
				return code(0, WRONG_LOGIN);
			}
			auth = md5("auth:" + account + ":" + System.nanoTime());
			auths.put(auth, account);
		}
		return "<response><respcode>0</respcode><data><code>" + OK + "</code><uid>" + uids.get(account) + "</uid><uname>"
				+ esc(account.substring(0, account.indexOf('@'))) + "</uname><cookie_qencry>" + auth
				+ "</cookie_qencry></data></response>";
	}

	private String account(Map<String, String> p) {
		synchronized (passwords) {
			return auths.get(p.get("auth"));
		}
	}

	private String history(Map<String, String> p) {
		String account = account(p);
		if (account == null) {
			return code(0, NOT_SIGNED_IN);
		}
		StringBuilder sb = new StringBuilder("<response><respcode>0</respcode><code>" + OK + "</code>");
		for (Map<String, String> r : history(account)) {
			sb.append("<data><albumId>").append(r.get("albumId")).append("</albumId><tvId>").append(r.get("tvId"))
					.append("</tvId><videoPlayTime>").append(r.get("videoPlayTime")).append("</videoPlayTime><terminalId>")
					.append(TERMINAL_TABLET).append("</terminalId></data>");
		}
		return sb.append("</response>").toString();
	}

	/** Keeps the record as the newest of the account, replacing the one of the same album. */
	private String historyUpload(Map<String, String> p) {
		String account = account(p);
		if (account == null) {
			return code(0, NOT_SIGNED_IN);
		}
		Episode ep = catalogue.episode(p.get("tvId"));
		float time;
		try {
			time = Float.parseFloat(value(p, "videoPlayTime"));
		} catch (NumberFormatException e) {
			return code(0, SYSTEM_ERROR);
		}
		if (ep == null) {
			return code(0, SYSTEM_ERROR);
		}
		Map<String, String> record = new LinkedHashMap<String, String>(p);
		record.remove("auth");
		record.put("albumId", ep.album.id);
		record.put("videoPlayTime", String.valueOf(time));
		synchronized (histories) {
			List<Map<String, String>> list = histories.computeIfAbsent(account, k -> new ArrayList<Map<String, String>>());
			for (Iterator<Map<String, String>> it = list.iterator(); it.hasNext();) {
				if (ep.album.id.equals(it.next().get("albumId"))) {
					it.remove();
				}
			}
			list.add(0, record);
		}
		return code(0, OK);
	}

	private String historyDelete(Map<String, String> p, boolean all) {
		String account = account(p);
		if (account == null) {
			return code(0, NOT_SIGNED_IN);
		}
		synchronized (histories) {
			List<Map<String, String>> list = histories.get(account);
			if (list != null && all) {
				list.clear();
			} else if (list != null) {
				list.removeIf(r -> r.get("tvId").equals(p.get("tvId")));
			}
		}
		return code(0, OK);
	}

	/** The res elements of one episode, one per resolution, written without whitespace between them. */
	private String videoRes(String tvId) {
		Episode ep = catalogue.episode(tvId);
		if (ep == null) {
			return "<feed><respcode>2</respcode></feed>";
		}
		StringBuilder sb = new StringBuilder("<feed><respcode>0</respcode><video><res_list>");
		for (int i = 0; i < ep.album.resTypes.length; i++) {
			sb.append("<res><res_sort>").append(i + 1).append("</res_sort><type>TS</type><value>")
					.append(vid(ep, ep.album.resTypes[i])).append("</value><res_type>").append(ep.album.resTypes[i])
					.append("</res_type></res>");
		}
		return sb.append("</res_list></video></feed>").toString();
	}

	private String videoUrl(String vid) {
		int r = vid == null ? -1 : vid.indexOf('r');
		Episode ep = r < 0 ? null : catalogue.episode(vid.substring(0, r));
		if (ep == null || !vid.substring(r + 1).matches("16|8|4")) {
			return "<feed><respcode>2</respcode></feed>";
		}
		return "<feed><respcode>0</respcode><video><vid>" + vid + "</vid><url>" + MEDIA_BASE + "/media/" + vid
				+ ".ts</url></video></feed>";
	}

	/** The actual MP4 address of an episode, as plain text. */
	private void playUrl(HttpExchange ex, String tvId) throws IOException {
		Episode ep = catalogue.episode(tvId);
		if (ep == null) {
			notFound(ex);
		} else {
			text(ex, mp4Url(ep) + "\n", "text/plain");
		}
	}

	private static String vid(Episode ep, int resType) {
		return ep.tvId + "r" + resType;
	}

	private static String mp4Url(Episode ep) {
		return MEDIA_BASE + "/media/" + ep.tvId + ".mp4";
	}

	/**
	 * Appends an album in the shape the app's parsers read. base: the address its pictures name.
	 * Widget albums also carry timeText, and their duration is labelled (the widget shows what follows
	 * the first ':').
	 */
	private void album(StringBuilder sb, Album a, List<Episode> eps, String base, boolean widget) {
		sb.append("<album><album_id>").append(a.id).append("</album_id>");
		tag(sb, "title", a.title);
		tag(sb, "img", base + "/img/cover/" + a.id + ".png");
		tag(sb, "category_id", a.category);
		tag(sb, "score", score(a));
		tag(sb, "tv_sets", String.valueOf(a.sets));
		tag(sb, "episode_count", String.valueOf(a.episodes.size()));
		tag(sb, "duration", (widget ? "duration:" : "") + String.format("%02d:%02d:%02d", a.seconds / 3600, a.seconds / 60 % 60, a.seconds % 60));
		tag(sb, "tag", a.tag);
		tag(sb, "year", a.year);
		tag(sb, "producer", a.producer);
		tag(sb, "directors", a.directors);
		tag(sb, "mainactors", a.actors);
		tag(sb, "createtime", a.createtime);
		tag(sb, "focus_title", a.title);
		tag(sb, "focus_pic", base + "/img/focus/" + a.id + ".png");
		tag(sb, "focus_desc", a.focus.length() > 0 ? a.focus : a.desc);
		tag(sb, "desc", a.desc);
		tag(sb, "column_name", a.column);
		tag(sb, "download", a.download);
		if (widget) {
			tag(sb, "timeText", a.episodes.size() > 1 ? "Up to episode " + a.episodes.size() : a.createtime);
		}
		sb.append("<episodes>");
		for (Episode ep : eps) {
			sb.append("<episode><tv_id>").append(ep.tvId).append("</tv_id>");
			tag(sb, "tv_name", ep.name);
			tag(sb, "order", String.valueOf(ep.order));
			tag(sb, "url", MEDIA_BASE + "/play/" + ep.tvId);
			tag(sb, "tv_duration", String.valueOf(ep.seconds));
			tag(sb, "start_time", String.valueOf(a.opening));
			tag(sb, "end_time", String.valueOf(a.ending));
			sb.append("<res_list><res><res_sort>1</res_sort><type>MP4</type><value>").append(MEDIA_BASE).append("/mp4/")
					.append(ep.tvId).append("</value></res>");
			for (int i = 0; i < a.resTypes.length; i++) {
				sb.append("<res><res_sort>").append(i + 2).append("</res_sort><type>TS</type><value>")
						.append(vid(ep, a.resTypes[i])).append("</value></res>");
			}
			sb.append("</res_list></episode>");
		}
		sb.append("</episodes></album>");
	}

	/** An element with its text; an empty value gives an empty element (read as no value). */
	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value == null ? "" : value)).append("</").append(name).append('>');
	}

	private static String code(int respcode, String code) {
		return "<response><respcode>" + respcode + "</respcode><data><code>" + code + "</code></data></response>";
	}

	/**
	 * /img/cover/ID.png, /img/focus/ID.png, /media/TVID.mp4, /media/TVIDrRES.ts,
	 * /update/VERSION.apk; null when the name is unknown. Made once, then kept.
	 */
	private byte[] media(String path) throws IOException {
		byte[] bytes = media.get(path);
		if (bytes != null) {
			return bytes;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		String id = name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
		if (path.startsWith("/img/")) {
			Album a = catalogue.album(id);
			if (a == null || !name.endsWith(".png")) {
				return null;
			}
			bytes = path.startsWith("/img/focus/") ? Media.png(480, 240, a.colour) : Media.png(120, 160, a.colour);
		} else if (path.startsWith("/update/") && name.endsWith(".apk")) {
			bytes = Media.updatePackage(catalogue.updatePackage, id, catalogue.updateChanges);
		} else if (name.endsWith(".mp4") && catalogue.episode(id) != null) {
			bytes = Media.mp4(id, 360 * 1024);
		} else if (name.endsWith(".ts") && id.indexOf('r') > 0 && catalogue.episode(id.substring(0, id.indexOf('r'))) != null) {
			String res = id.substring(id.indexOf('r') + 1);
			bytes = res.equals("16") ? Media.ts(id, 400 * 1024, 1280, 720)
					: res.equals("8") ? Media.ts(id, 300 * 1024, 854, 480)
					: res.equals("4") ? Media.ts(id, 200 * 1024, 640, 360) : null;
		}
		if (bytes != null) {
			media.put(path, bytes);
		}
		return bytes;
	}

	/** The bytes, or with "Range: bytes=FROM-[TO]" that slice as 206 with its Content-Range. */
	private void send(HttpExchange ex, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = bytes.length - 1;
		int status = 200;
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			synchronized (ranges) {
				ranges.add(ex.getRequestURI().getPath() + " " + range);
			}
			String[] parts = range.substring(6).split("-", -1);
			from = Integer.parseInt(parts[0]);
			if (parts[1].length() > 0) {
				to = Math.min(to, Integer.parseInt(parts[1]));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		}
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			for (int at = from, piece; at <= to; at += piece) {
				int rate = mediaRate;
				piece = rate > 0 ? Math.min(Math.max(1, rate / 10), to + 1 - at) : to + 1 - at;
				if (rate > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				out.write(bytes, at, piece);
				out.flush();
			}
			out.close();
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		text(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body, "text/xml");
	}

	private static void text(HttpExchange ex, String body, String type) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void notFound(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(404, -1);
	}

	/** The query's parameters and, for a POST, the form body's, decoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		if (ex.getRequestMethod().equals("POST")) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			parse(body.toString("UTF-8"), map);
		}
		return map;
	}

	private static void parse(String form, Map<String, String> map) throws IOException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (IllegalArgumentException e) {
					// a value with a stray % is kept as sent
				}
				map.put(URLDecoder.decode(name, "UTF-8"), value);
			}
		}
	}

	private static String value(Map<String, String> p, String name) {
		String value = p.get(name);
		return value == null ? "" : value;
	}

	private static int number(String s, int value) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return value;
		}
	}

	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(sb.length() > 0 ? "," : "").append(s);
		}
		return sb.toString();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
