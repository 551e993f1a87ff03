/*
 * Converts the settings of a Z113 device between a plain `KEY=value` text form and the device's
 * Modbus holding registers over a USB serial port, and polls live measurements and status flags
 * from it. `configurationFromString` and `configToString` translate between text and a
 * `Configuration`. `readConfiguration` and `sendConfiguration` move the same `Configuration` to
 * and from registers 3–7, 8 onward, 20–23 and 24 onward, using matching bit layouts.
 * `readTestConfiguration` builds a fresh `TestConfiguration` for each call and reports progress
 * through a `Handler`. The shared singleton holds the current `Configuration` and a stop flag
 * between these calls.
 */
package it.seneca.easysetupapp.z113;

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
import java.util.Locale;
import java.util.Map;

/**
 * Holds one mutable `Configuration` and a stop flag that all users of the singleton share. The
 * text converters are static and do not touch that state.
 */
public class ModbusForZ113 {

    /**
     * Non-static inner class, so each instance needs an enclosing `ModbusForZ113`. The field
     * values set here are the defaults that stay in place for any key missing from parsed text or
     * any register block that was not read.
     */
    public class Configuration{
        /**
         * Free text kept only in the text form. No register read or write touches it.
         */
        String note="";
        /**
         * Index into the input-type choices. It is written to register 3 as a whole word, and
         * `readTestConfiguration` uses it to pick the auxiliary registers.
         */
        int inputType = 0;

        boolean cjCompensation = false;
        int rejection = 0;
        int filterLevel = 0;

        /**
         * Alarm 1 settings. The two type indices share register 4 (alarm 1 in the high byte) and
         * register 5 (high byte), so each must fit in 0–255 for packing.
         */
        int a1_alarmType = 0;
        int a1_outType = 0;
        float a1_hysteresi = 100F;
        float a1_hiThreshold = 12000F;
        float a1_lowThreshold = 0F;
        int a1_shootDelay = 10;
        int a1_alarmDelay = 10;


        /**
         * Alarm 2 settings. These use the low bytes of the registers shared with alarm 1, and the
         * float values follow alarm 1's in the block written from register 8.
         */
        int a2_alarmType = 0;
        int a2_outType = 0;
        float a2_hysteresi = 100F;
        float a2_hiThreshold = 16000F;
        float a2_lowThreshold = 0F;
        int a2_shootDelay = 10;
        int a2_alarmDelay = 10;

        /**
         * Packed into register 6 as bit 2 (enable) and bit 3 (action). The action must be 0 or 1,
         * or it spills into the rejection byte when packed.
         */
        boolean inputTempCheck = false;
        int inputTempForceTo = 0;

        /**
         * Packed into register 6 as bit 0 (enable) and bit 1 (action). The range limits travel as
         * two floats starting at register 24.
         */
        boolean inputRangeCheck = false;
        float startInputRange = 20F;
        float stopInputRange = 0F;
        int inputRangeFoceTo = 0;
    }

    /**
     * Snapshot of one poll of live values. Each `readTestConfiguration` call creates a new one, so
     * nothing carries over between polls.
     */
    public class TestConfiguration{
        /**
         * Auxiliary readings. An aux field stays at 0 when the input type selects no register for
         * it.
         */
        float aux1;
        float aux2;
        float aux3;
        float measured;

        boolean alarm1;
        boolean alarm2;

        /**
         * Decoded from the status register read at 0x65. Each flag is one bit.
         */
        boolean hiRangeError;
        boolean loRangeError;
        boolean tc_rtd_burnOut;

        boolean cjError;
        boolean eepromFail;
    }


    /**
     * Only stored here. No method in this class checks it, so callers stop their own polling by
     * reading `isStopTestConfig`.
     */
    private boolean stopTestConfig = false;
    private Configuration config;

    private static ModbusForZ113 z113;
    /**
     * Creates the instance lazily on the first call. Every later call returns the same object, so
     * `config` and the stop flag are seen by all callers.
     */
    public static ModbusForZ113 getIstance(){
        if(z113==null){
            z113 = new ModbusForZ113();
        }
        return z113;
    }

    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Resets the settings to the `Configuration` defaults and raises the stop flag in one step, so
     * a running test poll loop that checks the flag ends along with the reset.
     */
    public void clear(){
        config = new Configuration();
        stopTestConfig = true;
    }

