/*
 * Represents a contact that can be chatted with or shown as a function key, built from the
 * directory, from stored rows or from an Android Parcel. The group field also serves as a key
 * kind: the F_KEY_* constants name groups such as speed dial or queue keys, and
 * isSipSubscriptionNeeded and isKite test it. getJid returns the stored chat address, or one
 * derived from the extension when that address is null. Equality depends on extension and chat
 * address, and also on group when both sides are in function-key mode.
 */
package com.belribex.cti.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belribex.UserDetails;
import com.belribex.cti.data.chat.IChat;

import org.linphone.LinphoneUtils;

public class Colleague implements IChat {
    /***
     * Key for colleague
     */
    public static final String F_KEY_COLLEAGUE = "EXT";

    /***
     * Key for Speed Dial
     */
    public static final String F_KEY_SPEED_DIAL = "SD";

    /***
     * Key for DTMF
     */
    public static final String F_KEY_DTMF = "DTMF";

    /***
     * Own PBX switch key
     */
    public static final String F_KEY_SWITCH = "SWITCH";

    /***
     * Queue calls
     */
    public static final String F_KEY_QCALL = "QCALL";
    /***
     * Queue pickup
     */
    public static final String F_KEY_QPICKUP = "QPICKUP";

    /***
     * Time switch key
     */
    public static final String F_KEY_STIME = "STIME";

    /***
     * trunk key
     */
    public static final String F_KEY_TRUNK = "TRUNK";

    /***
     * Orbit key
     */
    public static final String F_KEY_PARKLOCATION = "PORBIT";

    /***
     * key for group pickup
     */
    public static final String F_KEY_GPICKUP = "GPICKUP";

    /***
     * 3th party switch status
     */
    public static final String F_KEY_3SWITCH = "3SWITCH";


    /**
     * Rebuilds a Colleague through the Parcel constructor, so the string order written by
     * writeToParcel must stay in step with it.
     */
    public static final Parcelable.Creator<Colleague> CREATOR = new Parcelable.Creator<Colleague>(){

        @Override
        public Colleague createFromParcel(Parcel in) {
            return new Colleague(in);
        }

        @Override
        public Colleague[] newArray(int size) {
            return new Colleague[size];
        }
    };

    private final long id;
    private String extension;
    private String name;
    private String group = "empty";
    private final String mobileNumber;
    private final String email;
    private final long subscription;
    private final String jid;
    /**
     * Not written to the Parcel, so a colleague read back from one always starts with this set to
     * false.
     */
    private boolean isFK = false;
    public static final int UNSUBSCRIBED = 0;

    public static final int SUBSCRIBED = 1;

    /**
     * Reads exactly eight strings in the order writeToParcel writes them. The id and subscription
     * arrive as decimal text and are parsed back. The stored jid is taken as it is, without the
     * prefix rewrite done by the main constructor.
     */
    public Colleague(Parcel source) {
        String[] data = new String[8];

        source.readStringArray(data);

        this.id = Long.parseLong(data[0]);
        this.extension = data[1];
        this.name = data[2];
        this.group = data[3];
        this.mobileNumber = data[4];
        this.email = data[5];
        this.subscription = Long.parseLong(data[6]);
        this.jid = data[7];
    }

    public Colleague(long id, String extension, String name, String group, String mobileNumber, String email, long subscription, String jid) {
        this.id = id;
        this.extension = extension;
        this.name = name;
        this.group = group;
        this.mobileNumber = mobileNumber;
        this.email = email;
        this.subscription = subscription;
        // A jid starting with the web prefix is replaced by the username LinphoneUtils extracts
        // from it plus a fixed chat domain; other jids, and null, are kept.
        this.jid = jid != null && jid.startsWith(KITE_EXTENSION_PREFIX) ? LinphoneUtils.getUsernameFromAddress(jid) + "@chat.example" : jid;
    }
    /**
     * Colleague known only by its extension. Its jid is the empty string, not null, so getJid
     * returns that instead of deriving one.
     */
    public Colleague(String extension) {
        this.id = 0;
        this.extension = extension;
        this.name = "";
        this.group = "";
        this.mobileNumber = "";
        this.email = "";
        this.subscription = 0;
        this.jid = "";
    }
    public Colleague(long id, String extension, String name, String group, String mobileNumber, String email, String jid) {
        this(id, extension, name, group, mobileNumber, email, 0, jid);
    }

