/*
 * Holds one route to a target treasure, with optional clue title, subtitle, image and audio read
 * from a plist dictionary. At construction the image and audio names are turned into absolute file
 * paths using the game's id and locale; an entry that is absent leaves its field null. Start
 * routes are built with a null source treasure.
 */
package com.cynovik.treasurehunt.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.treasurehunt.downloader.DownloadManager;

public class GameRoute {
	private static final String PLIST_KEY_ID = "id";
	private static final String PLIST_KEY_CLUE_IMAGE = "clue_image";
	private static final String PLIST_KEY_CLUE_TITLE = "clue_title";
	private static final String PLIST_KEY_CLUE_SUBTITLE = "clue_subtitle";
	private static final String PLIST_KEY_CLUE_AUDIO = "clue_audio";
	
	private Treasure mFromTreasure = null;
	private Treasure mToTreasure = null;
	private String mId = null;
	private String mClueImage = null;
	private String mClueTitle = null;
	private String mClueSubtitle = null;
	private String mClueAudio = null;
	
	public GameRoute(Treasure fromTreasure, Treasure toTreasure, Game game, PListDict root) {
		mFromTreasure = fromTreasure;
		mToTreasure = toTreasure;
		mId = getDictValueOrNull(root, PLIST_KEY_ID);
		mClueImage = getDictValueOrNull(root, PLIST_KEY_CLUE_IMAGE);
		// Only names that are present are resolved to files; an absent image stays null, and the
		// audio below is handled the same way.
		if (mClueImage != null) {
			mClueImage = DownloadManager.ResourceManager.getGameFiles(game.getId(), game.getLocale(), mClueImage).getAbsolutePath();
		}
		mClueTitle = getDictValueOrNull(root, PLIST_KEY_CLUE_TITLE);
		mClueSubtitle = getDictValueOrNull(root, PLIST_KEY_CLUE_SUBTITLE);
		mClueAudio = getDictValueOrNull(root, PLIST_KEY_CLUE_AUDIO);
		if (mClueAudio != null) {
			mClueAudio = DownloadManager.ResourceManager.getGameFiles(game.getId(), game.getLocale(), mClueAudio).getAbsolutePath();
		}
	}
	
	public Treasure getFromTreasure() {
		return mFromTreasure;
	}
	
	public Treasure getToTreasure() {
		return mToTreasure;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getClueImage() {
		return mClueImage;
	}
	
	public String getClueTitle() {
		return mClueTitle;
	}
	
	public String getClueSubtitle() {
		return mClueSubtitle;
	}
	
	public String getClueAudio() {
		return mClueAudio;
	}
	
	private static String getDictValueOrNull(PListDict root, String key) {
		// A missing key yields the null default, so each optional field, the id included, becomes
		// null instead of failing.
		PListString stringValue = root.getConfigurationWithDefault(key, null);
		return stringValue != null ? stringValue.getValue() : null;
	}
}
