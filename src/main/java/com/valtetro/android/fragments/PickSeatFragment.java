/*
 * Lets the user pick a seat with three linked wheels (sections, the rows of the chosen section,
 * the seats of the chosen row) and hands that triple to a listener on confirm. When the section
 * wheel moves, the row wheel is reloaded and reset to its first entry, which in turn reloads the
 * seat wheel the same way. A selection can come from saved state or from selectSectionRowAndSeat.
 * That method moves the wheels directly when the fragment is visible; otherwise it writes indices
 * into the arguments for onViewCreated to apply. setSections replaces the data and, when visible,
 * refreshes all three wheels.
 */
package com.valtetro.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.RowNew;
import com.valtetro.android.data.SeatNew;
import com.valtetro.android.data.SectionNew;
import com.valtetro.android.widget.RowWheelAdapter;
import com.valtetro.android.widget.SeatWheelAdapter;
import com.valtetro.android.widget.SectionWheelAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class PickSeatFragment extends Fragment {
    /**
     * newInstance writes these keys. A null title falls back in onViewCreated to the section, row
     * or seat string resource.
     */
    private static final String ARGUMENT_SECTIONS_LIST = "sections";
    private static final String ARGUMENT_SECTIONS_TITLE = "sections_title";
    private static final String ARGUMENT_ROWS_TITLE = "rows_title";
    private static final String ARGUMENT_SEATS_TITLE = "seats_title";

    /**
     * Written to saved state, and also to the arguments by selectSectionRowAndSeat while the view
     * is hidden. onViewCreated reads them from saved state when present, otherwise from the
     * arguments, and removes them after use.
     */
    private static final String STATE_SELECTED_SECTION_INDEX = "state.selected_section";
    private static final String STATE_SELECTED_ROW_INDEX = "state.selected_row";
    private static final String STATE_SELECTED_SEAT_INDEX = "state.selected_seat";

    private WheelView mSectionsWheel;
    private WheelView mRowsWheel;
    private WheelView mSeatsWheel;

    private SectionWheelAdapter mSectionsAdapter;
    private RowWheelAdapter mRowsAdapter;
    private SeatWheelAdapter mSeatsAdapter;

    /**
     * This holds the section list from the arguments; setSections replaces it.
     */
    private ArrayList<SectionNew> mSeatsData;
    private OnSeatSelectedListener mOnSeatSelectedListener;

    /**
     * Receives the objects under the three wheels at the moment confirm is pressed.
     */
    public interface OnSeatSelectedListener {
        void onSeatSelected(SectionNew s, RowNew r, SeatNew st);
    }

    public static PickSeatFragment newInstance(ArrayList<SectionNew> sections) {
        return newInstance(sections, null, null, null);
    }

    public static PickSeatFragment newInstance(ArrayList<SectionNew> sections, CharSequence sectionTitle,
                                               CharSequence rowTitle, CharSequence seatTitle) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGUMENT_SECTIONS_LIST, sections);
        args.putCharSequence(ARGUMENT_SECTIONS_TITLE, sectionTitle);
        args.putCharSequence(ARGUMENT_ROWS_TITLE, rowTitle);
        args.putCharSequence(ARGUMENT_SEATS_TITLE, seatTitle);
        PickSeatFragment f = new PickSeatFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_seat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        mSeatsData = getArguments().getParcelableArrayList(ARGUMENT_SECTIONS_LIST);

        // sections
        mSectionsWheel = (WheelView) view.findViewById(R.id.sections);
        mSectionsWheel.setVisibleItems(5);
        // All three adapters start with a null list; updateSectionsWheel fills them after every
        // wheel is wired.
        mSectionsAdapter = new SectionWheelAdapter(getActivity(), mSectionsWheel, null);
        mSectionsAdapter.setItemResource(R.layout.wheel_text);


        AppUtil.configHighlitedText(getActivity(), mSectionsAdapter);
        mSectionsWheel.setViewAdapter(mSectionsAdapter);
        // Only the section and row wheels have changing listeners, since nothing depends on the
        // seat wheel.
        mSectionsWheel.addChangingListener(mSectionsOnWheelChangedListener);

        // rows
        mRowsWheel = (WheelView) view.findViewById(R.id.rows);
        mRowsWheel.setVisibleItems(5);
        mRowsAdapter = new RowWheelAdapter(getActivity(), mRowsWheel, null);
        mRowsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(getActivity(), mRowsAdapter);
        mRowsWheel.setViewAdapter(mRowsAdapter);
        mRowsWheel.addChangingListener(mRowsOnWheelChangedListener);

        // seats
        mSeatsWheel = (WheelView) view.findViewById(R.id.seats);
        mSeatsWheel.setVisibleItems(5);
        mSeatsAdapter = new SeatWheelAdapter(getActivity(), mSeatsWheel, null);
        mSeatsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(getActivity(), mSeatsAdapter);
        mSeatsWheel.setViewAdapter(mSeatsAdapter);

        ((TextView) view.findViewById(R.id.section_title)).setText(getArguments().getCharSequence(
                ARGUMENT_SECTIONS_TITLE, activity.getString(R.string.section)));
        ((TextView) view.findViewById(R.id.row_title)).setText(getArguments().getCharSequence(ARGUMENT_ROWS_TITLE,
                activity.getString(R.string.row)));
        ((TextView) view.findViewById(R.id.seat_title)).setText(getArguments().getCharSequence(ARGUMENT_SEATS_TITLE,
                activity.getString(R.string.seat)));

        Button confirmSeat = (Button) view.findViewById(R.id.btn_confirm_seat);
        confirmSeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing when the current section has no rows or the current row has
                // no seats.
                if (mOnSeatSelectedListener != null && mRowsAdapter.getItemsCount() > 0 && mSeatsAdapter.getItemsCount() > 0) {
                    SectionNew s = mSectionsAdapter.getItem(mSectionsWheel.getCurrentItem());
                    RowNew r = mRowsAdapter.getItem(mRowsWheel.getCurrentItem());
                    SeatNew st = mSeatsAdapter.getItem(mSeatsWheel.getCurrentItem());
                    mOnSeatSelectedListener.onSeatSelected(s, r, st);
                }
            }
        });

        AppUtil.setBtnBackgroundProgramatically(confirmSeat, getActivity());

        confirmSeat.setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getGeneral()
                .getBasicButtonTextColor());

        // This runs only after all adapters and listeners exist, because it cascades from sections
        // to rows to seats.
        updateSectionsWheel(mSeatsData);

        Bundle args = savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_SECTION_INDEX)
                ? savedInstanceState : getArguments();
        if (args.containsKey(STATE_SELECTED_SECTION_INDEX)) {
            // The order matters: moving the section wheel reloads the rows and resets them to 0,
            // so the row index is applied after it, and the seat index after that. For example,
            // saved indices 2, 4 and 7 first load section 2's rows, then row 4's seats, then
            // select seat 7.
            mSectionsWheel.setCurrentItem(args.getInt(STATE_SELECTED_SECTION_INDEX));
            args.remove(STATE_SELECTED_SECTION_INDEX);
            mRowsWheel.setCurrentItem(args.getInt(STATE_SELECTED_ROW_INDEX));
            args.remove(STATE_SELECTED_ROW_INDEX);
            mSeatsWheel.setCurrentItem(args.getInt(STATE_SELECTED_SEAT_INDEX));
            args.remove(STATE_SELECTED_SEAT_INDEX);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The wheel positions are read directly, so these indices are whatever the user last
        // scrolled to.
        outState.putInt(STATE_SELECTED_SECTION_INDEX, mSectionsWheel.getCurrentItem());
        outState.putInt(STATE_SELECTED_ROW_INDEX, mRowsWheel.getCurrentItem());
        outState.putInt(STATE_SELECTED_SEAT_INDEX, mSeatsWheel.getCurrentItem());
    }

    private void updateSectionsWheel(ArrayList<SectionNew> sectionDataArray) {
        mSectionsAdapter.setList(sectionDataArray);
        mSectionsWheel.setCurrentItem(0);
        // This reads the first section's rows directly, so the list must hold at least one
        // section.
        updateRowsWheel(mSectionsAdapter.getItem(mSectionsWheel.getCurrentItem()).getRows());
    }

    private void updateRowsWheel(ArrayList<RowNew> rows) {
        mRowsAdapter.setList(rows);
        mRowsWheel.setCurrentItem(0);
        // When there are no rows, the seat wheel receives a null list and shows nothing.
        updateSeatsWheel(mRowsAdapter.getItemsCount() > 0 ? mRowsAdapter.getItem(mRowsWheel.getCurrentItem()).getSeats() : null);
    }

    private void updateSeatsWheel(ArrayList<SeatNew> seatsArray) {
        mSeatsAdapter.setList(seatsArray);
        mSeatsWheel.setCurrentItem(0);
    }

    private OnWheelChangedListener mSectionsOnWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // This reloads only when the position actually moves, so repeated notifications for
            // the same item do not reset the rows.
            if (newValue != oldValue) {
                SectionNew section = mSectionsAdapter.getItem(newValue);
                updateRowsWheel(section.getRows());
            }
        }
    };

    private OnWheelChangedListener mRowsOnWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (newValue != oldValue) {
                RowNew row = mRowsAdapter.getItem(newValue);
                // Picking a different row resets the seat wheel to its first seat.
                updateSeatsWheel(row.getSeats());
            }
        }
    };

    public void setOnSeatSelectedListener(OnSeatSelectedListener onSeatSelectedListener) {
        this.mOnSeatSelectedListener = onSeatSelectedListener;
    }

    public void selectSectionRowAndSeat(long section_id, long row_id, long seat_id) {
        Bundle args = getArguments();
        // isVisible is false both before the view exists and while the fragment is hidden. In that
        // case, the argument data is searched and indices are written to the arguments instead of
        // moving wheels.
        boolean visible = isVisible();
        ArrayList<SectionNew> sections = visible ? mSectionsAdapter.getList()
                : args.<SectionNew>getParcelableArrayList(ARGUMENT_SECTIONS_LIST);
        for (int i=0; i<sections.size(); i++) {
            SectionNew s = sections.get(i);
            if (s.getSectionId() == section_id) {
                if (visible) {
                    // Moving this wheel triggers the section listener, which loads this section's
                    // rows, so mRowsAdapter.getList() below already holds them.
                    mSectionsWheel.setCurrentItem(i);
                } else {
                    // A section match is stored even if no row matches later; onViewCreated then
                    // applies it, and any missing row or seat index reads as 0.
                    args.putInt(STATE_SELECTED_SECTION_INDEX, i);
                }

                ArrayList<RowNew> rows = visible ? mRowsAdapter.getList() : s.getRows();
                for (int j=0; j<rows.size(); j++) {
                    RowNew r = rows.get(j);
                    if (r.getRowId() == row_id) {
                        if (visible) {
                            mRowsWheel.setCurrentItem(j);
                        } else {
                            args.putInt(STATE_SELECTED_ROW_INDEX, j);
                        }
                        ArrayList<SeatNew> seats = visible ? mSeatsAdapter.getList() : r.getSeats();
                        for (int k=0; k<seats.size(); k++) {
                            SeatNew st = seats.get(k);
                            if (st.getSeatId() == seat_id) {
                                if (visible) {
                                    mSeatsWheel.setCurrentItem(k);
                                } else {
                                    args.putInt(STATE_SELECTED_SEAT_INDEX, k);
                                }

                                // The search stops at the first section, row and seat that all
                                // match the given ids.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The list is also written to the arguments, so a view created later and the hidden-state
     * search in selectSectionRowAndSeat use it. A visible view is refreshed now, which resets all
     * three wheels to their first entries.
     */
    public void setSections(ArrayList<SectionNew> sections) {
        this.mSeatsData = sections;
        getArguments().putParcelableArrayList(ARGUMENT_SECTIONS_LIST, sections);
        if (isVisible()) {
            updateSectionsWheel(sections);
        }
    }
}