    public long getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String val){
        extension = val;
    }

    /**
     * Derives an address only when jid is null: first the mapping UserDetails gives for the
     * extension, otherwise the extension with a fixed PBX domain appended.
     */
    @Override
    public String getJid() {
        if (jid != null) {
            return jid;
        }
        String jid = UserDetails.getJidFromExtension(extension);
        return jid != null ? jid : extension + "@pbx.example";
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    public String getGroup() {
        return group;
    }
    public void setGroup(String group) {
        this.group = group;
    }

    public boolean hasMobileNumber() {
        return mobileNumber != null && !mobileNumber.equals("");
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public boolean hasEmail() {
        return email != null && !email.equals("");
    }

    public String getEmail() {
        return email;
    }

    public long getSubscription() {
        return subscription;
    }

    /**
     * True only for the SUBSCRIBED value 1; any other number counts as not subscribed.
     */
    public boolean isSubscribed() {
        return subscription == 1;
    }

    public void setFKMod(boolean val){
        isFK = val;
    }

    public boolean isFK(){
        return isFK;
    }

    /**
     * True for six group kinds: switch, time switch, trunk, queue pickup, queue calls and
     * third-party switch. Colleague, speed dial, DTMF, park orbit and group pickup keys return
     * false.
     */
    public boolean isSipSubscriptionNeeded() {
        return
                F_KEY_SWITCH.equals(group)      ||
                F_KEY_STIME.equals(group)       ||
                F_KEY_TRUNK.equals(group)       ||
                F_KEY_QPICKUP.equals(group)     ||
                F_KEY_QCALL.equals(group)       ||
                F_KEY_3SWITCH.equals(group);
    }

    public static final String KITE_GROUP = "Kite";
    public static final String KITE_EXTENSION_PREFIX = "web";

    /**
     * Either an extension with the web prefix or membership of the Kite group is enough.
     */
    public boolean isKite() {
        return ((extension != null && extension.startsWith(KITE_EXTENSION_PREFIX))
                || (group != null && group.equals(KITE_GROUP)));
    }

    @Override
    public boolean isGroupChat() {
        return false;
    }

    /**
     * When this jid is null, the derived getJid value is compared instead. Extension must always
     * match. Group is added to the test only when both objects have isFK set, so an FK colleague
     * and a plain one are compared on extension and jid alone.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof Colleague)) {
            return false;
        }
        Colleague col = (Colleague) obj;
        boolean jidIsEquals;
        if (jid == null) {
            jidIsEquals = getJid().equals(col.getJid());
        } else {
            jidIsEquals = jid.equals(col.getJid());
        }
        if(isFK && col.isFK){
            return extension.equals(col.extension) && group.equals(col.group) && jidIsEquals;
        }else{
            return extension.equals(col.extension) && jidIsEquals;
        }
    }

    /**
     * Uses only extension, which every equal pair shares, so it stays consistent with equals
     * whether or not group is compared.
     */
    @Override
    public int hashCode() {
        return (extension != null ? extension.hashCode() : 0) * 31;
    }

    @Override
    public String toString() {
        return "Colleague{" +
                "id=" + id +
                ", extension='" + extension + '\'' +
                ", name='" + name + '\'' +
                ", group='" + group + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", email='" + email + '\'' +
                ", subscription=" + subscription +
                "', jid='" + jid +
                ", isFK='" + isFK +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] data = new String[8];

        data[0] = Long.toString(id);
        data[1] = extension;
        data[2] = name;
        data[3] = group;
        data[4] = mobileNumber;
        data[5] = email;
        data[6] = Long.toString(subscription);
        data[7] = jid;
        dest.writeStringArray(data);

    }
}
