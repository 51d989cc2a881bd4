/*
 * Callback interface taking a visibility flag and an integer height difference.
 */
package co.belnolia.app.interfaces;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible, int heightDiff);
}
