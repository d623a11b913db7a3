/*
 * Empty base type for the service classes that group REST operations.
 */
package cn.alrino.ggs.data;

public abstract class RestService {
	
}
