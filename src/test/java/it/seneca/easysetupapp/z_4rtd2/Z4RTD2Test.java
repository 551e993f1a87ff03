/*
 * Drives the Z-4RTD2 configuration screen under Robolectric against a simulated instrument loaded
 * from a register properties file, using the shared TestBench helpers. Each test plugs a register
 * file and opens the screen. It then waits for the Test button to be enabled before acting. The
 * tests cover the menu, stepping through the wizard pages, field clamping, loading from and
 * sending to the instrument, saving to and loading from files, and the live test page. Wizard
 * state is compared as one string built by form(), and sent values are read back through
 * TestBench.register.
 */
package it.seneca.easysetupapp.z_4rtd2;

import static it.seneca.easysetupapp.TestBench.click;
import static it.seneca.easysetupapp.TestBench.displayed;
import static it.seneca.easysetupapp.TestBench.select;
import static it.seneca.easysetupapp.TestBench.text;
import static it.seneca.easysetupapp.TestBench.typeInAnyField;
import static it.seneca.easysetupapp.TestBench.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import it.seneca.easysetupapp.DipSwitchesView;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;
import it.seneca.easysetupapp.filexplorer.ReadAndWriteFiles;

@RunWith(RobolectricTestRunner.class)
public class Z4RTD2Test {
    /**
     * Default simulated instrument: open() uses it, and the float-order test copies and edits it.
     */
    private static final String Z4 = "src/test/resources/instruments/z4rtd2.properties";
    /**
     * Screen under test, reassigned by open and by every direct TestBench.open call inside a test.
     */
    private Z4RTD2 a;

    private void open() {
        open(Z4);
    }

    /**
     * Each test acts only after butTest becomes enabled; the first test shows this happens with
     * this instrument but not with zkey.properties.
     */
    private void open(String registers) {
        TestBench.plug(registers);
        a = TestBench.open(10);
        TestBench.waitFor(() -> a.findViewById(R.id.butTest).isEnabled());
    }

    /**
     * This order fixes the digit positions in form(): five spinners per channel (type, unit,
     * 3-wire, filtering, fail event) for channels 1 to 4, then line frequency, floating point
     * type, Modbus config, baud rate and parity, 25 in all.
     */
    private static final int[] SPINNERS = {
            R.id.z4rtd2_spInputType_1, R.id.z4rtd2_spInputTypeUM_1, R.id.z4rtd2_sp3Wire_1, R.id.z4rtd2_spFiltering_1, R.id.z4rtd2_spInputFailEvent_1,
            R.id.z4rtd2_spInputType_2, R.id.z4rtd2_spInputTypeUM_2, R.id.z4rtd2_sp3Wire_2, R.id.z4rtd2_spFiltering_2, R.id.z4rtd2_spInputFailEvent_2,
            R.id.z4rtd2_spInputType_3, R.id.z4rtd2_spInputTypeUM_3, R.id.z4rtd2_sp3Wire_3, R.id.z4rtd2_spFiltering_3, R.id.z4rtd2_spInputFailEvent_3,
            R.id.z4rtd2_spInputType_4, R.id.z4rtd2_spInputTypeUM_4, R.id.z4rtd2_sp3Wire_4, R.id.z4rtd2_spFiltering_4, R.id.z4rtd2_spInputFailEvent_4,
            R.id.z4rtd2_spLine_frequency, R.id.z4rtd2_spFloating_point_type, R.id.z4rtd2_spModbus_config,
            R.id.z4rtd2_spBaud_rate, R.id.z4rtd2_spParity_bit};
    /**
     * Safety values of channels 1 to 4, then Modbus address and answer delay; form() appends each
     * after a space.
     */
    private static final int[] FIELDS = {R.id.z4rtd2_safety_value_1, R.id.z4rtd2_safety_value_2,
            R.id.z4rtd2_safety_value_3, R.id.z4rtd2_safety_value_4,
            R.id.z4rtd2_etModbus_address, R.id.z4rtd2_etAnsware_delay};

    /** Spinner positions, then the numeric fields, as one line. */
    private String form() {
        // Positions are appended without separators, so the expected strings read as one digit per
        // spinner, 25 digits before the first space, and compare correctly only while every
        // selected position is below 10.
        StringBuilder sb = new StringBuilder();
        for (int id : SPINNERS)
            sb.append(((Spinner) a.findViewById(id)).getSelectedItemPosition());
        for (int id : FIELDS)
            sb.append(' ').append(text(a, id));
        return sb.toString();
    }

    /**
     * Switch states of the DipSwitchesView with the given id, compared in the tests through
     * Arrays.toString.
     */
    private boolean[] dips(int id) {
        return ((DipSwitchesView) a.findViewById(id)).getDipPosition();
    }

