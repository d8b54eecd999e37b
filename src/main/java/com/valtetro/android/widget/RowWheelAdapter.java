/*
 * Shows seat rows on a wheel, sorted by row name with the shared name comparator: names are cut
 * back to their leading digits, so 10, 2A and B come out as 2A, 10, B.
 */
package com.valtetro.android.widget;

import android.content.Context;

import com.valtetro.android.data.RowNew;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

/**
 * Row Wheel Adapter
 *
 */

public class RowWheelAdapter extends NameSortableWheelAdapter<RowNew> {
	public RowWheelAdapter(Context context, WheelView wheel, ArrayList<RowNew> rowList) {
		super(context, wheel, rowList);
	}

	@Override
	protected String getItemName(RowNew item) {
		return item.getRowName();
	}

	@Override
	protected CharSequence getItemText(int index) {
		
		ArrayList<RowNew> rows = getList();

		// An empty list gives a blank label.
		return (rows != null && rows.size() > 0) ? rows.get(index).getRowName() : "";
	}

	@Override
	public void notifyDataChangedEvent() {
		super.notifyDataChangedEvent();
	}
}
