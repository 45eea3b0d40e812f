// Stand-in for the emoji library's EmojiconsPopup (github.ankushsachdeva.emojicon): a PopupWindow over the soft
// keyboard's place at the bottom of rootView, holding an EmojiconGridView and a backspace key, built in code.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    // With no soft keyboard coming up (hardware keyboard, test host), a pending popup opens after this delay.
    private static final long PENDING_TIMEOUT_MS = 300;

    private final View rootView;
    private final EmojiconGridView gridView;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private boolean keyBoardOpen = false;
    private boolean pendingOpen = false;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(236, 239, 241));
        gridView = new EmojiconGridView(context);
        layout.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(26);
        backspace.setGravity(Gravity.CENTER);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        layout.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        gridView.listener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    public void showAtBottom() {
        pendingOpen = false;
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    // Opens the popup once the soft keyboard is up, or after PENDING_TIMEOUT_MS if none comes.
    public void showAtBottomPending() {
        if (keyBoardOpen) {
            showAtBottom();
            return;
        }
        pendingOpen = true;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingOpen && !isShowing() && rootView.getWindowToken() != null) {
                    showAtBottom();
                }
            }
        }, PENDING_TIMEOUT_MS);
    }

    // The window shrinks by the soft keyboard's height: a gap of more than 100dp below the visible frame
    // is taken as the keyboard, and the popup takes its height. Open and close are reported once each.
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDifference = rootView.getRootView().getHeight() - r.bottom;
                if (heightDifference > 100 * rootView.getResources().getDisplayMetrics().density) {
                    setHeight(heightDifference);
                    if (!keyBoardOpen) {
                        keyBoardOpen = true;
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardOpen(heightDifference);
                        }
                    }
                    if (pendingOpen) {
                        showAtBottom();
                    }
                } else if (keyBoardOpen) {
                    keyBoardOpen = false;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardClose();
                    }
                }
            }
        });
    }
}
