package com.seldenix.mediaplayer;

public interface Exitable
{
    void exit(int status);
}
