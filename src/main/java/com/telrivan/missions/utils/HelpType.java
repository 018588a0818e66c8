/*
 * Lists the three kinds of help: audio, video and check-in.
 */
package com.telrivan.missions.utils;

public enum HelpType {

    AUDIO,VIDEO,CHECK_IN;
}
