/*
 * Holds one shared device configuration and converts it to and from a sectioned key=value text. It
 * also moves that configuration between the app and a device over a USB serial port using Modbus
 * RTU register reads and writes. readConfiguration fills config from register 14 and registers
 * 79-92, and sendConfiguration encodes the same fields back into registers 79-92, so both must
 * keep the same bit layouts and scale factors. readTestConfiguration polls live status and
 * measurement registers, reports progress through a Handler, and applies output changes queued
 * through setTestUpdate, setAutomatic, setRelay and setOutValue. config starts null, so setConfig
 * or clear must run before reading or sending.
 */
package it.seneca.easysetupapp.z109reg2;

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
import java.util.Map;

/**
 * Used as a lazily created singleton, so config and the test-control fields are shared by every
 * caller of getIstance.
 */
public class ModbusForZ109Reg2 {

    public static final String TAG = "ModbusForZ109REG2";
    private static ModbusForZ109Reg2 z109reg2 = null;

    public static ModbusForZ109Reg2 getIstance()
    {
        if (z109reg2 == null)
            z109reg2 = new ModbusForZ109Reg2();
        return z109reg2;
    }


    private Configuration config;

    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Resets config to the constructor defaults and raises stopTestConfig, which callers read
     * through isStopTestConfig.
     */
    public void clear()
    {
        config = new Configuration();
        stopTestConfig = true;
    }

    /**
     * Line separator for configToString; configurationFromString splits on the same "\n".
     */
    public static final String CRLF = "\n";
    /**
     * Bracketed section headers and the keys below them. A key is looked up as header plus key, so
     * one key can appear in several sections, as FAULT does under [OUTPUT] (a float) and [ALARM]
     * (an index).
     */
    public static final String LABEL_INPUT = "[INPUT]";
    public static final String TYPE = "TYPE";
    public static final String RESOLUTION = "RESOLUTION";
    public static final String MEASURE = "MEASURE";
    public static final String REJECT = "REJECT";
    public static final String SCALE_BEGIN = "SCALEBEGIN";
    public static final String SCALE_END = "SCALEEND";
    public static final String LABEL_NOTE = "NOTE";
    public static final String NTCB = "NTCB";
    public static final String NTCR25 = "NTCR25";
    public static final String LABEL_OUTPUT = "[OUTPUT]";
    public static final String INF = "INF";
    public static final String SUP = "SUP";
    public static final String FILTER = "FILTER";
    public static final String FAULT = "FAULT";
    /**
     * The radix flag is written and read under the key text LIN.
     */
    public static final String RADIX = "LIN";
    public static final String LABEL_ALARM = "[ALARM]";
    public static final String VALUE = "VALUE";
    public static final String HYSTERESIS = "HYSTERESIS";
    public static final String TIME_ON = "TIMEON";
    public static final String TIME_OFF = "TIMEOFF";
    public static final String TYPE1 = "TYPE1";
    public static final String TYPE2 = "TYPE2";
    public static final String OUT_TYPE = "OUTTYPE";
    /**
     * Section holding the note; it is written only when the note is not empty.
     */
    public static final String LABEL_TITLE2 = "[GENERALE]";

    /**
     * Field holder for one device setup in app units: enumerated settings are small indexes, and
     * scales and alarm values are floats already divided by the device scale factors. As an inner
     * class, it needs an outer instance to be created.
     */
    public class Configuration {
        String note;

        //SIGNAL ACQUISITION
        int inputType;
        /**
         * For input types 0-2 the input scale also sets the span used to convert the alarm value
         * and hysteresis to and from 1/10000 fractions.
         */
        float inputscaleBegin;
        float inputscaleEnd;
        /**
         * Bit 15 of register 87.
         */
        int measure;
        int reject; //0=off, 1 and 2 set the rejection bits
        /**
         * Two-bit field, bits 10-11 of register 87.
         */
        int resolution;
        /**
         * Clamped to 1000-25000 on read.
         */
        int ntcr25;
        /**
         * Clamped to 1000-6000 on read.
         */
        int ntcb;

        //OUTPUT
        float outputScaleBegin;
        /**
         * Output values are stored on the device multiplied by 800, or by 400 in sendConfiguration
         * when outputType is not 0.
         */
        float outputScaleEnd;
        float inf;
        float sup;
        float fault;
        /**
         * Reset to 0 by readConfiguration; selects the 800 or 400 output factor when sending.
         */
        int outputType;

        int filter; //0-7
        /**
         * Bit 8 of register 87.
         */
        boolean radix;

