/*
 * Describes the remote SOAP calls the app can make as declarations rather than code. Each nested
 * abstract SoapService subclass groups related operations, and each nested SoapOperation subclass
 * stands for one call, with an @ParamOrder annotation listing its parameter names in a fixed
 * order. Most operations add no code of their own and rely on SoapOperation's no-argument
 * constructor. The two Push operations and GetFile instead pass an operation name, an endpoint URL
 * and a SOAP action string explicitly, reading the endpoint from values held in Cache, so those
 * entries must already be cached before such an operation is created.
 */
package cn.alrino.ggs.data;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.news.model.OptionsURL;

public abstract class WSDLs {
	/**
	 * Prefix of the SOAP action string; GetFile appends its operation name to it to build its own
	 * action.
	 */
	public static final String BASE_ACTION_URL = "http://tempuri.org/";
	/**
	 * Holds the same value as BASE_ACTION_URL but is a separate constant, so changing one does not
	 * change the other.
	 */
	public static final String NAMESPACE =  "http://tempuri.org/";
	/**
	 * Not final: it starts as Config.DATA_SERVICE_URL, but any code can reassign it at run time,
	 * and a reader sees whatever value it holds at that moment.
	 */
	public static String BASE_REQUEST_URL = Config.DATA_SERVICE_URL;
	
	/**
	 * Each service class is abstract and only groups its operations; the operation classes are
	 * static nested, so they are created without any instance of the service.
	 */
	public static abstract class Login extends SoapService{
		/**
		 * Most lists in this file begin with accesstoken, but each list is its own annotation
		 * value, so adding or reordering a name for one operation affects no other.
		 */
		@ParamOrder(value = {"accesstoken"})
		public static class LoginOff extends SoapOperation{}
		@ParamOrder(value = {"accesstoken"})
		public static class PersonalLogin extends SoapOperation{}
		@ParamOrder(value = {"appid","versions"})
		public static class CheckVersions extends SoapOperation{}
	}
	
	public static abstract class Options extends SoapService{
		@ParamOrder(value = {"accesstoken"})
		public static class GetOptionsURL extends SoapOperation{}
	}
	
	/**
	 * Unlike the other services, both operations here pass an endpoint taken from the cached
	 * options data instead of relying on the default constructor.
	 */
	public static abstract class Push extends SoapService{
		/**
		 * Order is token then device, names that differ from the accesstoken used by the other
		 * services.
		 */
		@ParamOrder(value = {"token","device"})
		public static class bindDevice extends SoapOperation{
			public bindDevice() {
				// Cache.get runs on each construction, so the endpoint follows the latest cached
				// OptionsURL; if Cache.get returns null for OPTIONS_URL, calling getPush on it
				// throws a NullPointerException.
				super("bindDevice", Cache.get(Cache.Key.OPTIONS_URL, OptionsURL.class).getPush(), "http://push.service.example/PushWebService/bindDeviceRequest");
			}
		}
		@ParamOrder(value = {"token","device"})
		public static class unbindDevice extends SoapOperation{
			public unbindDevice() {
				// Same endpoint source as bindDevice, so the same cached OptionsURL must be
				// present; only the operation name and action string differ.
				super("unbindDevice", Cache.get(Cache.Key.OPTIONS_URL, OptionsURL.class).getPush(), "http://push.service.example/PushWebService/unbindDeviceRequest");
			}
		}
	}
	
	public static abstract class Notice extends SoapService{
		@ParamOrder(value = {"accesstoken"})
		public static class GetNewNotice extends SoapOperation{}
	}
	
	public static abstract class Personal extends SoapService {
		@ParamOrder(value = {"accesstoken"})
		public static class FormatSchoolClass extends SoapOperation{}
		@ParamOrder(value = {"accesstoken"})
		public static class GetChatFriend extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","classID"})
		public static class GetStudentByClass extends SoapOperation{}
	}
	
	/**
	 * Upload uses its own endpoint taken from the logged-in user's cached data, so GetFile can
	 * only be created after a LoginModel is cached under LOGIN_MODEL.
	 */
	public static abstract class GGSFilesUpload extends SoapService {
		/**
		 * Four parameters in this order: access token, the file content as bytes, the file name,
		 * then the upload type.
		 */
		@ParamOrder(value = {"accesstoken","bytes","fileName","UploadType"})
		public static class GetFile extends SoapOperation {
			public GetFile() {
				// The action is BASE_ACTION_URL followed by the operation name, and the endpoint
				// is the cached LoginModel's uploading URL, read again each time a GetFile is
				// created.
				super("GetFile", Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getUploadingURL(), BASE_ACTION_URL + "GetFile");
			}
		}
	}
	
	public static abstract class PersonalCollect extends SoapService {
		@ParamOrder(value = {"accesstoken","collectID"})
		public static class DeleteCollect extends SoapOperation {}
		@ParamOrder(value = {"accesstoken","collectID","topCount"})
		public static class GetPersonalCollect extends SoapOperation{}
	}
	
	public static abstract class PersonalAboat extends SoapService {
		@ParamOrder(value = {"accesstoken","aboatID"})
		public static class ClearAboat extends SoapOperation {}
		@ParamOrder(value = {"accesstoken"})
		public static class ClearAllAboat extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","aboatID","topCount"})
		public static class GetPersonalAboat extends SoapOperation{}
	}
	
