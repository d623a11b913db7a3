/*
 * Maps rule IDs to screen classes and opens the screen for a given rule. The static block fills
 * ruleResult once, when the class loads, and toActivity looks up the target there.
 */
package cn.alrino.ggs.integral.service;

import android.app.Activity;
import android.content.Intent;

import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.news.activity.AccountsManagerActivity;

import java.util.HashMap;
import java.util.Map;

public class IntegralManagerService {

	/**
	 * Rule ID to target class: 16 entries, with 12 pointing to MainActivity, three to
	 * AccountsManagerActivity and one to this service class.
	 */
	public static Map<String, Class> ruleResult = new HashMap<String, Class>();
	
	static{
		ruleResult.put("07593032-8d8b-4597-af8f-f43957eac90c", MainActivity.class);
		ruleResult.put("227e681d-84f3-4b82-b107-ce166c7f4b5b", MainActivity.class);
		ruleResult.put("820da7fc-4b20-4c70-80a0-007dba20bce1", MainActivity.class);
		ruleResult.put("93d26586-56ef-4c30-a115-eadc8ef00acf", MainActivity.class);
		ruleResult.put("3ede1c84-6309-40cb-befd-4bc1a4cf6738", MainActivity.class);
		ruleResult.put("6b97d620-0f95-4fd8-826e-0af16ac1ec76", MainActivity.class);
		ruleResult.put("356c6f73-90a5-4735-9951-02d8c8148f5e", MainActivity.class);
		ruleResult.put("0a5590d8-0ef3-4f4e-b47a-1f19538dd34b", MainActivity.class);
		// This class is not an Activity, so toActivity returns for this ID without starting
		// anything.
		ruleResult.put("f0e6ba33-190b-4238-b26f-f857c4dc3818", IntegralManagerService.class);
		ruleResult.put("2ea2b8f5-bfaf-4e2b-ab74-ad3534f9a8e0", AccountsManagerActivity.class);
		ruleResult.put("627e1f7a-2caa-4cd4-b41f-54c45e774c41", AccountsManagerActivity.class);
		ruleResult.put("0e68cf70-98a8-4b58-bf74-e562ef5ca04a", AccountsManagerActivity.class);
		ruleResult.put("55d99620-cb4a-42a3-b021-e5fb09222e74", MainActivity.class);
		ruleResult.put("4ff37211-6b52-4da4-b0ce-f655c019bdaf", MainActivity.class);
		ruleResult.put("44424304-6e80-46a9-9034-a7cfd2eb008b", MainActivity.class);
		ruleResult.put("fa38d8a8-593c-429a-b30a-c69c279f1c9b", MainActivity.class);
	}
	
	/**
	 * 根据给定信息跳转
	 * @param activity 当前活动界面
	 * @param ruleId 给定信息
	 */
	public static void toActivity(Activity activity, String ruleId){
		// Four rule IDs add an "index" extra to the intent: 2 for the first two and 1 for the next
		// two. All other IDs start the mapped class with no extra, if that class is an activity.
		if(ruleId.equals("820da7fc-4b20-4c70-80a0-007dba20bce1")){
			// All four special-cased IDs map to MainActivity, so they skip the activity check used
			// in the final branch.
			Intent intent = new Intent(activity, ruleResult.get(ruleId));
			intent.putExtra("index", 2);
			activity.startActivity(intent);
		}
		else if(ruleId.equals("6b97d620-0f95-4fd8-826e-0af16ac1ec76")){
			Intent intent = new Intent(activity, ruleResult.get(ruleId));
			intent.putExtra("index", 2);
			activity.startActivity(intent);
		}
		else if(ruleId.equals("fa38d8a8-593c-429a-b30a-c69c279f1c9b")){
			Intent intent = new Intent(activity, ruleResult.get(ruleId));
			intent.putExtra("index", 1);
			activity.startActivity(intent);
		}
		else if(ruleId.equals("3ede1c84-6309-40cb-befd-4bc1a4cf6738")){
			Intent intent = new Intent(activity, ruleResult.get(ruleId));
			intent.putExtra("index", 1);
			activity.startActivity(intent);
		}
		else{
			// ruleId must be non-null and a key of ruleResult. Otherwise get returns null, and
			// isAssignableFrom throws on a null argument.
			if(!Activity.class.isAssignableFrom(ruleResult.get(ruleId))){
				return;
			}
			Intent intent = new Intent(activity, ruleResult.get(ruleId));
			activity.startActivity(intent);
		}
	}
}
