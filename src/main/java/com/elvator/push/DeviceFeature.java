/*
 * Collects a device profile into one shared instance and serializes it as pretty-printed JSON.
 * init fills the fields from the system once per instance: the IMEI via DeviceInfo, the Wi-Fi MAC,
 * build data, a root check, two package version codes and the last passive location. The static
 * helpers read the system directly and fall back to fixed values on failure, while the setters let
 * callers override fields.
 */
package com.elvator.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.device.DeviceInfo;

import java.io.File;

public class DeviceFeature {
	private int api;
	private String brand;
	private int elvatorCode;
	private String imei;

	private double latitude;
	private double longitude;
	private String mac;
	private String model;
	private boolean root;

	private static DeviceFeature instance = new DeviceFeature();

	/**
	 * Uses the passive provider's last known fix, so no new location request is made; no fix, or
	 * any exception such as a missing location permission, yields 0.
	 */
	public static double getGPSLatitude(Context context) {
		try {
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (l != null) {
				return l.getLatitude();
			}
		} catch (Exception e) {
		}
		return 0;
	}


	public static double getGPSLongitude(Context context) {
		try {
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (l != null) {
				return l.getLongitude();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static String getIMEI(Context context) {
		return DeviceInfo.getImei(context);
	}

	public static DeviceFeature getInstance() {
		return instance;
	}

	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager
				.getConnectionInfo();
		// When the Wi-Fi service or its connection info is absent, a fixed string of twelve f
		// characters is returned instead of null.
		return wifiInfo != null ? wifiInfo.getMacAddress() : "ffffffffffff";
	}

	public static int getVersion(Context ctx, String packageName) {
		// A package that is not installed reads as version code 0.
		int version = 0;
		PackageInfo packageInfo;
		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			version = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String getVersionName(Context ctx, String packageName) {
		// The default label is kept only when the package is not found; a found package returns
		// its versionName as is.
		String versionName = "非稳定版";
		PackageInfo packageInfo;
		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	private String vendor;

	private int versionCode;
	/**
	 * Set once init completes and never cleared, so later init calls gather nothing.
	 */
	private boolean inited = false;

	public int getApi() {
		return api;
	}

	public String getBrand() {
		return brand;
	}

	public int getElvatorCode() {
		return elvatorCode;
	}

	public String getImei() {
		return imei;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMac() {
		return mac;
	}

	public String getModel() {
		return model;
	}

	public String getVendor() {
		return vendor;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void init(Context context) {
		if (!inited) {
			// Each string field is filled only while empty, so a value given through a setter
			// before init is kept.
			if(PushFusion.isEmpty(imei)){
				imei = getIMEI(context);
			}
			
			if(PushFusion.isEmpty(mac)){
				mac = getMAC(context);
			}
			
			if(PushFusion.isEmpty(vendor)){
				vendor = Build.MANUFACTURER;
			}
			
			if(PushFusion.isEmpty(brand)){
				brand = Build.BRAND;
			}
			
			if(PushFusion.isEmpty(model)){
				model = Build.MODEL;
			}

			// These fields are assigned unconditionally, replacing any earlier setter value;
			// versionCode and elvatorCode come from two fixed package names.
			root = isRooted();
			api = Build.VERSION.SDK_INT;
			versionCode = getVersion(context, "com.elvator.cloud");
			elvatorCode = getVersion(context, "com.elvator.phoneapp.tv");
			try{
				longitude = getGPSLongitude(context);
				latitude = getGPSLatitude(context);
			} catch(Exception e){
			}
			inited = true;
		}
	}

	public boolean isRoot() {
		return root;
	}

	/**
	 * Returns true as soon as any listed su path exists as a file.
	 */
	public boolean isRooted() {
		boolean rootfile = false;

		String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
		for (String path : paths) {
			if (new File(path).exists()) {
				rootfile = true;
				break;
			}
		}
		return rootfile;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * fastjson builds the JSON from the getter methods, so a field without a getter, such as
	 * inited, is left out.
	 */
	public String toJSON() {
		return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
}
