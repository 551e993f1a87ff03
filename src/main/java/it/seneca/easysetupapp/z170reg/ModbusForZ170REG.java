/*
 * Reads, writes and tests the setup of a Z170REG device over a USB serial port, one Modbus RTU
 * register request at a time, and turns a setup into sectioned KEY=value text and back. The shared
 * state is the Configuration held by the instance, usually reached through getIstance. clear or
 * setConfig must supply that Configuration first. readConfiguration fills it from the device,
 * sendConfiguration writes it back and then sends a save command, and readTestConfiguration uses
 * it to choose which measurement registers to read and to compute the output values.
 * configToString and configurationFromString are static and work on any Configuration. The device
 * methods return false or null on a bad reply and close the port on an I/O error.
 */
package it.seneca.easysetupapp.z170reg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.Selector;
import it.seneca.easysetupapp.modbus.ModbusRTU;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.HashMap;

/**
 * File di servizio per comunicare alla scheda tramite protocollo basato su Modbus RTU
 */

public class ModbusForZ170REG {

    public static final String TAG = "ModbusForZ170REG";
    /**
     * Line separator used both when building the text form and when splitting it; despite the name
     * it is a bare newline.
     */
    public static final String CRLF = "\n";

    /**
     * Section headers: the parser prefixes every key with the last line that had no '=', so values
     * must sit under [CONFIGURATION] and the note under [GENERALE] to be read back.
     */
    public static final String LABEL_TITLE = "[CONFIGURATION]";
    public static final String LABEL_TITLE2 = "[GENERALE]";
    /**
     * The key names below are written as KEY=value lines and, joined to their section header, form
     * the lookup keys in configurationFromString; renaming one breaks the reading of text written
     * with the old name.
     */
    public static final String LABEL_NOTE = "NOTE";
    public static final String INPUT_TYPE = "INPUT TYPE";
    public static final String INPUT_MEASURE_START_SCALE = "INPUT MEASURE START SCALE";
    public static final String INPUT_MEASURE_END_SCALE = "INPUT MEASURE END SCALE";
    public static final String COLD_JUNCTION_COMPENSATION = "COLD JUNCTION COMPENSATION";
    public static final String FILTERING = "FILTERING";
    public static final String BURN_ENABLE = "BURN ENABLE";
    public static final String FAULT_OUTPUT1 = "FAULT OUTPUT1";
    public static final String FAULT_OUTPUT2 = "FAULT OUTPUT2";
    public static final String OUTPUT1_TYPE = "OUTPUT1 TYPE";
    public static final String OUTPUT1_MEASURE_START_SCALE = "OUTPUT1 MEASURE START SCALE";
    public static final String OUTPUT1_MEASURE_END_SCALE = "OUTPUT1 MEASURE END SCALE";
    public static final String OUTPUT1_BOUNDING = "OUTPUT1 BOUNDING";
    public static final String OUTPUT1_SUPERIOR_BOUND = "OUTPUT1 SUPERIOR BOUND";
    public static final String OUTPUT1_INFERIOR_BOUND = "OUTPUT1 INFERIOR BOUND";
    public static final String OUTPUT2_TYPE = "OUTPUT2 TYPE";
    public static final String OUTPUT2_MEASURE_START_SCALE = "OUTPUT2 MEASURE START SCALE";
    public static final String OUTPUT2_MEASURE_END_SCALE = "OUTPUT2 MEASURE END SCALE";
    public static final String OUTPUT2_BOUNDING = "OUTPUT2 BOUNDING";
    public static final String OUTPUT2_SUPERIOR_BOUND = "OUTPUT2 SUPERIOR BOUND";
    public static final String OUTPUT2_INFERIOR_BOUND = "OUTPUT2 INFERIOR BOUND";
    public static final String REJECTION = "REJECTION";

    /**
     * Created lazily by getIstance; the public constructor still allows separate instances, which
     * configurationFromString uses.
     */
    private static ModbusForZ170REG istance;
    /**
     * Null until clear or setConfig is called; readConfiguration, sendConfiguration and
     * readTestConfiguration all dereference it, so one of those two calls must come first.
     */
    private Configuration config;
    /**
     * Static, so shared by every instance; each run of readConfiguration that gets a dip switch
     * reply sets it, and otherwise it keeps its last value.
     */
    private static boolean wrongDipSwitches;
    /**
     * When true, the next readTestConfiguration sends the save command before measuring and clears
     * this flag.
     */
    private boolean resetForTestConfig;
    /**
     * Starts true from the constructor; in this class it is only set and returned through its
     * accessors.
     */
    private boolean stopTestConfig;

