/*
 * Builds a set IQ that registers this device for push notifications at the given address. The
 * payload carries the notification type android with the device token, the app id, and the app
 * version and language passed in by the caller.
 */
package com.belribex.cti.service.xmpp.groupchat.elements

import com.belribex.cti.App

import org.jivesoftware.smack.packet.IQ

class EnablePushIQ(toValue: String, val token: String, val appVersion: String, val appLang: String) : IQ(ElementName, Namespace) {

    init {
        type = Type.set
        to = toValue
    }

    /**
     * The children always go out in this order: notification (type, then id), appid, appVersion,
     * appLang, with each value appended as given.
     */
    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Ends the push element's start tag so the children nest inside it.
        xml.rightAngleBracket()
        xml.openElement(NotificationElementName)
        xml.openElement(TypeElementName)
        xml.append("android")
        xml.closeElement(TypeElementName)
        xml.openElement(IdElementName)
        xml.append(token)
        xml.closeElement(IdElementName)
        xml.closeElement(NotificationElementName)
        xml.openElement(AppIdElementName)
        xml.append(App.getInstance().id())
        xml.closeElement(AppIdElementName)
        xml.openElement(AppVersionElementName)
        xml.append(appVersion)
        xml.closeElement(AppVersionElementName)
        xml.openElement(AppLangElementName)
        xml.append(appLang)
        xml.closeElement(AppLangElementName)
        return xml
    }

    companion object {
        private const val Namespace = "p1:push"
        private const val ElementName = "push"
        private const val NotificationElementName = "notification"
        private const val TypeElementName = "type"
        private const val IdElementName = "id"
        private const val AppIdElementName = "appid"
        private const val AppVersionElementName = "appVersion"
        private const val AppLangElementName = "appLang"
    }

}
