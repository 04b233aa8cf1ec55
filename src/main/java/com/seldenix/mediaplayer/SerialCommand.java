/*
 * Holds one serial command parsed from a page message, with its days, optional time window and
 * exact time.
 */
package com.seldenix.mediaplayer;

public class SerialCommand
{
    String type;
    String command;
    String[] specificDay;

    boolean specificTimeframe;
    String startHour;
    String startMinute;
    String endHour;
    String endMinute;

    boolean specificTime;
    String specificTimeHour;
    String specificTimeMinute;
    String specificTimeSecond;
}