    /**
     * Parses text line by line into a new `Configuration` that starts with defaults. Keys that are
     * absent leave their default in place.
     */
    public static Configuration configurationFromString(String conf){
        // A throwaway outer instance exists only because the inner `Configuration` class needs an
        // enclosing object.
        ModbusForZ113 dto = new ModbusForZ113();
        Configuration ris = dto.new Configuration();

        // Lines are split on "\n" only, matching what `configToString` writes.
        String[] riga = conf.split(CRLF);
        Map<String, String> keyValue = new HashMap<>();

        // A line without "=" becomes the current section name, and that name is prefixed to every
        // following key. For example, under "[CONFIGURATION]" the line "FILTERING=3" is stored as
        // "[CONFIGURATION]FILTERING" → "3". Keys written before any section get an empty prefix
        // and are never looked up.
        String card = "";
        for(String cl : riga) {
            if(cl.contains("=")){
                // The split limit of 2 keeps any later "=" inside the value, which matters for
                // notes. A duplicate key overwrites the earlier one.
                String[] couple = cl.split("=", 2);
                keyValue.put(card + couple[0] , couple[1]);
            }else {
                card = cl;
            }
        }

        // One shared try block means the first `NumberFormatException` skips every assignment
        // after it. Fields set earlier keep their parsed values, later ones keep defaults, and the
        // partly filled object is still returned.
        try {

            if(keyValue.containsKey(CONFIGURATION+INPUT_TYPE)){
                ris.inputType =  Selector.intFromStr(keyValue.get(CONFIGURATION+INPUT_TYPE));
            }
            if(keyValue.containsKey(CONFIGURATION+REJECTION)){
                ris.rejection =  Selector.intFromStr(keyValue.get(CONFIGURATION+REJECTION));
            }
            if(keyValue.containsKey(CONFIGURATION+BURN_ACTION)){
                ris.inputTempForceTo =  Selector.intFromStr(keyValue.get(CONFIGURATION+BURN_ACTION));
            }
            if(keyValue.containsKey(CONFIGURATION+ALARM1_TYPE)){
                ris.a1_alarmType =  Selector.intFromStr(keyValue.get(CONFIGURATION+ALARM1_TYPE));
            }
            if(keyValue.containsKey(CONFIGURATION+ALARM2_TYPE)){
                ris.a2_alarmType =  Selector.intFromStr(keyValue.get(CONFIGURATION+ALARM2_TYPE));
            }
            if(keyValue.containsKey(CONFIGURATION+OUTPUT1_TYPE)){
                ris.a1_outType =  Selector.intFromStr(keyValue.get(CONFIGURATION+OUTPUT1_TYPE));
            }
            if(keyValue.containsKey(CONFIGURATION+OUTPUT2_TYPE)){
                ris.a2_outType =  Selector.intFromStr(keyValue.get(CONFIGURATION+OUTPUT2_TYPE));
            }
            if(keyValue.containsKey(CONFIGURATION+FAIL_RANGE_ACTION)){
                ris.inputRangeFoceTo =  Selector.intFromStr(keyValue.get(CONFIGURATION+FAIL_RANGE_ACTION));
            }
            if(keyValue.containsKey(CONFIGURATION+COLD_JUNCTION_COMPENSATION)){
                ris.cjCompensation =  Selector.booleanFromStr(keyValue.get(CONFIGURATION+COLD_JUNCTION_COMPENSATION));
            }
            if(keyValue.containsKey(CONFIGURATION+BURN_ENABLE)){
                ris.inputTempCheck =  Selector.booleanFromStr(keyValue.get(CONFIGURATION+BURN_ENABLE));
            }
            if(keyValue.containsKey(CONFIGURATION+FAIL_RANGE_INPUT_ENABLE)){
                ris.inputRangeCheck =  Selector.booleanFromStr(keyValue.get(CONFIGURATION+FAIL_RANGE_INPUT_ENABLE));
            }

            // Integer fields are parsed directly, with no comma replacement, since
            // `configToString` writes them with `%d`.
            if(keyValue.containsKey(CONFIGURATION+FILTER)){
                ris.filterLevel =  Integer.valueOf(keyValue.get(CONFIGURATION+FILTER));
            }
            if(keyValue.containsKey(CONFIGURATION+SHOOT_DELAY_ALARM1)){
                ris.a1_shootDelay =  Integer.valueOf(keyValue.get(CONFIGURATION+SHOOT_DELAY_ALARM1));
            }
            if(keyValue.containsKey(CONFIGURATION+SHOOT_DELAY_ALARM2)){
                ris.a2_shootDelay =  Integer.valueOf(keyValue.get(CONFIGURATION+SHOOT_DELAY_ALARM2));
            }
            if(keyValue.containsKey(CONFIGURATION+SHOOT_RECOVERY_ALARM1)){
                ris.a1_alarmDelay =  Integer.valueOf(keyValue.get(CONFIGURATION+SHOOT_RECOVERY_ALARM1));
            }
            if(keyValue.containsKey(CONFIGURATION+SHOOT_RECOVERY_ALARM2)){
                ris.a2_alarmDelay =  Integer.valueOf(keyValue.get(CONFIGURATION+SHOOT_RECOVERY_ALARM2));
            }

            if(keyValue.containsKey(CONFIGURATION+HYSTERESIS_ALARM1)){
                // Commas become dots because `configToString` formats floats with the default
                // locale. For example, 12000F may be written as "12000,000", and this turns it
                // back into 12000.0.
                ris.a1_hysteresi =  Float.valueOf(keyValue.get(CONFIGURATION+HYSTERESIS_ALARM1).replace(",","."));
            }
            if(keyValue.containsKey(CONFIGURATION+HYSTERESIS_ALARM2)){
                ris.a2_hysteresi =  Float.valueOf(keyValue.get(CONFIGURATION+HYSTERESIS_ALARM2).replace(",","."));
            }
            if(keyValue.containsKey(CONFIGURATION+THRESHOLD_HIGH_ALARM1)){
                ris.a1_hiThreshold =  Float.valueOf(keyValue.get(CONFIGURATION+THRESHOLD_HIGH_ALARM1).replace(",","."));
            }
            if(keyValue.containsKey(CONFIGURATION+THRESHOLD_HIGH_ALARM2)){
                ris.a2_hiThreshold =  Float.valueOf(keyValue.get(CONFIGURATION+THRESHOLD_HIGH_ALARM2).replace(",","."));
            }
            if(keyValue.containsKey(CONFIGURATION+THRESHOLD_LOW_ALARM1)){
                ris.a1_lowThreshold =  Float.valueOf(keyValue.get(CONFIGURATION+THRESHOLD_LOW_ALARM1).replace(",","."));
            }
            if(keyValue.containsKey(CONFIGURATION+THRESHOLD_LOW_ALARM2)){
                ris.a2_lowThreshold =  Float.valueOf(keyValue.get(CONFIGURATION+THRESHOLD_LOW_ALARM2).replace(",","."));
            }


            if(keyValue.containsKey(CONFIGURATION+INPUT_RANGE_START)){
                ris.startInputRange =  Float.valueOf(keyValue.get(CONFIGURATION+INPUT_RANGE_START).replace(",","."));
            }
            if(keyValue.containsKey(CONFIGURATION+INPUT_RANGE_STOP)){
                ris.stopInputRange =  Float.valueOf(keyValue.get(CONFIGURATION+INPUT_RANGE_STOP).replace(",","."));
            }

            if(keyValue.containsKey(CONFIGURATION+LABEL_NOTE)){
                // Reverses the "|" substitution made when writing, restoring the note's line
                // breaks.
                ris.note =  keyValue.get(CONFIGURATION+LABEL_NOTE).replace("|", CRLF);
            }

        }catch (NumberFormatException e){
            // The error is only printed. The caller gets no signal that parsing stopped early.
            e.printStackTrace(); 
        }


        return ris;
    }

