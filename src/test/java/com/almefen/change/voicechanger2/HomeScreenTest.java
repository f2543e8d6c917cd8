/*
 * Drives the home activity under Robolectric and checks what a user sees and starts from it: the
 * effects list and buttons, the lifetime of the ad check, the intents of the drawer and share
 * menu, the back-press sequence, the daily reminder and the runtime permission request. Each test
 * starts its own activity through startHome or an ActivityController and reads the results through
 * Robolectric shadows: started intents, the latest dialog or toast, scheduled alarms and posted
 * notifications. getNextStartedActivity and chosen each pop one started intent, so checks must
 * read intents in the order the activity starts them.
 */
package com.almefen.change.voicechanger2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.almefen.change.voicechanger2.activitys.HomeActivity;
import com.almefen.change.voicechanger2.adapters.EffectAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class HomeScreenTest extends AppTestBase {
    /**
     * The rate intent must open exactly this page, and both share texts must end with it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.almefen.change.voicechanger2";

    @Test
    public void homeScreenShowsToolbarEffectsAndButtons() {
        HomeActivity home = startHome(null);
        assertTrue(home.findViewById(R.id.toolbar).isShown());
        ListView list = home.findViewById(R.id.list_effects);
        // The adapter must hold 21 rows, and the loop binds each one with a null convertView, so
        // every row is built fresh rather than recycled.
        assertEquals(21, list.getAdapter().getCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 21; i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(text(row, R.id.txt_effect_name_apdater));
            // Each row's indicator must be the icon the adapter's static lookup gives for that
            // position, so names and icons stay in the same order.
            assertEquals(EffectAdapter.getEffectIcon(i), drawableOf(row, R.id.img_effect_indicator));
        }
        // Collecting the names into a set catches duplicates: 21 rows with one name repeated would
        // give a size of 20 and fail here.
        assertEquals(21, names.size());
        assertTrue(names.containsAll(Arrays.asList("Normal", "Robot", "Old radio", "Space")));
        // Binding rows by hand proves nothing about layout, so this also checks that the list laid
        // out children of its own.
        assertTrue(list.getChildCount() > 0);
        View screen = home.getWindow().getDecorView();
        assertEquals(R.drawable.bt_record, drawableOf(screen, R.id.imgRecord));
        assertEquals(R.drawable.ic_folder, drawableOf(screen, R.id.imgFile));
        assertEquals(R.drawable.ic_upload_sound, drawableOf(screen, R.id.imgSoundRecordSave));
    }

    @Test
    public void theAdCheckEndsWithTheScreen() {
        // setup() runs create, start and resume. The handler and the runnable are read by field
        // name through reflection, so renaming either field breaks this test.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Handler ads = ReflectionHelpers.getField(controller.get(), "adHandler");
        Runnable check = ReflectionHelpers.getField(controller.get(), "adChecker");
        // After resume the check is queued on the handler. After destroy, no callback for it may
        // be left queued.
        assertTrue(ads.hasCallbacks(check));
        controller.pause().stop().destroy();
        assertFalse(ads.hasCallbacks(check));
    }

    @Test
    public void drawerAndShareMenuOpenTheirIntents() {
        HomeActivity home = startHome(null);
        NavigationView nav = home.findViewById(R.id.nav_view);

        // performIdentifierAction runs the navigation listener as a tap on the item would. Each
        // started intent is popped right after its action, so the next check never reads an older
        // intent.
        nav.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());

        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // The drawer's share item and the toolbar's share item must each open a chooser whose text
        // ends with the store page.
        assertTrue(chosen(home, Intent.EXTRA_TEXT).endsWith(STORE));
        shadowOf(home).clickMenuItem(R.id.menu_share);
        assertTrue(chosen(home, Intent.EXTRA_TEXT).endsWith(STORE));

        nav.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // Feedback opens a chooser whose inner intent addresses exactly one recipient, the string
        // resource title_link_email.
        assertArrayEquals(new String[] {home.getString(R.string.title_link_email)},
                shadowOf(home).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                        .getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Each link in the info dialog starts an activity and leaves the dialog open; only btnOK
        // dismisses it.
        nav.getMenu().performIdentifierAction(R.id.nav_info, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.txtAuthor).performClick();
        assertEquals("https://developer.example/", shadowOf(home).getNextStartedActivity().getDataString());
        info.findViewById(R.id.txtPrivacy).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("privacy"));
        info.findViewById(R.id.txtEmail).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(info.isShowing());
        info.findViewById(R.id.btnOK).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void backClosesTheDrawerThenAsksOnceThenExits() {
        HomeActivity home = startHome(null);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, without animation, but closing it on back does animate.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        View screen = home.getWindow().getDecorView();
        // The drawer's close animation only steps forward as the view is drawn. Drawing the decor
        // view onto a bitmap canvas and idling the looper 20 ms at a time lets it run, for at most
        // 50 rounds, or about 1 s of looper time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            screen.draw(canvas);
            idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        // Closing the drawer uses up the back press, so no exit toast has been shown yet.
        assertNull(ShadowToast.getLatestToast());

        home.onBackPressed();
        // With the drawer closed, the first press only shows the toast and does not finish the
        // activity.
        assertEquals(home.getString(R.string.title_toast_back), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // Idling 2.1 s moves the looper clock past the 2 s window, so the next press counts as a
        // first press again. The press after that falls inside the window and finishes the
        // activity.
        idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        home.onBackPressed();
        assertFalse("the first press is forgotten after 2 s", home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void dailyReminderIsScheduledAtNineAndPostsANotification() {
        // Taken before start so the trigger time can be bounded: it must come after this moment
        // and no more than one day later.
        long before = System.currentTimeMillis();
        HomeActivity home = startHome(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Read in the default time zone, the trigger must be 9:00. For example, a start at 10:30
        // gives 9:00 the next day, and a start at 8:00 gives 9:00 the same day.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue("next 9:00 to come", alarm.getTriggerAtMs() > before
                && alarm.getTriggerAtMs() <= before + AlarmManager.INTERVAL_DAY);

        // Firing the alarm delivers its intent, and idling lets the receiver run and post the
        // notification. Only the first posted notification is checked.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(home.getString(R.string.title_reminder), shadowOf(notification).getContentText());
        // Tapping the notification must open the home activity, read from the intent saved in its
        // content PendingIntent.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startAsksOnlyForPermissionsNotGranted() {
        // With record audio and wake lock already granted, only the two storage permissions are
        // left, and they must be requested in exactly this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK);
        HomeActivity home = startHome(null);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // With all four permissions granted, a fresh start requests nothing, so the shadow has no
        // last request.
        assertNull(shadowOf(startHome(null)).getLastRequestedPermission());
    }

    /** The extra of the intent inside the chooser the activity started last. */
    private static String chosen(HomeActivity home, String extra) {
        // Pops the next started activity, so each call uses up one intent. It must be a chooser
        // that wraps another intent in EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(inner);
        return inner.getStringExtra(extra);
    }
}
