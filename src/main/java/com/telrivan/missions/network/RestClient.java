/*
 * Builds the Retrofit clients of the app's four kinds of calls. getCommunityLookupClient looks up a community
 * at the address in settings.xml; getClient and getMediaClient talk to the community URL that
 * LoginActivity stored in SavedPreference, the media client with longer timeouts for uploads;
 * getErrorPostClient sends crash reports to the address in settings.xml. The community URL
 * changes at login, so a cached client is reused only while the stored URL is the same. Replies
 * are delivered on the main thread, as Retrofit does on a device, whatever host runs the app.
 */
package com.telrivan.missions.network;

import android.os.Handler;
import android.os.Looper;

import com.telrivan.missions.AppController;
import com.telrivan.missions.R;
import com.telrivan.missions.utils.SavedPreference;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    private static final long MEDIA_TIMEOUT_SECONDS = 300;

    /**
     * One connection pool and dispatcher for every client; the media client derives its own
     * timeouts from it.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private static ApiInterface communityLookupClient;
    private static ApiInterface errorPostClient;
    private static ApiInterface client;
    private static String clientUrl;
    private static ApiInterface mediaClient;
    private static String mediaClientUrl;

    /**
     * Client of the community lookup.
     */
    public static synchronized ApiInterface getCommunityLookupClient() {
        if (communityLookupClient == null) {
            communityLookupClient = build(AppController.get().getString(R.string.community_lookup_url), HTTP_CLIENT);
        }
        return communityLookupClient;
    }

    /**
     * Client of the signed-in community, at the URL stored at login.
     */
    public static synchronized ApiInterface getClient() {
        String url = communityUrl();
        if (client == null || !url.equals(clientUrl)) {
            client = build(url, HTTP_CLIENT);
            clientUrl = url;
        }
        return client;
    }

    /**
     * Same community URL as getClient, with timeouts long enough for photo, video and audio files.
     */
    public static synchronized ApiInterface getMediaClient() {
        String url = communityUrl();
        if (mediaClient == null || !url.equals(mediaClientUrl)) {
            OkHttpClient httpClient = HTTP_CLIENT.newBuilder()
                    .connectTimeout(MEDIA_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(MEDIA_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(MEDIA_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            mediaClient = build(url, httpClient);
            mediaClientUrl = url;
        }
        return mediaClient;
    }

    /**
     * Client of the crash report.
     */
    public static synchronized ApiInterface getErrorPostClient() {
        if (errorPostClient == null) {
            errorPostClient = build(AppController.get().getString(R.string.error_report_url), HTTP_CLIENT);
        }
        return errorPostClient;
    }

    private static String communityUrl() {
        String url = new SavedPreference(AppController.get()).getBaseURL();
        // Retrofit resolves the relative paths against the last slash of the base URL.
        return url.endsWith("/") ? url : url + "/";
    }

    private static ApiInterface build(String baseUrl, OkHttpClient httpClient) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                // Ahead of Gson, so a @FormFields body is form-encoded and every other body is JSON.
                .addConverterFactory(new FormFieldsConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiInterface.class);
    }

    /**
     * Encodes a @FormFields map as url-encoded form fields, a list value as one "key[]" field per
     * element, in the list's order.
     */
    private static class FormFieldsConverterFactory extends Converter.Factory {

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            for (Annotation annotation : parameterAnnotations) {
                if (annotation instanceof ApiInterface.FormFields) {
                    return new Converter<Map<String, ?>, RequestBody>() {
                        @Override
                        public RequestBody convert(Map<String, ?> fields) {
                            FormBody.Builder form = new FormBody.Builder();
                            for (Map.Entry<String, ?> field : fields.entrySet()) {
                                Object value = field.getValue();
                                if (value instanceof Iterable) {
                                    for (Object element : (Iterable<?>) value) {
                                        form.add(field.getKey() + "[]", String.valueOf(element));
                                    }
                                } else if (value != null) {
                                    form.add(field.getKey(), String.valueOf(value));
                                }
                            }
                            return form.build();
                        }
                    };
                }
            }
            return null;
        }
    }
}
