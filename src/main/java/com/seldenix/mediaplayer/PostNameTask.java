package com.seldenix.mediaplayer;

public class PostNameTask
{
    public String url;
    public String token;
    public String name;
}
