package jp.co.alvefen.android.data;

import android.database.Cursor;

/**
 * One T_RINGER row: the song set as the ringer of one type (RingerVoice, RingerSms, RingerMail).
 */
public final class Ringer {

    private String ringerType = null;
    private String fileId = null;
    private String productName = null;

    /**
     * Reads RINGER_TYPE, FILE_ID and PRODUCT_NAME by name, as created by createTables.
     */
    public Ringer(Cursor cursor) {
        ringerType = cursor.getString(cursor.getColumnIndex("RINGER_TYPE"));
        fileId = cursor.getString(cursor.getColumnIndex("FILE_ID"));
        productName = cursor.getString(cursor.getColumnIndex("PRODUCT_NAME"));
    }

    /** The file id of the ringer's song. */
    public final String getPath() {
        return fileId;
    }

    /** The file id of the ringer's song. */
    public final String getFileId() {
        return fileId;
    }

    /** The ringer type (RINGER_TYPE). */
    public final String getRingerType() {
        return ringerType;
    }

    /** The song's title. */
    public final String getLabel() {
        return productName;
    }
}
