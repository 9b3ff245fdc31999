// Stand-in for the Umeng auto-update SDK (2.x API): asks the replacement server for the newest version.
package com.umeng.update;

/**
 * The newest version the server knows of.
 */
public class UpdateResponse {

	public boolean hasUpdate;
	public String version;
	public String updateLog;
}
