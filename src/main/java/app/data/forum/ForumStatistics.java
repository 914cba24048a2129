/*
 * Filled by ForumManager.getStatistics; a count the server omits is 0.
 */
package app.data.forum;

/**
 * A forum's totals as its server counts them.
 */
public class ForumStatistics {
    public int members;
    public int topics;
    public int posts;
    public int online;
}
