package org.linphone.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks the text to fit the view, never above the size set at creation nor below half of it.
 */
public class AutoSizeTextView extends TextView {


    private float maxTextSize = 0;
    private Paint mTestPaint;

    public AutoSizeTextView(Context context,AttributeSet attrs) {
        super(context, attrs);


        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());

        //max size defaults to the initially specified text size
        maxTextSize = this.getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,final int before, final int after) {

        refitText(this.getWidth(), this.getHeight());
        super.onTextChanged(text, start, before, after);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Height-only changes do not refit.
        if (w != oldw)
            refitText(this.getWidth(), this.getHeight());
    }

    //binary search for the largest text size that fits the given bounds
    private float getOptimizedTextSize(String text,int textWidth,int textHeight){
        int targetWidth = textWidth - this.getPaddingLeft() -this.getPaddingRight();

        //hard-code a percentage of textHeight, based on the likely height
        //since u won't necessarily want your text to extend up to the borders of the view
        int targetHeight = (textHeight - this.getPaddingTop() -this.getPaddingBottom()) * 7/10;

        mTestPaint.set(this.getPaint());

        // Binary search over 2 to 90 px, ending once hi and lo are within 0.5 px. If no size fits,
        // 2 is returned.
        float hi = 90;
        float lo = 2;
        final float threshold = 0.5f;// How close we have to be

        while ((hi - lo) > threshold) {
            float size = (hi+lo)/2;
            mTestPaint.setTextSize(size);
            // The height test uses 70% of the content height. For example, 100 px with no padding
            // rejects sizes of 70 and up.
            if(mTestPaint.measureText(text) >= targetWidth)
                hi = size; //too big
            else if (size >= targetHeight)
                hi = size; //too big
            else
                lo = size;
        }

        return lo;
    }


    private void refitText(int textWidth, int textHeight) {
        // Width is 0 before the first layout, so text changes arrive before sizing is skipped.
        if (textWidth <= 0)
            return;

        // An empty string measures zero width, so this result is bounded by height only. The
        // smaller of the two results is used.
        float textSize1 = getOptimizedTextSize("",textWidth, textHeight);

        float textSize2 = getOptimizedTextSize(this.getText().toString(),textWidth, textHeight);

        float textSize = textSize2 < textSize1?textSize2 : textSize1;
        if (maxTextSize < textSize) textSize = maxTextSize;
        // The floor is applied after the cap, so the text may overflow rather than drop below half
        // the initial size.
        if(maxTextSize / 2 > textSize) textSize = maxTextSize / 2;
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }   

    @Override
    protected void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = this.getMeasuredHeight();
        refitText(parentWidth, parentHeight);
        this.setMeasuredDimension(parentWidth, parentHeight);
    }
}
