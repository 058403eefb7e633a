/*
 * Application class that only runs FrontiaApplication's own startup.
 */
package com.evlalio.carent;

import com.baidu.frontia.FrontiaApplication;

public class MyApplication extends FrontiaApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
