/*
 * Plain holder filled by ForumManager's posts reader from author_name, title, post_time and
 * content.
 */
package app.data.forum;

import java.util.Date;

/**
 * One entry of a list of posts: a message of a conversation (author, date, text), a private
 * message (author, title, date) or a topic found by a search (title, author). What a list does not
 * hold stays null.
 */
public class ForumPost {
    public String author;
    public String title;
    public Date date;
    public String text;
}
