/*
 * Runs the SADeviceEnvironment check in onCreate before the Unity player starts, with three
 * outcomes. A thrown error or a null reason shows the verification dialog, a non-empty reason
 * shows the blocked dialog, and an empty reason forwards the launch to UnityPlayerActivity. Each
 * dialog is non-cancelable, and its only button, like the back button, ends through finishGate,
 * which removes the whole task.
 */
package com.obnevio.stoneage.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Pre-Unity gate activity: runs environment checks before Unity can open the game scene.
 * Launches com.unity3d.player.UnityPlayerActivity via explicit Intent when allowed.
 */
public final class SADeviceGateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reason;
        try {
            // Throwable is caught, not only Exception, so any failure in a probe leads to the
            // verification dialog instead of a crash.
            reason = SADeviceEnvironment.getBlockReason(this);
        } catch (Throwable error) {
            Log.e("SADeviceGate", "Physical-device verification failed.", error);
            showVerificationDialog();
            return;
        }

        if (reason == null) {
            Log.e("SADeviceGate", "Physical-device verification returned no result.");
            showVerificationDialog();
        } else if (!reason.isEmpty()) {
            Log.w("SADeviceGate", "Blocked non-physical Android environment: " + reason);
            showBlockedDialog();
        } else {
            launchUnityPlayer();
        }
    }

    /**
     * Copies action, data and extras from this gate intent, targets UnityPlayerActivity explicitly,
     * then finishes.
     */
    private void launchUnityPlayer() {
        Intent sourceIntent = getIntent();
        Intent unityIntent = new Intent();
        unityIntent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        // A gate started without an action passes ACTION_MAIN on to Unity.
        unityIntent.setAction(sourceIntent == null || sourceIntent.getAction() == null
            ? Intent.ACTION_MAIN
            : sourceIntent.getAction());
        if (sourceIntent != null) {
            unityIntent.setData(sourceIntent.getData());
            if (sourceIntent.getExtras() != null) {
                unityIntent.putExtras(sourceIntent.getExtras());
            }
        }
        // If the Unity activity is already in the task, activities above it are cleared and the
        // existing instance receives the intent instead of a new one being created.
        unityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            startActivity(unityIntent);
            // Finishing right after the start keeps the gate out of the back stack;
            // overridePendingTransition(0, 0) is called after finish so the switch shows no
            // animation.
            finish();
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException error) {
            Log.e("SADeviceGate", "Unity activity was not found.", error);
            // The gate stays open behind the error dialog, so the user can only leave through its
            // button.
            showLaunchErrorDialog();
        }
    }

    private void showBlockedDialog() {
        // Together with setCancelable(false), this leaves the button as the only way to close the
        // dialog and the gate.
        setFinishOnTouchOutside(false);
        new AlertDialog.Builder(this)
            .setTitle("실행할 수 없음")
            .setMessage("이 게임은 실제 Android 휴대전화에서만 실행할 수 있습니다.\n"
                + "에뮬레이터 및 가상화 환경에서는 실행할 수 없습니다.")
            .setCancelable(false)
            .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishGate();
                }
            })
            .show();
    }

    private void showVerificationDialog() {
        setFinishOnTouchOutside(false);
        new AlertDialog.Builder(this)
            .setTitle("실행할 수 없음")
            .setMessage("실제 Android 휴대전화 확인을 완료하지 못했습니다.\n"
                + "이 기기에서는 게임을 실행할 수 없습니다.")
            .setCancelable(false)
            .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishGate();
                }
            })
            .show();
    }

    private void showLaunchErrorDialog() {
        setFinishOnTouchOutside(false);
        new AlertDialog.Builder(this)
            .setTitle("실행 오류")
            .setMessage("게임 실행 구성을 불러오지 못했습니다. 앱을 다시 설치해 주세요.")
            .setCancelable(false)
            .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishGate();
                }
            })
            .show();
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole task rather than returning to an earlier screen.
        finishGate();
    }

    /**
     * Package-private hook that lets other classes in this package close a given gate the same way
     * the dialogs do.
     */
    static void closeGate(SADeviceGateActivity activity) {
        activity.finishGate();
    }

    private void finishGate() {
        // Finishes this activity and also removes its task from the recent apps list.
        finishAndRemoveTask();
    }
}
