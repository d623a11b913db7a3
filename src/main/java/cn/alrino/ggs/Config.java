/*
 * Holds the server base addresses and the endpoint URLs built from them by string concatenation,
 * plus a few app-wide defaults. Derived URLs are computed once when the class initializes, from
 * whatever the REQUEST_URL_* fields hold at that moment. Changing a base address later does not
 * update them until initDebugConfig() runs and rebuilds every derived field from the current base
 * values.
 */
package cn.alrino.ggs;

public abstract class Config {
	
	
	public static String REQUEST_URL_LOGIN = "http://login.service.example/"; // 登录服务地址
	public static String REQUEST_URL_API = "http://api.service.example/"; // 服务服务器地址（服务器域名或IP+端口）
	public static String REQUEST_URL_DATA = "http://data.service.example/";// 数据服务器
	public static String REQUEST_URL_CHAT = "chat.service.example";// 聊天服务器
	public static String REQUEST_URL_CHAT_ROM = "rooms.chat.service.example"; 
	
	/**
	 * The scope value is a space-separated list inside the query string, and the token is
	 * requested directly (response_type=token).
	 */
	public static String LOGIN_URL = REQUEST_URL_LOGIN
			+ "OAuth/Authorize?client_id=CLIENT_ID_PLACEHOLDER&"
			+ "redirect_uri=data://result.html&"
			+ "scope=user_openid user_other_info user_info basedata_area basedata_subject class_classstudents "
			+ "class_classteachers class_studentclasses class_teacherclasses&"
			+ "response_type=token";
	public static String DATA_SERVICE_URL = REQUEST_URL_DATA + "GGSDataService/";
	public static String CHAT_API_URL = REQUEST_URL_API;
	public static String CHAT_DOMAIN = REQUEST_URL_CHAT;
	public static String CHAT_ROOM_DOMAIN = REQUEST_URL_CHAT_ROM;
	public static final String KEY = "CHANGEME";
	
	/**
	 * Must be one of the tab RadioButton ids that MainActivity maps to pages, because the activity
	 * passes it straight to setCurrentTabId at startup.
	 */
	public static int DEFAULT_TAB_ID = R.id.news;
	public static int DEFAULT_TOP_COUNT = 5;
	public static int DEFAULT_REQUEST_TIME_OUT_SECONDS = 400;
	// 接口相关信息
	public static String API_URL = REQUEST_URL_API; // 通知、讨论服务、作业服务等
	/**
	 * Account-center prefix; the INTERFACE_* endpoints below are built by appending a method name
	 * to it or to the login base.
	 */
	public static String API_URL_HTTP = REQUEST_URL_LOGIN + "AccountGgs/";// 账户中心
	public static String NEW_LOGIN_URL = REQUEST_URL_API + "ClientLogin/ClientLogin"; // 新的登录地址
	public static String INTERFACE_GETPROVINCE = REQUEST_URL_LOGIN + "AccountGgs/GetProvince";
	public static String INTERFACE_GETSCHOOLCLASS = API_URL_HTTP + "GetSchoolClass";
	public static String INTERFACE_GETCITY = API_URL_HTTP + "GetCity";
	public static String INTERFACE_GETAREASCHOOLS = API_URL_HTTP + "GetAreaSchools";
	public static String INTERFACE_GETCITYALLAREA = API_URL_HTTP + "GetCityAllArea";
	public static String INTERFACE_GETPROJECT = API_URL_HTTP + "GetSubjects";

	/**
	 * Rebuilds each derived URL from the current REQUEST_URL_* values, so call it after
	 * reassigning a base address. The INTERFACE_* values it builds equal API_URL_HTTP plus the
	 * method name, the same result the static initializers give.
	 */
	static public void initDebugConfig() {
		LOGIN_URL = REQUEST_URL_LOGIN + "OAuth/Authorize?client_id=CLIENT_ID_PLACEHOLDER&"
						+ "redirect_uri=data://result.html&"
						+ "scope=user_openid user_other_info user_info basedata_area basedata_subject class_classstudents "
						+ "class_classteachers class_studentclasses class_teacherclasses&"
						+ "response_type=token";
		DATA_SERVICE_URL = REQUEST_URL_DATA + "GGSDataService/";
		CHAT_API_URL = REQUEST_URL_API;
		CHAT_DOMAIN = REQUEST_URL_CHAT;
		CHAT_ROOM_DOMAIN = REQUEST_URL_CHAT_ROM; 
		API_URL_HTTP = REQUEST_URL_LOGIN + "AccountGgs/";
		API_URL = REQUEST_URL_API;
		NEW_LOGIN_URL = REQUEST_URL_API + "ClientLogin/ClientLogin";
		INTERFACE_GETPROVINCE = REQUEST_URL_LOGIN + "AccountGgs/GetProvince";
		INTERFACE_GETSCHOOLCLASS = REQUEST_URL_LOGIN + "AccountGgs/GetSchoolClass";
		INTERFACE_GETCITY = REQUEST_URL_LOGIN + "AccountGgs/GetCity";
		INTERFACE_GETAREASCHOOLS = REQUEST_URL_LOGIN + "AccountGgs/GetAreaSchools";
		INTERFACE_GETCITYALLAREA = REQUEST_URL_LOGIN + "AccountGgs/GetCityAllArea";
		INTERFACE_GETPROJECT = REQUEST_URL_LOGIN + "AccountGgs/GetSubjects";
	}
}
