package com.tortebex.easylink.standin;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;
import com.tortebex.easylink.util.tlv.TLVUtils;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.tortebex.easylink.core.EasyLinkCore.*;

/**
 * Stand-in for the payment terminal, a device that can't be had here. It answers frames on its
 * own thread, stores files under a folder and takes the text that its user types. Result codes:
 * 0 ok, 1 cancelled, 2 refused, 3 key check failed.
 */
public class StandInTerminal {
    private static final int REFUSED = 2;

    private final File storage;
    private final String typedText;
    /** TLVs by data type and tag. */
    private final Map<String, TLVDataObject> data = new LinkedHashMap<>();
    private DataModel.ProtocolType mode = DataModel.ProtocolType.PROTOCOL;
    private boolean started;
    private byte[] workingKey;
    private byte[] tik;
    private byte[] ksn;
    private DataInputStream in;
    private OutputStream out;
    private Thread thread;

    public StandInTerminal(File storage, String typedText) {
        this.storage = storage;
        this.typedText = typedText;
    }

    /** Attaches a terminal to the socket that Robolectric hands out for the device. */
    public static StandInTerminal attachBluetooth(BluetoothDevice device, File storage, String typedText) throws IOException {
        ShadowBluetoothSocket socket = Shadows.shadowOf(device.createRfcommSocketToServiceRecord(new UUID(0, 0)));
        StandInTerminal terminal = new StandInTerminal(storage, typedText);
        terminal.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        return terminal;
    }

