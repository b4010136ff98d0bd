/*
 * Shared static values: keys for describing HTTP requests, broadcast actions and extra names,
 * intent extra keys, two date formats, thumbnail sizes, a reusable dismiss listener and a map from
 * codes to flag drawables. The two static blocks finish configuring objects after their
 * declarations run.
 */
package com.cynovik.treasurehunt;

import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class Constants {

	/**
	 * BuildConfig.DEBUG is a compile-time constant, so this is one too, and code guarded by it can
	 * be dropped by the compiler when it is false.
	 */
	public static final boolean DEBUG_MODE = BuildConfig.DEBUG;

	public static final String URI = "http request uri";

	/**
	 * These values are lowercase, so an equals check against upper-case GET or POST would not
	 * match; equalsIgnoreCase would.
	 */
	public static final String HTTP_METHOD_GET = "get";
	public static final String HTTP_METHOD_POST = "post";
	public static final String HTTP_METHOD = "method";
	public static final String HTTP_REQUEST_ENTITY = "entity";
	public static final String HTTP_REQUEST_HEADER = "header";

	/**
	 * Every action string carries the package prefix. A receiver's filter must use exactly the
	 * same text, or it never sees the broadcast.
	 */
	public static final String BROADCAST_MESSAGE_START_DOWNLOAD = "com.cynovik.treasurehunt.start_download";
	public static final String BROADCAST_MESSAGE_FINISH_LOADING = "com.cynovik.treasurehunt.finish_loading";
	public static final String BROADCAST_MESSAGE_RECEIVE_RESPONSE = "com.cynovik.treasurehunt.receive_response";
	public static final String BROADCAST_MESSAGE_CONNECTION_FAIL = "com.cynovik.treasurehunt.connection_fail";
	public static final String BROADCAST_MESSAGE_CONNECTION_RECEIVE_DATA = "com.cynovik.treasurehunt.receive_data";
	public static final String RECEIVE_DATA_LENGTH = "com.cynovik.treasurehunt.receive_data_length";
	public static final String RECEIVE_DATA_DATA = "com.cynovik.treasurehunt.receive_data_data";

	/**
	 * Both formats print day/month/year with a 24-hour clock. The LOCAL format uses the default
	 * zone in effect when this class loads, while the GMT format's zone is set below. An instant
	 * printed as 10:00 by the GMT format prints as 12:00 by the LOCAL format on a device at UTC+2.
	 */
	public static final SimpleDateFormat DATE_FORMAT_LOCAL = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm");
	public static final SimpleDateFormat DATE_FORMAT_GMT = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm");
	static {
		// Static initializers run in source order, so the zone is set right after the GMT format
		// is built and before other classes can use it.
		DATE_FORMAT_GMT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * An intent extra is found only by an equal key string, so changing any of these values breaks
	 * senders or readers still using the old text.
	 */
	public static final String INTENT_GAME_ID = "com.cynovik.treasurehunt.GAME_ID";
	public static final String INTENT_GAME_INSTANCE_ID = "com.cynovik.treasurehunt.GAME_INSTANCE_ID";
	public static final String INTENT_USER_TEAM_ID = "com.cynovik.treasurehunt.USER_TEAM_ID";
	public static final String INTENT_USER_TEAM_NAME = "com.cynovik.treasurehunt.USER_TEAM_NAME";
	public static final String INTENT_USER_NICK_NAME = "com.cynovik.treasurehunt.USER_NICK_NAME";
	public static final String INTENT_IS_ORGANIZER = "com.cynovik.treasurehunt.IS_ORGANIZER";
	public static final String INTENT_SELECTED_GAMES = "com.cynovik.treasurehunt.SELECTED_GAMES";
	public static final String INTENT_GAME_DICT = "com.cynovik.treasurehunt.GAME_DICT";
	public static final String INTENT_GAME_LOCALE = "com.cynovik.treasurehunt.GAME_LOCALE";
	public static final String INTENT_USER_TEAM_SCORE = "com.cynovik.treasurehunt.USER_TEAM_SCORE";
	public static final String INTENT_TREASURE_TITLE = "com.cynovik.treasurehunt.TREASURE_TITLE";
	public static final String INTENT_TREASURE_SUBTITLE = "com.cynovik.treasurehunt.TREASURE_SUBTITLE";
	public static final String INTENT_TREASURE_IMAGE = "com.cynovik.treasurehunt.TREASURE_IMAGE";
	public static final String INTENT_TREASURE_AUDIO = "com.cynovik.treasurehunt.TREASURE_AUDIO";
	public static final String INTENT_TREASURE_SCORE = "com.cynovik.treasurehunt.TREASURE_SCORE";
	public static final String INTENT_GAME_RESULT = "com.cynovik.treasurehunt.GAME_RESULT";
	public static final String INTENT_GAME_FOUND_TREASURES = "com.cynovik.treasurehunt.GAME_FOUND_TREASURES";
	public static final String INTENT_GAME_WELCOME_MESSAGE = "com.cynovik.treasurehunt.GAME_WELCOME_MESSAGE";
	public static final String INTENT_CHALLENGE = "com.cynovik.treasurehunt.CHALLENGE";
	public static final String INTENT_CHALLENGE_RESULT = "com.cynovik.treasurehunt.CHALLENGE_RESULT";
	public static final String INTENT_CHALLENGE_SCORE = "com.cynovik.treasurehunt.CHALLENGE_SCORE";
	/**
	 * The value ends in CHALLENGE_HAS_POTION rather than the constant's name; code matching this
	 * key as literal text must use the value.
	 */
	public static final String INTENT_CHALLENGE_HAS_REWARD = "com.cynovik.treasurehunt.CHALLENGE_HAS_POTION";
	public static final String INTENT_CHALLENGE_HAS_NEXT = "com.cynovik.treasurehunt.CHALLENGE_HAS_NEXT";
	public static final String INTENT_CHALLENGE_REWARD_ITEM_RES = "com.cynovik.treasurehunt.CHALLENGE_REWARD_ITEM_RES";
	public static final String INTENT_GAME_STATUS = "com.cynovik.treasurehunt.GAME_STATUS";
	public static final String INTENT_TREASURE_CHALLENGE_NUMBER = "com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER";
	public static final String INTENT_GAME_START_TIME = "com.cynovik.treasurehunt.GAME_START_TIME";
	public static final String INTENT_INVITAION_CODE = "com.cynovik.treasurehunt.GAME_INVITATION_CODE";

	public static final String INTENT_GAME_JOINED_TEAMS = "com.cynovik.treasurehunt.JOINED_TEAMS";
	public static final String INTENT_GAME_MAX_TEAM_NUMBER = "com.cynovik.treasurehunt.GAME_MAX_TEAM_NUMBER";
	public static final String INTENT_GAME_NEXT_ROUTE_ID = "com.cynovik.treasurehunt.GAME_NEXT_ROUTE_ID";

	public static final float ONE_MILLION = 1E6F;
	/**
	 * Size of the thumb image
	 */
	public static final int THUMB_IMAGE_WIDTH = 94;
	public static final int THUMB_IMAGE_HEIGHT = 120;

	/**
	 * Holds no state, so this one instance can serve any dialog and button; it dismisses only the
	 * dialog it is called for.
	 */
	public static final DialogInterface.OnClickListener DISMISS_DIALOG = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

	};

	/**
	 * Passed as the map's initial capacity; it matches the thirteen codes put below.
	 */
	private static final int MAX_LANGUAGE_NUMBER = 13;
	public static final HashMap<String, Integer> FLAG_IMAGES = new HashMap<String, Integer>(
			MAX_LANGUAGE_NUMBER);
	static {
		// Codes map to drawable ids. get returns null for any other code, and assigning that null
		// to an int throws NullPointerException on unboxing.
		FLAG_IMAGES.put("dk", R.drawable.flag_dk);
		FLAG_IMAGES.put("en", R.drawable.flag_en);
		FLAG_IMAGES.put("et", R.drawable.flag_et);
		FLAG_IMAGES.put("de", R.drawable.flag_de);
		FLAG_IMAGES.put("is", R.drawable.flag_is);
		FLAG_IMAGES.put("it", R.drawable.flag_it);
		FLAG_IMAGES.put("fi", R.drawable.flag_fi);
		FLAG_IMAGES.put("fr", R.drawable.flag_fr);
		FLAG_IMAGES.put("jp", R.drawable.flag_jp);
		FLAG_IMAGES.put("no", R.drawable.flag_no);
		FLAG_IMAGES.put("ru", R.drawable.flag_ru);
		FLAG_IMAGES.put("es", R.drawable.flag_es);
		FLAG_IMAGES.put("se", R.drawable.flag_se);
	}
	
	public static final float ZOOM_BUTTON_HEIGHT_MDPI = 78;
}
