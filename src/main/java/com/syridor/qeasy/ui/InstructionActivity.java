/*
 * Shows the instruction screen: once the base activity's onCreate has run, initData loads the text
 * of an asset file, named by a string resource, into the detail view of the layout from
 * getLayoutId.
 */
package com.syridor.qeasy.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.syridor.qeasy.utils.BleUtils;

public class InstructionActivity extends BaseActivity {

    @Override
    protected void initData() {
        TextView tvInstrDetail = (TextView) findViewById(R.id.tv_instr_detial);
        tvInstrDetail.setText(BleUtils.readAssetFile(this, getString(R.string.instruction_detail_file)));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.instruction;
    }

    @Override
    protected int getTitleResId() {
        return R.string.instruction;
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