    /**
     * Writes the header line, then one `KEY=value` line per field. Choice fields become their
     * labels from string arrays in the resources, booleans go through `Selector`, floats get three
     * decimals and integers use `%d`, all with the default locale.
     */
    public static String configToString(Context context, Configuration config){
        // This header equals `CONFIGURATION` followed by a newline, which is exactly the section
        // prefix `configurationFromString` looks keys up under.
        String ris = "[CONFIGURATION]\n";

        ris += INPUT_TYPE+"="+ Selector.getStringFromArray(context, R.array.z113_input_type, config.inputType)+"\n";
        ris += COLD_JUNCTION_COMPENSATION+"="+ Selector.booleanToString(context, config.cjCompensation)+"\n";

        // Uses the default locale, the same as the float lines below. The parser reads this value
        // with `Integer.valueOf`.
        ris += FILTER + "=" +String.format(Locale.getDefault(),"%d", config.filterLevel)+"\n";
        ris += REJECTION+"="+Selector.getStringFromArray(context, R.array.z113_rejection, config.rejection)+"\n";
        ris += BURN_ENABLE+"="+Selector.booleanToString(context, config.inputTempCheck)+"\n";
        ris += BURN_ACTION+"="+Selector.getStringFromArray(context, R.array.z113_input_force_to, config.inputTempForceTo)+"\n";

        ris += ALARM1_TYPE+"="+Selector.getStringFromArray(context, R.array.z113_alarm_type, config.a1_alarmType)+"\n";
        ris += OUTPUT1_TYPE+"="+Selector.getStringFromArray(context, R.array.z113_output_type, config.a1_outType)+"\n";
        ris += ALARM2_TYPE+"="+Selector.getStringFromArray(context, R.array.z113_alarm_type, config.a2_alarmType)+"\n";
        ris += OUTPUT2_TYPE+"="+Selector.getStringFromArray(context, R.array.z113_output_type, config.a2_outType)+"\n";

        // Formats with three decimals, so 100F becomes "100.000" (or "100,000" in locales that use
        // a decimal comma). The parser converts the comma back.
        ris += HYSTERESIS_ALARM1 +"="+ String.format(Locale.getDefault(),"%.3f", config.a1_hysteresi)+"\n";
        ris += HYSTERESIS_ALARM2 +"="+ String.format(Locale.getDefault(),"%.3f", config.a2_hysteresi)+"\n";

        ris += THRESHOLD_HIGH_ALARM1 +"="+String.format(Locale.getDefault(),"%.3f", config.a1_hiThreshold)+"\n";
        ris += THRESHOLD_HIGH_ALARM2 +"="+String.format(Locale.getDefault(),"%.3f", config.a2_hiThreshold)+"\n";
        ris += THRESHOLD_LOW_ALARM1 +"="+String.format(Locale.getDefault(),"%.3f", config.a1_lowThreshold)+"\n";
        ris += THRESHOLD_LOW_ALARM2 +"="+String.format(Locale.getDefault(),"%.3f", config.a2_lowThreshold)+"\n";

        ris += SHOOT_DELAY_ALARM1 +"="+String.format(Locale.getDefault(),"%d", config.a1_shootDelay)+"\n";
        ris += SHOOT_DELAY_ALARM2 +"="+String.format(Locale.getDefault(),"%d", config.a2_shootDelay)+"\n";
        ris += SHOOT_RECOVERY_ALARM1 +"="+String.format(Locale.getDefault(),"%d", config.a1_alarmDelay)+"\n";
        ris += SHOOT_RECOVERY_ALARM2 +"="+String.format(Locale.getDefault(),"%d", config.a2_alarmDelay)+"\n";

        ris += INPUT_RANGE_START+"="+String.format(Locale.getDefault(),"%.3f", config.startInputRange)+"\n";
        ris += INPUT_RANGE_STOP+"="+String.format(Locale.getDefault(),"%.3f", config.stopInputRange)+"\n";
        ris += FAIL_RANGE_INPUT_ENABLE+"="+Selector.booleanToString(context, config.inputRangeCheck)+"\n";
        ris += FAIL_RANGE_ACTION+"="+Selector.getStringFromArray( context, R.array.z113_input_force_to, config.inputRangeFoceTo)+"\n";

        // The note line is written only when the note is non-empty. Line breaks become "|" so the
        // whole note stays on one `KEY=value` line.
        if(config.note.length() > 0){
            ris += LABEL_NOTE + "=" + config.note.replace(CRLF, "|") + "\n";
        }

        return ris;
    }

