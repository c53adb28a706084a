/*
 * Runs the SDK from discovery to disconnect under Robolectric, which supplies the Application, the
 * Bluetooth adapter and the main looper. The host half prepares a shadow device for
 * StandInTerminal, and the app half then searches, connects and sends commands through
 * EasyLinkSdkManager in a fixed order. Each result is printed rather than asserted, so the test
 * fails only when a call throws.
 */
package com.tortebex.easylink.example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.SearchDeviceListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.KcvInfo;
import com.tortebex.easylink.model.KeyInfo;
import com.tortebex.easylink.standin.StandInTerminal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The SDK as an app uses it: find the terminal, connect, run a transaction, calculate a MAC.
 * Robolectric plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyLinkExample {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        // The host's part: permissions granted, Bluetooth on, a terminal in range.
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any SDK call, because in EasyLinkCore a SecurityException from discovery
        // or connecting is returned as NO_PERMISSION.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter disabled, EasyLinkCore's search and Bluetooth connect return
        // NOT_AVAILABLE before they touch the device.
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(terminal).setName("Terminal");
        StandInTerminal.attachBluetooth(terminal, storage.getRoot(), "1234");

        // The app's part.
        EasyLinkSdkManager manager = EasyLinkSdkManager.getInstance(app);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This is a one-element array because the anonymous listener can only capture effectively
        // final locals. It keeps the last device reported and stays null if none is reported.
        DeviceInfo[] found = new DeviceInfo[1];
        manager.searchDevices(new SearchDeviceListener() {
            @Override
            public void onSearchResult(DeviceInfo deviceInfo) {
                System.out.println("found " + deviceInfo.getName() + " " + deviceInfo.getIdentifier());
                found[0] = deviceInfo;
            }

            @Override
            public void onSearchComplete() {
            }
        }, 10 * 1000);
        // Robolectric finds no devices by itself, so ACTION_FOUND is broadcast by hand. The
        // broadcast must come after searchDevices has registered its receiver, and idling the main
        // looper delivers it to onSearchResult.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, terminal));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        manager.stopSearchingDevice();

        // found[0] is still null here if the broadcast never reached the search receiver.
        System.out.println("connect: " + manager.connect(found[0]));
        byte[] amount = {(byte) 0x9F, 0x02, 0x06, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00};
        System.out.println("setData: " + manager.setData(DataModel.DataType.TRANSACTION_DATA, amount, out));
        // Registered before startTransaction so that reports the terminal sends during the
        // transaction reach this lambda; its return value is the payload sent back as the answer.
        manager.registerReportListener(report -> {
            System.out.println("report: " + Arrays.toString(report));
            return new byte[]{(byte) 0x8A, 0x02, 0x30, 0x30};
        });
        System.out.println("startTransaction: " + manager.startTransaction());
        // Cleared so that getData's output is not appended to the bytes setData wrote into the
        // same stream.
        out.reset();
        System.out.println("getData: " + manager.getData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0x8A}, out)
                + " " + Arrays.toString(out.toByteArray()));
        System.out.println("writeKey: " + manager.writeKey(new KeyInfo((byte) 1, (byte) 1, new byte[16]), new KcvInfo((byte) 0, null), 0));
        out.reset();
        System.out.println("calcMAC: " + manager.calcMAC("data".getBytes(), out) + " " + Arrays.toString(out.toByteArray()));
        System.out.println("disconnect: " + manager.disconnect());
    }
}
