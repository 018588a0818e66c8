package com.telrivan.missions.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.conditionalLogics.ConditionalLogic;
import com.telrivan.missions.models.Response.conditionalLogics.LogicChoice;
import com.telrivan.missions.models.Response.conditionalLogics.LogicCondition;
import com.telrivan.missions.models.Response.missionQuestions.Steps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Evaluates a step's conditional logic against answers stored in the database. The logic entries
 * behave as alternatives and the conditions inside one entry must all hold.
 */
public class ConditionalLogicUtils {

    /**
     * Check condition logic if given answer set is true or false for every question
     *
     * @param dbHelper      db helper instance.
     * @param responseId    id of response needed to get answers set.
     * @param questionSet   full set of question in a mission
     * @param targetStep    question that will be examined
     * @return boolean      return true if the pass condition(s) for specific question is passed/true.
     */

    public static boolean checkConditionLogic(DBHelper dbHelper, int responseId, ArrayList<Steps> questionSet, Steps targetStep) {
        // Starts true, so a step with no conditions, or with only operators no branch handles,
        // passes.
        boolean returnBoolean = true;

        if (targetStep.getConditionalLogic().size() != 0){
            // Stops at the first logic entry that passes. Each entry starts from true, whatever
            // the previous one left behind.
            for (ConditionalLogic logic : targetStep.getConditionalLogic()){
                returnBoolean = true;

                //sort logic condition based on order
                Collections.sort(logic.getLogicConditions(), new Comparator<LogicCondition>() {
                    @Override
                    public int compare(LogicCondition o1, LogicCondition o2) {
                        // Sorts by descending order, so the highest order value is evaluated
                        // first.
                        return o1.getOrder() < o2.getOrder() ? 1 : -1;
                    }
                });

                for (LogicCondition logicCondition : logic.getLogicConditions()) {
                    Steps qualifierStep = null;

                    //get steps detail which has id as same as qualifier question id
                    for (Steps checkStep : questionSet) {
                        // Matches the condition's qualifier question id against step ids in the
                        // full question set. qualifierStep is dereferenced below, so the qualifier
                        // must be in questionSet.
                        if (checkStep.getStepId() == logicCondition.getQualifierQuestion()) {
                            qualifierStep = checkStep;
                            break;
                        }
                    }

                    //get db data using qualifier step id and response id
                    AnswerModel dbData = dbHelper.getAnswer(responseId, logicCondition.getQualifierQuestion());

                    String value = logicCondition.getValue();
                    String operator = logicCondition.getOperator();

                    //check if qualifier question is answered or operator is about media not uploaded
                    if (qualifierStep.getIsAnswered() == 1 || isNotUploadedOperator(operator)) {
                        // A non-empty value on the condition itself means a count check on
                        // multiple-choice answers. It is not compared against individual choices.
                        if (!TextUtils.isEmpty(value)) {                                    //check if multiple choice has a value
                            switch (qualifierStep.getType()) {
                                case "multi":                                               //if check as multiple choice
                                    List<Integer> savedValue = getMultipleAnswer(dbData.getMultiAnswer());

                                    if (!TextUtils.isEmpty(value))
                                        returnBoolean = checkChoiceValue(savedValue.size(), value, logicCondition.getOperator());

                                    break;
                            }
                        } else if (logicCondition.getLogicChoices() != null && !isNotUploadedOperator(operator)) {
                            // Choices are evaluated from the highest order value down, which sets
                            // which choice can end the loop early.
                            Collections.sort(logicCondition.getLogicChoices(), new Comparator<LogicChoice>() {
                                @Override
                                public int compare(LogicChoice o1, LogicChoice o2) {
                                    return o1.getOrder() < o2.getOrder() ? 1 : -1;
                                }
                            });
                            // result of the latest checked choice, starts from the current result
                            boolean choicePassed = returnBoolean;
                            // Reset so the AND-style branches below start from true and can only
                            // turn it false.
                            returnBoolean = true;

                            //check if the answered config in log choice
                            for (LogicChoice logicChoice : logicCondition.getLogicChoices()) {
                                String choiceValue = logicChoice.getValue();

                                switch (qualifierStep.getType()) {
                                    case "single":                                          //if check as single choice
                                        // A stored single answer that cannot be parsed gives id 0,
                                        // which equals no real choice id.
                                        int singleAnswerId = getSingleAnswerId(dbData.getSingleAnswer());

                                        switch (operator) {
                                            case "EQUALS":
                                                choicePassed = logicChoice.getAnswerId() == singleAnswerId;

                                                break;

                                            case "NOTEQUALS":
                                                choicePassed = logicChoice.getAnswerId() != singleAnswerId;

                                                break;
                                        }
                                        break;

                                    case "multi":                                           //if check as multiple choice
                                        List<Integer> savedValue = getMultipleAnswer(dbData.getMultiAnswer());
                                        int logicAnswerId = logicChoice.getAnswerId();

                                        switch (operator) {
                                            // Every configured choice must be among the saved
                                            // answers. One missing choice fails the condition.
                                            case "EQUALSAND":                               //check if all selected answer is on db list
                                                if (!savedValue.contains(logicAnswerId))
                                                    returnBoolean = false;
                                                break;

                                            // For multiple choice, NOTEQUALS fails if any
                                            // configured choice was selected.
                                            case "NOTEQUALS":                               //check if the selected answer is not on db list
                                                if (savedValue.contains(logicAnswerId)) returnBoolean = false;

                                                break;

                                            case "EQUALS":                                  //check if the selected answer is on on db list
                                                choicePassed = savedValue.contains(logicAnswerId);

                                                break;
                                        }
                                        break;

                                    case "textdisplay":
                                        choicePassed = checkChoiceValue(dbData.getTextDisplay(), choiceValue, operator);

                                        break;

                                    case "netpromote":
                                    case "rate":
                                        int savedValueRate = dbData.getRating();

                                        // For ratings, NOTEQUALS and EQUALSAND must hold for every
                                        // choice. Other operators take the last evaluated choice
                                        // result.
                                        if (operator.equals("NOTEQUALS") || operator.equals("EQUALSAND")) {      //check if rating value is not match with condition
                                            if (!checkChoiceValue(savedValueRate, choiceValue, operator)) returnBoolean = false;
                                        } else choicePassed = checkChoiceValue(savedValueRate, choiceValue, operator);
                                        break;

                                    case "checkin":
                                        String place = dbData.getPlaceName();

                                        choicePassed = checkChoiceValue(place, choiceValue, operator);
                                        break;

                                    case "emoji":
                                        String userEmoji = dbData.getEmoji();

                                        // Emoji answers are matched by substring against the
                                        // stored emoji string, so several selected emojis can be
                                        // checked in one value.
                                        if (operator.equals("EQUALSAND")) {                       //check if db list value contains all selected answer
                                            if (!userEmoji.contains(choiceValue)) returnBoolean = false;
                                        } else if (operator.equals("NOTEQUALS")) {                //check if db list value does not contain selected answer
                                            if (userEmoji.contains(choiceValue)) returnBoolean = false;
                                        } else
                                            choicePassed = checkEmojiValue(userEmoji, choiceValue, operator);
                                        break;

                                    case "longtext":
                                        String userText = dbData.getLongTextResponse();

                                        choicePassed = checkTextChoiceValue(userText, choiceValue,  operator);
                                        break;
                                }

                                // EQUALS stops at the first matching choice, which gives OR
                                // semantics across choices. NOTEQUALS and NOTCONTAINS stop at the
                                // first choice that fails, which gives AND semantics. Any other
                                // operator keeps the result of the last choice evaluated.
                                if (operator.equals("EQUALS") && choicePassed ||
                                        (operator.equals("NOTEQUALS") || operator.equals("NOTCONTAINS")) && !choicePassed)
                                    //if condition of not equals and not contain then break when not passing the condition or
                                    //if condition of equals then break when passing the condition
                                    break;
                            }

                            // AND-style checks on these types keep their own result, others take the choice result
                            if (!((qualifierStep.getType().equals("multi") ||
                                    qualifierStep.getType().equals("emoji") ||
                                    qualifierStep.getType().equals("netpromote") ||
                                    qualifierStep.getType().equals("rate")) &&
                                    (operator.equals("EQUALSAND") || operator.equals("NOTEQUALS")))) {
                                returnBoolean = choicePassed;
                            }
                        } else {
                            String qualifierStepType = qualifierStep.getType();
                            switch (qualifierStepType) {
                                // Media steps are reached here when the condition has no value and
                                // no choices, or uses a "not uploaded" operator.
                                case "image":
                                    switch (operator) {
                                        case "IMAGEUPLOADED":
                                            // A missing answer row or an empty stored path both
                                            // count as not uploaded.
                                            if (dbData == null || TextUtils.isEmpty(dbData.getImagePath()))
                                                returnBoolean = false;

                                            break;

                                        case "IMAGENOTUPLOADED":
                                            // "Not uploaded" relies only on the answered flag, not
                                            // on the stored path.
                                            if (qualifierStep.getIsAnswered() != 0)
                                                returnBoolean = false;

                                            break;
                                    }
                                    break;

                                case "video":
                                    switch (operator) {
                                        case "VIDEOUPLOADED":
                                            if (dbData == null || TextUtils.isEmpty(dbData.getVideoPath()))
                                                returnBoolean = false;
                                            break;

                                        case "VIDEONOTUPLOADED":
                                            if (qualifierStep.getIsAnswered() != 0)
                                                returnBoolean = false;
                                            break;
                                    }
                                    break;

                                case "record":
                                    switch (operator) {
                                        case "AUDIOUPLOADED":
                                            if (dbData == null || TextUtils.isEmpty(dbData.getAudioPath()))
                                                returnBoolean = false;

                                            break;

                                        case "AUDIONOTUPLOADED":
                                            if (qualifierStep.getIsAnswered() != 0)
                                                returnBoolean = false;

                                            break;
                                    }
                                    break;
                            }
                        }
                    } else {
                        // An unanswered qualifier fails the condition and so ends the entry, as any
                        // failure does below; otherwise the continue skips that early exit.
                        if (qualifierStep.getIsAnswered() == 0) {
                            returnBoolean = false;
                            break;
                        }
                        continue;
                    }

                    // Conditions within one logic entry are combined with AND, so the first
                    // failure ends the entry.
                    if (!returnBoolean) break;
                }
                if (returnBoolean) break;
            }
            return returnBoolean;
        } else {
            return true;
        }
    }

