/*
 * A ViewPager whose swipes can be limited by a Side value: ALL lets every touch through, NONE
 * blocks every touch, RIGHT blocks rightward moves and LEFT blocks leftward moves. Both the
 * intercept and touch paths go through isTouchAllowed. On ACTION_DOWN it stores the X coordinate,
 * and each later ACTION_MOVE is judged by its offset from that X.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.ui.dialogs.Side;

public class DirectionViewPager extends ViewPager {

    private float startX;
    private Side allowedDirection = Side.ALL;

    public DirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns whether the touch event may reach the pager for the allowed swipe direction.
     */
    private boolean isTouchAllowed(MotionEvent event) {
        if (allowedDirection == Side.ALL)
            return true;

        if (allowedDirection == Side.NONE )
            return false;

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            // This stored X is the only reference the move check below uses, so each gesture is
            // judged from its own down point.
            startX = event.getX();
            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float diffX = event.getX() - startX;
                // From startX 100, a move to 130 gives diffX 30; with RIGHT allowed as the blocked
                // side, this returns false.
                if (diffX > 0 && allowedDirection == Side.RIGHT) {
                    return false;
                } else if (diffX < 0 && allowedDirection == Side.LEFT) {
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the touch is refused, the && skips super, so the pager never receives the event.
        return isTouchAllowed(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isTouchAllowed(ev) && super.onTouchEvent(ev);
    }

    public void setAllowedSwipeDirection(Side direction) {
        // The new value takes effect from the next touch event.
        allowedDirection = direction;
    }
}
