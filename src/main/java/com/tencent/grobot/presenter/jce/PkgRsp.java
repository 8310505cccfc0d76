package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * The response package on the wire: the gzipped PkgRspBody. Each field has its own tag.
 */
public class PkgRsp extends JceStruct {
    public byte[] rspEncData;

    public void writeTo(TarsOutputStream os) {
        if (this.rspEncData != null) {
            os.write(this.rspEncData, 0);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.rspEncData = is.read((byte[]) null, 0, false);
    }
}