    public ModbusForZ170REG() {
        stopTestConfig = true;
        resetForTestConfig = false;
    }

    /**
     * Returns the one shared instance, creating it on the first call; that instance's config is
     * still null until clear or setConfig.
     */
    public static ModbusForZ170REG getIstance() {
        if (istance == null) {
            istance = new ModbusForZ170REG();
        }
        return istance;
    }

    /**
     * Replaces the current configuration with a new one holding the defaults set in the
     * Configuration constructor.
     */
    public void clear() {
        config = new Configuration();
    }

    public Configuration getConfig(){
        return config;
    }

    /**
     * Stores the reference as given, so a later readConfiguration writes its values into the
     * caller's object.
     */
    public void setConfig(Configuration c){
        config = c;
    }

    /**
     * Ottiene una stringa contenente la configurazione relativa alle informazioni ricevuta
     *
     * @param context Per l'accesso alle risorse dell'applicazione
     * @param c       L'oggetto contenente la configurazione
     * @return La stringa ottenuta dalla configurazione
     */
    public static String configToString(Context context, Configuration c) {
        // Builds one [CONFIGURATION] section with one KEY=value line per field, in a fixed order.
        // Type and rejection indexes go through Selector.getStringFromArray with their resource
        // arrays, and booleans go through Selector.booleanToString. Scaled integers are written as
        // stored, e.g. INPUT MEASURE END SCALE=20000 for the default.
        String str;
        str = LABEL_TITLE + CRLF;
        str += INPUT_TYPE + "=" + Selector.getStringFromArray(context, R.array.z170reg_input_type, c.inputType) + CRLF;
        str += INPUT_MEASURE_START_SCALE + "=" + c.inputMeasureStartScale + CRLF;
        str += INPUT_MEASURE_END_SCALE + "=" + c.inputMeasureEndScale + CRLF;
        str += COLD_JUNCTION_COMPENSATION + "=" + Selector.booleanToString(context, c.coldJunctionCompesation) + CRLF;
        str += FILTERING + "=" + c.filtering + CRLF;
        str += BURN_ENABLE + "=" + Selector.booleanToString(context, c.burn) + CRLF;
        str += FAULT_OUTPUT1 + "=" + c.faultOutput1 + CRLF;
        str += FAULT_OUTPUT2 + "=" + c.faultOutput2 + CRLF;
        str += OUTPUT1_TYPE + "=" + Selector.getStringFromArray(context, R.array.z170reg_output_type, c.out1_Type) + CRLF;
        str += OUTPUT1_MEASURE_START_SCALE + "=" + c.out1_MeasureStartScale + CRLF;
        str += OUTPUT1_MEASURE_END_SCALE + "=" + c.out1_MeasureEndScale + CRLF;
        str += OUTPUT1_BOUNDING + "=" + Selector.booleanToString(context, c.out1_Bounding) + CRLF;
        str += OUTPUT1_SUPERIOR_BOUND + "=" + c.out1_SupBound + CRLF;
        str += OUTPUT1_INFERIOR_BOUND + "=" + c.out1_InfBound + CRLF;
        str += OUTPUT2_TYPE + "=" + Selector.getStringFromArray(context, R.array.z170reg_output_type, c.out2_Type) + CRLF;
        str += OUTPUT2_MEASURE_START_SCALE + "=" + c.out2_MeasureStartScale + CRLF;
        str += OUTPUT2_MEASURE_END_SCALE + "=" + c.out2_MeasureEndScale + CRLF;
        str += OUTPUT2_BOUNDING + "=" + Selector.booleanToString(context, c.out2_Bounding) + CRLF;
        str += OUTPUT2_SUPERIOR_BOUND + "=" + c.out2_SupBound + CRLF;
        str += OUTPUT2_INFERIOR_BOUND + "=" + c.out2_InfBound + CRLF;
        str += REJECTION + "=" + Selector.getStringFromArray(context, R.array.z170reg_rejection, c.rejection) + CRLF;

        // The [GENERALE] section appears only for a non-empty note, and each newline in it becomes
        // '|' so the note stays on one line, e.g. "a\nb" is written as NOTE=a|b. A null note would
        // throw here; the Configuration constructor sets an empty one.
        if (c.note.length() > 0) {
            str += LABEL_TITLE2 + CRLF;
            str += LABEL_NOTE + "=" + c.note.replace(CRLF, "|") + CRLF;
        }
        return str;
    }

