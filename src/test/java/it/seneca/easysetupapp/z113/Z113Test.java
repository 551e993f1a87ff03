/*
 * Tests the Z113-1 screen (InstrumentList id 9) under Robolectric: the cable check and recheck,
 * the six-page wizard (pages 0 to 5), reads and writes of the instrument registers, the file round
 * trip and the live test. open plugs z113.properties and waits for the device-load button, so
 * every test that uses it starts with the cable check done. Float settings are checked through
 * floatAt, which joins two registers into one 32-bit pattern. The After method raises the stop
 * flag on the shared ModbusForZ113 instance.
 */
package it.seneca.easysetupapp.z113;

import static it.seneca.easysetupapp.TestBench.checked;
import static it.seneca.easysetupapp.TestBench.click;
import static it.seneca.easysetupapp.TestBench.mainChild;
import static it.seneca.easysetupapp.TestBench.pos;
import static it.seneca.easysetupapp.TestBench.select;
import static it.seneca.easysetupapp.TestBench.shown;
import static it.seneca.easysetupapp.TestBench.text;
import static it.seneca.easysetupapp.TestBench.type;
import static it.seneca.easysetupapp.TestBench.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;

/** Jobs of the Z113-1 screen (InstrumentList id 9), run against the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Z113Test {
    private static final String Z113 = "src/test/resources/instruments/z113.properties";
    private Z113 a;

    @After
    public void stop() {
        // ends a live test left running by a failed check
        ModbusForZ113.getIstance().setStopTestConfig(true);
    }

    /**
     * Stores the screen in field a as well as returning it; an enabled mcl_loadConfigFD means the
     * cable check accepted this model.
     */
    private Z113 open() {
        TestBench.plug(Z113);
        a = TestBench.open(9);
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        return a;
    }

    /**
     * Joins register addr (high word) and addr + 1 (low word) into a float's 32-bit pattern,
     * assuming each register holds 0..65535. Example: 12000f has bits 0x463B8000, so registers 8
     * and 9 must hold 0x463B and 0x8000.
     */
    private static int floatAt(int addr) {
        return (TestBench.register(addr) << 16) | TestBench.register(addr + 1);
    }

    @Test
    public void openShowsNameDocumentsAndEnablesButtonsForThisModel() {
        open();
        assertEquals("Z113-1", a.getSupportActionBar().getTitle().toString());
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.mcl_listDocs)).getChildCount() > 0);
        assertTrue(a.findViewById(R.id.butSend).isEnabled() && a.findViewById(R.id.butTest).isEnabled());
    }

    /**
     * Opening while silenced leaves load and test disabled; after silence(false), the mnu_recheck
     * item starts a new check, and all three buttons turn enabled.
     */
    @Test
    public void menuRecheckTestsTheCableAgain() {
        TestBench.plug(Z113);
        TestBench.silence(true);
        a = TestBench.open(9);
        assertFalse(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() || a.findViewById(R.id.butTest).isEnabled());
        TestBench.silence(false);
        shadowOf(a).clickMenuItem(R.id.mnu_recheck);
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled()
                && a.findViewById(R.id.butSend).isEnabled() && a.findViewById(R.id.butTest).isEnabled());
    }

    /**
     * Defaults for input type 0 (µA) are read after one Next, on page 1; the temperature-sensor
     * check is off and its row hidden.
     */
    @Test
    public void newConfigurationShowsDefaults() {
        open();
        click(a, R.id.mcl_newConfig);
        assertEquals(1, mainChild(a));
        assertEquals(0, pos(a, R.id.z113_spInputType));
        click(a, R.id.butNext);
        assertEquals("µA", text(a, R.id.z113_lbum1));
        assertEquals("100.000", text(a, R.id.z113_etA1Hysteresis));
        assertEquals("12000.000", text(a, R.id.z113_etA1HiThreshold));
        assertEquals("16000.000", text(a, R.id.z113_etA2HiThreshold));
        assertEquals("10", text(a, R.id.z113_etA2RearmDelay));
        assertEquals("20.000", text(a, R.id.z113_etStartIR));
        assertFalse(checked(a, R.id.z113_chCheckTempSens) || shown(a, R.id.z113_ll_CheckTempSens));
    }

    @Test
    public void loadFromInstrumentShowsItsRegistersOrTheReadError() {
        open();
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> mainChild(a) == 1);
        // Runs pending main-thread work, so spinners and fields hold the loaded values before they
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals(4, pos(a, R.id.z113_spInputType));
        click(a, R.id.butNext);
        assertEquals(1, pos(a, R.id.z113_A1OutputType));
        assertEquals(0, pos(a, R.id.z113_A2OutputType));
        assertTrue(checked(a, R.id.z113_chColdJunctionCompensation));
        assertEquals(3, ((SeekBar) a.findViewById(R.id.z113_skFilterLevel)).getProgress());
        assertEquals(1, pos(a, R.id.z113_spRejection));
        assertTrue(checked(a, R.id.z113_chCheckTempSens) && checked(a, R.id.z113_chCheckaInputRage));
        assertEquals(1, pos(a, R.id.z113_spInputTempForceTo));
        assertEquals(0, pos(a, R.id.z113_spInputRangeForceTo));
        assertEquals(0, pos(a, R.id.z113_spA1Type));
        assertEquals(2, pos(a, R.id.z113_spA2Type));
        assertEquals("500.000", text(a, R.id.z113_etA1HiThreshold));
        assertEquals("800.000", text(a, R.id.z113_etA2HiThreshold));
        assertEquals("100.000", text(a, R.id.z113_etA2LowThreshold));
        assertEquals("5.000", text(a, R.id.z113_etA1Hysteresis));
        assertEquals("10.000", text(a, R.id.z113_etA2Hysteresis));
        assertEquals("20", text(a, R.id.z113_etA1RearmDelay));
        assertEquals("30", text(a, R.id.z113_etA2ShootDelay));
        assertEquals("-100.000", text(a, R.id.z113_etStartIR));
        assertEquals("1000.000", text(a, R.id.z113_etStopIR));
        assertEquals("°C", text(a, R.id.z113_lbum6));

        // The load button sits on the menu, so the wizard is left first; then, with the instrument
        // silenced, the load must end in the errorRead toast.
        while (mainChild(a) != 0)
            click(a, R.id.butBack);
        TestBench.silence(true);
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);
    }

    @Test
    public void nextAndBackStepThroughPagesAndFieldsKeepTheirLimits() {
        open();
        click(a, R.id.mcl_newConfig);
        ViewFlipper pages = a.findViewById(R.id.mpv_viewFlipper);
        // Five Nexts reach page 5, the last one, where Next turns disabled.
        for (int i = 1; i <= 5; i++) {
            click(a, R.id.butNext);
            assertEquals(i, pages.getDisplayedChild());
        }
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());
        assertEquals(4, pages.getDisplayedChild());
        click(a, R.id.butBack);

        // After two backs, page 3 shows, and typed values are clamped: 30000 becomes 20500.000, -5
        // becomes 0.000 and 70000.7 becomes 65523.
        type(a, R.id.z113_etA1HiThreshold, "30000");
        type(a, R.id.z113_etA1LowThreshold, "-5");
        type(a, R.id.z113_etA1ShootDelay, "70000.7");
        assertEquals("20500.000", text(a, R.id.z113_etA1HiThreshold));
        assertEquals("0.000", text(a, R.id.z113_etA1LowThreshold));
        assertEquals("65523", text(a, R.id.z113_etA1ShootDelay));

        // A1 type 3 hides the whole A1 block; type 1 hides the high threshold row and resets its
        // value to 0, shown without decimals.
        select(a, R.id.z113_spA1Type, 3);
        assertFalse(shown(a, R.id.z113_a1_ll));
        select(a, R.id.z113_spA1Type, 1);
        assertFalse(shown(a, R.id.z113_ll_a1_hi_th));
        assertEquals("0", text(a, R.id.z113_etA1HiThreshold));

        // Four backs go from 3 to 2, 2 to 1, 1 to 0, and out of the wizard to the menu.
        for (int i = 0; i < 4; i++)
            click(a, R.id.butBack);
        assertEquals(0, mainChild(a));
    }

    @Test
    public void inputTypeSetsThresholdAndHysteresisLimits() {
        open();
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        select(a, R.id.z113_spInputType, 4);
        // type 4 (thermocouple K): -200..1370 for thresholds and hysteresis, re-clamped at once
        assertEquals("1370.000", text(a, R.id.z113_etA1HiThreshold));
        assertEquals("°C", text(a, R.id.z113_lbum0));
        assertTrue(shown(a, R.id.z113_chColdJunctionCompensation));
        type(a, R.id.z113_etA2Hysteresis, "-500");
        assertEquals("-200.000", text(a, R.id.z113_etA2Hysteresis));
        // Type 14 drops cold-junction compensation and re-clamps the high threshold from 1370 down
        // to 250.
        select(a, R.id.z113_spInputType, 14);
        assertFalse(shown(a, R.id.z113_chColdJunctionCompensation));
        assertEquals("250.000", text(a, R.id.z113_etA1HiThreshold));
    }

    /**
     * Fields on other pages are set from page 0 with setText and select, without pressing Next,
     * and the send reads them all. Untouched values come from the defaults: 12000, 16000 and 20 at
     * registers 8, 12 and 24 match the new-configuration A1 and A2 high thresholds and StartIR.
     */
    @Test
    public void sendWritesThePagesIntoTheRegistersOrShowsTheWriteError() {
        open();
        click(a, R.id.mcl_newConfig);
        select(a, R.id.z113_spA2Type, 2);
        select(a, R.id.z113_A1OutputType, 1);
        ((CheckBox) a.findViewById(R.id.z113_chCheckTempSens)).setChecked(true);
        select(a, R.id.z113_spInputTempForceTo, 1);
        ((EditText) a.findViewById(R.id.z113_etA2LowThreshold)).setText("50");
        ((EditText) a.findViewById(R.id.z113_etA1Hysteresis)).setText("7.5");
        ((EditText) a.findViewById(R.id.z113_etA2Hysteresis)).setText("2.5");
        ((EditText) a.findViewById(R.id.z113_etA2ShootDelay)).setText("33");
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        assertEquals(0, TestBench.register(3));
        assertEquals(0x0100, TestBench.register(4));
        assertEquals(0x000C, TestBench.register(6));
        assertEquals(0x0002, TestBench.register(7));
        assertEquals(Float.floatToIntBits(12000f), floatAt(8));
        assertEquals(Float.floatToIntBits(16000f), floatAt(12));
        assertEquals(Float.floatToIntBits(50f), floatAt(14));
        assertEquals(Float.floatToIntBits(7.5f), floatAt(16));
        assertEquals(Float.floatToIntBits(2.5f), floatAt(18));
        assertEquals(33, TestBench.register(22));
        assertEquals(Float.floatToIntBits(20f), floatAt(24));
        // Register 100 is awaited until it reaches 0xC1A0 rather than asserted at once.
        TestBench.waitFor(() -> TestBench.register(100) == 0xC1A0);

        // Silenced, the same send is expected to end in the errorWrite toast.
        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);
    }

    @Test
    public void saveToAFileLoadItBackAndShareIt() {
        open();
        click(a, R.id.mcl_newConfig);
        select(a, R.id.z113_spInputType, 12);
        select(a, R.id.z113_spA1Type, 2);
        ((EditText) a.findViewById(R.id.z113_etA1LowThreshold)).setText("-12.5");
        ((EditText) a.findViewById(R.id.et_note)).setText("pump=on\nline 2");
        TestBench.saveAs(a, "plant");
        waitToast(a, R.string.save_success);

        // A new configuration between save and load puts the defaults back, so the values checked
        // afterwards come from the file.
        click(a, R.id.mcl_newConfig);
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(12, pos(a, R.id.z113_spInputType));
        assertEquals(2, pos(a, R.id.z113_spA1Type));
        assertEquals("-12.500", text(a, R.id.z113_etA1LowThreshold));
        assertEquals("pump=on\nline 2", text(a, R.id.et_note));

        // Back from wizard page 0 returns to the menu, where the share button offers plant.z113 as
        // item 0.
        click(a, R.id.butBack);
        click(a, R.id.mcl_shareConfigFF);
        assertEquals("plant.z113",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void liveTestShowsMeasuresAndStatesAndBackReturnsToStart() {
        open();
        assertEquals("Z113-1", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        click(a, R.id.butTest);
        // The live readings come from z113.properties; the Alarm1 and high out-of-range marks are
        // expected shown and the other marks hidden.
        TestBench.waitFor(() -> text(a, R.id.z113_tvMeasured).length() > 0);
        assertEquals("Thermocouple K", text(a, R.id.z113_tvInputType));
        assertEquals("250.50 °C", text(a, R.id.z113_tvMeasured));
        assertEquals(a.getString(R.string.z113_compensated_v), text(a, R.id.z113_lbAux1));
        assertEquals("10.25 mV", text(a, R.id.z113_tvAux1));
        assertEquals("9.50 mV", text(a, R.id.z113_tvAux2));
        assertEquals("0.75 mV", text(a, R.id.z113_tvAux3));
        assertTrue(shown(a, R.id.z113_ll_aux3) && shown(a, R.id.z113_tc_Alarm1) && shown(a, R.id.z113_out_of_range_hi));
        assertFalse(shown(a, R.id.z113_tc_Alarm2) || shown(a, R.id.z113_eeprom_error) || shown(a, R.id.z113_cj_error)
                || shown(a, R.id.z113_tc_rtd_error) || shown(a, R.id.z113_out_of_range_low));

        // Back from the live page returns to the menu and is expected to raise the stop flag of
        // the shared ModbusForZ113 instance.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, mainChild(a));
        assertTrue(ModbusForZ113.getIstance().isStopTestConfig());
        assertEquals("Z113-1", a.getSupportActionBar().getTitle().toString());
    }
}
