/*
 * Draws a cover over an image: transparent when open, solid black when closed, and while closing a
 * black frame around a circular hole that shrinks over the duration. close() records the start
 * time, and each draw pass works out the radius from the clock and invalidates again until the
 * state becomes closed.
 */
package com.zentenia.controlls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

public class CircleGatesAnimator extends ImageView {
	/**
	 * Closing animation length in milliseconds; elapsed time divided by this gives the progress k.
	 */
	private float duration = 700;
	private Paint paint = new Paint();
	private long startTime;
	private long interval;
	private long curTime;
	public CircleGatesAnimator(Context context) {
		super(context);
	}

	public CircleGatesAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleGatesAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int state = STATE_OPEN;
	public final static int STATE_OPEN = 1;
	public final static int STATE_CLOSED = 0;
	public final static int STATE_CLOSING = 2;

	public void close(){
		state=STATE_CLOSING;
		// The draw pass measures elapsed time from this stamp, so calling close again restarts the
		// animation.
		startTime = new Date().getTime();
		this.invalidate();
	}

	public void open(){
		state=STATE_OPEN;
		this.invalidate();
	}
	public void hide(){
		//hide
		this.setVisibility(View.INVISIBLE);
		state=STATE_OPEN;
	}
	public void show(){
		this.setVisibility(View.VISIBLE);
		state=STATE_CLOSED;
	}
	public boolean isGatesClosed(){
		return state==STATE_CLOSED;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if(state==STATE_OPEN){
			canvas.drawColor(Color.TRANSPARENT);
			Log.d("circle", "state_open");
		}

		if(state==STATE_CLOSED){
			canvas.drawColor(Color.BLACK);
			Log.d("circle", "state_closed");
		}
		if(state==STATE_CLOSING){
			curTime = new Date().getTime();
			interval = curTime-startTime;
			// With width 400 at 350 ms elapsed, k = 0.5 and r = 400 - 200 = 200; at 0 ms the hole
			// is the full width.
			float k = interval/duration;
			float r = this.getWidth() - this.getWidth()*k;
			Log.d("circle", "state_closing k = "+k+" r = "+r);

			Path path = new Path();
			// Set a rectangle that we want to draw
			path.addRect(0,0, this.getWidth(), this.getHeight(), Path.Direction.CW);
			// Set a circle
			path.addCircle(this.getWidth() / 2,this.getHeight()/2, r,Path.Direction.CCW);
			// The rectangle is clockwise and the circle counter-clockwise, so under the default
			// winding fill the circle stays unpainted and only the area around it is drawn.
			canvas.drawPath(path, paint);
			if(interval/duration>1){
				state=STATE_CLOSED;
			}

			// Invalidating on every closing frame keeps the animation running, and after the
			// switch to closed it schedules one more pass that paints solid black.
			this.invalidate();
		}
	}



}
