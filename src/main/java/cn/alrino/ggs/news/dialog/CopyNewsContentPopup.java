/*
 * Small popup holding a single button that copies a given text to the system clipboard, shows a
 * confirmation toast and closes itself. The text and context are captured at construction, and the
 * popup sizes itself to wrap the button.
 */
package cn.alrino.ggs.news.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.UIUtils;

public class CopyNewsContentPopup extends PopupWindow {

    protected static final int FILL_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;

    protected static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

    private Button mCopyButton;

    public CopyNewsContentPopup(final Context context, final String text) {
        super(context);

        mCopyButton = (Button) LayoutInflater.from(context).inflate(R.layout.button_copy_news_content, null);
        mCopyButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Uses the older android.text ClipboardManager, hence the deprecation suppression;
                // setText replaces whatever the clipboard held.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
                UIUtils.toast("已复制到剪贴板");
                dismiss();
            }
        });
        setContentView(mCopyButton);
        setWidth(WRAP_CONTENT);
        setHeight(WRAP_CONTENT);
        // A transparent background together with focusability lets the popup close on outside
        // touches and the back key.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);

    }
}
