package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.cydevan.beacon.tcfconsent.Utils;

/**
 * The game's activity and the program's start. The cocos2d-x engine that draws the game in it is
 * not part of this project.
 */
public class AppActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().appActivity = this;
        Utils.INSTANCE.setActivity(this);
        AdManager.getInstance().init();
    }

    /**
     * Reports an advertisement event to the game. Implemented by the game's native side; throws
     * UnsatisfiedLinkError while that is not linked.
     */
    public static native void advertisementCallback(String event);
}
