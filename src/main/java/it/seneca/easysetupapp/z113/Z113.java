/*
 * Lets the user build, load, save, send to a device and live-test a configuration for one
 * instrument model over a USB serial port. onCreate reads the intent extras, fills two
 * ViewFlippers with page layouts and wires every widget in finds(). Each start-page path fills the
 * shared ModbusForZ113 singleton and then calls loadConfiguration, which copies it into the
 * widgets and shows the editing pages. Send and save first copy the widgets back with
 * updateModbusForZ113. Device reads, writes and tests run ComunicationForZ113 on a worker thread
 * and report through HandleResponseRC or HandleResponseTC, which dismiss the shared ProgressDialog
 * and update the screen.
 */
package it.seneca.easysetupapp.z113;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.DocumentsListAdapter;
import it.seneca.easysetupapp.InstrumentList;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.Selector;
import it.seneca.easysetupapp.filexplorer.OpenFileDialog;
import it.seneca.easysetupapp.filexplorer.ReadAndWriteFiles;
import it.seneca.easysetupapp.filexplorer.SaveFileDialog;
import it.seneca.easysetupapp.filexplorer.ShareConfigFile;
import it.seneca.easysetupapp.usbserial.UsbHolder;

import java.io.File;
import java.util.Locale;

public class Z113 extends AppCompatActivity implements ComunicationHandleMSG {
    /**
     * Display name taken from InstrumentList for INSTRUMENT_NUM; used in the action bar title,
     * button labels and file dialogs, and passed to the share listener.
     */
    private String nameInstrument;
    /**
     * Static so that the static StopTestConfig can look the instrument name up again and restore
     * the title without a reference to this activity.
     */
    public static int INSTRUMENT_NUM;
    /**
     * Passed to UsbHolder.testPort in onResume when the port is checked.
     */
    public static int MACHINE_ID;
    /**
     * Guard against starting a second test while one is pending. clickTestConfig sets it, and
     * HandleResponseTC clears it on the first message it handles. testConfiguration also clears it
     * when the port test fails. Being static, it is shared by every instance of this activity.
     */
    private static boolean inTestConfig;
    /**
     * View visibility constant from the intent (default View.GONE), applied to the
     * test-configuration area on the start page.
     */
    private static int TEST_CONFIG_VISIBLE;
    /**
     * Editing pages in display order; the displayed child index of configFlipper is an index into
     * this array. clickNavBut treats the last entry as the final page.
     */
    private final int[] layoutIds = new int[]{
            R.layout.note_config_page,            // 0
            R.layout.z113_config1,     // 1
            R.layout.z113_config2,     // 2
            R.layout.z113_config3,     // 3
            R.layout.z113_config4,    // 4
            R.layout.last_config_page// 5
    };
    /**
     * The single page placed in testConfigFlipper, shown while a configuration test runs.
     */
    private final int[] testConfigLayoutIds = new int[]{
            R.layout.z113_test_config,
    };

    /**
     * Always this activity; the static handlers cast it back to Z113 or AppCompatActivity to reach
     * views and the progress dialog.
     */
    private Context context;
    /**
     * Child 0 is the start page, child 1 the editing pages (shown by loadConfiguration), and the
     * last child the test page (shown by clickTestConfig).
     */
    private ViewFlipper mainFlipper;
    private ViewFlipper configFlipper;

    private Button butLoad;
    private Button butSend;
    private Button butTest;
    private Button navNext;
    private Button navBack;
    private Button navTestBack;
    private ViewFlipper testConfigFlipper;
    /**
     * Replaced by each read, send or test request before its worker thread starts, so the handlers
     * always dismiss the most recent dialog. It is null until the first request.
     */
    private ProgressDialog pd;

    private CheckBox chCJComp;
    private CheckBox chCheckTempSens;
    private CheckBox chCheckInputRange;
    private SeekBar skFilterLevel;
    private Spinner spInputTempForceTo;
    private Spinner spInputRangeForceTo;
    private Spinner spInputType;
    private Spinner spOut1Type;
    private Spinner spOut2Type;
    private Spinner spA1Type;
    private Spinner spA2Type;
    private Spinner spRejection;
    private EditText etA1Hysteresis;
    private EditText etA1HiThreshold;
    private EditText etA1LowThreshold;
    private EditText etA1ShootDelay;
    private EditText etA1RearmDelay;
    private EditText etA2Hysteresis;
    private EditText etA2HiThreshold;
    private EditText etA2LowThreshold;
    private EditText etA2ShootDelay;
    private EditText etA2RearmDelay;
    private EditText etStartInputRange;
    private EditText etStopInputRange;
    private EditText etNote;
    /**
     * Spinner position of the input type, kept by selectInputType; validateValue uses it to choose
     * the numeric limits for the edit fields.
     */
    private int selectedInputType = 0;
    /**
     * Extension passed in by the caller; used as the filter for the open and save dialogs and
     * given to the share listener.
     */
    private String fileExtencion;

