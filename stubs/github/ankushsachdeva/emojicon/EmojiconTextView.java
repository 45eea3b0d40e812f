// Stand-in for the emoji library's EmojiconTextView (github.ankushsachdeva.emojicon): a plain TextView, since
// the device font draws the Unicode emoji itself.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
