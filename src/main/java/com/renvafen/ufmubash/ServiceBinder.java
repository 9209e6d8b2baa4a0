package com.renvafen.ufmubash;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients, so they can call the bound service directly.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		// Returns the service object itself, so this works only for clients in the same process.
		return service;
	}
}
