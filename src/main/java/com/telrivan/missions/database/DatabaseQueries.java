/*
 * Produces SQL text for the mission, question and answer tables as plain strings for other
 * database code to run. The read methods pick their table through DatabaseStructure's
 * getTableName, so each result follows the preview flag at the moment it is built. The read and
 * where-clause methods also read the user id fresh from SavedPreference on every call, so rows are
 * limited to that user. The create methods name their tables directly and return just the table
 * name with its column list. Nothing is cached, so the methods can be called in any order.
 */
package com.telrivan.missions.database;

import android.content.Context;

import com.telrivan.missions.utils.SavedPreference;

/**
 * Builds the SQL statements and where clauses for the mission tables
 */
class DatabaseQueries {



    /**
     * Kept only so each query can build a new SavedPreference and read the current user id; this
     * class uses it for nothing else.
     */
    private Context context;

    DatabaseQueries(Context context) {
        this.context = context;
    }

    /**
     * Each type string starts with a space, so appending it to a column name gives, for example,
     * user_id INTEGER. COMMA_SEP goes between columns and is left off before the closing
     * parenthesis.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String DOUBLE_TYPE = " DOUBLE";
    private static final String COMMA_SEP = ",";

    /**
     * Read all entries
     */
     String getSQLReadEntries() {

        // Returns every mission row of the current user, newest first by SortDate. That column is
        // TEXT, so DESC compares strings and gives date order only when the stored text sorts that
        // way. In preview mode it reads mission_preview instead of mission.
        return "SELECT * FROM " + DatabaseStructure.Mission.getTableName() + " WHERE " + DatabaseStructure.Mission.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' order by " + DatabaseStructure.Mission.SORT_DATE + " DESC ";
    }

    String getMissionQuery(int mission_id) {
        // The user id is written inside single quotes, while mission_id is an unquoted integer.
        // With user id 42 and mission 7 the filter reads user_id = '42' AND mission_id = 7.
        return "SELECT * FROM " + DatabaseStructure.Mission.getTableName() + " WHERE " + DatabaseStructure.Mission.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' AND " + DatabaseStructure.Mission.MISSION_ID + " = " + mission_id;
    }

    String getSQLWelcomeEndMessage(int missionId){
        // Builds the same filter as getMissionQuery. It takes the user column name from
        // MissionQuestion, which holds the same string user_id as Mission.USER_ID, so the SQL text
        // is identical.
        return "SELECT * FROM " + DatabaseStructure.Mission.getTableName()  + " WHERE " + DatabaseStructure.MissionQuestion.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' AND " + DatabaseStructure.Mission.MISSION_ID + " = " + missionId;
    }

    /**
     * Read all steps entries
     */
     String getSQLReadQuestions(int mission_id) {
        // Selects every question row of one mission for the current user, from mission_question or
        // mission_preview_question depending on the preview flag. No ORDER BY is given, so row
        // order is whatever SQLite returns.
        return "SELECT * FROM " + DatabaseStructure.MissionQuestion.getTableName() + " WHERE " + DatabaseStructure.MissionQuestion.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' AND " + DatabaseStructure.MissionQuestion.MISSION_ID + " = " + mission_id;

    }

    String getSQLReadQuestion(int mission_id) {
        // LIMIT 0,1 skips no rows and keeps one, so at most a single question comes back. With no
        // ORDER BY, which matching row that is depends on SQLite's scan order.
        return "SELECT * FROM " + DatabaseStructure.MissionQuestion.getTableName() + " WHERE " + DatabaseStructure.MissionQuestion.USER_ID + " = '" + (new SavedPreference(context).getUserId()) +
                "' AND " + DatabaseStructure.MissionQuestion.MISSION_ID + " = " + mission_id + " LIMIT 0,1";
    }

    /**
     * get question answer
     */

     String getSQLAllAnswer(int mission_id) {
        // Returns all answers saved by the current user for one mission, across every step, from
        // mission_answer or mission_preview_answer.
        return "SELECT * FROM " + DatabaseStructure.MissionAnswer.getTableName() + " WHERE " + DatabaseStructure.MissionAnswer.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' AND " + DatabaseStructure.MissionAnswer.MISSION_ID + " = " + mission_id;
    }

