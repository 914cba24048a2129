/*
 * Plain holder with no logic; currentConversation stays null until a screen sets it.
 */
package app.data.forum;

/**
 * What the forum screens share while they are open: the conversation last selected in a list.
 */
public class ForumSession {
    public ForumConversation currentConversation;
}
