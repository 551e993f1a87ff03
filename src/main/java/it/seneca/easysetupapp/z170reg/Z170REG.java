/*
 * Edits, loads, saves, sends and live-tests one instrument's configuration over a USB serial port,
 * using a multi-page Android screen. Widget listeners keep typed values within bounds set by the
 * selected input and output types, and keep unit and summary labels in step. getConfiguration and
 * modbusToDisplay copy values between the widgets and the Configuration held by the shared
 * ModbusForZ170REG instance. Reads, writes and tests run on worker threads built from
 * ComunicationForZ170REG, and their results return as Messages to HandleResponseRC or
 * HandleResponseTC, which dismiss the shared progress dialog and update the views. The main
 * flipper holds the start page at child 0, the editing pages at child 1 and the test page as its
 * last child, and StopTestConfig brings it back to child 0.
 */
package it.seneca.easysetupapp.z170reg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The H_MSG_ codes that the nested handlers compare against message arg1 and arg2 are reached
 * unqualified through this class.
 */
public class Z170REG extends AppCompatActivity implements ComunicationHandleMSG
{
	/**
	 * Visibility of the test entry block on the start page, taken from the launching intent; it is
	 * View.GONE when the extra is absent.
	 */
	private static int TEST_CONFIG_VISIBLE;
	/**
	 * Pages that Selector.initViewPages inflates into configFlipper, in this order; clickNavBut
	 * compares the displayed index against the resulting page count.
	 */
	private final int[] layoutIds = new int[]{
		R.layout.note_config_page,
		R.layout.z170reg_config1,
		R.layout.z170reg_config2,
		R.layout.z170reg_config3,
		R.layout.z170reg_config4,
		R.layout.z170reg_config5,
		R.layout.last_config_page};

	/**
	 * Page inflated into testConfigFlipper; HandleResponseTC looks up its views when it is
	 * constructed, so this page must be inflated before a test starts.
	 */
	private final int[] testConfigLayoutIds = new int[]{
		R.layout.z170reg_test_config};

	/**
	 * Top-level flipper: child 0 is the start page, child 1 the editing pages and the last child
	 * the test page; onBackPressed and onResume choose their behaviour from its displayed index.
	 */
	private ViewFlipper mainFlipper;
	private ViewFlipper configFlipper;
	private ViewFlipper testConfigFlipper;
	/**
	 * Progress dialog of the current read, write or test; each start replaces it, and the handlers
	 * fetch it through getProgressDialog to dismiss it.
	 */
	private ProgressDialog pd;
	/**
	 * Static so the nested static handlers and StopTestConfig can reach it; read from the
	 * launching intent in onCreate.
	 */
	public static int INSTRUMENT_NUM;
	public static int MACHINE_ID;
	/**
	 * Defaults to 9600 when the intent has no baudRate extra; it is passed to every port test and
	 * port request.
	 */
	private static int BAUD_RATE;
	private String nameInstrument;
	/**
	 * Filter for the open and save dialogs and for ShareConfigFile, taken from the intent.
	 */
	private String fileExtencion;
	private Button navNext;
	private Button navBack;
	private  Button navTestBack;
	private Button butLoad;
	private Button butSend;
	private Button butTest;
	private Context context;

	/**
	 * Guard set when a test starts, so further taps on the test button are ignored; cleared by the
	 * first message HandleResponseTC receives or by a failed port test. Being static, it outlives
	 * a single activity instance.
	 */
	private static boolean inTestConfig;

	/**
	 * Bounds for the input scale fields, reloaded from resource arrays whenever the input type
	 * changes; changeValue reads them when it bounds a typed value.
	 */
	private static float input_scale_min;
	private static float input_scale_max = 21.0f;
	/**
	 * Lower bound for both outputs; nothing in this class assigns it, so it keeps the float
	 * default of 0.
	 */
	private static float out_scale_min;
	/**
	 * Upper bounds per output: 10.5 when the output type spinner is at position 0 (volts) and 21.0
	 * for any other position (mA).
	 */
	private static float out1_scale_max = 21.0f;
	private static float out2_scale_max = 21.0f;
	/**
	 * Unit labels shown beside the scale fields and used in the summary and limit sentences.
	 */
	private static String umInputScale = "mA";
	private static String umout1Scale = "mA";
	private static String umout2Scale = "mA";

