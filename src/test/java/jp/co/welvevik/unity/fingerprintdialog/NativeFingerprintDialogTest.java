package jp.co.welvevik.unity.fingerprintdialog;

import static android.Manifest.permission.USE_FINGERPRINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeFingerprintDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
    }

    /**
     * The messages come in the order they were logged; the list is empty when Unity has been told
     * nothing.
     */
    static List<String> unityReceived() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The fingerprint dialog on the activity once the main looper is idle, or null. */
    static Fragment fingerprintDialog(Activity activity) {
        // Pending fragment transactions run only when the looper is idled, so without this a
        // dialog that was just shown would not be found under its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("myFragment");
    }

    /** Gives the device a fingerprint sensor with one enrolled finger. */
    public static ShadowFingerprintManager enrolAFinger(Activity activity) {
        // Sets up all three: the system feature, detected hardware and one enrolled fingerprint.
        // The first test shows canUseFingerprint is false without them.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    /** Checks the permission and answers its request as the system does. */
    public static void checkAndAnswer(Activity activity, String[] names, int[] results) {
        NativeFingerprintDialog.checkFingerprintPermission(activity);
        // Call this only when the check does start a request. If the permission is already granted
        // or a rationale is due, no request exists, request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Answers with RESULT_OK and the names and results extras, the form in which the platform
        // delivers a permission reply to the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void canUseFingerprintNeedsASensorAndAnEnrolledFinger() {
        assertFalse(NativeFingerprintDialog.canUseFingerprint(activity));

        enrolAFinger(activity);
        assertTrue(NativeFingerprintDialog.canUseFingerprint(activity));
    }

    @Test
    public void aGrantedPermissionOpensTheDialogWithoutARequest() {
        // With the permission already held, the dialog opens directly and no request is started.
        shadowOf(activity).grantPermissions(USE_FINGERPRINT);
        NativeFingerprintDialog.checkFingerprintPermission(activity);
        assertNotNull(fingerprintDialog(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theAnswerToTheRequestOpensTheDialogOrTellsUnity() {
        // A denial, and an empty answer as for an interrupted request, each send PermissionError
        // and open no dialog.
        checkAndAnswer(activity, new String[]{USE_FINGERPRINT}, new int[]{PackageManager.PERMISSION_DENIED});
        checkAndAnswer(activity, new String[0], new int[0]);
        assertNull(fingerprintDialog(activity));
        assertEquals("[BiometricsCallbackReceiver.receiveAuthenticationResult(\"PermissionError\"), "
                + "BiometricsCallbackReceiver.receiveAuthenticationResult(\"PermissionError\")]", unityReceived().toString());

        // On the same activity, a later granted answer still opens the dialog, so earlier refusals
        // leave no state that blocks it.
        checkAndAnswer(activity, new String[]{USE_FINGERPRINT}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(fingerprintDialog(activity));
    }

    @Test
    public void aDueRationaleIsExplainedBeforeTheRequest() {
        // When a rationale is due, only an explanation dialog appears at first. The request starts
        // after its positive button is pressed and the looper is idled.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(USE_FINGERPRINT, true);
        NativeFingerprintDialog.checkFingerprintPermission(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void belowApi23UnityIsToldAndNothingIsAsked() {
        // Fakes API level 22 by writing SDK_INT. The finally block puts back 35 even if the call
        // throws, so later tests see the usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            NativeFingerprintDialog.checkFingerprintPermission(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Below API 23, Unity gets API23Error and no permission request is started.
        assertEquals("[BiometricsCallbackReceiver.receiveAuthenticationResult(\"API23Error\")]", unityReceived().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
