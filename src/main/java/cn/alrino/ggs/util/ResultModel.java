/*
 * Holds one response whose Models field is a list of ProvinceModel records, next to the same
 * status and message fields that PhoneModel keeps. It has only getters and setters, with no
 * validation or copying.
 */
package cn.alrino.ggs.util;

import java.util.List;

public class ResultModel {
	private boolean IsMssage;
	/**
	 * Both fields are primitives, so State reads 0 and IsMssage reads false when they are never
	 * set.
	 */
	private int State;
	private String MessageCode;
	private String Message;
	private String CustomMessage;
	private String Datas;
	/**
	 * getModels returns the very list given to setModels, so adding to it or clearing it changes
	 * this object's contents. The field is null until set, and an empty list is stored as it is.
	 */
	private List<ProvinceModel> Models;
	private String ReturnValue;
	private String ModelsRecord;
	private String Messages;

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

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public String getCustomMessage() {
		return CustomMessage;
	}

	public void setCustomMessage(String customMessage) {
		CustomMessage = customMessage;
	}

	public String getDatas() {
		return Datas;
	}

	public void setDatas(String datas) {
		Datas = datas;
	}

	public String getReturnValue() {
		return ReturnValue;
	}

	public void setReturnValue(String returnValue) {
		ReturnValue = returnValue;
	}

	public String getModelsRecord() {
		return ModelsRecord;
	}

	public void setModelsRecord(String modelsRecord) {
		ModelsRecord = modelsRecord;
	}

	public String getMessages() {
		return Messages;
	}

	public void setMessages(String messages) {
		Messages = messages;
	}

	public List<ProvinceModel> getModels() {
		return Models;
	}

	public void setModels(List<ProvinceModel> models) {
		Models = models;
	}
}
