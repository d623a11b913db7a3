/*
 * Popup offering forward, favorite, comment and share actions, each passed on to the caller's
 * OnClickListener. The constructor inflates the layout and wires all four buttons to this class's
 * single onClick. It then measures the content and sizes the window from that measurement, with a
 * fade animation and a transparent background. onClick matches the tapped view by identity, calls
 * the matching callback and closes the popup.
 */
package cn.alrino.ggs.news.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.R;

public class NewsMoreOperationsPopup extends PopupWindow implements View.OnClickListener {

    protected static final int FILL_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;

    protected static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

    public interface OnClickListener {
        public void onForwardClick();

        public void onFavoriteClick();

        public void onCommentClick();

        public void onShareClick();
    }

    private TextView mForwardButton;
    private TextView mFavoriteButton;
    private TextView mCommentButton;
    private TextView mShareButton;
    private OnClickListener mListener;
    private View mContentView;

    public NewsMoreOperationsPopup(Context context, OnClickListener listener) {
        super(context);
        mListener = listener;
        mContentView = LayoutInflater.from(context).inflate(R.layout.popup_news_more_operations, null);
        mForwardButton = (TextView) mContentView.findViewById(R.id.forwardButton);
        mFavoriteButton = (TextView) mContentView.findViewById(R.id.favoriteButton);
        mCommentButton = (TextView) mContentView.findViewById(R.id.commentButton);
        mShareButton = (TextView) mContentView.findViewById(R.id.shareButton);
        mForwardButton.setOnClickListener(this);
        mFavoriteButton.setOnClickListener(this);
        mCommentButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);

        // Measuring with UNSPECIFIED in both directions yields the content's natural size, so
        // setWidth and setHeight below get real pixel sizes rather than layout flags.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContentView.measure(measureSpec, measureSpec);

        setContentView(mContentView);
        setAnimationStyle(R.style.PopupAnimationFade);
        setWidth(mContentView.getMeasuredWidth());
        setHeight(mContentView.getMeasuredHeight());
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);

    }

    @Override
    public void onClick(View v) {
        // With no listener a tap does nothing and the popup stays open; otherwise the callback
        // runs before dismiss, so anything it shows appears while this popup is still up.
        if (mListener != null) {
            if (v == mForwardButton) {
                mListener.onForwardClick();
                dismiss();
            } else if (v == mFavoriteButton) {
                mListener.onFavoriteClick();
                dismiss();
            } else if (v == mCommentButton) {
                mListener.onCommentClick();
                dismiss();
            } else if (v == mShareButton) {
                mListener.onShareClick();
                dismiss();
            }
        }
    }
}
