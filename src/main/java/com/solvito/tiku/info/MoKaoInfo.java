package com.solvito.tiku.info;

import java.io.Serializable;

/** 模考信息 */
public class MoKaoInfo implements Serializable {
	/** 开考时间，秒 */
	public long BeginDate;
}
