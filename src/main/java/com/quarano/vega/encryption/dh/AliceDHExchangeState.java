/*
 * Holds the values one side of the key exchange keeps between its two steps, phases 2 and 4, and
 * converts them to and from a JSON string so the exchange can be resumed later.
 * AliceDHKeyExchangeProvider fills the fields in phase 2 and reads them back in phase 4. The two
 * flags record which phases have completed, and together they decide isFinished. toJson writes
 * each non-null value as Base64 under a fixed key, and parse reads the same keys back, so the key
 * names in the two methods must stay in step.
 */
package com.quarano.vega.encryption.dh;

import android.util.Base64;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AliceDHExchangeState
    extends DHExchangeState
{

    /**
     * Written under the "type" key by toJson; parse itself never reads it.
     */
    public static final String TYPE = "AliceState";

    /**
     * Group prime, generator, the peer's 32-byte commitment hash and the encrypted value it
     * commits to, all taken from the phase 2 input.
     */
    protected BigInteger prime;
    protected BigInteger generator;
    protected byte[] gPowXHash;
    protected byte[] AESr_GX;
    /**
     * Own exponent from phase 2 and 2^y mod prime; phase 4 puts gPowY into the signed data in both
     * directions.
     */
    protected BigInteger y;
    protected BigInteger gPowY;
    /**
     * Not initialised explicitly, so it starts false like phase2Processed until the provider or
     * parse sets it.
     */
    private boolean phase4Processed;

    private boolean phase2Processed = false;



    /**
     * Both phase flags are mandatory, so JSON missing either one makes getBoolean throw
     * JSONException. Every other key is optional, and its field stays null when the key is absent.
     */
    public static DHExchangeState parse(JSONObject object) throws JSONException{

        AliceDHExchangeState state = new AliceDHExchangeState();
        state.setPhase2Processed(object.getBoolean("phase2Processed"));
        state.setPhase4Processed(object.getBoolean("phase4Processed"));

        if (object.has("p")) {
            // new BigInteger(byte[]) reads the two's-complement form that toByteArray wrote, so
            // values round-trip: 255 is stored as bytes 00 FF and comes back as 255, not -1.
            state.setP(new BigInteger(Base64.decode(object.getString("p"), Base64.NO_WRAP)));
        }

        if (object.has("generator")) {
            state.setGenerator(new BigInteger(Base64.decode(object.getString("generator"), Base64.NO_WRAP)));
        }

        if (object.has("y")) {
            state.setY(new BigInteger(Base64.decode(object.getString("y"), Base64.NO_WRAP)));
        }

        if (object.has("gPowY")) {
            state.setgPowY(new BigInteger(Base64.decode(object.getString("gPowY"), Base64.NO_WRAP)));
        }

        if (object.has("gPowXHash")) {
            state.setgPowXHash(Base64.decode(object.getString("gPowXHash"), Base64.NO_WRAP));
        }

        if (object.has("AESr_GX")) {
            state.setAESr_GX(Base64.decode(object.getString("AESr_GX"), Base64.NO_WRAP));
        }

        if (object.has("secret")) {
            state.setSecret(Base64.decode(object.getString("secret"), Base64.NO_WRAP));
        }
        return state;
    }

    public byte[] getAESr_GX()
    {
        return AESr_GX;
    }

    public BigInteger getGenerator()
    {
        return generator;
    }

    public BigInteger getP()
    {
        return prime;
    }

    public BigInteger getY()
    {
        return y;
    }

    public byte[] getgPowXHash()
    {
        return gPowXHash;
    }

    public BigInteger getgPowY()
    {
        return gPowY;
    }

    @Override
    public boolean isFinished()
    {
        // True only once both phases have completed; from then on processPhase in the provider
        // throws IllegalStateException for this state.
        return phase2Processed && phase4Processed;
    }

    public boolean isPhase2Processed()
    {
        return phase2Processed;
    }

    public boolean isPhase4Processed()
    {
        return phase4Processed;
    }

    public void setAESr_GX(byte abyte0[])
    {
        AESr_GX = abyte0;
    }

    public void setGenerator(BigInteger biginteger)
    {
        generator = biginteger;
    }

    public void setP(BigInteger biginteger)
    {
        prime = biginteger;
    }

    public void setPhase2Processed(boolean flag)
    {
        phase2Processed = flag;
    }

    public void setPhase4Processed(boolean flag)
    {
        phase4Processed = flag;
    }

    public void setY(BigInteger biginteger)
    {
        y = biginteger;
    }

    public void setgPowXHash(byte abyte0[])
    {
        gPowXHash = abyte0;
    }

    public void setgPowY(BigInteger biginteger)
    {
        gPowY = biginteger;
    }


    @Override
    public SharedSecret toFinished()
    {
        // Wraps the inherited secret field as it stands, null included if it was never set or
        // restored.
        return new SharedSecret(secret);
    }


    @Override
    public String toJson()
        throws JSONException
    {

            // Null fields are skipped rather than written as JSON null, which matches the has()
            // checks in parse; a fresh state yields only the type and two false flags.
            JSONObject object = new JSONObject();
            object.put("type", TYPE);
            object.put("phase2Processed", phase2Processed);
            object.put("phase4Processed", phase4Processed);
            if (prime != null) {
                object.put("p", Base64.encodeToString(prime.toByteArray(), Base64.NO_WRAP));
            }

            if (generator != null) {
                object.put("generator", Base64.encodeToString(generator.toByteArray(), Base64.NO_WRAP));
            }

            if (gPowXHash != null) {
                object.put("gPowXHash", Base64.encodeToString(gPowXHash, Base64.NO_WRAP));
            }

            if (AESr_GX != null) {
                object.put("AESr_GX", Base64.encodeToString(AESr_GX, Base64.NO_WRAP));
            }

            if (y != null) {
                object.put("y", Base64.encodeToString(y.toByteArray(), Base64.NO_WRAP));
            }

            if (gPowY != null) {
                object.put("gPowY", Base64.encodeToString(gPowY.toByteArray(), Base64.NO_WRAP));
            }

            if (secret != null) {
                object.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
            }

            return object.toString();
    }
}
