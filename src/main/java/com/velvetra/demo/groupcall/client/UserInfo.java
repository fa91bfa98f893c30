/*
 * A value holder for a room member's name and whether their video and audio are enabled. All three
 * fields are set only in the constructor and read through getters.
 */
package com.velvetra.demo.groupcall.client;

/**
 * A room member as the group-call server lists it.
 */
public class UserInfo {
    private String name;
    private boolean videoEnabled;
    private boolean audioEnabled;

    public UserInfo(String name, boolean videoEnabled, boolean audioEnabled) {
        this.name = name;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
    }

    public String getName() {
        return name;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }
}
