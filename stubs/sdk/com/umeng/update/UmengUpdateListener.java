// Stand-in for the Umeng auto-update SDK (2.x API): asks the replacement server for the newest version.
package com.umeng.update;

public interface UmengUpdateListener {

	/**
	 * @param status 0 a newer version exists, 1 none, 2 not on Wi-Fi, 3 the check failed
	 * @param response the server's answer; null for 2 and 3
	 */
	void onUpdateReturned(int status, UpdateResponse response);
}
