/*
 * Tests the Z170REG-1 screen (InstrumentList id 4) under Robolectric: the cable check with this
 * model and with another one, the seven-page wizard (pages 0 to 6), reads and writes of registers,
 * the dip-switch warning, the file round trip, and the live test with and without replies.
 * open(String) plugs a file from DIR and idles once without waiting, so each caller decides what
 * to wait for; open() adds the wait for the device-load button. floatAt turns two registers into a
 * float for the send checks. The After method raises the stop flag of the shared ModbusForZ170REG
 * instance.
 */
package it.seneca.easysetupapp.z170reg;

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

import android.view.ViewGroup;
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

/** Jobs of the Z170REG-1 screen (InstrumentList id 4), run against the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Z170REGTest {
    private static final String DIR = "src/test/resources/instruments/";
    private Z170REG a;

    @After
    public void stop() {
        // ends a live test left running by a failed check
        ModbusForZ170REG.getIstance().setStopTestConfig(true);
    }

    /**
     * Plugs DIR + registers and opens screen 4; callers still waitFor their own condition, since
     * the cable check is not assumed done after the single idle.
     */
    private Z170REG open(String registers) {
        TestBench.plug(DIR + registers);
        a = TestBench.open(4);
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Used when the matching default file is enough; an enabled mcl_loadConfigFD shows the check
     * accepted the model.
     */
    private Z170REG open() {
        open("z170reg.properties");
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        return a;
    }

    /**
     * Joins register addr as the high word and addr + 1 as the low word, then reads the bits as a
     * float; for example, registers 0xC248 and 0x0000 give -50f.
     */
    private static float floatAt(int addr) {
        return Float.intBitsToFloat((TestBench.register(addr) << 16) | TestBench.register(addr + 1));
    }

    @Test
    public void openShowsNameDocumentsAndEnablesButtonsForThisModel() {
        open();
        assertEquals("Z170REG-1", a.getSupportActionBar().getTitle().toString());
        assertTrue(((ViewGroup) a.findViewById(R.id.mcl_listDocs)).getChildCount() > 0);
        assertTrue(a.findViewById(R.id.butSend).isEnabled() && a.findViewById(R.id.butTest).isEnabled());
    }

    /**
     * The z113 file puts another model on the cable; all three buttons must end disabled, a state
     * that is awaited rather than asserted at once.
     */
    @Test
    public void anotherModelOnTheCableLeavesTheButtonsDisabled() {
        open("z113.properties");
        TestBench.waitFor(() -> !a.findViewById(R.id.mcl_loadConfigFD).isEnabled()
                && !a.findViewById(R.id.butSend).isEnabled() && !a.findViewById(R.id.butTest).isEnabled());
    }

    /**
     * Unlike on the Z113, input fields here are read on page 0 right after the wizard opens, and
     * the filter level label starts at 0.
     */
    @Test
    public void newConfigurationShowsDefaults() {
        open();
        click(a, R.id.mcl_newConfig);
        assertEquals(1, mainChild(a));
        assertEquals(0, pos(a, R.id.z170reg_spInputType));
        assertEquals("0.000", text(a, R.id.z170reg_etInputStartScale));
        assertEquals("20.000", text(a, R.id.z170reg_etInputEndScale));
        assertEquals(1, pos(a, R.id.z170reg_spOut1_Type));
        assertEquals("20.000", text(a, R.id.z170reg_etOut2EndScale));
        assertEquals("20.000", text(a, R.id.z170reg_etOut1Superior));
        assertFalse(checked(a, R.id.z170reg_out1_chClamping) || checked(a, R.id.z170reg_chOverrange));
        assertEquals("0", text(a, R.id.z170reg_tvFilteringLevel));
    }

    @Test
    public void loadFromInstrumentShowsItsRegistersOrTheReadError() {
        open();
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> mainChild(a) == 1);
        // Runs pending main-thread work, so the loaded values are in the views before they are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(4, pos(a, R.id.z170reg_spInputType));
        assertTrue(checked(a, R.id.z170reg_chColdJunctionCompensation));
        assertEquals("0.000", text(a, R.id.z170reg_etInputStartScale));
        assertEquals("500.000", text(a, R.id.z170reg_etInputEndScale));
        assertEquals(3, ((SeekBar) a.findViewById(R.id.z170reg_sbFilteringLevel)).getProgress());
        assertEquals("3", text(a, R.id.z170reg_tvFilteringLevel));
        assertEquals(1, pos(a, R.id.z170reg_spRejection));
        assertEquals(0, pos(a, R.id.z170reg_spOut1_Type));
        assertEquals("10.000", text(a, R.id.z170reg_etOut1EndScale));
        // With out1 clamping on, its limits row shows as well; out2 clamping stays off.
        assertTrue(checked(a, R.id.z170reg_out1_chClamping) && shown(a, R.id.z170reg_out1_clamping_ll));
        assertEquals("9.500", text(a, R.id.z170reg_etOut1Superior));
        assertEquals("0.500", text(a, R.id.z170reg_etOut1Inferior));
        assertEquals(2, pos(a, R.id.z170reg_spOut2_Type));
        assertEquals("4.000", text(a, R.id.z170reg_etOut2StartScale));
        assertFalse(checked(a, R.id.z170reg_out2_chClamping));
        assertTrue(checked(a, R.id.z170reg_chOverrange));
        assertEquals("1.000", text(a, R.id.z170reg_etOut1Value));
        assertEquals("3.500", text(a, R.id.z170reg_etOut2Value));

        // Back from page 0 returns to the menu, where the load button is; the silenced load must
        // then end in errorRead.
        click(a, R.id.butBack);
        TestBench.silence(true);
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);
    }

    @Test
    public void dipSwitchesNotAllOffShowTheWarning() {
        // The dip file is read through the normal load, and the dialog is awaited until its
        // message starts with errorDipSetting, a space and the model name.
        open("z170reg_dip.properties");
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.errorDipSetting) + " Z170REG-1"));
    }

    @Test
    public void nextAndBackStepThroughPagesAndFieldsKeepTheirLimits() {
        open();
        click(a, R.id.mcl_newConfig);
        ViewFlipper pages = a.findViewById(R.id.mpv_viewFlipper);
        // Six Nexts reach page 6, the last, where Next turns disabled.
        for (int i = 1; i <= 6; i++) {
            click(a, R.id.butNext);
            assertEquals(i, pages.getDisplayedChild());
        }
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());

        // 30 is above the input limit and is held at 21.000; the out2 start-scale label repeats
        // the clamped 21, not the typed 30.
        type(a, R.id.z170reg_etInputStartScale, "30");
        assertEquals("21.000", text(a, R.id.z170reg_etInputStartScale));
        assertEquals("21 mA " + a.getString(R.string.z170reg_on_input_will_converted),
                text(a, R.id.z170reg_tv_out2StartScale));
        // -3 is raised to 0.000.
        type(a, R.id.z170reg_etOut1EndScale, "-3");
        assertEquals("0.000", text(a, R.id.z170reg_etOut1EndScale));
        // Two backs reach page 3; with out1 type 0 in volts, superior 12 is cut to 10.500, and the
        // limits text joins 0.000 V and 10.500 V.
        click(a, R.id.butBack);
        click(a, R.id.butBack);
        select(a, R.id.z170reg_spOut1_Type, 0);
        type(a, R.id.z170reg_etOut1Superior, "12");
        assertEquals("10.500", text(a, R.id.z170reg_etOut1Superior));
        click(a, R.id.z170reg_out1_chClamping);
        assertTrue(shown(a, R.id.z170reg_out1_clamping_ll));
        assertEquals(a.getString(R.string.z170reg_output_limit) + " 0.000 V "
                + a.getString(R.string.z170reg_output_limit_and) + " 10.500 V", text(a, R.id.z170reg_tvOut1Limits));
        click(a, R.id.z170reg_chOverrange);
        assertTrue(shown(a, R.id.z170reg_overrange_ll));

        // Four backs go from 3 to 2, 2 to 1, 1 to 0, and out of the wizard.
        for (int i = 0; i < 4; i++)
            click(a, R.id.butBack);
        assertEquals(0, mainChild(a));
    }

    /**
     * Type 4 works in °C, enables cold-junction compensation and floors the start at -200;
     * switching to type 0 moves -200 into the mA range as 0.000 and disables the checkbox.
     */
    @Test
    public void inputTypeSetsTheInputRangeLimits() {
        open();
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        select(a, R.id.z170reg_spInputType, 4);
        assertEquals("°C", text(a, R.id.z170reg_tvUM_inputStartScale));
        assertTrue(a.findViewById(R.id.z170reg_chColdJunctionCompensation).isEnabled());
        type(a, R.id.z170reg_etInputStartScale, "-500");
        assertEquals("-200.000", text(a, R.id.z170reg_etInputStartScale));
        select(a, R.id.z170reg_spInputType, 0);
        assertEquals("0.000", text(a, R.id.z170reg_etInputStartScale));
        assertEquals("mA", text(a, R.id.z170reg_tvUM_inputEndScale));
        assertFalse(a.findViewById(R.id.z170reg_chColdJunctionCompensation).isEnabled());
    }

    /**
     * Every field is set from page 0 before the send.
     */
    @Test
    public void sendWritesThePagesIntoTheRegistersOrShowsTheWriteError() {
        open();
        click(a, R.id.mcl_newConfig);
        select(a, R.id.z170reg_spInputType, 4);
        select(a, R.id.z170reg_spOut1_Type, 0);
        select(a, R.id.z170reg_spOut2_Type, 2);
        select(a, R.id.z170reg_spRejection, 1);
        ((CheckBox) a.findViewById(R.id.z170reg_chColdJunctionCompensation)).setChecked(true);
        ((SeekBar) a.findViewById(R.id.z170reg_sbFilteringLevel)).setProgress(5);
        ((CheckBox) a.findViewById(R.id.z170reg_out2_chClamping)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.z170reg_chOverrange)).setChecked(true);
        ((EditText) a.findViewById(R.id.z170reg_etInputStartScale)).setText("-50");
        ((EditText) a.findViewById(R.id.z170reg_etInputEndScale)).setText("300");
        ((EditText) a.findViewById(R.id.z170reg_etOut1EndScale)).setText("10");
        ((EditText) a.findViewById(R.id.z170reg_etOut2Inferior)).setText("4");
        ((EditText) a.findViewById(R.id.z170reg_etOut2Value)).setText("3.5");
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        // Register 3 takes input type 4. The float pairs start at 7 (start -50), 9 (end 300), 0xd
        // (out1 end 10), 0x19 (out2 inferior 4) and 0x1d (out2 value 3.5), while the 20 at 0x11
        // was never typed and comes from the defaults.
        assertEquals(4, TestBench.register(3));
        assertEquals(0x2102, TestBench.register(4));
        assertEquals(0x0105, TestBench.register(5));
        assertEquals(0x0101, TestBench.register(6));
        assertEquals(-50f, floatAt(7), 0);
        assertEquals(300f, floatAt(9), 0);
        assertEquals(10f, floatAt(0xd), 0);
        assertEquals(20f, floatAt(0x11), 0);
        assertEquals(4f, floatAt(0x19), 0);
        assertEquals(3.5f, floatAt(0x1d), 0);
        // Register 0x47 is awaited until it reaches 0xC1A0 rather than asserted at once.
        TestBench.waitFor(() -> TestBench.register(0x47) == 0xC1A0);

        // Silenced, the same send is expected to end in the errorWrite toast.
        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);
    }

    @Test
    public void saveToAFileLoadItBackAndShareIt() {
        open();
        click(a, R.id.mcl_newConfig);
        // Type 23, out2 type 0 with 7.25, and out1 clamping go to the file; after loading, 7.25
        // shows as 7.250.
        select(a, R.id.z170reg_spInputType, 23);
        select(a, R.id.z170reg_spOut2_Type, 0);
        ((EditText) a.findViewById(R.id.z170reg_etOut2EndScale)).setText("7.25");
        ((CheckBox) a.findViewById(R.id.z170reg_out1_chClamping)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_note)).setText("a=b\nc");
        TestBench.saveAs(a, "plant");
        waitToast(a, R.string.save_success);

        // A new configuration between save and load puts the defaults back, so what is read
        // afterwards comes from the file.
        click(a, R.id.mcl_newConfig);
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(23, pos(a, R.id.z170reg_spInputType));
        assertEquals(0, pos(a, R.id.z170reg_spOut2_Type));
        assertEquals("7.250", text(a, R.id.z170reg_etOut2EndScale));
        assertTrue(checked(a, R.id.z170reg_out1_chClamping));
        assertEquals("a=b\nc", text(a, R.id.et_note));

        // Back from wizard page 0 returns to the menu, where share offers plant.z170 as item 0.
        click(a, R.id.butBack);
        click(a, R.id.mcl_shareConfigFF);
        assertEquals("plant.z170",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void liveTestShowsMeasuresOutputsAndAlarmsAndBackReturnsToStart() {
        open();
        assertEquals("Z170REG-1", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        click(a, R.id.butTest);
        // Text in the out2 state field is the sign that readings have been shown; all values below
        // come from z170reg.properties.
        TestBench.waitFor(() -> text(a, R.id.z170reg_TC_etOut2State).length() > 0);
        assertEquals("Thermocouple K", text(a, R.id.z170reg_TC_etInputType));
        assertEquals("0°C - 500°C", text(a, R.id.z170reg_TC_etInputRange));
        assertEquals(a.getString(R.string.z170reg_temperature), text(a, R.id.z170reg_TC_tvScaledMeasure1));
        assertEquals("330.0 °C", text(a, R.id.z170reg_TC_etScaledMeasure1));
        assertEquals("13.5 mV", text(a, R.id.z170reg_TC_etScaledMeasure2));
        assertEquals("12.5 mV", text(a, R.id.z170reg_TC_etScaledMeasure3));
        assertEquals("1.0 mV", text(a, R.id.z170reg_TC_etScaledMeasure4));
        assertTrue(shown(a, R.id.z170reg_TC_ScaledMeasure_ll4));
        assertEquals("V", text(a, R.id.z170reg_TC_etOut1Type));
        assertEquals("0V - 10V", text(a, R.id.z170reg_TC_etOut1Range));
        assertEquals("0.5V - 9.5V", text(a, R.id.z170reg_TC_etOut1Limit));
        assertEquals("0mA - 21mA", text(a, R.id.z170reg_TC_etOut2Limit));
        assertEquals("5.0 V", text(a, R.id.z170reg_TC_etOut1State));
        assertEquals("12.0 mA", text(a, R.id.z170reg_TC_etOut2State));
        assertTrue(shown(a, R.id.z170reg_alarm_OverRange));
        assertFalse(shown(a, R.id.z170reg_alarm_FaultValueOnOutput) || shown(a, R.id.z170reg_alarm_Sensor)
                || shown(a, R.id.z170reg_alarm_EEProm) || shown(a, R.id.z170reg_alarm_ColdJunction));

        // Back from the live page returns to the menu and is expected to raise the stop flag of
        // the shared ModbusForZ170REG instance.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, mainChild(a));
        assertTrue(ModbusForZ170REG.getIstance().isStopTestConfig());
        assertEquals("Z170REG-1", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void liveTestWithoutRepliesReturnsToTheStartPage() {
        open();
        click(a, R.id.butTest);
        TestBench.waitFor(() -> text(a, R.id.z170reg_TC_etOut2State).length() > 0);
        // After a first reading, silence(true) stops replies; the screen is expected to go back to
        // the menu by itself, with the first scaled-measure row hidden and the title unchanged.
        TestBench.silence(true);
        TestBench.waitFor(() -> mainChild(a) == 0);
        assertFalse(shown(a, R.id.z170reg_TC_ScaledMeasure_ll1));
        assertEquals("Z170REG-1", a.getSupportActionBar().getTitle().toString());
    }
}
