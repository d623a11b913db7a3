/*
 * Turns bracketed emoticon placeholders into inline icon images, both when showing stored text and
 * while the user edits. parse scans a string with a pattern built from the placeholder list and
 * puts an ImageSpan over each match; insert puts a placeholder at the editor's selection together
 * with its icon span. As a TextWatcher on the editor, it records in beforeTextChanged the icon
 * spans an edit touches, then in afterTextChanged removes those spans and their remaining text, so
 * a partial edit deletes the whole emoticon.
 */
package cn.alrino.ggs.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionHandler implements TextWatcher {
	/**
	 * Paired by index with EMOTION_PLACEHOLDERS: icon i belongs to placeholder i, and both arrays
	 * hold 30 entries, so a new emoticon must go into both at the same position.
	 */
	private static final int[] EMOTION_ICONS = { 
		R.drawable.ic_emotion_01, R.drawable.ic_emotion_02, R.drawable.ic_emotion_03, R.drawable.ic_emotion_04, R.drawable.ic_emotion_05, 
		R.drawable.ic_emotion_06, R.drawable.ic_emotion_07, R.drawable.ic_emotion_08, R.drawable.ic_emotion_09, R.drawable.ic_emotion_10,
		R.drawable.ic_emotion_11, R.drawable.ic_emotion_12, R.drawable.ic_emotion_13, R.drawable.ic_emotion_14, R.drawable.ic_emotion_15,
		R.drawable.ic_emotion_16, R.drawable.ic_emotion_17, R.drawable.ic_emotion_18, R.drawable.ic_emotion_19, R.drawable.ic_emotion_20,
		R.drawable.ic_emotion_21, R.drawable.ic_emotion_22, R.drawable.ic_emotion_23, R.drawable.ic_emotion_24, R.drawable.ic_emotion_25,
		R.drawable.ic_emotion_26, R.drawable.ic_emotion_27, R.drawable.ic_emotion_28, R.drawable.ic_emotion_29, R.drawable.ic_emotion_30 
	};
	
	private static final String[] EMOTION_PLACEHOLDERS = new String[] {
		"微笑", "大笑", "难过", "得意", "流泪", 
		"愤怒", "可爱", "狂笑", "色", "心动", 
		"顽皮", "动心", "囧", "搞怪", "伤心", 
		"闭嘴", "撇嘴", "生气", "晕", "傲慢", 
		"哈欠", "惊吓", "好奇", "鬼脸", "害羞",
		"卖萌", "石化", "无语", "装酷", "受伤" 
	};

	/**
	 * Keyed by the placeholder with its brackets, the same form the pattern matches.
	 */
	private static final Map<String, Integer> EMOTION_ICON_MAP = new HashMap<String, Integer>();

	private static final Pattern EMOTION_PATTERN;

	static {
		// matches any placeholder wrapped in '[' and ']'
		final String smiley_regex = TextUtils.implode("|", EMOTION_PLACEHOLDERS, null, "(\\[", "\\])");
		EMOTION_PATTERN = Pattern.compile(smiley_regex);

		for (int i = 0; i < EMOTION_PLACEHOLDERS.length; i++) {
			EMOTION_ICON_MAP.put('[' + EMOTION_PLACEHOLDERS[i] + ']', EMOTION_ICONS[i]);
		}
	}
	
	public static int getEmotionCount() {
		return EMOTION_ICONS.length;
	}
	
	public static int getEmotionIcon(int position) {
		return EMOTION_ICONS[position];
	}
	
	public static String getEmotionPlaceholder(int position) {
		return '[' + EMOTION_PLACEHOLDERS[position] + ']';
	}

	public static SpannableString parse(TextView textView, String str) {
		SpannableString spannable;

		if (!str.contains("[")) {
			return new SpannableString(str);
		}

		final Context context = textView.getContext();
		// Icons are drawn at 1.5 times the text size, e.g. 20px text gives 30px square icons.
		final int textSize = (int) (textView.getPaint().getTextSize() * 1.5f);

		spannable = new SpannableString(str);
		final Matcher m = EMOTION_PATTERN.matcher(str);

		while (m.find()) {
			// The lookup always finds an icon, since the pattern and the map keys come from the
			// same bracketed placeholders.
			final Drawable drawable = context.getResources().getDrawable(EMOTION_ICON_MAP.get(m.group()));

			drawable.setBounds(0, 0, textSize, textSize);
			ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
			spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	private final EditText mEditor;
	private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<ImageSpan>();

	public EmotionHandler(EditText editor) {
		mEditor = editor;
		mEditor.addTextChangedListener(this);
	}

	/**
	 * The caller supplies text and icon as a pair, such as getEmotionPlaceholder(i) with
	 * getEmotionIcon(i); any selected text is replaced.
	 */
	public void insert(String emoticon, int resource) {
		Drawable drawable = mEditor.getResources().getDrawable(resource);
		final int textSize = (int) (mEditor.getPaint().getTextSize() * 1.5f);
		drawable.setBounds(0, 0, textSize, textSize);

		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

		int start = mEditor.getSelectionStart();
		int end = mEditor.getSelectionEnd();

		Editable message = mEditor.getEditableText();

		message.replace(start, end, emoticon);
		// EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the emoticon out of its span.
		message.setSpan(span, start, start + emoticon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		// A pure insertion removes no characters, so it cannot split an emoticon.
		if (count <= 0) {
			return;
		}

		// remember emoticon spans touched by the change so they are deleted as a whole
		final int end = start + count;
		final Editable message = mEditor.getEditableText();
		final ImageSpan[] list = message.getSpans(start, end, ImageSpan.class);

		for (ImageSpan span : list) {
			final int spanStart = message.getSpanStart(span);
			final int spanEnd = message.getSpanEnd(span);

			// Overlap test against the changed range [start, end): a span over 3..7 and a
			// one-character delete at 6 give 3 < 7 and 7 > 6, so that emoticon is recorded.
			if (spanStart < end)
				if (spanEnd > start) {
					mEmoticonsToRemove.add(span);
				}
		}
	}

	@Override
	public void afterTextChanged(Editable text) {
		final Editable message = mEditor.getEditableText();

		// Copied and cleared first because message.delete below fires this watcher again, and
		// those nested calls would otherwise change the list while it is being iterated.
		final ArrayList<ImageSpan> spans = new ArrayList<ImageSpan>(mEmoticonsToRemove);
		mEmoticonsToRemove.clear();
		for (ImageSpan span : spans) {
			final int start = message.getSpanStart(span);
			final int end = message.getSpanEnd(span);

			message.removeSpan(span);

			// When the edit has already removed all of the span's text, start and end come back
			// equal and nothing is deleted.
			if (start != end) {
				message.delete(start, end);
			}
		}

		mEmoticonsToRemove.clear();
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
