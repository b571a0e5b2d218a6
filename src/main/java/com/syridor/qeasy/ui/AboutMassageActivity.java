/*
 * Displays an about screen: after the base activity's onCreate, initData reads an asset file,
 * whose name comes from a string resource, and puts its text into the detail view of the layout
 * given by getLayoutId.
 */
package com.syridor.qeasy.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.syridor.qeasy.utils.BleUtils;

public class AboutMassageActivity extends BaseActivity {

    @Override
    protected void initData() {
        TextView tvDetail = (TextView) findViewById(R.id.tv_about_detial);
        tvDetail.setText(BleUtils.readAssetFile(this, getString(R.string.about_massage_file)));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_massage;
    }

    @Override
    protected int getTitleResId() {
        return R.string.about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
