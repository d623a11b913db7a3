/*
 * Grid dialog of emotion icons, whose count, icons and placeholder strings all come from
 * EmotionHandler by position. A tap on cell n reports the icon and placeholder at n, along with
 * the dialog itself, to the ResultListener. The dialog does not dismiss itself, so the listener
 * decides when to close it. Grid cells are plain ImageViews built in code and recycled.
 */
package cn.alrino.ggs.news.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.dialog.BaseDialog;
import cn.alrino.ggs.dialog.EmotionHandler;

public class EmotionDialog extends BaseDialog {

    public interface ResultListener {
        public void onEmotionSelected(EmotionDialog dialog, int icon, String placeholder);
    }

    private GridView mGridView;

    private ResultListener mListener;

    /**
     * Leaves the listener null, so taps are ignored; the framework uses this constructor when it
     * recreates the fragment.
     */
    public EmotionDialog() {
    }

    public EmotionDialog(ResultListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGridView = (GridView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_emotion, null);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // Passing the dialog lets the listener dismiss it, as SimpleInputDialog does
                    // after inserting the placeholder.
                    mListener.onEmotionSelected(EmotionDialog.this, EmotionHandler.getEmotionIcon(position),
                            EmotionHandler.getEmotionPlaceholder(position));
                }
            }
        });
        mGridView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view;
                if (convertView == null) {
                    view = new ImageView(getActivity());
                    // Full cell width, wrapped height and an unscaled, centered image keep each
                    // icon at its own size inside its column.
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    view.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    view = (ImageView) convertView;
                }
                view.setImageResource(getItem(position));
                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Integer getItem(int position) {
                return EmotionHandler.getEmotionIcon(position);
            }

            @Override
            public int getCount() {
                return EmotionHandler.getEmotionCount();
            }
        });
        return mGridView;
    }

}
