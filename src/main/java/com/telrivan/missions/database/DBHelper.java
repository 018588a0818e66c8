/*
 * Stores missions, their question steps and the user's answers in a local SQLite database, and
 * maps rows back into the app's model objects. Writers build a ContentValues from a model, tagging
 * mission, question and answer rows with the current user id from SavedPreference. They pass it to
 * insertDB or updateDB, which wrap each single statement in its own transaction. Readers run SQL
 * strings from DatabaseQueries and copy cursor columns into new models. All methods share one
 * SQLiteDatabase field that is opened lazily or reopened per call and cleared by closeDB. Readers
 * differ on whether missing rows give null or an empty list.
 */
package com.telrivan.missions.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.MissionDetailResponse;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.GlobalSingleton;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;

/**
 * Schema changes must go with a bump of DATABASE_VERSION, and any increase makes onUpgrade drop
 * the tables it names and rebuild them, so stored missions, questions and answers on the device
 * are lost.
 */
public class DBHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 5;
    // Database Name
    private static final String DATABASE_NAME = "TelriVan";
    /**
     * Needed for each SavedPreference lookup of the current user id, which is read anew on every
     * write rather than kept in a field.
     */
    private Context context;
    /**
     * Shared handle for every query. It is set in onCreate, by getWritableDatabase or
     * getReadableDatabase in the public methods, and set back to null by closeDB. Private helpers
     * such as insertDB, updateDB and upsertQuestionTableList assume it is already open and
     * writable.
     */
    private SQLiteDatabase database;
    /**
     * Source of the CREATE bodies, the select queries and the where clauses, built once per helper
     * with the same context.
     */
    private DatabaseQueries databaseQueries;

    public DBHelper(Context context) {
        // Passing a null cursor factory uses the default cursors. The file itself is opened only
        // later, when a method first asks for a readable or writable database.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        databaseQueries = new DatabaseQueries(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each DatabaseQueries string must supply everything that follows CREATE TABLE IF NOT
        // EXISTS, so running onCreate again on an existing file leaves tables that are already
        // present untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseQueries.getSQLCreateMission());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseQueries.getSQLCreateMissionQuestions());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseQueries.getSQLCreateMissionAnswers());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseQueries.getSQLCreatePreviewMission());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseQueries.getSQLCreatePreviewMissionQuestions());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseQueries.getSQLCreatePreviewMissionAnswers());
        // Keeps the handle the framework passed in, so calls made right after creation can reuse
        // it instead of reopening.
        database = db;
    }

    // Method is called during an upgrade of the database,
    // it will drop the old table and recreate it
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The drops run without looking at oldVersion or newVersion, so every upgrade, even by one
        // step, empties all six named tables before onCreate rebuilds them.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mission");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mission_question");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mission_answer");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mission_preview");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mission_preview_question");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mission_preview_answer");
        onCreate(sqLiteDatabase);
    }


    /*
    * This method for mission table
    * */
    public void insertItem(AllMissionResponseModel missionResponseModel) {
        // Runs first because it rewrites the model's mission status in place. The values below
        // then store the adjusted status, and the caller's object keeps the change too.
        changeMissionStatus(missionResponseModel);
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The existence check below keys rows by this user id together with mission_id, so the
        // same mission id can exist once per user.
        values.put("user_id", new SavedPreference(context).getUserId());
        values.put("mission_id", missionResponseModel.getMissionId());
        values.put("mission_status", missionResponseModel.getMissionStatus());
        values.put("mission_startdate", missionResponseModel.getStartDate());
        values.put("mission_enddate", missionResponseModel.getEndDate());
        values.put("mission_title", missionResponseModel.getTitle());
        values.put("timestamp", missionResponseModel.getTimeStamp());
        values.put("status", missionResponseModel.getStatus());
        values.put("mission_image", missionResponseModel.getImage());
        values.put("SortDate", missionResponseModel.getSortDate());
        values.put("is_exercise_begin", missionResponseModel.getIsExerciseBegin());
        String whereClause = "user_id = '" + new SavedPreference(context).getUserId() + "' AND mission_id = " + missionResponseModel.getMissionId();
        // Inserting the row, or updating it if it already exists
        int isRecordExists = checkIfRecordExists(DatabaseStructure.Mission.getTableName(), whereClause);
        if (isRecordExists == 0) {
            insertDB(DatabaseStructure.Mission.getTableName(), values);
        } else {
            updateDB(DatabaseStructure.Mission.getTableName(), values, whereClause);
        }
    }


    /**
     * Touches the status only while GlobalSingleton reports preview mode, matching without case.
     * Example: with preview mode on, "PENDING" becomes "In Progress" and "Complete" becomes
     * "none". Any other status, or any status outside preview mode, is left as it was.
     */
    private void changeMissionStatus(AllMissionResponseModel missionResponseModel) {
        String status = missionResponseModel.getMissionStatus();
        if (GlobalSingleton.getInstance().isPreviewMode) {
            if ("pending".equalsIgnoreCase(status)) {
                missionResponseModel.setMissionStatus("In Progress");
            } else if ("complete".equalsIgnoreCase(status)) {
                missionResponseModel.setMissionStatus("none");
            }
        }
    }

    /*
    * This method for mission question table
    * */
    void insertOrUpdateItemQuestionTable(Steps steps, int missionId, int operation) {
        // A read path may have left a read-only handle in the shared field, so it is swapped for a
        // writable one before any insert or update.
        if (database == null || database.isReadOnly()) {
            database = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("user_id", new SavedPreference(context).getUserId());
        values.put("mission_id", missionId);
        values.put("type", steps.getType());
        values.put("allow_no_rate", steps.getAllowNoRate());
        // List fields are flattened to strings by the Utils serialisers, and getQuestions and
        // getQuestion undo this with the matching Utils deserialisers, so both sides must change
        // together.
        values.put("answer_options", Utils.getSerialisedAnswerOptions(steps.getAnswerOptions()));
        values.put("is_why", steps.getIsWhy());
        values.put("timestamp", steps.getTimeStamp());
        values.put("max_size", steps.getMaxSize());
        Gson gson = new Gson();
        // Scale labels go in as Gson JSON text, but the readers hand that stored text straight to
        // setScaleLabels without parsing it back.
        String scaleLabels = gson.toJson(steps.getScaleLabels());
        values.put("scale_labels", scaleLabels);
        values.put("scale_min", steps.getScaleMin());
        values.put("step_id", steps.getStepId());
        values.put("attachments", Utils.getSerialisedArray(steps.getAttachments()));
        values.put("question", steps.getQuestion());
        values.put("scale_max", steps.getScaleMax());
        values.put("is_answered", steps.getIsAnswered());
        values.put("conditional_logic", Utils.getSerialisedConditionalLogic(steps.getConditionalLogic()));
        // Operation 0 always adds a new row, even if that step already exists for the mission.
        // Operation 1 checks first and updates by mission id and step id. Any other value builds
        // the values and writes nothing.
        switch (operation) {
            case 0:/*insert*/
                insertDB(DatabaseStructure.MissionQuestion.getTableName(), values);
                break;
            case 1:/*insert or update*/
                upsertQuestionTableList(missionId, values, steps);
                break;
            default:
                break;
        }

    }

    /**
     * This method is invoked, when we have get mission questions response and we want to store all the qestions in db
     * So if question is already there it will update otherwise it will insert
     *
     * @param missionId for reference
     * @param values    for inserting or updating
     * @param steps     for data in current iteration
     */
    private void upsertQuestionTableList(int missionId, ContentValues values, Steps steps) {
        // Depends on the caller having opened a writable handle in the database field. Existence
        // is judged by mission id and step id. A count of zero inserts; otherwise every matching
        // row is updated with the same values.
        String queryQuestionList = databaseQueries.getSQLQuestionExist(missionId, steps.getStepId());
        Cursor cursor = database.rawQuery(queryQuestionList, null);
        if (cursor.getCount() <= 0) {
            insertDB(DatabaseStructure.MissionQuestion.getTableName(), values);
        } else {
            updateDB(DatabaseStructure.MissionQuestion.getTableName(), values, databaseQueries.whereClauseMissionQuestionTable(missionId, steps.getStepId()));
        }
        cursor.close();
    }

    /*
    * This method for mission answer table
    * Operation 0 = insert
    * Operation 1 = update
    * */
    public void insertOrUpdateAnswerTable(AnswerModel answerModel, int operation) {
        // Same writable-handle swap as for questions, since this public method may run right after
        // a read.
        if (database == null || database.isReadOnly()) {
            database = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("user_id", new SavedPreference(context).getUserId());
        values.put("mission_id", answerModel.getMissionId());
        values.put("step_id", answerModel.getStepId());
        values.put("emoji", answerModel.getEmoji());
        values.put("rating", answerModel.getRating());
        values.put("rating_why_response", answerModel.getRatingWhyResponse());
        values.put("single_answer", answerModel.getSingleAnswer());
        values.put("multi_answer", answerModel.getMultiAnswer());
        values.put("place_name", answerModel.getPlaceName());
        values.put("place_address", answerModel.getPlaceAddress());
        values.put("latidute", answerModel.getLatitude());
        values.put("longitude", answerModel.getLongitude());
        values.put("longtext_response", answerModel.getLongTextResponse());
        values.put("text_display", answerModel.getTextDisplay());
        values.put("audio_path", answerModel.getAudioPath());
        values.put("video_path", answerModel.getVideoPath());
        values.put("image_folder", answerModel.getImagePath());
        values.put("IsAnswerUploaded", answerModel.getIsAnswerUploaded());
        values.put("type", answerModel.getQuestionType());
        // Operation 1 only updates. If no row matches the mission id and step id, nothing changes
        // and no row is added, so the answer must have been inserted with 0 first. Any other
        // operation value writes nothing.
        switch (operation) {
            case 0:/*insert*/
                insertDB(DatabaseStructure.MissionAnswer.getTableName(), values);
                break;
            case 1:/*update*/
                updateDB(DatabaseStructure.MissionAnswer.getTableName(),
                        values, databaseQueries.whereClauseAnswerTable(answerModel.getMissionId(), answerModel.getStepId()));
                break;
            default:
                break;
        }

    }


    public void updateTableOnStatusChange(AllMissionResponseModel missionResponseModel) {
        // Applies the same preview-mode status rewrite as insertItem, so both paths store matching
        // status text.
        changeMissionStatus(missionResponseModel);
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", new SavedPreference(context).getUserId());
        values.put("mission_id", missionResponseModel.getMissionId());
        values.put("mission_status", missionResponseModel.getMissionStatus());
        values.put("mission_startdate", missionResponseModel.getStartDate());
        values.put("mission_enddate", missionResponseModel.getEndDate());
        values.put("mission_title", missionResponseModel.getTitle());
        values.put("timestamp", missionResponseModel.getTimeStamp());
        values.put("status", missionResponseModel.getStatus());
        values.put("mission_image", missionResponseModel.getImage());
        values.put("mission_enddate", missionResponseModel.getEndDate());
        values.put("SortDate", missionResponseModel.getSortDate());
        values.put("is_exercise_begin", missionResponseModel.getIsExerciseBegin());
        // Unlike insertItem there is no existence check, so if the current user has no row for
        // this mission the update changes nothing.
        String whereClause = "user_id = '" + new SavedPreference(context).getUserId() + "' AND mission_id = " + missionResponseModel.getMissionId();
        // Updating Row db.update(Table, <Column Values>, WHERE, {WHERE Clause field})
        updateDB(DatabaseStructure.Mission.getTableName(), values, whereClause);

    }

    /**
     * Wraps the single update in its own transaction. A SQLiteException is printed and swallowed;
     * because setTransactionSuccessful is then skipped, endTransaction rolls the change back and
     * the caller is not told.
     */
    private void updateDB(String tableName, ContentValues values, String where) {
        try {
            database.beginTransaction();
            database.update(tableName, values, where, null);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same pattern as updateDB for one insert. SQLiteDatabase.insert returns the new row id or -1
     * on failure, and that result is not passed back to callers.
     */
    private void insertDB(String tableName, ContentValues values) {
        try {
            database.beginTransaction();
            database.insert(tableName, null, values);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

    }


    /*
    * This method for mission table
    * */

    ArrayList<AllMissionResponseModel> getMissions() {
        // Only a null field triggers an open, so a handle already held, writable or not, is
        // reused.
        if (database == null) {
            database = this.getReadableDatabase();
        }
        String selectQuery = databaseQueries.getSQLReadEntries();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        ArrayList<AllMissionResponseModel> arrayList = new ArrayList<>();

        // No rows returns null rather than an empty list, so callers must check for null before
        // iterating. Otherwise the list holds one model per row, in the order the cursor returns
        // them.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {

                    AllMissionResponseModel item = new AllMissionResponseModel();
                    // Column indexes are looked up by name on every row. A name not in the result
                    // gives index -1, so these strings must match the stored column names exactly.
                    item.setMissionId(cursor.getInt(cursor.getColumnIndex("mission_id")));
                    item.setMissionStatus(cursor.getString(cursor.getColumnIndex("mission_status")));
                    item.setImage(cursor.getString(cursor.getColumnIndex("mission_image")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("mission_title")));
                    item.setStartDate(cursor.getString(cursor.getColumnIndex("mission_startdate")));
                    item.setEndDate(cursor.getString(cursor.getColumnIndex("mission_enddate")));
                    item.setTimeStamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    item.setSortDate(cursor.getString(cursor.getColumnIndex("SortDate")));
                    item.setIsExerciseBegin(cursor.getInt(cursor.getColumnIndex("is_exercise_begin")));
                    arrayList.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return arrayList;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Maps only the first row of getMissionQuery's result and returns null when there is none.
     */
    public AllMissionResponseModel getMission(int missionId) {
        if (database == null) {
            database = this.getReadableDatabase();
        }
        String selectQuery = databaseQueries.getMissionQuery(missionId);
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            AllMissionResponseModel item = new AllMissionResponseModel();
            if (cursor.moveToFirst()) {
                item.setMissionId(cursor.getInt(cursor.getColumnIndex("mission_id")));
                item.setMissionStatus(cursor.getString(cursor.getColumnIndex("mission_status")));
                item.setImage(cursor.getString(cursor.getColumnIndex("mission_image")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("mission_title")));
                item.setStartDate(cursor.getString(cursor.getColumnIndex("mission_startdate")));
                item.setEndDate(cursor.getString(cursor.getColumnIndex("mission_enddate")));
                item.setTimeStamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                item.setSortDate(cursor.getString(cursor.getColumnIndex("SortDate")));
                item.setIsExerciseBegin(cursor.getInt(cursor.getColumnIndex("is_exercise_begin")));
            }
            cursor.close();
            return item;
        }
        cursor.close();

        return null;
    }


    ArrayList<Steps> getQuestions(int missionId) {
        // declare list object
        ArrayList<Steps> arrayList = new ArrayList<>();
        // Unlike getMissions, this reopens unconditionally and replaces the shared handle with the
        // readable one.
        database = this.getReadableDatabase();
        String selectQuery = databaseQueries.getSQLReadQuestions(missionId);

        Cursor cursor = database.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Steps item = new Steps();
                    item.setType(cursor.getString(cursor.getColumnIndex("type")));
                    item.setAllowNoRate(cursor.getString(cursor.getColumnIndex("allow_no_rate")));
                    item.setAnswerOptions(Utils.getDeSerialisedAnswerOptions(cursor.getString(cursor.getColumnIndex("answer_options"))));
                    item.setAttachments(Utils.getDeSerialisedAttachment(cursor.getString(cursor.getColumnIndex("attachments"))));
                    item.setIsWhy(cursor.getInt(cursor.getColumnIndex("is_why")));
                    item.setMaxSize(cursor.getInt(cursor.getColumnIndex("max_size")));
                    item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                    // Gets back the raw JSON text that Gson produced on insert.
                    item.setScaleLabels(cursor.getString(cursor.getColumnIndex("scale_labels")));
                    item.setScaleMax(cursor.getInt(cursor.getColumnIndex("scale_max")));
                    item.setScaleMin(cursor.getInt(cursor.getColumnIndex("scale_min")));
                    item.setStepId(cursor.getInt(cursor.getColumnIndex("step_id")));

                    item.setIsAnswered(cursor.getInt(cursor.getColumnIndex("is_answered")));
                    // The question timestamp is read as an int, while the mission readers read
                    // their timestamp as a string.
                    item.setTimeStamp(cursor.getInt(cursor.getColumnIndex("timestamp")));
                    item.setConditionalLogic(Utils.getDeSerialisedConditionalLogic(cursor.getString(cursor.getColumnIndex("conditional_logic"))));

                    // Adding step to list
                    arrayList.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return arrayList;
        }
        // No rows gives the empty list, so callers can always take its size.
        cursor.close();
        return arrayList;
    }

    /**
     * The lookup is by mission id alone, through getSQLReadQuestion. Only the first row is
     * mapped.
     */
    public Steps getQuestion(int missionId) {
        Steps item;
        database = this.getReadableDatabase();
        String selectQuery = databaseQueries.getSQLReadQuestion(missionId);
        Cursor cursor = database.rawQuery(selectQuery, null);
        item = new Steps();

        // No rows gives null here, while getQuestions gives an empty list for the same case.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                item.setAllowNoRate(cursor.getString(cursor.getColumnIndex("allow_no_rate")));
                item.setAnswerOptions(Utils.getDeSerialisedAnswerOptions(cursor.getString(cursor.getColumnIndex("answer_options"))));
                item.setAttachments(Utils.getDeSerialisedAttachment(cursor.getString(cursor.getColumnIndex("attachments"))));
                item.setIsWhy(cursor.getInt(cursor.getColumnIndex("is_why")));
                item.setMaxSize(cursor.getInt(cursor.getColumnIndex("max_size")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setScaleLabels(cursor.getString(cursor.getColumnIndex("scale_labels")));
                item.setScaleMax(cursor.getInt(cursor.getColumnIndex("scale_max")));
                item.setScaleMin(cursor.getInt(cursor.getColumnIndex("scale_min")));
                item.setStepId(cursor.getInt(cursor.getColumnIndex("step_id")));
                item.setIsAnswered(cursor.getInt(cursor.getColumnIndex("is_answered")));
                item.setTimeStamp(cursor.getInt(cursor.getColumnIndex("timestamp")));
                item.setConditionalLogic(Utils.getDeSerialisedConditionalLogic(cursor.getString(cursor.getColumnIndex("conditional_logic"))));
            }
            cursor.close();
            return item;

        } else {
            item = null;
        }
        cursor.close();
        return item;
    }


    /**
     * Returns null when the mission has no answer rows, so an empty result must be null-checked.
     * Otherwise it returns one AnswerModel per row.
     */
    public ArrayList<AnswerModel> getAnswers(int mission_Id) {
        // declare list object
        ArrayList<AnswerModel> arrayList = new ArrayList<>();
        database = this.getReadableDatabase();
        String selectQuery = databaseQueries.getSQLAllAnswer(mission_Id);

        Cursor cursor = database.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    AnswerModel item = new AnswerModel();

                    item.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    item.setMissionId(cursor.getInt(cursor.getColumnIndex("mission_id")));
                    item.setStepId(cursor.getInt(cursor.getColumnIndex("step_id")));
                    item.setEmoji(cursor.getString(cursor.getColumnIndex("emoji")));
                    item.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
                    item.setRatingWhyResponse(cursor.getString(cursor.getColumnIndex("rating_why_response")));
                    item.setSingleAnswer(cursor.getString(cursor.getColumnIndex("single_answer")));
                    item.setMultiAnswer(cursor.getString(cursor.getColumnIndex("multi_answer")));
                    item.setPlaceName(cursor.getString(cursor.getColumnIndex("place_name")));
                    item.setPlaceAddress(cursor.getString(cursor.getColumnIndex("place_address")));
                    item.setAudioPath(cursor.getString(cursor.getColumnIndex("audio_path")));
                    // The column name must stay spelled exactly as insertOrUpdateAnswerTable
                    // writes it, or the lookup gives -1.
                    item.setLatitude(cursor.getDouble(cursor.getColumnIndex("latidute")));
                    item.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    item.setLongTextResponse(cursor.getString(cursor.getColumnIndex("longtext_response")));
                    item.setTextDisplay(cursor.getInt(cursor.getColumnIndex("text_display")));
                    item.setAudioPath(cursor.getString(cursor.getColumnIndex("audio_path")));
                    item.setVideoPath(cursor.getString(cursor.getColumnIndex("video_path")));
                    item.setImagePath(cursor.getString(cursor.getColumnIndex("image_folder")));
                    item.setIsAnswerUploaded(cursor.getInt(cursor.getColumnIndex("IsAnswerUploaded")));
                    item.setQuestionType(cursor.getString(cursor.getColumnIndex("type")));
                    // Adding answer to list
                    arrayList.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return arrayList;
        } else {
            arrayList = null;
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Looks up one answer by mission id and step id, maps only the first row, and returns null
     * when none match.
     */
    public AnswerModel getAnswer(int missionId, int stepId) {
        AnswerModel item = new AnswerModel();
        database = this.getReadableDatabase();
        String selectQuery = databaseQueries.getSQLAnswer(missionId, stepId);
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                item.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                item.setMissionId(cursor.getInt(cursor.getColumnIndex("mission_id")));
                item.setStepId(cursor.getInt(cursor.getColumnIndex("step_id")));
                item.setEmoji(cursor.getString(cursor.getColumnIndex("emoji")));
                item.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
                item.setRatingWhyResponse(cursor.getString(cursor.getColumnIndex("rating_why_response")));
                item.setSingleAnswer(cursor.getString(cursor.getColumnIndex("single_answer")));
                item.setMultiAnswer(cursor.getString(cursor.getColumnIndex("multi_answer")));
                item.setPlaceName(cursor.getString(cursor.getColumnIndex("place_name")));
                item.setPlaceAddress(cursor.getString(cursor.getColumnIndex("place_address")));
                item.setAudioPath(cursor.getString(cursor.getColumnIndex("audio_path")));
                item.setLatitude(cursor.getDouble(cursor.getColumnIndex("latidute")));
                item.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                item.setLongTextResponse(cursor.getString(cursor.getColumnIndex("longtext_response")));
                item.setTextDisplay(cursor.getInt(cursor.getColumnIndex("text_display")));
                item.setAudioPath(cursor.getString(cursor.getColumnIndex("audio_path")));
                item.setVideoPath(cursor.getString(cursor.getColumnIndex("video_path")));
                item.setImagePath(cursor.getString(cursor.getColumnIndex("image_folder")));
                item.setIsAnswerUploaded(cursor.getInt(cursor.getColumnIndex("IsAnswerUploaded")));
                item.setQuestionType(cursor.getString(cursor.getColumnIndex("type")));
            }
            cursor.close();
            return item;

        } else {
            item = null;
        }
        cursor.close();
        return item;
    }

    /**
     * Reads the columns that updateWelcomeAndEndMessage writes. Returns null when the query finds
     * nothing.
     */
    public Bundle getWelcomeAndEndMessage(int missionId) {

        database = this.getReadableDatabase();
        String selectQuery = databaseQueries.getSQLWelcomeEndMessage(missionId);

        Cursor cursor = database.rawQuery(selectQuery, null);
        Bundle messages = new Bundle();

        // looping through all rows and adding to bundle
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // Each row overwrites the same two keys, so with several rows the bundle ends up
                // holding the last row's messages.
                do {
                    messages.putString("welcomeMessage", cursor.getString(cursor.getColumnIndex("welcome_message")));
                    messages.putString("endMessage", cursor.getString(cursor.getColumnIndex("end_message")));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return messages;
        } else {
            messages = null;
        }
        cursor.close();
        return messages;
    }

    /**
     * Returns the integer in the first column of the first row, read as a count, so the query from
     * getQueryRecordAlreadyExist must yield at least one row. insertItem treats 0 as absent and
     * anything else as present.
     */
    int checkIfRecordExists(String table_name, String whereClause) {
        if (database == null) {
            database = this.getReadableDatabase();
        }
        String countQuery = databaseQueries.getQueryRecordAlreadyExist(table_name, whereClause);
        Cursor cursor = database.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Closes the shared handle and clears the field, so the next call opens a new one.
     */
    public void closeDB() {
        if (database != null && database.isOpen())
            database.close();
        // Clearing the field even when the handle was already closed keeps the lazy null checks
        // elsewhere from reusing a closed handle.
        database = null;
    }

    /*
    * Delete the particular mission
    * */
    void deleteRow(AllMissionResponseModel mission) {
        // Deletes by mission id alone, so rows with that mission id are removed for every user_id,
        // not just the current user.
        database = this.getWritableDatabase();
        database.delete(DatabaseStructure.Mission.getTableName(), "mission_id=?", new String[]{String.valueOf(mission.getMissionId())});
    }

    /*
    * Delete the particular questions
    * */
    public void deleteQuestions(int missionId) {
        database = this.getWritableDatabase();
        // Removes all question rows of the mission at once, whatever their user_id.
        database.delete(DatabaseStructure.MissionQuestion.getTableName(), "mission_id=?", new String[]{String.valueOf(missionId)});
    }

    /*
    * Delete the particular answers
    * */
    public void deleteAnswer(int stepId) {
        database = this.getWritableDatabase();
        // Matches on step_id only, so answers with this step id are removed whatever their mission
        // or user.
        database.delete(DatabaseStructure.MissionAnswer.getTableName(), "step_id=?", new String[]{String.valueOf(stepId)});
    }

    /**
     * Writes the two messages into the current user's existing mission row. With no such row,
     * updateDB changes nothing, so insertItem must have stored the mission first.
     */
    public void updateWelcomeAndEndMessage(MissionDetailResponse missionDetailResponse) {
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("welcome_message", missionDetailResponse.getWelcomeMessage());
        values.put("end_message", missionDetailResponse.getEndMessage());
        String whereClause = "user_id = '" + new SavedPreference(context).getUserId() + "' AND mission_id = " + missionDetailResponse.getMissionId();
        updateDB(DatabaseStructure.Mission.getTableName(), values, whereClause);
    }

    /**
     * Clears three tables in one transaction, so if any delete throws a SQLiteException none of
     * the deletes is kept. Passing null as the where clause removes every row, for all users.
     */
    public void deleteQuestionAnswersRecord() {
        database = this.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete(DatabaseStructure.Mission.getTableName(), null, null);
            database.delete(DatabaseStructure.MissionAnswer.getTableName(), null, null);
            database.delete(DatabaseStructure.MissionQuestion.getTableName(), null, null);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
}
