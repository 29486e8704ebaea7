/*
 * Stand-in for the update SDK's answer: the newer version's name, notes and download address, as
 * the update source gives them.
 */
package com.umeng.update;

public class UpdateResponse {

	public String version;
	public String updateLog;
	public String path;
}
