package cn.alrino.ggs;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
