/*
 * Reports the connection kind as a code taken from the first connected Wi-Fi or mobile network
 * found, or 0 when there is none.
 */
package cn.melsavel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	
	/**
	 * 判断网络类型
	 * @param context
	 * @return 0-网络不可用， 1-WIFI上网， 2-CMWAP上网，3-CMNET上网
	 */
	public static int isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for(int i = 0; i < info.length; i++){
					// Connected networks of other types are skipped, and the loop goes on.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						NetworkInfo netWorkInfo = info[i];
						if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							return 1;
						}else if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							String extraInfo = netWorkInfo.getExtraInfo();
							// Extra info matching "cmwap" or "cmwap:gsm", ignoring case, gives 2;
							// any other mobile network, including one with null extra info, gives
							// 3.
							if ("cmwap".equalsIgnoreCase(extraInfo) || "cmwap:gsm".equalsIgnoreCase(extraInfo)) {
								return 2;
							}else{
								return 3;
							}
						}
					}
				}
			}
		}
		return 0;
	}
	
}
