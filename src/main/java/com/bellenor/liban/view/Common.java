package com.bellenor.liban.view;

/**
 * Types shared by the library's views.
 */
public class Common {

	/**
	 * Told the padding that a padded view (PaddedListView, PaddedRelativeLayout) has set.
	 */
	public interface OnPaddingChangedListener {
		void onPaddingChanged(int left, int top, int right, int bottom);
	}
}
