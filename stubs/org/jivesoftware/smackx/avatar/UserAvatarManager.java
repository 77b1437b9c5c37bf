// Stand-in for the forked Smack API org.jivesoftware.smackx.avatar.UserAvatarManager (not in Smack
// 4.3.4): XEP-0084 user avatars over PEP (XEP-0163). Only the metadata node is used, its <info/>
// pointing to the picture by HTTP url.
package org.jivesoftware.smackx.avatar;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smackx.pubsub.GetItemsRequest;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.jivesoftware.smackx.pubsub.PublishItem;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jxmpp.jid.BareJid;

public final class UserAvatarManager extends Manager {

    public static final String DATA_NAMESPACE = "urn:xmpp:avatar:data";
    public static final String METADATA_NAMESPACE = "urn:xmpp:avatar:metadata";

    private static final Map<XMPPConnection, UserAvatarManager> INSTANCES = new WeakHashMap<>();

    public static synchronized UserAvatarManager getInstanceFor(XMPPConnection connection) {
        UserAvatarManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new UserAvatarManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private UserAvatarManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Publishes metadata whose info points to a picture already uploaded to url; the server
     * creates the PEP node on first publish and notifies the contacts.
     */
    public void publishHTTPAvatarMetadata(String itemId, String id, String url, long bytes, String type)
            throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
        MetadataExtension metadata = new MetadataExtension(
                Collections.singletonList(new MetadataInfo(id, url, bytes, type)));
        PubSub publish = PubSub.createPubsubPacket(null, IQ.Type.set,
                new PublishItem<>(METADATA_NAMESPACE, new PayloadItem<>(itemId, metadata)));
        connection().createStanzaCollectorAndSend(publish).nextResultOrThrow();
    }

    /**
     * The first info of the newest metadata item jid published, or null when there is none.
     *
     * @param jid whose avatar; null for the connection's own account
     */
    public static MetadataInfo fetchMetadataInfo(XMPPConnection connection, BareJid jid)
            throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
        PubSub request = PubSub.createPubsubPacket(jid, IQ.Type.get, new GetItemsRequest(METADATA_NAMESPACE, 1));
        PubSub reply;
        try {
            reply = connection.createStanzaCollectorAndSend(request).nextResultOrThrow();
        } catch (XMPPErrorException e) {
            // The node does not exist until the user publishes an avatar.
            if (e.getStanzaError().getCondition() == StanzaError.Condition.item_not_found) {
                return null;
            }
            throw e;
        }

        ItemsExtension items = reply.getExtension(PubSubElementType.ITEMS);
        if (items == null) {
            return null;
        }
        for (NamedElement item : items.getItems()) {
            if (item instanceof PayloadItem && ((PayloadItem<?>) item).getPayload() instanceof MetadataExtension) {
                List<MetadataInfo> infos = ((MetadataExtension) ((PayloadItem<?>) item).getPayload()).getInfos();
                if (!infos.isEmpty()) {
                    return infos.get(0);
                }
            }
        }
        return null;
    }
}
