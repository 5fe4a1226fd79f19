/*
 * Builds a set IQ that asks the given address to disable push notifications for this app, sending
 * the app id and the notification type android.
 */
package com.belribex.cti.service.xmpp.groupchat.elements

import com.belribex.cti.App

import org.jivesoftware.smack.packet.IQ

class DisablePushIQ(toValue: String) : IQ(ElementName, Namespace) {

    init {
        type = Type.set
        to = toValue
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the disable element's start tag so the appid and notification/type children nest
        // inside it.
        xml.rightAngleBracket()
        xml.openElement(AppIdElementName)
        xml.append(App.getInstance().id())
        xml.closeElement(AppIdElementName)
        xml.openElement(NotificationElementName)
        xml.openElement(TypeElementName)
        xml.append("android")
        xml.closeElement(TypeElementName)
        xml.closeElement(NotificationElementName)
        return xml
    }

    companion object {
        private const val Namespace = "p1:push"
        private const val ElementName = "disable"
        private const val NotificationElementName = "notification"
        private const val TypeElementName = "type"
        private const val AppIdElementName = "appid"
    }

}
