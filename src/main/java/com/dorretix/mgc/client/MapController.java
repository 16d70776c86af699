/*
 * Keeps the map tab in step with the region the user is in. It takes region information, region
 * images and avatar position lists from the service, stores them, and redraws the tab on the UI
 * thread. While logged in, a polling thread asks for avatar positions each round, and also for
 * region information and image while those are missing. Region images come from a web tile
 * download on the main grid or from a service request elsewhere; requests are throttled and
 * retried with a growing delay. Images carry a region id and are dropped when it differs from the
 * current region, and the avatar list shared with the contacts tab is guarded by synchronizing on
 * it.
 */
package com.dorretix.mgc.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOImage;
import com.dorretix.mgc.SLDOList;
import com.dorretix.mgc.SLDORegionInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;

public class MapController implements IController
{
	private static final String LTAG = "MapController";
	
	private MainActivity activity = null;
	private boolean loggedIn = false;
		
	private RegionImage regionImage = null;
	private RegionInformation regionInformation = null;
	/**
	 * True until redrawTabContent has put the current image into the view; while true,
	 * redrawNearbyAvatars does a full redraw instead of a plain invalidate.
	 */
	private volatile boolean isRegionImageNew = true;
	/**
	 * Elapsed-realtime milliseconds of the last image request; 0 means requestRegionImage may fire
	 * at once, otherwise calls within MAP_REQUEST_TIMEOUT of this time are skipped.
	 */
	private volatile long regionImageRequestedAt = 0;
	/**
	 * Same list object as the contacts controller's nearbyList and also handed to MapImageView;
	 * every access here synchronizes on it.
	 */
	private volatile ArrayList<AvatarInfo> nearbyAvatars = null;
	/**
	 * Own avatar's x, y, z relative to the region, taken from the avatar list entry whose uuid
	 * equals activity.myUuid.
	 */
	private volatile float[] myPosition = null;
	
	/**
	 * Sixty seconds, used as the request throttle window, the connect timeout and the cap on the
	 * retry delay.
	 */
	private static final long MAP_REQUEST_TIMEOUT = 60 * 1000;
	/**
	 * Sleep before the next image request: 0 after a good decode, otherwise 5000 ms doubling per
	 * failed decode up to the cap, giving 5, 10, 20, 40, 60, 60 seconds.
	 */
	private volatile long delayOnMapDownloadRetry = 0l;
	
	/**
	 * Current polling thread; its loop ends once this field no longer refers to it.
	 */
	private volatile Thread mapUpdater = null;
	/**
	 * tryLock is used, so a second download attempt returns false at once instead of waiting.
	 */
	private Lock regionImageFromWebDownloadLock = new ReentrantLock(false);
		
	// Tab
	private LinearLayout mainLayout = null;
	private RelativeLayout vImageContainer = null;
	private MapImageView vImage = null;
	private ImageView vImageOffline = null;
	private ProgressBar vImageLoading = null;
	private TextView vInformation = null;
	private Button vInfoButton = null;
	
