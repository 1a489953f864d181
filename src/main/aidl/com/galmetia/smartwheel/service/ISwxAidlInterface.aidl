package com.galmetia.smartwheel.service;

import android.os.Messenger;
import com.galmetia.smartwheel.service.DataCollectionWheelData;
import com.galmetia.smartwheel.service.WheelErrorCode;

interface ISwxAidlInterface {
    Messenger getServiceMessenger();
    boolean isBleScanning();
    boolean isBleConnected();
    boolean isCertification();
    boolean reStartBLEScan();
    boolean resetExchangeKey();
    List<WheelErrorCode> getErrorCode(String mac);
    DataCollectionWheelData getWheelData(String mac);
}
