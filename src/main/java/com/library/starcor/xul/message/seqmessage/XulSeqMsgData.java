package com.library.starcor.xul.message.seqmessage;

/**
 * One numbered item of a message sequence: the sequence's message id, the item's number in it and
 * its data.
 */
public class XulSeqMsgData {
    /**
     * Every item of one sequence has the same msgId; seqId tells the items apart.
     */
    public final int msgId;
    public final int seqId;
    public final Object data;

    public XulSeqMsgData(int msgId, int seqId, Object data) {
        this.msgId = msgId;
        this.seqId = seqId;
        this.data = data;
    }
}