    String getSQLAnswer(int mission_id, int step_id) {
        // Narrows getSQLAllAnswer to one step, so with mission 7 and step 3 the filter ends AND
        // mission_id = 7 AND step_id = 3.
        return "SELECT * FROM " + DatabaseStructure.MissionAnswer.getTableName()  + " WHERE " + DatabaseStructure.MissionAnswer.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' AND " + DatabaseStructure.MissionAnswer.MISSION_ID + " = " + mission_id +
                " AND " + DatabaseStructure.MissionAnswer.STEP_ID + " = " + step_id;
    }

    String getSQLQuestionExist(int mission_id, int step_id) {
        // Reads the question table, not the answer table. The step column comes from
        // MissionAnswer.STEP_ID, which is the same string step_id that MissionQuestion uses. A
        // non-empty result means that question is stored for this user.
        return "SELECT * FROM " + DatabaseStructure.MissionQuestion.getTableName() + " WHERE " + DatabaseStructure.MissionQuestion.USER_ID + " = '" + (new SavedPreference(context).getUserId()) + "' AND " + DatabaseStructure.MissionQuestion.MISSION_ID + " = " + mission_id +
                " AND " + DatabaseStructure.MissionAnswer.STEP_ID + " = " + step_id;
    }
    String getQueryRecordAlreadyExist(String tableName,String whereClause){




        // COUNT(*) yields one row holding the number of matches, 0 when none match. Both the table
        // and the clause go in verbatim and WHERE is always emitted, so whereClause must be a
        // complete, non-empty condition such as the ones built below.
        return "SELECT COUNT(*) FROM "+ tableName+
                " WHERE "+whereClause;
    }


    String whereClauseAnswerTable(int mission_id, int step_id){
        // Condition for one step's answer, with the same filter as getSQLAnswer but without
        // SELECT, for use with getQueryRecordAlreadyExist or any call that takes a where clause.
        // DeleteAnswerAsyncTask passes it to checkIfRecordExists before deleting.
        return  DatabaseStructure.MissionAnswer.USER_ID + " = " + "'"+(new SavedPreference(context).getUserId())+ "'" +" AND " +
                DatabaseStructure.MissionAnswer.MISSION_ID + " = " +mission_id+" AND " +
                DatabaseStructure.MissionAnswer.STEP_ID + " = " +step_id;
    }
    String whereClauseQuestionTable(int mission_id){
        // Matches every question row of one mission for the current user. No table name is part of
        // the text, so the caller pairs it with the question table.
        return  DatabaseStructure.MissionQuestion.USER_ID + " = " + "'"+(new SavedPreference(context).getUserId())+ "'" +" AND " +
                DatabaseStructure.MissionQuestion.MISSION_ID + " = " +mission_id;
    }

    String whereClauseMissionTable(int mission_id){
        // Matches the current user's rows for one mission in a mission table.
        return  DatabaseStructure.Mission.USER_ID + " = " + "'"+(new SavedPreference(context).getUserId())+ "'" +" AND " +
                DatabaseStructure.Mission.MISSION_ID + " = " +mission_id;
    }

    String whereClauseMissionQuestionTable(int mission_id, int step_id) {
        // Same columns as whereClauseAnswerTable but built from the MissionQuestion names,
        // matching a single step of one mission in the question table.
        return DatabaseStructure.MissionQuestion.USER_ID + " = " + "'" + (new SavedPreference(context).getUserId()) + "'" + " AND " +
                DatabaseStructure.MissionQuestion.MISSION_ID + " = " + mission_id + " AND " +
                DatabaseStructure.MissionQuestion.STEP_ID + " = " + step_id;
    }



    String getQueryDeleteAllRecord(String tableName){
        // There is no WHERE, so every row of the named table is removed for all users, not only
        // the current one.
        return  "DELETE FROM "+tableName;
    }
    /**
     * Table name and column definitions for creating the mission table
     */

