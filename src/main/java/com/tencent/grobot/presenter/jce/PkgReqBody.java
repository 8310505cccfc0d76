/*
 * Pairs a ReqHead under tag 0 with a list of ReqBody entries under tag 1 as a Tars struct; either
 * one is left out of the stream when null.
 */
package com.tencent.grobot.presenter.jce;

import com.qq.taf.jce.JceStruct;
import com.qq.tars.protocol.tars.TarsInputStream;
import com.qq.tars.protocol.tars.TarsOutputStream;

import java.util.ArrayList;

/**
 * The request head with the batch's bodies, before compression. Each field has its own tag.
 */
public class PkgReqBody extends JceStruct {
    /**
     * One-element template list handed to the list read in readFrom so it decodes each entry as a
     * ReqBody; the static block below fills it once when the class loads.
     */
    private static final ArrayList<ReqBody> cache_body = new ArrayList<>();

    static {
        cache_body.add(new ReqBody());
    }

    public ReqHead head;
    public ArrayList<ReqBody> body;

    public void writeTo(TarsOutputStream os) {
        if (this.head != null) {
            os.write(this.head, 0);
        }
        if (this.body != null) {
            os.write(this.body, 1);
        }
    }

    public void readFrom(TarsInputStream is) {
        this.head = (ReqHead) is.read(new ReqHead(), 0, false);
        // The read takes the template list, not this.body, so the field is replaced by whatever
        // the stream holds.
        this.body = (ArrayList<ReqBody>) is.read(cache_body, 1, false);
    }
}
