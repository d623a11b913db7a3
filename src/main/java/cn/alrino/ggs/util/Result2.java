/*
 * Wraps one response object, Result2.PhoneModel, which has the same fields as Result.PhoneModel
 * except that Datas stays a raw String. Both classes are mutable holders with getters and setters
 * and no logic. The inner class is non-static, so each PhoneModel must be created through a
 * Result2 instance, as in r.new PhoneModel().
 */
package cn.alrino.ggs.util;

public class Result2 {

	/**
	 * This field is null until setResult is called, and the getter hands back that same reference.
	 */
	private PhoneModel result;

	public PhoneModel getResult() {
		return result;
	}

	public void setResult(PhoneModel result) {
		this.result = result;
	}

	public class PhoneModel {
		private boolean IsMssage;
		private int State;
		private String MessageCode;
		private String Message;
		private String CustomMessage;
		/**
		 * Kept as a String, so any structure inside Datas has to be read out by the caller.
		 */
		private String Datas;
		private String Models;
		private String ReturnValue;
		private String ModelsRecord;
		private String Messages;
		/**
		 * InPutData is the one field here that the standalone cn.alrino.ggs.util.PhoneModel does
		 * not have.
		 */
		private String InPutData;

		public String getInPutData() {
			return InPutData;
		}

		public void setInPutData(String inPutData) {
			InPutData = inPutData;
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
}
