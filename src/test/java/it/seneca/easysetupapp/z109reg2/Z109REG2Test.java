package it.seneca.easysetupapp.z109reg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import it.seneca.easysetupapp.DipSwitchesView;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;
import it.seneca.easysetupapp.filexplorer.ReadAndWriteFiles;

@RunWith(RobolectricTestRunner.class)
public class Z109REG2Test {
    private static final String DIR = "src/test/resources/instruments/";
    private static final int REG2 = 5, UI2 = 6, PT2 = 7, TC2 = 8;
    private Z109REG2 a;

    private void open(int id, String regs) {
        // One cable at a time: the screen takes the port of any device in the list.
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(device);
        }
        TestBench.plug(DIR + regs + ".properties");
        a = TestBench.open(id);
        TestBench.waitFor(() -> a.findViewById(R.id.butTest).isEnabled());
        // Robolectric's Spinner.setSelection calls the listener at once, besides the call a device
        // makes at the first layout; one pass over the pages leaves only the device's calls.
        click(R.id.mcl_newConfig);
        toLastPage();
        while (flipper(R.id.main_flipView) != 0) {
            a.onBackPressed();
            idle();
        }
    }

    @After
    public void stopTest() {
        if (a != null && flipper(R.id.main_flipView) == 2) {
            a.onBackPressed();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private float number(int id) {
        return Float.parseFloat(text(id));
    }

    private Spinner spinner(int id) {
        return a.findViewById(id);
    }

    private void select(int id, int position) {
        spinner(id).setSelection(position);
        idle();
    }

    private int flipper(int id) {
        return ((ViewFlipper) a.findViewById(id)).getDisplayedChild();
    }

    /** Types a value and leaves the field, as the user does. */
    private String type(int id, String value) {
        EditText et = a.findViewById(id);
        et.requestFocus();
        et.setText(value);
        et.clearFocus();
        idle();
        return et.getText().toString();
    }

    private void toLastPage() {
        while (a.findViewById(R.id.butNext).isEnabled()) {
            click(R.id.butNext);
        }
    }

    /** Picks an item of the spinner dialog just opened. */
    private void choose(int position) {
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(position);
        idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    private boolean[] sw3() {
        return ((DipSwitchesView) a.findViewById(R.id.z109reg2_dipSwitchesView3)).getDipPosition();
    }

    @Test
    public void opensWithDocumentsAndDeviceButtonsOnlyForItsModel() {
        open(REG2, "z109reg2");
        assertEquals("Z109REG2-1", a.getSupportActionBar().getTitle().toString());
        assertTrue(((LinearLayout) a.findViewById(R.id.mcl_listDocs)).getChildCount() > 0);
        assertTrue(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() && a.findViewById(R.id.butSend).isEnabled());

        TestBench.plug(DIR + "z109pt2.properties");
        a = TestBench.open(REG2);
        TestBench.waitFor(() -> !a.findViewById(R.id.butTest).isEnabled());
        assertFalse(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() || a.findViewById(R.id.butSend).isEnabled());
    }

    @Test
    public void newConfigurationShowsTheDefaults() {
        open(REG2, "z109reg2");
        click(R.id.mcl_newConfig);
        assertEquals(1, flipper(R.id.main_flipView));
        toLastPage();
        assertEquals(-20000f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals(20000f, number(R.id.z109reg_bp_etEndScale), 0);
        assertEquals("10.000", text(R.id.z109reg_bp_etOutputEndScaleStart));
        assertEquals("0.000", text(R.id.z109reg_bp_etSecurityValue));
        assertEquals(1, spinner(R.id.z109reg2_spFaultAction).getSelectedItemPosition());
        assertEquals("1000", text(R.id.z109reg_bp_etNTCB));
    }

    @Test
    public void newConfigurationOnPt2AndTc2StartsFromTheirFirstInputType() {
        open(PT2, "z109pt2");
        for (int i = 0; i < 2; i++) {
            click(R.id.mcl_newConfig);
            click(R.id.butNext);
            click(R.id.butNext);
            assertEquals(0, spinner(R.id.z109reg_bp_spInputType).getSelectedItemPosition());
            assertEquals("°C", text(R.id.z109reg_bp_tvUM_startScale));
            assertEquals(-50f, number(R.id.z109reg_bp_etStartScale), 0);
            assertEquals(200f, number(R.id.z109reg_bp_etEndScale), 0);
            a.onBackPressed();
            a.onBackPressed();
            a.onBackPressed();
        }
        open(TC2, "z109tc2");
        click(R.id.mcl_newConfig);
        click(R.id.butNext);
        assertEquals(-200f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals(1000f, number(R.id.z109reg_bp_etEndScale), 0);
    }

    @Test
    public void loadFromInstrumentShowsTheRegistersOrTheReadError() {
        open(REG2, "z109reg2");
        click(R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> flipper(R.id.main_flipView) == 1);
        toLastPage();
        assertEquals(0f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals(1000f, number(R.id.z109reg_bp_etEndScale), 0);
        assertEquals("250", text(R.id.z109reg2_etAlarmValue));
        assertEquals("50", text(R.id.z109reg2_etReturnValue));
        assertEquals("5", text(R.id.z109reg2_etAlarmTime));
        assertEquals("3", text(R.id.z109reg2_etReturnTime));
        assertEquals(1, spinner(R.id.z109reg2_spAlarmType1).getSelectedItemPosition());
        assertEquals(0, spinner(R.id.z109reg2_spAlarmType2).getSelectedItemPosition());
        assertEquals(10.5f, number(R.id.z109reg_bp_etOutputEndScaleEnd), 0);
        assertEquals(5f, number(R.id.z109reg_bp_etSecurityValue), 0);
        assertEquals(2, spinner(R.id.z109reg_bp_spFilter).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.z109reg_bp_spSupplyRejection).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.z109reg_bp_spResolution).getSelectedItemPosition());
        assertTrue(((CheckBox) a.findViewById(R.id.z109reg_bp_chRadix)).isChecked());
        assertEquals("10000", text(R.id.z109reg_bp_etNTCR25));
        assertEquals("3435", text(R.id.z109reg_bp_etNTCB));

        TestBench.silence(true);
        click(R.id.mcl_loadConfigFD);
        String error = a.getString(R.string.errorRead);
        TestBench.waitFor(() -> error.equals(toast()));
    }

    @Test
    public void currentInputOfUi2LoadsAsCurrent() {
        open(UI2, "z109ui2");
        click(R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> flipper(R.id.main_flipView) == 1);
        click(R.id.butNext);
        assertEquals("Current (uA)", spinner(R.id.z109reg_bp_spInputType).getSelectedItem());
        assertEquals("uA", text(R.id.z109reg_bp_tvUM_startScale));
        assertEquals(4000f, number(R.id.z109reg_bp_etStartScale), 0);
    }

    @Test
    public void pagesStepWithTheAlarmPageOnlyOnReg2() {
        open(REG2, "z109reg2");
        click(R.id.mcl_newConfig);
        for (int page = 1; page <= 5; page++) {
            click(R.id.butNext);
            assertEquals(page, flipper(R.id.mpv_viewFlipper));
        }
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());

        open(TC2, "z109tc2");
        click(R.id.mcl_newConfig);
        click(R.id.butNext);
        click(R.id.butNext);
        click(R.id.butNext);
        assertEquals(4, flipper(R.id.mpv_viewFlipper));
        click(R.id.butBack);
        assertEquals(2, flipper(R.id.mpv_viewFlipper));
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(0, flipper(R.id.main_flipView));
    }

    @Test
    public void eachModelHasItsInputTypesLimitsAndSw3() {
        int[] ids = {REG2, UI2, PT2, TC2};
        String[] regs = {"z109reg2", "z109ui2", "z109pt2", "z109tc2"};
        String[] names = {"Z109REG2-1", "Z109UI2-1", "Z109PT2-1", "Z109TC2-1"};
        int[] counts = {19, 2, 4, 8};
        String[] clamped = {"20000", "20000", "600.0", "1300.0"};
        for (int m = 0; m < 4; m++) {
            open(ids[m], regs[m]);
            assertEquals(names[m], a.getSupportActionBar().getTitle().toString());
            click(R.id.mcl_newConfig);
            click(R.id.butNext);
            assertEquals(counts[m], spinner(R.id.z109reg_bp_spInputType).getCount());
            select(R.id.z109reg_bp_spInputType, 1);
            assertEquals(clamped[m], type(R.id.z109reg_bp_etEndScale, "99999"));
            click(R.id.butNext);
            assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg2_dip_switch_sw3_ll).getVisibility());
            assertArrayEquals(new boolean[]{true, false}, sw3());
        }
        select(R.id.z109reg_bp_spOutputType, 1);
        assertArrayEquals(new boolean[]{false, true}, sw3());
        assertEquals("mA", text(R.id.z109reg_bp_tvUM_OutputEndScaleEnd));
        assertEquals("21.000", type(R.id.z109reg_bp_etOutputEndScaleEnd, "30"));
        assertEquals("20.000", type(R.id.z109reg_bp_etSecurityValue, "30"));
    }

    @Test
    public void sendWritesThePagesOrShowsTheWriteError() {
        open(REG2, "z109reg2");
        click(R.id.mcl_newConfig);
        click(R.id.butNext);
        click(R.id.butNext);
        type(R.id.z109reg_bp_etStartScale, "0");
        type(R.id.z109reg_bp_etEndScale, "1000");
        click(R.id.butNext);
        type(R.id.z109reg_bp_etOutputEndScaleStart, "5");
        click(R.id.butNext);
        type(R.id.z109reg2_etAlarmValue, "250");
        type(R.id.z109reg2_etAlarmTime, "4");
        toLastPage();
        click(R.id.butSend);
        String ok = a.getString(R.string.success);
        TestBench.waitFor(() -> ok.equals(toast()));
        assertEquals(1000, TestBench.register(79));
        assertEquals(0, TestBench.register(80));
        assertEquals(4000, TestBench.register(81));
        assertEquals(0x0001, TestBench.register(86));
        assertEquals(0x0010, TestBench.register(87));
        assertEquals(2500, TestBench.register(88));
        assertEquals(0x0400, TestBench.register(90));
        assertEquals(1, TestBench.register(2));

        TestBench.silence(true);
        click(R.id.butSend);
        String error = a.getString(R.string.errorWrite);
        TestBench.waitFor(() -> error.equals(toast()));
    }

    @Test
    public void saveThenLoadBackAndShare() {
        open(PT2, "z109pt2");
        click(R.id.mcl_newConfig);
        click(R.id.butNext);
        click(R.id.butNext);
        select(R.id.z109reg_bp_spInputType, 1);
        type(R.id.z109reg_bp_etStartScale, "-150");
        click(R.id.butNext);
        select(R.id.z109reg_bp_spOutputType, 1);
        toLastPage();
        click(R.id.butSave);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.sf_etFileName)).setText("plant");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.save_success), toast());
        assertTrue(new File(ReadAndWriteFiles.initFolders(a, "Z109PT2-1"), "plant.z109pt2").exists());

        open(PT2, "z109pt2");
        click(R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, spinner(R.id.z109reg_bp_spInputType).getSelectedItemPosition());
        assertEquals(-150f, number(R.id.z109reg_bp_etStartScale), 0);
        click(R.id.butNext);
        assertEquals(1, spinner(R.id.z109reg_bp_spOutputType).getSelectedItemPosition());
        assertEquals(20f, number(R.id.z109reg_bp_etOutputEndScaleEnd), 0);

        click(R.id.mcl_shareConfigFF);
        assertEquals("plant.z109pt2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    @Test
    public void liveTestShowsReadingsAndTheOutputUnitSpinnerSetsTheManualRange() {
        open(PT2, "z109pt2");
        click(R.id.butTest);
        TestBench.waitFor(() -> text(R.id.z109reg_bp_TC_tvScaledMeasure).length() > 0);
        assertEquals("23 °C", text(R.id.z109reg_bp_TC_tvScaledMeasure));
        assertEquals("Pt100", text(R.id.z109reg_bp_TC_tvInputType));
        assertEquals("5.000", text(R.id.z109reg_bp_TC_etOutput));
        assertEquals(View.GONE, a.findViewById(R.id.z109reg_bp_TC_tvOutputType).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg2_TC_spOutputType).getVisibility());

        click(R.id.z109reg2_TC_spOutputType);
        choose(1);
        click(R.id.z109reg_bp_TC_btAutomatic);
        choose(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg_bp_TC_relay_ll).getVisibility());
        ((EditText) a.findViewById(R.id.z109reg_bp_TC_etOutput)).setText("30");
        idle();
        assertEquals("21.000", text(R.id.z109reg_bp_TC_etOutput));
        TestBench.waitFor(() -> TestBench.register(11) == 21 * 800);

        a.onBackPressed();
        assertEquals(0, flipper(R.id.main_flipView));
        assertEquals("Z109PT2-1", a.getSupportActionBar().getTitle().toString());
    }
}
