/*
 * Started-conversation IQ that writes its type and jid as a nested conversation element.
 */
package com.belribex.cti.service.xmpp.sms

/**
 * Described in [SmsConversationStarted]
 * @see [SmsConversationStarted]
 * */
class SmsConversationStartedIQ(val conversationType: String, val jid: String) : SmsConversationIQ() {
    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the query start tag before the child is appended.
        xml.rightAngleBracket()
        xml.element(SmsConversationStarted(conversationType, jid))
        return xml
    }
}
