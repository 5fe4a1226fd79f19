package org.linphone.ui;

/**
 * A dialer item that edits or reads the address field it is handed.
 */
public interface AddressAware {
	void setAddressWidget(AddressText address);
}
