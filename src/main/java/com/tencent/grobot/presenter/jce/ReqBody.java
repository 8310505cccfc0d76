package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * One business request, serialized, inside a request package. Each field has its own tag.
 */
public class ReqBody extends JceStruct {
    public byte[] businessReqBody;

    public void writeTo(TarsOutputStream os) {
        if (this.businessReqBody != null) {
            os.write(this.businessReqBody, 0);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.businessReqBody = is.read((byte[]) null, 0, false);
    }
}
