/*
 * Pairs an RspHead under tag 0 with a list of RspBody entries under tag 1 as a Tars struct; either
 * one is left out of the stream when null.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

import java.util.ArrayList;

/**
 * The response head with one body per request, after decompression. Each field has its own tag.
 */
public class PkgRspBody extends JceStruct {
    /**
     * One-element template list handed to the list read in readFrom so it decodes each entry as an
     * RspBody; the static block below fills it once when the class loads.
     */
    private static final ArrayList<RspBody> cache_body = new ArrayList<>();

    static {
        cache_body.add(new RspBody());
    }

    public RspHead head;
    public ArrayList<RspBody> body;

    public void writeTo(TarsOutputStream os) {
        if (this.head != null) {
            os.write(this.head, 0);
        }
        if (this.body != null) {
            os.write(this.body, 1);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.head = (RspHead) is.read(new RspHead(), 0, false);
        // The read takes the template list, not this.body, so the field is replaced by whatever
        // the stream holds.
        this.body = (ArrayList<RspBody>) is.read(cache_body, 1, false);
    }
}
