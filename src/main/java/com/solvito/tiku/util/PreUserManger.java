/*
 * One eagerly created instance reads and writes the "user" SharedPreferences. Each subject's mock
 * exam start is stored as a long under "mokao" plus the subject id, so subject "5" uses the key
 * "mokao5".
 */
package com.solvito.tiku.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.MoKaoInfo;

/** Per-subject user data kept in the app's SharedPreferences. */
public class PreUserManger {
	private static PreUserManger preUserManger = new PreUserManger();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	private SharedPreferences getPreferences() {
		return ExamApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/** 该科目的模考，没有则为 null */
	public MoKaoInfo getMoKaoInfo(String subjectId) {
		// contains is checked first, so a stored 0 still counts as a mock exam.
		if (!getPreferences().contains("mokao" + subjectId)) {
			return null;
		}
		MoKaoInfo info = new MoKaoInfo();
		info.BeginDate = getPreferences().getLong("mokao" + subjectId, 0);
		return info;
	}

	public void setMoKaoInfo(String subjectId, MoKaoInfo info) {
		getPreferences().edit().putLong("mokao" + subjectId, info.BeginDate).commit();
	}
}
