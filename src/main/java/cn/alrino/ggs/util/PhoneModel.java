/*
 * Holds one response as ten independent mutable fields, each with a getter and setter and no
 * logic, validation or cross-field rule. Fields never set keep Java defaults: IsMssage is false,
 * State is 0 and every String is null.
 */
package cn.alrino.ggs.util;

public class PhoneModel {
	/**
	 * Because it is a primitive boolean, the field is read through isIsMssage rather than a get
	 * method.
	 */
	private boolean IsMssage;
	private int State;
	private String MessageCode;
	private String Message;
	private String CustomMessage;
	/**
	 * Datas, Models and ModelsRecord are plain Strings here, while ResultModel keeps Models as a
	 * list of ProvinceModel and Result's inner PhoneModel keeps Datas as a Ddatas object.
	 */
	private String Datas;
	private String Models;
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
	public String getModels() {
		return Models;
	}
	public void setModels(String models) {
		Models = models;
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
	
	
}
