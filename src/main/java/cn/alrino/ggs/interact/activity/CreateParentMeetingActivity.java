/*
 * Builds a parent meeting for one class. The user enters a name, picks a class, and sets start and
 * end times through a date dialog followed by a time dialog. The two Date fields hold the chosen
 * times; they are shown with mTimeFormat and sent in the request in a separate numeric format. On
 * success the shared ChatConn joins the new room and sends a PARENT_MEETING_UPDATE notification to
 * each member the server returns, then the screen closes. onCreate must set mStartTime and
 * mEndTime before either button or the create action is used, because chooseDate and the create
 * action read them directly.
 */
package cn.alrino.ggs.interact.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.ParentMeeting;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.work.ClassEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CreateParentMeetingActivity extends BaseActivity {

	private EditText mNameEdit;
	private Spinner mClassSpinner;
	private TextView mStartTimeText;
	private TextView mEndTimeText;
	private Button mStartTimeButton;
	private Button mEndTimeButton;
	private ChatConn mConn = ChatConn.getInstance();
	private Date mStartTime;
	private Date mEndTime;
	/**
	 * Display pattern for the two time labels. It uses the device's default locale and a 24-hour
	 * clock, with the month, day and hour unpadded.
	 */
	private DateFormat mTimeFormat = new SimpleDateFormat("yyyy年M月d日 H:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_parent_meeting);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mNameEdit = (EditText) findViewById(R.id.edit1);
		mClassSpinner = (Spinner) findViewById(R.id.spinner1);
		mStartTimeText = (TextView) findViewById(R.id.text1);
		mEndTimeText = (TextView) findViewById(R.id.text2);
		mStartTimeButton = (Button) findViewById(R.id.button1);
		mEndTimeButton = (Button) findViewById(R.id.button2);
		mActionBar.setRightTextActionButton("创建", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = mNameEdit.getText().toString();
				if (TextUtils.isEmpty(name)) {
					UIUtils.toast("请输入名称");
				} else if (mStartTime.after(mEndTime)) {
					UIUtils.toast("开始时间不能晚于结束时间");
				} else {
					JSONObject jsonchatroom = new JSONObject();
					try {
						// Request format: unpadded month, day and hour, and two-digit minutes. It
						// is kept separate from the display pattern used for the labels.
						DateFormat df = new SimpleDateFormat(
								"yyyy-M-d H:mm");
						jsonchatroom.put("roomTitle", name);
						jsonchatroom.put("roomIntroduction", "");
						jsonchatroom.put("startTime", df.format(mStartTime));
						jsonchatroom.put("endTime", df.format(mEndTime));
						// The class code is the ID of the ClassEntry currently selected in the
						// spinner.
						jsonchatroom.put("classCode",
								((ClassEntry) mClassSpinner.getSelectedItem())
										.getID());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					Bundle args = new Bundle();
					args.putString("accesstoken",
							Cache.get(Cache.Key.ACCESS_TOKEN));
					args.putString("jsonchatroom", jsonchatroom.toString());
					exec(new CreateParentMeetingTask(args));
				}
			}
		});
		mClassSpinner.setAdapter(new ArrayAdapter<ClassEntry>(getContext(),
				R.layout.item_simple_spinner, ClassEntry.getAll(false, true)));
		// Both times default to the start of the current hour. For example, at 14:37:12 the
		// minutes, seconds and milliseconds are zeroed, so start and end are both 14:00:00.000.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		mStartTime = now.getTime();
		mEndTime = now.getTime();
		mStartTimeText.setText(mTimeFormat.format(mStartTime));
		mEndTimeText.setText(mTimeFormat.format(mEndTime));
		mStartTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseDate(true);
			}
		});
		mEndTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseDate(false);
			}
		});
	}

	/**
	 * start chooses which field is edited. The Calendar is seeded from that field and captured by
	 * both listeners, so seconds and milliseconds stay zero and only the picked fields change. The
	 * time dialog opens only after a date is set, and nothing is stored until a time is set too.
	 */
	private void chooseDate(final boolean start) {
		final Calendar date = Calendar.getInstance();
		date.setTime(start ? mStartTime : mEndTime);
		new CancelableDatePickerDialog(getContext(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view,
							final int year,
							final int monthOfYear,
							final int dayOfMonth) {
						new CancelableTimePickerDialog(getContext(),
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view,
											final int hourOfDay,
											final int minute) {
										date.set(Calendar.YEAR, year);
										// The picker's monthOfYear is zero-based, the same as
										// Calendar.MONTH, so it is stored without adjustment.
										date.set(Calendar.MONTH, monthOfYear);
										date.set(Calendar.DAY_OF_MONTH,
												dayOfMonth);
										date.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										date.set(Calendar.MINUTE, minute);
										if (start) {
											mStartTime = date.getTime();
											mStartTimeText.setText(mTimeFormat
													.format(mStartTime));
											// Moving the start past the end pushes the end to the
											// same instant. For example, setting the start to
											// 16:00 while the end is 15:00 leaves both at 16:00.
											// Setting the end before the start is not corrected
											// here; the create action rejects it instead.
											if (mStartTime.after(mEndTime)) {
												mEndTime = date.getTime();
												mEndTimeText
														.setText(mTimeFormat
																.format(mEndTime));
											}
										} else {
											mEndTime = date.getTime();
											mEndTimeText.setText(mTimeFormat
													.format(mEndTime));
										}
									}
								},
								date.get(Calendar.HOUR_OF_DAY),
								date.get(Calendar.MINUTE),
								true).show();
					}
				},
				date.get(Calendar.YEAR),
				date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH)).show();
	}

	class CancelableDatePickerDialog extends DatePickerDialog {

		public CancelableDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		/**
		 * This replaces the parent dialog's onStop and does not call super, so nothing from the
		 * platform class runs when this dialog stops.
		 */
		@Override
		protected void onStop() {
			// Do nothing.
		}
	};

	class CancelableTimePickerDialog extends TimePickerDialog {

		public CancelableTimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute,
				boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		/**
		 * The same onStop override as the date dialog, applied to the time step.
		 */
		@Override
		protected void onStop() {
			// Do nothing.
		}
	}

	class CreateParentMeetingTask extends RestTask {

		public CreateParentMeetingTask(Bundle args) {
			super(RESTs.OpenApiChatRoom.CreateParentMeeting.class, args, true);
			setModalMessage("正在创建家长会…");
		}

		@Override
		protected void onResult(RestResult modelResult) {
			ParentMeeting parentMeeting = modelResult
					.getObj(ParentMeeting.class);
			mConn.joinRoom(parentMeeting.getRoomKey(),
					parentMeeting.getCreatedUserOpenId());
			// One notification is built per returned member. Each is addressed by that member's
			// open ID and carries the room key and title.
			for (FriendInfo member : parentMeeting.getMembers()) {
				ChatMessage notification = ChatMessage
						.newParentMeetingShakeProtocol(
								ChatMessageType.PARENT_MEETING_UPDATE,
								member.getOpenid(),
								parentMeeting.getRoomKey(),
								parentMeeting.getRoomTitle());
				mConn.sendMessage(notification, false);
			}
			UIUtils.toast("家长会创建成功");
			finish();
		}
	}
}
