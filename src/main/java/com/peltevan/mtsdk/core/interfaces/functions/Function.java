package com.peltevan.mtsdk.core.interfaces.functions;

/**
 * A marker interface to represent a function. 
 */
public interface Function {
}
