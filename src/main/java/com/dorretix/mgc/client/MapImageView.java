/*
 * Draws a square mini-map over the image view, scaling each avatar's relative position from a
 * 0–256 grid onto the largest square that fits centred in the canvas clip bounds. Avatars that are
 * neither friends nor oneself are drawn first, then friends, then oneself, so later markers cover
 * earlier ones. Each marker's shape comes from the sign of its elevation: an up arrow, a down
 * arrow or a circle. Oneself also gets three chat-range circles. A thick black frame drawn last
 * hides anything plotted outside the square. The avatar list is shared with the caller and is
 * locked for the whole plotting pass.
 */
package com.dorretix.mgc.client;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;

import java.util.ArrayList;

public class MapImageView extends ImageView {
	private MainActivity activity;
	/**
	 * Held by reference from the constructor, so the caller's later changes appear on the next
	 * draw; onDraw synchronizes on this list, so writers should lock it too.
	 */
	private ArrayList<AvatarInfo> nearbyAvatars;
	private float mapPointRadiusRound;
	/**
	 * getDimension returns pixels, so the arrow size is one pixel larger than the circle radius.
	 */
	private float mapPointRadiusArrow;
	private Paint paintMe;
	private Paint paintFriends;
	private Paint paintOthers;
	private Paint paintUnknown;
	private Paint paintBorder;
	private Paint paintBorderOthers;
	private Paint paintChatArea;
	private Paint paintThickBlack;

