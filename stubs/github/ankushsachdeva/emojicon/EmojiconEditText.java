// Stand-in for the emoji library's EmojiconEditText (github.ankushsachdeva.emojicon): a plain EditText, since
// the device font draws the Unicode emoji itself.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
