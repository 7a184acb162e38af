// Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity is the host program and is not rebuilt.
// It holds just the members the plug-ins use, prints each message as one line and keeps them in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	/** Every message sent, in order, as "gameObject.method: message". */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + ": " + message;
		System.out.println(line);
		messages.add(line);
	}
}
