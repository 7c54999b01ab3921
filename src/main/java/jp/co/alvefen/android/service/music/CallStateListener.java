/*
 * Relays phone call state changes to RingerService. Unless the application says to ignore them, it
 * stamps the service's callStartTime with the current time, then calls onIdle, onRinging or
 * onOffhook for the idle, ringing and off-hook states.
 */
package jp.co.alvefen.android.service.music;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.co.alvefen.android.music.DRMPlayerApplication;

/**
 * 着信状態の変化を通知するリスナ。
 */
final class CallStateListener extends PhoneStateListener {
  /**
   * Receives both the timestamp and the per-state callbacks; set once in the constructor.
   */
  final RingerService service;

  CallStateListener(final RingerService service) {
    this.service = service;
  }

  @Override
  public final void onCallStateChanged(final int state, final String incomingNumber) {
    if (DRMPlayerApplication.isPhoneStateIgnored()) {
      return; // アプリ側の指定により着信状態の変化を処理しない
    }

    Log.v("#######", "TelephonyManager.onCallStateChanged " + System.currentTimeMillis());
    // 着信状態が切り替わった時に切り替わった時刻記録
    service.callStartTime = System.currentTimeMillis();
    Log.d("#######", "TelephonyManager.CALL_STATE_CHANGE " + service.callStartTime);
    // The time is written before dispatch, so the handlers can read when this change happened; any
    // other state value updates the time but calls nothing.
    switch (state) {
    case TelephonyManager.CALL_STATE_IDLE: // 着信処理終了
      service.onIdle();
      break;
    case TelephonyManager.CALL_STATE_RINGING: // 着信中
      service.onRinging();
      break;
    case TelephonyManager.CALL_STATE_OFFHOOK: // 着話中
      service.onOffhook();
      break;
    }
  }

}
