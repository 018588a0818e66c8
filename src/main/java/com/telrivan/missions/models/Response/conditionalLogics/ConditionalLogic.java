/*
 * Gson model for a conditional logic block: the list read from the "LogicConditions" key, left
 * null when the key is absent and replaced whole by the setter.
 */
package com.telrivan.missions.models.Response.conditionalLogics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConditionalLogic {

    @SerializedName("LogicConditions")
    @Expose
    private List<LogicCondition> logicConditions = null;

    public List<LogicCondition> getLogicConditions() {
        return logicConditions;
    }

    public void setLogicConditions(List<LogicCondition> logicConditions) {
        this.logicConditions = logicConditions;
    }

}
