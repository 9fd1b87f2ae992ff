package org.cocos2dx.cpp;

/**
 * The game's singleton that holds its activity, set when the activity starts.
 */
public class AppManager
{
    public AppActivity appActivity = null;

    public static synchronized AppManager getInstance()
    {
        if (_instance == null)
            _instance = new AppManager();
        return _instance;
    }
    private static AppManager _instance;
}
