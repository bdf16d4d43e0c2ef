/*
 * Binder given to bound clients so that getService reaches the running AppService directly.
 */
package ru.mellelia.android.client.api.services;

import android.os.Binder;

public class AppServiceBinder extends Binder
{
	private AppService service;
	
	public AppServiceBinder(AppService service)
	{
		super();
		
		this.service = service;
	}
	
	public AppService getService() {
		return service;
	}
}
