/*
 * Stand-in for the update SDK's listener: it receives the status of each update check.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
