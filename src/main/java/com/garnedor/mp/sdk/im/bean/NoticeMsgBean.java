/*
 * Is a chat message that carries only the base fields, parcelled through BaseMsgBean and sent
 * through ChatManager.sendNoticeMessage.
 */
package com.garnedor.mp.sdk.im.bean;

import android.os.Parcel;

/**
 * Notice shown in a chat, e.g. about a group call.
 */
public class NoticeMsgBean extends BaseMsgBean {

    public NoticeMsgBean() {
    }

    /**
     * There are no fields of its own, so it reads exactly the 16 base values.
     */
    protected NoticeMsgBean(Parcel in) {
        super(in);
    }

    /**
     * Android uses this to rebuild the bean from a Parcel.
     */
    public static final Creator<NoticeMsgBean> CREATOR = new Creator<NoticeMsgBean>() {
        @Override
        public NoticeMsgBean createFromParcel(Parcel in) {
            return new NoticeMsgBean(in);
        }

        @Override
        public NoticeMsgBean[] newArray(int size) {
            return new NoticeMsgBean[size];
        }
    };
}
