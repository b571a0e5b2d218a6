/*
 * Entry screen that checks Bluetooth and then hands over to the splash screen, finishing itself.
 * If the adapter is missing, it only shows a toast. If Bluetooth is off, it asks the system to
 * enable it and waits for the result before moving on.
 */
package com.syridor.qeasy.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.DialogToastHelper;

public class MainActivity extends Activity {
    
    private void openSplashActivity() {
        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
    
    private boolean checkBluetoothEnabled() {
	    boolean result = false;
	    
	    BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(this);
	    // A null adapter is reported as unsupported, and the app goes no further.
	    if (adapter == null) {
	        DialogToastHelper.showToast(this, this.getString(R.string.can_not_support));
	    } else if (!adapter.isEnabled()) {
	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // request code for the enable-Bluetooth prompt
            startActivityForResult(enableIntent, 335946497);
	    } else {
	        // Only an already enabled adapter returns true. Launching the prompt returns false, so
	        // onCreate leaves the next step to onActivityResult.
	        result = true;
	    }
	    return result;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The splash opens only when the enable prompt returns RESULT_OK. If the user declines,
        // nothing happens and this screen stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 335946497:
                openSplashActivity();
                break;
            }
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (checkBluetoothEnabled()) {
			openSplashActivity();
        }
	}
}
