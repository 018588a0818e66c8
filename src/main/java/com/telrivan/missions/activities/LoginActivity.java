/*
 * Signs a user in through two chained asynchronous requests: the first turns the access code into
 * a base URL, the second sends the username and password. onClick validates the form, saves the
 * access code and username, and starts getCommunity. On success, getCommunity stores the URL and
 * calls callLoginWebService, which saves the returned account data and opens either the tutorial
 * or the dashboard. A single progress dialog, pdDialog, is shared by both steps. For each step, an
 * IOException failure offers a retry of that same step, and any other failure shows a generic
 * message.
 */
package com.telrivan.missions.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telrivan.missions.R;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.models.Request.LoginRequestModel;
import com.telrivan.missions.models.Response.GetCommunityResponse;
import com.telrivan.missions.models.Response.LoginResponseModel;
import com.telrivan.missions.models.Response.LoginResponseModelWithUserAvtar;
import com.telrivan.missions.network.RestClient;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;
import com.telrivan.missions.utils.ViewValidator;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created once in onCreate. Each request shows it and each outcome hides it. onDestroy also
     * hides it, so it is not left attached to a destroyed activity.
     */
    private ProgressDialog pdDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pdDialog = TelriVanProgressDialog.progressDialog(this);
        findViewById(R.id.btn_login).setOnClickListener(this);

        final SavedPreference savedPreference = new SavedPreference(this);

        // Fields are prefilled only when both saved values are non-empty; if either is empty, both
        // stay blank. isEmpty is called directly, so these getters are relied on to return a
        // non-null string.
        if (!savedPreference.getAccessCode().isEmpty() && !savedPreference.getUserName().isEmpty()) {
            ((EditText) findViewById(R.id.et_access_code)).setText(savedPreference.getAccessCode());
            ((EditText) findViewById(R.id.et_user_name)).setText(savedPreference.getUserName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login: {
                // Call Service for Login Here
                Utils.hideKeyBoard(LoginActivity.this);
                ViewValidator viewValidator = new ViewValidator(this, v);
                // Validation runs over every field inside parent_layout_login. When it fails,
                // nothing is stored and no request is sent.
                if (viewValidator.checkValidation(v.getRootView().findViewById(R.id.parent_layout_login))) {
                    SavedPreference savedPreference = new SavedPreference(this);
                    // The trimmed access code and username are saved before any request. They are
                    // kept for prefilling even if the login later fails.
                    savedPreference.storeAccessCode(((EditText) findViewById(R.id.et_access_code)).getText().toString().trim());
                    savedPreference.storeUserName(((EditText) findViewById(R.id.et_user_name)).getText().toString().trim());

                    // The username is read back from preferences, so it is the trimmed value. The
                    // password is trimmed but never persisted.
                    LoginRequestModel loginRequestModel = new LoginRequestModel(savedPreference.getUserName(), ((EditText) findViewById(R.id.et_password)).getText().toString().trim());
                    getCommunity(loginRequestModel, savedPreference.getAccessCode());

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.hideProgressDialog(pdDialog, this);
    }

    private void getCommunity(final LoginRequestModel loginRequestModel, final String accessCode) {
        Utils.showProgressDialog(pdDialog, this);
        // enqueue runs the request asynchronously. Retrofit on Android delivers the callbacks on
        // the main thread, so the UI work inside them is allowed.
        RestClient.getCommunityLookupClient().getCommunityResponse(accessCode, "YOUR_API_KEY").enqueue(new retrofit2.Callback<GetCommunityResponse>() {
            @Override
            public void onResponse(Call<GetCommunityResponse> call, Response<GetCommunityResponse> response) {
                // The dialog is deliberately not hidden here. It stays visible while
                // callLoginWebService runs the second request.
                if (response.isSuccessful()) {
                    GetCommunityResponse getCommunityResponse = response.body();
                    SavedPreference savedPreference = new SavedPreference(LoginActivity.this);
                    // The base URL is stored before the login call is started.
                    savedPreference.storeBaseURL(getCommunityResponse.getURL());
                    callLoginWebService(loginRequestModel);
                } else {
                    Utils.hideProgressDialog(pdDialog, LoginActivity.this);
                    String message = getString(R.string.error_something_went_wrong);
                    try {
                        // The error body is read as text and its message is shown. A body that
                        // can't be read, is empty or is not JSON shows the general message instead.
                        String jsonString = response.errorBody().string();
                        message = Utils.getErrorMessage(LoginActivity.this, jsonString);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Utils.showTelriVanCustomDialog(LoginActivity.this, message);
                }
            }

            @Override
            public void onFailure(Call<GetCommunityResponse> call, Throwable throwable) {
                Utils.hideProgressDialog(pdDialog, LoginActivity.this);

                // Retrofit reports transport problems such as no connection or a timeout as
                // IOException. Retry re-runs getCommunity with the same request and access code.
                if (throwable instanceof IOException) {
                    InternetRetryDialog.newInstance(new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            getCommunity(loginRequestModel, accessCode);

                        }
                    }).show(getSupportFragmentManager(), null);
                }
                else {
                    Utils.showTelriVanCustomDialog(LoginActivity.this, getString(R.string.error_something_went_wrong));
                }

            }
        });
    }

    private void callLoginWebService(final LoginRequestModel loginRequestModel) {
        Utils.showProgressDialog(pdDialog, this);
        RestClient.getClient().getLogin(loginRequestModel).enqueue(new retrofit2.Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // The dialog is hidden before either outcome is handled.
                Utils.hideProgressDialog(pdDialog, LoginActivity.this);
                Gson gson = new Gson();
                final SavedPreference savedPreference = new SavedPreference(LoginActivity.this);
                if (response.isSuccessful()) {
                    JsonElement jsonElement = response.body();
                    LoginResponseModelWithUserAvtar loginResponseModel;
                    // When UserAvatar is a JSON object, the body is parsed as LoginResponseModel,
                    // both images are downloaded to the cache, and their file paths are wrapped
                    // into LoginResponseModelWithUserAvtar. Otherwise the body maps straight onto
                    // LoginResponseModelWithUserAvtar. Round-tripping through toJson and fromJson
                    // converts the JsonElement into the model.
                    if (jsonElement.getAsJsonObject().get("UserAvatar").isJsonObject()) {
                        LoginResponseModel userAvtarResponse = gson.fromJson(gson.toJson(response.body()), LoginResponseModel.class);
                        File profileImage = downloadProfileImage(response.body());
                        File thumbProfileImage = downloadProfileThumbImage(response.body());
                        loginResponseModel = new LoginResponseModelWithUserAvtar(userAvtarResponse, profileImage.getPath(), thumbProfileImage.getPath());
                    } else {
                        loginResponseModel = gson.fromJson(gson.toJson(response.body()), LoginResponseModelWithUserAvtar.class);
                    }

                    // The user id is namespaced by access code. For example, access code "abc"
                    // with user id 42 is stored as "abc_42".
                    savedPreference.storeUserID(savedPreference.getAccessCode() + "_" + loginResponseModel.getUserId());
                    savedPreference.storeApiKey(loginResponseModel.getApiKey());
                    savedPreference.storeUserAvatar(loginResponseModel.getUserAvatar());
                    savedPreference.storeCanPreview(loginResponseModel.canPreview());
                    savedPreference.storeUserLocale(loginResponseModel.getUserLocale());

                    // Runs after the locale is stored, so it applies the locale returned by the
                    // server.
                    Utils.updateLocale(LoginActivity.this);
                    Intent intent;
                    // The flag is cleared before navigating. Only the first successful login opens
                    // TutorialsActivity with isFirstTime set to true; later logins go to
                    // DashboardActivity.
                    if (savedPreference.getFirstTimeLogin()) {
                        savedPreference.storeFirstTimeLogin(false);
                        intent = new Intent(LoginActivity.this, TutorialsActivity.class);
                        intent.putExtra("isFirstTime", true);
                    } else
                        intent = new Intent(LoginActivity.this, DashboardActivity.class);

                    startActivity(intent);
                    // Finishing removes the login screen, so Back from the next screen does not
                    // return here.
                    finish();
                } else {
                    Utils.hideProgressDialog(pdDialog, LoginActivity.this);
                    // As for the lookup: a body that gives no message shows the general one.
                    String message = getString(R.string.error_something_went_wrong);
                    try {
                        String jsonString = response.errorBody().string();
                        message = Utils.getErrorMessage(LoginActivity.this, jsonString);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Utils.showTelriVanCustomDialog(LoginActivity.this, message);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Utils.hideProgressDialog(pdDialog, LoginActivity.this);
                if (t instanceof IOException) {
                    DialogFragment internetDialog = InternetRetryDialog.newInstance(new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            callLoginWebService(loginRequestModel);
                        }
                    });
                    // Showing a dialog fragment on a finishing activity is skipped. In that case
                    // the failure is silently dropped.
                    if (!isFinishing())
                        internetDialog.show(getSupportFragmentManager(), null);

                } else if (!isFinishing())
                    Utils.showTelriVanCustomDialog(LoginActivity.this, getString(R.string.error_something_went_wrong));

            }

        });
    }

    /**
     * Download Profile pic
     * @param jsonObject JsonElement
     */
    private File downloadProfileImage(JsonElement jsonObject) {
        // Takes the UserAvatar object from the response and passes its "encoded" string to
        // Utils.downloadFile.
        JsonObject userAvatar = jsonObject.getAsJsonObject().get("UserAvatar").getAsJsonObject();
        File cacheDir = getCacheDir();
        File outputPath = null;
        try {
             // createTempFile generates a unique name in the cache directory, so repeated logins
             // never reuse the same file.
             outputPath = File.createTempFile("profile", "png", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns null when the temp file could not be created; otherwise it returns whatever
        // Utils.downloadFile returns.
        if (outputPath != null)
            return Utils.downloadFile(userAvatar.get("encoded").getAsString(), outputPath);
        else
            return outputPath;
    }

    /**
     * Download Profile Thumb pic
     * @param jsonObject JsonElement
     */
    private File downloadProfileThumbImage(JsonElement jsonObject) {
        // Same flow as downloadProfileImage, but it reads UserAvatarThumb and writes to a file
        // prefixed "profile_thumb".
        JsonObject userAvatarThumb = jsonObject.getAsJsonObject().get("UserAvatarThumb").getAsJsonObject();
        File cacheDir = getCacheDir();
        File outputPath = null;
        try {
             outputPath = File.createTempFile("profile_thumb", "png", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (outputPath != null)
            return Utils.downloadFile(userAvatarThumb.get("encoded").getAsString(), outputPath);
        else
            return outputPath;
    }

}
