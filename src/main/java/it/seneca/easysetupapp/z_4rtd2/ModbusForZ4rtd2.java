/*
 * Reads, writes and tests the settings of a four-input device over Modbus RTU on a USB serial
 * port, and converts those settings to and from a text format of KEY=value lines under a
 * "[CONFIGURATION]" header. Configuration holds every setting as a small integer code.
 * readConfiguration unpacks the holding registers 35 to 45 into the shared config, and
 * sendConfiguration packs the same bit fields back and writes them one register at a time.
 * readTestConfiguration reads live status, measures and wire values and reports progress through a
 * Handler. Each exchange writes a request, waits 100 ms, then reads the reply. config is null
 * until setConfig or clear runs, so one of them must come before a read or send.
 */
package it.seneca.easysetupapp.z_4rtd2;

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

public class ModbusForZ4rtd2 {

    public static final String TAG = "ModbusForZ4rtd2" ;

    /**
     * Written as the first line by configToString; configurationFromString prefixes every key with
     * the current section line, so only keys that follow a line equal to this header are looked
     * up.
     */
    private static final String LABEL_TITLE = "[CONFIGURATION]" ;
    private static final String LABEL_NOTE = "NOTE" ;
    /**
     * Line separator for both writing and splitting; in notes it is also swapped with "|" so a
     * multi-line note fits on one line.
     */
    private static final String CRLF = "\n" ;
    private static final String MODBUS_BAUD = "MODBUS BAUD" ;
    private static final String MODBUS_ADDRESS = "MODBUS ADDRESS" ;
    private static final String MODBUS_PARITY = "MODBUS PARITY" ;
    private static final String MODBUS_RESPONSE = "MODBUS RESPONSE" ;
    private static final String MODBUS_CONFIGURATION = "MODBUS CONFIGURATION" ;
    private static final String FREQUENCY_INPUT = "FREQUENCY INPUT1" ;
    private static final String FILTER_TYPE_1 = "FILTER TYPE INPUT1" ;
    private static final String FILTER_TYPE_2 = "FILTER TYPE INPUT2" ;
    private static final String FILTER_TYPE_3 = "FILTER TYPE INPUT3" ;
    private static final String FILTER_TYPE_4 = "FILTER TYPE INPUT4" ;
    private static final String THIRD_WIRE_1 = "THIRD WIRE COMPENSATION INPUT1" ;
    private static final String THIRD_WIRE_2 = "THIRD WIRE COMPENSATION INPUT2" ;
    private static final String THIRD_WIRE_3 = "THIRD WIRE COMPENSATION INPUT3" ;
    private static final String THIRD_WIRE_4 = "THIRD WIRE COMPENSATION INPUT4" ;
    private static final String INPUT_TYPE_1 = "INPUT1 TYPE" ;
    private static final String INPUT_TYPE_2 = "INPUT2 TYPE" ;
    private static final String INPUT_TYPE_3 = "INPUT3 TYPE" ;
    private static final String INPUT_TYPE_4 = "INPUT4 TYPE" ;
    private static final String MEASURE_UNIT_INPUT1 = "MEASURE UNIT INPUT1" ;
    private static final String MEASURE_UNIT_INPUT2 = "MEASURE UNIT INPUT2" ;
    private static final String MEASURE_UNIT_INPUT3 = "MEASURE UNIT INPUT3" ;
    private static final String MEASURE_UNIT_INPUT4 = "MEASURE UNIT INPUT4" ;
    private static final String LED_FAIL_1 = "LED FAIL INPUT1" ;
    private static final String LED_FAIL_2 = "LED FAIL INPUT2" ;
    private static final String LED_FAIL_3 = "LED FAIL INPUT3" ;
    private static final String LED_FAIL_4 = "LED FAIL INPUT4" ;
    private static final String FAIL_ACTION_1 = "FAIL ACTION INPUT1" ;
    private static final String FAIL_ACTION_2 = "FAIL ACTION INPUT2" ;
    private static final String FAIL_ACTION_3 = "FAIL ACTION INPUT3" ;
    private static final String FAIL_ACTION_4 = "FAIL ACTION INPUT4" ;
    private static final String FAIL_VAULT_1 = "FAIL VAULT INPUT1" ;
    private static final String FAIL_VAULT_2 = "FAIL VAULT INPUT2" ;
    private static final String FAIL_VAULT_3 = "FAIL VAULT INPUT3" ;
    private static final String FAIL_VAULT_4 = "FAIL VAULT INPUT4" ;
    private static final String FLOATING_POINT_TYPE = "FLOATING POINT TYPE" ;

    /**
     * Written with RESET_CMD once, after sendConfiguration has had all eleven register writes
     * accepted.
     */
    private final int RESET_REG = 29 ;
    private final int RESET_CMD = 0xCCCC ;

