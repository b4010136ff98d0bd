package com.cynovik.treasurehunt.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Wrap the plist data on pin structure, it means prepare information on pin and route. 
 * 
 */
public class Treasure {
	private static final String PLIST_KEY_TREASURE_ID = "id";
	private static final String PLIST_KEY_TREASURE_CHALLENGES = "challenges";
	private static final String PLIST_KEY_TREASURE_IMAGE = "image";
	private static final String PLIST_KEY_TREASURE_SUBTITLE = "subtitle";
	private static final String PLIST_KEY_TREASURE_TITLE = "title";
	private static final String PLIST_KEY_TREASURE_RADIUS = "radius";
	private static final String PLIST_KEY_TREASURE_LONGITUDE = "longitude";
	private static final String PLIST_KEY_TREASURE_LATITUDE = "latitude";
	private static final String PLIST_KEY_TREASURE_SCORE = "score";
	private static final String PLIST_KEY_TREASURE_ARCHTYPE = "archtype";
	private static final String PLIST_KEY_TREASURE_AUDIO = "audio";
	
	public static final String ARCHTYPE_BAG = "treasure_bag";
	public static final String ARCHTYPE_CHEST = "treasure_chest";
	public static final String ARCHTYPE_DIAMOND = "treasure_diamond";
	
	/**
	 * These defaults are shared by every Treasure; only their values are read.
	 */
	private static PListString EMPTY_STRING = new PListString();
	private static PListString DEFAULT_TITLE = new PListString("title");
	private static PListString DEFAULT_SUBTITLE = new PListString("subtitle");
	
	private String mId;
	private LatLng mLocation;
	private int mRadius;
	private int mScore;
	private String mTitle;
	private String mSubtitle;
	private String mImageUrl;
	private String mArchtype;
	private String mAudioUrl;
	private Challenge[] mChallenges;
	private int mTypeIcon;
	private TreeMap<String, GameRoute> mRoutes;
	
	/**
	 * Constructor with pin's information
	 * @param pin the dictionary contains pin information.
	 */
	public Treasure(PListDict pin) {
		mChallenges = null;
		mId = pin.getConfiguration(PLIST_KEY_TREASURE_ID).getValue();
		// Radius and score must be present as integer text, or construction throws. The radius is
		// in metres, because checkPosition compares it with the distance from
		// Location.distanceBetween.
		mRadius = Integer.parseInt(pin.getConfiguration(PLIST_KEY_TREASURE_RADIUS).getValue());
		mScore = Integer.parseInt(pin.getConfiguration(PLIST_KEY_TREASURE_SCORE).getValue());
		mLocation = new LatLng(TreasureHuntApp.getPosition(pin, PLIST_KEY_TREASURE_LATITUDE), 
								TreasureHuntApp.getPosition(pin, PLIST_KEY_TREASURE_LONGITUDE));
		// A missing title or subtitle shows the literal text "title" or "subtitle"; a missing
		// image takes EMPTY_STRING's value.
		mTitle = pin.getConfigurationWithDefault(PLIST_KEY_TREASURE_TITLE, DEFAULT_TITLE).getValue();
		mSubtitle = pin.getConfigurationWithDefault(PLIST_KEY_TREASURE_SUBTITLE, DEFAULT_SUBTITLE).getValue();
		mImageUrl = pin.getConfigurationWithDefault(PLIST_KEY_TREASURE_IMAGE, EMPTY_STRING).getValue();
		mArchtype = pin.getConfiguration(PLIST_KEY_TREASURE_ARCHTYPE).getValue();
		// Archtype is required. Any value other than bag or chest, including an unknown one, gets
		// the diamond type icon.
		if (mArchtype.equals(ARCHTYPE_BAG)) {
			mTypeIcon = R.drawable.treasure_type_bag;
		} else if (mArchtype.equals(ARCHTYPE_CHEST)) {
			mTypeIcon = R.drawable.treasure_type_chest;
		} else {
			mTypeIcon = R.drawable.treasure_type_diamond;
		}
		PListString audioObj = pin.getConfiguration(PLIST_KEY_TREASURE_AUDIO);
		// An absent or empty audio entry both become null, so callers test getAudio only for null.
		mAudioUrl = audioObj == null || audioObj.getValue().equals("") ? null : audioObj.getValue();
		// A TreeMap keeps the routes sorted by id, so getRoutes iterates in id order.
		mRoutes = new TreeMap<String, GameRoute>();
		createChallenges(pin.getConfigurationArray(PLIST_KEY_TREASURE_CHALLENGES));
	}

