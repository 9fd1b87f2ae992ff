// Stand-in for the game's native side (cocos2d-x C++), which implements
// AppActivity.advertisementCallback on a device. Installed for every Robolectric run by
// robolectric.properties: it records each event in order and prints it on a line of its own.
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

    public static final List<String> events = new ArrayList<>();

    @Implementation
    protected static void advertisementCallback(String event) {
        events.add(event);
        System.out.println(event);
    }
}
