/*
 * Opens the dialog through NativeFingerprintDialog.showFingerprint on a Robolectric activity. For
 * each outcome (recognised finger, wrong finger, sensor error, no sensor) it follows the status
 * text and colour, whether the dialog is still shown, and what Unity is told. Timed steps run by
 * idling the main looper for a given time, so the helper's delays pass without real waiting.
 */
package jp.co.welvevik.unity.fingerprintdialog;

import static jp.co.welvevik.unity.fingerprintdialog.NativeFingerprintDialogTest.enrolAFinger;
import static jp.co.welvevik.unity.fingerprintdialog.NativeFingerprintDialogTest.fingerprintDialog;
import static jp.co.welvevik.unity.fingerprintdialog.NativeFingerprintDialogTest.unityReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticationDialogFragmentTest {
    private static final String RESULT = "BiometricsCallbackReceiver.receiveAuthenticationResult";
    private Activity activity;
    private ShadowFingerprintManager sensor;
    /**
     * Set by show() once the dialog's view exists; assertStatus reads it.
     */
    private TextView status;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
    }

    /**
     * The finger is enrolled before the dialog opens, so the dialog finds a sensor when it starts
     * listening. show() alone leaves the device without one.
     */
    private void showWithAnEnrolledFinger() {
        sensor = enrolAFinger(activity);
        show();
    }

    private void show() {
        NativeFingerprintDialog.showFingerprint(activity);
        // fingerprintDialog idles the looper first, so the fragment and its view are in place
        // before the lookup.
        status = fingerprintDialog(activity).getView().findViewById(R.id.fingerprint_status);
    }

    private void waitMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes resource ids and compares against the resolved string and colour.
     */
    private void assertStatus(int text, int color) {
        assertEquals(activity.getString(text), status.getText().toString());
        assertEquals(activity.getColor(color), status.getCurrentTextColor());
    }

    @Test
    public void aRecognisedFingerShowsSuccessThenClosesAndTellsUnity() {
        showWithAnEnrolledFinger();
        sensor.authenticationSucceeds();
        assertStatus(R.string.fingerprint_success, R.color.success_color);
        // The dialog is still open at 1200 ms and gone at 1300 ms, so the success delay lies
        // within that window. Unity hears "Success" only once the dialog has closed.
        waitMillis(1200);
        assertNotNull(fingerprintDialog(activity));

        waitMillis(100);
        assertNull(fingerprintDialog(activity));
        assertEquals("[" + RESULT + "(\"Success\")]", unityReceived().toString());
    }

    @Test
    public void aWrongFingerTellsUnityAndTheHintComesBack() {
        showWithAnEnrolledFinger();
        sensor.authenticationFails();
        assertStatus(R.string.fingerprint_not_recognized, R.color.warning_color);
        // The failure reaches Unity at once, while the dialog stays open.
        assertEquals("[" + RESULT + "(\"AuthFailed\")]", unityReceived().toString());

        // After the error timeout the hint returns and the dialog is still open, so a second
        // attempt can succeed and is logged as Unity's second message.
        waitMillis(FingerprintUiHelper.ERROR_TIMEOUT_MILLIS);
        assertNotNull(fingerprintDialog(activity));
        assertStatus(R.string.fingerprint_hint, R.color.hint_color);

        sensor.authenticationSucceeds();
        waitMillis(FingerprintUiHelper.SUCCESS_DELAY_MILLIS);
        assertNull(fingerprintDialog(activity));
        assertEquals(RESULT + "(\"Success\")", unityReceived().get(1));
    }

    @Test
    public void aSensorErrorShowsItsTextThenCloses() {
        showWithAnEnrolledFinger();
        // The shadow keeps the callback of the pending authentication in a static field. It is
        // read by reflection so that an error can be delivered directly.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
        assertEquals("locked", status.getText().toString());
        // Unlike a wrong finger, an error closes the dialog once the error timeout has passed.
        waitMillis(FingerprintUiHelper.ERROR_TIMEOUT_MILLIS);
        assertNull(fingerprintDialog(activity));
    }

    @Test
    public void withoutASensorTheDialogShowsAuthenticationUnavailable() {
        // No sensor is set up here, so the dialog opens but reports the feature as unavailable and
        // sends AuthDisable to Unity.
        show();
        assertStatus(R.string.fingerprint_unavailable, R.color.warning_color);
        assertEquals("[" + RESULT + "(\"AuthDisable\")]", unityReceived().toString());
    }
}
