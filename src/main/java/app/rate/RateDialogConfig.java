/*
 * Serializable so one instance can be stored in the fragment's argument Bundle and read back when
 * the dialog is recreated. The caller sets the public fields directly before showing the dialog.
 */
package app.rate;

import java.io.Serializable;

/**
 * What the rating dialog shows and how it reacts to a rating. Travels in the dialog's arguments.
 */
public class RateDialogConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String subtitle;
    /** 1 and 2 are the two-step dialogs, anything else the plain stars dialog. */
    public int dialogType;
    /** Ratings at or above this count as positive. */
    public int positiveThreshold = 4;

    public boolean confirmEnabled;
    public String confirmMessage;
    public String confirmButtonText;

    public boolean feedbackEnabled;
    public String feedbackMessage;
    public String feedbackButtonText;
    public String feedbackEmail;
}
