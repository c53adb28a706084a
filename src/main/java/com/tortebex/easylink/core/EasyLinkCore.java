/*
 * Connects to a terminal over a Bluetooth RFCOMM socket or a USB bulk interface, runs Bluetooth
 * discovery and binds another app's IEasyLink service. connect wraps the transport's streams in a
 * Link and starts that link's reader thread. The reader parses every incoming frame, answers
 * report frames itself through the registered listeners and queues all other frames in responses.
 * Each command goes through execute, which serializes the payload, clears responses, writes the
 * frame under writeLock and then blocks on the queue until it sees a frame with the same command
 * code, the empty drop marker or the deadline. The current Link is held in one volatile field, and
 * the synchronized close lets only its first caller release it, so disconnect and a dropped stream
 * never both tear down the same link.
 */
package com.tortebex.easylink.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tortebex.easylink.aidl.ClientInfo;
import com.tortebex.easylink.aidl.IEasyLink;
import com.tortebex.easylink.aidl.IRemoteReportListener;
import com.tortebex.easylink.api.ResultCode;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IDeviceStateChangeListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.listener.IReportStatusListener;
import com.tortebex.easylink.listener.SearchDeviceListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.KcvInfo;
import com.tortebex.easylink.model.KeyInfo;
import com.tortebex.easylink.model.ShowPageInfo;
import com.tortebex.easylink.model.TLVDataObject;
import com.tortebex.easylink.model.UIRespInfo;
import com.tortebex.easylink.util.LogUtils;
import com.tortebex.easylink.util.tlv.TLVUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Engine behind EasyLinkSdkManager. A frame is 1 byte command, 2 bytes payload length and the
 * payload; a response repeats the command, its payload is 1 byte result code and then data.
 */
public class EasyLinkCore {
    /**
     * Codes 0x01 to 0x0E are sent by the phone, and the terminal's response frame repeats the same
     * code so execute can match it.
     */
    public static final byte CMD_SET_DATA = 0x01;
    public static final byte CMD_GET_DATA = 0x02;
    public static final byte CMD_START_TRANSACTION = 0x03;
    public static final byte CMD_COMPLETE_TRANSACTION = 0x04;
    public static final byte CMD_CANCEL = 0x05;
    public static final byte CMD_CALC_MAC = 0x06;
    public static final byte CMD_GET_PIN_BLOCK = 0x07;
    public static final byte CMD_ENCRYPT_DATA = 0x08;
    public static final byte CMD_INCREASE_KSN = 0x09;
    public static final byte CMD_SHOW_PAGE = 0x0A;
    public static final byte CMD_FILE_DOWNLOAD = 0x0B;
    public static final byte CMD_SWITCH_COMM_MODE = 0x0C;
    public static final byte CMD_WRITE_KEY = 0x0D;
    public static final byte CMD_WRITE_TIK = 0x0E;
    /**
     * These two codes travel the other way: the terminal sends them, the reader answers each in a
     * frame with the same code, and they never reach responses.
     */
    public static final byte CMD_REPORT = 0x40;
    public static final byte CMD_REPORT_STATUS = 0x41;

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when a Bluetooth link is
     * opened.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Default wait in milliseconds for a command's response. startTransaction passes 0 instead,
     * which means no limit, and showPage adds its own page timeout to this value.
     */
    private static final long RESPONSE_TIMEOUT = 30 * 1000;
    /**
     * Bytes of file data per CMD_FILE_DOWNLOAD frame. For example, a 2500-byte file goes out as
     * chunks of 1024, 1024 and 452 bytes at offsets 0, 1024 and 2048.
     */
    private static final int CHUNK_SIZE = 1024;