    String getSQLCreateMission() {
        // Returns only the table name followed by the column list in parentheses, so the caller
        // supplies the statement keyword in front. The table name is fixed here rather than taken
        // from getTableName, so the result does not depend on preview mode. IS_EXERCISE_BEGIN is
        // the last column and has no COMMA_SEP after it.
        return "mission ("+

                DatabaseStructure.Mission.USER_ID + INTEGER_TYPE + COMMA_SEP + //User Id

                DatabaseStructure.Mission.MISSION_ID + INTEGER_TYPE + COMMA_SEP + // Mission Id


                DatabaseStructure.Mission.MISSION_STATUS + TEXT_TYPE + COMMA_SEP + // Mission Status

                DatabaseStructure.Mission.MISSION_IMAGE + TEXT_TYPE + COMMA_SEP + // Mission image

                DatabaseStructure.Mission.MISSION_TITLE + TEXT_TYPE + COMMA_SEP + // Mission title

                DatabaseStructure.Mission.MISSION_START_DATE + TEXT_TYPE + COMMA_SEP + // Mission Start date

                DatabaseStructure.Mission.MISSION_END_DATE + TEXT_TYPE + COMMA_SEP + // Mission end date

                DatabaseStructure.Mission.TIMESTAMP + TEXT_TYPE + COMMA_SEP + // Mission time stamp

                DatabaseStructure.Mission.WELCOME_MESSAGE + TEXT_TYPE + COMMA_SEP + // Mission welcome message

                DatabaseStructure.Mission.END_MESSAGE + TEXT_TYPE + COMMA_SEP + // Mission end message

                DatabaseStructure.Mission.STATUS + TEXT_TYPE + COMMA_SEP + // Mission status active/in active

                DatabaseStructure.Mission.SORT_DATE + TEXT_TYPE + COMMA_SEP +

                DatabaseStructure.Mission.IS_EXERCISE_BEGIN + INTEGER_TYPE +

                " )";

    }

    /**
     * Column list for mission_answer. LATTITUDE and LONGITUDE are declared DOUBLE, which SQLite
     * gives REAL affinity, and IS_ANSWER_UPLOADED is declared TEXT, so its flag value is stored
     * with text affinity.
     */
    String getSQLCreateMissionAnswers() {
        return "mission_answer ("+

                DatabaseStructure.MissionAnswer.MISSION_ID + INTEGER_TYPE + COMMA_SEP + // Mission Id

                DatabaseStructure.MissionAnswer.STEP_ID + INTEGER_TYPE + COMMA_SEP + // Step Id

                DatabaseStructure.MissionAnswer.EMOJI + TEXT_TYPE + COMMA_SEP + // Emoji

                DatabaseStructure.MissionAnswer.LONG_TEXT_RESPONE + TEXT_TYPE + COMMA_SEP + // Long Text Response

                DatabaseStructure.MissionAnswer.RATING + INTEGER_TYPE + COMMA_SEP + // Rating value

                DatabaseStructure.MissionAnswer.RATING_WHY_RESPONSE + TEXT_TYPE + COMMA_SEP + // Rating why response

                DatabaseStructure.MissionAnswer.SINGLE_ANSWER + TEXT_TYPE + COMMA_SEP + // Single Answer

                DatabaseStructure.MissionAnswer.MULTI_ANSWER + TEXT_TYPE + COMMA_SEP + // Multi answer

                DatabaseStructure.MissionAnswer.PLACE_NAME + TEXT_TYPE + COMMA_SEP + // Place Name

                DatabaseStructure.MissionAnswer.PLACE_ADDRESS + TEXT_TYPE + COMMA_SEP + // Place Address

                DatabaseStructure.MissionAnswer.LATTITUDE + DOUBLE_TYPE + COMMA_SEP + // Lattitude

                DatabaseStructure.MissionAnswer.LONGITUDE + DOUBLE_TYPE + COMMA_SEP + // Longitude

                DatabaseStructure.MissionAnswer.TEXT_DISPLAY + INTEGER_TYPE + COMMA_SEP + // Text Display

                DatabaseStructure.MissionAnswer.AUDIO_PATH + TEXT_TYPE + COMMA_SEP + // Audio Path

                DatabaseStructure.MissionAnswer.VIDEO_PATH + TEXT_TYPE + COMMA_SEP + // Video Path

                DatabaseStructure.MissionAnswer.IMAGE_FOLDER + TEXT_TYPE + COMMA_SEP + // Image Folder

                DatabaseStructure.MissionAnswer.IS_ANSWER_UPLOADED + TEXT_TYPE + COMMA_SEP + // Boolean field of answer uploaded or not

                DatabaseStructure.MissionAnswer.USER_ID + INTEGER_TYPE + COMMA_SEP +

                DatabaseStructure.MissionAnswer.QUESTION_TYPE + TEXT_TYPE +

                " )";
    }

