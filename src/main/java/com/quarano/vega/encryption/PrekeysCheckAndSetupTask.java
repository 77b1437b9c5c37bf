/*
 * Background task that makes sure this device has an identity key pair and a signed prekey, then
 * keeps 100 one-time prekeys available on the server. It first asks the server for its prekey
 * count and uploads enough newly generated prekeys to fill the gap. Those prekeys are kept locally
 * only after the server confirms the upload. The last-update time is saved only if every step
 * finishes without an exception.
 */
package com.quarano.vega.encryption;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quarano.vega.VegaService;
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl;
import com.quarano.vega.xmpp.dhkeys.X3DHKeyExchangeExtension;
import com.quarano.vega.xmpp.dhkeys.X3DHPrekeyStatsExtension;
import com.quarano.vega.xmpp.dhkeys.X3DHStanza;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.util.KeyHelper;
import org.whispersystems.libsignal.util.Medium;

/**
 * Sets up identity keys if missing and tops up the prekeys published on the server.
 */
public class PrekeysCheckAndSetupTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so the task does not keep the service alive; if the service is gone, get()
     * returns null and the resulting exception ends in the catch block.
     */
    private WeakReference<VegaService> vegaServiceWeakReference;

    public PrekeysCheckAndSetupTask(VegaService service) {
        this.vegaServiceWeakReference = new WeakReference<VegaService>(service);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            SignalProtocolStoreImpl signalProtocolStore = vegaServiceWeakReference.get().getMessengerService().getSignalProtocolStore();
            //Check if we already have set up keys.
            if (signalProtocolStore.getIdentityKeyPair() == null) {
                Log.w("PrekeysCheckAndSetup", "No keys has been setup. We need to update.");
                setupKeys();
            }

            X3DHStanza stanza = new X3DHStanza();
            stanza.setType(IQ.Type.get);

            stanza.addExtension(new X3DHPrekeyStatsExtension());
            X3DHStanza iqResponse = (X3DHStanza) vegaServiceWeakReference.get().getConnectionFactory()
                    .getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(stanza).nextResultOrThrow();
            // The stats reply is read by element name and namespace; a null count is treated as
            // zero keys on the server.
            X3DHPrekeyStatsExtension statsResponseExtensions = (X3DHPrekeyStatsExtension) iqResponse.getExtension("stats", "vega:iq:keys:0");
            int preKeysToSend = 100;
            int numberOnServer;
            if (statsResponseExtensions.getPrekeyCount() != null) {
                numberOnServer = statsResponseExtensions.getPrekeyCount();
            } else {
                numberOnServer = 0;
            }
            // Example: with 37 keys on the server, the loop below generates and uploads 63,
            // bringing the total to 100. At 100 or more nothing is sent.
            if (numberOnServer < 100) {
                X3DHStanza x3DHKeyExchangeResponse = new X3DHStanza();
                x3DHKeyExchangeResponse.setType(IQ.Type.set);
                List<PreKeyRecord> preKeyRecords = new ArrayList<>();
                SecureRandom secureRandomProvider = new SecureRandom();
                for (int i = 0; i < preKeysToSend - numberOnServer; i++) {
                    int newKeyId;
                    do {
                        // This gives ids from 1 to Medium.MAX_VALUE - 1, and draws are repeated
                        // while the id is already stored locally.
                        newKeyId = secureRandomProvider.nextInt((Medium.MAX_VALUE - 1)) + 1;
                    } while (signalProtocolStore.containsPreKey(newKeyId));
                    PreKeyRecord pky = new PreKeyRecord(newKeyId, signalProtocolStore.getCurveProvider().generateKeyPair());
                    preKeyRecords.add(pky);
                    x3DHKeyExchangeResponse.addExtension(X3DHKeyExchangeExtension.prekeyUpload(pky.getKeyPair().getPublicKey(), newKeyId));
                }
                X3DHStanza x3DHStanza = (X3DHStanza) vegaServiceWeakReference.get().getConnectionFactory()
                        .getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(x3DHKeyExchangeResponse).nextResultOrThrow();
                // nextResultOrThrow already throws on an error reply. This check also stops the
                // new records from being saved unless the reply type is result, so unsaved keys
                // are simply discarded.
                if (x3DHStanza.getType() == IQ.Type.result) {
                    for (PreKeyRecord record : preKeyRecords) {
                        signalProtocolStore.storePreKey(record.getId(), record);
                    }
                }
            }
            PreferenceManager.getDefaultSharedPreferences(vegaServiceWeakReference.get().getApplicationContext()).edit().
                    putLong("lastKeyUpdate", System.currentTimeMillis()).commit();
        } catch (Exception e) {
            Log.e("PrekeysCheckAndSetup", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Generates the identity key pair and a signed prekey with id 1, then sends their public parts
     * and the signature in one set request. Local storage happens only after the server answers,
     * so a failed upload leaves the identity unset and the next run tries again.
     */
    private void setupKeys() throws InvalidKeyException, InterruptedException, XMPPException, SmackException, IOException {
        SignalProtocolStoreImpl signalProtocolStore = vegaServiceWeakReference.get().getMessengerService().getSignalProtocolStore();
        // Generate identity key pair and signed prekey.
        IdentityKeyPair identityKeyPair = KeyHelper.generateIdentityKeyPair(signalProtocolStore.getCurveProvider());
        SignedPreKeyRecord signedPreKeyRecord = KeyHelper.generateSignedPreKey(signalProtocolStore.getCurveProvider(), identityKeyPair, 1);
        X3DHStanza response;
        X3DHStanza x3DHKeyExchangeResponse = new X3DHStanza();
        x3DHKeyExchangeResponse.setType(IQ.Type.set);
        x3DHKeyExchangeResponse.addExtension(X3DHKeyExchangeExtension.identityUpload(identityKeyPair.getPublicKey()));
        x3DHKeyExchangeResponse.addExtension(X3DHKeyExchangeExtension.presignedUpload(signedPreKeyRecord.getKeyPair().getPublicKey()));
        x3DHKeyExchangeResponse.addExtension(X3DHKeyExchangeExtension.signatureUpload(signedPreKeyRecord.getSignature()));
        response = (X3DHStanza) vegaServiceWeakReference.get().getConnectionFactory()
                .getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(x3DHKeyExchangeResponse).nextResultOrThrow();
        // The identity is stored first, then the signed prekey under the same id 1 used when it
        // was generated.
        signalProtocolStore.setLocalIdentityKeyPair(identityKeyPair);
        signalProtocolStore.storeSignedPreKey(1, signedPreKeyRecord);
    }
}
