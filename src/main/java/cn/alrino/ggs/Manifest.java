/*
 * Holds one custom app permission name as a string constant.
 */
package cn.alrino.ggs;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "cn.alrino.ggs.permission.JPUSH_MESSAGE";
	}
}
