/*
 * Timer task whose each run calls noRenderTimerCallback on the GameActivity given at construction.
 */
package com.zalnezo.common;

import java.util.TimerTask;

class NoRenderTimerTask extends TimerTask {  
    private GameActivity myGameActivity;
  
    public NoRenderTimerTask(GameActivity gameActivity) {  
        myGameActivity = gameActivity;
    }  
  
    public void run() {  
        myGameActivity.noRenderTimerCallback();
    }
}
