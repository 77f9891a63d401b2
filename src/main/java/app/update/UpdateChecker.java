/*
 * Decides whether the installed app version needs an update and shows a matching dialog. Callers
 * set the minimum and latest versions, an optional note and an optional list of versions that
 * force an update, with each setter returning the checker for chaining, then call checkAndShow or
 * showUpdateDialog. The installed versionCode is compared with these values to choose a required
 * or an optional update message. The dialog's button opens the app's store page.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.FragmentManager;

import app.R;
import app.util.AppInfo;
import app.util.StoreTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker
{
    /**
     * minVersion and latestVersion come from setThresholds and stay 0 until it is called;
     * currentVersion is read again on every showUpdateDialog call.
     */
    private int minVersion,currentVersion;
    private int latestVersion;
    private UpdateListener listener;
    private boolean updateRequired;

    private String note;
    private boolean showNote;

    /**
     * Static, so once an optional update dialog has been shown, no checker shows another for the
     * rest of the process; a required dialog never sets it.
     */
    private static boolean dialogShown;

    private int[] versions = null;

    public UpdateChecker setThresholds(int minVersion, int latestVersion)
    {
        this.minVersion = minVersion;
        this.latestVersion = latestVersion;
        return this;
    }

    public UpdateChecker setNote(String note,boolean include)
    {
        showNote = include;
        this.note = note;
        return this;
    }

    // Sample
    // { "versions": [1,2,3] }
    public UpdateChecker setVersionsFromJson(JSONObject data)
    {
        // A null object keeps any earlier list. If "versions" is missing, the list is unchanged;
        // if an element is not an int, the array is already allocated and the entries from that
        // index on stay 0.
        if(data==null)return this;
        try {
            JSONArray jsonArray = data.getJSONArray("versions");
            versions = new int[jsonArray.length()];
            for(int i=0;i<jsonArray.length();i++)
                versions[i] = jsonArray.getInt(i);
        } catch (JSONException e) {
        }
        return this;
    }

    public void checkAndShow(final Context context)
    {
        // Passing no fragment manager always takes the AlertDialog path.
        showUpdateDialog(context,null);
    }

    public void showUpdateDialog(final Context context, FragmentManager fragmentManager)
    {
        if(dialogShown)return;

        // If the package info cannot be found, nothing is shown.
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // An update is required below minVersion or at any listed version. For example, with
        // minVersion 5, latestVersion 10 and versions [7], version 4 or 7 is required, 6 gets the
        // optional dialog and 10 gets none.
        updateRequired = currentVersion < minVersion;

        if(versions!=null)
            for(int version : versions)
                if(currentVersion==version)
                    updateRequired = true;

        if(currentVersion>=latestVersion && !updateRequired)return;

        String message;
        String updateTitle;

        if(updateRequired)
        {
            updateTitle = context.getResources().getString(R.string.update_required_title);
            message = context.getResources().getString(R.string.update_required_message);
        }
        else
        {
            updateTitle = context.getResources().getString(R.string.update_available_title);
            message = context.getResources().getString(R.string.update_available_message);

            // The note is added only when the app is exactly one version behind, for example
            // current 9 and latest 10, and showNote is set.
            if((latestVersion-currentVersion)==1 && showNote)
                message = message + "\n\n" + note;
        }

        final String fMessage = message.replace("[app_name]", AppInfo.getAppName(context));

        if(fragmentManager != null && listener != null)
        {
            listener.onUpdate(updateTitle);
            throw null;
        }
        else
        {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,R.style.update_dialog);

            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(updateTitle);
            builder.setMessage(fMessage);
            // A required update cannot be cancelled and has no later button, so only the update
            // button closes it.
            builder.setCancelable(!updateRequired);
            builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Opens the store page for this app's own package.
                    StoreTarget.GOOGLE.openApp(context,context.getPackageName());
                }
            });
            if(!updateRequired)
            {
                builder.setNegativeButton(R.string.update_later, null);
                dialogShown = true;
            }
            builder.show();
        }
    }
}
