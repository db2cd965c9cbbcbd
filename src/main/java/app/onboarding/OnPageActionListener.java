/*
 * Callback through which a page reports a press of its action button, along with its position.
 */
package app.onboarding;

public interface OnPageActionListener {
    void onPageAction(int position);
}
