/*
 * A ViewPager whose swiping can be switched off and whose layout passes can be held back. While
 * paging is disabled, touch handling, interception and horizontal-scroll checks all answer false,
 * so the pager neither pages nor claims gestures. While setIgnoreUpdateLayout(true) is in force,
 * onLayout does nothing and records that it skipped. updateLayoutIfNeed lifts the hold and calls
 * requestLayout only when a pass was skipped, and lastUpdateTime records when the last real layout
 * ran.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.linphone.oldmediastream.Log;

public class GlobalViewPager extends ViewPager {
    private boolean isPagingEnabled = true;
    public GlobalViewPager(Context context) {
        super(context);
    }

    public GlobalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private boolean              isIgnoreUdateLayout = false;
    private boolean              isSkipedUdateLayout = false;
    private long                 lastUpdateTime    = 0;
    public void setIgnoreUpdateLayout(boolean ignore){
        isIgnoreUdateLayout = ignore;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The short-circuit keeps super from seeing the event at all while paging is disabled.
        return isPagingEnabled && super.onTouchEvent(event);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // intercept starts true, so if super throws the catch leaves it true and the pager takes
        // the gesture; otherwise the result is true only when paging is enabled and super
        // intercepts.
        boolean intercept = true;
        try{
            if(isPagingEnabled && super.onInterceptTouchEvent(event))
                return intercept;
            intercept = false;
        }catch(Exception ex){
            
        }
        return intercept;
    }
    
    @Override
    public boolean canScrollHorizontally(int direction) {
        if(!isPagingEnabled)
            return false;
        return super.canScrollHorizontally(direction);
    }
    
    public synchronized boolean getPagingEnabled() {
        return isPagingEnabled;
    }

    public synchronized void setPagingEnabled(boolean enabled) {
        Log.i("GlobalViewPager->setPagingEnabled: " + enabled);
        isPagingEnabled = enabled;
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
    
    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        super.updateViewLayout(view, params);
    }
    
    public boolean isSkipedUdateLayout(){
        return isSkipedUdateLayout;
    }
    
    public void updateLayoutIfNeed(){
        // The hold is lifted first so that the layout pass caused by requestLayout is not skipped
        // again.
        setIgnoreUpdateLayout(false);
        if(isSkipedUdateLayout){
            requestLayout();
        }
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(isIgnoreUdateLayout){
            isSkipedUdateLayout = true;
            return;
        }
        isSkipedUdateLayout = false;
        // Set only on passes that really lay out children, in milliseconds from
        // System.currentTimeMillis.
        lastUpdateTime = System.currentTimeMillis();
        super.onLayout(changed, l, t, r, b);
    }
    
    public long getLastUpdateTime(){
        return lastUpdateTime;
    }
}