    /**
     * Used only as the log tag when closing the port fails.
     */
    public static final String TAG = "ModbusForZ109REG2";
    public static final String CRLF = "\n";
    /**
     * Section name used as the key prefix during parsing. It must match the header that
     * `configToString` writes.
     */
    public static final String CONFIGURATION = "[CONFIGURATION]";
    public static final String LABEL_NOTE = "NOTE";
    public static final String INPUT_TYPE = "INPUT TYPE";
    public static final String COLD_JUNCTION_COMPENSATION = "COLD JUNCTION COMPENSATION";
    public static final String FILTER = "FILTERING";
    public static final String REJECTION = "REJECTION";
    public static final String BURN_ENABLE = "BURN ENABLE";
    public static final String BURN_ACTION = "BURN ACTION";
    public static final String ALARM1_TYPE = "ALARM1 TYPE";
    public static final String OUTPUT1_TYPE = "OUTPUT1 TYPE";
    public static final String ALARM2_TYPE = "ALARM2 TYPE";
    public static final String OUTPUT2_TYPE = "OUTPUT2 TYPE";
    public static final String HYSTERESIS_ALARM1 = "HYSTERESIS ALARM1";
    public static final String HYSTERESIS_ALARM2 = "HYSTERESIS ALARM2";
    public static final String THRESHOLD_HIGH_ALARM1 = "THRESHOLD HIGH ALARM1";
    public static final String THRESHOLD_HIGH_ALARM2 = "THRESHOLD HIGH ALARM2";
    public static final String THRESHOLD_LOW_ALARM1 = "THRESHOLD LOW ALARM1";
    public static final String THRESHOLD_LOW_ALARM2 = "THRESHOLD LOW ALARM2";
    public static final String SHOOT_DELAY_ALARM1 = "SHOOT DELAY ALARM1";
    public static final String SHOOT_DELAY_ALARM2 = "SHOOT DELAY ALARM2";
    public static final String SHOOT_RECOVERY_ALARM1 = "SHOOT RECOVERY ALARM1";
    public static final String SHOOT_RECOVERY_ALARM2 = "SHOOT RECOVERY ALARM2";
    public static final String INPUT_RANGE_START = "INPUT RANGE START";
    public static final String INPUT_RANGE_STOP = "INPUT RANGE STOP";
    public static final String FAIL_RANGE_INPUT_ENABLE = "FAIL RANGE INPUT ENABLE";
    public static final String FAIL_RANGE_ACTION = "FAIL RANGE ACTION";

