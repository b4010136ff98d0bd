/*
 * Stand-in for the game's server, written for this project: plain JDK, on 127.0.0.1, reached by
 * the app through the JVM's http.proxyHost/http.proxyPort and answering by the path after
 * game/phone/. Games come from a data folder (any folder below it holding <gameId>_<locale>.plist
 * and the media files that plist names); instances, codes, teams, positions and scores live in
 * memory for as long as the server runs.
 */
package com.cynovik.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GameServer {
	/** How long a hide_team keeps the team's position out of the other teams' replies. */
	public static final long HIDE_MILLIS = 5 * 60 * 1000;
	private static final Pattern PLIST_NAME = Pattern.compile("(\\d+)_(\\w+)\\.plist");

	public static class Team {
		public String id, name, device, latitude, longitude;
		public int score;
		public boolean finished;
		public long hiddenUntil;
		public final Set<String> foundTreasures = new LinkedHashSet<String>();
		/** challenge id to the result sent, "True" or "False" */
		public final Map<String, String> challenges = new LinkedHashMap<String, String>();
	}

	public static class Instance {
		public String id, code, gameId, organizer, welcome;
		/** NOT_STARTED, ONGOING or FINISHED */
		public String status = "NOT_STARTED";
		/** joined teams by team id, in joining order */
		public final Map<String, Team> teams = new LinkedHashMap<String, Team>();
	}

	private final File mDataDir;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final Map<String, Instance> mInstances = new LinkedHashMap<String, Instance>();
	private final Random mRandom = new Random();

	private GameServer(File dataDir, int port) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** Starts serving dataDir on 127.0.0.1; port 0 takes a free one. */
	public static GameServer start(File dataDir, int port) throws IOException {
		return new GameServer(dataDir, port);
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Sends every HTTP request of this JVM (outside localhost) to this server. */
	public void setAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public synchronized Instance instance(String instanceId) {
		return mInstances.get(instanceId);
	}

	/** What start_game does: a new instance of the game with a fresh six-capital code. */
	public synchronized Instance newInstance(String gameId, String organizerDevice, String welcome) {
		Instance instance = new Instance();
		instance.id = String.valueOf(mInstances.size() + 1);
		do {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				code.append((char) ('A' + mRandom.nextInt(26)));
			}
			instance.code = code.toString();
		} while (byCode(instance.code) != null);
		instance.gameId = gameId;
		instance.organizer = organizerDevice;
		instance.welcome = welcome;
		mInstances.put(instance.id, instance);
		return instance;
	}

	private Instance byCode(String code) {
		for (Instance instance : mInstances.values()) {
			if (instance.code.equals(code)) {
				return instance;
			}
		}
		return null;
	}

	// ---- the data folder

	/** game id to locale to plist file, read from the folder on every call */
	private TreeMap<String, TreeMap<String, File>> games() throws IOException {
		TreeMap<String, TreeMap<String, File>> games = new TreeMap<String, TreeMap<String, File>>();
		try (Stream<java.nio.file.Path> files = Files.walk(mDataDir.toPath(), 3)) {
			for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) files::iterator) {
				Matcher m = PLIST_NAME.matcher(path.getFileName().toString());
				if (m.matches()) {
					games.computeIfAbsent(m.group(1), k -> new TreeMap<String, File>()).put(m.group(2), path.toFile());
				}
			}
		}
		return games;
	}

	private static Object parsePList(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element plist = factory.newDocumentBuilder().parse(file).getDocumentElement();
		return toObject(firstChild(plist));
	}

	private static Element firstChild(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}

	/** dict to Map, array to List, true/false to Boolean, any other value to its text */
	private static Object toObject(Element e) {
		String tag = e.getTagName();
		if (tag.equals("dict")) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			String key = null;
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) continue;
				if (((Element) n).getTagName().equals("key")) key = n.getTextContent();
				else map.put(key, toObject((Element) n));
			}
			return map;
		} else if (tag.equals("array")) {
			List<Object> list = new ArrayList<Object>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) list.add(toObject((Element) n));
			}
			return list;
		} else if (tag.equals("true") || tag.equals("false")) {
			return Boolean.valueOf(tag);
		}
		return e.getTextContent();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> root(File plist) throws Exception {
		return (Map<String, Object>) parsePList(plist);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> dict, String key) {
		Object value = dict.get(key);
		return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>();
	}

	private static String str(Map<String, Object> dict, String key) {
		Object value = dict.get(key);
		return value instanceof String ? (String) value : null;
	}

	/** the game's own key, else the first treasure's */
	private static String firstOf(Map<String, Object> game, String key, String treasureKey) {
		String value = str(game, key);
		List<Map<String, Object>> treasures = list(game, "waypoints");
		return value != null || treasures.isEmpty() ? value : str(treasures.get(0), treasureKey);
	}

	/** the files of the plist's folder that some string in the plist names */
	private static Set<String> media(File plist, Object node, Set<String> names) {
		if (node instanceof Map) {
			for (Object value : ((Map<?, ?>) node).values()) media(plist, value, names);
		} else if (node instanceof List) {
			for (Object value : (List<?>) node) media(plist, value, names);
		} else if (node instanceof String && !((String) node).isEmpty() && !((String) node).contains("/")
				&& new File(plist.getParentFile(), (String) node).isFile()) {
			names.add((String) node);
		}
		return names;
	}

	private String revision(String gameId) throws IOException {
		long last = 0;
		for (File plist : games().get(gameId).values()) {
			last = Math.max(last, plist.lastModified() / 1000);
		}
		return String.valueOf(last);
	}

	// ---- HTTP

	private static class Reply {
		int code = 200;
		byte[] body = new byte[0];
		String type = "text/plain; charset=utf-8";
		String fileName;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			// the API sits at the root of the path, as the app's calls name it
			int at = path.startsWith("/game/phone/") ? 1 : -1;
			synchronized (this) {
				reply = at < 0 ? null : answer(path.substring(at + "game/phone/".length()).replace("/", ""), q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply();
			reply.code = 500;
		}
		if (reply == null) {
			reply = new Reply();
			reply.code = 404;
		}
		send(ex, reply);
	}

	/** writes the reply, honouring a "Range: bytes=a-b" request and HEAD */
	private static void send(HttpExchange ex, Reply reply) throws IOException {
		byte[] body = reply.body;
		int code = reply.code;
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + reply.fileName);
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
			if (m != null && m.matches()) {
				int from = Integer.parseInt(m.group(1));
				int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				body = java.util.Arrays.copyOfRange(body, Math.min(from, to + 1), to + 1);
				code = 206;
			}
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static Reply text(String text) {
		Reply reply = new Reply();
		reply.body = text.getBytes(StandardCharsets.UTF_8);
		return reply;
	}

	private static Reply plist(Object root) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		write(xml, root);
		Reply reply = text(xml.append("</plist>\n").toString());
		reply.type = "application/xml; charset=utf-8";
		return reply;
	}

	private static void write(StringBuilder xml, Object value) {
		if (value instanceof Map) {
			xml.append("<dict>\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				xml.append("<key>").append(escape(entry.getKey().toString())).append("</key>\n");
				write(xml, entry.getValue());
			}
			xml.append("</dict>\n");
		} else if (value instanceof List) {
			xml.append("<array>\n");
			for (Object item : (List<?>) value) write(xml, item);
			xml.append("</array>\n");
		} else if (value instanceof Integer) {
			xml.append("<integer>").append(value).append("</integer>\n");
		} else if (value instanceof Boolean) {
			xml.append((Boolean) value ? "<true/>\n" : "<false/>\n");
		} else {
			xml.append("<string>").append(escape(String.valueOf(value))).append("</string>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Reply file(File file, String fileName, String type) throws IOException {
		Reply reply = new Reply();
		reply.body = Files.readAllBytes(file.toPath());
		reply.fileName = fileName;
		reply.type = type;
		return reply;
	}

	private static Map<String, Object> dict(Object... keysAndValues) {
		Map<String, Object> dict = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return dict;
	}

	private static String bool(boolean value) {
		return value ? "True" : "False";
	}

	/** joined teams as update_position, treasure_found, get_joined_teams and rejoin_game give them */
	private static List<Object> teamsInfo(Instance instance, String askingTeamId) {
		List<Object> teams = new ArrayList<Object>();
		for (Team team : instance.teams.values()) {
			Map<String, Object> info = dict("id", team.id, "name", team.name, "score", String.valueOf(team.score),
					"has_finished", bool(team.finished));
			boolean hidden = team.hiddenUntil > System.currentTimeMillis() && !team.id.equals(askingTeamId);
			if (team.latitude != null && !hidden) {
				info.put("latitude", team.latitude);
				info.put("longitude", team.longitude);
			}
			teams.add(info);
		}
		return teams;
	}

	private static Team deviceTeam(Instance instance, String device) {
		for (Team team : instance.teams.values()) {
			if (team.device.equals(device)) return team;
		}
		return null;
	}

	/** score and position as update_position, treasure_found and challenge_completed send them */
	private static Team report(Instance instance, Map<String, String> q) {
		Team team = instance.teams.get(q.get("team_id"));
		if (team != null) {
			team.score = Integer.parseInt(q.get("score"));
			team.latitude = q.get("latitude");
			team.longitude = q.get("longitude");
		}
		return team;
	}

	private Reply answer(String call, Map<String, String> q) throws Exception {
		Instance instance = mInstances.get(q.get("game_instance_id"));
		Map<String, Object> error = dict("status_code", "ERROR");
		switch (call) {
		case "get_games": {
			double top = Double.parseDouble(q.get("top_lat")), bottom = Double.parseDouble(q.get("bottom_lat"));
			double left = Double.parseDouble(q.get("left_lng")), right = Double.parseDouble(q.get("right_lng"));
			List<Object> games = new ArrayList<Object>();
			for (Map.Entry<String, TreeMap<String, File>> game : games().entrySet()) {
				Map<String, Object> root = root(game.getValue().firstEntry().getValue());
				String lat = firstOf(root, "latitude", "latitude"), lng = firstOf(root, "longitude", "longitude");
				double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
				if (la >= bottom && la <= top && ln >= left && ln <= right) {
					games.add(dict("id", Integer.valueOf(game.getKey()), "latitude", lat, "longitude", lng));
				}
			}
			return plist(games);
		}
		case "get_game_detail": {
			TreeMap<String, File> locales = games().get(q.get("game_id"));
			if (locales == null) return null;
			Map<String, Object> first = root(locales.firstEntry().getValue());
			int challenges = 0;
			for (Map<String, Object> treasure : list(first, "waypoints")) {
				challenges += list(treasure, "challenges").size();
			}
			List<Object> localeGame = new ArrayList<Object>();
			for (Map.Entry<String, File> locale : locales.entrySet()) {
				Map<String, Object> root = root(locale.getValue());
				Map<String, Object> detail = dict("language_code", locale.getKey(), "audio_url",
						str(root, "audio") == null ? "" : str(root, "audio"));
				if (str(root, "title") != null) detail.put("title", str(root, "title"));
				if (str(root, "description") != null) detail.put("description", str(root, "description"));
				localeGame.add(detail);
			}
			return plist(dict("treasures_count", list(first, "waypoints").size(), "challenges_count", challenges,
					"locale_game", localeGame));
		}
		case "get_game_thumb_file": {
			TreeMap<String, File> locales = games().get(q.get("game_id"));
			if (locales == null) return null;
			File plist = locales.firstEntry().getValue();
			String thumb = firstOf(root(plist), "thumbnail", "image");
			File file = thumb == null ? null : new File(plist.getParentFile(), thumb);
			return file != null && file.isFile() ? file(file, null, "image/png") : null;
		}
		case "get_game_resource": {
			TreeMap<String, File> locales = games().get(q.get("game_id"));
			File plist = locales == null ? null : locales.get(q.get("language_code"));
			String name = q.get("resource_name");
			if (plist == null || !media(plist, root(plist), new LinkedHashSet<String>()).contains(name)) return null;
			return file(new File(plist.getParentFile(), name), name, "application/octet-stream");
		}
		case "download_game": {
			String locale = q.get("language_code");
			TreeMap<String, File> locales = instance == null ? null : games().get(instance.gameId);
			File plist = locales == null ? null : locales.get(locale);
			if (plist == null) return null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				Set<String> names = media(plist, root(plist), new LinkedHashSet<String>());
				names.add(plist.getName());
				for (String name : names) {
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(new File(plist.getParentFile(), name).toPath()));
					zip.closeEntry();
				}
			}
			Reply reply = new Reply();
			reply.body = bytes.toByteArray();
			reply.fileName = instance.gameId + "_" + locale + ".zip";
			reply.type = "application/zip";
			return reply;
		}
		case "start_game":
			if (!games().containsKey(q.get("game_id"))) return text("ERROR");
			return text(newInstance(q.get("game_id"), q.get("device_id"), q.get("welcome_message")).code);
		case "accept_invitation": {
			Instance invited = byCode(q.get("invitation_code"));
			if (invited == null) return plist(dict("status_code", "INVALID_CODE"));
			return plist(dict("status_code", "SUCCESS", "game_id", invited.gameId, "game_instance_id", invited.id,
					"game_revision", revision(invited.gameId), "welcome_message",
					invited.welcome == null ? "" : invited.welcome));
		}
		case "join_game2": {
			if (instance == null) return plist(error);
			String device = q.get("device_serial");
			if (deviceTeam(instance, device) != null) {
				return plist(dict("status_code", instance.status.equals("FINISHED") ? "FINISHED" : "REJOIN_GAME"));
			}
			for (Map<String, Object> gameTeam : list(root(games().get(instance.gameId).firstEntry().getValue()), "teams")) {
				if (!instance.teams.containsKey(str(gameTeam, "id"))) {
					Team team = new Team();
					team.id = str(gameTeam, "id");
					String nick = q.get("nick_name");
					team.name = nick == null || nick.isEmpty() ? str(gameTeam, "name") : nick;
					team.device = device;
					instance.teams.put(team.id, team);
					return plist(dict("status_code", "WAIT_GAME", "team_id", team.id, "team_name", team.name));
				}
			}
			return plist(dict("status_code", "LEADER_EXISTS"));
		}
		case "rejoin_game": {
			Team team = instance == null ? null : deviceTeam(instance, q.get("device_serial"));
			if (team == null) return plist(error);
			if (instance.status.equals("NOT_STARTED")) {
				return plist(dict("status_code", "WAIT_GAME", "id", team.id, "name", team.name));
			}
			return plist(dict("status_code", "REJOIN_GAME", "id", team.id, "name", team.name, "team_score",
					String.valueOf(team.score), "is_organizer", bool(team.device.equals(instance.organizer)),
					"joined_teams", teamsInfo(instance, team.id), "game_status", instance.status));
		}
		case "get_joined_teams":
			if (instance == null) return plist(error);
			return plist(dict("status_code", instance.status, "is_organizer",
					bool(q.get("device_serial").equals(instance.organizer)), "joined_teams", teamsInfo(instance, null)));
		case "start_game_instance":
			if (instance == null) return text("ERROR");
			if (instance.status.equals("NOT_STARTED")) instance.status = "ONGOING";
			return text("SUCCESS");
		case "update_position":
		case "treasure_found": {
			Team team = instance == null ? null : report(instance, q);
			if (team == null) return plist(error);
			if (call.equals("treasure_found")) team.foundTreasures.add(q.get("treasure_id"));
			return plist(dict("status_code", instance.status, "teams_info", teamsInfo(instance, team.id)));
		}
		case "challenge_completed": {
			Team team = instance == null ? null : report(instance, q);
			if (team == null) return plist(error);
			team.challenges.put(q.get("challenge_id"), q.get("challenge_completed"));
			return plist(dict("status_code", "OK"));
		}
		case "team_finished": {
			Team team = instance == null ? null : instance.teams.get(q.get("team_id"));
			if (team == null) return plist(error);
			team.finished = true;
			return plist(dict("status_code", "OK"));
		}
		case "hide_team": {
			Team team = instance == null ? null : instance.teams.get(q.get("team_id"));
			if (team == null) return plist("ERROR");
			team.hiddenUntil = System.currentTimeMillis() + HIDE_MILLIS;
			return plist("OK");
		}
		case "finish_game":
			if (instance == null) return text("ERROR");
			instance.status = "FINISHED";
			return text("OK");
		default:
			return null;
		}
	}
}