    private final Context context;
    /**
     * Bound to the main looper, which runs the delayed stopSearchTask that ends a search when its
     * timeout expires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the blocking socket.connect so the caller can bound it with a timeout, and delivers
     * bindService callbacks off the main thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Shared by callers' commands and the reader thread's report answers, so two frames are never
     * interleaved on the output stream.
     */
    private final Object writeLock = new Object();
    /** Response frames: command code, then payload; an empty one tells that the link dropped. */
    private final BlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    /**
     * One fixed Runnable instance, so removeCallbacks cancels exactly the task that postDelayed
     * queued.
     */
    private final Runnable stopSearchTask = this::stopSearching;

    /**
     * Null when not connected. Command methods read it without locking, startLink sets it, and
     * only close clears it.
     */
    private volatile Link link;
    private volatile IDeviceStateChangeListener disconnectStateListener;
    private volatile IReportListener reportListener;
    private volatile IReportStatusListener reportStatusListener;
    /**
     * Guarded by the synchronized search methods; a non-null searchListener marks a search as
     * running.
     */
    private SearchDeviceListener searchListener;
    private BroadcastReceiver searchReceiver;

    /**
     * Writes a command's body into the frame payload; each command method supplies one as a
     * lambda.
     */
    private interface Payload {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * One open connection: the transport's streams, the Closeable that releases the transport, and
     * the reader thread that serves only this link.
     */
    private class Link {
        final DeviceInfo device;
        final InputStream input;
        final OutputStream output;
        final Closeable closer;
        /**
         * The thread gets this exact Link, so its final close(l) can tell whether the link is
         * still the current one.
         */
        final Thread reader = new Thread(() -> read(this), "EasyLink-reader");

        Link(DeviceInfo device, InputStream input, OutputStream output, Closeable closer) {
            this.device = device;
            this.input = input;
            this.output = output;
            this.closer = closer;
        }
    }

    public EasyLinkCore(Context context) {
        this.context = context;
    }

    //--------------------------Device control-------------------------------------------//

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service; both callers treat null like a disabled
        // adapter.
        return null == manager ? null : manager.getAdapter();
    }

