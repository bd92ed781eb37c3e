// Stand-in for Unity's engine class, which is not rebuilt here: it holds only the one member the
// plug-in calls, and keeps each message for whoever plays Unity's part to read.
package com.unity3d.player;

import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
    /** Each message as {gameObject, methodName, message}. */
    public static final LinkedBlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[]{gameObject, methodName, message});
    }
}