    /**
     * Column list for mission_question. Its names come from MissionQuestion and must keep matching
     * the where clauses above, which filter on user_id, mission_id and step_id.
     */
    String getSQLCreateMissionQuestions() {
        return "mission_question ("+

                DatabaseStructure.MissionQuestion.MISSION_ID + INTEGER_TYPE + COMMA_SEP + // Mission ID

                DatabaseStructure.MissionQuestion.STEP_ID + INTEGER_TYPE + COMMA_SEP +  // Step Id

                DatabaseStructure.MissionQuestion.TYPE + TEXT_TYPE + COMMA_SEP +  // Step Type

                DatabaseStructure.MissionQuestion.QUESTION + TEXT_TYPE + COMMA_SEP + // Question

                DatabaseStructure.MissionQuestion.ATTACHMENTS + TEXT_TYPE + COMMA_SEP + // Attachments

                DatabaseStructure.MissionQuestion.IS_WHY + INTEGER_TYPE + COMMA_SEP + // Is why

                DatabaseStructure.MissionQuestion.SCALE_MIN + INTEGER_TYPE + COMMA_SEP + // Scale min

                DatabaseStructure.MissionQuestion.SCALE_MAX + INTEGER_TYPE + COMMA_SEP + // Scale Max

                DatabaseStructure.MissionQuestion.ALLOW_NO_RATE + TEXT_TYPE + COMMA_SEP + // Allow no rate

                DatabaseStructure.MissionQuestion.MAX_SIZE + INTEGER_TYPE + COMMA_SEP + // Max size

                DatabaseStructure.MissionQuestion.SCALE_LABELS + TEXT_TYPE + COMMA_SEP + // Scale labels

                DatabaseStructure.MissionQuestion.ANSWER_OPTIONS + TEXT_TYPE + COMMA_SEP + // Answer options

                DatabaseStructure.MissionQuestion.TIMESTAMP + TEXT_TYPE + COMMA_SEP + // Timestamp

                DatabaseStructure.MissionQuestion.USER_ID + INTEGER_TYPE + COMMA_SEP +

                DatabaseStructure.MissionQuestion.IS_ANSWERED + INTEGER_TYPE + COMMA_SEP +

                DatabaseStructure.MissionQuestion.CONDITIONAL_LOGIC + TEXT_TYPE +

                " )";
    }


    //Preview Mission db
    String getSQLCreatePreviewMission() {
        // Same columns in the same order as getSQLCreateMission, under the name mission_preview
        // that Mission.getTableName returns in preview mode. A column added to one list also has
        // to be added to the other for the shared queries to work on both tables.
        return "mission_preview ("+

                DatabaseStructure.Mission.USER_ID + INTEGER_TYPE + COMMA_SEP + //User Id

                DatabaseStructure.Mission.MISSION_ID + INTEGER_TYPE + COMMA_SEP + // Mission Id


                DatabaseStructure.Mission.MISSION_STATUS + TEXT_TYPE + COMMA_SEP + // Mission Status

                DatabaseStructure.Mission.MISSION_IMAGE + TEXT_TYPE + COMMA_SEP + // Mission image

                DatabaseStructure.Mission.MISSION_TITLE + TEXT_TYPE + COMMA_SEP + // Mission title

                DatabaseStructure.Mission.MISSION_START_DATE + TEXT_TYPE + COMMA_SEP + // Mission Start date

                DatabaseStructure.Mission.MISSION_END_DATE + TEXT_TYPE + COMMA_SEP + // Mission end date

                DatabaseStructure.Mission.TIMESTAMP + TEXT_TYPE + COMMA_SEP + // Mission time stamp

                DatabaseStructure.Mission.WELCOME_MESSAGE + TEXT_TYPE + COMMA_SEP + // Mission welcome message

                DatabaseStructure.Mission.END_MESSAGE + TEXT_TYPE + COMMA_SEP + // Mission end message

                DatabaseStructure.Mission.STATUS + TEXT_TYPE + COMMA_SEP + // Mission status active/in active

                DatabaseStructure.Mission.SORT_DATE + TEXT_TYPE + COMMA_SEP +

                DatabaseStructure.Mission.IS_EXERCISE_BEGIN + INTEGER_TYPE +

                " )";

    }

