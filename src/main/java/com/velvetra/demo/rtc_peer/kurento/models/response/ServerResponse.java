/*
 * Holds one decoded message from the group-call server and maps its raw id and type strings onto
 * enums that callers can switch on. A field the message does not carry keeps its Java default:
 * null, or 0 for currentNumber.
 */
package com.velvetra.demo.rtc_peer.kurento.models.response;

import com.velvetra.demo.groupcall.client.UserInfo;
import com.velvetra.demo.rtc_peer.kurento.models.CandidateModel;

import java.util.List;

/**
 * One message from the group-call server; only the fields its id uses are set.
 */
public class ServerResponse {
    private String id;
    private String type;
    private String name;
    private List<UserInfo> data;
    private String sdpAnswer;
    private CandidateModel candidate;
    private int currentNumber;
    private String message;

    /**
     * The scan calls equals on each constant's value, so a null or unlisted id yields UNKNOWN
     * instead of throwing. For example, "participantLeft" returns PARTICIPANT_LEFT, while
     * "participantleft" returns UNKNOWN because the match is case-sensitive.
     */
    public IdResponse getIdRes() {
        for (IdResponse res : IdResponse.values()) {
            if (res.value.equals(id)) {
                return res;
            }
        }
        return IdResponse.UNKNOWN;
    }

    /**
     * The same scan for type: "accepted" gives ACCEPTED, and a missing type gives UNKNOWN.
     */
    public TypeResponse getTypeRes() {
        for (TypeResponse res : TypeResponse.values()) {
            if (res.value.equals(type)) {
                return res;
            }
        }
        return TypeResponse.UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public List<UserInfo> getData() {
        return data;
    }

    public String getSdpAnswer() {
        return sdpAnswer;
    }

    public CandidateModel getCandidate() {
        return candidate;
    }

    public int getCurrentNumber() {
        return currentNumber;
    }

    public String getMessage() {
        return message;
    }

    public enum IdResponse {
        JOIN_RESPONSE("joinResponse"),
        EXISTING_PARTICIPANTS("existingParticipants"),
        NEW_PARTICIPANT_ARRIVED("newParticipantArrived"),
        PARTICIPANT_LEFT("participantLeft"),
        RECEIVE_VIDEO_ANSWER("receiveVideoAnswer"),
        ICE_CANDIDATE("iceCandidate"),
        AUDIO_ON("audioOn"),
        AUDIO_OFF("audioOff"),
        VIDEO_ON("videoOn"),
        VIDEO_OFF("videoOff"),
        NUMBER_OF_PARTICIPANTS_CHANGED("numberOfParticipantsChanged"),
        RECONNECT_RESPONSE("reconnectResponse"),
        CHECK_FAILED("checkFailed"),
        UNKNOWN("");

        /**
         * The exact string the server sends. A constant can be renamed safely, but changing this
         * string stops that message from matching.
         */
        private final String value;

        IdResponse(String value) {
            this.value = value;
        }
    }

    public enum TypeResponse {
        ACCEPTED("accepted"),
        REJECTED("rejected"),
        UNKNOWN("");

        private final String value;

        TypeResponse(String value) {
            this.value = value;
        }
    }
}
