/*
 * Declares the remote chat API as nested classes, where each inner class of a RestService subclass
 * is one operation. RestOperation builds each URL from BASE_REQUEST_URL, the enclosing class's
 * simple name, a slash and the operation's simple name, for example BASE_REQUEST_URL +
 * "OpenApiChatRoom/CreateRoom". Operations marked @HttpMethod("POST") send a form body; all others
 * use GET.
 */
package cn.alrino.ggs.data;

import cn.alrino.ggs.Config;

public abstract class RESTs {
	
	
	/**
	 * The constructor adds no slash before the service name, so this value must end with the
	 * separator the URL needs.
	 */
	public final static String BASE_REQUEST_URL = Config.CHAT_API_URL;

	public static class OpenApiChatRoom extends RestService {

		/**
		 * ParamOrder names the parameters the operation takes; the request itself carries whatever
		 * setParam stored.
		 */
		@ParamOrder({ "accesstoken", "jsonchatroom" })
		@HttpMethod("POST")
		public static class CreateParentMeeting extends RestOperation {
		}

		@ParamOrder("accesstoken")
		public static class RoomTypeList extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "openid", "jsonchatroom" })
		@HttpMethod("POST")
		public static class CreateRoom extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "jsonroommember" })
		@HttpMethod("POST")
		public static class AddMember extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "roomkey", "openid" })
		public static class DeleteMember extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "iscontainmembers" })
		public static class RoomsOfMine extends RestOperation {
		}

		@ParamOrder("accesstoken") // 获取家长会聊天室信息
		public static class ParentMeetingRooms extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "roomkey" })
		public static class DeleteRoom extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "roomkey", "iscontainmembers" })
		public static class GetRoomInfo extends RestOperation {
		}
	}

	public static class OpenApiChat extends RestService {

		@ParamOrder({ "accesstoken", "schoolcode" })
		public static class SchoolGradeClasses extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "classcode" })
		public static class FindFriends extends RestOperation {
		}

		@ParamOrder("accesstoken")
		public static class UserRoster extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "openid1", "openid2" })
		public static class AddFriendEachOther extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "openid1", "openid2" })
		public static class DelFriendEachOther extends RestOperation {
		}

		@ParamOrder({ "accesstoken", "match" })
		public static class SchoolList extends RestOperation {
		}
	}
}
