/*
 * Forwards each received broadcast to CGame as event 36, but only while CGame flag 7 is set.
 */
package com.tencent.game.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (CGame.testFlag(7))
			CGame.sendEvent(36, null);
	}
}