    /**
     * Replaces `config` with defaults, then reads four register blocks in order and unpacks them
     * into it. It returns false as soon as any reply has the wrong length, which leaves later
     * fields at their defaults in the new object. An `IOException` also returns false, after
     * closing the port.
     */
    public boolean readConfiguration(UsbSerialPort port){
        // The replacement happens before any I/O, so even a failed read discards the previous
        // settings held by the singleton.
        config = new Configuration();
        try {

            // Registers 3–7 hold the packed integer and flag settings. Each one is returned as a
            // separate word.
            int regAddress = 3;
            int regNumber = 5;
            byte[] msg = ModbusRTU.readMultipleReg(regAddress, regNumber);
            // Each request is written with a timeout of 50, and the reply is read straight after
            // with no sleep, unlike the write path.
            port.write(msg, 50);

            byte[] query = ModbusRTU.readResponse(port);
            int[] dati = ModbusRTU.valuteResponse(msg,  query);
            // A length mismatch covers any reply that `valuteResponse` did not turn into exactly
            // five words.
            if(dati.length != regNumber){
                return false;
            }

            config.inputType = dati[0];

            // Register 4 packs alarm 1's output type in the high byte and alarm 2's in the low
            // byte. For example, 0x0201 gives 2 and 1.
            config.a1_outType =     dati[1] >> 8;
            config.a2_outType =     dati[1] & 0x00FF;

            // The high byte must equal exactly 1 to enable compensation, and the low byte is the
            // filter level.
            config.cjCompensation = (dati[2] >> 8) == 1;
            config.filterLevel =    dati[2] & 0x00FF;

            config.rejection =      dati[3] >> 8;
            // Register 6 has rejection in the high byte and four flag bits below it. For example,
            // 0x010D gives rejection 1, range check on (bit 0), range action 0 (bit 1), burn check
            // on (bit 2) and burn action 1 (bit 3).
            config.inputTempCheck = (dati[3] & 4) == 4;
            config.inputTempForceTo = (dati[3] & 0x0008) >> 3;
            config.inputRangeCheck =  (dati[3] & 1) == 1;
            config.inputRangeFoceTo = (dati[3] & 0x0002) >> 1;

            config.a1_alarmType =   dati[4] >> 8;
            config.a2_alarmType =   dati[4] & 0x00FF;



            // Registers 8–19 are read as raw bytes. That is 12 registers, or 24 bytes, holding six
            // 4-byte floats.
            regAddress = 8;
            regNumber = 12;
            msg = ModbusRTU.readMultipleReg(regAddress, regNumber);
            port.write(msg, 50);

            query = ModbusRTU.readResponse(port);
            byte[] valori = ModbusRTU.getByteFromResponse(msg,query);
            // Two bytes per register, so a valid reply must be exactly 24 bytes.
            if(valori.length != regNumber * 2){
                return false;
            }

            // Each float starts 4 bytes (two registers) after the previous one, in the same order
            // that `sendConfiguration` writes them.
            config.a1_hiThreshold = ModbusRTU.getFloat(valori, 0);
            config.a1_lowThreshold = ModbusRTU.getFloat(valori, 4);
            config.a2_hiThreshold = ModbusRTU.getFloat(valori, 8);
            config.a2_lowThreshold = ModbusRTU.getFloat(valori, 12);
            config.a1_hysteresi = ModbusRTU.getFloat(valori, 16);
            config.a2_hysteresi = ModbusRTU.getFloat(valori, 20);



            // Registers 20–23 hold the four delays as plain words, alarm 1's pair first.
            regAddress = 20;
            regNumber = 4;
            msg = ModbusRTU.readMultipleReg(regAddress, regNumber);
            port.write(msg, 50);

            query = ModbusRTU.readResponse(port);
            dati = ModbusRTU.valuteResponse(msg,  query);
            if(dati.length != regNumber){
                return false;
            }
            config.a1_shootDelay = dati[0];
            config.a1_alarmDelay = dati[1];
            config.a2_shootDelay = dati[2];
            config.a2_alarmDelay = dati[3];


            // Registers 24–27 hold the input range start and stop as two floats, at offsets 0 and
            // 4.
            regAddress = 24;
            regNumber = 4;
            msg = ModbusRTU.readMultipleReg(regAddress, regNumber);
            port.write(msg, 50);

            query = ModbusRTU.readResponse(port);
            valori = ModbusRTU.getByteFromResponse(msg,query);
            if(valori.length != regNumber * 2){
                return false;
            }
            config.startInputRange = ModbusRTU.getFloat(valori, 0);
            config.stopInputRange = ModbusRTU.getFloat(valori, 4);

        } catch (IOException e) {
            // The port is closed on any I/O failure, so the caller must reopen it before the next
            // transfer.
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException ex) {
                Log.d(TAG, "Port already close");
            }
            return false;
        }
        return true;
    }


    /**
     * Writes `config` back one register at a time, in the same blocks and layout that
     * `readConfiguration` uses, then sends a final register write. It requires `config` to be set.
     * On the first reply that fails `checkResponse` it returns false, and registers already
     * written keep their new values.
     */
    public boolean sendConfiguration(UsbSerialPort port){
        try {
            int addressStart = 3;
            int regNumber =5;
            int regAddress = addressStart;
            // Packs the settings exactly as `readConfiguration` unpacks them. With rejection 1,
            // burn check on, burn action 1, range check on and range action 0, the third element
            // is 0x0100|4|8|1|0 = 0x010D. Every type index must fit in a byte and both action
            // values must be 0 or 1, or the bits overlap.
            int[] dati = {
                    config.inputType,
                    (config.a1_outType << 8) | config.a2_outType,
                    ((config.cjCompensation ? 1 : 0) << 8)  | config.filterLevel,
                    ((config.rejection << 8) | (config.inputTempCheck ? 4 : 0) | config.inputTempForceTo << 3 | (config.inputRangeCheck ? 1 : 0) | config.inputRangeFoceTo << 1),
                    (config.a1_alarmType << 8) | config.a2_alarmType
            };
            // Registers 3–7 are written one at a time with single-register writes.
            for(int i=0; i<regNumber; i++){
                byte[] msg = ModbusRTU.writeSingleReg(regAddress, dati[i]);
                port.write(msg, 50);
                // Waits 100 before reading each reply.
                Thread.sleep(100);
                byte[] query = ModbusRTU.readResponse(port);
                // `checkResponse` compares the reply with the request that was sent. A failure
                // stops all further writes.
                if(!ModbusRTU.checkResponse(msg, query)){
                    return false;
                }
                regAddress ++;
            }

            addressStart = 8;
            // The six floats are sent in the same order `readConfiguration` reads them from
            // register 8, so the two methods must change together.
            dati = ModbusRTU.fromFloat(
                    config.a1_hiThreshold,
                    config.a1_lowThreshold,
                    config.a2_hiThreshold,
                    config.a2_lowThreshold,
                    config.a1_hysteresi,
                    config.a2_hysteresi);
            // The register count comes from the length of the array that `fromFloat` returns, not
            // a fixed number. Each element goes to the next register.
            regNumber = dati.length;

            regAddress = addressStart;
            for(int i=0; i<regNumber; i++){
                byte[] msg = ModbusRTU.writeSingleReg(regAddress, dati[i]);
                port.write(msg, 50);
                 Thread.sleep(100);
                byte[] query = ModbusRTU.readResponse(port);
                if(!ModbusRTU.checkResponse(msg, query)){
                    return false;
                }
                regAddress ++;
            }


            // The four delays go to registers 20–23 as plain words, in read order.
            addressStart = 20;
            dati = new int[] {
                    config.a1_shootDelay,
                    config.a1_alarmDelay,
                    config.a2_shootDelay,
                    config.a2_alarmDelay
            };
            regNumber = dati.length;

            regAddress = addressStart;
            for(int i=0; i<regNumber; i++){
                byte[] msg = ModbusRTU.writeSingleReg(regAddress, dati[i]);
                port.write(msg, 50);
                Thread.sleep(100);
                byte[] query = ModbusRTU.readResponse(port);
                if(!ModbusRTU.checkResponse(msg, query)){
                    return false;
                }
                regAddress ++;
            }


            // The input range start and stop are written starting at register 24, matching the
            // float pair read from there.
            addressStart = 24;
            dati = ModbusRTU.fromFloat(
                    config.startInputRange,
                    config.stopInputRange
            );

            regNumber = dati.length;
            regAddress = addressStart;
            for(int i=0; i<regNumber; i++){
                byte[] msg = ModbusRTU.writeSingleReg(regAddress, dati[i]);
                port.write(msg, 50);
                Thread.sleep(100);
                byte[] query = ModbusRTU.readResponse(port);
                if(!ModbusRTU.checkResponse(msg, query)){
                    return false;
                }
                regAddress ++;
            }

            // This final write saves the settings; its reply is checked like the others.
            byte[] msg = ModbusRTU.writeSingleReg(100, 49568);
            // Sent only after every earlier write got a valid reply. It uses the same
            // sleep-then-check sequence.
            port.write(msg, 50);
            Thread.sleep(100);
            if(!ModbusRTU.checkResponse(msg, ModbusRTU.readResponse(port))){
                return false;
            }


        } catch (IOException | InterruptedException e) {
            // As in the read path, an interruption during a sleep also closes the port and returns
            // false.
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException ex) {
                Log.d(TAG, "Port already close");
            }
            return false;
        }

        return true;
    }


    /**
     * Reads the input type, the main measurement, up to three auxiliary values chosen by that
     * type, and the status word. It reports progress to `handler` between steps. It returns null
     * on any reply of the wrong size, and also on I/O failure or interruption, in which case the
     * port is also closed.
     */
    public TestConfiguration readTestConfiguration(UsbSerialPort port, Handler handler) {
        TestConfiguration ris = new TestConfiguration();

        // One `Message` is reused for every progress report, with only `arg2` changed. Because
        // `dispatchMessage` handles the message right away on the calling thread, the handler sees
        // each value before the next change.
        Message msg = handler.obtainMessage();
        msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG;

        try {
            msg.arg2 = 0;
            // Progress values go out as 0, 0x21, 0x42 and 0x64 (0, 33, 66 and 100 in decimal).
            handler.dispatchMessage(msg);
            // The input type is read from register 3, the same register where `readConfiguration`
            // finds it.
            byte[] request = ModbusRTU.readMultipleReg(0x03, 1);
            port.write(request, 50);

            byte[] response = ModbusRTU.readResponse(port);
            int[] valori = ModbusRTU.valuteResponse(request, response);
            if (valori.length != 1) {
                return null;
            }
            int inputType = valori[0];

            msg.arg2 = 0x21;
            handler.dispatchMessage(msg);

            // auxiliary measurement registers depend on the input type
            int regAux1 =   0x0000;
            int regAux2 =   0x0000;
            int regAux3 =   0x0000;
            // A register value of 0 means "no aux value" for that slot. Types 0–2 read none. For
            // example, type 15 reads aux1 from 0x76 and aux2 from 0x7E, and aux3 stays 0.
            switch (inputType){

                case 0:
                case 1:
                case 2:
                    break;
                case 11:
                case 14:
                case 17:
                case 20:
                    regAux1 =   0x0076; //118 dec
                    break;
                case 12:
                case 15:
                case 18:
                case 21:
                    regAux1 =   0x0076; //118 dec
                    regAux2 =   0x007E; //126 dec
                    break;
                case 13:
                case 16:
                case 19:
                case 22:
                    regAux1 =   0x0076; //118 dec
                    regAux2 =   0x007E; //126 dec
                    regAux3 =   0x0080; //128 dec
                    break;
                // Every type not listed above, such as 3–10 or 23 and higher, reads three aux
                // values from 0x72, 0x70 and 0x6E.
                default:
                    regAux1 =   0x0072; // 114 dec
                    regAux2 =   0x0070; // 112 dec
                    regAux3 =   0x006E; // 110 dec
                    break;

            }


            // The main measurement is one float spread over registers 0x86–0x87, so a valid reply
            // carries exactly 4 bytes.
            request = ModbusRTU.readMultipleReg(0x0086, 2);
            port.write(request, 50);
            response = ModbusRTU.readResponse(port);
            byte[] dati = ModbusRTU.getByteFromResponse(request,response);
            if(dati.length != 4){
                return null;
            }
            ris.measured = ModbusRTU.getFloat(dati);

            // Each aux read is skipped when its register is 0. As a result, register 0 itself can
            // never be chosen as an aux source.
            if(regAux1 != 0) {
                request = ModbusRTU.readMultipleReg(regAux1, 2);
                port.write(request, 50);
                response = ModbusRTU.readResponse(port);
                dati = ModbusRTU.getByteFromResponse(request, response);
                if (dati.length != 4) {
                    return null;
                }
                ris.aux1 = ModbusRTU.getFloat(dati);
            }

            if(regAux2 != 0) {
                request = ModbusRTU.readMultipleReg(regAux2, 2);
                port.write(request, 50);
                response = ModbusRTU.readResponse(port);
                dati = ModbusRTU.getByteFromResponse(request, response);
                if (dati.length != 4) {
                    return null;
                }
                ris.aux2 = ModbusRTU.getFloat(dati);
            }

            if(regAux3 != 0) {
                request = ModbusRTU.readMultipleReg(regAux3, 2);
                port.write(request, 50);
                response = ModbusRTU.readResponse(port);
                dati = ModbusRTU.getByteFromResponse(request, response);
                if (dati.length != 4) {
                    return null;
                }
                ris.aux3 = ModbusRTU.getFloat(dati);
            }



            msg.arg2 = 0x42;
            handler.dispatchMessage(msg);
            // The status flags come from a single register at 0x65.
            request = ModbusRTU.readMultipleReg(0x65, 1);
            port.write(request, 50);
            response = ModbusRTU.readResponse(port);
            valori = ModbusRTU.valuteResponse(request, response);
            if (valori.length != 1) {
                return null;
            }
            // Bits 0–4 are error flags, and bits 10 and 11 are the two alarm states. For example,
            // 0x0C04 sets burn-out, alarm 1 and alarm 2.
            int status = valori[0];
            // `status & 1` can only be 0 or 1, so this comparison matches the `!= 0` tests used
            // for the other bits.
            ris.eepromFail = (status & 0x0001) == 1;
            ris.cjError = (status & 0x0002) != 0;
            ris.tc_rtd_burnOut = (status & 0x0004) != 0;
            ris.hiRangeError = (status & 0x0008) != 0;
            ris.loRangeError = (status & 0x0010) != 0;
            ris.alarm1 = (status & 0x0400) != 0;
            ris.alarm2 = (status & 0x0800) != 0;


            // The final progress report is sent before the pause. The 1500 wait then paces
            // repeated polls, and an interruption during it returns null.
            msg.arg2 = 0x64;
            handler.dispatchMessage(msg);
            Thread.sleep(1500);

        } catch (IOException | InterruptedException e) {
            // Only I/O errors and interruptions close the port. Null returns for a wrong-size
            // reply leave it open.
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }
            return null;
        }

        // Every field of the result was either read in this call or left at 0 or false because its
        // aux register was not selected.
        return ris;
    }

    /**
     * Lets a polling caller see when `clear()` or `setStopTestConfig(true)` has asked it to stop.
     */
    public boolean isStopTestConfig() {
        return stopTestConfig;
    }

    public void setStopTestConfig(boolean stopTestConfig) {
        this.stopTestConfig = stopTestConfig;
    }
}
