/*
 * Empty abstract type with no members, state or behavior.
 */
package cn.alrino.ggs.data;

public abstract class SoapService
{
}
