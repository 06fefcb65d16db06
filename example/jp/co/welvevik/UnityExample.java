// Plays Unity's part under Robolectric, since Unity is not to be had: prints the image named by
// -Dimage, then checks the fingerprint permission, grants it and touches the sensor, and prints
// what Unity received. Not a test: run it with mvn test -Dtest=UnityExample -Dimage=<png or jpeg>
package jp.co.welvevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import jp.co.welvevik.pdf.PDFExport;
import jp.co.welvevik.unity.fingerprintdialog.NativeFingerprintDialog;
import jp.co.welvevik.unity.fingerprintdialog.NativeFingerprintDialogTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;

        File image = new File(System.getProperty("image"));
        PDFExport.exportToPDF(image.getName().replaceFirst("\\.[^.]*$", ""), Files.readAllBytes(image.toPath()),
                "PrintCallbackReceiver", "onPrintFinished");

        ShadowFingerprintManager sensor = NativeFingerprintDialogTest.enrolAFinger(activity);
        System.out.println("canUseFingerprint: " + NativeFingerprintDialog.canUseFingerprint(activity));

        // Checks the permission; the user grants it in the system's request.
        NativeFingerprintDialogTest.checkAndAnswer(activity,
                new String[]{Manifest.permission.USE_FINGERPRINT}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UnityPlayer") || item.tag.equals("PrintSpooler")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
