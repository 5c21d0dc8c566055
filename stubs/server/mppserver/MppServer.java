package mppserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app's MPP content server, for development and tests. It serves the sample
 * content of a data dir (catalog.txt, pages/, images/) and keeps its users in memory only.
 *
 * Run: java stubs/server/mppserver/MppServer.java [PORT [DATA_DIR]] (port 8380, data dir
 * stubs/server/data). In tests: MppServer s = MppServer.start(port); ... s.stop(); port 0 picks
 * a free port, read back with getPort(). It listens on 127.0.0.1 (from an emulator: 10.0.2.2).
 *
 * Protocol: one GET path per call, parameters in the query string, UTF-8 URL-encoded.
 * Every call answers text/xml "freenews" as MppRSSHandler reads it. All calls but /newuser,
 * /content and the static paths take user and pass; an unknown user gets
 * <freenews><error action="recreate">message</error></freenews> (the app makes a new account),
 * a wrong password or bad parameter <freenews><error>message</error></freenews>. The app may add
 * edition, region, deviceid and version to any call: they are accepted and not used.
 * Only /rss puts token= on <freenews>; other answers must not change the stored root token.
 *
 * /newuser        -> <freenews><user name="user1" pass="…"/></freenews>: a fresh account that
 *                    has the catalog's default folders. Its root token is not sent: the first /rss
 *                    (token empty) gets it.
 * /rss  user pass token [bookmark=G…] [feeds=F1:tok,F2,…]
 *     token != the user's root token (first sync, subscription changed):
 *                 -> <freenews token="ROOT"> the user's folders, then a channel of items for every
 *                    feed in them. A folder:
 *                    <bookmark id="G001" u="icon url"><title>News</title><behavior k="v" …/>
 *                    <feed id="F011" p1="label" …attributes/>… nested <bookmark>s… </bookmark>
 *                    Behaviour values "1" are flags for the app (Nav1, ItemsV4, Photo, Stock,
 *                    Search: the folder of feed F100 that takes search results), others are
 *                    properties (items_viewer, res_config = theme name, ads_…).
 *     token == the root token: <freenews> channels of the user's feeds, only those under folder
 *                    `bookmark` if given, only those listed in `feeds` if given, and not those
 *                    listed with their current channel token (unchanged).
 *     A channel:     <channel id="F011" token="feed token" ttl="30 (minutes)"> items </channel>
 *     An item:       <item id="1001" t="epoch seconds"><title/><link>story page url</link>
 *                    <description/><author/><enclosure t="thumbnail" u="image url"/>
 *                    <enclosure t="image" u="photo url">caption</enclosure>
 *                    <enclosure t="audio|video" u="media url"/></item>
 * /search user pass q=words
 *                 -> <freenews><channel id="F100"> items of any feed of the catalog that contain
 *                    every word of q (title, description, author; any case), ids prefixed "SR"
 *                    </channel>
 * /resource user pass name=res_config
 *                 -> <freenews><resource name="res_config"><theme name="global">
 *                    <behavior key="value" …/></theme>…</resource></freenews>
 * /catalog user pass
 *                 -> <freenews> every top folder as in /rss, with s="1" on those the user has
 * /subscribe, /unsubscribe user pass bookmark=G001[,G…] (top folders)
 *                 -> <freenews><remain>message</remain></freenews>; a change gives the user a new
 *                    root token, so the next /rss sends the folder tree again.
 * /push user pass regid=ID (empty: unregister)
 *                 -> <freenews><remain>message</remain></freenews>; the id is kept for the user.
 * /ad user pass bookmark=G002
 *                 -> <freenews><ad u="image url" link="page url"/></freenews>: the folder's house ad,
 *                    else the catalog's ad for any folder; <freenews></freenews> when none.
 * /feedfolder user pass token bookmark=G006 (the catalog's top folder flagged Feed)
 *                 -> the user has the folder (My Feeds); the answer is the folder tree, as /rss gives it.
 * /feedadd user pass url title (title "": the feed's own)
 *                 -> <freenews><remain>message</remain></freenews>: the RSS or Atom document at url
 *                    (this server's /feeds/NAME, or another server of this machine) is read and
 *                    becomes a feed of the user's My Feeds, its entries items, with a new root token;
 *                    <error>why</error> when it can't be read or is not a feed.
 * /stocks user pass bookmark=G007 (a top folder of the user flagged Stock or Market) symbols=A,B
 *                 -> <freenews><remain>message</remain>[<invalid>C,D</invalid>]</freenews>: the
 *                    catalog's symbols become quote items ("MSFT 412.50 +1.25", the company name as
 *                    description) of the user's quotes feed of that folder (new root token); the
 *                    unknown ones are listed in <invalid>.
 * /twitter user pass tuser tpass status url (the user's Twitter login and the tweet)
 * /delicious user pass duser dpass title url description tags note shared=1|0
 * /facebook user pass fbuser fbpass title link message picture
 *                 -> <freenews><remain>Posted to Twitter as tuser</remain></freenews>; the post is
 *                    kept for the user (posts(user)); without the service's login: <error>.
 * /content url=URL of a page of this server
 *                 -> <freenews><content url="URL">the page's body HTML</content></freenews>
 * /pages/NAME     -> data/pages/NAME (terms.html, help.html, faq.html, license.html, store.html,
 *                    app.html), or story-ID.html, the page of item ID made from its data.
 *                    /images/NAME -> data/images/NAME, /media/NAME -> data/media/NAME.
 *                    /feeds/NAME -> data/feeds/NAME, sample feeds (news.rss, notes.atom).
 * /short url=http(s) URL (the shortener of short_url_host; no user)
 *                 -> text/plain: the short URL BASE/s/KEY, which keeps the long URL;
 * /s/KEY          -> HTTP 302 to that long URL.
 * Any other path, or a missing page or image: HTTP 404. Errors of calls come as <error>, HTTP 200.
 */
public class MppServer implements HttpHandler {

	static class Folder {
		String id, label, icon;
		boolean def;
		Map<String, String> beh;
		List<Folder> kids = new ArrayList<>();
		List<Feed> feeds = new ArrayList<>();
	}

	static class Feed {
		String id, label;
		Map<String, String> atts;
		List<Item> items = new ArrayList<>();
	}

	static class Item {
		String id, author, thumb, photo, title, desc, media;
		long t;
	}

	static class User {
		String name, pass, token, push = "";
		List<String> posts = new ArrayList<>();
		Set<String> folders = new LinkedHashSet<>();
		/** The user's copies of catalog folders that hold the feeds the user added. */
		Map<String, Folder> own = new HashMap<>();
	}

	private final File dir;
	private final HttpServer http;
	private final SecureRandom rnd = new SecureRandom();
	private final Map<String, Folder> folders = new LinkedHashMap<>();
	private final List<Folder> tops = new ArrayList<>();
	private final Map<String, Feed> feeds = new LinkedHashMap<>();
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> themes = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String[]> ads = new HashMap<>();
	private final Map<String, String[]> symbols = new HashMap<>();
	private final List<String> shortUrls = new ArrayList<>();

	public MppServer(int port, File dataDir) throws IOException {
		dir = dataDir;
		long now = System.currentTimeMillis() / 1000;
		for (String line : Files.readAllLines(new File(dir, "catalog.txt").toPath())) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("folder")) {
				Folder d = new Folder();
				d.id = f[1];
				d.label = f[3];
				d.def = f[4].equals("1");
				d.icon = f[5];
				d.beh = map(f[6]);
				folders.put(d.id, d);
				(f[2].equals("-") ? tops : folders.get(f[2]).kids).add(d);
			} else if (line.startsWith("feed")) {
				Feed e = new Feed();
				e.id = f[1];
				e.label = f[3];
				e.atts = map(f[4]);
				feeds.put(e.id, e);
				folders.get(f[2]).feeds.add(e);
			} else if (line.startsWith("item")) {
				item(f, now);
			} else if (line.startsWith("theme")) {
				themes.put(f[1], map(f[2]));
			} else if (line.startsWith("symbol|")) {
				symbols.put(f[1], f);
			} else if (line.startsWith("ad|")) {
				ads.put(f[1], new String[] { f[2], f[3] });
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static MppServer start(int port) throws IOException {
		return new MppServer(port, new File("stubs/server/data"));
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The share posts of a user, "Service login: post", oldest first. */
	public synchronized List<String> posts(String user) {
		return new ArrayList<>(users.get(user).posts);
	}

	public void stop() {
		http.stop(0);
	}

	/** Adds an item while the server runs, as a catalog.txt "item|…" line (its minutes count from now). */
	public synchronized void addItem(String line) {
		item(line.split("\\|", -1), System.currentTimeMillis() / 1000);
	}

	private void item(String[] f, long now) {
		Item i = new Item();
		i.id = f[1];
		i.t = now - 60 * Long.parseLong(f[3]);
		i.author = f[4];
		i.thumb = f[5];
		i.photo = f[6];
		i.title = f[7];
		i.desc = f[8];
		i.media = f.length > 9 ? f[9] : "";
		items.put(i.id, i);
		feeds.get(f[2]).items.add(i);
	}

	public static void main(String[] args) throws IOException {
		MppServer s = new MppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8380,
				new File(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("MPP stand-in server on http://127.0.0.1:" + s.getPort() + "/");
	}

	public void handle(HttpExchange x) throws IOException {
		URI uri = x.getRequestURI();
		String path = uri.getPath(), host = x.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String p : uri.getRawQuery().split("&")) {
				String[] kv = p.split("=", 2);
				q.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
			}
		}
		byte[] body;
		String type = "text/xml; charset=utf-8";
		if (path.startsWith("/pages/")) {
			String page = page(path.substring(7), base);
			body = page == null ? null : page.getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else if (path.startsWith("/images/") || path.startsWith("/media/")) {
			File f = new File(dir, path);
			body = path.matches("/(images|media)/[\\w.-]+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			type = URLConnection.guessContentTypeFromName(path);
		} else if (path.matches("/feeds/[\\w.-]+") && new File(dir, path).isFile()) {
			body = Files.readAllBytes(new File(dir, path).toPath());
		} else if (path.equals("/short")) {
			String url = get(q, "url");
			body = null;
			if (url.matches("https?://\\S+")) {
				synchronized (this) {
					shortUrls.add(url);
					body = (base + "/s/" + Integer.toString(shortUrls.size(), 36)).getBytes(StandardCharsets.UTF_8);
				}
			}
			type = "text/plain; charset=utf-8";
		} else if (path.matches("/s/[0-9a-z]{1,6}")) {
			int n = Integer.parseInt(path.substring(3), 36);
			String url;
			synchronized (this) {
				url = n > 0 && n <= shortUrls.size() ? shortUrls.get(n - 1) : null;
			}
			body = null;
			if (url != null) {
				x.getResponseHeaders().set("Location", url);
				x.sendResponseHeaders(302, -1);
				x.close();
				return;
			}
		} else {
			String xml;
			synchronized (this) {
				xml = call(path, q, base);
			}
			body = xml == null ? null : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
		}
		int code = body != null ? 200 : 404;
		if (body == null) {
			body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		OutputStream o = x.getResponseBody();
		o.write(body);
		o.close();
	}

	/** The XML answer of a call, or null for an unknown path. */
	private String call(String path, Map<String, String> q, String base) {
		StringBuilder sb = new StringBuilder("<freenews>");
		if (path.equals("/newuser")) {
			User u = new User();
			u.name = "user" + (users.size() + 1);
			u.pass = random();
			u.token = random();
			for (Folder d : tops) {
				if (d.def) u.folders.add(d.id);
			}
			users.put(u.name, u);
			return sb.append("<user name=\"").append(u.name).append("\" pass=\"").append(u.pass).append("\"/></freenews>").toString();
		}
		if (path.equals("/content")) {
			String url = get(q, "url");
			Matcher m = Pattern.compile("http://[^/]+:(\\d+)/pages/([\\w.-]+)").matcher(url);
			String page = m.matches() && m.group(1).equals("" + getPort()) ? page(m.group(2), base) : null;
			if (page == null) return error("", "Not a page of this server: " + url);
			page = page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
			return sb.append("<content url=\"").append(esc(url)).append("\">").append(esc(page)).append("</content></freenews>").toString();
		}
		User u = users.get(get(q, "user"));
		if (u == null) return error(" action=\"recreate\"", "Unknown user '" + get(q, "user") + "', please restart to create a new account");
		if (!u.pass.equals(get(q, "pass"))) return error("", "Wrong password for user " + u.name);
		if (path.equals("/feedfolder")) {
			Folder d = folders.get(get(q, "bookmark"));
			if (!tops.contains(d) || !d.beh.containsKey("Feed")) return error("", "No feeds folder '" + get(q, "bookmark") + "' in the catalog");
			if (u.folders.add(d.id)) u.token = random();
			q.put("token", "");
			path = "/rss";
		}
		List<Feed> mine = new ArrayList<>();
		for (String g : u.folders) {
			collect(folderOf(u, g), mine);
		}
		switch (path) {
		case "/rss": {
			boolean tree = !u.token.equals(get(q, "token"));
			if (tree) {
				sb.insert(9, " token=\"" + u.token + "\"");
				for (String g : u.folders) {
					folder(sb, folderOf(u, g), base, null);
				}
			}
			Map<String, String> sent = new HashMap<>();
			for (String s : get(q, "feeds").split(",")) {
				String[] a = s.split(":", 2);
				if (s.length() > 0) sent.put(a[0], a.length > 1 ? a[1] : "");
			}
			List<Feed> scope = new ArrayList<>();
			Folder b = folderOf(u, get(q, "bookmark"));
			collect(b, scope);
			for (Feed f : mine) {
				if (tree || ((b == null || scope.contains(f)) && (sent.isEmpty() || sent.containsKey(f.id)) && !token(f).equals(sent.get(f.id)))) {
					channel(sb, f.id, token(f), f.items, "", base);
				}
			}
			break;
		}
		case "/search": {
			if (get(q, "q").trim().isEmpty()) return error("", "Nothing to search for");
			List<Item> found = new ArrayList<>();
			for (Item i : items.values()) {
				Set<String> words = new HashSet<>(Arrays.asList((i.title + " " + i.desc + " " + i.author).toLowerCase().split("\\W+")));
				if (words.containsAll(Arrays.asList(get(q, "q").toLowerCase().trim().split("\\W+")))) found.add(i);
			}
			channel(sb, "F100", null, found, "SR", base);
			break;
		}
		case "/resource":
			if (!get(q, "name").equals("res_config")) return error("", "Unknown resource '" + get(q, "name") + "'");
			sb.append("<resource name=\"res_config\">");
			for (Map.Entry<String, Map<String, String>> e : themes.entrySet()) {
				attrs(sb.append("<theme name=\"").append(e.getKey()).append("\"><behavior"), e.getValue()).append("/></theme>");
			}
			sb.append("</resource>");
			break;
		case "/catalog":
			for (Folder d : tops) {
				folder(sb, d, base, u);
			}
			break;
		case "/subscribe":
		case "/unsubscribe": {
			List<String> ids = Arrays.asList(get(q, "bookmark").split(",")), labels = new ArrayList<>();
			for (String g : ids) {
				if (!tops.contains(folders.get(g))) return error("", "No top folder '" + g + "' in the catalog");
			}
			if (path.equals("/subscribe") ? u.folders.addAll(ids) : u.folders.removeAll(ids)) u.token = random();
			for (String g : u.folders) {
				labels.add(folders.get(g).label);
			}
			sb.append("<remain>").append(esc(u.name + " has " + String.join(", ", labels))).append("</remain>");
			break;
		}
		case "/ad": {
			String[] ad = ads.containsKey(get(q, "bookmark")) ? ads.get(get(q, "bookmark")) : ads.get("-");
			if (ad != null) sb.append("<ad u=\"").append(base).append("/images/").append(ad[0]).append("\" link=\"").append(base).append("/pages/").append(ad[1]).append("\"/>");
			break;
		}
		case "/twitter":
			return post(u, "Twitter", get(q, "tuser"), get(q, "tpass"), get(q, "status") + " " + get(q, "url"));
		case "/delicious":
			return post(u, "Delicious", get(q, "duser"), get(q, "dpass"), String.join(" | ", get(q, "title"), get(q, "url"),
					get(q, "description"), get(q, "tags"), get(q, "note"), "shared=" + get(q, "shared")));
		case "/facebook":
			return post(u, "Facebook", get(q, "fbuser"), get(q, "fbpass"), String.join(" | ", get(q, "title"), get(q, "link"),
					get(q, "message"), get(q, "picture")));
		case "/feedadd": {
			Folder d = null;
			for (String g : u.folders) {
				if (folders.get(g).beh.containsKey("Feed")) d = folders.get(g);
			}
			if (d == null) return error("", "No My Feeds folder for " + u.name);
			String url = get(q, "url"), title = get(q, "title").trim();
			Element doc = null;
			try {
				doc = feedDoc(url);
			} catch (IOException e) {
				return error("", "Could not read " + url + ": " + e.getMessage());
			} catch (Exception e) {
				// not XML: told below
			}
			boolean atom = doc != null && doc.getTagName().equals("feed");
			if (doc == null || !atom && !doc.getTagName().equals("rss")) return error("", "Not an RSS or Atom feed: " + url);
			Feed f = newFeed(own(u, d), title.length() > 0 ? title : text(doc, "title"));
			NodeList entries = doc.getElementsByTagName(atom ? "entry" : "item");
			for (int n = 0; n < entries.getLength(); n++) {
				Element e = (Element) entries.item(n);
				item(new String[] { "", "U" + items.size(), f.id, "0", text(e, atom ? "name" : "author"), "", "", text(e, "title"),
						text(e, atom ? "summary" : "description") }, date(text(e, atom ? "updated" : "pubDate")));
			}
			u.token = random();
			sb.append("<remain>").append(esc(f.label + " added with " + f.items.size() + " stories")).append("</remain>");
			break;
		}
		case "/stocks": {
			Folder d = u.folders.contains(get(q, "bookmark")) ? folders.get(get(q, "bookmark")) : null;
			if (d == null || !d.beh.containsKey("Stock") && !d.beh.containsKey("Market")) return error("", "No stocks folder '" + get(q, "bookmark") + "' for " + u.name);
			List<String[]> known = new ArrayList<>();
			List<String> unknown = new ArrayList<>();
			for (String s : get(q, "symbols").toUpperCase().split(",")) {
				if (symbols.containsKey(s.trim())) known.add(symbols.get(s.trim()));
				else if (s.trim().length() > 0) unknown.add(s.trim());
			}
			if (!known.isEmpty()) {
				Folder c = own(u, d);
				Feed f = c.feeds.size() > d.feeds.size() ? c.feeds.get(d.feeds.size()) : newFeed(c, d.label);
				for (String[] y : known) {
					item(new String[] { "", "U" + items.size(), f.id, "0", "", "", "", y[1] + " " + y[3] + " " + y[4], y[2] }, System.currentTimeMillis() / 1000);
				}
				u.token = random();
			}
			sb.append("<remain>").append(known.size()).append(" symbols added</remain>");
			if (!unknown.isEmpty()) sb.append("<invalid>").append(esc(String.join(",", unknown))).append("</invalid>");
			break;
		}
		case "/push":
			u.push = get(q, "regid");
			sb.append("<remain>").append(u.push.length() > 0 ? "Push id registered for " : "Push id removed for ").append(u.name).append("</remain>");
			break;
		default:
			return null;
		}
		return sb.append("</freenews>").toString();
	}

	/** Keeps a post to a share service for user u, made with that service's login; refused without one. */
	private String post(User u, String service, String login, String pass, String post) {
		if (login.isEmpty() || pass.isEmpty()) return error("", "No " + service + " login: choose Edit login in the menu and sign in");
		u.posts.add(service + " " + login + ": " + post);
		return "<freenews><remain>" + esc("Posted to " + service + " as " + login) + "</remain></freenews>";
	}

	/** A folder with its behaviours, feeds and sub-folders; s="1" marks a folder user u has. */
	private void folder(StringBuilder sb, Folder d, String base, User u) {
		sb.append("<bookmark id=\"").append(d.id).append("\" u=\"").append(base).append("/images/").append(d.icon).append("\"");
		sb.append(u != null && u.folders.contains(d.id) ? " s=\"1\">" : ">");
		sb.append("<title>").append(esc(d.label)).append("</title>");
		if (!d.beh.isEmpty()) attrs(sb.append("<behavior"), d.beh).append("/>");
		for (Feed f : d.feeds) {
			attrs(sb.append("<feed id=\"").append(f.id).append("\" p1=\"").append(esc(f.label)).append("\""), f.atts).append("/>");
		}
		for (Folder k : d.kids) {
			folder(sb, k, base, u);
		}
		sb.append("</bookmark>");
	}

	private void channel(StringBuilder sb, String id, String token, List<Item> list, String prefix, String base) {
		sb.append("<channel id=\"").append(id).append(token != null ? "\" token=\"" + token + "\" ttl=\"30\">" : "\">");
		for (Item i : list) {
			sb.append("<item id=\"").append(prefix).append(i.id).append("\" t=\"").append(i.t).append("\">");
			sb.append("<title>").append(esc(i.title)).append("</title><link>").append(base).append("/pages/story-").append(i.id).append(".html</link>");
			sb.append("<description>").append(esc(i.desc)).append("</description><author>").append(esc(i.author)).append("</author>");
			if (i.thumb.length() > 0) sb.append("<enclosure t=\"thumbnail\" u=\"").append(base).append("/images/").append(i.thumb).append("\"/>");
			if (i.photo.length() > 0) sb.append("<enclosure t=\"image\" u=\"").append(base).append("/images/").append(i.photo).append("\">").append(esc(i.title)).append("</enclosure>");
			for (String m : i.media.split(" ")) {
				if (m.contains("=")) sb.append("<enclosure t=\"").append(m.replaceAll("=.*", "")).append("\" u=\"").append(base).append("/media/").append(m.replaceAll(".*=", "")).append("\"/>");
			}
			sb.append("</item>");
		}
		sb.append("</channel>");
	}

	private static StringBuilder attrs(StringBuilder sb, Map<String, String> m) {
		for (Map.Entry<String, String> e : m.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append("\"");
		}
		return sb;
	}

	/** An HTML page: story-ID.html made from item ID, or a file of data/pages; null if none. */
	private String page(String name, String base) {
		Item i = items.get(name.replaceAll("^story-(\\w+)\\.html$", "$1"));
		if (i != null) {
			return "<html><head><meta charset=\"utf-8\"><title>" + esc(i.title) + "</title></head><body><h1>" + esc(i.title)
					+ "</h1><p><i>" + esc(i.author) + ", " + new Date(i.t * 1000) + "</i></p>"
					+ (i.photo.length() > 0 ? "<img src=\"" + base + "/images/" + i.photo + "\"/>" : "")
					+ "<p>" + esc(i.desc) + "</p></body></html>";
		}
		File f = new File(dir, "pages/" + name);
		try {
			return name.matches("[\\w.-]+") && f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The user's copy of folder g if the user added feeds to it, else the catalog's. */
	private Folder folderOf(User u, String g) {
		return u.own.containsKey(g) ? u.own.get(g) : folders.get(g);
	}

	/** The user's copy of top folder d, made with d's feeds when first needed. */
	private static Folder own(User u, Folder d) {
		if (!u.own.containsKey(d.id)) {
			Folder c = new Folder();
			c.id = d.id;
			c.label = d.label;
			c.icon = d.icon;
			c.beh = d.beh;
			c.feeds.addAll(d.feeds);
			u.own.put(d.id, c);
		}
		return u.own.get(d.id);
	}

	/** A new feed of the user's folder c. */
	private Feed newFeed(Folder c, String label) {
		Feed f = new Feed();
		f.id = "FU" + feeds.size();
		f.label = label;
		f.atts = new HashMap<>();
		feeds.put(f.id, f);
		c.feeds.add(f);
		return f;
	}

	/**
	 * The root element of the feed document at url: data/feeds/NAME for this server's
	 * /feeds/NAME (this server can't ask itself), else read from its server, which must be on
	 * this machine.
	 */
	private Element feedDoc(String url) throws Exception {
		Matcher m = Pattern.compile("https?://[^/]+:" + getPort() + "(/.*)").matcher(url);
		URLConnection c = new URL(url).openConnection();
		if (m.matches()) {
			if (!m.group(1).matches("/feeds/[\\w.-]+") || !new File(dir, m.group(1)).isFile()) throw new IOException("no such feed");
			c = new File(dir, m.group(1)).toURI().toURL().openConnection();
		} else if (c.getURL().getHost().isEmpty() || !InetAddress.getByName(c.getURL().getHost()).isLoopbackAddress()) {
			throw new IOException("not a feed on this machine");
		}
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getInputStream()).getDocumentElement();
	}

	/** The text of el's first element named tag, "" if none. */
	private static String text(Element el, String tag) {
		NodeList l = el.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
	}

	/** Epoch seconds of an RSS (RFC 1123) or Atom (ISO 8601) date; now if it is neither. */
	private static long date(String s) {
		for (DateTimeFormatter p : new DateTimeFormatter[] { DateTimeFormatter.RFC_1123_DATE_TIME, DateTimeFormatter.ISO_OFFSET_DATE_TIME }) {
			try {
				return ZonedDateTime.parse(s, p).toEpochSecond();
			} catch (RuntimeException e) {
				// the other form
			}
		}
		return System.currentTimeMillis() / 1000;
	}

	private static void collect(Folder d, List<Feed> out) {
		if (d == null) return;
		out.addAll(d.feeds);
		for (Folder k : d.kids) {
			collect(k, out);
		}
	}

	/** A feed's channel token: changes whenever its items do. */
	private static String token(Feed f) {
		int h = 17;
		for (Item i : f.items) {
			h = 31 * h + (i.id + i.t).hashCode();
		}
		return Integer.toHexString(h);
	}

	private String error(String atts, String msg) {
		return "<freenews><error" + atts + ">" + esc(msg) + "</error></freenews>";
	}

	private String random() {
		return Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36);
	}

	private static Map<String, String> map(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String p : s.trim().split("\\s+")) {
			if (p.contains("=")) m.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		return m;
	}

	private static String get(Map<String, String> q, String k) {
		String v = q.get(k);
		return v != null ? v : "";
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
