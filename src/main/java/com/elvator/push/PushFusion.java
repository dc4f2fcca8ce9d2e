/*
 * Static helpers for the push code: an application label lookup, the active network type and an
 * emptiness test used across the package, plus the server address as a reassignable field.
 */
package com.elvator.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class PushFusion {
	public static String SERVER_ADDRESS = "http://push.vendor.example:8080/cmms/api/querynextv2.do";
	
	/**
	 * Returns null when the package is not installed; otherwise the label is cast to String.
	 */
	public static String getApplicationName(Context context,String packName) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(packName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}
	
	public static int getNetworkType(Context context) {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// -1 means no usable network: no connectivity service, no active network, or one that is
		// not available; otherwise the ConnectivityManager type constant is returned.
		if(cm == null) {
			return -1;
		}
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if(ni == null) {
	    	return -1;
	    }
	    if(!ni.isAvailable()) {
	    	return -1;
	    }
	    return ni.getType();
    }
	
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			return ((String)obj).length() == 0;
		} else if (obj instanceof List<?>) {
			return ((List<?>)obj).isEmpty();
		} else if (obj instanceof Map<?,?>) {
			return ((Map<?,?>)obj).isEmpty();
		} else {
			// Any other type, including arrays and other collections, counts as non-empty.
			return false;
		}
	}
}