	/**
	 * Check if the user is in the radius of the pin. 
	 * @param position    the position of the user
	 * @return true if the user is in the radius, otherwise false
	 */
	public boolean checkPosition(LatLng position) {
		float result[] = new float[1];
		// distanceBetween writes the distance in metres into result[0]; a point exactly on the
		// radius counts as inside.
		Location.distanceBetween(position.latitude, position.longitude, mLocation.latitude, mLocation.longitude, result);
		// Return the checking result
		return result[0] <= mRadius;
	}

	/**
	 * Get the location
	 * @return The location of the pin
	 */
	public LatLng getLocation() {
		return mLocation;
	}

	public int getScore() {
		return mScore;
	}
	
	public String getArchtype() {
		return mArchtype;
	}
	
	/**
	 * Get the radius
	 * @return The radius of the pin
	 */
	public int getRadius() {
		return mRadius;
	}

	/**
	 * Get the pin id
	 * @return The pin id
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * Get the pin title
	 * @return The pin title string
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Get the pin subtitle
	 * @return The pin subtitle string
	 */
	public String getSubtitle() {
		return mSubtitle;
	}
	
	/**
	 * Get the url of pin image.
	 * If there is no image, the default empty value is returned
	 * 
	 * @return the url to download image, might be empty
	 */
	public String getImage(){
		return mImageUrl;
	}
	
	/**
	 * Get the url of pin audio.
	 * If there is no audio, return null
	 * 
	 * @return the url to download audio, might be null
	 */
	public String getAudio(){
		return mAudioUrl;
	}

	/**
	 * The pin is the destination of a route, 
	 * get the route in the pin with the provided route id.
	 * 
	 * @param routeId    the id of the route
	 * @return The GameRoute object with the specified id
	 */
	public GameRoute getRoute(String routeId) {
		return mRoutes.get(routeId);
	}
	
	/**
	 * get all routes contained in the pin
	 * @return collection of the routes of the pin
	 */
	public Collection<GameRoute> getRoutes() {
		// The returned collection is a live view of the map, so routes added later show up in it.
		return mRoutes.values();
	}
	
	/**
	 * store a route in the pin, keyed by its id
	 * @param route
	 */
	public void addRoute(GameRoute route) {
		// A route whose id is already stored replaces the earlier one.
		mRoutes.put(route.getId(), route);
	}

	/**
	 * Get the challenges
	 * 
	 * @return The array of all the challenges
	 */
	public Challenge[] getChallenges() {
		return mChallenges;
	}

	/**
	 * Build the challenges from the array, an empty array if there is none
	 */
	private void createChallenges(PListArray challenges) {
		// A missing challenges array yields an empty array, so getChallenges never returns null
		// after construction.
		if (challenges == null) {
			mChallenges = new Challenge[0];
		} else {
			int size = challenges.size();
			mChallenges = new Challenge[size];
			for (int i = 0; i < size; i++) {
				// Every element must be a dictionary, or the cast throws ClassCastException.
				mChallenges[i] = new Challenge((PListDict) challenges.get(i));
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// Treasures are equal when their ids match, whatever their other fields; null and other
		// types are never equal.
		return o instanceof Treasure ? mId.equals(((Treasure) o).getId()) : false;
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	/**
	 * Get the image to represent type of this treasure
	 * @return Resource id of the image
	 */
	public int getTypeIcon() {
		return mTypeIcon;
	}
	
}
