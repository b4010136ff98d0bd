/*
 * Holds fixed map data for the western area: a bounding box plus a static table of regions, each
 * tying a view id, name string and stamp image to a center point and radius. Each region also
 * carries a mutable game list and a played flag; StampActivity reads the flag to dim stamps for
 * regions not yet played.
 */
package com.cynovik.turfhunt.west;

import com.cynovik.treasurehunt.model.PublishedGame;

import java.util.ArrayList;

public class Regions {
	/**
	 * Two latitude/longitude pairs: the first is the north-west corner (higher latitude, more
	 * negative longitude) and the second is the south-east corner.
	 */
	public static final float		AREA[]		= { 65.295144f, -24.403499f, 64.140679f,
			-20.982023f													};

	/**
	 * The array index is the region index that StampActivity passes to addStamp (0 to 7), so
	 * reordering entries changes which stamp appears at which wallet position.
	 */
	public static final WestRegion	REGIONS[]	= {
			new WestRegion(R.id.region_0, R.string.region_0, R.drawable.stamp_0, 64.176014f,
					-21.687681f, 14200),
			new WestRegion(R.id.region_1, R.string.region_1, R.drawable.stamp_1, 64.406513f,
					-21.572937f, 17100),
			new WestRegion(R.id.region_2, R.string.region_2, R.drawable.stamp_2, 64.546782f,
					-21.855742f, 6000),
			new WestRegion(R.id.region_3, R.string.region_3, R.drawable.stamp_3, 64.673683f,
					-21.344378f, 22000),
			new WestRegion(R.id.region_4, R.string.region_4, R.drawable.stamp_4, 65.030151f,
					-22.716593f, 11600),
			new WestRegion(R.id.region_5, R.string.region_5, R.drawable.stamp_5, 64.805473f,
					-23.777895f, 16500),
			new WestRegion(R.id.region_6, R.string.region_6, R.drawable.stamp_6, 64.956444f,
					-23.248045f, 10500),
			new WestRegion(R.id.region_7, R.string.region_7, R.drawable.stamp_7, 65.150275f,
					-21.785913f, 35000), };

	public static final class WestRegion {
		public final int								id;
		public final int								nameRes;
		public final int								logoRes;
		public final float								centerLat;
		public final float								centerLng;
		public final float								radius;

		/**
		 * Because REGIONS is static, these mutable fields keep their values across activities for
		 * the life of the process, and nothing here resets them.
		 */
		public ArrayList<PublishedGame>					games		= new ArrayList<PublishedGame>();
		public boolean									isPlayed	= false;

		public WestRegion(final int id, final int nameRes, final int logoRes,
				final float centerLat, final float centerLng, final float radius) {
			this.id = id;
			this.nameRes = nameRes;
			this.logoRes = logoRes;
			this.centerLat = centerLat;
			this.centerLng = centerLng;
			this.radius = radius;
		}
	}
}
