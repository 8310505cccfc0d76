package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * One business response: its error code and serialized body. Each field has its own tag.
 */
public class RspBody extends JceStruct {
    public int errCode;
    public byte[] businessRspBody;

    public void writeTo(TarsOutputStream os) {
        os.write(this.errCode, 0);
        if (this.businessRspBody != null) {
            os.write(this.businessRspBody, 1);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.errCode = is.read(this.errCode, 0, false);
        this.businessRspBody = is.read((byte[]) null, 1, false);
    }
}
