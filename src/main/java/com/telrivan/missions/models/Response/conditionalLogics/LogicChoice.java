/*
 * One choice of a logic condition: an answer option id for choice steps, or a value (a number,
 * place name, emoji name or text) for the other step types.
 */
package com.telrivan.missions.models.Response.conditionalLogics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogicChoice {

    @SerializedName("AnswerID")
    @Expose
    private int answerId;

    @SerializedName("Value")
    @Expose
    private String value;

    @SerializedName("Order")
    @Expose
    private int order;

    public int getAnswerId() {
        return answerId;
    }

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

}
