/*
 * Holds a wheel's items in its own sorted copy and serves counts and items from that copy. The
 * subclass supplies the comparator, which is built once in the constructor before the first
 * setList, because setList sorts with it.
 */
package com.valtetro.android.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

/**
 * Wheel adapter for selecting from rows, sections, or seats.
 */
public abstract class SortableWheelAdapter<T> extends AbstractWheelHighlightTextAdapter {

    private final Comparator<T> comparator;

    private ArrayList<T> rowList;

    public SortableWheelAdapter(Context context, WheelView wheel, ArrayList<T> rowList) {
        super(context, wheel);
        // This call runs inside the superclass constructor, before any subclass fields are set, so
        // buildComparator must not depend on them.
        this.comparator = buildComparator();
        setList(rowList);
    }

    public final void setList(ArrayList<T> newList) {
        if (newList == null) {
            // A null list becomes an empty one, so getItemsCount never sees null.
            rowList = new ArrayList<T>();
        } else {
            // Sorting a copy leaves the caller's list in its original order.
            rowList = new ArrayList<T>(newList);
            Collections.sort(rowList , comparator);
        }

        // The wheel is told that its data changed after every replacement.
        notifyDataInvalidatedEvent();
    }

    public final ArrayList<T> getList() {
        return rowList;
    }

    public final T getItem(int index) {
        return rowList.get(index);
    }

    @Override
    public final int getItemsCount() {
        return rowList.size();
    }

    protected abstract Comparator<T> buildComparator();
}
