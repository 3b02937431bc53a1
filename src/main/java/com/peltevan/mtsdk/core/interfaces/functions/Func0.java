package com.peltevan.mtsdk.core.interfaces.functions;

import java.util.concurrent.Callable;

/**
 * Represents a function with zero arguments.
 *
 * @param <R> the return value type
 */
public interface Func0<R> extends Function, Callable<R> {
	public R call();
}