    /**
     * Ottiene l'oggetto configurazione partendo dalla stringa passata
     *
     * @param str La stringa della configurazione
     * @return L'oggetto relativo alla configurazione
     */
    public static Configuration configurationFromString(String str) {
        // Configuration is an inner class and needs an enclosing instance; a fresh one is made
        // here, so parsing never touches the shared instance or its config.
        ModbusForZ170REG outer = new ModbusForZ170REG();
        Configuration conf = outer.new Configuration();
        // A "\r" before a line's "\n" is dropped too, so files with CRLF line endings load.
        String[] strLst = str.split("\r?" + CRLF);
        // Maps section header plus key, e.g. "[CONFIGURATION]INPUT TYPE", to the raw text after
        // '='; a repeated key keeps its last value.
        HashMap<String, String> map = new HashMap<>();
        // Lines before the first header get an empty prefix and so never match any lookup below.
        String key = "";
        for (String s : strLst) {
            if (s.contains("=")) {
                // Only the first '=' separates key and value, so notes may contain '='
                String[] dt = s.split("=", 2);
                map.put(key + dt[0], dt[1]);
            } else {
                // Any line without '=', an empty line included, becomes the current section, so a
                // blank line inside a section leaves the lines after it unreadable until the next
                // header.
                key = s;
            }
        }
        // Each field is set only if its key is present and otherwise keeps the constructor
        // default, so empty input yields an all-default configuration.
        try {
            if (map.containsKey(LABEL_TITLE + INPUT_TYPE))
                conf.inputType = Selector.intFromStr(map.get(LABEL_TITLE + INPUT_TYPE));
            if (map.containsKey(LABEL_TITLE + OUTPUT1_TYPE))
                conf.out1_Type = Selector.intFromStr(map.get(LABEL_TITLE + OUTPUT1_TYPE));
            if (map.containsKey(LABEL_TITLE + OUTPUT2_TYPE))
                conf.out2_Type = Selector.intFromStr(map.get(LABEL_TITLE + OUTPUT2_TYPE));
            if (map.containsKey(LABEL_TITLE + REJECTION))
                conf.rejection = Selector.intFromStr(map.get(LABEL_TITLE + REJECTION));

            if (map.containsKey(LABEL_TITLE + COLD_JUNCTION_COMPENSATION))
                conf.coldJunctionCompesation = Selector.booleanFromStr(map.get(LABEL_TITLE + COLD_JUNCTION_COMPENSATION));
            if (map.containsKey(LABEL_TITLE + BURN_ENABLE))
                conf.burn = Selector.booleanFromStr(map.get(LABEL_TITLE + BURN_ENABLE));
            if (map.containsKey(LABEL_TITLE + OUTPUT1_BOUNDING))
                conf.out1_Bounding = Selector.booleanFromStr(map.get(LABEL_TITLE + OUTPUT1_BOUNDING));
            if (map.containsKey(LABEL_TITLE + OUTPUT2_BOUNDING))
                conf.out2_Bounding = Selector.booleanFromStr(map.get(LABEL_TITLE + OUTPUT2_BOUNDING));

            // Integer.valueOf throws NumberFormatException on text such as "4.5" or " 4000", which
            // ends parsing at that field. Fields set above keep their parsed values, and every
            // field after it, the note included, stays at its default.
            if (map.containsKey(LABEL_TITLE + INPUT_MEASURE_START_SCALE))
                conf.inputMeasureStartScale = Integer.valueOf(map.get(LABEL_TITLE + INPUT_MEASURE_START_SCALE));
            if (map.containsKey(LABEL_TITLE + INPUT_MEASURE_END_SCALE))
                conf.inputMeasureEndScale = Integer.valueOf(map.get(LABEL_TITLE + INPUT_MEASURE_END_SCALE));
            if (map.containsKey(LABEL_TITLE + FILTERING))
                conf.filtering = Integer.valueOf(map.get(LABEL_TITLE + FILTERING));
            if (map.containsKey(LABEL_TITLE + FAULT_OUTPUT1))
                conf.faultOutput1 = Integer.valueOf(map.get(LABEL_TITLE + FAULT_OUTPUT1));
            if (map.containsKey(LABEL_TITLE + FAULT_OUTPUT2))
                conf.faultOutput2 = Integer.valueOf(map.get(LABEL_TITLE + FAULT_OUTPUT2));
            if (map.containsKey(LABEL_TITLE + OUTPUT1_MEASURE_START_SCALE))
                conf.out1_MeasureStartScale = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT1_MEASURE_START_SCALE));
            if (map.containsKey(LABEL_TITLE + OUTPUT1_MEASURE_END_SCALE))
                conf.out1_MeasureEndScale = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT1_MEASURE_END_SCALE));
            if (map.containsKey(LABEL_TITLE + OUTPUT1_SUPERIOR_BOUND))
                conf.out1_SupBound = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT1_SUPERIOR_BOUND));
            if (map.containsKey(LABEL_TITLE + OUTPUT1_INFERIOR_BOUND))
                conf.out1_InfBound = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT1_INFERIOR_BOUND));
            if (map.containsKey(LABEL_TITLE + OUTPUT2_MEASURE_START_SCALE))
                conf.out2_MeasureStartScale = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT2_MEASURE_START_SCALE));
            if (map.containsKey(LABEL_TITLE + OUTPUT2_MEASURE_END_SCALE))
                conf.out2_MeasureEndScale = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT2_MEASURE_END_SCALE));
            if (map.containsKey(LABEL_TITLE + OUTPUT2_SUPERIOR_BOUND))
                conf.out2_SupBound = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT2_SUPERIOR_BOUND));
            if (map.containsKey(LABEL_TITLE + OUTPUT2_INFERIOR_BOUND))
                conf.out2_InfBound = Integer.valueOf(map.get(LABEL_TITLE + OUTPUT2_INFERIOR_BOUND));

            // Reverses the '|' substitution of configToString; any '|' in the stored text becomes
            // a newline.
            if (map.containsKey(LABEL_TITLE2 + LABEL_NOTE))
                conf.note = map.get(LABEL_TITLE2 + LABEL_NOTE).replace("|", CRLF);
        } catch (NumberFormatException e) {
            // The caller gets the same partly filled object whether parsing finished or stopped at
            // a bad number.
            e.printStackTrace();
        }
        return conf;
    }


    /**
     * Holds one device setup as the app edits it. Scales, bounds and fault values are integers in
     * thousandths of the device's float values, so 20000 stands for 20.0. Types, filtering and
     * rejection are kept as the plain integers exchanged with the device.
     */
    public class Configuration {
        String note;

        int inputType;
        boolean coldJunctionCompesation;
        int inputMeasureStartScale;
        int inputMeasureEndScale;
        int filtering;
        int rejection;
        int out1_Type;
        int out1_MeasureStartScale;
        int out1_MeasureEndScale;
        boolean out1_Bounding;
        int out1_SupBound;
        int out1_InfBound;
        int out2_Type;
        int out2_MeasureStartScale;
        int out2_MeasureEndScale;
        boolean out2_Bounding;
        int out2_SupBound;
        int out2_InfBound;
        boolean burn;
        int faultOutput1;
        int faultOutput2;

        /**
         * Defaults: the input and both output scales span 0 to 20000 (0.0 to 20.0 on the device),
         * both output types are 1, the bounds run 0 to 20000, every flag is off and the note is
         * empty, which configToString needs for its length check.
         */
        public Configuration() {
            note="";
            inputType=0;
            coldJunctionCompesation=false;
            inputMeasureStartScale=0;
            inputMeasureEndScale=20000;
            filtering=0;
            rejection=0;
            out1_Type=1;
            out1_MeasureStartScale=0;
            out1_MeasureEndScale=20000;
            out1_Bounding=false;
            out1_SupBound=20000;
            out1_InfBound=0;
            out2_Type=1;
            out2_MeasureStartScale=0;
            out2_MeasureEndScale=20000;
            out2_Bounding=false;
            out2_SupBound=20000;
            out2_InfBound=0;
            burn=false;
            faultOutput1=0;
            faultOutput2=0;
        }
    }

    /**
     * Legge la configurazione per la scheda Z170REG trasferendola a quella
     * dell'applicazione.
     *
     * @param port La porta per la comunicazione
     * @return true: operazione andata a buon fine; false: operazione fallita
     */
    public boolean readConfiguration(UsbSerialPort port) {
        // Each block below sends one read request and then parses the reply. A reply of the wrong
        // size returns false at once, and the config fields set by earlier blocks stay
        // overwritten.
        try {
            byte[] buf;

            /*Test Dip Switches*/
            buf = ModbusRTU.readMultipleReg(0x6b, 1);
            port.write(buf, 50);
            int[] val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return false;
            // The dip switches count as wrong when either byte of the register is nonzero, e.g.
            // 0x0100 and 0x0001 both set it.
            boolean wrong = ((val[0] & 0xff00)>>8)!=0;
            wrong |= (val[0] & 0xff)!=0;
            wrongDipSwitches = wrong;

            /*Out type*/
            buf = ModbusRTU.readMultipleReg(0x7b, 1);
            port.write(buf, 50);
            val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return false;
            // For each output the low bit (0x01 for output 1, 0x02 for output 2) gives type 0 and
            // wins over the higher bit (0x10 or 0x20), which gives type 2; neither bit gives type
            // 1. Example: 0x0021 gives out1_Type 0 and out2_Type 2.
            if((val[0] & 1)!=0) {
                config.out1_Type = 0;
            }else{
                if((val[0] & 0x10)!=0) {
                    config.out1_Type = 2;
                }else{
                    config.out1_Type = 1;
                }
            }
            if((val[0] & 2)!=0) {
                config.out2_Type = 0;
            }else{
                if((val[0] & 0x20)!=0) {
                    config.out2_Type = 2;
                }else{
                    config.out2_Type = 1;
                }
            }

            /*Bounding*/
            buf = ModbusRTU.readMultipleReg(0x81, 1);
            port.write(buf, 50);
            val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return false;
            // The bounding flags are bits 0 and 1 of the high byte, and cold junction compensation
            // is any nonzero low byte; 0x0301 turns on both bounding flags and compensation.
            int b = val[0] >> 8;
            config.out1_Bounding = (b & 1) != 0;
            config.out2_Bounding = (b & 2) != 0;

            config.coldJunctionCompesation = (val[0] & 0xff)!=0;

            /*Input Type*/
            buf = ModbusRTU.readMultipleReg(0x7a, 1);
            port.write(buf, 50);
            val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return false;
            // The whole register is taken as the input type index, which readTestConfiguration
            // later uses to choose its measurement registers.
            config.inputType = val[0];


            /*Test Float Configuration*/
            buf = ModbusRTU.readMultipleReg(0x6c, 12);
            port.write(buf, 50);
            byte[] dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
            // Twelve registers give 24 bytes, read as six 4-byte floats: input start and end, then
            // output 1 start and end, then output 2 start and end. Each float is multiplied by
            // 1000 and rounded, e.g. 4.0 becomes 4000 and 12.3456 becomes 12346. Math.round
            // saturates, so a float above about 2.1 million stores Integer.MAX_VALUE.
            if (dat.length != 6 * 4)
                return false;
            int pos = 0;
            config.inputMeasureStartScale = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.inputMeasureEndScale = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out1_MeasureStartScale = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out1_MeasureEndScale = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out2_MeasureStartScale = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out2_MeasureEndScale = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);


            /*Filtering*/
            buf = ModbusRTU.readMultipleReg(0x5, 1);
            port.write(buf, 50);
            val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return false;
            // Only the low byte of this register is kept; sendConfiguration puts cold junction
            // compensation in the high byte of its filtering write.
            config.filtering = val[0] & 0xff;

            /*EEPROM configuration*/
            buf = ModbusRTU.readMultipleReg(0x80, 1);
            port.write(buf, 50);
            val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return false;
            // Rejection is the high byte and burn is any nonzero low byte, e.g. 0x0201 gives
            // rejection 2 with burn on; sendConfiguration packs them the same way.
            config.rejection = val[0] >> 8;
            config.burn = (val[0] & 0xff)!=0;
            /*Test Float Configuration*/
            buf = ModbusRTU.readMultipleReg(0x82, 8);
            port.write(buf, 50);
            dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
            // Eight registers hold four floats: the output 1 superior bound, then its inferior
            // bound, then the same pair for output 2, all scaled by 1000 like the scales above.
            if (dat.length != 4 * 4)
                return false;
            pos = 0;
            config.out1_SupBound = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out1_InfBound = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out2_SupBound = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.out2_InfBound = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            // Four registers hold the two fault output values as floats, output 1 first, again
            // stored in thousandths.
            buf = ModbusRTU.readMultipleReg(0x7c, 4);
            port.write(buf, 50);
            dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
            if (dat.length != 2 * 4)
                return false;
            pos = 0;
            config.faultOutput1 = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);
            pos += 4;
            config.faultOutput2 = Math.round(ModbusRTU.getFloat(dat, pos) * 1000.0f);

        } catch (IOException e) {
            e.printStackTrace();
            try {
                // On an I/O error the port is closed before false is returned; a failure to close
                // is only logged.
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }
            return false;
        }
        return true;
    }

    /**
     * Esegue la scrittura della configurazione della scheda Z170REG trasferita dal l'applicazione.
     *
     * @param port Il riferimento al canale di comunicazione
     * @return true: operazione andata a buon fine; false: operazione fallita
     */
    public boolean sendConfiguration(UsbSerialPort port) {
        // Writes each value to its own register in a fixed order. After each send it sleeps 100 ms
        // and then checks the reply with ModbusRTU.checkResponse. The first bad reply returns
        // false, and values already sent are not written back.
        try {
            byte[] buf;

            // inputType goes out unchanged, matching how readConfiguration takes it as the whole
            // register.
            buf = ModbusRTU.writeMultipleReg(0x3, config.inputType); //Input Type
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;




            // Builds one register: type bits in the high byte and bounding bits in the low byte.
            // The type bits are 1 or 0x10 for output 1 and 2 or 0x20 for output 2, with the same
            // meanings readConfiguration decodes. Type 1 adds nothing, and any type other than 0
            // or 1 adds the higher bit. Example: out1_Type 0, out2_Type 2 and only output 1
            // bounded give 0x21, shifted to 0x2100, plus 1 = 0x2101.
            int op = 0;
            if(config.out1_Type==0){
                op++;
            }else{
                if(config.out1_Type!=1){
                    op+=0x10;
                }
            }
            if(config.out2_Type==0){
                op+=2;
            }else{
                if(config.out2_Type!=1){
                    op+=0x20;
                }
            }
            op<<=8;
            if(config.out1_Bounding)op++;
            if(config.out2_Bounding)op+=2;
            buf = ModbusRTU.writeMultipleReg(0x4, op); //Out Type and bounding
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

            // Cold junction compensation is bit 8 (256) and filtering fills the low byte, e.g.
            // compensation on with filtering 3 gives 259 = 0x0103. A filtering value of 256 or
            // more would carry into the compensation bit.
            buf = ModbusRTU.writeMultipleReg(0x5, (config.coldJunctionCompesation ? 256 : 0) + config.filtering); //Filtering Cold Junction Compensation
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

            buf = ModbusRTU.writeMultipleReg(0x6, (config.rejection<<8) + (config.burn?1:0)); //Rejection and burn
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

            // Scales, bounds and fault values go out as floats after dividing by 1000, the inverse
            // of the rounding on read, e.g. 20000 is sent as 20.0. Each float takes two registers,
            // so the addresses step by 2 from 0x7 to 0x1d.
            buf = ModbusRTU.writeMultipleReg(0x7, ModbusRTU.fromFloat((float) config.inputMeasureStartScale / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0x9, ModbusRTU.fromFloat((float) config.inputMeasureEndScale / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0xb, ModbusRTU.fromFloat((float) config.out1_MeasureStartScale / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0xd, ModbusRTU.fromFloat((float) config.out1_MeasureEndScale / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0xf, ModbusRTU.fromFloat((float) config.out2_MeasureStartScale / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0x11, ModbusRTU.fromFloat((float) config.out2_MeasureEndScale / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

            // Bounds go out as output 1 superior, output 1 inferior, output 2 superior, output 2
            // inferior, the same order in which readConfiguration reads them.
            buf = ModbusRTU.writeMultipleReg(0x13, ModbusRTU.fromFloat((float) config.out1_SupBound / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0x15, ModbusRTU.fromFloat((float) config.out1_InfBound / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0x17, ModbusRTU.fromFloat((float) config.out2_SupBound / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;
            buf = ModbusRTU.writeMultipleReg(0x19, ModbusRTU.fromFloat((float) config.out2_InfBound / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

            // The fault output values take the last two float slots, output 1 then output 2.
            buf = ModbusRTU.writeMultipleReg(0x1b, ModbusRTU.fromFloat((float) config.faultOutput1 / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

            buf = ModbusRTU.writeMultipleReg(0x1d, ModbusRTU.fromFloat((float) config.faultOutput2 / 1000.0f));
            port.write(buf, 50);
            Thread.sleep(100);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;


            /*Save EEPROM*/
            // The save waits 500 ms before its reply is checked, as in readTestConfiguration.
            buf= ModbusRTU.writeMultipleReg(0x47, 0xc1a0);
            // As the last step, the save request goes out only after every earlier write was
            // confirmed; any failure above returns before it.
            port.write(buf, 50);
            Thread.sleep(500);
            if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                return false;

        } catch (IOException | InterruptedException e) {
            // An interruption during a sleep is handled like an I/O error: the port is closed and
            // false is returned.
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }
            return false;
        }
        return true;
    }



    /**
     * Result returned by readTestConfiguration: up to four measured input values, the computed
     * value of each output and the error flags decoded from the status register. Measure slots
     * that a given input type does not fill stay 0.0.
     */
    public class TestConfiguration {
        float[] scalatedMeasure;
        float out1State;
        float out2State;
        boolean eEEPROM;
        boolean eColdJunction;
        boolean eFalultValue;
        boolean eOverRange;
        boolean eSensor;

        public TestConfiguration() {
            scalatedMeasure = new float[4];
        }
    }

    /**
     * Legge le misure e gli stati della scheda Z170REG per il test della configurazione.
     *
     * @param port        La porta per la comunicazione
     * @param progressCnt Il gestore che riceve l'avanzamento dell'operazione
     * @return I valori letti; null: operazione fallita
     */
    public TestConfiguration readTestConfiguration(UsbSerialPort port, Handler progressCnt) {
        // A fresh result object is filled on each call; any short reply returns null and discards
        // it.
        TestConfiguration t = new TestConfiguration();
        byte[] buf;

        // One Message is reused for every progress report, with only arg2 changed.
        // Handler.dispatchMessage handles it at once on the calling thread rather than queuing it,
        // so each report is seen before the next value is written into the message.
        Message msg = progressCnt.obtainMessage();
        msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG;

        try {

            /*Input measure*/
            msg.arg2 = 0;
            progressCnt.dispatchMessage(msg);
            // The flag is cleared before the save command is sent, so if that command fails the
            // call returns null and the next call does not retry it.
            if (resetForTestConfig) {
                resetForTestConfig = false;
                buf = ModbusRTU.writeMultipleReg(0x47, 0xc1a0);
                port.write(buf, 50);

                Thread.sleep(500);
                if (!ModbusRTU.checkResponse(buf, ModbusRTU.readResponse(port)))
                    return null;
            }
            byte[] dat;
            int pos;
            // The input type comes from config, not from a fresh read of the device, so config
            // must match what the device holds, e.g. after readConfiguration or sendConfiguration.
            // Types outside 0 to 23 match no case and leave every measure at 0.0.
            switch (config.inputType) {
                case 0:
                    // Types 0, 1, 2 and 23 each read one float (two registers, four bytes) from
                    // their own address into slot 0.
                    buf = ModbusRTU.readMultipleReg(0x5f, 2);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 2 * 2)
                        return null;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat);
                    break;
                case 1:
                    buf = ModbusRTU.readMultipleReg(0x61, 2);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 2 * 2)
                        return null;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat);
                    break;
                case 2:
                    buf = ModbusRTU.readMultipleReg(0x67, 2);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 2 * 2)
                        return null;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Four floats are read and stored in reverse, so the first float lands in slot
                    // 3 and the last in slot 0.
                    buf = ModbusRTU.readMultipleReg(0x53, 8);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 4 * 4)
                        return null;
                    pos = 0;
                    t.scalatedMeasure[3] = ModbusRTU.getFloat(dat, pos);
                    pos += 4;
                    t.scalatedMeasure[2] = ModbusRTU.getFloat(dat, pos);
                    pos += 4;
                    t.scalatedMeasure[1] = ModbusRTU.getFloat(dat, pos);
                    pos += 4;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat, pos);
                    break;
                case 11:
                case 14:
                case 17:
                case 20:
                    // Two floats: the first goes to slot 1 and the second to slot 0.
                    buf = ModbusRTU.readMultipleReg(0x5b, 4);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 4 * 2)
                        return null;
                    pos = 0;
                    t.scalatedMeasure[1] = ModbusRTU.getFloat(dat, pos);
                    pos += 4;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat, pos);
                    break;
                case 12:
                case 15:
                case 18:
                case 21:
                    // Five floats are read. The first two go to slots 1 and 0 and the fifth, at
                    // byte offset 16, to slot 2; the third and fourth are skipped.
                    buf = ModbusRTU.readMultipleReg(0x5b, 10);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 5 * 4)
                        return null;
                    pos = 0;
                    t.scalatedMeasure[2] = ModbusRTU.getFloat(dat, pos+4*4);
                    t.scalatedMeasure[1] = ModbusRTU.getFloat(dat, pos);
                    pos += 4;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat, pos);
                    break;
                case 13:
                case 16:
                case 19:
                case 22:
                    // Six floats: the first two go to slots 1 and 0, the fifth and sixth (byte
                    // offsets 16 and 20) to slots 2 and 3, and the third and fourth are skipped.
                    buf = ModbusRTU.readMultipleReg(0x5b, 12);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 6 * 4)
                        return null;
                    pos = 0;
                    t.scalatedMeasure[3] = ModbusRTU.getFloat(dat, pos+5*4);
                    t.scalatedMeasure[2] = ModbusRTU.getFloat(dat, pos+4*4);
                    t.scalatedMeasure[1] = ModbusRTU.getFloat(dat, pos);
                    pos += 4;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat, pos);
                    break;
                case 23:
                    buf = ModbusRTU.readMultipleReg(0x55, 2);
                    port.write(buf, 50);
                    dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
                    if (dat.length != 2 * 2)
                        return null;
                    t.scalatedMeasure[0] = ModbusRTU.getFloat(dat);
                    break;
            }
            /*Input states*/
            msg.arg2 = 30;
            progressCnt.dispatchMessage(msg);

            buf = ModbusRTU.readMultipleReg(0x48, 1);
            port.write(buf, 50);
            int[] val = ModbusRTU.valuteResponse(buf, ModbusRTU.readResponse(port));
            if (val.length != 1)
                return null;
            // Bit 0x01 sets eEEPROM, 0x02 eColdJunction, 0x04 eFalultValue, either 0x08 or 0x10
            // eOverRange, and 0x20 eSensor; e.g. 0x000C sets eFalultValue and eOverRange.
            t.eEEPROM = (val[0] & 1)!=0;
            t.eColdJunction = (val[0] & 2)!=0;
            t.eFalultValue = (val[0] & 4)!=0;
            t.eOverRange = (val[0] & 0x18)!=0;
            t.eSensor = (val[0] & 0x20)!=0;

            /*Out states*/
            msg.arg2 = 60;
            progressCnt.dispatchMessage(msg);
            // Converts the stored thousandths back to the device units used for the output
            // computation, e.g. 4000 to 4.0.
            float OUT1_Start = config.out1_MeasureStartScale / 1000.0f;
            float OUT1_End = config.out1_MeasureEndScale / 1000.0f;
            float OUT2_Start = config.out2_MeasureStartScale / 1000.0f;
            float OUT2_End = config.out2_MeasureEndScale / 1000.0f;

            float OUT1_Fault = config.faultOutput1 / 1000.0f;
            float OUT2_Fault = config.faultOutput2 / 1000.0f;
            float Out1_Sup = config.out1_SupBound / 1000.0f;
            float Out1_inf = config.out1_InfBound / 1000.0f;
            float Out2_Sup = config.out2_SupBound / 1000.0f;
            float Out2_inf = config.out2_InfBound / 1000.0f;

            buf = ModbusRTU.readMultipleReg(0x78, 2);
            port.write(buf, 50);
            dat = ModbusRTU.getByteFromResponse(buf, ModbusRTU.readResponse(port));
            if (dat.length != 2 * 2)
                return null;

            // One float vr drives both outputs by linear interpolation between each output's start
            // and end scale: start 4.0, end 20.0 and vr 0.5 give 4.0 + 16.0 times 0.5 = 12.0.
            float vr=ModbusRTU.getFloat(dat);
            t.out1State = (OUT1_End - OUT1_Start)*vr + OUT1_Start;
            t.out2State = (OUT2_End - OUT2_Start)*vr + OUT2_Start;
            // Both outputs take their configured fault values only when the device reports a fault
            // value and burn is enabled.
            if (t.eFalultValue&config.burn) {
                t.out1State = OUT1_Fault;
                t.out2State = OUT2_Fault;
            }
            // Bounding runs after the fault substitution, so a fault value is also passed through
            // Selector.onRange with that output's inferior and superior bounds.
            if (config.out1_Bounding) {
                t.out1State = Selector.onRange(t.out1State, Out1_inf, Out1_Sup);
            }
            if (config.out2_Bounding) {
                t.out2State = Selector.onRange(t.out2State, Out2_inf, Out2_Sup);
            }
            msg.arg2 = 100;
            progressCnt.dispatchMessage(msg);
            // The call returns one second after reporting 100, so calls made one after another are
            // spaced at least that far apart.
            Thread.sleep(1000);
        } catch (IOException  | InterruptedException e) {
            // As in the other device methods, an I/O error or interruption closes the port; here
            // null is returned instead of false.
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }
            return null;
        }
        return t;
    }

    /**
     * Reports the last dip switch result from readConfiguration; false until a call of
     * readConfiguration has read that register.
     */
    public static boolean isWrongDipSwitches() {
        return wrongDipSwitches;
    }

    public boolean isResetForTestConfig() {
        return resetForTestConfig;
    }

    /**
     * Setting this true makes the next readTestConfiguration send the save command first.
     */
    public void setResetForTestConfig(boolean resetForTestConfig) {
        this.resetForTestConfig = resetForTestConfig;
    }

    public boolean isStopTestConfig() {
        return stopTestConfig;
    }

    public void setStopTestConfig(boolean stopTestConfig) {
        this.stopTestConfig = stopTestConfig;
    }
}
