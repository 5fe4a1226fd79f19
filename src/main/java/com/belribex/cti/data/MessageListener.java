package com.belribex.cti.data;

import com.belribex.cti.data.chat.IChat;

import java.util.List;

/**
 * Chat events that MessagesDataSource hands to its listeners, on the main thread, in the order of
 * the priority each listener was added with.
 */
public interface MessageListener {

    /**
     * A message arrived in chat. Returning true consumes it, so listeners of a later priority
     * do not get it.
     */
    boolean onMessageReceived(IChat chat, Message message);

    /**
     * History messages for chat arrived.
     */
    void onHistoryReceived(IChat chat, List<Message> messages);

    void onHistoryReceivedError();

    /**
     * The recipient's delivery receipt for the outgoing message with this id arrived.
     */
    void onMessageDelivered(String messageId);

    /**
     * The recipient displayed (read) the outgoing message with this id.
     */
    void onMessageRead(String messageId);

    void onHistoryComplete(String jid, boolean isNewMessage);

    void onNoMoreHistory(String jid);
}