    /**
     * Register addresses used by readTestConfiguration: a block read of 5 starting at STATUS_INP,
     * 8 registers of float data from CHAN1_FLOAT_H, and 4 wire registers from CHAN1_WIRE.
     */
    private final int STATUS_INP = 2 ;
    private final int CHAN1_DEC = 3 ;
    private final int CHAN2_DEC = 4 ;
    private final int CHAN3_DEC = 5 ;
    private final int CHAN4_DEC = 6 ;
    private final int CHAN1_FLOAT_H = 7 ;
    private final int CHAN1_FLOAT_L = 8 ;
    private final int CHAN2_FLOAT_H = 9 ;
    private final int CHAN2_FLOAT_L = 10 ;
    private final int CHAN3_FLOAT_H = 11 ;
    private final int CHAN3_FLOAT_L = 12 ;
    private final int CHAN4_FLOAT_H = 13 ;
    private final int CHAN4_FLOAT_L = 14 ;
    private final int CHAN1_WIRE = 16 ;
    private final int CHAN2_WIRE = 17 ;
    private final int CHAN3_WIRE = 18 ;
    private final int CHAN4_WIRE = 19 ;

    /**
     * Holding registers 35 to 45 are contiguous, and sendConfiguration depends on this: it writes
     * its value at index i to ADDR_PARITY + i, so 35 is address/parity, 36 baud/delay, 37 to 40
     * the channel words, 41 aux and 42 to 45 the fail values.
     */
    private final int ADDR_PARITY = 35 ;
    private final int BAUDR_DELAY = 36 ;
    private final int CONFIG_CH1 = 37 ;
    private final int CONFIG_CH2 = 38 ;
    private final int CONFIG_CH3 = 39 ;
    private final int CONFIG_CH4 = 40 ;
    private final int AUX_SETTING = 41 ;
    private final int FAIL_CH1 = 42 ;
    private final int FAIL_CH2 = 43 ;
    private final int FAIL_CH3 = 44 ;
    private final int FAIL_CH4 = 45 ;

    /**
     * Inner class, so an instance needs an outer ModbusForZ4rtd2. Most fields are indexes into the
     * string arrays that configToString uses. For input types, 0 means the channel is disabled and
     * 1 to 4 map to the 2-bit type field. Fields left unset keep these defaults.
     */
    public class Configuration {
        String note = "" ;

        int inputType1 = 1;
        int inputType2 = 1;
        int inputType3 = 1;
        int inputType4 = 1;

        int um1 = 0;
        int um2 = 0;
        int um3 = 0;
        int um4 = 0;

        int threeWire1 = 0;
        int threeWire2 = 0;
        int threeWire3 = 0;
        int threeWire4 = 0;

        int filter1 = 2;
        int filter2 = 2;
        int filter3 = 2;
        int filter4 = 2;

        int ledFail1 = 0;
        int ledFail2 = 0;
        int ledFail3 = 0;
        int ledFail4 = 0;

        int failAction1 = 0;
        int failAction2 = 0;
        int failAction3 = 0;
        int failAction4 = 0;

        int failValue1 = 8500;
        int failValue2 = 8500;
        int failValue3 = 8500;
        int failValue4 = 8500;

        int lineFreq = 0 ;
        int floatPointType = 0 ;

        int modbusConf = 0 ;
        int modAddress = 1 ;
        int modBaud = 3 ;
        int modParity = 0 ;
        int modDelay = 0 ;

        /**
         * Builds a new array on each call, so writing into the result does not change the fields.
         */
        int[] getInputType() {
            return new int[] {inputType1, inputType2, inputType3, inputType4};
        }

        int[] getUM() {
            return new int[] {um1, um2, um3, um4};
        }
    }

    /**
     * Each array is indexed 0 to 3 for inputs 1 to 4 and is filled by readTestConfiguration.
     */
    public class TestConfiguration {
        int[] wireResistance = new int[4] ;
        float[] measure = new float[4] ;
        boolean[] failSensor = new boolean[4] ;
        boolean[] failChannel = new boolean[4] ;
    }

    /**
     * Shared by readConfiguration, which fills it, and sendConfiguration, which reads it; it is
     * null until setConfig or clear runs.
     */
    private Configuration config ;
    private float outValue ;
    private int automatic ;
    private int relay ;

    /**
     * Created lazily by the first getIstance call and reused after that.
     */
    private static ModbusForZ4rtd2 z4rtd2 ;

    private boolean testUpdate = false ;
    /**
     * Set by clear() and changed only through the accessors; readTestConfiguration never checks
     * it.
     */
    private boolean stopTestConfig = false ;

    public static ModbusForZ4rtd2 getIstance() {
        if (z4rtd2 == null)
            z4rtd2 = new ModbusForZ4rtd2() ;

        return z4rtd2 ;
    }

    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Replaces the settings with defaults and raises the stop flag; the flag stays raised until
     * setStopTestConfig(false).
     */
    public void clear() {
        config = new Configuration();
        stopTestConfig = true ;
    }

