/*
 * Declares no fields, so a reply mapped onto it carries no data back to the caller.
 */
package com.telrivan.missions.models.Response;

public class UploadMissionResponse {
}
