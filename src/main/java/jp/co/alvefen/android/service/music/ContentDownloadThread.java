/*
 * Downloads one protected music file into the download directory, obtains its content key from a
 * license service, then reads its embedded tags into the product record. run() drives the
 * sequence: it loads the DownloadProduct row, downloads or resumes the file unless it is already
 * present, calls requestContentKey() and then applyContentInfo(), and reports each stage through
 * broadcast intents. The product's status field carries the progress stage in its low 16 bits (1
 * downloading, 2 downloaded, 3 key requested, 4 key stored) and a failure flag in bit 31. Every
 * failure is mapped to a numeric error code and broadcast, and the listener is told when the
 * thread ends normally.
 */
package jp.co.alvefen.android.service.music;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.ProductNotFoundException;
import jp.co.alvefen.android.data.TextUtil;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.crypto.AesCrypto;
import jp.co.alvefen.crypto.DecryptException;
import jp.co.alvefen.http.HttpRequest;
import jp.co.alvefen.server.drm.DrmFile;
import jp.co.alvefen.server.drm.DrmKeyException;
import jp.co.alvefen.server.drm.InvalidDrmFileException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles exactly one content id, and all of its work happens inside run() on this
 * thread.
 */
public final class ContentDownloadThread extends Thread {
    private Context context          = null;
    private String  contentId        = null;
    
    /**
     * Called from the end of run() after a successful finish or a handled failure; it is skipped
     * when an unexpected Throwable is rethrown.
     */
    private DownloadListener listener = null;
    
    /**
     * Checked between read chunks in the download loop; once true, the partial file and byte count
     * are kept and the product is marked failed.
     */
    private boolean cancelled       = false;
    /**
     * Starts at 200 and is overwritten only when a server reply is rejected, so an HttpException
     * thrown for another reason (an incomplete download) falls to the default branch of the error
     * switch in run().
     */
    private int     lastStatusCode  = HttpStatus.SC_OK; 
    
    public ContentDownloadThread(final Context context, 
                                 final String  contentId,
                                 final DownloadListener listener) 
    {
        this.context       = context;
        this.contentId     = contentId;
        this.listener      = listener;
        
        return;
    }

    /**
     * Asks the license service for this product's content key, bound to a device identifier, and
     * stores the returned key string in the product row. Any failure propagates to run(), which
     * maps it to an error code and marks the product failed.
     */
    private void requestContentKey(final MusicDatabase musicDb, 
                                   final DownloadProduct product)
        throws HttpException, IOException, JSONException, DrmKeyException 
    {
        String key = null;
        
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final WifiManager      wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            
            String macAddress = wm.getConnectionInfo().getMacAddress();
            String simSerial  = tm.getSimSerialNumber();
            String telId      = tm.getSubscriberId();
             
            // Identifier precedence: SIM serial first, then subscriber id, and the Wi-Fi MAC
            // address only when neither exists and the application allows it.
            if (simSerial != null || telId != null) {
                if (simSerial != null) {
                    key = simSerial;
                } else {
                    key = telId;
                }
            } else {
                if (DRMPlayerApplication.useMacAddressAsId()) {
                    // Colons are removed, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                    String[] splitAddress = macAddress.split(":");
                    StringBuffer sb = new StringBuffer();
                    for (String one : splitAddress) {
                        sb.append(one);
                    }
                    key = sb.toString();
                }
            }
            
            // With no usable identifier no request is sent; run() reports this as error code -3.
            if (key == null) {
                throw new DrmKeyException();
            }

            // Stage 3 is saved and broadcast before the request goes out, so a failure later in
            // this method leaves the product at stage 3 with the failure flag set.
            product.setStatus(3);
            musicDb.updateStatus(product);
            
            {
                Intent statusIntent = new Intent("jp.co.alvefen.android.download.contentkey");
                statusIntent.putExtra("extraFileId", product.getFileId());
                context.sendBroadcast(statusIntent);
            }

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setDefaultConnectionTimeout();
            httpRequest.setDefaultSocketTimeout();
            
            httpRequest.setUserAgent(DRMPlayerApplication.userAgent);
            httpRequest.addHeader("Pragma", "no-cache");

            // The form sends the product's album value as "lid" and its title value as "token",
            // together with the device identifier as "key".
            PostMethod method = new PostMethod("https://license.musicshop.example/api/v1/user/right");
            method.setRequestBody(
                    new NameValuePair[]{
                            new NameValuePair("lid",   product.getAlbum()),
                            new NameValuePair("key",   key),
                            new NameValuePair("token", product.getTitle()),
                            });

            int statusCode = httpRequest.execute(method);
            // The rejected status is saved so run() can tell permanent refusals (code -1) from
            // other server errors (code -2).
            if (statusCode != HttpStatus.SC_OK) {
                lastStatusCode = statusCode;
                throw new HttpException("HRC = " + statusCode);
            }

            /*
             * 応答からキーの内容を取り出す
             */
            {
                // The body is decoded with the platform default charset, and a missing
                // "content-key" member throws JSONException, which run() reports as -3.
                byte[] encodedKeyData = method.getResponseBody();
                
                JSONObject jsonObject = new JSONObject(new String(encodedKeyData));
                String plainKey = jsonObject.getString("content-key");
                
                // The key string is kept in the mime type field, which applyContentInfo() later
                // reads back to decrypt it. Stage 4 and the update time are written in the same
                // updateDownloadInfo() call.
                product.setMimeType(plainKey);
                product.setStatus(4);
                product.setUpdateDate(new Date());
                
                musicDb.updateDownloadInfo(product);
            }

        } catch (HttpException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (JSONException e) {
            throw e;
        }
        
        return;
    }
    
