package kz.prilano.VTalk.core;

/**
 * Click callbacks for the chat list, one per tappable part of a message.
 */
public interface ChatItemClick {
    // на сообщении в чате
    void onChatItemClick(ChatItem chatItem);

    // на аватаре группового сообщение от пользователя
    void onGroupAvatarClick(ChatItem chatItem);

    // на цитировании ответа
    void onReplyChatItemClick(ChatItem chatItem);
}
