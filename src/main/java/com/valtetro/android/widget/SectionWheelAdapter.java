/*
 * Shows sections on a wheel, ordered by section name with the shared comparator, so numeric names
 * come first in numeric order and the rest keep their input order.
 */
package com.valtetro.android.widget;

import android.content.Context;

import com.valtetro.android.data.SectionNew;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

/**
 * Wheel adapter for the sections
 */

public class SectionWheelAdapter extends NameSortableWheelAdapter<SectionNew> {
    public SectionWheelAdapter(Context context, WheelView wheel, ArrayList<SectionNew> sectionList) {
        super(context, wheel, sectionList);
    }

    @Override
    protected String getItemName(SectionNew item) {
        return item.getSectionName();
    }

    @Override
    protected CharSequence getItemText(int index) {

        SectionNew section = getItem(index);

        // A null entry shows as an empty label.
        return (section != null) ? section.getSectionName() : "";
    }

    @Override
    public void notifyDataChangedEvent() {
        super.notifyDataChangedEvent();
    }
}