    public boolean isStopTestConfig() {
        return stopTestConfig;
    }

    public void setStopTestConfig(boolean stopTestConfig) {
        this.stopTestConfig = stopTestConfig;
    }

    /**
     * Gives the device 100 ms to answer before readResponse. An interruption is printed and
     * swallowed, so the wait can be shorter, and the thread's interrupt status is cleared.
     */
    private void sleep() {
        try {
            Thread.sleep(100) ;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line that contains "=" is split at its first "=" only, so a value may itself contain
     * "=". It is stored under section + key: with the section "[CONFIGURATION]", the line "MODBUS
     * BAUD=x" becomes "[CONFIGURATION]MODBUS BAUD". Any line without "=", blank lines included,
     * becomes the new section, so keys after a blank line no longer match. Keys and values are not
     * trimmed, and a duplicate key keeps its last value. Missing keys leave the defaults in place.
     */
    public static Configuration configurationFromString(String config) {
        String section = "" ;
        HashMap<String, String> maps = new HashMap<>() ;
        // A throwaway outer instance is needed only to create the inner Configuration, so parsing
        // never touches the singleton's config.
        ModbusForZ4rtd2 z4rtd2 = new ModbusForZ4rtd2() ;
        Configuration conf = z4rtd2.new Configuration();

        // A "\r" before a line's "\n" is dropped too, so files with CRLF line endings load.
        String configs[] = config.split("\r?" + CRLF);

        for (String cfg : configs) {
            if (cfg.contains("=")) {
                String[] values = cfg.split("=", 2);
                maps.put(section + values[0], values[1]);
            } else {
                section = cfg;
            }
        }

        // A NumberFormatException ends the parse at the first bad number, yet conf is still
        // returned. Fields set before that point keep their parsed values and every later field
        // keeps its default. For example, a non-numeric LED FAIL INPUT1 leaves the fail actions,
        // frequency, Modbus fields, fail values and note at their defaults.
        try {
            if (maps.containsKey(LABEL_TITLE + INPUT_TYPE_1)) {
                conf.inputType1 = Selector.intFromStr(maps.get(LABEL_TITLE + INPUT_TYPE_1));
            }
            if (maps.containsKey(LABEL_TITLE + INPUT_TYPE_2)) {
                conf.inputType2 = Selector.intFromStr(maps.get(LABEL_TITLE + INPUT_TYPE_2));
            }
            if (maps.containsKey(LABEL_TITLE + INPUT_TYPE_3)) {
                conf.inputType3 = Selector.intFromStr(maps.get(LABEL_TITLE + INPUT_TYPE_3));
            }
            if (maps.containsKey(LABEL_TITLE + INPUT_TYPE_4)) {
                conf.inputType4 = Selector.intFromStr(maps.get(LABEL_TITLE + INPUT_TYPE_4));
            }

            if (maps.containsKey(LABEL_TITLE + MEASURE_UNIT_INPUT1)) {
                conf.um1 = Selector.intFromStr(maps.get(LABEL_TITLE + MEASURE_UNIT_INPUT1));
            }
            if (maps.containsKey(LABEL_TITLE + MEASURE_UNIT_INPUT2)) {
                conf.um2 = Selector.intFromStr(maps.get(LABEL_TITLE + MEASURE_UNIT_INPUT2));
            }
            if (maps.containsKey(LABEL_TITLE + MEASURE_UNIT_INPUT3)) {
                conf.um3 = Selector.intFromStr(maps.get(LABEL_TITLE + MEASURE_UNIT_INPUT3));
            }
            if (maps.containsKey(LABEL_TITLE + MEASURE_UNIT_INPUT4)) {
                conf.um4 = Selector.intFromStr(maps.get(LABEL_TITLE + MEASURE_UNIT_INPUT4));
            }

            if (maps.containsKey(LABEL_TITLE + THIRD_WIRE_1)) {
                conf.threeWire1 = Selector.intFromStr(maps.get(LABEL_TITLE + THIRD_WIRE_1));
            }
            if (maps.containsKey(LABEL_TITLE + THIRD_WIRE_2)) {
                conf.threeWire2 = Selector.intFromStr(maps.get(LABEL_TITLE + THIRD_WIRE_2));
            }
            if (maps.containsKey(LABEL_TITLE + THIRD_WIRE_3)) {
                conf.threeWire3 = Selector.intFromStr(maps.get(LABEL_TITLE + THIRD_WIRE_3));
            }
            if (maps.containsKey(LABEL_TITLE + THIRD_WIRE_4)) {
                conf.threeWire4 = Selector.intFromStr(maps.get(LABEL_TITLE + THIRD_WIRE_4));
            }

            if (maps.containsKey(LABEL_TITLE + FILTER_TYPE_1)) {
                conf.filter1 = Selector.intFromStr(maps.get(LABEL_TITLE + FILTER_TYPE_1));
            }
            if (maps.containsKey(LABEL_TITLE + FILTER_TYPE_2)) {
                conf.filter2 = Selector.intFromStr(maps.get(LABEL_TITLE + FILTER_TYPE_2));
            }
            if (maps.containsKey(LABEL_TITLE + FILTER_TYPE_3)) {
                conf.filter3 = Selector.intFromStr(maps.get(LABEL_TITLE + FILTER_TYPE_3));
            }
            if (maps.containsKey(LABEL_TITLE + FILTER_TYPE_4)) {
                conf.filter4 = Selector.intFromStr(maps.get(LABEL_TITLE + FILTER_TYPE_4));
            }

            if (maps.containsKey(LABEL_TITLE + LED_FAIL_1)) {
                // LED fail, fail values, address and response delay are written by configToString
                // as plain %d numbers, so they are parsed with Integer.valueOf. The other fields
                // are written as array text and read back with Selector.intFromStr.
                conf.ledFail1 = Integer.valueOf(maps.get(LABEL_TITLE + LED_FAIL_1));
            }
            if (maps.containsKey(LABEL_TITLE + LED_FAIL_2)) {
                conf.ledFail2 = Integer.valueOf(maps.get(LABEL_TITLE + LED_FAIL_2));
            }
            if (maps.containsKey(LABEL_TITLE + LED_FAIL_3)) {
                conf.ledFail3 = Integer.valueOf(maps.get(LABEL_TITLE + LED_FAIL_3));
            }
            if (maps.containsKey(LABEL_TITLE + LED_FAIL_4)) {
                conf.ledFail4 = Integer.valueOf(maps.get(LABEL_TITLE + LED_FAIL_4));
            }

            if (maps.containsKey(LABEL_TITLE + FAIL_ACTION_1)) {
                conf.failAction1 = Selector.intFromStr(maps.get(LABEL_TITLE + FAIL_ACTION_1));
            }
            if (maps.containsKey(LABEL_TITLE + FAIL_ACTION_2)) {
                conf.failAction2 = Selector.intFromStr(maps.get(LABEL_TITLE + FAIL_ACTION_2));
            }
            if (maps.containsKey(LABEL_TITLE + FAIL_ACTION_3)) {
                conf.failAction3 = Selector.intFromStr(maps.get(LABEL_TITLE + FAIL_ACTION_3));
            }
            if (maps.containsKey(LABEL_TITLE + FAIL_ACTION_4)) {
                conf.failAction4 = Selector.intFromStr(maps.get(LABEL_TITLE + FAIL_ACTION_4));
            }

            if (maps.containsKey(LABEL_TITLE + FREQUENCY_INPUT)) {
                conf.lineFreq = Selector.intFromStr(maps.get(LABEL_TITLE + FREQUENCY_INPUT));
            }
            if (maps.containsKey(LABEL_TITLE + FLOATING_POINT_TYPE)) {
                conf.floatPointType = Selector.intFromStr(maps.get(LABEL_TITLE + FLOATING_POINT_TYPE));
            }
            if (maps.containsKey(LABEL_TITLE + MODBUS_CONFIGURATION)) {
                conf.modbusConf = Selector.intFromStr(maps.get(LABEL_TITLE + MODBUS_CONFIGURATION));
            }
            if (maps.containsKey(LABEL_TITLE + MODBUS_BAUD)) {
                conf.modBaud = Selector.intFromStr(maps.get(LABEL_TITLE + MODBUS_BAUD));
            }
            if (maps.containsKey(LABEL_TITLE + MODBUS_PARITY)) {
                conf.modParity = Selector.intFromStr(maps.get(LABEL_TITLE + MODBUS_PARITY));
            }


            if (maps.containsKey(LABEL_TITLE + FAIL_VAULT_1)) {
                conf.failValue1 = Integer.valueOf(maps.get(LABEL_TITLE + FAIL_VAULT_1));
            }
            if (maps.containsKey(LABEL_TITLE + FAIL_VAULT_2)) {
                conf.failValue2 = Integer.valueOf(maps.get(LABEL_TITLE + FAIL_VAULT_2));
            }
            if (maps.containsKey(LABEL_TITLE + FAIL_VAULT_3)) {
                conf.failValue3 = Integer.valueOf(maps.get(LABEL_TITLE + FAIL_VAULT_3));
            }
            if (maps.containsKey(LABEL_TITLE + FAIL_VAULT_4)) {
                conf.failValue4 = Integer.valueOf(maps.get(LABEL_TITLE + FAIL_VAULT_4));
            }
            if (maps.containsKey(LABEL_TITLE + MODBUS_ADDRESS)) {
                conf.modAddress = Integer.valueOf(maps.get(LABEL_TITLE + MODBUS_ADDRESS));
            }
            if (maps.containsKey(LABEL_TITLE + MODBUS_RESPONSE)) {
                conf.modDelay = Integer.valueOf(maps.get(LABEL_TITLE + MODBUS_RESPONSE));
            }
            if (maps.containsKey(LABEL_TITLE + LABEL_NOTE)) {
                // "|" turns back into a line break, which undoes the replacement made by
                // configToString.
                conf.note = maps.get(LABEL_TITLE + LABEL_NOTE).replace("|", CRLF);
            }

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return conf ;
    }

    /**
     * Writes the header and then one KEY=value line per field in a fixed order. Coded fields
     * become text through Selector.getStringFromArray, using their resource array with the field
     * as the index. The header has no "=", so configurationFromString reads it back as the section
     * name.
     */
    public static String configToString(Context ctx, Configuration config) {
        String result = LABEL_TITLE + CRLF ;

        result += INPUT_TYPE_1 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type, config.inputType1) + CRLF ;
        result += INPUT_TYPE_2 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type, config.inputType2) + CRLF ;
        result += INPUT_TYPE_3 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type, config.inputType3) + CRLF ;
        result += INPUT_TYPE_4 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type, config.inputType4) + CRLF ;