        //ALARM
        float alarmValue;
        /**
         * Scaled the same way as alarmValue.
         */
        float hysteresis;
        /**
         * timeOn and timeOff each take one byte of register 90, so each must stay within 0-255.
         */
        int timeOn;
        int timeOff;
        /**
         * type1, type2 and faultAction are single bits 7, 6 and 4 of register 87, so each must be
         * 0 or 1 to keep its own bit.
         */
        int type1;
        int type2;
        int faultAction;

        /**
         * Defaults for a new configuration and for keys missing from parsed text; ntcr25 and ntcb
         * start at the lower clamp limits used on read.
         */
        public Configuration(){
                note = "";

                //SIGNAL ACQUISITION
                inputType = 0;
                inputscaleBegin = -20000f;
                inputscaleEnd = 20000f;
                measure = 0;
                reject = 0;
                resolution = 0;
                ntcr25 = 1000;
                ntcb  = 1000;

                //OUTPUT
                outputScaleBegin = 0;
                outputScaleEnd = 10;
                inf = 0;
                sup = 10;
                fault = 0;
                filter = 0; //0-7
                radix = false;
                outputType = 0;

                //ALARM
                alarmValue = 0;
                hysteresis = 0;
                timeOn = 0;
                timeOff = 0;
                type1 = 0;
                type2 = 0;
                faultAction = 1;
        }
    }