    /**
     * Returns PARAM_ERROR for a null listener, NOT_AVAILABLE when Bluetooth is missing or off, and
     * NO_PERMISSION when startDiscovery throws a SecurityException. Otherwise it reports devices
     * until stopSearching runs or timeout milliseconds pass; for example, 10 * 1000 stops after 10
     * s.
     */
    public synchronized int searchDevices(SearchDeviceListener listener, long timeout) {
        if (null == listener) {
            return ResultCode.PARAM_ERROR;
        }
        BluetoothAdapter adapter = getAdapter();
        if (null == adapter || !adapter.isEnabled()) {
            return ResultCode.NOT_AVAILABLE;
        }
        // Ends any earlier search first. This unregisters the old receiver and calls the old
        // listener's onSearchComplete, so at most one receiver is registered at a time.
        stopSearching();
        try {
            adapter.startDiscovery();
        } catch (SecurityException e) {
            return ResultCode.NO_PERMISSION;
        }
        // Reports every ACTION_FOUND broadcast as a Bluetooth DeviceInfo with the device's name
        // and address; the same device found twice is reported twice.
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null != device) {
                    listener.onSearchResult(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, device.getName(), device.getAddress()));
                }
            }
        };
        // Set before the receiver is registered because stopSearching does nothing while
        // searchListener is null.
        searchListener = listener;
        context.registerReceiver(searchReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        handler.postDelayed(stopSearchTask, timeout);
        return ResultCode.SUCCESS;
    }

    /**
     * Called by callers and by the delayed stopSearchTask. It does nothing when no search is
     * running, and it clears the state before calling onSearchComplete so a second call returns at
     * once.
     */
    public synchronized void stopSearching() {
        SearchDeviceListener listener = searchListener;
        if (null == listener) {
            return;
        }
        searchListener = null;
        handler.removeCallbacks(stopSearchTask);
        context.unregisterReceiver(searchReceiver);
        try {
            getAdapter().cancelDiscovery();
        } catch (SecurityException e) {
            LogUtils.w("cancelDiscovery: " + e.getMessage());
        }
        listener.onSearchComplete();
    }

    /**
     * The identifier is the USB device name, which is the key of getDeviceList, so connectUsb can
     * look the device up again by it.
     */
    public List<DeviceInfo> getUsbDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (null != manager) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                devices.add(new DeviceInfo(DeviceInfo.CommType.USB, device.getProductName(), device.getDeviceName()));
            }
        }
        return devices;
    }

    /**
     * Any current link is closed first, so the caller ends up disconnected even when the new
     * connection fails. timeout is used only for Bluetooth.
     */
    public int connect(DeviceInfo deviceInfo, int timeout) {
        if (null == deviceInfo) {
            return ResultCode.PARAM_ERROR;
        }
        disconnect();
        return DeviceInfo.CommType.USB == deviceInfo.getCommType()
                ? connectUsb(deviceInfo) : connectBluetooth(deviceInfo, timeout);
    }

    private int connectBluetooth(DeviceInfo deviceInfo, int timeout) {
        BluetoothAdapter adapter = getAdapter();
        if (null == adapter || !adapter.isEnabled()) {
            return ResultCode.NOT_AVAILABLE;
        }
        BluetoothSocket socket;
        try {
            adapter.cancelDiscovery();
            // getRemoteDevice throws IllegalArgumentException for an identifier that is not a
            // valid Bluetooth address, which gives PARAM_ERROR.
            socket = adapter.getRemoteDevice(deviceInfo.getIdentifier()).createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IllegalArgumentException e) {
            return ResultCode.PARAM_ERROR;
        } catch (SecurityException e) {
            return ResultCode.NO_PERMISSION;
        } catch (IOException e) {
            return ResultCode.COMM_ERROR;
        }
        int result;
        try {
            // socket.connect blocks, so it runs on the executor and the wait is bounded by get.
            // ExecutionException wraps whatever connect threw; a SecurityException maps to
            // NO_PERMISSION and anything else to COMM_ERROR.
            executor.submit(() -> {
                socket.connect();
                return null;
            }).get(timeout, TimeUnit.MILLISECONDS);
            startLink(new Link(deviceInfo, socket.getInputStream(), socket.getOutputStream(), socket));
            return ResultCode.SUCCESS;
        } catch (TimeoutException e) {
            result = ResultCode.TIMEOUT;
        } catch (ExecutionException e) {
            result = e.getCause() instanceof SecurityException ? ResultCode.NO_PERMISSION : ResultCode.COMM_ERROR;
        } catch (IOException | InterruptedException e) {
            result = ResultCode.COMM_ERROR;
        }
        // Reached only on failure. Closing the socket also ends a connect attempt that is still
        // pending after a timeout.
        closeQuietly(socket);
        return result;
    }

    /**
     * Returns NOT_AVAILABLE when the identifier is no longer attached and NO_PERMISSION without
     * USB permission. Only interface 0 is used, and the last bulk IN and last bulk OUT endpoints
     * found on it are the ones kept.
     */
    private int connectUsb(DeviceInfo deviceInfo) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null == manager ? null : manager.getDeviceList().get(deviceInfo.getIdentifier());
        if (null == device) {
            return ResultCode.NOT_AVAILABLE;
        }
        if (!manager.hasPermission(device)) {
            return ResultCode.NO_PERMISSION;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (null == connection) {
            return ResultCode.COMM_ERROR;
        }
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (UsbConstants.USB_ENDPOINT_XFER_BULK == endpoint.getType()) {
                if (UsbConstants.USB_DIR_IN == endpoint.getDirection()) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        UsbRequest request = new UsbRequest();
        // claimInterface with force set to true detaches a kernel driver if one holds the
        // interface. Any failure from here on closes the connection and returns COMM_ERROR.
        if (null == in || null == out || !connection.claimInterface(usbInterface, true)
                || !request.initialize(connection, in)) {
            connection.close();
            return ResultCode.COMM_ERROR;
        }
        final UsbEndpoint outEndpoint = out;
        // Frames are read with exact lengths through the one request.
        InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                // read() returns b[0] & 0xff and never -1, so the end of the stream only shows up
                // as an IOException.
                byte[] b = new byte[1];
                read(b, 0, 1);
                return b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // The wrapped buffer starts at position off, and the request advances that
                // position by the bytes received, so position minus off is the count read.
                // DataInputStream.readFully repeats the call after a short read.
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                if (!request.queue(buffer, len) || null == connection.requestWait()) {
                    throw new IOException("USB read failed");
                }
                return buffer.position() - off;
            }
        };
        OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // A timeout of 0 waits without limit; a negative return means the transfer failed.
                if (connection.bulkTransfer(outEndpoint, b, off, len, 0) < 0) {
                    throw new IOException("USB write failed");
                }
            }
        };
        // Releases the request, then the interface, then the connection.
        startLink(new Link(deviceInfo, input, output, () -> {
            request.close();
            connection.releaseInterface(usbInterface);
            connection.close();
        }));
        return ResultCode.SUCCESS;
    }

    private void startLink(Link l) {
        // Drops frames left from an earlier link, including its empty drop marker, before the new
        // link becomes visible.
        responses.clear();
        l.reader.setDaemon(true);
        // Assigned before the thread starts so that the reader's final close(l) matches this link.
        link = l;
        l.reader.start();
    }

    /**
     * Loops until the stream throws, either at end of stream or when the link is closed. Only when
     * the reader itself closes a still-current link does it post the empty marker and call
     * onDisconnected on this thread; after disconnect it does neither.
     */
    private void read(Link l) {
        try {
            DataInputStream in = new DataInputStream(l.input);
            while (true) {
                byte cmd = in.readByte();
                // The length is two bytes, unsigned and big-endian, from 0 to 65535. For example,
                // a command byte followed by 0x00 0x05 yields a 6-byte frame holding the command
                // and 5 payload bytes.
                byte[] frame = new byte[1 + in.readUnsignedShort()];
                frame[0] = cmd;
                in.readFully(frame, 1, frame.length - 1);
                byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
                if (CMD_REPORT == cmd) {
                    IReportListener listener = reportListener;
                    // The listener runs on the reader thread, so no further frames are read until
                    // it returns. A null listener or a null result is answered with an empty
                    // payload.
                    writeFrame(l, cmd, null == listener ? null : listener.onReport(payload));
                } else if (CMD_REPORT_STATUS == cmd) {
                    IReportStatusListener listener = reportStatusListener;
                    writeFrame(l, cmd, null == listener ? null : listener.onReportStatus(payload));
                } else {
                    responses.offer(frame);
                }
            }
        } catch (IOException e) {
            LogUtils.w("link ended: " + e);
        }
        if (close(l)) {
            // Wakes an execute that is waiting for a response, so it returns COMM_ERROR instead of
            // waiting out its timeout.
            responses.offer(new byte[0]);
            IDeviceStateChangeListener listener = disconnectStateListener;
            if (null != listener) {
                listener.onDisconnected(l.device);
            }
        }
    }

    private void writeFrame(Link l, byte cmd, byte[] payload) throws IOException {
        byte[] data = null == payload ? new byte[0] : payload;
        // ByteBuffer is big-endian by default, which matches readUnsignedShort on the receiving
        // side. For example, command 0x06 with a 4-byte payload becomes 7 bytes: 0x06, 0x00, 0x04,
        // then the payload.
        byte[] frame = ByteBuffer.allocate(3 + data.length).put(cmd).putShort((short) data.length).put(data).array();
        synchronized (writeLock) {
            l.output.write(frame);
            l.output.flush();
        }
    }

    /** Closes the link if it is still the open one; tells whether it was. */
    private synchronized boolean close(Link l) {
        if (null == l || link != l) {
            return false;
        }
        link = null;
        closeQuietly(l.closer);
        return true;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.w("close: " + e.getMessage());
        }
    }

    /**
     * Returns NOT_CONNECTED when there is no link or the reader has already closed it. The
     * interrupt goes to the reader after the transport has been closed.
     */
    public int disconnect() {
        Link l = link;
        if (!close(l)) {
            return ResultCode.NOT_CONNECTED;
        }
        l.reader.interrupt();
        return ResultCode.SUCCESS;
    }

    public boolean isConnected() {
        // True from startLink until close runs, whether close comes from disconnect or from a
        // dropped link.
        return null != link;
    }

    public boolean isConnected(DeviceInfo.CommType commType) {
        Link l = link;
        return null != l && l.device.getCommType() == commType;
    }

    public DeviceInfo getConnectedDevice() {
        Link l = link;
        return null == l ? null : l.device;
    }

    public void registerDisconnectStateListener(IDeviceStateChangeListener listener) {
        disconnectStateListener = listener;
    }

    public void registerReportListener(IReportListener listener) {
        // The reader reads the field again for each report, so a replacement or null takes effect
        // from the next report frame.
        reportListener = listener;
    }

    public void registerReportStatusListener(IReportStatusListener listener) {
        reportStatusListener = listener;
    }

    //---------------------------Commands---------------------------------------------//

    /** Sends a command, waits timeout ms (0: no limit) for its response and gives its result code. */
    private int execute(byte cmd, Payload payload, long timeout, ByteArrayOutputStream outParam) {
        // The link is read once, so a concurrent close cannot swap it mid-command; a closed link
        // makes the write fail with COMM_ERROR.
        Link l = link;
        if (null == l) {
            return ResultCode.NOT_CONNECTED;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (null != payload) {
                payload.write(new DataOutputStream(buffer));
            }
            // Cleared before sending so that a late answer to an earlier command that timed out is
            // not taken as this response.
            responses.clear();
            writeFrame(l, cmd, buffer.toByteArray());
            // The deadline is fixed once, so skipping frames of other commands does not extend the
            // total wait.
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            while (true) {
                byte[] frame = 0 == timeout ? responses.take()
                        : responses.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (null == frame) {
                    LogUtils.e("timeout, command " + cmd);
                    return ResultCode.TIMEOUT;
                }
                if (0 == frame.length) {
                    return ResultCode.COMM_ERROR;
                }
                // Frames for other codes, or frames without a result byte, are skipped. For
                // example, the frame 0x06 0x00 0xAA 0xBB writes 0xAA 0xBB to outParam and returns
                // 0 (SUCCESS). Data is copied even when the result byte is non-zero.
                if (cmd == frame[0] && frame.length > 1) {
                    if (null != outParam) {
                        outParam.write(frame, 2, frame.length - 2);
                    }
                    return frame[1] & 0xff;
                }
            }
        } catch (IOException e) {
            LogUtils.e("command " + cmd + ": " + e);
            return ResultCode.COMM_ERROR;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take or poll cleared, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
            return ResultCode.COMM_ERROR;
        }
    }

    /**
     * Writes a two-byte length and then the bytes, with null sent as length 0. For example, a
     * 4-byte array becomes 0x00 0x04 followed by those four bytes.
     */
    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        byte[] data = null == bytes ? new byte[0] : bytes;
        out.writeShort(data.length);
        out.write(data);
    }

    private int dataCommand(byte cmd, DataModel.DataType dataType, byte[] inParam, ByteArrayOutputStream outParam) {
        return execute(cmd, out -> {
            // The enum's ordinal goes on the wire, so reordering DataType's constants changes what
            // the terminal receives.
            out.writeByte(dataType.ordinal());
            writeBytes(out, inParam);
        }, RESPONSE_TIMEOUT, outParam);
    }

    public int setData(DataModel.DataType dataType, byte[] inParam, ByteArrayOutputStream outParam) {
        return dataCommand(CMD_SET_DATA, dataType, inParam, outParam);
    }

    public int setData(DataModel.DataType dataType, List<TLVDataObject> inputDataList, ByteArrayOutputStream outParam) {
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        // Concatenates tag, the length field from TLVUtils.calcLengthLen, and value for each
        // object; an empty list sends empty data.
        for (TLVDataObject tlv : inputDataList) {
            tlvs.writeBytes(tlv.getTag());
            tlvs.writeBytes(TLVUtils.calcLengthLen(tlv.getValue().length));
            tlvs.writeBytes(tlv.getValue());
        }
        return setData(dataType, tlvs.toByteArray(), outParam);
    }

    public int getData(DataModel.DataType dataType, byte[] inParam, ByteArrayOutputStream outParam) {
        return dataCommand(CMD_GET_DATA, dataType, inParam, outParam);
    }

    public int getData(DataModel.DataType dataType, List<byte[]> tagList, List<TLVDataObject> resultList) {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        for (byte[] tag : tagList) {
            tags.writeBytes(tag);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int result = getData(dataType, tags.toByteArray(), data);
        // Parsed TLVs are appended only on SUCCESS with non-empty data; resultList is never
        // cleared first.
        if (ResultCode.SUCCESS == result && 0 < data.size()) {
            resultList.addAll(TLVUtils.unpackTLVs(dataType, data.toByteArray()));
        }
        return result;
    }

    public int startTransaction() {
        // Waits without limit because the call lasts as long as the terminal runs the transaction,
        // with reports handled meanwhile by the reader thread.
        return execute(CMD_START_TRANSACTION, null, 0, null);
    }

    public int completeTransaction() {
        return execute(CMD_COMPLETE_TRANSACTION, null, RESPONSE_TIMEOUT, null);
    }

    /** Sends a cancel without waiting; a running command gets the terminal's answer. */
    public int sendCancel() {
        Link l = link;
        if (null == l) {
            return ResultCode.NOT_CONNECTED;
        }
        try {
            // Bypassing execute matters here: execute would clear responses and wait for an echo,
            // while the command already waiting in execute must still receive its own response.
            writeFrame(l, CMD_CANCEL, null);
            return ResultCode.SUCCESS;
        } catch (IOException e) {
            return ResultCode.COMM_ERROR;
        }
    }

    public int calcMAC(byte[] dataToMac, ByteArrayOutputStream resultMac) {
        return execute(CMD_CALC_MAC, out -> writeBytes(out, dataToMac), RESPONSE_TIMEOUT, resultMac);
    }

    /**
     * Get the PIN block of the PIN entered at the terminal and the KSN.
     * @param pan the card's PAN, digits only; null or empty gives PARAM_ERROR
     */
    public int getPinBlock(String pan, ByteArrayOutputStream result, ByteArrayOutputStream resultKsn) {
        if (TextUtils.isEmpty(pan)) {
            return ResultCode.PARAM_ERROR;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The PAN is sent length-prefixed as US-ASCII. The first 8 bytes of the reply become the
        // PIN block and the rest becomes the KSN; an 18-byte reply, for example, gives 8 and 10
        // bytes.
        int ret = execute(CMD_GET_PIN_BLOCK, out -> writeBytes(out, pan.getBytes(StandardCharsets.US_ASCII)),
                RESPONSE_TIMEOUT, data);
        if (ResultCode.SUCCESS == ret) {
            byte[] bytes = data.toByteArray();
            result.write(bytes, 0, 8);
            resultKsn.write(bytes, 8, bytes.length - 8);
        }
        return ret;
    }

    public int encryptData(byte[] inputData, ByteArrayOutputStream resultData) {
        return execute(CMD_ENCRYPT_DATA, out -> writeBytes(out, inputData), RESPONSE_TIMEOUT, resultData);
    }

    public int increaseKSN(byte increaseKSNMode) {
        // The mode byte goes to the terminal unchanged; its meaning is decided there.
        return execute(CMD_INCREASE_KSN, out -> out.writeByte(increaseKSNMode), RESPONSE_TIMEOUT, null);
    }

    public int showPage(String pageName, int timeout, List<ShowPageInfo> inParam) {
        return showPage(pageName, timeout, inParam, null);
    }

    public int showPage(String pageName, int timeout, List<ShowPageInfo> inParam, UIRespInfo uiRespInfo) {
        if (TextUtils.isEmpty(pageName)) {
            return ResultCode.PARAM_ERROR;
        }
        // A null list is sent as zero key/value pairs.
        List<ShowPageInfo> infos = null == inParam ? Collections.emptyList() : inParam;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // writeUTF prefixes each string with a two-byte length.
        int result = execute(CMD_SHOW_PAGE, out -> {
            out.writeUTF(pageName);
            out.writeInt(timeout);
            out.writeShort(infos.size());
            for (ShowPageInfo info : infos) {
                out.writeUTF(info.getKey());
                out.writeUTF(info.getValue());
            }
        }, timeout + RESPONSE_TIMEOUT, data);
        if (ResultCode.SUCCESS == result && null != uiRespInfo) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
                // Reads a key and a value in the same writeUTF format; a reply that does not parse
                // turns the terminal's success into COMM_ERROR.
                uiRespInfo.setKey(in.readUTF());
                uiRespInfo.setValue(in.readUTF());
            } catch (IOException e) {
                return ResultCode.COMM_ERROR;
            }
        }
        return result;
    }

    public int fileDownLoad(String downLoadFile, FileDownloadListener downLoadListener) {
        return fileDownLoad(downLoadFile, "", downLoadListener);
    }

    public int fileDownLoad(String downLoadFile, String downLoadDirPath, FileDownloadListener downLoadListener) {
        // The listener receives the final code on every path, including PARAM_ERROR for an empty
        // URL.
        int result = download(downLoadFile, null == downLoadDirPath ? "" : downLoadDirPath, downLoadListener);
        if (null != downLoadListener) {
            downLoadListener.onDownloadResult(result);
        }
        return result;
    }

    /**
     * Reads the whole file into memory before sending any of it. A malformed URL or a failed read
     * gives NOT_AVAILABLE, and nothing is sent.
     */
    private int download(String downLoadFile, String dir, FileDownloadListener listener) {
        if (TextUtils.isEmpty(downLoadFile)) {
            return ResultCode.PARAM_ERROR;
        }
        byte[] file;
        String name;
        try {
            URL url = new URL(downLoadFile);
            // The name is the last segment of the URL path; for example, the path /fw/app.bin
            // gives app.bin.
            name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
            try (InputStream in = url.openStream()) {
                file = in.readAllBytes();
            }
        } catch (IOException e) {
            LogUtils.e("download: " + e);
            return ResultCode.NOT_AVAILABLE;
        }
        int sent = 0;
        // A do-while loop, so an empty file still sends one frame with a zero-length chunk at
        // offset 0.
        do {
            // Copied into an effectively final local so the payload lambda can capture it.
            int offset = sent;
            byte[] chunk = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + CHUNK_SIZE));
            // Every chunk repeats dir, name and its offset so the terminal can place it. The loop
            // stops at the first result other than SUCCESS, and progress is reported after each
            // accepted chunk.
            int result = execute(CMD_FILE_DOWNLOAD, out -> {
                out.writeUTF(dir);
                out.writeUTF(name);
                out.writeInt(offset);
                writeBytes(out, chunk);
            }, RESPONSE_TIMEOUT, null);
            if (ResultCode.SUCCESS != result) {
                return result;
            }
            sent += chunk.length;
            if (null != listener) {
                listener.onDownloadProgress(sent, file.length);
            }
        } while (sent < file.length);
        return ResultCode.SUCCESS;
    }

    public int switchCommMode(DataModel.ProtocolType commMode) {
        // Sends the ordinal, so the order of ProtocolType's constants is part of the wire format.
        return execute(CMD_SWITCH_COMM_MODE, out -> out.writeByte(commMode.ordinal()), RESPONSE_TIMEOUT, null);
    }

    public int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo, int writeMode) {
        // Sends key type, key index, length-prefixed key data, KCV mode, length-prefixed KCV data
        // (a null KCV sends length 0) and a four-byte write mode.
        return execute(CMD_WRITE_KEY, out -> {
            out.writeByte(keyInfo.getKeyType());
            out.writeByte(keyInfo.getKeyIndex());
            writeBytes(out, keyInfo.getKeyData());
            out.writeByte(kcvInfo.getKcvMode());
            writeBytes(out, kcvInfo.getKcvData());
            out.writeInt(writeMode);
        }, RESPONSE_TIMEOUT, null);
    }

    public int writeTIK(byte keyType, byte keyVersion, byte[] keyData, byte[] keyCheck, KcvInfo kcvInfo, int writeMode) {
        // Uses the same layout as writeKey, with keyVersion in place of the index and a
        // length-prefixed keyCheck after the key data.
        return execute(CMD_WRITE_TIK, out -> {
            out.writeByte(keyType);
            out.writeByte(keyVersion);
            writeBytes(out, keyData);
            writeBytes(out, keyCheck);
            out.writeByte(kcvInfo.getKcvMode());
            writeBytes(out, kcvInfo.getKcvData());
            out.writeInt(writeMode);
        }, RESPONSE_TIMEOUT, null);
    }

    //---------------------------Third-party app---------------------------------------------//

    /**
     * Binds the app's IEasyLink service and exchanges inParam's bytes as this app's client;
     * reports go to the registered IReportListener. inParam then holds the answer.
     */
    public int runThirdPartyApp(String appPackageName, String appServiceName, int timeout, ByteArrayOutputStream inParam) {
        if (TextUtils.isEmpty(appPackageName) || TextUtils.isEmpty(appServiceName) || null == inParam) {
            return ResultCode.PARAM_ERROR;
        }
        // Set on an executor thread; the latch's countDown and await make the value visible to
        // this thread.
        IBinder[] binder = new IBinder[1];
        CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent().setComponent(new ComponentName(appPackageName, appServiceName));
        try {
            // Callbacks run on the executor rather than the main looper, so awaiting the latch
            // does not block delivery even when this method runs on the main thread.
            if (!context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connection)) {
                return ResultCode.NOT_AVAILABLE;
            }
            // timeout bounds only the wait for the binding, not the exchangeData call that
            // follows.
            if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
                return ResultCode.TIMEOUT;
            }
            if (null == binder[0]) {
                return ResultCode.NOT_AVAILABLE;
            }
            IEasyLink easyLink = IEasyLink.EasyLinkStub.asInterface(binder[0]);
            ClientInfo clientInfo = new ClientInfo();
            // The client is identified by this app's package name; if checkClient refuses it,
            // CLIENT_REJECTED is returned.
            clientInfo.setClientId(context.getPackageName());
            if (!easyLink.checkClient(clientInfo)) {
                return ResultCode.CLIENT_REJECTED;
            }
            // Reports from the service go to the same IReportListener that answers the terminal's
            // report frames.
            IRemoteReportListener listener = new IRemoteReportListener.RemoteReportListenerStub() {
                @Override
                public byte[] handleReport(byte[] report) {
                    IReportListener reportListener = EasyLinkCore.this.reportListener;
                    return null == reportListener ? null : reportListener.onReport(report);
                }
            };
            easyLink.registerReportListener(listener);
            byte[] answer = easyLink.exchangeData(clientInfo, inParam.toByteArray());
            easyLink.unregisterReportListener(listener);
            // The request bytes are replaced by the answer, and a null answer leaves inParam
            // empty.
            inParam.reset();
            if (null != answer) {
                inParam.writeBytes(answer);
            }
            return ResultCode.SUCCESS;
        } catch (RemoteException e) {
            LogUtils.e("runThirdPartyApp: " + e);
            return ResultCode.COMM_ERROR;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ResultCode.COMM_ERROR;
        } finally {
            // Runs on every path after bindService was attempted, including each early return.
            context.unbindService(connection);
        }
    }
}
