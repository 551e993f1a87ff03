/*
 * Runs the configuration screen for a four-input instrument. The user edits the settings over a
 * series of flipper pages, then loads them from the device or a file, saves or shares them, sends
 * them to the device over USB serial, or watches live test readings. Screen values go through
 * getConfiguration into the config held by the ModbusForZ4rtd2 singleton, then either to a file
 * through configToString or to the device through a ComunicationForZ4rtd2 runnable on a new
 * thread. Replies arrive as Messages at HandleResponseRC or HandleResponseTC, which dismiss the
 * shared progress dialog and repaint views, for reads through modbusToDisplay. State shared across
 * these paths is the static fields filled from the launching Intent in onCreate, the inTestConfig
 * guard, and the integer tags on the edit texts. getConfiguration casts those tags to int, so each
 * one must have been set by validateEditTextValue or modbusToDisplay before a save or send.
 */
package it.seneca.easysetupapp.z_4rtd2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

/**
 * The nested handlers compare message codes against the unqualified H_MSG_ constants, which they
 * reach through the implemented ComunicationHandleMSG interface.
 */
public class Z4RTD2 extends AppCompatActivity implements ComunicationHandleMSG {
    /**
     * Set from the launching Intent in onCreate and read by onResume; INSTRUMENT_NUM is also read
     * by StopTestConfig to restore the title. Being static, both keep the last opened instrument's
     * values for the whole process.
     */
    public static int MACHINE_ID     = 0;
    public static int INSTRUMENT_NUM = 0;
    /**
     * Minimum width 1, so values print as plain decimals with their sign, for example -5 becomes
     * "-5" and 120 becomes "120".
     */
    public static final String INT_FORMAT = "%01d";
    /**
     * BAUD_RATE falls back to 9600 when the Intent has no "baudRate" extra. TEST_CONFIG_VISIBLE
     * holds a View visibility constant, GONE by default, that shows or hides the test entry on the
     * start page.
     */
    private static int BAUD_RATE         = 0,
                       TEST_CONFIG_VISIBLE;
    /**
     * Guards against starting a second test while one is pending. clickTestConfig sets it;
     * HandleResponseTC clears it on every message it receives, and testConfiguration clears it
     * when the port check fails.
     */
    private static boolean inTestConfig = false;

    /**
     * fileExtencion comes from the Intent and serves as the filter for the open and save dialogs
     * and as the extension handed to ShareConfigFile.
     */
    private String nameInstrument,
                   fileExtencion;
    private Context context;
    /**
     * mainFlipper shows the start page at child 0, the config pages at child 1 (set by
     * modbusToDisplay) and the test page as its last child. configFlipper steps through the pages
     * built from layoutIds.
     */
    private ViewFlipper mainFlipper,
                        configFlipper,
                        testConfigFlipper;

    /**
     * Each of these fields carries its validated value as an Integer tag, and getConfiguration
     * reads that tag instead of parsing the text.
     */
    private EditText etSafetyValue1,
                     etSafetyValue2,
                     etSafetyValue3,
                     etSafetyValue4,
                     etMudBusAddress,
                     etAnswareDelay;
    private Spinner spInputType1,
                    spInputType2,
                    spInputType3,
                    spInputType4,
                    spUm1,
                    spUm2,
                    spUm3,
                    spUm4,
                    sp3Wire1,
                    sp3Wire2,
                    sp3Wire3,
                    sp3Wire4,
                    spFilter1,
                    spFilter2,
                    spFilter3,
                    spFilter4,
                    spFailAction1,
                    spFailAction2,
                    spFailAction3,
                    spFailAction4,
                    spLineFreq,
                    spFloatPointType,
                    spModBusConfig,
                    spBaudRate,
                    spParity;

    private DipSwitchesView dipSwitchesView;

    /**
     * Page order inside configFlipper: the note page, seven instrument pages, then the last page.
     * Loading from a file jumps to index 1, the first instrument page.
     */
    private final int[] layoutIds = {
            R.layout.note_config_page,
            R.layout.z4rtd2_config1,
            R.layout.z4rtd2_config2,
            R.layout.z4rtd2_config3,
            R.layout.z4rtd2_config4,
            R.layout.z4rtd2_config5,
            R.layout.z4rtd2_config6,
            R.layout.z4rtd2_config7,
            R.layout.last_config_page
    };

    /**
     * The test flipper is built from this single page.
     */
    private final int[] testConfigLayoutIds = {
            R.layout.z4rtd2_test_config
    };

    private Button butLoad,
            butSend,
            butTest,
            navBack,
            navNext,
            navTestBack;