    /**
     * Each line containing '=' becomes a map entry keyed by the current header plus the key, and
     * any other line becomes the current header. Keys that are absent keep the constructor
     * defaults.
     */
    public static Configuration configurationFromString(String str){

        // A throwaway outer instance is created because the inner class needs one; the singleton's
        // config is not touched.
        Configuration config = new ModbusForZ109Reg2().new Configuration();
        String[] lines = str.split("\n");
        Map<String, String> listLine = new HashMap<String, String>();
        // Keys before the first header line get no prefix and so match none of the lookups below.
        String section = "";

        for (String l : lines) {
            if(l.contains("="))
            {
                // Only the first '=' separates key and value, so notes may contain '='
                String[] keyValue = l.split("=", 2);
                // A later duplicate key in the same section overwrites the earlier value. Example:
                // "[INPUT]" followed by "TYPE=x" stores the key "[INPUT]TYPE".
                listLine.put(section+keyValue[0], keyValue[1]);
            }
            else
            {
                // Any line without '=', including a blank line, replaces the section; after a
                // blank line the following keys lose their prefix until the next header.
                section = l;
            }
        }

        //SET VALUE IN CONFIG OBJECT...
        try {
            //INPUT
            if (listLine.containsKey(LABEL_INPUT + TYPE)) {
                // All conversions share one try, so the first malformed number stops parsing:
                // earlier fields keep their parsed values and later ones keep the defaults.
                config.inputType = Selector.intFromStr(listLine.get(LABEL_INPUT + TYPE)); //indice array of resources
            }
            if (listLine.containsKey(LABEL_INPUT + MEASURE)) {
                config.measure = Selector.intFromStr(listLine.get(LABEL_INPUT + MEASURE)); //indice array of resources
            }
            if (listLine.containsKey(LABEL_INPUT + REJECT)) {
                config.reject = Selector.intFromStr(listLine.get(LABEL_INPUT + REJECT)); //indice array of resources
            }
            if (listLine.containsKey(LABEL_INPUT + RESOLUTION)) {
                config.resolution = Selector.intFromStr(listLine.get(LABEL_INPUT + RESOLUTION)); //indice array of resources
            }

            //OUTPUT
            if (listLine.containsKey(LABEL_OUTPUT + FILTER)) {
                config.filter = Selector.intFromStr(listLine.get(LABEL_OUTPUT + FILTER)); //indice array of resources
            }

            //ALARM
            if (listLine.containsKey(LABEL_ALARM + OUT_TYPE)) {
                // OUTTYPE is looked up under [ALARM], where configToString writes it.
                config.outputType = Selector.intFromStr(listLine.get(LABEL_ALARM + OUT_TYPE));
            }
            if (listLine.containsKey(LABEL_ALARM + TYPE1)) {
                config.type1 = Selector.intFromStr(listLine.get(LABEL_ALARM + TYPE1));
            }
            if (listLine.containsKey(LABEL_ALARM + TYPE2)) {
                config.type2 = Selector.intFromStr(listLine.get(LABEL_ALARM + TYPE2));
            }
            if (listLine.containsKey(LABEL_ALARM + FAULT)) {
                // [ALARM]FAULT is the fault-action index; [OUTPUT]FAULT further down is the float
                // fault output value.
                config.faultAction = Selector.intFromStr(listLine.get(LABEL_ALARM + FAULT));
            }

            //BOOL
            if (listLine.containsKey(LABEL_OUTPUT + RADIX)) {
                config.radix = Selector.booleanFromStr(listLine.get(LABEL_OUTPUT + RADIX));
            }

            //INT
            if (listLine.containsKey(LABEL_INPUT + NTCR25)) {
                // Integer.valueOf needs plain integer text; a value such as "1000.0" throws and
                // ends parsing here.
                config.ntcr25 = Integer.valueOf(listLine.get(LABEL_INPUT + NTCR25));
            }
            if (listLine.containsKey(LABEL_INPUT + NTCB)) {
                config.ntcb = Integer.valueOf(listLine.get(LABEL_INPUT + NTCB));
            }
            if (listLine.containsKey(LABEL_ALARM + TIME_ON)) {
                config.timeOn = Integer.valueOf(listLine.get(LABEL_ALARM + TIME_ON));
            }
            if (listLine.containsKey(LABEL_ALARM + TIME_OFF)) {
                config.timeOff = Integer.valueOf(listLine.get(LABEL_ALARM + TIME_OFF));
            }

            //FLOAT
            if (listLine.containsKey(LABEL_INPUT + SCALE_BEGIN)) {
                // Float fields accept the default float text that configToString writes, such as
                // "-20000.0".
                config.inputscaleBegin = Float.valueOf(listLine.get(LABEL_INPUT + SCALE_BEGIN));
            }
            if (listLine.containsKey(LABEL_INPUT + SCALE_END)) {
                config.inputscaleEnd = Float.valueOf(listLine.get(LABEL_INPUT + SCALE_END));
            }
            if (listLine.containsKey(LABEL_OUTPUT + SCALE_BEGIN)) {
                config.outputScaleBegin = Float.valueOf(listLine.get(LABEL_OUTPUT + SCALE_BEGIN));
            }
            if (listLine.containsKey(LABEL_OUTPUT + SCALE_END)) {
                config.outputScaleEnd = Float.valueOf(listLine.get(LABEL_OUTPUT + SCALE_END));
            }
            if (listLine.containsKey(LABEL_OUTPUT + INF)) {
                config.inf = Float.valueOf(listLine.get(LABEL_OUTPUT + INF));
            }
            if (listLine.containsKey(LABEL_OUTPUT + SUP)) {
                config.sup = Float.valueOf(listLine.get(LABEL_OUTPUT + SUP));
            }
            if (listLine.containsKey(LABEL_OUTPUT + FAULT)) {
                config.fault = Float.valueOf(listLine.get(LABEL_OUTPUT + FAULT));
            }
            if (listLine.containsKey(LABEL_ALARM + VALUE)) {
                config.alarmValue = Float.valueOf(listLine.get(LABEL_ALARM + VALUE));
            }
            if (listLine.containsKey(LABEL_ALARM + HYSTERESIS)) {
                config.hysteresis= Float.valueOf(listLine.get(LABEL_ALARM + HYSTERESIS));
            }

            //note
            if (listLine.containsKey(LABEL_TITLE2 + LABEL_NOTE)) {
                // Turns '|' back into line breaks, reversing configToString, so a note that
                // already contained '|' comes back with a line break there.
                config.note = listLine.get(LABEL_TITLE2 + LABEL_NOTE).replace("|", "\n");
            }
        }
        catch (NumberFormatException e)
        {
            // The exception is only printed, and the partly filled config is still returned.
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Writes header lines and key=value lines in the order [INPUT], [OUTPUT], [ALARM] and
     * optionally [GENERALE]. Enumerated fields are written as the entry at their index in the
     * named resource arrays, and floats use Java's default float text, so 10 becomes "10.0".
     */
    public static String configToString(Context context, Configuration cfg){
        String str = "";

        str += LABEL_INPUT + CRLF;
        str += TYPE + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_input_type, cfg.inputType) + CRLF;
        str += SCALE_BEGIN + "=" + cfg.inputscaleBegin + CRLF;
        str += SCALE_END + "=" + cfg.inputscaleEnd + CRLF;
        str += MEASURE + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_measure_type, cfg.measure) + CRLF;
        str += REJECT + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_supply_rejection, cfg.reject) + CRLF;
        str += RESOLUTION + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_resolution, cfg.resolution) + CRLF;
        str += NTCR25 + "=" + cfg.ntcr25 + CRLF;
        str += NTCB + "=" + cfg.ntcb + CRLF;

        str += LABEL_OUTPUT + CRLF;
        str += SCALE_BEGIN + "=" + cfg.outputScaleBegin + CRLF;
        str += SCALE_END + "=" + cfg.outputScaleEnd + CRLF;
        str += INF + "=" + cfg.inf + CRLF;
        str += SUP + "=" + cfg.sup + CRLF;
        str += FAULT + "=" + cfg.fault + CRLF;
        str += FILTER + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_filter, cfg.filter) + CRLF;
        str += RADIX + "=" + Selector.booleanToString(context, cfg.radix) + CRLF;

        str += LABEL_ALARM + CRLF;
        str += VALUE + "=" + cfg.alarmValue + CRLF;
        str += HYSTERESIS + "=" + cfg.hysteresis + CRLF;
        str += TIME_ON + "=" + cfg.timeOn + CRLF;
        str += TIME_OFF + "=" + cfg.timeOff + CRLF;
        str += TYPE1 + "=" + Selector.getStringFromArray(context, R.array.z109reg2_alarm_type1, cfg.type1) + CRLF;
        str += TYPE2 + "=" + Selector.getStringFromArray(context, R.array.z109reg2_alarm_type2, cfg.type2) + CRLF;
        str += FAULT + "=" + Selector.getStringFromArray(context, R.array.z109reg2_fault_action, cfg.faultAction) + CRLF;
        str += OUT_TYPE + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_output_type, cfg.outputType) + CRLF;

        // The note is flattened to one line with '|' because the parser splits on "\n". An empty
        // note writes no section and parses back as the default empty string.
        if (cfg.note.length()> 0) {
            str += LABEL_TITLE2 + CRLF;
            str += LABEL_NOTE + "=" + cfg.note.replace(CRLF, "|") + CRLF;
        }

        return str;
    }

    /**
     * Reads the device in three requests: register 14, registers 79-88, then registers 89-92, with
     * vet[i] holding register 79+i. A response of the wrong length returns false and leaves config
     * partly updated. An IOException closes the port and returns false.
     */
    public boolean readConfiguration(UsbSerialPort port) {
        try {
            byte[] cmd = ModbusRTU.readMultipleReg(14, 1);
            port.write(cmd,50);
            int[] vet1 = ModbusRTU.valuteResponse(cmd, ModbusRTU.readResponse(port));
            if (vet1.length != 1) return false;

            cmd = ModbusRTU.readMultipleReg(79, 10);
            port.write(cmd,50);
            int[] vet = ModbusRTU.valuteResponse(cmd, ModbusRTU.readResponse(port));
            if (vet.length != 10) return false;


            // The low byte of register 86 counts input types from 1, and sendConfiguration adds
            // the 1 back. Example: byte 4 gives inputType 3.
            config.inputType = (vet[7] & 0xFF);
            config.inputType --;
            int[] tab;
            int[] entry;
            float valBeg=0,valEnd=0;
            // When both 3-bit indexes in bits 5-7 and 2-4 of register 14 are set, the scale comes
            // from the tables below. Otherwise it is read from registers 79 and 80.
            if ((vet1[0] & 0xE0)!=0 && (vet1[0] & 0x1C)!=0)
            {
                // scale begin/end are table indexes selected by the input type
                int beg = (vet1[0] & 0xE0)>>5;
                int end = (vet1[0] & 0x1C)>>2;
                tab=new int[]{0,0,0,0,0,0,0};
                entry=new int[]{0,0,0,0,0,0,0};
                // Bits 8-11 pick one of sixteen tables, each with a case, and override the type
                // read from register 86. Example: register 14 = 0xC64 gives table 0xC00 (type 3),
                // beg 3 and end 1, so the scale runs from tab[2] = -20 to entry[0] = 20.
                switch (vet1[0] & 0xF00) {
                    case 0x000:
                        config.inputType = 0;
                        tab=new int[]{ 0,400,1000,2000,-5000,-10000,-20000 };
                        entry=new int[]{ 100,200,500,1000,5000,10000,20000 };
                        break;
                    case 0x800:
                        config.inputType = 1;
                        tab=new int[]{0,500,1000,2000,5000,10000,15000};
                        entry=new int[]{1000,2000,3000,5000,10000,15000,20000};
                        break;
                    case 0x400:
                        config.inputType = 2;
                        tab=new int[]{0,1000,400,-1000,-5000,-10000,-20000};
                        entry=new int[]{ 1000,2000,3000,4000,5000,10000,20000 };
                        break;
                    case 0xC00:
                        config.inputType = 3;
                        tab=new int[]{-50,-30,-20,0,20,30,50};
                        entry=new int[]{ 20,40,50,80,100,150,200 };
                        break;
                    case 0x200:
                        config.inputType = 4;
                        tab=new int[]{ -200,-100,-50,0,50,100,200 };
                        entry=new int[]{ 50,100,200,300,400,500,600 };
                        break;
                    case 0xA00:
                        config.inputType = 5;
                        tab=new int[]{-200,-100,-50,0,50,100,150};
                        entry=new int[]{  0,50,100,150,200,300,400};
                        break;
                    case 0x600:
                        config.inputType = 6;
                        tab=new int[]{-200,-100,-50,0,50,100,200};
                        entry=new int[]{0,50,100,150,200,300,400};
                        break;
                    case 0xE00:
                        config.inputType = 7;
                        tab=new int[]{ -200,-100,0,100,200,300,500 };
                        entry=new int[]{ 100,200,300,400,500,800,1000 };
                        break;
                    case 0x100:
                        config.inputType = 8;
                        tab=new int[]{ -200,-100,0,100,200,300,500 };
                        entry=new int[]{ 200,400,600,800,1000,1200,1300 };
                        break;
                    case 0x900:
                        config.inputType = 9;
                        tab=new int[]{ 0,100,200,300,400,600,800 };
                        entry=new int[]{400,600,800,1000,1200,1400,1750};
                        break;
                    case 0x500:
                        config.inputType = 10;
                        tab=new int[]{ 0,100,200,300,400,600,800 };
                        entry=new int[]{ 400,600,800,1000,1200,1400,1750 };
                        break;
                    case 0xD00:
                        config.inputType = 11;
                        tab=new int[]{ -200,-100,-50,0,50,100,150 };
                        entry=new int[]{ 50,100,150,200,250,300,400 };
                        break;
                    case 0x300:
                        config.inputType = 12;
                        tab=new int[]{ 0,500,600,700,800,1000,1200 };
                        entry=new int[]{ 500,600,800,1000,1200,1500,1800 };
                        break;
                    case 0xB00:
                        config.inputType = 13;
                        tab=new int[]{ -200,-100,0,100,150,200,400 };
                        entry=new int[]{50,100,200,300,400,600,800};
                        break;
                    case 0x700:
                        config.inputType = 14;
                        tab=new int[]{-200,-100,0,100,200,300,500};
                        entry=new int[]{ 200,400,600,800,1000,1200,1300 };
                        break;
                    case 0xF00:
                        config.inputType = 15;
                        tab=new int[]{ 0,10,20,30,40,50,60 };
                        entry=new int[]{40,50,60,70,80,90,100};
                        break;
                }

                        // Both 3-bit fields were checked nonzero, so beg and end are 1-7 and the
                        // -1 index stays inside the seven-entry tables.
                        valBeg = (tab[beg-1]);
                        valEnd = (entry[end-1]);
            } else {
                // Registers 80 and 79 hold begin and end multiplied by 10 for most types, by 100
                // for type 15, and unscaled for types 0-2. Example: type 5 with register 80 = 1500
                // gives a begin of 150.0.
                if ((config.inputType!=0)&&(config.inputType!=1)&&(config.inputType!=2)&&(config.inputType!=15))
                {
                    valBeg = ((float)Selector.getSignedInt(vet[1])/10f);
                    valEnd = ((float)Selector.getSignedInt(vet[0])/10f);
                }
                else
                {
                    if (config.inputType==15)
                    {
                        valBeg = ((float)Selector.getSignedInt(vet[1])/100f);
                        valEnd = ((float)Selector.getSignedInt(vet[0])/100f);
                    }
                        else {
                        valBeg = (float)Selector.getSignedInt(vet[1]);
                        valEnd = (float)Selector.getSignedInt(vet[0]);
                    }
                }
            }
            config.inputscaleBegin = valBeg;
            config.inputscaleEnd = valEnd;
            // For types 0-2, register 88 is a fraction of the input span in 1/10000 steps.
            // Example: scale 0-1000 with raw 2500 gives 0.25 * 1000 + 0 = 250. Other types use the
            // same /10 or /100 factor as the scale.
            if ((config.inputType != 0) && (config.inputType != 1) && (config.inputType != 2)) {
                if (config.inputType != 15)
                    config.alarmValue = ((float) Selector.getSignedInt(vet[9])/10f);
                else
                    config.alarmValue = ((float) Selector.getSignedInt(vet[9])/100f);
            } else
                config.alarmValue = ((float)Selector.getSignedInt(vet[9])/10000f)*(valEnd-valBeg)+valBeg;
            // Register 87 packs bit 15 measure, bit 13 rejection on, bit 12 rejection choice, bits
            // 10-11 resolution, bit 8 radix, bit 7 type1, bit 6 type2 and bit 4 fault action.
            config.type1 = (vet[8] >> 7) & 1;
            config.type2 = (vet[8] >> 6) & 1;
            config.faultAction = ((vet[8]>>4) & 1);
            config.measure = (vet[8] & 0x8000)>>15;
            // 0x2000 gives reject 1 and 0x3000 gives 2; bit 12 is ignored while bit 13 is clear.
            if ((vet[8] & 0x2000)!= 0)
                config.reject = ((vet[8] & 0x1000)!= 0)?2:1;
            else
                config.reject = 0;
            config.resolution = (vet[8] >> 10) & 3;

            // outputType is 0 after reading, so dividing by 800 matches the factor
            // sendConfiguration uses for type 0. Example: register 81 = 8000 gives outputScaleEnd
            // 10.0.
            config.outputType = 0 ;
            config.outputScaleBegin = (float) (Selector.getSignedInt(vet[3])-0)/800f;
            config.inf = (float)(Selector.getSignedInt(vet[5])-0)/800f;
            config.outputScaleEnd = (float)(Selector.getSignedInt(vet[2])-0)/800f;
            config.sup = (float)(Selector.getSignedInt(vet[4])-0)/800f;
            config.fault = (float)(Selector.getSignedInt(vet[6])-0)/800f;
            // Filter is the 3-bit field in bits 8-10 of register 86, above the input-type byte.
            config.filter = (vet[7]>>8) & 7;
            config.radix = ((vet[8] >>8) & 1)==1;

            // Registers 89-92 hold the hysteresis, the packed on/off times and the two NTC
            // parameters.
            cmd = ModbusRTU.readMultipleReg(89,4);
            port.write(cmd,50);
            vet = ModbusRTU.valuteResponse(cmd, ModbusRTU.readResponse(port));
            if(vet.length !=4) return false;

            // Hysteresis follows the alarm-value scaling, including the span fraction for types
            // 0-2.
            if ((config.inputType!=0)&&(config.inputType!=1)&&(config.inputType!=2))
                if (config.inputType!=15)
                    config.hysteresis = ((float)Selector.getSignedInt(vet[0])/10f);
                else
                    config.hysteresis = ((float)Selector.getSignedInt(vet[0])/100f);
            else
                config.hysteresis = valBeg + ((float)Selector.getSignedInt(vet[0])/10000f)*(valEnd - valBeg);
            config.timeOn = (vet[1]>>8) & 0xFF;
            config.timeOff = (vet[1]) & 0xFF;
            // Out-of-range NTC values are clamped; for example, 30000 becomes 25000.
            config.ntcr25 = onRange(Selector.getSignedInt(vet[2]),1000,25000);
            config.ntcb = onRange(Selector.getSignedInt(vet[3]),1000,6000);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // The port is closed after an I/O failure, and a failure to close is only logged.
                port.close();
            } catch (IOException e1) {
                Log.d(TAG,"Port already close");

            }
            return false;
        }

        return true;
    }

    /**
     * Encodes config into fourteen values for registers 79-92, the inverse of readConfiguration.
     * It writes each value separately, waits 100 ms and checks the reply. The first bad reply
     * returns false, with the earlier registers already written.
     */
    public boolean sendConfiguration(UsbSerialPort port) {
        try {
            byte[] cmd;
            int[] vet = new int[14];

            // Example: filter 3 and inputType 4 give (3 << 8) + 5 = 0x305.
            vet[7]=((config.filter << 8)+(config.inputType+1));
            //convertire num float a float con 2 dig dec in signed int
            float conv=1.0f;
            // Same factor as the read side: 10 for most types, 100 for type 15 and 1 for types
            // 0-2. The int cast then drops what is left of the fraction, so 12.345 with factor 100
            // becomes 1234.
            if ((config.inputType!=0)&&(config.inputType!=1)&&(config.inputType!=2))
                if (config.inputType!=15)
                    conv=10.0f;
                else
                    conv=100.0f;
            vet[1] = Selector.getUnsignedInt((int)(config.inputscaleBegin*conv));
            vet[0] = Selector.getUnsignedInt((int)(config.inputscaleEnd*conv));
            // Register 87 is built from the bit positions readConfiguration decodes; reject 2 adds
            // (1 << 12) + 0x2000 = 0x3000, and reject 0 adds nothing.
            vet[8] = (config.measure<<15);
            if(config.reject >0)
                vet[8]+=(((config.reject -1)<<12)+0x2000);
            vet[8]+=(config.resolution <<10);
            vet[8]+=((config.radix ?1:0)<<8);
            vet[8]+=(config.type1 <<7);
            vet[8]+=(config.type2  <<6);

            vet[8]+=(config.faultAction<<4);

            // Example: outputScaleEnd 10 with outputType 0 gives 8000 for register 81.
            float conv2 = (config.outputType==0)?800f:400f;
            vet[3] = Selector.getUnsignedInt((int)(config.outputScaleBegin*conv2)+0);
            vet[5] = Selector.getUnsignedInt((int)(config.inf*conv2)+0);
            vet[2] = Selector.getUnsignedInt((int)(config.outputScaleEnd*conv2)+0);
            vet[4] = Selector.getUnsignedInt((int)(config.sup*conv2)+0);
            vet[6] = Selector.getUnsignedInt((int)(config.fault*conv2)+0);

            if ((config.inputType!=0)&&(config.inputType!=1)&&(config.inputType!=2))
                if (config.inputType!=15)
                {
                    vet[9]  = (int)(config.alarmValue*10f);
                    vet[10] = (int)(config.hysteresis*10f);
                }
                else
                {
                    vet[9]  = (int)(config.alarmValue*100f);
                    vet[10] = (int)(config.hysteresis*100f);
                }
            else
            {
                // For types 0-2, alarm and hysteresis become 1/10000 fractions of the input span,
                // which needs inputscaleEnd to differ from inputscaleBegin. Example: scale 0-1000
                // and alarm 250 give 250 * 10 = 2500.
                vet[9]  = (int)((config.alarmValue-config.inputscaleBegin)*(10000f/(config.inputscaleEnd-config.inputscaleBegin)));
                vet[10] = (int)((config.hysteresis-config.inputscaleBegin)*(10000f/(config.inputscaleEnd-config.inputscaleBegin)));
            }
            vet[9] = Selector.getUnsignedInt(vet[9]);
            vet[10] = Selector.getUnsignedInt(vet[10]);
            // Time on fills the high byte and time off the low byte, matching the read side.
            vet[11] = (config.timeOn << 8)+config.timeOff;
            vet[12] = Selector.getUnsignedInt(config.ntcr25);
            vet[13] = Selector.getUnsignedInt(config.ntcb);

            // Register number is 79 plus the array index, so vet[13] goes to register 92.
            for (int i =0; i<vet.length;i++){
                int reg = 79+i;
                cmd = ModbusRTU.writeSingleReg(reg, vet[i]);
                port.write(cmd, 50);
                Thread.sleep(100);
                if(!ModbusRTU.checkResponse(cmd, ModbusRTU.readResponse(port)))
                    return false;
            }
            // Once every register is accepted, 1 is written to register 2 and no reply is read for
            // it.
            cmd = ModbusRTU.writeSingleReg(2, 1);
            port.write(cmd, 50);
            return true;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG,"Port already close");
            }
            return false;
        }
    }

    /**
     * Clamps val into min..max inclusive; readConfiguration uses it for the NTC registers.
     */
    private int onRange(int val, int min, int max)
    {
        return val<min?min:val>max?max:val;
    }
    public float onRange(float val, float min, float max)
    {
        return val<min?min:val>max?max:val;
    }


    /**
     * Live readings from one poll: status flags from register 2, input type from register 22, and
     * measurement, output and switch states from registers 10-18.
     */
    public class TestConfiguration{
        int inputType, outputType;
        float scaledMeasure, outputValue;
        boolean overflow, underflow, burnOut, alarm, internalError;
        /**
         * sw1 holds bits 11-8 and sw2 bits 7-0 of register 14, most significant first.
         */
        boolean[] sw1 = new boolean[4], sw2 = new boolean[8];
    }

    /**
     * Pending output request: testUpdate marks it, automatic, relay and outValue describe it, and
     * readTestConfiguration applies and clears it.
     */
    private boolean testUpdate = false;
    private int automatic, relay;
    private  float outValue;
    /**
     * Polls once and returns the live values, or null on a short response, a rejected write or an
     * I/O error. Progress goes out by dispatching the same Message synchronously with arg2 at 0,
     * 33, 50, 66 and 100. The closing 1.5 s sleep limits a loop of calls to one poll per 1.5 s
     * plus transfer time.
     */
    public  TestConfiguration readTestConfiguration(UsbSerialPort port, Handler handler) {
        TestConfiguration testConf = new TestConfiguration();
        Message msg = handler.obtainMessage();
        msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG;
        try {
            msg.arg2 = 0;
            handler.dispatchMessage(msg);
            byte[] cmd = ModbusRTU.readMultipleReg(2, 1);
            port.write(cmd,50);

            int[] vet = ModbusRTU.valuteResponse(cmd, ModbusRTU.readResponse(port));
            if (vet.length != 1) return null;
            // Register 2 is kept so that the write-back below changes only its control bits.
            int reg2 = vet[0];

            // Status bits: 0x100 overflow, 0x200 underflow, 0x400 burn-out, 0x20 alarm, and any of
            // bits 2-4 internal error.
            testConf.overflow = (vet[0] & 0x0100)!=0;
            testConf.underflow = (vet[0] & 0x200)!=0;
            testConf.burnOut = (vet[0] & 0x400)!=0;
            testConf.alarm = (vet[0] & 0x20)!=0;
            testConf.internalError = (vet[0] & 0x1C)!=0;
            msg.arg2 = 33;
            handler.dispatchMessage(msg);

            cmd = ModbusRTU.readMultipleReg(22, 2);
            port.write(cmd,50);
            vet = ModbusRTU.valuteResponse(cmd, ModbusRTU.readResponse(port));
            if (vet.length != 2) return null;
            // The low byte of register 22 counts types from 1, as in readConfiguration.
            testConf.inputType = (vet[0] & 0xFF)-1;
            msg.arg2 = 50;
            handler.dispatchMessage(msg);

            cmd = ModbusRTU.readMultipleReg(10, 9);
            port.write(cmd,50);
            vet = ModbusRTU.valuteResponse(cmd, ModbusRTU.readResponse(port));
            if (vet.length != 9) return null;

            // For types 0-2, register 10 is a 1/10000 fraction between register 16 and register
            // 15. Example: 16 = 0, 15 = 1000 and 10 = 5000 give 500. Other types divide by 10, or
            // by 100 for type 15.
            if ((testConf.inputType!=0)&&(testConf.inputType!=1)&&(testConf.inputType!=2)) {
            float conv=10.0f;
                if (testConf.inputType!=15)
                    conv=10.0f;
                else
                    conv=100.0f;
            testConf.scaledMeasure = ((float)Selector.getSignedInt(vet[0])/conv);
            } else
                testConf.scaledMeasure = (float)Selector.getSignedInt(vet[6])+ ((float)Selector.getSignedInt(vet[0])/10000f)*((float)Selector.getSignedInt(vet[5])-Selector.getSignedInt(vet[6]));

            // switch bits are stored most significant first
            for(int i =0; i<4;i++){
                testConf.sw1[i]=(vet[4]&(0x800>>i))!= 0;
            }
            for(int i =0; i<8;i++){
                testConf.sw2[i]=(vet[4]&(0x80>>i))!= 0;
            }

            // Example: register 11 = 4100 and register 13 = 100 give (4100 - 100) / 800 = 5.0.
            testConf.outputValue = (float)(vet[1]-vet[3]-0)/800f;
            msg.arg2 = 66;
            handler.dispatchMessage(msg);
            /* update reg 2*/
            if(testUpdate) {
                int vetI[] = new int[2];
                vetI[0] = reg2;
                // Bit 14 follows automatic, cleared for 0 and set otherwise. Bit 5 changes only
                // when automatic is exactly 1, so other nonzero values keep the relay bit read
                // from the device.
                if (automatic == 0)
                    vetI[0] &= 0xBFFF; //cancello il flag di AFE
                else
                    vetI[0] |= 0x4000; //addiziono il flag di AFE
                if(automatic ==1) {
                    if (relay == 0)
                        vetI[0] &= 0xFFDF; //cancello il flag di RELE'
                    else
                        vetI[0] |= 0x0020; //addiziono il flag di RELE'
                }

                cmd = ModbusRTU.writeSingleReg(2, vetI[0]); //set reg 2
                port.write(cmd, 50);
                Thread.sleep(100);
                if(!ModbusRTU.checkResponse(cmd, ModbusRTU.readResponse(port))) return null;

                // Inverse of outputValue: outValue 5 with register 13 = 100 writes 5 * 800 + 100 =
                // 4100 to register 11.
                if(automatic != 0) {
                    vetI[1] = (int)(outValue * 800f)+vet[3]+0;
                    cmd = ModbusRTU.writeSingleReg(11, vetI[1]); //set reg 11
                    port.write(cmd, 50);
                    Thread.sleep(100);
                    if(!ModbusRTU.checkResponse(cmd, ModbusRTU.readResponse(port))) return null;
                }
                // Cleared only after every write succeeds; a rejected write returns null with the
                // request still pending, so the next poll retries it.
                testUpdate=false;
            }
            msg.arg2 = 100;
            handler.dispatchMessage(msg);

            //Delay
            Thread.sleep(1500);

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG,"Port already close");
            }
            return null;
        }

        return testConf;
    }

    public int getAutomatic() {
        return automatic;
    }

    public void setAutomatic(int automatic) {
    this.automatic = automatic;
    }

    public int getRelay() {
        return relay;
    }

    public void setRelay(int relay) {
        this.relay = relay;
    }

    /**
     * Queues the values from setAutomatic, setRelay and setOutValue for writing on the next poll.
     */
    public void setTestUpdate(boolean testUpdate) {
        this.testUpdate = testUpdate;
    }

    public void setOutValue(float outValue) { this.outValue = outValue; }

    public boolean isStopTestConfig() {
        return stopTestConfig;
    }

    public void setStopTestConfig(boolean stopTestConfig) {
        this.stopTestConfig = stopTestConfig;
    }

    /**
     * Raised by clear(); otherwise it is only read and set through its accessors.
     */
    private boolean stopTestConfig = false;

}
