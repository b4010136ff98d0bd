package com.cynovik.treasurehunt.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.cynovik.library.downloader.IDownloadInterface;
import com.cynovik.library.util.ScaleFactory;
import com.cynovik.plist.util.PList;
import com.cynovik.treasurehunt.Config;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.Utils;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Builds the app's REST download URLs with device parameters and keeps downloads under external
 * storage.
 */
public class DownloadManager extends com.cynovik.library.downloader.DownloadManager {
	public static final String CACHE_FOLDER = "cache";
	public static final String FILES_FOLDER = "files";
	private static final String TAG = "DownloadManager";
	private File mDownloadDir;
	/**
	 * device id of the current device
	 */
	private static String mDeviceId;
	/**
	 * device type of the current device
	 */
	private static String mDeviceType;

	/**
	 * initial download manager with context
	 * @param context the context which created download manager instance
	 */
	public DownloadManager(Context context) {
		super(context);

		// Both values go into static fields read by the static URL builders. Until an instance is
		// constructed, device_type is formatted as "null".
		mDeviceId = getDeviceId(context);
		mDeviceType = getDeviceType();

		mDownloadDir = ResourceManager.getCacheRootPath();
		com.cynovik.library.downloader.DownloadManager.FileUtils.createDirIfNotExists(mDownloadDir);

		com.cynovik.library.downloader.DownloadManager.FileUtils.createDirIfNotExists(ResourceManager.getFilesRootPath());
	}

	/**
	 * generate device unique id
	 * @param context the context used for generating id
	 * @return unique id
	 */
	public static String getDeviceId(Context context) {
		// Computed once, then reused by every caller.
		if (mDeviceId == null) {
			mDeviceId = TreasureHuntApp.id(context);
		}
		return mDeviceId;
	}

	/**
	 * return current device type name
	 * @return device name
	 */
	public static String getDeviceType() {
		String deviceType = Build.MODEL;
		// The model name is cut to 120 characters before encoding, and encoding may lengthen it.
		if (deviceType.length() > 120) {
			deviceType = deviceType.substring(0, 120);
		}
		return Utils.encodeWithoutExceptions(deviceType);
	}

	/**
	 * append REST base parameters 
	 * @param getParams current call parameters
	 * @return encoded parameters
	 */
	private static String  appendBaseParam(String getParams) {
		// Example: appendBaseParam("a=1") gives "a=1&device_type=...&app_revision=...".
		String appendParams = String.format(
				"device_type=%s" +
				"&device_serial=%s" +
				"&device_os=Android%s" +
				"&app_bundle=%s" +
				"&app_revision=%s",
				mDeviceType,
				mDeviceId,
				android.os.Build.VERSION.SDK_INT,
				"com.cynovik.treasurehunt",
				TreasureHuntApp.sVersionName);
		// A null or empty input yields only the base parameters. A trailing "&" is not doubled.
		if (getParams == null || getParams.length() == 0) {
			return appendParams; 
		} else { 
			getParams += getParams.endsWith("&") ? "" : "&";
			return getParams + appendParams;
		}
	}

	/**
	 * generate uid for each game 
	 * @param instanceId
	 * @param locale
	 * @return uid string
	 */
	private String getGameDownloadUid(String instanceId, String locale) {
		// Example: ("42", "en") gives "game_42_en". isDownloadGame and stopGameDownload build the
		// same key, so they find the download started here.
		return "game_" + instanceId + "_" + locale;
	}

	/**
	 * mark download game state
	 * @param gameInstanceId stand status of game which downloaded or not yet
	 * @param locale current locale
	 * @return mark download game state
	 */
	public boolean isDownloadGame(String gameInstanceId, String locale) {
		return isReceiving(getGameDownloadUid(gameInstanceId, locale));
	}

	/**
	 * stop downlod game
	 * @param gameInstanceId current game id
	 * @param locale current locale
	 * @param deleteFile also delete the downloaded file
	 */
	public void stopGameDownload(String gameInstanceId, String locale, boolean deleteFile) {
		stopDownload(getGameDownloadUid(gameInstanceId, locale), deleteFile);
	}

	/**
	 * download game data
	 * @param gameInstanceId current game id
	 * @param locale current locale
	 * @param callback interface which used for callback
	 */
	public void downloadGame(String gameInstanceId, String locale, IDownloadInterface callback) {
		// Instance id and locale go into the query as given; only the audio resource name is
		// encoded, in getGameAudioDownloadUrl.
		String extendParam = "game_instance_id=" + gameInstanceId + "&language_code=" + locale; 
		String appendParam = appendBaseParam(extendParam);
		String urlPath = TreasureHuntApp.getServerHost() + "game/phone/download_game/?" + appendParam;
		
		TreasureHuntApp.LOGI(TAG, urlPath);
		this.sendRequestWithURL(getGameDownloadUid(gameInstanceId, locale), urlPath, mDownloadDir.getAbsolutePath(), null, callback);
	}

