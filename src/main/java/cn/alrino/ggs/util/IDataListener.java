/*
 * Callback taking a request's result string, which ChoseArea parses as JSON.
 */
package cn.alrino.ggs.util;

/**
 *回调接口
 */
public interface IDataListener {
	void onCompleted(String result);
}
