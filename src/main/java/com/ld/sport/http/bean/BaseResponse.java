/*
 * Gson envelope: the payload is read from the JSON key "data".
 */
package com.ld.sport.http.bean;

public class BaseResponse<T> {
    public T data;
}
