/*
 * Serves as the app's shared helper and settings store. At startup it records the installed
 * version name. It builds the game-query URLs and turns plist XML into PList trees through one
 * lazily created SAX parser, which the synchronized static methods share under the class lock. It
 * also gives a per-install id and reads and writes several SharedPreferences files for the user,
 * cached game revisions, played flags and per-instance progress. A few small drawing and parsing
 * helpers sit alongside.
 */
package com.cynovik.treasurehunt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.cynovik.plist.PListXMLHandler;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.downloader.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Scanner;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class TreasureHuntApp extends Application{
	private static final String TAG = "TreasureHunt"; //$NON-NLS-1$	
	
	private static final boolean IS_TEST_SERVER = false;
	private static final String SERVER_HOST = "cms.gamehost.example"; //$NON-NLS-1$
	/**
	 * Defaults to "2.9" until onCreate replaces it with the package's real version name, or with
	 * "1.0" if the lookup fails.
	 */
	public static String sVersionName = "2.9"; //$NON-NLS-1$
	/**
	 * Holds the id once computed, so id() reads storage only on its first call in a process.
	 */
	private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION"; //$NON-NLS-1$
    
    /**
     * Loaded once on first request and then reused by every caller.
     */
    private static Typeface mShagTypeFace = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        try {
			sVersionName = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			sVersionName = "1.0"; //$NON-NLS-1$
		}
        
    }
	
	public static void LOGE(String tag, String msg){
		Log.e(tag, msg);
	}
	
	public static void LOGI(String tag, String msg){
		Log.i(tag, msg);
	}
	public static String getServerHost(){
		// The empty first argument leaves only the scheme, the host and a trailing slash, which
		// the path strings below are appended to.
		return String.format("http://%s%s/", "", SERVER_HOST); //$NON-NLS-1$ //$NON-NLS-2$
    }
	
	public static String getPublishedGames(double topLatitude, double bottomLatitude, double leftLongtitude, double rightLongtitude){
		// Each %s receives a double's string form, so a bound of 48.85 appears as
		// "&top_lat=48.85".
		return String.format(getServerHost() + "game/phone/get_games/?" + Config.GAME_EXTRA_PARAM + "&top_lat=%s&bottom_lat=%s&left_lng=%s&right_lng=%s", //$NON-NLS-1$
				topLatitude,
				bottomLatitude,
				leftLongtitude,
				rightLongtitude);
	}	
	
	private static SAXParser mParser = null;
	/**
	 * Only called from the synchronized static parse methods, so the parser is created at most
	 * once and never used by two threads at a time.
	 */
	private static void initParser(){
		if (mParser == null){
			try {
				mParser = SAXParserFactory.newInstance().newSAXParser();
			} catch (ParserConfigurationException e) {
				TreasureHuntApp.LOGE(TAG, "ParserConfigurationException"); //$NON-NLS-1$
				e.printStackTrace();
			} catch (SAXException e) {
				TreasureHuntApp.LOGE(TAG, "SAXException"); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
	}
	
	public synchronized static PList getPListFromInputStream(InputStream in) throws IllegalStateException, IOException, SAXException{
		// A null stream yields null rather than an exception, so callers must check for null.
		if (in == null) return null;
		initParser();

        // SAX handler that builds the PList
        PListXMLHandler handler = new PListXMLHandler();
        // parsing the XML data using handler
        mParser.parse(in, handler);
        return handler.getPList();
       
	}
	
	public static String getStringFromInputStream(InputStream in){
		// A null stream gives null; an empty stream gives "" because hasNext() is false at once.
		if (in == null) return null;
		StringBuilder str = new StringBuilder();
		// \A as the delimiter reads the whole text as one token, whitespace included.
		Scanner scan = new Scanner(in).useDelimiter("\\A");
		while(scan.hasNext()){
			str.append(scan.next());
		}
		return str.toString();
	}
	
	public synchronized static PList getPListFromFile(File file) throws IOException, SAXException{
		// A missing or null file yields null instead of throwing.
		if (file == null || !file.exists()) return null;
		initParser();

        // SAX handler that builds the PList
        PListXMLHandler handler = new PListXMLHandler();
        // parsing the XML data using handler
        mParser.parse(file, handler);
        return handler.getPList();
       
	}
	
	public synchronized static String id(Context context) {
        // The stored username takes priority; the random id file is only used while no username is
        // saved. Because the result is cached in sID, a username saved later is not picked up
        // until the process restarts.
        if (sID == null) {
        	sID = ((TreasureHuntApp) context.getApplicationContext()).getUserName();
        	if (sID == null) {
	            File installation = new File(context.getFilesDir(), INSTALLATION);
	            try {
	                // On first run a random UUID is written, and the same file supplies the id on
	                // every later call.
	                if (!installation.exists())
	                    writeInstallationFile(installation);
	                sID = readInstallationFile(installation);
	            } catch (Exception e) {
	                // Any I/O failure is rethrown unchecked, so callers see no checked exception.
	                throw new RuntimeException(e);
	            }
        	}
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r"); //$NON-NLS-1$
        // Reads the whole file in one go; the length is cast to int.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset, which is enough for the ASCII text of a UUID.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
    
    
    public Typeface getTypeFaceShag(){
    	if (mShagTypeFace == null){
    		mShagTypeFace = Typeface.createFromAsset(getAssets(), "ShagExpert_Exotica.otf");
    	}
    	return mShagTypeFace;
    }
    
    private static final String PREF_GENERAL = "GENERAL";
    private static final String PREF_KEY_USERNAME = "USERNAME";
    private static final String PREF_KEY_NICKNAME = "NICKNAME";
    private static final String PREF_KEY_LAST_GAME_CODE = "GAMECODE";
    
    private SharedPreferences getGeneralPref(){
    	return getSharedPreferences(PREF_GENERAL, Context.MODE_PRIVATE);
    }
    
    public String getUserName(){
    	return getGeneralPref().getString(PREF_KEY_USERNAME, null);
    }
    public void setUserName(String userName){
    	SharedPreferences.Editor edit = getGeneralPref().edit();
    	// Passing null removes the key, so getUserName returns null again and id() can fall back
    	// to the install file.
    	if (userName == null){
    		edit.remove(PREF_KEY_USERNAME);
    	} else {
    		edit.putString(PREF_KEY_USERNAME, userName);
    	}
    	edit.commit();
    }
    
    public String getNickName(){
    	// An empty string, not null, is returned when no nickname has been saved.
    	return getGeneralPref().getString(PREF_KEY_NICKNAME, ""); //$NON-NLS-1$
    }
    
    public void setNickName(String nickName){
    	SharedPreferences.Editor edit = getGeneralPref().edit();
    	edit.putString(PREF_KEY_NICKNAME, nickName);
    	edit.commit();
    }
    
    public void saveInvitationCode(String code){
    	SharedPreferences.Editor edit = getGeneralPref().edit();
    	edit.putString(PREF_KEY_LAST_GAME_CODE, code);
    	edit.commit();
    }
    
    public String getInvitationCode(){
    	return getGeneralPref().getString(PREF_KEY_LAST_GAME_CODE, ""); //$NON-NLS-1$
    }
    
    private static final String PREF_GAME_CACHE = "GAME_CACHE"; //$NON-NLS-1$
    private static final String PREF_GAME_PLAYED = "GAME_PLAYED"; //$NON-NLS-1$
    private SharedPreferences getGameCachePref(){
    	return getSharedPreferences(PREF_GAME_CACHE, Context.MODE_PRIVATE);
    }
    
    public boolean isGameCached(String gameId, String lang, String revision){
    	// The key joins id and language, so game "42" in "en" is stored as "42_en".
    	String gameCode = String.format("%s_%s", gameId, lang); //$NON-NLS-1$
    	// A missing entry reads as "0", so a game only counts as cached when the stored revision
    	// equals the one given and its directory still exists on disk.
    	return getGameCachePref().getString(gameCode, "0").equals(revision) && DownloadManager.ResourceManager.getGameDir(gameId, lang).exists(); //$NON-NLS-1$
    }
    
    public void setGameCached(String gameId, String lang, String revision){
    	String gameCode = String.format("%s_%s", gameId, lang); //$NON-NLS-1$
    	SharedPreferences.Editor edit = getGameCachePref().edit();
    	edit.putString(gameCode, revision);
    	edit.commit();
    }
    
    private SharedPreferences getGamePlayedPref(){
    	return getSharedPreferences(PREF_GAME_PLAYED, Context.MODE_PRIVATE);
    }
    
    public boolean isGamePlayed(String gameId){
    	return getGamePlayedPref().getBoolean(gameId, false);
    }
 
    public void setGamePlayed(String gameId){
    	getGamePlayedPref().edit().putBoolean(gameId, true).commit();
    }
    
    private static final String PREF_GAME_PROCESS = "GAME_PROCESS_%s"; //$NON-NLS-1$
    public static SharedPreferences getGameProcessPref(Context context, String gameInstanceId){
    	// Each game instance gets its own preferences file, named for example GAME_PROCESS_abc for
    	// instance "abc".
    	return context.getSharedPreferences(String.format(PREF_GAME_PROCESS, gameInstanceId), Context.MODE_PRIVATE);
    }
    
    public static void clearGameProcess(Context context, String gameInstanceId){
    	SharedPreferences.Editor edit = getGameProcessPref(context, gameInstanceId).edit();
    	// Clears every key in that instance's file in a single commit.
    	edit.clear();
    	edit.commit();
    }
    
    public static float getPosition(PListDict resourceDict, String key){
		// Throws NumberFormatException if the stored value is not numeric.
		return Float.parseFloat(resourceDict.getConfiguration(key).getValue());
	}
    
    
    public static Drawable boundCenterBottom(Drawable drawable){
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Places the anchor at the drawable's bottom centre: a 40×60 image gets bounds (-20, -60,
		// 20, 0). With an odd width the integer halves round down, so a width of 41 spans -20 to
		// 20.
		drawable.setBounds( - w / 2, -h, w / 2, 0);
		return drawable;
	}
	
	public static Drawable boundCenterBottom(Context context, int resId){
		return TreasureHuntApp.boundCenterBottom(context.getResources().getDrawable(resId));
	}
}
