/*
 * Entry point called from Unity that checks fingerprint support and permission and then shows the
 * fingerprint dialog fragment. The static nd is a fragment with no view, attached to the activity
 * so that it can request the permission and receive the answer in onRequestPermissionsResult.
 * check attaches a new one whenever the activity differs from the last one. Outcomes that do not
 * open the dialog are sent as strings to the Unity receiver object.
 */
package jp.co.welvevik.unity.fingerprintdialog;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 指紋認証の権限確認と指紋認証ダイアログの表示を行うフラグメント
 */
public class NativeFingerprintDialog extends Fragment {

    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    private static final String TAG = NativeFingerprintDialog.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult; answers carrying any other code are ignored.
     */
    public static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;

    /**
     * The instance added to the activity last checked; it requests the permission and so receives
     * the result.
     */
    static NativeFingerprintDialog nd = new NativeFingerprintDialog();


    public static void checkFingerprintPermission(final Activity activity) {
        Log.d("[Unity]", "checkFingerprintPermission");

        // Runtime permissions and the fingerprint API start at API level 23, so older devices get
        // "API23Error" and no fragment is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nd.check(activity);
        } else {//APIレベル23未満は、指紋認証は不可とする
            Log.d("[Unity]", "Android 6未満なので、指紋認証不可");
            UnityPlayer.UnitySendMessage("BiometricsCallbackReceiver", "receiveAuthenticationResult", "API23Error");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void check(final Activity activity) {
        Log.d("[Unity]", "check_PERMISSION");
        // The answer to a request reaches only a fragment added to this activity.
        if (nd.getActivity() != activity) {
            nd = new NativeFingerprintDialog();
            activity.getFragmentManager().beginTransaction().add(nd, TAG).commit();
            // Executing the transaction now attaches nd before requestPermissions is called below,
            // because a fragment that is not attached cannot request permissions.
            activity.getFragmentManager().executePendingTransactions();
        }
        // If the permission is already granted, the dialog opens at once with no request.
        if (ContextCompat.checkSelfPermission(activity, permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            Log.d("[Unity]", "check_ok");
            showFingerprint(activity);
        } else {
            Log.d("[Unity]", "check_ng");
            // When a rationale is due, the request is made only after the user taps OK in the
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.USE_FINGERPRINT)) {
                Log.d("[Unity]", "shouldShowRequestPermissionRationale: true");
                new AlertDialog.Builder(activity)
                        .setTitle("指紋認証情報の取得許可")
                        .setMessage("このアプリではユーザーの識別に指紋認証を使用します")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request goes through nd so that the answer comes back to the
                                // fragment and not to the activity.
                                nd.requestPermissions(
                                        new String[]{permission.USE_FINGERPRINT}, FINGERPRINT_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .create()
                        .show();
            } else {
                Log.d("[Unity]", "shouldShowRequestPermissionRationale: false");
                nd.requestPermissions(
                        new String[]{permission.USE_FINGERPRINT},
                        FINGERPRINT_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("[Unity]", "onRequestPermissionsResult");
        if (requestCode == FINGERPRINT_PERMISSION_REQUEST_CODE) {
            // 権限要求が中断された場合、grantResultsは空になる
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("[Unity]", "許可された");
                // The dialog is shown on Unity's current activity, not on the activity passed to
                // check.
                showFingerprint(UnityPlayer.currentActivity);
            } else {
                Log.d("[Unity]", "許可されなかった");
                UnityPlayer.UnitySendMessage("BiometricsCallbackReceiver", "receiveAuthenticationResult", "PermissionError");
            }
        }
    }

    /**
     * 指紋認証ダイアログを開く（フラグメントを開く）
     */
    public static void showFingerprint(final Context context) {
        Log.d("[Unity]", "showFingerprint");
        // Not cancelable, so a back press or a touch outside does not dismiss it; it opens in the
        // FINGERPRINT stage on Unity's current activity, under DIALOG_FRAGMENT_TAG.
        FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
        fragment.setCancelable(false);
        fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
        fragment.show(UnityPlayer.currentActivity.getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * 指紋認証可否を返す
     */
    public static boolean canUseFingerprint(final Context context) {
        Log.d("[Unity]", "canUseFingerprint");
        // Gives the same hardware-and-enrolment answer as isFingerprintAuthAvailable, returns
        // false below API level 23, and does not look at the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManagerCompat fingerprintManager =
                FingerprintManagerCompat.from(UnityPlayer.currentActivity);

        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }
}