	public MapImageView(MainActivity activity, ArrayList<AvatarInfo> nearbyAvatars) {
		super(activity);
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		this.activity = activity;
		this.nearbyAvatars = nearbyAvatars;
		super.setAdjustViewBounds(true);
		mapPointRadiusRound = activity.getResources().getDimension(R.dimen.mapPointRadius);
		mapPointRadiusArrow = mapPointRadiusRound+1;
		paintMe = new Paint();
		paintMe.setColor(activity.getResources().getColor(R.color.chat_entryNameSelf));
		paintMe.setAntiAlias(true);
		paintMe.setStyle(Style.FILL);
		paintMe.setAlpha(255);
		paintFriends = new Paint(paintMe);
		paintFriends.setColor(activity.getResources().getColor(R.color.chat_entryNameFriends));
		paintOthers = new Paint(paintMe);
		paintOthers.setColor(activity.getResources().getColor(R.color.chat_entryNameSomeone));
		paintUnknown = new Paint(paintMe);
		paintUnknown.setARGB(255, 255, 255, 255);
		paintBorder = new Paint();
		paintBorder.setARGB(255, 255, 255, 255);
		// One density-independent pixel converted to device pixels, e.g. 3 px at a density of 3.0.
		paintBorder.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
		paintBorder.setAntiAlias(true);
		paintBorder.setStyle(Style.STROKE);
		paintBorderOthers = new Paint(paintBorder);
		paintBorderOthers.setAlpha(255);
		paintChatArea = new Paint();
		paintChatArea.setColor(activity.getResources().getColor(R.color.chat_entryNameSelf));
		paintChatArea.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics)); 
		paintChatArea.setStyle(Style.STROKE);
		paintChatArea.setAlpha(128); // more transparent
		paintThickBlack = new Paint();
		paintThickBlack.setARGB(255, 0, 0, 0);
		// No stroke width here; onDraw sets it on every draw from the current map scale.
		paintThickBlack.setStyle(Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = canvas.getClipBounds();
		
		int iWidth = bounds.right-bounds.left;
		int iHeight = bounds.bottom-bounds.top;
		// The map is the largest centred square: for bounds of 1080x1920 the size is 1080, with
		// offsets 0 and 420, originY = 1500 and relative256 = 1080/256 = 4.21875.
		int mapSize = (iWidth < iHeight)? iWidth: iHeight;
		int mapXOffset = (iWidth-mapSize)/2;
		int mapYOffset = (iHeight-mapSize)/2;
		int originX = bounds.left+mapXOffset;
		// Origin is the square's bottom-left corner, so larger grid y values are drawn higher up
		// the screen.
		int originY = bounds.top+mapYOffset+mapSize; // because y-axis is flipped
		float relative256 = mapSize/(float)256;
		
		// The same lock guards all three passes, so the list can't change between finding oneself
		// and drawing.
		synchronized (nearbyAvatars) {
			AvatarInfo me = null;
			// find oneself first in list
			for (AvatarInfo i: nearbyAvatars) {
				if (activity.myUuid.equals(i.uuid)) {
					me = i;
					break;
				}
			}
			// display friends and others first, so that they get pushed to the background
			for (AvatarInfo i: nearbyAvatars) {
				// Friends and oneself are skipped here; the next two passes draw them on top.
				if (!activity.contactsController.isFriend(i) && !activity.myUuid.equals(i.uuid)) {
					float xPos = originX+i.relativePosition[0]*relative256;
					float yPos = originY-i.relativePosition[1]*relative256;
					// An avatar with an empty internal name gets the white marker instead of the
					// "someone" colour.
					if (i.getNameInternal().length() > 0) {
						drawAvatarPosition(canvas, xPos, yPos, i.elevation, paintOthers);
					} else {
						drawAvatarPosition(canvas, xPos, yPos, i.elevation, paintUnknown);
					}
				}
			}
			for (AvatarInfo i: nearbyAvatars) {
				if (!activity.contactsController.isFriend(i)) continue;
				float xPos = originX+i.relativePosition[0]*relative256;
				float yPos = originY-i.relativePosition[1]*relative256;
				if (i.getNameInternal().length() > 0) {
					drawAvatarPosition(canvas, xPos, yPos, i.elevation, paintFriends);
				} else {
					drawAvatarPosition(canvas, xPos, yPos, i.elevation, paintUnknown);
				}
			}
			// display my own position AFTER everybody else
			if (me!=null) {
				float xPos = originX+me.relativePosition[0]*relative256;
				float yPos = originY-me.relativePosition[1]*relative256;
				// Elevation 0 is passed for oneself, so the own marker is always a circle.
				drawAvatarPosition(canvas, xPos, yPos, 0, paintMe);
				// Rings at radii 10, 20 and 100 grid units, e.g. 42.2, 84.4 and 421.9 px at a
				// scale of 4.21875.
				canvas.drawCircle(xPos, yPos, 10*relative256, paintChatArea);
				canvas.drawCircle(xPos, yPos, 20*relative256, paintChatArea);
				canvas.drawCircle(xPos, yPos, 100*relative256, paintChatArea);
			}
		}
		// draw black map border/frame
		int bigRadius = (int) Math.floor(100*relative256);
		if (bigRadius%2 == 1) bigRadius++; // make it even
		int borderRadius = bigRadius/2;
		paintThickBlack.setStrokeWidth(bigRadius);
		// A stroke is centred on the rectangle's edges, so pushing the rectangle out by half the
		// stroke width puts the inner edge of the black band on the map square's edge. The even
		// width keeps that half exact, and the band covers markers and rings that fall outside the
		// map.
		canvas.drawRect(originX-borderRadius-1, originY-mapSize-borderRadius+1, 
				originX+mapSize+borderRadius+1, originY+borderRadius+1, paintThickBlack);
	}

	/**
	 * The white outline is stroked first and the fill drawn over it, so only the outer half of the
	 * outline stays visible.
	 */
	private void drawAvatarPosition(Canvas canvas, float xPos, float yPos, int elevation, Paint paint) {
		if (elevation > 0) { // if avatar is higher than me, draw arrow pointing up
			Path path = new Path();
			// An arrowhead pointing up: two bottom corners, a notch just below the centre, and the
			// tip above it (smaller y is higher on screen).
			path.moveTo(xPos-mapPointRadiusArrow, yPos+mapPointRadiusArrow);
			path.lineTo(xPos, yPos+1);
			path.lineTo(xPos+mapPointRadiusArrow, yPos+mapPointRadiusArrow);
			path.lineTo(xPos, yPos-mapPointRadiusArrow);
			path.close();
			canvas.drawPath(path, paintBorder);
			canvas.drawPath(path, paint);
		} else if (elevation < 0) { // if avatar is lower than me, draw arrow pointing down
			Path path = new Path();
			// The mirror image: the tip below the centre, a notch just above it, and two top
			// corners.
			path.moveTo(xPos, yPos+mapPointRadiusArrow);
			path.lineTo(xPos+mapPointRadiusArrow, yPos-mapPointRadiusArrow);
			path.lineTo(xPos, yPos-1);
			path.lineTo(xPos-mapPointRadiusArrow, yPos-mapPointRadiusArrow);
			path.close();
			canvas.drawPath(path, paintBorder);
			canvas.drawPath(path, paint);
		} else { // if it's equal, draw a circle
			canvas.drawCircle(xPos, yPos, mapPointRadiusRound, paintBorder);
			canvas.drawCircle(xPos, yPos, mapPointRadiusRound, paint);
		}
	}
	
}
