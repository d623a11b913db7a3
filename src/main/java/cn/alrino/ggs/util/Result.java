/*
 * Wraps one response object, Result.PhoneModel, whose Datas is itself a nested Ddatas object
 * holding a user name and validation-code fields. All three classes are plain mutable holders with
 * getters and setters and no checks. The inner classes are non-static, so a PhoneModel instance
 * needs an enclosing Result and a Ddatas needs an enclosing PhoneModel, created as in result.new
 * PhoneModel().
 */
package cn.alrino.ggs.util;

/**
 * Inside this file PhoneModel means the inner class below, not cn.alrino.ggs.util.PhoneModel; the
 * two are not assignable to each other.
 */
public class Result {

	/**
	 * This field is null until setResult runs, and getResult returns that same reference, so
	 * changes made through it show up here.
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
		 * Unlike Result2.PhoneModel, where Datas is a String, here it is a Ddatas object, so a
		 * caller needs the nested type to reach the user name.
		 */
		private Ddatas Datas;
		private String Models;
		private String ReturnValue;
		private String ModelsRecord;
		private String Messages;
		/**
		 * InPutData exists in this PhoneModel and in Result2's, but not in the standalone
		 * cn.alrino.ggs.util.PhoneModel.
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

		public Ddatas getDatas() {
			return Datas;
		}

		public void setDatas(Ddatas datas) {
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

		public class Ddatas {
			private String UserName;//用户名
			private String ValidateCode;
			private int IntValidateCodeType;
			private int ValidateCodeType;
			/**
			 * getValidateCodeType reads this lower-case field, while getIntValidateCodeType reads
			 * IntValidateCodeType, so values must go through the matching setter. Both read 0
			 * until set.
			 */
			private int validateCodeType;
			public int getValidateCodeType() {
				return validateCodeType;
			}

			public void setValidateCodeType(int validateCodeType) {
				this.validateCodeType = validateCodeType;
			}

			public String getValidateCode() {
				return ValidateCode;
			}

			public void setValidateCode(String validateCode) {
				ValidateCode = validateCode;
			}

			public String getUserName() {
				return UserName;
			}

			public void setUserName(String userName) {
				UserName = userName;
			}

			public int getIntValidateCodeType() {
				return IntValidateCodeType;
			}

			public void setIntValidateCodeType(int intValidateCodeType) {
				IntValidateCodeType = intValidateCodeType;
			}
		}
	}
}
