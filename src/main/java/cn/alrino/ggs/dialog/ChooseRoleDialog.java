/*
 * Shows the given user roles as a full-width list pinned near the top of the screen, and reports
 * the tapped role to a listener before closing.
 */
package cn.alrino.ggs.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.util.UIUtils;

public class ChooseRoleDialog extends BaseDialog {
    private UserRole[] mItems;
    private ResultListener mListener;

    /**
     * Gives an empty list and no listener; BaseDialog closes such a rebuilt copy on restore.
     */
    public ChooseRoleDialog() {
        this(new UserRole[0], null);
    }

    public ChooseRoleDialog(UserRole[] items, ResultListener listener) {
        super();
        mItems = items;
        mListener = listener;

        setPrefferedWidth(BaseDialog.FILL_PARENT);
    }

    @Override
    protected void onConfigureLayoutParams(WindowManager.LayoutParams lp) {
        // Pinned to the top and moved 48dp down from it, replacing BaseDialog's centered
        // placement.
        lp.gravity = Gravity.TOP;
        lp.y = UIUtils.computeDP(48);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());

        // Each row inflates item_role and shows the role's toString() text in roleText, which is
        // how ArrayAdapter displays non-text data.
        listView.setAdapter(new ArrayAdapter<UserRole>(getActivity(),
                R.layout.item_role, R.id.roleText, mItems));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes on any tap, whether or not a listener was given.
                if (mListener != null) {
                    mListener.onRoleSelected(mItems[position]);
                }
                dismiss();
            }
        });

        return listView;
    }

    public interface ResultListener {
        public void onRoleSelected(UserRole role);
    }
}
