/*
 * Builds encrypted song files and matching database rows for tests. addSong ties them together:
 * contentKey derives the key from the file id, the private dxf assembles the file bytes, and
 * writeFile stores them. wrapKey then encrypts the same key under the MD5 of deviceId for the
 * CONTENT_KEY column. Every encryption goes through aes with one fixed IV, so the same inputs
 * always produce the same bytes. db opens a new writable database on each call, and the caller
 * must close it.
 */
package jp.co.alvefen.testutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.TextUtil;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;

/**
 * Songs as the app finds them after a download: a DRM file "&lt;downloadDirectory&gt;/&lt;fileId&gt;.dxf"
 * in the format that jp.co.alvefen.server.drm reads, and a T_DOWNLOAD_PRODUCT row of status 4
 * (licensed) whose CONTENT_KEY column holds the file's content key wrapped for this device.
 * File ids are 8 characters, as the app generates them ("00000001"): the player's server reads
 * the id as the 8 characters of its request path.
 *
 * <pre>
 * .dxf (big-endian u32 fields), every encrypted part AES-128/CBC/PKCS5 with AesCrypto's fixed IV
 * and the content key:
 *   header, 96 bytes: "DRMM", version 1, metadata offset, block data offset, block table offset,
 *     metadata entry count, plain block size, 0, key-check length, key-check bytes
 *     (key check = encrypted [plain file size, 11, "ALVEFEN-DRM"])
 *   block table: per block [data offset (from block data offset), encrypted size, plain size, 0]
 *   metadata: count, then per entry [id (1 title, 2 author, 3 publisher, 4 cover), size,
 *     encrypted [length, bytes]]
 *   block data
 * CONTENT_KEY = Base64(AES(md5(device id), content key)); the device id is the SIM serial, else
 * the subscriber id, else the Wi-Fi MAC without colons (as AudioStreamPlayer reads it).
 * </pre>
 */
public final class TestSongs {

    /** Plain bytes per block; small so that a short test file spans several blocks. */
    public static final int BLOCK_SIZE = 4096;

    /**
     * Used by every aes call: blocks, metadata entries, the key check and the wrapped key.
     */
    private static final byte[] IV = { 0x7, 0x1b, 0x6, 0x10, 0xc, 0x1a, 0xb, 0xf,
            0x4, 0x10, 0x5, 0x2, 0x1a, 0x1e, 0x9, 0x10 };

    private TestSongs() {
    }

    /** The app's writable database. */
    public static SQLiteDatabase db(Context context) {
        return new DRMPlayerDatabase(context).getWritableDatabase();
    }

