/*
 * Holds two enums used to choose image order and list row layouts; the class itself has no state.
 */
package app.feeditem.image;

public class ListStyle {

    /** Size an image is shown at: list-row thumbnails or Home launcher tiles. */
    public enum ThumbSize {
        Small,
        Launcher
    }

    /** Row style of the classic list layouts (Settings.getClassicStyle). */
    public enum ClassicStyle {
        ClassicSimple,
        ClassicRich
    }
}
