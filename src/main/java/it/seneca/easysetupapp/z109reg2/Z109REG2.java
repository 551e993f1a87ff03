/*
 * Runs a configuration screen for a family of Z109 signal converters whose model is chosen by the
 * "extraFlag" extra. It offers a start page with several choices: a new configuration, one read
 * from a file, one read from the device over USB serial, or a live test. A paged form holds the
 * settings. Form contents move through the ModbusForZ109Reg2 singleton: getConfiguration copies
 * the widgets into it, and modbusToDisplay copies it back. Reads, writes and tests run on
 * background threads built by ComunicationForZ109REG2, which report back to HandleResponseRC or
 * HandleResponseTC; these close the progress dialog kept in pd and update the UI on the UI thread.
 * The type spinners set static limits, units and formats, and the changeValue focus listener later
 * reads them to bound and reformat what the user typed.
 */
package it.seneca.easysetupapp.z109reg2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

/**
 * Activity that shares its state with its static nested handlers and runnables through static
 * fields. Each onCreate overwrites those fields, so the last created instance's device, model and
 * limits are the ones in effect for every reader.
 */
public class Z109REG2 extends AppCompatActivity implements ComunicationHandleMSG{

    /**
     * Holds this activity itself, set in onCreate. Listeners and handlers cast it back to
     * AppCompatActivity or Z109REG2 to reach views and the progress dialog.
     */
    private Context context;

    /**
     * Public statics read outside the instance: StopTestConfig rebuilds the action bar title from
     * INSTRUMENT_NUM, and onResume passes MACHINE_ID to UsbHolder.testPort.
     */
    public static int MACHINE_ID;
    public static int INSTRUMENT_NUM;
    /**
     * Baud rate for every port test and port fetch in this screen; it is 9600 when the starting
     * intent has no "baudRate" extra.
     */
    private static int BAUD_RATE;
    private String nameInstrument;
    /**
     * A View visibility value taken from the intent and applied as it stands to the
     * test-configuration row of the start page; it defaults to View.GONE, which hides the row.
     */
    private static int TEST_CONFIG_VISIBLE;
    /**
     * Extension filter passed to the open and save dialogs and to ShareConfigFile.
     */
    private String fileExtencion;
    /**
     * Model code from the "extraFlag" extra. It selects the input-type arrays in finds, drives the
     * position-to-id mapping in getIdOfPosition and getPositionFromId, and decides whether
     * clickNavBut skips page 3. Any value other than the three named models falls to the Z109REG2
     * branches.
     */
    private static int DEVICE_MODEL;

    /**
     * Model codes compared against DEVICE_MODEL; 0 is also the default when the extra is missing.
     */
    public static final int DEVICE_Z109REG2 = 0;
    public static final int DEVICE_Z109UI2 = 1;
    public static final int DEVICE_Z109PT2 = 2;
    public static final int DEVICE_Z109TC2 = 3;

    /**
     * Format patterns for String.format; for example "%.2f" turns 10.5f into "10.50" and "%.0f"
     * turns 12.6f into "13". The decimal separator follows the default locale.
     */
    public static final String ONE_DECIMAL_FORMAT = "%.1f"; //$NON-NLS-$
    public static final String TWO_DECIMAL_FORMAT = "%.2f"; //$NON-NLS-$
    public static final String THREE_DECIMAL_FORMAT = "%.3f"; //$NON-NLS-$
    public static final String NO_DECIMAL_FORMAT = "%.0f"; //$NON-NLS-$
    /**
     * At least one digit with no padding beyond that: 7 gives "7" and 1500 gives "1500".
     */
    public static final String INT_FORMAT = "%01d"; //$NON-NLS-$

    //--------------------------------------------------------------------------------------------------------
    //INIZIO DEFINIZIONE VARIABILI NECESSARIE PER FLIPPER DI CONFIGURAZIONE
    //--------------------------------------------------------------------------------------------------------

    private ViewFlipper mainFlipper;
    /**
     * Inner flippers filled by Selector.initViewPages: configFlipper holds the form pages listed
     * in layoutIds, and testConfigFlipper holds the single test page.
     */
    private ViewFlipper configFlipper;
    private ViewFlipper testConfigFlipper;
    /**
     * navBack and navTestBack are also clicked from onBackPressed, so hardware back goes through
     * the same code as the on-screen buttons.
     */
    private Button navBack;
    private Button navNext;
    private Button butTest;
    private Button butSend;
    private Button butLoad;
    private Button navTestBack;

    /**
     * The order here is the page index used by clickNavBut. Index 3 is skipped for every model
     * except Z109REG2, by jumping between 2 and 4 in both directions, so inserting or moving a
     * page changes which page gets skipped.
     */
    private final int[] layoutIds = {
            R.layout.note_config_page,
            R.layout.z109reg_bp_config1,
            R.layout.z109reg_bp_config2,
            R.layout.z109reg2_config2b,
            R.layout.z109reg_bp_config3,
            R.layout.last_config_page
    };

    /**
     * One page only; the test screen shows live values from HandleResponseTC rather than stepping
     * through pages.
     */
    private final int[] testConfigLayoutIds = {
            R.layout.z109reg_bp_test_config
    };

    //--------------------------------------------------------------------------------------------------------
    //FINE DEFINIZIONE VARIABILI NECESSARIE PER FLIPPER DI CONFIGURAZIONE
    //--------------------------------------------------------------------------------------------------------

    private static boolean inTestConfig = false;

