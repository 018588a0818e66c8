/*
 * Gson and Parcelable model of one mission step: the question, its type, attachments, answer
 * options, scale bounds and labels, size limit, conditional logic and the answered and timestamp
 * ints. Gson fills it from the mission detail JSON, and the Parcel constructor rebuilds it from
 * what writeToParcel wrote. Scale labels are kept as an untyped Object that is either a list or a
 * String-keyed map, and the step type picks which: a "netpromote" step uses a list, and other
 * types use a map unless their JSON is an array.
 */
package com.telrivan.missions.models.Response.missionQuestions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telrivan.missions.models.Response.conditionalLogics.ConditionalLogic;
import com.telrivan.missions.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Steps implements Parcelable {

    @SerializedName("StepID")
    private int stepId;

    @SerializedName("Type")
    private String type;

    @SerializedName("Question")
    private String question;

    @SerializedName("Attachments ")
    private ArrayList<Attachments> attachments;

    @SerializedName("AnswerOptions")
    private ArrayList<AnswerOptions> answerOptions;

    @SerializedName("IsWhy")
    private int isWhy;

    @SerializedName("ScaleMin")
    private int scaleMin;

    @SerializedName("ScaleMax")
    private int scaleMax;

    @SerializedName("AllowNoRate")
    private String allowNoRate;

    /**
     * Declared as Object because it holds either a list or a map. Gson fills it directly by
     * reflection and bypasses setScaleLabels, so its shape then follows the JSON rather than the
     * step type.
     */
    @SerializedName("ScaleLabels")
    private Object scaleLabels;

    @SerializedName("MaxSize")
    private int maxSize;

    @SerializedName("ConditionalLogic")
    @Expose
    private ArrayList<ConditionalLogic> conditionalLogic = null;

    /**
     * isAnswered and timeStamp have no SerializedName, so they are set through their setters or
     * the parcel, or by Gson only from keys that match the field names.
     */
    private int isAnswered;
    private int timeStamp;

    public String getAllowNoRate () {
        return allowNoRate;
    }

    public int getMaxSize () {
        return maxSize;
    }

    public int getIsWhy () {
        return isWhy;
    }

    public int getScaleMax () {
        return scaleMax;
    }

    public int getScaleMin () {
        return scaleMin;
    }

    public ArrayList<Attachments> getAttachments () {
        return attachments;
    }

    public ArrayList<AnswerOptions> getAnswerOptions () {
        return answerOptions;
    }

    public String getQuestion () {
        return question;
    }

    public int getStepId () {
        return stepId;
    }

    public String getType () {
        return type;
    }

    public void setStepId (int stepId) {
        this.stepId = stepId;
    }

    public void setType (String type) {
        this.type = type;
    }

    public void setQuestion (String question) {
        this.question = question;
    }

    public void setAttachments (ArrayList<Attachments> attachments) {
        this.attachments = attachments;
    }

    public void setAnswerOptions (ArrayList<AnswerOptions> answerOptions) {
        this.answerOptions = answerOptions;
    }

    public void setIsWhy (int isWhy) {
        this.isWhy = isWhy;
    }

    public void setScaleMin (int scaleMin) {
        this.scaleMin = scaleMin;
    }

    public void setScaleMax (int scaleMax) {
        this.scaleMax = scaleMax;
    }

    public void setAllowNoRate (String allowNoRate) {
        this.allowNoRate = allowNoRate;
    }

    public Steps() {
    }

    /**
     * Never returns null: an unset field gives a fresh empty list for a "netpromote" step and a
     * fresh empty HashMap otherwise. The empty value is not stored, so anything added to it is
     * lost and the next call returns another empty one.
     */
    public Object getScaleLabels() {
        if(scaleLabels==null && getType().equals("netpromote"))
            return new ArrayList<Object>();
        else if(scaleLabels==null)
            return new HashMap<String, String>();
        else
            return scaleLabels;
    }

    /**
     * Parses a JSON string into the labels, and the branch depends on getType(), so setType must
     * run first. For "netpromote" each array element is added in order, so "["Bad","Good"]" gives
     * a two-item list, and a string that is not a JSON array leaves an empty list. Other types are
     * read as a JSON object into a map, so "{"1":"Low"}" gives one entry under the key "1".
     */
    public void setScaleLabels (String scaleLabels) {
        if(getType().equals("netpromote")) {
            ArrayList<Object> labels = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(scaleLabels);
                for (int i = 0; i < array.length(); i++) {
                    labels.add(array.get(i));
                }
            } catch (JSONException e) {
                // A parse failure is only logged; labels is then empty and still replaces the
                // field.
                e.printStackTrace();
            }
            this.scaleLabels = labels;
        }
        else{
            Gson gson = new Gson();
            try {
                // Value types follow the JSON, since the map is read without type arguments; a
                // JSON number arrives as a Double.
                HashMap<String, String> labels = (HashMap<String, String>) gson.fromJson(scaleLabels, HashMap.class);
                this.scaleLabels = labels;
            } catch (Exception e) {
                // Not a JSON object; fall back to reading the labels as an array
                ArrayList<Object> labels = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(scaleLabels);
                    for (int i=0;i<array.length();i++){
                        labels.add(array.get(i));
                    }
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
                this.scaleLabels = labels;
            }
        }
    }

    public void setMaxSize (int maxSize) {
        this.maxSize = maxSize;
    }

    public int getTimeStamp () {
        return timeStamp;
    }

    public void setTimeStamp (int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getIsAnswered () {
        return isAnswered;
    }

    public void setIsAnswered (int isAnswered) {
        this.isAnswered = isAnswered;
    }

    public ArrayList<ConditionalLogic> getConditionalLogic () {
        return conditionalLogic;
    }

    public void setConditionalLogic (ArrayList<ConditionalLogic> conditionalLogic) {
        this.conditionalLogic = conditionalLogic;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * ConditionalLogic is written as the JSON the database stores; a step without logic comes back
     * with an empty list. The first parcel of a step with unset labels writes null, since this reads the
     * field, not getScaleLabels().
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // A mismatch with the constructor in order or in the kind of read call shifts every field
        // that follows.
        dest.writeInt(this.stepId);
        dest.writeString(this.type);
        dest.writeString(this.question);
        dest.writeTypedList(this.attachments);
        // AnswerOptions is not Parcelable, so writeList stores each option through Java
        // serialization, and its checked, disabled and other-text state travels with it.
        dest.writeList(this.answerOptions);
        dest.writeInt(this.isWhy);
        dest.writeInt(this.scaleMin);
        dest.writeInt(this.scaleMax);
        dest.writeString(this.allowNoRate);
        // The labels are written as the list or map they are, whatever the type: Gson's own map
        // and the array fallback of a non-"netpromote" step are both Serializable.
        dest.writeSerializable((Serializable) this.scaleLabels);
        dest.writeInt(this.maxSize);
        dest.writeInt(this.timeStamp);
        dest.writeInt(this.isAnswered);
        dest.writeString(Utils.getSerialisedConditionalLogic(this.conditionalLogic));
    }

    protected Steps(Parcel in) {
        this.stepId = in.readInt();
        this.type = in.readString();
        this.question = in.readString();
        this.attachments = in.createTypedArrayList(Attachments.CREATOR);
        // readList fills the list created here, using the AnswerOptions class loader to resolve
        // the serialized options, so after a round trip answerOptions is a list even if null was
        // written.
        this.answerOptions = new ArrayList<AnswerOptions>();
        in.readList(this.answerOptions, AnswerOptions.class.getClassLoader());
        this.isWhy = in.readInt();
        this.scaleMin = in.readInt();
        this.scaleMax = in.readInt();
        this.allowNoRate = in.readString();
        // Holds the list or map that was written
        this.scaleLabels = in.readSerializable();
        this.maxSize = in.readInt();
        this.timeStamp = in.readInt();
        this.isAnswered = in.readInt();
        this.conditionalLogic = Utils.getDeSerialisedConditionalLogic(in.readString());
    }

    /**
     * MissionDetailResponse rebuilds its list of steps through this creator, with one
     * Steps(Parcel) call per step.
     */
    public static final Parcelable.Creator<Steps> CREATOR = new Parcelable.Creator<Steps>() {
        @Override
        public Steps createFromParcel (Parcel source) {
            return new Steps(source);
        }

        @Override
        public Steps[] newArray (int size) {
            return new Steps[size];
        }
    };
}
