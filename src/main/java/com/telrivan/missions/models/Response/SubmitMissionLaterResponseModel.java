/*
 * Declares no fields, so any JSON mapped onto it keeps none of the reply's content.
 */
package com.telrivan.missions.models.Response;

public class SubmitMissionLaterResponseModel {
}