    /**
     * Sets up the start page, reads the extras (machineID and instrumentNUM default to 0,
     * testConfigVisible to View.GONE) and titles the action bar with the instrument name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_config_page);
        context = this;

        Intent intent = getIntent();
        MACHINE_ID = intent.getIntExtra("machineID", 0);
        INSTRUMENT_NUM = intent.getIntExtra("instrumentNUM", 0);
        TEST_CONFIG_VISIBLE = intent.getIntExtra("testConfigVisible", View.GONE);
        fileExtencion = intent.getStringExtra("fileExtencion");
        nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(nameInstrument);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        mainFlipper = findViewById(R.id.main_flipView);
        configFlipper = findViewById(R.id.mpv_viewFlipper);
        // The flipper returned by Selector.initViewPages for layoutIds replaces the one found by
        // id, and navigation works on the returned one.
        configFlipper = Selector.initViewPages(context, configFlipper, layoutIds);

        testConfigFlipper = findViewById(R.id.mtpv_viewFlipper);
        testConfigFlipper = Selector.initViewPages(context, testConfigFlipper, testConfigLayoutIds);
        // Shows or hides the whole test-configuration block according to the caller's extra.
        findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);

        ((TextView) findViewById(R.id.mcl_tvLoadFromDevice)).setText(getString(R.string.loadConfigurationFD) + " " +nameInstrument);
        ((TextView) findViewById(R.id.butSend_desc)).setText(getString(R.string.but_desc_send_config) + " " + nameInstrument);
        ((Button) findViewById(R.id.mcl_loadConfigFD)).setText(getString(R.string.loadConfigurationFD) + " " + nameInstrument);
        ((Button) findViewById(R.id.mcl_shareConfigFF)).setOnClickListener(new ShareConfigFile(this, nameInstrument, fileExtencion));
        // Runs only after the page layouts are set up, because it looks up widgets that belong to
        // those pages.
        finds();

        // Paired with unregisterReceiver in onDestroy; without that pairing the receiver would
        // leak past the activity.
        registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector"));
    }

    /**
     * Checks the port each time the activity comes to the front. HandleTestPort receives the load,
     * send and test buttons so it can set their state. The recheck menu item also calls this
     * method.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UsbHolder serialPort = UsbHolder.getIstance(context);
        serialPort.testPort(MACHINE_ID, new UsbHolder.HandleTestPort(context, butLoad, butSend, butTest));
        // The last main child is the test page, so the keep-screen-on flag is set again when
        // returning to a running test.
        if (mainFlipper.getDisplayedChild() == mainFlipper.getChildCount() - 1)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * From the start page Back closes the activity. On the test page it acts like the test Back
     * button, which stops the test. Elsewhere it acts like the editing Back button, which steps
     * back one page or returns to the start page.
     */
    @Override
    public void onBackPressed() {
        if (mainFlipper.getDisplayedChild() == 0)
            finish();
        else if (mainFlipper.getDisplayedChild() == mainFlipper.getChildCount() - 1)
            navTestBack.performClick();
        else
            navBack.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreate.
        unregisterReceiver(onUSBStatus);
    }

