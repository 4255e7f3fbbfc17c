/*
 * Robolectric tests for ResourceZipPickerBridge.pick, which opens a document picker for any file
 * type and copies the chosen file off the main thread to resource_import/selected.zip under the
 * external files directory. The bridge reports to the Unity object named in the call: progress
 * messages while copying, then either the copied path or an error in Korean. Because the copy runs
 * in the background, answerAndWait polls until the helper fragment tagged "SAResourceZipPicker"
 * has gone and only then collects the messages through FamilyBadgePickerTest.unityMessages.
 */
package com.obnevio.stoneage;

import static com.obnevio.stoneage.FamilyBadgePickerTest.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ResourceZipPickerTest {
    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /**
     * The looper is idled before reading the started request so that anything pick posted to the
     * main thread has run.
     */
    private IntentForResult pick() {
        ResourceZipPickerBridge.pick("Zip");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Polls up to 600 times with a 50 ms sleep, about 30 seconds, idling the looper each round so
     * callbacks from the background copy reach the main thread; the fragment's removal marks the
     * end of the copy.
     */
    private List<String> answerAndWait(IntentForResult request, Uri picked) throws InterruptedException {
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        for (int tries = 0; tries < 600; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getFragmentManager().findFragmentByTag("SAResourceZipPicker") == null) {
                return unityMessages();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the copy did not finish");
    }

    @Test
    public void pickedFileIsCopiedWithProgress() throws Exception {
        IntentForResult request = pick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("*/*", request.intent.getType());

        // 16 MiB plus 5 bytes, with marker bytes at the first and last positions: the expected
        // progress is reported at 0 and at 16777216, and the 5 trailing bytes bring no further
        // progress message before the selected path.
        byte[] zip = new byte[16 * 1024 * 1024 + 5];
        zip[0] = 'P';
        zip[zip.length - 1] = 'K';
        File picked = new File(activity.getCacheDir(), "resources.zip");
        Files.write(picked.toPath(), zip);
        List<String> messages = answerAndWait(request, Uri.fromFile(picked));

        File copy = new File(activity.getExternalFilesDir(null), "resource_import/selected.zip");
        assertArrayEquals(zip, Files.readAllBytes(copy.toPath()));
        assertEquals(List.of("Zip.OnResourceZipCopyProgress: 0", "Zip.OnResourceZipCopyProgress: 16777216",
            "Zip.OnResourceZipSelected: " + copy.getAbsolutePath()), messages);
    }

    @Test
    public void secondPickCancelCopyFailureAndNoActivityAreErrors() throws Exception {
        // A second pick while the first picker is still open is refused with an error before the
        // first request is cancelled.
        IntentForResult request = pick();
        ResourceZipPickerBridge.pick("Zip");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The missing file still reports progress 0 before the copy error, so progress starts
        // before the source is opened successfully.
        List<String> failed = answerAndWait(pick(), Uri.parse("file:///missing/resources.zip"));
        UnityPlayer.currentActivity = null;
        ResourceZipPickerBridge.pick("Zip");

        assertEquals(List.of(
            "Zip.OnResourceZipError: 이전 파일 선택이 진행 중이에요. 선택창을 닫은 뒤 다시 시도해 주세요.",
            "Zip.OnResourceZipError: 파일 선택을 취소했어요.",
            "Zip.OnResourceZipCopyProgress: 0",
            "Zip.OnResourceZipError: 파일을 복사하지 못했어요. 저장 공간과 선택한 파일을 확인해 주세요.",
            "Zip.OnResourceZipError: 파일 선택창을 열 수 없어요."), unityMessages());
        // unityMessages returns every Unity log so far, so failed holds the four messages sent up
        // to the copy error, not only that error.
        assertEquals(4, failed.size());
        // A failed copy must leave no selected.zip behind.
        assertFalse(new File(activity.getExternalFilesDir(null), "resource_import/selected.zip").exists());
    }
}
