package com.tortebex.easylink.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tortebex.easylink.core.EasyLinkCore;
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
import com.tortebex.easylink.util.DebugConfig;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * EasyLink SDK Entry Class
 *
 */
public class EasyLinkSdkManager {
    /**
     * Every public API method delegates to this engine.
     */
    private EasyLinkCore engine;
    private Context context;
    /**
     * Process-wide singleton, created once from the application context.
     */
    private static volatile EasyLinkSdkManager instance;

    private EasyLinkSdkManager(Context context) {
        this.context = context;
        engine = new EasyLinkCore(this.context);
    }

    /**
     * Get instance of EasyLinkSdkManager
     * @param context Application context
     * @return instance of EasyLinkSdkManager
     */
    public static EasyLinkSdkManager getInstance(Context context) {
        // Unsynchronized fast path. initInstance repeats the null check under its lock, so racing
        // callers still create only one instance. Once the instance exists, the context argument
        // is ignored.
        if (instance == null) {
            initInstance(context);
        }
        return instance;
    }

    private static synchronized void initInstance(Context context) {
        if (instance == null) {
            // The first caller's context must be non-null. The singleton keeps the application
            // context, not the context the caller passed in.
            instance = new EasyLinkSdkManager(context.getApplicationContext());
        }
    }

    //--------------------------Device control API-------------------------------------------//

    /**
     * Search devices
     * @param searchDeviceListener  Callback listener of the device search
     * @param timeout   timeout, unit: millisecond
     * @return result code
     */
    public int searchDevices(SearchDeviceListener searchDeviceListener, long timeout) {
        return engine.searchDevices(searchDeviceListener, timeout);
    }

    /**
     * Stop searching for devices
     */
    public void stopSearchingDevice() {
        engine.stopSearching();
    }

    /**
     * Check whether a device is connected
     * @return connection status
     */
    public boolean isConnected() {
        // Not synchronized, so the state can be read while a synchronized command holds the lock.
        return engine.isConnected();
    }

    /**
     * Get the status of the specified type of device connection
     * @return status of the specified type of device connection
     */
    public boolean isConnected(DeviceInfo.CommType commType) {
        return engine.isConnected(commType);
    }

    /**
     * Get all USB device lists that have been connected to the phone
     * @return list of USB device
     */
    @SuppressLint("NewApi")
    public List<DeviceInfo> getUsbDevice() {
        return engine.getUsbDevices();
    }

    /**
     * Get currently connected device
     * @return connected device
     */
    public DeviceInfo getConnectedDevice() {
        return engine.getConnectedDevice();
    }

    /**
     * Disconnect from device
     * @return result code
     */
    synchronized
    public int disconnect() {
        // Synchronized methods share this instance's lock, so device commands run one at a time;
        // disconnect waits until a running command returns.
        return engine.disconnect();
    }

    /**
     * Registration listener: Unexpected disconnection from the listener response after successfully connecting to the device.
     * @param disconnectStateListener    listener
     */
    public void registerDisconnectStateListener(IDeviceStateChangeListener disconnectStateListener) {
        engine.registerDisconnectStateListener(disconnectStateListener);
    }

    //---------------------------Protocol api---------------------------------------------//

    /**
     * Registration listener: Listen for event report activity and return the processed data to L1
     * @param reportListener    listener
     */
    public void registerReportListener(IReportListener reportListener) {
        engine.registerReportListener(reportListener);
    }

    /**
     * Registration listener: listening for event report status feedback and return feedback to L1
     * @param reportStatusListener  listener
     */
    public void registerReportStatusListener(IReportStatusListener reportStatusListener) {
        engine.registerReportStatusListener(reportStatusListener);
    }

    /**
     * Start transaction flow
     * @see #registerReportListener(IReportListener)
     * @return result code
     */
    synchronized
    public int startTransaction() {
        // This overload takes no listener; register one with registerReportListener before
        // starting.
        return engine.startTransaction();
    }

