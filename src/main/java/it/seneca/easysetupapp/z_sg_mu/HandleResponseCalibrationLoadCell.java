/*
 * Drives the test-configuration and load-cell calibration screens of the Z_SG_MU activity. It
 * binds the views once, sends every button to one click listener, and turns messages from the
 * Modbus side into screen updates. arg1 gives the message kind and arg2 gives a result or progress
 * value. A pre-test message either fills the floating-point field or halts the test, progress
 * messages move both bars, and a test-configuration message carries a
 * TestConfigAndCalibrationLoadCell snapshot in obj. That snapshot sets the texts, the error
 * indicators and which buttons are enabled. Buttons call the shared ModbusForZ_SG_MU instance, and
 * backToTestConfig decides where step 3 leads.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.R;

import java.util.Locale;

class HandleResponseCalibrationLoadCell extends Handler implements
        ComunicationHandleMSG {
    private String TAG = "HandleResponseCalibrationLoadCell";
    private Context context;
    private Z_SG_MU activity;
    /**
     * Latest snapshot from a test-configuration message. It is replaced on each such message and
     * read inside the UI runnable that follows.
     */
    private TestConfigAndCalibrationLoadCell clc;
    /**
     * Set to true only by the calibration button on the test screen and cleared when step 3 uses
     * it. While it is false, step 3 stops the test instead of returning to the test screen.
     */
    private boolean backToTestConfig = false;

    private ProgressBar pBar1;
    private ProgressBar pBar2;
    private TextView tvADCValue;
    private TextView tvNetWeight;
    private TextView tvPercent;
    private TextView tvAnalogOut;
    private TextView tvFuncMode;
    private TextView tvADCPolarity;
    private TextView tvTitle;
    private TextView tvNetStandardWeight;
    private TextView tvInOutMode;
    private TextView tvCellRatio;
    private TextView tcADCValue;
    private TextView tcNetWeight;
    private LinearLayout llModify;
    private LinearLayout llStep2;

    private Button butCLCSetKnownWeight;
    private Button butCLCStep1;
    private Button butCLCStep2;
    private Button butCLCStep3;
    private Button butTareRam;
    private Button butConfigLC;

    /**
     * The context must be the Z_SG_MU activity, or the cast throws ClassCastException. Its layout
     * must already hold every view ID used in finds, because setListener calls methods on the
     * found buttons straight away.
     */
    HandleResponseCalibrationLoadCell(Context context) {
        this.context = context;
        activity = (Z_SG_MU) context;

        finds();
        setListener();
    }

    /**
     * The tv fields bound to zsgmu_clc IDs and the tc fields bound to zsgmu_tc IDs are copies of
     * the same readings on the two screens, so setTextValues writes both. pBar1 and pBar2 are
     * likewise split between the two screens.
     */
    private void finds() {
        pBar1 = activity.findViewById(R.id.tc_progressBar);
        pBar2 = activity.findViewById(R.id.zsgmu_clc_progressBar);
        tvTitle = activity.findViewById(R.id.zsgmu_clc_title);
        tvNetStandardWeight = activity.findViewById(R.id.zsgmu_clc_net_standard_weight);
        tvADCValue = activity.findViewById(R.id.zsgmu_clc_adc_value);
        tvNetWeight = activity.findViewById(R.id.zsgmu_clc_net_weight);
        tvPercent = activity.findViewById(R.id.zsgmu_tc_outputValue);
        tcADCValue = activity.findViewById(R.id.zsgmu_tc_adc_value);
        tcNetWeight = activity.findViewById(R.id.zsgmu_tc_net_weight);
        tvAnalogOut = activity.findViewById(R.id.zsgmu_tc_analogOut);
        tvInOutMode = activity.findViewById(R.id.zsgmu_tc_InOutMode);
        tvCellRatio = activity.findViewById(R.id.zsgmu_tc_cellRatio);
        tvFuncMode = activity.findViewById(R.id.zsgmu_tc_functionMode);
        llModify = activity.findViewById(R.id.zsgmu_clc_llModifyStandardWeight);
        llStep2 = activity.findViewById(R.id.zsgmu_clc_llStep2);
        tvADCPolarity = activity.findViewById(R.id.zsgmu_tc_adcPolarity);
        butCLCSetKnownWeight = activity.findViewById(R.id.zsgmu_clc_btSetStandardWeight);
        butCLCStep1 = activity.findViewById(R.id.zsgmu_clc_btStep1);
        butCLCStep2 = activity.findViewById(R.id.zsgmu_clc_btStep2);
        butCLCStep3 = activity.findViewById(R.id.zsgmu_clc_btStep3);
        butTareRam = activity.findViewById(R.id.zsgmu_tc_btTareRam);
        butConfigLC = activity.findViewById(R.id.zsgmu_tc_btCalibration);
    }

    /**
     * All six buttons share clickCLCButton, which tells them apart by view ID.
     */
    private void setListener() {
        butCLCSetKnownWeight.setOnClickListener(clickCLCButton);
        butCLCStep1.setOnClickListener(clickCLCButton);
        butCLCStep2.setOnClickListener(clickCLCButton);
        butCLCStep3.setOnClickListener(clickCLCButton);
        butTareRam.setOnClickListener(clickCLCButton);
        butConfigLC.setOnClickListener(clickCLCButton);
    }

    /*
     * Answers and progress messages of the test configuration and
     * load cell calibration arrive in this handler
     */
    @Override
    public void handleMessage(Message msg) {
        if (context != null) {
            // Cleared on every message received, whatever its kind, before the kind is examined.
            activity.isInTestConfig = false;
            // The three kind checks are separate if statements, so a message matches at most the
            // one whose constant equals arg1.
            if (msg.arg1 == H_MSG_READ_PRE_TEST_CONFIG) {
                activity.getProgressDialog().dismiss();

                // 101: the activity has to be stopped
                if (msg.arg2 == H_MSG_NO) {
                    haltTestConfigAndCalibrationLoadCell();
                } else {
                    setPreTestConfig();
                }
            }
            // progress update
            if (msg.arg1 == H_MSG_READ_PROGRESS_TEST_CONFIG) {
                // arg2 is copied into a final local so the runnable can capture it. Both bars get
                // the same value, so the two screens show the same progress.
                final int progress = msg.arg2;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar1.setProgress(progress);
                        pBar2.setProgress(progress);
                    }
                });
            }
            if (msg.arg1 == H_MSG_READ_TEST_CONFIG) {
                activity.getProgressDialog().dismiss();

                if (msg.arg2 == H_MSG_NO) {
                    haltTestConfigAndCalibrationLoadCell();
                } else {
                    // obj must hold a TestConfigAndCalibrationLoadCell for this message kind,
                    // otherwise the cast fails.
                    clc = (TestConfigAndCalibrationLoadCell) msg.obj;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Buttons are only ever enabled here, never disabled. A button
                            // disabled by a click stays off until a later snapshot sets its flag.
                            if (clc.step1) butCLCStep1.setEnabled(true);
                            if (clc.step2) butCLCStep2.setEnabled(true);
                            if (clc.tareRam) butTareRam.setEnabled(true);

                            setTextValues(clc);
                            setErrorsVisibility(clc);
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks up the label for the cached Configuration's floating-point index in
     * zsgmu_floating_point. The index must be within that array. The text is set through
     * runOnUiThread.
     */
    private void setPreTestConfig() {
        ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
        Resources r = activity.getResources();
        Configuration c = modbus.getConfig();

        final String fpconfig = r.getStringArray(R.array.zsgmu_floating_point)[c.getFloatingPointConfig()];

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tv = (TextView) activity.findViewById(R.id.zsgmu_tc_floatingPointConfig);
                tv.setText(fpconfig);
            }
        });
    }

    /**
     * Runs inside the UI runnable of handleMessage. A functionMode of 0 picks the "without" title
     * and hides the modify and step-2 sections, and any other value shows them. functionMode,
     * analogOutType and adcPolarity also index string arrays, so they must be in range. With the
     * default locale formatting, a netWeight of 12.3456789 becomes "12.3457" (or "12,3457" under a
     * comma locale), and a percent of 45.678 becomes "45.68 %".
     */
    private void setTextValues(TestConfigAndCalibrationLoadCell clc) {
        int visibility;
        int title;
        Resources r = activity.getResources();

        if (clc.functionMode == 0) {
            title = R.string.zsgmu_clc_title_without;
            visibility = View.GONE;
        } else {
            title = R.string.zsgmu_clc_title_with;
            visibility = View.VISIBLE;
        }
        tvTitle.setText(title);
        llModify.setVisibility(visibility);
        llStep2.setVisibility(visibility);

        tvNetStandardWeight.setText(String.format(Locale.getDefault(), "%.2f", clc.newStandardWeight));
        String[] outputTypes = r.getStringArray(R.array.zsgmu_output_type);
        String[] functionsModes = r.getStringArray(R.array.zsgmu_tc_f_mode);
        String[] adcPolarity = r.getStringArray(R.array.zsgmu_adc_polarity);

        tvAnalogOut.setText(outputTypes[clc.analogOutType]);
        tvFuncMode.setText(functionsModes[clc.functionMode]);
        tvADCPolarity.setText(adcPolarity[clc.adcPolarity]);

        // "%01d" gives a minimum width of one, so it prints like a plain integer, for example 0 as
        // "0" and -12 as "-12".
        String tmp = String.format(Locale.getDefault(), "%01d", clc.adcValue);
        tvADCValue.setText(tmp);
        tcADCValue.setText(tmp);

        tmp = String.format(Locale.getDefault(), "%.4f", clc.netWeight);
        tvNetWeight.setText(tmp);
        tcNetWeight.setText(tmp);

        tmp = String.format(Locale.getDefault(), "%.2f %%", clc.percent);
        tvPercent.setText(tmp);

        tmp = clc.inOutSel;
        tvInOutMode.setText(tmp);

        String cellRatioPattern = activity.getString(R.string.zsgmu_tc_cellRatioVal);
        // The pattern resource receives senseFrom, a String, and then senseVal, a float, in that
        // order, so its specifiers must accept those types.
        tmp = String.format(Locale.getDefault(), cellRatioPattern, clc.senseFrom, clc.senseVal);
        tvCellRatio.setText(tmp);
    }

    /**
     * Each of the four error views is shown when its flag is true and set to GONE otherwise, so it
     * takes no space in the layout.
     */
    private void setErrorsVisibility(TestConfigAndCalibrationLoadCell clc) {
        int v;

        v = clc.errCellOverWeight ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.zsgmu_tc_errCellOverWeight).setVisibility(v);

        v = clc.errNegativeMeasure ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.zsgmu_tc_errNegativeMeasure).setVisibility(v);

        v = clc.errThreshold ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.zsgmu_tc_errThreshold).setVisibility(v);

        v = clc.errStable ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.zsgmu_tc_errStable).setVisibility(v);
    }

    /**
     * Raises the stop flag on the shared Modbus instance first, then posts StopTestConfig with its
     * default child 0 to the UI thread.
     */
    private void haltTestConfigAndCalibrationLoadCell() {
        ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
        modbus.setStopTestConfig(true);
        Runnable r = new StopTestConfig(context);
        activity.runOnUiThread(r);
    }

    private View.OnClickListener clickCLCButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            final ModbusForZ_SG_MU m = ModbusForZ_SG_MU.getIstance();

            switch (id) {
                case R.id.zsgmu_clc_btStep1:
                    // The button stays disabled until a later snapshot reports step1. Step 2 and
                    // Tare RAM follow the same pattern with their own flags.
                    butCLCStep1.setEnabled(false);
                    m.clcStep1();
                    break;
                case R.id.zsgmu_clc_btStep2:
                    butCLCStep2.setEnabled(false);
                    m.clcStep2();
                    break;
                case R.id.zsgmu_clc_btStep3:
                    // Reached from the calibration button, step 3 clears the flag and flips back
                    // to child 2. Otherwise it raises the stop flag and runs StopTestConfig with
                    // child 1 directly on the click's thread.
                    if (backToTestConfig) {
                        backToTestConfig = false;
                        ViewFlipper vf = activity.findViewById(R.id.main_flipView);
                        vf.setDisplayedChild(2);
                    } else {
                        m.setStopTestConfig(true);
                        Runnable r = new StopTestConfig(context, 1);
                        r.run();
                    }
                    break;
                case R.id.zsgmu_clc_btSetStandardWeight:
                    // Builds a dialog containing one decimal-number EditText. Its hint is the
                    // standard weight currently shown.
                    LinearLayout b = new LinearLayout(context);
                    b.setPadding(24, 24, 24, 24);
                    final EditText e = new EditText(context);
                    CharSequence old = tvNetStandardWeight.getText();
                    e.setHint(old);
                    e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    b.addView(e, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    AlertDialog.Builder bu = new AlertDialog.Builder(context);
                    bu.setTitle(R.string.zsgmu_clc_net_set_standard_weight);

                    bu.setView(b);
                    bu.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    bu.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(e.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // A comma is turned into a dot so Float.parseFloat accepts input such
                            // as "12,5", giving 12.5. Empty input sends nothing. Input that still
                            // fails to parse, such as "1.2.3", is logged and nothing is sent. The
                            // shown weight changes only when a later snapshot carries the new
                            // value.
                            String v = e.getText().toString().replace(',', '.');
                            if (v.length() > 0) {
                                try {
                                    float value = Float.parseFloat(v);
                                    m.setNewStandardWeight(value);
                                } catch (NumberFormatException ex) {
                                    Log.d(TAG, ex.getMessage());
                                }
                            }
                        }
                    });

                    AlertDialog alert = bu.create();
                    alert.show();
                    break;
                case R.id.zsgmu_tc_btTareRam:
                    butTareRam.setEnabled(false);
                    m.tcTareRam();
                    break;
                case R.id.zsgmu_tc_btCalibration:
                    // Records that calibration was opened from the test screen, then shows flipper
                    // child 3.
                    backToTestConfig = true;
                    ViewFlipper vf = activity.findViewById(R.id.main_flipView);
                    vf.setDisplayedChild(3);
                    break;
            }
        }
    };
}
