/*
 * Shows the splash layout, then hands UiHandler.postTask a 1000 ms value and a task that opens
 * MassageActivity. finish removes the splash, so pressing back does not return to it.
 */
package com.syridor.qeasy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syridor.qeasy.utils.UiHandler;

public class SplashActivity extends Activity {
    private void goToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MassageActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.splash);
        UiHandler.sharedInstance.postTask(1000L, new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.goToMain();
            }
        });
    }
}
