/*
 * Drives the Z-KEY configuration screen under Robolectric against a simulated instrument from
 * zkey.properties, using the shared TestBench helpers. open() plugs that file and waits for the
 * load-from-instrument button to be enabled; the silent-instrument test shows this needs a reply.
 * Tests cover the menu without a Test section, the four wizard pages, IP and port field rules, the
 * DHCP checkbox, load and send through registers, and saving to and loading from files. Wizard
 * values are compared as the seven-item array from form().
 */
package it.seneca.easysetupapp.z_key;

import static it.seneca.easysetupapp.TestBench.click;
import static it.seneca.easysetupapp.TestBench.displayed;
import static it.seneca.easysetupapp.TestBench.text;
import static it.seneca.easysetupapp.TestBench.typeInAnyField;
import static it.seneca.easysetupapp.TestBench.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;

@RunWith(RobolectricTestRunner.class)
public class ZKeyTest {
    private static final String ZKEY = "src/test/resources/instruments/zkey.properties";
    private ZKey a;

    private ZKey open() {
        TestBench.plug(ZKEY);
        a = TestBench.open(0);
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        return a;
    }

    private String[] form() {
        // DHCP checkbox state first, then IP, mask, gateway, web server port, user and password as
        // text.
        return new String[]{String.valueOf(((CheckBox) a.findViewById(R.id.zkey_ipc_dchp)).isChecked()),
                text(a, R.id.zkey_etIP), text(a, R.id.zkey_etMask), text(a, R.id.zkey_etGate),
                text(a, R.id.zkey_etWebServer), text(a, R.id.zkey_ipc_user), text(a, R.id.zkey_ipc_pw)};
    }

