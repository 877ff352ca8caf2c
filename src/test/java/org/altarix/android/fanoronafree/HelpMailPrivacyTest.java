/*
 * Checks the help page, which is reached from the opening dialog's positive button, the help
 * button and the menu item, each starting a view intent for the same page. Mail starts a send
 * intent to the support address and, when no app can take it, shows a toast and opens the web site
 * instead. The privacy policy menu item shows a dialog whose message is the policy string.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Help, mail and the privacy policy. */
public class HelpMailPrivacyTest extends AppTestBase
{
    private static final String HELP = "http://game-site.example/how-to-play";

    @Test
    public void helpOpensTheHowToPlayPage()
    {
        start();
        // start() leaves an alert dialog up, and its positive button is one way to the help page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(HELP, started().getDataString());
        click(R.id.helpButton);
        assertEquals(HELP, started().getDataString());
        select(R.id.helpMenuItem);
        Intent help = started();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(HELP, help.getDataString());
    }

    @Test
    public void mailOpensAMailAppOrTheWebSite()
    {
        start();
        select(R.id.sendEmailMenuItem);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@game-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // No app takes the mail; a browser takes the web site.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With activity checking on, an intent that no registered activity matches fails to start,
        // which makes the app take its fallback path for mail.
        app.checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // A browser is registered only for viewing the web site, so the send intent still finds no
        // handler while the fallback does.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://game-site.example")), browser);
        select(R.id.sendEmailMenuItem);
        assertEquals("Mail is not set up on this device.", ShadowToast.getTextOfLatestToast());
        // The next started intent after the failed send is the view of the web site.
        assertEquals("http://game-site.example", started().getDataString());
    }

    @Test
    public void privacyPolicyShowsItsDialog()
    {
        start();
        select(R.id.privacyPolicyMenuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text must equal the string resource exactly.
        assertEquals(activity.getString(R.string.privacy_policy), shadowOf(dialog).getMessage().toString());
    }
}
