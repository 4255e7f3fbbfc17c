/*
 * Lets Unity code ask the user to pick an image and get a local file path back through
 * UnitySendMessage. pick adds a headless PickerFragment on the UI thread. The fragment launches
 * the system document picker from onCreate and handles the result in onActivityResult. On success
 * the chosen content is copied into a fixed file in app storage, and its absolute path goes to the
 * success method. Cancellation, or any exception, sends a text to the error method instead. The
 * callback object and method names travel in the fragment's arguments, and the fragment removes
 * itself once a result has been handled.
 */
package com.obnevio.stoneage;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FamilyBadgePickerBridge {
    /**
     * Request code that ties the picker result back to this fragment. onActivityResult dismisses
     * the fragment without sending any message when a different code arrives.
     */
    private static final int RC_PICK_FAMILY_BADGE = 59051;

    /**
     * Returns at once. The picker opens later on the UI thread, and every outcome is reported
     * asynchronously through successMethod or errorMethod on gameObject.
     */
    public static void pick(final String gameObject, final String successMethod, final String errorMethod) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendUnityMessage(gameObject, errorMethod, "Android activity is not available.");
            return;
        }

        // Fragment transactions must run on the main thread, so the work is posted there from
        // whatever thread Unity called on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PickerFragment fragment = PickerFragment.create(gameObject, successMethod, errorMethod);
                    android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                    fragmentManager.beginTransaction()
                            .add(fragment, "StoneAgeFamilyBadgePicker")
                            .commitAllowingStateLoss();
                    // Runs the add immediately, so the fragment's onCreate and the picker launch
                    // happen inside this try. A failure there is reported to errorMethod rather
                    // than surfacing later.
                    fragmentManager.executePendingTransactions();
                }
                catch (Exception ex) {
                    sendMessage(gameObject, errorMethod, ex.getMessage());
                }
            }
        });
    }

    static void sendMessage(String gameObject, String method, String message) {
        sendUnityMessage(gameObject, method, message);
    }

    /**
     * Null names or text are replaced by empty strings, so UnitySendMessage never receives null.
     */
    private static void sendUnityMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(
                gameObject != null ? gameObject : "",
                method != null ? method : "",
                message != null ? message : "");
    }

    public static final class PickerFragment extends Fragment {
        public static PickerFragment create(String gameObject, String successMethod, String errorMethod) {
            PickerFragment fragment = new PickerFragment();
            Bundle args = new Bundle();
            args.putString("gameObject", gameObject);
            args.putString("successMethod", successMethod);
            args.putString("errorMethod", errorMethod);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // ACTION_OPEN_DOCUMENT is tried first. If starting it throws, for example when no
            // activity handles the intent, control reaches the ACTION_GET_CONTENT attempt below.
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, RC_PICK_FAMILY_BADGE);
                // Returning here keeps the second launch from running after a successful first
                // one.
                return;
            }
            catch (Exception ex) {
                // Fall through to the older picker path.
            }

            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, RC_PICK_FAMILY_BADGE);
            }
            catch (Exception ex) {
                // Both launches failed and no result will arrive, so the error is reported and the
                // fragment removes itself.
                sendError(ex.getMessage());
                dismissSelf();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode != RC_PICK_FAMILY_BADGE) {
                dismissSelf();
                return;
            }

            try {
                // A non-OK result, a missing intent or a missing URI is each treated as
                // cancellation and reported through errorMethod.
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    sendError("이미지 선택이 취소되었습니다.");
                }
                else {
                    String path = copyUriToFile(data.getData());
                    sendSuccess(path);
                }
            }
            catch (Exception ex) {
                sendError(ex.getMessage());
            }
            finally {
                // Runs whether copying succeeded or threw, so the fragment is removed after
                // exactly one reported outcome for the matching request code.
                dismissSelf();
            }
        }

        private String copyUriToFile(Uri uri) throws IOException {
            Activity activity = getActivity();
            if (activity == null) {
                throw new IOException("Android activity is not available.");
            }

            // External app storage is preferred. getExternalFilesDir returns null when it is
            // unavailable, and then internal files storage is used.
            File baseDir = activity.getExternalFilesDir(null);
            if (baseDir == null) {
                baseDir = activity.getFilesDir();
            }

            File targetDir = new File(baseDir, "family_badges");
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw new IOException("Failed to create family badge directory.");
            }

            // Each pick writes to the same name, and the stream opens with append false, so a new
            // pick replaces the previous copy.
            File target = new File(targetDir, "family_badge_upload.png");
            ContentResolver resolver = activity.getContentResolver();
            InputStream input = resolver.openInputStream(uri);
            if (input == null) {
                throw new IOException("Failed to open selected image.");
            }
            OutputStream output = null;
            byte[] buffer = new byte[8192];
            try {
                output = new FileOutputStream(target, false);
                int read;
                // read returns -1 at end of stream. Until then, bytes are copied unchanged in
                // chunks of up to 8192.
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }
            finally {
                // The nested finally closes output, once it is open, even if input.close() throws.
                try {
                    input.close();
                }
                finally {
                    if (output != null) {
                        output.close();
                    }
                }
            }

            return target.getAbsolutePath();
        }

        private void sendSuccess(String path) {
            // Arguments are null only if the fragment was built without create; empty names are
            // sent in that case.
            Bundle args = getArguments();
            sendMessage(
                    args != null ? args.getString("gameObject") : "",
                    args != null ? args.getString("successMethod") : "",
                    path);
        }

        private void sendError(String message) {
            Bundle args = getArguments();
            sendMessage(
                    args != null ? args.getString("gameObject") : "",
                    args != null ? args.getString("errorMethod") : "",
                    message);
        }

        /**
         * Without an attached activity there is no fragment manager to remove from, so nothing
         * happens.
         */
        private void dismissSelf() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.getFragmentManager().beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }
}
