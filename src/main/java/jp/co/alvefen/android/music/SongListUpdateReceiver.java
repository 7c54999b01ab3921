/*
 * Handles two kinds of broadcast. Contents-list insert and delete actions are forwarded, with the
 * artist name, album name and file id extras, to SongListUpdateService under the same action. A
 * download-failure action turns a known error code into a message and posts a notification that,
 * when tapped, opens DownloadedMusicPlayList with that message.
 */
package jp.co.alvefen.android.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.service.music.SongListUpdateService;

/**
 * コンテンツ一覧の追加・削除と、ダウンロード失敗を受け取るレシーバクラスです。
 * 
 */
public class SongListUpdateReceiver extends BroadcastReceiver {


	@Override
	/**
	 * 　コンテンツ一覧の更新とダウンロード失敗のイベントを処理する。
	 * 
	 * @param context
	 * @param intent
	 */
	public void onReceive(Context context, Intent intent) {

		String action =  intent.getAction();

		if(("jp.cmbox.sp.music.contentslist.delete".equals(action))|("jp.cmbox.sp.music.contentslist.insert".equals(action))){
			
			Intent sbIntent = new Intent(context,SongListUpdateService.class);
			sbIntent.setAction(action);
			sbIntent.putExtra("extraArtistName", intent.getStringExtra("extraArtistName"));
			sbIntent.putExtra("extraAlbumName", intent.getStringExtra("extraAlbumName"));
			sbIntent.putExtra("extraFileId", intent.getStringExtra("extraFileId"));
			context.startService(sbIntent);
		}
		
		else if("jp.co.alvefen.android.download.faliure".equals(action)) {
			
			// A missing error code reads as 200, which matches no case, so nothing is posted; the
			// same holds for every code other than -1, -2 and -3.
			int errorCode = intent.getIntExtra("extraErrorCode", 200);
			
			//ダイアログ表示用タイトルクラスを生成
			Intent titleIntent = new Intent(context, DownloadedMusicPlayList.class);
			
			switch(errorCode)
			{
				case -2:
					//ダイアログのメッセージ入れる。
					titleIntent.putExtra("extraErrorMessage",context.getString(R.string.connection_error));
					break;
				case -3:
					titleIntent.putExtra("extraErrorMessage",context.getString(R.string.data_save_error));
					break;
				case -1:
					String	musicTitle = intent.getStringExtra("extraContentsName");
					titleIntent.putExtra("extraErrorMessage", String.format(context.getString(R.string.contents_expired), musicTitle));
					break;
				default:return;
			}
			
			titleIntent.putExtra("extraLaunchNotificationError", true);
			//FLAG_ACTIVITY_CLEAR_TOP を付与すると新しくActivityが作られず既存のものが起動される。
			titleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			String	contentsName = intent.getStringExtra("extraContentsName");
			String  strContentId = intent.getStringExtra("extraFileId");
			
			// The file id is both the pending intent's request code and the notification id, so a
			// later failure for the same file replaces the earlier notification. A missing or
			// non-numeric id falls back to 0, which all such failures share.
			int reqId  = 0;
			
			try {
				reqId = Integer.parseInt(strContentId);
			} catch (NumberFormatException ex) {
			}
			
			// FLAG_CANCEL_CURRENT drops any pending intent with the same request code, so a tap
			// delivers this failure's message rather than an older one.
			PendingIntent resultsPending = PendingIntent.getActivity(context, reqId, titleIntent, 
					PendingIntent.FLAG_CANCEL_CURRENT);
			
			Notification  notify = new Notification(jp.cmbox.sp.music.R.drawable.notify_error, context.getString(R.string.app_name), System.currentTimeMillis());
			// Tapping the notification also removes it.
			notify.flags     =Notification.FLAG_AUTO_CANCEL;
			notify.setLatestEventInfo(context, contentsName,context.getString(R.string.download_error_message), resultsPending);
			
			NotificationManager nm  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(reqId, notify);
			
		}

	}

}
