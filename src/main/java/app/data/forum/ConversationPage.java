/*
 * Result of ForumManager.getConversations: the list starts empty and is filled in server order,
 * and totalCount comes from conversation_count.
 */
package app.data.forum;

import java.util.ArrayList;

/**
 * One page of a conversation list and the number of conversations in the whole list.
 */
public class ConversationPage {
    public ArrayList<ForumConversation> conversations = new ArrayList<ForumConversation>();
    public int totalCount;
}
