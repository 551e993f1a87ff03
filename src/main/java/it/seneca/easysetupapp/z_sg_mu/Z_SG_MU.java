/*
 * Android activity that builds, loads, saves, sends and tests a configuration for one instrument
 * over a USB serial port. onCreate reads the intent extras, fills the wizard and test flippers
 * from the layout arrays, finds the views, attaches listeners and registers the USB status
 * receiver. Form values live in the views themselves: spinner positions, plus the validated number
 * kept in each EditText's tag. getConfiguration gathers these into a Configuration and
 * setConfiguration writes one back. Each port action checks the port, shows a non-cancelable
 * ProgressDialog kept in pd, and starts a ComunicationForZ_SG_MU runnable on a new thread with a
 * response handler that reports back to this activity.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.DipSwitchesView;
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

public class Z_SG_MU extends AppCompatActivity implements ComunicationHandleMSG{

    private Button butSend, butTest, butSendWith;
    private Button butLoad;
    private Button navBack, navNext, navTestBack;
    private ViewFlipper configFlipper, testConfigFlipper, mainFlipper;
    private TextView tvLastNote;
    /**
     * Read from the "baudRate" extra, with 9600 when the extra is missing. Every testPort and
     * getPort call in this class uses it.
     */
    private int BAUD_RATE;
    /**
     * Visibility constant from the "testConfigVisible" extra, applied to the test section of the
     * start page. The default View.GONE hides the test option.
     */
    private int TEST_CONFIG_VISIBLE;
    private DipSwitchesView dip1, dip2, dipFinal;
    private String nameInstrument, fileExtencion;
    /**
     * Buttons that need the port. The USB receiver and the port test in onResume enable or disable
     * them together.
     */
    private View viewForComunication[];
    /**
     * The numeric value of each of these fields is kept in its tag, not parsed from the text.
     * validateEditTextValue and setConfiguration set the tag. getConfiguration casts the float
     * fields' tags to float, so they must hold a Float. A null tag fails on unboxing, and an
     * Integer tag fails with ClassCastException.
     */
    private EditText etCellSensity,
            etCellFullScale,
            etKnownWeight;
    /**
     * Same tag rule as above. Most of these carry a Float; etNumSample, etDeltaTime, etResolution,
     * etNewModbusAddress and etModbusDelay carry an Integer, which getConfiguration casts to int.
     * etNote is read as plain text.
     */
    private EditText etNetWeightMaxOut,
            etNetWeightMinOut,
            etThreshold,
            etDeltaTime,
            etNumSample,
            etResolution,
            etNewModbusAddress,
            etModbusDelay,
            etDeltaWeight,
            etNote;
    /**
     * Each spinner's selected position is stored unchanged in the Configuration and restored with
     * setSelection. The order of each spinner's entries therefore has to match the values
     * Configuration expects.
     */
    private Spinner spFunctionMode,
            spNcNoOutMode,
            spInOutMode,
            spDigitalOutConfig,
            spModbusParity,
            spModbusBaud,
            spModbusConfig,
            spADCSpeed,
            spMeasureResolution,
            spFloat,
            spAnalogOutType,
            spWeightUnit,
            spADCPolarity;
    /**
     * Replaced by each port action. Response handlers reach it through getProgressDialog.
     */
    private ProgressDialog pd;
    private Context context;
    /**
     * Both come from intent extras with default 0. INSTRUMENT_NUM selects the InstrumentList entry
     * that names the screen. MACHINE_ID goes to the port test in onResume.
     */
    public int MACHINE_ID;
    public int INSTRUMENT_NUM;

    /**
     * Pages of the configuration wizard, in display order.
     */
    private final int layoutIds[] = {
            R.layout.note_config_page,
            R.layout.z_sg_mu_config1, R.layout.z_sg_mu_config2, R.layout.z_sg_mu_config3,
            R.layout.z_sg_mu_config4, R.layout.z_sg_mu_config5, R.layout.z_sg_mu_config6,
            R.layout.last_config_page
    };
    /**
     * The single page inflated into the test flipper that mainFlipper shows during a configuration
     * test.
     */
    private final int testConfigLayoutIds[] = {
            R.layout.z_sg_mu_test_config
    };

    /**
     * Public guard flag: clickTestConfig sets it, and testConfiguration clears it when the port
     * check fails.
     */
    public boolean isInTestConfig = false;

    /**
     * Follows the "UsbDeviceDetector" broadcast. Its boolean extra enables or disables every port
     * button and updates the cable label. A broadcast without the extra counts as unavailable,
     * because the default is false.
     */
    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((context == null) | (intent == null)) return;
            if ("UsbDeviceDetector".equals(intent.getAction())) {
                boolean isAvalaible = intent.getBooleanExtra("portIsAvalaible", false);
                for (View view : viewForComunication) {
                    view.setEnabled(isAvalaible);
                }
                Selector.changeLabelCable(context, isAvalaible);
            }
        }
    };
    /**
     * Validates the field when the keyboard's Done action fires. Both branches return false, so
     * the event is never consumed and the IME still handles Done in its usual way.
     */
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateEditTextValue((EditText) v);
                return false;
            }
            return false;
        }
    };
    /**
     * Validates only when focus leaves the field. A value typed and then left is clamped and
     * tagged before getConfiguration reads it.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                return;
            EditText et = (EditText) v;
            validateEditTextValue(et);
        }
    };

    /**
     * Shared by every spinner. It shows or hides the dependent rows and updates the dip switch
     * preview dip2. Spinners without a case (ADC speed, NC/NO, floating point, baud, parity)
     * change nothing here.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                // Position 0 shows the digital output rows and turns dip 0 on; any other position
                // hides them and turns it off.
                case R.id.zsgmu_spInOutModeSelect:
                    findViewById(R.id.zsgmu_llDigitalOutConfig).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.zsgmu_llNcNoOutMode).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    dip2.setDipPosition(position == 0, 0);
                    break;
                case R.id.zsgmu_spDigitalOutMode:
                    findViewById(R.id.zsgmu_llThresold).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                    break;
                // Position 0 asks for the cell full scale. Other positions ask for ADC polarity
                // and a known weight instead. Dip 3 is always cleared, and dip 4 is on only for
                // position 1.
                case R.id.zsgmu_spMode: {
                    findViewById(R.id.zsgmu_llADCPolarity).setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.zsgmu_llCellFullScale).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.zsgmu_llStandardWeight).setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                    dip2.setDipPosition(false, 3);
                    dip2.setDipPosition(position == 1, 4);
                    break;
                }
                // Position 0 gives a 0 V to 10 V range and position 1 gives 0 V to 5 V. Position 2
                // gives 0 mA to 20 mA; position 3 gives 4 mA to 20 mA. For example, with position
                // 3, s is "mA", min is "4 mA" and max is "20 mA". Dip 1 is on for the current
                // positions (2, 3), and dip 2 is on for the odd ones (1, 3).
                case R.id.zsgmu_spOutputType: {
                    String s = position >= 2 ? "mA" : "V";
                    String minV = position != 3 ? "0 " + s : "4 " + s;
                    String maxV = position > 1 ? "20 " + s : position == 0 ? "10 " + s : "5 " + s;
                    ((TextView) findViewById(R.id.zsgmu_tvAnalogOutMax)).setText(maxV);
                    ((TextView) findViewById(R.id.zsgmu_tvAnalogOutMin)).setText(minV);
                    dip2.setDipPosition(position > 1, 1);
                    dip2.setDipPosition(position % 2 == 1, 2);
                    break;
                }
                // Copies the chosen unit name to the unit label of every weight field. The bounds
                // check leaves the labels alone for a position outside the string array, for
                // example -1 when nothing is selected.
                case R.id.zsgmu_spWeightMeasureUnit: {
                    String[] ss = getResources().getStringArray(R.array.zsgmu_weight_measure_unit);
                    if ((position < 0) | (position >= ss.length))
                        break;
                    String s = ss[position];
                    ((TextView) findViewById(R.id.zsgmu_tvCellFullScale)).setText(s);
                    ((TextView) findViewById(R.id.zsgmu_tvStandardWeight)).setText(s);
                    ((TextView) findViewById(R.id.zsgmu_tvThreshold)).setText(s);
                    ((TextView) findViewById(R.id.zsgmu_tvNetWeightMaxOut)).setText(s);
                    ((TextView) findViewById(R.id.zsgmu_tvNetWeightMinOut)).setText(s);
                    ((TextView) findViewById(R.id.zsgmu_tvDeltaWeight)).setText(s);
                    break;
                }
                case R.id.zsgmu_spModbusConfiguration:
                    findViewById(R.id.zsgmu_llModbusProtocol).setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                    break;
                case R.id.zsgmu_spMeasureResolution:
                    findViewById(R.id.zsgmu_llResolution).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Stores the current form in the Modbus object before sending, so the write uses what is on
     * screen.
     */
    private View.OnClickListener clickSendWith = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null)
                return;
            ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
            modbus.setConfig(getConfiguration());
            sendConfigurationWith();
        }
    };
    /**
     * currentPage is read before the flipper moves. Next is disabled when leaving the
     * second-to-last page, so it is never clickable on the last page. Back from the last page
     * enables it again. Back on the first wizard page returns mainFlipper to the start page (child
     * 0) instead of moving the wizard.
     */
    private View.OnClickListener clickNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentPage = configFlipper.getDisplayedChild();
            int numPages = configFlipper.getChildCount();
            switch (v.getId()) {
                case R.id.butBack:
                    if (currentPage == numPages - 1)
                        navNext.setEnabled(true);
                    if (configFlipper.getDisplayedChild() > 0)
                        configFlipper.showPrevious();
                    else
                        mainFlipper.setDisplayedChild(0);
                    if (currentPage == numPages - 1)
                        navNext.setEnabled(true);
                    break;
                case R.id.butNext:
                    if (configFlipper.getDisplayedChild() < configFlipper.getChildCount() - 1)
                        configFlipper.showNext();
                    // Example: with 8 wizard pages, pressing Next on page 6 moves to page 7 (the
                    // last) and disables Next.
                    if (currentPage == configFlipper.getChildCount() - 2)
                        navNext.setEnabled(false);
                    break;
            }
        }
    };
    private View.OnClickListener clickTestConfigNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.test_butBack:
                    // Raises the stop flag on the Modbus object before StopTestConfig runs, so the
                    // running test thread can see the request.
                    ModbusForZ_SG_MU.getIstance().setStopTestConfig(true);
                    new StopTestConfig(context).run();
                    break;
            }
        }
    };
    /**
     * Handles the three ways to begin a configuration. New installs a default Configuration and
     * shows the wizard at once. Load from device starts an asynchronous read. Load from file
     * parses the chosen file.
     */
    private View.OnClickListener clickConfig = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ModbusForZ_SG_MU mod = ModbusForZ_SG_MU.getIstance();
            switch (view.getId()) {
                case R.id.mcl_newConfig:
                    // Clears any earlier state before a new or read configuration replaces it.
                    mod.clear();
                    mod.setConfig(new Configuration());
                    setConfiguration(mod.getConfig());
                    break;
                case R.id.mcl_loadConfigFD:
                    mod.clear();
                    readConfiguration();
                    break;
                case R.id.mcl_loadConfigFF:
                    final OpenFileDialog openFileDialog = new OpenFileDialog(context, nameInstrument);
                    openFileDialog.setTitle(R.string.select_configuration_file);
                    openFileDialog.setFileFilter(fileExtencion);
                    openFileDialog.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener() {
                                @Override
                                public void OnFileClicked(AlertDialog dialog, File file) {
                                    // The file text becomes a Configuration, is pushed into the
                                    // form, and the wizard jumps to page 1, past the note page at
                                    // index 0.
                                    String str = ReadAndWriteFiles.openConfigurationFile(file);
                                    mod.setConfig(new Configuration(str));
                                    setConfiguration(mod.getConfig());
                                    configFlipper.setDisplayedChild(1);
                                    dialog.dismiss();
                                }

                                @Override
                                public void OnCannotFileRead(File file) {
                                    Toast.makeText(context, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
                                }
                            });
                    if (openFileDialog.create() != null) {
                        openFileDialog.create().show();
                    }
                    // Runs right after the dialog opens, before any file is picked. The wizard
                    // starts at the note page unless a file is chosen, which moves it to page 1.
                    configFlipper.setDisplayedChild(0);
                    break;
            }
        }
    };
    private View.OnClickListener clickSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null)
                return;
            final ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
            // The form is captured into the Modbus object first, so both save and send work from
            // the current values. The save callback reads the configuration back from that object.
            Configuration config = getConfiguration();
            modbus.setConfig(config);
            switch (view.getId()) {
                case R.id.butSave:
                    SaveFileDialog saveFileDialog = new SaveFileDialog(context, nameInstrument);
                    saveFileDialog.setTitle(R.string.save_as);
                    saveFileDialog.setFileFilter(fileExtencion);
                    saveFileDialog.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
                                @Override
                                public void OnFileClicked(AlertDialog dialog, File file) {
                                    // Writes the configuration's text form, built with this
                                    // context, to the chosen file, then closes the dialog.
                                    ReadAndWriteFiles.saveConfigurationFile(file, modbus.getConfig().toString(context));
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
                case R.id.butSend:
                    sendConfiguration();
                    break;
            }
        }
    };
    private View.OnClickListener clickTestConfig = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Blocks a second test from starting while one is running. The flag is set before the
            // test begins; testConfiguration clears it again if the port fails.
            if (isInTestConfig)
                return;
            isInTestConfig = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.configuration_test) + " - " + nameInstrument);
            testConfiguration();
        }
    };

    /**
     * Returns the dialog of the most recent port action; null before any has started.
     */
    public ProgressDialog getProgressDialog() {
        return pd;
    }

    /**
     * All view setup, listener wiring and receiver registration happen only when INSTRUMENT_NUM
     * matches an instrument.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_config_page);
        context = this;
        Intent i = getIntent();
        MACHINE_ID = i.getIntExtra("machineID", 0);
        INSTRUMENT_NUM = i.getIntExtra("instrumentNUM", 0);
        BAUD_RATE = i.getIntExtra("baudRate", 9600);
        TEST_CONFIG_VISIBLE = i.getIntExtra("testConfigVisible", View.GONE);
        fileExtencion = i.getStringExtra("fileExtencion");
        ActionBar actionBar = getSupportActionBar();
        InstrumentList.Instrument instrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM);
        if (instrument != null) {
            nameInstrument = instrument.getName();
            if (actionBar != null) {
                actionBar.setTitle(nameInstrument);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            mainFlipper = findViewById(R.id.main_flipView);
            mainFlipper.setDisplayedChild(0);
            ViewFlipper flipper = findViewById(R.id.mpv_viewFlipper);
            // Selector.initViewPages fills the given flipper with one page per layout id; the
            // returned flipper is kept for navigation.
            configFlipper = Selector.initViewPages(context, flipper, layoutIds);
            flipper = findViewById(R.id.mtpv_viewFlipper);
            testConfigFlipper = Selector.initViewPages(context, flipper, testConfigLayoutIds);
            findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);
            ((TextView) findViewById(R.id.mcl_tvLoadFromDevice)).setText(
                    String.format(Locale.getDefault(), "%s %s", getString(R.string.loadConfigurationFD), nameInstrument));
            ((TextView) findViewById(R.id.butSend_desc)).setText(
                    String.format(Locale.getDefault(), "%s %s", getString(R.string.but_desc_send_config), nameInstrument));
            ((Button) findViewById(R.id.mcl_loadConfigFD)).setText(
                    String.format(Locale.getDefault(), "%s %s", getString(R.string.loadConfigurationFD), nameInstrument));
            ((Button) findViewById(R.id.mcl_shareConfigFF)).setOnClickListener(new ShareConfigFile(this, nameInstrument, fileExtencion));
            // finds must run before setListener, because setListener uses the fields finds
            // assigns. The receiver is registered last, so viewForComunication already exists when
            // a broadcast arrives.
            finds();
            setListener();
            registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-tests the port each time the activity returns to the foreground. The handler enables
        // or disables the port buttons to match.
        UsbHolder.getIstance(context).testPort(MACHINE_ID, new UsbHolder.HandleTestPort(context, viewForComunication), BAUD_RATE);
        // Children 2 and up are the test and calibration screens, which keep the screen on while
        // they are shown.
        if (mainFlipper.getDisplayedChild() >= 2)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * On the start page Back leaves the activity. On the test screen it clicks the test back
     * button, which stops the test. Elsewhere it acts like the wizard's Back button.
     */
    @Override
    public void onBackPressed() {
        if (mainFlipper.getDisplayedChild() == 0)
            finish();
        else if (mainFlipper.getDisplayedChild() == 2)
            navTestBack.performClick();
        else
            navBack.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onUSBStatus);
        // Clears the Modbus object's state when the activity is destroyed.
        ModbusForZ_SG_MU.getIstance().clear();
    }

    /**
     * Finds the views and attaches click handlers. It also builds the documents list and appends
     * the load cell calibration layout as the last child of mainFlipper. It shows the second send
     * button, whose handler is attached in setListener.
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
        butSend = findViewById(R.id.butSend);
        butSend.setOnClickListener(clickSave);
        findViewById(R.id.butSave).setOnClickListener(clickSave);
        butTest = findViewById(R.id.butTest);
        butTest.setOnClickListener(clickTestConfig);
        navTestBack = findViewById(R.id.test_butBack);
        navTestBack.setOnClickListener(clickTestConfigNavBut);
        findViewById(R.id.test_butNext).setOnClickListener(clickTestConfigNavBut);
        etNote = findViewById(R.id.et_note);
        LinearLayout docListLayout = findViewById(R.id.mcl_listDocs);
        new DocumentsListAdapter(context, nameInstrument,
                getResources().getStringArray(R.array.pdfs),
                getResources().getStringArray(R.array.pdfs_descriptions))
                .setParent(docListLayout);
        // Inflated with attachToRoot false, so addView can attach it to mainFlipper without adding
        // it twice.
        View mainLastView = LayoutInflater.from(context).inflate(R.layout.z_sg_mu_calibrate_load_cell, mainFlipper, false);
        mainFlipper.addView(mainLastView);

        findViewById(R.id.ll_butSend2).setVisibility(View.VISIBLE);
        butSendWith = findViewById(R.id.butSend2);
        ((TextView) findViewById(R.id.butSend2_desc)).setText(R.string.zsgmu_send_with);
        ((TextView) findViewById(R.id.butSend_desc)).setText(R.string.zsgmu_send_without);


        spADCPolarity = findViewById(R.id.zsgmu_spADCPolar);
        spADCSpeed = findViewById(R.id.zsgmu_spADCSpeed);
        spAnalogOutType = findViewById(R.id.zsgmu_spOutputType);
        spFunctionMode = findViewById(R.id.zsgmu_spMode);
        spWeightUnit = findViewById(R.id.zsgmu_spWeightMeasureUnit);
        spMeasureResolution = findViewById(R.id.zsgmu_spMeasureResolution);
        spInOutMode = findViewById(R.id.zsgmu_spInOutModeSelect);
        spDigitalOutConfig = findViewById(R.id.zsgmu_spDigitalOutMode);
        spNcNoOutMode = findViewById(R.id.zsgmu_spNcNoOutMode);
        spModbusConfig = findViewById(R.id.zsgmu_spModbusConfiguration);
        spFloat = findViewById(R.id.zsgmu_spFloatingPoint);
        spModbusBaud = findViewById(R.id.zsgmu_spModbusNewBaud);
        spModbusParity = findViewById(R.id.zsgmu_spModbusParity);


        etCellSensity = findViewById(R.id.zsgmu_etCellSensibility);
        etCellFullScale = findViewById(R.id.zsgmu_etCellFullScale);
        etKnownWeight = findViewById(R.id.zsgmu_etStandardWeight);
        etNumSample = findViewById(R.id.zsgmu_etNumSample);
        etResolution = findViewById(R.id.zsgmu_etResolution);
        etThreshold = findViewById(R.id.zsgmu_etThreshold);
        etNetWeightMaxOut = findViewById(R.id.zsgmu_etNetWeightMaxOut);
        etNetWeightMinOut = findViewById(R.id.zsgmu_etNetWeightMinOut);
        etNewModbusAddress = findViewById(R.id.zsgmu_etModbusNewAddress);
        etModbusDelay = findViewById(R.id.zsgmu_etModbusResponseDelay);
        etDeltaWeight = findViewById(R.id.zsgmu_etDeltaWeight);
        etDeltaTime = findViewById(R.id.zsgmu_etDeltaTime);

        dip1 = findViewById(R.id.zsgmu_dip1);
        dip2 = findViewById(R.id.zsgmu_dip2);
        dipFinal = findViewById(R.id.last_dip);
        tvLastNote = findViewById(R.id.txt_lastNote);
        tvLastNote.setText(R.string.zsgmu_note_without);
        tvLastNote.setVisibility(View.VISIBLE);


        // Built after every button it lists has been found.
        viewForComunication = new View[]{
                butLoad,
                butSend,
                butTest,
                butSendWith
        };
    }

    /**
     * Builds a new Configuration from the form. Spinners give positions, and numbers come from the
     * EditText tags, not their text. A field that was never validated or filled by
     * setConfiguration has no tag, and its cast throws.
     */
    private Configuration getConfiguration() {
        Configuration config = new Configuration();
        // Falls back to an empty note when the field returns null text.
        config.note = (etNote.getText() != null ? etNote.getText().toString() : "");
        config.setFunctionMode(spFunctionMode.getSelectedItemPosition());
        config.setNcNaOut(spNcNoOutMode.getSelectedItemPosition());
        config.setDigitalModeOut(spDigitalOutConfig.getSelectedItemPosition());
        config.setInOutSelect(spInOutMode.getSelectedItemPosition());
        config.setModbusConfig(spModbusConfig.getSelectedItemPosition());
        config.setAdcSpeed(spADCSpeed.getSelectedItemPosition());
        config.setMeasureResolution(spMeasureResolution.getSelectedItemPosition());
        config.setModbusBaud(spModbusBaud.getSelectedItemPosition());
        config.setModbusParity(spModbusParity.getSelectedItemPosition());
        config.setAnalogOutType(spAnalogOutType.getSelectedItemPosition());
        config.setWeightUnit(spWeightUnit.getSelectedItemPosition());
        config.setAdcPolarity(spADCPolarity.getSelectedItemPosition());
        config.setFloatingPointConfig(spFloat.getSelectedItemPosition());

        config.setSenseRatio((float) etCellSensity.getTag());
        config.setCellFullScale((float) etCellFullScale.getTag());
        config.setKnownWeight((float) etKnownWeight.getTag());
        config.setNetWeightMaxOut((float) etNetWeightMaxOut.getTag());
        config.setNetWeightMinOut((float) etNetWeightMinOut.getTag());
        config.setThreshold((float) etThreshold.getTag());
        config.setDeltaWeight((float) etDeltaWeight.getTag());

        config.setNumSample((int) etNumSample.getTag());
        config.setDeltaTime((int) etDeltaTime.getTag());
        config.setResolutionVal((int) etResolution.getTag());
        config.setModbusAddress((int) etNewModbusAddress.getTag());
        config.setModbusDelay((int) etModbusDelay.getTag());

        return config;
    }

    /**
     * Fills the form from a Configuration on the UI thread, so response handlers on worker threads
     * can call it. Each numeric field gets both text and tag, so getConfiguration sees the values
     * without any editing. It ends by showing the wizard (mainFlipper child 1).
     */
    public void setConfiguration(final Configuration config) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                etNote.setText(config.note);
                spFunctionMode.setSelection(config.getFunctionMode());
                spNcNoOutMode.setSelection(config.getNcNaOut());
                spDigitalOutConfig.setSelection(config.getDigitalModeOut());
                spInOutMode.setSelection(config.getInOutSelect());
                spModbusConfig.setSelection(config.getModbusConfig());
                spADCSpeed.setSelection(config.getAdcSpeed());
                spMeasureResolution.setSelection(config.getMeasureResolution());
                spModbusBaud.setSelection(config.getModbusBaud());
                spModbusParity.setSelection(config.getModbusParity());
                spAnalogOutType.setSelection(config.getAnalogOutType());
                spWeightUnit.setSelection(config.getWeightUnit());
                spADCPolarity.setSelection(config.getAdcPolarity());
                spFloat.setSelection(config.getFloatingPointConfig());

                // The sense ratio is shown with five decimals and the weights with two, the same
                // formats validateEditTextValue uses.
                etCellSensity.setText(String.format(Locale.getDefault(), "%.5f", config.getSenseRatio()));
                etCellFullScale.setText(String.format(Locale.getDefault(), "%.2f", config.getCellFullScale()));
                etKnownWeight.setText(String.format(Locale.getDefault(), "%.2f", config.getKnownWeight()));
                etNetWeightMaxOut.setText(String.format(Locale.getDefault(), "%.2f", config.getNetWeightMaxOut()));
                etNetWeightMinOut.setText(String.format(Locale.getDefault(), "%.2f", config.getNetWeightMinOut()));
                etThreshold.setText(String.format(Locale.getDefault(), "%.2f", config.getThreshold()));
                etDeltaWeight.setText(String.format(Locale.getDefault(), "%.2f", config.getDeltaWeight()));

                etCellSensity.setTag(config.getSenseRatio());
                etCellFullScale.setTag(config.getCellFullScale());
                etKnownWeight.setTag(config.getKnownWeight());
                etNetWeightMaxOut.setTag(config.getNetWeightMaxOut());
                etNetWeightMinOut.setTag(config.getNetWeightMinOut());
                etThreshold.setTag(config.getThreshold());
                etDeltaWeight.setTag(config.getDeltaWeight());

                etNumSample.setText(String.format(Locale.getDefault(), "%01d", config.getNumSample()));
                etDeltaTime.setText(String.format(Locale.getDefault(), "%01d", config.getDeltaTime()));
                etResolution.setText(String.format(Locale.getDefault(), "%01d", config.getResolutionVal()));
                etNewModbusAddress.setText(String.format(Locale.getDefault(), "%01d", config.getModbusAddress()));
                etModbusDelay.setText(String.format(Locale.getDefault(), "%01d", config.getModbusDelay()));

                etNumSample.setTag(config.getNumSample());
                etDeltaTime.setTag(config.getDeltaTime());
                etResolution.setTag(config.getResolutionVal());
                etNewModbusAddress.setTag(config.getModbusAddress());
                etModbusDelay.setTag(config.getModbusDelay());


                mainFlipper.setDisplayedChild(1);
            }
        });
    }

    /**
     * Starts load cell calibration. It checks the port and returns at once if the check fails.
     * Otherwise it shows the progress dialog, switches mainFlipper to child 3 and runs the same
     * runnable as the configuration test, with a calibration response handler.
     */
    public void calibrateLoadCell() {
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (!usbHolder.testPort(BAUD_RATE)) {
            return;
        }

        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        mainFlipper.setDisplayedChild(3);
        HandleResponseCalibrationLoadCell handle = new HandleResponseCalibrationLoadCell(context);
        ComunicationForZ_SG_MU com = new ComunicationForZ_SG_MU(usbHolder.getPort(BAUD_RATE), handle);
        new Thread(com.getRunnableTestConfigAndCalibrateLoadCell()).start();
    }

    /**
     * Gives every numeric field both the Done listener and the focus-loss listener, so either path
     * validates and tags it. Every spinner gets the shared selection listener.
     */
    private void setListener() {
        etCellSensity.setOnEditorActionListener(actionListener);
        etCellSensity.setOnFocusChangeListener(focusListener);

        etCellFullScale.setOnEditorActionListener(actionListener);
        etCellFullScale.setOnFocusChangeListener(focusListener);

        etKnownWeight.setOnEditorActionListener(actionListener);
        etKnownWeight.setOnFocusChangeListener(focusListener);

        etNumSample.setOnEditorActionListener(actionListener);
        etNumSample.setOnFocusChangeListener(focusListener);

        etResolution.setOnEditorActionListener(actionListener);
        etResolution.setOnFocusChangeListener(focusListener);

        etThreshold.setOnEditorActionListener(actionListener);
        etThreshold.setOnFocusChangeListener(focusListener);

        etNetWeightMaxOut.setOnEditorActionListener(actionListener);
        etNetWeightMaxOut.setOnFocusChangeListener(focusListener);

        etNetWeightMinOut.setOnEditorActionListener(actionListener);
        etNetWeightMinOut.setOnFocusChangeListener(focusListener);

        etNewModbusAddress.setOnEditorActionListener(actionListener);
        etNewModbusAddress.setOnFocusChangeListener(focusListener);

        etModbusDelay.setOnEditorActionListener(actionListener);
        etModbusDelay.setOnFocusChangeListener(focusListener);

        etDeltaWeight.setOnEditorActionListener(actionListener);
        etDeltaWeight.setOnFocusChangeListener(focusListener);

        etDeltaTime.setOnEditorActionListener(actionListener);
        etDeltaTime.setOnFocusChangeListener(focusListener);

        spFunctionMode.setOnItemSelectedListener(itemSelectedListener);
        spADCSpeed.setOnItemSelectedListener(itemSelectedListener);
        spAnalogOutType.setOnItemSelectedListener(itemSelectedListener);
        spWeightUnit.setOnItemSelectedListener(itemSelectedListener);

        spMeasureResolution.setOnItemSelectedListener(itemSelectedListener);
        spInOutMode.setOnItemSelectedListener(itemSelectedListener);
        spDigitalOutConfig.setOnItemSelectedListener(itemSelectedListener);
        spNcNoOutMode.setOnItemSelectedListener(itemSelectedListener);
        spModbusConfig.setOnItemSelectedListener(itemSelectedListener);
        spFloat.setOnItemSelectedListener(itemSelectedListener);
        spModbusBaud.setOnItemSelectedListener(itemSelectedListener);
        spModbusParity.setOnItemSelectedListener(itemSelectedListener);

        butSendWith.setOnClickListener(clickSendWith);

    }

    /**
     * Chooses bounds and a format from the field id, parses the text, clamps the number to [min,
     * max], then writes back both the formatted text and the number as the tag. Example: "500" in
     * the resolution field parses to 500, is raised to the minimum 1000, and shows "1000".
     * Unparseable text becomes 0 before clamping, so an empty Modbus address becomes 1.
     */
    void validateEditTextValue(EditText et) {
        // In the float branch every bound must be a float literal, and in the integer branch an
        // int literal. The casts to float and int unbox as Float and Integer, and a mismatch
        // throws ClassCastException.
        Number num, minV, maxV, defaultV = 0.0f;
        String format = "%.5f";
        boolean is_float = true;
        switch (et.getId()) {
            case R.id.zsgmu_etCellFullScale:
            case R.id.zsgmu_etStandardWeight:
                maxV = 1e10f;
                minV = 1.0f;
                format = "%.2f";
                break;
            case R.id.zsgmu_etThreshold:
            case R.id.zsgmu_etDeltaWeight:
                maxV = 1e8f;
                minV = 0.0f;
                format = "%.2f";
                break;
            case R.id.zsgmu_etNetWeightMaxOut:
            case R.id.zsgmu_etNetWeightMinOut:
                maxV = 1e8f;
                minV = -1e8f;
                format = "%.2f";
                break;
            case R.id.zsgmu_etResolution:
                maxV = 127000;
                minV = 1000;
                format = "%01d";
                is_float = false;
                break;
            case R.id.zsgmu_etNumSample:
                maxV = 100;
                minV = 1;
                format = "%01d";
                is_float = false;
                break;
            case R.id.zsgmu_etModbusNewAddress:
                maxV = 252;
                minV = 1;
                format = "%01d";
                is_float = false;
                break;
            case R.id.zsgmu_etModbusResponseDelay:
                maxV = 252;
                minV = 0;
                format = "%01d";
                is_float = false;
                break;
            case R.id.zsgmu_etDeltaTime:
                maxV = 255;
                minV = 1;
                format = "%01d";
                is_float = false;
                break;
            // Covers every field without its own case, which here is the cell sensitivity: 0 to
            // 10000, five decimals.
            default:
                maxV = 10000.0f;
                minV = 0.0f;
                format = "%.5f";
                break;
        }

        try {
            if (is_float) {
                // The comma is replaced so a decimal comma parses. Example: "12,5" in the
                // threshold field becomes 12.5f, is within 0 to 1e8, and is shown with two
                // decimals in the default locale.
                defaultV = Float.parseFloat(et.getText().toString().replace(',', '.'));
            } else {
                defaultV = Integer.parseInt(et.getText().toString());
            }
        } catch (NumberFormatException exc) {
            exc.printStackTrace();
            if (is_float)
                defaultV = 0.0f;
            else
                defaultV = (Integer) 0;
        }
        if (is_float) {
            // Clamps against the minimum first and then the maximum, so a value below the minimum
            // ends up at minV.
            num = (float) defaultV < (float) minV ? minV : defaultV;
            num = (float) num > (float) maxV ? maxV : num;
        } else {
            num = (int) defaultV < (int) minV ? minV : defaultV;
            num = (int) num > (int) maxV ? maxV : num;
        }

        // The tag keeps the boxed Float or Integer that getConfiguration later casts.
        et.setText(String.format(Locale.getDefault(), format, num));
        et.setTag(num);
    }

    /**
     * Same steps as sendConfiguration, but the response handler is built with the extra true
     * argument.
     */
    private void sendConfigurationWith() {
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (!usbHolder.testPort(BAUD_RATE))
            return;
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.sending));
        pd.setCancelable(false);
        pd.show();

        HandleResponseReadConfiguration handle = new HandleResponseReadConfiguration(context, true);
        ComunicationForZ_SG_MU com = new ComunicationForZ_SG_MU(usbHolder.getPort(BAUD_RATE), handle);
        new Thread(com.getRunnableWriteConfig()).start();
    }

    /**
     * Checks the port and returns quietly if the check fails. Otherwise it shows the "sending"
     * dialog and runs the write runnable on a worker thread.
     */
    private void sendConfiguration() {
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (!usbHolder.testPort(BAUD_RATE))
            return;
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.sending));
        pd.setCancelable(false);
        pd.show();

        HandleResponseReadConfiguration handle = new HandleResponseReadConfiguration(context);
        ComunicationForZ_SG_MU com = new ComunicationForZ_SG_MU(usbHolder.getPort(BAUD_RATE), handle);
        new Thread(com.getRunnableWriteConfig()).start();
    }

    /**
     * Same steps as sendConfiguration with the read runnable and the request message. The response
     * goes to HandleResponseReadConfiguration.
     */
    private void readConfiguration() {
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (!usbHolder.testPort(BAUD_RATE)) {
            return;
        }
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        HandleResponseReadConfiguration handle = new HandleResponseReadConfiguration(context);
        ComunicationForZ_SG_MU com = new ComunicationForZ_SG_MU(usbHolder.getPort(BAUD_RATE), handle);
        new Thread(com.getRunnableReadConfig()).start();
    }

    /**
     * Shows the test screen (mainFlipper child 2) and runs the test-and-calibrate runnable with a
     * calibration response handler. It is called only from clickTestConfig after the guard flag is
     * set.
     */
    private void testConfiguration() {
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (!usbHolder.testPort(BAUD_RATE)) {
            // No test starts, so the guard is cleared and the title and screen-on flag restored here.
            isInTestConfig = false;
            new StopTestConfig(context).run();
            return;
        }

        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        mainFlipper.setDisplayedChild(2);
        HandleResponseCalibrationLoadCell handle = new HandleResponseCalibrationLoadCell(context);
        ComunicationForZ_SG_MU com = new ComunicationForZ_SG_MU(usbHolder.getPort(BAUD_RATE), handle);
        new Thread(com.getRunnableTestConfigAndCalibrateLoadCell()).start();
    }


}
