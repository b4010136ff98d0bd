/*
 * Shows a full-screen splash image for three seconds, then starts Config.START_CLASS and closes
 * itself. needStartApp first checks whether this app's task already holds more activities than the
 * splash. If it does, the splash finishes immediately and the running screens stay in front.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cynovik.treasurehunt.Config;
import com.cynovik.treasurehunt.R;

import java.util.List;

public class SplashActivity extends Activity {

    private final static int SPLASH_DELAY_MILLIS = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (needStartApp()) {

            // Must come before setContentView, since Android requires window features to be
            // requested before content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View v = new View(this);
            v.setBackgroundResource(R.drawable.splash);
            setContentView(v);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startActivity(new Intent(SplashActivity.this, Config.START_CLASS));
                    SplashActivity.this.finish();
                }

            }, SPLASH_DELAY_MILLIS);
        } else {
            finish();
        }

	}

    /**
     * Back is ignored while the splash shows, and the delayed launch still happens.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private boolean needStartApp () {
        // Scans up to 1024 running tasks, and the first one whose base activity belongs to this
        // package decides. The result is true only when that task holds a single activity, the
        // splash itself. An empty list or no matching task also returns true.
        List<ActivityManager.RunningTaskInfo> taskInfoList = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1024);
        if (taskInfoList.isEmpty()) {
            return true;
        } else {
            String myAppPackageName = getPackageName();
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (myAppPackageName.equals(taskInfo.baseActivity.getPackageName())) {
                    return taskInfo.numActivities == 1;
                }
            }
            return true;
        }
    }
}
