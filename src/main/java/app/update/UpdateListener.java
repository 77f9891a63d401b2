/*
 * Gives the caller the update title so it can show the prompt in its own UI.
 */
package app.update;

/**
 * Receives the update title when the update prompt is shown by the caller instead of an
 * AlertDialog.
 */
public interface UpdateListener
{
    void onUpdate(String title);
}
