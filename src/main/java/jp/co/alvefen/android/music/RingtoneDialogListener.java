/*
 * Handles the ringtone dialog choice. Index 0, 1 or 2 assigns the activity's playing file in the
 * database as the call, SMS or e-mail ringer, then shows the matching toast. Any other index does
 * nothing.
 */
package jp.co.alvefen.android.music;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.widget.Toast;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;

/**
 * 着信音設定ダイアログ用リスナ
 */
final class RingtoneDialogListener implements DialogInterface.OnClickListener {

    final MediaPlayerActivity activity;

    RingtoneDialogListener(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * ダイアログの着信音選択後の実際の処理
     */
    @Override
    public final void onClick(DialogInterface dialog, int item) {
        // A new MusicDatabase wraps the activity's open database on every click.
        MusicDatabase musicDatabase = new MusicDatabase(this.activity.database);
        DRMPlayerApplication app = (DRMPlayerApplication) this.activity.getApplication();
        // Each case number is the position of the chosen dialog item, so reordering the dialog's
        // items means reordering these cases.
        switch (item) {
            case 0: // 電話着信音
                // findProduct looks up the product for the playing file id, and assignRinger
                // stores it under the given ringer type string.
                musicDatabase.assignRinger(musicDatabase.findProduct(this.activity.getPlayingFileId()), "RingerVoice");
                try {
                    // Only the call ringtone is reported to the ringer service. A RemoteException
                    // is just logged, and the toast below still shows.
                    app.getRingerService().reloadRinger();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Toast.makeText(this.activity, R.string.message_set_call_ringtone, Toast.LENGTH_LONG).show();
                break;

            case 1: // SMS着信音
                musicDatabase.assignRinger(musicDatabase.findProduct(this.activity.getPlayingFileId()), "RingerSms");
                Toast.makeText(this.activity, R.string.message_set_sms_ringtone, Toast.LENGTH_LONG).show();
                break;

            case 2: // E-Mail着信音
                musicDatabase.assignRinger(musicDatabase.findProduct(this.activity.getPlayingFileId()), "RingerMail");
                Toast.makeText(this.activity, R.string.message_set_e_mail_ringtone, Toast.LENGTH_LONG).show();
                break;
        }

    }
}
