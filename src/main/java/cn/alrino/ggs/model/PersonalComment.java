/*
 * Wraps one comment with its text, ids, state and creation time, plus the author's and replier's
 * records built as PersonalModel, which are null when absent.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class PersonalComment extends JSONModel {

	public PersonalComment(JSONObject obj) {
		super(obj);
	}

	public String getShowName() {
		return getString("ShowName");
	}

	public PersonalModel getPersonal() {
		return getModel("Personal", PersonalModel.class);
	}

	public int getReplyCommentID() {
		return getInt("ReplyCommentID");
	}

	public int getCommentID() {
		return getInt("CommentID");
	}

	/**
	 * PersonalID is read as a string, whereas ReplyerID and CommentID are ints.
	 */
	public String getPersonalID() {
		return getString("PersonalID");
	}

	public int getReplyerID() {
		return getInt("ReplyerID");
	}

	/**
	 * Unlike the models that use getDate, this returns CreateTime as the raw string.
	 */
	public String getCreateTime() {
		return getString("CreateTime");
	}

	public String getCommentText() {
		return getString("CommentText");
	}

	public int getModuleID() {
		return getInt("ModuleID");
	}

	public int getModuleIndexID() {
		return getInt("ModuleIndexID");
	}

	public int getCommentState() {
		return getInt("CommentState");
	}

	public PersonalModel getReplyerPersonal() {
		return getModel("ReplyerPersonal", PersonalModel.class);
	}

	public String getReplyerShowName() {
		return getString("ReplyerShowName");
	}

}
