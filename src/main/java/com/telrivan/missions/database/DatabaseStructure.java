/*
 * Holds the database name and version and, for each of the three mission tables, its column names
 * plus a normal and a preview table name. Each table class decides at call time which of its two
 * tables to use by reading the preview flag on GlobalSingleton, so code that builds queries
 * through it follows the current mode without being told. DatabaseQueries uses these constants for
 * both its queries and its column lists.
 */
package com.telrivan.missions.database;

import com.telrivan.missions.utils.GlobalSingleton;

/**
 * Database name, version and the table and column names
 */

class DatabaseStructure {

    // Database Version

    static final int DATABASE_VERSION = 5;

    static final String DATABASE_NAME = "TelriVan";
    /**
     * Mission details TABLE
     */
    abstract static class Mission {

        /**
         * Both names must match the table names written out in DatabaseQueries' create methods,
         * which spell them directly rather than using these constants.
         */
        static final String TABLE_NORMAL_NAME = "mission";
        static final String TABLE_PREVIEW_NAME = "mission_preview";

        static final String USER_ID = "user_id";
        static final String MISSION_ID = "mission_id";
        static final String MISSION_STATUS = "mission_status";
        static final String MISSION_IMAGE = "mission_image";
        static final String MISSION_TITLE = "mission_title";
        static final String MISSION_START_DATE = "mission_startdate";
        static final String MISSION_END_DATE = "mission_enddate";
        static final String TIMESTAMP = "timestamp";
        static final String WELCOME_MESSAGE = "welcome_message";
        static final String END_MESSAGE = "end_message";
        static final String STATUS = "status";
        /**
         * Unlike the other columns this name is mixed case. SQLite column names are
         * case-insensitive, so any casing in a query still matches.
         */
        static final String SORT_DATE = "SortDate";
        static final String IS_EXERCISE_BEGIN = "is_exercise_begin";

        /**
         * Reads isPreviewMode on every call and returns mission_preview when it is true, mission
         * otherwise. The result is not stored, so a query string built before the flag changes
         * keeps the old table name.
         */
        static final String getTableName() {
            if (GlobalSingleton.getInstance().isPreviewMode) {
                return TABLE_PREVIEW_NAME;
            } else {
                return TABLE_NORMAL_NAME;
            }
        }
    }

    /**
     * Mission question TABLE
     */

    abstract static class MissionQuestion {
        static final String TABLE_NORMAL_NAME = "mission_question";
        static final String TABLE_PREVIEW_NAME = "mission_preview_question";

        static final String TYPE = "type";
        static final String MISSION_ID = "mission_id";
        static final String STEP_ID = "step_id";
        static final String QUESTION = "question";
        static final String ATTACHMENTS = "attachments";
        static final String IS_WHY = "is_why";
        static final String SCALE_MIN = "scale_min";
        static final String SCALE_MAX = "scale_max";
        static final String ALLOW_NO_RATE = "allow_no_rate";
        static final String MAX_SIZE = "max_size";
        static final String SCALE_LABELS = "scale_labels";
        static final String ANSWER_OPTIONS = "answer_options";
        static final String TIMESTAMP = "timestamp";
        static final String USER_ID = "user_id";
        static final String IS_ANSWERED = "is_answered";
        static final String CONDITIONAL_LOGIC = "conditional_logic";

        /**
         * Same switch as Mission.getTableName: mission_preview_question in preview mode,
         * mission_question otherwise.
         */
        static final String getTableName() {

            if (GlobalSingleton.getInstance().isPreviewMode) {
                return TABLE_PREVIEW_NAME;
            } else {
                return TABLE_NORMAL_NAME;
            }
        }
    }

    /**
     * Mission answer TABLE
     */
    abstract static class MissionAnswer {
        static final String TABLE_NORMAL_NAME = "mission_answer";
        static final String TABLE_PREVIEW_NAME = "mission_preview_answer";

        static final String MISSION_ID = "mission_id";
        static final String STEP_ID = "step_id";
        static final String EMOJI = "emoji";
        static final String LONG_TEXT_RESPONE = "longtext_response";
        static final String RATING = "rating";
        static final String RATING_WHY_RESPONSE = "rating_why_response";
        static final String SINGLE_ANSWER = "single_answer";
        static final String MULTI_ANSWER = "multi_answer";
        static final String PLACE_NAME = "place_name";
        static final String PLACE_ADDRESS = "place_address";
        /**
         * The stored column is named by this string, so queries must go through the constant
         * rather than a retyped name.
         */
        static final String LATTITUDE = "latidute";
        static final String LONGITUDE = "longitude";
        static final String TEXT_DISPLAY = "text_display";
        static final String AUDIO_PATH = "audio_path";
        static final String VIDEO_PATH = "video_path";
        static final String IMAGE_FOLDER = "image_folder";
        static final String IS_ANSWER_UPLOADED = "IsAnswerUploaded";
        static final String USER_ID = "user_id";
        /**
         * Holds the same string as MissionQuestion.TYPE, so an answer row's type column has the
         * same name as the question table's.
         */
        static final String QUESTION_TYPE= "type";

        static final String getTableName() {
            if (GlobalSingleton.getInstance().isPreviewMode) {
                return TABLE_PREVIEW_NAME;
            } else {
                return TABLE_NORMAL_NAME;
            }

        }
    }
}
