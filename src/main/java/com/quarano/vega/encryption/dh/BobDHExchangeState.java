/*
 * Holds the progress of the party that handles phases 1, 3 and 5 of the exchange, and converts it
 * to and from a JSON string so it can be stored between messages. Three flags record which phases
 * have completed, and isFinished needs all of them. toJson writes each non-null value as Base64
 * under a fixed key, and parse reads the same keys back, so the two methods' key lists must stay
 * in step. toFinished wraps the inherited secret field, which both methods also carry.
 */
package com.quarano.vega.encryption.dh;

import android.util.Base64;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class BobDHExchangeState
    extends DHExchangeState
{

    /**
     * Written under the "type" key by toJson; parse itself never reads it.
     */
    public static final String TYPE = "BobState";

    protected BigInteger r;
    protected BigInteger p;
    protected BigInteger x;
    protected BigInteger gPowX;
    protected BigInteger gPowY;
    protected byte[] c_;
    protected byte[] m1_;
    protected byte[] m2_;

    /**
     * All three flags start false, and parse overwrites them from the JSON.
     */
    private boolean phase1Processed = false;
    private boolean phase3Processed = false;
    private boolean phase5Processed = false;


    /**
     * All three phase flags are required, and a missing one makes getBoolean throw JSONException.
     * Any other key may be absent, and its field then stays null.
     */
    public static DHExchangeState parse(JSONObject object) throws JSONException {

        BobDHExchangeState state = new BobDHExchangeState();
        state.setPhase1Processed(object.getBoolean("phase1Processed"));
        state.setPhase3Processed(object.getBoolean("phase3Processed"));
        state.setPhase5Processed(object.getBoolean("phase5Processed"));

        if (object.has("r")) {
            // Decoding with new BigInteger(byte[]) matches the two's-complement bytes of
            // toByteArray, so 128 is stored as 00 80 and read back as 128, not -128.
            state.setR(new BigInteger(Base64.decode(object.getString("r"), Base64.NO_WRAP)));
        }

        if (object.has("x")) {
            state.setX(new BigInteger(Base64.decode(object.getString("x"), Base64.NO_WRAP)));
        }

        if (object.has("p")) {
            state.setP(new BigInteger(Base64.decode(object.getString("p"), Base64.NO_WRAP)));
        }

        if (object.has("gPowX")) {
            state.setgPowX(new BigInteger(Base64.decode(object.getString("gPowX"), Base64.NO_WRAP)));
        }

        if (object.has("gPowY")) {
            state.setgPowY(new BigInteger(Base64.decode(object.getString("gPowY"), Base64.NO_WRAP)));
        }

        if (object.has("c_")) {
            // Byte-array fields are stored as plain Base64 of the bytes, with no sign handling.
            state.setC_(Base64.decode(object.getString("c_"), Base64.NO_WRAP));
        }

        if (object.has("m1_")) {
            state.setM1_(Base64.decode(object.getString("m1_"), Base64.NO_WRAP));
        }

        if (object.has("m2_")) {
            state.setM2_(Base64.decode(object.getString("m2_"), Base64.NO_WRAP));
        }

        if (object.has("secret")) {
            state.setSecret(Base64.decode(object.getString("secret"), Base64.NO_WRAP));
        }

        return state;
    }

    public byte[] getC_()
    {
        return c_;
    }

    public byte[] getM1_()
    {
        return m1_;
    }

    public byte[] getM2_()
    {
        return m2_;
    }

    public BigInteger getP()
    {
        return p;
    }

    public BigInteger getR()
    {
        return r;
    }

    public BigInteger getX()
    {
        return x;
    }

    public BigInteger getgPowX()
    {
        return gPowX;
    }

    public BigInteger getgPowY()
    {
        return gPowY;
    }

    @Override
    public boolean isFinished()
    {
        // Every one of the three flags must be set; a single unset flag means the exchange is not
        // finished.
        return isPhase1Processed() && isPhase3Processed() && isPhase5Processed();
    }

    public boolean isPhase1Processed()
    {
        return phase1Processed;
    }

    public boolean isPhase3Processed()
    {
        return phase3Processed;
    }

    public boolean isPhase5Processed()
    {
        return phase5Processed;
    }

    public void setC_(byte abyte0[])
    {
        c_ = abyte0;
    }

    public void setM1_(byte abyte0[])
    {
        m1_ = abyte0;
    }

    public void setM2_(byte abyte0[])
    {
        m2_ = abyte0;
    }

    public void setP(BigInteger biginteger)
    {
        p = biginteger;
    }

    public void setPhase1Processed(boolean flag)
    {
        phase1Processed = flag;
    }

    public void setPhase3Processed(boolean flag)
    {
        phase3Processed = flag;
    }

    public void setPhase5Processed(boolean flag)
    {
        phase5Processed = flag;
    }

    public void setR(BigInteger biginteger)
    {
        r = biginteger;
    }

    public void setX(BigInteger biginteger)
    {
        x = biginteger;
    }

    public void setgPowX(BigInteger biginteger)
    {
        gPowX = biginteger;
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
    public String toJson() throws JSONException
    {

            // Fields are written only when non-null, matching the has() checks in parse; a fresh
            // state serialises to just its type and three false flags.
            JSONObject object = new JSONObject();
            object.put("type", TYPE);
            object.put("phase1Processed", phase1Processed);
            object.put("phase3Processed", phase3Processed);
            object.put("phase5Processed", phase5Processed);
            // BigInteger values use toByteArray, whose sign byte lets parse restore them exactly.
            if (p != null) {
                object.put("p", Base64.encodeToString(p.toByteArray(), Base64.NO_WRAP));
            }

            if (r != null) {
                object.put("r", Base64.encodeToString(r.toByteArray(), Base64.NO_WRAP));
            }

            if (x != null) {
                object.put("x", Base64.encodeToString(x.toByteArray(), Base64.NO_WRAP));
            }

            if (gPowX != null) {
                object.put("gPowX", Base64.encodeToString(gPowX.toByteArray(), Base64.NO_WRAP));
            }

            if (c_ != null) {
                object.put("c_", Base64.encodeToString(c_, Base64.NO_WRAP));
            }

            if (m1_ != null) {
                object.put("m1_", Base64.encodeToString(m1_, Base64.NO_WRAP));
            }

            if (m2_ != null) {
                object.put("m2_", Base64.encodeToString(m2_, Base64.NO_WRAP));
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
