/*
 * Robolectric tests of the main screens: each test builds an activity, clicks a row, button or
 * menu item, and then checks the dialog it showed or the intent it started. The tests share state
 * in two ways. The first test writes the "seen" flags into Selector's preferences before the
 * activity starts. openFirstDocument changes the JVM default locale, and restoreLocale puts it
 * back after every test.
 */
package it.seneca.easysetupapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.seneca.easysetupapp.s203ta_rc_d.S203TA_RC_D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    /**
     * Captured when the test instance is built, before any test body can call Locale.setDefault,
     * so restoreLocale always puts back the locale the run started with.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row through the adapter and compares its first text with name. The
     * AssertionError carries the missing name, so an instrument that was renamed or dropped fails
     * with a clear message.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (text(list.getAdapter().getView(i, null, list), R.id.rl_txt1).equals(name))
                return i;
        throw new AssertionError(name);
    }

    @Test
    public void selectorListsInstrumentsNewOnesFirstWithBadge() {
        // A first start marks every instrument as seen; the badge is for instruments an earlier
        // run never listed. Here two of them are missing from the stored ones.
        String[] seen = {"S203RC-D", "S203TA-D", "Z-4RTD2", "Z-KEY", "Z109PT2-1", "Z109REG-BP",
                "Z109REG2-1", "Z109TC2-1", "Z109UI2-1", "Z170REG-1"};
        // Committed synchronously before setupActivity, so Selector already finds the first-start
        // flag and the per-instrument flags when it builds its list.
        SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Selector.TAG, Context.MODE_PRIVATE).edit()
                .putBoolean(Selector.JUST_PRESENT_INSTRUMENT, true);
        for (String name : seen)
            edit.putBoolean(Selector.JUST_PRESENT_INSTRUMENT + name, true);
        edit.commit();

        ListView list = Robolectric.setupActivity(Selector.class).findViewById(R.id.s_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(text(row, R.id.rl_txt1));
            // Only rows 0 and 1, the two instruments absent from seen, may show the badge. Row 2,
            // the first seen one, must not show it.
            assertEquals(i < 2, row.findViewById(R.id.rl_image_new_item).getVisibility() == View.VISIBLE);
            if (i == 0)
                assertEquals("Load cell converter", text(row, R.id.rl_txt2));
        }
        // The expected order is the two new instruments first, then the seen ones in the order of
        // the array.
        List<String> expected = new ArrayList<>(Arrays.asList("Z-SG", "Z113-1"));
        expected.addAll(Arrays.asList(seen));
        assertEquals(expected, names);
    }

    @Test
    public void choosingAnInstrumentOpensItsScreenWithItsExtras() {
        Selector selector = Robolectric.setupActivity(Selector.class);
        ListView list = selector.findViewById(R.id.s_list);
        // Found by name rather than by a fixed position, because the list order depends on which
        // instruments the preferences mark as seen.
        int row = rowOf(list, "S203RC-D");
        list.performItemClick(null, row, list.getItemIdAtPosition(row));

        Intent intent = shadowOf(selector).getNextStartedActivity();
        assertEquals(S203TA_RC_D.class.getName(), intent.getComponent().getClassName());
        assertEquals(0x4f, intent.getIntExtra("machineID", -1));
        assertEquals(3, intent.getIntExtra("instrumentNUM", -1));
        assertEquals(38400, intent.getIntExtra("baudRate", -1));
        assertEquals(".s203tad", intent.getStringExtra("fileExtencion"));
        assertEquals(View.VISIBLE, intent.getIntExtra("testConfigVisible", -1));
        assertEquals(1, intent.getIntExtra("extraFlag", -1));

        // Building the screen from the captured intent checks that these extras alone let it show
        // the instrument's name as its title.
        AppCompatActivity screen = Robolectric.buildActivity(S203TA_RC_D.class, intent).setup().get();
        assertEquals("S203RC-D", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void backOnSelectorAsksBeforeLeaving() {
        Selector selector = Robolectric.setupActivity(Selector.class);
        selector.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(selector.getString(R.string.message_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button click posted to the main looper, so isFinishing reflects what
        // the dialog did.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(selector.isFinishing());

        selector.onBackPressed();
        // The second back press shows a fresh dialog, and getLatestAlertDialog returns that one
        // rather than the dismissed one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selector.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndStartsEachLink() {
        Selector selector = Robolectric.setupActivity(Selector.class);
        shadowOf(selector).clickMenuItem(R.id.mnu_about);
        Intent open = shadowOf(selector).getNextStartedActivity();
        assertEquals(About.class.getName(), open.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, open).setup().get();
        assertEquals("Version 1.1.7.00", text(about.getWindow().getDecorView(), R.id.a_txtVersion));

        about.findViewById(R.id.a_txtRequestInfo).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is not started directly; it travels inside the chooser as its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@vendor.example", mail.getDataString());

        // links and expected are parallel arrays: index i pairs a view with the action and data
        // its click must produce. getNextStartedActivity consumes each intent, so the loop reads
        // one per click.
        int[] links = {R.id.a_txtWebSite, R.id.a_txtPhoneNumber, R.id.a_txtPrivacy};
        String[][] expected = {{Intent.ACTION_VIEW, "http://www.vendor.example"},
                {Intent.ACTION_DIAL, "tel:+39 000 0000000 "},
                {Intent.ACTION_VIEW, "http://www.vendor.example/mobile/privacy/italiano.html"}};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(expected[i][0], intent.getAction());
            assertEquals(expected[i][1], intent.getDataString());
        }

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void upOnEveryInstrumentScreenLeadsToSelector() {
        // Each id opens a different instrument screen, and each one must name Selector as its
        // parent for up navigation.
        for (int instrumentId : new int[]{0, 1, 2, 4, 5, 9, 10, 11}) {
            AppCompatActivity screen = TestBench.open(instrumentId);
            assertEquals(Selector.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
        }
    }

    /** Opens the screen of an instrument and clicks the first row of its documents. */
    private static Intent openFirstDocument(int instrumentId, String name, Locale language) {
        // This changes the default locale for the whole JVM, not just this screen. The @After
        // method restores it.
        Locale.setDefault(language);
        AppCompatActivity screen = TestBench.open(instrumentId);
        LinearLayout docs = screen.findViewById(R.id.mcl_listDocs);
        // There must be exactly one row per entry of the pdfs string array.
        assertEquals(screen.getResources().getStringArray(R.array.pdfs).length, docs.getChildCount());
        View row = docs.getChildAt(0);
        assertEquals(name, text(row, R.id.rl_txt1));
        assertEquals("User manual", text(row, R.id.rl_txt2));
        assertTrue(row.findViewById(R.id.rl_image_new_item).getVisibility() != View.VISIBLE);
        row.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void startPageListsDocumentsOpeningTheManualInItalianOrEnglish() {
        Intent italian = openFirstDocument(0, "Z-KEY", Locale.ITALIAN);
        assertEquals(Intent.ACTION_VIEW, italian.getAction());
        assertEquals("http://www.vendor.example/manuals/Z-KEY_user_manual_it.pdf", italian.getDataString());

        // French is expected to get the English manual, not a French one.
        Intent other = openFirstDocument(9, "Z113-1", Locale.FRENCH);
        assertEquals("http://www.vendor.example/manuals/Z113-1_user_manual_en.pdf", other.getDataString());
    }
}
