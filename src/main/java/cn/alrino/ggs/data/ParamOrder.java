/*
 * Runtime annotation on an operation class that lists the names of its request parameters.
 */
package cn.alrino.ggs.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamOrder {
	String[] value();
}
