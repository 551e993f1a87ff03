package it.seneca.easysetupapp.z170reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

    private Z170REG open(String registers) {
        TestBench.plug(DIR + registers);
        a = TestBench.open(4);
        ShadowLooper.idleMainLooper();
        return a;
    }

    private Z170REG open() {
        open("z170reg.properties");
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        return a;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int pos(int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    private boolean checked(int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int mainChild() {
        return ((ViewFlipper) a.findViewById(R.id.main_flipView)).getDisplayedChild();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types a value and moves the focus away, as a user leaving the field. */
    private void type(int id, String value) {
        EditText et = a.findViewById(id);
        et.setText(value);
        et.getOnFocusChangeListener().onFocusChange(et, false);
    }

    private void select(int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private void waitToast(int res) {
        TestBench.waitFor(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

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

    @Test
    public void anotherModelOnTheCableLeavesTheButtonsDisabled() {
        open("z113.properties");
        TestBench.waitFor(() -> !a.findViewById(R.id.mcl_loadConfigFD).isEnabled()
                && !a.findViewById(R.id.butSend).isEnabled() && !a.findViewById(R.id.butTest).isEnabled());
    }

    @Test
    public void newConfigurationShowsDefaults() {
        open();
        click(R.id.mcl_newConfig);
        assertEquals(1, mainChild());
        assertEquals(0, pos(R.id.z170reg_spInputType));
        assertEquals("0.000", text(R.id.z170reg_etInputStartScale));
        assertEquals("20.000", text(R.id.z170reg_etInputEndScale));
        assertEquals(1, pos(R.id.z170reg_spOut1_Type));
        assertEquals("20.000", text(R.id.z170reg_etOut2EndScale));
        assertEquals("20.000", text(R.id.z170reg_etOut1Superior));
        assertFalse(checked(R.id.z170reg_out1_chClamping) || checked(R.id.z170reg_chOverrange));
        assertEquals("0", text(R.id.z170reg_tvFilteringLevel));
    }

    @Test
    public void loadFromInstrumentShowsItsRegistersOrTheReadError() {
        open();
        click(R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> mainChild() == 1);
        ShadowLooper.idleMainLooper();
        assertEquals(4, pos(R.id.z170reg_spInputType));
        assertTrue(checked(R.id.z170reg_chColdJunctionCompensation));
        assertEquals("0.000", text(R.id.z170reg_etInputStartScale));
        assertEquals("500.000", text(R.id.z170reg_etInputEndScale));
        assertEquals(3, ((SeekBar) a.findViewById(R.id.z170reg_sbFilteringLevel)).getProgress());
        assertEquals("3", text(R.id.z170reg_tvFilteringLevel));
        assertEquals(1, pos(R.id.z170reg_spRejection));
        assertEquals(0, pos(R.id.z170reg_spOut1_Type));
        assertEquals("10.000", text(R.id.z170reg_etOut1EndScale));
        assertTrue(checked(R.id.z170reg_out1_chClamping) && shown(R.id.z170reg_out1_clamping_ll));
        assertEquals("9.500", text(R.id.z170reg_etOut1Superior));
        assertEquals("0.500", text(R.id.z170reg_etOut1Inferior));
        assertEquals(2, pos(R.id.z170reg_spOut2_Type));
        assertEquals("4.000", text(R.id.z170reg_etOut2StartScale));
        assertFalse(checked(R.id.z170reg_out2_chClamping));
        assertTrue(checked(R.id.z170reg_chOverrange));
        assertEquals("1.000", text(R.id.z170reg_etOut1Value));
        assertEquals("3.500", text(R.id.z170reg_etOut2Value));

        click(R.id.butBack);
        TestBench.silence(true);
        click(R.id.mcl_loadConfigFD);
        waitToast(R.string.errorRead);
    }

    @Test
    public void dipSwitchesNotAllOffShowTheWarning() {
        open("z170reg_dip.properties");
        TestBench.waitFor(() -> a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        click(R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.errorDipSetting) + " Z170REG-1"));
    }

    @Test
    public void nextAndBackStepThroughPagesAndFieldsKeepTheirLimits() {
        open();
        click(R.id.mcl_newConfig);
        ViewFlipper pages = a.findViewById(R.id.mpv_viewFlipper);
        for (int i = 1; i <= 6; i++) {
            click(R.id.butNext);
            assertEquals(i, pages.getDisplayedChild());
        }
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());

        type(R.id.z170reg_etInputStartScale, "30");
        assertEquals("21.000", text(R.id.z170reg_etInputStartScale));
        assertEquals("21 mA " + a.getString(R.string.z170reg_on_input_will_converted),
                text(R.id.z170reg_tv_out2StartScale));
        type(R.id.z170reg_etOut1EndScale, "-3");
        assertEquals("0.000", text(R.id.z170reg_etOut1EndScale));
        select(R.id.z170reg_spOut1_Type, 0);
        type(R.id.z170reg_etOut1Superior, "12");
        assertEquals("10.500", text(R.id.z170reg_etOut1Superior));
        click(R.id.z170reg_out1_chClamping);
        assertTrue(shown(R.id.z170reg_out1_clamping_ll));
        assertEquals(a.getString(R.string.z170reg_output_limit) + " 0.000 V "
                + a.getString(R.string.z170reg_output_limit_and) + " 10.500 V", text(R.id.z170reg_tvOut1Limits));
        click(R.id.z170reg_chOverrange);
        assertTrue(shown(R.id.z170reg_overrange_ll));

        for (int i = 0; i < 6; i++)
            click(R.id.butBack);
        assertEquals(0, mainChild());
    }

    @Test
    public void inputTypeSetsTheInputRangeLimits() {
        open();
        click(R.id.mcl_newConfig);
        select(R.id.z170reg_spInputType, 4);
        assertEquals("°C", text(R.id.z170reg_tvUM_inputStartScale));
        assertTrue(a.findViewById(R.id.z170reg_chColdJunctionCompensation).isEnabled());
        type(R.id.z170reg_etInputStartScale, "-500");
        assertEquals("-200.000", text(R.id.z170reg_etInputStartScale));
        select(R.id.z170reg_spInputType, 0);
        assertEquals("0.000", text(R.id.z170reg_etInputStartScale));
        assertEquals("mA", text(R.id.z170reg_tvUM_inputEndScale));
        assertFalse(a.findViewById(R.id.z170reg_chColdJunctionCompensation).isEnabled());
    }

    @Test
    public void sendWritesThePagesIntoTheRegistersOrShowsTheWriteError() {
        open();
        click(R.id.mcl_newConfig);
        select(R.id.z170reg_spInputType, 4);
        select(R.id.z170reg_spOut1_Type, 0);
        select(R.id.z170reg_spOut2_Type, 2);
        select(R.id.z170reg_spRejection, 1);
        ((CheckBox) a.findViewById(R.id.z170reg_chColdJunctionCompensation)).setChecked(true);
        ((SeekBar) a.findViewById(R.id.z170reg_sbFilteringLevel)).setProgress(5);
        ((CheckBox) a.findViewById(R.id.z170reg_out2_chClamping)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.z170reg_chOverrange)).setChecked(true);
        ((EditText) a.findViewById(R.id.z170reg_etInputStartScale)).setText("-50");
        ((EditText) a.findViewById(R.id.z170reg_etInputEndScale)).setText("300");
        ((EditText) a.findViewById(R.id.z170reg_etOut1EndScale)).setText("10");
        ((EditText) a.findViewById(R.id.z170reg_etOut2Inferior)).setText("4");
        ((EditText) a.findViewById(R.id.z170reg_etOut2Value)).setText("3.5");
        click(R.id.butSend);
        waitToast(R.string.success);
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
        TestBench.waitFor(() -> TestBench.register(0x47) == 0xC1A0);

        TestBench.silence(true);
        click(R.id.butSend);
        waitToast(R.string.errorWrite);
    }

    @Test
    public void saveToAFileLoadItBackAndShareIt() {
        open();
        click(R.id.mcl_newConfig);
        select(R.id.z170reg_spInputType, 23);
        select(R.id.z170reg_spOut2_Type, 0);
        ((EditText) a.findViewById(R.id.z170reg_etOut2EndScale)).setText("7.25");
        ((CheckBox) a.findViewById(R.id.z170reg_out1_chClamping)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_note)).setText("a=b\nc");
        click(R.id.butSave);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.sf_etFileName)).setText("plant");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast(R.string.save_success);

        click(R.id.mcl_newConfig);
        click(R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(23, pos(R.id.z170reg_spInputType));
        assertEquals(0, pos(R.id.z170reg_spOut2_Type));
        assertEquals("7.250", text(R.id.z170reg_etOut2EndScale));
        assertTrue(checked(R.id.z170reg_out1_chClamping));
        assertEquals("a=b\nc", text(R.id.et_note));

        click(R.id.butBack);
        click(R.id.mcl_shareConfigFF);
        assertEquals("plant.z170",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void liveTestShowsMeasuresOutputsAndAlarmsAndBackReturnsToStart() {
        open();
        click(R.id.butTest);
        TestBench.waitFor(() -> text(R.id.z170reg_TC_etOut2State).length() > 0);
        assertEquals("Thermocouple K", text(R.id.z170reg_TC_etInputType));
        assertEquals("0°C - 500°C", text(R.id.z170reg_TC_etInputRange));
        assertEquals(a.getString(R.string.z170reg_temperature), text(R.id.z170reg_TC_tvScaledMeasure1));
        assertEquals("330.0 °C", text(R.id.z170reg_TC_etScaledMeasure1));
        assertEquals("13.5 mV", text(R.id.z170reg_TC_etScaledMeasure2));
        assertEquals("12.5 mV", text(R.id.z170reg_TC_etScaledMeasure3));
        assertEquals("1.0 mV", text(R.id.z170reg_TC_etScaledMeasure4));
        assertTrue(shown(R.id.z170reg_TC_ScaledMeasure_ll4));
        assertEquals("V", text(R.id.z170reg_TC_etOut1Type));
        assertEquals("0V - 10V", text(R.id.z170reg_TC_etOut1Range));
        assertEquals("0.5V - 9.5V", text(R.id.z170reg_TC_etOut1Limit));
        assertEquals("0mA - 21mA", text(R.id.z170reg_TC_etOut2Limit));
        assertEquals("5.0 V", text(R.id.z170reg_TC_etOut1State));
        assertEquals("12.0 mA", text(R.id.z170reg_TC_etOut2State));
        assertTrue(shown(R.id.z170reg_alarm_OverRange));
        assertFalse(shown(R.id.z170reg_alarm_FaultValueOnOutput) || shown(R.id.z170reg_alarm_Sensor)
                || shown(R.id.z170reg_alarm_EEProm) || shown(R.id.z170reg_alarm_ColdJunction));

        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, mainChild());
        assertTrue(ModbusForZ170REG.getIstance().isStopTestConfig());
        assertEquals("Z170REG-1", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void liveTestWithoutRepliesReturnsToTheStartPage() {
        open();
        click(R.id.butTest);
        TestBench.waitFor(() -> text(R.id.z170reg_TC_etOut2State).length() > 0);
        TestBench.silence(true);
        TestBench.waitFor(() -> mainChild() == 0);
        assertFalse(shown(R.id.z170reg_TC_ScaledMeasure_ll1));
        assertEquals("Z170REG-1", a.getSupportActionBar().getTitle().toString());
    }
}
