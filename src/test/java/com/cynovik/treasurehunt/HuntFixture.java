package com.cynovik.treasurehunt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.cynovik.library.downloader.DownloadManager.FileUtils;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.activity.TreasureHuntActivity;
import com.cynovik.treasurehunt.downloader.DownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;

/**
 * A started instance of sample game 7 on the game-server stand-in, with this device as team 1 and
 * another as team 2, downloaded and unzipped where the app's download puts it (files/7_en/).
 */
public class HuntFixture {
	public static final double PIER_LAT = 64.5455, PIER_LNG = -21.8610; // treasure 101
	public static final double SHED_LAT = 64.5470, SHED_LNG = -21.8580; // treasure 102
	public GameServer server;
	public GameServer.Instance instance;
	private final File mDataDir;
	private int mPort;

	public HuntFixture(File dataDir) throws Exception {
		this(dataDir, s -> s);
	}

	/** edit changes the plist text of the copy in dataDir before the game is downloaded. */
	public HuntFixture(File dataDir, UnaryOperator<String> edit) throws Exception {
		File game = new File(dataDir, "7");
		game.mkdirs();
		for (File f : new File(Host.SAMPLE_DATA, "7").listFiles()) {
			Files.copy(f.toPath(), new File(game, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File plist = new File(game, "7_en.plist");
		String text = new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8);
		Files.write(plist.toPath(), edit.apply(text).getBytes(StandardCharsets.UTF_8));
		mDataDir = dataDir;
		server = Host.startServer(dataDir);
		Host.prepare(1000);
		Application app = RuntimeEnvironment.getApplication();
		instance = server.newInstance("7", DownloadManager.getDeviceId(app), "Welcome");
		team("1", "Red Foxes", DownloadManager.getDeviceId(app));
		team("2", "Blue Whales", "other-device");
		instance.status = "ONGOING";

		File zip = new File(DownloadManager.ResourceManager.getCacheRootPath(), "7_en.zip");
		try (InputStream in = get("download_game/?game_instance_id=" + instance.id + "&language_code=en")) {
			Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		FileUtils.unzipArchive(zip, DownloadManager.ResourceManager.getFilesRootPath());
	}

	public GameServer.Team team(String id, String name, String device) {
		GameServer.Team team = new GameServer.Team();
		team.id = id;
		team.name = name;
		team.device = device;
		instance.teams.put(id, team);
		return team;
	}

	/** A GPS fix, a little later than the one before (the hunt takes a fix only when newer or more accurate). */
	public static void fix(Context context, double latitude, double longitude) {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Host.feedLocation(context, latitude, longitude);
	}

	public static InputStream get(String call) throws Exception {
		return new URL(TreasureHuntApp.getServerHost() + "game/phone/" + call).openStream();
	}

	/** The extras WaitGameStartActivity gives TreasureHuntActivity, joined teams as get_joined_teams lists them. */
	public Intent intent(boolean organizer) throws Exception {
		PListArray joined;
		try (InputStream in = get("get_joined_teams/?game_instance_id=" + instance.id + "&device_serial=x")) {
			joined = ((PListDict) TreasureHuntApp.getPListFromInputStream(in).getRootElement()).getConfigurationArray("joined_teams");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TreasureHuntActivity.class);
		intent.putExtra("com.cynovik.treasurehunt.GAME_ID", "7");
		intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", instance.id);
		intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", "en");
		intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", "1");
		intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", joined);
		intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", organizer);
		return intent;
	}

	/** The stand-in goes away; calls fail until serverUp(). */
	public void serverDown() {
		mPort = server.port();
		server.stop();
	}

	/** The stand-in is back on the same port with the same instance and teams. */
	public void serverUp() throws Exception {
		GameServer.Instance old = instance;
		server = GameServer.start(mDataDir, mPort);
		instance = server.newInstance(old.gameId, old.organizer, old.welcome);
		instance.status = old.status;
		instance.teams.putAll(old.teams);
	}

	public void stop() {
		Host.drainRefreshThreads();
		Host.stopServer(server);
	}
}
