/*
 * Shows a wheel of levels taken from the fragment arguments and reports the chosen level to a
 * registered listener when the confirm button is pressed. The wheel's changing listener keeps
 * selectedIndex in step with the wheel. The confirm click looks up the level at that index in the
 * adapter. The starting position comes from saved state, unless selectLevel left an index in the
 * arguments; that index wins and is removed once applied. The title text colour and the button
 * colours come from the session's colour configuration.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.Level;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

public class PickLevelFragment extends Fragment {

	public interface OnLevelSelectedListener {
		void onLevelSelected(int position, Level level);
	}

	private static final String TAG = "PickLevelFragment";
	/**
	 * The same key is used in saved state and, by selectLevel, in the arguments, so onViewCreated
	 * can read one name from either source.
	 */
	private static final String STATE_SELECTED_INDEX = "STATE.selectedIndex";
	private static final String ARGUMENT_LEVELS_TITLE = "ARGUMENT_LEVELS_TITLE";
	/**
	 * newInstance stores the list under this key, and both onViewCreated and selectLevel read it
	 * back from the arguments.
	 */
	public static final String ARGUMENT_LEVELS_LIST = "ARGUMENT_LEVELS_LIST";

	private WheelView mWheel;
	private LevelAdapter mAdapter;
	/**
	 * This is the wheel position of the current level. The wheel listener and selectLevel write
	 * it; the confirm click and onSaveInstanceState read it.
	 */
	private int selectedIndex;
	private OnWheelChangedListener mOnChangingListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Only the index is kept; the Level object is looked up from the adapter when confirm
			// is pressed.
			selectedIndex = newValue;
		}
	};
	private OnLevelSelectedListener mOnLevelSelectedListener = null;

	public static PickLevelFragment newInstance(ArrayList<Level> levels) {
		return newInstance(levels, null);
	}

	/**
	 * A null title is stored as a null entry, and onViewCreated then shows the level string
	 * resource, because getCharSequence with a default returns that default for null values.
	 */
	public static PickLevelFragment newInstance(ArrayList<Level> levels, CharSequence levelsTitle) {
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARGUMENT_LEVELS_LIST, levels);
		args.putCharSequence(ARGUMENT_LEVELS_TITLE, levelsTitle);

		PickLevelFragment f = new PickLevelFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pick_level, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			// If the key is missing, the index falls back to 0, the first level.
			selectedIndex = savedInstanceState.getInt(STATE_SELECTED_INDEX, 0);
		}
		// Without an argument entry, the saved or zero value passed as the default is kept.
		// Removing the entry means a later recreation takes its index from saved state.
		selectedIndex = getArguments().getInt(STATE_SELECTED_INDEX, selectedIndex);
		getArguments().remove(STATE_SELECTED_INDEX);

		mWheel = (WheelView) view.findViewById(R.id.wheel);
		mWheel.setVisibleItems(6);
		mWheel.addChangingListener(mOnChangingListener);

		// The adapter is built on the same argument list that selectLevel searches, so an index
		// found there matches a wheel row.
		mAdapter = new LevelAdapter(getActivity(), mWheel, getArguments().
				<Level>getParcelableArrayList(ARGUMENT_LEVELS_LIST));
		mAdapter.setItemResource(R.layout.wheel_text);

		AppUtil.configHighlitedText(getActivity(), mAdapter);
		mWheel.setViewAdapter(mAdapter);
		// This applies the index chosen above; the view shows the first level when neither source
		// had one.
		mWheel.setCurrentItem(selectedIndex);

		view.findViewById(R.id.btn_confirm_level).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: btn_confirm_level" + selectedIndex);
				// Only the index is tracked during scrolling, so the Level is fetched here. The
				// listener receives both the position and that object.
				Level level = mAdapter.getItem(selectedIndex);
				if (mOnLevelSelectedListener != null) {
					mOnLevelSelectedListener.onLevelSelected(selectedIndex, level);
				}
			}
		});

		TextView levelsTitle = (TextView) view.findViewById(R.id.level_title);

		// The colours come from the session's level-and-seat and general colour groups, not from
		// the layout.
		levelsTitle.setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getLevelAndSeat()
				.getLevelTitleTextColor());
		levelsTitle.setText(getArguments().getCharSequence(ARGUMENT_LEVELS_TITLE,
				getString(R.string.level)));
		AppUtil.setBtnBackgroundProgramatically((Button)view.findViewById(R.id.btn_confirm_level), getActivity());
		((Button)view.findViewById(R.id.btn_confirm_level)).setTextColor(ObmevexSession.getInstance(getActivity())
				.getColorConfigurator().getGeneral().getBasicButtonTextColor());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_INDEX, selectedIndex);
	}

	public void setOnLevelChosenListener(OnLevelSelectedListener onLevelSelectedListener) {
		this.mOnLevelSelectedListener = onLevelSelectedListener;
	}

	/**
	 * Looks up the level by id. The first match wins, and an unknown id leaves the selection
	 * unchanged. While there is no view, the index is kept in the arguments for onViewCreated to
	 * apply; a view that exists, even hidden, has its wheel moved at once.
	 */
	public void selectLevel(long level_id) {
		ArrayList<Level> levels = getArguments().getParcelableArrayList(ARGUMENT_LEVELS_LIST);
		for (int i=0; i<levels.size(); i++) {
			Level level = levels.get(i);
			if (level.getId() == level_id) {
				selectedIndex = i;

				if (getView() != null) {
					mWheel.setCurrentItem(selectedIndex);
				} else {
					getArguments().putInt(STATE_SELECTED_INDEX, selectedIndex);
				}

				return;
			}
		}
	}

	//------------------Inner Classes---------------------------------------
	public static class LevelAdapter extends AbstractWheelHighlightTextAdapter {

		/**
		 * This stays null when the one-argument constructor is used.
		 */
		ArrayList<Level> levelList;

		public LevelAdapter(Context context) {
			super(context);
		}

		public LevelAdapter(Context context, WheelView wheelView, ArrayList<Level> levels) {
			super(context, wheelView);
			levelList = levels;
		}

		@Override
		public int getItemsCount() {
			// A null or empty list gives 0 items; for example, a list of three levels gives 3.
			return levelList != null && levelList.size() > 0? levelList.size() : 0;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// This mirrors getItemsCount: without levels the text is empty; otherwise it is the
			// level's name at that index.
			return levelList != null && levelList.size() > 0? levelList.get(index).getName() : "";
		}

		public Level getItem(int index) {
			return levelList.get(index);
		}
	}
}
