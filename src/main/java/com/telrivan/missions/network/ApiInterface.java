/*
 * The server calls the app makes, as Retrofit builds them. The community lookup and the error
 * report go to the fixed addresses in settings.xml; every other call is relative to the community
 * URL the lookup returned, so the paths here carry no leading slash. Bodies of the request models
 * are sent as JSON under their Gson names; the answer upload is sent as form fields, and media
 * answers as multipart parts.
 */
package com.telrivan.missions.network;

import com.google.gson.JsonElement;
import com.telrivan.missions.models.Request.CompleteMissionRequestModel;
import com.telrivan.missions.models.Request.DeviceTokenRequestModel;
import com.telrivan.missions.models.Request.LoginRequestModel;
import com.telrivan.missions.models.Request.SendErrorRequest;
import com.telrivan.missions.models.Request.SubmitMissionLaterRequestModel;
import com.telrivan.missions.models.Response.GetCommunityResponse;
import com.telrivan.missions.models.Response.SubmitMissionLaterResponseModel;
import com.telrivan.missions.models.Response.UploadMissionResponse;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.MissionDetailResponse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * Marks a @Body map that is sent as url-encoded form fields. A value that is a list (or any
     * Iterable or array) becomes one field per element under the key followed by "[]", the same
     * array form the image upload uses for its parts; a null value sends no field.
     */
    @Documented
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    @interface FormFields {
    }

    /**
     * Turns an access code into its community: the reply's url is the base of every later call.
     */
    @GET("api/community")
    Call<GetCommunityResponse> getCommunityResponse(@Query("code") String accessCode, @Query("api_token") String apiToken);

    /**
     * Signs in; the reply is read as a tree because UserAvatar is either an object or a plain value.
     */
    @POST("login")
    Call<JsonElement> getLogin(@Body LoginRequestModel loginRequestModel);

    /**
     * The missions of the signed-in user, keyed by the api key the login returned.
     */
    @GET("missions")
    Call<List<AllMissionResponseModel>> getMissions(@Query("api_token") String apiToken);

    /**
     * One mission with its steps, in the layout of the given format version.
     */
    @GET("mission")
    Call<MissionDetailResponse> getMissionDetails(@Query("api_token") String apiToken, @Query("MissionID") int missionId, @Query("version") String version);

    @POST("mission/later")
    Call<SubmitMissionLaterResponseModel> getSubmitMissionLater(@Body SubmitMissionLaterRequestModel submitMissionLaterRequestModel);

    @POST("mission/complete")
    Call<ResponseBody> markMissionComplete(@Body CompleteMissionRequestModel completeMissionRequestModel);

    /**
     * One step's answer as form fields: api_token, MissionID, StepID, overwrite and the step's
     * value_, other_, why_ and location_ fields, lists kept as repeated fields.
     */
    @POST("mission/answer")
    Call<UploadMissionResponse> uploadMission(@Body @FormFields Map<String, Object> parameters);

    /**
     * One media answer: the text parts in the map and the file under value_<step>.
     */
    @Multipart
    @POST("mission/answer/media")
    Call<UploadMissionResponse> uploadFile(@PartMap Map<String, RequestBody> parameters, @Part MultipartBody.Part file);

    /**
     * Several images of one step: the text parts in the map and each file under value_<step>[].
     */
    @Multipart
    @POST("mission/answer/media")
    Call<UploadMissionResponse> uploadFiles(@PartMap Map<String, RequestBody> parameters, @Part List<MultipartBody.Part> files);

    @POST("device-token")
    Call<ResponseBody> saveDeviceToken(@Body DeviceTokenRequestModel deviceTokenRequestModel);

    @POST("api/error-report")
    Call<ResponseBody> sendError(@Body SendErrorRequest sendErrorRequest);
}
