/*
 * Robolectric tests for FamilyBadgePickerBridge.pick against a set-up UnityPlayerActivity. pick
 * asks the activity to open a document, each test answers that request through the shadow activity
 * and idles the main looper, and unityMessages then reads what the bridge sent to Unity from the
 * log lines tagged "Unity". Every answer is followed by a check that the helper fragment tagged
 * "StoneAgeFamilyBadgePicker" has been removed, so success and every failure path must clean it
 * up. ResourceZipPickerTest reuses unityMessages.
 */
package com.obnevio.stoneage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FamilyBadgePickerTest {
    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /**
     * Idles the main looper first so that messages the bridge posted there are logged before
     * reading; each entry reads "Object.Method: payload", as the assertions below expect.
     */
    static List<String> unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The Unity object "Badge" and the method names "OnPicked" and "OnFailed" are what prefix
     * every expected message in these tests.
     */
    private IntentForResult pick() {
        FamilyBadgePickerBridge.pick("Badge", "OnPicked", "OnFailed");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * The looper must be idled before the fragment check, because the result handling and the
     * fragment removal run on the main thread.
     */
    private void answer(IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("StoneAgeFamilyBadgePicker"));
    }

    @Test
    public void pickedImageIsCopiedAndItsPathSent() throws Exception {
        IntentForResult request = pick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());

        // A short run of bytes that includes a zero and a 0xff byte; the copy below must match it
        // byte for byte.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        File picked = new File(activity.getCacheDir(), "badge.png");
        Files.write(picked.toPath(), image);
        answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The copy goes to a fixed name under the external files directory, whatever the picked
        // file was called.
        File copy = new File(activity.getExternalFilesDir(null), "family_badges/family_badge_upload.png");
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
        assertEquals(List.of("Badge.OnPicked: " + copy.getAbsolutePath()), unityMessages());
    }

    @Test
    public void cancelFailureAndNoActivityGoToTheErrorMethod() {
        // Three failures in order (a cancel, a readable-looking file URI that does not exist, and
        // no current activity), each of which must yield exactly one OnFailed message.
        answer(pick(), Activity.RESULT_CANCELED, null);
        answer(pick(), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///missing/badge.png")));
        // With no current activity, pick reports the failure at once and starts no request, so
        // answer is not used for this case.
        UnityPlayer.currentActivity = null;
        FamilyBadgePickerBridge.pick("Badge", "OnPicked", "OnFailed");

        List<String> messages = unityMessages();
        assertEquals("Badge.OnFailed: 이미지 선택이 취소되었습니다.", messages.get(0));
        // Only the start is checked: the failure message begins with the missing file's path, and
        // the rest of the text is left free.
        assertTrue(messages.get(1), messages.get(1).startsWith("Badge.OnFailed: /missing/badge.png"));
        assertEquals("Badge.OnFailed: Android activity is not available.", messages.get(2));
        assertEquals(3, messages.size());
    }
}
