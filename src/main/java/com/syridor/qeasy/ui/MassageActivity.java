/*
 * Runs the main massage screen. The user picks a mode on a cyclic wheel, an intensity on a seek
 * bar and a session length of 5, 10, 20 or 30 minutes, then starts and stops the session, and each
 * change goes to the connected device as a six-byte frame through sendBytes. A java.util.Timer
 * posts one message per second to tickHandler, which shrinks the arc in MassageTimeCircleView by
 * comparing currentDegree with targetDegree and calls stopMassage once the arc has run out. onStop
 * saves the session to preferences with its start and exit times, and restoreState in onCreate
 * rebuilds the arc from the minutes that passed meanwhile. Bluetooth and device state arrive as
 * broadcasts handled by StateReceiver.
 */
package com.syridor.qeasy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syridor.qeasy.constants.ActionConstants;
import com.syridor.qeasy.model.MdlMassage;
import com.syridor.qeasy.services.API18Service;
import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.DialogToastHelper;
import com.syridor.qeasy.utils.MassagePrefs;
import com.syridor.qeasy.utils.UiHandler;
import com.syridor.qeasy.utils.UpdateChecker;
import com.syridor.qeasy.views.MassageTimeCircleView;
import com.syridor.qeasy.views.wheel.ArrayWheelAdapter;
import com.syridor.qeasy.views.wheel.WheelView;
import com.syridor.qeasy.views.wheel.listener.WheelChangeListener;
import com.syridor.qeasy.views.wheel.listener.WheelSelectListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MassageActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no screen instance is
     * alive.
     */
    public static MassageActivity instance;
    /**
     * Back presses counted by onBackKey across instances. At 0 the next press only shows a hint;
     * at 1 the next press goes to the home screen and resets it.
     */
    private static int clickCount;
    private Timer timer;
    private WheelView wheelView;
    private Button startStopButton;
    private MassageTimeCircleView circleView;
    private SeekBar intensitySeekBar;
    private TextView leftStatusText;

    /**
     * Wall-clock start of the current countdown; saveState derives the minutes already run from
     * it.
     */
    private long startTimeMillis;

    /**
     * Timer period. restoreState converts minutes to ticks with 1000 / tickPeriodMillis, which is
     * one tick per second here.
     */
    private final int tickPeriodMillis = 1000;
    /**
     * The what value of the delayed update-check message, so onDestroy can remove it from the
     * shared handler.
     */
    private final int updateCheckWhat = 369169153;

    /**
     * Maps session minutes to the full arc in degrees; filled by initTimeMap.
     */
    private HashMap<Integer, Float> timeToAngleMap;

    /**
     * Chosen session length in minutes, also sent as the time byte. A value of 0 means no time is
     * chosen, and checkTimeSet then blocks startMassage.
     */
    private byte massageTime = 0;
    /**
     * Intensity as sent to the device, at least 1; the seek bar shows it at progress intensity -
     * 1.
     */
    private byte intensity = 1;
    /**
     * Wheel item index plus one, so the first wheel item is mode 1.
     */
    private byte mode = 1;
    /**
     * Second byte of every frame: 7 on start and stop, 2 after an intensity change, 3 after a mode
     * change and 4 after a time change.
     */
    private byte commandCode = 0;
    /**
     * Full arc the countdown must consume. currentDegree holds the part consumed so far, and the
     * drawn sweep is their difference.
     */
    private float targetDegree = 0;
    /**
     * Degrees consumed per tick: 0.15 while a 20- or 30-minute session is above its last 10
     * minutes, and 0.3 on the 5- or 10-minute scale.
     */
    private float degreeStep = 0;
    private float currentDegree = 0;
    /**
     * True between startMassage and stopMassage. It guards both against repeats, and changes are
     * sent to the device only while it is true.
     */
    private boolean running;
    private StateReceiver stateReceiver;
    private Handler tickHandler;

    public MassageActivity() {
        // Called once per timer tick: advances the countdown arc and stops when it has run out
        this.tickHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // For 20 and 30 minutes the step is 0.15 degrees a second (9 a minute) until the
                // remaining arc rounds to 180. The session then switches to the 10-minute scale
                // with selectTime(10) and skips this tick's advance. Example: 30 minutes starts at
                // 360, 180 remain after 1200 ticks, and the 10-minute arc of 180 at 0.3 takes 600
                // more ticks, 30 minutes in all. With massageTime 0 or above 30 the step is left
                // as it was.
                if (MassageActivity.this.massageTime <= 10 || MassageActivity.this.massageTime > 30) {
                    if (MassageActivity.this.massageTime > 0 && MassageActivity.this.massageTime <= 10) {
                        MassageActivity.this.degreeStep = 0.3f;
                    }
                } else {
                    MassageActivity.this.degreeStep = 0.15f;
                    if (Math.round(MassageActivity.this.targetDegree - MassageActivity.this.currentDegree) == 180) {
                        MassageActivity.this.selectTime(10);
                        return;
                    }
                }
                // Advance, then compare: once the consumed arc reaches the target the session
                // ends, otherwise the remaining arc is drawn.
                MassageActivity.this.currentDegree += MassageActivity.this.degreeStep;
                if (MassageActivity.this.targetDegree <= MassageActivity.this.currentDegree) {
                    MassageActivity.this.stopMassage();
                } else {
                    MassageActivity.this.setSweepDegree(MassageActivity.this.targetDegree - MassageActivity.this.currentDegree);
                }
            }
        };
    }

    /**
     * minutes must be a key of timeToAngleMap (0, 5, 10, 20 or 30), since the looked-up Float is
     * unboxed into targetDegree. Choosing a time resets the arc to full and currentDegree to 0,
     * whether or not a session is running.
     */
    private void selectTime(int minutes) {
        this.massageTime = BleUtils.intToByte(minutes);
        // The countdown starts again here, so the run time that saveState records does too.
        this.startTimeMillis = System.currentTimeMillis();
        this.currentDegree = 0;
        this.targetDegree = this.timeToAngleMap.get(minutes);
        this.setSweepDegree(this.targetDegree);
    }

    private void setSweepDegree(float degree) {
        float theDegree = degree;
        // Written as !(x >= 0) so that NaN as well as negative values draw as an empty arc.
        if (!(theDegree >= 0)) {
            theDegree = 0;
        }
        this.circleView.setSweepDegree(theDegree);
        this.circleView.invalidate();
    }

    private void setIntensityProgress(int progress) {
        this.intensitySeekBar.setEnabled(false);
        // The seek bar is zero-based: intensity 1 shows as progress 0, matching the + 1 in
        // onStopTrackingTouch.
        this.intensitySeekBar.setProgress(progress - 1);
        this.intensitySeekBar.setEnabled(true);
    }

    private void startBluetoothScan() {
        // AbstractDeviceService.instance is touched only when BleUtils reports the service
        // running; otherwise no scan starts.
        if (!BleUtils.isServiceStopped()) {
            AbstractDeviceService.instance.setScanning(true);
        }
    }

    private void startBleService() {
        this.startService(new Intent(this, API18Service.class));
    }

    /**
     * Runs an automatic update check at most once per calendar day while KEY_AUTO_CHECK_UPDATE is
     * on (default true). The day is stored before the check is scheduled, so the day counts as
     * done whatever the check's outcome. The check itself waits 8 seconds.
     */
    private void checkDailyUpdate() {
        String lastCheckedDay = this.preferences.getString(ActionConstants.KEY_LAST_UPDATE_CHECK_DATE, "");
        String currentDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (this.preferences.getBoolean(ActionConstants.KEY_AUTO_CHECK_UPDATE, true) && !lastCheckedDay.equals(currentDay)) {
            this.preferences.edit().putString(ActionConstants.KEY_LAST_UPDATE_CHECK_DATE, currentDay).commit();
            this.scheduleUpdateCheck(true, 8000L);
        }
    }

    private void restoreState() {
        // Resumes a session saved by saveState; nothing happens when none was saved or it was not
        // running.
        MdlMassage massage = MassagePrefs.loadMassage(this.preferences);
        if (massage != null && massage.startMassage) {
            // Minutes since the screen was left.
            float timePassed = (System.currentTimeMillis() - massage.exitMassageActivityTimeMillis) / 1000.0f / 60.0f;
            // Example: a 30-minute session that had run 5 minutes and was left for 3 gives 22
            // minutes remaining.
            float remaining = massage.massageTime - massage.massageRunTime - timePassed;
            // A session that would have ended while the screen was away is discarded instead of
            // resumed.
            if (remaining <= 0) {
                MassagePrefs.resetMassage(this.preferences);
            } else {
                float degree;
                // Above 10 remaining minutes the arc is placed on the slow 0.15 scale from the
                // minutes already used; otherwise it is placed on the fast 0.3 scale relative to
                // the session time, 10 minutes at most.
                if (remaining > 10) {
                    // Continuing the example: 8 minutes are used, so currentDegree becomes 8 × 60
                    // × 0.15 = 72 of 360. That leaves 108 degrees before the switch at 180, which
                    // is 720 ticks or 12 minutes, plus the 10-minute arc: 22 minutes.
                    degree = massage.massageRunTime + timePassed;
                    this.degreeStep = 0.15f;
                } else {
                    // A longer session has switched to the 10-minute scale by now, and counts its
                    // run time from that switch, as the running countdown does.
                    massage.massageTime = (byte) Math.min(massage.massageTime, 10);
                    // Example: 30 minutes, 18 run and 4 away leaves 8. massageTime becomes 10, run
                    // time 10 - 8 - 4 = -2 and degree 2, so currentDegree is 2 × 60 × 0.3 = 36 of
                    // 180, which is 480 ticks or 8 minutes left. startTimeMillis then lands 2
                    // minutes before now.
                    massage.massageRunTime = massage.massageTime - remaining - timePassed;
                    degree = massage.massageTime - remaining;
                    this.degreeStep = 0.3f;
                }
                this.targetDegree = this.timeToAngleMap.get((int) massage.massageTime);
                this.massageTime = massage.massageTime;
                this.intensity = massage.massageIntensity;
                this.mode = massage.massageMode;
                // The restored values go into the fields and widgets only; no frame is sent to the
                // device here.
                this.setIntensityProgress(massage.massageIntensity);
                this.wheelView.setCurrentItem(massage.massageMode - 1);
                // Called while running is still false, so the button shows the stop label, as in
                // startMassage.
                this.refreshStartButton();
                this.running = true;
                // Back-dates the start so that now minus startTimeMillis equals the minutes run,
                // including the time away.
                this.startTimeMillis = (long)(massage.exitMassageActivityTimeMillis - massage.massageRunTime * 60.0 * 1000.0);
                // Minutes become degrees: minutes × 60 ticks a minute × degrees per tick.
                this.currentDegree = degree * 60 * (1000 / tickPeriodMillis) * degreeStep;
                this.startTimer();
            }
        }
    }

    /**
     * Draws the button for the state about to be entered, so callers must call it before flipping
     * running: while idle it shows the stop label, while running the start label.
     */
    private void refreshStartButton() {
        if (!this.running) {
            this.startStopButton.setBackgroundResource(R.drawable.bg_btn_p);
            this.startStopButton.setTextColor(Color.BLUE);
            this.startStopButton.setText(R.string.stop);
        } else {
            this.startStopButton.setBackgroundResource(R.drawable.dr_btn);
            this.startStopButton.setTextColor(this.getResources().getColor(R.color.white));
            this.startStopButton.setText(R.string.start);
        }
    }

    /**
     * Angles are not proportional to minutes: 5, 10, 20 and 30 take 90, 180, 270 and 360. The tick
     * steps drain each arc in its minutes, for example 90 at 0.3 is 300 ticks, or 5 minutes.
     */
    private void initTimeMap() {
        this.timeToAngleMap = new HashMap<>();
        this.timeToAngleMap.put(0, 0.0f);
        this.timeToAngleMap.put(30, 360.0f);
        this.timeToAngleMap.put(5, 90.0f);
        this.timeToAngleMap.put(10, 180.0f);
        this.timeToAngleMap.put(20, 270.0f);
    }

    private void scheduleUpdateCheck(final boolean isAuto, long millis) {
        // The message carries a Runnable as its object plus the shared what value, so
        // removeMessages in onDestroy can drop it while it is still pending.
        Message msg = UiHandler.sharedInstance.obtainMessage();
        msg.what = updateCheckWhat;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                new UpdateChecker(MassageActivity.this, isAuto).check();
            }
        };
        UiHandler.sharedInstance.sendMessageDelayed(msg, millis);
    }

    /**
     * Called on each resume. It stops any scan, marks the status connected if the service lists a
     * device, and empties the scanned list. It never switches the status to disconnected.
     */
    private void syncBluetoothState() {
        if (BleUtils.isServiceStopped()) {
            return;
        }
        BleUtils.stopScan();
        List<BluetoothDevice> connectedDevs = AbstractDeviceService.instance.getConnectedDevices();
        if (connectedDevs != null && connectedDevs.size() > 0) {
            this.updateLeftIcon(1);
        }
        AbstractDeviceService.instance.scannedDevices.clear();
    }

    private void startMassage() {
        // Refuses to start while already running, without a connected device or without a chosen
        // time; both checks show their own toasts.
        if (this.running || !this.checkDeviceConnected() || !this.checkTimeSet()) {
            return;
        }
        // Called before running becomes true, so it draws the stop label.
        this.refreshStartButton();
        this.startTimeMillis = System.currentTimeMillis();
        this.commandCode = 7;
        // The start frame carries the current mode, intensity and minutes with code 7.
        this.sendCurrentCommand();
        this.startTimer();
        this.running = true;
    }

    private void stopMassage() {
        if (!this.running) {
            return;
        }
        // Called while running is still true, so the start label returns.
        this.refreshStartButton();
        this.commandCode = 7;
        this.intensity = 1;
        this.setIntensityProgress(this.intensity);
        // selectTime(0) clears the time so the next start needs a new one, and it also restarts
        // startTimeMillis.
        this.selectTime(0);
        this.stopTimer();
        // Sent after the timer is cancelled, so no further tick can call stopMassage again.
        this.sendStopCommand();
        this.running = false;
    }

    private void toggleMassage() {
        if (!this.running) {
            this.startMassage();
        } else {
            this.stopMassage();
        }
    }

    /**
     * Only one timer runs, because any earlier one is cancelled first. The TimerTask runs on the
     * Timer's thread and only posts a message, so tickHandler updates the arc on the thread it was
     * created on. The first tick comes without delay.
     */
    public void startTimer() {
        this.stopTimer();
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = MassageActivity.this.tickHandler.obtainMessage();
                    MassageActivity.this.tickHandler.sendMessage(msg);
                }
            }, 0, tickPeriodMillis);
        }
    }

    /**
     * Cancelling also clears the drawn arc; when no timer exists, not even the arc changes.
     */
    public void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            DialogToastHelper.logInfo("停止计时了...");
            this.setSweepDegree(0);
        }
    }

    private void sendStopCommand() {
        if (!this.checkDeviceConnected()) {
            return;
        }
        // Stop frame: the code, then zero mode, intensity and time. It is written twice, with the
        // calling thread blocked for one second between the writes.
        byte[] command = {8, this.commandCode, 0, 0, 0, BleUtils.intToByte(128)};
        this.sendBytes(command);
        BleUtils.sleepQuietly(1000L);
        this.sendBytes(command);
    }

    private void sendCurrentCommand() {
        if (!this.checkDeviceConnected()) {
            return;
        }
        // Frame layout: a leading 8, commandCode, mode, intensity, minutes, then a byte built from
        // 128.
        byte[] command = {8, this.commandCode, this.mode, this.intensity, this.massageTime, BleUtils.intToByte(128)};
        this.sendBytes(command);
    }

    /**
     * Also shows the device toast for every caller that gets false; with the service stopped the
     * answer is always false.
     */
    private boolean checkDeviceConnected() {
        boolean isConnected = false;
        if (!BleUtils.isServiceStopped()) {
            isConnected = AbstractDeviceService.instance.isConnectedToDevice();
        }
        if (!isConnected) {
            DialogToastHelper.showToast(this, this.getString(R.string.device_null));
        }
        return isConnected;
    }

    private boolean checkTimeSet() {
        if (this.massageTime == 0) {
            DialogToastHelper.showToast(this, this.getString(R.string.massage_time_need_set));
            return false;
        }
        return true;
    }

    /**
     * Listens for ActionConstants.BROADCAST_ACTION, which StateReceiver decodes.
     * unregisterStateReceiver undoes this in onDestroy and does nothing on a second call.
     */
    private void registerStateReceiver() {
        this.stateReceiver = new StateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.BROADCAST_ACTION);
        this.registerReceiver(this.stateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        if (this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
    }

    /**
     * Called from onStop whether or not a session runs; restoreState ignores saved sessions whose
     * startMassage is false.
     */
    private void saveState() {
        MdlMassage stateInfo = new MdlMassage();
        stateInfo.startMassage = this.running;
        stateInfo.massageTime = this.massageTime;
        // Minutes since the last start or time change, as a float. The exit time is also recorded
        // so restoreState can add the time away.
        stateInfo.massageRunTime = (System.currentTimeMillis() - this.startTimeMillis) / 1000.0f / 60.0f;
        stateInfo.massageIntensity = this.intensity;
        stateInfo.massageMode = this.mode;
        stateInfo.exitMassageActivityTimeMillis = System.currentTimeMillis();
        MassagePrefs.saveMassage(this.preferences, stateInfo);
    }

    @Override
    protected void initData() {
        this.leftStatusText = (TextView)this.findViewById(R.id.tv_left);
        this.leftStatusText.setBackground(null);
        // Starts as disconnected until onResume or a broadcast reports a device.
        this.updateLeftIcon(2);
        this.findViewById(R.id.ll_right).setVisibility(View.VISIBLE);
        ((ImageView)this.findViewById(R.id.iv_right)).setBackgroundResource(R.drawable.dr_btn_set);
        (this.intensitySeekBar = (SeekBar)this.findViewById(R.id.sb_intensity)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // A new intensity takes effect only when the thumb is released. It is always
                // stored but is sent only while running.
                MassageActivity.this.commandCode = 2;
                MassageActivity.this.intensity = BleUtils.intToByte(seekBar.getProgress() + 1);
                if (MassageActivity.this.running) {
                    MassageActivity.this.sendCurrentCommand();
                }
            }
        });
        this.circleView = (MassageTimeCircleView)this.findViewById(R.id.circle_view);
        (this.startStopButton = (Button)this.findViewById(R.id.btn_start_stop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MassageActivity.this.toggleMassage();
            }
        });
        // The four time labels share one listener type that picks the minutes from the view id.
        TextView tvTime30 = (TextView)this.findViewById(R.id.tv_time);
        TextView tvTime5 = (TextView)this.findViewById(R.id.tv_time5);
        TextView tvTime10 = (TextView)this.findViewById(R.id.tv_time10);
        TextView tvTime20 = (TextView)this.findViewById(R.id.tv_time20);
        tvTime30.setOnClickListener(new TimeClickListener());
        tvTime5.setOnClickListener(new TimeClickListener());
        tvTime10.setOnClickListener(new TimeClickListener());
        tvTime20.setOnClickListener(new TimeClickListener());
        final int imgSize = this.getResources().getDrawable(R.drawable.ic_circle).getIntrinsicWidth();
        this.wheelView = (WheelView)this.findViewById(R.id.wheel_view);
        FrameLayout.LayoutParams wheelParams = (FrameLayout.LayoutParams)this.wheelView.getLayoutParams();
        // The wheel is sized to three quarters of the circle image's natural width.
        wheelParams.width = (int)(imgSize * 0.75f);
        String[] items = this.getResources().getStringArray(R.array.massage_item_array);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, items);
        adapter.setItemResource(R.layout.wheel_text_item);
        this.wheelView.setViewAdapter(adapter);
        this.wheelView.addChangingListener(new WheelChangeListener() {
            @Override
            public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
                wheel.invalidateWheel(true);
            }
        });
        this.wheelView.addScrollingListener(new WheelSelectListener() {
            @Override
            public void onScrollingStarted(final WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(final WheelView wheel) {
                // Changing mode resets intensity to 1 in both the field and the seek bar, and the
                // frame is sent only while running.
                MassageActivity.this.commandCode = 3;
                MassageActivity.this.mode = BleUtils.intToByte(wheel.getCurrentItem() + 1);
                MassageActivity.this.intensity = 1;
                MassageActivity.this.setIntensityProgress(MassageActivity.this.intensity);
                if (MassageActivity.this.running) {
                    MassageActivity.this.sendCurrentCommand();
                }
            }
        });
        // A cyclic wheel starting on the first item, matching mode's initial value 1.
        this.wheelView.setCyclic(true);
        this.wheelView.setCurrentItem(0);
    }

    /**
     * A value of 1 shows the connected label in blue; every other value shows disconnected in
     * white.
     */
    private void updateLeftIcon(int connectState) {
        DialogToastHelper.logInfo("setLeftIconState:%d", connectState);
        final Drawable bluetooth = this.getResources().getDrawable(R.drawable.dr_btn_bluetooth);
        // setCompoundDrawables draws nothing without bounds, so they are set from the drawable's
        // own size.
        bluetooth.setBounds(0, 0, bluetooth.getIntrinsicWidth(), bluetooth.getIntrinsicHeight());
        this.leftStatusText.setCompoundDrawables(bluetooth, null, null, null);
        if (connectState == 1) {
            this.leftStatusText.setTextColor(Color.BLUE);
            this.leftStatusText.setText(String.format("[%s]", this.getString(R.string.connected)));
        } else {
            this.leftStatusText.setTextColor(Color.WHITE);
            this.leftStatusText.setText(String.format("[%s]", this.getString(R.string.disconnected)));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.massage_main;
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    protected void onBackKey() {
        // Two-press exit with no time limit: the first press shows a hint, and the next one,
        // whenever it comes, dismisses any toast and sends the app to the home screen without
        // finishing this screen.
        if (MassageActivity.clickCount == 0) {
            DialogToastHelper.showToast(this, this.getString(R.string.click_again_go_desktop));
            ++MassageActivity.clickCount;
        }
        else if (MassageActivity.clickCount >= 1) {
            if (DialogToastHelper.toast != null) {
                DialogToastHelper.toast.cancel();
            }
            BleUtils.goToHome(this);
            MassageActivity.clickCount = 0;
        }
    }

    @Override
    public void leftClick(final View view) {
        this.startActivity(new Intent(this, BluetoothListActivity.class));
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        // Order matters: the angle map and views must exist before restoreState reads them, and
        // the receiver, service and update check start once the screen is ready.
        super.onCreate(bundle);
        MassageActivity.instance = this;
        this.initTimeMap();
        this.initData();
        this.restoreState();
        this.registerStateReceiver();
        this.startBleService();
        this.checkDailyUpdate();
    }

    @Override
    protected void onDestroy() {
        MassageActivity.instance = null;
        // Drops any update check still queued from checkDailyUpdate.
        UiHandler.sharedInstance.removeMessages(updateCheckWhat);
        // The countdown goes with the screen; onStop has saved it for the next create to resume.
        this.stopTimer();
        this.unregisterStateReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.syncBluetoothState();
        DialogToastHelper.logInfo("MassageActivity->onResume");
    }

    @Override
    protected void onStop() {
        // Every stop saves the session, so leaving for the Bluetooth list or settings also records
        // the exit time.
        this.saveState();
        super.onStop();
    }

    public void rightClick(final View view) {
        this.startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Handles the app's own state broadcasts: the value comes from the enumBroadcastValue extra,
     * and the device extra is optional.
     */
    private class StateReceiver extends BroadcastReceiver
    {
        @Override
        public synchronized void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra("device");
            final int state = intent.getIntExtra("enumBroadcastValue", 0);
            // Any broadcast closes the progress dialog, whatever its value.
            DialogToastHelper.dismissProgress(MassageActivity.this);
            switch (state) {
                // Adapter states forwarded by MyApp: switching on starts the service again, and
                // switching off shows disconnected.
                case BluetoothAdapter.STATE_ON: {
                    MassageActivity.this.startBleService();
                    break;
                }
                // Values 160 and 161 both end a running session; 3 starts a scan.
                case 161: {
                    MassageActivity.this.stopMassage();
                    break;
                }
                case 3: {
                    MassageActivity.this.startBluetoothScan();
                    break;
                }
                case 160: {
                    MassageActivity.this.stopMassage();
                    break;
                }
                case BluetoothAdapter.STATE_OFF: {
                    MassageActivity.this.updateLeftIcon(2);
                    break;
                }
            }
            // Values 1 and 2 count only when the broadcast names a device: 1 marks connected and
            // stops scanning, 2 marks disconnected.
            if (device != null) {
                switch (state) {
                    case 1: {
                        MassageActivity.this.updateLeftIcon(1);
                        BleUtils.stopScan();
                        break;
                    }
                    case 2: {
                        MassageActivity.this.updateLeftIcon(2);
                        break;
                    }
                }
            }
        }
    }

    private class TimeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.tv_time: {
                    MassageActivity.this.selectTime(30);
                    break;
                }
                case R.id.tv_time10: {
                    MassageActivity.this.selectTime(10);
                    break;
                }
                case R.id.tv_time20: {
                    MassageActivity.this.selectTime(20);
                    break;
                }
                case R.id.tv_time5: {
                    MassageActivity.this.selectTime(5);
                    break;
                }
            }
            // While running, the new time is sent with code 4 and the timer is restarted on the
            // fresh arc; selectTime has also restarted the saved run time.
            if (MassageActivity.this.running) {
                MassageActivity.this.commandCode = 4;
                MassageActivity.this.sendCurrentCommand();
                if (MassageActivity.this.checkDeviceConnected()) {
                    MassageActivity.this.startTimer();
                }
            }
        }
    }
}
