// Stand-in for Unity's player activity, which a Unity build brings; it only lets the plug-in run here.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Creates the player and shows it as the content view.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
