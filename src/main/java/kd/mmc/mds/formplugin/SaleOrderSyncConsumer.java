/*
 * Acknowledges each received message by its id at once, leaving the body and resend flag unused.
 */
package kd.mmc.mds.formplugin;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 消息处理
 */
public class SaleOrderSyncConsumer implements MessageConsumer {
	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        acker.ack(messageId);
	}
}