    /** Plugs in a USB device whose terminal answers on the connection the app opens. */
    public static StandInTerminal plugUsb(Application app, String deviceName, String productName, File storage, String typedText) {
        StandInTerminal terminal = new StandInTerminal(storage, typedText);
        UsbManager manager = new UsbManager(app, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) {
                return new UsbDeviceConnection(device) {
                    @Override
                    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
                        // Unlike Android's UsbDeviceConnection, claiming an interface here also
                        // starts the terminal on the shadow connection's data streams, so the
                        // terminal answers only after the app has claimed the interface.
                        boolean claimed = super.claimInterface(usbInterface, force);
                        ShadowUsbDeviceConnection shadow = Shadows.shadowOf(this);
                        terminal.start(shadow.getOutgoingDataStream(), new OutputStream() {
                            @Override
                            public void write(int b) {
                                shadow.writeIncomingData(new byte[]{(byte) b});
                            }
                        });
                        return claimed;
                    }
                };
            }
        };
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(0, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(deviceName, 1, 1, 0, 0, 0, null, productName, "1",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
        Shadows.shadowOf(app).setSystemService(Context.USB_SERVICE, manager);
        return terminal;
    }

    public void start(InputStream input, OutputStream output) {
        in = new DataInputStream(input);
        out = output;
        thread = new Thread(this::run, "StandInTerminal");
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the terminal off: its link ends. */
    public void close() throws IOException {
        thread.interrupt();
        out.close();
    }

    private byte[] readFrame() throws IOException {
        byte cmd = in.readByte();
        byte[] frame = new byte[1 + in.readUnsignedShort()];
        frame[0] = cmd;
        in.readFully(frame, 1, frame.length - 1);
        return frame;
    }

    private void run() {
        try {
            while (true) {
                byte[] frame = readFrame();
                byte cmd = frame[0];
                if (CMD_CANCEL == cmd || CMD_REPORT == cmd || CMD_REPORT_STATUS == cmd) {
                    continue;
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                int result;
                try {
                    result = DataModel.ProtocolType.ONLY_CHARGE == mode && CMD_SWITCH_COMM_MODE != cmd ? REFUSED
                            : handle(cmd, new DataInputStream(new ByteArrayInputStream(frame, 1, frame.length - 1)),
                            new DataOutputStream(answer));
                } catch (GeneralSecurityException | RuntimeException e) {
                    result = REFUSED;
                }
                byte[] body = answer.toByteArray();
                send(cmd, ByteBuffer.allocate(1 + body.length).put((byte) result).put(body).array());
            }
        } catch (IOException e) {
            // the link ended
        }
    }

    private void send(byte cmd, byte[] payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(3 + payload.length).put(cmd).putShort((short) payload.length).put(payload);
        out.write(frame.array());
        out.flush();
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeTlv(DataOutputStream out, TLVDataObject tlv) throws IOException {
        out.write(tlv.getTag());
        out.write(TLVUtils.calcLengthLen(tlv.getValue().length));
        out.write(tlv.getValue());
    }

    private List<TLVDataObject> store(DataModel.DataType type, byte[] bytes) {
        List<TLVDataObject> tlvs = 0 == bytes.length ? new ArrayList<>() : TLVUtils.unpackTLVs(type, bytes);
        for (TLVDataObject tlv : tlvs) {
            data.put(type + Convert.bcdToStr(tlv.getTag()), tlv);
        }
        return tlvs;
    }

    private int handle(byte cmd, DataInputStream request, DataOutputStream answer) throws IOException, GeneralSecurityException {
        switch (cmd) {
            case CMD_SET_DATA: {
                for (TLVDataObject tlv : store(DataModel.DataType.values()[request.readByte()], readBytes(request))) {
                    answer.write(tlv.getTag());
                }
                return 0;
            }
            case CMD_GET_DATA: {
                DataModel.DataType type = DataModel.DataType.values()[request.readByte()];
                byte[] tags = readBytes(request);
                for (int pos = 0, len; pos < tags.length; pos += len) {
                    len = 2;
                    if (DataModel.DataType.TRANSACTION_DATA == type) {
                        len = 0x1f != (tags[pos] & 0x1f) ? 1 : pos + 1 < tags.length && 0 != (tags[pos + 1] & 0x80) ? 3 : 2;
                    }
                    len = Math.min(len, tags.length - pos);
                    TLVDataObject tlv = data.get(type + Convert.bcdToStr(Arrays.copyOfRange(tags, pos, pos + len)));
                    if (null != tlv) {
                        writeTlv(answer, tlv);
                    }
                }
                return 0;
            }
            case CMD_START_TRANSACTION: {
                send(CMD_REPORT_STATUS, new byte[]{0x01});
                readFrame();
                ByteArrayOutputStream report = new ByteArrayOutputStream();
                for (Map.Entry<String, TLVDataObject> entry : data.entrySet()) {
                    if (entry.getKey().startsWith(DataModel.DataType.TRANSACTION_DATA.name())) {
                        writeTlv(new DataOutputStream(report), entry.getValue());
                    }
                }
                send(CMD_REPORT, report.toByteArray());
                byte[] reply = readFrame();
                if (CMD_CANCEL == reply[0]) {
                    return 1;
                }
                store(DataModel.DataType.TRANSACTION_DATA, Arrays.copyOfRange(reply, 1, reply.length));
                started = true;
                return 0;
            }
            case CMD_COMPLETE_TRANSACTION: {
                int result = started ? 0 : REFUSED;
                started = false;
                return result;
            }
            case CMD_WRITE_KEY:
            case CMD_WRITE_TIK: {
                request.readByte();
                byte version = request.readByte();
                byte[] key = expand(readBytes(request));
                if (CMD_WRITE_TIK == cmd) {
                    readBytes(request);
                }
                byte kcvMode = request.readByte();
                byte[] kcv = readBytes(request);
                if (0 != kcvMode && !Arrays.equals(kcv, Arrays.copyOf(crypt("ECB", key, new byte[8]), kcv.length))) {
                    return 3;
                }
                if (CMD_WRITE_KEY == cmd) {
                    workingKey = key;
                } else {
                    tik = key;
                    ksn = new byte[10];
                    ksn[0] = version;
                }
                return 0;
            }
            case CMD_CALC_MAC: {
                byte[] cipher = crypt("CBC", workingKey, pad(readBytes(request)));
                answer.write(cipher, cipher.length - 8, 8);
                return 0;
            }
            case CMD_ENCRYPT_DATA:
                answer.write(crypt("ECB", workingKey, pad(readBytes(request))));
                return 0;
            case CMD_INCREASE_KSN:
                ByteBuffer.wrap(ksn).putInt(6, ByteBuffer.wrap(ksn).getInt(6) + 1);
                return 0;
            case CMD_GET_PIN_BLOCK: {
                String pan = new String(readBytes(request), StandardCharsets.US_ASCII);
                String account = "000000000000" + pan.substring(0, pan.length() - 1);
                String pin = "0" + Integer.toHexString(typedText.length()) + typedText + "FFFFFFFFFFFFFF";
                long pinField = Long.parseUnsignedLong(pin.substring(0, 16), 16);
                long panField = Long.parseUnsignedLong("0000" + account.substring(account.length() - 12), 16);
                answer.write(crypt("ECB", tik, ByteBuffer.allocate(8).putLong(pinField ^ panField).array()));
                answer.write(ksn);
                return 0;
            }
            case CMD_SHOW_PAGE: {
                String key = request.readUTF();
                request.readInt();
                for (int i = request.readShort(); i > 0; i--) {
                    key = request.readUTF();
                    request.readUTF();
                }
                answer.writeUTF(key);
                answer.writeUTF(typedText);
                return 0;
            }
            case CMD_FILE_DOWNLOAD: {
                File file = new File(new File(storage, request.readUTF()), request.readUTF());
                int offset = request.readInt();
                file.getParentFile().mkdirs();
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    if (0 == offset) {
                        raf.setLength(0);
                    }
                    raf.seek(offset);
                    raf.write(readBytes(request));
                }
                return 0;
            }
            case CMD_SWITCH_COMM_MODE:
                mode = DataModel.ProtocolType.values()[request.readByte()];
                return 0;
            default:
                return REFUSED;
        }
    }

    private static byte[] expand(byte[] key) {
        byte[] expanded = new byte[24];
        for (int i = 0; i < expanded.length; i++) {
            expanded[i] = key[i % key.length];
        }
        return expanded;
    }

    private static byte[] pad(byte[] bytes) {
        return Arrays.copyOf(bytes, Math.max(8, (bytes.length + 7) / 8 * 8));
    }

    private static byte[] crypt(String mode, byte[] key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"),
                "CBC".equals(mode) ? new IvParameterSpec(new byte[8]) : null);
        return cipher.doFinal(input);
    }
}
