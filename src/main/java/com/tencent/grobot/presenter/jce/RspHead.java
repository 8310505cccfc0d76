package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

/**
 * Response head: the server's result code and the GUID it assigns. Each field has its own tag.
 */
public class RspHead extends JceStruct {
    public int iRet;
    public String guid;

    public void writeTo(TarsOutputStream os) {
        os.write(this.iRet, 0);
        if (this.guid != null) {
            os.write(this.guid, 1);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.iRet = is.read(this.iRet, 0, false);
        this.guid = is.readString(1, false);
    }
}
