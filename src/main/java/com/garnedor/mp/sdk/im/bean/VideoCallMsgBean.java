/*
 * Adds a call status and a media type to the base message fields. These are parcelled after the 16
 * base values and sent through ChatManager.sendVideoCallMessage.
 */
package com.garnedor.mp.sdk.im.bean;

import android.os.Parcel;

/**
 * Chat-history entry of a one-to-one call.
 */
public class VideoCallMsgBean extends BaseMsgBean {

    /**
     * Like the other enums, these travel by name, so the constant names must match between writer
     * and reader.
     */
    public enum VideoStatus {
        VIDEOSTATUS_CALL,
        VIDEOSTATUS_REFUSE,
        VIDEOSTATUS_END
    }

    public enum VideoType {
        VIDEOTYPE_VIDEO,
        VIDEOTYPE_AUDIO
    }

    private VideoStatus videoStatus;
    private VideoType videoType;

    public VideoCallMsgBean() {
    }

    /**
     * The base values are read first, then the two enums in the same order that writeToParcel
     * writes them.
     */
    protected VideoCallMsgBean(Parcel in) {
        super(in);
        videoStatus = readEnum(in, VideoStatus.class);
        videoType = readEnum(in, VideoType.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields come first, so this layout matches the Parcel constructor above.
        super.writeToParcel(dest, flags);
        writeEnum(dest, videoStatus);
        writeEnum(dest, videoType);
    }

    /**
     * Android rebuilds the bean with this, going through the Parcel constructor.
     */
    public static final Creator<VideoCallMsgBean> CREATOR = new Creator<VideoCallMsgBean>() {
        @Override
        public VideoCallMsgBean createFromParcel(Parcel in) {
            return new VideoCallMsgBean(in);
        }

        @Override
        public VideoCallMsgBean[] newArray(int size) {
            return new VideoCallMsgBean[size];
        }
    };

    public void setVideoStatus(VideoStatus videoStatus) {
        this.videoStatus = videoStatus;
    }

    public void setVideoType(VideoType videoType) {
        this.videoType = videoType;
    }
}
