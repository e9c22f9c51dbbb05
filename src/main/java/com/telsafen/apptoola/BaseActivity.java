/*
 * Base activity that gives every screen one set of helpers: it opens other activities and outside
 * apps (settings, browser, email, store, installed apps), shows and hides views with timed fades,
 * and shows yes/no dialogs whose answers come back through overridable hooks. It also keeps an
 * ApplicationModel in a private file: saveApplicationModel writes it, getSavedApplicationModel
 * reads it back or falls back to a fresh model, and isUserPremium builds on that read.
 * getDisplayScreenId maps a localized menu title to one of the DISPLAY_ constants. Subclasses
 * override the empty dialog hooks and callback methods to react to events.
 */
package com.telsafen.apptoola;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.SerializedObject;
import com.telsafen.apptoola.observer.ActivityCallback;
import com.telsafen.apptoola.service.ApplicationSyncService;
import com.telsafen.apptoola.utils.Logcat;
import com.velbevan.ribbonmenu.iRibbonMenuCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Gives both callback interfaces empty default bodies, so a subclass overrides only the events it
 * handles.
 */
public class BaseActivity extends FragmentActivity implements ActivityCallback, iRibbonMenuCallback
{

    /*
     * Log TAG
     */
    private static final String TAG = "BaseActivity";

    /*
     * Interface fields
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    public static final String EXTRA_DATA = "EXTRA_DATA";

    public static final String EXTRA_INDEX = "EXTRA_INDEX";

    public static final String EXTRA_PACKAGE_BROADCAST = "EXTRA_PACKAGE_BROADCAST";

    public static final String EXTRA_BOOLEAN = "EXTRA_BOOLEAN";

    // Application id at the Inneractive service
    public static final String INNERACTIVE_APP_ID = "YOUR_INNERACTIVE_APP_ID";

    // Interface constants
    public static final int NOTIFICATION_ONGOING = 1;

    /**
     * launchSettingsIntent uses this request code for both the app-details screen and the fallback
     * list, so onActivityResult sees the same code whichever one opened.
     */
    public static final int ACTION_MANAGE_APP = 1;

    public static final int ACTION_UNINSTALL_APP = 2;

    /**
     * Dialog ids go into showYesNoDialog and come back unchanged to
     * onDialogYesPressed/onDialogNoPressed, so each one should be distinct among the dialog ids.
     */
    public static final int DIALOG_INSTALL_APP_SHORTCUT = 1;

    public static final int DIALOG_HELP_TASK_MANAGER = 2;

    public static final int DIALOG_RATE_APP = 3;

    public static final int DIALOG_BILLING_NOT_SUPPORTED = 8;

    /**
     * getDisplayScreenId returns only DISPLAY_HOME, DISPLAY_STORAGE_MANAGER, DISPLAY_TASK_MANAGER
     * or DISPLAY_UNINSTALLER, and never the other screen ids.
     */
    public static final int DISPLAY_HOME = 1;

    public static final int DISPLAY_UNINSTALLER = 2;

    public static final int DISPLAY_STORAGE_MANAGER = 3;

    public static final int DISPLAY_APP_EDITOR = 4;

    public static final int DISPLAY_CATEGORIES = 5;

    public static final int DISPLAY_SHARE = 6;

    public static final int DISPLAY_TASK_MANAGER = 7;

    public static final int SORT_NAME_ASC = 1;

    public static final int SORT_NAME_DESC = 2;

    public static final int SORT_SIZE_LOW_TO_HIGH = 3;

    public static final int SORT_SIZE_HIGH_TO_LOW = 4;

    public static final int SORT_NEWER_APPS = 5;

    public static final int SORT_OLDER_APPS = 6;

    public static final int SORT_INSTALLED_SD_ASC = 7;

    public static final int SORT_INSTALLED_SD_DESC = 8;

    public static final int SORT_MOST_RECENTLY_UPDATED = 9;

    public static final int SORT_LEAST_RECENTLY_UPDATED = 10;

    public static final int RETURN_RECENT_APPS = 28;

    public static Context mContext;

