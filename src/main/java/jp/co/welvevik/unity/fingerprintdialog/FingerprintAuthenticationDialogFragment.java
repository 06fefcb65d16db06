/*
 * Shows a fingerprint prompt. onCreateView inflates the layout and builds the FingerprintUiHelper
 * that drives the icon and status views, and the helper reports back through the Callback methods
 * at the end of the file. The helper listens only while the fragment is resumed: onResume starts
 * it and onPause stops it. Either outcome, success or error, only closes the dialog.
 */
package jp.co.welvevik.unity.fingerprintdialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 指紋認証ダイアログ。アイコンと状態の表示はFingerprintUiHelperが行う
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintUiHelper.Callback {

    public enum Stage {
        FINGERPRINT
    }

    /**
     * FINGERPRINT is the only stage, so onResume starts listening unless setStage has been given
     * something else, such as null.
     */
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintUiHelper mFingerprintUiHelper;

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fingerprint_dialog_content, container, false);
        // The dialog is not cancelable, so this button is the user's way out.
        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The helper must exist before onResume and onPause use it; in the fragment lifecycle
        // onCreateView runs first, so both can rely on it.
        mFingerprintUiHelper = new FingerprintUiHelper(
                FingerprintManagerCompat.from(getActivity()),
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status), this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStage == Stage.FINGERPRINT) {
            mFingerprintUiHelper.startListening(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor whenever the dialog leaves the foreground; the next onResume starts it
        // again, so a dialog brought back keeps working.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        // Closing is all that happens here; the status display before it belongs to the helper.
        dismiss();
    }

    @Override
    public void onError() {
        dismiss();
    }
}