	/**
	 * Listens for the UsbDeviceDetector broadcast; onCreate registers it and onDestroy unregisters
	 * it.
	 */
	private BroadcastReceiver onUSBStatus = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("UsbDeviceDetector".equals(action))
			{
				// A missing extra counts as no port, so the load, send and test buttons are
				// disabled.
				boolean enableButtonsPortOK = intent.getBooleanExtra("portIsAvalaible", false);
				butLoad.setEnabled(enableButtonsPortOK);
				butSend.setEnabled(enableButtonsPortOK);
				butTest.setEnabled(enableButtonsPortOK);
				Selector.changeLabelCable(context, enableButtonsPortOK);
			}
		}
	};

	/**
	 * Moves through the editing pages. childNum is read before any move, so each comparison
	 * describes the page being left.
	 */
	private View.OnClickListener clickNavBut = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int childNum = configFlipper.getDisplayedChild();
			int childCount = configFlipper.getChildCount();
			switch(v.getId())
			{
				case R.id.butBack:
					// Leaving the last page re-enables Next, which was disabled on arrival there.
					if(childNum == childCount - 1)
					{
						navNext.setEnabled(true);
					}
					// On the first editing page, Back leaves the editing pages for the start page
					// instead of wrapping the flipper.
					if(configFlipper.getDisplayedChild() < 1)
					{
						mainFlipper.setDisplayedChild(0);
					}else
					{
						configFlipper.showPrevious();
					}

					if(childNum == childCount - 1)
					{
						navNext.setEnabled(true);
					}
					break;
				case R.id.butNext:
					// Next never moves past the last page.
					if(childNum < childCount - 1)
					{
						configFlipper.showNext();
					}
					// Leaving the second-to-last page lands on the last one, so Next is disabled.
					// With seven pages, Next at index 5 shows index 6 and disables the button.
					if(childNum == childCount - 2)
					{
						navNext.setEnabled(false);
					}
					break;
			}
		}
	};

	/**
	 * Only the test page's back button acts; its next button is also wired here but matches no
	 * case.
	 */
	private View.OnClickListener clickTestConfigNavBut = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.test_butBack:
					// Sets the stop flag on the shared instance before leaving the test page.
					// StopTestConfig is run directly because click callbacks arrive on the main
					// thread.
					ModbusForZ170REG.getIstance().setStopTestConfig(true);
					Runnable r = new StopTestConfig(context);
					r.run();
					break;
			}
		}
	};

	/**
	 * Handles the start-page choices: new configuration, load from device and load from file.
	 */
	private View.OnClickListener clickConfig = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final ModbusForZ170REG mod = ModbusForZ170REG.getIstance();

			switch(v.getId())
			{
				case R.id.mcl_newConfig:
					// Resets the shared configuration and shows the resulting values on the
					// editing pages.
					mod.clear();
					modbusToDisplay(context, mod);
					break;
				case R.id.mcl_loadConfigFD:
					// Clears the shared configuration before the read starts; HandleResponseRC
					// displays the result once the worker reports back.
					mod.clear();
					readConfiguration();
					break;
				case R.id.mcl_loadConfigFF:
					// Loading from a file opens a chooser; its listener parses the chosen file
					// into the shared configuration and shows it.
					OpenFileDialog openDialog = new OpenFileDialog(context, nameInstrument);
					openDialog.setTitle(R.string.select_configuration_file);
					openDialog.setFileFilter(fileExtencion);
					openDialog.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener()
					{
						public void OnFileClicked(AlertDialog dialog, File file)
						{
							String readedConfig = ReadAndWriteFiles.openConfigurationFile(file);
							mod.setConfig(ModbusForZ170REG.configurationFromString(readedConfig));
							modbusToDisplay(context, mod);

							// Returns to the first editing page for the loaded file.
							// modbusToDisplay, queued on the UI thread, also brings the main
							// flipper to child 1.
							configFlipper.setDisplayedChild(1);
							dialog.dismiss();
						}

						@Override
						public void OnCannotFileRead(File file)
						{
							Toast.makeText(context, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
						}
					});
					// The dialog is shown only when create() returns one.
					if(openDialog.create() != null)
					{
						openDialog.create().show();
					}
					// Resets the editing pages to the first page as soon as the chooser opens,
					// before any file is picked.
					configFlipper.setDisplayedChild(0);
					break;
			}
		}
	};

	/**
	 * Handles save and send. Before either branch runs, the widgets are read into the shared
	 * configuration, so both act on what is on screen at the moment of the click.
	 */
	private View.OnClickListener clickSave = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final ModbusForZ170REG mod = ModbusForZ170REG.getIstance();
			mod.setConfig(getConfiguration());
			// The Configuration reference is taken at the click and used later by the save
			// listener.
			final ModbusForZ170REG.Configuration config = mod.getConfig();
			switch(v.getId())
			{
				case R.id.butSend:
					sendConfiguration();
					break;
				case R.id.butSave:
					SaveFileDialog saveDialog = new SaveFileDialog(context, nameInstrument);
					saveDialog.setTitle(R.string.save_as);
					saveDialog.setFileFilter(fileExtencion);
					saveDialog.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener()
					{
						public void OnFileClicked(AlertDialog dialog, File file)
						{
							// Serialises the captured configuration and writes it to the chosen
							// file, then closes the dialog and confirms with a toast.
							String cfg = ModbusForZ170REG.configToString(context, config);
							ReadAndWriteFiles.saveConfigurationFile(file, cfg);
							dialog.dismiss();
							Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void OnCannotFileWrite(File file)
						{
							Toast.makeText(context, R.string.could_not_save_file, Toast.LENGTH_LONG).show();
						}
					});
					saveDialog.create().show();
					break;
			}
		}
	};


	/**
	 * Opens the test page and starts a test; inTestConfig turns a second tap into a no-op until
	 * the first reply arrives.
	 */
	private View.OnClickListener clickTestConfig = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(inTestConfig)
			{
				return;
			}
			inTestConfig = true;
			// Keeps the screen on while the test page shows. StopTestConfig clears the flag, and
			// onResume adds it again if the activity resumes on that page.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The test page is the last child of the main flipper.
			mainFlipper.setDisplayedChild((mainFlipper.getChildCount() - 1));
			getSupportActionBar().setTitle(getString(R.string.configuration_test) + " - " + nameInstrument);
			testConfiguration();
		}
	};

	/**
	 * Shows the filtering seek bar position as a number; the other two callbacks need no action.
	 */
	private SeekBar.OnSeekBarChangeListener filteringChange = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			((TextView)findViewById(R.id.z170reg_tvFilteringLevel)).setText(String.valueOf(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	};

	/**
	 * Shows or hides the block tied to a checkbox; for the two clamping boxes it also refreshes
	 * that output's limit sentence.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Only the three boxes registered in finds() reach this listener.
			int toHide;
			int visibility = isChecked ? View.VISIBLE : View.GONE;
			switch(buttonView.getId())
			{
				default:
					toHide = 0;
					break;
				case R.id.z170reg_out1_chClamping:
					updateOutputLimit(1, isChecked);
					toHide = R.id.z170reg_out1_clamping_ll;
					break;
				case R.id.z170reg_out2_chClamping:
					updateOutputLimit(2, isChecked);
					toHide = R.id.z170reg_out2_clamping_ll;
					break;
				case R.id.z170reg_chOverrange:
					toHide = R.id.z170reg_overrange_ll;
					break;
			}
			// A checked box shows the block (VISIBLE); an unchecked box removes it from the layout
			// (GONE).
			findViewById(toHide).setVisibility(visibility);
		}
	};

	/**
	 * On an input type change, reloads the range and unit for the chosen position and applies them
	 * again to the values already in the fields.
	 */
	private AdapterView.OnItemSelectedListener spInputTypeChange = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Cold junction compensation is enabled only for positions 3 to 10, so position 5
			// enables it and position 11 disables it. The non-short-circuit & gives the same
			// result as && here.
			boolean enableColdJunction = (position < 11 & position > 2);
			umInputScale = getInputUM(position);

			// The bounds come from two integer arrays indexed by spinner position, so both arrays
			// need at least as many entries as the spinner has items.
			input_scale_min = getResources().getIntArray(R.array.z170reg_scale_input_min)[position];
			input_scale_max = getResources().getIntArray(R.array.z170reg_scale_input_max)[position];

			((TextView)(findViewById(R.id.z170reg_tvUM_inputStartScale))).setText(umInputScale);
			((TextView)(findViewById(R.id.z170reg_tvUM_inputEndScale))).setText(umInputScale);

			// Calling changeValue with hasFocus false bounds and reformats the start and end text
			// under the new limits. The resulting setText also fires the scale watchers, which
			// refresh the output summaries.
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etInputStartScale), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etInputEndScale), false);

			((CheckBox)findViewById(R.id.z170reg_chColdJunctionCompensation)).setEnabled(enableColdJunction);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	/**
	 * On an output 1 type change, position 0 selects volts with a 10.5 top and any other position
	 * selects milliamps with a 21.0 top.
	 */
	private AdapterView.OnItemSelectedListener spOut1TypeChange = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if(position != 0)
			{
				umout1Scale = "mA";
				out1_scale_max = 21.0f;
			}else
			{
				umout1Scale = "V";
				out1_scale_max = 10.5f;
			}

			((TextView)(findViewById(R.id.z170reg_tvUM_out1StartScale))).setText(umout1Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out1EndScale))).setText(umout1Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out1Inferior))).setText(umout1Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out1Superior))).setText(umout1Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out1Value))).setText(umout1Scale);

			// Each output 1 field is run through changeValue, so its text is checked against the
			// new upper bound and rewritten. Rewriting the bound fields also fires
			// out1BoundsChange, which refreshes the limit sentence.
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut1StartScale), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut1EndScale), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut1Inferior), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut1Superior), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut1Value), false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	/**
	 * Does the same as the output 1 listener, but for output 2 and its bounds.
	 */
	private AdapterView.OnItemSelectedListener spOut2TypeChange = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if(position != 0)
			{
				umout2Scale = "mA";
				out2_scale_max = 21.0f;
			}else
			{
				umout2Scale = "V";
				out2_scale_max = 10.5f;
			}

			((TextView)(findViewById(R.id.z170reg_tvUM_out2StartScale))).setText(umout2Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out2EndScale))).setText(umout2Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out2Inferior))).setText(umout2Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out2Superior))).setText(umout2Scale);
			((TextView)(findViewById(R.id.z170reg_tvUM_out2Value))).setText(umout2Scale);

			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut2StartScale), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut2EndScale), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut2Inferior), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut2Superior), false);
			Z170REG.this.changeValue.onFocusChange(findViewById(R.id.z170reg_etOut2Value), false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	/**
	 * Bounds and reformats a numeric field. It runs on both focus gain and focus loss, since
	 * hasFocus is not read, and the spinner listeners also call it directly.
	 */
	private View.OnFocusChangeListener changeValue = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			int id = v.getId();
			EditText et = (EditText)v;
			// Selector.validateString turns the raw text into a float before it is bounded.
			float value = Selector.validateString(et.getText().toString());
			switch(id)
			{
				// Fields not listed below keep their text unchanged.
				default:
					break;
				case R.id.z170reg_etInputStartScale:
				case R.id.z170reg_etInputEndScale:
					// Both ends of the input scale share the bounds of the selected input type.
					value = Selector.onRange(value, input_scale_min, input_scale_max);
					// The text is rewritten with three decimals in the default locale, so 4 is
					// shown as 4.000 where the decimal separator is a point.
					et.setText(String.format(Locale.getDefault(), "%.3f", value));
					break;

				case R.id.z170reg_etOut1StartScale:
				case R.id.z170reg_etOut1EndScale:
				case R.id.z170reg_etOut1Inferior:
				case R.id.z170reg_etOut1Superior:
				case R.id.z170reg_etOut1Value:
					// The output 1 fields share a lower bound of out_scale_min (0) and an upper
					// bound of out1_scale_max.
					value = Selector.onRange(value, out_scale_min, out1_scale_max);
					et.setText(String.format(Locale.getDefault(), "%.3f", value));
					break;

				case R.id.z170reg_etOut2StartScale:
				case R.id.z170reg_etOut2EndScale:
				case R.id.z170reg_etOut2Inferior:
				case R.id.z170reg_etOut2Superior:
				case R.id.z170reg_etOut2Value:
					value = Selector.onRange(value, out_scale_min, out2_scale_max);
					et.setText(String.format(Locale.getDefault(), "%.3f", value));
					break;
			}
		}
	};

	/**
	 * Copies the input start value, with its unit, into the start labels of both outputs.
	 */
	private TextWatcher inputStartScaleChange = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The #.### pattern drops trailing zeros, so 4.000 mA is shown as 4 mA followed by the
			// localised suffix.
			DecimalFormat f = new DecimalFormat("#.###");
			float value = Selector.validateString(s.toString());
			String st = f.format(value) + " " + umInputScale;
			st = st + " " + getString(R.string.z170reg_on_input_will_converted);
			((TextView)(findViewById(R.id.z170reg_tv_out1StartScale))).setText(st);
			((TextView)(findViewById(R.id.z170reg_tv_out2StartScale))).setText(st);
		}
	};

	/**
	 * Works like inputStartScaleChange, but for the end value and the end labels of both outputs.
	 */
	private TextWatcher inputEndScaleChange = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			DecimalFormat f = new DecimalFormat("#.###");
			float value = Selector.validateString(s.toString());
			String st = f.format(value) + " " + umInputScale;
			st = st + " " + getString(R.string.z170reg_on_input_will_converted);
			((TextView)(findViewById(R.id.z170reg_tv_out1EndScale))).setText(st);
			((TextView)(findViewById(R.id.z170reg_tv_out2EndScale))).setText(st);
		}
	};

	/**
	 * Refreshes the output 1 limit sentence whenever either bound's text changes, using the
	 * current state of the clamping box.
	 */
	private TextWatcher out1BoundsChange = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			CheckBox chClamping = findViewById(R.id.z170reg_out1_chClamping);
			updateOutputLimit(1, chClamping.isChecked());
		}
	};

	/**
	 * Output 2 counterpart of out1BoundsChange.
	 */
	private TextWatcher out2BoundsChange = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			CheckBox chClamping = findViewById(R.id.z170reg_out2_chClamping);
			updateOutputLimit(2, chClamping.isChecked());
		}
	};

	/**
	 * Gives the nested handlers access to the current progress dialog; it returns null until the
	 * first read, write or test starts.
	 */
	public ProgressDialog getProgressDialog()
	{
		return pd;
	}

	/**
	 * Reads the launch extras, sets up the action bar and the flippers, wires the widgets and
	 * registers the USB broadcast receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_config_page);

		context = this;

		Intent callIntent = getIntent();
		// When an extra is missing, the machine and instrument numbers default to 0.
		MACHINE_ID = callIntent.getIntExtra("machineID", 0);
		INSTRUMENT_NUM = callIntent.getIntExtra("instrumentNUM", 0);
		BAUD_RATE = callIntent.getIntExtra("baudRate", 9600);
		TEST_CONFIG_VISIBLE = callIntent.getIntExtra("testConfigVisible", View.GONE);
		fileExtencion = callIntent.getStringExtra("fileExtencion");


		final ActionBar ab = getSupportActionBar();
		// The instrument name is used for the title, the dialogs, the document list and the button
		// texts.
		nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
		ab.setTitle(nameInstrument);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);



		mainFlipper = findViewById(R.id.main_flipView);
		mainFlipper.setDisplayedChild(0);

		configFlipper = findViewById(R.id.mpv_viewFlipper);
		// initViewPages inflates the listed pages and returns the flipper used from this point on.
		configFlipper = Selector.initViewPages(context, configFlipper, layoutIds);

		testConfigFlipper = findViewById(R.id.mtpv_viewFlipper);
		testConfigFlipper = Selector.initViewPages(context, testConfigFlipper, testConfigLayoutIds);
		// Shows or hides the test entry on the start page.
		findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);

		((TextView)findViewById(R.id.mcl_tvLoadFromDevice)).setText(getString(R.string.loadConfigurationFD) + " " + nameInstrument);
		((TextView)findViewById(R.id.butSend_desc)).setText(getString(R.string.but_desc_send_config) + " " + nameInstrument);
		((Button)findViewById(R.id.mcl_loadConfigFD)).setText(getString(R.string.loadConfigurationFD) + " " + nameInstrument);
		((Button)findViewById(R.id.mcl_shareConfigFF)).setOnClickListener(new ShareConfigFile(this, nameInstrument, fileExtencion));

		// finds() has to run after the pages are inflated, because it looks up views inside them.
		finds();

		// The receiver is registered last, once butLoad, butSend and butTest exist for it to
		// update.
		registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume tests the port again; HandleTestPort receives the three buttons so it can
		// set their state from the result.
		UsbHolder.getIstance(context).testPort(MACHINE_ID, new UsbHolder.HandleTestPort(context, butLoad, butSend, butTest), BAUD_RATE);
		// Adds the keep-screen-on flag again when the activity resumes on the test page.
		if(mainFlipper.getDisplayedChild() == (mainFlipper.getChildCount() - 1))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Back depends on the page shown: the start page closes the activity, the test page acts like
	 * its back button, and any other page acts like the editing pages' Back.
	 */
	@Override
	public void onBackPressed()
	{
		if(mainFlipper.getDisplayedChild() == 0)
		{
			finish();
		}else if(mainFlipper.getDisplayedChild() == (mainFlipper.getChildCount() - 1))
		{
			navTestBack.performClick();
		}else
		{
			navBack.performClick();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver and clears the shared configuration, so the next opening starts
		// from the cleared state.
		unregisterReceiver(onUSBStatus);
		ModbusForZ170REG.getIstance().clear();
	}

	/**
	 * Looks up the buttons kept in fields and attaches every listener.
	 */
	private void finds()
	{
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
		// Save and send share clickSave, which tells them apart by view id.
		findViewById(R.id.butSave).setOnClickListener(clickSave);

		butTest = findViewById(R.id.butTest);
		butTest.setOnClickListener(clickTestConfig);

		navTestBack = findViewById(R.id.test_butBack);
		navTestBack.setOnClickListener(clickTestConfigNavBut);
		findViewById(R.id.test_butNext).setOnClickListener(clickTestConfigNavBut);


		LinearLayout listFrame = findViewById(R.id.mcl_listDocs);
		// Fills the documents list from the pdfs and pdfs_descriptions resource arrays.
		DocumentsListAdapter docAdapt = new DocumentsListAdapter(context, nameInstrument, getResources().getStringArray(R.array.pdfs), getResources().getStringArray(R.array.pdfs_descriptions));
		docAdapt.setParent(listFrame);

		// Every numeric field is bounded by changeValue when it gains or loses focus.
		findViewById(R.id.z170reg_etInputStartScale).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etInputEndScale).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut1StartScale).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut1EndScale).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut1Inferior).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut1Superior).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut1Value).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut2StartScale).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut2EndScale).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut2Inferior).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut2Superior).setOnFocusChangeListener(changeValue);
		findViewById(R.id.z170reg_etOut2Value).setOnFocusChangeListener(changeValue);

		((SeekBar)findViewById(R.id.z170reg_sbFilteringLevel)).setOnSeekBarChangeListener(filteringChange);
		((TextView)findViewById(R.id.z170reg_tvFilteringLevel)).setText("0");

		((CheckBox)findViewById(R.id.z170reg_out1_chClamping)).setOnCheckedChangeListener(checkedChange);
		((CheckBox)findViewById(R.id.z170reg_out2_chClamping)).setOnCheckedChangeListener(checkedChange);
		((CheckBox)findViewById(R.id.z170reg_chOverrange)).setOnCheckedChangeListener(checkedChange);

		((Spinner)findViewById(R.id.z170reg_spInputType)).setOnItemSelectedListener(spInputTypeChange);
		((Spinner)findViewById(R.id.z170reg_spOut1_Type)).setOnItemSelectedListener(spOut1TypeChange);
		((Spinner)findViewById(R.id.z170reg_spOut2_Type)).setOnItemSelectedListener(spOut2TypeChange);

		((EditText)findViewById(R.id.z170reg_etInputStartScale)).addTextChangedListener(inputStartScaleChange);
		((EditText)findViewById(R.id.z170reg_etInputEndScale)).addTextChangedListener(inputEndScaleChange);
		((EditText)findViewById(R.id.z170reg_etOut1Inferior)).addTextChangedListener(out1BoundsChange);
		((EditText)findViewById(R.id.z170reg_etOut1Superior)).addTextChangedListener(out1BoundsChange);
		((EditText)findViewById(R.id.z170reg_etOut2Inferior)).addTextChangedListener(out2BoundsChange);
		((EditText)findViewById(R.id.z170reg_etOut2Superior)).addTextChangedListener(out2BoundsChange);
	}


	/**
	 * Copies the shared configuration into the widgets on the UI thread, then switches the main
	 * flipper to the editing pages. It is static and takes the activity as a Context, so the
	 * handlers can call it.
	 */
	private static void modbusToDisplay(final Context context, final ModbusForZ170REG modbus)
	{
		// Without a context there is nothing to draw into.
		if(context == null)
		{
			return;
		}
		((AppCompatActivity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Numeric values in the configuration are integer thousandths; each is divided by
				// 1000 and shown with three decimals, so 4000 appears as 4.000. A changed spinner
				// selection leads to its listener running, which reloads that spinner's bounds and
				// units.
				ModbusForZ170REG.Configuration config = modbus.getConfig();

				AppCompatActivity acontext = ((AppCompatActivity)context);

				// Stops when the pages are not inflated, using et_note as the marker view.
				if(acontext.findViewById(R.id.et_note) == null)
				{
					return;
				}

				((EditText)acontext.findViewById(R.id.et_note)).setText(config.note);

				((Spinner)acontext.findViewById(R.id.z170reg_spInputType)).setSelection(config.inputType);
				((CheckBox)acontext.findViewById(R.id.z170reg_chColdJunctionCompensation)).setChecked(config.coldJunctionCompesation);
				((EditText)acontext.findViewById(R.id.z170reg_etInputStartScale)).setText(String.format("%.3f", ((float)config.inputMeasureStartScale) / 1000.0f));
				((EditText)acontext.findViewById(R.id.z170reg_etInputEndScale)).setText(String.format("%.3f", ((float)config.inputMeasureEndScale) / 1000.0f));
				((SeekBar)acontext.findViewById(R.id.z170reg_sbFilteringLevel)).setProgress(config.filtering);
				((Spinner)acontext.findViewById(R.id.z170reg_spRejection)).setSelection(config.rejection);

				((Spinner)acontext.findViewById(R.id.z170reg_spOut1_Type)).setSelection(config.out1_Type);
				((EditText)acontext.findViewById(R.id.z170reg_etOut1StartScale)).setText(String.format("%.3f", ((float)config.out1_MeasureStartScale) / 1000.0f));
				((EditText)acontext.findViewById(R.id.z170reg_etOut1EndScale)).setText(String.format("%.3f", ((float)config.out1_MeasureEndScale) / 1000.0f));
				((CheckBox)acontext.findViewById(R.id.z170reg_out1_chClamping)).setChecked(config.out1_Bounding);
				((EditText)acontext.findViewById(R.id.z170reg_etOut1Superior)).setText(String.format("%.3f", ((float)config.out1_SupBound) / 1000.0f));
				((EditText)acontext.findViewById(R.id.z170reg_etOut1Inferior)).setText(String.format("%.3f", ((float)config.out1_InfBound) / 1000.0f));

				((Spinner)acontext.findViewById(R.id.z170reg_spOut2_Type)).setSelection(config.out2_Type);
				((EditText)acontext.findViewById(R.id.z170reg_etOut2StartScale)).setText(String.format("%.3f", ((float)config.out2_MeasureStartScale) / 1000.0f));
				((EditText)acontext.findViewById(R.id.z170reg_etOut2EndScale)).setText(String.format("%.3f", ((float)config.out2_MeasureEndScale) / 1000.0f));
				((CheckBox)acontext.findViewById(R.id.z170reg_out2_chClamping)).setChecked(config.out2_Bounding);
				((EditText)acontext.findViewById(R.id.z170reg_etOut2Superior)).setText(String.format("%.3f", ((float)config.out2_SupBound) / 1000.0f));
				((EditText)acontext.findViewById(R.id.z170reg_etOut2Inferior)).setText(String.format("%.3f", ((float)config.out2_InfBound) / 1000.0f));

				((CheckBox)acontext.findViewById(R.id.z170reg_chOverrange)).setChecked(config.burn);
				((EditText)acontext.findViewById(R.id.z170reg_etOut1Value)).setText(String.format("%.3f", ((float)config.faultOutput1) / 1000.0f));
				((EditText)acontext.findViewById(R.id.z170reg_etOut2Value)).setText(String.format("%.3f", ((float)config.faultOutput2) / 1000.0f));

				((ViewFlipper)acontext.findViewById(R.id.main_flipView)).setDisplayedChild(1);
			}
		});
	}

	/**
	 * Builds a new Configuration from the widgets: spinner positions, checkbox states, seek bar
	 * progress, and numeric fields as rounded thousandths.
	 */
	private ModbusForZ170REG.Configuration getConfiguration()
	{
		// Configuration is an inner class and needs an enclosing ModbusForZ170REG, so a throwaway
		// instance is created to hold it.
		ModbusForZ170REG.Configuration config = (new ModbusForZ170REG()).new Configuration();
		AppCompatActivity context = ((AppCompatActivity)this.context);

		config.note = ((EditText)context.findViewById(R.id.et_note)).getText().toString();

		config.inputType = ((Spinner)context.findViewById(R.id.z170reg_spInputType)).getSelectedItemPosition();
		config.coldJunctionCompesation = ((CheckBox)context.findViewById(R.id.z170reg_chColdJunctionCompensation)).isChecked();
		// Each numeric field is parsed, multiplied by 1000 and rounded, so 4.5 becomes 4500 and
		// 0.0004 becomes 0.
		config.inputMeasureStartScale = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etInputStartScale)).getText().toString()) * 1000.0f);
		config.inputMeasureEndScale = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etInputEndScale)).getText().toString()) * 1000.0f);
		config.filtering = ((SeekBar)context.findViewById(R.id.z170reg_sbFilteringLevel)).getProgress();
		config.rejection = ((Spinner)context.findViewById(R.id.z170reg_spRejection)).getSelectedItemPosition();

		config.out1_Type = ((Spinner)context.findViewById(R.id.z170reg_spOut1_Type)).getSelectedItemPosition();
		config.out1_MeasureStartScale = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut1StartScale)).getText().toString()) * 1000.0f);
		config.out1_MeasureEndScale = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut1EndScale)).getText().toString()) * 1000.0f);
		config.out1_Bounding = ((CheckBox)context.findViewById(R.id.z170reg_out1_chClamping)).isChecked();
		config.out1_SupBound = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut1Superior)).getText().toString()) * 1000.0f);
		config.out1_InfBound = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut1Inferior)).getText().toString()) * 1000.0f);

		config.out2_Type = ((Spinner)context.findViewById(R.id.z170reg_spOut2_Type)).getSelectedItemPosition();
		config.out2_MeasureStartScale = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut2StartScale)).getText().toString()) * 1000.0f);
		config.out2_MeasureEndScale = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut2EndScale)).getText().toString()) * 1000.0f);
		config.out2_Bounding = ((CheckBox)context.findViewById(R.id.z170reg_out2_chClamping)).isChecked();
		config.out2_SupBound = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut2Superior)).getText().toString()) * 1000.0f);
		config.out2_InfBound = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut2Inferior)).getText().toString()) * 1000.0f);

		config.burn = ((CheckBox)context.findViewById(R.id.z170reg_chOverrange)).isChecked();
		config.faultOutput1 = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut1Value)).getText().toString()) * 1000.0f);
		config.faultOutput2 = Math.round(Selector.validateString(((EditText)context.findViewById(R.id.z170reg_etOut2Value)).getText().toString()) * 1000.0f);
		return config;
	}

	/**
	 * Writes the allowed-range sentence for output 1 or 2. With clamping on it shows the typed
	 * bounds; with clamping off it shows 0 and the full-scale top of the output type.
	 */
	private void updateOutputLimit(int out, boolean isChecked)
	{
		// Any value of out other than 1 selects output 2's views and unit.
		int tvOutLimitsId = (out == 1) ? R.id.z170reg_tvOut1Limits : R.id.z170reg_tvOut2Limits;
		int tvMinId = (out == 1) ? R.id.z170reg_etOut1Inferior : R.id.z170reg_etOut2Inferior;
		int tvMaxId = (out == 1) ? R.id.z170reg_etOut1Superior : R.id.z170reg_etOut2Superior;
		String um = (out == 1) ? umout1Scale : umout2Scale;
		float min = Selector.validateString(((EditText)findViewById(tvMinId)).getText().toString());
		float max = Selector.validateString(((EditText)findViewById(tvMaxId)).getText().toString());

		// For example, output 1 in volts with clamping off gives 0.000 V and 10.500 V, while
		// clamping on with 2 and 8 typed gives 2.000 V and 8.000 V.
		min = isChecked ? min : out_scale_min;
		max = isChecked ? max : (out == 1) ? out1_scale_max : out2_scale_max;

		String st = getString(R.string.z170reg_output_limit) + " ";
		st = st + String.format("%.3f", min) + " " + um + " " + getString(R.string.z170reg_output_limit_and) + " ";
		st = st + String.format("%.3f", max) + " " + um;

		((TextView)findViewById(tvOutLimitsId)).setText(st);
	}

	/**
	 * Starts the configuration write on a worker thread, guarded by a port test and covered by a
	 * non-cancelable progress dialog that HandleResponseRC dismisses.
	 */
	private void sendConfiguration()
	{
		UsbHolder uHol = UsbHolder.getIstance(context);
		// When the port test fails, nothing starts and no dialog appears.
		if(!uHol.testPort(BAUD_RATE))
		{
			return;
		}

		pd = new ProgressDialog(context);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.sending));
		pd.setCancelable(false);
		pd.show();

		// The handler is created here on the main thread, so its handleMessage runs on that
		// thread.
		Handler h = new HandleResponseRC(context);
		ComunicationForZ170REG com = new ComunicationForZ170REG(uHol.getPort(BAUD_RATE), h);
		// The worker posts its result to h; HandleResponseRC closes the port after the reply.
		Thread t = new Thread(com.getRunnableWriteConfig());
		t.start();
	}

	/**
	 * Follows the same steps as sendConfiguration but with the read runnable; the result reaches
	 * modbusToDisplay through HandleResponseRC.
	 */
	private void readConfiguration()
	{
		UsbHolder uHol = UsbHolder.getIstance(context);
		if(!uHol.testPort(BAUD_RATE))
		{
			return;
		}

		pd = new ProgressDialog(context);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.request));
		pd.setCancelable(false);
		pd.show();

		Handler h = new HandleResponseRC(context);
		ComunicationForZ170REG com = new ComunicationForZ170REG(uHol.getPort(BAUD_RATE), h);
		Thread t = new Thread(com.getRunnableReadConfig());
		t.start();
	}

	/**
	 * Starts the live test with the same guard and progress dialog as a read, but the replies go
	 * to HandleResponseTC, which caches the test page views when it is built.
	 */
	private void testConfiguration()
	{
		UsbHolder uHol = UsbHolder.getIstance(context);
		if(!uHol.testPort(BAUD_RATE))
		{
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

		Handler h = new HandleResponseTC(context);
		ComunicationForZ170REG com = new ComunicationForZ170REG(uHol.getPort(BAUD_RATE), h);
		Thread t = new Thread(com.getRunnableReadTestConf());
		t.start();
	}

	/**
	 * Returns the unit for an input type position: 0 gives mA, 1 gives V, 2 gives %, 23 gives mV,
	 * and every other value, including -1, gives °C.
	 */
	private static String getInputUM(int type)
	{
		String inputScale_UM;
		switch(type)
		{
			case 0:
				inputScale_UM = "mA";
				break;
			case 1:
				inputScale_UM = "V";
				break;
			case 2:
				inputScale_UM = "%";
				break;
			case 23:
				inputScale_UM = "mV";
				break;
			default:
				inputScale_UM = "°C";
				break;
		}
		return inputScale_UM;
	}

	/**
	 * Receives the test worker's messages (the configuration read before testing, each set of test
	 * values, and progress steps) and fills the test page through views cached at construction.
	 */
	private static class HandleResponseTC extends Handler
	{
		private final Context context;
		private final ProgressBar pBar;
		private final TextView tvInputType;
		private final TextView tvInputRange;
		private final TextView tvOut1Type;
		private final TextView tvOut2Type;
		private final TextView tvOut1Range;
		private final TextView tvOut2Range;
		private final TextView tvOut1Limit;
		private final TextView tvOut2Limit;
		private final TextView tvOut1Value;
		private final TextView tvOut2Value;

		/**
		 * Four measurement rows, each with a label, a value and an enclosing layout; inputDisplay
		 * decides which rows are visible.
		 */
		private TextView[] tvMeasure;
		private TextView[] etMeasure;
		private View[] ll;

		/**
		 * Last test values received, read by the UI runnable posted after they are stored.
		 */
		private ModbusForZ170REG.TestConfiguration tc;
		/**
		 * Units for each measurement row; null until inputDisplay runs, which happens on a
		 * successful pre-test read or on a halt.
		 */
		private String[] inputUM;
		private String out1UM;
		private String out2UM;

		/**
		 * Looks up every view once, so the test page must already be inflated in the activity
		 * passed in.
		 */
		public HandleResponseTC(Context context)
		{
			this.context = context;
			AppCompatActivity ac = ((AppCompatActivity)context);
			this.pBar = ac.findViewById(R.id.tc_progressBar);
			this.tvInputType = ac.findViewById(R.id.z170reg_TC_etInputType);
			this.tvInputRange = ac.findViewById(R.id.z170reg_TC_etInputRange);
			this.tvOut1Type = ac.findViewById(R.id.z170reg_TC_etOut1Type);
			this.tvOut2Type = ac.findViewById(R.id.z170reg_TC_etOut2Type);
			this.tvOut1Range = ac.findViewById(R.id.z170reg_TC_etOut1Range);
			this.tvOut2Range = ac.findViewById(R.id.z170reg_TC_etOut2Range);
			this.tvOut1Limit = ac.findViewById(R.id.z170reg_TC_etOut1Limit);
			this.tvOut2Limit = ac.findViewById(R.id.z170reg_TC_etOut2Limit);
			this.tvOut1Value = ac.findViewById(R.id.z170reg_TC_etOut1State);
			this.tvOut2Value = ac.findViewById(R.id.z170reg_TC_etOut2State);
			this.tvMeasure = new TextView[4];
			this.etMeasure = new TextView[4];
			this.ll = new View[4];
			tvMeasure[0] = ac.findViewById(R.id.z170reg_TC_tvScaledMeasure1);
			etMeasure[0] = ac.findViewById(R.id.z170reg_TC_etScaledMeasure1);
			tvMeasure[1] = ac.findViewById(R.id.z170reg_TC_tvScaledMeasure2);
			etMeasure[1] = ac.findViewById(R.id.z170reg_TC_etScaledMeasure2);
			tvMeasure[2] = ac.findViewById(R.id.z170reg_TC_tvScaledMeasure3);
			etMeasure[2] = ac.findViewById(R.id.z170reg_TC_etScaledMeasure3);
			tvMeasure[3] = ac.findViewById(R.id.z170reg_TC_tvScaledMeasure4);
			etMeasure[3] = ac.findViewById(R.id.z170reg_TC_etScaledMeasure4);
			ll[0] = ac.findViewById(R.id.z170reg_TC_ScaledMeasure_ll1);
			ll[1] = ac.findViewById(R.id.z170reg_TC_ScaledMeasure_ll2);
			ll[2] = ac.findViewById(R.id.z170reg_TC_ScaledMeasure_ll3);
			ll[3] = ac.findViewById(R.id.z170reg_TC_ScaledMeasure_ll4);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Any message clears the test guard, so the test button responds again after the first
			// reply.
			inTestConfig = false;

			if(this.context == null)
			{
				return;
			}

			// Pre-test read: on success it fills the fixed description on the test page; otherwise
			// it closes the dialog and leaves the test.
			if(msg.arg1 == H_MSG_READ_PRE_TEST_CONFIG)//Read test configuration
			{
				if(msg.arg2 == H_MSG_OK)//Ok
				{
					((AppCompatActivity)this.context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ModbusForZ170REG.Configuration config = ModbusForZ170REG.getIstance().getConfig();

							// Sets the row labels, visibility and inputUM before anything below
							// reads inputUM[0].
							inputDisplay(config.inputType);

							String[] inputTypeLabel = HandleResponseTC.this.context.getResources().getStringArray(R.array.z170reg_input_type);
							// The input type indexes the label array, so the array must cover
							// every value the device reports.
							String itStr = inputTypeLabel[config.inputType];

							HandleResponseTC.this.tvInputType.setText(itStr);

							// The range is shown with no decimals, so 4000 and 20000 with unit mA
							// give 4mA - 20mA.
							String irStr = String.format(Locale.getDefault(), "%.0f", ((float)config.inputMeasureStartScale) / 1000.0f) + HandleResponseTC.this.inputUM[0] + " - ";
							irStr = irStr + String.format(Locale.getDefault(), "%.0f", ((float)config.inputMeasureEndScale) / 1000.0f) + HandleResponseTC.this.inputUM[0];
							HandleResponseTC.this.tvInputRange.setText(irStr);

							// Output units follow the type: 0 is volts and anything else is
							// milliamps.
							HandleResponseTC.this.out1UM = config.out1_Type == 0 ? "V" : "mA";
							HandleResponseTC.this.out2UM = config.out2_Type == 0 ? "V" : "mA";

							String[] output_type_short = HandleResponseTC.this.context.getResources().getStringArray(R.array.z170reg_output_type_short);

							HandleResponseTC.this.tvOut1Type.setText(output_type_short[config.out1_Type]);
							HandleResponseTC.this.tvOut2Type.setText(output_type_short[config.out2_Type]);

							String or1Str = String.format(Locale.getDefault(), "%.0f", ((float)config.out1_MeasureStartScale) / 1000.0f) + out1UM + " - ";
							or1Str = or1Str + String.format(Locale.getDefault(), "%.0f", ((float)config.out1_MeasureEndScale) / 1000.0f) + out1UM;
							HandleResponseTC.this.tvOut1Range.setText(or1Str);

							String or2Str = String.format(Locale.getDefault(), "%.0f", ((float)config.out2_MeasureStartScale) / 1000.0f) + out2UM + " - ";
							or2Str = or2Str + String.format(Locale.getDefault(), "%.0f", ((float)config.out2_MeasureEndScale) / 1000.0f) + out2UM;
							HandleResponseTC.this.tvOut2Range.setText(or2Str);

							HandleResponseTC.this.tvOut1Limit.setText(getLimits(config, 1));
							HandleResponseTC.this.tvOut2Limit.setText(getLimits(config, 2));
						}
					});
				}else
				{
					// On a failed pre-test read the dialog is dismissed here; on success it stays
					// up until the first test-values message.
					ProgressDialog pDialog = ((Z170REG)this.context).getProgressDialog();
					pDialog.dismiss();
					haltTestConfig();
				}
			}

			// Test-values message: dismisses the dialog if there is one, then either halts on a
			// read error or shows the values carried in msg.obj.
			if(msg.arg1 == H_MSG_READ_TEST_CONFIG)//Read test values
			{
				ProgressDialog pDialog = ((Z170REG)this.context).getProgressDialog();
				if(pDialog != null)
				{
					pDialog.dismiss();
				}

				if(msg.arg2 == H_MSG_NO)//Err_deviceNotReadable
				{
					((AppCompatActivity)this.context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

						}
					});
					// A read error ends the test: the rows are hidden, the stop flag is set and
					// the test page is left.
					haltTestConfig();
				}else
				{
					// On this path msg.obj carries a TestConfiguration.
					tc = (ModbusForZ170REG.TestConfiguration)msg.obj;
					((AppCompatActivity)this.context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AppCompatActivity ac = (AppCompatActivity)HandleResponseTC.this.context;

							for(int i = 0; i < 4; i++)
							{
								// Each of the four scaled measurements is shown with one decimal
								// and its row's unit, including hidden rows, which usually have an
								// empty unit.
								String st = String.format(Locale.getDefault(), "%.1f", tc.scalatedMeasure[i]);
								st = st + " " + inputUM[i];
								HandleResponseTC.this.etMeasure[i].setText(st);
							}

							String out1 = String.format(Locale.getDefault(), "%.1f", tc.out1State);
							out1 = out1 + " " + out1UM;
							HandleResponseTC.this.tvOut1Value.setText(out1);

							String out2 = String.format(Locale.getDefault(), "%.1f", tc.out2State);
							out2 = out2 + " " + out2UM;
							HandleResponseTC.this.tvOut2Value.setText(out2);

							// Each alarm flag shows or hides its own view.
							ac.findViewById(R.id.z170reg_alarm_OverRange).setVisibility(((HandleResponseTC.this.tc.eOverRange) ? View.VISIBLE : View.GONE));
							ac.findViewById(R.id.z170reg_alarm_FaultValueOnOutput).setVisibility(((HandleResponseTC.this.tc.eFalultValue) ? View.VISIBLE : View.GONE));
							ac.findViewById(R.id.z170reg_alarm_Sensor).setVisibility(((HandleResponseTC.this.tc.eSensor) ? View.VISIBLE : View.GONE));
							ac.findViewById(R.id.z170reg_alarm_EEProm).setVisibility(((HandleResponseTC.this.tc.eEEPROM) ? View.VISIBLE : View.GONE));
							ac.findViewById(R.id.z170reg_alarm_ColdJunction).setVisibility(((HandleResponseTC.this.tc.eColdJunction) ? View.VISIBLE : View.GONE));
						}
					});
				}
			}

			// Progress message: arg2 is the position for the progress bar.
			if(msg.arg1 == H_MSG_READ_PROGRESS_TEST_CONFIG)//Progress
			{
				int progress = msg.arg2;
				((AppCompatActivity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						pBar.setProgress(progress);
					}
				});
			}
		}

		/**
		 * Ends the test from the handler side: hides every row, sets the stop flag on the shared
		 * instance, then posts StopTestConfig to the UI thread.
		 */
		private void haltTestConfig()
		{
			((AppCompatActivity)this.context).runOnUiThread(() -> inputDisplay(-1));
			ModbusForZ170REG.getIstance().setStopTestConfig(true);
			Runnable r = new StopTestConfig(this.context);
			((AppCompatActivity)this.context).runOnUiThread(r);
		}

		/**
		 * Sets the row labels, visible rows and units for an input type; -1 hides all four rows
		 * and is used on a halt.
		 */
		private void inputDisplay(int inputType)
		{
			// Row 0 always takes the unit from getInputUM; rows 1 to 3 start empty and get ohm or
			// mV only in the cases below.
			inputUM = new String[4];
			String[] labels = new String[]{"", "", "", ""};
			inputUM[0] = getInputUM(inputType);
			inputUM[1] = "";
			inputUM[2] = "";
			inputUM[3] = "";

			int[] visibility = null;
			switch(inputType)
			{
				case -1:
					visibility = new int[]{View.GONE, View.GONE, View.GONE, View.GONE};
					break;
				case 0x00:
					visibility = new int[]{View.VISIBLE, View.GONE, View.GONE, View.GONE};
					labels[0] = context.getString(R.string.z170reg_measured_current);
					break;
				case 0x01:
					visibility = new int[]{View.VISIBLE, View.GONE, View.GONE, View.GONE};
					labels[0] = context.getString(R.string.z170reg_measured_voltage);
					break;
				case 0x02:
					visibility = new int[]{View.VISIBLE, View.GONE, View.GONE, View.GONE};
					labels[0] = context.getString(R.string.z170reg_percentage);
					break;
				case 0x17:
					visibility = new int[]{View.VISIBLE, View.GONE, View.GONE, View.GONE};
					labels[0] = context.getString(R.string.z170reg_measured_voltage);
					break;
				// These four types show two rows: temperature and resistance in ohm.
				case 0x0B:
				case 0x0E:
				case 0x11:
				case 0x14:
					visibility = new int[]{View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
					labels[0] = context.getString(R.string.z170reg_temperature);
					labels[1] = context.getString(R.string.z170reg_resistance);
					inputUM[1] = "ohm";
					break;
				// These four types show three rows, adding a first wire resistance.
				case 0x0C:
				case 0x0F:
				case 0x12:
				case 0x15:
					visibility = new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};
					labels[0] = context.getString(R.string.z170reg_temperature);
					labels[1] = context.getString(R.string.z170reg_resistance);
					labels[2] = context.getString(R.string.z170reg_resistance_wire1);
					inputUM[1] = "ohm";
					inputUM[2] = "ohm";
					break;
				// These four types show all four rows in ohm: temperature, resistance and two wire
				// resistances.
				case 0x0D:
				case 0x10:
				case 0x13:
				case 0x16:
					visibility = new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
					labels[0] = context.getString(R.string.z170reg_temperature);
					labels[1] = context.getString(R.string.z170reg_resistance);
					labels[2] = context.getString(R.string.z170reg_resistance_wire1);
					labels[3] = context.getString(R.string.z170reg_resistance_wire2);
					inputUM[1] = "ohm";
					inputUM[2] = "ohm";
					inputUM[3] = "ohm";
					break;
				// Any other type shows four rows: temperature and three voltages in mV.
				default:
					visibility = new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
					labels[0] = context.getString(R.string.z170reg_temperature);
					labels[1] = context.getString(R.string.z170reg_compensed_voltage);
					labels[2] = context.getString(R.string.z170reg_not_compensed_voltage);
					labels[3] = context.getString(R.string.z170reg_cold_junction_voltage);
					inputUM[1] = "mV";
					inputUM[2] = "mV";
					inputUM[3] = "mV";
					break;
			}

			// Every branch builds a four-entry array, matching the four cached rows.
			for(int i = 0; i < visibility.length; i++)
			{
				ll[i].setVisibility(visibility[i]);
				tvMeasure[i].setText(labels[i]);
			}
		}

		/**
		 * Builds the limit text for the test page. With clamping on, the stored bounds are divided
		 * by 1000; with clamping off, the full range of the output type is shown.
		 */
		private String getLimits(ModbusForZ170REG.Configuration config, int out)
		{
			DecimalFormat df = new DecimalFormat("#.#");
			boolean clamping;
			String um;
			int type;
			float min;
			float max;

			if(out == 1)
			{
				clamping = config.out1_Bounding;
				um = out1UM;
				type = config.out1_Type;
				min = (float)config.out1_InfBound;
				max = (float)config.out1_SupBound;
			}else
			{
				clamping = config.out2_Bounding;
				um = out2UM;
				type = config.out2_Type;
				min = (float)config.out2_InfBound;
				max = (float)config.out2_SupBound;
			}

			// Limits without clamping are 0 to 10.5 for type 0 and 0 to 21 otherwise; the #.#
			// pattern formats 21.0 as 21.
			String minClamping = df.format(0.0);
			String maxClamping = "";
			if(type == 0)
			{
				maxClamping = df.format(10.5);
			}else
			{
				maxClamping = df.format(21.0);
			}

			// For example, clamping on with InfBound 4000, SupBound 20000 and unit mA gives 4mA -
			// 20mA, while clamping off with type 0 gives 0V - 10.5V.
			String minLimit = clamping ? df.format(min / 1000.0f) : minClamping;
			minLimit = minLimit + (clamping ? um : ((type == 0) ? "V" : "mA"));
			minLimit = minLimit + " - ";

			String maxLimit = clamping ? df.format(max / 1000.0f) : maxClamping;
			maxLimit = maxLimit + (clamping ? um : ((type == 0) ? "V" : "mA"));

			return minLimit + maxLimit;
		}
	}

	/**
	 * Receives read and write results: either reports a wrong switch setting, or dismisses the
	 * dialog, closes the port and shows the outcome.
	 */
	private static class HandleResponseRC extends Handler
	{
		private final Context context;

		public HandleResponseRC(Context context)
		{
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(this.context == null)
			{
				return;
			}

			// The switch error shows an alert and leaves the progress dialog and the port as they
			// are.
			if(msg.arg1 == H_MSG_WRONG_DIP_SWITCHES)
			{
				((Z170REG)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						String errDipSetting = context.getString(R.string.errorDipSetting) + " " + InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
						errDipSetting = errDipSetting + " " + context.getString(R.string.errorDipSetting2);

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(errDipSetting);
						builder.setCancelable(false);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}else
			{
				// Every other message ends the operation, so the dialog is dismissed and the port
				// closed before the result is reported.
				ProgressDialog pd = ((Z170REG)context).getProgressDialog();
				if(pd != null)
				{
					pd.dismiss();
				}
				UsbHolder.getIstance(context).closePort();

				// arg1 tells a read from a write; any arg1 other than the read code is treated as
				// a write result.
				if(msg.arg1 == H_MSG_READ)//Read configuration
				{
					if(msg.arg2 == H_MSG_OK)//OK
					{
						ModbusForZ170REG mod = ModbusForZ170REG.getIstance();
						// Shows the shared configuration, which modbusToDisplay copies into the
						// widgets on the UI thread.
						modbusToDisplay(context, mod);
					}
					if(msg.arg2 == H_MSG_NO)//Err_deviceNotReadable
					{
						((Z170REG)context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else
				{//Write configuration
					final int arg2 = msg.arg2;
					((Z170REG)context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// arg2 chooses between the success text and the write-error text.
							Toast.makeText(context, arg2 == H_MSG_OK ? R.string.success : R.string.errorWrite, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Leaves the test page: clears keep-screen-on, restores the instrument title and shows the
	 * start page. It touches views, so it must run on the UI thread, and it does not reset
	 * inTestConfig.
	 */
	public static class StopTestConfig implements Runnable
	{
		private Context context;

		public StopTestConfig(Context context)
		{
			this.context = context;
		}

		@Override
		public void run()
		{
			AppCompatActivity ac = ((AppCompatActivity)this.context);
			ac.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			ActionBar ab = ac.getSupportActionBar();
			// The title is looked up again from INSTRUMENT_NUM because this class holds no
			// instrument name.
			ab.setTitle(InstrumentList.getInstrument(ac, INSTRUMENT_NUM).getName());

			ViewFlipper vf = ac.findViewById(R.id.main_flipView);
			vf.setDisplayedChild(0);
		}
	}
}
