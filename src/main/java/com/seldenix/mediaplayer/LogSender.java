package com.seldenix.mediaplayer;

public interface LogSender
{
    void sendLog(String severity, String message);
}
