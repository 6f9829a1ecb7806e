// Stand-in for the Kingdee Cosmic platform: a consumer of queue messages.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
