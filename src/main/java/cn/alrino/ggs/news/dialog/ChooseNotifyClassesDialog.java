/*
 * Dialog letting the user pick a class and how long a notice stays on top, then reporting both to
 * the hosting activity. onAttach takes the activity as the ResultListener. onCreateView fills one
 * spinner with ClassEntry.getAll(true, true) and another with the fixed period table. The OK
 * button reads both selections, passes the class and the period in days to onResult, and
 * dismisses. Cancelling the dialog calls onCancelled instead.
 */
package cn.alrino.ggs.news.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import cn.alrino.ggs.R;
import cn.alrino.ggs.dialog.BaseDialog;
import cn.alrino.ggs.work.ClassEntry;

public class ChooseNotifyClassesDialog extends BaseDialog {

    /**
     * Pairs a day count with its label; toString returns the label, so the ArrayAdapter shows it
     * in the spinner while the click handler reads mDays.
     */
    static class StayTopPeriodEntry {
        int mDays;
        String mDisplay;

        StayTopPeriodEntry(int days, String display) {
            mDays = days;
            mDisplay = display;
        }

        @Override
        public String toString() {
            return mDisplay;
        }
    }

    /**
     * Week and month labels stand for 7, 14 and 30 days, so picking the two-week entry reports 14.
     */
    private static final StayTopPeriodEntry[] STAY_TOP_PERIODS = { new StayTopPeriodEntry(1, "1天"),
            new StayTopPeriodEntry(2, "2天"), new StayTopPeriodEntry(3, "3天"), new StayTopPeriodEntry(5, "5天"),
            new StayTopPeriodEntry(7, "1周"), new StayTopPeriodEntry(14, "2周"), new StayTopPeriodEntry(30, "1个月"), };

    public interface ResultListener {

        public void onResult(ClassEntry entry, int stayTopPeriod);

        public void onCancelled();

    }

    private Spinner mClassSpinner;
    private Spinner mStayTopPeriodSpinner;
    private Button mOKButton;

    private ResultListener mListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancelled();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_notify_classes, container);
        mClassSpinner = (Spinner) view.findViewById(R.id.classSpinner);
        mClassSpinner.setAdapter(new ArrayAdapter<ClassEntry>(getActivity(), R.layout.item_simple_spinner, ClassEntry
                .getAll(true, true)));
        mStayTopPeriodSpinner = (Spinner) view.findViewById(R.id.stayTopPeriodSpinner);
        mStayTopPeriodSpinner.setAdapter(new ArrayAdapter<StayTopPeriodEntry>(getActivity(),
                R.layout.item_simple_spinner, STAY_TOP_PERIODS));
        mOKButton = (Button) view.findViewById(R.id.okButton);
        mOKButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    StayTopPeriodEntry stayTopPeriod = (StayTopPeriodEntry) mStayTopPeriodSpinner.getSelectedItem();
                    ClassEntry entry = (ClassEntry) mClassSpinner.getSelectedItem();
                    mListener.onResult(entry, stayTopPeriod.mDays);
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ResultListener, or this cast throws ClassCastException
        // when the dialog attaches.
        mListener = (ResultListener) activity;
    }
}
