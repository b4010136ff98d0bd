/*
 * Build-wide settings: the first activity class, a storage path, a key=value pair used when
 * loading games, and a zoom switch.
 */
package com.cynovik.treasurehunt;

import com.cynovik.turfhunt.west.WestActivity;

public class Config {
	public static final Class START_CLASS = WestActivity.class;	
	public static final String FILE_ROOT_PATH = "/Android/data/com.cynovik.turfhunt.west";
	
	// paramter for loading games
    public static final String GAME_EXTRA_PARAM = "publisher_id=146";
  
    public static final boolean ZOOM_TO_GAMES = false;	
}
