/*
 * Wraps an existing IQ request handler so roster pushes still get the delegate's normal handling,
 * and then refreshes stored contact avatars from the pushed items. The constructor copies element,
 * namespace, type and mode from the delegate, so the wrapper answers exactly the requests the
 * delegate did. The delegate's response is returned unchanged, whatever happens to the avatar
 * updates.
 */
package com.quarano.vega.roster;

import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.avatar.VegaRosterItem;

import java.io.IOException;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class RosterPushListener extends AbstractIqRequestHandler {
    private RosterRepository rosterRepository;
    private IQRequestHandler delegate;

    public RosterPushListener(IQRequestHandler delegate, RosterRepository rosterRepository) {
        super(delegate.getElement(), delegate.getNamespace(), delegate.getType(), delegate.getMode());

        this.delegate = delegate;
        this.rosterRepository = rosterRepository;
    }

    @Override
    public IQ handleIQRequest(IQ iqRequest) {
        // The delegate runs first, so the roster change is applied before any avatar work, and its
        // response is kept for the final return.
        IQ response = delegate.handleIQRequest(iqRequest);

        // Only "set" IQs carry pushed roster changes; gets and results pass through with no avatar
        // work.
        if (iqRequest instanceof RosterPacket && iqRequest.getType() == IQ.Type.set) {
            RosterPacket rosterPacket = ((RosterPacket) iqRequest);

            for (RosterPacket.Item remoteItem : rosterPacket.getRosterItems()) {
                if (remoteItem instanceof VegaRosterItem) {
                    try {
                        // Passing false for forceUpdate leaves the repository to decide whether
                        // the pushed avatar actually needs refreshing.
                        rosterRepository.updateContactAvatar(
                                remoteItem.getJid().toString(),
                                ((VegaRosterItem) remoteItem).getAvatar(),
                                false
                        );
                    } catch (IOException ex) {
                        // The failure is caught per item, so one failed avatar update is logged
                        // and the loop goes on with the remaining pushed items.
                        Log.e("RosterPushListener", ex.getMessage(), ex);
                    }
                }
            }
        }

        return response;
    }
}