    /**
     * Listens for the "UsbDeviceDetector" broadcast. The boolean extra "portIsAvalaible" (false
     * when absent) enables or disables all three device buttons and updates the cable label
     * through Selector.
     */
    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("UsbDeviceDetector".equals(intent.getAction())) {
                boolean isAvalaible = intent.getBooleanExtra("portIsAvalaible", false);

                butLoad.setEnabled(isAvalaible);
                butSend.setEnabled(isAvalaible);
                butTest.setEnabled(isAvalaible);
                Selector.changeLabelCable(context, isAvalaible);
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.single_instrument, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The recheck item only repeats the port test in onResume; the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == R.id.mnu_recheck) {
            onResume();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up every widget and attaches the listeners. The listeners are attached only after all
     * the EditText fields are assigned, because selectInputType and selectAlarmType write into
     * those fields.
     */
    private void finds() {
        findViewById(R.id.mcl_newConfig).setOnClickListener(clickConfig);
        findViewById(R.id.mcl_loadConfigFF).setOnClickListener(clickConfig);
        butLoad = findViewById(R.id.mcl_loadConfigFD);
        butLoad.setOnClickListener(clickConfig);

        navNext = findViewById(R.id.butNext);
        navNext.setOnClickListener(clickNavBut);
        navBack = findViewById(R.id.butBack);
        navBack.setOnClickListener(clickNavBut);

        chCJComp = findViewById(R.id.z113_chColdJunctionCompensation);
        chCheckTempSens = findViewById(R.id.z113_chCheckTempSens);
        chCheckInputRange = findViewById(R.id.z113_chCheckaInputRage);
        skFilterLevel = findViewById(R.id.z113_skFilterLevel);

        spA1Type = findViewById(R.id.z113_spA1Type);
        spA2Type = findViewById(R.id.z113_spA2Type);
        spInputTempForceTo = findViewById(R.id.z113_spInputTempForceTo);
        spInputRangeForceTo = findViewById(R.id.z113_spInputRangeForceTo);
        spInputType = findViewById(R.id.z113_spInputType);
        spOut1Type = findViewById(R.id.z113_A1OutputType);
        spOut2Type = findViewById(R.id.z113_A2OutputType);
        spRejection = findViewById(R.id.z113_spRejection);

        etA1Hysteresis = findViewById(R.id.z113_etA1Hysteresis);
        etA1HiThreshold = findViewById(R.id.z113_etA1HiThreshold);
        etA1LowThreshold = findViewById(R.id.z113_etA1LowThreshold);
        etA1ShootDelay = findViewById(R.id.z113_etA1ShootDelay);
        etA1RearmDelay = findViewById(R.id.z113_etA1RearmDelay);

        etA2Hysteresis = findViewById(R.id.z113_etA2Hysteresis);
        etA2HiThreshold = findViewById(R.id.z113_etA2HiThreshold);
        etA2LowThreshold = findViewById(R.id.z113_etA2LowThreshold);
        etA2ShootDelay = findViewById(R.id.z113_etA2ShootDelay);
        etA2RearmDelay = findViewById(R.id.z113_etA2RearmDelay);

        etStartInputRange = findViewById(R.id.z113_etStartIR);
        etStopInputRange = findViewById(R.id.z113_etStopIR);


        chCheckInputRange.setOnCheckedChangeListener(check);
        chCheckTempSens.setOnCheckedChangeListener(check);
        skFilterLevel.setOnSeekBarChangeListener(filterLevelChange);
        spInputType.setOnItemSelectedListener(selectInputType);
        spA1Type.setOnItemSelectedListener(selectAlarmType);
        spA2Type.setOnItemSelectedListener(selectAlarmType);

        // Each numeric field is checked and reformatted when it loses focus; see changeValue and
        // validateValue.
        etA1Hysteresis.setOnFocusChangeListener(changeValue);
        etA1HiThreshold.setOnFocusChangeListener(changeValue);
        etA1LowThreshold.setOnFocusChangeListener(changeValue);
        etA2Hysteresis.setOnFocusChangeListener(changeValue);
        etA2HiThreshold.setOnFocusChangeListener(changeValue);
        etA2LowThreshold.setOnFocusChangeListener(changeValue);
        etStartInputRange.setOnFocusChangeListener(changeValue);
        etStopInputRange.setOnFocusChangeListener(changeValue);

        etA1ShootDelay.setOnFocusChangeListener(changeValue);
        etA1RearmDelay.setOnFocusChangeListener(changeValue);
        etA2ShootDelay.setOnFocusChangeListener(changeValue);
        etA2RearmDelay.setOnFocusChangeListener(changeValue);

        etNote = findViewById(R.id.et_note);
        butSend = findViewById(R.id.butSend);
        // Send and Save share clickSave, so both first copy the widget values into the
        // configuration.
        butSend.setOnClickListener(clickSave);
        findViewById(R.id.butSave).setOnClickListener(clickSave);
        butTest = findViewById(R.id.butTest);
        butTest.setOnClickListener(clickTestConfig);
        navTestBack = findViewById(R.id.test_butBack);
        // The listener is also set on test_butNext, but clickTestConfigNavBut acts only on
        // test_butBack.
        navTestBack.setOnClickListener(clickTestConfigNavBut);
        findViewById(R.id.test_butNext).setOnClickListener(clickTestConfigNavBut);

        LinearLayout lladocs = findViewById(R.id.mcl_listDocs);
        // Builds the list of documents from the pdfs and pdfs_descriptions string arrays and
        // attaches it to the mcl_listDocs container through setParent.
        DocumentsListAdapter dla = new DocumentsListAdapter(
                context,
                nameInstrument,
                this.getResources().getStringArray(R.array.pdfs),
                this.getResources().getStringArray(R.array.pdfs_descriptions)
        );
        dla.setParent(lladocs);
    }

    /**
     * Handles the three start-page choices. New configuration clears the singleton before loading
     * it into the widgets, so the pages open with the values clear() leaves. Load from file parses
     * a saved file into the singleton. Load from device starts an asynchronous read.
     */
    private View.OnClickListener clickConfig = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ModbusForZ113 modbus = ModbusForZ113.getIstance();
            switch (v.getId()) {
                case R.id.mcl_newConfig:
                    modbus.clear();
                    loadConfiguration(context, modbus);
                    break;
                case R.id.mcl_loadConfigFF:
                    OpenFileDialog openFileDialog = new OpenFileDialog(context, nameInstrument);
                    openFileDialog.setTitle(R.string.select_configuration_file);
                    openFileDialog.setFileFilter(fileExtencion);
                    openFileDialog.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog dialog, File file) {
                            // The file text is parsed with configurationFromString, the
                            // counterpart of configToString used when saving, and then stored in
                            // the singleton before the widgets are filled.
                            String str = ReadAndWriteFiles.openConfigurationFile(file);
                            ModbusForZ113 modbus = ModbusForZ113.getIstance();
                            modbus.setConfig(ModbusForZ113.configurationFromString(str));
                            loadConfiguration(context, modbus);
                            dialog.dismiss();
                        }

                        @Override
                        public void OnCannotFileRead(File file) {
                            Toast.makeText(context, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    // The dialog is shown only when create returns a dialog.
                    if (openFileDialog.create() != null)
                        openFileDialog.create().show();
                    break;
                case R.id.mcl_loadConfigFD:
                    readConfiguration();
                    break;
            }
        }
    };

