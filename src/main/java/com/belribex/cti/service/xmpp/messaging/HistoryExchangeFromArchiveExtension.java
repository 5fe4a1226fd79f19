/*
 * Builds a message-archive query IQ: a data form with FORM_TYPE, an optional with filter and a
 * start or end time, followed by a result-set block with max and, optionally, after. Callers fill
 * the fields through setters before sending. The same type also carries answer state such as count
 * and completion, which the manager reads from incoming answers. The constructor's string is the
 * child element name, and the IQ type starts as get.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

public abstract class HistoryExchangeFromArchiveExtension extends IQ {

    public static final String HISTORY_QUERY = "query";
    public static final String CLIENT_NAMESPACE = "jabber:client";
    public static final String NS = "urn:xmpp:mam:1";
    public static final String ELEMENT_CHAT = "chat";
    public static final String ELEMENT_FIN = "fin";
    public static final String ELEMENT_RETRUEVE = "retrieve";

    /**
     * Result-set cursor. It is written as an after element only in time mode and only when it is
     * non-empty, so the server returns items that follow that id.
     */
    protected String afterReqId;
    /**
     * Kept as a string; the manager treats "0" as an answer with no items.
     */
    protected String count;
    protected String start;
    protected String with;
    private boolean isComplete = false;
    /**
     * Page size for the result-set max; the manager raises it to 100 for group chats.
     */
    private int max = 40;

    protected String mode = HISTORY_QUERY;
    /**
     * When true, start is sent as a start field and paging moves forward with after. When false,
     * the same value is sent as an end field and an empty before asks for the last page.
     */
    protected boolean timeMod = true;
    protected List<ListItem> listItem = new LinkedList<ListItem>();

    protected HistoryExchangeFromArchiveExtension(String mode) {
        super(mode, NS);
        setType(IQ.Type.get);
    }

    public void setAfterReqId(String queryid) {
        this.afterReqId = queryid;
    }

    public String getCount(){ return count; }

    public void setCount(String count) {
        this.count = count;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void setTimeMod(boolean timeMod) {
        this.timeMod = timeMod;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public class ListItem{
        public String with;
        public String start;
        public String version;

        public ListItem(String with, String start, String version){
            this.with = with;
            this.start = start;
            this.version = version;
        }
    }

    public void addListItem(String first, String last, String version){
        listItem.add(new ListItem(first, last, version));
    }

    public void setMode(String mode){ this.mode = mode; }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStart() { return start;  }

    public void setWith(String with) {
        this.with=with;
    }

    public String getWith() {
        return with;
    }

    public static HistoryExchangeFromArchiveExtension createRequestExtension(String mode){
        return new HistoryExchangeAnswerFromArchiveExtension(mode);
    }
    public static HistoryExchangeFromArchiveExtension createReceiverExtension(List<Message> messages){
        return new HistoryExchangeReceiverFromArchiveExtension(messages);
    }

    @Override
    protected void addCommonAttributes(XmlStringBuilder xml) {
        // Replaces the usual attributes so that the element carries an explicit jabber:client
        // xmlns along with id, to and xml:lang. optAttribute leaves out any of these that are
        // null.
        xml.optAttribute("xmlns", CLIENT_NAMESPACE);
        xml.optAttribute("id", getStanzaId());
        xml.optAttribute("to", getTo());
        xml.xmllangAttribute(getLanguage());
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag so the raw form markup can follow inside it.
        xml.rightAngleBracket();
        xml.append("<x xmlns=\"jabber:x:data\" type=\"submit\">");
        xml.append("<field var=\"FORM_TYPE\" type=\"hidden\">");
        xml.append("<value>"+NS+"</value>");
        xml.append("</field>");

        // The with field is added only for a one-to-one filter; group-chat queries leave it null.
        if(with != null) {
            xml.append("<field var=\"with\">");
            xml.append("<value>" + with + "</value>");
            xml.append("</field>");
        }

        // Example: with timeMod true, max 40 and afterReqId "abc", this writes the start field,
        // closes the form, then writes set with after abc and max 40.
        if(timeMod) {
            xml.append("<field var=\"start\">");
            xml.append("<value>" + start + "</value>");
            xml.append("</field>");
            xml.append("</x>");
            xml.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");
            if(afterReqId != null && !afterReqId.isEmpty()) {
                xml.append("<after>"+this.afterReqId+"</after>");
            }
            xml.append("<max>" + max + "</max>");
            xml.append("</set>");
        }else {
            xml.append("<field var=\"end\">");
            xml.append("<value>" + start + "</value>");
            xml.append("</field>");
            xml.append("</x>");
            // The empty before element requests the last page that ends at the given time.
            xml.append("<set xmlns=\"http://jabber.org/protocol/rsm\"><max>" + max + "</max><before/></set>");
        }


        return xml;
    }
}