    @Test
    public void opensWithTitleDocumentsCableStateAndDipSwitchPicture() {
        open();
        assertEquals("Z-4RTD2", a.getSupportActionBar().getTitle().toString());
        LinearLayout docs = a.findViewById(R.id.mcl_listDocs);
        assertEquals(a.getResources().getStringArray(R.array.pdfs).length, docs.getChildCount());
        assertTrue(((String) docs.getChildAt(0).getTag()).contains("Z-4RTD2"));
        assertTrue(a.findViewById(R.id.mcl_loadConfigFD).isEnabled());
        assertTrue(a.findViewById(R.id.butSend).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mcl_testConfig_ll).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fcp_setDip).getVisibility());
        // Default dip picture on the menu; the same ten states appear on the last wizard page of a
        // new configuration.
        assertEquals("[true, false, false, false, false, false, false, true, false, false]",
                Arrays.toString(dips(R.id.fcp_DipSwitch)));

        // Plugging a Z-KEY register file and reopening leaves Test and Send disabled for that
        // instrument.
        TestBench.plug("src/test/resources/instruments/zkey.properties");
        a = TestBench.open(10);
        ShadowLooper.idleMainLooper();
        assertFalse(a.findViewById(R.id.butTest).isEnabled());
        assertFalse(a.findViewById(R.id.butSend).isEnabled());
    }

    @Test
    public void newConfigurationShowsDefaultsAndPagesStep() {
        open();
        click(a, R.id.mcl_newConfig);
        assertEquals(1, displayed(a, R.id.main_flipView));
        // Read as channel 1 '10020' (type 1, unit 0, 3-wire 0, filtering 2, fail event 0), the
        // same for channels 2 to 4, then '000' for line frequency, float type and Modbus config,
        // '30' for baud 3 and parity 0, then 8500 four times, address 1, delay 0.
        assertEquals("1002010020100201002000030 8500 8500 8500 8500 1 0", form());

        // Eight Next clicks from page 0 reach page 8, the last one, where Next is disabled.
        for (int i = 1; i <= 8; i++)
            click(a, R.id.butNext);
        assertEquals(8, displayed(a, R.id.mpv_viewFlipper));
        // The Modbus settings block stays hidden while Modbus config is at position 0.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.z4rtd2_ll_modbus_config).getVisibility());
        assertEquals("[true, false, false, false, false, false, false, true, false, false]",
                Arrays.toString(dips(R.id.z4rtd2_ds_finally)));
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());
        // Eight back presses are enough to get from page 7 out of the wizard to the main menu.
        for (int i = 0; i < 8; i++)
            a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
    }

    @Test
    public void fieldsAndSpinnersKeepTheCodesLimitsAndLayout() {
        open();
        click(a, R.id.mcl_newConfig);
        // Out-of-range input is clamped, not rejected: 40000 becomes 32000 and -40000 becomes
        // -32000 for safety values, address 300 becomes 252 and an empty address becomes 1, and
        // delay 999 becomes 255.
        typeInAnyField(a, R.id.z4rtd2_safety_value_1, "40000");
        assertEquals("32000", text(a, R.id.z4rtd2_safety_value_1));
        typeInAnyField(a, R.id.z4rtd2_safety_value_2, "-40000");
        assertEquals("-32000", text(a, R.id.z4rtd2_safety_value_2));
        typeInAnyField(a, R.id.z4rtd2_etModbus_address, "300");
        assertEquals("252", text(a, R.id.z4rtd2_etModbus_address));
        typeInAnyField(a, R.id.z4rtd2_etModbus_address, "");
        assertEquals("1", text(a, R.id.z4rtd2_etModbus_address));
        typeInAnyField(a, R.id.z4rtd2_etAnsware_delay, "999");
        assertEquals("255", text(a, R.id.z4rtd2_etAnsware_delay));

        click(a, R.id.butNext);
        // Fail event position 1 hides channel 1's safety value row.
        select(a, R.id.z4rtd2_spInputFailEvent_1, 1);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.z4rtd2_ll_safety_value_1).getVisibility());
        click(a, R.id.butNext);
        click(a, R.id.butNext);
        // Input type 0 disables that channel's filtering and safety value; type 2 enables
        // filtering again.
        select(a, R.id.z4rtd2_spInputType_3, 0);
        assertFalse(a.findViewById(R.id.z4rtd2_spFiltering_3).isEnabled());
        assertFalse(a.findViewById(R.id.z4rtd2_safety_value_3).isEnabled());
        select(a, R.id.z4rtd2_spInputType_3, 2);
        assertTrue(a.findViewById(R.id.z4rtd2_spFiltering_3).isEnabled());
        for (int i = 0; i < 3; i++)
            click(a, R.id.butNext);
        // On page 6, Modbus config 1 shows the Modbus block and turns every switch in the final
        // dip picture off, against the default picture seen at position 0.
        select(a, R.id.z4rtd2_spModbus_config, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.z4rtd2_ll_modbus_config).getVisibility());
        assertEquals("[false, false, false, false, false, false, false, false, false, false]",
                Arrays.toString(dips(R.id.z4rtd2_ds_finally)));
    }

    @Test
    public void loadFromInstrumentShowsItsRegistersAndNoReplyShowsReadError() {
        open();
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
        ShadowLooper.idleMainLooper();
        // ch1 type 4 unit 1 filter 3; ch2 type 2 third wire filter 2 fail action 1; ch3 type 1
        // filter 5; ch4 disabled; 60 Hz; address 5, baud 2, parity 1, delay 10
        assertEquals("4103020121100500000010021 1000 -200 8500 0 5 10", form());
        // Steps forward to page 4, where the loaded fail action 1 has hidden channel 2's safety
        // value and disabled channel 4 has its unit spinner disabled.
        while (displayed(a, R.id.mpv_viewFlipper) < 4)
            click(a, R.id.butNext);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.z4rtd2_ll_safety_value_2).getVisibility());
        assertFalse(a.findViewById(R.id.z4rtd2_spInputTypeUM_4).isEnabled());

        // Backs out to the main menu, whatever page the load landed on.
        while (displayed(a, R.id.main_flipView) != 0)
            a.onBackPressed();
        // With the instrument silenced, load gives the read error toast and the menu stays shown.
        TestBench.silence(true);
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);
        assertEquals(0, displayed(a, R.id.main_flipView));
    }

    @Test
    public void sendWritesThePagesToTheRegistersAndNoReplyShowsWriteError() {
        open();
        click(a, R.id.mcl_newConfig);
        select(a, R.id.z4rtd2_spInputType_1, 3);
        select(a, R.id.z4rtd2_spInputTypeUM_1, 1);
        select(a, R.id.z4rtd2_sp3Wire_2, 1);
        select(a, R.id.z4rtd2_spInputType_2, 0); // channel 2 disabled: its type bits stay 0
        select(a, R.id.z4rtd2_spFiltering_3, 7);
        select(a, R.id.z4rtd2_spInputFailEvent_4, 1);
        select(a, R.id.z4rtd2_spLine_frequency, 1);
        select(a, R.id.z4rtd2_spFloating_point_type, 1);
        select(a, R.id.z4rtd2_spModbus_config, 1);
        typeInAnyField(a, R.id.z4rtd2_etModbus_address, "17");
        select(a, R.id.z4rtd2_spBaud_rate, 1);
        select(a, R.id.z4rtd2_spParity_bit, 2);
        typeInAnyField(a, R.id.z4rtd2_etAnsware_delay, "20");
        // -5 goes out as its 16-bit two's complement 0xFFFB, the eighth expected value, in
        // register 42.
        typeInAnyField(a, R.id.z4rtd2_safety_value_1, "-5");
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        // Expected values of registers 35 to 45 in order; the last three are the untouched 8500
        // safety values of channels 2 to 4.
        int[] expected = {0x1102, 0x0114, 0xAA, 0x1A, 0x0F, 0x0A, 0x8041, 0xFFFB, 8500, 8500, 8500};
        for (int i = 0; i < expected.length; i++)
            assertEquals("register " + (35 + i), expected[i], TestBench.register(35 + i));
        // Register 29 is polled after the success toast until it reads 0xCCCC.
        TestBench.waitFor(() -> TestBench.register(29) == 0xCCCC);

        // The same Send with no reply gives the write error toast.
        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);
    }

    /**
     * Saves the current configuration under name, checks the save toast and returns the file,
     * found in the Z-4RTD2 folder with extension .z4rtd2.
     */
    private File save(String name) {
        TestBench.saveAs(a, name);
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        return new File(ReadAndWriteFiles.initFolders(a, "Z-4RTD2"), name + ".z4rtd2");
    }

    /**
     * Backs out to the main menu in at most nine presses, opens the load-from-file dialog, taps
     * the entry at index, and idles the main looper so the load runs before the caller reads the
     * form.
     */
    private void loadFile(int index) {
        for (int i = 0; i < 9 && displayed(a, R.id.main_flipView) != 0; i++)
            a.onBackPressed();
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveToFileLoadsBackTheSameValuesAndShareListsIt() throws Exception {
        open();
        click(a, R.id.mcl_newConfig);
        select(a, R.id.z4rtd2_spInputType_2, 0);
        select(a, R.id.z4rtd2_spFiltering_1, 6);
        select(a, R.id.z4rtd2_spParity_bit, 1);
        typeInAnyField(a, R.id.z4rtd2_safety_value_3, "-123");
        // The note holds '=' and a newline to check that both come back from the file unchanged.
        typeInAnyField(a, R.id.et_note, "a=b\nc");
        String saved = form();
        save("plant");

        click(a, R.id.mcl_newConfig);
        // The new configuration must differ from the saved one, or equality after loading would
        // prove nothing.
        assertFalse(saved.equals(form()));
        loadFile(0);
        assertEquals(saved, form());
        assertEquals("a=b\nc", text(a, R.id.et_note));
        // Loading a file opens the wizard on page 1, not page 0.
        assertEquals(1, displayed(a, R.id.mpv_viewFlipper));

        a.onBackPressed();
        a.onBackPressed();
        click(a, R.id.mcl_shareConfigFF);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The share dialog lists the saved file by name plus extension.
        assertEquals("plant.z4rtd2", share.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void failLedValuesOfALoadedFileAreSavedAgain() throws Exception {
        open();
        click(a, R.id.mcl_newConfig);
        File first = save("led");
        String text = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
        // LED FAIL INPUT2 is saved although no widget in form() shows it; the file is edited on
        // disk to 1, loaded and saved again, and the second file must keep 1.
        assertTrue(text.contains("LED FAIL INPUT2=0\n"));
        Files.write(first.toPath(), text.replace("LED FAIL INPUT2=0", "LED FAIL INPUT2=1")
                .getBytes(StandardCharsets.UTF_8));

        loadFile(0);
        File second = save("led2");
        String again = new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8);
        assertTrue(again.contains("LED FAIL INPUT2=1\n"));
    }

    @Test
    public void liveTestShowsReadingsUnitsAndFaultsAndBackStopsIt() {
        open();
        assertEquals("Z-4RTD2", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        click(a, R.id.butTest);
        // Test shows the last child of the main flipper and prefixes the title with the test
        // label.
        assertEquals(displayed(a, R.id.main_flipView), ((ViewFlipper) a.findViewById(R.id.main_flipView)).getChildCount() - 1);
        assertEquals(a.getString(R.string.configuration_test) + " - Z-4RTD2", a.getSupportActionBar().getTitle().toString());
        // Waits for the third reading, then idles the main looper before the other labels are
        // read.
        TestBench.waitFor(() -> text(a, R.id.z4rt2_tc_meas3).length() > 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Input 1 - (PT1000)", text(a, R.id.z4rt2_tc_input1));
        assertEquals("23.50 °F", text(a, R.id.z4rt2_tc_meas1));
        assertEquals("-12.25 °C", text(a, R.id.z4rt2_tc_meas2));
        assertEquals("100.00 °C", text(a, R.id.z4rt2_tc_meas3));
        assertEquals("120 mOHM", text(a, R.id.z4rt2_tc_wire_res1));
        assertEquals(View.GONE, a.findViewById(R.id.z4rt2_tc_ll_input4).getVisibility());
        int on = ContextCompat.getColor(a, R.color.allarms);
        int off = ContextCompat.getColor(a, R.color.actionbar_background_disable);
        // Fault indicators are checked by background colour: the alarm colour when on, the
        // disabled action bar colour when off.
        int[] ids = {R.id.z4rt2_tc_channel_fail1, R.id.z4rt2_tc_channel_fail2, R.id.z4rt2_tc_sensor_fail2,
                R.id.z4rt2_tc_sensor_fail3};
        int[] colours = {off, on, off, on};
        for (int i = 0; i < ids.length; i++)
            assertEquals(colours[i], ((ColorDrawable) a.findViewById(ids[i]).getBackground()).getColor());

        stopTest();
        assertEquals(0, displayed(a, R.id.main_flipView));
        assertEquals("Z-4RTD2", a.getSupportActionBar().getTitle().toString());
    }

    /** Back on the test page; the polling thread then ends. */
    private void stopTest() {
        click(a, R.id.test_butBack);
        // Polls until no live thread has a stack frame from ComunicationForZ4rtd2 or its nested
        // classes, since startsWith also matches their names.
        TestBench.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
                .anyMatch(f -> f.getClassName().startsWith(ComunicationForZ4rtd2.class.getName()))));
    }

    @Test
    public void liveTestDecodesTheInvertedFloatOrderTheInstrumentReports() throws Exception {
        // Temporary copy of the default register file with two edits: the value at key 41 gains
        // its top bit, and the value at key 7 has its two bytes swapped; the first reading must
        // still show 23.50 °F.
        Path regs = Files.createTempFile("z4rtd2", ".properties");
        Files.write(regs, new String(Files.readAllBytes(Paths.get(Z4)), StandardCharsets.UTF_8)
                .replace("41=0x14", "41=0x8014").replace("7=0x41BC", "7=0xBC41").getBytes(StandardCharsets.UTF_8));
        open(regs.toString());
        click(a, R.id.butTest);
        TestBench.waitFor(() -> text(a, R.id.z4rt2_tc_meas1).length() > 0);
        assertEquals("23.50 °F", text(a, R.id.z4rt2_tc_meas1));
        stopTest();
    }
}
