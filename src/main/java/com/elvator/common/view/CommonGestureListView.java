package com.elvator.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvator.common.DataItem;
import com.elvator.common.Speaker;
import com.elvator.common.gesture.GestureHelper;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;

import java.util.Collections;
import java.util.List;

/**
 * A list driven by gestures: up/down flings move the selected row and speak it, a tap clicks the
 * row under the finger, a right fling clicks the selected row. Any gesture code can be given
 * another listener with {@link #setTouchActionListener(int, TouchActionListener)}.
 * The rows are DataItems (any other object shows its toString).
 */
public class CommonGestureListView extends ListView {
	private final GestureHelper gestureHelper;
	private List<?> items = Collections.emptyList();
	private int selectedPosition = -1;
	private final RowAdapter adapter = new RowAdapter();

	public CommonGestureListView(Context context) {
		this(context, null);
	}

	public CommonGestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keys are handled by the activity, not by the ListView's own selection.
		setFocusable(false);
		gestureHelper = new GestureHelper(context, this);
		gestureHelper.registerListener(TouchAction.FLING_UP, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				moveSelectionBy(-1);
			}
		});
		gestureHelper.registerListener(TouchAction.FLING_DOWN, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				moveSelectionBy(1);
			}
		});
		gestureHelper.registerListener(TouchAction.SINGLE_TAP, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				if (event != null) {
					int position = pointToPosition((int) event.getX(), (int) event.getY());
					if (position != INVALID_POSITION) {
						clickRow(position);
					}
				}
			}
		});
		gestureHelper.registerListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				clickSelected();
			}
		});
	}

	/**
	 * Sets the listener of a gesture code (see TouchAction), replacing the previous one.
	 */
	public void setTouchActionListener(int code, TouchActionListener listener) {
		gestureHelper.registerListener(code, listener);
	}

	/**
	 * Calls the listener of a gesture code as if the gesture had been made.
	 *
	 * @return whether a listener was registered for code
	 */
	public boolean performTouchAction(int code) {
		return gestureHelper.performTouchAction(code);
	}

	/**
	 * Shows items (the list itself, so later changes show after notifyDataSetChanged on
	 * getAdapter()).
	 */
	public void setItems(List<?> items) {
		this.items = items;
		setAdapter(adapter);
	}

	/**
	 * Clears the selection and scrolls to the top.
	 */
	public void reset() {
		selectedPosition = -1;
		if (getAdapter() != null) {
			setSelection(0);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * @return the selected row, -1 when none
	 */
	public int getSelectedPosition() {
		return selectedPosition < items.size() ? selectedPosition : -1;
	}

	/**
	 * Selects a row without speaking it (-1 clears the selection).
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position < items.size() ? position : -1;
		if (selectedPosition >= 0) {
			setSelection(selectedPosition);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * @return the spoken text of the selected row, "" when none is selected
	 */
	public String getSelectedItemPrompt() {
		int position = getSelectedPosition();
		return position == -1 ? "" : DataItem.speechOf(items.get(position));
	}

	/**
	 * Moves the selection by delta rows (from no selection: the first row going down, the last
	 * going up), stopping at either end, and speaks the selected row.
	 */
	public void moveSelectionBy(int delta) {
		int count = items.size();
		if (count == 0) {
			return;
		}
		int position = getSelectedPosition();
		if (position == -1) {
			position = delta > 0 ? 0 : count - 1;
		} else {
			position = Math.max(0, Math.min(count - 1, position + delta));
		}
		setSelectedPosition(position);
		Speaker.getInstance().speakNow(getSelectedItemPrompt());
	}

	/**
	 * Selects a row and clicks it (the OnItemClickListener gets this position).
	 */
	public boolean clickRow(int position) {
		if (position < 0 || position >= items.size()) {
			return false;
		}
		setSelectedPosition(position);
		View view = getChildAt(position - getFirstVisiblePosition());
		return performItemClick(view, position, adapter.getItemId(position));
	}

	/**
	 * Clicks the selected row.
	 *
	 * @return false when no row is selected
	 */
	public boolean clickSelected() {
		int position = getSelectedPosition();
		return position != -1 && clickRow(position);
	}

	private final class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			Object row = items.get(position);
			String description = DataItem.descriptionOf(row);
			String text = DataItem.textOf(row);
			view.setText(description == null || description.length() == 0 ? text : text + "\n" + description);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			view.setCompoundDrawablesWithIntrinsicBounds(DataItem.iconOf(row), 0, 0, 0);
			view.setBackgroundColor(position == selectedPosition ? Color.rgb(0x33, 0x66, 0xCC) : Color.TRANSPARENT);
			return view;
		}
	}
}
