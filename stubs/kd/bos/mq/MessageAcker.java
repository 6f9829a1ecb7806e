// Stand-in for the Kingdee Cosmic platform: acknowledges a consumed message.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
