package com.library.starcor.ad.External.bean;

/**
 * Numeric values are what getValue reports; keep them stable when reordering constants.
 */
public enum ClientType
{
    MOBILE_TABLET(1), //phone or tablet
    PERSONAL_COMPUTER(2), //PC
    CONNECTED_TV(3), //Connected TV / Over The Top Box
    PHONE(4), //手机
    TABLET(5),//平板
    CONNECTED_DEVICE(6),//其他联网设备：Connected Device
    STB(7);//机顶盒、智能电视等：Set Top Box/Smart TV

    private int value;
    ClientType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