    /**
     * Mirrors port availability onto the three device buttons (load, send, test) and the cable
     * label whenever a "UsbDeviceDetector" broadcast arrives. It is registered in onCreate after
     * finds has assigned those buttons and unregistered in onDestroy.
     */
    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("UsbDeviceDetector".equals(action)) { //$NON-NLS-$
                // A broadcast without the extra counts as no port, which disables the buttons.
                boolean isActive = intent.getBooleanExtra("portIsAvalaible", false); //$NON-NLS-$

                butLoad.setEnabled(isActive);
                butSend.setEnabled(isActive);
                butTest.setEnabled(isActive);
                Selector.changeLabelCable(context, isActive);
            }
        }
    };

    /**
     * Most recent progress dialog. Each read, send or test replaces it, and the handlers reach it
     * through getProgressDialog to dismiss it when a reply comes back.
     */
    private ProgressDialog pd;

    /**
     * Returns null until the first device operation has created a dialog.
     */
    public ProgressDialog getProgressDialog(){
        return pd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies main_flipView and the two inner flippers that initViewPages fills
        // with the page layouts.
        setContentView(R.layout.first_config_page);

        context = this;

        Intent intent = getIntent();

        // Intent extras are copied into statics, each with a default used when the caller leaves
        // it out.
        MACHINE_ID = intent.getIntExtra("machineID", 0); //$NON-NLS-$
        INSTRUMENT_NUM = intent.getIntExtra("instrumentNUM", 0); //$NON-NLS-$
        BAUD_RATE = intent.getIntExtra("baudRate", 9600); //$NON-NLS-$
        TEST_CONFIG_VISIBLE = intent.getIntExtra("testConfigVisible", View.GONE); //$NON-NLS-$
        fileExtencion = intent.getStringExtra("fileExtencion"); //$NON-NLS-$
        DEVICE_MODEL = intent.getIntExtra("extraFlag", 0); //$NON-NLS-$

        ActionBar actionBar = getSupportActionBar();

        // The instrument name is reused for the title, button labels, the document list, and the
        // open, save and share dialogs.
        nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();

        actionBar.setTitle(nameInstrument);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mainFlipper = (ViewFlipper) findViewById(R.id.main_flipView);
        // Start on the first child of the main flipper, the page with the start choices; the form
        // is child 1 and the test page is the last child.
        mainFlipper.setDisplayedChild(0);
        configFlipper = Selector.initViewPages(context,
                (ViewFlipper) findViewById(R.id.mpv_viewFlipper), layoutIds);
        testConfigFlipper = Selector.initViewPages(context,
                (ViewFlipper) findViewById(R.id.mtpv_viewFlipper), testConfigLayoutIds);
        // Shows or hides the test row with the visibility value passed in the intent.
        findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);
        ((TextView) findViewById(R.id.mcl_tvLoadFromDevice)).setText(getString(R.string.loadConfigurationFD) + " " + nameInstrument); //$NON-NLS-$
        ((TextView) findViewById(R.id.butSend_desc)).setText(getString(R.string.but_desc_send_config) + " " + nameInstrument); //$NON-NLS-$
        ((Button) findViewById(R.id.mcl_loadConfigFD)).setText(getString(R.string.loadConfigurationFD) + " " + nameInstrument); //$NON-NLS-$
        ((Button) findViewById(R.id.mcl_shareConfigFF)).setOnClickListener(new ShareConfigFile(this, nameInstrument, fileExtencion));

        // finds looks up buttons and form fields by id and attaches listeners, so it runs after
        // initViewPages has put the pages into the flippers.
        finds();
        // Registered only after finds, because onReceive writes to butLoad, butSend and butTest,
        // which are null before finds assigns them.
        registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector")); //$NON-NLS-$
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The port is retested on every resume; HandleTestPort receives the three device buttons
        // so it can enable or disable them.
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        usbHolder.testPort(MACHINE_ID, new UsbHolder.HandleTestPort(context, butLoad, butSend, butTest), BAUD_RATE);

        // If the activity resumes while the test page is showing, the keep-screen-on flag is set
        // again; StopTestConfig clears it when the test ends.
        if(mainFlipper.getDisplayedChild() == mainFlipper.getChildCount() - 1){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity from the start page, stops the test from the test page, and
        // otherwise steps back one form page through clickNavBut.
        if(mainFlipper.getDisplayedChild() == 0){
            finish();
        }
        else if(mainFlipper.getDisplayedChild() == mainFlipper.getChildCount() - 1){
            navTestBack.performClick();
        }
        else {
            navBack.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the singleton means the next opening of this screen does not inherit this
        // session's configuration.
        unregisterReceiver(onUSBStatus);
        ModbusForZ109Reg2.getIstance().clear();
    }


    /**
     * Attaches every click, focus, text and selection listener, and loads the input-type list and
     * its per-type limits for the current DEVICE_MODEL.
     */
    private void finds(){
        //Primo Layout
        findViewById(R.id.mcl_newConfig).setOnClickListener(clickConfig);
        // The start-page buttons all share clickConfig, which switches on the view id.
        findViewById(R.id.mcl_loadConfigFF).setOnClickListener(clickConfig);
        butLoad = ((Button) findViewById(R.id.mcl_loadConfigFD));
        butLoad.setOnClickListener(clickConfig);
        //Secondo Layout
        navNext = ((Button) findViewById(R.id.butNext));
        navNext.setOnClickListener(clickNavBut);
        navBack = ((Button) findViewById(R.id.butBack));
        navBack.setOnClickListener(clickNavBut);
        butSend = ((Button) findViewById(R.id.butSend));
        // Send and Save share clickSave, which copies the form into the singleton before either
        // action.
        butSend.setOnClickListener(clickSave);
        findViewById(R.id.butSave).setOnClickListener(clickSave);
        butTest = ((Button) findViewById(R.id.butTest));
        butTest.setOnClickListener(clickTestConfig);

        navTestBack = ((Button) findViewById(R.id.test_butBack));
        navTestBack.setOnClickListener(clickTestConfigNavBut);
        findViewById(R.id.test_butNext).setOnClickListener(clickTestConfigNavBut);

        // Builds the list of documents from the two resource arrays, which are read in parallel,
        // and adds its rows to mcl_listDocs.
        DocumentsListAdapter dla = new DocumentsListAdapter(context, nameInstrument,
                getResources().getStringArray(R.array.pdfs),
                getResources().getStringArray(R.array.pdfs_descriptions));
        dla.setParent((LinearLayout) findViewById(R.id.mcl_listDocs));

        //Terzo Layout
        ((EditText) findViewById(R.id.z109reg_bp_etStartScale)).addTextChangedListener(startScaleChange);
        ((EditText) findViewById(R.id.z109reg_bp_etEndScale)).addTextChangedListener(endScaleChange);

        // changeValue ignores whether focus was gained or lost, so each of these fields is bounded
        // and reformatted on every focus change.
        findViewById(R.id.z109reg_bp_etStartScale).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etEndScale).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etOutputEndScaleEnd).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etOutputEndScaleStart).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etOutputStartScaleEnd).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etOutputStartScaleStart).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etSecurityValue).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etNTCB).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg_bp_etNTCR25).setOnFocusChangeListener(changeValue);

        // Input-type spinner whose entries depend on the device model chosen below.
        Spinner spInputType = (Spinner) findViewById(R.id.z109reg_bp_spInputType);

        /*
        * Ora settiamo il Tipo di Ingresso a seconda della Macchina che stiamo utilizzando
         */
        int inputTypeId;

        // Each model has its own list of input types and matching minimum and maximum arrays.
        // inputTypeListener indexes inputMin and inputMax by spinner position, so they line up
        // entry by entry with the types list loaded here.
        switch (DEVICE_MODEL) {
            case DEVICE_Z109UI2:
                inputTypeId = R.array.z109ui2_input_type;

                inputMin = getResources().getIntArray(R.array.z109ui2_input_min);
                inputMax = getResources().getIntArray(R.array.z109ui2_input_max);
                break;
            case DEVICE_Z109PT2:
                inputTypeId = R.array.z109pt2_input_type;

                inputMin = getResources().getIntArray(R.array.z109pt2_input_min);
                inputMax = getResources().getIntArray(R.array.z109pt2_input_max);
                break;
            case DEVICE_Z109TC2:
                inputTypeId = R.array.z109tc2_input_type;

                inputMin = getResources().getIntArray(R.array.z109tc2_input_min);
                inputMax = getResources().getIntArray(R.array.z109tc2_input_max);
                break;
            case DEVICE_Z109REG2:
            default:
                inputTypeId = R.array.z109reg_bp_input_type;

                inputMin = getResources().getIntArray(R.array.z109reg_bp_input_min);
                inputMax = getResources().getIntArray(R.array.z109reg_bp_input_max);
                break;
        }

        // Labels for the input-type spinner for this model; getIdOfPosition turns a position in
        // this list into the shared input-type id.
        String[] types = getResources().getStringArray(inputTypeId);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
               android.R.layout.simple_spinner_dropdown_item,
                types);
        spInputType.setAdapter(adapter);

        spInputType.setOnItemSelectedListener(inputTypeListener);
        // The attach listener marks a spinner as freshly attached so that its next selection
        // callback revalidates the existing field text instead of loading defaults.
        spInputType.addOnAttachStateChangeListener(attachListener);

        Spinner spOutputType = (Spinner) findViewById(R.id.z109reg_bp_spOutputType);
        // The output-type spinner uses the same attach marking as the input-type spinner.
        spOutputType.setOnItemSelectedListener(outputTypeListener);
        spOutputType.addOnAttachStateChangeListener(attachListener);

        ((DipSwitchesView) findViewById(R.id.z109reg2_dipSwitchesView3)).setDipPosition(true, 0); //Uscita in tensione
        // The dip-switch section and its warning are always shown, starting in the voltage-output
        // state set just above.
        findViewById(R.id.z109reg2_warning_sw3).setVisibility(View.VISIBLE);
        findViewById(R.id.z109reg2_dip_switch_sw3_ll).setVisibility(View.VISIBLE);

        ((EditText) findViewById(R.id.z109reg_bp_etOutputEndScaleEnd)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ((EditText) findViewById(R.id.z109reg_bp_etOutputEndScaleStart)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ((EditText) findViewById(R.id.z109reg_bp_etOutputStartScaleEnd)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ((EditText) findViewById(R.id.z109reg_bp_etOutputStartScaleStart)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ((EditText) findViewById(R.id.z109reg_bp_etSecurityValue)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        //Z109REG2
        findViewById(R.id.z109reg2_etAlarmValue).setOnFocusChangeListener(changeValue);
        findViewById(R.id.z109reg2_etReturnValue).setOnFocusChangeListener(changeValue);
    }

    /**
     * Per-position input limits for the current model, loaded in finds and read in
     * inputTypeListener.
     */
    private int[] inputMin;
    private int[] inputMax;

    /**
     * Set by attachListener and checked once by the matching selection listener, which then resets
     * them. modbusToDisplay also sets them when it moves a spinner, so the values it has just
     * written are kept.
     */
    private boolean spInputTypeAttached = false;
    private boolean spOutputTypeAttached = false;

    /**
     * Bounds used by changeValue for the input start-scale and end-scale fields; inputTypeListener
     * replaces them from inputMin and inputMax.
     */
    private static int input_scale_min = -20000;
    private static int input_scale_max = 20000;

    /**
     * Output bounds for the output-scale fields; outputTypeListener sets the maximum to 10.5 for
     * voltage or 21 for current, and the minimum stays 0.
     */
    private static float output_scale_min = 0;
    private static float output_scale_max = 10.5f;

    /**
     * Bounds for the security (fault) value field; the maximum is 10 for voltage output or 20 for
     * current output.
     */
    private static float fault_scale_min = 0;
    private static float fault_scale_max = 10f;

    /**
     * Bounds for the alarm and return fields. These initial values match the mV input;
     * inputTypeListener changes them per input type.
     */
    private static float alarm_histery_min = -30000;
    private static float alarm_histery_max = 30000;

    /**
     * Unit labels and formats currently in effect. They are static, so they are shared with the
     * static modbusToDisplay and stay in place until a type spinner changes them.
     */
    private static String scaleInputUM = "mV"; //$NON-NLS-$
    private static String scaleOutputUM = "V"; //$NON-NLS-$
    private static String scaleInputFormat = NO_DECIMAL_FORMAT; //$NON-NLS-$
    private static String scaleOutputFormat = TWO_DECIMAL_FORMAT; //$NON-NLS-$

    /**
     * Maps a spinner position to the input-type id used to index the shared start and end scale
     * arrays and stored in config.inputType. For Z109PT2, position 2 gives id 5. For Z109TC2,
     * position 0 gives id 7. For Z109UI2, position 0 gives id 0 and every other position gives id
     * 2. For Z109REG2 and unknown models the id equals the position.
     */
    private static int getIdOfPosition(int position){
        if(DEVICE_MODEL == DEVICE_Z109UI2){
            if(position == 0) return 0;
            return 2;
        }
        if(DEVICE_MODEL == DEVICE_Z109PT2) return position + 3;
        if(DEVICE_MODEL == DEVICE_Z109TC2) return position + 7;

        return position;
    }

    /**
     * Turns a stored input-type id back into a spinner position for the current DEVICE_MODEL. For
     * Z109PT2 and Z109TC2 it subtracts the same offsets getIdOfPosition adds, e.g. TC2 id 9 ->
     * position 2. For Z109UI2, id 2 gives position 1 and every other id gives 0. For other models
     * the id is the position.
     */
    private static int getPositionFromId(int id){
        if(DEVICE_MODEL == DEVICE_Z109UI2){
            if(id == 2) return 1;
            return 0;
        }
        if(DEVICE_MODEL == DEVICE_Z109PT2) return id - 3;
        if(DEVICE_MODEL == DEVICE_Z109TC2) return id - 7;

        return id;
    }

    /**
     * Steps configFlipper one page at a time, hides page 3 from models other than Z109REG2, and
     * leaves the form for the start page when going back from page 0.
     */
    private View.OnClickListener clickNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The page index is read before any move, so every condition below refers to the page
            // shown when the button was pressed.
            int displayed = configFlipper.getDisplayedChild();
            int length = configFlipper.getChildCount();

            switch (v.getId()){
                case R.id.butNext:
                    if(displayed < length - 1){//Se la Configurazione non è ancora terminata
                        //Salta la pagina z109reg2_config2b per i modelli diversi dallo Z109REG2
                        boolean jump = DEVICE_MODEL != DEVICE_Z109REG2 & displayed == 2;

                        if(jump) configFlipper.setDisplayedChild(4);
                        else configFlipper.showNext();
                    }
                    // With six pages, length minus 2 is 4; a Next press from page 4 lands on the
                    // last page, so Next is disabled there.
                    if(displayed == length - 2) navNext.setEnabled(false);
                    break;
                case R.id.butBack:
                    // Leaving the last page turns Next back on.
                    if(displayed == length - 1) navNext.setEnabled(true);
                    if(configFlipper.getDisplayedChild() > 0){
                        // The mirror of the forward jump: models other than Z109REG2 go from page
                        // 4 straight back to page 2.
                        boolean jump = DEVICE_MODEL != DEVICE_Z109REG2 & displayed == 4;
                        if(jump) configFlipper.setDisplayedChild(2);
                        else configFlipper.showPrevious();
                    }
                    else mainFlipper.setDisplayedChild(0);

                    if(displayed == length - 1) navNext.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Stops a running test: the stop flag on the singleton is set first, then StopTestConfig runs
     * right away on the UI thread, since this is a click handler.
     */
    private View.OnClickListener clickTestConfigNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.test_butBack:
                    ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
                    modbus.setStopTestConfig(true);
                    StopTestConfig stop = new StopTestConfig(context);
                    stop.run();
                    break;
            }
        }
    };

    /**
     * Runnable that undoes what clickTestConfig set up: it clears the keep-screen-on flag, puts
     * the instrument name back as the title, and shows the start page. It is run directly from
     * click code and posted with runOnUiThread from haltTestConfig.
     */
    public static class StopTestConfig implements Runnable{

        private Context context;

        public StopTestConfig(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // The context must be an AppCompatActivity whose layout contains main_flipView.
            AppCompatActivity activity = ((AppCompatActivity) context);

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ActionBar actionBar = activity.getSupportActionBar();

            // The title is rebuilt from the static INSTRUMENT_NUM rather than from an instance
            // field, because this class is static.
            actionBar.setTitle(InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName());

            ((ViewFlipper)activity.findViewById(R.id.main_flipView)).setDisplayedChild(0);
        }
    }

    /**
     * Handles the three start-page choices: a new configuration, a read from the device, or an
     * import from a file.
     */
    private View.OnClickListener clickConfig = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.mcl_newConfig: //Crea una nuova configurazione
                    ModbusForZ109Reg2 mod = ModbusForZ109Reg2.getIstance();
                    // Clearing resets the singleton to its defaults before the first input type
                    // and its scale are set.
                    mod.clear();
                    // The cleared id 0 (mV) is not in the Z109PT2/Z109TC2 lists: start from the
                    // model's first input type and its default scale.
                    int firstId = getIdOfPosition(0);
                    mod.getConfig().inputType = firstId;
                    // Both scale arrays are indexed by input-type id, not by spinner position; for
                    // a Z109TC2, firstId 7 reads entry 7 of each array.
                    mod.getConfig().inputscaleBegin = Selector.validateString(getResources().getStringArray(R.array.z109reg_bp_input_start_scale)[firstId]);
                    mod.getConfig().inputscaleEnd = Selector.validateString(getResources().getStringArray(R.array.z109reg_bp_input_end_scale)[firstId]);
                    // Shows the new values and switches the main flipper to the form.
                    modbusToDisplay(context, mod);
                    break;
                case R.id.mcl_loadConfigFD:
                    // Reading starts from a cleared configuration; the background read fills the
                    // singleton, and HandleResponseRC shows it on success.
                    ModbusForZ109Reg2.getIstance().clear();
                    readConfiguration();
                    break;
                case R.id.mcl_loadConfigFF: //Importa una Configurazione da un file
                    final ModbusForZ109Reg2 m = ModbusForZ109Reg2.getIstance();
                    OpenFileDialog dialog = new OpenFileDialog(context, nameInstrument);
                    dialog.setTitle(R.string.select_configuration_file);
                    dialog.setFileFilter(fileExtencion);
                    dialog.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener(){
                        public void OnFileClicked(AlertDialog alertDialog, File file){
                            // The file text is parsed into a new Configuration, which then
                            // replaces the singleton's configuration.
                            String fileHeader = ReadAndWriteFiles.openConfigurationFile(file);
                            ModbusForZ109Reg2.Configuration config = ModbusForZ109Reg2.configurationFromString(fileHeader);

                            m.setConfig(config);

                            // modbusToDisplay goes through runOnUiThread; because this callback is
                            // already on the UI thread, that runs at once, before the page change
                            // below.
                            modbusToDisplay(context, m); //Carica la configurazione sull Interfaccia Grafica

                            //Passa automaticamente alla seconda pagina
                            configFlipper.setDisplayedChild(1);
                            alertDialog.dismiss();
                        }

                        // An unreadable file only shows a toast, and the current configuration is
                        // left as it was.
                        public void OnCannotFileRead(File file){
                            Toast.makeText(context, context.getString(R.string.could_not_open_file), Toast.LENGTH_LONG).show();
                        }
                    });

                    if(dialog.create() != null) dialog.create().show();
                    // The form is reset to its first page while the dialog is open; choosing a
                    // file then moves it to page 1.
                    configFlipper.setDisplayedChild(0);
                    break;
            }
        }
    };

    /**
     * Returns with no message when the port test fails. Otherwise it shows a dialog that cannot be
     * cancelled and starts the read; the dialog stays until HandleResponseRC dismisses it.
     */
    private void readConfiguration(){
        UsbHolder usbHolder = UsbHolder.getIstance(context);

        if(!usbHolder.testPort(BAUD_RATE)) return;

        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
        pd.show();

        HandleResponseRC h = new HandleResponseRC(context);
        // The handler is created here on the UI thread and the worker thread posts its result to
        // it.
        ComunicationForZ109REG2 thread = new ComunicationForZ109REG2(usbHolder.getPort(BAUD_RATE), h);

        new Thread(thread.getRunnableReadConfig()).start();

        //Un Thread adesso si occuperà della Comunicazione con la Macchina tramite il ComunicationForZ109REG2
        //Una volta terminato chiamerà HandleResponseRC, che inserirà la configurazione letta sull' Interfaccia Grafica
    }

    /**
     * Switches the output between voltage (position 0) and current (position 1). It updates the
     * output limits, the unit labels, the format and the dip-switch picture, then either
     * revalidates or refills the five output fields.
     */
    private AdapterView.OnItemSelectedListener outputTypeListener =  new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Two dip positions, one set per output type; a position other than 0 or 1 leaves both
            // false.
            boolean[] dips = new boolean[2];

            switch (position){
                case 0: //Uscita in tensione
                    // Voltage output: fields are bounded to 0–10.5 V and the fault value to 0–10
                    // V, shown with two decimals.
                    output_scale_max = 10.5f;
                    fault_scale_max = 10f;

                    scaleOutputUM = "V"; //$NON-NLS-$
                    scaleOutputFormat = TWO_DECIMAL_FORMAT;

                    dips[0] = true;
                    dips[1] = false;
                    break;
                case 1: //Uscita in corrente
                    // Current output: fields are bounded to 0–21 mA and the fault value to 0–20
                    // mA, shown with three decimals.
                    output_scale_max = 21f;
                    fault_scale_max = 20f;

                    scaleOutputUM = "mA"; //$NON-NLS-$
                    scaleOutputFormat = THREE_DECIMAL_FORMAT;

                    dips[1] = true;
                    dips[0] = false;
                    break;
            }
            ((DipSwitchesView) findViewById(R.id.z109reg2_dipSwitchesView3)).setDipPosition(dips);

            ((TextView) findViewById(R.id.z109reg_bp_tvUM_OutputStartScaleStart)).setText(scaleOutputUM);
            ((TextView) findViewById(R.id.z109reg_bp_tvUM_OutputStartScaleEnd)).setText(scaleOutputUM);
            ((TextView) findViewById(R.id.z109reg_bp_tvUM_OutputEndScaleStart)).setText(scaleOutputUM);
            ((TextView) findViewById(R.id.z109reg_bp_tvUM_OutputEndScaleEnd)).setText(scaleOutputUM);
            ((TextView) findViewById(R.id.z109reg_bp_tvUM_SecurityValue)).setText(scaleOutputUM);

            // Start/end pairs for the low and high output points, plus the security (fault) value.
            EditText etOutputStartStart = ((EditText) findViewById(R.id.z109reg_bp_etOutputStartScaleStart));
            EditText etOutputStartEnd = ((EditText) findViewById(R.id.z109reg_bp_etOutputStartScaleEnd));

            EditText etOutputEndStart = ((EditText) findViewById(R.id.z109reg_bp_etOutputEndScaleStart));
            EditText etOutputEndEnd = ((EditText) findViewById(R.id.z109reg_bp_etOutputEndScaleEnd));

            EditText etSecurityValue = ((EditText) findViewById(R.id.z109reg_bp_etSecurityValue));

            // A freshly attached or just-loaded spinner keeps the text already in the fields and
            // only runs each value through changeValue with the new limits and format.
            if(spOutputTypeAttached) {
                changeValue.onFocusChange(etOutputStartStart, true);
                changeValue.onFocusChange(etOutputStartEnd, true);
                changeValue.onFocusChange(etOutputEndStart, true);
                changeValue.onFocusChange(etOutputEndEnd, true);
                changeValue.onFocusChange(etSecurityValue, true);
                spOutputTypeAttached = false;
            } else {
                ModbusForZ109Reg2.Configuration config = ModbusForZ109Reg2.getIstance().getConfig();

                // Otherwise the stored values are multiplied by position plus 1, that is by 1 for
                // voltage and by 2 for current. A stored outputScaleEnd of 10 is shown as "10.00"
                // for voltage and as "20.000" for current.
                position = position + 1;
                etOutputStartStart.setText(String.format(scaleOutputFormat, config.outputScaleBegin * position));
                etOutputStartEnd.setText(String.format(scaleOutputFormat, config.inf * position));

                etOutputEndStart.setText(String.format(scaleOutputFormat, config.outputScaleEnd * position));
                etOutputEndEnd.setText(String.format(scaleOutputFormat, config.sup * position));

                etSecurityValue.setText(String.format(scaleOutputFormat, config.fault * position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Applies the selected input type: it sets the input limits, unit, format and keyboard type,
     * shows or hides the panels that only apply to some types, and either revalidates the fields
     * or loads the type's default scale.
     */
    private AdapterView.OnItemSelectedListener inputTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Limits come from the per-model arrays at the spinner position, not at the shared id.
            input_scale_min = inputMin[position];
            input_scale_max = inputMax[position];

            // These are the values for temperature inputs; the switch below replaces them for ids
            // 0, 1, 2 and 15.
            alarm_histery_min = -3000;
            alarm_histery_max = 3000;
            scaleInputUM = "°C"; //$NON-NLS-$
            scaleInputFormat = ONE_DECIMAL_FORMAT;

            boolean radix = false;
            // Signed whole numbers unless the case below changes it.
            int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            // The switch uses the shared id; a Z109PT2 at position 0 reaches id 3 and so takes the
            // temperature defaults.
            switch (getIdOfPosition(position)) {
                case 0:
                    scaleInputUM = "mV"; //$NON-NLS-$
                    scaleInputFormat = NO_DECIMAL_FORMAT;
                    alarm_histery_min = -30000;
                    alarm_histery_max = 30000;

                    // The checkbox that uses radix is shown only for the mV (0) and uA (2) inputs.
                    radix = true;
                    break;
                case 1:
                    scaleInputUM = "Ohm"; //$NON-NLS-$
                    scaleInputFormat = NO_DECIMAL_FORMAT;
                    alarm_histery_min = 0;
                    alarm_histery_max = 30000;

                    // Ohm values cannot be negative, so the signed flag is dropped; ids 0, 1 and 2
                    // stay without decimals because they break before the default case.
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    break;
                case 2:
                    scaleInputUM = "uA"; //$NON-NLS-$
                    scaleInputFormat = NO_DECIMAL_FORMAT;
                    alarm_histery_min = -30000;
                    alarm_histery_max = 30000;

                    radix = true;
                    break;
                // Id 15 shows percent with two decimals and alarm bounds 0–120, and falls through
                // to add decimal input.
                case 15:
                    scaleInputUM = "%"; //$NON-NLS-$
                    scaleInputFormat = TWO_DECIMAL_FORMAT;
                    alarm_histery_min = 0;
                    alarm_histery_max = 120;
                    //prosegue nel default: anche qui sono ammessi i decimali
                default:
                    // Every id except 0, 1 and 2 accepts decimals.
                    inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
            }

            TextView tvInputUM1 = ((TextView) findViewById(R.id.z109reg_bp_tvUM_startScale));
            TextView tvInputUM2 = ((TextView) findViewById(R.id.z109reg_bp_tvUM_endScale));
            TextView tvInputUM3 = ((TextView) findViewById(R.id.z109reg2_tvUM_AlarmValue));
            TextView tvInputUM4 = ((TextView) findViewById(R.id.z109reg2_tvUM_ReturnValue));

            // The same unit label goes on the scale fields and the alarm and return fields.
            tvInputUM1.setText(scaleInputUM);
            tvInputUM2.setText(scaleInputUM);
            tvInputUM3.setText(scaleInputUM);
            tvInputUM4.setText(scaleInputUM);

            //Show Hide relative Types
            boolean showMT = getIdOfPosition(position) >= 3 && getIdOfPosition(position) <= 6;
            // The measure-type panel appears for ids 3 to 6 only, and the NTC panel for id 18
            // only.
            findViewById(R.id.z109reg_bp_measureType_ll).setVisibility(showMT? View.VISIBLE: View.GONE);
            findViewById(R.id.z109reg_bp_ntc_ll).setVisibility(getIdOfPosition(position) == 18? View.VISIBLE: View.GONE);

            findViewById(R.id.z109reg_bp_chRadix).setVisibility(radix? View.VISIBLE: View.GONE);

            // Default scales are indexed by the shared id, so every model reads the same arrays.
            String[] startValues = getResources().getStringArray(R.array.z109reg_bp_input_start_scale);
            String[] endValues = getResources().getStringArray(R.array.z109reg_bp_input_end_scale);

            EditText etStart = (EditText) findViewById(R.id.z109reg_bp_etStartScale);
            EditText etEnd = (EditText) findViewById(R.id.z109reg_bp_etEndScale);

            EditText etAlarmValue = (EditText) findViewById(R.id.z109reg2_etAlarmValue);
            EditText etReturnValue = (EditText) findViewById(R.id.z109reg2_etReturnValue);

            // All four fields that take input units use the keyboard type chosen above.
            etStart.setInputType(inputType);
            etEnd.setInputType(inputType);
            etAlarmValue.setInputType(inputType);
            etReturnValue.setInputType(inputType);

            // Right after attaching or loading, the typed values are kept and only bounded and
            // reformatted; the flag is used up here.
            if(spInputTypeAttached){
                changeValue.onFocusChange(etStart, true);
                changeValue.onFocusChange(etEnd, true);
                changeValue.onFocusChange(etAlarmValue, true);
                changeValue.onFocusChange(etReturnValue, true);
                spInputTypeAttached = false;
            }
            else {
                // Otherwise the type's default scale is loaded; for a Z109REG2 at position 1,
                // entries 1 of the start and end arrays (the Ohm input) are used.
                etStart.setText(startValues[getIdOfPosition(position)]);
                etEnd.setText(endValues[getIdOfPosition(position)]);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Sets the attach flag of the spinner that was attached, identified by view id; detaching does
     * nothing.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            int id = v.getId();
            if(id == R.id.z109reg_bp_spInputType) spInputTypeAttached = true;
            if(id == R.id.z109reg_bp_spOutputType) spOutputTypeAttached = true;
        }
        @Override
        public void onViewDetachedFromWindow(View v) {}
    };

    /**
     * Updates the start-scale label as the user types, for example "12.3 °C" from the text "12.34"
     * when the format has one decimal.
     */
    private TextWatcher startScaleChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            float startScale = Selector.validateString(s.toString());

            //Aggiorna l'etichetta di inizio scala
            TextView tv = (TextView) findViewById(R.id.z109reg_bp_tvStartScale);
            // Returns without updating when the label view is not found.
            if(tv == null) return;

            String temp = getString(R.string.z109reg_bp_start_scale) + " " + String.format(scaleInputFormat, startScale);//$NON-NLS-$

            tv.setText(temp + " " + scaleInputUM);//$NON-NLS-$
        }
    };

    private TextWatcher endScaleChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Same parsing as the start-scale watcher, for the end-scale label.
            float endScale = Selector.validateString(s.toString());

            //Aggiorna l'etichetta di fine scala
            TextView tv = (TextView) findViewById(R.id.z109reg_bp_tvEndScale);
            if(tv == null) return;

            String temp = getString(R.string.z109reg_bp_end_scale) + " " +String.format(scaleInputFormat, endScale);//$NON-NLS-$
            tv.setText(temp + " " + scaleInputUM);//$NON-NLS-$
        }
    };

    /**
     * Reads the field as a float, bounds it with Selector.onRange using the limits for that
     * field's group, and writes it back in that group's format. The spinner listeners also call it
     * directly with hasFocus true to revalidate fields.
     */
    private View.OnFocusChangeListener changeValue = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            float value = 0;
            EditText et = (EditText) v;

            // Selector.validateString turns the text into a float before any bounds are applied.
            value = Selector.validateString(et.getText().toString());

            switch (id){
                case R.id.z109reg_bp_etStartScale:
                case R.id.z109reg_bp_etEndScale:
                    // The start and end scale both use the input limits and input format from the
                    // last inputTypeListener call.
                    value = Selector.onRange(value, input_scale_min, input_scale_max);
                    et.setText(String.format(Locale.getDefault(), scaleInputFormat, value));
                    break;
                case R.id.z109reg_bp_etOutputEndScaleEnd:
                case R.id.z109reg_bp_etOutputEndScaleStart:
                case R.id.z109reg_bp_etOutputStartScaleEnd:
                case R.id.z109reg_bp_etOutputStartScaleStart:
                    // The four output points use the output limits and format set by
                    // outputTypeListener.
                    value = Selector.onRange(value, output_scale_min, output_scale_max);
                    et.setText(String.format(Locale.getDefault(), scaleOutputFormat, value));
                    break;
                case R.id.z109reg_bp_etSecurityValue:
                    value = Selector.onRange(value, fault_scale_min, fault_scale_max);
                    et.setText(String.format(Locale.getDefault(), scaleOutputFormat, value));
                    break;
                case R.id.z109reg2_etAlarmValue:
                case R.id.z109reg2_etReturnValue:
                    // The alarm and return values use the alarm limits but the input format, since
                    // they are expressed in input units.
                    value = Selector.onRange(value, alarm_histery_min, alarm_histery_max);
                    et.setText(String.format(Locale.getDefault(), scaleInputFormat, value));
                    break;
                case R.id.z109reg_bp_etNTCB:
                case R.id.z109reg_bp_etNTCR25:
                    // NTC parameters are bounded to 1000–25000 and shown as whole numbers.
                    value = Selector.onRange(value, 1000, 25000);
                    et.setText(String.format(Locale.getDefault(), "%.0f", value));
                    break;
            }
        }
    };

    /**
     * Sends whatever the singleton holds; clickSave stores getConfiguration in it just before
     * calling this. It returns with no message when the port test fails.
     */
    private void sendConfiguration(){
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if(!usbHolder.testPort(BAUD_RATE)) return;

        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setMessage(getText(R.string.sending));
        pd.setCancelable(false);
        pd.show();

        HandleResponseRC hrc = new HandleResponseRC(context);

        ComunicationForZ109REG2 thread = new ComunicationForZ109REG2(usbHolder.getPort(BAUD_RATE), hrc);

        // The write runs on its own thread; HandleResponseRC shows a toast with the result and
        // closes the port.
        new Thread(thread.getRunnableWriteConfig()).start();

        //Un Thread adesso si occuperà della Comunicazione con la Macchina tramite il ComunicationForZ109REG2
        //Una volta terminato chiamerà HandleResponseRC, che mostrerà l'esito della scrittura
    }


    /**
     * Builds a new Configuration from the widgets. The input type is stored as its shared id
     * through getIdOfPosition, the output type as a spinner position, and the NTC and time fields
     * are cut to int, so "12.9" becomes 12.
     */
    private ModbusForZ109Reg2.Configuration getConfiguration(){
        AppCompatActivity activity = (AppCompatActivity) context;
        // Configuration is an inner class, so it needs an outer instance; a new ModbusForZ109Reg2
        // is created only to own it.
        ModbusForZ109Reg2.Configuration config = new ModbusForZ109Reg2().new Configuration();

        config.note = ((EditText) activity.findViewById(R.id.et_note)).getText().toString();
        config.inputType = getIdOfPosition(((Spinner) activity.findViewById(R.id.z109reg_bp_spInputType)).getSelectedItemPosition());
        config.inputscaleBegin = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etStartScale)).getText().toString());
        config.inputscaleEnd = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etEndScale)).getText().toString());
        config.measure = ((Spinner) activity.findViewById(R.id.z109reg_bp_spMeasureType)).getSelectedItemPosition();
        config.reject = ((Spinner) activity.findViewById(R.id.z109reg_bp_spSupplyRejection)).getSelectedItemPosition();
        config.resolution = ((Spinner) activity.findViewById(R.id.z109reg_bp_spResolution)).getSelectedItemPosition();
        config.ntcr25 = (int) Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etNTCR25)).getText().toString());
        config.ntcb = (int) Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etNTCB)).getText().toString());
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------Uscita-------------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        config.outputType = ((Spinner) activity.findViewById(R.id.z109reg_bp_spOutputType)).getSelectedItemPosition();
        config.outputScaleBegin = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etOutputStartScaleStart)).getText().toString());
        config.inf = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etOutputStartScaleEnd)).getText().toString());
        config.outputScaleEnd = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etOutputEndScaleStart)).getText().toString());
        config.sup = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etOutputEndScaleEnd)).getText().toString());

        config.fault = Selector.validateString(((EditText) activity.findViewById(R.id.z109reg_bp_etSecurityValue)).getText().toString());
        config.filter = ((Spinner) activity.findViewById(R.id.z109reg_bp_spFilter)).getSelectedItemPosition();
        config.radix = ((CheckBox)activity.findViewById(R.id.z109reg_bp_chRadix)).isChecked();

        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        //-----------------------------------------------------------------ALLARMI----------------------------------------------------------------------------------------------
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        config.alarmValue = Selector.validateString(((EditText)activity.findViewById(R.id.z109reg2_etAlarmValue)).getText().toString());
        config.hysteresis = Selector.validateString(((EditText)activity.findViewById(R.id.z109reg2_etReturnValue)).getText().toString());
        config.timeOn = (int)Selector.validateString(((EditText)activity.findViewById(R.id.z109reg2_etAlarmTime)).getText().toString());
        config.timeOff = (int)Selector.validateString(((EditText)activity.findViewById(R.id.z109reg2_etReturnTime)).getText().toString());
        config.type1 = ((Spinner)activity.findViewById(R.id.z109reg2_spAlarmType1)).getSelectedItemPosition();
        config.type2 = ((Spinner)activity.findViewById(R.id.z109reg2_spAlarmType2)).getSelectedItemPosition();

        config.faultAction = ((Spinner)activity.findViewById(R.id.z109reg2_spFaultAction)).getSelectedItemPosition();
        return config;
    }


    /**
     * Writes the singleton's configuration into the form and then shows the form. All writes go
     * through runOnUiThread, so it can be called from any thread; a null context returns without
     * effect.
     */
    private static void modbusToDisplay(final Context context, final ModbusForZ109Reg2 modbus){

        if(context == null) return;

        final AppCompatActivity activity = (AppCompatActivity) context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The configuration is read inside the runnable, so it reflects the singleton at
                // the time the UI thread runs this.
                ModbusForZ109Reg2.Configuration config = modbus.getConfig();

                try{
                    ((EditText)activity.findViewById(R.id.et_note)).setText(config.note);
                    // A type spinner moved here counts as freshly attached: its next callback keeps
                    // the values set here instead of writing over them.
                    Spinner spInputType = (Spinner) activity.findViewById(R.id.z109reg_bp_spInputType);
                    boolean inputMoved = spInputType.getSelectedItemPosition() != getPositionFromId(config.inputType);
                    // The id is turned back into a position for the current model before
                    // selection.
                    spInputType.setSelection(getPositionFromId(config.inputType));
                    ((Z109REG2) activity).spInputTypeAttached |= inputMoved;
                    ((EditText) activity.findViewById(R.id.z109reg_bp_etStartScale)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.inputscaleBegin));
                    ((EditText) activity.findViewById(R.id.z109reg_bp_etEndScale)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.inputscaleEnd));
                    ((Spinner) activity.findViewById(R.id.z109reg_bp_spMeasureType)).setSelection(config.measure);
                    ((Spinner) activity.findViewById(R.id.z109reg_bp_spSupplyRejection)).setSelection(config.reject);
                    ((Spinner) activity.findViewById(R.id.z109reg_bp_spResolution)).setSelection(config.resolution);

                    ((EditText) activity.findViewById(R.id.z109reg_bp_etNTCR25)).setText(String.format(Locale.getDefault(), INT_FORMAT, config.ntcr25));
                    ((EditText) activity.findViewById(R.id.z109reg_bp_etNTCB)).setText(String.format(Locale.getDefault(), INT_FORMAT, config.ntcb));

                    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                    //-----------------------------------------------------------------Uscita-------------------------------------------------------------------------------------------------
                    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                    Spinner spOutputType = (Spinner) activity.findViewById(R.id.z109reg_bp_spOutputType);
                    // The output-type spinner gets the same moved-marking as the input type, so
                    // outputTypeListener keeps these stored values instead of scaling them by
                    // position plus 1.
                    boolean outputMoved = spOutputType.getSelectedItemPosition() != config.outputType;
                    spOutputType.setSelection(config.outputType);
                    ((Z109REG2) activity).spOutputTypeAttached |= outputMoved;

                    ((EditText) activity.findViewById(R.id.z109reg_bp_etOutputStartScaleStart)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.outputScaleBegin));
                    ((EditText) activity.findViewById(R.id.z109reg_bp_etOutputStartScaleEnd)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.inf));
                    ((EditText) activity.findViewById(R.id.z109reg_bp_etOutputEndScaleStart)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.outputScaleEnd));
                    ((EditText) activity.findViewById(R.id.z109reg_bp_etOutputEndScaleEnd)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.sup));

                    ((EditText) activity.findViewById(R.id.z109reg_bp_etSecurityValue)).setText(String.format(Locale.getDefault(), THREE_DECIMAL_FORMAT, config.fault));
                    ((Spinner) activity.findViewById(R.id.z109reg_bp_spFilter)).setSelection(config.filter);
                    ((CheckBox)activity.findViewById(R.id.z109reg_bp_chRadix)).setChecked(config.radix);

                    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                    //-----------------------------------------------------------------ALLARMI----------------------------------------------------------------------------------------------
                    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                    ((EditText)activity.findViewById(R.id.z109reg2_etAlarmValue)).setText(String.format(Locale.getDefault(), scaleInputFormat, config.alarmValue));
                    ((EditText)activity.findViewById(R.id.z109reg2_etReturnValue)).setText(String.format(Locale.getDefault(), scaleInputFormat, config.hysteresis));

                    ((EditText)activity.findViewById(R.id.z109reg2_etAlarmTime)).setText(String.format(Locale.getDefault(), INT_FORMAT, config.timeOn));
                    ((EditText)activity.findViewById(R.id.z109reg2_etReturnTime)).setText(String.format(Locale.getDefault(), INT_FORMAT, config.timeOff));

                    ((Spinner)activity.findViewById(R.id.z109reg2_spAlarmType1)).setSelection(config.type1);
                    ((Spinner)activity.findViewById(R.id.z109reg2_spAlarmType2)).setSelection(config.type2);

                    ((Spinner)activity.findViewById(R.id.z109reg2_spFaultAction)).setSelection(config.faultAction);

                    ((ViewFlipper)activity.findViewById(R.id.main_flipView)).setDisplayedChild(1);
                }
                catch (NullPointerException e){
                    // A missing view only prints a stack trace, leaving the form partly filled.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives the result of a configuration read or write. It always dismisses the progress
     * dialog and closes the port first, then shows the read values or a toast. The context must be
     * a Z109REG2.
     */
    private static class HandleResponseRC extends Handler{

        private final Context context;

        public HandleResponseRC(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A null context returns before the dialog or the port is touched.
            if(context == null) return;

            ProgressDialog pdRC = ((Z109REG2) context).getProgressDialog();

            if(pdRC != null) pdRC.dismiss();

            UsbHolder usbHolder = UsbHolder.getIstance(context);

            // The port is closed for both read and write results, whether they succeeded or
            // failed.
            usbHolder.closePort();

            // arg1 tells which operation finished and arg2 its result.
            if(msg.arg1 == H_MSG_READ) { //Risposta alla lettura della configurazione
                if (msg.arg2 == H_MSG_OK) { //Esito positivo
                    ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();

                    //-----------------Se TUTTO ANDATO BENE-----------------
                    //Inserisce la Configurazione trovata nel dispositivo sull' Interfaccia Grafica
                    //Vedere il Metodo modbusToDisplay(final Context context, final ModbusForZ109Reg2 modbus)

                    modbusToDisplay(context, modbus);

                    //--------------------------------------------------
                }
                else{
                    //----------------Se si è verificato un ERRORE-----------------
                    ((Z109REG2) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
                        }
                    });
                    //-------------------------------------------------------------
                }
            }
            else {
                // Copied into a final local so the posted runnable can read it.
                final int arg = msg.arg2;
                ((Z109REG2) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A write reports success or a write error; any arg1 other than the read
                        // code is treated as a write.
                        Toast.makeText(context, arg == H_MSG_OK ? R.string.success: R.string.errorWrite, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    /**
     * Starts the background test read, or returns to the start page when the port test fails. A
     * new HandleResponseTC is built each time, which rewires the controls of the test page.
     */
    private void testConfiguration(){
        UsbHolder usbHolder = UsbHolder.getIstance(context);

        if(!usbHolder.testPort(BAUD_RATE)) {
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

        HandleResponseTC h = new HandleResponseTC(context);
        ComunicationForZ109REG2 thread = new ComunicationForZ109REG2(usbHolder.getPort(BAUD_RATE), h);

        // The worker posts a pre-test message, progress messages and test values to
        // HandleResponseTC.
        new Thread(thread.getRunnableReadTestConf()).start();

    }

    /**
     * Copies the form into the singleton first, then either writes it to a chosen file (Save) or
     * sends it to the device (Send).
     */
    private View.OnClickListener clickSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
            modbus.setConfig(getConfiguration());

            // Final so the save dialog callback can turn this same configuration into text.
            final ModbusForZ109Reg2.Configuration config = modbus.getConfig();

            switch (v.getId()){
                case R.id.butSave:
                    SaveFileDialog dialog = new SaveFileDialog(context, nameInstrument);
                    dialog.setTitle(R.string.save_as);
                    dialog.setFileFilter(fileExtencion);
                    dialog.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog alertDialog, File file) {
                            // The configuration is turned into text with configToString, written
                            // to the file, and then the dialog is closed.
                            ReadAndWriteFiles.saveConfigurationFile(file, ModbusForZ109Reg2.configToString(context, config));
                            alertDialog.dismiss();
                            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void OnCannotFileWrite(File file) {
                            Toast.makeText(context, R.string.could_not_save_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Unlike the open dialog, create() is called once and its result is shown
                    // directly.
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                    break;
                case R.id.butSend:
                    sendConfiguration();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener clickTestConfig = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // inTestConfig is static and is cleared by the first message HandleResponseTC
            // receives, or by testConfiguration when the port fails. Repeated taps before then do
            // not start a second test thread.
            if(inTestConfig) return;
            inTestConfig = true;

            // The screen is kept on for the whole test; StopTestConfig clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //Mostra la pagina del test di configurazione
            mainFlipper.setDisplayedChild(mainFlipper.getChildCount() - 1);
            getSupportActionBar().setTitle(getString(R.string.configuration_test) + " - " + nameInstrument); //$NON-NLS-$

            testConfiguration();
        }
    };


    /**
     * Drives the live test page. The constructor wires the mode, relay and output-unit controls
     * and the manual output field. handleMessage deals with three kinds of message: the pre-test
     * read, progress, and test values. Changes made by the user go into the singleton with the
     * testUpdate flag set.
     */
    private static class HandleResponseTC extends Handler{

        /**
         * These are static, so they are shared across handler instances. inputUM and format are
         * set by the pre-test message and used to show each measure. rangeMin and rangeMax bound
         * the manual output value, and the output-unit spinner changes rangeMax.
         */
        private static String inputUM;
        private static String format;
        private static float rangeMin = 0f;
        private static float rangeMax = 10.5f;

        private final Context context;
        private final Spinner spAuto;
        private final Spinner spRelay;
        private final Spinner spOutUM;
        private final Button btAuto;
        private final Button btRelay;
        private final EditText etOutput;
        private final ProgressBar pBar;

        public HandleResponseTC(final Context context) {
            this.context = context;

            final AppCompatActivity activity = (AppCompatActivity) context;

            pBar = (ProgressBar) activity.findViewById(R.id.tc_progressBar);

            spAuto = (Spinner) activity.findViewById(R.id.z109reg_bp_TC_spAutomatic);
            spRelay = (Spinner) activity.findViewById(R.id.z109reg_bp_TC_spRelay);
            spOutUM = (Spinner) activity.findViewById(R.id.z109reg2_TC_spOutputType);

            btAuto = (Button) activity.findViewById(R.id.z109reg_bp_TC_btAutomatic);
            btRelay = (Button) activity.findViewById(R.id.z109reg_bp_TC_btRelay);
            etOutput = (EditText) activity.findViewById(R.id.z109reg_bp_TC_etOutput);

            // The manual output takes unsigned decimals.
            etOutput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Each button opens its spinner's list, and the spinner listener copies the chosen
            // label back onto the button.
            btAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spAuto.performClick();
                }
            });

            btRelay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spRelay.performClick();
                }
            });

            spAuto.setOnItemSelectedListener(spAutoSelect);
            spRelay.setOnItemSelectedListener(spRelaySelect);

            // The fixed output-type label is hidden, and a spinner lets the user pick the unit for
            // manual output.
            activity.findViewById(R.id.z109reg_bp_TC_tvOutputType).setVisibility(View.GONE);
            spOutUM.setVisibility(View.VISIBLE);
            spOutUM.setOnItemSelectedListener(spOutUmSelect);

            // The field keeps the watcher of the last test in its tag: that one is taken off, so
            // each edit is handled once however often the test runs.
            etOutput.removeTextChangedListener((TextWatcher) etOutput.getTag());
            etOutput.setTag(watcherOutValue);
            etOutput.addTextChangedListener(watcherOutValue);
        }

        /**
         * Static, so the last mode and relay positions survive across tests. Only a change from
         * the remembered position sets testUpdate, and since both start at 0, a first selection of
         * position 0 sends nothing.
         */
        private static int oldRelay;
        private static int oldAutomatic;

        /**
         * Shows the chosen mode on its button, shows the relay row only for positions other than
         * 0, stores the mode in the singleton, and enables the output field only in position 1.
         */
        private AdapterView.OnItemSelectedListener spAutoSelect = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] autos = context.getResources().getStringArray(R.array.z109reg_bp_mode);

                btAuto.setText(autos[position]);

                final int visibility = position == 0? View.INVISIBLE: View.VISIBLE;
                AppCompatActivity activity = (AppCompatActivity) context;

                activity.findViewById(R.id.z109reg_bp_TC_relay_ll).setVisibility(visibility);

                ModbusForZ109Reg2.getIstance().setAutomatic(position);

                // The output field is editable in position 1 only, which watcherOutValue also
                // requires before it sends anything.
                etOutput.setEnabled(position == 1);

                if(oldAutomatic != position){
                    oldAutomatic = position;
                    ModbusForZ109Reg2.getIstance().setTestUpdate(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        /**
         * Shows the chosen relay state on its button and stores it in the singleton; testUpdate is
         * set only when the position changes.
         */
        private AdapterView.OnItemSelectedListener spRelaySelect = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] relay = context.getResources().getStringArray(R.array.z109reg_bp_relay);

                btRelay.setText(relay[position]);
                ModbusForZ109Reg2.getIstance().setRelay(position);

                if(oldRelay != position){
                    oldRelay = position;
                    ModbusForZ109Reg2.getIstance().setTestUpdate(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        /**
         * Position 0 bounds manual output to 0–10.5 and any other position to 0–21, matching the
         * voltage and current limits of the form.
         */
        private AdapterView.OnItemSelectedListener spOutUmSelect = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    rangeMax = 10.5f;
                }
                else {
                    rangeMax = 21f;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        @Override
        public void handleMessage(Message msg) {

            // Cleared on every message, progress included, so the test button works again once the
            // worker has replied at all.
            Z109REG2.inTestConfig = false;

            if(context == null) return;

            // The pre-test read loads the device configuration into the singleton. On success it
            // sets the unit and format used to show measures, and on failure it ends the test.
            if(msg.arg1 == H_MSG_READ_PRE_TEST_CONFIG) { //Avvio del test di configurazione
                if (msg.arg2 == H_MSG_OK) { //Esito positivo
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
                            ModbusForZ109Reg2.Configuration config = modbus.getConfig();

                            AppCompatActivity activity = (AppCompatActivity) context;
                            // The Z109REG2 input-type list is indexed directly by the stored id
                            // for every model; a Z109TC2 id of 7 shows entry 7 of that list.
                            String[] inputType = context.getResources().getStringArray(R.array.z109reg_bp_input_type);
                            String[] outputType = context.getResources().getStringArray(R.array.z109reg_bp_ot);


                            TextView tvInputType = (TextView) activity.findViewById(R.id.z109reg_bp_TC_tvInputType);
                            TextView tvOutputType = (TextView) activity.findViewById(R.id.z109reg_bp_TC_tvOutputType);

                            tvInputType.setText(inputType[config.inputType]);
                            tvOutputType.setText(outputType[config.outputType]);

                            // The unit and format chosen here decide how every later scaled
                            // measure is shown.
                            switch (config.inputType){
                                case 0:
                                    inputUM = "mV"; //$NON-NLS-$
                                    format = "%.0f";
                                    break;
                                case 1:
                                    inputUM = "Ohm"; //$NON-NLS-$
                                    format = "%.0f";
                                    break;
                                case 2:
                                    inputUM = "uA"; //$NON-NLS-$
                                    format = "%.0f";
                                    break;
                                case 15:
                                    inputUM = "%"; //$NON-NLS-$
                                    format = "%.2f";
                                    break;
                                // Every id other than 0, 1, 2 and 15 is shown in °C with one
                                // decimal, the tenths the device gives.
                                default:
                                    inputUM = "°C"; //$NON-NLS-$
                                    format = "%.1f";
                            }
                        }
                    });
                }
                else{
                    ((Z109REG2) context).getProgressDialog().dismiss();
                    haltTestConfig();
                }
            }
            // For progress messages arg2 carries the progress bar value.
            if(msg.arg1 == H_MSG_READ_PROGRESS_TEST_CONFIG){ //Avanzamento del test
                final int progressStatus = msg.arg2;
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar.setProgress(progressStatus);
                    }
                });
            }
            // The first values received also dismiss the progress dialog; a failure result halts
            // the test.
            if(msg.arg1 == H_MSG_READ_TEST_CONFIG) { //Valori letti durante il test
                ((Z109REG2) context).getProgressDialog().dismiss();
                if (msg.arg2 == H_MSG_NO) { //Esito negativo
                    haltTestConfig();
                } else {
                    // Kept in a field so the runnable posted below can read the values.
                    tc = (ModbusForZ109Reg2.TestConfiguration) msg.obj;

                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AppCompatActivity activity = (AppCompatActivity) context;

                            DipSwitchesView sw1 = (DipSwitchesView) activity.findViewById(R.id.z109reg_bp_TC_sw1);
                            DipSwitchesView sw2 = (DipSwitchesView) activity.findViewById(R.id.z109reg_bp_TC_sw2);

                            TextView tvScaledMeasure = (TextView) activity.findViewById(R.id.z109reg_bp_TC_tvScaledMeasure);

                            sw1.setDipPosition(tc.sw1);
                            sw2.setDipPosition(tc.sw2);
                            // Shown with the format and unit set by the pre-test message; for
                            // example 23.46 with "%.1f" and "°C" gives "23.5 °C".
                            tvScaledMeasure.setText(String.format(format, tc.scaledMeasure) + " " + inputUM);

                            // Only in automatic mode does the device output overwrite the field.
                            // The watcher returns early for that text, because it only acts in
                            // mode 1.
                            if(ModbusForZ109Reg2.getIstance().getAutomatic() == 0) //Automatico
                                ((EditText) activity.findViewById(R.id.z109reg_bp_TC_etOutput)).setText(String.format(Locale.getDefault(), "%.3f", tc.outputValue));

                            // Each status flag from the device shows or hides its own warning
                            // view.
                            activity.findViewById(R.id.z109reg_bp_alarm_overflow).setVisibility(tc.overflow ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z109reg_bp_alarm_underflow).setVisibility(tc.underflow ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z109reg_bp_alarm_burnout).setVisibility(tc.burnOut ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z109reg_bp_alarm).setVisibility(tc.alarm ? View.VISIBLE : View.GONE);
                            activity.findViewById(R.id.z109reg_bp_alarm_internal).setVisibility(tc.internalError ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }
        }

        /**
         * Sets the stop flag on the singleton and posts StopTestConfig to the UI thread, because
         * this is reached from handleMessage rather than from a click.
         */
        private void haltTestConfig(){
            ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
            modbus.setStopTestConfig(true);
            StopTestConfig stop = new StopTestConfig(context);
            ((AppCompatActivity) context).runOnUiThread(stop);
        }

        private ModbusForZ109Reg2.TestConfiguration tc;

        /**
         * Sends a value typed into the manual output field to the device, through the singleton,
         * while the mode is 1.
         */
        private TextWatcher watcherOutValue = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();

                // Text set in automatic mode by handleMessage is ignored here.
                if(modbus.getAutomatic() != 1) return;

                float value = 0;

                try {
                    value = Selector.validateString(s.toString());

                    // When modbus.onRange returns a different value for the current range, the
                    // field is rewritten with that value to three decimals, and this watcher runs
                    // again for the new text instead of sending the first one.
                    if(value != modbus.onRange(value, rangeMin, rangeMax)){
                        etOutput.setText(String.format("%.3f", modbus.onRange(value, rangeMin, rangeMax)));
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                // Stores the value and sets testUpdate, the same flag the mode and relay spinners
                // set.
                modbus.setOutValue(value);
                modbus.setTestUpdate(true);
            }
        };
    }
}
