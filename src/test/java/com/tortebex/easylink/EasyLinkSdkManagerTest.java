/*
 * Runs the SDK manager end to end under Robolectric against StandInTerminal, attached to a shadow
 * Bluetooth device, and then checks TLVUtils on its own. setUp clears the manager's static
 * instance by reflection before calling getInstance, so each test starts from a new manager. Most
 * tests connect first. Answers arrive in output arguments, chiefly the shared out stream, which
 * tests reset before reading a later answer. Expected ciphertexts are worked out here with the
 * same 24-byte key through des.
 */
package com.tortebex.easylink;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.SearchDeviceListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.KcvInfo;
import com.tortebex.easylink.model.KeyInfo;
import com.tortebex.easylink.model.ShowPageInfo;
import com.tortebex.easylink.model.TLVDataObject;
import com.tortebex.easylink.model.UIRespInfo;
import com.tortebex.easylink.standin.StandInTerminal;
import com.tortebex.easylink.standin.StandInThirdPartyApp;
import com.tortebex.easylink.util.tlv.TLVUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.tortebex.easylink.api.ResultCode.*;
import static com.tortebex.easylink.model.DataModel.DataType.CONFIGURATION_DATA;
import static com.tortebex.easylink.model.DataModel.DataType.TRANSACTION_DATA;
import static org.junit.Assert.*;

/** Each job through EasyLinkSdkManager, as an app calls it, against the stand-in terminal; then TLVUtils. */
@RunWith(RobolectricTestRunner.class)
public class EasyLinkSdkManagerTest {
    /**
     * The Bluetooth MAC of the terminal; connect and the search test both use it as the
     * identifier.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Exactly 24 bytes, so the terminal's expansion to 24 bytes leaves it unchanged and des here
     * encrypts with the same key.
     */
    private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shared answer sink; calls write into it, so a later answer is only readable after a reset.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private BluetoothAdapter adapter;
    private StandInTerminal terminal;
    private EasyLinkSdkManager manager;

    @Before
    public void setUp() throws Exception {
        // Nulls the static singleton so that getInstance below builds a new manager instead of
        // returning one left by an earlier test.
        java.lang.reflect.Field instance = EasyLinkSdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Grants the Bluetooth runtime permissions; the adapter is then enabled, since
        // searchDevices answers NOT_AVAILABLE while it is off.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        // The typed text 1234 is what the terminal returns from showPage and what it uses as the
        // PIN.
        terminal = StandInTerminal.attachBluetooth(adapter.getRemoteDevice(ADDRESS), folder.getRoot(), "1234");
        manager = EasyLinkSdkManager.getInstance(app);
    }

