/*
 * Holds one call-history entry: the remote party, the start, answer and end times, the direction,
 * the outcome and any attached files. The nested Type and Disposition enums convert to and from
 * the integer codes 1 and 2. This lets a record be rebuilt from stored numeric columns through the
 * long/int constructor. That constructor turns the millisecond timestamps into Date objects and
 * the codes into enum values, then passes them to the object constructor. The call length is not
 * stored; it is worked out on request from the answer and end times.
 */
package com.belribex.cti.data;

import java.util.Date;
import java.util.List;

public class CallDetailRecord {
    public enum Type {
        INCOMING(1),
        OUTGOING(2);

        /**
         * Numeric code stored for this direction; asInt and fromInt convert between it and the
         * constant.
         */
        int value;

        Type(final int val) {
            value = val;
        }

        public static int asInt(final Type type){
            return type.value;
        }

        /**
         * Inverse of asInt: 1 gives INCOMING and 2 gives OUTGOING. Any other code, such as 0,
         * falls through the switch and throws IllegalArgumentException.
         */
        public static Type fromInt(int val) {
            switch (val) {
                case 1: {
                    return INCOMING;
                }
                case 2: {
                    return OUTGOING;
                }
            }

            throw new IllegalArgumentException("Unsupported \"" + val + "\" type.");
        }
        /**
         * Prints only the numeric code, so a record's toString shows Type{value=1} rather than
         * INCOMING.
         */
        @Override
        public String toString() {
            return "Type{" +
                    "value=" + value +
                    '}';
        }
    }

    public enum Disposition {
        ANSWERED(1),
        NOT_ANSWERED(2);

        int value;

        Disposition(final int val) {
            value = val;
        }

        public static int asInt(final Disposition disposition){
            return disposition.value;
        }

        /**
         * Same mapping rule as Type.fromInt: 1 is ANSWERED, 2 is NOT_ANSWERED and anything else
         * throws, so an unknown stored value stops the whole record from being built.
         */
        public static Disposition fromInt(int val) {
            switch (val) {
                case 1: {
                    return ANSWERED;
                }
                case 2: {
                    return NOT_ANSWERED;
                }
            }

            throw new IllegalArgumentException("Unsupported \"" + val + "\" disposition.");
        }
        @Override
        public String toString() {
            return "Disposition{" +
                    "value=" + value +
                    '}';
        }
    }

    private long id;
    private String destinationNumber;
    private String destinationName;
    private Date startDate, answerDate, endDate;
    private Type type;
    private Disposition disposition;
    private List<CallDetailRecordAttachment> attachments;

    /**
     * Builds a record from raw stored values. Every timestamp becomes a Date, and zero becomes the
     * epoch rather than null. An invalid type or disposition code throws before any field is set.
     */
    public CallDetailRecord(
            long id,
            String destinationNumber,
            String destinationName,
            long startDate,
            long answerDate,
            long endDate,
            int type,
            int disposition,
            List<CallDetailRecordAttachment> attachments
    ) {
        this(
                id,
                destinationNumber,
                destinationName,
                new Date(startDate),
                new Date(answerDate),
                new Date(endDate),
                Type.fromInt(type),
                Disposition.fromInt(disposition),
                attachments
        );
    }

    public CallDetailRecord(
            long id,
            String destinationNumber,
            String destinationName,
            Date startDate,
            Date answerDate,
            Date endDate,
            Type type,
            Disposition disposition,
            List<CallDetailRecordAttachment> attachments
    ) {
        this.id = id;
        this.destinationNumber = destinationNumber;
        this.destinationName = destinationName;
        this.startDate = startDate;
        this.answerDate = answerDate;
        this.endDate = endDate;
        this.type = type;
        this.disposition = disposition;
        this.attachments = attachments;
    }

    public long getId() {
        return id;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getAnswerDate() {
        return answerDate;
    }

    public void setAnswerDate(Date answerDate) {
        this.answerDate = answerDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Counts talk time from answer to end, not from start, and needs all three dates to be
     * present. Example: answer at 10000 ms and end at 73500 ms give a 63500 ms gap, which integer
     * division turns into 63 seconds. A zero or negative gap, or any null date, yields 0.
     */
    public long getDurationInSeconds() {
        long duration = 0;
        if (startDate != null && answerDate != null && endDate != null) {
            long diff = endDate.getTime() - answerDate.getTime();
            if (diff > 0) {
                duration = diff / 1000;
            }
        }
        return duration;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    public void setDisposition(Disposition disposition) {
        this.disposition = disposition;
    }

    public List<CallDetailRecordAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<CallDetailRecordAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Leaves out id and includes the derived duration, which is recomputed on each call.
     */
    @Override
    public String toString() {
        return "CallDetailRecord{" +
                "destinationNumber='" + destinationNumber + '\'' +
                ", destinationName='" + destinationName + '\'' +
                ", startDate=" + startDate +
                ", answerDate=" + answerDate +
                ", endDate=" + endDate +
                ", duration=" + getDurationInSeconds() +
                ", type=" + type +
                ", disposition=" + disposition +
                ", attachments=" + attachments +
                '}';
    }
}
