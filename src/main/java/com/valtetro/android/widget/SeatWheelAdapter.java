/*
 * Shows seats on a wheel, sorted by seat name with the shared name comparator and labelled with
 * that same name.
 */
package com.valtetro.android.widget;

import android.content.Context;

import com.valtetro.android.data.SeatNew;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

public class SeatWheelAdapter extends NameSortableWheelAdapter<SeatNew> {
	public SeatWheelAdapter(Context context, WheelView wheel, ArrayList<SeatNew> seatList) {
		super(context, wheel, seatList);
	}

	@Override
	protected String getItemName(SeatNew item) {
		return item.getSeatName();
	}

	@Override
	protected CharSequence getItemText(int index) {
		
		SeatNew seat = getItem(index);

		// A null entry in the list shows as an empty label.
		return (seat != null) ? seat.getSeatName() : "";
	}

	@Override
	public void notifyDataChangedEvent() {
		super.notifyDataChangedEvent();
	}
}
