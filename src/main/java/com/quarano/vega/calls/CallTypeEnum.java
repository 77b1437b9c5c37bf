/*
 * Maps each call kind to a wire string and a stored integer, with a reverse lookup for each; a
 * lookup returns null when nothing matches.
 */
package com.quarano.vega.calls;

public enum CallTypeEnum
{
    DIRECT("direct", 1),
    JANUS_GROUP("group", 2),
    P2P_GROUP("p2p_group", 3);

    private String value;
    private int dbValue;

    CallTypeEnum(String value, int dbValue) {
        this.value = value;
        this.dbValue = dbValue;
    }

    public String getValue() {
        return value;
    }

    public int getDbValue() {
        return dbValue;
    }

    /**
     * Linear scan using equals on the stored string, so a null argument matches nothing and yields
     * null; for example "group" gives JANUS_GROUP.
     */
    public static CallTypeEnum parse(String value) {
        for(CallTypeEnum callTypeEnum : values()) {
            if(callTypeEnum.getValue().equals(value))  {
                return callTypeEnum;
            }
        }
        return null;
    }

    /**
     * Same scan on the integer: 3 gives P2P_GROUP, 0 gives null.
     */
    public static CallTypeEnum parseDBValue(int dbValue) {
        for(CallTypeEnum callTypeEnum : values()) {
            if(callTypeEnum.getDbValue() == dbValue)  {
                return callTypeEnum;
            }
        }
        return null;
    }
}
