/*
 * Runs the class screens' selection and membership flows: a bottom popup for editing classes, a
 * four-level province, city, district and school picker, class and subject pickers, and server
 * calls that let a teacher or a student join a class or let a teacher leave one. Selections are
 * passed between steps through the static fields. The school picker writes resultView and
 * resultData, the class pickers set resultClassCode, and choseSubject fills resultSubjectCode;
 * addClass, addSchool and addChildClass then read these fields. The expected order is choseSchool,
 * then choseClass, then choseSubject for teachers, then a join call. Each request goes through
 * HttpUtils.getState, and pickers and labels are updated inside its onCompleted callback, which
 * expects the JSON to hold result.Models as an array.
 */
package cn.alrino.ggs.news.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.activity.AddClassActivity;
import cn.alrino.ggs.news.activity.ExitClassActivity;
import cn.alrino.ggs.news.activity.OurClassActivity;
import cn.alrino.ggs.news.activity.ParentClassActivity;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：班级服务-班级界面
 */
@SuppressLint("InflateParams")
public class OurClassService {
	/**
	 * Shared across the whole selection flow: choseSchool sets resultView, the school picker fills
	 * resultData, and choseClass and addChildClass read them later. The screens that send a class
	 * or subjects clear them when they open.
	 */
	public static JSONObject resultData = null; // 新建班级中至结果
	/**
	 * Label that shows the picked school name. choseSchool stores it here and the school picker
	 * writes to it, so it must be a TextView.
	 */
	public static View resultView = null;
	/**
	 * Code of the class picked in a class picker. It stays null until a list with at least one
	 * class loads, and the first choseClass overload resets it to null on an empty list. addClass
	 * and addChildClass refuse to run while it is null.
	 */
	public static String resultClassCode = null;
	/**
	 * Subject ids keyed by their index in the subject list. Each choseSubject call replaces the
	 * map, and cancelling that dialog empties it.
	 */
	public static Map<Integer, String> resultSubjectCode = null;

	// 隐藏键盘
	public static void closeKeyBoard(Activity activity) {
		// peekDecorView returns null when the window has no decor view yet. In that case there is
		// no window token to hide the keyboard from.
		View view = activity.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 编辑班级弹出框，包括项目：添加班级、退出班级
	 * 
	 * @param activity
	 * @param layoutInflater
	 * @param parentView
	 * @param model
	 */
	public static void showClassEditWindow(final Activity activity,
			LayoutInflater layoutInflater, final View parentView,
			final JSONModel model) {
		// 键盘隐藏
		closeKeyBoard(activity);

		// The mask in the host layout is shown behind the popup, and only the cancel item hides it
		// again, so the activity layout must contain R.id.mask.
		final TextView mask = (TextView) activity.findViewById(R.id.mask);
		mask.setVisibility(View.VISIBLE);
		View editView = layoutInflater.inflate(
				R.layout.popup_edit_class, null);
		// The true argument makes the popup focusable. It is shown at the bottom, centred, in the
		// window that parentView belongs to.
		final PopupWindow popupWindow = new PopupWindow(editView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		// 添加班级
		TextView addView = (TextView) editView.findViewById(R.id.add_class);
		addView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The add item and the exit item both pass the class model to the next screen as
				// its raw JSON string under the "data" extra. Neither item dismisses the popup or
				// the mask.
				Intent intent = new Intent(activity, AddClassActivity.class);
				intent.putExtra("data", model.getRaw().toString());
				activity.startActivity(intent);
			}
		});