    /**
     * Copies the widgets into the singleton first, then either sends the configuration to the
     * device or writes it as text to the file the user picks.
     */
    private View.OnClickListener clickSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateModbusForZ113();
            switch (v.getId()) {
                case R.id.butSend:
                    sendConfiguration();
                    break;
                case R.id.butSave:
                    SaveFileDialog saveFileDialog = new SaveFileDialog(context, nameInstrument);
                    saveFileDialog.setTitle(R.string.save_as);
                    saveFileDialog.setFileFilter(fileExtencion);
                    saveFileDialog.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog dialog, File file) {
                            ModbusForZ113.Configuration config = ModbusForZ113.getIstance().getConfig();
                            // The saved text is produced by configToString from the singleton's
                            // current configuration, which updateModbusForZ113 has just filled.
                            String result = ModbusForZ113.configToString(context, config);
                            ReadAndWriteFiles.saveConfigurationFile(file, result);
                            dialog.dismiss();
                            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void OnCannotFileWrite(File file) {
                            Toast.makeText(context, R.string.could_not_save_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    saveFileDialog.create().show();
                    break;
            }
        }
    };
    /**
     * Ignores taps while a test is pending. Otherwise it keeps the screen on, moves to the last
     * main child (the test page), retitles the action bar and starts the test. StopTestConfig
     * later clears the screen flag and the title.
     */
    private View.OnClickListener clickTestConfig = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inTestConfig)
                return;
            inTestConfig = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mainFlipper.setDisplayedChild(mainFlipper.getChildCount() - 1);
            getSupportActionBar().setTitle(getString(R.string.configuration_test) + " - " + nameInstrument);
            testConfiguration();
        }
    };
    /**
     * Moves through configFlipper. The child count and index are read before any move, so i is the
     * page shown at the time of the tap. Example with the six pages: Next on page 4 shows page 5,
     * and because 4 equals 6 - 2, Next is disabled. Back on page 5 enables Next again and shows
     * page 4. Back on page 0 returns mainFlipper to the start page.
     */
    private View.OnClickListener clickNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int size = configFlipper.getChildCount();
            int i = configFlipper.getDisplayedChild();
            switch (v.getId()) {
                case R.id.butNext:
                    if (i < size - 1)
                        configFlipper.showNext();
                    if (i == size - 2)
                        navNext.setEnabled(false);
                    break;
                case R.id.butBack:
                    if (i == size - 1)
                        navNext.setEnabled(true);
                    if (configFlipper.getDisplayedChild() > 0)
                        configFlipper.showPrevious();
                    else
                        mainFlipper.setDisplayedChild(0);
                    if (i == size - 1)
                        navNext.setEnabled(true);
                    break;
            }
        }
    };
    /**
     * Back on the test page raises the stop flag in the singleton and then runs StopTestConfig
     * directly, since click listeners already run on the UI thread.
     */
    private View.OnClickListener clickTestConfigNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.test_butBack) {
                ModbusForZ113.getIstance().setStopTestConfig(true);
                new StopTestConfig(context).run();
            }
        }
    };

    /**
     * Copies every field of the singleton's configuration into the widgets and then shows the
     * editing pages. The work is wrapped in runOnUiThread so the method can be called from any
     * thread. Spinner selections use the stored integers directly as positions, so those values
     * must stay within each spinner's item count.
     */
    public void loadConfiguration(final Context context, final ModbusForZ113 modbus) {
        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ModbusForZ113.Configuration config = modbus.getConfig();
                chCJComp.setChecked(config.cjCompensation);
                chCheckTempSens.setChecked(config.inputTempCheck);
                chCheckInputRange.setChecked(config.inputRangeCheck);
                skFilterLevel.setProgress(config.filterLevel);
                spA1Type.setSelection(config.a1_alarmType);
                spA2Type.setSelection(config.a2_alarmType);
                spInputTempForceTo.setSelection(config.inputTempForceTo);
                spInputRangeForceTo.setSelection(config.inputRangeFoceTo);
                spInputType.setSelection(config.inputType);
                spOut1Type.setSelection(config.a1_outType);
                spOut2Type.setSelection(config.a2_outType);
                spRejection.setSelection(config.rejection);

                // Decimal fields use Locale.US with three decimals, so 1.5 is shown as "1.500"
                // with a dot in every locale. Delay fields are shown as whole numbers.
                etA1Hysteresis.setText(String.format(Locale.US, "%.3f", config.a1_hysteresi));
                etA1HiThreshold.setText(String.format(Locale.US, "%.3f", config.a1_hiThreshold));
                etA1LowThreshold.setText(String.format(Locale.US, "%.3f", config.a1_lowThreshold));
                etA1ShootDelay.setText(String.format(Locale.getDefault(), "%d", config.a1_shootDelay));
                etA1RearmDelay.setText(String.format(Locale.getDefault(), "%d", config.a1_alarmDelay));

                etA2Hysteresis.setText(String.format(Locale.US, "%.3f", config.a2_hysteresi));
                etA2HiThreshold.setText(String.format(Locale.US, "%.3f", config.a2_hiThreshold));
                etA2LowThreshold.setText(String.format(Locale.US, "%.3f", config.a2_lowThreshold));
                etA2ShootDelay.setText(String.format(Locale.getDefault(), "%d", config.a2_shootDelay));
                etA2RearmDelay.setText(String.format(Locale.getDefault(), "%d", config.a2_alarmDelay));

                etStartInputRange.setText(String.format(Locale.US, "%.3f", config.startInputRange));
                etStopInputRange.setText(String.format(Locale.US, "%.3f", config.stopInputRange));

                etNote.setText(config.note);

                ViewFlipper vf = findViewById(R.id.main_flipView);
                // Child 1 of the main flipper holds the editing pages.
                vf.setDisplayedChild(1);
            }
        });
    }

    /**
     * Writes the current widget values into the configuration returned by the singleton's
     * getConfig. The send thread and the save listener both read the configuration from that same
     * singleton afterwards. Spinner positions are stored as plain indices, matching how
     * loadConfiguration restores them.
     */
    private void updateModbusForZ113() {
        ModbusForZ113.Configuration config = ModbusForZ113.getIstance().getConfig();

        config.cjCompensation = chCJComp.isChecked();
        config.inputTempCheck = chCheckTempSens.isChecked();
        config.inputRangeCheck = chCheckInputRange.isChecked();
        config.filterLevel = skFilterLevel.getProgress();
        config.a1_alarmType = spA1Type.getSelectedItemPosition();
        config.a2_alarmType = spA2Type.getSelectedItemPosition();
        config.inputTempForceTo = spInputTempForceTo.getSelectedItemPosition();
        config.inputRangeFoceTo = spInputRangeForceTo.getSelectedItemPosition();
        config.inputType = spInputType.getSelectedItemPosition();
        config.a1_outType = spOut1Type.getSelectedItemPosition();
        config.a2_outType = spOut2Type.getSelectedItemPosition();
        config.rejection = spRejection.getSelectedItemPosition();

        // The text of each decimal field is turned into a float by Selector.validateString.
        config.a1_hysteresi = Selector.validateString(etA1Hysteresis.getText().toString());
        config.a1_hiThreshold = Selector.validateString(etA1HiThreshold.getText().toString());
        config.a1_lowThreshold = Selector.validateString(etA1LowThreshold.getText().toString());

        config.a2_hysteresi = Selector.validateString(etA2Hysteresis.getText().toString());
        config.a2_hiThreshold = Selector.validateString(etA2HiThreshold.getText().toString());
        config.a2_lowThreshold = Selector.validateString(etA2LowThreshold.getText().toString());

        config.startInputRange = Selector.validateString(etStartInputRange.getText().toString());
        config.stopInputRange = Selector.validateString(etStopInputRange.getText().toString());

        // The cast to int drops any fraction, so a parsed 12.9 is stored as 12.
        config.a1_shootDelay = (int)Selector.validateString(etA1ShootDelay.getText().toString());
        config.a1_alarmDelay = (int)Selector.validateString(etA1RearmDelay.getText().toString());
        config.a2_shootDelay = (int)Selector.validateString(etA2ShootDelay.getText().toString());
        config.a2_alarmDelay = (int)Selector.validateString(etA2RearmDelay.getText().toString());

        // The note is overwritten only when the field has text to read; otherwise the previous
        // note is kept.
        if (etNote.getText() != null) {
            config.note = etNote.getText().toString();
        }
    }

    /**
     * Lets the static handlers reach the current dialog. It returns null if no request has been
     * made yet.
     */
    public ProgressDialog getProgressDialog() {
        return this.pd;
    }

    /**
     * Does nothing if the port test fails. Otherwise it shows an indeterminate dialog and reads
     * the configuration on a worker thread. The Handler is created here on the UI thread, so
     * HandleResponseRC handles the result on that thread.
     */
    private void readConfiguration() {
        UsbHolder port = UsbHolder.getIstance(context);
        if (!port.testPort())
            return;
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.show();

        Handler handler = new HandleResponseRC(context);
        ComunicationForZ113 comunication = new ComunicationForZ113(port.getPort(), handler);
        new Thread(comunication.getRunnableReadConfig()).start();
    }

    /**
     * Same sequence as readConfiguration, but runs the write task. It relies on clickSave having
     * already called updateModbusForZ113, so the device receives the values shown in the widgets.
     */
    private void sendConfiguration() {
        UsbHolder port = UsbHolder.getIstance(context);
        if (!port.testPort())
            return;
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.sending));
        pd.show();

        Handler handler = new HandleResponseRC(context);
        ComunicationForZ113 comunication = new ComunicationForZ113(port.getPort(), handler);
        new Thread(comunication.getRunnableWriteConfig()).start();
    }

    /**
     * Starts a live test on a worker thread and reports through HandleResponseTC. The dialog
     * cannot be cancelled by the user, so it stays until a handler message dismisses it.
     */
    private void testConfiguration() {
        UsbHolder port = UsbHolder.getIstance(context);
        if (!port.testPort()) {
            // No test starts, so the guard is cleared and the test page left here.
            inTestConfig = false;
            new StopTestConfig(context).run();
            return;
        }
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        Handler handler = new HandleResponseTC(context);
        ComunicationForZ113 comunication = new ComunicationForZ113(port.getPort(), handler);
        new Thread(comunication.getRunnableReadTestConf()).start();
    }

    /**
     * Handles the single reply to a read or send request. It dismisses the dialog and closes the
     * port. A successful read loads the singleton into the widgets; a failed read shows a toast.
     * For a send, arg2 chooses between the success and error toasts.
     */
    private static class HandleResponseRC extends Handler {

        private final Context context;

        public HandleResponseRC(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.context == null)
                return;
            ProgressDialog pd = ((Z113) this.context).getProgressDialog();
            if (pd != null)
                pd.dismiss();

            UsbHolder port = UsbHolder.getIstance(context);
            port.closePort();

            // arg1 tells the two requests apart, and any value other than H_MSG_READ is treated as
            // the reply to a send.
            if (msg.arg1 == H_MSG_READ) {
                if (msg.arg2 == H_MSG_OK) {
                    // The worker thread has already put the device configuration in the singleton,
                    // so loading from it shows what was read.
                    ModbusForZ113 modbus = ModbusForZ113.getIstance();
                    ((Z113) context).loadConfiguration(context, modbus);
                } else {
                    ((Z113) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                final int success = msg.arg2;
                ((Z113) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, (
                                        success == H_MSG_OK ? R.string.success : R.string.errorWrite),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    /**
     * Drives the test page through three message kinds, matched on arg1. The pre-test reply labels
     * the input and decides which auxiliary lines are shown. Progress replies move the progress
     * bar. Reading replies fill the measured and auxiliary values and the alarm and error
     * indicators. Unit strings start empty, so auxiliary lines not set by the pre-test step show
     * no unit.
     */
    private static class HandleResponseTC extends Handler {
        private final Context context;
        private final ProgressBar pBar;
        private ModbusForZ113.TestConfiguration tc;
        /**
         * Decimals used when formatting measured and auxiliary values.
         */
        private int numDecimal = 2;
        private String inputUM;
        private String aux1UM, aux2UM, aux3UM;

        public HandleResponseTC(Context context) {
            this.context = context;
            AppCompatActivity activity = (AppCompatActivity) context;
            this.pBar = activity.findViewById(R.id.tc_progressBar);
            aux1UM = aux2UM = aux3UM = "";

        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared on every message, so the guard blocks new taps only until the first reply
            // arrives.
            inTestConfig = false;
            if (this.context == null)
                return;
            // On success, labels the input from the z113_input_type array and takes its unit from
            // z113_input_type_UM, both indexed by config.inputType. Types 11, 14, 17 and 20 show
            // one impedance line. Types 12, 15, 18 and 21 show two. Types 13, 16, 19 and 22 show
            // three, all in ohm. Types 0 to 2 show none. Every other type shows three mV lines:
            // compensated, not compensated and cold junction.
            if (msg.arg1 == H_MSG_READ_PRE_TEST_CONFIG) {
                if (msg.arg2 == H_MSG_OK) {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ModbusForZ113 modbus = ModbusForZ113.getIstance();
                            ModbusForZ113.Configuration config = modbus.getConfig();
                            AppCompatActivity activity = (AppCompatActivity) context;
                            TextView tvInputType = activity.findViewById(R.id.z113_tvInputType);
                            TextView z113_Aux1 = activity.findViewById(R.id.z113_lbAux1);
                            TextView z113_Aux2 = activity.findViewById(R.id.z113_lbAux2);
                            TextView z113_Aux3 = activity.findViewById(R.id.z113_lbAux3);

                            LinearLayout z113Aux1Container = activity.findViewById(R.id.z113_ll_aux1);
                            LinearLayout z113Aux2Container = activity.findViewById(R.id.z113_ll_aux2);
                            LinearLayout z113Aux3Container = activity.findViewById(R.id.z113_ll_aux3);

                            String[] inputs = activity.getResources().getStringArray(R.array.z113_input_type);
                            String[] inputsUM = activity.getResources().getStringArray(R.array.z113_input_type_UM);
                            tvInputType.setText(inputs[config.inputType]);
                            inputUM = inputsUM[config.inputType];
                            switch (config.inputType) {
                                case 11:
                                case 14:
                                case 17:
                                case 20:
                                    z113Aux1Container.setVisibility(View.VISIBLE);
                                    z113Aux2Container.setVisibility(View.GONE);
                                    z113Aux3Container.setVisibility(View.GONE);
                                    aux1UM = "ohm";
                                    z113_Aux1.setText(R.string.z113_impedence);
                                    break;
                                case 12:
                                case 15:
                                case 18:
                                case 21:
                                    z113Aux1Container.setVisibility(View.VISIBLE);
                                    z113Aux2Container.setVisibility(View.VISIBLE);
                                    z113Aux3Container.setVisibility(View.GONE);
                                    aux1UM = aux2UM = "ohm";
                                    z113_Aux1.setText(R.string.z113_impedence);
                                    z113_Aux2.setText(R.string.z113_impedence_w1);
                                    break;
                                case 13:
                                case 16:
                                case 19:
                                case 22:
                                    z113Aux1Container.setVisibility(View.VISIBLE);
                                    z113Aux2Container.setVisibility(View.VISIBLE);
                                    z113Aux3Container.setVisibility(View.VISIBLE);
                                    aux1UM = aux2UM = aux3UM = "ohm";
                                    z113_Aux1.setText(R.string.z113_impedence);
                                    z113_Aux2.setText(R.string.z113_impedence_w1);
                                    z113_Aux3.setText(R.string.z113_impedence_w2);
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                    z113Aux1Container.setVisibility(View.GONE);
                                    z113Aux2Container.setVisibility(View.GONE);
                                    z113Aux3Container.setVisibility(View.GONE);
                                    break;
                                default:
                                    z113Aux1Container.setVisibility(View.VISIBLE);
                                    z113Aux2Container.setVisibility(View.VISIBLE);
                                    z113Aux3Container.setVisibility(View.VISIBLE);
                                    aux1UM = aux2UM = aux3UM = "mV";
                                    z113_Aux1.setText(R.string.z113_compensated_v);
                                    z113_Aux2.setText(R.string.z113_not_compensated_v);
                                    z113_Aux3.setText(R.string.z113_cj_v);
                                    break;

                            }
                        }
                    });
                } else {
                    ((Z113) context).getProgressDialog().dismiss();
                    haltTestConfig();
                }
            }

            // arg2 carries the progress value directly.
            if (msg.arg1 == H_MSG_READ_PROGRESS_TEST_CONFIG) {
                final int progress = msg.arg2;
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar.setProgress(progress);
                    }

                });
            }
            // Each reading dismisses the dialog. H_MSG_NO halts the test; any other arg2 means
            // msg.obj holds a TestConfiguration.
            if (msg.arg1 == H_MSG_READ_TEST_CONFIG) {
                ((Z113) context).getProgressDialog().dismiss();
                if (msg.arg2 == H_MSG_NO) {
                    haltTestConfig();
                } else {
                    tc = (ModbusForZ113.TestConfiguration) msg.obj;
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatActivity activity = (AppCompatActivity) context;
                            // With numDecimal 2 the pattern is "%.2f " plus the unit, so a
                            // measured value of 1.5 with unit mV is shown as "1.50 mV", using the
                            // default locale's decimal separator.
                            String formatMsg = "%."+numDecimal+"f ";
                            String outMeasured = String.format(Locale.getDefault(),formatMsg + inputUM, tc.measured);
                            String outAux1 = String.format(Locale.getDefault(),formatMsg + aux1UM, tc.aux1);
                            String outAux2 = String.format(Locale.getDefault(),formatMsg + aux2UM, tc.aux2);
                            String outAux3 = String.format(Locale.getDefault(),formatMsg + aux3UM, tc.aux3);

                            ((TextView)activity.findViewById(R.id.z113_tvMeasured)).setText(outMeasured);
                            ((TextView)activity.findViewById(R.id.z113_tvAux1)).setText(outAux1);
                            ((TextView)activity.findViewById(R.id.z113_tvAux2)).setText(outAux2);
                            ((TextView)activity.findViewById(R.id.z113_tvAux3)).setText(outAux3);

                            // Each boolean of the reading shows or hides its indicator view.
                            activity.findViewById(R.id.z113_tc_Alarm1).setVisibility(tc.alarm1 ? View.VISIBLE:View.GONE);
                            activity.findViewById(R.id.z113_tc_Alarm2).setVisibility(tc.alarm2 ? View.VISIBLE:View.GONE);
                            activity.findViewById(R.id.z113_eeprom_error).setVisibility(tc.eepromFail ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z113_cj_error).setVisibility(tc.cjError ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z113_tc_rtd_error).setVisibility(tc.tc_rtd_burnOut ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z113_out_of_range_hi).setVisibility(tc.hiRangeError ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z113_out_of_range_low).setVisibility(tc.loRangeError ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }
        }

        /**
         * Raises the stop flag in the singleton and posts StopTestConfig to the UI thread, so it
         * can be used from either branch of handleMessage.
         */
        private void haltTestConfig() {
            ModbusForZ113 modbus = ModbusForZ113.getIstance();
            modbus.setStopTestConfig(true);
            StopTestConfig stopTestConfig = new StopTestConfig(context);
            ((AppCompatActivity) context).runOnUiThread(stopTestConfig);
        }
    }

    /**
     * Leaves test mode. It clears keep-screen-on, restores the action bar title from the static
     * INSTRUMENT_NUM and shows child 0 of the main flipper, which is the start page, not the
     * editing pages.
     */
    public static class StopTestConfig implements Runnable {
        private Context context;

        public StopTestConfig(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            AppCompatActivity activity = ((AppCompatActivity) context);

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.getSupportActionBar().setTitle(InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName());
            ViewFlipper vf = activity.findViewById(R.id.main_flipView);
            vf.setDisplayedChild(0);
        }
    }

    /**
     * Records the new input type and writes its unit from z113_input_type_UM into the eight unit
     * labels. The cold-junction checkbox is shown only for positions 3 to 10; for example, 4 shows
     * it and 11 hides it. The eight range-dependent fields are then revalidated, because their
     * limits depend on the input type. The delay fields are left out, because their limits do not.
     */
    private AdapterView.OnItemSelectedListener selectInputType = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            selectedInputType = i;
            String u_m = getResources().getStringArray(R.array.z113_input_type_UM)[i];
            ((TextView) findViewById(R.id.z113_lbum0)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum1)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum2)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum3)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum4)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum5)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum6)).setText(u_m);
            ((TextView) findViewById(R.id.z113_lbum7)).setText(u_m);
            chCJComp.setVisibility((i < 11 & i > 2) ? View.VISIBLE : View.GONE);

            EditText[] editTexts = new EditText[]{etA1Hysteresis, etA1HiThreshold, etA1LowThreshold,
                    etA2Hysteresis, etA2HiThreshold, etA2LowThreshold, etStartInputRange, etStopInputRange};

            for (EditText editText : editTexts) {
                validateValue(editText);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * Picks the alarm 1 or alarm 2 widgets from the spinner's id. Position 0 shows only the high
     * threshold and sets the low one to "0". Position 1 shows only the low threshold and sets the
     * high one to "0". Position 2 shows both. Position 3 hides the whole alarm block and sets both
     * to "0". Any other position changes nothing. Hidden thresholds therefore hold "0" when
     * updateModbusForZ113 copies the fields back.
     */
    private AdapterView.OnItemSelectedListener selectAlarmType = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
            LinearLayout aX_ll, aX_Hith_ll, aX_Litl_ll;
            EditText aX_HitEt, aX_LitEt;
            if (parent.getId() == R.id.z113_spA1Type) {
                aX_ll = findViewById(R.id.z113_a1_ll);
                aX_Hith_ll = findViewById(R.id.z113_ll_a1_hi_th);
                aX_Litl_ll = findViewById(R.id.z113_ll_a1_low_th);
                aX_HitEt = etA1HiThreshold;
                aX_LitEt = etA1LowThreshold;
            } else {
                aX_ll = findViewById(R.id.z113_a2_ll);
                aX_Hith_ll = findViewById(R.id.z113_ll_a2_hi_th);
                aX_Litl_ll = findViewById(R.id.z113_ll_a2_low_th);
                aX_HitEt = etA2HiThreshold;
                aX_LitEt = etA2LowThreshold;
            }

            switch (i) {
                case 0:
                    aX_ll.setVisibility(View.VISIBLE);
                    aX_Hith_ll.setVisibility(View.VISIBLE);
                    aX_Litl_ll.setVisibility(View.GONE);
                    aX_LitEt.setText("0");


                    break;
                case 1:
                    aX_ll.setVisibility(View.VISIBLE);
                    aX_Hith_ll.setVisibility(View.GONE);
                    aX_Litl_ll.setVisibility(View.VISIBLE);
                    aX_HitEt.setText("0");
                    break;
                case 2:
                    aX_ll.setVisibility(View.VISIBLE);
                    aX_Hith_ll.setVisibility(View.VISIBLE);
                    aX_Litl_ll.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    aX_ll.setVisibility(View.GONE);
                    aX_HitEt.setText("0");
                    aX_LitEt.setText("0");
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private SeekBar.OnSeekBarChangeListener filterLevelChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // For progress 3 the label reads the filtering string followed by ": (3)".
            String msg = getString(R.string.z170reg_filtering) + ": (%d)";
            msg = String.format(Locale.getDefault(), msg, i);
            ((TextView) findViewById(R.id.z113_lb_skLevel)).setText(msg);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Only the two checkboxes registered in finds use this listener, so any id other than the
     * temperature-sensor check is taken to mean the input-range check. Each checkbox shows or
     * hides its own options block.
     */
    private CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            int res_id = (compoundButton.getId() == R.id.z113_chCheckTempSens) ?
                    R.id.z113_ll_CheckTempSens : R.id.z113_ll_CheckaInputRage;
            LinearLayout linearLayout = findViewById(res_id);
            linearLayout.setVisibility(b ? View.VISIBLE : View.GONE);

        }
    };

    private View.OnFocusChangeListener changeValue = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Gaining focus does nothing; the field is checked only when focus leaves it.
            if (b)
                return;
            EditText editText = (EditText) view;
            validateValue(editText);
        }
    };

    /**
     * Parses the field with Selector.validateString and chooses limits from selectedInputType.
     * Types 11 to 13 and 17 or above use the default limits of -200 to 660. The field's id then
     * refines the limits. Hysteresis fields take the hysteresis pair. Start and stop input and
     * both threshold fields keep the input range. Delay fields use 0 to 65523 and are written with
     * no decimals. The value and limits go to Selector.onRange, and the result is written back
     * with the default locale. Example: type 4 with a hysteresis field uses -200 and 1370.
     */
    private void validateValue(EditText editText) {
        String value = editText.getText().toString();
        float valueFloat = Selector.validateString(value);

        float rangeMin;
        float rangeMax;
        // hysteresis fields are clamped to their own limits
        float hysteresisMin;
        float hysteresisMax;

        String format = "%.3f";
        switch (selectedInputType) {
            case 0:
                rangeMin = 0;
                rangeMax = 20500;
                hysteresisMin = 0;
                hysteresisMax = 20500;
                break;
            case 1:
                rangeMin = 0;
                rangeMax = 10500;
                hysteresisMin = -210;
                hysteresisMax = 1200;
                break;
            case 2:
                rangeMin = 0;
                rangeMax = 105;
                hysteresisMin = 0;
                hysteresisMax = 105;
                break;
            case 3:
                rangeMin = -120;
                rangeMax = 1200;
                hysteresisMin = 0;
                hysteresisMax = 10500;
                break;
            case 4:
                rangeMin = -200;
                rangeMax = 1370;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            case 5:
            case 6:
                rangeMin = -50;
                rangeMax = 1760;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            case 7:
                rangeMin = -50;
                rangeMax = 400;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            case 8:
                rangeMin = 0;
                rangeMax = 1820;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            case 9:
                rangeMin = -270;
                rangeMax = 1000;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            case 10:
                rangeMin = -270;
                rangeMax = 1300;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            case 14:
            case 15:
            case 16:
                rangeMin = -60;
                rangeMax = 250;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
            default:
                rangeMin = -200;
                rangeMax = 660;
                hysteresisMin = -200;
                hysteresisMax = 1370;
                break;
        }
        switch (editText.getId()) {
            case R.id.z113_etA1Hysteresis:
            case R.id.z113_etA2Hysteresis:
                rangeMin = hysteresisMin;
                rangeMax = hysteresisMax;
                break;
            case R.id.z113_etStartIR:
            case R.id.z113_etStopIR:
                break;
            case R.id.z113_etA1ShootDelay:
            case R.id.z113_etA1RearmDelay:
            case R.id.z113_etA2ShootDelay:
            case R.id.z113_etA2RearmDelay:
                rangeMin = 0;
                rangeMax = 65523;
                // With "%.0f" a value of 12.6 is written back as "13".
                format = "%.0f";
                break;
        }
        valueFloat = Selector.onRange(valueFloat, rangeMin, rangeMax);
        editText.setText(String.format(Locale.getDefault(),format, valueFloat));
    }
}
