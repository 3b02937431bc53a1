package com.peltevan.mtsdk.core.interfaces.functions;

/**
 * Represents a function with two arguments and a return value.
 *
 * @param <T1> the first argument value type
 * @param <T2> the second argument value type
 * @param <R> the return value type
 */
public interface Func2<T1, T2, R> extends Function {
    /**
     * Call the function with the parameters.
     *
     * @param param1 the first parameter
     * @param param2 the second parameter
     * @return the function result
     */
    R call(T1 param1, T2 param2);
}
