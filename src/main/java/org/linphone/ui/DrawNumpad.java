/*
 * Custom Android View that draws a 3-column by 5-row keypad of circular buttons on a Canvas and
 * handles touch itself, with no child Views. The layout depends on the mode: in-call controls, a
 * dialer with call and erase buttons, or incoming-call answer and hang-up buttons. setMode builds
 * a tree of DrawItem objects under mainContainer. onDraw lays out the 15 top cells with calcGrid
 * whenever the measured size changes, then walks the tree to draw. onTouch hit-tests that same
 * tree to select items, drive DTMF tones, and fire click or long-click callbacks. Digits type into
 * an AddressText widget that is pushed in through setAddressWidget.
 */
package org.linphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.belribex.R;
import com.belribex.cti.util.PhoneUtilsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.CTICall;
import org.linphone.DialerFragment;
import org.linphone.InCallFragment;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.oldmediastream.Log;

public class DrawNumpad extends View implements View.OnTouchListener, View.OnLongClickListener, AddressAware {
	/**
	 * Layout modes passed to setMode; each one decides which items init places in the 15 grid
	 * cells.
	 */
	public static final int MODE_INCALL = 0;
	public static final int MODE_MAIN = 1;
	public static final int MODE_INCOMING_CALL = 2;

	/**
	 * Only read in init and in digit handlers, so changing it needs setMode to rebuild the items.
	 */
	private int mode = MODE_INCALL ;

	/**
	 * Read from the play_dtmf XML attribute, where 1 (the default) means true, and copied into
	 * every digit by init.
	 */
	private boolean mPlayDtmf;
	/**
	 * Set by the 300 ms long-press runnable and cleared on each ACTION_DOWN; while true, ACTION_UP
	 * does not fire a click and digit clicks may leave the tone running.
	 */
	private boolean isLongClicked = false;
	private Runnable longClickRunnable;


	/**
	 * Root of the item tree; after init it holds exactly 15 children, indexed row * 3 + column.
	 */
	private DrawItemContainer mainContainer = new DrawItemContainer();

	/**
	 * Last measured size used for layout; zero forces onDraw to run calcGrid again, which setMode
	 * relies on.
	 */
	private float lastSizeW = 0;
	private float lastSizeH = 0;
	/**
	 * Stroke width in pixels for lines and circle borders; init sets it to 1 dp converted to
	 * pixels.
	 */
	private float borderWidth = 1;
	/**
	 * Paint that uses the icon font; every item drawn with isSymbol true shares it, so each draw
	 * must reset its colour and style first.
	 */
	private Paint belribexFont = null;

	public static Typeface open_sans = Typeface.create("open_sans", Typeface.NORMAL);
	public static Typeface font_awesome;

	/**
	 * Remembers where the current gesture went down and up; the click and long-click paths
	 * hit-test these points again.
	 */
	private PositonTouch lastTouchPosition = new PositonTouch();
	/**
	 * Handler bound to the thread that creates the view; it runs the delayed long press and posts
	 * redraws from the animation timer thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Shared by all items so that blinking animations together invalidate at most once per
	 * redrawPeriod milliseconds.
	 */
	private long lastRedraw = 0;
	private final long redrawPeriod = 30;
	private boolean isShowLines = false;

