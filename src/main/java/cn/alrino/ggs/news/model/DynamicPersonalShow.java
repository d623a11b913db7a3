package cn.alrino.ggs.news.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.TextUtils;

import org.json.JSONObject;

/**
 * Wraps one feed entry. It pairs a post with its author and, when it was forwarded, with the
 * forwarding person. The entry counts as forwarded only when ForwardName is not empty.
 */
public class DynamicPersonalShow extends JSONModel {
	

	public DynamicPersonalShow(JSONObject json) {
		super(json);
	}
	
	public boolean isForwarded() {
		return !TextUtils.isEmpty(getForwardName());
	}

	public Dynamic getDynamic() {
		return getModel("Dynamic", Dynamic.class);
	}

	public PersonalModel getPersonal() {
		return getModel("Personal", PersonalModel.class);
	}
	
	public PersonalModel getPersonalForward() {
		return getModel("PersonalForward", PersonalModel.class);
	}

	public String getShowName() {
		return getString("ShowName");
	}

	public String getForwardName() {
		return getString("ForwardName");
	}
	
	@Override
	public String toString() {
		// Reads the nested post, so the entry needs a "Dynamic" object to produce a label.
		return "Dynamic-" + getDynamic().getDynamicID();
	}

}