    String getSQLCreatePreviewMissionAnswers() {
        // Mirrors getSQLCreateMissionAnswers for mission_preview_answer, the table that
        // MissionAnswer.getTableName picks in preview mode.
        return "mission_preview_answer ("+

                DatabaseStructure.MissionAnswer.MISSION_ID + INTEGER_TYPE + COMMA_SEP + // Mission Id

                DatabaseStructure.MissionAnswer.STEP_ID + INTEGER_TYPE + COMMA_SEP + // Step Id

                DatabaseStructure.MissionAnswer.EMOJI + TEXT_TYPE + COMMA_SEP + // Emoji

                DatabaseStructure.MissionAnswer.LONG_TEXT_RESPONE + TEXT_TYPE + COMMA_SEP + // Long Text Response

                DatabaseStructure.MissionAnswer.RATING + INTEGER_TYPE + COMMA_SEP + // Rating value

                DatabaseStructure.MissionAnswer.RATING_WHY_RESPONSE + TEXT_TYPE + COMMA_SEP + // Rating why response

                DatabaseStructure.MissionAnswer.SINGLE_ANSWER + TEXT_TYPE + COMMA_SEP + // Single Answer

                DatabaseStructure.MissionAnswer.MULTI_ANSWER + TEXT_TYPE + COMMA_SEP + // Multi answer

                DatabaseStructure.MissionAnswer.PLACE_NAME + TEXT_TYPE + COMMA_SEP + // Place Name

                DatabaseStructure.MissionAnswer.PLACE_ADDRESS + TEXT_TYPE + COMMA_SEP + // Place Address

                DatabaseStructure.MissionAnswer.LATTITUDE + DOUBLE_TYPE + COMMA_SEP + // Lattitude

                DatabaseStructure.MissionAnswer.LONGITUDE + DOUBLE_TYPE + COMMA_SEP + // Longitude

                DatabaseStructure.MissionAnswer.TEXT_DISPLAY + INTEGER_TYPE + COMMA_SEP + // Text Display

                DatabaseStructure.MissionAnswer.AUDIO_PATH + TEXT_TYPE + COMMA_SEP + // Audio Path

                DatabaseStructure.MissionAnswer.VIDEO_PATH + TEXT_TYPE + COMMA_SEP + // Video Path

                DatabaseStructure.MissionAnswer.IMAGE_FOLDER + TEXT_TYPE + COMMA_SEP + // Image Folder

                DatabaseStructure.MissionAnswer.IS_ANSWER_UPLOADED + TEXT_TYPE + COMMA_SEP + // Boolean field of answer uploaded or not

                DatabaseStructure.MissionAnswer.USER_ID + INTEGER_TYPE + COMMA_SEP +

                DatabaseStructure.MissionAnswer.QUESTION_TYPE+ TEXT_TYPE +

                " )";
    }

    String getSQLCreatePreviewMissionQuestions() {
        // Mirrors getSQLCreateMissionQuestions for mission_preview_question, the table read
        // whenever the preview flag is set.
        return "mission_preview_question ("+

                DatabaseStructure.MissionQuestion.MISSION_ID + INTEGER_TYPE + COMMA_SEP + // Mission ID

                DatabaseStructure.MissionQuestion.STEP_ID + INTEGER_TYPE + COMMA_SEP +  // Step Id

                DatabaseStructure.MissionQuestion.TYPE + TEXT_TYPE + COMMA_SEP +  // Step Type

                DatabaseStructure.MissionQuestion.QUESTION + TEXT_TYPE + COMMA_SEP + // Question

                DatabaseStructure.MissionQuestion.ATTACHMENTS + TEXT_TYPE + COMMA_SEP + // Attachments

                DatabaseStructure.MissionQuestion.IS_WHY + INTEGER_TYPE + COMMA_SEP + // Is why

                DatabaseStructure.MissionQuestion.SCALE_MIN + INTEGER_TYPE + COMMA_SEP + // Scale min

                DatabaseStructure.MissionQuestion.SCALE_MAX + INTEGER_TYPE + COMMA_SEP + // Scale Max

                DatabaseStructure.MissionQuestion.ALLOW_NO_RATE + TEXT_TYPE + COMMA_SEP + // Allow no rate

                DatabaseStructure.MissionQuestion.MAX_SIZE + INTEGER_TYPE + COMMA_SEP + // Max size

                DatabaseStructure.MissionQuestion.SCALE_LABELS + TEXT_TYPE + COMMA_SEP + // Scale labels

                DatabaseStructure.MissionQuestion.ANSWER_OPTIONS + TEXT_TYPE + COMMA_SEP + // Answer options

                DatabaseStructure.MissionQuestion.TIMESTAMP + TEXT_TYPE + COMMA_SEP + // Timestamp

                DatabaseStructure.MissionQuestion.USER_ID + INTEGER_TYPE + COMMA_SEP +
                DatabaseStructure.MissionQuestion.IS_ANSWERED + INTEGER_TYPE + COMMA_SEP +
                DatabaseStructure.MissionQuestion.CONDITIONAL_LOGIC + TEXT_TYPE +

                " )";
    }


}