    /**
     * Start transaction flow
     * @param reportListener    listener
     * @return result code
     */
    @Deprecated
    synchronized
    public int startTransaction(IReportListener reportListener) {
        // The listener is registered before the transaction starts, so it is in place for the
        // first report.
        engine.registerReportListener(reportListener);
        return engine.startTransaction();
    }

    /**
     * Complete the transaction flow
     * @return result code
     */
    synchronized
    public int completeTransaction() {
        return engine.completeTransaction();
    }

    /**
     * Cancel Operation
     * @return result code
     */
    public int sendCancel() {
        // Not synchronized, so a cancel can be sent while startTransaction, showPage or another
        // synchronized call is still running and holding the lock.
        return engine.sendCancel();
    }

    /**
     * Connect device in default timeout (20s)
     * @param deviceInfo Device info used to connect
     * @return result code
     */
    synchronized
    public int connect(DeviceInfo deviceInfo) {
        // Default timeout is 20 * 1000 = 20000 ms.
        return engine.connect(deviceInfo, 20 * 1000);
    }

    /**
     * Connect device
     * @param deviceInfo Device info used to connect
     * @param timeout timeout, unit: millisecond
     * @return result code
     */
    synchronized
    public int connect(DeviceInfo deviceInfo, int timeout) {
        // timeout is in milliseconds, the same unit as the 20000 ms default.
        return engine.connect(deviceInfo, timeout);
    }


    /**
     * Set Data
     * @param dataType    Data types
     * @param inParam     Parameters
     * @param outParam    return value
     * @return result code
     */
    synchronized
    public int setData(DataModel.DataType dataType, byte[] inParam, ByteArrayOutputStream outParam) {
        return engine.setData(dataType, inParam, outParam);
    }

    /**
     * Set Data
     * @param dataType    Data types
     * @param inputDataList ：Parameters
     * @param outParam      ：return value
     * @return result code
     */
    synchronized
    public int setData(DataModel.DataType dataType, List<TLVDataObject> inputDataList, ByteArrayOutputStream outParam) {
        return engine.setData(dataType, inputDataList, outParam);
    }

    /**
     * Get Data
     * @param dataType    Data types
     * @param inParam     Parameters
     * @param outParam    return value
     * @return result code
     */
    synchronized
    public int getData(DataModel.DataType dataType, byte[] inParam, ByteArrayOutputStream outParam) {
        return engine.getData(dataType, inParam, outParam);
    }

    /**
     * Get Data
     * @param dataType    Data types
     * @param tagList     Tag list
     * @param resultList  Return value list
     * @return result code
     */
    synchronized
    public int getData(DataModel.DataType dataType, List<byte[]> tagList, List<TLVDataObject> resultList) {
        return engine.getData(dataType, tagList, resultList);
    }

    /**
     * Calculate MAC
     * @param dataToMac    data
     * @param resultMac    return mac
     * @return result code
     */
    synchronized
    public int calcMAC(byte[] dataToMac, ByteArrayOutputStream resultMac) {
        return engine.calcMAC(dataToMac, resultMac);
    }

    /**
     * Get PinBlock and KSN.
     * @param pan         PAN, see detail {@link EasyLinkCore#getPinBlock(String, ByteArrayOutputStream, ByteArrayOutputStream)}
     * @param result      return data:PinBlock
     * @param resultKsn   return data:Ksn
     * @return result code
     */
    synchronized
    public int getPinBlock(String pan, ByteArrayOutputStream result, ByteArrayOutputStream resultKsn) {
        return engine.getPinBlock(pan, result, resultKsn);
    }

    /**
     * Encrypted data with specified keys
     * @param inputData input data
     * @param resultData return data
     * @return result code
     */
    synchronized
    public int encryptData(byte[] inputData, ByteArrayOutputStream resultData) {
        return engine.encryptData(inputData, resultData);
    }

