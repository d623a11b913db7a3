/*
 * Runtime annotation read by the RestOperation constructor; a value equal to "POST" in any letter
 * case selects POST.
 */
package cn.alrino.ggs.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To make a POST request
 * 要发的是POST请求，就标注这个,否则就是GET请求
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpMethod {
	String value();
}
