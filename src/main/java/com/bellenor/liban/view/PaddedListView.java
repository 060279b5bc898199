/*
 * Widens the left and/or right padding of a list so its content spans at most paddedWidth pixels,
 * placed by paddedAlign. The caller's side paddings are kept as a base in origPaddingLeft/Right,
 * and every recompute adds extra space to that base from the current width. Size changes,
 * setPadding and the two setters all recompute, ending in setPaddingIfDifferent, which applies the
 * result, posts a layout request and may notify the listener.
 */
package com.bellenor.liban.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.bellenor.liban.R;
import com.bellenor.liban.base.Exceptions;

/**
 * empty na bocích do šířky paddedWidth
 */
public class PaddedListView extends CustomListView {
	public static final int PADDED_ALIGN_CENTER = 0;
	public static final int PADDED_ALIGN_LEFT = 1;
	public static final int PADDED_ALIGN_RIGHT = 2;
	
	private int paddedAlign;
	private int paddedWidth;
	/**
	 * Integer.MIN_VALUE marks that no base has been recorded yet; the one-argument
	 * computeAndSetPaddings then adopts the view's current padding as the base.
	 */
	private int origPaddingLeft = Integer.MIN_VALUE;
	private int origPaddingRight = Integer.MIN_VALUE;
	private Common.OnPaddingChangedListener onPaddingChangedListener;
	
	
	///////////////////
	// CONSTRUCTORS ///
	///////////////////
	
	public PaddedListView(Context context) {
		this(context, null);
	}

	public PaddedListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaddedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without attributes paddedWidth stays 0, which turns widening off, and paddedAlign stays
		// 0, centre.
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PaddedView);
			paddedWidth = a.getDimensionPixelSize(R.styleable.PaddedView_maxPaddedWidth, 0);
			paddedAlign = a.getInt(R.styleable.PaddedView_paddedAlign, PADDED_ALIGN_CENTER);
			a.recycle();
		}
	}
	

	////////////
	// GETS ///
	////////////
	
	public int getPaddedWidth() {
		return paddedWidth;
	}

	public int getPaddedAlign() {
		return paddedAlign;
	}
	
	
	////////////
	// SETS ///
	////////////
	
	public void setPaddedWidth(int paddedWidth) {
		if (this.paddedWidth != paddedWidth) {
			this.paddedWidth = paddedWidth;
			computeAndSetPaddings(false);
		}
	}

	public void setPaddedAlign(int paddedAlign) {
		if (this.paddedAlign != paddedAlign) {
			this.paddedAlign = paddedAlign;
			computeAndSetPaddings(false);
		}
	}

	
	//////////////////
	// FRAMEWORK ///
	//////////////////

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// The caller's left and right become the new base, so later recomputes add to them rather
		// than to already widened values.
		origPaddingLeft = left;
		origPaddingRight = right;
		
		computeAndSetPaddings(left, top, right, bottom, false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The listener is forced only on the first move from zero size to a nonzero size;
		// otherwise it hears only of real padding changes.
		computeAndSetPaddings((oldw <= 0 && oldh <= 0) && (w > 0 || h > 0));
	}
	
	
	protected void onPaddingChanged(int left, int top, int right, int bottom) {
		if (onPaddingChangedListener != null) {
			onPaddingChangedListener.onPaddingChanged(left, top, right, bottom);
		}
	}

	public void setOnPaddingChangedListener(Common.OnPaddingChangedListener onPaddingChangedListener) {
		this.onPaddingChangedListener = onPaddingChangedListener;
	}
	
	
	////////////
	// OTHER ///
	////////////

	private void computeAndSetPaddings(boolean notifyListener)
	{
		if (origPaddingLeft == Integer.MIN_VALUE) origPaddingLeft = getPaddingLeft();
		if (origPaddingRight == Integer.MIN_VALUE) origPaddingRight = getPaddingRight();
		
		computeAndSetPaddings(origPaddingLeft, getPaddingTop(), origPaddingRight, getPaddingBottom(), notifyListener);
	}	
	
	private void computeAndSetPaddings(int left, int top, int right, int bottom, boolean notifyListener)
	{
		int width = getWidth();
		if (width <= 0 || paddedWidth <= 0) {
			setPaddingIfDifferent(left, top, right, bottom, notifyListener);
		}
		else
		{
			switch (paddedAlign) {
			case PADDED_ALIGN_LEFT:
				{
					int dwidth = Math.max(0, width - paddedWidth);
					right += dwidth;
					break;
				}
			case PADDED_ALIGN_CENTER:
				{
					// Example: width 1000, paddedWidth 600 gives 200 extra on each side, while
					// left or right align puts all 400 on one side; a view narrower than
					// paddedWidth gets 0.
					int dwidth = Math.max(0, (width - paddedWidth)/2);
					left += dwidth;
					right += dwidth;
					break;
				}
			case PADDED_ALIGN_RIGHT:
				{
					int dwidth = Math.max(0, width - paddedWidth);
					left += dwidth;
					break;
				}
			default: 
				// Reached for a paddedAlign outside 0 to 2, but only once the view has a width and
				// paddedWidth is positive.
				throw new Exceptions.NotImplementedException(); 
			}
			
			setPaddingIfDifferent(left, top, right, bottom, notifyListener);
		}
	}	

	private void setPaddingIfDifferent(int left, int top, int right, int bottom, boolean notifyListener)
	{
		if (left != getPaddingLeft() || top != getPaddingTop() || right != getPaddingRight() || bottom != getPaddingBottom()) {
			// super is called so the override does not store these widened values as the base.
			super.setPadding(left, top, right, bottom);
			notifyListener = true;
			// The layout request is posted rather than made here, since this can run from
			// onSizeChanged during a layout pass.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
		
		if (notifyListener) {
			onPaddingChanged(left, top, right, bottom);
		}
	}	
}
