/*
 * Typed read access to a post ("dynamic") held as JSON. It includes the nested forwarded post and
 * the reply list sorted by time. It can also record one more liker name. That update keeps the
 * "GooDPersonalName" string and the "GoodsCount" number moving together, so both must change only
 * through addGooDPersonalName.
 */
package cn.alrino.ggs.news.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.PersonalComment;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

public class Dynamic extends JSONModel {

	public Dynamic(JSONObject json) {
		super(json);
	}

	public PersonalComment[] getReplyList() {
		PersonalComment[] array = getModelArray("ReplyList", PersonalComment.class);
		// Sorts in place, oldest reply first, by comparing each reply's create time.
		Arrays.sort(array, new Comparator<PersonalComment>() {

			@Override
			public int compare(PersonalComment lhs, PersonalComment rhs) {
				return lhs.getCreateTime().compareTo(rhs.getCreateTime());
			}
			
		});
		return array;
	}

	public int getGoodsCount() {
		return getInt("GoodsCount");
	}

	public int getDynamicID() {
		return getInt("DynamicID");
	}

	public String getPersonalID() {
		return getString("PersonalID");
	}

	public String getDynamicText() {
		return getString("DynamicText");
	}

	public String getDynamicPic() {
		return getString("DynamicPic");
	}

	public java.util.Date getCreateTime() {
		return getDate("CreateTime");
	}


	public int getDynamicType() {
		return getInt("DynamicType");
	}

	public String getGooDPersonalName() {
		return getString("GooDPersonalName");
	}

	public void addGooDPersonalName(String name) {
		// Nothing is added once the stored count passes 10. A count of 10 still allows one more,
		// which brings it to 11.
		if (name == null || getGoodsCount() > 10) return;
		if (isNull("GooDPersonalName")) {
			putString("GooDPersonalName", name);
			putInt("GoodsCount", getGoodsCount() + 1);
		} else {
			String currentNames = getString("GooDPersonalName");
			// Matches whole names between "、" separators, not substrings. With "A、BC", adding "B"
			// passes every test and gives "A、BC、B" with the count raised by one. Adding "BC" is
			// rejected by endsWith.
			if (!currentNames.equals(name) &&
					!currentNames.startsWith(name + "、") &&
					!currentNames.endsWith("、" + name) &&
					!currentNames.contains("、" + name + "、")) {
				currentNames += "、" + name;
				putString("GooDPersonalName", currentNames);
				putInt("GoodsCount", getGoodsCount() + 1);
			}
		}
	}

	public int getDynamicUpID() {
		return getInt("DynamicUpID");
	}


	public int getDynamicState() {
		return getInt("DynamicState");
	}

	public Dynamic getDynamicForward() {
		return getModel("DynamicForward", Dynamic.class);
	}

	public boolean isClassNotice() {
		return getBoolean("IsClassNotice");
	}

}
