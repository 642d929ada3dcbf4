package com.velrelin.yuwei.shservice.support;

/**
 * Hands out the packet sequence numbers 1..Short.MAX_VALUE in turn, then wraps. 0 is never made:
 * the server uses it for the packets it pushes on its own.
 */
public class SequenceNumberMaker {
    private static final SequenceNumberMaker inst = new SequenceNumberMaker();

    private short current = 0;

    public static SequenceNumberMaker getInstance() {
        return inst;
    }

    public synchronized short make() {
        current = (short) (current == Short.MAX_VALUE ? 1 : current + 1);
        return current;
    }
}
