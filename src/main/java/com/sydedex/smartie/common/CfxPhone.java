/*
 * Reads the SIM's line number in a domestic form and the SIM operator name from TelephonyManager,
 * and returns empty strings on failure.
 */
package com.sydedex.smartie.common;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CfxPhone {
	public static String GetMyPhoneNumber(Context app)
    {
    	String  mCurrPhoneNumber = "";
		try {
			TelephonyManager mTelManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			mCurrPhoneNumber = "";
			// Every "+82" becomes "0", so "+821012345678" becomes "01012345678". A null line
			// number throws, is caught, and gives "".
			mCurrPhoneNumber = mTelManager.getLine1Number().replace("+82", "0");
		} catch (Exception e) {
				mCurrPhoneNumber = "";
		}
         return  mCurrPhoneNumber;
    }
	
	public static String GetOperatorName(Context app)
    {
    		String retrunOpName = "";
			try {
				TelephonyManager mTeleManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		    	retrunOpName = mTeleManager.getSimOperatorName();
			} catch (Exception e) {
			}
    	return retrunOpName;
    }
}
