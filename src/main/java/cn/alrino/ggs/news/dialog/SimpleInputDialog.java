/*
 * Bottom-anchored dialog with a text field, an emotion button and an enter button, returning the
 * typed text to a ResultListener. The emotion button opens EmotionDialog, whose selection is
 * inserted into the field through an EmotionHandler bound to that field. The enter button checks
 * the input and hands the text on. onResume schedules the soft keyboard to appear half a second
 * later, and onStop cancels that request; both use the same Runnable posted on the field.
 */
package cn.alrino.ggs.news.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.dialog.BaseDialog;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;

/*
 * 输入类型对话框
 */
public class SimpleInputDialog extends BaseDialog {

    public interface ResultListener {
        public void onResult(String result);
    }

    private ImageView mEmotionButton;
    private Button mEnterButton;
    private EditText mContentEdit;
    private ResultListener mListener;
    private String mHintText;
    private boolean mContentRequired;
    private EmotionHandler mEmotionHandler;

    /**
     * Used when the fragment is recreated: no hint, content optional and no listener, so the enter
     * button just closes the dialog.
     */
    public SimpleInputDialog() {
        this(null, false, null);
    }

    public SimpleInputDialog(String hintText, boolean contentRequired, ResultListener listener) {
        mHintText = hintText;
        mContentRequired = contentRequired;
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_simple_input, container);
        mEmotionButton = (ImageView) view.findViewById(R.id.emotionButton);
        mContentEdit = (EditText) view.findViewById(R.id.contentEdit);
        mEnterButton = (Button) view.findViewById(R.id.enterButton);
        mEmotionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EmotionDialog emotionDialog = new EmotionDialog(new EmotionDialog.ResultListener() {
                    @Override
                    public void onEmotionSelected(EmotionDialog dialog, int icon, String placeholder) {
                        // mEmotionHandler is assigned at the end of onCreateView, before the view
                        // is returned and can be clicked, so it is set by the time this runs.
                        mEmotionHandler.insert(placeholder, icon);
                        dialog.dismiss();
                    }
                });
                emotionDialog.show(getFragmentManager(), "emotion-dialog");
            }
        });
        mContentEdit.setHint(mHintText);
        mEnterButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String content = mContentEdit.getText().toString();
                // When content is required and empty, a toast asks for it and the dialog stays
                // open; otherwise the listener, if any, gets the text, including an empty one when
                // content is optional.
                if (mContentRequired && TextUtils.isEmpty(content)) {
                    UIUtils.toast("请填写内容");
                } else {
                    if (mListener != null) {
                        mListener.onResult(content);
                    }
                    dismiss();
                }
            }
        });
        mEmotionHandler = new EmotionHandler(mContentEdit);
        return view;
    }

    @Override
    protected void onConfigureLayoutParams(WindowManager.LayoutParams lp) {
        super.onConfigureLayoutParams(lp);
        // Overrides the base window layout so the dialog sits at the bottom of the screen.
        lp.gravity = Gravity.BOTTOM;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delayed by 500 ms; onStop removes this same Runnable, so a dialog stopped within that
        // delay does not raise the keyboard.
        mContentEdit.postDelayed(mShowInputMethodTask, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        mContentEdit.removeCallbacks(mShowInputMethodTask);
    }

    private final Runnable mShowInputMethodTask = new Runnable() {

        @Override
        public void run() {
            // The activity check covers the task firing after the fragment has detached.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mContentEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

}