    /**
     * Builds the DeviceInfo by hand instead of searching; the terminal attached in setUp answers
     * on ADDRESS.
     */
    private void connect() {
        assertEquals(SUCCESS, manager.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "T", ADDRESS)));
    }

    /** DESede/CBC, zero IV: on one block the same as ECB. */
    private static byte[] des(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // The zero IV makes CBC on the first block equal to ECB, and for longer input the last
        // block is the CBC-MAC that the terminal returns.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    @Test
    public void searchFindsDevicesUntilTimeout() {
        List<String> events = new ArrayList<>();
        SearchDeviceListener listener = new SearchDeviceListener() {
            @Override
            public void onSearchResult(DeviceInfo deviceInfo) {
                events.add(deviceInfo.getIdentifier());
            }

            @Override
            public void onSearchComplete() {
                events.add("complete");
            }
        };
        // The search lasts 1000 ms; the device is then delivered by broadcasting ACTION_FOUND as
        // the system would.
        assertEquals(SUCCESS, manager.searchDevices(listener, 1000));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
        // idle delivers the pending broadcast; idleFor then moves the main looper clock past the
        // 1000 ms timeout, which fires onSearchComplete, so the address comes before "complete".
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(ADDRESS, "complete"), events);
        // With the adapter off, the search is refused at once with NOT_AVAILABLE.
        Shadows.shadowOf(adapter).setEnabled(false);
        assertEquals(NOT_AVAILABLE, manager.searchDevices(listener, 1000));
    }

    @Test
    public void connectsOverBluetoothAndDisconnects() {
        // Before any connect, a command gives NOT_CONNECTED instead of reaching the terminal.
        assertEquals(NOT_CONNECTED, manager.setData(TRANSACTION_DATA, bytes(0x5A, 1, 1), out));
        connect();
        assertTrue(manager.isConnected(DeviceInfo.CommType.BLUETOOTH));
        assertEquals(ADDRESS, manager.getConnectedDevice().getIdentifier());
        assertEquals(SUCCESS, manager.disconnect());
        assertFalse(manager.isConnected());
        // A second disconnect has nothing to close and gives NOT_CONNECTED.
        assertEquals(NOT_CONNECTED, manager.disconnect());
    }

    @Test
    public void connectsOverUsb() {
        // Registers a USB manager listing one device, named by its path, whose terminal has empty
        // typed text.
        StandInTerminal.plugUsb(app, "/dev/bus/usb/001/002", "Terminal", folder.getRoot(), "");
        DeviceInfo usb = manager.getUsbDevice().get(0);
        assertEquals("Terminal", usb.getName());
        // The USB connect takes a timeout; the terminal starts only once the connection's
        // interface is claimed.
        assertEquals(SUCCESS, manager.connect(usb, 1000));
        assertTrue(manager.isConnected(DeviceInfo.CommType.USB));
        // Configuration data with tag 01 02, length 1 and value 1; the terminal echoes the stored
        // tag, so out holds 01 02.
        assertEquals(SUCCESS, manager.setData(CONFIGURATION_DATA, bytes(0x01, 0x02, 1, 1), out));
        assertArrayEquals(bytes(0x01, 0x02), out.toByteArray());
    }

    @Test
    public void terminalSwitchedOffReachesListener() throws Exception {
        LinkedBlockingQueue<DeviceInfo> lost = new LinkedBlockingQueue<>();
        // A blocking queue lets the test wait for a callback that may come from another thread;
        // poll waits up to 5 s.
        manager.registerDisconnectStateListener(lost::add);
        connect();
        // Closing the terminal's output ends the link from the terminal's side, as switching it
        // off would.
        terminal.close();
        assertEquals(ADDRESS, lost.poll(5, TimeUnit.SECONDS).getIdentifier());
        assertFalse(manager.isConnected());
        // Exactly one report: the loss is not delivered twice.
        assertTrue(lost.isEmpty());
    }

    @Test
    public void setDataThenGetData() {
        connect();
        // 9F 02 is a two-byte EMV tag (the low five bits of 9F are all set, and 02 lacks the high
        // bit), with length 2 and value 10 00; the tag echoed into out is why out is reset next.
        assertEquals(SUCCESS, manager.setData(TRANSACTION_DATA, bytes(0x9F, 0x02, 2, 0x10, 0x00), out));
        out.reset();
        // The request asks for tags 9F 02 and 5A; 5A was never set, so only the stored entry comes
        // back, as tag, length and value.
        assertEquals(SUCCESS, manager.getData(TRANSACTION_DATA, bytes(0x9F, 0x02, 0x5A), out));
        assertArrayEquals(bytes(0x9F, 0x02, 2, 0x10, 0x00), out.toByteArray());
        // Configuration tags are read two bytes at a time, so 01 9F is one tag.
        byte[] tag = bytes(0x01, 0x9F);
        manager.setData(CONFIGURATION_DATA, Collections.singletonList(new TLVDataObject(tag, bytes(7))), out);
        List<TLVDataObject> result = new ArrayList<>();
        // The list form adds only the tags found; 9F 02 was stored as transaction data, not as
        // configuration data, so one entry comes back.
        assertEquals(SUCCESS, manager.getData(CONFIGURATION_DATA, Arrays.asList(tag, bytes(0x9F, 0x02)), result));
        assertEquals(1, result.size());
        assertArrayEquals(bytes(7), result.get(0).getValue());
    }

    @Test
    public void transactionReportsAndStoresTheAnswer() {
        connect();
        // One transaction TLV is stored beforehand so that the report has something to carry.
        manager.setData(TRANSACTION_DATA, bytes(0x9F, 0x02, 1, 0x10), out);
        List<byte[]> reports = new ArrayList<>();
        // Statuses and reports go into the same list, so the asserts below check the order in
        // which they arrived.
        manager.registerReportStatusListener(status -> {
            reports.add(status);
            return null;
        });
        // The listener's return value, tag 8A with length 1 and value 30, goes back to the
        // terminal, which stores it as transaction data.
        assertEquals(SUCCESS, manager.startTransaction(report -> {
            reports.add(report);
            return bytes(0x8A, 1, 0x30);
        }));
        // Status 01 arrives first; the report that follows carries every transaction TLV stored so
        // far.
        assertArrayEquals(bytes(1), reports.get(0));
        assertArrayEquals(bytes(0x9F, 0x02, 1, 0x10), reports.get(1));
        out.reset();
        manager.getData(TRANSACTION_DATA, bytes(0x8A), out);
        assertArrayEquals(bytes(0x8A, 1, 0x30), out.toByteArray());
        assertEquals(SUCCESS, manager.completeTransaction());
        // Completing works once per started transaction; a second call is refused with 2.
        assertEquals(2, manager.completeTransaction());
        // Cancelling inside the report callback ends the transaction with 1; startTransaction
        // without an argument then uses this registered listener.
        manager.registerReportListener(report -> {
            manager.sendCancel();
            return null;
        });
        assertEquals(1, manager.startTransaction());
    }

    @Test
    public void keysGiveMacAndCipherText() throws Exception {
        connect();
        KeyInfo key = new KeyInfo((byte) 1, (byte) 1, KEY);
        // Three zero bytes don't match the key's check value, so the key is refused with 3 and no
        // working key is set, which makes the following calcMAC give 2.
        assertEquals(3, manager.writeKey(key, new KcvInfo((byte) 1, new byte[3]), 0));
        assertEquals(2, manager.calcMAC(bytes(1), out));
        // The matching check value is the first three bytes of one zero block encrypted with the
        // key.
        assertEquals(SUCCESS, manager.writeKey(key, new KcvInfo((byte) 1, Arrays.copyOf(des(new byte[8]), 3)), 0));
        byte[] data = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9);
        assertEquals(SUCCESS, manager.calcMAC(data, out));
        // Nine bytes are zero-padded to 16 and CBC-encrypted; the MAC is the last block, bytes 8
        // to 15.
        assertArrayEquals(Arrays.copyOfRange(des(Arrays.copyOf(data, 16)), 8, 16), out.toByteArray());
        out.reset();
        assertEquals(SUCCESS, manager.encryptData(bytes(1), out));
        // A single byte is zero-padded to one 8-byte block, so the ciphertext is one block.
        assertArrayEquals(des(bytes(1, 0, 0, 0, 0, 0, 0, 0)), out.toByteArray());
    }

    @Test
    public void pinBlockWithKsn() {
        connect();
        ByteArrayOutputStream ksn = new ByteArrayOutputStream();
        // An empty PAN gives PARAM_ERROR, even before any TIK has been written.
        assertEquals(PARAM_ERROR, manager.getPinBlock("", out, ksn));
        // KCV mode 0 skips the check, so null check data is accepted; 9 is the key version.
        assertEquals(SUCCESS, manager.writeTIK((byte) 1, (byte) 9, KEY, null, new KcvInfo((byte) 0, null), 0));
        assertEquals(SUCCESS, manager.getPinBlock("4111111111111111", out, ksn));
        // out receives the 8-byte PIN block and ksn receives the 10-byte KSN.
        assertEquals(8, out.size());
        byte[] first = ksn.toByteArray();
        assertEquals(10, first.length);
        // Raising the KSN changes the KSN returned with the next PIN block.
        assertEquals(SUCCESS, manager.increaseKSN((byte) 0));
        ksn.reset();
        manager.getPinBlock("4111111111111111", out, ksn);
        assertFalse(Arrays.equals(first, ksn.toByteArray()));
    }

    @Test
    public void showPageReturnsWhatWasEntered() {
        connect();
        // showPage fills this with the last element's key and the typed text 1234.
        UIRespInfo resp = new UIRespInfo();
        List<ShowPageInfo> page = Collections.singletonList(new ShowPageInfo("amount", "10.00"));
        assertEquals(SUCCESS, manager.showPage("confirm", 1000, page, resp));
        assertEquals("amount", resp.getKey());
        assertEquals("1234", resp.getValue());
        // The overload without a response holder still succeeds.
        assertEquals(SUCCESS, manager.showPage("confirm", 1000, page));
        // An empty page name is a parameter error.
        assertEquals(PARAM_ERROR, manager.showPage("", 1000, page, resp));
    }

    @Test
    public void fileDownLoadStoresTheFile() throws Exception {
        connect();
        // 1500 bytes is more than one 1024-byte chunk, so progress is reported at 1024 and then at
        // 1500, before result 0.
        byte[] content = new byte[1500];
        new Random(1).nextBytes(content);
        File file = folder.newFile("app.bin");
        Files.write(file.toPath(), content);
        List<Long> events = new ArrayList<>();
        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            public void onDownloadProgress(long current, long total) {
                events.add(current);
            }

            @Override
            public void onDownloadResult(int resultCode) {
                events.add((long) resultCode);
            }
        };
        // The source is given as a file URI; the terminal stores it under folder fw with the same
        // file name.
        assertEquals(SUCCESS, manager.fileDownLoad(file.toURI().toString(), "fw", listener));
        assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), "fw/app.bin").toPath()));
        assertEquals(Arrays.asList(1024L, 1500L, 0L), events);
        events.clear();
        // A missing source ends with NOT_AVAILABLE, both as the return value and as the only
        // listener event, with no progress before it.
        assertEquals(NOT_AVAILABLE, manager.fileDownLoad(new File(folder.getRoot(), "none").toURI().toString(), listener));
        assertEquals(Arrays.asList((long) NOT_AVAILABLE), events);
    }

    @Test
    public void onlyChargeModeRefusesCommands() {
        connect();
        // In charge-only mode every command except the mode switch is refused with 2; switching
        // back restores normal answers.
        assertEquals(SUCCESS, manager.switchCommMode(DataModel.ProtocolType.ONLY_CHARGE));
        assertEquals(2, manager.setData(TRANSACTION_DATA, bytes(0x5A, 1, 1), out));
        assertEquals(SUCCESS, manager.switchCommMode(DataModel.ProtocolType.PROTOCOL));
        assertEquals(SUCCESS, manager.setData(TRANSACTION_DATA, bytes(0x5A, 1, 1), out));
    }

    @Test
    public void thirdPartyAppExchangesThroughTheListener() {
        // This listener appends one zero byte, so the answer shows that it went through the
        // listener.
        manager.registerReportListener(report -> Arrays.copyOf(report, report.length + 1));
        // out is both input and output: it holds 01 02 going in and holds only the answer
        // afterwards.
        out.writeBytes(bytes(1, 2));
        // Registered for this app's package the call succeeds; registered for another package it
        // gives CLIENT_REJECTED.
        StandInThirdPartyApp.register(app, "other.app", "Service", app.getPackageName());
        assertEquals(SUCCESS, manager.runThirdPartyApp("other.app", "Service", 1000, out));
        assertArrayEquals(bytes(1, 2, 0), out.toByteArray());
        StandInThirdPartyApp.register(app, "other.app", "Service", "someone.else");
        assertEquals(CLIENT_REJECTED, manager.runThirdPartyApp("other.app", "Service", 1000, out));
    }

    //--------------------------TLVUtils-------------------------------------------//

    private static byte[] bytes(int... values) {
        // Takes int varargs so literals above 0x7F need no casts; each value is cut to its low 8
        // bits.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void unpacksTagsByDataType() {
        // Transaction data follows EMV tag rules: 5A is one byte, 9F 02 is two, and DF 81 01 is
        // three because 81 has its high bit set.
        List<TLVDataObject> emv = TLVUtils.unpackTLVs(TRANSACTION_DATA,
                bytes(0x5A, 1, 0x11, 0x9F, 0x02, 1, 0x22, 0xDF, 0x81, 0x01, 1, 0x33));
        assertEquals(3, emv.size());
        assertArrayEquals(bytes(0x9F, 0x02), emv.get(1).getTag());
        assertArrayEquals(bytes(0xDF, 0x81, 0x01), emv.get(2).getTag());
        assertArrayEquals(bytes(0x33), emv.get(2).getValue());
        // As configuration data, the entry is read with a two-byte tag.
        assertArrayEquals(bytes(0x01, 0x9F), TLVUtils.unpackTLVs(CONFIGURATION_DATA, bytes(0x01, 0x9F, 1, 0x44)).get(0).getTag());
        // A null data type gives an empty list, not an exception.
        assertTrue(TLVUtils.unpackTLVs(null, bytes(0x5A, 1, 0x11)).isEmpty());
        // A value cut short keeps the entries already read.
        assertEquals(1, TLVUtils.unpackTLVs(TRANSACTION_DATA, bytes(0x5A, 1, 0x11, 0x9F, 0x02, 5, 0)).size());
        // A tag cut short, DF 81 with no third byte, likewise keeps only 5A.
        assertEquals(1, TLVUtils.unpackTLVs(TRANSACTION_DATA, bytes(0x5A, 1, 0x11, 0xDF, 0x81)).size());
    }

    @Test
    public void packsLengthsThatUnpackBack() {
        // Lengths above 127 take a length-of-length byte: 200 fits in one byte, giving 81 C8,
        // while 300 needs two, giving 82 01 2C.
        assertArrayEquals(bytes(0x81, 200), TLVUtils.calcLengthLen(200));
        assertArrayEquals(bytes(0x82, 0x01, 0x2C), TLVUtils.calcLengthLen(300));
        // 5 uses the short form; each length is packed, compared with packTLV's output and
        // unpacked back.
        for (int length : new int[]{5, 200, 300}) {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            tlv.write(0x5A);
            tlv.writeBytes(TLVUtils.calcLengthLen(length));
            tlv.writeBytes(new byte[length]);
            // packTLV returns hex text, so the expected bytes are turned into upper-case hex for
            // the comparison.
            assertEquals(Convert.bcdToStr(tlv.toByteArray()),
                    TLVUtils.packTLV(new TLVDataObject(bytes(0x5A), new byte[length])));
            assertEquals(length, TLVUtils.unpackTLVs(TRANSACTION_DATA, tlv.toByteArray()).get(0).getValue().length);
        }
    }

    @Test
    public void debugModeSwitchesLogging() {
        // The switch goes through DebugConfig, so TLV parsing logs under the EasyLink tag only
        // while it is on.
        manager.setDebugMode(true);
        TLVUtils.unpackTLVs(TRANSACTION_DATA, bytes(0x5A, 1, 0x11));
        assertFalse(ShadowLog.getLogsForTag("EasyLink").isEmpty());
        // Clearing here keeps the first half's lines from failing the empty check below.
        ShadowLog.clear();
        manager.setDebugMode(false);
        TLVUtils.unpackTLVs(TRANSACTION_DATA, bytes(0x5A, 1, 0x11));
        assertTrue(ShadowLog.getLogsForTag("EasyLink").isEmpty());
    }
}
