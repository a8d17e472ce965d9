package com.velbetra.mobile.printing;

public final class R {
	public static final class drawable {
		public static final int ic_launcher=0x7f0200ec;
	}
	public static final class string {
		/** 
		    Display name of the application.
		 */
		public static final int app_name=0x7f0c000d;
	}
}
