/*
 * Generic contract: one varargs request call that returns a T.
 */
package br.ind.micromed.nomadx.http;

public interface RequestHttp<T> {

	T request(Object... arg);

}
