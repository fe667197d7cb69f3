/*
 * Provides a two-page settings screen for twelve relays: the first page edits a name for each
 * relay and the second holds a mode checkbox for each. Saved names and modes are loaded from
 * SPUtil when the screen is created and written back every time the activity stops. The activity
 * binds to BleService, and while the service is connected each checkbox toggle sends a
 * four-character command through it. A broadcast receiver for one data action is registered in
 * onCreate and removed in onDestroy, together with the service binding.
 */
package com.seldelio.easyBlue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.seldelio.intercomClientOpenDoor.util.CBXLog;
import com.seldelio.intercomClientOpenDoor.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

public class ModeActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ModeActivity";
    /**
     * Stays null until onServiceConnected runs and is set back to null on disconnect;
     * onCheckedChanged depends on this to skip writes.
     */
    private BleService mBleService = null;

    @BindView(R.id.title_tv)
    TextView titleTV;
    @BindView(R.id.viewpager)
    ViewPager viewPager;

    /**
     * The adapter gets the name page at index 0 and the mode page at index 1.
     */
    MyPagerAdapter pagerAdapter;
    View nameView;
    View modeView;


    /**
     * Sizes both arrays and bounds every load and save loop, but the view lookups list exactly
     * twelve ids, so changing this also means changing those lookups and the layouts.
     */
    private static final int RELAY_COUNT = 12;
    private EditText[] nameEdittexts;
    private CheckBox[] modeCheckBoxs;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mode);
        // Must run after setContentView, because the generated binding looks up title_tv,
        // viewpager and btn_back in the content view.
        ButterKnife.bind(this);


        // Binding is asynchronous, so mBleService is still null for the rest of onCreate;
        // BIND_AUTO_CREATE starts the service if it is not already running.
        boolean bindResult = bindService(new Intent(this, BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        CBXLog.D(TAG, "Try to bindService=" + bindResult);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tinysine.tosrblue.ACTION_DATA_AVAILABLE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mGattUpdateReceiver, intentFilter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nameView = inflater.inflate(R.layout.name_pager_layout, null);
        modeView = inflater.inflate(R.layout.mode_pager_layout, null);

        List<View> views = new ArrayList<>();
        views.add(nameView);
        views.add(modeView);
        pagerAdapter = new MyPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);

        // Both init methods need nameView and modeView inflated first, since they search only
        // inside those pages.
        initText();
        initCheckBox();
    }

    private void initText() {
        nameEdittexts = new EditText[RELAY_COUNT];
        nameEdittexts[0] = (EditText) nameView.findViewById(R.id.rl_1);
        nameEdittexts[1] = (EditText) nameView.findViewById(R.id.rl_2);
        nameEdittexts[2] = (EditText) nameView.findViewById(R.id.rl_3);
        nameEdittexts[3] = (EditText) nameView.findViewById(R.id.rl_4);
        nameEdittexts[4] = (EditText) nameView.findViewById(R.id.rl_5);
        nameEdittexts[5] = (EditText) nameView.findViewById(R.id.rl_6);
        nameEdittexts[6] = (EditText) nameView.findViewById(R.id.rl_7);
        nameEdittexts[7] = (EditText) nameView.findViewById(R.id.rl_8);
        nameEdittexts[8] = (EditText) nameView.findViewById(R.id.rl_9);
        nameEdittexts[9] = (EditText) nameView.findViewById(R.id.rl_10);
        nameEdittexts[10] = (EditText) nameView.findViewById(R.id.rl_11);
        nameEdittexts[11] = (EditText) nameView.findViewById(R.id.rl_12);
        // Keys are 1-based ("name1" to "name12") and map to array index i - 1. A missing or empty
        // stored name shows a default, so relay 3 shows "Relay3".
        for (int i = 1; i <= RELAY_COUNT; i++) {
            String name = SPUtil.getString(this, "name" + i);
            if (TextUtils.isEmpty(name)) {
                nameEdittexts[i - 1].setText("Relay" + i);
            } else {
                nameEdittexts[i - 1].setText(name);
            }
        }
    }

    /**
     * Names are trimmed before saving, so a blank field is stored as empty and shows the default
     * name again on the next load; a mode is stored as 1 when checked and 0 otherwise.
     */
    private void save() {
        for (int i = 1; i <= RELAY_COUNT; i++) {
            SPUtil.save(this, "name" + i, nameEdittexts[i - 1].getText().toString().trim());
            SPUtil.save(this, "mode" + i, modeCheckBoxs[i - 1].isChecked() ? 1 : 0);
        }
    }

    /**
     * Saving here keeps edits each time the screen leaves the foreground, not only when it is
     * destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CBXLog.D(TAG, "onStop");
        save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
    }


    @OnClick(R.id.btn_back)
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private void initCheckBox() {
        modeCheckBoxs = new CheckBox[RELAY_COUNT];
        modeCheckBoxs[0] = (CheckBox) modeView.findViewById(R.id.cb_mode_01);
        modeCheckBoxs[1] = (CheckBox) modeView.findViewById(R.id.cb_mode_02);
        modeCheckBoxs[2] = (CheckBox) modeView.findViewById(R.id.cb_mode_03);
        modeCheckBoxs[3] = (CheckBox) modeView.findViewById(R.id.cb_mode_04);
        modeCheckBoxs[4] = (CheckBox) modeView.findViewById(R.id.cb_mode_05);
        modeCheckBoxs[5] = (CheckBox) modeView.findViewById(R.id.cb_mode_06);
        modeCheckBoxs[6] = (CheckBox) modeView.findViewById(R.id.cb_mode_07);
        modeCheckBoxs[7] = (CheckBox) modeView.findViewById(R.id.cb_mode_08);
        modeCheckBoxs[8] = (CheckBox) modeView.findViewById(R.id.cb_mode_09);
        modeCheckBoxs[9] = (CheckBox) modeView.findViewById(R.id.cb_mode_10);
        modeCheckBoxs[10] = (CheckBox) modeView.findViewById(R.id.cb_mode_11);
        modeCheckBoxs[11] = (CheckBox) modeView.findViewById(R.id.cb_mode_12);
        for (int i = 1; i <= RELAY_COUNT; i++) {
            // Any stored value other than 1, including a missing one, leaves the box unchecked.
            boolean isInter = SPUtil.getInt(this, "mode" + i) == 1;
            modeCheckBoxs[i - 1].setChecked(isInter);
            // The listener is attached after setChecked, so restoring saved state sends no
            // commands.
            modeCheckBoxs[i - 1].setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (null == mBleService) {
            return;
        }
        String inter;
        switch (compoundButton.getId()) {
            case R.id.cb_mode_01:
                inter = checked ? "4200" : "4100";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_02:
                inter = checked ? "4201" : "4101";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_03:
                inter = checked ? "4202" : "4102";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_04:
                inter = checked ? "4203" : "4103";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_05:
                inter = checked ? "4204" : "4104";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_06:
                inter = checked ? "4205" : "4105";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_07:
                inter = checked ? "4206" : "4106";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_08:
                inter = checked ? "4207" : "4107";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_09:
                inter = checked ? "4208" : "4108";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_10:
                inter = checked ? "4209" : "4109";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_11:
                inter = checked ? "420A" : "410A";
                mBleService.WriteString(inter);
                break;
            case R.id.cb_mode_12:
                inter = checked ? "420B" : "410B";
                mBleService.WriteString(inter);
                break;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only for the in-process LocalBinder that BleService returns.
            mBleService = ((BleService.LocalBinder) iBinder).getService();
            // If initialization fails the activity finishes, but the debug log below still runs.
            if (!mBleService.initialize()) {
                CBXLog.E(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            CBXLog.D(TAG, "mBleService is okay");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            CBXLog.D(TAG, "onServiceDisconnected");
            mBleService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Logs each action received; only the action added in onCreate is delivered.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CBXLog.D(TAG, "onReceive:" + action);
            if ("com.tinysine.tosrblue.ACTION_DATA_AVAILABLE".equals(action)) {
            }

        }
    };
}