    /**
     * Check logic operator if is about media not uploaded
     *
     * @param operator      Value of operator that will be checked
     * @return boolean      Return true if operator is about media not uploaded
     */

    private static boolean isNotUploadedOperator(String operator) {
        switch (operator) {
            case "IMAGENOTUPLOADED":
            case "VIDEONOTUPLOADED":
            case "AUDIONOTUPLOADED":
                return true;

            default:
                return false;
        }
    }

    /**
     * Get single answer id in database
     *
     * @param answerString      Value of answer from database
     * @return int              Return answer id
     */

    private static int getSingleAnswerId(String answerString) {
        int singleAnswerId = 0;
        // A non-numeric id gives 0 instead of throwing, so callers always receive an int.
        try {
            if (answerString.contains("$*,|$ ")) {
                singleAnswerId = Integer.parseInt(answerString.substring(0, answerString.indexOf("$*,|$ ")));
            } else {
                singleAnswerId = Integer.parseInt(answerString);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return singleAnswerId;
    }

    /**
     * Get multiple answer id in database
     *
     * @param serialisedAnswers      Value of answer from database
     * @return List<Integer>  Return list of answer id
     */

    private static List<Integer> getMultipleAnswer(String serialisedAnswers){
        List<Integer> listAnswer = new ArrayList<>();

        // Each entry uses the same id-plus-separator format as a single answer.
        SparseArray<String> answers = Utils.getDeSerialisedSparseArray(serialisedAnswers);
        if (answers != null) {
            for (int i = 0; i < answers.size(); i++) {
                listAnswer.add(getSingleAnswerId(answers.get(answers.keyAt(i))));
            }
        }
        return listAnswer;
    }

    /**
     * Check choice value based on operator
     *
     * @param savedValue        Value of answer
     * @param logicValue        Value of logic condition that will be compared with saved value
     * @param operator          Name of logic operator
     * @return boolean         Return true if condition is passed
     */

    private static boolean checkChoiceValue(int savedValue, String logicValue, String operator) {
        // An unknown operator leaves the result true.
        boolean result = true;
        try {
            // If the condition value is not an integer, the exception is swallowed and the result
            // stays true. For example, "abc" passes every operator.
            int conditionValue = Integer.parseInt(logicValue);
            switch (operator) {
                case "EQUALS":
                    if (savedValue != conditionValue)
                        result = false;
                    break;

                case "NOTEQUALS":
                    if (savedValue == conditionValue)
                        result = false;
                    break;

                case "GREATER":
                    if (savedValue <= conditionValue)
                        result = false;
                    break;

                case "LESS":
                    if (savedValue >= conditionValue)
                        result = false;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Check choice value based on operator
     *
     * @param savedValue        Value of answer
     * @param choiceValue       Value of logic condition that will be compared with saved value
     * @param operator          Name of logic operator
     * @return boolean          Return true if condition is passed
     */

    private static boolean checkChoiceValue(String savedValue, String choiceValue, String operator) {
        boolean result = true;
        savedValue = savedValue.toLowerCase();
        choiceValue = choiceValue.toLowerCase();

        switch (operator) {
            case "EQUALS":
                result = savedValue.equals(choiceValue);
                break;

            case "NOTEQUALS":
                result = !savedValue.equals(choiceValue);
                break;

            case "CONTAINS":
                result = savedValue.contains(choiceValue);
                break;

            case "NOTCONTAINS":
                result = !savedValue.contains(choiceValue);
                break;

            case "STARTS":
                result = savedValue.startsWith(choiceValue);
                break;

            case "ENDS":
                result = savedValue.endsWith(choiceValue);
                break;
        }
        return result;
    }

    /**
     * Check emoji value based on operator
     *
     * @param dbValue           Value of answer
     * @param choiceValue       Value of logic condition that will be compared with saved value
     * @param operator          Name of operator
     * @return boolean          Return true if condition is passed
     */

    private static boolean checkEmojiValue(String dbValue, String choiceValue, String operator) {
        if (dbValue.toLowerCase().contains(choiceValue.toLowerCase())) {
            switch (operator) {
                case "EQUALS":
                case "CONTAINS":
                case "STARTS":
                case "ENDS":
                    return true;

                case "NOTEQUALS":
                case "NOTCONTAINS":
                    return false;

            }
        } else {
            switch (operator) {
                case "EQUALS":
                case "CONTAINS":
                case "STARTS":
                case "ENDS":
                    return false;

                case "NOTEQUALS":
                case "NOTCONTAINS":
                    return true;

            }
        }

        // Reached only for operators not listed above, which therefore pass.
        return true;
    }

    /**
     * Check text choice value based on operator
     *
     * @param savedValue        Value of answer
     * @param choiceValue       Value of logic condition that will be compared with saved value
     * @param operator          Name of operator
     * @return boolean          Return true if condition is passed
     */

    private static boolean checkTextChoiceValue(String savedValue, String choiceValue, String operator) {
        boolean result = true;

        // Only the saved text has its non-alphanumerics turned into spaces. For example, "Hello,
        // world!" becomes "hello  world" with two spaces, so the choice "hello world" fails EQUALS
        // but "world" passes CONTAINS. A choice containing punctuation can never match a saved
        // punctuation character.
        savedValue = savedValue.toLowerCase().replaceAll("[^a-zA-Z0-9]", " ").
                trim();                                 // replace all symbols of saved value with spaces and trim it
        choiceValue = choiceValue.toLowerCase().trim(); // lowercase and trim choice value

        switch (operator) {
            case "EQUALS":
                result = savedValue.equals(choiceValue);
                break;

            case "NOTEQUALS":
                result = !savedValue.equals(choiceValue);
                break;

            case "CONTAINS":
                result = savedValue.contains(choiceValue);
                break;

            case "NOTCONTAINS":
                result = !savedValue.contains(choiceValue);
                break;

            case "STARTS":
                result = savedValue.startsWith(choiceValue);
                break;

            case "ENDS":
                result = savedValue.endsWith(choiceValue);
                break;
        }
        return result;
    }
}