    /**
     * Increase the KSN
     * @param increaseKSNMode increase Ksn mode
     * @return result code
     */
    synchronized
    public int increaseKSN(byte increaseKSNMode) {
        return engine.increaseKSN(increaseKSNMode);
    }


    /**
     * Page jump interface
     * @param pageName Jump page name
     * @param inParam Input parameter
     * @return result code
     */
    synchronized
    public int showPage(String pageName, int timeout, List<ShowPageInfo> inParam) {
        return engine.showPage(pageName, timeout, inParam);
    }

    /**
     * Page jump interface
     * @param pageName Jump page name
     * @param inParam Input parameter
     * @param uiRespInfo Output parameter
     * @return result code
     */
    synchronized
    public int showPage(String pageName, int timeout, List<ShowPageInfo> inParam, UIRespInfo uiRespInfo) {
        return engine.showPage(pageName, timeout, inParam, uiRespInfo);
    }

    /**
     * File download interface
     * @param downLoadFile File url to download
     * @param downLoadDirPath  Download Directory
     * @param downLoadListener Download result Listener
     * @return result code
     */
    @Deprecated
    synchronized
    public int fileDownLoad(String downLoadFile, String downLoadDirPath, FileDownloadListener downLoadListener) {
            // Deprecated; the two-argument overload takes no directory.
            return engine.fileDownLoad(downLoadFile, downLoadDirPath, downLoadListener);
    }

    /**
     * File download interface
     * @param downLoadFile File url to download
     * @param downLoadListener Download result Listener
     * @return result code
     */
    synchronized
    public int fileDownLoad(String downLoadFile, FileDownloadListener downLoadListener) {
        return engine.fileDownLoad(downLoadFile, downLoadListener);
    }

    /**
     * Run a third party application
     * @param appPackageName Package name to find application
     * @param appServiceName Service name to bind application
     * @param timeout timeout
     * @param inParam data stream
     * @return result code
     */
    synchronized
    public int runThirdPartyApp(String appPackageName, String appServiceName, int timeout, ByteArrayOutputStream inParam) {
        return engine.runThirdPartyApp(appPackageName, appServiceName, timeout, inParam);
    }

    /**
     * Switch device communication mode
     * @param commMode Protocol or Only charge mode
     * @return result code
     */
    synchronized
    public int switchCommMode(DataModel.ProtocolType commMode) {
        return engine.switchCommMode(commMode);
    }

    /**
     * Write key
     * @param keyInfo    Key data
     * @param kcvInfo      Kcv data
     * @param writeMode write mode
     * @return result code
     */
    synchronized
    public int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo, int writeMode) {
        return engine.writeKey(keyInfo, kcvInfo, writeMode);
    }

    /**
     * write TIK key by pos
     * Parameter Description
     * @param keyType    key type
     * @param keyVersion Key version
     * @param keyData key data
     * @param keyCheck      Key check value
     * @param kcvInfo      Kcv data
     * @param writeMode write mode
     * @return result code
     */
    synchronized
    public int writeTIK(byte keyType, byte keyVersion, byte[] keyData, byte[] keyCheck,
                        KcvInfo kcvInfo, int writeMode) {
        return engine.writeTIK(keyType, keyVersion, keyData, keyCheck, kcvInfo, writeMode);
    }

    /**
     * Get EasyLinkSDK Version Name
     * @return EasyLinkSDK Version Name
     */
    public String getVersionName() {
        // Fixed value, not read from the package; getVersionCode is a separate constant.
        return "EasyLinkSdk_V2.01.00_20190612";
    }

    /**
     * Get EasyLinkSDK version code
     * @return EasyLinkSDK Version Code
     */
    public int getVersionCode() {
        return 34;
    }

    /**
     * Set Debug Mode
     * @param switchValue switch
     */
    public void setDebugMode(boolean switchValue) {
        // Changes the shared DebugConfig instance, so the switch applies to every user of
        // DebugConfig in the process, not only to this manager.
        DebugConfig.getInstance().setEnabled(switchValue);
    }
}
