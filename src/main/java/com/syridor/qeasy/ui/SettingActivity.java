/*
 * Shows the settings screen: a switch for the "RingsRemind" preference, the current version name,
 * and entries for about, instructions and a manual update check. The switch state is read once in
 * onCreate (default true) before initData draws it. Each toggle is committed at once and then
 * redrawn.
 */
package com.syridor.qeasy.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syridor.qeasy.utils.UpdateChecker;

public class SettingActivity extends BaseActivity
{
    private ImageButton ringsSwitch;
    private boolean ringsRemind;

    /**
     * Flips the cached flag, commits it and redraws, so the field and the stored value stay equal.
     */
    private void toggleRingsRemind() {
        this.ringsRemind = !this.ringsRemind;
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("RingsRemind", this.ringsRemind);
        editor.commit();
        this.refreshSwitchIcon();
    }

    /**
     * Wires the switch to toggleRingsRemind, shows the version name read by MyApp, and draws the
     * switch from the loaded flag.
     */
    @Override
    protected void initData() {
        (this.ringsSwitch = (ImageButton)this.findViewById(R.id.ib_rings_remind)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SettingActivity.this.toggleRingsRemind();
            }
        });
        ((TextView)this.findViewById(R.id.tv_version_name)).setText(String.format(this.getString(R.string.current_version), MyApp.instance.versionName));
        this.refreshSwitchIcon();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    @Override
    protected int getTitleResId() {
        return R.string.setting;
    }

    public void clickAbout(final View view) {
        this.startActivity(new Intent(this, AboutMassageActivity.class));
    }

    public void clickCheckUpdate(final View view) {
        // Passes isAuto false, where MassageActivity's daily check passes true.
        new UpdateChecker(this, false).check();
    }

    public void clickInstruction(final View view) {
        this.startActivity(new Intent(this, InstructionActivity.class));
    }

    public void refreshSwitchIcon() {
        if (this.ringsRemind) {
            this.ringsSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            this.ringsSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must run before initData, which draws the switch from this field.
        this.ringsRemind = this.preferences.getBoolean("RingsRemind", true);
        this.initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