	public static abstract class Exam extends SoapService {
		/**
		 * Exam lists mostly follow accesstoken, then filter IDs, then either topCount or a
		 * beginTime/endTime range; AddExam's six names must stay in this order.
		 */
		@ParamOrder(value = {"accesstoken","examName","examTypeID","classID","subjectID","fullPoint"})
		public static class AddExam extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","points","examSingleID"})
		public static class AddExamPoint extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","examSingleID"})
		public static class DeleteExam extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","classID","subjectID","topCount"})
		public static class GetAveragePointDetail extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","classID","subjectID","beginTime","endTime"})
		public static class GetAveragePointDetailByTime extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","examSingleID"})
		public static class GetExamDetail extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","examSingleID","classID","subjectID","topCount"})
		public static class GetExamList extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","studentID","examSingleID","topCount"})
		public static class GetExamListByStudent extends SoapOperation{}
		/**
		 * Spelled topcount here while neighbouring operations use topCount; the names are plain
		 * strings, so the two are different values.
		 */
		@ParamOrder(value = {"accesstoken","studentID","classID","subjectID","topcount"})
		public static class GetExamPersonalPointDetail extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","studentID","classID","subjectID","beginTime","endTime"})
		public static class GetExamPersonalPointDetailByTime extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","examSingleID"})
		public static class GetExamPoint extends SoapOperation{}
		@ParamOrder(value = {"accesstoken"})
		public static class GetExamTypeAll extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","classID","subjectID","beginTime","endTime","point"})
		public static class GetStudentComparByClass extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","schoolCode","gradeID","subjectID","beginTime","endTime","point"})
		public static class GetStudentComparByOther extends SoapOperation{}
	}
	
	public static abstract class RSSInfo extends SoapService{
		@ParamOrder(value = {"accesstoken","RSSTypeID"})
		public static class AddPersonalRSSType extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","RSSTypeID"})
		public static class DetetePersonalRSSType extends SoapOperation{}
		@ParamOrder(value = {"accesstoken"})
		public static class GetMyRSSType extends SoapOperation{}
		@ParamOrder(value = {"accesstoken"})
		public static class GetPersonalRSSType extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","RSSTypeID","RSSID","topCount"})
		public static class GetRSSInfo extends SoapOperation{}
		@ParamOrder(value = {"accesstoken"})
		public static class GetRSSType extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","RSSID"})
		public static class RSSInfoCollect extends SoapOperation{}
	}
	
	public static abstract class BaseData extends SoapService{
		@ParamOrder(value = {"accesstoken"})
		public static class GetAllSubject extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","schoolcode"})
		public static class GetAreaBySchool extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","areacode"})
		public static class GetSchoolByArea extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","classcode"})
		public static class GetSubjectByClass extends SoapOperation{}
	}
	
	public static abstract class DynamicPersonal extends SoapService{
		@ParamOrder(value = {"accesstoken","dynamicText","dynamicPic"})
		public static class AddDynamicPersonalByParent extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicText","dynamicPic","isClassNotice","classID","topdays"})
		public static class AddDynamicPersonalByTeacher extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID","commentText","replyerID"})
		public static class AddDynamicPersonalReply extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID"})
		public static class DeleteDynamicPersonal extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID"})
		public static class DynamicPersonalCollect extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicText","forwardID"})
		public static class DynamicPersonalForward extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID"})
		public static class DynamicPersonalGooD extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID","replyCount"})
		public static class GetDynamicPersonalByDynamicID extends SoapOperation{}
		/**
		 * This list and the one for GetDynamicPersonalListByTeacherByClass are identical, with
		 * classcode in lower case unlike the classID used elsewhere.
		 */
		@ParamOrder(value = {"accesstoken","dynamicID","topCount","classcode","replyCount","replyChildCount"})
		public static class GetDynamicPersonalListAllByClass extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","personalID","dynamicID","topCount","replyCount"})
		public static class GetDynamicPersonalListByOther extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID","topCount","replyCount"})
		public static class GetDynamicPersonalListByPersona extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","dynamicID","topCount","classcode","replyCount","replyChildCount"})
		public static class GetDynamicPersonalListByTeacherByClass extends SoapOperation{}
	}
	
	public static abstract class ClassNotice extends SoapService{
		@ParamOrder(value = {"accesstoken","noticeID","commentText","replyerID"})
		public static class AddClassNoticeReply extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","noticeID"})
		public static class CancelNotice extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","noticeID"})
		public static class DeleteClassNotice extends SoapOperation{}
	}
	
	public static abstract class Work extends SoapService{
		@ParamOrder(value = {"accesstoken","subjectID","workText","workPics","workVoices","classID"})
		public static class AddWork extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","workID","commentText","replyerID"})
		public static class AddWorkReply extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","childrenID","workID","finishTime","commentText"})
		public static class AddWorkSign extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","workID"})
		public static class DeleteWork extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","subjectID","classID","beginTime","endTime"})
		public static class GetWorkCountByTime extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","subjectID","classID","topCount"})
		public static class GetWorkCountByTop extends SoapOperation{}
		/**
		 * The work ID is spelled wrokID in this list and the next, while the other Work operations
		 * use workID.
		 */
		@ParamOrder(value = {"accesstoken","studentID","wrokID","topCount","replyCount"})
		public static class GetWorkListByStudent extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","classID","subjectID","wrokID","topCount","replyCount"})
		public static class GetWorkListByTeacherChange extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","personalID","classID","subjectID","beginTime","endTime"})
		public static class GetWorkPersonalCountTime extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","personalID","classID","subjectID","topCount"})
		public static class GetWorkPersonalCountTop extends SoapOperation{}
		@ParamOrder(value = {"accesstoken","workID"})
		public static class GetWorkSignList extends SoapOperation{}
	}
	
	
}
