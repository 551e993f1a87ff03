/*
 * Drives an Android screen that edits, stores and exchanges the settings of one instrument over a
 * USB serial port, and runs a live test of it. A main ViewFlipper holds a start page, a pager of
 * configuration pages and a test page. The start page fills the form from a cleared, file-loaded
 * or device-read configuration, and the form is turned back into a configuration to save as a file
 * or send. Device reads, writes and the test run on background threads through
 * ComunicationForZ109REG_BP and report to Handler subclasses that update the widgets. State is
 * shared through the ModbusForZ109Reg_BP singleton and through static fields holding the current
 * scale limits, units and number formats; onCreate wires the listeners and USB receiver, onResume
 * checks the port, and onDestroy unregisters the receiver and clears the singleton.
 */
package it.seneca.easysetupapp.z109reg_bp;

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
 * Implements ComunicationHandleMSG, which supplies the message codes (H_MSG_READ, H_MSG_OK and the
 * test codes) that the nested handlers compare against arg1 and arg2 without qualification.
 */
public class Z109Reg_BP extends AppCompatActivity implements ComunicationHandleMSG {
	
	/**
	 * Patterns for String.format. "%01d" prints an integer with at least one digit, so 2500 gives
	 * "2500". Most calls pass no Locale, so the decimal separator follows the device's default
	 * locale: 10.25 with "%.2f" gives "10.25" or "10,25".
	 */
	public static final String INT_FORMAT = "%01d";
	public static final String ONE_DECIMAL_FORMAT = "%.1f";
	public static final String TWO_DECIMAL_FORMAT = "%.2f";
	public static final String THREE_DECIMAL_FORMAT = "%.3f";
	public static final String NO_DECIMAL_FORMAT = "%.0f";
	/**
	 * Static so that the static StopTestConfig can rebuild the title from it; onCreate sets it
	 * from the intent and defaults it to 0.
	 */
	public static int INSTRUMENT_NUM;
	/**
	 * Identifies the device to the port test in onResume; onCreate sets it from the "machineID"
	 * extra, defaulting to 0.
	 */
	public static int MACHINE_ID = 0;
	/**
	 * Every port test and port opening uses this rate; onCreate falls back to 9600 when the intent
	 * has no "baudRate" extra.
	 */
	private static int BAUD_RATE = 0;
	
	/**
	 * Page layouts handed to Selector.initViewPages, in this order, to fill the configuration
	 * flipper.
	 */
	private final int[] layoutIds =
		{
			R.layout.note_config_page,
			R.layout.z109reg_bp_config1,
			R.layout.z109reg_bp_config2,
			R.layout.z109reg_bp_config3,
			R.layout.last_config_page
		};
	
	/**
	 * A single page, which fills the flipper on the test page.
	 */
	private final int[] testConfigLayoutIds =
		{
			R.layout.z109reg_bp_test_config
		};
	
	private Button butLoad;
	private Button butSend;
	private Button butTest;
	private ViewFlipper mainFlipper;
	private ViewFlipper configFlipper;
	private ViewFlipper testConfigFlipper;
	private Button navNext;
	private Button navBack;
	private Button navTestBack;
	/**
	 * Lets the static handler classes reach the dialog of the last exchange. It is null until
	 * sendConfiguration, readConfiguration or testConfiguration has passed its port check.
	 */
	public ProgressDialog getProgressDialog() { return pd; }
	private ProgressDialog pd;
	private Context context;
	/**
	 * Static, so the guard holds across instances of this screen; set by clickTestConfig and
	 * cleared by testConfiguration on a failed port check or by HandleResponseTC on any message.
	 */
	private static boolean inTestConfig;
	/**
	 * A View visibility constant from the intent, View.GONE by default, applied to the row that
	 * starts the test.
	 */
	private static int TEST_CONFIG_VISIBLE;
	private String nameInstrument;
	private String fileExtencion;
	/**
	 * Current input limits used by changeValue to bound the start and end scale fields.
	 * inputTypeListener replaces them from resource arrays on every selection.
	 */
	private static int input_scale_min = -20000;
	private static int input_scale_max = 20000;
	/**
	 * Output limits for the selected output type: ±10.25 for V (position 0) and ±20.5 for mA
	 * (position 1). These defaults match position 0.
	 */
	private static float output_scale_min = -10.25F;
	private static float output_scale_max = 10.25F;
	/**
	 * Static so the static modbusToDisplay can format with them. The unit and format defaults
	 * match input position 0 (mV, no decimals) and output position 0 (V, two decimals).
	 */
	private static String scaleInputUM = "mV";
	private static String scaleOutputUM = "V";
	private static String scaleInputFormat = NO_DECIMAL_FORMAT;
	private static String scaleOutputFormat = TWO_DECIMAL_FORMAT;
	
	@Override
	//<editor-fold desc="ON CREATE">
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The main flipper and both page flippers live in this layout, so it must be set before
		// any findViewById below.
		setContentView(R.layout.first_config_page);
		
		context = this;
		
		Intent intent = getIntent();
		// Each extra has a default, so a missing extra gives machine 0, instrument 0, 9600 baud
		// and a hidden test row.
		MACHINE_ID = intent.getIntExtra("machineID", 0);
		INSTRUMENT_NUM = intent.getIntExtra("instrumentNUM", 0);
		BAUD_RATE = intent.getIntExtra("baudRate", 9600);
		TEST_CONFIG_VISIBLE = intent.getIntExtra("testConfigVisible", View.GONE);
		fileExtencion = intent.getStringExtra("fileExtencion");
		
		ActionBar ab = getSupportActionBar();
		// Throws if getSupportActionBar returns null, since ab is used without a check.
		nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
		ab.setTitle(nameInstrument);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		mainFlipper = findViewById(R.id.main_flipView);
		// Child 0 of the main flipper is the start page; onBackPressed finishes the activity from
		// there.
		mainFlipper.setDisplayedChild(0);
		
		configFlipper = findViewById(R.id.mpv_viewFlipper);
		// The flipper returned by initViewPages replaces the found one, and later code uses only
		// the returned reference.
		configFlipper = Selector.initViewPages(context, configFlipper, layoutIds);
		testConfigFlipper = findViewById(R.id.mtpv_viewFlipper);
		testConfigFlipper = Selector.initViewPages(context, testConfigFlipper, testConfigLayoutIds);
		