		// 退出班级
		TextView exitView = (TextView) editView.findViewById(R.id.exit_class);
		exitView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ExitClassActivity.class);
				intent.putExtra("data", model.getRaw().toString());
				activity.startActivity(intent);
			}
		});

		// 取消
		TextView cancelView = (TextView) editView
				.findViewById(R.id.edit_canel);
		cancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mask.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 选择所在学校
	 * 
	 * @param activity
	 * @param nameView
	 */
	public static void choseSchool(final Activity activity,
			final TextView nameView) {
		// 在所有的对话框弹出过程中禁用点击事件，防止重复点击
		nameView.setClickable(false);

		// Keeps the label so that the school picker callbacks, choseClass and the OK check can
		// reach it later without it being passed along.
		resultView = nameView;
		// 获取省
		final Map<String, String> params = new HashMap<String, String>();
		params.put("PrentCode", "0");
		HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "GetProvince",
				params, new IDataListener() {

					@Override
					public void onCompleted(String result) {
						try {
							JSONObject obj = new JSONObject(result);
							JSONArray array = obj.getJSONObject("result")
									.getJSONArray("Models");
							// A parse failure here, or any exception thrown while the popup is
							// built, lands in the catch below. The catch makes the label clickable
							// again so the user can retry.
							showProvincePopupWindow(activity, nameView, array);
						} catch (Exception e) {
							e.printStackTrace();
							nameView.setClickable(true);
						}
					}
				});
	}

	/**
	 * Builds the four-column picker popup. The province column is filled at once from array, and
	 * the other three columns start with one blank entry. Those three are filled by a chain of
	 * requests that starts from the first province. Each of those three pickers is stored as a tag
	 * on the popup view under its own id, so the callbacks in setCityPickerValue and the methods
	 * after it can find them.
	 */
	public static void showProvincePopupWindow(final Activity activity,
			final View parentView, final JSONArray array) throws Exception {
		closeKeyBoard(activity);
		final LayoutInflater layout = activity.getLayoutInflater();
		final View view = layout.inflate(R.layout.popup_school_list_layout,
				null);

		String[] pronvinceArray = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			pronvinceArray[i] = obj.getString("areaName");
		}
		NumberPicker provincePicker = (NumberPicker) view
				.findViewById(R.id.province_picker);
		// Labels are set before the range so that every index from 0 to array.length() - 1 has a
		// label; for example, 31 provinces give indices 0 to 30.
		provincePicker.setDisplayedValues(pronvinceArray);
		provincePicker.setMaxValue(array.length() - 1);
		provincePicker.setMinValue(0);
		provincePicker.setValue(0);

		NumberPicker cityPicker = (NumberPicker) view
				.findViewById(R.id.city_picker);
		// A single blank label keeps each empty column at the range 0..0 until its data arrives.
		cityPicker.setDisplayedValues(new String[] { " " });
		cityPicker.setMaxValue(0);
		cityPicker.setMinValue(0);
		cityPicker.setValue(0);
		view.setTag(R.id.city_picker, cityPicker);

		NumberPicker districtPicker = (NumberPicker) view
				.findViewById(R.id.district_picker);
		districtPicker.setDisplayedValues(new String[] { " " });
		districtPicker.setMaxValue(0);
		districtPicker.setMinValue(0);
		districtPicker.setValue(0);
		view.setTag(R.id.district_picker, districtPicker);

		NumberPicker schoolPicker = (NumberPicker) view
				.findViewById(R.id.school_picker);
		schoolPicker.setDisplayedValues(new String[] { " " });
		schoolPicker.setMaxValue(0);
		schoolPicker.setMinValue(0);
		schoolPicker.setValue(0);
		view.setTag(R.id.school_picker, schoolPicker);

		// 城市
		Map<String, String> params = new HashMap<String, String>();
		// The same params map is passed down the whole chain and changed in place. The city step
		// overwrites PrentCode with the first city's code, and the district step adds AreaCode, so
		// a school request carries both keys. For example, picking province 2 sends GetCity with
		// province 2's areaCode, then GetCityAllArea with that province's first city code, then
		// GetAreaSchools with AreaCode set to the first district's code.
		params.put("PrentCode", array.getJSONObject(0).getString("areaCode"));
		setCityPickerValue(Config.API_URL_HTTP + "GetCity", params, view);

		// Changing the province reloads the city list, and through the city callback the district
		// and school lists are reloaded too.
		provincePicker.setOnValueChangedListener(new OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				try {
					params.put("PrentCode", array.getJSONObject(newVal)
							.getString("areaCode"));
					setCityPickerValue(Config.API_URL_HTTP + "GetCity", params,
							view);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		final PopupWindow popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		TextView choseCanel = (TextView) view
				.findViewById(R.id.chose_school_canel);
		choseCanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// Cancel only dismisses the popup and makes the label clickable again. Whatever
				// school the picker last wrote into resultView and resultData stays selected.
				parentView.setClickable(true);
			}
		});

		TextView choseOk = (TextView) view.findViewById(R.id.chose_school_ok);
		choseOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The school label is filled whenever a school list with entries arrives, so an
				// empty label means no school has loaded. In that case the popup stays open, but
				// the label becomes clickable again either way.
				if ("".equals(((TextView) resultView).getText().toString())) {
					UIUtils.toast("请选择学校");
				} else {
					popupWindow.dismiss();
				}
				parentView.setClickable(true);
			}
		});
	}

	/**
	 * Fills the city column from the response, then starts the district request for the first
	 * city. On an empty list the column falls back to one blank entry and no further request is
	 * made, so the district and school columns keep their previous contents.
	 */
	public static void setCityPickerValue(String url,
			final Map<String, String> params, final View view) {
		HttpUtils.getState(new Handler(), url, params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					final JSONArray array = obj.getJSONObject("result")
							.getJSONArray("Models");
					final NumberPicker cityPicker = (NumberPicker) view
							.getTag(R.id.city_picker);
					// Clearing the labels first means a new maximum larger than the old label
					// array does not make the picker index past the end of that array.
					cityPicker.setDisplayedValues(null);
					if (array.length() > 0) {
						String[] data = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							data[i] = array.getJSONObject(i).getString(
									"areaName");
						}
						cityPicker.setMaxValue(data.length - 1);
						cityPicker.setMinValue(0);
						cityPicker.setValue(0);
						cityPicker.setDisplayedValues(data);

						// 区
						params.put("PrentCode", array.getJSONObject(0)
								.getString("areaCode"));
						setDistrictPickerValue(Config.API_URL_HTTP
								+ "GetCityAllArea", params, view);

						// Each load sets a new listener that replaces the previous one, so the
						// listener always indexes the array from the latest response.
						cityPicker
								.setOnValueChangedListener(new OnValueChangeListener() {

									@Override
									public void onValueChange(
											NumberPicker picker, int oldVal,
											int newVal) {
										try {
											params.put("PrentCode", array
													.getJSONObject(newVal)
													.getString("areaCode"));
											setDistrictPickerValue(
													Config.API_URL_HTTP
															+ "GetCityAllArea",
													params, view);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					} else {
						cityPicker.setMaxValue(0);
						cityPicker.setMinValue(0);
						cityPicker.setValue(0);
						cityPicker.setDisplayedValues(new String[] { " " });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Works the same way one level down. It fills the district column, then requests the schools
	 * of the first district under the AreaCode key. That key is added next to the PrentCode left
	 * by the city step.
	 */
	public static void setDistrictPickerValue(String url,
			final Map<String, String> params, final View view) {
		HttpUtils.getState(new Handler(), url, params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					final JSONArray array = obj.getJSONObject("result")
							.getJSONArray("Models");
					final NumberPicker districtPicker = (NumberPicker) view
							.getTag(R.id.district_picker);
					districtPicker.setDisplayedValues(null);
					if (array.length() > 0) {
						String[] data = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							data[i] = array.getJSONObject(i).getString(
									"areaName");
						}
						districtPicker.setMaxValue(data.length - 1);
						districtPicker.setMinValue(0);
						districtPicker.setValue(0);
						districtPicker.setDisplayedValues(data);

						// 学校
						params.put("AreaCode", array.getJSONObject(0)
								.getString("areaCode"));
						setSchoolPickerValue(Config.API_URL_HTTP
								+ "GetAreaSchools", params, view);

						districtPicker
								.setOnValueChangedListener(new OnValueChangeListener() {

									@Override
									public void onValueChange(
											NumberPicker picker, int oldVal,
											int newVal) {
										try {
											params.put("AreaCode", array
													.getJSONObject(newVal)
													.getString("areaCode"));
											setSchoolPickerValue(
													Config.API_URL_HTTP
															+ "GetAreaSchools",
													params, view);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					} else {
						// With no districts, the school column is not touched and keeps the
						// schools of the previous selection.
						districtPicker.setMaxValue(0);
						districtPicker.setMinValue(0);
						districtPicker.setValue(0);
						districtPicker.setDisplayedValues(new String[] { " " });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills the school column and is the only code that sets resultData from the picker. The first
	 * school becomes the selection when the list loads, and each scroll replaces it with the
	 * school at the new index.
	 */
	public static void setSchoolPickerValue(String url,
			Map<String, String> params, final View view) {
		HttpUtils.getState(new Handler(), url, params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					// This is the label that choseSchool stored; it is rewritten on every load of
					// this column.
					final TextView schoolView = (TextView) resultView;
					JSONObject obj = new JSONObject(result);
					final JSONArray array = obj.getJSONObject("result")
							.getJSONArray("Models");
					NumberPicker schoolPicker = (NumberPicker) view
							.getTag(R.id.school_picker);
					schoolPicker.setDisplayedValues(null);
					if (array.length() > 0) {
						String[] data = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							obj = array.getJSONObject(i);
							data[i] = obj.getString("schoolName");
							if (i == 0) {
								resultData = obj;
								schoolView.setText(obj.getString("schoolName"));
							}
						}
						schoolPicker.setMaxValue(data.length - 1);
						schoolPicker.setMinValue(0);
						schoolPicker.setValue(0);
						schoolPicker.setDisplayedValues(data);
						schoolPicker
								.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

									@Override
									public void onValueChange(
											NumberPicker picker, int oldVal,
											int newVal) {
										try {
											JSONObject obj = array
													.getJSONObject(newVal);
											resultData = obj;
											schoolView.setText(obj
													.getString("schoolName"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					} else {
						// An empty school list blanks the label, and both the province popup's OK
						// check and choseClass read that as "no school chosen". resultData is left
						// as it was.
						schoolView.setText("");
						schoolPicker.setMaxValue(0);
						schoolPicker.setMinValue(0);
						schoolPicker.setValue(0);
						schoolPicker.setDisplayedValues(new String[] { " " });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 选择所在班级
	 * 
	 * @param activity
	 * @param nameView
	 */
	public static void choseClass(final Activity activity,
			final TextView nameView) {
		// 在所有的对话框弹出过程中禁用点击事件，防止重复点击
		nameView.setClickable(false);

		// Goes on only when a school has been picked: resultData must be set and the label stored
		// by choseSchool must be non-empty. Otherwise a toast is shown and nameView becomes
		// clickable again.
		final TextView schoolView = (TextView) resultView;
		if (resultData != null && schoolView != null
				&& !"".equals(schoolView.getText().toString())) {
			final View view = activity.getLayoutInflater().inflate(
					R.layout.popup_class_list_layout, null);
			try {
				// 获取班级
				Map<String, String> params = new HashMap<String, String>();
				// The school code comes from the school object that the school picker stored in
				// resultData.
				params.put("SchoolCode", resultData.getString("schoolCode"));
				HttpUtils.getState(new Handler(), Config.API_URL_HTTP
						+ "GetSchoolClass", params, new IDataListener() {

					@Override
					public void onCompleted(String result) {
						try {
							JSONObject obj = new JSONObject(result);
							final JSONArray array = obj.getJSONObject("result")
									.getJSONArray("Models");
							NumberPicker picker = (NumberPicker) view
									.findViewById(R.id.class_picker);
							if (array.length() > 0) {
								String[] data = new String[array.length()];
								for (int i = 0; i < array.length(); i++) {
									obj = array.getJSONObject(i);
									// Each entry is the grade name followed by the class name with
									// no separator; for example, GradeName "G3" and className "A"
									// give "G3A". The first entry is pre-selected and sets both
									// resultClassCode and the label.
									data[i] = obj.getString("GradeName")
											+ obj.getString("className");
									if (i == 0) {
										resultClassCode = obj
												.getString("classCode");
										nameView.setText(data[i]);
									}
								}
								picker.setDisplayedValues(data);
								picker.setMaxValue(data.length - 1);
								picker.setMinValue(0);
								picker.setValue(0);
								picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

									@Override
									public void onValueChange(
											NumberPicker picker, int oldVal,
											int newVal) {
										try {
											JSONObject obj = array
													.getJSONObject(newVal);
											resultClassCode = obj
													.getString("classCode");
											nameView.setText(obj
													.getString("GradeName")
													+ obj.getString("className"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							} else {
								// No classes: a placeholder label is shown, and nameView and
								// resultClassCode are cleared.
								resultClassCode = null;
								nameView.setText("");
								picker.setDisplayedValues(new String[] { "没有班级" });
								picker.setMaxValue(0);
								picker.setMinValue(0);
								picker.setValue(0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The popup is built and shown straight away, without waiting for the response. The
			// picker inside it is filled when onCompleted runs.
			closeKeyBoard(activity);

			final PopupWindow popupWindow = new PopupWindow(view,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setAnimationStyle(R.style.popupshow);
			popupWindow.showAtLocation(nameView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			TextView choseCanel = (TextView) view
					.findViewById(R.id.chose_class_canel);
			choseCanel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// Cancel keeps whatever class the picker last wrote into resultClassCode and
					// the label.
					nameView.setClickable(true);
				}
			});

			TextView choseOk = (TextView) view
					.findViewById(R.id.chose_class_ok);
			choseOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty label here means no class list with entries has loaded, so the
					// popup stays open.
					if ("".equals(nameView.getText().toString())) {
						UIUtils.toast("请选择班级");
					} else {
						popupWindow.dismiss();
					}
					nameView.setClickable(true);
				}
			});
		} else {
			UIUtils.toast("请选择学校！");
			nameView.setClickable(true);
		}
	}

	/**
	 * 选择班级-重载
	 * 
	 * @param activity
	 * @param nameView
	 * @param params
	 */
	public static void choseClass(final Activity activity,
			final TextView nameView, Map<String, String> params) {
		// For callers that build the request parameters themselves. Unlike the other overload, it
		// does not change clickability and skips the school check. On an empty list it leaves the
		// label and resultClassCode as they were.
		final View view = activity.getLayoutInflater().inflate(
				R.layout.popup_class_list_layout, null);
		try {
			// 获取班级
			HttpUtils.getState(new Handler(), Config.API_URL_HTTP
					+ "GetSchoolClass", params, new IDataListener() {

				@Override
				public void onCompleted(String result) {
					try {
						JSONObject obj = new JSONObject(result);
						final JSONArray array = obj.getJSONObject("result")
								.getJSONArray("Models");
						NumberPicker picker = (NumberPicker) view
								.findViewById(R.id.class_picker);
						if (array.length() > 0) {
							String[] data = new String[array.length()];
							for (int i = 0; i < array.length(); i++) {
								obj = array.getJSONObject(i);
								data[i] = obj.getString("GradeName")
										+ obj.getString("className");
								if (i == 0) {
									resultClassCode = obj.getString("classCode");
									nameView.setText(data[i]);
								}
							}
							picker.setDisplayedValues(data);
							picker.setMaxValue(data.length - 1);
							picker.setMinValue(0);
							picker.setValue(0);
							picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

								@Override
								public void onValueChange(NumberPicker picker,
										int oldVal, int newVal) {
									try {
										JSONObject obj = array
												.getJSONObject(newVal);
										resultClassCode = obj
												.getString("classCode");
										nameView.setText(obj
												.getString("GradeName")
												+ obj.getString("className"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// Only the placeholder label is set; resultClassCode and the label
							// keep the previous class.
							picker.setDisplayedValues(new String[] { "没有班级" });
							picker.setMaxValue(0);
							picker.setMinValue(0);
							picker.setValue(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeKeyBoard(activity);

		final PopupWindow popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(nameView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		TextView choseCanel = (TextView) view
				.findViewById(R.id.chose_class_canel);
		choseCanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		TextView choseOk = (TextView) view.findViewById(R.id.chose_class_ok);
		choseOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("".equals(nameView.getText().toString())) {
					UIUtils.toast("请选择班级");
				} else {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * 选择教师科目
	 * 
	 * @param activity
	 * @param nameView
	 */
	public static void choseSubject(final Activity activity,
			final TextView nameView) {
		// 在所有的对话框弹出过程中禁用点击事件，防止重复点击
		nameView.setClickable(false);
		// A new map on each call drops the codes from any earlier selection. addClass reads this
		// shared map after OK is pressed.
		resultSubjectCode = new HashMap<Integer, String>();
		// The TreeMap keeps names ordered by list index, so the label shows subjects in list
		// order, not in the order they were ticked.
		final Map<Integer, String> subjectName = new TreeMap<Integer, String>();

		// 清空所选科目
		nameView.setText("");
		// The request is sent with an empty parameter map, and the dialog is built only after the
		// list arrives.
		HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "GetSubjects",
				new HashMap<String, String>(), new IDataListener() {

					@Override
					public void onCompleted(String result) {
						try {
							JSONObject obj = new JSONObject(result);
							final JSONArray array = obj.getJSONObject("result")
									.getJSONArray("Models");
							final String[] data = new String[array.length()];
							for (int i = 0; i < array.length(); i++) {
								obj = array.getJSONObject(i);
								data[i] = obj.getString("subjectName");
								// The first subject's name goes into the label before any choice
								// is made. The OK button, the negative button and cancelling each
								// replace it.
								if (i == 0) {
									nameView.setText(obj
											.getString("subjectName"));
								}
							}

							AlertDialog.Builder alert = new AlertDialog.Builder(
									activity);
							alert.setTitle("选择科目");
							// Passing null as the checked array starts every item unticked. The
							// item index "which" is the key in both maps.
							alert.setMultiChoiceItems(data, null,
									new DialogInterface.OnMultiChoiceClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which, boolean isChecked) {
											try {
												if (isChecked) {
													// 选中时添加
													subjectName.put(which,
															data[which] + "/");
													resultSubjectCode.put(
															which, array
																	.getJSONObject(
																			which)
																	.getString(
																			"id"));
												} else {
													// 未选时删除
													subjectName.remove(which);
													resultSubjectCode
															.remove(which);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
							alert.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Joins the names, each with its trailing slash, then
											// drops the last slash. For example, with Art at index
											// 0 and Math at index 2, ticking 2 and then 0 gives
											// "Art/Math/" and then "Art/Math". With nothing ticked
											// the label is cleared.
											StringBuilder name = new StringBuilder();
											for (Map.Entry<Integer, String> map : subjectName
													.entrySet()) {
												name.append(map.getValue());
											}
											if (name.length() == 0) {
												nameView.setText("");
												nameView.setClickable(true);
											} else {
												nameView.setText(name
														.deleteCharAt(name
																.length() - 1));
												nameView.setClickable(true);
											}
										}
									});
							alert.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Both the negative button and cancelling empty the
											// map, so addClass refuses to join until subjects are
											// chosen again.
											resultSubjectCode.clear();
											nameView.setText("");
											nameView.setClickable(true);
										}
									});
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									resultSubjectCode.clear();
									nameView.setText("");
									nameView.setClickable(true);
								}
							});
							alert.create().show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 教师加入班级
	 * 
	 * @param activity
	 */
	public static void addClass(final Activity activity) {
		// The checks run in order: a class code first, then at least one subject. Only after both
		// pass is the request built.
		if (resultClassCode == null) {
			UIUtils.toast("请选择班级！");
		} else if (resultSubjectCode == null || resultSubjectCode.size() == 0) {
			UIUtils.toast("请选择科目！");
		} else {
			try {
				// The teacher's open id is read from the cached user model JSON under eopenId. If
				// that key is missing, a JSONException is caught below and no request is sent.
				String openid = new JSONObject(
						Cache.get(Key.USER_MODEL)).getString("eopenId");
				Map<String, String> params = new HashMap<String, String>();
				params.put("accesstoken", Cache
						.get(Key.ACCESS_TOKEN));
				params.put("openid", openid);
				params.put("classcode", resultClassCode);
				// Subject ids are joined with single spaces and the trailing space is removed; for
				// example, ids 3 and 7 give "3 7". The order follows the HashMap's iteration
				// order. The earlier size check ensures the builder is never empty when
				// deleteCharAt runs.
				StringBuilder id = new StringBuilder();
				for (Map.Entry<Integer, String> map : resultSubjectCode
						.entrySet()) {
					id.append(map.getValue()).append(" ");
				}
				params.put("subjects", id.deleteCharAt(id.length() - 1)
						.toString());
				HttpUtils.getState(new Handler(), Config.API_URL
						+ "OpenApiClass/TeacherJoinClass", params,
						new IDataListener() {

							@Override
							public void onCompleted(String result) {
								try {
									JSONObject obj = new JSONObject(result);
									// A "resault" of 1 means the teacher joined and 99 means they
									// are already in the class; any other value counts as a
									// failure.
									if (obj.getInt("resault") == 1) {
										UIUtils.toast("加入班级成功！");
										
										// 增加班级后刷新用户登录信息
										((BaseActivity) activity).refreshUserCache();

										// OurClassActivity opens only after refreshUserCache has
										// run. The cast above requires activity to be a
										// BaseActivity.
										activity.startActivity(new Intent(
												activity,
												OurClassActivity.class));
									} else if (obj.getInt("resault") == 99) {
										UIUtils.toast("您已添加过该班级！");
									} else {
										UIUtils.toast("加入班级失败！");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 退出班级
	 * 
	 * @param activity
	 * @param classCode
	 */
	public static void deleteClass(final Activity activity, String classCode) {
		try {
			// Unlike the join calls, this request sends the teacher's id under topenid. The outer
			// catch also covers a cached user model that cannot be parsed.
			String openid = new JSONObject(Cache.get(Key.USER_MODEL)).getString("eopenId");
			Map<String, String> params = new HashMap<String, String>();
			params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));
			params.put("topenid", openid);
			params.put("classcode", classCode);

			HttpUtils.getState(new Handler(), Config.API_URL
					+ "OpenApiClass/RemoveTeacherFromClass", params,
					new IDataListener() {

						@Override
						public void onCompleted(String result) {
							try {
								JSONObject obj = new JSONObject(result);
								// On success the login is redone with a PersonalLogin SOAP task
								// using the current access token. The LoginModel it returns
								// replaces the cached one, and then OurClassActivity opens.
								if (obj.getInt("resault") == 1) {
									Bundle args = new Bundle();
									args.putString("accesstoken", Cache
											.get(Key.ACCESS_TOKEN));
									((BaseActivity) activity)
											.exec(new SoapTask(WSDLs.Login.PersonalLogin.class,
													args, false) {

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
															OurClassActivity.class));
												}
											});
									// The success toast is shown right after the exec call,
									// without waiting for onResult.
									UIUtils.toast("退出班级成功！");
								} else {
									UIUtils.toast("退出班级失败！");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加入学校
	 * 
	 * @param activity
	 */
	public static void addSchool(final Activity activity) {
		// Uses the same checks and request as a teacher joining a class, so a class and at least
		// one subject must be chosen.
		addClass(activity);
	}
	
	/**
	 * 学生加入班级
	 * 
	 * @param activity
	 * @param openid
	 */
	public static void addChildClass(final Activity activity, String openid) {
		// Only a class is required here. Subjects are not checked, and the open id comes from the
		// caller rather than the cache.
		if (resultClassCode == null) {
			UIUtils.toast("请选择班级！");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("accesstoken", Cache
					.get(Key.ACCESS_TOKEN));
			params.put("openid", openid);
			params.put("classcode", resultClassCode);
			HttpUtils.getState(new Handler(), Config.API_URL
					+ "OpenApiClass/StudentJoinClass", params,
					new IDataListener() {

						@Override
						public void onCompleted(String result) {
							try {
								JSONObject obj = new JSONObject(result);
								// Both 1 and 2 count as success; 99 means the student is already
								// in the class.
								if (obj.getInt("resault") == 1 || obj.getInt("resault") == 2) {
									UIUtils.toast("加入班级成功！");

									activity.startActivity(new Intent(
											activity, ParentClassActivity.class));
									
									// Clearing the picked school after ParentClassActivity opens
									// means the next choseClass asks for a school again.
									// resultClassCode is left set.
									OurClassService.resultData = null;
								} else if (obj.getInt("resault") == 99) {
									UIUtils.toast("您已加入过该班级！");
								} else {
									UIUtils.toast("加入班级失败！");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
}