    /**
     * Reacts to the "UsbDeviceDetector" broadcast by enabling or disabling the three device
     * buttons together and updating the cable label.
     */
    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("UsbDeviceDetector".equals(intent.getAction())) {
                // A missing extra reads as false, which disables all three buttons. The key is
                // spelled as the sender uses it.
                boolean portIsAvailable = intent.getBooleanExtra("portIsAvalaible", false);
                butLoad.setEnabled(portIsAvailable);
                butSend.setEnabled(portIsAvailable);
                butTest.setEnabled(portIsAvailable);
                Selector.changeLabelCable(context, portIsAvailable);
            }
        }
    };

    /**
     * Clamps the field when the keyboard's Done action fires. It returns false, so the default
     * handling of the action still runs afterwards.
     */
    private TextView.OnEditorActionListener etImeActionPressed = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                validateEditTextValue((EditText) v);
            }
            return false;
        }
    };

    /**
     * Validates only when focus leaves a field. Gaining focus is ignored, so a half-typed value is
     * not rewritten while the user is still typing.
     */
    private View.OnFocusChangeListener etFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus)
                return;
            EditText et = (EditText) v;
            validateEditTextValue(et);
        }
    };

    /**
     * Maps each fail-action spinner to the row holding its safety value. Position 0 shows that
     * row; any other position makes it INVISIBLE, which keeps its space in the layout.
     */
    private AdapterView.OnItemSelectedListener spFailEventChange = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int viewId = 0;
            switch (parent.getId()){
                case R.id.z4rtd2_spInputFailEvent_1:
                    viewId = R.id.z4rtd2_ll_safety_value_1;
                    break;
                case R.id.z4rtd2_spInputFailEvent_2:
                    viewId = R.id.z4rtd2_ll_safety_value_2;
                    break;
                case R.id.z4rtd2_spInputFailEvent_3:
                    viewId = R.id.z4rtd2_ll_safety_value_3;
                    break;
                case R.id.z4rtd2_spInputFailEvent_4:
                    viewId = R.id.z4rtd2_ll_safety_value_4;
                    break;
                default:
            }
            // A spinner id outside the four cases leaves viewId at 0, so no view is touched.
            if(viewId != 0)
                findViewById(viewId).setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener spModBusConfigChange = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 1 shows the block with the address, baud, parity and delay fields; any
            // other position hides it but keeps its space.
            int visibility = position == 1 ? View.VISIBLE : View.INVISIBLE;
            ((LinearLayout)findViewById(R.id.z4rtd2_ll_modbus_config)).setVisibility(visibility);
            // Ten switch states. With position 0, index 0 and index 7 are on and the rest off, the
            // same pattern onCreate sets on the start page. Any other position turns all ten off.
            boolean[] switches = {
                    position == 0,
                    false,false,false,false,false,false,
                    position == 0,
                    false,false,
            };
            dipSwitchesView.  setDipPosition(switches);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener spInputTypeChange = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // An empty default array makes the loop below a no-op for any spinner id not listed.
            View[] views = new View[0];
            switch (parent.getId()){
                case R.id.z4rtd2_spInputType_1:
                    views = new View[]{
                            spUm1,
                            sp3Wire1,
                            spFilter1,
                            spFailAction1,
                            etSafetyValue1
                    };
                break;
                case R.id.z4rtd2_spInputType_2:
                    views = new View[]{
                            spUm2,
                            sp3Wire2,
                            spFilter2,
                            spFailAction2,
                            etSafetyValue2
                    };
                    break;
                case R.id.z4rtd2_spInputType_3:
                    views = new View[]{
                            spUm3,
                            sp3Wire3,
                            spFilter3,
                            spFailAction3,
                            etSafetyValue3
                    };
                    break;
                case R.id.z4rtd2_spInputType_4:
                    views = new View[]{
                            spUm4,
                            sp3Wire4,
                            spFilter4,
                            spFailAction4,
                            etSafetyValue4
                    };
                default:
            }

            int limit = views.length;
            for(int i = 0; i < limit; i++){
                // Input type position 0 disables that channel's unit, wiring, filter, fail-action
                // and safety-value controls; any other type enables all five. For example,
                // selecting position 2 on input 3 enables spUm3 through etSafetyValue3.
                views[i].setEnabled(position != 0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener clickNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both values are read before any flip, so the checks below compare against the page
            // shown when the button was pressed.
            int current = configFlipper.getDisplayedChild();
            int limit = configFlipper.getChildCount();
            switch (view.getId()){

                // Back on the first config page (child 0) leaves the config pages and returns
                // mainFlipper to the start page instead of flipping.
                case R.id.butBack:
                    // Leaving the last page re-enables Next, which was disabled on arrival there.
                    if(current == (limit -1))
                        navNext.setEnabled(true);

                    if(configFlipper.getDisplayedChild() > 0)
                        configFlipper.showPrevious();
                    else
                        mainFlipper.setDisplayedChild(0);

                    if(current == (limit -1))
                        navNext.setEnabled(true);
                    break;

                case R.id.butNext:
                    // Next never moves past the last page.
                    if(current < (limit -1))
                        configFlipper.showNext();

                    // current is the index before the flip. With nine pages, stepping from index 7
                    // to 8 disables Next, because index 8 is now the last page.
                    if(current == (limit -2))
                        navNext.setEnabled(false);
                    break;
            }

        }
    };

    private View.OnClickListener clickTestConfigNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()){
                case R.id.test_butBack:
                    // Raises the stop flag in the shared singleton first, then restores the start
                    // page, title and screen flag at once; this click already runs on the UI
                    // thread, so run() is called directly.
                    ModbusForZ4rtd2.getIstance().setStopTestConfig(true);
                    new StopTestConfig(context).run();
                    break;
                case R.id.test_butNext:

                    break;
            }
        }
    };

    private View.OnClickListener clickConfig = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // All three actions work on the same singleton that getConfiguration, the handlers and
            // the file dialogs also use.
            ModbusForZ4rtd2 mod = ModbusForZ4rtd2.getIstance();
            OpenFileDialog ofd;
            switch (view.getId()){
                case R.id.mcl_newConfig:
                    // Resets the singleton, then modbusToDisplay paints those values and switches
                    // mainFlipper to the config pages.
                    mod.clear();
                    modbusToDisplay(context, mod);
                    break;

                case R.id.mcl_loadConfigFD:
                    // Clears the config first, so a failed read leaves cleared values rather than
                    // stale ones. The screen is filled only later, by HandleResponseRC on a
                    // successful read.
                    mod.clear();
                    readConfiguration();
                    break;

                case R.id.mcl_loadConfigFF:
                    ofd = new OpenFileDialog(context, nameInstrument);
                    ofd.setTitle(R.string.select_configuration_file);
                    ofd.setFileFilter(fileExtencion);
                    ofd.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog selectDialog, File file) {
                            // Parses the file text into a new configuration, paints it, and jumps
                            // straight to the first instrument page, past the note page.
                            String text = ReadAndWriteFiles.openConfigurationFile(file);
                            mod.setConfig(ModbusForZ4rtd2.configurationFromString(text));
                            modbusToDisplay(context, mod);
                            configFlipper.setDisplayedChild(1);
                            selectDialog.dismiss();
                        }

                        @Override
                        public void OnCannotFileRead(File file) {

                            // Only shows a message; the current configuration and pages stay as
                            // they were.
                            Toast.makeText(context, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    if(ofd.create() != null)
                        ofd.create().show();
                    // Runs as soon as the dialog is shown, so the config pages start from the note
                    // page unless a file pick later moves them to index 1.
                    configFlipper.setDisplayedChild(0);
                    break;
            }
        }
    };

    private View.OnClickListener clickSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ModbusForZ4rtd2 ins = ModbusForZ4rtd2.getIstance();
            // The screen is copied into the singleton before either branch runs, so both sending
            // and saving use the values currently shown.
            ins.setConfig(getConfiguration());
            // Captured for the save callback, which serialises this config object when a file is
            // picked.
            final ModbusForZ4rtd2.Configuration finalConf = ins.getConfig();
            SaveFileDialog ofd;
            switch (view.getId()){
                case R.id.butSend:
                    sendConfiguration();
                    break;

                case R.id.butSave:
                    ofd = new SaveFileDialog(context, nameInstrument);
                    ofd.setTitle(R.string.save_as);
                    ofd.setFileFilter(fileExtencion);
                    ofd.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog selectDialog
                                ,final File file) {
                            // The config is turned into text with configToString and written to
                            // the chosen file; the success toast follows the dialog dismissal.
                            ReadAndWriteFiles.saveConfigurationFile(file, ModbusForZ4rtd2.configToString(context, finalConf));
                            selectDialog.dismiss();
                            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void OnCannotFileWrite(File file) {
                            Toast.makeText(context, R.string.could_not_save_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    ofd.create().show();
                    break;
            }
        }
    };

    private View.OnClickListener clickTestConfig = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A second tap while a test is pending does nothing.
            if(inTestConfig)
                return;
            inTestConfig = true;
            // Keeps the display awake while the test page is up; StopTestConfig clears the flag,
            // and onResume sets it again if the test page is still showing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The last child of mainFlipper is the test page.
            mainFlipper.setDisplayedChild(mainFlipper.getChildCount() - 1);
            ActionBar ab = getSupportActionBar();
            if(ab != null)
                ab.setTitle(getString(R.string.configuration_test) + " - " + nameInstrument);
            // Starts the device exchange; if the port check fails there, the guard is cleared and
            // the start page is restored.
            testConfiguration();
        }
    };

    /**
     * Shared progress dialog. Each send, read or test replaces it, and the handlers fetch it
     * through getProgressDialog to dismiss it. It stays null until the first of those calls.
     */
    private ProgressDialog pd;
    public ProgressDialog getProgressDialog(){
        return pd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start page layout holds all three flippers, so every findViewById below searches
        // that layout.
        setContentView(R.layout.first_config_page);
        context = this;
        Intent intent = getIntent();
        // These statics must be filled first, because the instrument name, and with it the titles
        // and labels, is looked up from INSTRUMENT_NUM.
        Z4RTD2.MACHINE_ID      = intent.getIntExtra("machineID"       , 0);
        Z4RTD2.INSTRUMENT_NUM  = intent.getIntExtra("instrumentNUM"   , 0);
        Z4RTD2.BAUD_RATE       = intent.getIntExtra("baudRate"        , 9600);
        // With no "testConfigVisible" extra the test entry is GONE.
        Z4RTD2.TEST_CONFIG_VISIBLE = intent.getIntExtra("testConfigVisible", View.GONE);
        fileExtencion  = intent.getStringExtra("fileExtencion");

        ActionBar ab = getSupportActionBar();
        // The name is also passed to the file dialogs, the share handler and the documents list.
        nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
        ab.setTitle(nameInstrument);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        mainFlipper = findViewById(R.id.main_flipView);
        mainFlipper.setDisplayedChild(0);

        configFlipper     = findViewById(R.id.mpv_viewFlipper);
        // initViewPages returns the flipper to use, so the field is reassigned from its result.
        configFlipper     = Selector.initViewPages(context, configFlipper , layoutIds);

        testConfigFlipper = findViewById(R.id.mtpv_viewFlipper);
        testConfigFlipper = Selector.initViewPages(context, testConfigFlipper, testConfigLayoutIds);

        /*-------------------------------- MAIN CONFIG PAGE -------------------------------------*/

        findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);

        ((TextView)findViewById(R.id.mcl_tvLoadFromDevice)).setText(
                getString(R.string.loadConfigurationFD) + " " + nameInstrument);

        ((TextView)findViewById(R.id.butSend_desc)).setText(
                getString(R.string.but_desc_send_config) + " " + nameInstrument);

        ((Button)findViewById(R.id.mcl_loadConfigFD)).setText(
                getString(R.string.loadConfigurationFD) + " " + nameInstrument);

        ((Button)findViewById(R.id.mcl_shareConfigFF)).setOnClickListener(
                new ShareConfigFile(this,nameInstrument ,fileExtencion));

        // finds must run before setListener, because setListener uses the fields that finds
        // assigns.
        finds();
        setListener();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector"));

        // The start page shows a ten-switch panel with index 0 and index 7 on, the same pattern
        // spModBusConfigChange sets for position 0.
        DipSwitchesView ds = findViewById(R.id.fcp_DipSwitch);
        ds.setNumDip(10);
        boolean[] switches = {
                true,
                false,false,false,false,false,false,
                true,
                false,false
        };
        ds.setDipPosition(switches);
        findViewById(R.id.fcp_setDip).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume checks the port again; the HandleTestPort callback receives the three device
        // buttons.
        UsbHolder ush = UsbHolder.getIstance(context);
        ush.testPort(Z4RTD2.MACHINE_ID ,new UsbHolder.HandleTestPort(context, butLoad, butSend, butTest), BAUD_RATE);
        // Restores the keep-screen-on flag when the activity comes back while the test page is
        // showing.
        if(mainFlipper.getDisplayedChild() == (mainFlipper.getChildCount() - 1))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the visible page's own back button. The start page
        // finishes the activity, the test page stops the test, and the config pages step back one
        // page.
        if(mainFlipper.getDisplayedChild() == 0)
            finish();
        else if(mainFlipper.getDisplayedChild() == (mainFlipper.getChildCount() - 1))
            navTestBack.performClick();
        else
            navBack.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(onUSBStatus);
        // Clears the singleton so the next screen does not start from this one's values.
        ModbusForZ4rtd2.getIstance().clear();
    }

    /*--------------------------------------------------------------------------------------------*/

    private void finds(){
        // New-config and load-from-file share clickConfig, which tells them apart by view id; the
        // load-from-device button is also kept in butLoad so the USB checks can enable or disable
        // it.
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


        // The documents list gets its titles and descriptions from two parallel string arrays and
        // adds its rows into the mcl_listDocs layout.
        LinearLayout ll = findViewById(R.id.mcl_listDocs);
        DocumentsListAdapter dla = new DocumentsListAdapter(
                context,
                nameInstrument,
                getResources().getStringArray(R.array.pdfs),
                getResources().getStringArray(R.array.pdfs_descriptions));
        dla.setParent(ll);

        etSafetyValue1 = findViewById(R.id.z4rtd2_safety_value_1);
        etSafetyValue2 = findViewById(R.id.z4rtd2_safety_value_2);
        etSafetyValue3 = findViewById(R.id.z4rtd2_safety_value_3);
        etSafetyValue4 = findViewById(R.id.z4rtd2_safety_value_4);
        // Modbus address and reply delay use narrower ranges than the four safety values; see
        // validateEditTextValue.
        etMudBusAddress= findViewById(R.id.z4rtd2_etModbus_address);
        etAnswareDelay = findViewById(R.id.z4rtd2_etAnsware_delay);

        spInputType1 = findViewById(R.id.z4rtd2_spInputType_1);
        spUm1        = findViewById(R.id.z4rtd2_spInputTypeUM_1);
        sp3Wire1     = findViewById(R.id.z4rtd2_sp3Wire_1);
        spFilter1    = findViewById(R.id.z4rtd2_spFiltering_1);
        spFailAction1= findViewById(R.id.z4rtd2_spInputFailEvent_1);

        spInputType2 = findViewById(R.id.z4rtd2_spInputType_2);
        spUm2        = findViewById(R.id.z4rtd2_spInputTypeUM_2);
        sp3Wire2     = findViewById(R.id.z4rtd2_sp3Wire_2);
        spFilter2    = findViewById(R.id.z4rtd2_spFiltering_2);
        spFailAction2= findViewById(R.id.z4rtd2_spInputFailEvent_2);

        spInputType3 = findViewById(R.id.z4rtd2_spInputType_3);
        spUm3        = findViewById(R.id.z4rtd2_spInputTypeUM_3);
        sp3Wire3     = findViewById(R.id.z4rtd2_sp3Wire_3);
        spFilter3    = findViewById(R.id.z4rtd2_spFiltering_3);
        spFailAction3= findViewById(R.id.z4rtd2_spInputFailEvent_3);

        spInputType4 = findViewById(R.id.z4rtd2_spInputType_4);
        spUm4        = findViewById(R.id.z4rtd2_spInputTypeUM_4);
        sp3Wire4     = findViewById(R.id.z4rtd2_sp3Wire_4);
        spFilter4    = findViewById(R.id.z4rtd2_spFiltering_4);
        spFailAction4= findViewById(R.id.z4rtd2_spInputFailEvent_4);

        spLineFreq       = findViewById(R.id.z4rtd2_spLine_frequency);
        spFloatPointType = findViewById(R.id.z4rtd2_spFloating_point_type);
        spModBusConfig   = findViewById(R.id.z4rtd2_spModbus_config);
        spBaudRate       = findViewById(R.id.z4rtd2_spBaud_rate);
        spParity         = findViewById(R.id.z4rtd2_spParity_bit);

        // The dip switch panel on the config pages, driven by spModBusConfigChange; the start page
        // panel is a separate view found in onCreate.
        dipSwitchesView  = findViewById(R.id.z4rtd2_ds_finally);
    }

    private void setListener(){
        // Both losing focus and pressing Done lead to validateEditTextValue, so a value is clamped
        // and tagged either way.
        etSafetyValue1.setOnFocusChangeListener(etFocusChange);
        etSafetyValue2.setOnFocusChangeListener(etFocusChange);
        etSafetyValue3.setOnFocusChangeListener(etFocusChange);
        etSafetyValue4.setOnFocusChangeListener(etFocusChange);
        etMudBusAddress.setOnFocusChangeListener(etFocusChange);
        etAnswareDelay.setOnFocusChangeListener(etFocusChange);

        etSafetyValue1.setOnEditorActionListener(etImeActionPressed);
        etSafetyValue2.setOnEditorActionListener(etImeActionPressed);
        etSafetyValue3.setOnEditorActionListener(etImeActionPressed);
        etSafetyValue4.setOnEditorActionListener(etImeActionPressed);
        etMudBusAddress.setOnEditorActionListener(etImeActionPressed);
        etAnswareDelay.setOnEditorActionListener(etImeActionPressed);

        //Spinners
        spFilter1.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_filtering,
                        R.layout.spinner_two_line_layout));

        // All four filter spinners, all four fail-action spinners and the float point spinner get
        // adapters in this method; each set of spinners shares one string array.
        spFilter2.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_filtering,
                        R.layout.spinner_two_line_layout));

        spFilter3.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_filtering,
                        R.layout.spinner_two_line_layout));

        spFilter4.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_filtering,
                        R.layout.spinner_two_line_layout));

        spFailAction1.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_input_fail_event,
                        R.layout.spinner_two_line_layout));

        spFailAction2.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_input_fail_event,
                        R.layout.spinner_two_line_layout));

        spFailAction3.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_input_fail_event,
                        R.layout.spinner_two_line_layout));

        spFailAction4.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_input_fail_event,
                        R.layout.spinner_two_line_layout));

        spFloatPointType.setAdapter(
                ArrayAdapter.createFromResource(
                        this,
                        R.array.z4rtd2_floating_point_type,
                        R.layout.spinner_two_line_layout));

        // One listener serves all four inputs and tells the channels apart by spinner id; the same
        // holds for the fail-action listener below.
        spInputType1.setOnItemSelectedListener(spInputTypeChange);
        spInputType2.setOnItemSelectedListener(spInputTypeChange);
        spInputType3.setOnItemSelectedListener(spInputTypeChange);
        spInputType4.setOnItemSelectedListener(spInputTypeChange);

        spFailAction1.setOnItemSelectedListener(spFailEventChange);
        spFailAction2.setOnItemSelectedListener(spFailEventChange);
        spFailAction3.setOnItemSelectedListener(spFailEventChange);
        spFailAction4.setOnItemSelectedListener(spFailEventChange);

        spModBusConfig.setOnItemSelectedListener(spModBusConfigChange);
    }

    /**
     * Clamps the field to its range and rewrites it, storing the result as the Integer tag. The
     * default range is -32000..32000, the Modbus address 1..252 and the reply delay 0..255.
     */
    private void validateEditTextValue(EditText et){
        int num = 0,
                min = -32000,
                max = 32000;
        switch (et.getId()) {
            case R.id.z4rtd2_etModbus_address:
                min = 1;
                max = 252;
                break;

            case R.id.z4rtd2_etAnsware_delay:
                min = 0;
                max = 255;
                break;
        }
        try {
            // Empty, non-numeric or out-of-int text such as "99999999999" throws, leaves num at 0
            // and is then clamped. An empty address becomes 1, while an empty safety value becomes
            // 0.
            num = Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // For example, "40000" in a safety field becomes 32000 and "300" in the delay field
        // becomes 255.
        num = num < min ? min : num;
        num = num > max ? max : num;

        et.setText(String.format(
                Locale.getDefault(),
                INT_FORMAT,
                num));
        // The tag is what getConfiguration reads, so the saved value always matches the clamped
        // text.
        et.setTag(num);
    }

    /**
     * Writes the screen into the singleton's existing config object in place and returns that same
     * object. Spinners are stored by position index, not by label.
     */
    private ModbusForZ4rtd2.Configuration getConfiguration(){
        ModbusForZ4rtd2.Configuration z4rtd2Conf =
                ModbusForZ4rtd2.getIstance().getConfig();

        // The note field is looked up through context on each call; it is not cached by finds.
        z4rtd2Conf.note       = ((EditText) ((AppCompatActivity)context).findViewById(R.id.et_note)).getText().toString();

        z4rtd2Conf.inputType1 = spInputType1.getSelectedItemPosition();
        z4rtd2Conf.um1        = spUm1.getSelectedItemPosition();
        z4rtd2Conf.threeWire1 = sp3Wire1.getSelectedItemPosition();
        z4rtd2Conf.filter1    = spFilter1.getSelectedItemPosition();
        z4rtd2Conf.failAction1= spFailAction1.getSelectedItemPosition();
        // The cast needs an Integer tag; a field that was never validated or filled by
        // modbusToDisplay has none.
        z4rtd2Conf.failValue1 = ((int) etSafetyValue1.getTag());

        z4rtd2Conf.inputType2 = spInputType2.getSelectedItemPosition();
        z4rtd2Conf.um2        = spUm2.getSelectedItemPosition();
        z4rtd2Conf.threeWire2 = sp3Wire2.getSelectedItemPosition();
        z4rtd2Conf.filter2    = spFilter2.getSelectedItemPosition();
        z4rtd2Conf.failAction2= spFailAction2.getSelectedItemPosition();
        z4rtd2Conf.failValue2 = ((int) etSafetyValue2.getTag());

        z4rtd2Conf.inputType3 = spInputType3.getSelectedItemPosition();
        z4rtd2Conf.um3        = spUm3.getSelectedItemPosition();
        z4rtd2Conf.threeWire3 = sp3Wire3.getSelectedItemPosition();
        z4rtd2Conf.filter3    = spFilter3.getSelectedItemPosition();
        z4rtd2Conf.failAction3= spFailAction3.getSelectedItemPosition();
        z4rtd2Conf.failValue3 = ((int) etSafetyValue3.getTag());

        z4rtd2Conf.inputType4 = spInputType4.getSelectedItemPosition();
        z4rtd2Conf.um4        = spUm4.getSelectedItemPosition();
        z4rtd2Conf.threeWire4 = sp3Wire4.getSelectedItemPosition();
        z4rtd2Conf.filter4    = spFilter4.getSelectedItemPosition();
        z4rtd2Conf.failAction4= spFailAction4.getSelectedItemPosition();

        z4rtd2Conf.failValue4 = ((int) etSafetyValue4.getTag());

        z4rtd2Conf.lineFreq   = spLineFreq.getSelectedItemPosition();
        z4rtd2Conf.floatPointType  = spFloatPointType.getSelectedItemPosition();
        z4rtd2Conf.modbusConf      = spModBusConfig.getSelectedItemPosition();
        z4rtd2Conf.modAddress = ((int) etMudBusAddress.getTag());
        z4rtd2Conf.modBaud    = spBaudRate.getSelectedItemPosition();
        z4rtd2Conf.modParity  = spParity.getSelectedItemPosition();

        z4rtd2Conf.modDelay   = ((int)etAnswareDelay.getTag());

        // The returned object is the one held by the singleton, so later edits through either
        // reference affect the same config.
        return z4rtd2Conf;
    }

    /**
     * Paints a configuration onto the screen and moves mainFlipper to the config pages. It is
     * static and takes a context, so the file dialog, the config buttons and HandleResponseRC can
     * all call it.
     */
    private static void modbusToDisplay(final Context context, final ModbusForZ4rtd2 modbus){
        // A null context skips the update entirely.
        if(context == null)
            return;
        final AppCompatActivity activity = ((AppCompatActivity)context);
        // The work is posted with runOnUiThread so the view updates run on the UI thread,
        // whichever thread the caller is on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ModbusForZ4rtd2.Configuration zc = modbus.getConfig();
                // setSelection on a spinner triggers its item-selected listener, so loading a
                // config also enables or disables channels, shows or hides safety rows and sets
                // the dip switches.
                try {
                    ((EditText)activity.findViewById(R.id.et_note)).setText(zc.note);

                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputType_1))
                            .setSelection(zc.inputType1);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputTypeUM_1))
                            .setSelection(zc.um1);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_sp3Wire_1))
                            .setSelection(zc.threeWire1);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spFiltering_1))
                            .setSelection(zc.filter1);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputFailEvent_1))
                            .setSelection(zc.failAction1);

                    final EditText etSafetyValue1 = activity.findViewById(R.id.z4rtd2_safety_value_1);
                    etSafetyValue1.setText(String.format(
                            Locale.getDefault(),
                            INT_FORMAT,
                            zc.failValue1));
                    // Each numeric field gets a tag as well as text, so getConfiguration works
                    // straight after a load without any field being edited.
                    etSafetyValue1.setTag(zc.failValue1);

                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputType_2))
                            .setSelection(zc.inputType2);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputTypeUM_2))
                            .setSelection(zc.um2);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_sp3Wire_2))
                            .setSelection(zc.threeWire2);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spFiltering_2))
                            .setSelection(zc.filter2);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputFailEvent_2))
                            .setSelection(zc.failAction2);
                    final EditText etSafetyValue2 = activity.findViewById(R.id.z4rtd2_safety_value_2);
                    etSafetyValue2.setText(String.format(
                            Locale.getDefault(),
                            INT_FORMAT,
                            zc.failValue2));
                    etSafetyValue2.setTag(zc.failValue2);

                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputType_3))
                            .setSelection(zc.inputType3);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputTypeUM_3))
                            .setSelection(zc.um3);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_sp3Wire_3))
                            .setSelection(zc.threeWire3);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spFiltering_3))
                            .setSelection(zc.filter3);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputFailEvent_3))
                            .setSelection(zc.failAction3);
                    final EditText etSafetyValue3 = activity.findViewById(R.id.z4rtd2_safety_value_3);
                    etSafetyValue3.setText(String.format(
                            Locale.getDefault(),
                            INT_FORMAT,
                            zc.failValue3));
                    etSafetyValue3.setTag(zc.failValue3);

                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputType_4))
                            .setSelection(zc.inputType4);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputTypeUM_4))
                            .setSelection(zc.um4);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_sp3Wire_4))
                            .setSelection(zc.threeWire4);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spFiltering_4))
                            .setSelection(zc.filter4);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spInputFailEvent_4))
                            .setSelection(zc.failAction4);
                    final EditText etSafetyValue4 = activity.findViewById(R.id.z4rtd2_safety_value_4);
                    etSafetyValue4.setText(String.format(
                            Locale.getDefault(),
                            INT_FORMAT,
                            zc.failValue4));
                    etSafetyValue4.setTag(zc.failValue4);

                    ((Spinner)activity.findViewById(R.id.z4rtd2_spLine_frequency))
                            .setSelection(zc.lineFreq);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spFloating_point_type))
                            .setSelection(zc.floatPointType);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spModbus_config))
                            .setSelection(zc.modbusConf);

                    final EditText etMudBusAddress= activity.findViewById(R.id.z4rtd2_etModbus_address);
                    etMudBusAddress.setText(String.format(
                            Locale.getDefault(),
                            INT_FORMAT,
                            zc.modAddress));
                    etMudBusAddress.setTag(zc.modAddress);

                    ((Spinner)activity.findViewById(R.id.z4rtd2_spBaud_rate))
                            .setSelection(zc.modBaud);
                    ((Spinner)activity.findViewById(R.id.z4rtd2_spParity_bit))
                            .setSelection(zc.modParity);
                    final EditText etAnswareDelay = activity.findViewById(R.id.z4rtd2_etAnsware_delay);
                    etAnswareDelay.setText(String.format(
                            Locale.getDefault(),
                            INT_FORMAT,
                            zc.modDelay));
                    etAnswareDelay.setTag(zc.modDelay);

                    ViewFlipper viewFlipper = activity.findViewById(R.id.main_flipView);
                    // The flip happens only after every field is filled; if a view lookup throws,
                    // the remaining fields and the page switch are skipped.
                    viewFlipper.setDisplayedChild(1);

                } catch (NullPointerException e) {
                    // Catching here stops a missing view from ending the posted runnable with an
                    // exception.
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendConfiguration(){
        UsbHolder ush = UsbHolder.getIstance(context);
        // When the port check fails nothing else happens: no dialog is shown and no thread is
        // started.
        if(!ush.testPort(Z4RTD2.BAUD_RATE))
            return;
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.sending));
        // Not cancelable, so only the handler's dismiss closes it once the device replies.
        pd.setCancelable(false);
        pd.show();

        // The handler is created here on the UI thread, while the exchange runs on the new thread
        // below.
        HandleResponseRC hr = new HandleResponseRC(context);
        // Both objects get the port for the same BAUD_RATE that was just tested.
        ComunicationForZ4rtd2 comunicationF = new ComunicationForZ4rtd2(ush.getPort(Z4RTD2.BAUD_RATE), hr);
        new Thread(comunicationF.getRunnableWriteConfig()).start();
    }

    private void readConfiguration(){
        UsbHolder ush = UsbHolder.getIstance(context);
        // Same guard and dialog as sendConfiguration, but the runnable reads the configuration,
        // and HandleResponseRC paints it on success.
        if(!ush.testPort(Z4RTD2.BAUD_RATE))
            return;
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        HandleResponseRC hr = new HandleResponseRC(context);
        ComunicationForZ4rtd2 comunicationF = new ComunicationForZ4rtd2(ush.getPort(Z4RTD2.BAUD_RATE), hr);
        new Thread(comunicationF.getRunnableReadConfig()).start();
    }

    private void testConfiguration(){
        UsbHolder ush = UsbHolder.getIstance(context);
        if(!ush.testPort(Z4RTD2.BAUD_RATE)) {
            // No test starts, so the guard is cleared and the test page left here.
            inTestConfig = false;
            // Called directly because this method runs from a click on the UI thread.
            new StopTestConfig(context).run();
            return;
        }
        // HandleResponseTC dismisses this dialog when the pre-test step fails or when the test
        // result arrives.
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        // The handler looks up the test page views in its constructor, so it must be built after
        // onCreate has inflated that page, which holds here.
        HandleResponseTC hr = new HandleResponseTC(context);
        ComunicationForZ4rtd2 comunication = new ComunicationForZ4rtd2(ush.getPort(Z4RTD2.BAUD_RATE), hr);
        // Test readings and progress come back to the handler as messages, with the result object
        // in msg.obj.
        new Thread(comunication.getRunnableReadTestConf()).start();
    }

    /*--------------------------------------------------------------------------------------------*/

    private static class HandleResponseRC extends Handler {
        /**
         * Handles the reply to both a configuration read and a configuration write. The context
         * must be this activity, because it is cast to Z4RTD2 to reach the progress dialog.
         */
        private final Context context;
        HandleResponseRC(Context context){
            this.context = context;
        }
        /**
         * Every reply dismisses the dialog and closes the port, then shows either the read data or
         * a toast.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(context == null)
                return;
            ProgressDialog pd = ((Z4RTD2)context).getProgressDialog();
            if(pd != null)
                pd.dismiss();
            // The port is closed after every reply, whether the result is success or failure, so
            // each exchange opens its own port.
            UsbHolder.getIstance(context).closePort();
            // 98: read response, 100: success
            if(msg.arg1 == H_MSG_READ){
                // On a successful read the singleton already holds the device's values, so
                // painting them is all that is left.
                if(msg.arg2 == H_MSG_OK) {
                    ModbusForZ4rtd2 m = ModbusForZ4rtd2.getIstance();
                    modbusToDisplay(context, m);
                }
                else{
                    ((Z4RTD2)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            else{
                // Any message that is not a read result is treated as a write result; arg2 alone
                // picks the success or the error toast.
                final int arg2 = msg.arg2;
                ((Z4RTD2)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, arg2 == H_MSG_OK ?
                                R.string.success : R.string.errorWrite, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Drives the test page. It resolves the per-channel views once, fills labels and units from
     * the pre-test message, moves the progress bar, and paints readings and fail states from the
     * result message.
     */
    private static class HandleResponseTC extends Handler {
        private final Context context;
        private ModbusForZ4rtd2.TestConfiguration tc;
        /**
         * Per-channel unit labels. They are filled by the pre-test message and appended to the
         * readings, so a result arriving before that message would show null units.
         */
        private final String[] um = new String[4];
        private final LinearLayout[] llInput    = new LinearLayout[4];
        private final TextView[] inputType      = new TextView[4];
        private final TextView[] inputMeas      = new TextView[4];
        private final TextView[] inputWire      = new TextView[4];
        private final TextView[] failSensor     = new TextView[4];
        private final TextView[] failChannel    = new TextView[4];
        /**
         * Updated with each progress message; its scale is whatever the layout sets.
         */
        private final ProgressBar pBar;
        /**
         * Colours for a fail indicator that is set and one that is clear.
         */
        private final int failOnColor,
                          failOffColor;
        HandleResponseTC(Context context){
            this.context = context;

            final AppCompatActivity activity = ((AppCompatActivity)context);

            pBar         = activity.findViewById(R.id.tc_progressBar);

            int[] llInputId= new int[]{
                    R.id.z4rt2_tc_ll_input1,
                    R.id.z4rt2_tc_ll_input2,
                    R.id.z4rt2_tc_ll_input3,
                    R.id.z4rt2_tc_ll_input4
            };
            int[] inputTypeId = new int[]{
                    R.id.z4rt2_tc_input1,
                    R.id.z4rt2_tc_input2,
                    R.id.z4rt2_tc_input3,
                    R.id.z4rt2_tc_input4
            };
            int[] inputMeasId = new int[]{
                    R.id.z4rt2_tc_meas1,
                    R.id.z4rt2_tc_meas2,
                    R.id.z4rt2_tc_meas3,
                    R.id.z4rt2_tc_meas4
            };
            int[] inputWireId = new int[]{
                    R.id.z4rt2_tc_wire_res1,
                    R.id.z4rt2_tc_wire_res2,
                    R.id.z4rt2_tc_wire_res3,
                    R.id.z4rt2_tc_wire_res4
            };
            int[] failSensorId = new int[]{
                    R.id.z4rt2_tc_sensor_fail1,
                    R.id.z4rt2_tc_sensor_fail2,
                    R.id.z4rt2_tc_sensor_fail3,
                    R.id.z4rt2_tc_sensor_fail4
            };
            int[] failChannelId = new int[]{
                    R.id.z4rt2_tc_channel_fail1,
                    R.id.z4rt2_tc_channel_fail2,
                    R.id.z4rt2_tc_channel_fail3,
                    R.id.z4rt2_tc_channel_fail4
            };

            // One pass per input fills all six view arrays at the same index, so index i refers to
            // input i+1 in each of them.
            for(int i = 0; i < 4; i++){
                llInput     [i] = activity.findViewById(llInputId[i]);
                inputType   [i] = activity.findViewById(inputTypeId[i]);
                inputMeas   [i] = activity.findViewById(inputMeasId[i]);
                inputWire   [i] = activity.findViewById(inputWireId[i]);
                failSensor  [i] = activity.findViewById(failSensorId[i]);
                failChannel [i] = activity.findViewById(failChannelId[i]);
            }
            failOnColor  = ContextCompat.getColor(context, R.color.allarms);
            failOffColor = ContextCompat.getColor(context, R.color.actionbar_background_disable);
        }
        @Override
        public void handleMessage(Message msg) {
            // Cleared on every message, including progress updates, so a new test can start as
            // soon as the first reply arrives.
            inTestConfig = false;
            // The three checks below are separate ifs, but arg1 can match at most one of them.
            if(context == null)
                return;

            // 96: input info, 100: success
            if(msg.arg1 == H_MSG_READ_PRE_TEST_CONFIG){
                if(msg.arg2 == H_MSG_OK){
                    final AppCompatActivity activity = ((AppCompatActivity)context);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses whatever config the singleton holds now; starting a test does
                            // not call getConfiguration, so screen edits not yet saved, sent or
                            // loaded are not in it.
                            ModbusForZ4rtd2.Configuration config = ModbusForZ4rtd2.getIstance().getConfig();
                            int[] inTy = config.getInputType();
                            int[] um   = config.getUM();
                            String[] sInTy = context
                                    .getResources()
                                    .getStringArray(R.array.z4rtd2_input_type);
                            String[] sUM   = context
                                    .getResources()
                                    .getStringArray(R.array.z4rtd2_input_type_UM);
                            String sInput = context
                                    .getString(R.string.z4rtd2_input);
                            int limit = inputType.length;
                            for(int i = 0; i < limit; i++){
                                // Argument positions differ from their order: %1 is the label, %3
                                // the channel number and %2 the type name. For i = 1 this gives
                                // "<label> 2 - (<type>)".
                                String s = String.format(
                                        Locale.getDefault(),
                                        "%1$s %3$d - (%2$s)",
                                        sInput,
                                        sInTy[inTy[i]],
                                        i+1);
                                inputType[i].setText(s);
                                // Input type index 0 hides the whole channel row, matching the
                                // config page, where type 0 disables that channel's controls.
                                llInput[i].setVisibility(inTy[i] == 0 ? View.GONE : View.VISIBLE);
                                // Looks up the unit label by each channel's stored index.
                                HandleResponseTC.this.um[i] = sUM[um[i]];
                            }
                        }
                    });

                }else{
                    ((Z4RTD2)context).getProgressDialog().dismiss();
                    // The dialog is dismissed first; haltTestConfig then raises the stop flag and
                    // posts the page change.
                    haltTestConfig();
                }
            }
            // 95: progress update
            if(msg.arg1 == H_MSG_READ_PROGRESS_TEST_CONFIG) {
                // arg2 carries the progress value itself, not a status code.
                final int progress = msg.arg2;
                final AppCompatActivity activity = ((AppCompatActivity)context);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar.setProgress(progress);
                    }
                });
            }
            // 97: test result, 101: error
            if(msg.arg1 == H_MSG_READ_TEST_CONFIG){
                ((Z4RTD2)context).getProgressDialog().dismiss();
                // An error result stops the test just as a failed pre-test step does; any other
                // arg2 is taken as carrying readings in msg.obj.
                if(msg.arg2 == H_MSG_NO){
                    haltTestConfig();
                }
                else {
                    // Kept in a field so the posted runnable reads the latest result.
                    tc = (ModbusForZ4rtd2.TestConfiguration) msg.obj;
                    final AppCompatActivity activity = ((AppCompatActivity)context);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i = 0; i < inputMeas.length; i++){
                                // Two decimals in the default locale, for example 12.345 prints as
                                // "12.35" followed by the unit, with a comma as separator in
                                // locales that use one.
                                inputMeas[i].setText(String.format(
                                        Locale.getDefault(),
                                        "%1$.2f %2$s",
                                        tc.measure[i],
                                        um[i]));
                                // Wire resistance is printed as a whole number of milliohms.
                                inputWire[i].setText(String.format(
                                        Locale.getDefault(),
                                        "%1$d mOHM",
                                        tc.wireResistance[i]));
                                // Each channel gets two indicators, coloured by the sensor and
                                // channel fail flags.
                                failSensor[i].setBackgroundColor(
                                        tc.failSensor[i] ? failOnColor : failOffColor);
                                failChannel[i].setBackgroundColor(
                                        tc.failChannel[i] ? failOnColor : failOffColor);
                            }
                        }
                    });
                }
            }
        }

        private void haltTestConfig(){
            // Raises the same stop flag that the test page's back button raises, then posts the UI
            // reset instead of running it, so it can be called from inside handleMessage.
            ModbusForZ4rtd2.getIstance().setStopTestConfig(true);
            StopTestConfig stop = new StopTestConfig(context);
            ((AppCompatActivity)context).runOnUiThread(stop);
        }
    }

    /**
     * Resets the screen after a test. It must run on the UI thread with this activity as context:
     * it clears keep-screen-on, restores the instrument name as the title and shows the start
     * page. It does not touch inTestConfig.
     */
    public static class StopTestConfig implements Runnable {

        private Context context;
        StopTestConfig(Context context){
            this.context = context;
        }

        @Override
        public void run() {
            AppCompatActivity activity = ((AppCompatActivity)context);
            // Undoes the flag set by clickTestConfig and onResume.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                // If no instrument matches INSTRUMENT_NUM, the test title stays in place while the
                // start page is shown.
                InstrumentList.Instrument instrument = InstrumentList.getInstrument(context, Z4RTD2.INSTRUMENT_NUM);
                if(instrument != null)
                    ab.setTitle(instrument.getName());
            }
            ((ViewFlipper)activity.findViewById(R.id.main_flipView)).setDisplayedChild(0);
        }
    }
}