		// Check if the tests is available
		findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);
		
		((TextView)findViewById(R.id.mcl_tvLoadFromDevice)).setText(getString(R.string.loadConfigurationFD)+ " "+ nameInstrument);
		((TextView)findViewById(R.id.butSend_desc)).setText(getString(R.string.but_desc_send_config)+ " "+ nameInstrument);
		((Button)findViewById(R.id.mcl_loadConfigFD)).setText(getString(R.string.loadConfigurationFD)+ " "+ nameInstrument);
		
		// The share action gets the instrument name and file extension directly and needs no other
		// state from this screen.
		findViewById(R.id.mcl_shareConfigFF).setOnClickListener(
			new ShareConfigFile(this, nameInstrument, fileExtencion));
		
		// Runs after both flippers are filled, so the page fields it looks up are already in the
		// view hierarchy.
		finds();
		
		// Paired with unregisterReceiver in onDestroy; onUSBStatus ignores intents with any other
		// action.
		registerReceiver(
			onUSBStatus,
			new IntentFilter("UsbDeviceDetector"));
	}
	//</editor-fold>
	
	@Override
	//<editor-fold desc="ON RESUME">
	protected void onResume() {
		super.onResume();
		
		// Asks the USB holder to test the port for this machine at the current rate, handing over
		// the three buttons that need a working port.
		UsbHolder uHolder = UsbHolder.getIstance(context);
		uHolder.testPort(
			MACHINE_ID,
			new UsbHolder.HandleTestPort(
				context,
				butLoad,
				butSend,
				butTest
			),
			BAUD_RATE);
		
		// The test page is the last main child. Coming back to it reapplies keep-screen-on, which
		// StopTestConfig clears when the test page is left.
		if (mainFlipper.getDisplayedChild() == mainFlipper.getChildCount()-1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	//</editor-fold>
	
	@Override
	//<editor-fold desc="ON BACK PRESSED">
	public void onBackPressed() {
		// Back follows the page shown: from the start page it closes the screen, from the test
		// page it goes through test_butBack so the test is stopped, and elsewhere it steps back
		// through the configuration pages.
		if (mainFlipper.getDisplayedChild() == 0) {
			finish();
		} else if (mainFlipper.getDisplayedChild() == mainFlipper.getChildCount()-1) {
			navTestBack.performClick();
		} else {
			navBack.performClick();
		}
	}
	//</editor-fold>
	
	@Override
	//<editor-fold desc="ON DESTROY">
	protected void onDestroy() {
		// The receiver registered in onCreate is removed here.
		super.onDestroy();
		
		unregisterReceiver(onUSBStatus);
		// Clearing the singleton keeps the next opening of this screen from showing the
		// configuration left behind by this one.
		ModbusForZ109Reg_BP.getIstance().clear();
	}
	//</editor-fold>
	
	// FIND ALL
	//<editor-fold desc="FINDS ALL">
	private void finds() {
		// The three start-page actions share clickConfig, which tells them apart by view id.
		findViewById(R.id.mcl_newConfig).setOnClickListener(clickConfig);
		findViewById(R.id.mcl_loadConfigFF).setOnClickListener(clickConfig);
		butLoad = findViewById(R.id.mcl_loadConfigFD);
		butLoad.setOnClickListener(clickConfig);
		
		navNext = findViewById(R.id.butNext);
		navNext.setOnClickListener(clickNavBut);
		navBack = findViewById(R.id.butBack);
		navBack.setOnClickListener(clickNavBut);
		butSend = findViewById(R.id.butSend);
		// Send and Save share clickSave, which first rebuilds the singleton's configuration from
		// the form and then branches on the id.
		butSend.setOnClickListener(clickSave);
		findViewById(R.id.butSave).setOnClickListener(clickSave);
		
		// butLoad, butSend and butTest are fields because onUSBStatus and the port test enable or
		// disable them together.
		butTest = findViewById(R.id.butTest);
		butTest.setOnClickListener(clickTestConfig);
		navTestBack = findViewById(R.id.test_butBack);
		navTestBack.setOnClickListener(clickTestConfigNavBut);
		findViewById(R.id.test_butNext).setOnClickListener(clickTestConfigNavBut);
		
		// The adapter adds one entry per document to listDocs, pairing the two resource arrays by
		// index.
		LinearLayout listDocs = findViewById(R.id.mcl_listDocs);
		new DocumentsListAdapter(
			context,
			nameInstrument,
			getResources().getStringArray(R.array.pdfs),
			getResources().getStringArray(R.array.pdfs_descriptions)
		).setParent(listDocs);
		
		// Update the start/end scale labels as their values change
		//<editor-fold desc="INPUT SCALES CHANGE LISTENER">
		((EditText)findViewById(R.id.z109reg_bp_etStartScale)).addTextChangedListener(startScaleChange);
		((EditText)findViewById(R.id.z109reg_bp_etEndScale)).addTextChangedListener(endScaleChange);
		
		// Change selected values to given scale value range
		findViewById(R.id.z109reg_bp_etStartScale).setOnFocusChangeListener(changeValue);
		// changeValue bounds and reformats a field on each focus change, whether focus is gained
		// or lost.
		findViewById(R.id.z109reg_bp_etEndScale).setOnFocusChangeListener(changeValue);
		
		findViewById(R.id.z109reg_bp_etOutputEndScaleEnd).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z109reg_bp_etOutputEndScaleStart).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z109reg_bp_etOutputStartScaleEnd).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z109reg_bp_etOutputStartScaleStart).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z109reg_bp_etSecurityValue).setOnFocusChangeListener(changeValue);
		// The NTC fields are bounded between 1000 and 25000 by changeValue.
		findViewById(R.id.z109reg_bp_etNTCB).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z109reg_bp_etNTCR25).setOnFocusChangeListener(changeValue);
		//</editor-fold>
		
		//<editor-fold desc="SPINNERS LISTENERS">
		Spinner spInputType = findViewById(R.id.z109reg_bp_spInputType);
		// Selection sets the units, limits, input types and default scales of the input fields.
		spInputType.setOnItemSelectedListener(inputTypeListener);
		// attachListener arms spInputTypeAttached, so the first selection after attach keeps the
		// scales already shown.
		spInputType.addOnAttachStateChangeListener(attachListener);
		
		Spinner spOutputType = findViewById(R.id.z109reg_bp_spOutputType);
		// Selection sets the output limits, unit labels and default output values.
		spOutputType.setOnItemSelectedListener(outputTypeListener);
		spOutputType.addOnAttachStateChangeListener(attachListener);
		//</editor-fold>
	}
	//</editor-fold>
	
	// LISTENERS AND LISTENER FACTORY
	//<editor-fold desc="LISTENERS">
	private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
		//<editor-fold desc="USB BROADCAST RECEIVER">
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "UsbDeviceDetector" broadcasts are handled, the same action the receiver was
			// registered for.
			if("UsbDeviceDetector".equals(intent.getAction())){
				// A missing extra reads as false, which disables the three port buttons.
				boolean portAvalaible = intent.getBooleanExtra("portIsAvalaible", false);
				
				butLoad.setEnabled(portAvalaible);
				butSend.setEnabled(portAvalaible);
				butTest.setEnabled(portAvalaible);
				
				// Change connect cable description according to port status
				//<editor-fold desc="SET VISIBLE CABLE LABEL">
				Selector.changeLabelCable(context, portAvalaible);
				//</editor-fold>
			}
		}
		//</editor-fold>
	};
	
	private final View.OnClickListener clickNavBut = new View.OnClickListener() {
		//<editor-fold desc="NAVIGATE CONFIGIRATION MENU PAGES">
		@Override
		public void onClick(View v) {
			
			// Index and count are taken before any move. With five pages, last is 5 and the valid
			// indexes run from 0 to 4.
			int current = configFlipper.getDisplayedChild();
			int last = configFlipper.getChildCount();
			switch (v.getId()) {
				case R.id.butBack: {
					// Next is disabled on the last page, so stepping back from it turns Next on
					// again.
					if (current == last - 1) {
						navNext.setEnabled(true);
					}
					// Back on the first configuration page leaves the pages and shows the start
					// page.
					if (configFlipper.getDisplayedChild() > 0) {
						configFlipper.showPrevious();
					} else {
						mainFlipper.setDisplayedChild(0);
					}
					if (current == last - 1) {
						navNext.setEnabled(true);
					}
				}
				break;
				case R.id.butNext: {
					// Next never moves past the last page.
					if (current < last - 1) {
						configFlipper.showNext();
					}
					// Going from the second-to-last page to the last one disables Next: with five
					// pages, Next pressed at index 3 shows page 4 and greys Next.
					if (current == last - 2) {
						navNext.setEnabled(false);
					}
				}
				break;
			}
		}
		
		//</editor-fold>
	};
	
	private final View.OnClickListener clickTestConfigNavBut = new View.OnClickListener() {
		// NAVIGATE ON CONFIGURATION TEST MENU PAGES
		//<editor-fold desc="NAVIGATE ON CONFIGURATION TEST MENU PAGES">
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				case R.id.test_butBack: {
					// The stop flag is set on the singleton before the page is left, so the test
					// thread finds it set.
					ModbusForZ109Reg_BP.getIstance().setStopTestConfig(true);
					// Called from a click, so run() goes straight to the UI: it clears
					// keep-screen-on, restores the title and shows the start page.
					new StopTestConfig(context).run();
				}
			}
		}
	};
	
	//</editor-fold>
	
	private final View.OnClickListener clickConfig = new View.OnClickListener() {
		//<editor-fold desc="CONFIGURATION MENU CLICK LISTENER">
		@Override
		public void onClick(View v) {
			// All three actions work on the one shared configuration in the singleton.
			ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
			
			switch (v.getId()) {
				case R.id.mcl_newConfig:{
					// After clearing, modbusToDisplay fills the form from the cleared
					// configuration and switches the main flipper to the configuration pages.
					modbus.clear();
					modbusToDisplay(context, modbus);
				} break;
				case R.id.mcl_loadConfigFF: {
					
					// The dialog lists files of this instrument that match the configured
					// extension.
					OpenFileDialog fileDialog = new OpenFileDialog(context, nameInstrument);
					fileDialog.setTitle(R.string.select_configuration_file);
					fileDialog.setFileFilter(fileExtencion);
					fileDialog.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener() {
						@Override
						public void OnFileClicked(AlertDialog dialog, File file) {
							// The selected file's text is parsed into a new configuration that
							// replaces the singleton's, and the form then shows it.
							String readedFile = ReadAndWriteFiles.openConfigurationFile(
								file
							);
							modbus.setConfig(ModbusForZ109Reg_BP.configurationFromString(readedFile));
							modbusToDisplay(context, modbus);
							// After a successful load the configuration pager shows its child 1.
							configFlipper.setDisplayedChild(1);
							
							dialog.dismiss();
						}
						
						@Override
						public void OnCannotFileRead(File file) {
							// Only a toast here; the singleton and the form are left as they were.
							Toast.makeText(
								context,
								R.string.could_not_open_file,
								Toast.LENGTH_LONG
							).show();
						}
					});
					// The dialog is shown only when create() returns one.
					if (fileDialog.create() != null) {
						fileDialog.create().show();
					}
					// Runs right after the dialog opens, before any file is picked, so the pager
					// is at its first child until a pick moves it.
					configFlipper.setDisplayedChild(0);
				}
				break;
				case R.id.mcl_loadConfigFD: {
					// The configuration is cleared before the device read, so a failed read leaves
					// it cleared. A successful read is shown by HandleResponseRC.
					modbus.clear();
					readConfiguration();
				}
				break;
			}
		}
		
		//</editor-fold>
	};
	
	private final View.OnClickListener clickSave = new View.OnClickListener() {
		// SAVE / SEND CONFIGURATION
		//<editor-fold desc="SAVE / SEND CONFIGURATION">
		@Override
		public void onClick(View v) {
			// Both branches use the form as it is now: the new configuration replaces the
			// singleton's before saving or sending.
			ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
			modbus.setConfig(getConfiguration());
			// Final so the save listener can still use it after the dialog returns.
			final ModbusForZ109Reg_BP.Configuration config = modbus.getConfig();
			
			switch (v.getId()) {
				case R.id.butSave: {
					// The dialog proposes the instrument name and filters by the configured
					// extension.
					SaveFileDialog saveDialog = new SaveFileDialog(context, nameInstrument);
					saveDialog.setTitle(R.string.save_as);
					saveDialog.setFileFilter(fileExtencion);
					
					saveDialog.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
						@Override
						public void OnFileClicked(AlertDialog dialog, File file) {
							// The configuration is written as text produced by configToString. The
							// toast follows the dialog's dismissal.
							ReadAndWriteFiles.saveConfigurationFile(
								file,
								ModbusForZ109Reg_BP.configToString(context, config)
							);
							
							dialog.dismiss();
							
							Toast.makeText(
								context,
								R.string.save_success,
								Toast.LENGTH_SHORT
							).show();
						}
						
						@Override
						public void OnCannotFileWrite(File file) {
							Toast.makeText(
								context,
								R.string.could_not_save_file,
								Toast.LENGTH_LONG
							).show();
						}
					});
					// The dialog is shown without the null check used when opening a file.
					saveDialog.create().show();
				}
				break;
				case R.id.butSend:{
					// The write thread takes the configuration from the singleton, just set from
					// the form.
					sendConfiguration();
				}
				break;
			}
		}
		//</editor-fold>
	};
	
	private final View.OnClickListener clickTestConfig = new View.OnClickListener() {
		// SEND TEST CONFIGURATION
		//<editor-fold desc="SEND TEST CONFIGURATION">
		@Override
		public void onClick(View v) {
			// Static flag shared by every instance of this screen; it blocks a second test from
			// starting until the handler has received a message, or the port test has failed.
			if(inTestConfig) { return; } else {
				inTestConfig = true;
				
				// The screen stays on for the whole test; StopTestConfig clears the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// The test page is the last child of the main flipper, the same index onResume and
				// onBackPressed check.
				mainFlipper.setDisplayedChild(mainFlipper.getChildCount() - 1);
				// StopTestConfig puts back the plain instrument name when the test ends.
				getSupportActionBar().setTitle(getString(R.string.configuration_test)+" - "+ nameInstrument);
				
				testConfiguration();
			}
		}
		//</editor-fold>
	};
	//</editor-fold>
	
	// LISTENERS AND LISTENER FACTORY FOR VALUES RANGE AND LABELS CHANGE
	//<editor-fold desc="LISTENERS FOR CHANGE VALUES AND LABELS">
	private AdapterView.OnItemSelectedListener inputTypeListener = new AdapterView.OnItemSelectedListener() {
		//<editor-fold desc="INPUT TYPE ITEM LISTENER">
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The limits come from resource arrays indexed by spinner position, so both arrays
			// need an entry for every input type.
			input_scale_min = getResources().getIntArray(R.array.z109reg_bp_input_min)[position];
			input_scale_max = getResources().getIntArray(R.array.z109reg_bp_input_max)[position];
			
			// The input scales units (mV | Ohm | uA | %)
			TextView tvUM_startScale = findViewById(R.id.z109reg_bp_tvUM_startScale);
			TextView tvUM_endScale = findViewById(R.id.z109reg_bp_tvUM_endScale);
			// Positions without a case in the switch are shown in °C with one decimal.
			scaleInputUM = "°C";
			scaleInputFormat = ONE_DECIMAL_FORMAT;
			
			// Default values for startScale and endScale
			int inputType;
			boolean radixVisible = false;
			boolean measureVisible;
			String[] startScale = getResources().getStringArray(R.array.z109reg_bp_input_start_scale);
			String[] endScale = getResources().getStringArray(R.array.z109reg_bp_input_end_scale);
			
			// Position 0 is signed integer mV, 1 unsigned integer Ohm and 2 signed integer uA; the
			// last two of these show the radix checkbox.
			switch (position) {
				case 0:
					inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
					scaleInputUM = "mV";
					scaleInputFormat = NO_DECIMAL_FORMAT;
					radixVisible = true;
					break;
				case 1:
					inputType = InputType.TYPE_CLASS_NUMBER;
					scaleInputUM = "Ohm";
					scaleInputFormat = NO_DECIMAL_FORMAT;
					break;
				case 2:
					inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
					scaleInputUM = "uA";
					scaleInputFormat = NO_DECIMAL_FORMAT;
					radixVisible = true;
					break;
				// Position 15 falls through to default: the unit becomes "%" with two decimals
				// while the keyboard allows sign and decimal point.
				case 15:
					scaleInputUM = "%";
					scaleInputFormat = TWO_DECIMAL_FORMAT;
				default:
					inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			}
			
			// The measure type row is shown only for positions 3 to 6 and the NTC row only for 18.
			measureVisible = position >= 3 && position <= 6;
			
			tvUM_startScale.setText(scaleInputUM);
			tvUM_endScale.setText(scaleInputUM);
			findViewById(R.id.z109reg_bp_measureType_ll).setVisibility((measureVisible) ? View.VISIBLE : View.GONE);
			findViewById(R.id.z109reg_bp_ntc_ll).setVisibility((position == 18) ? View.VISIBLE : View.GONE);
			findViewById(R.id.z109reg_bp_chRadix).setVisibility((radixVisible) ? View.VISIBLE : View.GONE);
			
			EditText etStartScale = findViewById(R.id.z109reg_bp_etStartScale);
			EditText etEndScale = findViewById(R.id.z109reg_bp_etEndScale);
			
			// Both scale fields take the same keyboard type, so the unsigned Ohm input (position
			// 1) rejects a minus sign in either field.
			etStartScale.setInputType(inputType);
			etEndScale.setInputType(inputType);
			
			// The first selection event after the spinner is attached to the window keeps the
			// scales of the configuration shown, such as values just loaded, written again in this
			// type's decimals (the text watchers refresh the labels). Every later selection
			// overwrites start and end scale with that type's defaults from the arrays.
			if (spInputTypeAttached) {
				ModbusForZ109Reg_BP.Configuration config = ModbusForZ109Reg_BP.getIstance().getConfig();
				// Formats with the format chosen just above, so a loaded 100.0 with input position
				// 0 reads "100".
				etStartScale.setText(String.format(scaleInputFormat, config.inputscaleBegin));
				etEndScale.setText(String.format(scaleInputFormat, config.inputscaleEnd));
				spInputTypeAttached = false;
			} else {
				// The default start and end scales are resource strings indexed by the same
				// position.
				etStartScale.setText(startScale[position]);
				etEndScale.setText(endScale[position]);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
		//</editor-fold>
	};
	
	private AdapterView.OnItemSelectedListener outputTypeListener = new AdapterView.OnItemSelectedListener() {
		//<editor-fold desc="OUTPUT TYPE ITEM LISTENER">
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Positions other than 0 and 1 leave limits, unit and format unchanged.
			switch (position) {
				case 0: {
					// The output scales units (V | mA)
					output_scale_min = -10.25F;
					output_scale_max = 10.25F;
					scaleOutputUM = "V";
					scaleOutputFormat = TWO_DECIMAL_FORMAT;
				}
				break;
				case 1: {
					output_scale_min = -20.5F;
					output_scale_max = 20.5F;
					scaleOutputUM = "mA";
					scaleOutputFormat = THREE_DECIMAL_FORMAT;
				}
				break;
			}
			
			((TextView)findViewById(R.id.z109reg_bp_tvUM_OutputStartScaleStart)).setText(scaleOutputUM);
			((TextView)findViewById(R.id.z109reg_bp_tvUM_OutputStartScaleEnd)).setText(scaleOutputUM);
			((TextView)findViewById(R.id.z109reg_bp_tvUM_OutputEndScaleStart)).setText(scaleOutputUM);
			((TextView)findViewById(R.id.z109reg_bp_tvUM_OutputEndScaleEnd)).setText(scaleOutputUM);
			((TextView)findViewById(R.id.z109reg_bp_tvUM_SecurityValue)).setText(scaleOutputUM);
			
			// Same attach rule as the input spinner: the first event after attach keeps the output
			// values of the configuration shown, in this type's decimals. Later changes reset the
			// start fields to 0 and the end and security fields to 10 in the new unit, e.g. "10.00"
			// for V or "10.000" for mA.
			if(spOutputTypeAttached) {
				// Writes the configuration's output values in the format just chosen, as the
				// existing rule describes.
				showOutputScales(ModbusForZ109Reg_BP.getIstance().getConfig());
				spOutputTypeAttached = false;
			} else {
				((EditText)findViewById(R.id.z109reg_bp_etOutputStartScaleStart)).setText(String.format(scaleOutputFormat, 0F));
				((EditText)findViewById(R.id.z109reg_bp_etOutputStartScaleEnd)).setText(String.format(scaleOutputFormat, 0F));
				((EditText)findViewById(R.id.z109reg_bp_etOutputEndScaleStart)).setText(String.format(scaleOutputFormat, 10F));
				((EditText)findViewById(R.id.z109reg_bp_etOutputEndScaleEnd)).setText(String.format(scaleOutputFormat, 10F));
				((EditText)findViewById(R.id.z109reg_bp_etSecurityValue)).setText(String.format(scaleOutputFormat, 10F));
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
		//</editor-fold>
	};
	
	/**
	 * Per-instance flags, set by attachListener and by modbusToDisplay when it moves a spinner,
	 * and reset by the spinner's next selection callback.
	 */
	private boolean spInputTypeAttached = false;
	private boolean spOutputTypeAttached = false;
	/**
	 * One listener serves both type spinners and tells them apart by view id; detaching clears
	 * nothing.
	 */
	private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
			int id = v.getId();
			if(id == R.id.z109reg_bp_spInputType) {
				spInputTypeAttached = true;
			}
			if(id == R.id.z109reg_bp_spOutputType) {
				spOutputTypeAttached = true;
			}
		}

		@Override
		public void onViewDetachedFromWindow(View v) { }
	};
	
	private TextWatcher startScaleChange = new TextWatcher() {
		//<editor-fold desc="START SCALE CHANGE TEXT LISTENER">
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			// The typed text becomes a number through Selector.validateString, then is shown in
			// the label with the current input format and unit.
			float startScale = Selector.validateString(s.toString());
			
			TextView tvStartSCale = findViewById(R.id.z109reg_bp_tvStartScale);
			
			// Returns quietly if the label is not in the current hierarchy.
			if(tvStartSCale == null) { return; }
			
			// With "%.1f" and "°C", typing "12.34" makes the label read the start-scale text, then
			// "12.3 °C".
			String text = getString(R.string.z109reg_bp_start_scale) + " "+ String.format(scaleInputFormat, startScale);
			tvStartSCale.setText(text +" "+ scaleInputUM);
		}
		//</editor-fold>
	};
	
	private TextWatcher endScaleChange = new TextWatcher() {
		//<editor-fold desc="END SCALE CHANGE TEXT LISTENER">
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			// Same as startScaleChange, for the end scale and its label.
			float endScale = Selector.validateString(s.toString());
			
			TextView tvEndScale = findViewById(R.id.z109reg_bp_tvEndScale);
			
			if(tvEndScale == null) { return; }
			
			String text = getString(R.string.z109reg_bp_end_scale) + " "+ String.format(scaleInputFormat, endScale);
			tvEndScale.setText(text +" "+ scaleInputUM);
		}
		//</editor-fold>
	};
	
	private View.OnFocusChangeListener changeValue = new View.OnFocusChangeListener() {
		//<editor-fold desc="SCALE START/END CAHNGE VALUE LISTENER">
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs on both gaining and losing focus, so a field is bounded and reformatted as the
			// user enters or leaves it.
			int id = v.getId();
			String text = ((EditText)v).getText().toString();
			float value = Selector.validateString(text);
			
			switch (id) {
				case R.id.z109reg_bp_etNTCB:
				case R.id.z109reg_bp_etNTCR25: {
					// Formats with no decimals, so a bounded 2500 is written back as "2500".
					value = Selector.onRange(value, 1000, 25000);
					((EditText)v).setText(String.format(Locale.getDefault(), NO_DECIMAL_FORMAT, value));
				}
				break;
				case R.id.z109reg_bp_etStartScale:
				case R.id.z109reg_bp_etEndScale: {
					// Bounded by the limits of the current input type; they change only on an
					// input type selection.
					value = Selector.onRange(value, input_scale_min, input_scale_max);
					((EditText)v).setText(String.format(Locale.getDefault(), scaleInputFormat, value));
				}
				break;
				case R.id.z109reg_bp_etOutputEndScaleEnd:
				case R.id.z109reg_bp_etOutputEndScaleStart:
				case R.id.z109reg_bp_etOutputStartScaleEnd:
				case R.id.z109reg_bp_etOutputStartScaleStart:
				case R.id.z109reg_bp_etSecurityValue: {
					// All five output fields share the current output limits and format, e.g.
					// ±10.25 and two decimals for V.
					value = Selector.onRange(value, output_scale_min, output_scale_max);
					((EditText)v).setText(String.format(Locale.getDefault(), scaleOutputFormat, value));
				}
				break;
			}
		}
		//</editor-fold>
	};
	//</editor-fold>
	//<editor-fold desc="CONFIGURATION METHODS">
	/**
	 * Writes the output scales and the security value of config in the selected output type's
	 * decimals.
	 */
	private void showOutputScales(ModbusForZ109Reg_BP.Configuration config) {
		((EditText)findViewById(R.id.z109reg_bp_etOutputStartScaleStart)).setText(String.format(scaleOutputFormat, config.outputScaleBegin));
		((EditText)findViewById(R.id.z109reg_bp_etOutputStartScaleEnd)).setText(String.format(scaleOutputFormat, config.inf));
		((EditText)findViewById(R.id.z109reg_bp_etOutputEndScaleStart)).setText(String.format(scaleOutputFormat, config.outputScaleEnd));
		((EditText)findViewById(R.id.z109reg_bp_etOutputEndScaleEnd)).setText(String.format(scaleOutputFormat, config.sup));
		((EditText)findViewById(R.id.z109reg_bp_etSecurityValue)).setText(String.format(scaleOutputFormat, config.fault));
	}
	
	/**
	 * Builds a new configuration from the current widgets. The inner Configuration needs an outer
	 * ModbusForZ109Reg_BP instance, so a new one is created just for that.
	 */
	private ModbusForZ109Reg_BP.Configuration getConfiguration() {
		ModbusForZ109Reg_BP.Configuration config = new ModbusForZ109Reg_BP().new Configuration();
		// The lookups go through the context cast to an activity, the same object as this.
		AppCompatActivity a = (AppCompatActivity)context;
		
		config.note = ((EditText)a.findViewById(R.id.et_note)).getText().toString();
		
		// Spinners are stored by position, so saved files and device writes depend on the order of
		// the spinner entries.
		config.inputType = ((Spinner)a.findViewById(R.id.z109reg_bp_spInputType)).getSelectedItemPosition();
		config.inputscaleBegin = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etStartScale)).getText().toString());
		config.inputscaleEnd = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etEndScale)).getText().toString());
		config.measure = ((Spinner)a.findViewById(R.id.z109reg_bp_spMeasureType)).getSelectedItemPosition();
		config.reject = ((Spinner)a.findViewById(R.id.z109reg_bp_spSupplyRejection)).getSelectedItemPosition();
		config.resolution = ((Spinner)a.findViewById(R.id.z109reg_bp_spResolution)).getSelectedItemPosition();
		// The NTC values are cast to int, dropping any fraction: 2500.7 becomes 2500.
		config.ntcr25 = (int)Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etNTCR25)).getText().toString());
		config.ntcb = (int)Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etNTCB)).getText().toString());
		
		config.outputType = ((Spinner)a.findViewById(R.id.z109reg_bp_spOutputType)).getSelectedItemPosition();
		// Field mapping: StartScaleStart gives outputScaleBegin, StartScaleEnd gives inf,
		// EndScaleStart gives outputScaleEnd and EndScaleEnd gives sup, matching showOutputScales.
		config.outputScaleBegin = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etOutputStartScaleStart)).getText().toString());
		config.inf = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etOutputStartScaleEnd)).getText().toString());
		
		config.outputScaleEnd = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etOutputEndScaleStart)).getText().toString());
		config.sup = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etOutputEndScaleEnd)).getText().toString());
		config.fault = Selector.validateString(
			((EditText)a.findViewById(R.id.z109reg_bp_etSecurityValue)).getText().toString());
		config.filter = ((Spinner)a.findViewById(R.id.z109reg_bp_spFilter)).getSelectedItemPosition();
		
		// The radix checkbox is read even while hidden for input types other than 0 and 2.
		config.radix = ((CheckBox)a.findViewById(R.id.z109reg_bp_chRadix)).isChecked();
		
		return config;
	}
	
	/**
	 * Static and posted with runOnUiThread because the response handler calls it too; it does
	 * nothing when context is null. Scales are written with the decimals of the selected input and
	 * output type; a type spinner moved here shows them again in the loaded type's decimals at its
	 * next callback. The main flipper then moves to the configuration pages.
	 */
	private static void modbusToDisplay(final Context context, final ModbusForZ109Reg_BP modbus) {
		// HandleResponseRC passes its stored context, so this guard covers a handler built without
		// one.
		if(context == null) { return; }
		
		// The context must be this activity; the casts below to Z109Reg_BP depend on it.
		final AppCompatActivity a = (AppCompatActivity)context;
		a.runOnUiThread(new Runnable() {
			//<editor-fold desc="MODBUS TO DISPLAY RUNNABLE">
			@Override
			public void run() {
				ModbusForZ109Reg_BP.Configuration config = modbus.getConfig();
				
				((EditText)a.findViewById(R.id.et_note)).setText(config.note);
				
				// A type spinner moved here counts as freshly attached: its next callback keeps the
				// values set here instead of writing the type's defaults over them.
				Spinner spInputType = a.findViewById(R.id.z109reg_bp_spInputType);
				// Compared before setSelection, which changes the selected position.
				boolean inputMoved = spInputType.getSelectedItemPosition() != config.inputType;
				spInputType.setSelection(config.inputType);
				((Z109Reg_BP)a).spInputTypeAttached |= inputMoved;
				((EditText)a.findViewById(R.id.z109reg_bp_etStartScale)).setText(String.format(scaleInputFormat, config.inputscaleBegin));
				((EditText)a.findViewById(R.id.z109reg_bp_etEndScale)).setText(String.format(scaleInputFormat, config.inputscaleEnd));
				((Spinner)a.findViewById(R.id.z109reg_bp_spMeasureType)).setSelection(config.measure);
				((Spinner)a.findViewById(R.id.z109reg_bp_spSupplyRejection)).setSelection(config.reject);
				((Spinner)a.findViewById(R.id.z109reg_bp_spResolution)).setSelection(config.resolution);
				((EditText)a.findViewById(R.id.z109reg_bp_etNTCR25)).setText(String.format(INT_FORMAT, config.ntcr25));
				((EditText)a.findViewById(R.id.z109reg_bp_etNTCB)).setText(String.format(INT_FORMAT, config.ntcb));
				
				// Handled like the input spinner, so the output values written by showOutputScales
				// survive the next outputTypeListener callback.
				Spinner spOutputType = a.findViewById(R.id.z109reg_bp_spOutputType);
				boolean outputMoved = spOutputType.getSelectedItemPosition() != config.outputType;
				spOutputType.setSelection(config.outputType);
				((Z109Reg_BP)a).spOutputTypeAttached |= outputMoved;
				((Z109Reg_BP)a).showOutputScales(config);
				((Spinner)a.findViewById(R.id.z109reg_bp_spFilter)).setSelection(config.filter);
				
				((CheckBox)a.findViewById(R.id.z109reg_bp_chRadix)).setChecked(config.radix);
				
				// Child 1 of the main flipper holds the configuration pages.
				ViewFlipper vf = a.findViewById(R.id.main_flipView);
				vf.setDisplayedChild(1);
			}
			
			//</editor-fold>
		});
	}
	//</editor-fold>
	//<editor-fold desc="COMUNICATION METHODS">
	private void sendConfiguration() {
		// With no working port the method returns before any dialog or thread is created.
		UsbHolder uHolder = UsbHolder.getIstance(context);
		
		if(!uHolder.testPort(BAUD_RATE)) {
			return;
		}
		// Not cancelable; HandleResponseRC dismisses it when the result message arrives.
		pd = new ProgressDialog(context);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.sending));
		pd.setCancelable(false);
		pd.show();
		// Built on the UI thread, so its messages are handled on the UI thread's looper.
		HandleResponseRC handleResponseRC = new HandleResponseRC(context);
		// Create object for Modbus writes
		ComunicationForZ109REG_BP com = new ComunicationForZ109REG_BP(uHolder.getPort(BAUD_RATE), handleResponseRC);
		
		// The write runs off the UI thread; its outcome reaches handleResponseRC as a message.
		new Thread(com.getRunnableWriteConfig()).start();
	}
	
	/**
	 * Same steps as sendConfiguration, but the thread reads the configuration into the singleton,
	 * and the handler shows it on success.
	 */
	private void readConfiguration() {
		UsbHolder uHolder = UsbHolder.getIstance(context);
		
		if(!uHolder.testPort(BAUD_RATE)) {
			return;
		}
		pd = new ProgressDialog(context);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.request));
		pd.setCancelable(false);
		pd.show();
		HandleResponseRC handleResponseRC = new HandleResponseRC(context);
		// Create object for Modbus reads
		ComunicationForZ109REG_BP com = new ComunicationForZ109REG_BP(uHolder.getPort(BAUD_RATE), handleResponseRC);
		
		new Thread(com.getRunnableReadConfig()).start();
	}
	
	/**
	 * Test counterpart: the handler also wires the test page widgets when it is created.
	 */
	private void testConfiguration() {
		UsbHolder uHolder = UsbHolder.getIstance(context);
		
		if(!uHolder.testPort(BAUD_RATE)) {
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
		// The constructor finds and wires the test page widgets before the thread starts, so the
		// first messages find them ready.
		HandleResponseTC handleResponse = new HandleResponseTC(context);
		// Create object for Modbus reads
		ComunicationForZ109REG_BP com = new ComunicationForZ109REG_BP(uHolder.getPort(BAUD_RATE), handleResponse);
		
		// The test thread reports pre-test, progress and reading messages to handleResponse until
		// the singleton's stop flag is set.
		new Thread(com.getRunnableReadTestConf()).start();
	}
	
	// Messages handlers
	private static class HandleResponseRC extends Handler {
		//<editor-fold desc="MODBUS MESSAGE RECEIVER">
		private final Context context;
		
		public HandleResponseRC(Context context) {
			this.context = context;
		}
		
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			
			// With no context there is no activity to update, so the message is dropped.
			if (context == null) {
				return;
			}
			// The dialog belongs to the call that sent this request and is dismissed for every
			// result.
			ProgressDialog pd = ((Z109Reg_BP)context).getProgressDialog();
			if (pd != null) {
				pd.dismiss();
			}
			
			UsbHolder uHolder = UsbHolder.getIstance(context);
			// The port is closed after each read or write result, so every exchange reopens it
			// through getPort.
			uHolder.closePort();
			
			// arg1 tells a read from anything else, and arg2 tells success.
			if (msg.arg1 == H_MSG_READ) {
				if (msg.arg2 == H_MSG_OK) {
					ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
					
					// On success the form shows what the singleton holds after the read.
					modbusToDisplay(context, modbus);
				} else {
					((Z109Reg_BP)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
								context,
								R.string.errorRead,
								Toast.LENGTH_SHORT
							).show();
						}
					});
				}
			} else {
				// Every message that is not a read is treated as a write result: success toast
				// only when arg2 is H_MSG_OK.
				final int arg2 = msg.arg2;
				((Z109Reg_BP)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
							context,
							((arg2 == H_MSG_OK) ? R.string.success : R.string.errorWrite),
							Toast.LENGTH_SHORT
						).show();
					}
				});
			}
		}
		//</editor-fold>
	}
	
	/**
	 * Handles test messages: a pre-test result, progress steps and repeated readings. It also owns
	 * the controls of the test page.
	 */
	private static class HandleResponseTC extends Handler {
		//<editor-fold desc="HANDLE RESPONSE TEST CONFIGURATION">
		private final Context context;
		/**
		 * The latest reading, taken from msg.obj of a successful H_MSG_READ_TEST_CONFIG message.
		 */
		private ModbusForZ109Reg_BP.TestConfiguration tc;
		private final ProgressBar pBar;
		private final Spinner spAuto;
		private final Spinner spRelay;
		private final Button btAuto;
		private final Button btRelay;
		private final EditText etOutput;
		/**
		 * Static, so the last positions seen outlive each handler; a new test flags an update only
		 * when a spinner differs from the previous run.
		 */
		private static int oldA;
		private static int oldR;
		/**
		 * Static unit and format for the scaled measure, set on a successful pre-test message and
		 * used by every later reading.
		 */
		private static String inputUM;
		private static String format;
		
		public HandleResponseTC(Context context) {
			this.context = context;
			
			AppCompatActivity a = (AppCompatActivity)context;
			pBar = a.findViewById(R.id.tc_progressBar);
			spAuto = a.findViewById(R.id.z109reg_bp_TC_spAutomatic);
			spRelay = a.findViewById(R.id.z109reg_bp_TC_spRelay);
			btAuto = a.findViewById(R.id.z109reg_bp_TC_btAutomatic);
			btRelay = a.findViewById(R.id.z109reg_bp_TC_btRelay);
			etOutput = a.findViewById(R.id.z109reg_bp_TC_etOutput);
			
			// Each button opens its spinner's dropdown; the spinner listener then updates the
			// button text.
			btAuto.setOnClickListener(new View.OnClickListener() {
				//<editor-fold desc="AUTO BUTTON LISTENER">
				@Override
				public void onClick(View v) {
					spAuto.performClick();
				}
				//</editor-fold>
			});
			btRelay.setOnClickListener(new View.OnClickListener() {
				//<editor-fold desc="RELAY BUTTON LISTENER">
				@Override
				public void onClick(View v) {
					spRelay.performClick();
				}
				//</editor-fold>
			});
			// Selection sets mode and relay in the singleton and marks the test for update when
			// the choice changes.
			spAuto.setOnItemSelectedListener(spAutoSelect);
			spRelay.setOnItemSelectedListener(spRelaySelect);
			// The field keeps the watcher of the last test in its tag: that one is taken off, so
			// each edit is handled once however often the test runs.
			etOutput.removeTextChangedListener((TextWatcher) etOutput.getTag());
			etOutput.setTag(watcherOutValue);
			etOutput.addTextChangedListener(watcherOutValue);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// Any message clears the guard, so the test button can start a new test once the
			// thread has reported anything.
			inTestConfig = false;
		
			if (context == null) {
				return;
			}
			
			// arg1 picks one of three message kinds, each checked in turn.
			if (msg.arg1 == H_MSG_READ_PRE_TEST_CONFIG) {
				if (msg.arg2 == H_MSG_OK) {
					// Connection succeeded
					((AppCompatActivity)context).runOnUiThread(new Runnable() {
						//<editor-fold desc="CONNECTION SUCCEEDED">
						@Override
						public void run() {
							// Runs only after a successful pre-test read and labels the page from
							// the singleton's configuration.
							ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
							ModbusForZ109Reg_BP.Configuration config = modbus.getConfig();
							
							AppCompatActivity a = (AppCompatActivity)context;
							String[] inputTypeLabel = context.getResources().getStringArray(R.array.z109reg_bp_input_type);
							String[] outputTypeLabel = context.getResources().getStringArray(R.array.z109reg_bp_ot);
							
							// SET INPUT/OUTPUT TYPE PROFILE LABEL
							//<editor-fold desc="SET LABEL FOR INPUT AND OUTPUT TYPE">
							TextView intputType = a.findViewById(R.id.z109reg_bp_TC_tvInputType);
							TextView outputType = a.findViewById(R.id.z109reg_bp_TC_tvOutputType);
							
							// The type labels are taken from resource arrays by the
							// configuration's positions, so each array needs an entry for the
							// stored type.
							intputType.setText(inputTypeLabel[config.inputType]);
							outputType.setText(outputTypeLabel[config.outputType]);
							//</editor-fold>
							
							// Set the scaled value's um
							//<editor-fold desc="SET THE TYPE OF DATE TO DISPLAY">
							switch (config.inputType) {
								// Mirrors inputTypeListener: positions 0, 1 and 2 show integers in
								// mV, Ohm or uA, 15 shows "%" with two decimals, and all others
								// show °C with one decimal.
								case 0: {
									inputUM = "mV";
									format = NO_DECIMAL_FORMAT;
								}
								break;
								case 1: {
									inputUM = "Ohm";
									format = NO_DECIMAL_FORMAT;
								}
								break;
								case 2: {
									inputUM = "uA";
									format = NO_DECIMAL_FORMAT;
								}
								break;
								case 15: {
									inputUM = "%";
									format = TWO_DECIMAL_FORMAT;
								}
								break;
								default: {
									inputUM = "°C";
									format = ONE_DECIMAL_FORMAT;
								}
							}
							//</editor-fold>
						}
						//</editor-fold>
					});
				} else {
					//Connection failed
					((Z109Reg_BP)context).getProgressDialog().dismiss();
					
					// A failed pre-test read sets the stop flag and leaves the test page.
					haltTestConfig();
				}
			}
			
			// For progress messages arg2 carries the bar value.
			if (msg.arg1 == H_MSG_READ_PROGRESS_TEST_CONFIG) {
				// Progress bar value
				final int progress = msg.arg2;
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					//<editor-fold desc="SKIP BAR">
					@Override
					public void run() {
						// Posted through runOnUiThread; called on the UI thread, the runnable runs
						// at once.
						pBar.setProgress(progress);
					}
					//</editor-fold>
				});
			}
			
			// Each reading dismisses the dialog again, after the first time on a dialog that is
			// already gone.
			if (msg.arg1 == H_MSG_READ_TEST_CONFIG) {
				
				((Z109Reg_BP)context).getProgressDialog().dismiss();
				
				// H_MSG_NO marks a lost connection and ends the test; any other arg2 carries a
				// reading in msg.obj.
				if (msg.arg2 == H_MSG_NO) {
					//Disconnection
					
					haltTestConfig();
				} else {
					//Connection stabilized
					tc = ((ModbusForZ109Reg_BP.TestConfiguration)msg.obj);
					((AppCompatActivity)context).runOnUiThread(new Runnable() {
						//<editor-fold desc="CONNECTION STABILIZED">
						@Override
						public void run() {
							AppCompatActivity a = (AppCompatActivity)context;
							
							// SET VALUES AFTER FIRST RUN
							//<editor-fold desc="SET VALUES">
							DipSwitchesView sw1 = a.findViewById(R.id.z109reg_bp_TC_sw1);
							DipSwitchesView sw2 = a.findViewById(R.id.z109reg_bp_TC_sw2);
							TextView scaledMeasure = a.findViewById(R.id.z109reg_bp_TC_tvScaledMeasure);
							
							// Both switch views and the scaled measure are set from the reading,
							// the measure in the format chosen at pre-test.
							sw1.setDipPosition(tc.sw1);
							sw2.setDipPosition(tc.sw2);
							scaledMeasure.setText(
								String.format(format , tc.scaledMeasure) +" "+ inputUM);
							
							// Only in mode 0 does the device value fill the output field; in mode
							// 1 the field is editable, so readings never overwrite what the user
							// types.
							if(ModbusForZ109Reg_BP.getIstance().getAutomatic() == 0) {
								EditText etOut = a.findViewById(R.id.z109reg_bp_TC_etOutput);
								etOut.setText(String.format(THREE_DECIMAL_FORMAT, tc.outputValue));
							}
							
							// Each alarm view is shown only while its flag in the reading is set.
							a.findViewById(R.id.z109reg_bp_alarm_overflow)
								.setVisibility((tc.overflow) ? View.VISIBLE : View.GONE);
							a.findViewById(R.id.z109reg_bp_alarm_underflow)
								.setVisibility((tc.underflow) ? View.VISIBLE : View.GONE);
							a.findViewById(R.id.z109reg_bp_alarm_burnout)
								.setVisibility((tc.burnOut) ? View.VISIBLE : View.GONE);
							a.findViewById(R.id.z109reg_bp_alarm)
								.setVisibility((tc.alarm) ? View.VISIBLE : View.GONE);
							a.findViewById(R.id.z109reg_bp_alarm_internal)
								.setVisibility((tc.internalError) ? View.VISIBLE : View.GONE);
							//</editor-fold>
						}
						//</editor-fold>
					});
				}
			}
		}
		
		/**
		 * Sets the stop flag first, then posts StopTestConfig to the UI thread.
		 */
		private void haltTestConfig() {
			ModbusForZ109Reg_BP.getIstance().setStopTestConfig(true);
			StopTestConfig stopper = new StopTestConfig(context);
			((AppCompatActivity)context).runOnUiThread(stopper);
		}
		
		private AdapterView.OnItemSelectedListener spAutoSelect = new AdapterView.OnItemSelectedListener() {
			//<editor-fold desc="AUTOMATIC SPINNER LISTENER">
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Labels are indexed by position, so the mode array needs an entry for every
				// spinner item.
				String[] labels = context.getResources().getStringArray(R.array.z109reg_bp_mode);
				btAuto.setText(labels[position]);
				// The relay row becomes INVISIBLE rather than GONE in mode 0, so the layout keeps
				// its space.
				int visibility = (position == 0) ? View.INVISIBLE : View.VISIBLE;
				((AppCompatActivity)context).findViewById(R.id.z109reg_bp_TC_relay_ll).setVisibility(visibility);
				ModbusForZ109Reg_BP.getIstance().setAutomatic(position);
				
				// The output field is editable only in mode 1, the mode in which watcherOutValue
				// acts.
				etOutput.setEnabled(position == 1);
				
				// The update is flagged only on a real change; a repeated callback with the same
				// position is ignored.
				if(oldA != position) {
					oldA = position;
					ModbusForZ109Reg_BP.getIstance().setTestUpdate(true);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			//</editor-fold>
		};
		
		private AdapterView.OnItemSelectedListener spRelaySelect = new AdapterView.OnItemSelectedListener() {
			//<editor-fold desc="RELAY SPINNER LISTENER">
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String[] labels = context.getResources().getStringArray(R.array.z109reg_bp_relay);
				// As for the mode spinner, the label array is indexed by position and an update is
				// flagged only when the relay choice changes.
				btRelay.setText(labels[position]);
				ModbusForZ109Reg_BP.getIstance().setRelay(position);
				
				if(oldR != position) {
					oldR = position;
					ModbusForZ109Reg_BP.getIstance().setTestUpdate(true);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			//</editor-fold>
		};
		
		private TextWatcher watcherOutValue = new TextWatcher() {
			//<editor-fold desc="OUTPUT VALUE TEXT LISTENER">
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
				// Edits count only in mode 1; text written by readings in mode 0 is ignored.
				if(modbus.getAutomatic() == 1) {
					float value;
					
					try {
						value = Selector.validateString(s.toString());
						
						// A value outside modbus.onRange is replaced by the bounded value in three
						// decimals. That setText runs this watcher again, and the second pass
						// stores the value and marks the update.
						if(value != modbus.onRange(value)) {
							etOutput.setText(String.format(THREE_DECIMAL_FORMAT, modbus.onRange(value)));
						} else {
							modbus.setOutValue(value);
							modbus.setTestUpdate(true);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			//</editor-fold>
		};
		//</editor-fold>
	}
	
	/**
	 * Public and static so both the back handler and the test handler can end the test page. It
	 * must run on the UI thread because it changes views and the window.
	 */
	public static class StopTestConfig implements Runnable {
		//<editor-fold desc="STOP TEST CONFIGURATION RUNNABLE">
		private Context context;
		
		public StopTestConfig(Context context) {
			// The context must be a Z109Reg_BP activity, since run() casts it and looks up its
			// views.
			this.context = context;
		}
		
		@Override
		public void run() {
			
			AppCompatActivity a = (AppCompatActivity)context;
			// Undoes the keep-screen-on set when the test started or the screen was resumed on the
			// test page.
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Rebuilds the plain title from the static INSTRUMENT_NUM, replacing the test title
			// set by clickTestConfig.
			a.getSupportActionBar().setTitle(InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName());
			
			ViewFlipper mainFlipper = a.findViewById(R.id.main_flipView);
			// Shows the start page, child 0 of the main flipper.
			mainFlipper.setDisplayedChild(0);
		}
		//</editor-fold>
	}
	//</editor-fold>
}
