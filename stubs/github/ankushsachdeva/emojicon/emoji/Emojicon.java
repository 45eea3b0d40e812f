// Stand-in for the emoji library's Emojicon (github.ankushsachdeva.emojicon): one emoji as a plain Unicode string.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
