/*
 * A ViewPager that asks an optional SwipeOutListener whether a left or right swipe may complete.
 * onInterceptTouchEvent stores the X of each ACTION_DOWN. onTouchEvent compares the lift X against
 * it and, for a direction the listener refuses, rewrites the lift into ACTION_CANCEL before
 * passing it to super. With no listener, both directions are allowed.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager
{

	private Context context;
	float startX;
	float swipeOffset = 0;
	SwipeViewPager.SwipeOutListener swipeOutListener;
	
	public SwipeViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	private boolean canSwipeLeft()
	{
		// A null listener means no restriction, so both checks return true.
		return swipeOutListener != null ? swipeOutListener.isLeftSwipeAllowed() : true;
	}

	private boolean canSwipeRight()
	{
		return swipeOutListener != null ? swipeOutListener.isRightSwipeAllowed() : true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// The start X is stored only here, so a gesture whose down event skips this method
				// compares against an older value.
				startX = event.getX();
				break;
		}

		return super.onInterceptTouchEvent(event);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		float endX = event.getX();
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE:
				// Moves are not passed to super.onTouchEvent; only non-move events reach the
				// pager's own touch handling.
				return false;			

			case MotionEvent.ACTION_UP:
				// A finger moving rightward (startX 200, endX 320) is logged as "swipe left" and
				// checked with canSwipeLeft. If refused, super receives a cancel instead of a
				// lift. Equal X values check neither direction.
				if (endX > startX)
				{
					Log.d("LOG_PAGER_READINGS", "swipe left");
					if (!canSwipeLeft())
						event.setAction(MotionEvent.ACTION_CANCEL);
				}
				else if (endX < startX)
				{
					Log.d("LOG_PAGER_READINGS", "swipe right");
					if (!canSwipeRight())
						event.setAction(MotionEvent.ACTION_CANCEL);
				}
				break;			

		}
			
		return super.onTouchEvent(event);
	}	
	

	public void setOnSwipeOutListener(SwipeOutListener listener)
	{
		swipeOutListener = listener;
	}
	
	public interface SwipeOutListener
	{
		public boolean isLeftSwipeAllowed();
		public boolean isRightSwipeAllowed();
	}

}