        result += MEASURE_UNIT_INPUT1 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type_UM, config.um1) + CRLF ;
        result += MEASURE_UNIT_INPUT2 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type_UM, config.um2) + CRLF ;
        result += MEASURE_UNIT_INPUT3 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type_UM, config.um3) + CRLF ;
        result += MEASURE_UNIT_INPUT4 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_type_UM, config.um4) + CRLF ;

        result += THIRD_WIRE_1 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_3wire_measure, config.threeWire1) + CRLF ;
        result += THIRD_WIRE_2 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_3wire_measure, config.threeWire2) + CRLF ;
        result += THIRD_WIRE_3 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_3wire_measure, config.threeWire3) + CRLF ;
        result += THIRD_WIRE_4 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_3wire_measure, config.threeWire4) + CRLF ;

        // There is a single frequency for all inputs; sendConfiguration packs it into every
        // channel word.
        result += FREQUENCY_INPUT + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_line_frequency, config.lineFreq) + CRLF ;

        result += FILTER_TYPE_1 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_filtering, config.filter1) + CRLF ;
        result += FILTER_TYPE_2 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_filtering, config.filter2) + CRLF ;
        result += FILTER_TYPE_3 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_filtering, config.filter3) + CRLF ;
        result += FILTER_TYPE_4 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_filtering, config.filter4) + CRLF ;

        result += LED_FAIL_1 + "=" + String.format(Locale.getDefault(), "%d", config.ledFail1) + CRLF ;
        result += LED_FAIL_2 + "=" + String.format(Locale.getDefault(), "%d", config.ledFail2) + CRLF ;
        result += LED_FAIL_3 + "=" + String.format(Locale.getDefault(), "%d", config.ledFail3) + CRLF ;
        result += LED_FAIL_4 + "=" + String.format(Locale.getDefault(), "%d", config.ledFail4) + CRLF ;

        result += FAIL_ACTION_1 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_fail_event, config.failAction1) + CRLF ;
        result += FAIL_ACTION_2 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_fail_event, config.failAction2) + CRLF ;
        result += FAIL_ACTION_3 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_fail_event, config.failAction3) + CRLF ;
        result += FAIL_ACTION_4 + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_input_fail_event, config.failAction4) + CRLF ;

        result += FAIL_VAULT_1 + "=" + String.format(Locale.getDefault(), "%d", config.failValue1) + CRLF ;
        result += FAIL_VAULT_2 + "=" + String.format(Locale.getDefault(), "%d", config.failValue2) + CRLF ;
        result += FAIL_VAULT_3 + "=" + String.format(Locale.getDefault(), "%d", config.failValue3) + CRLF ;
        result += FAIL_VAULT_4 + "=" + String.format(Locale.getDefault(), "%d", config.failValue4) + CRLF ;

        result += FLOATING_POINT_TYPE + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_floating_point_type, config.floatPointType) + CRLF ;
        result += MODBUS_CONFIGURATION + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_modbus_config, config.modbusConf) + CRLF ;

        result += MODBUS_ADDRESS + "=" + String.format(Locale.getDefault(), "%d", config.modAddress) + CRLF ;
        result += MODBUS_BAUD + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_new_baud_rate, config.modBaud) + CRLF ;
        result += MODBUS_PARITY + "=" + Selector.getStringFromArray(ctx, R.array.z4rtd2_parity_bit, config.modParity) + CRLF ;
        result += MODBUS_RESPONSE + "=" + String.format(Locale.getDefault(), "%d", config.modDelay) + CRLF ;

        // An empty note writes no NOTE line, so a later parse keeps note as "".
        if (config.note.length() > 0) {
            result += LABEL_NOTE + "=" + config.note.replace(CRLF, "|") + CRLF;
        }
        return result ;
    }

    /**
     * Runs four block reads, each one a request, a 100 ms wait and a count check on the reply. A
     * wrong count returns false, and the fields decoded from earlier blocks stay overwritten, so
     * config can be left partly updated. An IOException closes the port and also returns false.
     */
    public boolean readConfiguration(UsbSerialPort port) {
        try {
            byte[] cmd = ModbusRTU.readMultipleReg(ADDR_PARITY, 2) ;
            port.write(cmd, 50) ;
            sleep() ;

            byte[] resp = ModbusRTU.readResponse(port) ;
            int[] values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 2) {
                Log.d(TAG, String.format(Locale.getDefault(), "Fail to read regigister %d -> %d", ADDR_PARITY, 2)) ;
                return false ;
            }

            // address & parity, baud & delay
            config.modAddress = (values[0] & 0xFF00) >> 8 ;
            // The high byte is the address and the low byte the parity. For example, 0x0102 gives
            // address 1 and parity 2. Register 36 splits the same way into baud and delay.
            config.modParity = values[0] & 0xFF ;
            config.modBaud = (values[1] & 0xFF00) >> 8 ;
            config.modDelay = values[1] & 0xFF ;

            // general configuration of the four channels
            cmd = ModbusRTU.readMultipleReg(CONFIG_CH1, 4) ;
            port.write(cmd, 50) ;
            sleep() ;

            resp = ModbusRTU.readResponse(port) ;
            values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 4) {
                Log.d(TAG, String.format(Locale.getDefault(), "Fail to read regigister %d -> %d", CONFIG_CH1, 4)) ;
                return false ;
            }

            // Ch1 general configuration
            config.lineFreq = (values[0] & 0x08) >> 3 ;
            // Channel word layout: bits 2-0 filter, bit 3 line frequency (taken only from channel
            // 1's word), bit 4 three-wire, bit 5 unit, bits 7-6 input type minus one. For example,
            // 0xD2 gives filter 2, frequency 0, three-wire 1, unit 0 and type 3+1=4.
            config.filter1 = (values[0] & 0x07) ;
            config.threeWire1 = (values[0] & 0x10) >> 4 ;
            config.um1 = (values[0] & 0x20) >> 5 ;
            // Always 1 to 4 at this point; the aux read below may still change it to 0.
            config.inputType1 = ((values[0] & 0xC0) >> 6) + 1 ;

            // Ch2 general configuration
            config.filter2 = (values[1] & 0x07) ;
            config.threeWire2 = (values[1] & 0x10) >> 4 ;
            config.um2 = (values[1] & 0x20) >> 5 ;
            config.inputType2 = ((values[1] & 0xC0) >> 6) + 1 ;

            // Ch3 general configuration
            config.filter3 = (values[2] & 0x07) ;
            config.threeWire3 = (values[2] & 0x10) >> 4 ;
            config.um3 = (values[2] & 0x20) >> 5 ;
            config.inputType3 = ((values[2] & 0xC0) >> 6) + 1 ;

            // Ch4 general configuration
            config.filter4 = (values[3] & 0x07) ;
            config.threeWire4 = (values[3] & 0x10) >> 4 ;
            config.um4 = (values[3] & 0x20) >> 5 ;
            config.inputType4 = ((values[3] & 0xC0) >> 6) + 1 ;

            // aux register
            cmd = ModbusRTU.readMultipleReg(AUX_SETTING, 1) ;
            // The aux register must be read after the channel words, because its disable bits
            // override the types decoded there.
            port.write(cmd, 50) ;
            sleep() ;

            resp = ModbusRTU.readResponse(port) ;
            values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 1) {
                Log.d(TAG, String.format(Locale.getDefault(), "Fail to read regigister %d -> %d", AUX_SETTING, 1)) ;
                return false ;
            }

            // Aux layout: bit 15 floating point type, bits 7-4 disable inputs 1 to 4, bits 3-0
            // fail action of inputs 1 to 4 (input 1 in bit 3). For example, 0x8048 gives float
            // type 1, input 2 disabled and fail action 1 for input 1.
            config.floatPointType = (values[0] & 0x8000) >> 15 ;

            config.failAction1 = (values[0] & 0x08) >> 3 ;
            config.failAction2 = (values[0] & 0x04) >> 2 ;
            config.failAction3 = (values[0] & 0x02) >> 1 ;
            config.failAction4 = values[0] & 0x01 ;

            // a set channel-disable bit means input type 0
            if ((values[0] & 0x80) != 0) {
                config.inputType1 = 0 ;
            }
            if ((values[0] & 0x40) != 0) {
                config.inputType2 = 0 ;
            }
            if ((values[0] & 0x20) != 0) {
                config.inputType3 = 0 ;
            }
            if ((values[0] & 0x10) != 0) {
                config.inputType4 = 0 ;
            }

            // fail values
            cmd = ModbusRTU.readMultipleReg(FAIL_CH1, 4) ;
            port.write(cmd, 50) ;
            sleep() ;

            resp = ModbusRTU.readResponse(port) ;
            values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 4) {
                Log.d(TAG, String.format(Locale.getDefault(), "Fail to read regigister %d -> %d", FAIL_CH1, 4)) ;
                return false ;
            }

            // The cast reads each register as signed 16 bits: a raw 0xFFFF becomes -1, while the
            // default 8500 (0x2134) stays 8500.
            config.failValue1 = (short) values[0] ;
            config.failValue2 = (short) values[1] ;
            config.failValue3 = (short) values[2] ;
            config.failValue4 = (short) values[3] ;

            return true ;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }

        }
        return false ;
    }

    /**
     * Packs config into eleven register values using the same layouts readConfiguration decodes,
     * then writes them one by one. Fail values go through a short cast, so a number outside
     * -32768..32767 wraps: 40000 is sent as -25536.
     */
    public boolean sendConfiguration(UsbSerialPort port) {
        try {
            // Index i is written to register ADDR_PARITY + i, so this array must follow the order
            // of registers 35 to 45.
            int[] values = new int[11] ;

            // ADDR & PARITY
            values[0] = config.modAddress << 8 ;
            // Address 5 with parity 1 gives 0x0501. Parity and delay must stay below 256, or they
            // carry into the high byte.
            values[0] += config.modParity ;

            //BAUD & DELAY
            values[1] = config.modBaud << 8 ;
            values[1] += config.modDelay ;

            // GENERAL CH1
            values[2] = 0;
            // This is the inverse of the read decode, so types 1 to 4 go into bits 7-6 as 0 to 3;
            // type 0 (disabled through the aux register) leaves them 0.
            values[2] += (config.inputType1 == 0 ? 0 : config.inputType1 - 1) * 0x40 ;
            // The sum only works if unit, three-wire and frequency are 0 or 1 and filter is 0 to
            // 7; larger values spill into the neighbouring bits. For example, type 4, unit 0,
            // three-wire 1, frequency 0 and filter 2 give 3*0x40 + 0x10 + 2 = 0xD2, the same word
            // as in the decode example.
            values[2] += config.um1 * 0x20 ;
            values[2] += config.threeWire1 * 0x10 ;
            values[2] += config.lineFreq * 0x08 ;
            values[2] += config.filter1 ;

            // GENERAL CH2
            values[3] = 0;
            values[3] += (config.inputType2 == 0 ? 0 : config.inputType2 - 1) * 0x40 ;
            values[3] += config.um2 * 0x20 ;
            values[3] += config.threeWire2 * 0x10 ;
            // The same frequency bit is written into every channel word, although reading takes it
            // only from channel 1.
            values[3] += config.lineFreq * 0x08 ;
            values[3] += config.filter2 ;

            // GENERAL CH3
            values[4] = 0;
            values[4] += (config.inputType3 == 0 ? 0 : config.inputType3 - 1) * 0x40 ;
            values[4] += config.um3 * 0x20 ;
            values[4] += config.threeWire3 * 0x10 ;
            values[4] += config.lineFreq * 0x08 ;
            values[4] += config.filter3 ;

            // GENERAL CH4
            values[5] = 0;
            values[5] += (config.inputType4 == 0 ? 0 : config.inputType4 - 1) * 0x40 ;
            values[5] += config.um4 * 0x20 ;
            values[5] += config.threeWire4 * 0x10 ;
            values[5] += config.lineFreq * 0x08 ;
            values[5] += config.filter4 ;

            // AUX
            values[6] = config.floatPointType * 0x8000;
            // Float type 1 with input 2 disabled and fail action 1 on input 1 gives 0x8000 + 0x40
            // + 0x08 = 0x8048.
            values[6] += config.inputType1 == 0 ? 0x80 : 0x00 ;
            values[6] += config.inputType2 == 0 ? 0x40 : 0x00 ;
            values[6] += config.inputType3 == 0 ? 0x20 : 0x00;
            values[6] += config.inputType4 == 0 ? 0x10 : 0x00 ;
            values[6] += config.failAction1 * 0x08 ;
            values[6] += config.failAction2 * 0x04 ;
            values[6] += config.failAction3 * 0x02 ;
            values[6] += config.failAction4 ;

            // FAIL CH1
            values[7] = (short) config.failValue1;

            // FAIL CH2
            values[8] = (short) config.failValue2;

            // FAIL CH3
            values[9] = (short) config.failValue3;

            // FAIL CH4
            values[10] = (short) config.failValue4;

            // Each write is checked against its reply before the next one. The first failure
            // returns false, and the registers already written stay changed on the device.
            for (int idx = 0 ; idx < values.length ; idx++) {
                byte[] cmd = ModbusRTU.writeSingleReg(ADDR_PARITY + idx, values[idx]) ;
                port.write(cmd, 50) ;
                sleep() ;

                byte[] resp = ModbusRTU.readResponse(port) ;

                if (!ModbusRTU.checkResponse(cmd, resp)) {
                    return false ;
                }
            }
            // Its reply is neither read nor checked, so true means that the eleven register writes
            // were accepted.
            port.write(ModbusRTU.writeSingleReg(RESET_REG, RESET_CMD), 50) ;

            return true ;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }

        }
        return false ;
    }

    /**
     * Reads the status word, the aux word, four floats and four wire values, reporting 0, 25, 50,
     * 75 and 100 percent in arg2. Any wrong reply length returns null; config is neither read nor
     * changed.
     */
    public TestConfiguration readTestConfiguration(UsbSerialPort port, Handler currentThreadHandler) {
        TestConfiguration testConf = new TestConfiguration() ;
        // One Message is reused for every step. dispatchMessage runs the handler at once on the
        // calling thread rather than queuing it, so each arg2 value is seen before the next one is
        // set.
        Message msg = currentThreadHandler.obtainMessage();
        msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG ;

        try {
            // Read status input, temperature and resistance
            msg.arg2 = 0;
            currentThreadHandler.dispatchMessage(msg);

            //read status input
            byte[] cmd = ModbusRTU.readMultipleReg(STATUS_INP, 5) ;
            port.write(cmd, 50) ;
            sleep() ;

            byte[] resp = ModbusRTU.readResponse(port) ;
            int[] values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 5) {
                return null ;
            }

            // The 5-register read covers registers 2 to 6, but only the status word is used: bits
            // 15-12 are the channel fail flags for inputs 1 to 4 and bits 11-8 the sensor fail
            // flags.
            testConf.failChannel[0] = (values[0] & 0x8000) != 0 ;
            testConf.failChannel[1] = (values[0] & 0x4000) != 0 ;
            testConf.failChannel[2] = (values[0] & 0x2000) != 0 ;
            testConf.failChannel[3] = (values[0] & 0x1000) != 0 ;
            testConf.failSensor[0] = (values[0] & 0x0800) != 0 ;
            testConf.failSensor[1] = (values[0] & 0x0400) != 0 ;
            testConf.failSensor[2] = (values[0] & 0x0200) != 0 ;
            testConf.failSensor[3] = (values[0] & 0x0100) != 0 ;

            // Read aux register
            msg.arg2 = 25;
            currentThreadHandler.dispatchMessage(msg);

            cmd = ModbusRTU.readMultipleReg(AUX_SETTING, 1) ;
            port.write(cmd, 50) ;
            sleep() ;

            resp = ModbusRTU.readResponse(port) ;
            values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 1) {
                return null ;
            }

            // The same bit 15 that readConfiguration calls floatPointType chooses the word order
            // for getFloat. It is read fresh here, so the test does not need an earlier
            // readConfiguration.
            boolean littleEndian = (values[0] & 0x8000) != 0 ;

            // Read the float measures of the four inputs
            msg.arg2 = 50;
            currentThreadHandler.dispatchMessage(msg);

            // Registers 7 to 14 hold four floats of two registers each, 16 bytes in all; input i
            // starts at byte 4*i.
            cmd = ModbusRTU.readMultipleReg(CHAN1_FLOAT_H, 8) ;
            port.write(cmd, 50) ;
            sleep() ;

            resp = ModbusRTU.readResponse(port) ;
            byte[] measureBytes = ModbusRTU.getByteFromResponse(cmd, resp) ;
            if (measureBytes.length != 16) {
                return null ;
            }

            testConf.measure[0] = ModbusRTU.getFloat(measureBytes, 0, littleEndian) ;
            testConf.measure[1] = ModbusRTU.getFloat(measureBytes, 4, littleEndian) ;
            testConf.measure[2] = ModbusRTU.getFloat(measureBytes, 8, littleEndian) ;
            testConf.measure[3] = ModbusRTU.getFloat(measureBytes, 12, littleEndian) ;

            msg.arg2 = 75;
            currentThreadHandler.dispatchMessage(msg);

            // Registers 16 to 19 are copied raw, one per input.
            cmd = ModbusRTU.readMultipleReg(CHAN1_WIRE, 4) ;
            port.write(cmd, 50) ;
            sleep() ;

            resp = ModbusRTU.readResponse(port) ;
            values = ModbusRTU.valuteResponse(cmd, resp) ;
            if (values.length != 4) {
                return null ;
            }

            System.arraycopy(values, 0, testConf.wireResistance, 0, values.length);

            msg.arg2 = 100;
            currentThreadHandler.dispatchMessage(msg);

            // A 1.5 s pause follows the 100 percent report. If it is interrupted, the catch closes
            // the port and null is returned even though every read succeeded.
            Thread.sleep(1500) ;
            return testConf ;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            try {
                port.close();
            } catch (IOException e1) {
                Log.d(TAG, "Port already close");
            }
        }

        return null ;
    }
}
