/*
 * Carries a published game's numeric id and coordinates, built either from a plist dictionary or
 * from an Android Parcel. writeToParcel writes the id, latitude and longitude in that order, and
 * the Parcel constructor reads them back in the same order, so the two must change together.
 * CREATOR lets Android rebuild single instances and arrays from a Parcel.
 */
package com.cynovik.treasurehunt.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.io.Serializable;

public class PublishedGame implements Serializable, Parcelable {
	private static final long serialVersionUID = 2814949635025703689L;
	private static final String PLIST_KEY_GAME_LATITUDE = "latitude";
	private static final String PLIST_KEY_GAME_LONGITUDE = "longitude";
	private static final String PLIST_KEY_GAME_ID = "id";
	
	private float latitude;
	private float longitude;
	private int dbId;
	
	public PublishedGame(PListDict publishedGame) {
		this.dbId = publishedGame.getConfigurationInteger(PLIST_KEY_GAME_ID).getValue();
		this.latitude = TreasureHuntApp.getPosition(publishedGame, PLIST_KEY_GAME_LATITUDE);
		this.longitude = TreasureHuntApp.getPosition(publishedGame, PLIST_KEY_GAME_LONGITUDE);
	}
	
	public PublishedGame(Parcel in) {
		// The read order must match writeToParcel exactly: int, then latitude, then longitude.
		this.dbId = in.readInt();
		this.latitude = in.readFloat();
		this.longitude = in.readFloat();
	}
	
	public float getLatitude() {
		return this.latitude;
	}
	
	public float getLongitude() {
		return this.longitude;
	}
	
	public int getId() {
		return this.dbId;
	}
	
	@Override
	public int describeContents() {
		// 0 marks that the parcel holds no special objects such as file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(dbId);
		parcel.writeFloat(latitude);
		parcel.writeFloat(longitude);
	}

	/**
	 * Android uses this static CREATOR field to rebuild instances, calling the Parcel constructor
	 * for each one.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public PublishedGame createFromParcel(Parcel in) {
			return new PublishedGame(in);
		}
		@Override
		public PublishedGame[] newArray(int size) {
			return new PublishedGame[size];
		}
	};
}