	/**
	 * generate game audio unique id
	 * @param gameId current game id
	 * @param audio audio uri
	 * @param locale current locale
	 * @return audio uid string
	 */
	public static String getGameAudioUid(String gameId, String audio, String locale){
		// Example: ("7", "a.mp3", "en") gives "audio_7_a.mp3_en".
		return "audio_" + gameId + "_" + audio + "_" + locale;
	}

	/**
	 * generate audio game download url which used to get data from server
	 * @param gameId current game id
	 * @param gameAudioUrl game audio url
	 * @param locale current locale
	 * @return download url
	 */
	public static String getGameAudioDownloadUrl(String gameId, String gameAudioUrl, String locale){
		String resurceString = Utils.encodeWithoutExceptions(gameAudioUrl);
		String extendParam = "game_id=" + gameId + "&resource_name=" + resurceString + "&language_code=" + locale; 
		String appendParam = appendBaseParam(extendParam);
		String urlPath = TreasureHuntApp.getServerHost() + "game/phone/get_game_resource/?" + appendParam;
		
		TreasureHuntApp.LOGI(TAG, urlPath);

		return urlPath;
	}
	
	public static class ResourceManager extends com.cynovik.library.downloader.DownloadManager.ResourceManager{
		/**
		 * get storage directory 
		 * @return file instance of directory
		 */
		static File getStorageRootPath(){
			// Root under external storage for both the cache and files folders.
			return new File(
					Environment.getExternalStorageDirectory(), 
					Config.FILE_ROOT_PATH);
		}

		/**
		 * get cache root directory 
		 * @return file instance of directory
		 */
		public static File getCacheRootPath() {
			File result = new File(getStorageRootPath(), CACHE_FOLDER);
			// Checked on every call, so the folder is recreated if it was removed.
			if (!result.isDirectory()) {
				result.mkdirs();
			}
			return result; 
		}

		/**
		 * get files root directory 
		 * @return file instance of directory
		 */
		public static File getFilesRootPath() {
			File result = new File(getStorageRootPath(), FILES_FOLDER);
			if (!result.isDirectory()) {
				result.mkdirs();
			}
			return result; 
		}

		/**
		 * get game directory file
		 * @param gameInstanceId current game id
		 * @param locale current locale 
		 * @return file instance
		 */
		public static File getGameDir(String gameInstanceId, String locale) {
			// Example: ("42", "en") gives the folder files/42_en.
			String gameFolder = String.format("%s_%s", gameInstanceId, locale);
			return new File(getFilesRootPath(), gameFolder);
		}

		/**
		 * get a file inside the game directory
		 * @param gameInstanceId current game id
		 * @param locale current locale 
		 * @param file uri of file
		 * @return file instance, or null if no file name is given
		 */
		public static File getGameFiles(String gameInstanceId, String locale, String file) {
			// A null file name gives null instead of the game folder itself.
			return file != null ? new File(getGameDir(gameInstanceId, locale), file) : null;
		}

		/**
		 * get games plist 
		 * @param gameInstanceId current game id
		 * @param locale current locale 
		 * @return parsed plist, or null if it could not be read
		 */
		public static PList getGamePList(String gameInstanceId, String locale) {
			// Example: ("42", "en") reads files/42_en/42_en.plist.
			String plistFileName = String.format("%s_%s.plist", gameInstanceId, locale);
			PList plist = null;
			try {
				plist = TreasureHuntApp.getPListFromFile(getGameFiles(gameInstanceId, locale, plistFileName));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// Null when reading or parsing failed.
			return plist;
		}

		/**
		 * return current file instance of sound game
		 * @param gameInstanceId current game id
		 * @param audioUrl current audio directory file 
		 * @param locale current locale
		 * @return audio url path
		 */
		public static String getGameAudioFile(String gameInstanceId, String audioUrl, String locale){
			// Audio sits directly in the files root, not in the game folder. Example: ("42",
			// "a.mp3", "en") gives files/42_en_a.mp3.
			return (new File(getFilesRootPath(), gameInstanceId + "_" + locale + "_" + audioUrl)).getAbsolutePath();
		}

		/**
		 * get current image of game
		 * @param gameInstanceId current game id
		 * @param locale current locale
		 * @param imageUrl image directory file 
		 * @return decoded bitmap
		 */
		public static Bitmap getGameImage(String gameInstanceId, String locale, String imageUrl) {
			return ScaleFactory.decodeFile(getGameFiles(gameInstanceId, locale, imageUrl));
		}
	}
}
