/*
 * Static helpers behind the parent's children screens. Each one either opens a PopupWindow
 * anchored at the bottom of the screen (an edit menu, a date picker, a gender picker or a delete
 * confirmation) or posts a form to an endpoint under Config.API_URL through HttpUtils.getState and
 * reacts to the JSON reply. The two pickers call updateChild when their update flag is true. On
 * success, exiting a class or unbinding a child re-runs the PersonalLogin SoapTask, caches the
 * returned LoginModel and then opens ParentClassActivity. Every request carries the cached access
 * token. The success paths cast the activity to BaseActivity, so callers must pass one.
 */
package cn.alrino.ggs.news.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.activity.ChildAddClassActivity;
import cn.alrino.ggs.news.activity.ChildExitClassActivity;
import cn.alrino.ggs.news.activity.ChildInfoActivity;
import cn.alrino.ggs.news.activity.ParentClassActivity;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长家庭模块service层代码
 */
@SuppressLint("InflateParams")
public class ParentChildrenService {

	/**
	 * Called first by every popup method so the soft keyboard is hidden before a popup appears.
	 * peekDecorView returns null while the window has no decor yet, and in that case nothing is
	 * done.
	 */
	public static void closeKeyBoard(Activity activity) {
		View view = activity.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 编辑子女信息
	 */
	public static void showChildrenEditWindow(final Activity activity,
			LayoutInflater layoutInflater, View ps, final ChildModel model) {
		closeKeyBoard(activity);
		// The activity layout must contain children_mask; it is shown as a dim overlay behind the
		// popup while the popup is open.
		final TextView mask = (TextView) activity
				.findViewById(R.id.children_mask);
		mask.setVisibility(View.VISIBLE);
		View editView = layoutInflater
				.inflate(R.layout.popup_edit_child, null);
		// The last argument makes the popup focusable, so it takes input while shown. It spans the
		// full width and is only as tall as its content.
		final PopupWindow popupWindow = new PopupWindow(editView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		// ps only supplies the window to attach to; the popup is placed at the bottom centre of
		// that window whatever ps's own position is.
		popupWindow.showAtLocation(ps, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		TextView editTextView = (TextView) editView
				.findViewById(R.id.edit_child);
		editTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChildInfoActivity.class);
				// Each of the three options hands the child's raw JSON, turned into a string, to
				// its target activity under the extra "data". The popup and the mask stay up while
				// that activity starts.
				intent.putExtra("data", model.getRaw().toString());
				activity.startActivity(intent);
			}
		});
		TextView addTextView = (TextView) editView
				.findViewById(R.id.edit_add_aclss);
		addTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						ChildAddClassActivity.class);
				intent.putExtra("data", model.getRaw().toString());
				activity.startActivity(intent);
			}
		});
		TextView exitTextView = (TextView) editView
				.findViewById(R.id.edit_exit_class);
		exitTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						ChildExitClassActivity.class);
				intent.putExtra("data", model.getRaw().toString());
				activity.startActivity(intent);
			}
		});
		TextView canelTextView = (TextView) editView
				.findViewById(R.id.edit_canel);
		// Cancel is the only action in this menu that hides the mask again.
		canelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				mask.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 退出班级
	 */
	public static void exitChildClass(final Activity activity, String sopenid,
			String classcode) {
		// The student is identified by sopenid and the class by classcode.
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		params.put("sopenid", sopenid);
		params.put("classcode", classcode);
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the UI thread.
		HttpUtils.getState(new Handler(), Config.API_URL
				+ "OpenApiClass/RemoveStudentFromClass", params,
				new IDataListener() {

					@Override
					public void onCompleted(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// This endpoint reports success as the integer 1 under the key
							// "resault". A missing key or a non-JSON reply throws JSONException,
							// which is only printed, so no toast appears.
							if (object.getInt("resault") == 1) {
								// reload the login model so the cached class list is current
								Bundle args = new Bundle();
								// The login is run again with the stored token so the cached
								// LoginModel, and the class list it holds, reflects the removal.
								args.putString("accesstoken", Cache.get(Key.ACCESS_TOKEN));
								((BaseActivity) activity).exec(new SoapTask(WSDLs.Login.PersonalLogin.class, args, false) {
									@Override
									protected void onResult(TipsModel modelResult) {
										// The model is cached before ParentClassActivity starts,
										// so that screen reads the updated data. The success toast
										// is issued right after exec, without waiting for this
										// callback.
										LoginModel loginModel = modelResult.getObj(LoginModel.class);
										Cache.put(Key.LOGIN_MODEL, loginModel);
										activity.startActivity(new Intent(activity, ParentClassActivity.class));
									}
								});
								UIUtils.toast("退出班级成功！");
							} else {
								UIUtils.toast("退出班级失败！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 选择日期
	 */
	public static void showBirthdayChose(final Activity activity,
			final TextView view, final boolean update, final String eopenid) {
		closeKeyBoard(activity);
		View datepicker = activity.getLayoutInflater().inflate(
				R.layout.popup_chose_date, null);
		DatePicker dp = (DatePicker) datepicker.findViewById(R.id.chose_date);
		// Dates after the current moment cannot be picked, which blocks future birthdays.
		dp.setMaxDate(System.currentTimeMillis());
		final PopupWindow popupWindow = new PopupWindow(datepicker,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		final DatePicker picker = dp;
		TextView ok = (TextView) datepicker.findViewById(R.id.chose_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so 5
				// March 2015 becomes "2015-3-5".
				String result = picker.getYear() + "-" + (picker.getMonth() + 1)
						+ "-" + picker.getDayOfMonth();
				view.setText(result);
				popupWindow.dismiss();
				// With update false the date only fills the text view, as on a form that is
				// submitted later. With true it is also sent as field type 3.
				if (update) {
					updateChild(activity, 3, result, eopenid);
				}

			}
		});
		TextView canel = (TextView) datepicker.findViewById(R.id.chose_canel);
		canel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 修改用户信息（type: 1 姓名, 2 性别, 3 生日）
	 */
	public static void updateChild(final Activity activity, final int type,
			final String value, String eopenid) {
		// type picks which single field is sent. Any other type sends only the token and EopenId.
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		if (type == 1) {
			params.put("RealName", value);
		} else if (type == 2) {
			params.put("Gender", value);
		} else if (type == 3) {
			params.put("BirthDay", value);
		}
		params.put("EopenId", eopenid);
		HttpUtils.getState(new Handler(), Config.API_URL
				+ "OpenApiUserAccount/UpdateUserInfoByEopenId", params,
				new IDataListener() {

					@Override
					public void onCompleted(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// Unlike the class endpoints, this one signals success with the
							// boolean "success".
							if (object.getBoolean("success")) {
								// A name change returns result code 2 with the new name under
								// "name" and finishes the activity. Other fields keep the screen
								// open and reload the user cache through BaseActivity.
								if(type == 1){
									Intent intent = new Intent(activity,ChildInfoActivity.class);
									intent.putExtra("name", value);
									activity.setResult(2,intent);
									activity.finish();
								}else{
									((BaseActivity) activity).refreshUserCache();
								}
								UIUtils.toast("修改成功！");
							}else{
								UIUtils.toast("修改失败！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 选择性别
	 */
	public static void showSexChose(final Activity activity, final TextView view,
			final boolean update, final String eopenid) {
		closeKeyBoard(activity);
		View sexpicker = activity.getLayoutInflater().inflate(
				R.layout.popup_single_chose, null);
		NumberPicker np = (NumberPicker) sexpicker
				.findViewById(R.id.chose_picker);
		// The picker's value is used directly as an index into this array, so the picker's range
		// is held to 0..1.
		final String[] value = { "男", "女" };
		np.setDisplayedValues(value);
		np.setMaxValue(1);
		np.setMinValue(0);
		// The picker starts on index 0, the first entry.
		np.setValue(0);
		final PopupWindow popupWindow = new PopupWindow(sexpicker,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		final NumberPicker picker = np;
		TextView ok = (TextView) sexpicker.findViewById(R.id.chose_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The displayed text itself, not the index, is written to the view and sent as the
				// Gender value (type 2).
				String result = value[picker.getValue()];
				view.setText(result);
				popupWindow.dismiss();
				if (update) {
					updateChild(activity, 2, result, eopenid);
				}

			}
		});
		TextView canel = (TextView) sexpicker.findViewById(R.id.chose_canel);
		canel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 添加子女
	 */
	public static void addchild(final Activity activity, String SchoolCode,
			String ClassCode, String StudentRealName, String StudentGender,
			String StudentBirthDay) {
		// The six fields go to one endpoint that creates the student, the class link and the
		// parent link together.
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		params.put("SchoolCode", SchoolCode);
		params.put("ClassCode", ClassCode);
		params.put("StudentRealName", StudentRealName);
		params.put("StudentGender", StudentGender);
		params.put("StudentBirthDay", StudentBirthDay);
		HttpUtils
				.getState(
						new Handler(),
						Config.API_URL
								+ "OpenApiUserAccount/AddTranEixstsParentAndStudentAndClassAndParentStudentAndInvite",
						params, new IDataListener() {

							@Override
							public void onCompleted(String result) {
								try {
									JSONObject obj = new JSONObject(result);
									// Success needs both the boolean "success" and code "1". The
									// code "1001002023001" is reported as an existing child, and
									// any other reply counts as failure. A missing "code" key
									// throws JSONException and shows no toast.
									if (obj.getBoolean("success")
											&& obj.getString("code").equals("1")) {
										UIUtils.toast("新增孩子信息成功！");
										// ParentClassActivity is started first, and then the user
										// cache is refreshed through BaseActivity.
										activity.startActivity(new Intent(
												activity,
												ParentClassActivity.class));
										((BaseActivity) activity)
												.refreshUserCache();
									} else if (obj.getString("code").equals(
											"1001002023001")) {
										UIUtils.toast("该孩子信息已存在！");
									} else {
										UIUtils.toast("新增孩子信息失败！");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}

	public static void showDeleteWin(final Activity activity, View ps,
			final String popenid, final String sopenid) {
		closeKeyBoard(activity);
		// This window uses the overlay with id mask, not the children_mask used by the edit menu.
		final TextView mask = (TextView) activity.findViewById(R.id.mask);
		mask.setVisibility(View.VISIBLE);
		View editView = activity.getLayoutInflater().inflate(
				R.layout.popup_delete_child, null);
		final PopupWindow popupWindow = new PopupWindow(editView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(ps, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		TextView deleteTextView = (TextView) editView.findViewById(R.id.delete);
		deleteTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation dialog opens over the popup, and the popup stays until the user
				// chooses a button.
				Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle("提示");
				alertDialog.setMessage("您确认删除吗？");
				alertDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The popup and the mask close before the request is sent, so the
								// screen is freed whatever the outcome.
								popupWindow.dismiss();
								mask.setVisibility(View.GONE);
								Map<String, String> params = new HashMap<String, String>();
								params.put("accesstoken",
										Cache.get(Cache.Key.ACCESS_TOKEN));
								// popenid and sopenid name the parent and the student whose link
								// is removed.
								params.put("popenid", popenid);
								params.put("sopenid", sopenid);
								HttpUtils
										.getState(
												new Handler(),
												Config.API_URL
														+ "OpenApiUser/ParentStudentUnbund",
												params, new IDataListener() {
													@Override
													public void onCompleted(
															String result) {
														try {
															JSONObject object = new JSONObject(
																	result);
															// The same "resault" check and re-login flow as
															// exitChildClass follow: the LoginModel is cached,
															// then ParentClassActivity opens.
															if (object.getInt("resault") == 1) {
																Bundle args = new Bundle();
																args.putString(
																		"accesstoken",
																		Cache.get(Key.ACCESS_TOKEN));
																((BaseActivity) activity)
																		.exec(new SoapTask(
																				WSDLs.Login.PersonalLogin.class,
																				args,
																				false) {
																			@Override
																			protected void onResult(
																					TipsModel modelResult) {

																				LoginModel loginModel = modelResult
																						.getObj(LoginModel.class);
																				Cache.put(
																						Key.LOGIN_MODEL,
																						loginModel);
																				activity.startActivity(new Intent(
																						activity,
																						ParentClassActivity.class));
																			}
																		});
																UIUtils.toast("删除成功！");
															} else {
																UIUtils.toast("删除失败！");
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
							}

						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Declining closes the popup and the mask as well as the
										// dialog, returning the screen to its normal state.
										popupWindow.dismiss();
										mask.setVisibility(View.GONE);
									}
								}).create().show();

			}
		});
		// This cancel closes the popup and the mask directly, without asking for confirmation.
		TextView canelTextView = (TextView) editView.findViewById(R.id.canel);
		canelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				mask.setVisibility(View.GONE);
			}
		});
	}
}
