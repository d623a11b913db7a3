/*
 * A JSONModel built from a JSONObject that holds a message flag, an integer state and a message
 * code, each read and written through plain getters and setters.
 */
package cn.alrino.ggs.util;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class UserNameModelResult extends JSONModel {
	
	private boolean IsMssage;
	private int State;
	private String MessageCode;
	
	public UserNameModelResult(JSONObject json)
	{
		super(json);
	}

	public boolean isIsMssage() {
		return IsMssage;
	}

	public void setIsMssage(boolean isMssage) {
		IsMssage = isMssage;
	}

	public int getState() {
		return State;
	}

	public void setState(int state) {
		State = state;
	}

	public String getMessageCode() {
		return MessageCode;
	}

	public void setMessageCode(String messageCode) {
		MessageCode = messageCode;
	}
	
	

}
