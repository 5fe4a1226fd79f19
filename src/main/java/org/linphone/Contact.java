package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import org.linphone.compatibility.LocalContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book. refresh reads its name, photo, phone numbers (and SIP
 * addresses) and e-mail addresses from the contacts provider.
 */
public class Contact implements Parcelable {
    private final String id;
    private String name;
    private Uri photoUri;
    private List<LocalContact> numerosOrAddresses = new ArrayList<>();
    private List<LocalContact> emailAddresses = new ArrayList<>();

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected Contact(Parcel in) {
        id = in.readString();
        name = in.readString();
        String photo = in.readString();
        photoUri = photo != null ? Uri.parse(photo) : null;
        in.readTypedList(numerosOrAddresses, LocalContact.CREATOR);
        in.readTypedList(emailAddresses, LocalContact.CREATOR);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public boolean hasPhoto() {
        return photoUri != null;
    }

    public List<LocalContact> getNumerosOrAddresses() {
        return numerosOrAddresses;
    }

    public List<LocalContact> getEmailAddresses() {
        return emailAddresses;
    }

    /**
     * Rereads the contact from the provider. A null resolver or a missing contact keeps the values
     * already held.
     */
    public void refresh(ContentResolver cr) {
        if (cr == null || id == null) return;
        try (Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI},
                ContactsContract.Contacts._ID + " = ?", new String[]{id}, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
                String photo = c.getString(1);
                photoUri = photo != null ? Uri.parse(photo) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<LocalContact> numbers = new ArrayList<>();
        List<LocalContact> emails = new ArrayList<>();
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{id}, null)) {
            while (c != null && c.moveToNext()) {
                String mime = c.getString(0);
                String value = c.getString(1);
                if (value == null) continue;
                String type = c.getString(2) != null ? c.getString(2) : "0";
                String label = c.getString(3) != null ? c.getString(3) : "";
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    numbers.add(new LocalContact(value, type, label));
                } else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mime)) {
                    numbers.add(new LocalContact(value.startsWith("sip:") ? value : "sip:" + value, type, label));
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    emails.add(new LocalContact(value, type, label));
                }
            }
            numerosOrAddresses = numbers;
            emailAddresses = emails;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photoUri != null ? photoUri.toString() : null);
        dest.writeTypedList(numerosOrAddresses);
        dest.writeTypedList(emailAddresses);
    }
}
