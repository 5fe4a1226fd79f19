/*
 * Draws a round progress indicator: a filled disc, a ring that fills clockwise from the top as a
 * pie wedge, and the cancel glyph in the middle, or a second glyph once the fraction reaches 1.
 * Callers set progress as a percent through setPercentage, which posts the change to a Handler and
 * then redraws. When the background color is transparent, drawing goes to an offscreen bitmap
 * sized in onSizeChanged, where CLEAR-mode shapes cut holes. That bitmap is then drawn onto the
 * real canvas at alpha 220.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.belribex.R;

import org.linphone.LinphoneManager;

public class ProgressArcView extends View {

	/**
	 * Drawn as text with paint, so the glyph depends on the typeface that init sets when
	 * LinphoneManager.font_awesome is non-null.
	 */
	private String cancelSymbol = "\uf04d";

	private Paint paint;
	private Paint backgroundpaint;
	
	private Canvas tempCanvas;
	private Bitmap bitmap;

	/**
	 * Kept as a fraction of 1, so setPercentage(40) stores 0.4, which onDraw turns into a 144
	 * degree wedge; 1.0 or more selects the finished drawing.
	 */
	private float percentage = 0f;
	/**
	 * Bound to the looper of the thread that builds the view, so the posted updates in
	 * setPercentage run there.
	 */
	private Handler mHandler = new Handler();

	private RectF rect;
	private RectF backgroundrect;
	private RectF backgroundrect_border;
	
	public ProgressArcView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		init();
	}

	public ProgressArcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	public ProgressArcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public ProgressArcView(Context context) {
		super(context);
		
		init();
	}

	public void setBackgrColor(int color) {
		backgroundpaint.setColor(color);
		
		// onDraw compares against this same transparent color to decide whether to draw offscreen,
		// so the paint mode and the canvas choice stay in step.
		if(color == getResources().getColor(android.R.color.transparent)) {
			backgroundpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			backgroundpaint.setXfermode(null);
		}
	}
	
	public void setDrawColor(int color) {
		paint.setColor(color);
	}

	private void init() {
		
		paint = new Paint();
		paint.setColor(getContext().getResources().getColor(R.color.text_contrast));
		paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if(LinphoneManager.font_awesome != null){
			paint.setTypeface(LinphoneManager.font_awesome);
		}

		backgroundpaint = new Paint();
		backgroundpaint.setColor(getResources().getColor(
				android.R.color.transparent));
		backgroundpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		backgroundpaint.setAntiAlias(true);
        backgroundpaint.setStyle(Paint.Style.FILL);
        if(LinphoneManager.font_awesome != null){
			backgroundpaint.setTypeface(LinphoneManager.font_awesome);
		}
		
		rect = new RectF();
		backgroundrect = new RectF();
		backgroundrect_border = new RectF();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		try {
			// Rebuilt on every size change. If createBitmap throws, for example on a zero width,
			// the bitmap and tempCanvas from before are kept.
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);				
			tempCanvas = new Canvas(bitmap);
		} catch(Exception e) {}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Side of the largest square that fits, taken from the smaller of width and height; every
		// shape is placed inside it from the top-left corner.
		int dimenson = getWidth();
		if(dimenson > getHeight())
			dimenson = getHeight();
		
		// With a side of 100, the inner disc is 75 at offset 12 and the border disc is 90 at
		// offset 5.
		int negBackgrDimension = (int)(0.75 * dimenson);
		int pos2Back = (dimenson-negBackgrDimension)/2;
		
		int negBorderDimension = (int)(0.9 * dimenson);
		int pos2Border = (dimenson-negBorderDimension)/2;
		
		rect.set(0, 0, dimenson, dimenson);
		
		backgroundpaint.setTextSize((float)(0.7*dimenson));
		paint.setTextSize((float)(0.5*dimenson));

		backgroundrect.set(pos2Back, pos2Back, pos2Back
				+ negBackgrDimension, pos2Back + negBackgrDimension);

		backgroundrect_border.set(pos2Border, pos2Border, pos2Border
				+ negBorderDimension, pos2Border + negBorderDimension);

		Canvas calcCanvas = canvas;

		if (backgroundpaint.getColor() == getResources().getColor(
				android.R.color.transparent))
			calcCanvas = tempCanvas;
		
		calcCanvas.drawArc(rect, -90, 360, true, paint);
		
		// The draw order makes the ring. The border disc covers all but a 5% rim, the wedge
		// repaints part of it, and the inner disc covers the centre again, so progress shows only
		// between 75% and 90% of the side.
		if(percentage < 1.0f) {
			// Draw border background
			calcCanvas.drawArc(backgroundrect_border, -90, 360, true, backgroundpaint);

			// Draw percentage
			if(percentage != 0)
				calcCanvas.drawArc(rect, -90, percentage*360, true, paint);
	
			// Draw inner background
			calcCanvas.drawArc(backgroundrect, -90, 360, true, backgroundpaint);
			
			// draw cancel symbol
			calcCanvas.drawText(cancelSymbol, (float) (0.25 * dimenson), (float) (0.725 * dimenson), paint);
		} else {
			// In backgroundpaint, so with the transparent background this glyph is cut out of the
			// full disc instead of painted.
			calcCanvas.drawText("\uf00c", (float) (0.15 * dimenson), (float) (0.8 * dimenson), backgroundpaint);
		}
		
		if (backgroundpaint.getColor() == getResources().getColor(
				android.R.color.transparent)) {
			Paint alphaPaint = new Paint();
			// 220 of 255, so the offscreen result is drawn slightly see-through.
			alphaPaint.setAlpha(220);
			canvas.drawBitmap(bitmap, 0, 0, alphaPaint);
		}
	}
	
	public void clear() {
		// Does not redraw; the reset shows on the next onDraw.
		percentage = 0f;
	}

	public void setCancelSymbol(String cancelSymbol) {
		this.cancelSymbol = cancelSymbol;
	}

	public void setStartPercentage(float percentage) {
		// Same percent scale as setPercentage, but stored at once without a redraw.
		this.percentage = percentage/100.0f;
	}
	
	public void setPercentage(final float percentage) {
		// Posting lets callers on other threads update progress; the update and invalidate then
		// run together on the Handler's thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ProgressArcView.this.percentage = percentage/100.0f;
				invalidate();
			}
		});
	}
}
