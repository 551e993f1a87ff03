/*
 * Drives a screen for building, loading, saving, sending and live-testing one instrument
 * configuration over a USB serial port. The form spread across the config pages is the editable
 * view of the configuration held by the ModbusForS203TA_RC_D singleton: modbusToDisplay copies it
 * into the widgets, and getConfiguration reads the widgets back, scaling several values by 1000 or
 * 100000 on the way. Port work runs on plain background threads built from
 * ComunicationForS203TA_RC_D. Their replies come back through HandleResponseRC for reads and
 * writes, or HandleResponseTC for the test, which dismiss the shared progress dialog and update
 * the UI on the main thread. mainFlipper switches between the start page, the config pages and the
 * test page, while a static guard and the singleton's stop flag coordinate starting and ending a
 * test.
 */
package it.seneca.easysetupapp.s203ta_rc_d;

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
import android.text.TextWatcher;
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

/**
 * Implementing ComunicationHandleMSG brings the unqualified H_MSG_ reply codes into scope for the
 * nested handlers. The handlers receive this activity only as a Context and cast it back to
 * S203TA_RC_D or AppCompatActivity, so they work only when built by this class.
 */
public class S203TA_RC_D extends AppCompatActivity implements ComunicationHandleMSG {
/**
 * Progress dialog of the operation in flight. sendConfiguration, readConfiguration and
 * testConfiguration each replace it with a new non-cancelable dialog, and the handlers and the USB
 * receiver reach it through getProgressDialog to dismiss it. It stays null until the first of
 * those calls, a case the receiver's null check covers.
 */
private ProgressDialog pd;
    private Context context;
    /**
     * Static so that the static nested classes can read them without an instance; StopTestConfig
     * uses INSTRUMENT_NUM to restore the title. Each onCreate overwrites them from the launching
     * intent, with 0 when an extra is absent.
     */
    public static int MACHINE_ID, INSTRUMENT_NUM;
    /**
     * Baud rate used for every port test and port opening in this class; taken from the baudRate
     * extra, 9600 when absent.
     */
    private static int BAUD_RATE;
    private String fileExtencion, nameInstrument;
    private ViewFlipper configFlipper, testConfigFlipper;
    private Button butLoad, butSend, butTest, navBack, navNext, navTestBack;
    /**
     * Visibility applied to the test configuration section of the start page, from the
     * testConfigVisible extra, View.GONE when absent.
     */
    private static int TEST_CONFIG_VISIBLE;
    /**
     * Accessor for the static handlers, which hold only a Context and must cast it to this class
     * to reach the dialog. Returns null until an operation has created one.
     */
    public ProgressDialog getProgressDialog() {
        return pd;
    }
    /**
     * Pages added to configFlipper in this order, so index 0 is the note page and the last index
     * the closing page. clickNavBut derives its bounds from the flipper's child count, but the
     * file loader's jump to index 1 assumes the note page stays first.
     */
    private final int[] layoutIds = new int[] {
            R.layout.note_config_page,
            R.layout.s203ta_rc_d_config1,
            R.layout.s203ta_rc_d_config2,
            R.layout.s203ta_rc_d_config3,
            R.layout.s203ta_rc_d_config4,
            R.layout.s203ta_rc_d_config5,
            R.layout.s203ta_rc_d_config6,
            R.layout.s203ta_rc_d_config7,
            R.layout.last_config_page};
    /**
     * Single page placed in testConfigFlipper; it holds the widgets that HandleResponseTC looks up
     * when a test starts.
     */
    private final int[] testConfigLayoutIds = new int[] {
            R.layout.s203ta_rc_d_test_config};
    /**
     * Static, so the guard outlives this activity. It is cleared in HandleResponseTC.handleMessage,
     * or by testConfiguration when the port check fails.
     */
    private static boolean inTestConfig=false;
    /**
     * Model index from the extraFlag extra. It is written into every new or file-loaded
     * configuration before display; since finds disables the model spinner, the form's model
     * otherwise changes only through a configuration read from the device.
     */
    private int s203Model;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The layout must be set first: every findViewById below, including those in finds,
        // searches this content view.
        setContentView(R.layout.first_config_page);
        context = this;

	    Intent intent = getIntent();
	    // Launch parameters. Missing integer extras fall back to 0, 9600 and View.GONE;
	    // fileExtencion is null when absent and is passed as it is to the file dialogs and the
	    // share button.
	    MACHINE_ID = intent.getIntExtra("machineID", 0);
	    INSTRUMENT_NUM = intent.getIntExtra("instrumentNUM", 0);
	    BAUD_RATE = intent.getIntExtra("baudRate", 9600);
	    TEST_CONFIG_VISIBLE = intent.getIntExtra("testConfigVisible", View.GONE);
	    fileExtencion = intent.getStringExtra("fileExtencion");
        s203Model = intent.getIntExtra("extraFlag", 0);

