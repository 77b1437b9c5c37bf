package org.jivesoftware.smack.smackx.offline;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;

/**
 * Fetches chosen offline messages with the view action and collects only those for the requested
 * nodes.
 */
public class VegaOfflineMessageManager extends OfflineMessageManager {
	private static final String namespace = "http://jabber.org/protocol/offline";
	private final XMPPConnection connection;
	/**
	 * Lets through only message stanzas that carry offline message info.
	 */
	private static final StanzaFilter PACKET_FILTER =
            new AndFilter(new StanzaExtensionFilter(
						     new OfflineMessageInfo()),
			  StanzaTypeFilter.MESSAGE);
	
	/**
	 * Creates a new offline message manager. After creating an instance of this class,
	 * it can be used to get information about offline messages or process them.
	 *
	 * @param   connection an XMPPConnection which is used to send and receive messages
	 *              for a specific user.
	 */
	public VegaOfflineMessageManager(XMPPConnection connection) {
		super(connection);
		this.connection = connection;
	}

	/**
	 * Requests the offline messages of the given nodes from the server and
	 * collects the messages that arrive for them.
	 *
	 * @return the collected offline messages.
	 */
	@Override
	public List<Message> getMessages(List<String> nodes) throws SmackException.NoResponseException,
																XMPPException.XMPPErrorException,
																SmackException.NotConnectedException,
																InterruptedException
    {
		List<Message> messages = new ArrayList<>();
		OfflineMessageRequest request = new OfflineMessageRequest();
		for (String node : nodes) {
			OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(node);
			item.setAction("view");
			request.addItem(item);
		}
		// Narrows to the requested nodes so other offline messages are not collected; the info is
		// present because PACKET_FILTER already requires it.
		AndFilter filter = new AndFilter(PACKET_FILTER, new StanzaFilter() {
				public boolean accept(Stanza packet) {
					OfflineMessageInfo info =
					(OfflineMessageInfo)(packet.getExtension(
											  "offline",
											  namespace));
					return nodes.contains(info.getNode());
				}
    		
			});
		int numberOfMessages = nodes.size();
		// Created before the request is sent so messages that arrive right after the result are
		// not missed.
		StanzaCollector messageCollector = connection.createStanzaCollector(filter);
		try
    	{
			// Waits up to 3000 ms for the result; an error or timeout throws, and the finally
			// block still cancels the collector.
			connection.createStanzaCollectorAndSend(request).nextResultOrThrow(3000);
    		// Each nextResult waits up to the collector's timeout and returns null when nothing
    		// arrives, which ends the loop.
    		Message message = (Message)messageCollector.nextResult();
	    	// Stops after nodes.size() messages, e.g. three nodes give at most three messages even
	    	// if more arrive, and does not wait the timeout for one after the last.
	    	int i = numberOfMessages;
    		while( null != message && i > 0) {
				i--;
				messages.add(message);
				message = i > 0 ? (Message)messageCollector.nextResult() : null;
			}
		}
		finally	{
			// Always removes the collector from the connection, whether the request succeeded or
			// threw.
			messageCollector.cancel();
		}
		return messages;
    }


}