    /**
     * requestWindowFeature has to run before setContentView, because Android throws once the
     * content has been added, so subclasses call this early in onCreate.
     */
    protected final void disableTitleBar()
    {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Multiplies px by the display density and adds 0.5 before truncating, which rounds half up;
     * for example 3 at density 1.5 gives 4.5 + 0.5 = 5.0, returned as 5.
     */
    public static int convertPxToDp(Activity context, int px)
    {
        int value = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        value = (int) (px * logicalDensity + 0.5);
        return value;
    }

    /**
     * Tries the per-package details screen first and falls back to the general application list on
     * any exception, such as no matching activity. If both fail, nothing opens and no error
     * reaches the caller.
     */
    public void launchSettingsIntent(String packageName)
    {
        try
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, ACTION_MANAGE_APP);
        }
        catch (Exception e)
        {
            try
            {
                // Fall back to the general application settings list
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivityForResult(intent, ACTION_MANAGE_APP);
            }
            catch (Exception ex)
            {
                // Application settings are not available on the device; ignored
            }
        }
    }

    /**
     * A null bundle just means no extras are attached; a non-null one has all of its entries
     * copied into the intent.
     */
    public void showActivity(Class<?> classLaunched, Bundle bundle)
    {
        Intent intent = new Intent(BaseActivity.this, classLaunched);
        if (bundle != null)
        {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * The result comes back to this activity's onActivityResult with requestCode, so callers pick
     * codes that don't clash with ACTION_MANAGE_APP or ACTION_UNINSTALL_APP.
     */
    public void showActivityForResult(Class<?> classLaunched, int requestCode, Bundle bundle)
    {
        Intent intent = new Intent(BaseActivity.this, classLaunched);
        if (bundle != null)
        {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Null views are ignored, and the animation resource is loaded again on each call, so nothing
     * is cached between views.
     */
    public void shakeView(View v)
    {
        if (v != null)
        {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            v.startAnimation(shake);
        }
    }

    public void fadeOutView(View v)
    {
        if (v != null)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            v.startAnimation(animation);
        }
    }

    public void fadeInView(View v)
    {
        if (v != null)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            v.startAnimation(animation);
        }
    }

    public void showToastMessage(String message, int duration)
    {
        Toast.makeText(BaseActivity.this, message, duration).show();
    }

    /**
     * CLEAR_TOP removes any activities above an existing AppDrawerActivity in the task, so the
     * user returns to that instance rather than getting a new one stacked on top.
     */
    protected void relaunchHomeScreen()
    {
        Intent intent = new Intent(this, AppDrawerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The captured dialogId lets one builder serve every dialog, since the hooks switch on it. The
     * back key counts as No and returns true to consume the event; every other key returns false
     * so default handling still applies. Each path dismisses the dialog before it runs the hook.
     */
    protected void showYesNoDialog(final int dialogId, String title, String message, String yesOption, String noOption)
    {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesOption, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Run Yes action specified by each dialog
                onDialogYesPressed(dialogId);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noOption, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Run No action specified by each dialog
                onDialogNoPressed(dialogId);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean returnValue = false;
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();

                        // Run No action specified by each dialog
                        onDialogNoPressed(dialogId);
                        returnValue = true;
                        break;
                }
                return returnValue;
            }
        });
        dialog.show();
    }

    /**
     * No-op by default; subclasses override it and branch on dialogId to run the confirmed action.
     */
    protected void onDialogYesPressed(int dialogId)
    {

    }

    /**
     * Also called for the back key, so overrides should treat cancel and No the same way.
     */
    protected void onDialogNoPressed(int dialogId)
    {

    }

    /**
     * A null url does nothing. A parse failure, or no app able to view the URI, is printed and
     * swallowed, so the caller gets no signal.
     */
    public void launchBrowser(String url)
    {
        if (url != null)
        {
            Uri uri;
            try
            {
                uri = Uri.parse(url);
                Intent searchIntent = new Intent(Intent.ACTION_VIEW);
                searchIntent.setData(uri);
                startActivity(searchIntent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both lookups search this activity's content view, and an id that isn't found is ignored.
     */
    public void showViewById(int resource)
    {
        View view = findViewById(resource);
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }

    }

    public void hideViewById(int resource)
    {
        View view = findViewById(resource);
        if (view != null)
        {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * With animate, the fade-in starts at once and VISIBLE is set 500 ms later, whatever the
     * animation's own length. new Handler() binds to the calling thread's Looper, so this must be
     * called from a thread that has one, such as the UI thread.
     */
    public void showViewById(int resource, boolean animate)
    {
        final View view = findViewById(resource);
        if (view != null)
        {
            if (animate)
            {
                fadeInView(view);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                }, 500L);
            }
            else
            {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With animate, the view stays laid out while the fade-out plays and becomes GONE after the
     * fixed 500 ms, so the space it takes collapses only then.
     */
    public void hideViewById(int resource, boolean animate)
    {
        final View view = findViewById(resource);
        if (view != null)
        {
            if (animate)
            {
                fadeOutView(view);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.GONE);
                    }
                }, 500L);
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same timing as the id-based overload, but it works on a view reference, so it also serves
     * views that aren't in this activity's content view.
     */
    public void showViewById(final View view, boolean animate)
    {
        if (view != null)
        {
            if (animate)
            {
                fadeInView(view);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                }, 500L);
            }
            else
            {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same fade-then-GONE timing as the id-based overload, applied to a view reference directly.
     */
    public void hideViewById(final View view, boolean animate)
    {
        if (view != null)
        {
            if (animate)
            {
                fadeOutView(view);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.GONE);
                    }
                }, 500L);
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * startService on a service that is already running delivers another start request to the same
     * instance rather than creating a second one.
     */
    public void runApplicationSyncOnService()
    {
        Intent service = new Intent(this, ApplicationSyncService.class);
        startService(service);
    }

    /**
     * EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one. If no app
     * handles ACTION_SEND with text/plain, the exception is printed and no chooser appears.
     */
    public void sendEmail(String receiverEmail, String subject, String body)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
        {
                receiverEmail
        });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        try
        {
            startActivity(emailIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the store page through the market scheme only; with no store app installed, the
     * exception is printed and nothing opens.
     */
    public void searchMarket(String packageName)
    {
        String uriString = "market://details?id=" + packageName;
        Uri uri;
        try
        {
            uri = Uri.parse(uriString);
            Intent searchIntent = new Intent(Intent.ACTION_VIEW);
            searchIntent.setData(uri);
            startActivity(searchIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Launches the installed app when possible, and otherwise sends the user to its store page.
     * The call is logged at error level.
     */
    public void checkTelsafenApp(String packageName)
    {

        Logcat.LogError(TAG, "checkTelsafenApp: " + packageName);

        boolean isInstalled = showTelsafenApp(packageName);
        if (!isInstalled)
        {
            searchMarket(packageName);
        }
    }

    /**
     * Returns true only when a launch intent exists and startActivity succeeds; a null intent or
     * ActivityNotFoundException both give false.
     */
    public boolean showTelsafenApp(String packageName)
    {
        boolean isInstalled = false;
        Intent intent = PackageManagerController.getAppIntent(this, packageName);
        if (intent != null)
        {
            try
            {
                startActivity(intent);
                isInstalled = true;
            }
            catch (ActivityNotFoundException ex)
            {

            }
        }
        return isInstalled;
    }

    /**
     * Sends the launcher's install-shortcut broadcast with the drawer intent, the app name and the
     * icon. Broadcasts return nothing, so the "added" toast shows whether or not a launcher acted
     * on it.
     */
    public void addAppShortcut()
    {
        Intent shortcutIntent = new Intent(this, AppDrawerActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(addIntent);
        showToastMessage(getString(R.string.added), Toast.LENGTH_SHORT);
    }

    /**
     * Checks if the User purchased the app as Premium
     * 
     * @param context The Application Context
     * @return The premium flag of the saved application model.
     */
    public static boolean isUserPremium(Context context)
    {
        // getSavedApplicationModel never returns null here, so without a saved file the flag is
        // whatever a new ApplicationModel reports.
        ApplicationModel app = getSavedApplicationModel(context);

        return app.isUserPremium();
    }

    /**
     * MODE_PRIVATE replaces the file on each save. Failures are only printed, so callers can't
     * tell whether the write succeeded.
     */
    public static void saveApplicationModel(Context context, ApplicationModel application)
    {
        FileOutputStream fos;
        try
        {
            fos = context.openFileOutput("ApplicationModel", Context.MODE_PRIVATE);
            application.write(fos);

            Logcat.Log(TAG, "ApplicationModel written");

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A missing file, as on first run, quietly yields a new model. Other failures, such as
     * unreadable data or a failed cast, are printed and also yield a new model, so callers always
     * get a non-null result.
     */
    public static ApplicationModel getSavedApplicationModel(Context context)
    {
        ApplicationModel app;
        FileInputStream fis;
        try
        {
            fis = context.openFileInput("ApplicationModel");
            app = (ApplicationModel) SerializedObject.read(fis);
        }
        catch (FileNotFoundException fnfex)
        {
            return new ApplicationModel();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return new ApplicationModel();
        }
        return app;
    }

    public static int getDisplayScreenId(Context context, String stringId)
    {
        // Any string matching none of the menu titles falls back to DISPLAY_HOME. The comparison
        // ignores case and uses the localized menu strings, and a null stringId throws.
        int returnValue = DISPLAY_HOME;
        // The first matching title wins, tested in the order home, storage manager, task manager,
        // uninstaller.
        if (stringId.equalsIgnoreCase(context.getString(R.string.menu_home)))
        {
            returnValue = DISPLAY_HOME;
        }
        else if (stringId.equalsIgnoreCase(context.getString(R.string.menu_storage_manager)))
        {
            returnValue = DISPLAY_STORAGE_MANAGER;
        }
        else if (stringId.equalsIgnoreCase(context.getString(R.string.menu_task_manager)))
        {
            returnValue = DISPLAY_TASK_MANAGER;
        }
        else if (stringId.equalsIgnoreCase(context.getString(R.string.menu_uninstaller)))
        {
            returnValue = DISPLAY_UNINSTALLER;
        }
        return returnValue;
    }

    /**
     * The callback methods from here to the end of the class are empty on purpose, so a subclass
     * overrides only the events it uses.
     */
    @Override
    public void onRowItemClicked(int position)
    {

    }

    @Override
    public void RibbonMenuItemClick(int itemId)
    {

    }

    @Override
    public void onHeaderPressed()
    {

    }

    @Override
    public void onNotificationStarted(int id)
    {

    }

    @Override
    public void onNotificationFinished(int id)
    {

    }

    @Override
    public void onDownloadStarted(int id)
    {

    }

    @Override
    public void onDownloadFinished(int id)
    {

    }

    /**
     * The default ignores the exception, so a subclass has to override this for download errors to
     * be reported at all.
     */
    @Override
    public void onDownloadError(int id, Exception ex)
    {

    }

    @Override
    public void onSearchStarted()
    {

    }

}
