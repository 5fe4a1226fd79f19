/*
 * A list entry that pairs any item with a section label and a flag for showing the section header.
 * When the item is a Message, its id is captured at construction. Equality and hashing depend only
 * on the wrapped item, so two entries with the same item are equal whatever their sections.
 */
package com.belribex.cti.util;

import com.belribex.cti.data.Message;

public class SectionListItem {

    public Object item;
    public String section;

    private boolean mShowSection;

    private String id;

    /**
     * The id is read only here, so later reassigning the public item field leaves getItemId
     * unchanged.
     */
    public SectionListItem(final Object item, final String section) {
        super();
        this.item = item;
        checkItemForId();
        this.section = section;
    }

    public boolean hasMessage() {
        return item instanceof Message;
    }

    /**
     * Throws IllegalStateException when the item is not a Message; call hasMessage first.
     */
    public Message getMessage() {
        if (!hasMessage()) {
            throw new IllegalStateException("Message object is absent");
        }
        return (Message) item;
    }

    /**
     * Returns null for items that are not Messages.
     */
    public String getItemId() {
        return id;
    }

    private void checkItemForId() {
        if (item instanceof Message) {
            id = ((Message)item).getId();
        }
    }

    @Override
    public String toString() {
        return "SectionListItem { " + item + ", " + section + "}";
    }

    /**
     * item must be non-null here and in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if(!(obj instanceof SectionListItem)) {
            return false;
        }
        if (this.item.equals(((SectionListItem) obj).item)) {
           return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.item.hashCode();
    }

    public void setShowSection(boolean mShowSection) {
        this.mShowSection = mShowSection;
    }

    public boolean showSection() {
        return mShowSection;
    }
}
