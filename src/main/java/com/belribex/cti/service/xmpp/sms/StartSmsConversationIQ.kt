/*
 * Builds the IQ that starts an SMS conversation. Its child content is the conversation start
 * element, followed by a submit data form only when an authorization token is given.
 */
package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smackx.xdata.Form
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.packet.DataForm

class StartSmsConversationIQ(
        val fromNumber: String,
        val toNumber: String,
        val conversationTitle: String,
        private val authorizationToken: String? = null
) : SmsConversationIQ() {

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Closes the IQ's opening tag so the elements below are nested as children rather than
        // written into the tag itself.
        xml.rightAngleBracket()
        xml.element(StartSmsConversation(fromNumber, toNumber, conversationTitle))
        // With a null token the IQ holds just the start element, with no form.
        if (authorizationToken != null) {
            xml.element(authDataForm(authorizationToken))
        }
        return xml
    }

    // Builds the submit form carrying the PBX authorization token
    private fun authDataForm(token: String): DataForm {
        // The hidden FORM_TYPE field tells the receiver which form namespace the other fields
        // belong to.
        val formField = FormField("FORM_TYPE").apply {
            type = FormField.Type.hidden
            addValue("urn:belribex:auth")
        }
        val method = FormField("mechanism").apply {
            type = FormField.Type.list_single
            addValue("PBX")
        }
        val tokenField = FormField("token").apply {
            type = FormField.Type.text_single
            addValue(token)
        }
        // Fields are added in the order FORM_TYPE, mechanism, token, and dataFormToSend yields the
        // submit-typed DataForm that is embedded in the IQ.
        return Form(DataForm.Type.submit).apply {
            addField(formField)
            addField(method)
            addField(tokenField)
        }.dataFormToSend
    }
}
