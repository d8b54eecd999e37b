package com.valtetro.android.widget;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;

import kankan.wheel.widget.WheelView;

/**
 * Types that use this must have a comparable text item 
 *
 */
public abstract class NameSortableWheelAdapter<T> extends SortableWheelAdapter<T> {

	public NameSortableWheelAdapter(Context context, WheelView wheel, ArrayList<T> rowList) {
		super(context, wheel, rowList);
	}

	@Override
	protected Comparator<T> buildComparator() {
		// Trailing characters are trimmed until the name is digits only, for example "12A" becomes
		// "12". "A12" shrinks to "A", which is not numeric.
		return new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {

				String lhsItemName = getItemName(lhs);
				String rhsItemName = getItemName(rhs);
				// strip trailing characters until only digits remain
				while (lhsItemName.length() > 1 && !TextUtils.isDigitsOnly(lhsItemName)) {
					lhsItemName = lhsItemName.substring(0, (lhsItemName.length() - 1));
				}

				while (rhsItemName.length() > 1 && !TextUtils.isDigitsOnly(rhsItemName)) {
					rhsItemName = rhsItemName.substring(0, (rhsItemName.length() - 1));
				}

				int result = 0;
				boolean lhsNumeric = lhsItemName.length() > 0 && TextUtils.isDigitsOnly(lhsItemName);
				boolean rhsNumeric = rhsItemName.length() > 0 && TextUtils.isDigitsOnly(rhsItemName);
				if (lhsNumeric && rhsNumeric) {
					if (Integer.parseInt(lhsItemName) > Integer.parseInt(rhsItemName)) {
						result = 1;
					} else if (Integer.parseInt(lhsItemName) < Integer.parseInt(rhsItemName)) {
						result = -1;
					} else {
						result = 0;
					}
				} else if (lhsNumeric) {
					result = -1;
				} else if (rhsNumeric) {
					result = 1;
				}
				
				// Numeric names sort before the rest, and two non-numeric names compare as equal.
				// Collections.sort is stable, so such items keep their input order.
				return result;
			}
		};
	}
	
	/**
	 * Return the name of an item.
	 */
	protected abstract String getItemName(T item);

}
