// Stand-in for the game engine's activity (the engine is not rebuilt): mUnityPlayer is a view
// group set as the content, whose first child is the SurfaceView the engine would render into.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    protected FrameLayout mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new FrameLayout(this);
        mUnityPlayer.addView(new SurfaceView(this));
        setContentView(mUnityPlayer);
    }
}
