/*
 * Filled by ForumManager.getConversations from one server struct; date and participants are cast
 * straight from the reply, so either may be null.
 */
package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * One conversation of a conversation list. participants maps a user id to that user's struct as
 * the server sent it ("username" as bytes, "icon_url" as text).
 */
public class ForumConversation {
    public String id;
    public String title;
    public String authorId;
    public Date date;
    public HashMap<String, Object> participants;
}