	    ActionBar actionBar = getSupportActionBar();
	    // The instrument name is looked up once and reused for the title, the button texts, the
	    // file dialogs and the documents list, so it has to be set before finds runs.
	    nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
	    actionBar.setTitle(nameInstrument);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);

	    // mainFlipper is declared further down but first assigned here. Its child 0 is the start
	    // page and its last child the test page, which onBackPressed, clickTestConfig and
	    // StopTestConfig rely on.
	    mainFlipper = (ViewFlipper) findViewById(R.id.main_flipView);
		mainFlipper.setDisplayedChild(0);

	    configFlipper = (ViewFlipper) findViewById(R.id.mpv_viewFlipper);
        // initViewPages returns the flipper to use, so its result is assigned back instead of
        // keeping the instance found by id.
        configFlipper = Selector.initViewPages(context, configFlipper, layoutIds);

        testConfigFlipper = (ViewFlipper) findViewById(R.id.mtpv_viewFlipper);
        testConfigFlipper = Selector.initViewPages(context, testConfigFlipper, testConfigLayoutIds);
        findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);

	    TextView tv;
	    tv = (TextView) findViewById(R.id.mcl_tvLoadFromDevice);
	    tv.setText(getString(R.string.but_desc_load_fd) + " " + nameInstrument);
	    tv = (TextView) findViewById(R.id.butSend_desc);
	    tv.setText(getString(R.string.but_desc_send_config) + " " + nameInstrument);
	    Button b = (Button) findViewById(R.id.mcl_loadConfigFD);
	    b.setText(getString(R.string.loadConfigurationFD) + " " + nameInstrument);
	    b = (Button) findViewById(R.id.mcl_shareConfigFF);
	    // The share button needs only the name and extension, so it is wired here rather than with
	    // the shared listeners in finds.
	    b.setOnClickListener(new ShareConfigFile(this, nameInstrument, fileExtencion));

	    // Wires all buttons, spinners, checkboxes and text watchers; it must come after the
	    // flippers are filled, since the widgets it finds live in the pages they inflate.
	    finds();

	    // Listens for the UsbDeviceDetector broadcast for the lifetime of the activity; onDestroy
	    // unregisters it.
	    registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector"));
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecks the port on every resume, including when the recheck menu item calls this
        // method directly. The three port-dependent buttons are handed to UsbHolder.HandleTestPort
        // together with the machine id and the baud rate.
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        usbHolder.testPort(MACHINE_ID, new UsbHolder.HandleTestPort(context, butLoad, butSend, butTest), BAUD_RATE);

        // If the activity returns while the test page is shown, keep-screen-on is added again;
        // StopTestConfig clears it when the test page is left.
        if (mainFlipper.getDisplayedChild() == mainFlipper.getChildCount() - 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }

    private ViewFlipper mainFlipper;
    /**
     * Back follows the page structure: on the start page it closes the activity; on the test page
     * it clicks the test back button, which flags the test to stop and returns to the start page;
     * on any config page it clicks the config back button, which steps to the previous page or,
     * from the first one, to the start page.
     */
    @Override
    public void onBackPressed() {
        // Check in which page are
        if (mainFlipper.getDisplayedChild() == 0) {
            finish();
        } else if (mainFlipper.getDisplayedChild() == mainFlipper.getChildCount() - 1) {
            navTestBack.performClick();
        } else {
            navBack.performClick();
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs the registerReceiver call in onCreate.
        unregisterReceiver(onUSBStatus);
        // Clearing the singleton keeps a configuration edited here from carrying over into the
        // next use of ModbusForS203TA_RC_D.
        ModbusForS203TA_RC_D.getIstance().clear();
    }

    /**
     * Reacts to USB attach and detach announcements. The three buttons that need the port follow
     * its availability and Selector.changeLabelCable updates the cable label. When the port goes
     * away, the pending progress dialog is closed, child index 2 of mainFlipper is left for the
     * start page and the port is closed through UsbHolder.
     */
    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("UsbDeviceDetector".equals(intent.getAction())) {
                // A broadcast without the extra counts as port unavailable.
                boolean portAvalaible = intent.getBooleanExtra("portIsAvalaible", false);
                butLoad.setEnabled(portAvalaible);
                butSend.setEnabled(portAvalaible);
                butTest.setEnabled(portAvalaible);
                Selector.changeLabelCable(context, portAvalaible);
                if (!portAvalaible) {
                    if (pd != null) {
                        pd.dismiss();  // close progress dialog
                    }
                    if (mainFlipper.getDisplayedChild() == 2) {
                        mainFlipper.setDisplayedChild(0);  // close test configuration page
                    }
                    UsbHolder usbHolder = UsbHolder.getIstance(context);
                    usbHolder.closePort();
                }
            }
        }
    };

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar
		getMenuInflater().inflate(R.menu.single_instrument, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The recheck item re-runs onResume, which tests the port again and restores
		// keep-screen-on on the test page; the item is still passed on to the default handling
		// afterwards.
		if (id == R.id.mnu_recheck) {
			this.onResume();
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Handles the three ways to start editing: a fresh configuration, one loaded from a file, or
     * one read from the device. Each path fills the ModbusForS203TA_RC_D singleton before the form
     * is updated from it.
     */
    private View.OnClickListener clickConfig = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ModbusForS203TA_RC_D modbus = ModbusForS203TA_RC_D.getIstance();

            switch (view.getId()) {
                case R.id.mcl_newConfig:
                    // After clear, this branch uses the singleton's configuration as the default
                    // one; the model from the launching intent is written into it because the
                    // model spinner cannot be changed by the user.
                    modbus.clear();  // fill default
                    ModbusForS203TA_RC_D.Configuration config = modbus.getConfig();
                    config.s203_model = s203Model;
                    modbus.setConfig(config);
                    // The click runs on the UI thread, so the runOnUiThread inside modbusToDisplay
                    // executes at once: by the next line the form is filled, mainFlipper shows
                    // page 1 and the two attach flags may have been raised.
                    modbusToDisplay(context, modbus);
                    // Lowering both attach flags after the fill lets the output dimension and
                    // output type spinners write their default scale values on their next
                    // selection callback, instead of keeping the values copied from the cleared
                    // singleton.
                    spOutputDimensionAttached = false;
                    spOutputTypeAttached = false;
                    // A new configuration opens on the note page.
                    configFlipper.setDisplayedChild(0);
                    break;

                case R.id.mcl_loadConfigFF:
                    // Open OpenFileDialog
                    OpenFileDialog openFileDialog = new OpenFileDialog(context, nameInstrument);
                    openFileDialog.setTitle(R.string.select_configuration_file);
                    openFileDialog.setFileFilter(fileExtencion);
                    openFileDialog.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog dialog, File selectedFile) {
                            String stringConfig = ReadAndWriteFiles.openConfigurationFile(selectedFile);
                            // The file text becomes a new Configuration, the intent's model
                            // replaces the one in the file, and it becomes the singleton's
                            // configuration before the form is filled. Unlike the
                            // new-configuration branch, the attach flags stay as modbusToDisplay
                            // sets them, so the file's scale values survive the spinner callbacks.
                            ModbusForS203TA_RC_D.Configuration config = ModbusForS203TA_RC_D.stringToConfig(stringConfig);
                            config.s203_model = s203Model;
                            modbus.setConfig(config);
                            modbusToDisplay(context, modbus);
                            // After a file load the config flipper skips the note page and opens
                            // on index 1.
                            configFlipper.setDisplayedChild(1);
                            dialog.dismiss();
                        }

                        @Override
                        public void OnCannotFileRead(File file) {
                            // An unreadable file only produces a toast here; the singleton is not
                            // touched.
                            Toast.makeText(context, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    if (openFileDialog.create() != null) {
                        openFileDialog.create().show();
                    }
                    // Runs right after the dialog is shown, before any file is chosen, so the
                    // config flipper sits on the note page until a successful pick moves it to
                    // index 1.
                    configFlipper.setDisplayedChild(0);
                    break;

                case R.id.mcl_loadConfigFD:
                    // readConfiguration only starts the read; mainFlipper moves to the config
                    // pages when HandleResponseRC gets a successful read and calls
                    // modbusToDisplay. If the port check fails nothing is shown, and only the
                    // config flipper index has changed.
                    readConfiguration();
                    configFlipper.setDisplayedChild(1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Save and send both work on the form as it is now: the widgets are read into a new
     * Configuration and stored in the singleton before either branch runs.
     */
    private View.OnClickListener clickSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ModbusForS203TA_RC_D modbus = ModbusForS203TA_RC_D.getIstance();
            modbus.setConfig(getConfiguration());
            // Captured as final for the save listener, which converts this snapshot to text when a
            // file is chosen, even if the form changes while the dialog is open.
            final ModbusForS203TA_RC_D.Configuration config = modbus.getConfig();
            switch (view.getId()) {
                case R.id.butSave:
                    SaveFileDialog saveFileDialog = new SaveFileDialog(context, nameInstrument);
                    saveFileDialog.setTitle(R.string.save_as);
                    saveFileDialog.setFileFilter(fileExtencion);
                    saveFileDialog.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog dialog, File selectedFile) {
                            // configToString is the counterpart of the stringToConfig used when
                            // loading, so a saved file can be read back by the load branch of
                            // clickConfig.
                            String stringConfig = ModbusForS203TA_RC_D.configToString(context, config);
                            ReadAndWriteFiles.saveConfigurationFile(selectedFile, stringConfig);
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
                    // The singleton was updated from the form at the top of this click before the
                    // write is started.
                    sendConfiguration();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Starts a live test. The static guard makes repeated taps do nothing while a test request is
     * outstanding; HandleResponseTC lowers it on its first message of any kind, and
     * testConfiguration lowers it when the port check fails.
     */
    private View.OnClickListener clickTestConfig = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inTestConfig) return;
            inTestConfig = true;
            // Force for not sleeping
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Go to the last page
            mainFlipper.setDisplayedChild(mainFlipper.getChildCount() - 1);
            // Update actionbar title
            ActionBar actionBar = getSupportActionBar();
            // The title names the test page until StopTestConfig restores the instrument name.
            actionBar.setTitle(getString(R.string.configuration_test) + " - " + nameInstrument);
            // The page has already been switched when testConfiguration checks the port; if the
            // port fails, it leaves the test page again.
            testConfiguration();
        }
    };

    /**
     * Steps through the config pages. With the nine entries of layoutIds, maxChild is 9 and
     * maxLastChild 8: Next on index 7 shows index 8 and, since 7 equals 8 - 1, disables Next; Back
     * on index 8 re-enables it and shows index 7; Back on index 0 returns mainFlipper to the start
     * page.
     */
    private View.OnClickListener clickNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // childDisplayed is read before any move, so the enable and disable checks below refer
            // to the page being left.
            int childDisplayed = configFlipper.getDisplayedChild();
            int maxChild = configFlipper.getChildCount();
            int maxLastChild = maxChild - 1;

            switch (view.getId()) {
                case R.id.butBack:
                    if (childDisplayed == maxLastChild) navNext.setEnabled(true);
                    if (configFlipper.getDisplayedChild() > 0) {
                        configFlipper.showPrevious();
                    } else {
                        mainFlipper.setDisplayedChild(0);
                    }
                    if (childDisplayed == maxLastChild) navNext.setEnabled(true);
                    break;

                case R.id.butNext:
                    // Next does not move past the last page.
                    if (childDisplayed < maxChild - 1) {
                        configFlipper.showNext();
                    }
                    if (childDisplayed == maxLastChild - 1) {
                        navNext.setEnabled(false);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Buttons of the test page. Back raises the singleton's stop flag for the running test and
     * runs StopTestConfig directly, since click handlers are already on the UI thread. Next,
     * relabelled in finds as the energy counter reset, only sets the singleton's
     * resetEnergyCounters field; nothing in this class sends it.
     */
    private View.OnClickListener clickTestConfigNavBut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.test_butBack:
                    ModbusForS203TA_RC_D.getIstance().setStopTestConfig(true);
                    StopTestConfig stopTestConfig = new StopTestConfig(context);
                    stopTestConfig.run();
                    break;

                case R.id.test_butNext:
                    ModbusForS203TA_RC_D.getIstance().resetEnergyCounters = true;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Looks up the controls once and attaches the shared listeners. Several listeners serve many
     * widgets and tell them apart by view id, so a widget added to a page also needs its id
     * handled in the matching listener.
     */
    private void finds() {
        Button b;
        findViewById(R.id.mcl_newConfig).setOnClickListener(clickConfig);
        findViewById(R.id.mcl_loadConfigFF).setOnClickListener(clickConfig);
        // butLoad, butSend and butTest are kept in fields because the USB receiver and the port
        // test in onResume enable and disable them.
        butLoad = (Button) findViewById(R.id.mcl_loadConfigFD);
        butLoad.setOnClickListener(clickConfig);

        navNext = (Button) findViewById(R.id.butNext);
        navNext.setOnClickListener(clickNavBut);
        navBack = (Button) findViewById(R.id.butBack);
        navBack.setOnClickListener(clickNavBut);

        butSend = (Button) findViewById(R.id.butSend);
        butSend.setOnClickListener(clickSave);
        findViewById(R.id.butSave).setOnClickListener(clickSave);

        butTest = (Button) findViewById(R.id.butTest);
        butTest.setOnClickListener(clickTestConfig);
        navTestBack = (Button) findViewById(R.id.test_butBack);
        navTestBack.setOnClickListener(clickTestConfigNavBut);
        b = (Button) findViewById(R.id.test_butNext);
        b.setOnClickListener(clickTestConfigNavBut);
        // The test page's Next button is repurposed as the energy counter reset and forced
        // visible.
        b.setText(R.string.s203_reset_energy_counters);
        findViewById(R.id.test_butNext).setVisibility(View.VISIBLE);

        LinearLayout layout = (LinearLayout) findViewById(R.id.mcl_listDocs);
        DocumentsListAdapter adapterDocsList = new DocumentsListAdapter(context, nameInstrument, getResources().getStringArray(R.array.pdfs),
                getResources().getStringArray(R.array.pdfs_descriptions));
        // The documents list builds its rows into this layout from the pdfs and pdfs_descriptions
        // resource arrays.
        adapterDocsList.setParent(layout);

        // Checkbox listener
        ((CheckBox) findViewById(R.id.s203ta_rc_d_chPowerSupplyComp)).setOnCheckedChangeListener(checkListenerPage1);
        ((CheckBox) findViewById(R.id.s203ta_rc_d_chTaPresent)).setOnCheckedChangeListener(checkListenerPage1);
        ((CheckBox) findViewById(R.id.s203ta_rc_d_chTvPresent)).setOnCheckedChangeListener(checkListenerPage1);
        ((CheckBox) findViewById(R.id.s203ta_rc_d_chCountersReinitializaton)).setOnCheckedChangeListener(checkListenerReinitializationCounters);
        // Spinner model listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spModel)).setOnItemSelectedListener(spModelListener);
        // Spinner input side connection listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spConnection)).setOnItemSelectedListener(spConnection);
        // Spinner output dimension listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spOutputDimension)).setOnItemSelectedListener(spOutputDimension);
        // Spinner output type listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spOutputType)).setOnItemSelectedListener(spOutputType);
        // Spinner digital output function listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spDigitalOutputFunction)).setOnItemSelectedListener(spDigitalOutputFunction);
        // Spinner reinitialization type
        ((Spinner) findViewById(R.id.s203ta_rc_d_spInititalizatonType)).setOnItemSelectedListener(spInitializationType);
        // Spinner parity check listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spParityBit)).setOnItemSelectedListener(spParita);
        // Spinner stop bit check listener
        ((Spinner) findViewById(R.id.s203ta_rc_d_spStopBit)).setOnItemSelectedListener(spStopBit);
        // Textview changed, the total value of the counter initialization
        ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseA)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseB)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseC)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseA)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseB)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseC)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseA)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseB)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseC)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseA)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseB)).addTextChangedListener(textTotal);
        ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseC)).addTextChangedListener(textTotal);
        // Faster update of the cut off description
        ((TextView) findViewById(R.id.s203ta_rc_d_etTArelation)).addTextChangedListener(tAtVChange);
        ((TextView) findViewById(R.id.s203ta_rc_d_etTVrelation)).addTextChangedListener(tAtVChange);
        ((TextView) findViewById(R.id.s203ta_rc_d_etCutOffCurrent)).addTextChangedListener(cutOffCurrent);
        // Keep the loaded scale values when the spinners are attached to the window
        findViewById(R.id.s203ta_rc_d_spOutputType).addOnAttachStateChangeListener(attachListener);
        // These attach listeners raise the one-shot flags that spOutputType and spOutputDimension
        // consume.
        findViewById(R.id.s203ta_rc_d_spOutputDimension).addOnAttachStateChangeListener(attachListener);
        // Model hardware input dependant
        findViewById(R.id.s203ta_rc_d_spModel).setEnabled(false);
    }
    /**
     * Shows or hides the extra parameters of three checkboxes. Unchecking TA or TV also resets the
     * ratio to 5.00 or 1.00, which fires tAtVChange and refreshes the cut-off description; those
     * values match the multiplier of 1 that the scale and cut-off code use when the box is
     * unchecked (5 / 5 = 1).
     */
    private CompoundButton.OnCheckedChangeListener checkListenerPage1 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Power supply compensation
            int layoutId = 0, visibility;
            visibility = isChecked ? View.VISIBLE : View.GONE;
            switch (buttonView.getId()){
                case R.id.s203ta_rc_d_chPowerSupplyComp:
                    layoutId = R.id.s203ta_rc_d_powerSupplyComp_ll;
                    break;

                case R.id.s203ta_rc_d_chTaPresent:
                    layoutId = R.id.s203ta_rc_d_taParam2_ll;
                    if (!isChecked)
                        ((EditText) findViewById(R.id.s203ta_rc_d_etTArelation)).setText(String.format("%.2f", 5f));
                    break;

                case R.id.s203ta_rc_d_chTvPresent:
                    layoutId = R.id.s203ta_rc_d_tvParam2_ll;
                    if (!isChecked)
                        ((EditText) findViewById(R.id.s203ta_rc_d_etTVrelation)).setText(String.format("%.2f", 1f));
                    break;
                default:
                    // Any other checkbox returns here, so layoutId 0 is never passed to
                    // findViewById.
                    return;
            }
            findViewById(layoutId).setVisibility(visibility);
        }
    };
    private CompoundButton.OnCheckedChangeListener checkListenerReinitializationCounters = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // INVISIBLE rather than GONE keeps the space of the counters block; the initialization
            // type spinner is usable only while the box is checked.
            int visibility = isChecked ? View.VISIBLE : View.INVISIBLE;
            findViewById(R.id.s203ta_rc_d_countersInitialization_ll).setVisibility(visibility);
            findViewById(R.id.s203ta_rc_d_spInititalizatonType).setEnabled(isChecked);
        }
    };

    private AdapterView.OnItemSelectedListener spModelListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos = 0 -> TA parameters, otherwise Rogowski probe end scale
            int ctTaVisibility = (pos == 0) ? View.VISIBLE : View.GONE;
            int rogowskyVisibility = (pos == 0) ? View.GONE : View.VISIBLE;
            findViewById(R.id.s203ta_rc_d_taParams_ll).setVisibility(ctTaVisibility);
            findViewById(R.id.s203ta_rc_d_endScale_Rogosky_ll).setVisibility(rogowskyVisibility);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    private AdapterView.OnItemSelectedListener spConnection = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // For Aron and single phase connections the output phase is fixed.
            Spinner spOutputPhase = (Spinner) findViewById(R.id.s203ta_rc_d_spOutputPhase);
            // Spinner spConnection
            // pos = 0 -> Aron
            // pos = 1 -> Three-phase
            // pos = 2 -> Single phase
            switch (pos){
                case 0:
                    // Aron locks the output phase spinner on index 3 and single phase on index 0;
                    // three-phase unlocks it and keeps the current choice.
                    spOutputPhase.setSelection(3);
                    spOutputPhase.setEnabled(false);
                    break;
                case 2:
                    spOutputPhase.setSelection(0);
                    spOutputPhase.setEnabled(false);
                    break;
                default:
                    spOutputPhase.setEnabled(true);
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Sets the unit labels of the input scale from the dimension's entry in
     * s203_output_dimension_unity, which therefore needs an entry for every spinner position.
     * Unless the one-shot attach flag is set, it then writes default start and end values derived
     * from the current ratios.
     */
    private AdapterView.OnItemSelectedListener spOutputDimension = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Set unitys label
            String[] unities = getResources().getStringArray(R.array.s203_output_dimension_unity);
            ((TextView) findViewById(R.id.s203ta_rc_d_unityStartScaleAnalogInput)).setText(unities[pos]);
            ((TextView) findViewById(R.id.s203ta_rc_d_unityEndScaleAnalogInput)).setText(unities[pos]);
            // Keep the loaded scale values when the spinner is attached to the window
            if (spOutputDimensionAttached){
                // The flag is consumed by a single callback, so a later user choice writes
                // defaults again.
                spOutputDimensionAttached = false;
                return;
            }
            // mul and coef stay 1 when the matching box is unchecked, the field is empty or its
            // text does not parse, since a parse error is only printed.
            float mul = 1f, coef = 1f, endScale;

            if (((CheckBox) findViewById(R.id.s203ta_rc_d_chTvPresent)).isChecked()) {
                EditText etTvRel = (EditText) findViewById(R.id.s203ta_rc_d_etTVrelation);
                if (etTvRel.getText().toString().length() > 0) {
                    try {
                        coef = Float.valueOf(etTvRel.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (((CheckBox) findViewById(R.id.s203ta_rc_d_chTaPresent)).isChecked()) {
                EditText etTaRel = (EditText) findViewById(R.id.s203ta_rc_d_etTArelation);
                if (etTaRel.getText().toString().length() > 0) {
                    try {
                        // TA ratio divided by 5: a ratio of 100 gives mul 20.
                        mul = Float.valueOf(etTaRel.getText().toString()) / 5f;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Default end scale per dimension position: 0 uses the TV ratio, 600 * coef, so a
            // ratio of 2 gives 1200.00; 1 gives 5 * 1000 * mul, 100000.00 for a TA ratio of 100; 2
            // gives 3 * 3000 * mul, 180000.00 for the same ratio; 3 gives 1; any other position
            // falls back to 600. The start scale is reset to 0.00 in every case.
            switch (pos) {
                case 0:
                    endScale = 600f * coef;
                    break;
                case 1:
                    endScale = 5f * 1000f * mul;
                    break;
                case 2:
                    endScale = 3f * 3000f * mul;
                    break;
                case 3:
                    endScale = 1f;
                    break;
                default:
                    endScale = 600f;
                    break;
            }
            // Set default start and end scale input
            EditText etStartScale = (EditText) findViewById(R.id.s203ta_rc_d_etStartScaleInput);
            EditText etEndScale = (EditText) findViewById(R.id.s203ta_rc_d_etEndScaleInput);
            etStartScale.setText(String.format("%.2f", 0f));
            etEndScale.setText(String.format("%.2f", endScale));
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * One-shot flags: when set, the next selection callback of the output dimension or output type
     * spinner leaves the scale fields alone and lowers the flag. attachListener raises them, and
     * modbusToDisplay raises them when it moves a spinner; the callback itself or the
     * new-configuration branch of clickConfig lowers them.
     */
    private boolean spOutputDimensionAttached = false;
    private boolean spOutputTypeAttached = false;
    /**
     * Raises the flag of whichever output spinner has just been attached to the window, so the
     * selection callback that follows keeps the scale values already in the fields.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener(){
        @Override
        public void onViewAttachedToWindow(View v) {
            switch (v.getId()){
                case R.id.s203ta_rc_d_spOutputType: spOutputTypeAttached = true; break;
                case R.id.s203ta_rc_d_spOutputDimension: spOutputDimensionAttached = true; break;
                default: break;
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Do nothing.
        }
    };

    /**
     * Sets units and default output range per type: 0-10 V gives 0 to 10, 0-5 V 0 to 5, 0-20 mA 0
     * to 20 and 4-20 mA 4 to 20; the two bipolar types keep start 0 with end 10 or 20 and are the
     * only ones whose scale fields can be edited. An unknown position leaves an empty unit and 0
     * to 10, not editable.
     */
    private AdapterView.OnItemSelectedListener spOutputType = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos = 0 -> 0-10V
            // pos = 1 -> 0-5V
            // pos = 2 -> 0-20mA
            // pos = 3 -> 4-20mA
            // pos = 4 -> +-10V
            // pos = 5 -> +-20mA
            float startOutScale = 0f, endOutScale = 10f;
            boolean enableScaleOutputInput = false;
            String unity="";

            switch (pos) {
                case 0:
                    unity = getString(R.string.s203_unity_v);
                    startOutScale = 0f;
                    endOutScale = 10f;
                    break;
                case 1:
                    unity = getString(R.string.s203_unity_v);
                    startOutScale = 0f;
                    endOutScale = 5f;
                    break;
                case 2:
                    unity = getString(R.string.s203_unity_ma);
                    startOutScale = 0f;
                    endOutScale = 20f;
                    break;
                case 3:
                    unity = getString(R.string.s203_unity_ma);
                    startOutScale = 4f;
                    endOutScale = 20f;
                    break;
                case 4:
                    unity = getString(R.string.s203_unity_v);
                    endOutScale = 10f;
                    enableScaleOutputInput = true;
                    break;
                case 5:
                    unity = getString(R.string.s203_unity_ma);
                    endOutScale = 20f;
                    enableScaleOutputInput = true;
                    break;
                default:
                    break;
            }

            // Set labels
            ((TextView) findViewById(R.id.s203ta_rc_d_unityStartScaleAnalogOutput)).setText(unity);
            ((TextView) findViewById(R.id.s203ta_rc_d_unityEndScaleAnalogOutput)).setText(unity);
            // Enable input edit text
            EditText etStartScaleOutput = (EditText) findViewById(R.id.s203ta_rc_d_etStartScaleOutput);
            EditText etEndScaleOutput = (EditText) findViewById(R.id.s203ta_rc_d_etEndScaleOutput);
            etStartScaleOutput.setEnabled(enableScaleOutputInput);
            etEndScaleOutput.setEnabled(enableScaleOutputInput);
            // Same attach rule as the dimension spinner: the units and the enabled state are
            // updated and the loaded scale values are kept.
            if (spOutputTypeAttached){
                spOutputTypeAttached = false;
                return;
            }
            // Fill input edit text
            etStartScaleOutput.setText(String.format("%.2f", startOutScale));
            etEndScaleOutput.setText(String.format("%.2f", endOutScale));
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Alarm shows the phase choice and pulse the counter choice; any other position hides both.
     */
    private AdapterView.OnItemSelectedListener spDigitalOutputFunction = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos = 0 -> Alarm
            // pos = 1 -> Pulse
            int alarmVisibility = (pos == 0) ? View.VISIBLE : View.GONE;
            int pulseVisibility = (pos == 1) ? View.VISIBLE : View.GONE;
            findViewById(R.id.s203ta_rc_d_digitalOutputPhase_ll).setVisibility(alarmVisibility);
            findViewById(R.id.s203ta_rc_d_digitalOutputCounter_ll).setVisibility(pulseVisibility);
            // Choosing pulse output writes 1 into an empty or zero pulse ratio field.
            if (pos == 1 && Selector.validateString(((EditText) findViewById(R.id.s203ta_rc_d_etProducePulseEvery)).getText().toString()) <= 0)
                ((EditText) findViewById(R.id.s203ta_rc_d_etProducePulseEvery)).setText("1");
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Negative counter rows for the three phases appear only for type 1; hidden rows still hold
     * values, which textTotal and getConfiguration keep reading.
     */
    private AdapterView.OnItemSelectedListener spInitializationType = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos = 0 -> Set positive counters to 0
            // pos = 1 -> Set positive counters negative
            int negativeCounter = (pos == 1) ? View.VISIBLE : View.GONE;
            findViewById(R.id.s203ta_rc_d_NegativeEnergyPhaseA_ll).setVisibility(negativeCounter);
            findViewById(R.id.s203ta_rc_d_NegativeEnergyPhaseB_ll).setVisibility(negativeCounter);
            findViewById(R.id.s203ta_rc_d_NegativeEnergyPhaseC_ll).setVisibility(negativeCounter);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Parity and two stop bits exclude each other: any parity other than none forces the stop bit
     * spinner to index 0, and spStopBit forces parity to none when two stop bits are chosen. Each
     * forced choice is index 0, which the other listener ignores, so the two do not trigger each
     * other in a loop.
     */
    private AdapterView.OnItemSelectedListener spParita = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos = 0 -> None
            // pos = 1 -> Odd
            // pos = 2 -> Even
            if (pos > 0)
                ((Spinner) findViewById(R.id.s203ta_rc_d_spStopBit)).setSelection(0);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Choosing two stop bits resets parity to none; the parity listener then sees index 0 and
     * changes nothing.
     */
    private AdapterView.OnItemSelectedListener spStopBit = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos = 0 -> 1bit
            // pos = 1 -> 2bit
            if (pos == 1)
                ((Spinner) findViewById(R.id.s203ta_rc_d_spParityBit)).setSelection(0);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Recomputes the six per-phase totals whenever any of the twelve counter fields changes. Each
     * total is positive minus negative, so 1500 and 200 show 1300; negative fields still count
     * while their rows are hidden.
     */
    private TextWatcher textTotal = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int PositiveActivePowerInitialPhaseA, PositiveActivePowerInitialPhaseB, PositiveActivePowerInitialPhaseC, 
                    PositiveReActivePowerInitialPhaseA, PositiveReActivePowerInitialPhaseB, PositiveReActivePowerInitialPhaseC,
                    NegativeActivePowerInitialPhaseA, NegativeActivePowerInitialPhaseB, NegativeActivePowerInitialPhaseC,
                    NegativeReActivePowerInitialPhaseA, NegativeReActivePowerInitialPhaseB, NegativeReActivePowerInitialPhaseC;
            String stringCounter;

            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseA)).getText().toString();
            // Selector.validateString supplies the number for each field, and the cast to int
            // drops any fraction.
            PositiveActivePowerInitialPhaseA = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseB)).getText().toString();
            PositiveActivePowerInitialPhaseB = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseC)).getText().toString();
            PositiveActivePowerInitialPhaseC = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseA)).getText().toString();
            PositiveReActivePowerInitialPhaseA = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseB)).getText().toString();
            PositiveReActivePowerInitialPhaseB = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseC)).getText().toString();
            PositiveReActivePowerInitialPhaseC = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseA)).getText().toString();
            NegativeActivePowerInitialPhaseA = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseB)).getText().toString();
            NegativeActivePowerInitialPhaseB = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseC)).getText().toString();
            NegativeActivePowerInitialPhaseC = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseA)).getText().toString();
            NegativeReActivePowerInitialPhaseA = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseB)).getText().toString();
            NegativeReActivePowerInitialPhaseB = (int) Selector.validateString(stringCounter);
            stringCounter = ((TextView) findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseC)).getText().toString();
            NegativeReActivePowerInitialPhaseC = (int) Selector.validateString(stringCounter);

            ((TextView) findViewById(R.id.s203ta_rc_d_tvActivePowerInitialTotalPhaseA)).setText(String.format("%01d", PositiveActivePowerInitialPhaseA - NegativeActivePowerInitialPhaseA));
            ((TextView) findViewById(R.id.s203ta_rc_d_tvActivePowerInitialTotalPhaseB)).setText(String.format("%01d", PositiveActivePowerInitialPhaseB - NegativeActivePowerInitialPhaseB));
            ((TextView) findViewById(R.id.s203ta_rc_d_tvActivePowerInitialTotalPhaseC)).setText(String.format("%01d", PositiveActivePowerInitialPhaseC - NegativeActivePowerInitialPhaseC));
            ((TextView) findViewById(R.id.s203ta_rc_d_tvReactivePowerInitialTotalPhaseA)).setText(String.format("%01d", PositiveReActivePowerInitialPhaseA - NegativeReActivePowerInitialPhaseA));
            ((TextView) findViewById(R.id.s203ta_rc_d_tvReactivePowerInitialTotalPhaseB)).setText(String.format("%01d", PositiveReActivePowerInitialPhaseB - NegativeReActivePowerInitialPhaseB));
            ((TextView) findViewById(R.id.s203ta_rc_d_tvReactivePowerInitialTotalPhaseC)).setText(String.format("%01d", PositiveReActivePowerInitialPhaseC - NegativeReActivePowerInitialPhaseC));
        }
    };

    /**
     * Runs on edits of either ratio field. It re-applies the current selection of the digital
     * output function spinner and then reuses cutOffCurrent's logic, so the cut-off description
     * follows the new TA ratio without waiting for an edit of the cut-off field.
     */
    private TextWatcher tAtVChange = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The user may have change the scale.
            Spinner spOpt = (Spinner) findViewById(R.id.s203ta_rc_d_spDigitalOutputFunction);
            spOpt.setSelection(spOpt.getSelectedItemPosition());
            cutOffCurrent.afterTextChanged(s);
        }
    };

    /**
     * Rewrites the description under the cut-off field as desc1, a whole number, then desc2. The
     * number is the entered cut-off times the TA ratio divided by 5, truncated: cut-off 10 with TA
     * checked and ratio 100 gives 10 * 20 = 200. With TA unchecked, an empty field or unparsable
     * text the multiplier stays 1, and the TV ratio does not enter at all.
     */
    private TextWatcher cutOffCurrent = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            float taTvRel = 1f, cutOff = 0f;
            String desc1 = getString(R.string.s203_cut_off_current_desc1);
            String desc2 = getString(R.string.s203_cut_off_current_desc2);
            int valueA;

            if (((CheckBox) findViewById(R.id.s203ta_rc_d_chTaPresent)).isChecked()) {
                EditText etTaRel = (EditText) findViewById(R.id.s203ta_rc_d_etTArelation);
                if (etTaRel.getText().toString().length() > 0) {
                    try {
                        taTvRel = Float.valueOf(etTaRel.getText().toString()) / 5f;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            EditText etCutOff = (EditText) findViewById(R.id.s203ta_rc_d_etCutOffCurrent);
            if (etCutOff.getText().toString().length() > 0) {
                try {
                    cutOff = Float.valueOf(etCutOff.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            valueA = (int) (cutOff * taTvRel);
            String desc = desc1 +" "+ String.format("%01d", valueA) + " "+desc2;
            ((TextView) findViewById(R.id.s203ta_rc_d_tvCutOffCurrentDesc)).setText(desc);
        }
    };
    
    /**
     * Copies the singleton's configuration into every form widget and then shows the config pages.
     * It is static and takes a Context so the static HandleResponseRC can call it; all work is
     * posted with runOnUiThread, which runs at once when already on the UI thread.
     * getConfiguration applies the inverse of each conversion here, so a field added here needs
     * its matching line there.
     */
    private static void modbusToDisplay(final Context context, final ModbusForS203TA_RC_D modbus){
        // A null context makes the call a no-op; otherwise the context must be an S203TA_RC_D,
        // since the flag updates cast it to that class.
        if (context == null) return;
		((AppCompatActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored integers are divided back for display: ratios by 1000 with one decimal,
                // so a taCoefficent of 100000 shows 100.0; scale ends by 1000 with two decimals,
                // so 20000 shows 20.00; power coefficients by 100000; the pulse ratio by 1000 in
                // integer division, so 2500 shows 2.
                ModbusForS203TA_RC_D.Configuration config = modbus.getConfig();
                AppCompatActivity activity = (AppCompatActivity) context;
                // If the note field is not in the current layout the whole copy is skipped,
                // including the final page change.
                if (activity.findViewById(R.id.et_note)==null) return;
                ((EditText)activity.findViewById(R.id.et_note)).setText(config.note);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spModel)).setSelection(config.s203_model);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spConnection)).setSelection(config.insertionType);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spEndScaleRogosky)).setSelection(config.rogowskiProbe);
                ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chTaPresent)).setChecked(config.taPresent);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etTArelation)).setText(
                        String.format("%.1f", config.taCoefficent / 1000f));
                ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chTvPresent)).setChecked(config.tvPresent);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etTVrelation)).setText(
                        String.format("%.1f", config.tvCoefficent / 1000f));
                ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chPowerSupplyComp)).setChecked(config.compesationPowerSupply);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spPowerSupplyComp)).setSelection(config.compensationFreq);

                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etIntervalMeasureActivePower)).setText(
                        String.format("%01d", config.timeEvalutationPower));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_V_phaseA)).setText(
                        String.format("%.5f", config.voltageInputCoefA));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_V_phaseB)).setText(
                        String.format("%.5f", config.voltageInputCoefB));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_V_phaseC)).setText(
                        String.format("%.5f", config.voltageInputCoefC));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_A_phaseA)).setText(
                        String.format("%.5f", config.currentInputCoefA));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_A_phaseB)).setText(
                        String.format("%.5f", config.currentInputCoefB));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_A_phaseC)).setText(
                        String.format("%.5f", config.currentInputCoefC));
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputPhase)).setSelection(config.outputPhase);
                // A spinner moved here counts as freshly attached: its next callback keeps the
                // scales set here instead of writing its defaults over them.
                ((S203TA_RC_D) activity).spOutputDimensionAttached |= ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputDimension)).getSelectedItemPosition() != config.outputDimension;
                ((S203TA_RC_D) activity).spOutputTypeAttached |= ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputType)).getSelectedItemPosition() != config.outputType;
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputDimension)).setSelection(config.outputDimension, false);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputType)).setSelection(config.outputType, false);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etStartScaleInput)).setText(
                        String.format("%.2f", config.rescalingStartScaleInput / 1000f));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etStartScaleOutput)).setText(
                        String.format("%.2f", config.rescalingStartScaleOutput / 1000f));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etEndScaleInput)).setText(
                        String.format("%.2f", config.rescalingEndScaleInput / 1000f));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etEndScaleOutput)).setText(
                        String.format("%.2f", config.rescalingEndScaleOutput / 1000f));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etActivePowerCoefficient)).setText(
                        String.format("%.5f", config.activePowerCoefficient / 100000f));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etReactivePowerCoefficient)).setText(
                        String.format("%.5f", config.reactivePowerCoefficient / 100000f));
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputLogic)).setSelection(config.digitalOutputLogic);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputFunction)).setSelection(config.digitalOutputFunction);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputCounter)).setSelection(config.digitalOutputCounter);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputPhase)).setSelection(config.digitalOutputPhase);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etProducePulseEvery)).setText(
                        String.format("%01d", config.digitalOutputEnergyRatio / 1000));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCutOffCurrent)).setText(
                        String.format("%01d", config.cutOffCurrent));
                ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chCountersReinitializaton)).setChecked(config.reinitializationCounters);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spInititalizatonType)).setSelection(config.reinitializationType);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseA)).setText(
                        String.format("%01d", config.positiveCounterPhaseA));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseB)).setText(
                        String.format("%01d", config.positiveCounterPhaseB));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseC)).setText(
                        String.format("%01d", config.positiveCounterPhaseC));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseA)).setText(
                        String.format("%01d", config.positiveReactiveCounterPhaseA));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseB)).setText(
                        String.format("%01d", config.positiveReactiveCounterPhaseB));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseC)).setText(
                        String.format("%01d", config.positiveReactiveCounterPhaseC));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseA)).setText(
                        String.format("%01d", config.negativeCounterPhaseA));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseB)).setText(
                        String.format("%01d", config.negativeCounterPhaseB));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseC)).setText(
                        String.format("%01d", config.negativeCounterPhaseC));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseA)).setText(
                        String.format("%01d", config.negativeReactiveCounterPhaseA));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseB)).setText(
                        String.format("%01d", config.negativeReactiveCounterPhaseB));
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseC)).setText(
                        String.format("%01d", config.negativeReactiveCounterPhaseC));
                ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chLockValue)).setChecked(config.blockEnergy);
                ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chEnablePassword)).setChecked(config.passwordEnabled);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spLanguage)).setSelection(config.language);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDisplayMode)).setSelection(config.displayMode);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etModbusAddress)).setText(
                        String.format("%01d", config.modbusAddress));
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spBaudRate)).setSelection(config.modbusBaudRate);
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spParityBit)).setSelection(config.modbusParity);
                ((EditText)activity.findViewById(R.id.s203ta_rc_d_etResponseDelay)).setText(
                        String.format("%01d", config.modbusResponse));
                ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spStopBit)).setSelection(config.modbusStop);

                ((ViewFlipper) activity.findViewById(R.id.main_flipView)).setDisplayedChild(1);  // Move to first config page
            }
        });
	}

    /**
     * Builds a new Configuration from the widgets, the inverse of modbusToDisplay. Configuration
     * is an inner class, so a throwaway ModbusForS203TA_RC_D serves as its outer instance. Numbers
     * come from Selector.validateString and are scaled, then truncated toward zero by the casts: a
     * TA ratio of 100.0 becomes 100000, an end scale of 20.00 becomes 20000, a power coefficient
     * of 1 becomes 100000 and a pulse ratio of 2 becomes 2000. Spinners are stored by position, so
     * reordering a spinner's entries changes what is saved.
     */
    private ModbusForS203TA_RC_D.Configuration getConfiguration() {
        ModbusForS203TA_RC_D.Configuration config = (new ModbusForS203TA_RC_D()).new Configuration();
        AppCompatActivity activity = (AppCompatActivity) context;
        config.note = ((TextView)activity.findViewById(R.id.et_note)).getText().toString();
        // The model is saved as the disabled spinner shows it, which modbusToDisplay set from the
        // configuration.
        config.s203_model = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spModel)).getSelectedItemPosition();
        config.insertionType = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spConnection)).getSelectedItemPosition();
        config.rogowskiProbe = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spEndScaleRogosky)).getSelectedItemPosition();
        config.taPresent = ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chTaPresent)).isChecked();
        config.tvPresent = ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chTvPresent)).isChecked();
        config.compesationPowerSupply = ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chPowerSupplyComp)).isChecked();
        config.compensationFreq = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spPowerSupplyComp)).getSelectedItemPosition();
        String stringParameter;
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etTArelation)).getText().toString();
        config.taCoefficent = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etTVrelation)).getText().toString();
        config.tvCoefficent = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etIntervalMeasureActivePower)).getText().toString();
        config.timeEvalutationPower = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_V_phaseA)).getText().toString();
        config.voltageInputCoefA = Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_V_phaseB)).getText().toString();
        config.voltageInputCoefB = Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_V_phaseC)).getText().toString();
        config.voltageInputCoefC = Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_A_phaseA)).getText().toString();
        config.currentInputCoefA = Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_A_phaseB)).getText().toString();
        config.currentInputCoefB = Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCoef_A_phaseC)).getText().toString();
        config.currentInputCoefC = Selector.validateString(stringParameter);
        config.outputPhase = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputPhase)).getSelectedItemPosition();
        config.outputDimension = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputDimension)).getSelectedItemPosition();
        config.outputType = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spOutputType)).getSelectedItemPosition();
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etStartScaleInput)).getText().toString();
        config.rescalingStartScaleInput = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etStartScaleOutput)).getText().toString();
        config.rescalingStartScaleOutput = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etEndScaleInput)).getText().toString();
        config.rescalingEndScaleInput = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etEndScaleOutput)).getText().toString();
        config.rescalingEndScaleOutput = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etActivePowerCoefficient)).getText().toString();
        config.activePowerCoefficient = (long) (Selector.validateString(stringParameter) * 100000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etReactivePowerCoefficient)).getText().toString();
        config.reactivePowerCoefficient = (long) (Selector.validateString(stringParameter) * 100000f);
        config.digitalOutputLogic = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputLogic)).getSelectedItemPosition();
        config.digitalOutputFunction = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputFunction)).getSelectedItemPosition();
        config.digitalOutputCounter = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputCounter)).getSelectedItemPosition();
        config.digitalOutputPhase = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDigitalOutputPhase)).getSelectedItemPosition();
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etProducePulseEvery)).getText().toString();
        config.digitalOutputEnergyRatio = (long) (Selector.validateString(stringParameter) * 1000f);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etCutOffCurrent)).getText().toString();
        config.cutOffCurrent = (int) Selector.validateString(stringParameter);
        config.reinitializationCounters = ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chCountersReinitializaton)).isChecked();
        config.reinitializationType = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spInititalizatonType)).getSelectedItemPosition();
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseA)).getText().toString();
        config.positiveCounterPhaseA = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseB)).getText().toString();
        config.positiveCounterPhaseB = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseC)).getText().toString();
        config.positiveCounterPhaseC = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseA)).getText().toString();
        config.positiveReactiveCounterPhaseA = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseB)).getText().toString();
        config.positiveReactiveCounterPhaseB = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etPositiveReActivePowerInitialPhaseC)).getText().toString();
        config.positiveReactiveCounterPhaseC = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseA)).getText().toString();
        config.negativeCounterPhaseA = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseB)).getText().toString();
        config.negativeCounterPhaseB = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseC)).getText().toString();
        config.negativeCounterPhaseC = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseA)).getText().toString();
        config.negativeReactiveCounterPhaseA = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseB)).getText().toString();
        config.negativeReactiveCounterPhaseB = (int) Selector.validateString(stringParameter);
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etNegativeReActivePowerInitialPhaseC)).getText().toString();
        config.negativeReactiveCounterPhaseC = (int) Selector.validateString(stringParameter);
        config.blockEnergy = ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chLockValue)).isChecked();
        config.passwordEnabled = ((CheckBox)activity.findViewById(R.id.s203ta_rc_d_chEnablePassword)).isChecked();
        config.language = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spLanguage)).getSelectedItemPosition();
        config.displayMode = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spDisplayMode)).getSelectedItemPosition();
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etModbusAddress)).getText().toString();
        config.modbusAddress = (int) Selector.validateString(stringParameter);
        config.modbusBaudRate = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spBaudRate)).getSelectedItemPosition();
        config.modbusParity = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spParityBit)).getSelectedItemPosition();
        stringParameter = ((EditText)activity.findViewById(R.id.s203ta_rc_d_etResponseDelay)).getText().toString();
        config.modbusResponse = (int) Selector.validateString(stringParameter);
        config.modbusStop = ((Spinner)activity.findViewById(R.id.s203ta_rc_d_spStopBit)).getSelectedItemPosition();

	    return config;
    }

    /**
     * Starts writing the configuration to the device. The boolean form of testPort ends the method
     * quietly when the port is not usable, before any dialog exists. Otherwise a non-cancelable
     * dialog blocks the UI until HandleResponseRC dismisses it, closes the port and reports the
     * outcome. The handler is created here on the UI thread, so it is bound to the main looper and
     * its handleMessage runs there.
     */
    private void sendConfiguration(){
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (! usbHolder.testPort(BAUD_RATE)) return;
		pd = new ProgressDialog(context);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.sending));
        pd.setCancelable(false);
		pd.show();
		HandleResponseRC handleResponse = new HandleResponseRC(context);
        ComunicationForS203TA_RC_D comunication = new ComunicationForS203TA_RC_D(usbHolder.getPort(BAUD_RATE), handleResponse);
        // The write runs on a new plain thread; its result reaches the UI only through the
        // handler.
        new Thread(comunication.getRunnableWriteConfig()).start();
    }

    /**
     * Same sequence as sendConfiguration with the read runnable; on success HandleResponseRC fills
     * the form from the singleton and shows the config pages.
     */
    private void readConfiguration(){
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (! usbHolder.testPort(BAUD_RATE)) return;
		pd = new ProgressDialog(context);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.request));
        pd.setCancelable(false);
		pd.show();
		HandleResponseRC handleResponse = new HandleResponseRC(context);
        ComunicationForS203TA_RC_D comunication = new ComunicationForS203TA_RC_D(usbHolder.getPort(BAUD_RATE), handleResponse);
        new Thread(comunication.getRunnableReadConfig()).start();
    }

    /**
     * Starts the live test with HandleResponseTC, which looks up the test page widgets and
     * attaches its listeners when built, so each test start rebinds the display spinners to a new
     * handler. clickTestConfig has already switched to the test page and raised the guard before
     * this runs.
     */
    private void testConfiguration(){
        UsbHolder usbHolder = UsbHolder.getIstance(context);
        if (! usbHolder.testPort(BAUD_RATE)) {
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
        HandleResponseTC handleResponse = new HandleResponseTC(context);
        ComunicationForS203TA_RC_D comunication = new ComunicationForS203TA_RC_D(usbHolder.getPort(BAUD_RATE), handleResponse);
        new Thread(comunication.getRunnableReadTestConf()).start();
    } 

    /**
     * Leaves the test page: clears keep-screen-on, restores the instrument name as the title and
     * shows child 0 of mainFlipper. It touches views, so it must run on the UI thread: the test
     * back button calls run directly from a click, while haltTestConfig posts it with
     * runOnUiThread. It neither lowers inTestConfig nor sets the stop flag; callers that need
     * those do them.
     */
    public static class StopTestConfig implements Runnable {
        private Context context;
        public StopTestConfig(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            AppCompatActivity activity = (AppCompatActivity) context;
            // Stop screen forcedON
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Update the title of the actionbar
            ActionBar actionBar = activity.getSupportActionBar();
            // INSTRUMENT_NUM is the static value from the latest onCreate.
            actionBar.setTitle(InstrumentList.getInstrument(activity, INSTRUMENT_NUM).getName());
            // Return to the first page
            ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipView);
            flipper.setDisplayedChild(0);
        }
    }

    /**
     * Receives the replies of readConfiguration and sendConfiguration. Whatever the outcome, it
     * first dismisses the dialog and closes the port, then either fills the form after a
     * successful read or shows a read error, success or write error toast.
     */
    private static class HandleResponseRC extends Handler{
        private final Context context;

		public HandleResponseRC(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

            // A null context ends handling before the dialog is dismissed or the port closed.
            if (context == null) return;
            ProgressDialog pd = ((S203TA_RC_D) context).getProgressDialog();
			if (pd != null) pd.dismiss();

            UsbHolder usbHolder = UsbHolder.getIstance(context);
            // The port is closed after every read or write reply, so each later operation goes
            // through testPort and getPort again.
            usbHolder.closePort();
			switch (msg.arg1) {
				// H_MSG_READ is the read reply, and every other arg1 is handled as a write reply. In
				// both cases arg2 == H_MSG_OK means success.
				case H_MSG_READ: // read register
					if (msg.arg2 == H_MSG_OK) {
                        ModbusForS203TA_RC_D modbus;
                        modbus = ModbusForS203TA_RC_D.getIstance();
                        // modbusToDisplay copies the singleton's current configuration into the
                        // form and moves mainFlipper to the config pages.
                        modbusToDisplay(context, modbus);
					} else {
                        ((S203TA_RC_D) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
                            }
                        });
					}
					break;

				default: // write register
                    // arg2 is copied to a final local so the posted Runnable can use it.
                    final int arg2 = msg.arg2;
                    ((S203TA_RC_D) context).runOnUiThread(new Runnable() {
                        public void run() {
                            int MSGid;
                            if (arg2 == H_MSG_OK) {
                                MSGid = R.string.success;
                            } else {
                                MSGid = R.string.errorWrite;
                            }
                            Toast.makeText(context, MSGid, Toast.LENGTH_SHORT).show();
                        }
                    });
					break;
			}
		}
	}

	/**
	 * Receives every message of a live test and keeps, between messages, the connection type,
	 * units and scales taken from the H_MSG_READ_PRE_TEST_CONFIG reply; the H_MSG_READ_TEST_CONFIG
	 * drawing code reads them, so that reply must arrive first for a reading to be shown
	 * correctly. It also owns the listeners of the three display spinners and of the button that
	 * opens the spinner matching the connection.
	 */
	private static class HandleResponseTC extends Handler {

	    /**
	     * Texts for the display mode button, indexed by the selected position of the spinner of
	     * the same connection type.
	     */
	    private String[] spTxt, spTxtA, spTxtM;
	    private final Button tvDisplayMode;
	    /**
	     * One display spinner per connection type. Only the one matching the connection read on
	     * the H_MSG_READ_PRE_TEST_CONFIG reply is used.
	     */
	    private final Spinner spDisplayMode, spDisplayModeAron, spDisplayModeMonoPhase;
	    private final Context context;
	    private final ProgressBar pBar;
	    private View measureLayout, outputLayout;
	    private final TextView tvOutputDimension, tvOutputValue;
	    private TextView tvLabel1, tvLabel2, tvLabel3, tvLabel4, tvValue1, tvValue2, tvValue3, tvValue4;
	    /**
	     * Latest reading, replaced on each H_MSG_READ_TEST_CONFIG message and read by the Runnable
	     * posted for it.
	     */
	    private ModbusForS203TA_RC_D.TestConfiguration tc;
	    /**
	     * Output range from the configuration, already divided by 1000.
	     */
	    private float startScale, endScale;
	    /**
	     * Connection flags from insertionType: 0 is Aron, 2 single phase, anything else
	     * three-phase. Both are false until the pre-test reply, so until then the three-phase
	     * spinner and display path are used.
	     */
	    private boolean aron, monoPhase;
	    private String outputDim, outputVal;
	    /**
	     * Visibility for phase B, hidden for Aron and single phase, and for phase C and totals,
	     * hidden for single phase; used to hide the matching alarms.
	     */
	    private int phaseBvisible, phaseCandTot;
	    /**
	     * Energy multipliers, the stored coefficients divided by 100000; they choose the energy
	     * unit suffix.
	     */
	    private float coefActEn, coefReaEn;
	    /**
	     * Evaluation interval from the configuration, shown as it is with " min" in the mean power
	     * modes.
	     */
	    private int evaluetedTime;

	    /**
	     * Looks up the test page widgets in the activity and attaches this handler's listeners.
	     * testConfiguration builds it on the UI thread, so it runs on the main looper, and setting
	     * new listeners replaces those of any earlier handler.
	     */
	    public HandleResponseTC(Context c) {
	        super();
	        context = c;
	        AppCompatActivity activity = (AppCompatActivity) c;
            pBar = (ProgressBar) activity.findViewById(R.id.tc_progressBar);
	        spTxt = c.getResources().getStringArray(R.array.s203_tc_display);
	        spTxtA = c.getResources().getStringArray(R.array.s203_tc_display_Aron);
	        spTxtM = c.getResources().getStringArray(R.array.s203_tc_display_monoPhase);
            tvDisplayMode = (Button)activity.findViewById(R.id.s203ta_rc_d_tvTestConfigDispMod);
	        tvDisplayMode.setOnClickListener(clicktvDisplayMode);
            spDisplayMode = (Spinner)activity.findViewById(R.id.s203ta_rc_d_spTestConfigDispMod);
            spDisplayModeAron = (Spinner)activity.findViewById(R.id.s203ta_rc_d_spTestConfigDispMod_Aron);
            spDisplayModeMonoPhase = (Spinner)activity.findViewById(R.id.s203ta_rc_d_spTestConfigDispMod_MonoPhase);
            spDisplayMode.setOnItemSelectedListener(spDisplay);
            spDisplayModeAron.setOnItemSelectedListener(spDisplayAron);
            spDisplayModeMonoPhase.setOnItemSelectedListener(spDisplayMonoPhase);
            measureLayout = activity.findViewById(R.id.s203ta_rc_d_TC_measure_ll);
            outputLayout = activity.findViewById(R.id.s203ta_rc_d_TC_output_ll);
            tvOutputDimension = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_OutputDimension);
            tvOutputValue = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_OutputValue);
            tvLabel1 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCLabel1);
            tvLabel2 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCLabel2);
            tvLabel3 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCLabel3);
            tvLabel4 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCLabel4);
            tvValue1 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCValue1);
            tvValue2 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCValue2);
            tvValue3 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCValue3);
            tvValue4 = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTCValue4);
            tvAlarmNO = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_allarmNO);
            tvAlarmBC = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_allarmBCreversed);
            tvAlarmA = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_allarmPhaseA);
            tvAlarmB = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_allarmPhaseB);
            tvAlarmC = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_allarmPhaseC);
            tvAlarmP = (TextView)activity.findViewById(R.id.s203ta_rc_d_tvTC_allarmPower);
	    }

	    /**
	     * Alarm labels, declared here but assigned in the constructor; each is shown or hidden on
	     * every reading.
	     */
	    private TextView tvAlarmNO, tvAlarmBC, tvAlarmA, tvAlarmB, tvAlarmC, tvAlarmP;
	    @Override
	    public void handleMessage(Message msg) {
	    	// The start guard is lowered by any message, progress included, so a new test can
	    	// start once the handler has received anything.
	    	inTestConfig = false;
	        if (context == null) return;
	        // Pre-test reply: records the connection type, energy multipliers, evaluation time,
	        // output dimension label, unit and range from the singleton's configuration, then
	        // hides the alarms of unused phases. A failed pre-test read closes the dialog and
	        // leaves the test page.
	        if (msg.arg1==H_MSG_READ_PRE_TEST_CONFIG){
	            if (msg.arg2==H_MSG_OK){
	                ModbusForS203TA_RC_D.Configuration config;
	                config = ModbusForS203TA_RC_D.getIstance().getConfig();
	                monoPhase = (config.insertionType == 2); // single phase
	                aron = (config.insertionType == 0); // aron
	                // Aron and single phase hide phase B; only single phase hides phase C and the
	                // totals.
	                phaseBvisible = (aron | monoPhase) ? View.INVISIBLE : View.VISIBLE;
	                phaseCandTot = monoPhase ? View.INVISIBLE : View.VISIBLE;
	                coefActEn = config.activePowerCoefficient/100000f;
	                coefReaEn = config.reactivePowerCoefficient/100000f;
	                evaluetedTime = config.timeEvalutationPower;
	                // Output scale
	                outputDim = context.getResources().getStringArray(R.array.s203_output_dimension)[config.outputDimension];
	                outputVal = " mA";
	                // Types 0, 1 and 4 are voltage outputs and get " V"; every other type keeps "
	                // mA".
	                switch (config.outputType){
	                case 0: // 0-10V
	                case 1: // 0-5V
	                case 4: // +-10V
	                    outputVal = " V";
	                    break;
	                }
	                startScale = config.rescalingStartScaleOutput/1000f;
	                endScale = config.rescalingEndScaleOutput/1000f;

	                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the alarms of the phases not used by the connection
                            int bcVisible = (phaseBvisible==View.INVISIBLE) ? View.GONE : phaseBvisible;
                            int cVisible = (phaseCandTot==View.INVISIBLE) ? View.GONE : phaseCandTot;
                            tvAlarmBC.setVisibility(bcVisible);
                            tvAlarmB.setVisibility(bcVisible);
                            tvAlarmC.setVisibility(cVisible);
                        }
                    });
	            } else {
                    ((S203TA_RC_D)context).getProgressDialog().dismiss();
                    // haltTestConfig raises the stop flag and posts StopTestConfig, so a failed
                    // pre-test read returns to the start page.
                    haltTestConfig();
	            }
	        }
	        // Test reading: the dialog is dismissed on every such message; the first one is what
	        // closes the dialog opened by testConfiguration.
	        if (msg.arg1 == H_MSG_READ_TEST_CONFIG) { // read test configuration
                ((S203TA_RC_D)context).getProgressDialog().dismiss();

                // H_MSG_NO ends the test: the total display mode and empty values are restored
                // before the page is left.
                if (msg.arg2 == H_MSG_NO) {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spDisplayMode.setSelection(0);
                            tvValue1.setText("");
                            tvValue2.setText("");
                            tvValue3.setText("");
                            tvValue4.setText("");
                        }
                    });
                    haltTestConfig();
                } else {
                    // The reading arrives as a TestConfiguration in msg.obj and is kept in tc for
                    // the posted Runnable. The three spinner positions are read now, so the
                    // Runnable draws the modes selected when the message arrived.
                    tc = (ModbusForS203TA_RC_D.TestConfiguration) msg.obj;
                    final int displayMode = spDisplayMode.getSelectedItemPosition();
                    final int displayModeAron = spDisplayModeAron.getSelectedItemPosition();
                    final int displayModeMonoPhase = spDisplayModeMonoPhase.getSelectedItemPosition();

                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	float value;
                            // Maps the raw output reading onto the configured output range, taking
                            // the reading to span 0 to 10000. For example, with start 4, end 20
                            // and a reading of 5000 the result is 4 + 16 * 5000 / 10000 = 12.00.
                            // The " mA" or " V" suffix comes from the output type chosen on the
                            // H_MSG_READ_PRE_TEST_CONFIG reply.
                            value = startScale + (endScale- startScale) * tc.outputValue / 10000f;
                            tvOutputDimension.setText(outputDim);
                            tvOutputValue.setText(String.format("%.2f",value)+ outputVal);

                            boolean noAlarm;
                            // Power direction alarm: outside single phase it is raised when the
                            // phase active powers do not all share a sign, with phase B left out
                            // for Aron. Three-phase powers of 100, -5 and 50 W raise it, while the
                            // same values under Aron compare only 100 and 50 and do not. Zero
                            // counts as positive.
                            boolean activePowLim = !(monoPhase
                                    | ((tc.activePower[0] >= 0f) & ((tc.activePower[1] >= 0f) | aron) & (tc.activePower[2] >= 0f))
                                    | ((tc.activePower[0] < 0f) & ((tc.activePower[1] < 0f) | aron) & (tc.activePower[2] < 0f))) & !monoPhase;
                            // The no-alarm label shows only when there is no reversed phase, no
                            // power direction alarm and no phase with insufficient voltage; all
                            // three voltage flags count here even when a phase's own label is
                            // hidden.
                            noAlarm = !(tc.invertedPhase | activePowLim | tc.insufficientVoltage[0] | tc.insufficientVoltage[1] | tc.insufficientVoltage[2]);

                            tvAlarmNO.setVisibility(noAlarm ? View.VISIBLE : View.GONE);
                            // Per-phase labels: reversed B-C and phase B voltage are suppressed
                            // for Aron and single phase, phase C voltage for single phase only.
                            tvAlarmBC.setVisibility((tc.invertedPhase & !(aron | monoPhase)) ? View.VISIBLE : View.GONE);
                            tvAlarmA.setVisibility(tc.insufficientVoltage[0] ? View.VISIBLE : View.GONE);
                            tvAlarmB.setVisibility((tc.insufficientVoltage[1] & !(monoPhase | aron)) ? View.VISIBLE : View.GONE);
                            tvAlarmC.setVisibility((tc.insufficientVoltage[2] & !monoPhase) ? View.VISIBLE : View.GONE);
                            tvAlarmP.setVisibility(activePowLim ? View.VISIBLE : View.GONE);


                            // Exactly one of the three switches below applies, picked by the
                            // connection type set on the H_MSG_READ_PRE_TEST_CONFIG reply.
                            if (!(aron| monoPhase)){
	                            // Three-phase modes index the arrays with 0 to 2 for phases A to C
	                            // and 3 for the combined value; currents are divided by 1000
	                            // before being shown in A.
	                            switch (displayMode) {
	                                case 0: // voltage, current, power, power factor (total)
	                                    tvValue1.setText(String.format("%.0f",tc.voltage[3])+" V");
	                                    tvValue2.setText(String.format("%.0f",tc.current[3]/1000f)+" A");
	                                    tvValue3.setText(String.format("%.0f",tc.activePower[3])+" W");
	                                    tvValue4.setText(String.format("%.3f",tc.cos[3]));
	                                    break;
	                                case 1: //concatenated voltage
	                                    // Line-to-line values are the phase voltages times 1.732:
	                                    // 230 V shows as 398 V.
	                                    tvValue1.setText(String.format("%.0f",1.732f *tc.voltage[0])+" V");
	                                    tvValue2.setText(String.format("%.0f",1.732f *tc.voltage[1])+" V");
	                                    tvValue3.setText(String.format("%.0f",1.732f *tc.voltage[2])+" V");
	                                    tvValue4.setText(String.format("%.0f",1.732f * tc.voltage[3])+" V");
	                                    break;
	                                case 2: //simple voltage
	                                    tvValue1.setText(String.format("%.0f",tc.voltage[0])+" V");
	                                    tvValue2.setText(String.format("%.0f",tc.voltage[1])+" V");
	                                    tvValue3.setText(String.format("%.0f",tc.voltage[2])+" V");
	                                    tvValue4.setText(String.format("%.0f",tc.voltage[3])+" V");
	                                    break;
	                                case 3: //current (Ia, Ib, Ic, Ip)
	                                    tvValue1.setText(String.format("%.1f",tc.current[0]/1000f)+" A");
	                                    tvValue2.setText(String.format("%.1f",tc.current[1]/1000f)+" A");
	                                    tvValue3.setText(String.format("%.1f",tc.current[2]/1000f)+" A");
	                                    tvValue4.setText(String.format("%.1f",tc.current[3]/1000f)+" A");
	                                    break;
	                                case 4: //active power (Pa, Pb, Pc, Pp)
	                                    tvValue1.setText(String.format("%.0f",tc.activePower[0])+" W");
	                                    tvValue2.setText(String.format("%.0f",tc.activePower[1])+" W");
	                                    tvValue3.setText(String.format("%.0f",tc.activePower[2])+" W");
	                                    tvValue4.setText(String.format("%.0f",tc.activePower[3])+" W");
	                                    break;
	                                case 5: //reactive power (Qa, Qb, Qc, Qp)
	                                    tvValue1.setText(String.format("%.0f",tc.reactivePower[0])+" VAR");
	                                    tvValue2.setText(String.format("%.0f",tc.reactivePower[1])+" VAR");
	                                    tvValue3.setText(String.format("%.0f",tc.reactivePower[2])+" VAR");
	                                    tvValue4.setText(String.format("%.0f",tc.reactivePower[3])+" VAR");
	                                    break;
	                                case 6: // power factor
	                                    tvValue1.setText(String.format("%.3f",tc.cos[0]));
	                                    tvValue2.setText(String.format("%.3f",tc.cos[1]));
	                                    tvValue3.setText(String.format("%.3f",tc.cos[2]));
	                                    tvValue4.setText(String.format("%.3f",tc.cos[3]));
	                                    break;
	                                case 7: // total Active Energy (positive + negative)
	                                    // The unit depends on the exact multiplier: 0.001 gives
	                                    // mWh, 1 Wh, 1000 kWh, 1000000 MWh, and any other value "
	                                    // --". A stored activePowerCoefficient of 100000 divides
	                                    // to 1 and so shows Wh. Positive and negative energy are
	                                    // added and printed zero-padded to eight characters, so
	                                    // 123.4 shows as 000123.4.
	                                    String un = (coefActEn==1e-3f)? " mWh":" --";
	                                    un = (coefActEn==1f)? " Wh":un;
	                                    un = (coefActEn==1e3f)? " kWh":un;
	                                    un = (coefActEn==1e6f)? " MWh":un;
	                                    tvValue1.setText(String.format("%08.1f",tc.activPosEnergy[0]+ tc.activNegEnergy[0])+un);
	                                    tvValue2.setText(String.format("%08.1f",tc.activPosEnergy[1]+ tc.activNegEnergy[1])+un);
	                                    tvValue3.setText(String.format("%08.1f",tc.activPosEnergy[2]+ tc.activNegEnergy[2])+un);
	                                    tvValue4.setText(String.format("%08.1f",tc.activPosEnergy[3]+ tc.activNegEnergy[3])+un);
	                                    break;
	                                case 8: // total Reactive Energy (positive + negative)
	                                    // Same unit choice for reactive energy, driven by
	                                    // coefReaEn.
	                                    String uReact = (coefReaEn==1e-3f)? " mVARh":" --";
	                                    uReact = (coefReaEn==1f)? " VARh":uReact;
	                                    uReact = (coefReaEn==1e3f)? " kVARh":uReact;
	                                    uReact = (coefReaEn==1e6f)? " MVARh":uReact;
	                                    tvValue1.setText(String.format("%08.1f",tc.reactivePosEnergy[0]+ tc.reactiveNegEnergy[0])+uReact);
	                                    tvValue2.setText(String.format("%08.1f",tc.reactivePosEnergy[1]+ tc.reactiveNegEnergy[1])+uReact);
	                                    tvValue3.setText(String.format("%08.1f",tc.reactivePosEnergy[2]+ tc.reactiveNegEnergy[2])+uReact);
	                                    tvValue4.setText(String.format("%08.1f",tc.reactivePosEnergy[3]+ tc.reactiveNegEnergy[3])+uReact);
	                                    break;
	                                case 9:  //frequency (Fa, Fb, Fc, F)
	                                    tvValue1.setText(String.format("%.1f",tc.freq[0])+" Hz");
	                                    tvValue2.setText(String.format("%.1f",tc.freq[1])+" Hz");
	                                    tvValue3.setText(String.format("%.1f",tc.freq[2])+" Hz");
	                                    tvValue4.setText(String.format("%.1f",tc.freq[3])+" Hz");
	                                    break;
	                                case 10:  //measured Mean Apparent Power (P, Q, Pavg, t)
	                                    // Mean power mode: peak active and reactive power, average
	                                    // power, and the evaluation time taken from the pre-test
	                                    // reply.
	                                    tvValue1.setText(String.format("%.0f",tc.peakPower[1])+" W");
	                                    tvValue2.setText(String.format("%.0f",tc.peakReactivePower[1])+" W");
	                                    tvValue3.setText(String.format("%.0f",tc.averagePower)+" W");
	                                    tvValue4.setText(String.format("%01d", evaluetedTime)+" min");
	                                    break;
	                                default:
	                                    break;
	                            }
	                        }
                        	// Single-phase modes read index 0 of each array, the phase A value;
                        	// mode 1 leaves tvValue4 alone because spDisplayMonoPhase hides that
                        	// row.
                        	if (monoPhase) {
                        		switch (displayModeMonoPhase) {
                                case 0: // voltage, current, power, power factor (phase A)
                                    tvValue1.setText(String.format("%.0f",tc.voltage[0])+" V");
                                    tvValue2.setText(String.format("%.0f",tc.current[0]/1000f)+" A");
                                    tvValue3.setText(String.format("%.0f",tc.activePower[0])+" W");
                                    tvValue4.setText(String.format("%.3f",tc.cos[0]));
                                    break;
                                case 1: // Active and reactive energy (positive + negative), power factor
                                    String un = (coefActEn==1e-3f)? " mWh":" --";
                                    un = (coefActEn==1f)? " Wh":un;
                                    un = (coefActEn==1e3f)? " kWh":un;
                                    un = (coefActEn==1e6f)? " MWh":un;
                                    tvValue1.setText(String.format("%08.1f",tc.activPosEnergy[0]+ tc.activNegEnergy[0])+un);
                                    String uReact = (coefReaEn==1e-3f)? " mVARh":" --";
                                    uReact = (coefReaEn==1f)? " VARh":uReact;
                                    uReact = (coefReaEn==1e3f)? " kVARh":uReact;
                                    uReact = (coefReaEn==1e6f)? " MVARh":uReact;
                                    tvValue2.setText(String.format("%08.1f",tc.reactivePosEnergy[0]+ tc.reactiveNegEnergy[0])+uReact);
                                    tvValue3.setText(String.format("%.3f",tc.cos[0]));
                                    break;
                                case 2: // Measured Mean Apparent Power (P, Q, Pavg, t)
                                    tvValue1.setText(String.format("%.0f",tc.peakPower[0])+" W");
                                    tvValue2.setText(String.format("%.0f",tc.peakReactivePower[0])+" W");
                                    tvValue3.setText(String.format("%.0f",tc.averagePower)+" W");
                                    tvValue4.setText(String.format("%01d", evaluetedTime)+" min");
                                    break;
                                default:
                                    break;
	                            }
	                        }
                        	// Aron modes show totals at index 3 and phases A and C at indexes 0
                        	// and 2; modes 1 and 2 skip tvValue2, and mode 4 writes only the first
                        	// two rows, matching the rows that spDisplayAron hides.
                        	if (aron) {
                        		switch (displayModeAron) {
                                case 0:  // voltage, current, power, power factor (total)
                                    tvValue1.setText(String.format("%.0f",tc.voltage[3])+" V");
                                    tvValue2.setText(String.format("%.1f",tc.current[3]/1000f)+" A");
                                    tvValue3.setText(String.format("%.0f",tc.activePower[3])+" W");
                                    tvValue4.setText(String.format("%.3f",tc.cos[3]));
                                    break;
                                case 1: // Voltage Phase A & C
                                	tvValue1.setText(String.format("%.0f",tc.voltage[0])+" V");
                                	tvValue3.setText(String.format("%.0f",tc.voltage[2])+" V");
                                    tvValue4.setText(String.format("%.0f",tc.voltage[3])+" V");
                                    break;
                                case 2: // Current Phase A & C
                                	tvValue1.setText(String.format("%.1f",tc.current[0]/1000f)+" A");
                                	tvValue3.setText(String.format("%.1f",tc.current[2]/1000f)+" A");
	                                tvValue4.setText(String.format("%.1f",tc.current[3]/1000f)+" A");
                                    break;
                                case 3: // Phase Abc
                                	tvValue1.setText(String.format("%.0f",tc.activePower[3])+" W");
                                    tvValue2.setText(String.format("%.0f",tc.reactivePower[3])+" VAR");
                                    String un = (coefActEn==1e-3f)? " mWh":" --";
                                    un = (coefActEn==1f)? " Wh":un;
                                    un = (coefActEn==1e3f)? " kWh":un;
                                    un = (coefActEn==1e6f)? " MWh":un;
                                    tvValue3.setText(String.format("%08.1f",tc.activPosEnergy[3]+ tc.activNegEnergy[3])+un);
                                    String uReact = (coefReaEn==1e-3f)? " mVARh":" --";
                                    uReact = (coefReaEn==1f)? " VARh":uReact;
                                    uReact = (coefReaEn==1e3f)? " kVARh":uReact;
                                    uReact = (coefReaEn==1e6f)? " MVARh":uReact;
                                	tvValue4.setText(String.format("%08.1f",tc.reactivePosEnergy[3]+ tc.reactiveNegEnergy[3])+uReact);
                                    break;
                                case 4: // cos & freq
                                	tvValue1.setText(String.format("%.3f",tc.cos[3]));
                                	tvValue2.setText(String.format("%.1f",tc.freq[3])+" Hz");
                                	break;
                                case 5: // Measured Mean Apparent Power (P, Q, Pavg, t)
                                	tvValue1.setText(String.format("%.0f",tc.peakPower[1])+" W");
                                    tvValue2.setText(String.format("%.0f",tc.peakReactivePower[1])+" W");
                                    tvValue3.setText(String.format("%.0f",tc.averagePower)+" W");
                                    tvValue4.setText(String.format("%01d", evaluetedTime)+" min");
                                    break;
                                default:
                                    break;
	                            }
	                        }
	                    }
                    });
	            }
	        }

	        // Progress messages carry the bar value in arg2, which is applied on the UI thread.
	        if (msg.arg1==H_MSG_READ_PROGRESS_TEST_CONFIG){ // progress of the test
	            final int progress = msg.arg2;
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar.setProgress(progress);
                    }
                });
	        }
	    }
	    
	    /**
	     * Opens the spinner for the current connection type; before the pre-test reply both flags
	     * are false, so the three-phase spinner opens.
	     */
	    private Button.OnClickListener clicktvDisplayMode = new Button.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (monoPhase)
	                spDisplayModeMonoPhase.performClick();
	            if (aron)
	                spDisplayModeAron.performClick();
	            if (!aron & !monoPhase)
	                spDisplayMode.performClick();
	        }
	    };
	    
	    /**
	     * Three-phase display mode chosen: the button text follows the selection, and the last
	     * position switches to the analog output view instead of the measures. Other positions
	     * show all four rows, set their labels and clear the values until the next reading
	     * arrives.
	     */
	    private AdapterView.OnItemSelectedListener spDisplay = new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
	            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvDisplayMode.setText(spTxt[spDisplayMode.getSelectedItemPosition()]);
                        // Page specific settings
                        if (pos != parent.getCount() - 1) {
                            measureLayout.setVisibility(View.VISIBLE);
                            outputLayout.setVisibility(View.GONE);
                            tvLabel1.setVisibility(View.VISIBLE);
                            tvValue1.setVisibility(View.VISIBLE);
                            tvLabel2.setVisibility(View.VISIBLE);
                            tvValue2.setVisibility(View.VISIBLE);
                            tvLabel3.setVisibility(View.VISIBLE);
                            tvValue3.setVisibility(View.VISIBLE);
                            tvLabel4.setVisibility(View.VISIBLE);
                            tvValue4.setVisibility(View.VISIBLE);

                            switch (pos) {
                                case 0:
                                    tvLabel1.setText(context.getString(R.string.s203_voltage));
                                    tvLabel2.setText(context.getString(R.string.s203_current));
                                    tvLabel3.setText(context.getString(R.string.s203_power));
                                    tvLabel4.setText(context.getString(R.string.s203_cos));
                                    break;

                                //measured Mean Apparent Power (P, Q, Pavg, t)
                                case 10:
                                    tvLabel1.setText(context.getString(R.string.s203_max_active_power));
                                    tvLabel2.setText(context.getString(R.string.s203_max_reactive_power));
                                    tvLabel3.setText(context.getString(R.string.s203_average_active_power));
                                    tvLabel4.setText(context.getString(R.string.s203_evalueted_time));
                                    break;

                                default:
                                    tvLabel1.setText(context.getString(R.string.s203_phaseA));
                                    tvLabel2.setText(context.getString(R.string.s203_phaseB));
                                    tvLabel3.setText(context.getString(R.string.s203_phaseC));
                                    // The fourth label reads total for positions 4, 5, 7 and 8 and
                                    // average otherwise: position 2 gives average, position 7
                                    // total. rid first collects a 0 or 1 flag and is then reused
                                    // for the string id.
                                    int rid = 0;
                                    rid |= (pos == 4) ? 1 : 0;
                                    rid |= (pos == 5) ? 1 : 0;
                                    rid |= (pos == 7) ? 1 : 0;
                                    rid |= (pos == 8) ? 1 : 0;
                                    rid = (rid != 0) ?
                                            R.string.s203_threephase_tot :
                                            R.string.s203_threephase_avg;
                                    tvLabel4.setText(context.getString(rid));
                                    break;
                            }

                            // Values are cleared so the previous mode's numbers do not stay under
                            // the new labels.
                            tvValue1.setText("");
                            tvValue2.setText("");
                            tvValue3.setText("");
                            tvValue4.setText("");
                        } else {
                            outputLayout.setVisibility(View.VISIBLE);
                            measureLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

	        public void onNothingSelected(AdapterView<?> parent) {
	            // Do nothing.
	        }
	    };
	    
	    /**
	     * Single-phase counterpart with the same layout switching; mode 1 uses three rows and
	     * hides the fourth.
	     */
	    private AdapterView.OnItemSelectedListener spDisplayMonoPhase = new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvDisplayMode.setText(spTxtM[spDisplayModeMonoPhase.getSelectedItemPosition()]);
                        // Page specific settings
                        if (pos != parent.getCount() - 1) {
                            measureLayout.setVisibility(View.VISIBLE);
                            outputLayout.setVisibility(View.GONE);
                            tvLabel1.setVisibility(View.VISIBLE);
                            tvValue1.setVisibility(View.VISIBLE);
                            tvLabel2.setVisibility(View.VISIBLE);
                            tvValue2.setVisibility(View.VISIBLE);
                            tvLabel3.setVisibility(View.VISIBLE);
                            tvValue3.setVisibility(View.VISIBLE);
                            tvLabel4.setVisibility(View.VISIBLE);
                            tvValue4.setVisibility(View.VISIBLE);

                            switch (pos) {
                                case 0:
                                    tvLabel1.setText(context.getString(R.string.s203_voltage));
                                    tvLabel2.setText(context.getString(R.string.s203_current));
                                    tvLabel3.setText(context.getString(R.string.s203_power));
                                    tvLabel4.setText(context.getString(R.string.s203_cos));
                                    break;

                                case 1:
                                    tvLabel1.setText(context.getString(R.string.s203_active_energy));
                                    tvLabel2.setText(context.getString(R.string.s203_reactive_energy));
                                    tvLabel3.setText(context.getString(R.string.s203_cos));
                                    tvLabel4.setVisibility(View.GONE);
                                    tvValue4.setVisibility(View.GONE);
                                    break;

                                //measured Mean Apparent Power (P, Q, Pavg, t)
                                case 2:
                                    tvLabel1.setText(context.getString(R.string.s203_max_active_power));
                                    tvLabel2.setText(context.getString(R.string.s203_max_reactive_power));
                                    tvLabel3.setText(context.getString(R.string.s203_average_active_power));
                                    tvLabel4.setText(context.getString(R.string.s203_evalueted_time));
                                    break;

                                default:
                                    break;
                            }

                            tvValue1.setText("");
                            tvValue2.setText("");
                            tvValue3.setText("");
                            tvValue4.setText("");
                        } else {
                            outputLayout.setVisibility(View.VISIBLE);
                            measureLayout.setVisibility(View.GONE);
                        }
                    }
                });
	        }

	        public void onNothingSelected(AdapterView<?> parent) {
	            // Do nothing.
	        }
	    };
	    
	    /**
	     * Aron counterpart: modes 1 and 2 hide the second row and label the others phase A, phase
	     * C and total; mode 4 keeps only cos and frequency.
	     */
	    private AdapterView.OnItemSelectedListener spDisplayAron = new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvDisplayMode.setText(spTxtA[spDisplayModeAron.getSelectedItemPosition()]);
                        // Page specific settings
                        if (pos != parent.getCount() - 1) {
                            measureLayout.setVisibility(View.VISIBLE);
                            outputLayout.setVisibility(View.GONE);
                            tvLabel1.setVisibility(View.VISIBLE);
                            tvValue1.setVisibility(View.VISIBLE);
                            tvLabel2.setVisibility(View.VISIBLE);
                            tvValue2.setVisibility(View.VISIBLE);
                            tvLabel3.setVisibility(View.VISIBLE);
                            tvValue3.setVisibility(View.VISIBLE);
                            tvLabel4.setVisibility(View.VISIBLE);
                            tvValue4.setVisibility(View.VISIBLE);

                            switch (pos) {
                                case 0:
                                    tvLabel1.setText(context.getString(R.string.s203_voltage));
                                    tvLabel2.setText(context.getString(R.string.s203_current));
                                    tvLabel3.setText(context.getString(R.string.s203_power));
                                    tvLabel4.setText(context.getString(R.string.s203_cos));
                                    break;
                                case 1: // Voltage Phase A & C
                                case 2: // Current Phase A & C
                                    tvLabel2.setVisibility(View.GONE);
                                    tvValue2.setVisibility(View.GONE);
                                    tvLabel1.setText(context.getString(R.string.s203_phaseA));
                                    tvLabel3.setText(context.getString(R.string.s203_phaseC));
                                    tvLabel4.setText(context.getString(R.string.s203_threephase_abc));
                                    break;
                                // Phase Abc
                                case 3:
                                    tvLabel1.setText(context.getString(R.string.s203_activePower));
                                    tvLabel2.setText(context.getString(R.string.s203_reactivePower));
                                    tvLabel3.setText(context.getString(R.string.s203_active_energy));
                                    tvLabel4.setText(context.getString(R.string.s203_reactive_energy));

                                    break;
                                // Cos & Freq
                                case 4:
                                    tvLabel1.setText(context.getString(R.string.s203_cos));
                                    tvLabel2.setText(context.getString(R.string.s203_frequency));
                                    tvLabel3.setVisibility(View.GONE);
                                    tvValue3.setVisibility(View.GONE);
                                    tvLabel4.setVisibility(View.GONE);
                                    tvValue4.setVisibility(View.GONE);
                                    break;

                                //Measured Mean Apparent Power (P, Q, Pavg, t)
                                case 5:
                                    tvLabel1.setText(context.getString(R.string.s203_max_active_power));
                                    tvLabel2.setText(context.getString(R.string.s203_max_reactive_power));
                                    tvLabel3.setText(context.getString(R.string.s203_average_active_power));
                                    tvLabel4.setText(context.getString(R.string.s203_evalueted_time));
                                    break;

                                default:
                                    break;
                            }

                            tvValue1.setText("");
                            tvValue2.setText("");
                            tvValue3.setText("");
                            tvValue4.setText("");
                        } else {
                            outputLayout.setVisibility(View.VISIBLE);
                            measureLayout.setVisibility(View.GONE);
                        }
                    }
                });
	        }

	        public void onNothingSelected(AdapterView<?> parent) {
	            // Do nothing.
	        }
	    };

        /**
         * Ends the test from the handler: the stop flag is set on the singleton first, then
         * StopTestConfig is posted to the UI thread to leave the test page.
         */
        private void haltTestConfig(){
            ModbusForS203TA_RC_D.getIstance().setStopTestConfig(true);
            StopTestConfig stopTestConf = new StopTestConfig(context);
            ((AppCompatActivity) context).runOnUiThread(stopTestConf);
        }
    }    
}