    /**
     * Opens the downloaded file with the decrypted content key and copies its title, author and
     * publisher tags into the product's song, artist and album fields. When no device identifier
     * is found or decryption fails, it returns without changing anything, and run() still reports
     * completion.
     */
    private void applyContentInfo(final MusicDatabase musicDb, 
                                  final DownloadProduct product)
        throws FileNotFoundException, DrmKeyException, IOException, InvalidDrmFileException
    {
        // Builds the same path run() wrote the download to: download directory, file id, ".dxf"
        // extension.
        String filepath = String.format("%s/%s.%s", 
                                        DRMPlayerApplication.downloadDirectory,
                                        product.getFileId(),
                                        "dxf");
        
        String key = null;
        
        {
            // The identifier must be derived exactly as in requestContentKey(), because the stored
            // key string can only be decrypted with the same value.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final WifiManager      wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            
            String macAddress = wm.getConnectionInfo().getMacAddress();
            String simSerial  = tm.getSimSerialNumber();
            String telId      = tm.getSubscriberId();
            
            if (simSerial != null || telId != null) {
                if (simSerial != null) {
                    key = simSerial;
                } else {
                    key = telId;
                }
            } else {
                if (DRMPlayerApplication.useMacAddressAsId()) {
                    String[] splitAddress = macAddress.split(":");
                    StringBuffer sb = new StringBuffer();
                    for (String one : splitAddress) {
                        sb.append(one);
                    }
                    key = sb.toString();
                }
            }
        }
        
        // Unlike requestContentKey(), a missing identifier here is not an error; the metadata is
        // simply left as it was.
        if (key == null) {
            return;
        }

        byte[] keyBytes = null;
        
        try {
            // Decodes the Base64 key string kept in the mime type field and decrypts it with the
            // device identifier, giving the raw key bytes for DrmFile.
            keyBytes = AesCrypto.decryptBase64(product.getMimeType(), key);
        } catch (DecryptException e) {
            return;
        }
        
        // A damaged or mismatched file surfaces here or in the tag getters as
        // InvalidDrmFileException or IOException, which run() reports as -3.
        DrmFile cryptoFile = new DrmFile(filepath, true, keyBytes);

        String title  = cryptoFile.getTitle();
        String artist = cryptoFile.getAuthor();
        String album  = cryptoFile.getPublisher();
        
        // Only non-empty tags overwrite the stored names, so a file with a blank tag keeps
        // whatever name the row already held. Each name also gets a normalized copy in its kana
        // field.
        if (title != null && title.length() != 0) {
            product.setSongTitle(title);
            product.setSongTitleKana(TextUtil.normalize(title));
        }
        if (artist != null && artist.length() != 0) {
            product.setArtistName(artist);
            product.setArtistKana(TextUtil.normalize(artist));
        }
        if (album != null && album.length() != 0) {
            product.setAlbumName(album);
            product.setAlbumKana(TextUtil.normalize(album));
        }

        // Persisted before run() broadcasts completion, so receivers of the playlist broadcast see
        // the updated names.
        musicDb.updateProductInfo(product);
        
        return;
    }
    
