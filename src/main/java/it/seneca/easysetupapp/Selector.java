package it.seneca.easysetupapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import it.seneca.easysetupapp.fcm.FCMMessagingService;
import it.seneca.easysetupapp.fcm.FMCRegisterToken;
import it.seneca.easysetupapp.filexplorer.ReadAndWriteFiles;
import it.seneca.easysetupapp.usbserial.UsbHolder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class Selector extends AppCompatActivity implements
        ComunicationHandleMSG {

    public static final String TAG = "EASY_SETUP_APP";
    public static final String JUST_PRESENT_INSTRUMENT="JUST_PRESENT_";
    private static boolean justConnect;
    private static boolean remoteJustConnect;
    private InstrumentList.Instrument[] instruments;
    private Context context;
    private MenuItem mnuNotification;
    public static final String SHOW_MSG_UNPLUG = "SHOW_MSG_UNPLUG";

    /**
     * This is set in onResume and cleared in onPause. It gates the unplug message in
     * changeLabelCable.
     */
    private static boolean isOnTop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector);
        context = this;

        InstrumentList instrumentList = new InstrumentList(this);
        instruments = instrumentList.getInstruments();


        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String fcm_token = sp.getString("sp_token", "");
        boolean token_sent = sp.getBoolean("sp_token_send", false);

        if (!token_sent & fcm_token.length() > 0) {
            FCMMessagingService.saveNewToken(context, fcm_token);
        }
        Log.d(TAG,
                String.format(Locale.getDefault(), "FCM token = %s", fcm_token));

        // If the package lookup fails, the value stays 1, which still takes the version check
        // branch below.
        int last_version = 1;
        try {
            last_version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        boolean readProperties= sp.getBoolean(JUST_PRESENT_INSTRUMENT,false);
        boolean restoredText=false;

        if(last_version <= 10014){//solo fino alla versione 10014
            restoredText = sp.contains(SHOW_MSG_UNPLUG); //controllo ambiguo

        }

        // The first 3 instruments are marked as already seen only when the SHOW_MSG_UNPLUG key
        // exists but the bare JUST_PRESENT_ flag does not. If neither exists, every instrument is
        // marked as seen. Once the flag is stored, neither branch runs again.
        boolean reset_drop_down_list_id =(restoredText & !readProperties);
        if(reset_drop_down_list_id){
            // This runs before sorting, so "first" means the order returned by getInstruments, not
            // the order shown in the list.
            initializeListInstrument(sp, 3);//inizializzo i primi 3 strumenti
        }else if(!readProperties){
            initializeListInstrument(sp, instruments.length);
        }

        initializeJustPresent(sp);//leggo i valori di just present da sp

        //imposto l'ordina alfabetico
        Arrays.sort(instruments, new Comparator<InstrumentList.Instrument>() {
            @Override
            public int compare(InstrumentList.Instrument instrument0, InstrumentList.Instrument instrument1) {
                return instrument0.getName().compareToIgnoreCase(instrument1.getName());
            }
        });

        //ordinamento strumenti (solo le nuove in cima) questo ordinamento da priorità al prece
        //dente
        Arrays.sort(instruments, new Comparator<InstrumentList.Instrument>() {
            @Override
            public int compare(InstrumentList.Instrument instrument0, InstrumentList.Instrument instrument1) {
                boolean nja0 = instrument0.isJustPresent();
                boolean nja1 = instrument1.isJustPresent();

                if(!nja0 & nja1){//instrument0 è nuovo e instrument1 no, ritorno che instrument1 è maggiore di instrument0 e dunque va messo dopo
                    return -1;
                }else if(!nja0 & !nja1 || nja0 & nja1){
                    return 0;
                }else if(nja0 & !nja1){//instrument0 non è nuovo e instrument1 sì, in questo caso ritorno che instrument0 è maggiore di instrument1 e dunque va messo dopo
                    return 1;
                }
                return 0;
            }
        });

        final ListView lvInstruments = (ListView) findViewById(R.id.s_list);
        InstrumentAdapter instrumentAdapter = new InstrumentAdapter(context, instruments);
        lvInstruments.setAdapter(instrumentAdapter);

        lvInstruments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // The per-instrument key is the prefix plus the display name. Renaming an
                // instrument makes it count as not yet opened again.
                edit.putBoolean(JUST_PRESENT_INSTRUMENT + instruments[position].getName(),true);
                edit.apply();
                // The list row loses its "new" badge now too, not only after a restart.
                instruments[position].setJustPresent(true);
                instrumentAdapter.notifyDataSetChanged();

                Intent intent = new Intent(context, (Class<?>) instruments[position].getActivity());

                // The started activity reads these extra names, so a key must change on both sides
                // together.
                intent.putExtra(MACHINE_ID, instruments[position].getMachineID());
                intent.putExtra(INSTRUMENT_NUM, instruments[position].getId());
                intent.putExtra(BAUD_RATE, instruments[position].getBaudRate());
                intent.putExtra(FILE_EXTENCION, instruments[position].getFileExtencion());
                intent.putExtra(TEST_CONFIG_VISIBLE, instruments[position].haveTestConfig());
                intent.putExtra(EXTRA_FLAG, instruments[position].getFlag());
                startActivity(intent);
            }
        });


        //chiedi i permessi per leggere e scrivere  nella memoria del cellulare per la memoria del
        //dispositivo
        ReadAndWriteFiles.requestPermission(context);

        // Registered once here, as it is unregistered once in onDestroy.
        registerReceiver(mUsbReceiver,
                new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
    }

    private void initializeListInstrument(SharedPreferences sp,int quantity){
        // Clamping keeps the loop inside the array when more instruments are requested than exist.
        if(quantity > instruments.length)//se quantity maggiore del numero di strumenti allora...
                quantity=instruments.length;//...metto il numero di strumenti fisso

        SharedPreferences.Editor edit = sp.edit();

        // Writing the bare prefix key stops this initialisation from running on later launches.
        edit.putBoolean(Selector.JUST_PRESENT_INSTRUMENT,true);

        for (int i = 0; i < quantity;i++){
            edit.putBoolean(Selector.JUST_PRESENT_INSTRUMENT+instruments[i].getName(),true);
        }
        // This writes synchronously, so the flags are stored before initializeJustPresent reads
        // them.
        edit.commit();
    }

    /**
     * inizializzo il boolean _JustPresent dal file sp
     */
    private void initializeJustPresent(SharedPreferences sp){
        for (int i = 0; i < instruments.length; i++) {
            boolean boo = sp.getBoolean(JUST_PRESENT_INSTRUMENT + instruments[i].getName(), false);
            instruments[i].setJustPresent(boo);
        }
    }

    protected void onResume() {
        super.onResume();
        isOnTop = true;

        //se il token non è stato inviato, attiva il servizio di invio del token
        SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean token_sent = sp.getBoolean("sp_token_send", false);
        if (!token_sent) {
            Intent msgIntent = new Intent(context, FMCRegisterToken.class);
            context.startService(msgIntent);
        }

        UsbHolder usbHolder = UsbHolder.getIstance(context);
        boolean debug = usbHolder.testPort(); //test if usb is active

        changeLabelCable(context, debug, R.id.tvLablelCable);
        // This receiver is registered in onResume and unregistered in onPause, so the cable label
        // follows broadcasts only while the activity is visible.
        registerReceiver(onUSBStatus,
                new IntentFilter("UsbDeviceDetector"));
    }

    @Override
    protected void onPause() {
        isOnTop = false;
        unregisterReceiver(onUSBStatus);
        super.onPause();
    }

    /**
     * Back does not close the screen directly. finish runs only when the user confirms with OK.
     */
    public void onBackPressed() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.app_name);
        adb.setMessage(R.string.message_exit);
        adb.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }//do nothing
                }
        );
        adb.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();//chiude l'activity
                    }
                }
        );
        adb.create().show();
    }

    private BroadcastReceiver onUSBStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if ("UsbDeviceDetector".equals(arg1.getAction())) {
                boolean detect_mess = arg1.getBooleanExtra(
                        "portIsAvalaible", false);
                changeLabelCable(arg0, detect_mess, R.id.tvLablelCable);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        mnuNotification = menu.findItem(R.id.mnu_notification);

        SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String title = sp.getString("sp_title", "");
        // The menu item is shown only while a stored notification title is non-empty.
        mnuNotification.setVisible((title.length() > 0));


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnu_about:
                Intent intent = new Intent(context, About.class);
                startActivity(intent);
                break;
            case R.id.mnu_notification:

                SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                String title = sp.getString("sp_title", "");
                String body = sp.getString("sp_body", "");
                String url_txt = sp.getString("sp_url", "");
                final Uri url;

                // An empty stored URL leaves url null, and then no Open button is added.
                if (url_txt.length() > 0) {
                    url = Uri.parse(url_txt);
                } else {
                    url = null;
                }

                if (title.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(body);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both Cancel and Open discard the stored notification, so it is shown
                            // only once.
                            cleadFBMessage();
                        }
                    });

                    if (url != null)
                        builder.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cleadFBMessage();
                                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                startActivity(intent);

                            }
                        });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
    }


    //con questo si elimina la notifica
    private void cleadFBMessage() {
        SharedPreferences sp_config = getSharedPreferences(TAG, MODE_PRIVATE);
        sp_config
                .edit()
                .putString("sp_title", "")
                .putString("sp_body", "")
                .putString("sp_url", "")
                .apply();

        // mnuNotification is set in onCreateOptionsMenu, and this is reached only from that menu's
        // dialog.
        mnuNotification.setVisible(false);
    }

    //aggiorna la tattta secondaria (tvLablelCable2) in base alla presenza del dispositivo USB remoto
    public static void changeLabelCable(final Context context, boolean justConnect) {
        changeLabelCable(context, justConnect, R.id.tvLablelCable2);

        // For the remote label, the message appears only on a change from connected to
        // disconnected, tracked separately in remoteJustConnect.
        if (!justConnect & remoteJustConnect)
            showMSG_unplugCable(context);
        remoteJustConnect = justConnect;
    }

    /**
     * indica all'utente tramite una tautta se è o no presente un dispositivo usb sul indice del dispositivo
     *
     * @param context    the context
     * @param justConnect indica se c'è il dispositivo usb oppure no
     * @param rID        l'id del bottone da aggiornare
     */
    public static void changeLabelCable(final Context context, boolean justConnect, int rID) {
        // The unplug message appears only when the state goes from connected to disconnected while
        // this activity is in front. Repeated "disconnected" calls show nothing.
        if (isOnTop & !justConnect & Selector.justConnect)
            showMSG_unplugCable(context);

        // The static state is updated before the button lookup, so the transition is still tracked
        // when the layout has no such button.
        Selector.justConnect = justConnect;

        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) context;
        Button btn = (Button) activity.findViewById(rID);

        if (btn == null)
            return;

        String text = context.getString(justConnect ? R.string.pluged_correct_device : R.string.plug_device);

        // The button is clickable only while no device is connected, and then it opens the cable
        // help screen.
        btn.setEnabled(!justConnect);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, justConnect ? 16 : 11);//il unita di misura è in SCALED_PIXTES (SP)
        //TypedValue.COMPLEX_UNIT_SP indica la misura in SCALED_PIXTES
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OtgCableConnectionInfo.class);
                context.startActivity(intent);
            }
        });
    }


    private class InstrumentAdapter extends BaseAdapter {

        static final int OFF_VISIBILITY = View.INVISIBLE;
        static final int ON_VISIBILITY = View.VISIBLE;
        private LayoutInflater mInflater;
        private InstrumentList.Instrument[] instruments;

        public InstrumentAdapter(Context context, InstrumentList.Instrument[] instruments) {
            mInflater = LayoutInflater.from(context);
            this.instruments = instruments;
        }

        @Override
        public int getCount() {
            return instruments.length;
        }

        @Override
        public Object getItem(int i) {
            return instruments[i];
        }

        @Override
        public long getItemId(int i) {
            // The instrument id is used as the row id, and the same id is sent as instrumentNUM.
            return instruments[i].getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.row_list_with_image, viewGroup, false);
                holder = new ViewHolder();
                holder.text1 = (TextView) view.findViewById(R.id.rl_txt1);
                holder.text2 = (TextView) view.findViewById(R.id.rl_txt2);
                holder.image1 = (ImageView) view.findViewById(R.id.rl_image);
                holder.image2 = (ImageView) view.findViewById(R.id.rl_image_new_item);
            } else {
                // Reused rows carry their holder in the tag, which is set below on every call.
                holder = (ViewHolder) view.getTag();
            }
            holder.text1.setText(instruments[i].getName());
            holder.text2.setText(instruments[i].getDescription());
            holder.image1.setImageResource(R.drawable.ic_view_carousel_black_36dp);
            // The "new" badge is visible only for instruments that have never been opened.
            holder.image2.setVisibility(instruments[i].isJustPresent() ?
                    OFF_VISIBILITY : ON_VISIBILITY);
            view.setTag(holder);

            return view;
        }

        class ViewHolder {
            TextView text1;
            TextView text2;
            ImageView image1;
            ImageView image2;
        }
    }

    /**
     * prende un array di layout e li mette al interno di un ViewFlipper
     *
     * @param context  il contesto
     * @param flipper  il view flipper dove mettere i rispettivi layout
     * @param layouts  l'array di layout con tutti i layout da mettere
     * @return il view flipper con l'array di layout al interno di se stesso
     */
    public static ViewFlipper initViewPages(Context context, ViewFlipper flipper, int[] layouts) {
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < layouts.length; i++)
            flipper.addView(inflater.inflate(layouts[i], null, false));

        return flipper;
    }


    /**
     * valida la stringa specificata, converendo la ","(virgola) in "."(punto)
     *
     * @param orginalVal valore iniziale
     * @return float se riesce a convertire il numero in float oppure -1 se non riesce
     */
    public static float validateString(String orginalVal) {
        // An empty string gives 0 and unparseable text gives -1, so an input of "-1" cannot be
        // told apart from a failure. For example, "3,5" gives 3.5. A null input throws
        // NullPointerException.
        if (orginalVal.length() == 0)
            return 0;

        orginalVal = orginalVal.replace(",", ".");
        float val = -1;

        try {
            val = Float.parseFloat(orginalVal);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * returna il selected specificato con una virgola e il suo id
     *
     * @param context      il contesto
     * @param arrayID      l'array attuale
     * @param selectedItem l'elemento selezionato
     */
    public static String getStringFromArray(Context context, int arrayID, int selectedItem) {
        // The result has the form "label,index". For example, index 2 gives "<label>,2", which
        // intFromStr turns back into 2.
        return context.getResources().getStringArray(arrayID)[selectedItem] + "," + selectedItem;
    }

    /**
     * returna true or false con una virgola e il suo valore
     *
     * @param context  il contesto
     * @param selected to return if is selected
     * @return value
     */
    public static String booleanToString(Context context, boolean selected) {
        String value;
        String yes = context.getString(android.R.string.yes);
        String no = context.getString(android.R.string.no);

        // The result is the localised yes/no text followed by ",1" or ",0". Only the digit is read
        // back by booleanFromStr.
        if (selected)
            value = yes + "," + 1;
        else
            value = no + "," + 0;
        return value;
    }

    public static int intFromStr(String in) {
        if (!in.contains(","))
            return 0;
        String[] split = in.split(",");
        // This reads the field after the first comma. A label containing a comma would shift the
        // fields, and a non-numeric field throws NumberFormatException. Input without a comma
        // gives 0.
        return Integer.valueOf(split[1]);
    }

    public static boolean booleanFromStr(String in) {
        if (!in.contains(","))
            return false;
        String[] str = in.split(",");
        // Only the second field decides the result, so the localised text in front does not
        // matter.
        return str[1].equals("1");
    }

    /**
     * auto-rimozione della tautta che indicava il device
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bool = UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action);//bool indica se il device è rimosso
            if (bool) {
                UsbHolder usbHolder = UsbHolder.getIstance(context);
                usbHolder.closePort();

                // This is the same action that onUSBStatus listens for, so the label also updates
                // through that receiver while it is registered.
                Intent detect_intent = new Intent();//invio messaggio per dire che...
                detect_intent.setAction("UsbDeviceDetector");//...c'è stato un cambiamento di stato tra il usb
                detect_intent.putExtra("portIsAvalaible", false);//port is not avalaible
                sendBroadcast(detect_intent);

                Selector.changeLabelCable(context, false, R.id.tvLablelCable);//reimposto la etichetta su plug device
            }
        }
    };

    public static void showMSG_unplugCable(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing key counts as "show". Ticking the box stores false, and the dialog is never
        // shown again.
        boolean show_msg = sp.getBoolean(SHOW_MSG_UNPLUG, true);//per vedere se il messaggio è attivo vedi l'apposito check
        if (!show_msg)
            return;

        AlertDialog.Builder adb = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        // The context must be an AppCompatActivity for this cast and for the dialog.
        View view = inflater
                .inflate(
                        R.layout.toast_layout,
                        (ViewGroup) ((AppCompatActivity) context).findViewById(R.id.toast_layout_root),
                        false);

        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.chShowMSGUnplug);

        adb.setTitle(R.string.app_name);
        adb.setView(view);
        adb.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor edit = sp.edit();
                        // Storing this key also makes the SHOW_MSG_UNPLUG check in onCreate find
                        // it on later launches.
                        edit.putBoolean(SHOW_MSG_UNPLUG, !checkBox.isChecked());
                        edit.commit();
                    }
                }
        );
        adb.create().show();
    }

    public static int getSignedInt(int value) {
        // This reads a 16-bit value as two's complement. For example, 65535 becomes -1 and 40000
        // becomes -25536.
        return (value >= 32768) ? value - 65536 : value;
    }

    public static int getUnsignedInt(int value) {
        // This is the inverse of getSignedInt. For example, -1 becomes 65535 and -25536 becomes
        // 40000.
        return (value < 0) ? value + 65536 : value;
    }

    /**
     * This clamps to [min, max]. For example, onRange(12, 0, 10) returns 10 and onRange(-3, 0, 10)
     * returns 0.
     */
    public static float onRange(float currentVal, float min, float max) {
        if (currentVal < min)
            return min;
        else if (currentVal > max)
            return max;
        return currentVal;
    }

}
