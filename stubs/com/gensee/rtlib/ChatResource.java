/*
 * Stand-in for the Gensee SDK's chat resources (its emoticons), which no registry serves here:
 * there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
