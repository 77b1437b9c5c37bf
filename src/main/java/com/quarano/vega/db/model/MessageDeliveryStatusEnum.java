package com.quarano.vega.db.model;

/**
 * The id is what gets stored. The weight only orders states, and ids do not follow declaration
 * order.
 */
public enum MessageDeliveryStatusEnum {

	NEW(0, 100),
	NEW_ENCRYPTION_READY(1, 150),
	NEW_PACKING(11, 160),
	NEW_PACKED(12, 165),
	NEW_SENDING(2, 170),
	ERROR(13, 0),
	ERROR_ENCRYPTION_SENT(14, 10000),
	ERROR_ENCRYPTION_RECEIVED(15, 10000),
	SENT(3, 200),
	DELIVERED(4, 300),
	SENDER_READ(5, 400),
	NEW_RECEIVED(6, 100),
	RECEIVED(7, 200),
	RECEIVED_ACKED(9, 230),
	RECIPIENT_READ(8, 400),
	RECIPIENT_READ_ACKED(10, 500);

	private int id;
	private int weight;

	/* The following sequence of elements, in ascending
	 * weight, represents the natural mutation order of the
	 * delivery status enum, which is used to decide which
	 * state supersedes another (see max).
	 * Care must be taken when adding additional elements.
	 * 
	 * Timeline - Relation to order and delivery status
	 * 
	 * 	NEW >							<=> New, unprocessed
	 * 	NEW_ENCRYPTION_READY >			<=> New, waiting for ACK
	 *  NEW_PACKING >					<=> Zipping attachments for new
	 *  NEW_PACKED >					<=> Packed attachments, ready
	 *  NEW_SENDING >					<=> Sending packed attachments
	 *  SENT >							<=> Successfully sent
	 * 	DELIVERED >						<=> Fully delivered
	 *  SENDER_READ >					<=> Read by Sender ( sender, himself )
	 *  RECIPIENT_READ >				<=> Read by Recipient
	 *  
	 *  NEW_RECEIVED >					<=> New, unprocessed received
	 *  RECEIVED >						<=> Received, waiting for receipt
	 *  RECEIVED_ACKED >				<=> Received, received receipt of receipt ACK'd by sender
	 *  RECIPIENT_READ > 				<=> Read by recipient ( recipient, himself )
	 *  RECIPIENT_READ_ACKED >			<=> Read receipt for receipt ACK'd by origin
	 *  
	 * ERROR has the lowest weight, the encryption errors the highest.
	 */

	MessageDeliveryStatusEnum(int idVal, int orderVal) {
		id = idVal;
		weight = orderVal;
	}

	public int getId() {
		return id;
	}
	
	public int getWeight() {
		return weight;
	}

	/**
	 * Linear scan. An unknown id returns null.
	 */
	public static MessageDeliveryStatusEnum valueOf(int id) {
		MessageDeliveryStatusEnum value = null;
		MessageDeliveryStatusEnum[] statuses = MessageDeliveryStatusEnum.values();
		for (MessageDeliveryStatusEnum status : statuses) {
			if (status.getId() == id) {
				value = status;
				break;
			}
		}
		return value;
	}

	/**
	 * Null weighs Integer.MIN_VALUE, so any non-null status wins over it. On equal weights, such
	 * as NEW and NEW_RECEIVED at 100, status2 is returned. ERROR at 0 loses to every state, and
	 * the encryption errors at 10000 win over every state.
	 */
	public static MessageDeliveryStatusEnum max(
			MessageDeliveryStatusEnum status1,
			MessageDeliveryStatusEnum status2) {
		final int order1 = status1 != null ? status1.getWeight() : Integer.MIN_VALUE;
		final int order2 = status2 != null ? status2.getWeight() : Integer.MIN_VALUE;
		return order1 > order2 ? status1 : status2;
	}

	/**
	 * A null status counts as parseable.
	 */
	public static boolean canParsePayload(final MessageDeliveryStatusEnum deliveryStatus) {
		return deliveryStatus != NEW_RECEIVED && deliveryStatus != ERROR_ENCRYPTION_RECEIVED;
	}

}