    @Test
    public void opensWithTitleDocumentsAndCableStateWithoutTest() {
        open();
        assertEquals("Z-KEY", a.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.mcl_testConfig_ll).getVisibility());
        LinearLayout docs = a.findViewById(R.id.mcl_listDocs);
        assertEquals(a.getResources().getStringArray(R.array.pdfs).length, docs.getChildCount());
        assertTrue(docs.getChildCount() > 0);
        assertTrue(((String) docs.getChildAt(0).getTag()).contains("Z-KEY"));
        assertTrue(a.findViewById(R.id.butSend).isEnabled());
    }

    @Test
    public void silentInstrumentDisablesButtonsAndMenuRecheckTestsTheCableAgain() {
        TestBench.plug(ZKEY);
        TestBench.silence(true);
        // Silenced before opening, so the cable check gets no reply and Load and Send stay
        // disabled.
        a = TestBench.open(0);
        assertFalse(a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        assertFalse(a.findViewById(R.id.butSend).isEnabled());

        TestBench.silence(false);
        // The recheck menu item runs the check again, and once replies come back both buttons are
        // enabled.
        shadowOf(a).clickMenuItem(R.id.mnu_recheck);
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        assertTrue(a.findViewById(R.id.butSend).isEnabled());
    }

    @Test
    public void newConfigurationShowsDefaultsAndPagesStepAsTheCodeHasIt() {
        open();
        click(a, R.id.mcl_newConfig);
        assertEquals(1, displayed(a, R.id.main_flipView));
        assertEquals(0, displayed(a, R.id.mpv_viewFlipper));
        assertEquals("[false, 192.168.90.101, 255.255.255.0, 192.168.90.1, 80, admin, admin]",
                java.util.Arrays.toString(form()));

        // Each Next moves one page, up to page 3, the last, where Next is disabled.
        for (int i = 1; i <= 3; i++) {
            click(a, R.id.butNext);
            assertEquals(i, displayed(a, R.id.mpv_viewFlipper));
        }
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());
        // After Back to page 2, three back presses return to the main menu.
        for (int i = 0; i < 3; i++)
            a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
    }

    @Test
    public void fieldsKeepTheirLimitsAndFormats() {
        open();
        click(a, R.id.mcl_newConfig);
        typeInAnyField(a, R.id.zkey_etIP, "10.0.0.7");
        assertEquals("10.0.0.7", text(a, R.id.zkey_etIP));
        typeInAnyField(a, R.id.zkey_etMask, "300.1.2.3");
        assertEquals(a.getString(R.string.invalid_ip), ShadowToast.getTextOfLatestToast());
        assertEquals("255.255.255.0", text(a, R.id.zkey_etMask));
        // The port clamps to 65535 above range, even for 99999999999, which is past int range, and
        // an empty port becomes the default 80.
        typeInAnyField(a, R.id.zkey_etWebServer, "70000");
        assertEquals("65535", text(a, R.id.zkey_etWebServer));
        typeInAnyField(a, R.id.zkey_etWebServer, "");
        assertEquals("80", text(a, R.id.zkey_etWebServer));
        typeInAnyField(a, R.id.zkey_etWebServer, "99999999999");
        assertEquals("65535", text(a, R.id.zkey_etWebServer));

        ((CheckBox) a.findViewById(R.id.zkey_ipc_dchp)).setChecked(true);
        // Checking DHCP hides the static address block; unchecking shows it again.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.zkey_ipc_ll1).getVisibility());
        ((CheckBox) a.findViewById(R.id.zkey_ipc_dchp)).setChecked(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.zkey_ipc_ll1).getVisibility());
    }

    @Test
    public void loadFromInstrumentShowsItsRegistersAndNoReplyShowsReadError() {
        open();
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
        // Loading from the instrument opens the wizard on page 1.
        assertEquals(1, displayed(a, R.id.mpv_viewFlipper));
        assertEquals("[false, 192.168.10.20, 255.255.255.0, 192.168.10.1, 8080, oper, secret1]",
                java.util.Arrays.toString(form()));

        a.onBackPressed();
        a.onBackPressed();
        // With no reply the read error toast shows and the menu stays.
        TestBench.silence(true);
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);
        assertEquals(0, displayed(a, R.id.main_flipView));
    }

    @Test
    public void sendWritesThePagesToTheRegistersAndNoReplyShowsWriteError() {
        open();
        click(a, R.id.mcl_newConfig);
        ((CheckBox) a.findViewById(R.id.zkey_ipc_dchp)).setChecked(true);
        typeInAnyField(a, R.id.zkey_etIP, "10.1.2.3");
        typeInAnyField(a, R.id.zkey_etMask, "255.255.0.0");
        typeInAnyField(a, R.id.zkey_etGate, "10.1.0.254");
        typeInAnyField(a, R.id.zkey_etWebServer, "8081");
        typeInAnyField(a, R.id.zkey_ipc_user, "ab");
        typeInAnyField(a, R.id.zkey_ipc_pw, "pass1234");
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        int[] expected = {1, 0x0A01, 0x0203, 0xFFFF, 0x0000, 0x0A01, 0x00FE};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], TestBench.register(101 + i));
        // The port goes to register 121. Text is two ASCII characters per register, first in the
        // high byte: user 'ab' is 0x6162 at 122 with 123 zero past its end, and password
        // 'pass1234' starts at 126, so its last pair '34' lands at 129 as 0x3334.
        assertEquals(8081, TestBench.register(121));
        assertEquals(0x6162, TestBench.register(122));
        assertEquals(0, TestBench.register(123));
        assertEquals(0x7061, TestBench.register(126));
        assertEquals(0x3334, TestBench.register(129));
        // Register 1001 is polled after the success toast until it reads 5.
        TestBench.waitFor(() -> TestBench.register(1001) == 5);

        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);

        TestBench.silence(false); // Send tapped while still typing: the fields' focus listener has not run
        ((EditText) a.findViewById(R.id.zkey_etIP)).setText("10.1.2");
        ((EditText) a.findViewById(R.id.zkey_etWebServer)).setText("");
        // The partial IP and the empty port are not written: registers 102 and 103 keep 2561 and
        // 515, which are 0x0A01 and 0x0203, and register 121 keeps 8081.
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        assertEquals("[2561, 515]", java.util.Arrays.toString(TestBench.registers(102, 2))); // 10.1.2.3 kept
        assertEquals(8081, TestBench.register(121));
    }

    @Test
    public void saveToFileLoadsBackTheSameValuesAndShareListsIt() {
        open();
        click(a, R.id.mcl_newConfig);
        typeInAnyField(a, R.id.zkey_etIP, "172.16.0.9");
        typeInAnyField(a, R.id.zkey_etWebServer, "8000");
        typeInAnyField(a, R.id.zkey_ipc_user, "u1");
        typeInAnyField(a, R.id.zkey_ipc_pw, "a=b1");
        typeInAnyField(a, R.id.et_note, "line one\nline two");
        String[] saved = form();
        // Steps to page 3, the last wizard page, and saves from there.
        for (int i = 0; i < 3; i++)
            click(a, R.id.butNext);

        TestBench.saveAs(a, "site");
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // Edits made after saving must be lost when the file is loaded back.
        typeInAnyField(a, R.id.zkey_etIP, "1.1.1.1");
        typeInAnyField(a, R.id.zkey_ipc_user, "other");
        // Four back presses from page 3 reach the main menu.
        for (int i = 0; i < 4; i++)
            a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(form()));
        assertEquals("line one\nline two", text(a, R.id.et_note));
        assertEquals(1, displayed(a, R.id.mpv_viewFlipper));

        click(a, R.id.mcl_shareConfigFF);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // Only the one saved file, site.zkey, is listed for sharing.
        assertEquals(1, share.getListView().getAdapter().getCount());
        assertEquals("site.zkey", share.getListView().getAdapter().getItem(0).toString());
    }
}
