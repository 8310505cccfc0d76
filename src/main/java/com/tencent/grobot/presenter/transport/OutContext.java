package com.tencent.grobot.presenter.transport;

/**
 * What one pipeline stage hands on: its result code and output. When the output is the wire
 * bytes, outData holds them too.
 */
public class OutContext {
    public int result;
    public Object outContext;
    public byte[] outData;

    public OutContext(int result, Object outContext) {
        this.result = result;
        this.outContext = outContext;
        if (outContext instanceof byte[]) {
            this.outData = (byte[]) outContext;
        }
    }
}
