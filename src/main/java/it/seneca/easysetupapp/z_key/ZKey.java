/*
 * Runs a setup screen where the user builds, edits, saves, shares and sends a network
 * configuration: DHCP, IP address, mask, gateway, web port, user, password and note. Every path
 * goes through the ModbusForZKEY singleton: the loadConfiguration methods copy its Configuration
 * into the form, and updateModbusForZKEY copies the form back before a save or send. mainFlipper
 * switches between the start page and the configuration pages, and configFlipper steps through
 * those pages. Device reads and writes run on a background thread and report to HandleResponseRC,
 * which closes the port and then fills the form or shows a toast. A broadcast receiver, registered
 * in onCreate and removed in onDestroy, enables or disables the load and send buttons as the USB
 * port comes and goes.
 */
package it.seneca.easysetupapp.z_key;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.regex.Pattern;

public class ZKey extends AppCompatActivity implements ComunicationHandleMSG {
    /**
     * Static and taken from the launching intent in onCreate, so each new instance overwrites the
     * values; a missing extra gives 0.
     */
    public static int MACHINE_ID;
    public static int INSTRUMENT_NUM;
    /**
     * Holds a View visibility constant for the test section and defaults to View.GONE when the
     * extra is absent.
     */
    private static int TEST_CONFIG_VISIBLE;
    private Context context;
    private String fileExtencion;
    private String nameInstrument;

    private ProgressDialog progressDialog;

    /**
     * mainFlipper shows the start page at index 0 and the configuration pages after it;
     * configFlipper holds the pages listed in layoutIds.
     */
    private ViewFlipper	mainFlipper, configFlipper;
    /**
     * Page order matters: index 0 is the note page, and loaders that start from existing data jump
     * straight to index 1, the first address page.
     */
    private final int[] layoutIds = {
            R.layout.note_config_page,
            R.layout.z_key_ipconfig1,
            R.layout.z_key_ipconfig2,
            R.layout.last_config_page,
    };

