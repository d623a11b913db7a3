/*
 * Shows a list of items with one checkbox each and returns the ticked ones when OK is pressed. The
 * constructor wraps every item in an ItemEntry whose flag starts ticked if an equal item is in
 * checkedItems. The list adapter draws rows from those entries and writes each checkbox change
 * back to them. The OK handler collects the ticked entries in list order. If there are more than
 * the allowed number it shows the error toast; otherwise it passes them to the listener as an
 * array of the items' runtime element type and dismisses.
 */
package cn.alrino.ggs.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.UIUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * 多选对话框
 * 
 * <br>
 * T 为选择项目的类型
 */
public class MultipleChoiceDialog<T> extends BaseDialog {

	private ListView mItemList;

	private Button mOKButton;

	private TextView mTitleText;

	/**
	 * One entry per item, in the order of items; the adapter and the OK handler share these
	 * entries, so they are the single record of what is ticked.
	 */
	private List<ItemEntry<T>> mItemEntries = new ArrayList<ItemEntry<T>>();

	private ResultListener<T> mListener;
	private String mExceedErrorMessage;
	private int mMaxSelection;
	private String mTitle;
	/**
	 * Runtime element type of the items array, kept so result arrays can be built as that real
	 * type rather than Object[], which a caller's typed T[] would reject.
	 */
	private Class<?> mComponentClass;

	@SuppressWarnings("unchecked")
	public MultipleChoiceDialog() {
		// No items, an Object element type and a limit of 0, so pressing OK dismisses with an
		// empty result.
		this(null, (T[]) new Object[0], null, 0, null, null);
	}

	/**
	 * 
	 * @param items
	 *            可选的项目
	 * @param checkedItems
	 *            已经被选的项目, 需是 items 的子集, 可为 null
	 * @param listener
	 *            当用户点击确定按钮时的回调
	 */
	public MultipleChoiceDialog(String title, T[] items, T[] checkedItems,
			int maxSelection, String exceedErrorMessage,
			ResultListener<T> listener) {
		if (items == null) {
			throw new NullPointerException("items must not be null");
		}
		// Taken from the array object itself, so a School[] gives School even though T is erased.
		this.mComponentClass = items.getClass().getComponentType();
		this.mTitle = title;
		this.mMaxSelection = maxSelection;
		this.mExceedErrorMessage = exceedErrorMessage;
		this.mListener = listener;

		if (checkedItems == null) {
			checkedItems = (T[]) Array.newInstance(mComponentClass, 0);
		}

		for (T item : items) {
			ItemEntry<T> entry = new ItemEntry<T>();
			entry.mItem = item;
			entry.mChecked = false;

			// Each checked item is compared with equals against every item, so checked elements
			// must be non-null; checked items that match nothing in items are ignored, and equal
			// duplicates in items are each ticked.
			for (T checked : checkedItems) {
				if (checked.equals(item)) {
					entry.mChecked = true;
					break;
				}
			}

			mItemEntries.add(entry);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_multiple_choice, container);

		mTitleText = (TextView) view.findViewById(R.id.titleText);
		mItemList = (ListView) view.findViewById(R.id.itemList);
		mOKButton = (Button) view.findViewById(R.id.okButton);

		mTitleText.setText(mTitle);
		mOKButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				List<T> selectedItems = new ArrayList<T>();

				// Every entry counts, also those scrolled out of the list's rows.
				for (ItemEntry<T> item : mItemEntries) {
					if (item.mChecked) {
						selectedItems.add(item.mItem);
					}
				}

				// With a limit of 10, eleven ticked entries give 11 > 10, so the toast shows and
				// the dialog stays open for the user to untick.
				if (selectedItems.size() > mMaxSelection) {
					UIUtils.toast(mExceedErrorMessage);
				} else {
					if (mListener != null) {
						mListener.onResult(selectedItems
								.toArray((T[]) Array.newInstance(mComponentClass, 0)));
					}
					dismiss();
				}
			}
		});
		mItemList.setAdapter(new BaseAdapter() {
			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public ItemEntry<T> getItem(int position) {
				return mItemEntries.get(position);
			}

			@Override
			public int getCount() {
				return mItemEntries.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused, so every row is inflated anew and its checkbox is set
				// from the entry.
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_multiple_choice_dialog, null);

				TextView nameText = (TextView) view.findViewById(R.id.name);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checked);

				final ItemEntry<T> item = getItem(position);
				view.setTag(item);

				nameText.setText(item.toString());
				checkBox.setChecked(item.mChecked);
				// The entry keeps the check, so a row made again shows it.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.mChecked = isChecked;
					}
				});

				return view;
			}
		});

		return view;
	}

	/**
	 * Pairs an item with its ticked state; toString gives the row label from the item's own
	 * toString.
	 */
	static class ItemEntry<T> {
		T mItem;
		boolean mChecked;

		@Override
		public String toString() {
			return mItem.toString();
		}
	}

	/**
	 * 当选择完毕之后的回调
	 * 
	 */
	public static interface ResultListener<T> {
		/**
		 * Receives the ticked items in the order they were given to the dialog, possibly an empty
		 * array.
		 */
		void onResult(T[] items);
	}
}
