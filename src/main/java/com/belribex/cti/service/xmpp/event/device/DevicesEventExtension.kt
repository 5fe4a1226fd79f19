/*
 * Holds the parsed device list, as returned by DeviceEventProvider, and the element, attribute and
 * namespace names that the provider matches against.
 */
package com.belribex.cti.service.xmpp.event.device

import com.belribex.cti.service.deviceevent.DeviceInfo
import org.jivesoftware.smack.packet.DefaultExtensionElement

/**
 * Device list pushed in the urn:belribex:devices namespace, shaped as <event><item id="..."
 * name="..."/></event>.
 */
class DevicesEventExtension(
    val devicesInfo: List<DeviceInfo>
) : DefaultExtensionElement(ELEMENT_EVENT, NS_BELRIBEX_DEVICES) {

    /**
     * The provider uses these names when it parses; the extension itself stores only the list.
     */
    companion object {
        const val ELEMENT_EVENT = "event"
        const val ELEMENT_ITEM = "item"

        const val ATTR_ID = "id"
        const val ATTR_NAME = "name"

        const val NS_BELRIBEX_DEVICES = "urn:belribex:devices"
    }
}
