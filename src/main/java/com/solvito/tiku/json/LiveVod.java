/*
 * Both fields start empty, so an unfound record still has non-null values.
 */
package com.solvito.tiku.json;

/** 录制件的下载记录 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
