/*
 * Holds the fields that every chat message shares and moves them through a Parcel. The Parcel
 * constructor reads the 16 values in exactly the order writeToParcel writes them, and subclasses
 * append their own values after these. Enums travel as their names through writeEnum and readEnum,
 * so null survives the trip. The setters fill a message before ChatManager serialises it to JSON.
 */
package com.garnedor.mp.sdk.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.garnedor.mp.sdk.core.bean.ChatMode;

/**
 * Fields shared by every chat message. Subclasses write their own fields after these and give the
 * CREATOR.
 */
public abstract class BaseMsgBean implements IMsgBean, Parcelable {

    /**
     * The constants are parcelled by name, so renaming one makes readEnum throw for a Parcel that
     * still carries the old name.
     */
    public enum MsgType {
        TEXT,
        VIDEOCALL,
        NOTICE
    }

    public enum Status {
        SENDING,
        RECEIVEING
    }

    public enum Read {
        UNREAD,
        ISREAD
    }

    private String key;
    private String inputer;
    private String msgTime;
    private String receiverCode;
    private String senderCode;
    private String senderName;
    private String receiverName;
    private String resource;
    private MsgType msgType;
    private Status status;
    private ChatMode mode;
    private String msgID;
    private Read read;
    private String compName;
    private String compID;
    private String body;

    /**
     * All fields start null; a message is built by calling the setters.
     */
    public BaseMsgBean() {
    }

    /**
     * Each read must match the write at the same position in writeToParcel. If one value is added,
     * dropped or moved, every later field receives the wrong value.
     */
    protected BaseMsgBean(Parcel in) {
        key = in.readString();
        inputer = in.readString();
        msgTime = in.readString();
        receiverCode = in.readString();
        senderCode = in.readString();
        senderName = in.readString();
        receiverName = in.readString();
        resource = in.readString();
        // The enums sit at positions 9 to 11 and 13. Each is a string, possibly null, read back
        // through readEnum.
        msgType = readEnum(in, MsgType.class);
        status = readEnum(in, Status.class);
        mode = readEnum(in, ChatMode.class);
        msgID = in.readString();
        read = readEnum(in, Read.class);
        compName = in.readString();
        compID = in.readString();
        body = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(inputer);
        dest.writeString(msgTime);
        dest.writeString(receiverCode);
        dest.writeString(senderCode);
        dest.writeString(senderName);
        dest.writeString(receiverName);
        dest.writeString(resource);
        writeEnum(dest, msgType);
        writeEnum(dest, status);
        writeEnum(dest, mode);
        dest.writeString(msgID);
        writeEnum(dest, read);
        dest.writeString(compName);
        dest.writeString(compID);
        dest.writeString(body);
    }

    @Override
    public int describeContents() {
        // No flags are returned, because the message holds only strings and enum names.
        return 0;
    }

    // Enums travel by name; null stays null.
    protected static void writeEnum(Parcel dest, Enum<?> value) {
        // For example, Status.SENDING is written as the string "SENDING", and a null enum is
        // written as a null string.
        dest.writeString(value == null ? null : value.name());
    }

    protected static <E extends Enum<E>> E readEnum(Parcel in, Class<E> type) {
        String name = in.readString();
        // Enum.valueOf throws IllegalArgumentException if the name is not a constant of the given
        // type.
        return name == null ? null : Enum.valueOf(type, name);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setInputer(String inputer) {
        this.inputer = inputer;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public void setReceiverCode(String receiverCode) {
        this.receiverCode = receiverCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ChatMode getMode() {
        return mode;
    }

    public void setMode(ChatMode mode) {
        this.mode = mode;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public void setRead(Read read) {
        this.read = read;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public void setCompID(String compID) {
        this.compID = compID;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
