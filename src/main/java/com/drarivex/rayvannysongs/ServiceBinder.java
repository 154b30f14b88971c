/*
 * Wraps the service object so that a client bound in the same process can call it directly.
 */
package com.drarivex.rayvannysongs;

import android.os.Binder;

/**
 * Hands a bound client the service that created it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
