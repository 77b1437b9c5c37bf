/*
 * Maps chat encryption states to integer ids stored in the database. The ids differ from the
 * declaration order (BROKEN is 2, CORRECT_CONFIRMED is 3), so persist getDbId() and not ordinal().
 * An unknown id such as 7 and a null state both map to EMPTY, id 0.
 */
package com.quarano.vega.encryption;

public enum ChatEncryptionStateEnum {
    EMPTY(0), CORRECT(1), CORRECT_CONFIRMED(3), BROKEN(2), CORRECT_WARNING(4);

    private int dbId;

    ChatEncryptionStateEnum(int dbId) {
        this.dbId = dbId;
    }

    public int getDbId() {
        return dbId;
    }

    public static ChatEncryptionStateEnum valueOf(int dbValue) {
        for (ChatEncryptionStateEnum signalStatus : values())
            if (signalStatus.getDbId() == dbValue)
                return signalStatus;

        return EMPTY;
    }

    public static int toDbValue(ChatEncryptionStateEnum enumValue) {
        if (enumValue == null)
            return EMPTY.getDbId();

        return enumValue.getDbId();
    }
}
