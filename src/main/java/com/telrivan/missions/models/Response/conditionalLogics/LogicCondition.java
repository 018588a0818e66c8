/*
 * One condition of a logic group: the step whose answer is checked (the qualifier question), the
 * operator, and either a value of its own (a count of chosen options) or the choices to compare
 * with. The choice list stays null when the JSON has no "LogicChoices" key.
 */
package com.telrivan.missions.models.Response.conditionalLogics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LogicCondition {

    @SerializedName("QualifierQuestion")
    @Expose
    private int qualifierQuestion;

    @SerializedName("Operator")
    @Expose
    private String operator;

    @SerializedName("Value")
    @Expose
    private String value;

    @SerializedName("Order")
    @Expose
    private int order;

    @SerializedName("LogicChoices")
    @Expose
    private List<LogicChoice> logicChoices = null;

    public int getQualifierQuestion() {
        return qualifierQuestion;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    public List<LogicChoice> getLogicChoices() {
        return logicChoices;
    }

}
