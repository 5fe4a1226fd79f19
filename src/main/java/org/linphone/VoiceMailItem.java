/*
 * Plain value holder for one voicemail entry, filled through setters without any checks and
 * compared field by field.
 */
package org.linphone;

import java.util.Date;
import java.util.Objects;

/**
 * One personal voicemail message as the PBX lists it. The date is in epoch seconds, the duration
 * in seconds, the folder "INBOX" (unread) or "Old" (read), the caller id as "Name" <number>.
 */
public class VoiceMailItem {
    private String id;
    private String extension;
    private String callerid;
    private String voiceFile;
    /**
     * Kept alongside the numeric date; it has a setter but no getter, yet it still takes part in
     * equals and hashCode.
     */
    private Date dateOrig;
    private long date;
    private int duration;
    private String folder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * No getter exists for the extension, but it still counts toward equality.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCallerid() {
        return callerid;
    }

    public void setCallerid(String callerid) {
        this.callerid = callerid;
    }

    public String getVoiceFile() {
        return voiceFile;
    }

    public void setVoiceFile(String voiceFile) {
        this.voiceFile = voiceFile;
    }

    public void setDateOrig(Date dateOrig) {
        this.dateOrig = dateOrig;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VoiceMailItem)) return false;
        VoiceMailItem that = (VoiceMailItem) o;
        // All eight fields must match, so the same message id seen once in INBOX and later in Old
        // gives two unequal items.
        return date == that.date && duration == that.duration
                && Objects.equals(id, that.id) && Objects.equals(extension, that.extension)
                && Objects.equals(callerid, that.callerid) && Objects.equals(voiceFile, that.voiceFile)
                && Objects.equals(dateOrig, that.dateOrig) && Objects.equals(folder, that.folder);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals so equal items hash alike; changing any field after
        // the item is put in a hash-based collection changes its hash.
        return Objects.hash(id, extension, callerid, voiceFile, dateOrig, date, duration, folder);
    }
}
