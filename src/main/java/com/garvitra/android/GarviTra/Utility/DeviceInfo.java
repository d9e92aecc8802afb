/*
 * Collects identifiers for the device at construction: the telephony device id, a Wi-Fi MAC
 * address with separators stripped, and a unique id. The unique id is the device id when present,
 * otherwise the Wi-Fi value. The constructor's order matters because chooseUniqueId reads the two
 * fields set before it. Model and OS version are read from Build on each call.
 */
package com.garvitra.android.GarviTra.Utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.UUID;

public class DeviceInfo {
	protected String deviceId;
	protected String wifiId;
	protected String uniqueId;

	public DeviceInfo(Context context) throws Exception
	{
		deviceId = readDeviceId(context);
		wifiId = readWifiMac(context);
		uniqueId = chooseUniqueId(context);
	}
	
	public String getUniqueId()
	{
		return uniqueId;
	}
	
	protected String chooseUniqueId(Context context) throws Exception
	{
		if ( deviceId == null || deviceId.equals("") )
		{
			return wifiId;
		}else
			return deviceId;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	protected String readDeviceId(Context context) throws Exception
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String devId = null;
		// A missing telephony service yields null, which chooseUniqueId treats like an empty id.
		if ( tm != null )
			devId = tm.getDeviceId();
		return devId;
	}
	
	public String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public String getWifiId()
	{
		return wifiId;
	}
	
	protected String readWifiMac(Context context) throws Exception
	{
	    WifiManager wMgr = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
	    WifiInfo wInfo = wMgr.getConnectionInfo();
	    // Without a MAC address, a hash of a random UUID is used instead, so this fallback differs
	    // on every construction.
	    if ( wInfo == null || wInfo.getMacAddress() == null )
	    	return md5Hex(UUID.randomUUID().toString());
	    else
	    	return wInfo.getMacAddress().replace(":", "").replace(".", "");
	}
	
	protected String md5Hex(String s) throws Exception
	{
		StringBuffer hexString = new StringBuffer();
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(s.getBytes());
		byte[] hash = md.digest();
		for (int i=0; i<hash.length; i++) {
			// Each byte is written without a leading zero (for example, 0x0A becomes "a"), so the
			// result has 16 to 32 hex characters.
			hexString.append(Integer.toHexString(0xFF & hash[i]));
		}
		return hexString.toString();
	}
}
