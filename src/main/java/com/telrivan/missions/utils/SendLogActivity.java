/*
 * Reports a saved crash trace. On creation it reads the app-private file stack.trace, appends the
 * SDK level, device name, app version code and connectivity, and posts the text with a fixed
 * recipient list and subject. Whichever way the request ends, the trace file is deleted and a
 * dialog is offered that relaunches the splash screen and closes this activity. The isResumed
 * flag, kept by onResume and onPause, decides whether that dialog may be shown.
 */
package com.telrivan.missions.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.SplashActivity;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.models.Request.SendErrorRequest;
import com.telrivan.missions.network.RestClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendLogActivity extends AppCompatActivity{

    /**
     * True only between onResume and onPause, and the network callbacks show their dialog only
     * while it is true.
     */
    private boolean isResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String error_detail = readLogFromFile();
        if (!TextUtils.isEmpty(error_detail)) {
            SendErrorRequest errorRequest = new SendErrorRequest(error_detail, "dev.one@mail.example, dev.two@mail.example, dev.three@mail.example", "My Take Crash:");
            Log.d("error details:", errorRequest.toString());
            sendDataToServer(errorRequest);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    private void sendDataToServer(SendErrorRequest errorRequest) {
        // The call runs asynchronously, so both callbacks run after onCreate has returned, when
        // onResume may or may not yet have set isResumed.
        RestClient.getErrorPostClient().sendError(errorRequest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any HTTP response, including an error status, counts as delivered here, so the
                // trace is removed and the next read of stack.trace finds nothing.
                deleteFile("stack.trace");
                DialogFragment myCustomDialog = TelriVanCustomDialog.newInstance(getString(R.string.error_something_went_wrong), true, new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        intent.putExtra("notification", -1);
                        startActivity(intent);
                        finish();
                    }
                });
                // The dialog is skipped while the activity is finishing or paused, because showing
                // a fragment after its state is saved can throw IllegalStateException.
                if (!myCustomDialog.isAdded() && !SendLogActivity.this.isFinishing() && isResumed) {
                    myCustomDialog.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed request also deletes the trace, so a report that could not be delivered
                // is dropped rather than retried.
                deleteFile("stack.trace");
                DialogFragment myCustomDialog =  TelriVanCustomDialog.newInstance(getString(R.string.error_something_went_wrong), true, new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        intent.putExtra("notification", -1);
                        startActivity(intent);
                        finish();
                    }
                });
                if (!myCustomDialog.isAdded() && !SendLogActivity.this.isFinishing() && isResumed) {
                    myCustomDialog.show(getSupportFragmentManager(), null);
                }
            }
        });
    }

    /**
     * Get the stack trace file in txt format
     *
     * @return stack trace text
     */
    private String readLogFromFile() {
        PackageManager packageManager = getPackageManager();
        final StringBuilder info = new StringBuilder();
        PackageInfo packageInfo = null;

        try {
            // A missing package entry is ignored and leaves packageInfo null, which keeps
            // app_version at the text (null).
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String android_version = Build.VERSION.SDK_INT + "";
        String deviceName = Build.MODEL;
        String app_version = "(null)";
        String is_connected = Utils.isOnline() + "";

        // Prefixes the manufacturer unless the model already starts with it, and the match is
        // case-sensitive. For example, model Pixel 5 from manufacturer Google becomes Google Pixel
        // 5.
        if (!deviceName.startsWith(Build.MANUFACTURER)) {
            deviceName = Build.MANUFACTURER + " " + deviceName;
        }

        if (packageInfo != null) {
            app_version = Integer.toString(packageInfo.versionCode);
        }

        FileInputStream fis;
        BufferedReader reader;
        String line;
        try {
            // Copies each line of the trace followed by a newline. If the file is absent, the
            // IOException is swallowed and only the device lines below are returned.
            fis = openFileInput("stack.trace");
            reader = new BufferedReader(new InputStreamReader(fis));

            while ((line = reader.readLine()) != null) {
                info.append(line).append("\n");
            }
            reader.close();

        } catch (IOException e) {
        } finally {
            // Runs whether or not the file was read, so the four device lines always end the
            // report.
            info.append("Android Version :").append(android_version).append("\n");
            info.append("Device :").append(deviceName).append("\n");
            info.append("App Version :").append(app_version).append("\n");
            info.append("Is internet connected :").append(is_connected).append("\n");
        }

        return info.toString();
    }
}