	/**
	 * Reads contactsController.nearbyList, so the contacts controller must exist first; the tab
	 * starts with the offline icon and is then redrawn for the current state.
	 */
	public MapController(MainActivity activity)		
	{
		this.activity = activity;
		
		this.nearbyAvatars = activity.contactsController.nearbyList;
		this.mainLayout = (LinearLayout)activity.findViewById(R.id.main_map_mainLayout);

		// Tab
		vImageContainer = (RelativeLayout)mainLayout.findViewById(R.id.imageContainer);
		
		vImage = new MapImageView(activity, nearbyAvatars);
		vImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        vImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        vImage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {			
				MapController.this.activity.contextMenuHelper.createContextMenuMapImage(menu);
			}
		});
          
        vImageOffline = new ImageView(activity);
        vImageOffline.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        vImageOffline.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        vImageOffline.setImageResource(R.drawable.icon);
        		         
        vImageLoading = new ProgressBar(activity);
		
		vImageContainer.addView(vImageOffline);
		
		vInformation = (TextView)mainLayout.findViewById(R.id.text);
		vInfoButton = (Button)mainLayout.findViewById(R.id.info);
		// Builds the info dialog by filling placeholders in a string resource; values are
		// HTML-encoded because the result is parsed with Html.fromHtml, and null values become
		// empty text.
		vInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!v.isEnabled())
				{
					return;
				}

				if(regionInformation == null)
				{
					return;
				}
			
				// Show informations
				String infoMessage = MapController.this.activity.getString(R.string.map_infoDialogMessage);
				
				String regionName = MapController.this.regionInformation.regionName;
				infoMessage = infoMessage.replace("$REGION_NAME", regionName == null ? "" : TextUtils.htmlEncode(regionName));
				
				String parcelName = MapController.this.regionInformation.parcelName;
				infoMessage = infoMessage.replace("$PARCEL_NAME", parcelName == null ? "" : TextUtils.htmlEncode(parcelName));
				
				String parcelMusicUrl = MapController.this.regionInformation.parcelMusicUrl;
				infoMessage = infoMessage.replace("$PARCEL_MUSIC", parcelMusicUrl == null ? "" : TextUtils.htmlEncode(parcelMusicUrl));
				
				// Position is shown rounded to whole units, or "-" before the first own position
				// arrives.
				infoMessage = infoMessage.replace("$REL_POS", MapController.this.myPosition != null? (Math.round(MapController.this.myPosition[0]) + ", " + Math.round(MapController.this.myPosition[1]) + ", " + Math.round(MapController.this.myPosition[2])) : "-");

				try
				{
					// The location link line is appended only on the main grid; a RemoteException
					// leaves the message without it.
					if(MapController.this.activity.service.isCurrentGridSecondLifeMainGrid())
					{
						infoMessage+= MapController.this.activity.getString(R.string.map_infoDialogMessageSlurl)
							.replace("$SLURL", getCurrentSlurl());
					}
				} 
				catch (RemoteException e1)
				{
					e1.printStackTrace();
				}
				
				Spanned infoMessageSpanned = Html.fromHtml(infoMessage);
				LinkifiedAlertDialog.show(MapController.this.activity, R.string.map_infoDialogTitle, infoMessageSpanned);			
			}
		});
		
		redrawTabContent();
	}
		
	/**
	 * Does nothing off the main grid; any failure while building or opening the link is only
	 * printed.
	 */
	public void openCurrentPositionWithSlurlDotCom()
	{
		try
		{
			if(activity.service.isCurrentGridSecondLifeMainGrid())
			{
				Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentSlurl()));
				activity.startActivity(intentBrowser);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The landmark is named with region and rounded position only when both are known; a failed
	 * send to the service is ignored.
	 */
	public void createLandmark()
	{
		String landmarkName = (this.regionInformation != null && myPosition != null)? getRegionNameWithPosition() : "unknown Place";
		try 
		{
			SLDO sldo = new SLDO(IOCommand.CREATE_LANDMARK);
			sldo.payload = landmarkName;
			activity.service.sendDataObject(sldo);
		} 
		catch (RemoteException e) 
		{
			// nothing todo
		}
	}
	
	/**
	 * Returns null when region information is missing, the grid is not the main one, or a call
	 * throws. For region "Foo Bar" at (128.4, 64.6, 22.0) the tail is "Foo+Bar/128/65/22", since
	 * URLEncoder turns spaces into "+" and each coordinate is rounded.
	 */
	public String getCurrentSlurl()
	{
		String tmpSlurl = null;
		if(regionInformation != null)
		{
			try
			{
				if(!activity.service.isCurrentGridSecondLifeMainGrid())
				{
					return null;
				}
				
				tmpSlurl = URLEncoder.encode(regionInformation.regionName, "UTF-8");
				if(myPosition != null)
				{
					tmpSlurl = tmpSlurl + "/" + Math.round(myPosition[0]) + "/" + Math.round(myPosition[1]) + "/" + Math.round(myPosition[2]);
				}
				
				return "https://slurl.com/secondlife/" + tmpSlurl;
			}
			catch(Exception e)
			{
				// nothing todo
			}
		}
		
		return tmpSlurl;
	}
	
	/**
	 * An empty music URL is replaced by a localized placeholder text. A cached image for a
	 * different region is discarded so the next redraw requests a new one, and avatar positions
	 * are asked for at once so distances follow the new region.
	 */
	synchronized public void updateRegionInformation(SLDORegionInfo rinfo)
	{		
		String parcelMusicUrl = rinfo.parcelMusicUrl;
		if(parcelMusicUrl == null || parcelMusicUrl.isEmpty())
		{
			parcelMusicUrl = activity.getString(R.string.map_parcelMusicUrlNone);
		}
		
		regionInformation = new RegionInformation(rinfo.regionUuid, rinfo.regionName, rinfo.position, rinfo.parcelName, parcelMusicUrl, rinfo.simulatorVersion);
		if(this.regionImage != null && !regionInformation.id.equals(regionImage.regionId))
		{
			this.regionImage = null;
		}
				
		try
		{
			activity.service.sendDataObject(new SLDO(IOCommand.AVATAR_POSITIONS));
		}
		catch (Exception e)
		{
			// nothing todo
		}
		
		redrawTabContent();
	}
	
	/**
	 * Images with no data are ignored without touching the throttle.
	 */
	synchronized public void updateRegionImage(SLDOImage rimage)
	{
		if(rimage.data == null || rimage.data.length <= 0)
		{	
			return;
		}
		
		// An image of a region left meanwhile is dropped, and the throttle is cleared so that the
		// current region's image is requested at once.
		if(regionInformation != null && !regionInformation.id.equals(rimage.uuid))
		{
			regionImageRequestedAt = 0;
			return;
		}
		
		// Clearing the throttle lets a decode failure in the following redraw request a
		// replacement without waiting out the window.
		regionImage = new RegionImage(rimage.uuid, rimage.data);
				
		isRegionImageNew = true; // no redraw has been done
		regionImageRequestedAt = 0;
		redrawTabContent();
	}
	
	/**
	 * Builds the new avatar list, distance and elevation maps on the calling thread and commits
	 * them on the UI thread.
	 */
	public void updateAvatarPositions(SLDOList avlist)
	{
		final HashMap<UUID, Integer> distances = new HashMap<UUID, Integer>(avlist.data.length);
		final HashMap<UUID, Integer> elevations = new HashMap<UUID, Integer>(avlist.data.length);		
		final ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>(avlist.data.length);
		
		boolean redrawTab = false;
		
		for(int i = 0;i<avlist.data.length;i++)
		{
			AvatarInfo ainfo = (AvatarInfo)avlist.data[i];
		
			// my position changed?
			if(ainfo.uuid.equals(activity.myUuid) && (myPosition == null || myPosition[0] != ainfo.relativePosition[0] || myPosition[1] != ainfo.relativePosition[1] || myPosition[2] != ainfo.relativePosition[2]))
			{
				myPosition = ainfo.relativePosition;
				tempList.clear();
				redrawTab = true;
				i = -1;
				continue;
			}
			
			if(myPosition != null && !ainfo.uuid.equals(activity.myUuid))
			{ 
				// Euclidean distance plus 0.125 before rounding, so fractions from .375 upward
				// round up: an offset of (3, 4, 0.5) gives 5.025 + 0.125 = 5.15, which becomes 5;
				// results below 1 are raised to 1.
				ainfo.distance = (int)Math.round(Math.sqrt(Math.pow(ainfo.relativePosition[0] - myPosition[0], 2) + Math.pow(ainfo.relativePosition[1] - myPosition[1], 2) + Math.pow(ainfo.relativePosition[2] - myPosition[2], 2)) + 0.125);
				if(ainfo.distance < 1) ainfo.distance = 1;
				
				// Rounded height difference, with -1 to 1 treated as level: 1.4 becomes 1 and then
				// 0, while 2.6 becomes 3.
				ainfo.elevation = Math.round(ainfo.relativePosition[2] - myPosition[2]);
				if(ainfo.elevation < 2 && ainfo.elevation > -2) ainfo.elevation = 0;
				
				distances.put(ainfo.uuid, ainfo.distance);
				elevations.put(ainfo.uuid, ainfo.elevation);
			}			

			// Save in temp list
			tempList.add(ainfo);
		}
		
		// Copied into a final variable so the UI-thread runnable can read it.
		final boolean positionChanged = redrawTab;
		
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Commit new positions
				synchronized (nearbyAvatars) 
				{
					// Sorted by the reverse of AvatarInfo.ByDistance, then copied into the shared
					// list in place so every holder of that list object sees the change.
					Collections.sort(tempList, Collections.reverseOrder(new AvatarInfo.ByDistance())); // Order by Distance
					
					nearbyAvatars.clear();
					nearbyAvatars.addAll(tempList);
										
					// Contacts
					activity.contactsController.notifyDataSetChanged();
				}
				
				// Map
				if(positionChanged)
				{
					// A new own position changes the header text, so a full redraw is needed;
					// otherwise only the image view is invalidated.
					redrawTabContent();
				}
				else
				{
					redrawNearbyAvatars(); // calls invalidate
				}
				
				// Chat
				activity.chatController.updateNearbyAvatarsDistances(distances, elevations); 
			}
		});
	}
	
	/**
	 * Posts to the UI thread, so it may be called from any thread.
	 */
	public void redrawNearbyAvatars()
	{
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(isRegionImageNew)
				{
					redrawTabContent();
				}
				else
				{
					vImage.invalidate();
				}
			}
		});
	}
	
	/**
	 * Puts the tab into one of three states: offline, loading, or image shown; the chat title is
	 * updated with the same header text.
	 */
	private void redrawTabContent()
	{
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Offline?
				if(!loggedIn)
				{
					// Offline view shows the icon, empties the shared avatar list so the contacts
					// tab clears too, and disables the info button.
					vInformation.setText(R.string.map_inOfflineMode);
					vInformation.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
					activity.chatController.updateTitle(activity.getString(R.string.chat_titleStatusNotLoggedIn), Typeface.DEFAULT, Typeface.ITALIC);
					vImageContainer.removeAllViews();
					vImageContainer.addView(vImageOffline);
					synchronized (nearbyAvatars)
					{
						nearbyAvatars.clear();
						activity.contactsController.notifyDataSetChanged();
					}
					vInfoButton.setEnabled(false);
					return;
				}
				
				// Text
				if(regionInformation != null && regionInformation.regionName.length() > 0)
				{
					String regionNameWithPosition  = getRegionNameWithPosition();
										
					vInformation.setText(regionNameWithPosition);
					vInformation.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					activity.chatController.updateTitle(regionNameWithPosition, Typeface.DEFAULT, Typeface.NORMAL);
					vInfoButton.setEnabled(true);
				}
				else
				{
					vInformation.setText(R.string.map_loading);
					vInformation.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
					activity.chatController.updateTitle(activity.getString(R.string.map_loading), Typeface.DEFAULT, Typeface.ITALIC);
					vInfoButton.setEnabled(false);
				}
								
				// Image
				boolean emptyAvatarList;
				
				synchronized (nearbyAvatars)
				{  
					emptyAvatarList = nearbyAvatars.isEmpty();
				}
				
				// The image is shown only when an image is held and at least one nearby avatar is
				// known; it is decoded once per new image because isRegionImageNew is cleared
				// here.
				if(regionImage != null && !emptyAvatarList)
				{	
					if(isRegionImageNew)
					{
						isRegionImageNew = false; // now the region image has been drawn
						vImageContainer.removeAllViews();
						vImageContainer.addView(vImage);
						Bitmap bitmap = null;
						try
						{
							bitmap = BitmapFactory.decodeByteArray(regionImage.data, 0, regionImage.data.length);
						}
						catch (Throwable decodeError)
						{
							decodeError.printStackTrace();
						}
						
						// Something wrong?
						if(bitmap == null)
						{
							// Increment delay
							if(delayOnMapDownloadRetry <= 0) delayOnMapDownloadRetry = 5000l;
							else  delayOnMapDownloadRetry = delayOnMapDownloadRetry * 2;
							
							if(delayOnMapDownloadRetry > MAP_REQUEST_TIMEOUT) delayOnMapDownloadRetry = MAP_REQUEST_TIMEOUT;
							
							regionImage = null;
							requestRegionImage();
						}
						else
						{
							delayOnMapDownloadRetry = 0;
						}
						
						vImage.setImageBitmap(bitmap);
					}
					return;
				}

				// show the loading indicator until the image is available
				vImageLoading.setVisibility(View.VISIBLE);
				// With an image but no avatars yet, only the spinner is shown and no new request
				// is made.
				vImageContainer.removeAllViews();
				vImageContainer.addView(vImageLoading);
				
				if(regionImage == null)
				{
					requestRegionImage();
				}
			}
		});
	}
	
	/**
	 * Skips when an image for the current region is already held, or when the last request was
	 * under MAP_REQUEST_TIMEOUT ago: a request at 100000 ms blocks a call at 130000 ms but not one
	 * at 160000 ms.
	 */
	private synchronized void requestRegionImage()
	{
		if(regionImage != null && regionImage.regionId.equals(regionInformation.id))
		{
			return;
		}
		
		if(SystemClock.elapsedRealtime() < (regionImageRequestedAt + MAP_REQUEST_TIMEOUT))
		{
			return;
		}
		
		regionImageRequestedAt = SystemClock.elapsedRealtime();
		
		// The worker sleeps the retry delay first; on the main grid a failed download clears the
		// throttle so the next call retries at once, on other grids the service is asked for the
		// image.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					if(delayOnMapDownloadRetry > 0)
					{
						Thread.sleep(delayOnMapDownloadRetry);
					}
					
					if(activity.service.isCurrentGridSecondLifeMainGrid())
					{
						// second life
						boolean couldLoadImageFromWeb = loadSecondLifeRegionImageFromWeb();
						if(!couldLoadImageFromWeb)
						{
							regionImageRequestedAt = 0;
						}
					}
					else
					{
						// other grids
						activity.service.sendDataObject(new SLDO(IOCommand.REGIONIMAGE));
					}
				}
				catch (Exception e1)
				{
					Log.e(LTAG, String.valueOf(e1.getMessage()));
				}
			}
		}).start();
	}
	
	/**
	 * Returns true only after the downloaded bytes were passed to updateRegionImage; false when
	 * another download holds the lock, region data is missing, or anything throws.
	 */
	private boolean loadSecondLifeRegionImageFromWeb()
	{
		if(!regionImageFromWebDownloadLock.tryLock())
		{
			return false;
		}
		
		InputStream is = null;
		
		try
		{
			if(regionInformation == null || regionInformation.position == null)
			{
				regionImageRequestedAt = 0;
				return false;
			}
			
			// Captured before the download so the image is tagged with the region it was requested
			// for. Images whose id does not match the current region are dropped by
			// updateRegionImage, updateRegionInformation and loadState.
			UUID curRegionID = regionInformation.id;
		
			// The tile address is built from the first two entries of the region's position.
			URL uri = new URL("https://map.secondlife.com/map-1-" + regionInformation.position[0] + "-" + regionInformation.position[1] + "-objects.jpg");
			
			Log.i(LTAG, "map uri: " + uri.toString());

			HttpsURLConnection urlConnection = (HttpsURLConnection) uri.openConnection();
			if(urlConnection instanceof HttpURLConnection)
			{
				urlConnection.setAllowUserInteraction(false);
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout((int)MAP_REQUEST_TIMEOUT);
				urlConnection.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					is = urlConnection.getInputStream();				
				}
			}
			else
			{
				Log.d(LTAG, "Error on openning URL.");
				return false;
			}
			
			// update Image
			byte[] data = IOUtils.toByteArray(is);
			updateRegionImage(new SLDOImage(curRegionID, data));	
		} 
		catch (Throwable e)
		{
			// Any throwable, including running out of memory while reading the image, triggers a
			// collection request before returning false.
			Runtime.getRuntime().gc();
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(Exception e2)
			{
				// ignore
			}
			
			try
			{
				regionImageFromWebDownloadLock.unlock();
			}
			catch(Exception e2)
			{
				// ignore
			}
		}
				
		return true;
	}
	
	/**
	 * Membership uses AvatarInfo.equals under the shared list's lock.
	 */
	public boolean isNearbyAvatar(AvatarInfo nearbyAvatar)
	{
		synchronized (this.nearbyAvatars)
		{
			return this.nearbyAvatars.contains(nearbyAvatar);
		}
	}
	
	/**
	 * Stop then start, because startMapUpdater does nothing while a thread is already set.
	 */
	@Override
	synchronized public void onTabShow()
	{
		redrawTabContent();
		
		// restart map updater
		stopMapUpdater();
		startMapUpdater();
	}
	
	@Override
	synchronized public void onTabHide()
	{
		
	}
	
	@Override
	public void onPause()
	{
		// Polling stops while the activity is paused; onResume starts it again.
		stopMapUpdater();
	}

	@Override
	public void onResume()
	{
		// Redraws only when the map or chat tab is current, since the redraw also sets the chat
		// title.
		if (activity.tabHost.getCurrentTab() == MainActivity.TAB_MAP || activity.tabHost.getCurrentTab() == MainActivity.TAB_CHAT)
		{
			redrawTabContent();
		}

		stopMapUpdater();
		startMapUpdater();	
	}
	
	/**
	 * Interrupting wakes the thread from its sleep, and nulling the field ends its loop through
	 * the identity check.
	 */
	synchronized private void stopMapUpdater()
	{
		if(mapUpdater != null)
		{
			mapUpdater.interrupt();
			mapUpdater = null;
		}
	}
	
	synchronized private void startMapUpdater()
	{
		// No polling thread while logged out, and never a second one while one is set.
		if(loggedIn)
		{
			if(mapUpdater == null)
			{
				mapUpdater = new Thread()
				{
					public void run()
					{
						try
						{
							// initial delay before the first request
							Thread.sleep(1000);
							
							// Runs while this thread is still the current updater and the service
							// is bound.
							while(this == mapUpdater && activity.service != null)
							{
								// get Avatar positions
								try
								{
									activity.service.sendDataObject(new SLDO(IOCommand.AVATAR_POSITIONS));
								}
								catch(RemoteException e) 
								{
									// nothing todo
								}
								
								// get Region Information
								if(regionInformation == null)
								{
									try
									{
										activity.service.sendDataObject(new SLDO(IOCommand.REGIONINFORMATION));
									}
									catch(RemoteException e) 
									{
										// nothing todo
									}
								}
								
								// get Region Image
								if(regionImage == null)
								{
									requestRegionImage();
								}
								
								// Requests come at the foreground interval while the map or
								// friends tab is shown, otherwise at the background interval.
								int curTab = activity.tabHost.getCurrentTab();
								
								// in foreground?
								if(curTab == MainActivity.TAB_MAP || curTab == MainActivity.TAB_FRIENDS)
								{
									Thread.sleep(activity.featureManager.avatarlistRequestIntervalForeground);
							    }
								else // in background?
								{
									Thread.sleep(activity.featureManager.avatarlistRequestIntervalBackground);
								}
							}
						}
						catch(Exception e)
						{
							// nothing todo
							return;
						}
					}
				};
				mapUpdater.start();
			}
		}
	}
	
	/**
	 * Saves only image and region information; own position and avatars come back through polling.
	 */
	@Override
	synchronized public Bundle getState()
	{
		Bundle ret = new Bundle();
		
		if(regionImage != null)
		{
			ret.putBundle("regionImage", regionImage.getState());
		}
		
		if(regionInformation != null)
		{
			ret.putBundle("regionInformation", regionInformation.getState());
		}
		
		return ret;
	}
	
	/**
	 * The image is restored only together with region information and only when its region id
	 * matches; otherwise it is requested again by the redraw.
	 */
	@Override
	synchronized public void loadState(Bundle savedInstanceState)
	{
		savedInstanceState.setClassLoader(getClass().getClassLoader());
				
		regionInformation = null;
		regionImage = null;
		if(savedInstanceState.containsKey("regionInformation"))
		{
			regionInformation = new RegionInformation(savedInstanceState.getBundle("regionInformation"));
			
			if(savedInstanceState.containsKey("regionImage"))
			{
				regionImage = new RegionImage(savedInstanceState.getBundle("regionImage"));
				if(!regionImage.regionId.equals(regionInformation.id))
				{
					regionImage = null;
				}
			}
		}
		
		redrawTabContent();
	}
	
	@Override
	public void onOffline()
	{
		// Polling stops first so no request is sent while state is cleared; the redraw then shows
		// the offline view.
		stopMapUpdater();
		
		loggedIn = false;
		regionImage = null;
		regionInformation = null;

		isRegionImageNew = false;

		redrawTabContent();
	}
	
	@Override
	public void onOnline()
	{	
		// The flag must be set before startMapUpdater, which does nothing while logged out.
		loggedIn = true;
		
		// Redraw maps tab
		if (activity.tabHost.getCurrentTab() == MainActivity.TAB_MAP || activity.tabHost.getCurrentTab() == MainActivity.TAB_CHAT)
		{
			redrawTabContent();
		}
		
		// restart map updater
		stopMapUpdater();
		startMapUpdater();
	}
	
	/**
	 * Returns null until region information has arrived.
	 */
	public String getRegionName()
	{
		if(regionInformation != null)
		{
			return regionInformation.regionName;
		}
		
		return null;
	}
	
	/**
	 * Gives e.g. "Foo 128, 65, 22", or only the name while the position is unknown; returns null
	 * if anything throws, such as missing region information.
	 */
	private String getRegionNameWithPosition()
	{
		try
		{
			String regionNameWithPosition = "";
			if(myPosition != null)
			{
				regionNameWithPosition = " " + Math.round(myPosition[0]) + ", "
										     + Math.round(myPosition[1]) + ", " 
									         + Math.round(myPosition[2]);
			}
			
			regionNameWithPosition = regionInformation.regionName
										+ regionNameWithPosition;
			
			return regionNameWithPosition;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