    private Button butLoad, navNext, navBack, butSend;
    private CheckBox chDHCP;
    private EditText ip, subnet, gateway, webPort, etUser, etPW, etNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_config_page);

        context = this;
        Intent i = getIntent();
        MACHINE_ID = i.getIntExtra("machineID", 0);
        INSTRUMENT_NUM = i.getIntExtra("instrumentNUM", 0);
        TEST_CONFIG_VISIBLE = i.getIntExtra("testConfigVisible",View.GONE);
        fileExtencion = i.getStringExtra("fileExtencion");

        ActionBar actionBar = getSupportActionBar();
        // The instrument name feeds the title, the button labels, the file dialogs and the
        // documents list, so it must be set before finds().
        nameInstrument = InstrumentList.getInstrument(context, INSTRUMENT_NUM).getName();
        actionBar.setTitle(nameInstrument);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mainFlipper= findViewById(R.id.main_flipView);
        configFlipper= findViewById(R.id.mpv_viewFlipper);
        // The flipper returned by Selector replaces the one found in the layout; this runs before
        // finds(), which looks up the form fields on these pages.
        configFlipper = Selector.initViewPages(context, configFlipper, layoutIds);

        findViewById(R.id.mcl_testConfig_ll).setVisibility(TEST_CONFIG_VISIBLE);
        ((TextView)findViewById(R.id.mcl_tvLoadFromDevice)).setText(getString(R.string.loadConfigurationFD)+" "+nameInstrument);
        ((TextView)findViewById(R.id.butSend_desc)).setText(getString(R.string.but_desc_send_config)+" "+nameInstrument);
        Button btn = findViewById(R.id.mcl_loadConfigFD);
        btn.setText(getString(R.string.loadConfigurationFD)+" "+nameInstrument);
        btn = findViewById(R.id.mcl_shareConfigFF);
        // The share button gets a listener built from the name and file extension read above.
        btn.setOnClickListener(new ShareConfigFile(this, nameInstrument, fileExtencion));

        finds();
        // The action string must match the one checked in onUSBStatus; the receiver is removed in
        // onDestroy.
        registerReceiver(onUSBStatus, new IntentFilter("UsbDeviceDetector"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        UsbHolder port = UsbHolder.getIstance(context);
        // The port is tested again each time the screen returns to the front; butLoad and butSend
        // are passed in so the test can enable or disable them, which needs finds() to have run
        // first.
        port.testPort(MACHINE_ID, new UsbHolder.HandleTestPort(context, butLoad, butSend));
    }

    @Override
    public void onBackPressed() {
        // On the start page Back closes the screen; on any configuration page it acts like the
        // Back button, so the Next button state is handled in one place.
        if(mainFlipper.getDisplayedChild()==0)
            finish();
        else
            navBack.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onUSBStatus);
    }

    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            if ("UsbDeviceDetector".equals(action)) {
                // A broadcast without the extra counts as no port, so both device buttons are
                // disabled.
                boolean portIsAvalaible = i.getBooleanExtra("portIsAvalaible",false);
                butLoad.setEnabled(portIsAvalaible);
                butSend.setEnabled(portIsAvalaible);
                Selector.changeLabelCable(context, portIsAvalaible);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_instrument, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.mnu_recheck) {
            // Calls onResume directly to repeat the port test without a lifecycle change.
            onResume();
        }
        return super.onOptionsItemSelected(item);
    }

    private void finds() {
        findViewById(R.id.mcl_newConfig).setOnClickListener(clickConfig);
        findViewById(R.id.mcl_loadConfigFF).setOnClickListener(clickConfig);
        butLoad = findViewById(R.id.mcl_loadConfigFD);
        butLoad.setOnClickListener(clickConfig);
        
        navNext= findViewById(R.id.butNext);
        navNext.setOnClickListener(clickNavBut);
        navBack= findViewById(R.id.butBack);
        navBack.setOnClickListener(clickNavBut);

        chDHCP=findViewById(R.id.zkey_ipc_dchp);
        chDHCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // INVISIBLE hides the static address fields but keeps their space in the layout;
                // checking DHCP also closes the keyboard, because those fields can no longer be
                // edited.
                findViewById(R.id.zkey_ipc_ll1).setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                if(isChecked) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);
                }
            }
        });
        ip=findViewById(R.id.zkey_etIP);
        subnet=findViewById(R.id.zkey_etMask);
        gateway=findViewById(R.id.zkey_etGate);
        webPort=findViewById(R.id.zkey_etWebServer);
        ip.setOnFocusChangeListener(focusListener);
        ip.setSelectAllOnFocus(true);
        subnet.setOnFocusChangeListener(focusListener);
        subnet.setSelectAllOnFocus(true);
        gateway.setOnFocusChangeListener(focusListener);
        gateway.setSelectAllOnFocus(true);
        webPort.setOnFocusChangeListener(focusListener);
        webPort.setSelectAllOnFocus(true);

        etUser=findViewById(R.id.zkey_ipc_user);
        etPW=findViewById(R.id.zkey_ipc_pw);
        etNote=findViewById(R.id.et_note);

        butSend=findViewById(R.id.butSend);
        butSend.setOnClickListener(clickSave);
        findViewById(R.id.butSave).setOnClickListener(clickSave);

        LinearLayout ll=findViewById(R.id.mcl_listDocs);
        String fileNames[]=getResources().getStringArray(R.array.pdfs);
        String fileDesc[]=getResources().getStringArray(R.array.pdfs_descriptions);
        // File names and descriptions come from two parallel string arrays, and the adapter adds
        // one row per entry to the linear layout.
        DocumentsListAdapter da=new DocumentsListAdapter(context, nameInstrument, fileNames, fileDesc);
        da.setParent(ll);
    }

    /**
     * Example with four pages: Next on page 2 shows page 3 and disables Next; Next on page 3 does
     * nothing; Back on page 3 enables Next again; Back on page 0 returns mainFlipper to the start
     * page.
     */
    private View.OnClickListener clickNavBut= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int current=configFlipper.getDisplayedChild();
            int child= configFlipper.getChildCount();
            switch (v.getId()) {
                case R.id.butNext:
                    if(current<child-1)
                        configFlipper.showNext();
                    if(current==child-2)
                        navNext.setEnabled(false);
                    break;
                case R.id.butBack:
                    if(current==child-1)
                        navNext.setEnabled(true);
                    if(configFlipper.getDisplayedChild()>0)
                        configFlipper.showPrevious();
                    else {
                        mainFlipper.setDisplayedChild(0);
                    }
                    if(current==child-1)
                        navNext.setEnabled(true);
                    break;
            }
        }
    };

    private View.OnClickListener clickConfig= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All three actions work on the same shared configuration object.
            ModbusForZKEY zkey = ModbusForZKEY.getIstance();
            switch (v.getId()) {
                case R.id.mcl_newConfig:
                    // A new configuration starts from the state that clear() leaves and shows it
                    // in the form before the pages open.
                    zkey.clear();
                    loadConfiguration(zkey);
                    mainFlipper.showNext();
                    break;
                case R.id.mcl_loadConfigFF:
                    OpenFileDialog op=new OpenFileDialog(context, nameInstrument);
                    op.setTitle(R.string.select_configuration_file);
                    op.setFileFilter(fileExtencion);
                    op.setOnSelectFileListener(new OpenFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog dialog, File file) {
                            String json= ReadAndWriteFiles.openConfigurationFile(file);
                            ModbusForZKEY zkey = ModbusForZKEY.getIstance();
                            zkey.stringToConfig(json);
                            loadConfiguration(zkey);
                            mainFlipper.showNext();
                            // A configuration loaded from a file skips the note page and opens on
                            // the first address page.
                            configFlipper.setDisplayedChild(1);
                            dialog.dismiss();
                        }
                        @Override
                        public void OnCannotFileRead(File file) {
                            Toast.makeText(context, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    // The dialog is shown only when create() returns a dialog.
                    if(op.create() != null)
                        op.create().show();
                    break;
                case R.id.mcl_loadConfigFD:
                    // Reading from the device returns quietly if the port test fails; otherwise
                    // the result arrives later through HandleResponseRC.
                    readConfiguration();
                    break;
            }
        }
    };

    private View.OnFocusChangeListener focusListener=new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                TextView tv=(TextView)v;
                String str=tv.getText().toString();
                boolean isValid=validateIP(str);
                ModbusForZKEY.Configuration config= ModbusForZKEY.getIstance().getConfig();
                int[] out=new int[4];
                switch(v.getId()) {
                    case R.id.zkey_etIP:
                        if(isValid)
                            config.ip=stringToIpAdress(str);
                        out=config.ip;
                        break;
                    case R.id.zkey_etMask:
                        if(isValid)
                            config.mask=stringToIpAdress(str);
                        out=config.mask;
                        break;
                    case R.id.zkey_etGate:
                        if(isValid)
                            config.gate=stringToIpAdress(str);
                        out=config.gate;
                        break;
                    case R.id.zkey_etWebServer:
                        // The port field is clamped and written back here, and the early return
                        // skips the address toast and the reformatting below.
                        tv.setText(String.valueOf(validateWebPort(tv.getText().toString())));
                        return;
                }
                if(!isValid)
                    Toast.makeText(context, R.string.invalid_ip, Toast.LENGTH_SHORT).show();
                tv.setText(ipAdressToString(out));
            }
        }
    };

    /**
     * Called from HandleResponseRC after a device read. It posts to the UI thread, fills the
     * fields by looking them up through the given context, and then opens the configuration pages
     * at the first address page.
     */
    public void loadConfiguration(final Context context, final ModbusForZKEY zkey) {
        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ModbusForZKEY.Configuration config=zkey.getConfig();
                ((ZKey)context).getChDHCP().setChecked(config.dhcp);
                EditText ip = ((Activity)context).findViewById(R.id.zkey_etIP);
                EditText sm = ((Activity)context).findViewById(R.id.zkey_etMask);
                EditText gw = ((Activity)context).findViewById(R.id.zkey_etGate);
                EditText wp = ((Activity)context).findViewById(R.id.zkey_etWebServer);
                etUser = ((ZKey)context).getEtUser();
                EditText password = ((ZKey)context).getEtPW();
                ip.setText(ipAdressToString(config.ip));
                sm.setText(ipAdressToString(config.mask));
                gw.setText(ipAdressToString(config.gate));
                wp.setText(String.valueOf(config.port));
                etUser.setText(new String(config.user));
                password.setText(new String(config.pw));

                ViewFlipper	mview = ((Activity)context).findViewById(R.id.main_flipView);
                ViewFlipper	cview = ((Activity)context).findViewById(R.id.mpv_viewFlipper);
                mview.showNext();
                cview.setDisplayedChild(1);
            }
        });
    }

    /**
     * Copies every form field into the shared configuration. The address and port fields are first
     * checked by focusListener, as on focus loss, so a field that still has focus cannot hold an
     * invalid address or an empty port here. The note is copied only when its text is non-null.
     */
    private void updateModbusForZKEY() {
        for (View field : new View[]{ip, subnet, gateway, webPort})
            focusListener.onFocusChange(field, false);
        ModbusForZKEY zkey = ModbusForZKEY.getIstance();
        ModbusForZKEY.Configuration config = zkey.getConfig();
        config.dhcp=chDHCP.isChecked();
        config.ip=stringToIpAdress(ip.getText().toString());
        config.mask=stringToIpAdress(subnet.getText().toString());
        config.gate=stringToIpAdress(gateway.getText().toString());
        // After the focus check above, the port text is never empty: an empty field has been
        // filled with the stored port.
        config.port=Integer.valueOf(webPort.getText().toString());
        // User and password are stored as character arrays and turned back into Strings when the
        // form is loaded.
        config.user=etUser.getText().toString().toCharArray();
        config.pw=etPW.getText().toString().toCharArray();
        if(etNote.getText()!=null)
            config.note=etNote.getText().toString();
    }

    /**
     * Copies the shared configuration into the form without changing pages; callers handle the
     * navigation themselves.
     */
    private void loadConfiguration(ModbusForZKEY zkey) {
        ModbusForZKEY.Configuration config=zkey.getConfig();
        chDHCP.setChecked(config.dhcp);
        ip.setText(ipAdressToString(config.ip));
        subnet.setText(ipAdressToString(config.mask));
        gateway.setText(ipAdressToString(config.gate));
        webPort.setText(String.valueOf(config.port));
        etUser.setText(new String(config.user));
        etPW.setText(new String(config.pw));
        etNote.setText(config.note);
    }

    /**
     * A new dialog is created for each read or send, and the handler dismisses the most recent
     * one.
     */
    public ProgressDialog getProgressDialog() { return progressDialog; }

    public CheckBox getChDHCP() { return chDHCP; }

    public EditText getEtUser() { return etUser; }

    public EditText getEtPW() { return etPW; }

    /**
     * Starts a device read. Nothing happens if the port test fails; otherwise an indeterminate
     * progress dialog stays up until HandleResponseRC dismisses it.
     */
    private void readConfiguration() {
        UsbHolder port = UsbHolder.getIstance(context);
        if(!port.testPort())
            return;
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.request));
        progressDialog.show();

        HandleResponseRC handleResponseRC = new HandleResponseRC(context);
        ComunicationForZKEY comunication = new ComunicationForZKEY(port.getPort(),handleResponseRC);
        // The USB exchange runs on its own thread so the UI stays responsive; its result comes
        // back only through the handler.
        new Thread(comunication.getRunnableReadConfig()).start();
    }

    /**
     * Same flow as readConfiguration, but with the write runnable. clickSave has already copied
     * the form into the shared configuration before this runs.
     */
    private void sendConfiguration() {
        UsbHolder port = UsbHolder.getIstance(context);
        if(!port.testPort())
            return;
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.sending));
        progressDialog.show();

        HandleResponseRC handleResponseRC = new HandleResponseRC(context);
        ComunicationForZKEY comunication = new ComunicationForZKEY(port.getPort(),handleResponseRC);
        new Thread(comunication.getRunnableWriteConfig()).start();
    }

    /**
     * Created on the UI thread by a click, so the no-argument Handler constructor binds it to that
     * thread's looper. arg1 says whether the message answers a read or a write, and arg2 says
     * whether it succeeded.
     */
    private static class HandleResponseRC extends Handler {
        private final Context context;
        public HandleResponseRC(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(context==null)
                return;
            // The dialog is dismissed and the port closed before any result is checked, so both
            // happen on success and on failure alike.
            ProgressDialog progressDialog = ((ZKey)context).getProgressDialog();
            if (progressDialog != null)
                progressDialog.dismiss();
            UsbHolder port = UsbHolder.getIstance(context);
            port.closePort();

            if (msg.arg1 == H_MSG_READ) { // Response to the read request - Config Object
                if (msg.arg2 == H_MSG_OK) { // MsgComplete OK
                    // On a successful read the form is filled from the shared configuration, and
                    // the configuration pages open.
                    ModbusForZKEY zkey = ModbusForZKEY.getIstance();
                    ((ZKey)context).loadConfiguration(context, zkey);
                }
                else
                    ((ZKey)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
                        }
                    });
            }
            else { // Response to the write request
                // Any message whose arg1 is not H_MSG_READ is treated as a write result; arg2
                // selects the success text or the write error text.
                final int  ok= msg.arg2;
                ((ZKey)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, ok==H_MSG_OK ? R.string.success : R.string.errorWrite, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Both buttons first copy the form into the shared configuration, so Send and Save use the
     * same checked values.
     */
    private View.OnClickListener clickSave= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateModbusForZKEY();
            switch (v.getId()) {
                case R.id.butSend:
                    sendConfiguration();
                    break;
                case R.id.butSave:
                    SaveFileDialog save=new SaveFileDialog(context, nameInstrument);
                    save.setTitle(R.string.save_as);
                    save.setFileFilter(fileExtencion);
                    save.setOnSelectFileListener(new SaveFileDialog.OnSelectFileListener() {
                        @Override
                        public void OnFileClicked(AlertDialog dialog, File file) {
                            ModbusForZKEY zkey = ModbusForZKEY.getIstance();
                            // The configuration is written as the JSON string from configToString,
                            // the same format that stringToConfig reads when a file is loaded.
                            String json= zkey.configToString();
                            ReadAndWriteFiles.saveConfigurationFile(file, json);
                            dialog.dismiss();
                            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void OnCannotFileWrite(File file) {
                            Toast.makeText(context, R.string.could_not_save_file, Toast.LENGTH_LONG).show();
                        }
                    });
                    save.create().show();
                    break;
            }
        }
    };

    private boolean validateIP(String ip)	{
        Pattern p = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        return p.matcher(ip).matches();
    }
    /**
     * An empty field keeps the stored port, and other values are clamped to 0–65535. For example,
     * 70000 gives 65535 and -5 gives 0.
     */
    private int validateWebPort(String sport)	{
        int port;
        if(sport.length()==0)
            return ModbusForZKEY.getIstance().getConfig().port;
        port=Integer.valueOf(sport);
        if(port<0)
            port=0;
        else
        if(port>65535)
            port=65535;
        return port;
    }

    /**
     * Needs at least four elements; %01d adds no padding, so {192,168,1,10} becomes 192.168.1.10.
     */
    private String ipAdressToString(int[] ip) {
        return String.format(Locale.getDefault(), "%01d.%01d.%01d.%01d", ip[0],ip[1],ip[2],ip[3]);
    }
    private int[] stringToIpAdress(String str) {
        String ip[]=str.split("\\.");
        int[] out=new int[ip.length];
        for(int i=0;i<ip.length;i++)
            out[i]=Integer.valueOf(ip[i]);
        return out;
    }

}
