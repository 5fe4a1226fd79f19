/*
 * Describes one file linked to a call record, tagged as fax, voicemail or audio recording, with
 * the type stored as code 1, 2 or 3. The three static factories fix the type so callers pass only
 * the filename. Both fields are set once and have no setters.
 */
package com.belribex.cti.data;

public class CallDetailRecordAttachment {
    public enum Type {
        FAX(1),
        VOICEMAIL(2),
        RECORD(3);

        int value;

        Type(final int val) {
            value = val;
        }

        public static int asInt(final Type type){
            return type.value;
        }

        /**
         * Maps 1, 2 and 3 to FAX, VOICEMAIL and RECORD; any other code throws
         * IllegalArgumentException.
         */
        public static Type fromInt(int val) {
            switch (val) {
                case 1: {
                    return FAX;
                }
                case 2: {
                    return VOICEMAIL;
                }
                case 3: {
                    return RECORD;
                }
            }

            throw new IllegalArgumentException("Unsupported \"" + val + "\" type.");
        }
        /**
         * Shows the numeric code, not the constant name.
         */
        @Override
        public String toString() {
            return "Type{" +
                    "value=" + value +
                    '}';
        }
    }
    private Type type;
    private String filename;

    /**
     * Neither argument is checked; a null type or filename is kept as given.
     */
    public CallDetailRecordAttachment(Type type, String filename) {
        this.type = type;
        this.filename = filename;
    }

    public static CallDetailRecordAttachment createFaxAttachment(String filename) {
        return new CallDetailRecordAttachment(Type.FAX, filename);
    }

    public static CallDetailRecordAttachment createVoiceMailAttachment(String filename) {
        return new CallDetailRecordAttachment(Type.VOICEMAIL, filename);
    }

    public static CallDetailRecordAttachment createAudioRecordAttachment(String filename) {
        return new CallDetailRecordAttachment(Type.RECORD, filename);
    }

    public Type getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "CallDetailRecordAttachment{" +
                "type=" + type +
                ", filename='" + filename + '\'' +
                '}';
    }
}
