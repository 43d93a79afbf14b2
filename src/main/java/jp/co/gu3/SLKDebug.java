/*
 * Wraps android.util.Log behind one static switch that starts off, so every call does nothing
 * until setDebugFlag(true). The one-argument methods log under a fixed tag; the two-argument ones
 * use the caller's tag.
 */
package jp.co.gu3;

import android.util.Log;

public class SLKDebug
{
	/**
	 * Shared process-wide: the writer and sender here log through d(), so their traces appear only
	 * while this is true.
	 */
	private static boolean isDebug = false;
	private static String TAG = "SendLogKit";

	public static final void v(final String string){
		if(isDebug)Log.v(TAG, string);
	}
	public static final void d(final String string){
		if(isDebug)Log.d(TAG, string);
	}
	public static final void i(final String string){
		if(isDebug)Log.i(TAG, string);
	}
	public static final void w(final String string){
		if(isDebug)Log.w(TAG, string);
	}
	public static final void e(final String string){
		if(isDebug)Log.e(TAG, string);
	}

	public static final void v(final String aTag, final String string){
		if(isDebug)Log.v(aTag, string);
	}
	public static final void d(final String aTag,final String string){
		if(isDebug)Log.d(aTag, string);
	}
	public static final void i(final String aTag,final String string){
		if(isDebug)Log.i(aTag, string);
	}
	public static final void w(final String aTag, final String string){
		if(isDebug)Log.w(aTag, string);
	}
	public static final void e(final String aTag, final String string){
		if(isDebug)Log.e(aTag, string);
	}

    public static void setDebugFlag(final boolean bool){
    	isDebug = bool;
    }

   public static boolean getDebugFlag(){
    		return isDebug ;
    }

}
