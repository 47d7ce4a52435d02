// Stand-in for the game's server, used by the launcher and the tests: a small HTTP server on 127.0.0.1 that
// answers the app's POST endpoints from what it is sent and keeps accounts, decks, purchases, comments and
// ranks in memory. Its catalogue (songs with note lists, cards, packages, coupons) is catalogue.json beside
// this class. It also serves the files its replies name: PNG images, placeholder songs and note charts.
package com.lordevik.shake.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
	private static final String[] DIFFS = {"EASY", "NORMAL", "HARD", "EXTREME"};
	private static final String[] DIFF_NAMES = {"Easy", "Normal", "Hard", "Extreme"};
	private static final String[] TEXTURES = {"TextureShakeMode", "TextureTapMode", "TextureTapBGSetMode",
			"TextureShakeBGSetMode", "TextureBGAniMode", "TextureBGAniSetMode"};
	private static final int MIN_NICK = 3, MIN_COMMENT = 2, PAGE = 20, RANK_ROWS = 50;

	private static class Account {
		String uid, ref, nick, device, unique, auth, lordevikUid = "", lordevikName = "";
		String lastSong, lastPlaymode, lastCard;
		long lastUpdate;
		int maxCard;
		List<JSONObject> cards = new ArrayList<JSONObject>();
		Set<String> bought = new HashSet<String>(), songs = new HashSet<String>(), coupons = new HashSet<String>();
	}

	private static class Rank {
		long time, score;
		Account account;
		JSONObject song;
		int select, difficulty;
		String playmode, card;
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JSONObject cat;
	private final List<String> grades = new ArrayList<String>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final List<Rank> ranks = new ArrayList<Rank>();
	private final Random random = new Random();
	private int seq = 1000;

	private GameServer() throws IOException {
		InputStream in = GameServer.class.getResourceAsStream("catalogue.json");
		try {
			cat = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONArray g = cat.getJSONArray("grades");
			for (int i = 0; i < g.length(); i++)
				grades.add(g.getString(i));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public static GameServer start() throws IOException {
		GameServer server = new GameServer();
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return root() + "interface/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	// ---------------------------------------------------------------- transport

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			if (path.startsWith("/interface/")) {
				Map<String, String> p = form(x);
				Object reply;
				synchronized (this) {
					reply = answer(path.substring(path.lastIndexOf('/') + 1), p);
				}
				if (reply == null)
					send(x, 404, "text/plain", "unknown page".getBytes(StandardCharsets.UTF_8));
				else
					send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/")) {
				byte[] data = file(path.substring(7));
				if (data == null)
					send(x, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				else
					send(x, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", data);
			} else {
				send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			x.close();
		}
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Reads a multipart/form-data or application/x-www-form-urlencoded body into name -> value. */
	private static Map<String, String> form(HttpExchange x) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (!b.find())
				return m;
			Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
			for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher n = name.matcher(h < 0 ? "" : part.substring(0, h));
				if (!n.find())
					continue;
				String v = part.substring(h + 4);
				if (v.endsWith("\r\n"))
					v = v.substring(0, v.length() - 2);
				m.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			for (String pair : body.split("&")) {
				int e = pair.indexOf('=');
				if (e > 0)
					m.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			}
		}
		return m;
	}

	// ---------------------------------------------------------------- endpoints

	private Object answer(String page, Map<String, String> p) throws Exception {
		switch (page) {
		case "msaccount_android_ref.do": return refreshAccount(p);
		case "msaccount_android.do":
		case "msaccountnick.do": return setNick(p);
		case "msaccount_ad_match.do": return adMatch(p);
		case "ms_pushsave_and.do": return pushSave(p);
		case "msbuy_list_a.do": return buyList(p);
		case "msbuy_object_a.do": return buyObject(p);
		case "msbuy_object_averify.do": return verify(p);
		case "mscoupon_a.do": return coupon(p);
		case "mscard_mydeck_a.do": return myDeck(p);
		case "mscard_combine_a.do": return combine(p);
		case "mscard_result_a.do": return result(p);
		case "msaccountrankupdate.do": return addRank(p);
		case "msaccountdaterank.do": return rankList(p);
		case "ms_playtexture_list_a.do": return playList(p);
		case "ms_comment_view.do": return commentView(p);
		case "ms_comment_write.do": return commentWrite(p);
		default: return null;
		}
	}

	private JSONObject refreshAccount(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		if (a == null)
			return code("EMPTY");
		JSONObject o = code("OK");
		o.put("accountuid", a.uid);
		o.put("nick", a.nick);
		o.put("ref_uid", a.ref);
		o.put("last_update", "" + a.lastUpdate);
		o.put("release", cat.getString("release"));
		o.put("lordevik_uid", a.lordevikUid);
		o.put("lordevik_name", a.lordevikName);
		return o;
	}

	/** msaccount_android.do and msaccountnick.do: names the account of this uid or device, creating it if none. */
	private JSONObject setNick(Map<String, String> p) throws Exception {
		String nick = val(p, "nick").trim();
		if (nick.length() == 0)
			return message("EMPTY", "Please enter a nickname.");
		if (nick.length() < MIN_NICK)
			return message("TOOSHORT", "A nickname needs at least " + MIN_NICK + " characters.");
		Account a = find(p, "accountuid");
		for (Account o : accounts.values())
			if (o != a && o.nick.equalsIgnoreCase(nick))
				return message("EXIST", "The nickname \"" + nick + "\" is already in use.");
		if (a == null) {
			a = new Account();
			a.uid = "U" + (++seq);
			a.ref = "R" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			a.device = val(p, "deviceuid");
			a.unique = val(p, "uniqueuid");
			a.maxCard = cat.getInt("max_card");
			a.lastUpdate = System.currentTimeMillis() / 1000;
			accounts.put(a.uid, a);
		}
		a.nick = nick;
		return code("OK");
	}

	private JSONObject adMatch(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		if (a == null)
			return code("EMPTY");
		a.lordevikUid = val(p, "lordevik_uid");
		a.lordevikName = val(p, "name");
		return code("OK");
	}

	private JSONObject pushSave(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		if (a == null)
			return code("EMPTY");
		a.auth = val(p, "auth");
		return code("OK");
	}

	private JSONArray buyList(Map<String, String> p) throws Exception {
		Account a = view(p, "accountuid");
		JSONArray out = new JSONArray();
		JSONArray packages = cat.getJSONArray("packages");
		for (int i = 0; i < packages.length(); i++) {
			JSONObject pkg = packages.getJSONObject(i);
			JSONObject o = new JSONObject();
			o.put("info", info(pkg));
			o.put("status", once(pkg) && a.bought.contains(id(pkg)) ? "P" : "N");
			o.put("product", products(a, pkg, null));
			out.put(o);
		}
		return out;
	}

	/** Registers a purchase: FREE packages by appstore_ida, paid ones by appstore_id. */
	private JSONObject buyObject(Map<String, String> p) throws Exception {
		Account a = find(p, "uuid");
		JSONObject pkg = pkg(val(p, "productId"));
		if (a == null || pkg == null || ("FREE".equals(val(p, "transactionType"))
				&& !"FREE".equals(pkg.getJSONObject("info").getString("category"))))
			return message("WRONG", "Unknown product.");
		JSONObject o = code("OK");
		o.put("product", once(pkg) && a.bought.contains(id(pkg)) ? products(a, pkg, new ArrayList<JSONObject>()) : apply(a, pkg));
		return o;
	}

	private JSONObject verify(Map<String, String> p) throws Exception {
		JSONObject o = code(find(p, "uuid") == null ? "EMPTY" : "OK");
		o.put("receipt", val(p, "receipt"));
		return o;
	}

	private JSONObject coupon(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		String c = val(p, "coupon").trim().toUpperCase();
		JSONObject pkg = pkg(cat.getJSONObject("coupons").optString(c, ""));
		if (a == null || pkg == null || a.coupons.contains(c))
			return message("WRONG", "This coupon is not valid.");
		a.coupons.add(c);
		apply(a, pkg);
		return code("OK");
	}

	private JSONObject myDeck(Map<String, String> p) throws Exception {
		Account a = view(p, "accountuid");
		JSONObject o = code("OK");
		o.put("max_card", "" + a.maxCard);
		o.put("artists", cat.getJSONArray("artists"));
		o.put("grades", cat.getJSONArray("grades"));
		o.put("list", new JSONArray(a.cards));
		return o;
	}

	/** Replaces two cards of one artist with a card of that artist, one grade around the better of the two. */
	private JSONObject combine(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		JSONObject c1 = a == null ? null : card(a, val(p, "mscard_uid_first"));
		JSONObject c2 = a == null ? null : card(a, val(p, "mscard_uid_second"));
		if (c1 == null || c2 == null || c1 == c2 || !c1.getString("artist_name").equals(c2.getString("artist_name")))
			return message("WRONG", "These cards cannot be combined.");
		int best = Math.min(grades.indexOf(c1.getString("grade_name")), grades.indexOf(c2.getString("grade_name")));
		int g = Math.max(0, Math.min(grades.size() - 1, best + random.nextInt(3) - 1));
		JSONObject made = newCard(c1.getString("artist_name"), g);
		a.cards.remove(c1);
		a.cards.remove(c2);
		a.cards.add(made);
		JSONObject o = code("OK");
		o.put("value", new JSONArray().put(made));
		return o;
	}

	/** Round result: a cleared round (not failed, grade >= 85) draws 3 cards, the first of which joins the deck. */
	private JSONObject result(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		if (a == null)
			return code("EMPTY");
		a.lastSong = val(p, "trakuid");
		a.lastPlaymode = val(p, "playmode");
		a.lastCard = val(p, "carduid");
		float grade;
		try {
			grade = Float.parseFloat(val(p, "grade"));
		} catch (NumberFormatException e) {
			grade = Float.NaN;
		}
		if ("0".equals(val(p, "failed")) || !(grade >= 85))
			return code("NOTCLEAR");
		if (a.cards.size() >= a.maxCard)
			return code("NOTENOUGHDECK");
		JSONArray value = new JSONArray();
		for (int i = 0; i < 3; i++)
			value.put(drawCard());
		a.cards.add(value.getJSONObject(0));
		JSONObject o = code("OK");
		o.put("value", value);
		return o;
	}

	/** ADD_RANK: accountuid, select, songuid, difficulty (1-4), score, grade, score2. */
	private JSONObject addRank(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		JSONObject song = song(val(p, "songuid"));
		if (a == null || song == null)
			return code("EMPTY");
		Rank r = new Rank();
		r.time = System.currentTimeMillis();
		r.account = a;
		r.song = song;
		try {
			r.select = Integer.parseInt(val(p, "select"));
			r.difficulty = Math.max(1, Math.min(4, Integer.parseInt(val(p, "difficulty"))));
			r.score = Long.parseLong(val(p, "score"));
		} catch (NumberFormatException e) {
			return code("WRONG");
		}
		// The upload carries no play options: take them from this account's last round report of the same song.
		r.playmode = "1|0|0";
		r.card = " ";
		if (song.getString("songuid").equals(a.lastSong)) {
			String[] m = (a.lastPlaymode + "|||").split("\\|", -1);
			int speed = Arrays.asList("1", "2", "4", "8").indexOf(m[0]) + 1;
			r.playmode = Math.max(1, speed) + "|" + ("true".equals(m[1]) ? "1" : "0") + "|" + ("true".equals(m[2]) ? "2" : "0");
			JSONObject used = card(a, a.lastCard);
			if (used != null)
				r.card = used.getString("mscard_name");
		}
		ranks.add(r);
		return code("OK");
	}

	/** Best score per player, song, mode and difficulty within TODAY, MONTH or ALL; up to 50 rows per mode. */
	private JSONArray rankList(Map<String, String> p) throws Exception {
		String sort = val(p, "sort");
		Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
		List<Rank> sorted = new ArrayList<Rank>(ranks);
		Collections.sort(sorted, (x, y) -> Long.compare(y.score, x.score));
		Set<String> seen = new HashSet<String>();
		int[] count = new int[2];
		JSONArray out = new JSONArray();
		for (Rank r : sorted) {
			then.setTimeInMillis(r.time);
			boolean sameMonth = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.MONTH) == now.get(Calendar.MONTH);
			if ("TODAY".equals(sort) && !(sameMonth && then.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH))
					|| "MONTH".equals(sort) && !sameMonth)
				continue;
			int style = r.select == 1 ? 0 : 1;
			if (!seen.add(r.account.uid + "/" + r.song.getString("songuid") + "/" + style + "/" + r.difficulty) || count[style] >= RANK_ROWS)
				continue;
			JSONObject o = new JSONObject();
			o.put("playnote_style", style == 0 ? "TAB" : "WHEEL");
			o.put("title", r.song.getString("title"));
			o.put("nick", r.account.nick);
			o.put("cover", image(100, 100, r.song.getString("color"), r.song.getString("songuid")));
			o.put("rotate_count", count[style]++);
			o.put("user_nation_URL", image(24, 16, "2060c0", "nation"));
			o.put("difficulty", DIFF_NAMES[r.difficulty - 1]);
			o.put("card_name", r.card);
			o.put("playmode", r.playmode);
			o.put("score", "" + r.score);
			out.put(o);
		}
		return out;
	}

	/** Song list with this account's purchases; the texture parameter (scale_hdpi/scale_mdpi) prefixes the texture sets. */
	private JSONObject playList(Map<String, String> p) throws Exception {
		Account a = view(p, "accountuid");
		String texture = p.containsKey("texture") ? val(p, "texture") : "scale_hdpi";
		JSONArray list = new JSONArray(), songs = cat.getJSONArray("songs");
		for (int i = 0; i < songs.length(); i++) {
			JSONObject s = songs.getJSONObject(i), o = new JSONObject();
			String uid = s.getString("songuid");
			for (String k : new String[] {"songuid", "title", "during", "status", "descript", "short_play_card",
					"long_play_card", "play_start_time", "play_end_time"})
				o.put(k, s.getString(k));
			o.put("cover", image(100, 100, s.getString("color"), uid));
			o.put("purchased", a.songs.contains(uid) ? "P" : "N");
			o.put("song_link_mp3", root() + "files/song/" + uid + ".mp3");
			for (String mode : new String[] {"TAB", "WHEEL"})
				for (String d : DIFFS)
					o.put("note_link_" + mode + "_" + d, root() + "files/note/" + uid + "_" + mode + "_" + d + ".bin");
			for (String t : TEXTURES)
				o.put(t, texture + "/" + s.getString("texture"));
			list.put(o);
		}
		JSONObject o = code("OK");
		o.put("grades", cat.getJSONArray("grades"));
		o.put("list", list);
		return o;
	}

	private JSONObject commentView(Map<String, String> p) throws Exception {
		String track = val(p, "trackuid"), lang = val(p, "query_language");
		int start;
		try {
			start = Integer.parseInt(val(p, "start_no"));
		} catch (NumberFormatException e) {
			start = 0;
		}
		JSONArray value = new JSONArray();
		int total = 0;
		for (JSONObject c : comments) {
			if (!c.getString("trackuid").equals(track) || !c.getString("language").equals(lang))
				continue;
			if (total >= start && total < start + PAGE) {
				JSONObject row = new JSONObject();
				for (String k : new String[] {"nick", "comment", "date"})
					row.put(k, c.getString(k));
				value.put(row);
			}
			total++;
		}
		JSONObject o = code("OK");
		o.put("total_count", "" + total);
		o.put("value", value);
		return o;
	}

	/** Newest first; the language is "ko" when the text holds Hangul, else "en". */
	private JSONObject commentWrite(Map<String, String> p) throws Exception {
		Account a = find(p, "accountuid");
		String text = val(p, "text").trim();
		if (text.length() == 0)
			return message("EMPTY", "Please enter a comment.");
		if (text.length() < MIN_COMMENT)
			return message("TOOSHORT", "A comment needs at least " + MIN_COMMENT + " characters.");
		if (a == null || song(val(p, "trackuid")) == null)
			return code("WRONG");
		JSONObject c = new JSONObject();
		c.put("trackuid", val(p, "trackuid"));
		c.put("language", Pattern.compile("[\\uac00-\\ud7a3\\u1100-\\u11ff\\u3130-\\u318f]").matcher(text).find() ? "ko" : "en");
		c.put("nick", a.nick);
		c.put("comment", text);
		c.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		comments.add(0, c);
		return code("OK");
	}

	// ---------------------------------------------------------------- state helpers

	private static String val(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static JSONObject code(String code) throws Exception {
		return new JSONObject().put("code", code);
	}

	private static JSONObject message(String code, String value) throws Exception {
		return code(code).put("value", value);
	}

	/** The account of this uid, else the one created from the sent deviceuid or uniqueuid. */
	private Account find(Map<String, String> p, String uidKey) {
		Account a = accounts.get(val(p, uidKey));
		if (a != null)
			return a;
		String device = val(p, "deviceuid"), unique = val(p, "uniqueuid");
		for (Account o : accounts.values())
			if (device.length() > 0 && device.equals(o.device) || unique.length() > 0 && unique.equals(o.unique))
				return o;
		return null;
	}

	/** For read-only lists: an unknown account sees the catalogue as a new account would. */
	private Account view(Map<String, String> p, String uidKey) throws Exception {
		Account a = find(p, uidKey);
		if (a == null) {
			a = new Account();
			a.maxCard = cat.getInt("max_card");
		}
		return a;
	}

	private JSONObject song(String uid) throws Exception {
		JSONArray songs = cat.getJSONArray("songs");
		for (int i = 0; i < songs.length(); i++)
			if (songs.getJSONObject(i).getString("songuid").equals(uid))
				return songs.getJSONObject(i);
		return null;
	}

	private static String id(JSONObject pkg) throws Exception {
		return pkg.getJSONObject("info").getString("appstore_id");
	}

	private JSONObject pkg(String productId) throws Exception {
		JSONArray packages = cat.getJSONArray("packages");
		for (int i = 0; i < packages.length(); i++) {
			JSONObject info = packages.getJSONObject(i).getJSONObject("info");
			if (productId.equals(info.getString("appstore_id")) || productId.equals(info.getString("appstore_ida")))
				return packages.getJSONObject(i);
		}
		return null;
	}

	/** FREE packages and song packages are bought once; paid card and deck packages can be bought again. */
	private static boolean once(JSONObject pkg) throws Exception {
		JSONArray items = pkg.getJSONArray("product");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("item").equals("song"))
				return true;
		return "FREE".equals(pkg.getJSONObject("info").getString("category"));
	}

	private JSONObject info(JSONObject pkg) throws Exception {
		JSONObject info = new JSONObject(pkg.getJSONObject("info").toString());
		String color = pkg.getString("color"), label = id(pkg).substring(id(pkg).lastIndexOf('.') + 1);
		info.put("package_image", image(100, 100, color, label));
		info.put("package_btn_image", image(60, 30, color, label + "_btn"));
		info.put("package_minishop_image", image(90, 60, color, label + "_mini"));
		if (!info.isNull("special"))
			info.put("package_special_image", image(140, 90, color, label + "_special"));
		return info;
	}

	/** The product entries of a package for this account; added holds the cards a purchase just gave, if any. */
	private JSONArray products(Account a, JSONObject pkg, List<JSONObject> added) throws Exception {
		JSONArray out = new JSONArray(), items = pkg.getJSONArray("product");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i), o = new JSONObject();
			String kind = item.getString("item");
			o.put("item", kind);
			if (kind.equals("deck")) {
				o.put("get_deck", "" + item.getInt("get_deck"));
			} else if (kind.equals("card")) {
				o.put("max_card", "" + a.maxCard);
				o.put("cur_card", "" + a.cards.size());
				o.put("get_card", "" + item.getInt("get_card"));
				if (added != null)
					o.put("list", new JSONArray(added));
			} else {
				JSONArray list = new JSONArray(), uids = item.getJSONArray("songs");
				for (int j = 0; j < uids.length(); j++)
					list.put(new JSONObject().put("songuid", uids.getString(j)).put("title", song(uids.getString(j)).getString("title")));
				o.put("list", list);
			}
			out.put(o);
		}
		return out;
	}

	/** Gives a package's deck room, cards and songs to the account and marks it bought. */
	private JSONArray apply(Account a, JSONObject pkg) throws Exception {
		List<JSONObject> added = new ArrayList<JSONObject>();
		JSONArray items = pkg.getJSONArray("product");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getString("item").equals("deck"))
				a.maxCard += item.getInt("get_deck");
			else if (item.getString("item").equals("card"))
				for (int j = 0; j < item.getInt("get_card"); j++)
					added.add(drawCard());
			else
				for (int j = 0; j < item.getJSONArray("songs").length(); j++)
					a.songs.add(item.getJSONArray("songs").getString(j));
		}
		a.bought.add(id(pkg));
		a.cards.addAll(added);
		a.lastUpdate = Math.max(a.lastUpdate + 1, System.currentTimeMillis() / 1000);
		return products(a, pkg, added);
	}

	private static JSONObject card(Account a, String uid) throws Exception {
		for (JSONObject c : a.cards)
			if (c.getString("card_get_uid").equals(uid))
				return c;
		return null;
	}

	/** A random card; each grade is half as likely as the one below it. */
	private JSONObject drawCard() throws Exception {
		int n = grades.size(), roll = random.nextInt((1 << n) - 1), g = 0;
		while (g < n - 1 && roll >= (1 << g))
			roll -= 1 << g++;
		JSONArray artists = cat.getJSONArray("artists");
		return newCard(artists.getString(random.nextInt(artists.length())), g);
	}

	/** A new card instance. Key names card_get_uid, artist_name and card_score are this server's choice. */
	private JSONObject newCard(String artist, int g) throws Exception {
		String grade = grades.get(g), name = artist + " " + cat.getJSONArray("grade_names").getString(g);
		String color = cat.getJSONArray("grade_colors").getString(g), label = artist + "_" + grade;
		JSONObject c = new JSONObject();
		c.put("card_get_uid", "C" + (++seq));
		c.put("mscard_name", name);
		c.put("card_name", name);
		c.put("artist_name", artist);
		c.put("grade_name", grade);
		c.put("card_score", cat.getJSONArray("grade_scores").getString(g));
		c.put("image", image(80, 100, color, label));
		c.put("big_image", image(330, 420, color, label + "_big"));
		return c;
	}

	// ---------------------------------------------------------------- files

	private String image(int w, int h, String color, String label) {
		return root() + "files/img/" + w + "x" + h + "/" + color + "/" + label + ".png";
	}

	/** img/WxH/RRGGBB/label.png, song/UID.mp3, note/UID_MODE_DIFF.bin */
	private byte[] file(String name) throws Exception {
		String[] part = name.split("/");
		if (part[0].equals("img") && part.length == 4) {
			String[] size = part[1].split("x");
			int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int[] px = new int[w * h];
			Arrays.fill(px, Integer.parseInt(part[2], 16));
			img.setRGB(0, 0, w, h, px, 0, w);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		if (part.length != 2 || part[1].indexOf('.') < 0)
			return null;
		String[] key = part[1].substring(0, part[1].indexOf('.')).split("_");
		JSONObject s = song(key[0]);
		if (s == null)
			return null;
		if (part[0].equals("song") && key.length == 1)
			return silence(seconds(s));
		if (part[0].equals("note") && key.length == 3 && s.has(key[1]) && Arrays.asList(DIFFS).contains(key[2]))
			return chart(s, key[1], Arrays.asList(DIFFS).indexOf(key[2]) + 1);
		return null;
	}

	private static int seconds(JSONObject s) throws Exception {
		String[] t = s.getString("during").split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	/** A silent 8 kHz 8-bit mono WAV. */
	private static byte[] silence(int seconds) {
		int n = seconds * 8000;
		ByteArrayOutputStream o = new ByteArrayOutputStream(n + 44);
		o.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(o, 36 + n);
		o.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(o, 16);
		le(o, 1 | 1 << 16);
		le(o, 8000);
		le(o, 8000);
		le(o, 1 | 8 << 16);
		o.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(o, n);
		byte[] data = new byte[n];
		Arrays.fill(data, (byte) 0x80);
		o.writeBytes(data);
		return o.toByteArray();
	}

	/**
	 * The chart file BSGameTab.loadFile reads: "BOOMSHAKE" + 1 byte, then little-endian int type (1 tap, 2 wheel),
	 * version, release, float seconds, int group count, int difficulty, then the groups
	 * {int type, float start, float end, int count, count x {int position, float start, float end, float duration}}.
	 * The data file lists each mode's groups as [lowest difficulty, type, start, end, [[position, start, end, duration], ...]].
	 */
	private byte[] chart(JSONObject s, String mode, int difficulty) throws Exception {
		JSONArray all = s.getJSONArray(mode);
		List<JSONArray> groups = new ArrayList<JSONArray>();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONArray(i).getInt(0) <= difficulty)
				groups.add(all.getJSONArray(i));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("BOOMSHAKE\0".getBytes(StandardCharsets.US_ASCII));
		le(o, mode.equals("TAB") ? 1 : 2);
		le(o, 1);
		le(o, Integer.parseInt(cat.getString("release")));
		le(o, Float.floatToIntBits(seconds(s)));
		le(o, groups.size());
		le(o, difficulty);
		for (JSONArray g : groups) {
			JSONArray notes = g.getJSONArray(4);
			le(o, g.getInt(1));
			le(o, Float.floatToIntBits((float) g.getDouble(2)));
			le(o, Float.floatToIntBits((float) g.getDouble(3)));
			le(o, notes.length());
			for (int j = 0; j < notes.length(); j++) {
				JSONArray n = notes.getJSONArray(j);
				le(o, n.getInt(0));
				for (int k = 1; k < 4; k++)
					le(o, Float.floatToIntBits((float) n.getDouble(k)));
			}
		}
		return o.toByteArray();
	}

	private static void le(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
		o.write(v >> 16);
		o.write(v >> 24);
	}
}