    /** The content key of a test song: 16 bytes derived from its file id. */
    public static byte[] contentKey(String fileId) {
        // MD5 of "key:00000001" gives 16 bytes, the AES-128 key length. Different ids give
        // different keys, which is how a wrong key is produced in tests.
        return md5(("key:" + fileId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the song's .dxf and its licensed T_DOWNLOAD_PRODUCT row; returns the row as the app
     * reads it.
     */
    public static DownloadProduct addSong(Context context, String fileId, String title, String artist,
            String album, byte[] audio, byte[] cover) {
        // The same key encrypts the file and goes, wrapped, into the row, so the app can unwrap it
        // and open the file.
        byte[] key = contentKey(fileId);
        writeFile(fileId, dxf(title, artist, album, audio, cover, key));
        ContentValues cv = new ContentValues();
        cv.put("FILE_ID", fileId);
        cv.put("STATUS", 4);
        cv.put("UID", "ticket-" + fileId);
        cv.put("PRODUCT_ID", "CP" + fileId);
        cv.put("LICENSE_ID", "LIC" + fileId);
        cv.put("PRODUCT_NAME", title);
        cv.put("PRODUCT_KANA", TextUtil.normalize(title));
        cv.put("ARTIST_NAME", artist);
        cv.put("ARTIST_KANA", TextUtil.normalize(artist));
        cv.put("ALBUM_NAME", album);
        cv.put("ALBUM_KANA", TextUtil.normalize(album));
        cv.put("CONTENT_KEY", wrapKey(context, key));
        // Both sizes are the plain audio length, not the length of the .dxf.
        cv.put("FILE_SIZE", audio.length);
        cv.put("DOWNLOAD_SIZE", audio.length);
        cv.put("DOWNLOAD_DATE", System.currentTimeMillis());
        cv.put("REGISTERED_DATE", System.currentTimeMillis());
        SQLiteDatabase db = db(context);
        // A failed insert throws SQLException instead of returning -1.
        db.insertOrThrow("T_DOWNLOAD_PRODUCT", null, cv);
        // The row is read back before close, so the returned product is complete while the
        // database is shut afterwards.
        DownloadProduct product = new MusicDatabase(db).findProduct(fileId);
        db.close();
        return product;
    }

    /** The bytes of a .dxf holding audio (and cover, may be null) under contentKey; its title is fileId. */
    public static byte[] dxf(String fileId, byte[] audio, byte[] cover, byte[] contentKey) {
        // The file id takes the title slot, and artist and album are null. The metadata thus holds
        // one text entry, plus the cover when it is given.
        return dxf(fileId, null, null, audio, cover, contentKey);
    }

    /** Writes bytes as "&lt;downloadDirectory&gt;/&lt;fileId&gt;.dxf". */
    public static File writeFile(String fileId, byte[] bytes) {
        // An existing file is overwritten, because FileOutputStream truncates it. The mkdirs
        // result is ignored, and any IOException becomes an AssertionError so that the test fails.
        File file = new File(DRMPlayerApplication.downloadDirectory, fileId + ".dxf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The device id as the app derives it (AudioStreamPlayer, ThumbnailCache, ContentDownloadThread). */
    public static String deviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The order is SIM serial, then subscriber id, then Wi-Fi MAC. The first one that is not
        // null wins.
        if (tm.getSimSerialNumber() != null) {
            return tm.getSimSerialNumber();
        }
        if (tm.getSubscriberId() != null) {
            return tm.getSubscriberId();
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A MAC such as 12:34:56:78:9a:bc becomes 123456789abc.
        return wm.getConnectionInfo().getMacAddress().replace(":", "");
    }

    /** CONTENT_KEY column value: the content key wrapped for this device. */
    public static String wrapKey(Context context, byte[] contentKey) {
        // MD5 of the id is 16 bytes and serves as the AES-128 key. A 16-byte content key encrypts
        // to 32 bytes, because PKCS5 adds a full padding block, and Base64 turns that into 44
        // characters.
        byte[] wrapped = aes(md5(deviceId(context).getBytes()), contentKey);
        return Base64.getEncoder().encodeToString(wrapped);
    }

    private static byte[] dxf(String title, String artist, String album, byte[] audio, byte[] cover,
            byte[] key) {
        // Ids 1 to 3 follow the order of texts. Null texts are skipped, so the ids present need
        // not be contiguous.
        List<byte[]> entries = new ArrayList<byte[]>();
        String[] texts = { title, artist, album };
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                entries.add(entry(i + 1, texts[i].getBytes(StandardCharsets.UTF_8), key));
            }
        }
        if (cover != null) {
            entries.add(entry(4, cover, key));
        }
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        meta.writeBytes(u32(entries.size()));
        for (byte[] e : entries) {
            meta.writeBytes(e);
        }
        // Ceiling division: 13288 bytes give (13288 + 4095) / 4096 = 4 blocks. Empty audio gives
        // none.
        int blocks = (audio.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b = 0; b < blocks; b++) {
            // Every block but the last is full; for 13288 bytes the last is 13288 - 3 * 4096 =
            // 1000.
            int plain = Math.min(BLOCK_SIZE, audio.length - b * BLOCK_SIZE);
            // Each block is a separate CBC run from the same IV, so any block decrypts on its own.
            // Padding makes 4096 bytes encrypt to 4112 and 1000 bytes to 1008.
            byte[] enc = aes(key, java.util.Arrays.copyOfRange(audio, b * BLOCK_SIZE, b * BLOCK_SIZE + plain));
            // Offsets count from the start of block data and are taken before this block is
            // appended: block 0 is at 0, block 1 at 4112.
            table.writeBytes(u32(data.size()));
            table.writeBytes(u32(enc.length));
            table.writeBytes(u32(plain));
            // Each table row is four u32 fields, 16 bytes, so four blocks give a 64-byte table.
            table.writeBytes(u32(0));
            data.writeBytes(enc);
        }
        byte[] sig = "ALVEFEN-DRM".getBytes(StandardCharsets.US_ASCII);
        // 8 + 11 = 19 plain bytes encrypt to 32.
        byte[] check = aes(key, ByteBuffer.allocate(8 + sig.length).putInt(audio.length).putInt(sig.length)
                .put(sig).array());
        // The file stores the table, then the metadata, then the block data, all at absolute
        // offsets. With four blocks, the table spans 96-159 and the metadata starts at 160.
        int tableOffset = 96;
        int metaOffset = tableOffset + table.size();
        int dataOffset = metaOffset + meta.size();
        // "DRMM" and eight ints use 36 bytes, and the 32-byte check brings this to 68. The
        // remainder of the 96 bytes stays zero.
        ByteBuffer header = ByteBuffer.allocate(96);
        header.put("DRMM".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(metaOffset).putInt(dataOffset)
                .putInt(tableOffset).putInt(Math.max(1, entries.size())).putInt(BLOCK_SIZE).putInt(0)
                .putInt(check.length).put(check);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(table.toByteArray());
        out.writeBytes(meta.toByteArray());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private static byte[] entry(int id, byte[] value, byte[] key) {
        // The value is length-prefixed and encrypted, while the id and encrypted size stay plain.
        // An 8-byte title becomes 12 plain bytes, then 16 encrypted, for a 24-byte entry.
        byte[] enc = aes(key, ByteBuffer.allocate(4 + value.length).putInt(value.length).put(value).array());
        return ByteBuffer.allocate(8 + enc.length).putInt(id).putInt(enc.length).put(enc).array();
    }

    private static byte[] u32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static byte[] aes(byte[] key, byte[] plain) {
        try {
            // A new Cipher is made for each call, and any failure surfaces as an AssertionError.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