    /**
     * Runs the whole pipeline and always closes the database in the outer finally block. Every
     * checked failure is caught here, reported once with a "faliure" broadcast, and the product's
     * status gets the failure flag so that the stage it reached is kept.
     */
    @Override
    public synchronized void run() {
        DRMPlayerDatabase aDbHelper    = null;
        SQLiteDatabase    aDb          = null;
        MusicDatabase     musicDb      = null;
        DownloadProduct   product      = null;
        
        GetMethod   method            = null;
        InputStream inputStream       = null;
        boolean     resume            = false;
        
        RandomAccessFile aRAF   = null;

        try {
            try {
                aDbHelper     = new DRMPlayerDatabase(context);
                aDb           = aDbHelper.getWritableDatabase();
                // All writes in this run go through musicDb on this single writable connection.
                musicDb       = new MusicDatabase(aDb);

                // Throws ProductNotFoundException when no row exists for contentId; product then
                // stays null, which the matching catch handles.
                product = new DownloadProduct(aDb, contentId);
                // The mask drops the failure flag and any other high bits, so a product that
                // failed while downloading (0x80000001) yields 1 and is downloaded again, while
                // one that failed at the key step (0x80000003) yields 3 and skips straight to the
                // key request.
                int status = product.getStatus() & 0xFFFF;

                // Stages 0 and 1 mean the file is not known to be complete; any later stage skips
                // the download but still runs the key and metadata steps below.
                if (status <= 1) {
                    // A file whose recorded bytes already reach the known total is not fetched
                    // again; only the start broadcast and a 100 percent progress broadcast are
                    // sent.
                    if (product.getTotalSize() != 0 && product.getDownloadedSize() != 0 && product.getDownloadedSize() >= product.getTotalSize()) {
                        {
                            Intent statusIntent = new Intent("jp.co.alvefen.android.download.start");
                            statusIntent.putExtra("extraFileId", product.getFileId());
                            context.sendBroadcast(statusIntent);
                        }

                        {
                            Intent progressIntent = new Intent("jp.co.alvefen.android.download.progress");
                            progressIntent.putExtra("extraFileId", product.getFileId());
                            progressIntent.putExtra("extraProgress", 100);
                            context.sendBroadcast(progressIntent);
                        }
                    } else {
                        HttpRequest httpRequest = new HttpRequest();
                        httpRequest.setDefaultConnectionTimeout();
                        httpRequest.setDefaultSocketTimeout();

                        httpRequest.setUserAgent(DRMPlayerApplication.userAgent);
                        httpRequest.addHeader("Pragma", "no-cache");

                        // The product's artist value is used both as the file name in the download
                        // path and as the "cid" query parameter.
                        String filepath = String.format("http://download.musicshop.example/servlet/drm/download/%s.dxf", 
                                                        product.getArtist());

                        method = new GetMethod(filepath);
                        method.setQueryString(
                                new NameValuePair[]{new NameValuePair("lic",   product.getAlbum()),
                                                    new NameValuePair("cid",   product.getArtist()),
                                                    new NameValuePair("token", product.getTitle()),
                                                    });

                        // A nonzero byte count means an earlier attempt left a partial file, so
                        // only the remainder is requested. With 4096 bytes of 10000 saved, the
                        // header is "bytes=4096-9999".
                        if (product.getDownloadedSize() != 0) {
                            resume = true;
                            httpRequest.addHeader("Range", 
                                                  String.format("bytes=%d-%d", 
                                                                product.getDownloadedSize(), 
                                                                product.getTotalSize() - 1));
                        }

                        {
                            Intent statusIntent = new Intent("jp.co.alvefen.android.download.start");
                            statusIntent.putExtra("extraFileId", product.getFileId());
                            context.sendBroadcast(statusIntent);
                        }

                        // Stage 1 is saved before the request, so an interruption from here on
                        // leaves a row that the mask above sends back into this branch.
                        product.setStatus(1);
                        musicDb.updateStatus(product);

                        try {
                            filepath = String.format("%s/%s.%s",
                                                     DRMPlayerApplication.downloadDirectory, product.getFileId(),
                                                     "dxf");

                            File aFile = new File(filepath);
                            File aFileDir = aFile.getParentFile();
                            // Creates the download directory on first use; if it cannot be
                            // created, the IOException is reported as error code -3.
                            if (!aFileDir.exists()) {
                                if (!aFileDir.mkdirs()) {
                                    throw new IOException("CDE [" + aFileDir.getAbsolutePath()
                                                          + "]");
                                }
                            }

                            {
                                int statusCode = httpRequest.execute(method);
                                // 200 is always accepted and 206 only for a resumed request; any
                                // other code is saved in lastStatusCode and becomes an
                                // HttpException.
                                if (statusCode != HttpStatus.SC_OK && 
                                    ! (resume && statusCode == HttpStatus.SC_PARTIAL_CONTENT))
                                {
                                    lastStatusCode = statusCode;
                                    throw new HttpException("HRC = " + statusCode);
                                }
                                if (resume && statusCode == HttpStatus.SC_OK) {
                                    // the whole file came back, so it is written from the start
                                    product.addDownloadedSize(-product.getDownloadedSize());
                                }
                            }

                            // The total is taken from the first response's Content-Length and
                            // never updated afterwards, so on a resumed 206 reply the stored full
                            // size is kept instead of the shorter partial length.
                            if (product.getTotalSize() == 0) {
                                product.setTotalSize(method.getResponseContentLength());
                            }

                            byte[] buffer = new byte[1024 * 10];

                            inputStream = method.getResponseBodyAsStream();
                            // "rw" opens the existing partial file without truncating it, and the
                            // seek places new bytes right after the saved ones; after a 200 reset
                            // the seek goes to 0 and the file is overwritten from the start.
                            aRAF = new RandomAccessFile(aFile, "rw");
                            aRAF.seek(product.getDownloadedSize());

                            int receivedLen = 0;
                            int newPercent  = 0;
                            int percent     = 0;

                            while ((receivedLen = inputStream.read(buffer)) != -1) {
                                // Cancellation is checked before writing, so the chunk just read
                                // is dropped and the saved byte count still matches what is on
                                // disk.
                                if (cancelled) {
                                    break;
                                }

                                aRAF.write(buffer, 0, receivedLen);
                                product.addDownloadedSize(receivedLen);

                                if (!cancelled) {
                                    // Progress is the integer percentage of the stored total; 5120
                                    // of 10240 bytes gives 50. A broadcast is sent only when that
                                    // value changes, so at most about a hundred go out per
                                    // download.
                                    newPercent = (int) ((float) product.getDownloadedSize() / (float) product.getTotalSize() * 100.0);
                                    if (newPercent != percent) {
                                        percent = newPercent;
                                        Intent progressIntent = new Intent("jp.co.alvefen.android.download.progress");
                                        progressIntent.putExtra("extraFileId", product.getFileId());
                                        progressIntent.putExtra("extraProgress", percent);
                                        context.sendBroadcast(progressIntent);
                                    }
                                }
                            }

                            // Aborting releases the HTTP connection without reading the rest of
                            // the body.
                            if (cancelled) {
                                method.abort();
                            }

                            // A short stream or a cancel leaves fewer bytes than the total, which
                            // is marked failed and thrown as HttpException; because lastStatusCode
                            // is still 200, it is reported as -2.
                            if (product.getDownloadedSize() >= product.getTotalSize()) {
                                product.setStatus(2);                            
                                musicDb.updateStatus(product);
                            } else {
                                product.setStatus(product.getStatus() | 0x80000000);
                                musicDb.updateStatus(product);
                                throw new HttpException("DLS = " + product.getDownloadedSize());
                            }
                        } finally {
                            // Sizes are saved even after a failure so the next run can resume from
                            // the downloaded byte count with a Range request.
                            musicDb.updateFileSizes(product);

                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (aRAF != null) {
                                try {
                                    aRAF.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (!cancelled) {
                            // Reports the final percentage once more after the loop, normally 100
                            // for a finished download.
                            int finalPercent = (int) ((float) product.getDownloadedSize() / (float) product.getTotalSize() * 100.0);
                            Intent progressIntent = new Intent("jp.co.alvefen.android.download.progress");
                            progressIntent.putExtra("extraFileId", product.getFileId());
                            progressIntent.putExtra("extraProgress", finalPercent);
                            context.sendBroadcast(progressIntent);
                        }
                    }
                }
                
                // Both steps run for every product that gets here, including ones already past
                // stage 2, so a product whose key was already stored asks for it again.
                requestContentKey(musicDb, product);
                applyContentInfo(musicDb, product);

                // Broadcast only after the key and metadata steps, so a failure there produces a
                // "faliure" broadcast instead.
                Intent intent = new Intent("jp.co.alvefen.android.download.complete");
                intent.putExtra("extraFileId", product.getFileId());
                context.sendBroadcast(intent);
                
                // Sends the album and artist names, which may have just been filled in by
                // applyContentInfo(), to playlist receivers.
                final Intent playlistIntent = new Intent();
                playlistIntent.setAction("jp.cmbox.sp.music.contentslist.insert");
                playlistIntent.putExtra("extraAlbumName", product.getAlbumName());
                playlistIntent.putExtra("extraArtistName", product.getArtistName());
                context.sendBroadcast(playlistIntent);
            } catch (SQLiteException e) {
                // SQLite errors can occur before the product row is loaded, so this handler and
                // the ProductNotFoundException one must check product for null.
                e.printStackTrace();
                
                // product and musicDb are still null when the database did not open
                if (product != null) {
                    product.setStatus(product.getStatus() | 0x80000000);
                    musicDb.updateStatus(product);
                }

                // These two handlers report contentId rather than the product's file id, because
                // product may not exist; error code -3 marks a local failure.
                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", contentId);
                intent.putExtra("extraErrorCode", -3);
                if (product != null && product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else if (product != null) {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (ConnectException e) {
                e.printStackTrace();
                
                // Connection refusals, unknown hosts and both kinds of timeout are all reported as
                // -2, a network failure.
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -2);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -2);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -2);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -2);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (HttpException e) {
                e.printStackTrace();
                
                int errcode;
                
                // Redirects, bad requests, forbidden, not found and gone replies are reported as
                // -1; every other status, and the 200 kept when the download came up short, as -2.
                switch (lastStatusCode) {
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_FORBIDDEN:
                case HttpStatus.SC_NOT_FOUND:
                case HttpStatus.SC_GONE:
                    errcode = -1;
                    break;
                default: 
                    errcode = -2;
                    break;
                }
                
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", errcode);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                
                // Storage and stream errors, including a download directory that could not be
                // created, are reported as -3.
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -3);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (DrmKeyException e) {
                e.printStackTrace();
                
                // Reached when requestContentKey() finds no device identifier.
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -3);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (ProductNotFoundException e) {
                e.printStackTrace();
                
                // product is null when its row could not be read
                if (product != null) {
                    product.setStatus(product.getStatus() | 0x80000000);
                    musicDb.updateStatus(product);
                }

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                // Uses contentId because the row for this content could not be loaded.
                intent.putExtra("extraFileId", contentId);
                intent.putExtra("extraErrorCode", -3);
                if (product != null && product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else if (product != null) {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (InvalidDrmFileException e) {
                e.printStackTrace();
                
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -3);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
                
                // Reached when the license reply is not valid JSON or has no "content-key" member.
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                intent.putExtra("extraErrorCode", -3);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);
            } catch (Throwable e) {
                // unexpected failure: report it, then let it propagate without notifying the listener
                product.setStatus(product.getStatus() | 0x80000000);
                musicDb.updateStatus(product);

                Intent intent = new Intent("jp.co.alvefen.android.download.faliure");
                intent.putExtra("extraFileId", product.getFileId());
                // Code 0 sets this case apart from every failure the handlers above classify.
                intent.putExtra("extraErrorCode", 0);
                if (product.getSongTitle() != null && product.getSongTitle().length() != 0) {
                    intent.putExtra("extraContentsName", product.getSongTitle());
                } else {
                    intent.putExtra("extraContentsName", product.getArtist());
                }
                context.sendBroadcast(intent);

                throw e;
            }
        } finally {
            // A failure to close the connection is only logged so the helper below is still
            // closed.
            try {
                if (aDb != null) {
                    aDb.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            aDbHelper.close();
        }

        // Reached only when no exception left the outer try, meaning success or a failure handled
        // above.
        listener.onDownloadFinished(contentId);

        return;
    }
}
