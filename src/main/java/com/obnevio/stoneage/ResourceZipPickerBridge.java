/*
 * Lets Unity code pick any document, expected to be a resource zip, and receive a copy of it in
 * app storage. pick attaches at most one headless Picker fragment on the UI thread. The fragment
 * launches the system document picker once. On a result, it copies the content on a background
 * thread into a fixed file and reports progress as byte counts. Outcomes go to fixed callback
 * names on the given object: OnResourceZipCopyProgress, OnResourceZipSelected with the file path,
 * or OnResourceZipError with a message. Every message is posted to the main looper before calling
 * UnitySendMessage, and the fragment removes itself on the UI thread when done.
 */
package com.obnevio.stoneage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceZipPickerBridge {
    private static final int PICK_RESOURCE_ZIP_REQUEST_CODE = 59052;
    /**
     * Cap on the copied size: 64 GiB, that is 68,719,476,736 bytes.
     */
    private static final long MAX_RESOURCE_ZIP_BYTES = 64L * 1024L * 1024L * 1024L;
    /**
     * Free space of 64 MiB that must remain on the target volume in addition to each chunk being
     * written.
     */
    private static final long INSTALL_HEADROOM_BYTES = 64L * 1024L * 1024L;
    /**
     * A progress message is sent each time at least 16 MiB more has been copied since the last
     * report.
     */
    private static final int ZIP_COPY_PROGRESS_INTERVAL_BYTES = 16 * 1024 * 1024;

    /**
     * Only the receiving object is supplied. The callback method names are fixed, and every
     * outcome arrives asynchronously.
     */
    public static void pick(String gameObject) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            postUnityMessage(gameObject, "OnResourceZipError", "파일 선택창을 열 수 없어요.");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // Only one picker may be attached at a time. A second request is rejected while
                // the tagged fragment exists; the add below is executed at once, so the next
                // request already sees it.
                if (activity.getFragmentManager().findFragmentByTag("SAResourceZipPicker") != null) {
                    postUnityMessage(gameObject, "OnResourceZipError", "이전 파일 선택이 진행 중이에요. 선택창을 닫은 뒤 다시 시도해 주세요.");
                    return;
                }
                Picker picker = new Picker();
                Bundle args = new Bundle();
                args.putString("object", gameObject);
                picker.setArguments(args);
                activity.getFragmentManager().beginTransaction()
                        .add(picker, "SAResourceZipPicker")
                        .commitAllowingStateLoss();
                activity.getFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                postUnityMessage(gameObject, "OnResourceZipError", "파일 선택창을 열지 못했어요.");
            }
        });
    }

    static void sendMessage(String gameObject, String method, String message) {
        postUnityMessage(gameObject, method, message);
    }

    private static void postUnityMessage(String gameObject, String method, String message) {
        // Posting to the main looper makes every callback, including those from the copy thread,
        // reach UnitySendMessage on the main thread after the current call returns.
        new Handler(Looper.getMainLooper()).post(() -> UnityPlayer.UnitySendMessage(gameObject, method, message));
    }

    public static final class Picker extends Fragment {
        private boolean launched;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained instance survives configuration changes, so the pending result still
            // arrives at this object.
            setRetainInstance(true);
            // launched comes back true from saved state when the picker was already started. A
            // recreated fragment then waits for the result instead of opening a second picker.
            launched = savedInstanceState != null && savedInstanceState.getBoolean("launched");
            if (launched) {
                return;
            }
            launched = true;
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, PICK_RESOURCE_ZIP_REQUEST_CODE);
            } catch (Exception e) {
                sendError("파일 선택창을 열지 못했어요.");
                closePicker();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("launched", launched);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Other request codes are ignored, and the fragment stays attached.
            if (requestCode != PICK_RESOURCE_ZIP_REQUEST_CODE) {
                return;
            }
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                sendError("파일 선택을 취소했어요.");
                closePicker();
                return;
            }

            // The activity and URI are captured here because the copy thread runs after this
            // callback returns, when getActivity may already be null.
            Activity activity = getActivity();
            String gameObject = getGameObject();
            Uri uri = data.getData();
            if (activity == null) {
                sendError("앱으로 돌아와 다시 선택해 주세요.");
                closePicker();
                return;
            }
            // An initial 0 lets Unity show progress before the first chunk is copied.
            ResourceZipPickerBridge.sendMessage(gameObject, "OnResourceZipCopyProgress", "0");
            // The copy runs on its own thread so that large files do not block the UI thread.
            new Thread(() -> copyZipToStorage(activity, uri, gameObject), "SAResourceZipCopy").start();
        }

        private void copyZipToStorage(Activity activity, Uri uri, String gameObject) {
            File zipFile = null;
            try {
                File baseDir = activity.getExternalFilesDir(null);
                if (baseDir == null) {
                    throw new IOException("저장 공간을 사용할 수 없어요.");
                }
                File importDir = new File(baseDir, "resource_import");
                if (!importDir.isDirectory() && !importDir.mkdirs()) {
                    throw new IOException("설치 폴더를 만들지 못했어요.");
                }
                zipFile = new File(importDir, "selected.zip");
                byte[] buffer = new byte[1024 * 1024];
                long copiedTotal = 0L;
                long lastReportedBytes = 0L;
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(zipFile)) {
                    if (input == null) {
                        throw new IOException("선택한 파일을 읽을 수 없어요.");
                    }
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Zero-length reads are skipped, so they count toward neither the size cap
                        // nor the space check.
                        if (read == 0) {
                            continue;
                        }
                        // The total is increased before the checks, so the cap applies to the size
                        // including this chunk. For example, a full 1 MiB chunk is written only
                        // while at least 65 MiB is usable.
                        copiedTotal += read;
                        // Each chunk must still leave the headroom free on the target volume.
                        if (copiedTotal > MAX_RESOURCE_ZIP_BYTES
                                || importDir.getUsableSpace() < read + INSTALL_HEADROOM_BYTES) {
                            throw new IOException("휴대폰 저장 공간이 부족해요.");
                        }
                        output.write(buffer, 0, read);
                        // Example: with full 1 MiB reads, messages carry 16777216, then 33554432,
                        // and so on. Short reads move each report to the first total at least 16
                        // MiB past the previous one.
                        if (copiedTotal - lastReportedBytes >= ZIP_COPY_PROGRESS_INTERVAL_BYTES) {
                            lastReportedBytes = copiedTotal;
                            ResourceZipPickerBridge.sendMessage(
                                    gameObject,
                                    "OnResourceZipCopyProgress",
                                    Long.toString(copiedTotal));
                        }
                    }
                }
                // Sent only after try-with-resources has closed both streams, so the file is
                // complete when Unity receives the path.
                ResourceZipPickerBridge.sendMessage(gameObject, "OnResourceZipSelected", zipFile.getAbsolutePath());
            } catch (Exception e) {
                // zipFile is set only after the directory exists, so an earlier failure leaves
                // nothing to delete; otherwise the partial copy is removed. Whatever the
                // exception, Unity gets one general message.
                if (zipFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    zipFile.delete();
                }
                ResourceZipPickerBridge.sendMessage(gameObject, "OnResourceZipError",
                        "파일을 복사하지 못했어요. 저장 공간과 선택한 파일을 확인해 주세요.");
            } finally {
                // Removal is posted to the UI thread because fragment transactions cannot run on
                // the copy thread. It happens after both success and failure.
                activity.runOnUiThread(this::closePicker);
            }
        }

        private String getGameObject() {
            // pick sets the arguments before the fragment is added, so they are present here; a
            // missing key yields an empty string.
            return getArguments().getString("object", "");
        }

        private void closePicker() {
            Activity activity = getActivity();
            // Without an attached activity the fragment is left in place.
            if (activity != null) {
                activity.getFragmentManager().beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            }
        }

        private void sendError(String message) {
            ResourceZipPickerBridge.sendMessage(getGameObject(), "OnResourceZipError", message);
        }
    }
}
