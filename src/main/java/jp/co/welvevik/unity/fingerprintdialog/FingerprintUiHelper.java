/*
 * Runs one fingerprint authentication session through FingerprintManagerCompat and shows each
 * event on an icon and a text view, reporting results both to the Callback and to the Unity
 * receiver object. startListening opens the session with a new CancellationSignal; stopListening
 * cancels it and sets mSelfCancelled so the resulting error is not shown. Errors, help and
 * failures go through showError, and mResetErrorTextRunnable restores the hint
 * ERROR_TIMEOUT_MILLIS later. On success the owner and Unity are notified only after
 * SUCCESS_DELAY_MILLIS, once the success icon and text have been on screen.
 */
package jp.co.welvevik.unity.fingerprintdialog;

import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {

    /**
     * Used both for how long an error text stays before being reset and for the wait before the
     * owner's onError.
     */
    static final long ERROR_TIMEOUT_MILLIS = 1600;
    static final long SUCCESS_DELAY_MILLIS = 1300;


    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private final FingerprintManagerCompat mFingerprintManager;
    /**
     * Non-null only from startListening until stopListening.
     */
    private CancellationSignal mCancellationSignal;

    private boolean mSelfCancelled;

    /**
     * Constructor for {@link FingerprintUiHelper}.
     */
    FingerprintUiHelper(FingerprintManagerCompat fingerprintManager,
                        ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * FingerprintManager auth可能か判定
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * FingerprintManagerの指紋認証開始
     * isFingerprintAuthAvailable()で指紋認証が利用不可の場合は失敗を通知して終了する
     */
    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        // When hardware or enrolled fingers are missing, Unity receives "AuthDisable" and no
        // signal is created, so a later stopListening does nothing.
        if (!isFingerprintAuthAvailable()) {
            //FingerprintManagerの指紋認証利用不可の場合は失敗通知を行い、終了
            UnityPlayer.UnitySendMessage("BiometricsCallbackReceiver", "receiveAuthenticationResult", "AuthDisable");
            showError(mIcon.getResources().getString(
                    R.string.fingerprint_unavailable));
            return;
        }
        mCancellationSignal = new CancellationSignal();
        // Cleared for each new session so that errors from this session are shown again.
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, 0 /* flags */, mCancellationSignal, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    /**
     * FingerprintManagerの指紋認証キャンセル
     */
    public void stopListening() {
        // The null check makes repeated or early calls harmless.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        //キャンセルは正常ケースとする
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            return;
        }
        //自身によるキャンセルはエラーとしない（＝正常終了とする）
        if (!mSelfCancelled) {
            showError(errString);
            //ERROR_TIMEOUT_MILLIS後に、呼び出し元のonError()をコールする。
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages only update the display; the session keeps listening, and neither Unity
        // nor the owner is told.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // The session stays open, so the user can try again; only Unity is told of each failed
        // attempt.
        showError(mIcon.getResources().getString(
                R.string.fingerprint_not_recognized));
        //Failedの場合は続けて認証してよいことにするので、ここではUnityに通知のみ行う
        UnityPlayer.UnitySendMessage("BiometricsCallbackReceiver", "receiveAuthenticationResult", "AuthFailed");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Removes any pending reset so that it cannot replace the success text with the hint.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The owner is notified first, then Unity with "Success", both
                // SUCCESS_DELAY_MILLIS after the match.
                mCallback.onAuthenticated();
                UnityPlayer.UnitySendMessage("BiometricsCallbackReceiver", "receiveAuthenticationResult", "Success");
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color));
        // Removing the previous reset before posting a new one keeps a single reset pending; for
        // example, errors 1000 ms apart leave the text visible until 1600 ms after the second.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public interface Callback {

        void onAuthenticated();

        void onError();
    }
}
