/*
 * Shows one tile per health sensor, laid out as a grid by a GridOrganiser, and turns a tap on a
 * tile into a selection or a properties view. The painter list and the organiser are static, so
 * every SensorGrid in the process shares them. Each access to the list holds a lock on it, and
 * each change to its size is passed on to go.setElements. onDraw and onTouchEvent both call
 * go.calculate and centre the grid with the same offset, so taps land on the tiles as drawn.
 */
package com.talmenia.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talmenia.android.GridOrganiser;
import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.bluetooth.HealthSensorPainter;

import companion.talmenia.www.companion.Monitor;
import companion.talmenia.www.companion.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SensorGrid extends View {
	/**
	 * Created by the first instance only, and kept for later ones.
	 */
	protected static GridOrganiser go;
	protected static ArrayList<HealthSensorPainter> hsp;
	/**
	 * Passed to go.setElements together with each new element count.
	 */
	protected double ratio = 1.1;
	protected Bitmap heart;
	
	public SensorGrid( Context context, AttributeSet attrs ) {
		super( context, attrs );
		if( go == null ) {
			go = new GridOrganiser();
			go.setSpacing(4, 4);
		}
		if( hsp == null ) {
			hsp = new ArrayList<HealthSensorPainter>();
		}
		// Rendered once per instance and shared by every painter this instance creates.
		heart = getBitmapFromVectorDrawable(this.getContext(), R.drawable.ic_heart);
	}
	
	public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
	    Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, drawableId);
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        drawable = (DrawableCompat.wrap(drawable)).mutate();
	    }

	    // The bitmap takes the drawable's intrinsic size, and Bitmap.createBitmap throws if either
	    // size is zero or less.
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}

	public void addSensor(HealthSensor sensor) {
		synchronized( hsp ) {
			// Matching is by identity, so adding the same sensor object twice has no effect.
			if( findSensor(sensor) == null ) {
				HealthSensorPainter h = new HealthSensorPainter(sensor,heart);
				hsp.add(h);			
				go.setElements(hsp.size(),ratio);
			}
		}
	}
	
	public void removeSensor(HealthSensor sensor) {
		synchronized( hsp ) {
			for( HealthSensorPainter h : hsp ) {
				if( h.getSensor() == sensor ) {
					// The loop breaks right after the removal, so it never reads from the changed
					// list again.
					hsp.remove(h);
					go.setElements(hsp.size(),ratio);
					break;
				}
			}
		}
	}
	
	// require sensors array list, remove, add sensors accordingly
	public void sensors(ArrayList<HealthSensor> sensorList) {
		// First removes painters whose sensor is missing from sensorList (contains uses equals),
		// then adds a painter for each sensor not yet shown (matched by identity). The element
		// count is updated once at the end.
		synchronized( hsp ) {
			Iterator<HealthSensorPainter> it = hsp.iterator();
			while( it.hasNext() ) {
				HealthSensorPainter e = it.next();
				if( !sensorList.contains(e.getSensor()) ) {
					it.remove();
				}
			}
			for( HealthSensor hs : sensorList ) {
				if( findSensor(hs) == null ) {
					HealthSensorPainter h = new HealthSensorPainter(hs,heart);
					hsp.add(h);
				}
			}
			go.setElements(hsp.size(),ratio);
		}
	}
	
	private Object findSensor(HealthSensor hs) {
		// Callers already hold this lock, and Java monitors are reentrant, so taking it again here
		// does not block.
		synchronized( hsp ) {
			for( HealthSensorPainter hp : hsp ) {
				if( hp.getSensor() == hs ) {
					return hp;
				}
			}
			return null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		go.setDimensions(getWidth(),getHeight());
		synchronized( hsp ) {
			if( hsp.size() <= 0 ) {
				// no sensors yet: draw placeholder tiles
				go.setElements(6, ratio);
				go.calculate();
				HealthSensorPainter h = new HealthSensorPainter(null,heart);
				// Offset that centres the grid when it is smaller than the view. Touch handling
				// uses the same offset.
				float dx = (float)(0.5 * (getWidth() - go.getWidth()));
				float dy = (float)(0.5 * (getHeight() - go.getHeight()));
				for( int i = 0; i < go.elementCount(); i++ ) {
					float[] bbox = go.fbboxOf(i);
					h.draw( canvas, bbox[0] + dx, bbox[1] + dy, bbox[2] + dx, bbox[3] + dy );
				}
			} else {
				go.calculate();
				float dx = (float)(0.5 * (getWidth() - go.getWidth()));
				float dy = (float)(0.5 * (getHeight() - go.getHeight()));
				for( int i = 0; i < hsp.size(); i++ ) {
					float[] bbox = go.fbboxOf(i);
					hsp.get(i).draw( canvas, bbox[0] + dx, bbox[1] + dy, bbox[2] + dx, bbox[3] + dy );
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getActionMasked();
		// Always returning true keeps the whole gesture coming to this view, since ACTION_DOWN
		// must be consumed for ACTION_UP to arrive. Only ACTION_UP acts.
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN: 
			break;	
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			synchronized( hsp ) {
				float x = event.getX();
				float y = event.getY();
				if( hsp.size() > 0 ) {
					go.calculate();
					float dx = (float)(0.5 * (getWidth() - go.getWidth()));
					float dy = (float)(0.5 * (getHeight() - go.getHeight()));
					for( int i = 0; i < hsp.size(); i++ ) {
						float[] bbox = go.fbboxOf(i);
						if( x >= bbox[0] + dx && x <= bbox[2] + dx && y >= bbox[1] + dy && y <= bbox[3] + dy ) {
							// Tapping the tile of the person already in focus opens that person's
							// properties; any other tile is passed to Monitor.select. Only the
							// first tile that contains the point counts.
							if( Monitor.focus_person != null && Monitor.focus_person.equals(hsp.get(i).getSensor().getPerson().getName()) ) {
								hsp.get(i).getSensor().getPerson().showProps(getContext());
							} else {
								Monitor.select(hsp.get(i).getSensor());
							}
							break;
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}
}
