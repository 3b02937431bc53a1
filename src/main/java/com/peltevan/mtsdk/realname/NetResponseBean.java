/*
 * Generic reply holder with a status code, an error text and a typed payload; by default the code
 * is 0, the error text is empty and the payload is null.
 */
package com.peltevan.mtsdk.realname;

public class NetResponseBean<T> {
    public int code = 0;
    public String errorInfo = "";
    public T data = null;
}
