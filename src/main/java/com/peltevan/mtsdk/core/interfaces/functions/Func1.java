package com.peltevan.mtsdk.core.interfaces.functions;

/**
 * Represents a function with one argument.
 *
 * @param <T> the first argument type
 * @param <R> the return type
 */
public interface Func1<T, R> extends Function {
   /**
     * Call the function with the parameters.
     *
     * @param param1 the first parameter
     * @return the function result
     */
    R call(T param1);
}
