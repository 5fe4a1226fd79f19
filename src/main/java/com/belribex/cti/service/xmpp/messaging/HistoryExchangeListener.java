/*
 * Callbacks the manager fires to every registered listener for peer requests, received history,
 * errors, empty archive answers and completion.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

public interface HistoryExchangeListener {
    void onHistoryRequested(String from, String time);
    void onHistoryReceived(String from, List<Message> messages);
    void onHistoryReceivedError();
    void onNoMoreHistoryReceived(String from);
    void onHistoryComplete(String from, boolean noMoreHistory);
}
