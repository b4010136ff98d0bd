/*
 * Shows published games as pins on a map, with a background thread that reloads them for whatever
 * region is visible. On each refresh the thread asks the UI thread through a Handler for the
 * current visible region and waits up to a second for the reply. If the region changed, it
 * downloads and parses the game plist for those bounds and posts a runnable that rebuilds the
 * pins. The thread is started and suspended in onCreate, resumed in onResume, suspended in onPause
 * and stopped in onDestroy. A network or parse error suspends it and shows a retry dialog. When
 * the launching intent carries selected games, those are pinned and framed instead of centring on
 * the user's first location fix.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.cynovik.library.util.ScaleFactory;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.RefreshThread;
import com.cynovik.treasurehunt.model.PublishedGame;
import com.cynovik.treasurehunt.view.PopupOverlay;
import com.cynovik.treasurehunt.view.PublishedGamePin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class ChooseGameActivity extends Activity {
	
	private static final String TAG = "ChooseGameActivity"; //$NON-NLS-1$
	private static final int MESSAGE_DIALOG_NETWORK_ERROR = 0;
	private static final int MESSAGE_GET_PROJECTION = 1;	
    private static final int DIALOG_NETWORK_ERROR = 0;

	private MapView mMapView;
	private PopupOverlay mPublishedGameOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_game);
		// Styles the title bar with the app's custom typeface.
		TextView titleBar = (TextView)findViewById(R.id.unused_title_bar);
		titleBar.setTypeface(((TreasureHuntApp)getApplication()).getTypeFaceShag());
		
		mMapView = (MapView)findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        
        try {
			// Initializing the maps library must come before any CameraUpdateFactory call below.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			// without map services there is no map to set up
			e.printStackTrace();
			finish();
			return;
		}
        
        // Must run before the selected-games block, which uses the overlay created here.
        setupMapView();
        
        mGetGames.start();
        // Starts the worker paused; onResume resumes it once the activity is visible.
        mGetGames.suspend();
		
        final Button btnSwitch = (Button) findViewById(R.id.switch_maptype);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button label names the map type that the next click switches to.
				if (mMapView.getMap().getMapType() == GoogleMap.MAP_TYPE_NORMAL){
					mMapView.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
					btnSwitch.setText(R.string.map);
				} else {
					mMapView.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
					btnSwitch.setText(R.string.hybrid);
				}
			}
		});
        
        ArrayList<PublishedGame> selectedGames = getIntent().getParcelableArrayListExtra(Constants.INTENT_SELECTED_GAMES);
        // Framing height is the screen height minus the status bar and 100 px, with 30 px padding
        // (100 * 3 / 10). Passing explicit sizes lets the camera move before the map view has been
        // laid out.
        final int MARGIN = 100;
        if (selectedGames != null && selectedGames.size()!= 0){
        	mPublishedGameOverlay.clearOverlays();
        	for(PublishedGame game : selectedGames){
        		mPublishedGameOverlay.addOverlay(new PublishedGamePin(game));
        	}
        	
        	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mPublishedGameOverlay.getLatLngBounds(), 
    				ScaleFactory.getWidth(this), 
    				ScaleFactory.getHeight(this) - ScaleFactory.getStatusBarHeight(this) - MARGIN,
    				MARGIN * 3 / 10);
        	mMapView.getMap().moveCamera(cu);
        }else{
	        mMapView.getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				
				@Override
				public void onMyLocationChange(Location location) {
					// Unregisters itself so that only the first location fix moves the camera,
					// zoomed to level 12.
					mMapView.getMap().setOnMyLocationChangeListener(null);
					mMapView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12));
				}
			});
        }
	}
	
	@Override
	protected void onResume() {
		mGetGames.resume();
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mGetGames.suspend();
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mGetGames.stop();
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	
	private void setupMapView(){
		mMapView.getMap().setMyLocationEnabled(true);
		mMapView.getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Supplies the whole info window from the overlay, so getInfoContents is never
				// needed and returns null.
				return mPublishedGameOverlay.getInfoWindow(marker);
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		mMapView.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				mPublishedGameOverlay.onInfoWindowClick(marker);
			}
		});
		
		mPublishedGameOverlay = new PopupOverlay(this, mMapView.getMap());
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_NETWORK_ERROR:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_network_error_title)
            .setMessage(R.string.dialog_network_error_message)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Resuming clears the last region in GetGameThread, so the next refresh
                    // downloads again even if the map has not moved.
                    mGetGames.resume();
                }
            })
            .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ChooseGameActivity.this.finish();
                }
            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }
	
	/**
	 * Created with the activity on the main thread, so both messages are handled on the UI thread,
	 * where the map projection and dialogs may be used.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Skips messages that arrive while the activity is closing, so no dialog is shown on a
			// finishing screen.
			if (isFinishing()) return;
			switch(msg.what){
			case MESSAGE_DIALOG_NETWORK_ERROR:
				mGetGames.suspend();
				showDialog(DIALOG_NETWORK_ERROR);
				break;
			case MESSAGE_GET_PROJECTION:
				// Hands the region to the worker, waking it if it is waiting in refresh().
				mGetGames.setVisibleRegion(mMapView.getMap().getProjection().getVisibleRegion());
				break;
			}
		}
		
	};

	/**
	 * When set, the next refresh fetches a fixed wide area instead of the visible region, and
	 * mRefreshGames runs this once and clears it.
	 */
	private Runnable mZoomToGames = null;
	
	/**
	 * Written on the worker thread and read on the UI thread by mRefreshGames.
	 */
	private PList mGamesPList = null;
	/**
	 * Runs on the worker thread. I/O and parse failures ask the UI thread to show the retry
	 * dialog, while a malformed URL only returns false. On success the pins are rebuilt on the UI
	 * thread.
	 */
	private boolean getPublishedGames(double topLatitude, double bottomLatitude, double leftLongtitude, double rightLongtitude){
		try {
			URL getGamesUrl = new URL(TreasureHuntApp.getPublishedGames(topLatitude, bottomLatitude, leftLongtitude, rightLongtitude));
			
			TreasureHuntApp.LOGI(TAG, getGamesUrl.toString());
			URLConnection conn = getGamesUrl.openConnection();
			mGamesPList = TreasureHuntApp.getPListFromInputStream(conn.getInputStream());	
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mHandler.sendEmptyMessage(MESSAGE_DIALOG_NETWORK_ERROR);
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			mHandler.sendEmptyMessage(MESSAGE_DIALOG_NETWORK_ERROR);
			e.printStackTrace();
			return false;
		}
		if (mGamesPList != null){
			runOnUiThread(mRefreshGames);
			return true;
		}
		return false;
	}
	
	private Runnable mRefreshGames = new Runnable() {
		
		@Override
		public void run() {			
			mPublishedGameOverlay.clearOverlays();
			// Copies the shared field to a local, so a later reset by the worker cannot affect
			// this pass.
			PList gamesPList = mGamesPList;
			PListArray gamesArray = (PListArray) gamesPList.getRootElement();
			int size = gamesArray.size();
			for(int i = 0; i < size; i++){
				PublishedGame publishedGame = new PublishedGame((PListDict) gamesArray.get(i));
				PublishedGamePin pin = new PublishedGamePin(publishedGame);					
				mPublishedGameOverlay.addOverlay(pin);
			}
			if (mZoomToGames != null){
				mZoomToGames.run();
				mZoomToGames = null;
			}
		}
	};
	
	private GetGameThread mGetGames = new GetGameThread();	
	
	/**
	 * Fetches games for the visible map region, skipping the download when the region has not
	 * changed since the last fetch.
	 */
	private class GetGameThread extends RefreshThread{
		private static final int GET_PROJECTION_TIMEOUT = 1000;
		VisibleRegion mVisibleRegion = null;
		VisibleRegion mNextVisibleRegion = null;
		
		@Override
		public void resume() {
			// Forgetting the last region forces a fresh download after a pause or a retry, since
			// null never equals a new region.
			mVisibleRegion = null;
			super.resume();
		}
		
		public void setVisibleRegion(VisibleRegion visibleRegion){
			mNextVisibleRegion = visibleRegion;
			synchronized (this) {
				// If this notify fires before refresh() starts waiting, refresh waits the full
				// timeout but still finds mNextVisibleRegion set afterwards.
				this.notify();
			}
		}
		@Override
		protected void refresh() {
			if (mZoomToGames == null)
			{
				// ask the UI thread for the visible region and wait for it
				mHandler.sendEmptyMessage(MESSAGE_GET_PROJECTION);
				synchronized (this) {
					try {
						this.wait(GET_PROJECTION_TIMEOUT);
					} catch (InterruptedException e) {}
				}
				// Downloads only for a region that differs from the one last fetched, then
				// consumes the pending region so it is not used twice.
				if (mNextVisibleRegion != null && !mNextVisibleRegion.equals(mVisibleRegion)){
					mVisibleRegion = mNextVisibleRegion;
					mNextVisibleRegion = null;
					
					mGamesPList = null;
					// Maps the region's corners to the query: north-east latitude as top,
					// south-west latitude as bottom, south-west longitude as left and north-east
					// longitude as right.
					getPublishedGames(mVisibleRegion.latLngBounds.northeast.latitude,
							mVisibleRegion.latLngBounds.southwest.latitude,
							mVisibleRegion.latLngBounds.southwest.longitude,
							mVisibleRegion.latLngBounds.northeast.longitude);
				}
			} else {
				mGamesPList = null;
				// Ignores the visible region and requests these fixed bounds.
				getPublishedGames(85, -95, -175, 175);
			}	
		}
		
	}
}
