/*
 * Parses a device list extension by pulling events until the closing event tag, turning each item
 * element into a DeviceInfo. The devices are collected in document order and returned in a
 * DevicesEventExtension.
 */
package com.belribex.cti.service.xmpp.event.device

import com.belribex.cti.service.deviceevent.DeviceInfo
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

class DeviceEventProvider : ExtensionElementProvider<DevicesEventExtension>() {

    override fun parse(parser: XmlPullParser, initialDepth: Int): DevicesEventExtension {
        val devices = mutableListOf<DeviceInfo>()

        var device: DeviceInfo? = null

        var done = false
        while (!done) {
            val eventType = parser.next()

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.name == DevicesEventExtension.ELEMENT_ITEM) {
                    // A missing id or name attribute becomes an empty string rather than null, so
                    // every parsed DeviceInfo has both fields.
                    val id = parser.getAttributeValue(null, DevicesEventExtension.ATTR_ID) ?: ""
                    val name = parser.getAttributeValue(null, DevicesEventExtension.ATTR_NAME) ?: ""
                    device = DeviceInfo(id, name)
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                when {
                    parser.name == DevicesEventExtension.ELEMENT_ITEM -> {
                        // Adds the device most recently started. Because device is never reset, an
                        // item end tag with no matching start would add the previous device again.
                        device?.let {
                            devices.add(it)
                        }
                    }
                    // Only an end tag named event stops the loop, so a nested element with that
                    // name would end parsing early.
                    parser.name == DevicesEventExtension.ELEMENT_EVENT -> {
                        done = true
                    }
                }
            }
        }

        return DevicesEventExtension(devices)
    }
}
