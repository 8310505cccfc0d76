package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * The initialization request; its head carries the device info. It has no fields.
 */
public class InitReq extends JceStruct {
    public void writeTo(TarsOutputStream os) {
    }

    public void readFrom(TarsInputStream is) {
    }
}