	public DrawNumpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawNumpad);
		mPlayDtmf = a.getInt(R.styleable.DrawNumpad_play_dtmf, 1) == 1;
		a.recycle();
	}

	public DrawNumpad(Context context, boolean playDtmf) {
		super(context);
		mPlayDtmf = playDtmf;
	}


	/**
	 * The constructors create no items. Call this before the view is used: it empties the tree,
	 * zeroes the cached size so the next onDraw re-runs calcGrid, rebuilds items through init, and
	 * redraws.
	 */
	public void setMode(int val){
		mode  = val;
		mainContainer.getChilds().clear();
		lastSizeW = 0;
		lastSizeH = 0;
		init();
		invalidate();
	}

	private Paint mainPaint = new Paint();


	/**
	 * Scales the paint's text size so that text fits in desiredWidth, but never enlarges it.
	 * Example: size 40 with text 200 px wide and desired width 100 gives 40 * 100 / 200 = 20; a
	 * desired width of 300 would give 60, so 40 is kept.
	 */
	private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
		final float testTextSize = paint.getTextSize();
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		float desiredTextSize = testTextSize * desiredWidth / bounds.width();
		paint.setTextSize(desiredTextSize < testTextSize ? desiredTextSize : testTextSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Grid layout only re-runs when the measured size changes, not on every frame.
		if (getMeasuredWidth() != lastSizeW || getMeasuredHeight() != lastSizeH) {
			lastSizeW = getMeasuredWidth();
			lastSizeH = getMeasuredHeight();
			mainContainer.setSize(getMeasuredWidth(), getMeasuredWidth());
			calcGrid(getMeasuredWidth(), getMeasuredHeight());
		}
		// Fills the top four fifths with white and draws a line at the top and one at that
		// boundary, before the items, so the buttons paint over them. Example: height 500 puts the
		// lower line at 400.
		if(isShowLines){
			float margin = getMeasuredHeight()/5f*4;

			mainPaint.setStyle(Style.FILL);
			mainPaint.setColor(getResources().getColor(android.R.color.white));
			canvas.drawRect(0, 0, getMeasuredWidth(), margin, mainPaint);

			mainPaint.setStyle(Style.STROKE);
			mainPaint.setStrokeWidth(borderWidth);
			mainPaint.setColor(getResources().getColor(R.color.dialler_line));

			canvas.drawLine(0, borderWidth, getMeasuredWidth(), borderWidth, mainPaint);
			canvas.drawLine(0, margin, getMeasuredWidth(), margin, mainPaint);
		}
	    // Draws the whole item tree; each item computes its absolute rectangle here, so
	    // hit-testing only works after one draw.
	    mainContainer.onDarw(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Builds the 15 grid cells for the current mode. It assumes mainContainer is empty, which
	 * setMode ensures.
	 */
	private void init() {

		// The runnable is created once and reused, so removeCallbacks in onTouch can cancel a
		// pending long press by identity.
		if (longClickRunnable == null) {
			longClickRunnable = new Runnable() {
				public void run() {
					isLongClicked = true;
					onLongClick(null);
				}
			};
		}

		setSoundEffectsEnabled(false);
		setOnTouchListener(this);
		// TypedValue converts 1 dp to pixels for the current display density.
		borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

		belribexFont = new Paint();
		belribexFont.setAntiAlias(true);
		belribexFont.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.belribex_icons));

		// Creating elements of our menu
		// 1 =============
		 mainContainer.setVisible(true);
		// Cells 0 to 5 (top two rows) hold digits 1 to 6, except in incoming-call mode where they
		// stay as empty, non-clickable containers.
		if(mode != MODE_INCOMING_CALL) {
			mainContainer.addChild(new DrawItemDigit("Digit1", "1", ""));
			mainContainer.addChild(new DrawItemDigit("Digit2", "2", "ABC"));
			mainContainer.addChild(new DrawItemDigit("Digit3", "3", "DEF"));
			mainContainer.addChild(new DrawItemDigit("Digit4", "4", "GHI"));
			mainContainer.addChild(new DrawItemDigit("Digit5", "5", "JKL"));
			mainContainer.addChild(new DrawItemDigit("Digit6", "6", "MNO"));
		}else
		{
			mainContainer.addChild(new DrawItemContainer());
			mainContainer.addChild(new DrawItemContainer());
			mainContainer.addChild(new DrawItemContainer());
			mainContainer.addChild(new DrawItemContainer());
			mainContainer.addChild(new DrawItemContainer());
			mainContainer.addChild(new DrawItemContainer());
		}
		// 2 =============
		mainContainer.addChild(new DrawItemContainer());
		mainContainer.addChild(new DrawItemContainer());
		mainContainer.addChild(new DrawItemContainer());
		mainContainer.addChild(new DrawItemContainer());
		mainContainer.addChild(new DrawItemContainer());
		mainContainer.addChild(new DrawItemContainer());
		// 3 =============
		mainContainer.addChild(new DrawItemContainer());
		// Cells 6 to 14 are all empty containers at this point and are filled per mode below.
		mainContainer.addChild(new DrawItemContainer());
		mainContainer.addChild(new DrawItemContainer());

		// Setup items for the last row and the in-call buttons
		List<DrawItem> lItemList = mainContainer.getChilds();
		// In-call mode gives cells 6 to 11 an icon sub-container each, to which the digits are
		// later added as siblings; cells 12 to 14 get record, hang-up and dialer. Main mode puts
		// the call type text, call and erase buttons in 12 to 14. Incoming mode puts hang-up in 12
		// and two answer buttons in 14.
		if(mode == MODE_INCALL) {
			// Video button
			((DrawItemContainer) lItemList.get(6)).addChild(new DrawItemContainer("db_container006"));
			// Each sub-container has width and height -1, so it fills its grid cell, and its icon
			// item fills the sub-container.
			DrawItem lItem = new DrawItem("video", "\uefe7", true);
			lItem.setTextSize(42);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(6)).getChilds().get(0)).addChild(lItem);
			// Micro button
			((DrawItemContainer) lItemList.get(7)).addChild(new DrawItemContainer("db_container007"));
			lItem = new DrawItem("micro", "\uefe6", true);
			lItem.setTextSize(42);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(7)).getChilds().get(0)).addChild(lItem);
			// Speaker button
			((DrawItemContainer) lItemList.get(8)).addChild(new DrawItemContainer("db_container008"));
			lItem = new DrawItem("speaker", "\uefe5", true);
			lItem.setTextSize(42);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(8)).getChilds().get(0)).addChild(lItem);

			// Audio route item
			lItem = new DrawItem("audioRoute", "\uf609", true);
			// Audio route sits in the same sub-container as speaker and covers the same area;
			// posToTtem scans children last-first, so audioRoute wins the hit-test while both are
			// visible and clickable.
			lItem.setTextSize(42);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(8)).getChilds().get(0)).addChild(lItem);

			// pause button
			((DrawItemContainer) lItemList.get(9)).addChild(new DrawItemContainer("db_container003"));
			lItem = new DrawItem("pause", "\uefe4", true);
			lItem.setTextSize(36);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(9)).getChilds().get(0)).addChild(lItem);
			// transfer button
			((DrawItemContainer) lItemList.get(10)).addChild(new DrawItemContainer("db_container004"));
			lItem = new DrawItem("transfer", "\uefe3", true);
			lItem.setTextSize(36);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(10)).getChilds().get(0)).addChild(lItem);
			// conference button
			((DrawItemContainer) lItemList.get(11)).addChild(new DrawItemContainer("db_container005"));
			lItem = new DrawItem("conference", "\uefe1", true);
			lItem.setTextSize(48);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(11)).getChilds().get(0)).addChild(lItem);
			// record button
			((DrawItemContainer) lItemList.get(12)).addChild(new DrawItemContainer("db_container000"));
			lItem = new DrawItem("record", "\uf111", true);
			lItem.setTextSize(42);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(12)).getChilds().get(0)).addChild(lItem);
			// hangUp button
			((DrawItemContainer) lItemList.get(13)).addChild(new DrawItemContainer("db_container001"));
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(13)).getChilds().get(0)).addChild(new DrawItemHangUp("hangUp", "\uefe2"));
			// dialler dtmf button
			((DrawItemContainer) lItemList.get(14)).addChild(new DrawItemContainer("db_container002"));
			// No border, so the unselected button shows only its icon over the background-coloured
			// circle.
			lItem = new DrawItem("dialer", "\ueff8", true);
			lItem.setTextSize(42);
			lItem.setDrawBorder(false);
			((DrawItemContainer) ((DrawItemContainer) lItemList.get(14)).getChilds().get(0)).addChild(lItem);
		}else if(mode == MODE_MAIN){
			// The call type label is a DrawItemText; its width is set by text splitting and
			// shrinking rather than a fixed size.
			DrawItem lItem = new DrawItemText("callTypeText",getResources().getString(R.string.content_description_call_type_voip));
			lItem.setDrawBorder(false);
			lItem.setTextSize(22);
			((DrawItemContainer) lItemList.get(12)).addChild(lItem);

			((DrawItemContainer) lItemList.get(13)).addChild(new DrawItemCallButton("Call", "\uefee"));
			((DrawItemContainer) lItemList.get(14)).addChild(new DrawItemEraseButton("Erase", "\uefda"));

		}else if(mode == MODE_INCOMING_CALL){
			((DrawItemContainer) lItemList.get(12)).addChild(new DrawItemHangUp("hangUpIncoming", "\uefe2"));
			((DrawItemContainer) lItemList.get(14)).addChild(new DrawItemAnswerButton("answerIncoming", "\uefee"));
			((DrawItemContainer) lItemList.get(14)).addChild(new DrawItemAnswerButton("answer_button_video", "\uefe7"));
		}




		// Each digit for cells 6 to 11 fills its cell. In in-call mode it is the second child,
		// drawn over the icon sub-container and found first by hit-tests.
		if(mode != MODE_INCOMING_CALL) {
			// Setup digits 7 to 9, star, 0 and hash
			((DrawItemContainer) lItemList.get(6)).addChild(new DrawItemDigit("Digit7", "7", "PQRS"));
			((DrawItemContainer) lItemList.get(7)).addChild(new DrawItemDigit("Digit8", "8", "TUV"));
			((DrawItemContainer) lItemList.get(8)).addChild(new DrawItemDigit("Digit9", "9", "WXYZ"));
			((DrawItemContainer) lItemList.get(9)).addChild(new DrawItemDigit("DigitStar", "*", null));
			((DrawItemContainer) lItemList.get(10)).addChild(new DrawItemDigit("Digit00", "0", "+"));
			((DrawItemContainer) lItemList.get(11)).addChild(new DrawItemDigit("DigitHash", "#", null));

			// Digits keep their own copy of the DTMF flag, so this loop pushes the view's setting
			// into each of them after they exist.
			Collection<DrawItemDigit> lDigitList = retrieveChildren(mainContainer, DrawItemDigit.class);
			for (DrawItemDigit ldigit : lDigitList) {
				ldigit.setPlayDtmf(mPlayDtmf);
			}
		}
	}

	/**
	 * Splits the area into equal cells: column width bWidth / 3, row height bheight / 5. Example:
	 * 600 x 500 px gives 200 x 100 cells, and cell 7 (row 2, column 1) is placed at (200, 200).
	 */
	private void calcGrid(float bWidth, float bheight) {
		// Calculate position and size
		float lHeigth = bWidth / 3;
		try {
			// If fewer than 15 children exist, get throws; the catch prints the error and cells
			// laid out before that point keep their new values.
			float lHeightItem = bheight / 5;

			List<DrawItem> lItemList = mainContainer.getChilds();
			int position = 0;
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 3; j++) {
					position = i * 3 + j;
					DrawItem lItem = lItemList.get(position);
					lItem.setPosition(lHeigth * j, lHeightItem * i);
					lItem.setSize(lHeigth, lHeightItem);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Converts both sizes to dp, caps height at 476 * 102 / 119 = 408 dp and width at 243 dp, then
	 * forces EXACTLY specs. Example: 1080 px at density 3 is 360 dp, which is capped to 243 dp, or
	 * 729 px.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final float density = getResources().getDisplayMetrics().density;

		// Set height
		int measureDimension = MeasureSpec.getSize(heightMeasureSpec);
		// The int cast drops fractions, so the final pixel size can be up to one density step
		// smaller than the given size.
		measureDimension = (int) (measureDimension / density);
		// Limit to the maximum numpad height
		if (measureDimension > 476 * 102 / 119)
			measureDimension = 476 * 102 / 119;
		int newMeasureSpec = MeasureSpec.makeMeasureSpec((int) (measureDimension * density), MeasureSpec.EXACTLY);

		// Set width
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureWidth = (int) (measureWidth / density);
		// Limit to the maximum numpad width
		if (measureWidth > 243)
			measureWidth = 243;
		int newMeasureWidthSpec = MeasureSpec.makeMeasureSpec((int) (measureWidth * density), MeasureSpec.EXACTLY);

		// update
		super.onMeasure(newMeasureWidthSpec, newMeasureSpec);
	}

	/*******************************************************************************************************
	 * Touch listener
	 ******************************************************************************************************/
	private void clearSelectedItems(DrawItemContainer ltopElement) {
		// Deselects the whole tree depth-first; setSelected sends ACTION_UP to items that were
		// selected, which is how a digit's tone stops when the finger lifts elsewhere.
		List<DrawItem> lItemList = ltopElement.getChilds();
		for (DrawItem lItem : lItemList) {
			lItem.setSelected(false);
			if (lItem instanceof DrawItemContainer)
				clearSelectedItems((DrawItemContainer) lItem);
		}
	}

	/**
	 * Returns the deepest clickable item whose last drawn rectangle contains the point, or null.
	 */
	private DrawItem posToTtem(float aX, float aY, DrawItemContainer aTopElement) {

		List<DrawItem> lItemList = aTopElement.getChilds();
		int size = lItemList.size();
		// Children are scanned in reverse order of addition, so items added later (drawn later, on
		// top) win where they overlap.
		for (int i = size - 1; i >= 0; i--) {
			DrawItem lItem = lItemList.get(i);
			if (lItem == null)
				continue;
			if (lItem instanceof DrawItemContainer) {
				DrawItem lChildItem = posToTtem(aX, aY, (DrawItemContainer) lItem);
				if (lChildItem != null)
					return lChildItem;
			}
			// Containers are never clickable, so the search goes into them but never returns them;
			// hidden or disabled items are skipped as well.
			if (!lItem.getClicable())
				continue;
			if (lItem.getRectangle().contains(aX, aY)) {
				return lItem;
			}
		}
		return null;

	}

	/**
	 * Depth-first, pre-order search by id; returns the first match or null, and items with a null
	 * id never match.
	 */
	public DrawItem getViewById( String aId){
		return getViewById(aId, mainContainer);
	}

	private DrawItem getViewById(String aId, DrawItemContainer aTopElement) {

		List<DrawItem> lItemList = aTopElement.getChilds();
		DrawItem lTargetItem = null;
		for (DrawItem lItem : lItemList) {
			if (lItem.getId() != null && lItem.getId().equals(aId)) {
				return lItem;
			}
			if (lItem instanceof DrawItemContainer) {
				lTargetItem = getViewById(aId, (DrawItemContainer) lItem);
				if (lTargetItem != null) {
					return lTargetItem;
				}
			}
		}
		return null;

	}

	/**
	 * A drawable cell element with relative position and size, cached absolute geometry, text, and
	 * state flags (visible, enabled, selected, checked, attention). Changing state through most
	 * setters calls the enclosing view's invalidate.
	 */
	public class DrawItem {
		protected DrawItem parent = null;

		private String id;
		private String text2;

		/**
		 * A value of -1 means "fill the parent from my offset"; onDarw then derives
		 * cacheWidth/cacheHeight from the parent.
		 */
		private float width = -1;
		private float height = -1;
		private float x = 0;
		private float y = 0;
		public final int defaultTextColor  = getResources().getColor(R.color.chathams_blue);
		/**
		 * Absolute geometry computed in onDarw; hit-testing and getArcDiametr read these, so they
		 * hold zero until the first draw.
		 */
		public float cacheWidth = 0;
		public float cacheHeight = 0;
		public float cacheX = 0;
		public float cacheY = 0;
		protected String text;
		/**
		 * Percentage of the circle diameter used as font size: 60 gives 0.6 * diameter.
		 */
		protected float textSize = 60;
		protected float textSize2 = 80;
		private float textSizeHash = 90;
		private boolean isSymbol = false;
		private String lowText = null;
		protected boolean isVisible = true;
		protected boolean isSelected = false;
		protected boolean isEnabled = true;
		protected boolean isClicable = true;
		protected DrawItemClickListener clickListener = null;
		/**
		 * The circle diameter is 83% of the smaller cell side. Example: a 200 x 100 cell gives an
		 * 83 px circle.
		 */
		private float arcCof = 0.830f;
		private LinearAnimation linearAnimation = null;
		/**
		 * Alpha for text while not selected; the blink animation changes it from 0 to 255.
		 */
		private int textAlpha = 255;
		protected boolean isDrawBorder = true;

		protected int textColor = defaultTextColor;
		private boolean isDiagonalLine = false;

		private boolean isCheked = false;

		private boolean isAttentionMod = false;

		public void setDiagonalLine(boolean val){
			isDiagonalLine = val;
			invalidate();
		}

		public void setCheked(boolean val){
			isCheked = val;
			invalidate();
		}

		public void setTextColor(int val){
			textColor = val;
			invalidate();
		}

		/**
		 * Attention mode swaps to a filled circle and inverts the text colour; equal values return
		 * early and skip the redraw.
		 */
		public void setAttentionMod(boolean val){
			if(isAttentionMod == val)
				return;
			isAttentionMod = val;
			invalidate();
		}

		public boolean isDiagonalLine(){
			return  isDiagonalLine;
		}

		/**
		 * Takes effect on the next draw, since nothing calls invalidate here.
		 */
		public void setTextSize(float val){
			 textSize = val;
		}

		public void setDrawBorder(boolean val){
			if(isDrawBorder == val)
				return;
			isDrawBorder = val;
		}
		public boolean isDrawBorder(){
			return isDrawBorder;
		}

		/**
		 * Marks the item checked and starts (or keeps) a shared-per-item timer; the tick listener
		 * is replaced each call, and because ticks arrive on a Timer thread, invalidate is posted
		 * to mHandler.
		 */
		public void startBlincAnimation() {
			setCheked(true);
			if (linearAnimation == null) {
				linearAnimation = new LinearAnimation();
			}

			linearAnimation.setOnTickListener(new TickListener() {
				@Override
				public void tickEvent(int aValue) {
					textAlpha = aValue;
					// Throttling uses the view-wide lastRedraw, so several blinking items share
					// one redraw rate.
					if (System.currentTimeMillis() - lastRedraw > redrawPeriod) {
						lastRedraw = System.currentTimeMillis();
						mHandler.post(new Runnable() {
							public void run() {
								invalidate();
							}
						});
					}
				}
			});
			linearAnimation.sart();
		}

		/**
		 * Resets text alpha to full and stops the timer; calling it without a prior start only
		 * clears the checked state.
		 */
		public void stopBlincAnimation() {
			setCheked(false);
			if (linearAnimation == null)
				return;
			linearAnimation.stop();
			textAlpha = 255;
			invalidate();
		}

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public void setText(String val) {
			text = val;
			invalidate();
		}

		public void setText2(String val) {
			text2 = val;
			invalidate();
		}

		// ===============
		public void setEnabled(boolean val) {
			if (isEnabled == val)
				return;
			isEnabled = val;
			invalidate();
		}

		public boolean isEnabled() {
			return isEnabled;
		}

		public void setOnClickListener(DrawItemClickListener aClickListener) {
			clickListener = aClickListener;
		}

		public float getMeasuredHeight() {
			return cacheHeight;
		}

		public float getMeasuredWidth() {
			return cacheWidth;
		}

		public void setClicable(boolean val) {
			this.isClicable = val;
		}

		/**
		 * An item can be hit only when it is clickable, visible and enabled together.
		 */
		public boolean getClicable() {
			return ((isClicable) && (isVisible) && (isEnabled));
		}

		/**
		 * When the item is already selected, ACTION_UP is delivered before the new value is
		 * stored; clearSelectedItems relies on this to end a press.
		 */
		public void setSelected(boolean val) {
			if (isSelected)
				onTouch(MotionEvent.ACTION_UP);
			isSelected = val;
		}

		/**
		 * Builds a new rectangle from the cached geometry each call, so it reflects the last draw,
		 * not the current position fields.
		 */
		public RectF getRectangle() {
			return new RectF(cacheX, cacheY, cacheX + cacheWidth, cacheY + cacheHeight);

		}

		public void setParent(DrawItem parent) {
			this.parent = parent;
		}

		public void setPosition(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public void setSize(float width, float height) {
			this.width = width;
			this.height = height;
		}

		public float getArcDiametr() {
			return Math.min(cacheWidth, cacheHeight) * arcCof;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}

		public DrawItem() {}

		public DrawItem(String aId, String aText) {
			super();
			this.id = aId;
			this.text = aText;
		}

		public DrawItem(DrawItem parent) {
			super();
			this.parent = parent;
		}

		public DrawItem(String id, String text, boolean isSymbol) {
			super();
			this.id = id;
			this.text = text;
			this.isSymbol = isSymbol;
		}

		public DrawItem(String id, String text, String lowText) {
			super();
			this.id = id;
			this.text = text;
			this.lowText = lowText;
		}

		/**
		 * Resolves absolute geometry from the parent (or its own values at the root) before the
		 * visibility check, so hidden items still keep current rectangles. It then draws the
		 * circle, the text and optional extras.
		 */
		public void onDarw(Canvas canvas) {
			if (parent != null) {
				cacheX = parent.cacheX + this.getX();
				cacheY = parent.cacheY + this.getY();
				// Example: in a 200 x 100 cell at (200, 200), a child at offset 0 with width -1
				// gets cacheX 200 and cacheWidth 200.
				if (this.getWidth() == -1)
					cacheWidth = parent.cacheWidth - this.getX();
				else
					cacheWidth = this.getWidth();
				if (this.getHeight() == -1)
					cacheHeight = parent.cacheHeight - this.getY();
				else
					cacheHeight = this.getHeight();

			} else {
				cacheX = this.getX();
				cacheY = this.getY();
				cacheWidth = this.getWidth();
				cacheHeight = this.getHeight();
			}

			// Invisible items stop here, after geometry, so they draw nothing.
			if (!isVisible)
				return;

			Paint lPaint = null;
			// Plain text uses the shared mainPaint with open_sans; symbols use the icon-font
			// paint. Both are shared, so all paint state is reset below.
			if (!this.isSymbol) {
				lPaint = mainPaint;
				lPaint.setTypeface(open_sans);
			} else {
				lPaint = belribexFont;
			}

			lPaint.setAntiAlias(true);

			float lDiametr = getArcDiametr();
			float lDelta_arc_to_basic_circle = (cacheWidth - lDiametr) / 2;
			float lDelta_Y_arc_to_basic_circle = (cacheHeight - lDiametr) / 2;

			// Normal, unselected, unchecked items first fill a background disc, then switch the
			// paint to a thin stroke so the draw below adds a border ring.
			if(!isSelected){
				if(isAttentionMod) {
					if (isEnabled) {
						lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.chathams_blue));
						lPaint.setStyle(Style.FILL);
					} else {
						lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.disable_edit));
						lPaint.setStyle(Style.FILL);
					}
				}else {
					if(isCheked) {
						lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.draw_but_check));
						lPaint.setStyle(Style.FILL);
					}else {
						lPaint.setColor(getResources().getColor(R.color.background));
						lPaint.setStyle(Style.FILL);
						canvas.drawArc(new RectF(cacheX + lDelta_arc_to_basic_circle, cacheY + lDelta_Y_arc_to_basic_circle, cacheX + lDiametr + lDelta_arc_to_basic_circle, cacheY
								+ lDiametr + lDelta_Y_arc_to_basic_circle), 0, 360, true, lPaint);

						lPaint.setColor(getResources().getColor(R.color.disable_edit));
						lPaint.setStyle(Style.STROKE);
						lPaint.setStrokeWidth(borderWidth);
					}
				}
			}
			else {
				if(isAttentionMod) {
					lPaint.setColor(getResources().getColor(R.color.draw_but_check));
					lPaint.setStyle(Style.FILL);
				}else {
					lPaint.setColor(getResources().getColor(R.color.chathams_blue));
					lPaint.setStyle(Style.FILL);
				}
			}

			// Checked or selected items always draw the filled circle; plain items draw the ring
			// only when isDrawBorder is true.
			if(isCheked ||isSelected ||(!isSelected && isDrawBorder))
				canvas.drawArc(new RectF(cacheX + lDelta_arc_to_basic_circle, cacheY + lDelta_Y_arc_to_basic_circle, cacheX + lDiametr + lDelta_arc_to_basic_circle, cacheY
						+ lDiametr + lDelta_Y_arc_to_basic_circle), 0, 360, true, lPaint);

			// Text colour is inverted whenever selection and attention mode differ, and uses the
			// disabled line colour when not enabled.
			lPaint.setStyle(Style.FILL);
			if (isEnabled) {
				if(isAttentionMod) {
					if (!isSelected)
						lPaint.setColor(getResources().getColor(R.color.background));
					else
						lPaint.setColor(textColor);
				}
				else {
					if (!isSelected)
						lPaint.setColor(textColor);
					else
						lPaint.setColor(getResources().getColor(R.color.background));
				}
			} else {
				lPaint.setColor(getResources().getColor(R.color.dialler_line));
			}
			if (text != null) {
				if (!text.isEmpty()) {
					// Example: an 83 px circle with textSize 45 gives 37.35 px text.
					lPaint.setTextSize(lDiametr / 100 * textSize);
					float textWidth = lPaint.measureText(text);
					float x = cacheX + cacheWidth / 2 - (textWidth / 2);

					Rect bounds = new Rect();
					lPaint.getTextBounds(text, 0, text.length(), bounds);
					// Subtracting bounds.bottom and adding half the glyph height puts the text's
					// visual centre on the cell's centre line.
					float y = cacheY + cacheHeight / 2 + ((bounds.height() * 0.5f) - bounds.bottom);
					if (!isSelected)
						lPaint.setAlpha(textAlpha);
					// A non-null lowText, even an empty one as for digit 1, uses the two-line
					// layout: main text at 90% size placed at height / 2.5, and lowText at 30%
					// size placed at height / 1.7.
					if (lowText == null) {
						canvas.drawText(text, x, y, lPaint);
					} else {
						// These offsets still use the bounds measured at full size, so both lines
						// are shifted by the same amount.
						float coefficientText = 0.9f;
						float coefficientLowText = 0.3f;
						float margineBetweenText = 2.5f;
						float start_Y = 1.7f;
						lPaint.setTextSize(lDiametr / 100 * textSize * coefficientText);
						textWidth = lPaint.measureText(text);
						x = cacheX + cacheWidth / 2 - (textWidth / 2);
						y = cacheY + cacheHeight / margineBetweenText + ((bounds.height() * 0.5f) - bounds.bottom);
						canvas.drawText(text, x, y, lPaint);

						float lCoef = lDiametr / 100 * textSize * coefficientLowText;
						lPaint.setTextSize(lCoef);
						textWidth = lPaint.measureText(lowText);
						x = cacheX + cacheWidth / 2 - (textWidth / 2);
						y = cacheY + cacheHeight / start_Y + ((bounds.height() * 0.5f) - bounds.bottom);
						canvas.drawText(lowText, x, y, lPaint);
					}
					// Draws a slash from lower-left to upper-right inside a centred square half
					// the circle's size, inset by 5% at each end, with a stroke 7% of the
					// diameter.
					if(isDiagonalLine){
						lPaint.setStyle(Style.STROKE);
						lPaint.setStrokeWidth(lDiametr*0.07f);
						float lLine = lDiametr * 0.5f;
						float lPaddingLine = lDiametr * 0.05f;
						float lGapLine = (cacheWidth - lLine)/2;
						float lGapLineY = (cacheHeight - lLine)/2;
						canvas.drawLine(cacheX +lGapLine+lPaddingLine , cacheHeight + cacheY -lGapLineY, cacheX + lLine + lGapLine -lPaddingLine, cacheHeight +cacheY -lLine -lGapLineY, lPaint);
					}
					// text2 is an icon glyph drawn centred over the main text with the icon-font
					// paint at textSize2 percent. It only draws when the main text is non-empty.
					if (text2 != null && !text2.isEmpty()) {
						float lCoef = lDiametr / 100 * textSize2;
						lPaint = belribexFont;
						lPaint.setTextSize(lCoef);
						textWidth = lPaint.measureText(text2);
						x = cacheX + cacheWidth / 2 - (textWidth / 2);
						lPaint.getTextBounds(text2, 0, text2.length(), bounds);
						y = cacheY + cacheHeight / 2 + ((bounds.height() * 0.5f) - bounds.bottom);
						canvas.drawText(text2, x, y, lPaint);
					}
				}
			}

		}

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
			invalidate();
		}

		/**
		 * Default click reports the item id to the listener, if one is set.
		 */
		public void onClick() {
			if (clickListener != null) {
				clickListener.onDIClickEvent(id);
			}
		}

		/**
		 * The base long click reports a long click and then a normal click to the same listener.
		 */
		public void onLongClick() {
			if (clickListener != null) {
				clickListener.onDILongClickEvent(id);
			}
			onClick();
		}

		public void onTouch(int aState) {}
	}

	/**
	 * Hang-up button: always a filled circle, red when enabled and alto when disabled, with the
	 * glyph in the background colour; selection does not change how it looks.
	 */
	public class DrawItemHangUp extends DrawItem {
		public DrawItemHangUp(String id, String text) {
			super(id, text);
		}

		@Override
		public void onDarw(Canvas canvas) {
			if (parent != null) {
				cacheX = parent.cacheX + this.getX();
				cacheY = parent.cacheY + this.getY();
				if (this.getWidth() == -1)
					cacheWidth = parent.cacheWidth - this.getX();
				else
					cacheWidth = this.getWidth();
				if (this.getHeight() == -1)
					cacheHeight = parent.cacheHeight - this.getY();
				else
					cacheHeight = this.getHeight();

			} else {
				cacheX = this.getX();
				cacheY = this.getY();
				cacheWidth = this.getWidth();
				cacheHeight = this.getHeight();
			}

			if (!isVisible)
				return;

			// Reuses the shared icon-font paint; style and colour are set before each use.
			Paint lPaint = belribexFont;
			lPaint.setAntiAlias(true);

			if(isEnabled())
				lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.red));
			else
				lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.alto));
			lPaint.setStyle(Style.FILL);
			lPaint.setStrokeWidth(borderWidth);
			float lDiametr = getArcDiametr();
			float lDelta_arc_to_basic_circle = (cacheWidth - lDiametr) / 2;
			float lDelta_Y_arc_to_basic_circle = (cacheHeight - lDiametr) / 2;
			// Draw body
			canvas.drawArc(new RectF(cacheX + lDelta_arc_to_basic_circle, cacheY + lDelta_Y_arc_to_basic_circle, cacheX + lDiametr + lDelta_arc_to_basic_circle, cacheY
					+ lDiametr + lDelta_Y_arc_to_basic_circle), 0, 360, true, lPaint);

			lPaint.setStyle(Style.FILL);
			if (isEnabled()) {
				lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.background));
			} else {
				lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.dialler_line));
			}
			if (text != null) {
				lPaint.setTextSize(lDiametr / 100 * textSize);
				float textWidth = lPaint.measureText(text);
				float x = cacheX + cacheWidth / 2 - (textWidth / 2);
				Rect bounds = new Rect();
				lPaint.getTextBounds(text, 0, text.length(), bounds);
				float y = cacheY + cacheHeight / 2 + ((bounds.height() * 0.5f) - bounds.bottom);
				canvas.drawText(text, x, y, lPaint);
			}

		}
	}

	/**
	 * Keypad digit; its first text character is the key sent as DTMF and typed into the address
	 * widget, and the letters are drawn as lowText.
	 */
	public class DrawItemDigit extends DrawItem implements AddressAware {

		private AddressText mAddress;
		/**
		 * This per-digit flag is separate from the view's mPlayDtmf; init copies the view's value
		 * in.
		 */
		private boolean mPlayDtmf;
		
		/**
		 * Handles press (tone start and stop), click (stop, send DTMF, type the key) and long
		 * press (type "+") for one digit.
		 */
		private class DialKeyListener implements OnClickListener, OnLongClickListener {
			final char mKeyCode;
			boolean mIsDtmfStarted;

			/**
			 * Runs while the digit's field initialiser runs, after the DrawItem constructor has
			 * stored the text. The text must therefore be at least one character, or subSequence
			 * throws.
			 */
			DialKeyListener() {
				// Set Digit value
				CharSequence c = getText().subSequence(0, 1);
				mKeyCode = c.charAt(0);
			}

			private boolean linphoneServiceReady() {
				if (!LinphoneService.isReady()) {
					Log.w("Service is not ready while pressing digit");
					Toast.makeText(DrawNumpad.this.getContext(), getContext().getString(R.string.skipable_error_service_not_ready), Toast.LENGTH_SHORT).show();
					return false;
				}
				return true;
			}

			/**
			 * When DTMF is on, it stops any tone and sends the key to a call, unless an outgoing
			 * call is still ringing. It then inserts the key at the cursor, or at the end when
			 * there is no selection.
			 */
			public void onClick(View v) {

				if (mPlayDtmf && !DialerFragment.isIsCallTransferOngoing()) {
					if (LinphoneManager.getLc() != null) {

						CTICall call = LinphoneManager.getInstance().getCurrentCTICall();
						// The early returns for a ringing outgoing call and for a service that is
						// not ready also skip typing into the address.
						if (call != null && LinphoneManager.getState(call) == Call.State.OutgoingRinging) {
							return;
						}

						if (!linphoneServiceReady())
							return;
						Core lc = LinphoneManager.getLc();
						// After a long press outside in-call mode, the tone is left running here;
						// ACTION_UP in onTouch stops it later.
						if (!isLongClicked || mode == MODE_INCALL) {
							lc.stopDtmf();
						}
						mIsDtmfStarted = false;
					

						// Target order for the DTMF: the current CTI call, then the call selected
						// in the in-call screen, then the first call whose streams are running.
						if (call == null && InCallFragment.isInstanciated()) {
							call = InCallFragment.instance().getSelectedCall();
						}
						if (call == null) {
							// Fall back to the first call with running streams
							for (CTICall c : LinphoneManager.getCallsList()) {
								if (LinphoneManager.getState(c) == Call.State.StreamsRunning) {
									call = c;
									break;
								}
							}
						}
						// Main mode types the digit but never sends DTMF to a call.
						if (call != null && (mode != MODE_MAIN)) {
							call.sendDtmf(mKeyCode);
						}
					}
				}
				// getSelectionStart returns -1 when there is no selection; the key is then added
				// at the end of the text.
				if (mAddress != null) {
					int start = mAddress.getSelectionStart();
					if (start == -1) {
						start = mAddress.length();
					}
					if (start >= 0)
						mAddress.getEditableText().insert(start, String.valueOf(mKeyCode));
				}
				
			}

			/**
			 * Called from the view's touch handling with an action code: DOWN plays the local tone
			 * once (guarded by mIsDtmfStarted) and UP stops it. Other codes are ignored.
			 */
			public boolean onTouch(int arg) {

				if (mPlayDtmf && !DialerFragment.isIsCallTransferOngoing()) {
					if (!linphoneServiceReady())
						return true;
					if (LinphoneManager.getLc() == null) {
						return true;
					}

					Call call = LinphoneManager.getLc().getCurrentCall();
					if (call != null && LinphoneManager.getState(call) == Call.State.OutgoingRinging) {
						return true;
					}

					if (InCallFragment.isInstanciated()) {
						InCallFragment.instance().resetControlsHidingCallBack();
					}
					Core lc = LinphoneManager.getLc();
					// The guard stops a second DOWN from starting another tone before UP.
					if (arg == MotionEvent.ACTION_DOWN && !mIsDtmfStarted) {
						LinphoneManager.getInstance().playDtmf(getContext(), mKeyCode);
						mIsDtmfStarted = true;
					} else if (arg == MotionEvent.ACTION_UP) {
						lc.stopDtmf();
						mIsDtmfStarted = false;
					}
				}

				return false;
			}

			/**
			 * Stops any tone and inserts "+" at the cursor or at the end; it returns true even
			 * when there is no address widget.
			 */
			public boolean onLongClick(View v) {
				if (mPlayDtmf && !DialerFragment.isIsCallTransferOngoing() && LinphoneManager.getLc() != null) {
					if (!linphoneServiceReady())
						return true;

					Call call = LinphoneManager.getLc().getCurrentCall();
					if (call != null && LinphoneManager.getState(call) == Call.State.OutgoingRinging)
						return true;
					LinphoneManager.getLc().stopDtmf();
				}
				// The DTMF checks above do not depend on the address widget, so the tone stops
				// even when mAddress is null.
				if (mAddress == null) {
					return true;
				}
				int start = mAddress.getSelectionStart();
				if (start == -1) {
					start = mAddress.getEditableText().length();
				}
				if (start >= 0)
					mAddress.getEditableText().insert(start, "+");
				return true;
			}
		}

		/**
		 * Built while the digit is constructed, so it captures the key character only once; a
		 * later setText does not change it.
		 */
		public DialKeyListener lListener = new DialKeyListener();


		public void setAddressWidget(AddressText address) {
			mAddress = address;
		}

		public void setPlayDtmf(boolean playDtmf) {
			mPlayDtmf = playDtmf;
		}

		/**
		 * Digits use a smaller font (45%) and gray text; the third argument becomes lowText, and
		 * null draws a single centred character.
		 */
		public DrawItemDigit(String id, String lText, String lText2) {
			super(id, lText, lText2);
			textSize = 45;
			textColor = getResources().getColor(R.color.gray);
		}

		public void onClick() {
			lListener.onClick(null);
		}

		/**
		 * A long press on "0" in main mode types "+"; every other digit and mode treats a long
		 * press as an ordinary click.
		 */
		public void onLongClick() {
			if (text == null || text.length() < 1)
				return;
			// Example: "5" in any mode, or "0" in in-call mode, goes to onClick and the key is
			// typed and sent.
			if (!"0".equals(text) || mode != MODE_MAIN)
				onClick();
			else {
				lListener.onLongClick(null);
				// Moving the stored down point off-screen makes later hit-tests for this gesture
				// find no item, so no ordinary click follows the "+".
				lastTouchPosition.setPositionDown(-1, -1);
			}

		}

		public void onTouch(int aState) {
			lListener.onTouch(aState);
		}

	}

	
	// Dial item
	public class DrawItemCallButton extends DrawItemAnswerButton implements AddressAware{

		/**
		 * Both widgets must be set before a click: the address through the view's
		 * setAddressWidget, and the call type through setCallTypeWidget.
		 */
		private AddressText mAddress;
		private DrawItem callType;

		public void setAddressWidget(AddressText address) {
			mAddress = address;
		}

		public void setCallTypeWidget(DrawItem callType) {
			this.callType = callType;
		}

		/**
		 * When set, this replaces all built-in call behaviour; resetClickListener returns to it.
		 */
		View.OnClickListener externalClickListener = null;

		public void setExternalClickListener(View.OnClickListener clickListener){
			externalClickListener = clickListener;
		}
		public void resetClickListener(){
			externalClickListener = null;
		}
		public DrawItemCallButton(String id, String text) {
			super(id, text);
			textSize = 55;
		}

		/**
		 * Accepting a pending incoming call comes first. Otherwise a non-empty address starts a
		 * call (or fax), and an empty one is filled with the last dialled number for a second
		 * press.
		 */
		public void onClick() {
			try {
				if(externalClickListener != null){
					externalClickListener.onClick(null);
					return;
				}
				if (!LinphoneManager.getInstance().acceptCallIfIncomingPending()) {

					if (mAddress.getText().length() > 0) {

						String uri = mAddress.getText().toString();
						// The text is cleared and then inserted again through the Editable, so it
						// goes through the widget's edit path before the call reads it.
						mAddress.setText("");
						mAddress.getEditableText().insert(0, uri);
						// Compares the call type label with the fax string; a match hands off to
						// the dialer fragment and leaves the address text in place.
						if (getContext().getString(R.string.fax).contentEquals(callType.getText())){
							if (DialerFragment.instance() != null) DialerFragment.instance().onFaxSelected();
						}else{
							PhoneUtilsKt.call(getContext(), mAddress);
							mAddress.setText("");
						}
					} else {

						// An empty address becomes the last number from preferences; nothing is
						// dialled on this press.
						String number = LinphonePreferences.instance().getLastNumber();
						mAddress.getEditableText().insert(0, number);
					}
				}
			} catch (Exception e) {
				// Any exception in the call path ends the current call and shows a toast with the
				// address text.
				LinphoneManager.getInstance().terminateCall();
				onWrongDestinationAddress();
			}
		}

		protected void onWrongDestinationAddress() {
			Toast.makeText(getContext(), String.format(getResources().getString(R.string.warning_wrong_destination_address), mAddress.getText().toString()), Toast.LENGTH_LONG).show();
		}
	}

	// Backspace item
	public class DrawItemEraseButton extends DrawItem {
		/**
		 * Not declared AddressAware, so the view's setAddressWidget does not reach this item; its
		 * widget comes only through this setter.
		 */
		private AddressText address;

		public void setAddressWidget(AddressText view) {
			address = view;
		}

		public DrawItemEraseButton(String id, String text) {
			super(id, text, true);
			isDrawBorder = false;
			textSize = 35;
			textColor = getResources().getColor(R.color.button_text);
		}

		/**
		 * Deletes the one character before the cursor, or the last character when there is no
		 * selection. A cursor at position 0 deletes nothing.
		 */
		public void onClick() {
			if (address.getText().length() > 0) {
				int start = address.getSelectionStart();
				if (start == -1) {
					start = address.getEditableText().length();
				}
				// Example: text "123" with the cursor at 2 deletes index 1 and leaves "13".
				if (start > 0)
					address.getEditableText().delete(start - 1, start);
			}
		}

		/**
		 * A long press clears the whole address rather than going through the base
		 * click-and-long-click path.
		 */
		public void onLongClick() {
			address.getEditableText().clear();
		}
	}

	/**
	 * Label item drawn in bold; text too wide for the cell is split into two lines at a separator,
	 * or shrunk to fit the circle.
	 */
	public class DrawItemText extends DrawItem {

		/**
		 * Separators are tried in this order, and the first one that splits gives the line break.
		 */
		private String[] textSplitSymbols = {"/", "\n", "\t", " "};
		private Typeface textFont = ResourcesCompat.getFont(getContext(), R.font.open_sans_bold);

		public DrawItemText(String id, String text) {
			super(id, text);
		}

		@Override
		public void onDarw(Canvas canvas) {
			// The text is nulled during the base draw so only the circle and border are drawn
			// there, then restored for the custom text drawing.
			String text = this.text;
			this.text = null;
			super.onDarw(canvas);
			this.text = text;
			TextPaint txtPaint = new TextPaint(mainPaint);
			txtPaint.setTypeface(textFont);
			txtPaint.setAntiAlias(true);
			if (this.text != null) {
				if (!this.text.isEmpty()) {

					float textSize = (getArcDiametr() / 100 * this.textSize);
					txtPaint.setTextSize(textSize);
					Rect bounds = new Rect();
					txtPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
					float y = cacheY + cacheHeight / 2 + ((bounds.height() * 0.5f) - bounds.bottom);
					// A label that fits the cell, or has no separator, stays on one line and
					// shrinks only if wider than the circle.
					if (bounds.width() <= cacheWidth || !canBeSplit(this.text)) {
						setTextSizeForWidth(txtPaint, getArcDiametr(), this.text);
						float textWidth = txtPaint.measureText(this.text);
						float x = cacheX + cacheWidth / 2 - (textWidth / 2);
						canvas.drawText(this.text, x, y, txtPaint);
					} else {
						// Lines start at the cell's vertical centre and go down by one font line
						// height (descent minus ascent) each.
						List<String> lines = splitText(txtPaint, this.text);
						float line_Y = 0;
						float line_Y_delta = txtPaint.descent() - txtPaint.ascent();
						for(String line : lines) {
							Rect boundsLine = new Rect();
							txtPaint.getTextBounds(line, 0, line.length(), boundsLine);
							float textWidth = txtPaint.measureText(line) * 0.5f;
							float x = cacheX + cacheWidth / 2 - (textWidth);
							// Each line uses its own bounds for the vertical offset, so lines with
							// different glyphs can sit slightly differently.
							float lineY = cacheY + cacheHeight / 2 - (boundsLine.height() / 4f - boundsLine.bottom) + line_Y;
							canvas.drawText(line, x, lineY, txtPaint);
							line_Y += line_Y_delta;
						}
					}
				}
			}
		}

		private boolean canBeSplit(String text) {
			for(String separator : separators()) {
				if (text.contains(separator)) {
					return true;
				}
			}
			return false;
		}

		private List<String> splitText(TextPaint textPaint, String text) {
			return splitTextOnTwoLines(textPaint, text, separators());
		}

		/**
		 * Splits at the last occurrence of the first separator that is present and not the final
		 * character. Example: "A/B C" splits at "/" into "A/" and "B C", even though a space is
		 * also present.
		 */
		private List<String> splitTextOnTwoLines(TextPaint textPaint, String text, String[] separators)  {
			List<String> result = new ArrayList<>();
			for (String separator : separators) {
				int separatorIndex = text.lastIndexOf(separator);
				// A separator at the very end would leave an empty second line, so that separator
				// is skipped.
				if (separatorIndex == -1 || separatorIndex == (text.length() - 1)) {
					continue;
				}
				int splitIndex = separatorIndex + 1;
				String line1 = text.substring(0, splitIndex);
				String line2 = text.substring(splitIndex);

				Rect bounds = new Rect();
				textPaint.getTextBounds(line2, 0, line2.length(), bounds);
				Rect bounds1 = new Rect();
				textPaint.getTextBounds(line1, 0, line1.length(), bounds1);
				float arcDiametr = getArcDiametr();
				// If either half is wider than the circle, the font shrinks so that the wider half
				// fits, and both lines then use that size.
				if (bounds.width() > arcDiametr || bounds1.width() > arcDiametr) {
					boolean longerFirst = bounds.width() > bounds1.width();
					String longerString = longerFirst ? line2 : line1;
					setTextSizeForWidth(textPaint, arcDiametr, longerString);
				}

				result.add(line1.trim());
				result.add(line2.trim());
				break;
			}

			// No usable separator means one line, shrunk to the circle width.
			if (result.isEmpty()) {
				setTextSizeForWidth(textPaint, getArcDiametr(), text);
				result.add(text);
			}

			return result;
		}

		private String[] separators() {
			return textSplitSymbols;
		}
	}

	// Generic round button used for answer and call buttons
	public class DrawItemAnswerButton extends DrawItem {

		/**
		 * Filled round button (dialer background colour, or the line colour when disabled) with
		 * the glyph in the background colour; it ignores selection and check state.
		 */
		public DrawItemAnswerButton(String id, String text) {
			super(id, text);
			textSize = 55;
		}

		@Override
		public void onDarw(Canvas canvas) {
			if (parent != null) {
				cacheX = parent.cacheX + this.getX();
				cacheY = parent.cacheY + this.getY();
				if (this.getWidth() == -1)
					cacheWidth = parent.cacheWidth - this.getX();
				else
					cacheWidth = this.getWidth();
				if (this.getHeight() == -1)
					cacheHeight = parent.cacheHeight - this.getY();
				else
					cacheHeight = this.getHeight();

			} else {
				cacheX = this.getX();
				cacheY = this.getY();
				cacheWidth = this.getWidth();
				cacheHeight = this.getHeight();
			}

			if (!isVisible)
				return;

			// Uses the shared icon-font paint, as the hang-up button does, so glyph strings refer
			// to the icon font.
			Paint lPaint = belribexFont;
			lPaint.setAntiAlias(true);
			if (isEnabled) {
				lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.dialer_button_background));
			} else {
				lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.dialler_line));
			}
			lPaint.setStyle(Style.FILL);
			lPaint.setStrokeWidth(borderWidth);

			float lDiametr = getArcDiametr();
			float lDelta_arc_to_basic_circle = (cacheWidth - lDiametr) / 2;
			float lDelta_Y_arc_to_basic_circle = (cacheHeight - lDiametr) / 2;

			canvas.drawArc(new RectF(cacheX + lDelta_arc_to_basic_circle, cacheY + lDelta_Y_arc_to_basic_circle, cacheX + lDiametr + lDelta_arc_to_basic_circle, cacheY
					+ lDiametr + lDelta_Y_arc_to_basic_circle), 0, 360, true, lPaint);

			lPaint.setStyle(Style.FILL);
			lPaint.setColor(DrawNumpad.this.getResources().getColor(R.color.background));

			if (text != null) {
				lPaint.setTextSize(lDiametr / 100 * textSize);
				float textWidth = lPaint.measureText(text);
				float x = cacheX + cacheWidth / 2 - (textWidth / 2);
				Rect bounds = new Rect();
				lPaint.getTextBounds(text, 0, text.length(), bounds);
				float y = cacheY + cacheHeight / 2 + ((bounds.height() * 0.5f) - bounds.bottom);
				canvas.drawText(text, x, y, lPaint);
			}

		}
	}

	// Generic CONTAINER
	public class DrawItemContainer extends DrawItem {
		/**
		 * Children in insertion order; that order sets both draw order and reverse hit-test
		 * priority.
		 */
		private List<DrawItem> chulds = new ArrayList<DrawItem>();
		/**
		 * Always false, so the container never draws its own circle or text.
		 */
		private boolean isDraweble = false;

		public DrawItemContainer() {
			super();
			setClicable(false);
		}

		public DrawItemContainer(String id) {
			super(id, null);
			setClicable(false);
		}

		public DrawItemContainer(DrawItemContainer parent) {
			super(parent);
			setClicable(false);
		}

		public void addChild(DrawItem item) {

			item.setParent(this);
			chulds.add(item);
		}

		public List<DrawItem> getChilds() {
			return chulds;
		}

		/**
		 * Hides itself for the base draw, which still computes cached geometry, then draws
		 * children only if it is really visible.
		 */
		public void onDarw(Canvas canvas) {
			boolean status = this.isVisible;
			// The real visibility is saved and restored, so a hidden container hides its whole
			// subtree.
			this.isVisible = isDraweble;
			super.onDarw(canvas);
			this.isVisible = status;

			if (!this.isVisible)
				return;
			// Draw children

			for (DrawItem item : chulds) {
				item.onDarw(canvas);

			}

		}
	}

	// Animation
	public class LinearAnimation {
		/**
		 * Steps 0, 5, ..., 255 and then wraps to 0, a cycle of 52 ticks of 30 ms each, about 1.56
		 * s.
		 */
		private int value = 0;
		private final static int VALUE_MAX = 255;
		private Timer timer = null;
		private TickListener eventListener = null;

		public void setOnTickListener(TickListener listener) {
			eventListener = listener;
		}

		/**
		 * Does nothing while already running; ticks run on the Timer's own thread, not the UI
		 * thread.
		 */
		public void sart() {
			if (timer != null)
				return;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (eventListener != null)
						eventListener.tickEvent(value);
					// The listener receives the value before it is stepped, so 255 is reported
					// once before the wrap to 0.
					if (value < VALUE_MAX) {
						value += 5;
					} else {
						value = 0;
					}
				}

			}, 0, 30);
		}

		/**
		 * Cancels and drops the timer and resets the value, so the next sart begins from 0.
		 */
		public void stop() {
			if (timer != null)
				timer.cancel();
			timer = null;
			value = 0;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Stops the timer when the object is finalised, in case stop was never called.
		 */
		@Override
		protected void finalize() throws Throwable {
			this.stop();
			super.finalize();
		}

		public int getMaxValue() {
			return VALUE_MAX;
		}
	}
	
	public interface TickListener {
		public void tickEvent(int aVal);
	}
	
	public interface DrawItemClickListener {
		public void onDIClickEvent(String id);

		public void onDILongClickEvent(String id);
	}

	/**
	 * Down and up coordinates of the current gesture; getX/getY return the up point.
	 */
	public class PositonTouch {
		private float downX = 0;
		private float downY = 0;
		private float upX = 0;
		private float upY = 0;

		private long lastTap = 0;
		public long getLastTap() {
			return lastTap;
		}

		public void setLastTap(long lastTap) {
			this.lastTap = lastTap;
		}

		/**
		 * Also stamps lastTap with the current time for each new down.
		 */
		public void setPositionDown(float dX, float dY) {
			this.lastTap  = System.currentTimeMillis();
			downX = dX;
			downY = dY;
		}

		public void setPositionUp(float uX, float uY) {
			upX = uX;
			upY = uY;
		}

		/**
		 * Exact float equality, so any movement between down and up makes this false.
		 */
		public boolean isDownAndUpEqual() {
			if ((downX == upX) && (downY == upY)) {
				return true;
			}
			return false;
		}

		public float getX() {
			return this.upX;
		}

		public float getY() {
			return this.upY;
		}

		public float getDownX() {
			return this.downX;
		}

		public float getDownY() {
			return this.downY;
		}

	}

	/**
	 * Fires a click only when the stored down and up points hit the same item; errors thrown by
	 * the item's handler are printed and not rethrown.
	 */
	private void onClick() {
		try {
			DrawItem lDownItem = posToTtem(lastTouchPosition.getDownX(), lastTouchPosition.getDownY(), mainContainer);
			if (lDownItem == null)
				return;
			DrawItem lUpItem = posToTtem(lastTouchPosition.getX(), lastTouchPosition.getY(), mainContainer);
			if (lUpItem == null)
				return;
			if (!lDownItem.equals(lUpItem))
				return;
			lUpItem.onClick();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLongClick(View arg0) {
		// Runs from the delayed runnable with a null view; it uses the down point, so the item
		// under the initial press gets the long click.
		DrawItem lDownItem = posToTtem(lastTouchPosition.getDownX(), lastTouchPosition.getDownY(), mainContainer);
		if (lDownItem != null) {
			lDownItem.onLongClick();
			return true;
		}
		return false;
	}

	/**
	 * Cancels pending long presses, tracks down and up, keeps item selection and digit tones in
	 * step, and turns a matching down/up pair into a click.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {

		if (InCallFragment.isInstanciated()) {
			InCallFragment.instance().resetControlsHidingCallBack();
		}
		// Detect DRAG GEASTURE
		if (arg1.getAction() != MotionEvent.ACTION_MOVE && longClickRunnable != null) {
			// Every non-move event, including a new DOWN, cancels any pending long press before
			// the code below may post a fresh one.
			mHandler.removeCallbacks(longClickRunnable);
		} else if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
			// Cancel the long click once the touch leaves the pressed item
			DrawItem lItem1 = posToTtem(arg1.getX(), arg1.getY(), mainContainer);
			DrawItem lItem2 = posToTtem(lastTouchPosition.getDownX(), lastTouchPosition.getDownY(), mainContainer);
			// A move that leaves the pressed item, or leaves every item, cancels the long press so
			// the hold does not fire.
			if (lItem1 == null || lItem2 == null || lItem1 != lItem2) {
				if (longClickRunnable != null) {
					mHandler.removeCallbacks(longClickRunnable);
				}
			}
		}


		boolean lResult = false;
		// Save touch position
		if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			// Start long click timer
			isLongClicked = false;
			// A hold of 300 ms without cancellation runs longClickRunnable and sets isLongClicked.
			mHandler.postDelayed(longClickRunnable, 300);

			DrawItem lItem = posToTtem(arg1.getX(), arg1.getY(), mainContainer);
			if (lItem != null) {
				// Selecting the item makes it draw pressed and lets clearSelectedItems deliver its
				// ACTION_UP later.
				lItem.setSelected(true);
				lItem.onTouch(MotionEvent.ACTION_DOWN);
				lResult = true;
			}
			lastTouchPosition.setPositionDown(arg1.getX(), arg1.getY());
			invalidate();
		} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			// The up point is stored first so that onClick can hit-test both ends of the gesture.
			lastTouchPosition.setPositionUp(arg1.getX(), arg1.getY());
			DrawItem lItem1 = posToTtem(arg1.getX(), arg1.getY(), mainContainer);
			if (lItem1 != null) {
				lItem1.onTouch(MotionEvent.ACTION_UP);
				lResult = true;
			}
			// Deselecting after the direct ACTION_UP sends a second UP to the pressed item if the
			// finger ended elsewhere; a digit's UP only stops the tone, so repeats are harmless.
			clearSelectedItems(mainContainer);
			// Click event
			DrawItem lItem2 = posToTtem(lastTouchPosition.getDownX(), lastTouchPosition.getDownY(), mainContainer);
			// A click needs both points over the same item and no long press during this gesture.
			if (lItem2 != null && lItem1 != null)
				if (lItem2 == lItem1) {
					if (!isLongClicked) {
						onClick();
					}
				}
			invalidate();
		} else if (arg1.getAction() == MotionEvent.ACTION_CANCEL) {
			// Cancel ends the press like UP but never fires a click.
			lastTouchPosition.setPositionUp(arg1.getX(), arg1.getY());
			DrawItem lItem1 = posToTtem(arg1.getX(), arg1.getY(), mainContainer);
			if (lItem1 != null) {
				lItem1.onTouch(MotionEvent.ACTION_UP);
				lResult = true;
			}
			clearSelectedItems(mainContainer);
			invalidate();
		}
		return lResult;
	}

	/**
	 * Collects leaf items of the given type depth-first; containers are searched but never
	 * collected themselves.
	 */
	private final <T> Collection<T> retrieveChildren(DrawItemContainer viewGroup, Class<T> clazz) {
		Collection<T> children = new ArrayList<T>();
		for (DrawItem child : viewGroup.getChilds()) {
			// Example: in in-call mode, cell 6 yields its Digit7 but not its icon sub-container.
			if (child instanceof DrawItemContainer) {
				children.addAll(retrieveChildren((DrawItemContainer) child, clazz));
				continue;
			}
			if (clazz.isInstance(child)) {
				children.add(clazz.cast(child));
			}
		}
		return children;
	}

	/**
	 * Shows every digit; the separator lines are left as they are.
	 */
	public void showDialler() {
		Collection<DrawItemDigit> lDigitList = retrieveChildren(mainContainer, DrawItemDigit.class);
		for (DrawItemDigit ldigit : lDigitList) {
			ldigit.setVisible(true);
		}
		invalidate();
	}

	/**
	 * Also turns off the separator lines, which onDraw checks on the next draw.
	 */
	public void hideDialler() {
		hideLines();
		Collection<DrawItemDigit> lDigitList = retrieveChildren(mainContainer, DrawItemDigit.class);
		for (DrawItemDigit ldigit : lDigitList) {
			ldigit.setVisible(false);
		}
		invalidate();
	}

	public void showLines() {
		isShowLines = true;
	}

	public void hideLines() { isShowLines = false;}

	/**
	 * Reports the first digit's visibility, or false when there are no digits, as in incoming-call
	 * mode.
	 */
	public boolean isDiallerVisuble() {
		Collection<DrawItemDigit> lDigitList = retrieveChildren(mainContainer, DrawItemDigit.class);
		for (DrawItemDigit ldigit : lDigitList) {
			return ldigit.isVisible();
		}
		return false;
	}

	/**
	 * Passes the widget to every AddressAware leaf: the digits and, in main mode, the call button.
	 */
	@Override
	public void setAddressWidget(AddressText address) {
		Collection<AddressAware> lDigitList = retrieveChildren(mainContainer, AddressAware.class);
		for (AddressAware ldigit : lDigitList) {
			ldigit.setAddressWidget(address);
		}
	}

}
