/*
 * Plain mutable result holder for a service call, not backed by JSON: a state code, error code and
 * message, display text, input and result data as raw strings, and a flag for showing a message to
 * the user.
 */
package cn.alrino.ggs.model;

/**
 * 该BEAN通用的Bean
 */
public class PhoneModel {

	/**
	 * Starts at 0 until setState is called; the string fields start as null.
	 */
	private int State;// 服务状态标识
	private String MessageCode;// 服务方法自定义错误编码
	private String Message;// 服务方法自定义错误消息
	private String CustomMessage;// 自定义客户端显示信息
	private String InPutData;// 输入参数
	/**
	 * Kept as a string, with no parsing in this class.
	 */
	private String Models;// 返回的服务方法结果数据
	private String ReturnValue;// 返回值
	private String ModelsRecord;
	private String Messages;

	/**
	 * The accessors for IsMssage sit above its field declaration; the flag starts false.
	 */
	public boolean isIsMssage() {
		return IsMssage;
	}

	public void setIsMssage(boolean isMssage) {
		IsMssage = isMssage;
	}

	private boolean IsMssage;// 是否显示信息给用户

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

	/**
	 * getDatas and setDatas read and write the InPutData field.
	 */
	public String getDatas() {
		return InPutData;
	}

	public void setDatas(String datas) {
		InPutData = datas;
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
