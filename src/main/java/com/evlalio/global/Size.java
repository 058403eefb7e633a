/*
 * Scales sizes from a 750-unit-wide design to the real screen width in widthVal. Until widthVal is
 * set non-zero, each getter returns WRAP_CONTENT. HttpManager also sends widthVal and heightVal as
 * device fields.
 */
package com.evlalio.global;

import android.view.ViewGroup.LayoutParams;

public class Size {
	public  static int widthVal=0;
	public  static int heightVal=0;
	private final static float bgWidth = 750;
	private final static float bgHeight = 1334;
	
	private final static float mainBgWidth = 750;
	private final static float mainBgHeight= 256;
	
	private final static float loginLogoWidth= 180;
	private final static float loginLogoHeight= 184;

	public static int getLoginLogoWidth(){
		if (widthVal!=0) {
			return (int) (widthVal*loginLogoWidth/bgWidth);
		}
		return LayoutParams.WRAP_CONTENT;
	}
	
	public static int getLoginLogoHeight(){
		if (widthVal==0) {
			return LayoutParams.WRAP_CONTENT;
		}
		// Scales from the already-truncated width. For widthVal 1080, the width is 259, and
		// 259*184/180 gives 264.
		return (int) (getLoginLogoWidth()*loginLogoHeight/loginLogoWidth);
	}
	
	public static int getMainBgHeight(){
		if (widthVal!=0) {
			return (int) (widthVal*mainBgHeight/bgWidth);
		}
		return LayoutParams.WRAP_CONTENT;
	}



}
