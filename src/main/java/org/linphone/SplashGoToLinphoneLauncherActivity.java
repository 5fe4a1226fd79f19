/*
 * Opens LinphoneLauncherActivity in a new task, then finishes this activity three seconds later
 * through a delayed handler post.
 */
package org.linphone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashGoToLinphoneLauncherActivity  extends AppCompatActivity {
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            startActivity(new Intent().setClass(this, LinphoneLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Finishing is delayed 3000 ms rather than done at once; any exception from the launch
            // or from finish is only printed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
