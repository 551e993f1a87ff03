/*
 * Keeps one energy-meter configuration in memory, moves it between the device and a key=value text
 * form, and reads live measurements over a Modbus RTU link on a USB serial port. One lazily
 * created shared instance owns the current Configuration. readConfiguration fills that
 * Configuration from device registers and sendConfiguration writes it back. configToString and
 * stringToConfig turn a Configuration into text and back. Every device exchange builds a request
 * frame with ModbusRTU, writes it, reads the reply and returns false or null at the first reply of
 * the wrong size or content. On an IOException the port is closed. Ratios and scales are kept as
 * longs multiplied by 1000, and power coefficients by 100000, then turned back into floats on the
 * wire.
 */
package it.seneca.easysetupapp.s203ta_rc_d;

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

public class ModbusForS203TA_RC_D {

    public static final String TAG = "ModbusForS203TA-D";
    /**
     * These strings are the keys on the left of each key=value line. configToString writes them
     * and stringToConfig looks them up, so changing one makes text saved under the old key load as
     * defaults.
     */
    public static final String CUT_OFF_CURRENT = "CUT OFF CURRENT";
    public static final String TA_ENABLE = "TA ENABLED";
    public static final String TV_ENABLE = "TV ENABLED";
    public static final String FREQUENCY_COMP = "FREQUENCY COMP ENABLED";
    public static final String POWER_TYPE = "POWER TYPE";
    public static final String OUTPUT_TYPE = "OUTPUT TYPE";
    public static final String RETRANSMITTED = "RETRANSMITTED";
    public static final String PHASE_RETRANSMITTED = "PHASE RETRANSMITTED";
    public static final String INPUT_MIN = "INPUT MIN";
    public static final String INPUT_MAX = "INPUT MAX";
    public static final String OUTPUT_MIN = "OUTPUT MIN";
    public static final String OUTPUT_MAX = "OUTPUT MAX";
    public static final String NETWORK_FREQUENCY = "NETWORK FREQUENCY";
    public static final String DEMAND_TIME = "DEMAND TIME";
    public static final String MODBUS_ADDRESS = "MODBUS ADDRESS";
    public static final String MODBUS_PARITY = "MODBUS PARITY";
    public static final String MODBUS_BAUD = "MODBUS BAUD";
    public static final String MODBUS_RESPONSE = "MODBUS RESPONSE";
    public static final String MODBUS_STOP_BITS = "MODBUS STOP BITS";
    public static final String TA_RATIO = "TA RATIO";
    public static final String TV_RATIO = "TV RATIO";
    public static final String ENERGY_RATIO = "ENERGY RATIO";
    public static final String REACTIVE_ENERGY_RATIO = "REACTIVE ENERGY RATIO";
    public static final String REINIT_COUNTER = "REINIT COUNTER";
    public static final String INIT_COUNTER_TYPE = "INIT COUNTER TYPE";
    public static final String DIGITAL_OUTPUT_FUNCTION = "DIGITAL OUTPUT FUNCTION";
    public static final String DIGITAL_OUTPUT_PHASE = "DIGITAL OUTPUT PHASE";
    public static final String DIGITAL_OUTPUT_LOGIC = "DIGITAL OUTPUT LOGIC";
    public static final String DIGITAL_OUTPUT_ENERGY_RATIO = "DIGITAL OUTPUT ENERGY RATIO";
    public static final String DIGITAL_OUTPUT_COUNTER = "DIGITAL OUTPUT COUNTER";
    public static final String POSITIVE_COUNTER_PHASE_A = "POSITIVE COUNTER PHASE A";
    public static final String NEGATIVE_COUNTER_PHASE_A = "NEGATIVE COUNTER PHASE A";
    public static final String POSITIVE_COUNTER_PHASE_B = "POSITIVE COUNTER PHASE B";
    public static final String NEGATIVE_COUNTER_PHASE_B = "NEGATIVE COUNTER PHASE B";
    public static final String POSITIVE_COUNTER_PHASE_C = "POSITIVE COUNTER PHASE C";
    public static final String NEGATIVE_COUNTER_PHASE_C = "NEGATIVE COUNTER PHASE C";
    public static final String POSITIVE_REACTIVE_COUNTER_PHASE_A = "POSITIVE REACTIVE COUNTER PHASE A";
    public static final String NEGATIVE_REACTIVE_COUNTER_PHASE_A = "NEGATIVE REACTIVE COUNTER PHASE A";
    public static final String POSITIVE_REACTIVE_COUNTER_PHASE_B = "POSITIVE REACTIVE COUNTER PHASE B";
    public static final String NEGATIVE_REACTIVE_COUNTER_PHASE_B = "NEGATIVE REACTIVE COUNTER PHASE B";
    public static final String POSITIVE_REACTIVE_COUNTER_PHASE_C = "POSITIVE REACTIVE COUNTER PHASE C";
    public static final String NEGATIVE_REACTIVE_COUNTER_PHASE_C = "NEGATIVE REACTIVE COUNTER PHASE C";
    public static final String USER_TARATURE_V_PHASE_A = "USER TARATURE V PHASE A";
    public static final String USER_TARATURE_A_PHASE_A = "USER TARATURE A PHASE A";
    public static final String USER_TARATURE_V_PHASE_B = "USER TARATURE V PHASE B";
    public static final String USER_TARATURE_A_PHASE_B = "USER TARATURE A PHASE B";
    public static final String USER_TARATURE_V_PHASE_C = "USER TARATURE V PHASE C";
    public static final String USER_TARATURE_A_PHASE_C = "USER TARATURE A PHASE C";
    public static final String BLOCK_ENERGY = "BLOCK ENERGY";
    public static final String PASSWORD_ENABLED = "PASSWORD ENABLED";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String DISPLAY_MODE = "DISPLAY MODE";
    public static final String S203_MODEL = "S203 MODEL";
    public static final String ROGOWSKI_PROBE = "ROGOWSKI PROBE";

    /**
     * Created on the first getIstance call and then reused; clear resets its contents but never
     * replaces the instance itself.
     */
    private static ModbusForS203TA_RC_D istance = null;
    /**
     * Header lines contain no '=', so stringToConfig skips them when parsing.
     */
    public static final String LABEL_TITLE = "[CONFIGURATION]";
    public static final String LABEL_TITLE2 = "[GENERALE]";
    public static final String LABEL_NOTE = "NOTE";
    public static final String CRLF = "\n";
    /**
     * Starts true and clear sets it back to true; it is only read and written through the two
     * accessors below.
     */
    private boolean stopTestConfig=true;
    public boolean resetEnergyCounters = false;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static ModbusForS203TA_RC_D getIstance() {
        if (istance == null) {
            istance = new ModbusForS203TA_RC_D();
        }
        return istance;
    }

    /**
     * Holds the defaults from the Configuration constructor until readConfiguration, setConfig or
     * clear changes it.
     */
    private Configuration config = new Configuration();

    public Configuration getConfig() {
        return config;
    }

    /**
     * Stores the reference it is given, so later readConfiguration calls change the caller's
     * object in place.
     */
    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Replaces the working configuration with a fresh default one and sets stopTestConfig back to
     * true; the singleton itself stays the same.
     */
    public void clear() {
        config = new Configuration();
        stopTestConfig=true;
    }

    public boolean isStopTestConfig() {
        return stopTestConfig;
    }

    public void setStopTestConfig(boolean stopTestConfig) {
        this.stopTestConfig = stopTestConfig;
    }

    /**
     * Builds one key=value line per field and adds the note section only when a note exists.
     * Enumerated fields are written through Selector.getStringFromArray with their resource array
     * and stored index, and booleans through Selector.booleanToString. stringToConfig reads them
     * back with Selector.intFromStr and Selector.booleanFromStr, so the two pairs must stay
     * inverse. Scaled numbers are written raw, e.g. a TA ratio of 5.0 appears as TA RATIO=5000.
     */
    public static String configToString(Context context, Configuration config) {
        String strConfig;
        // The order of the lines only affects how the text reads; stringToConfig collects them
        // into a map, so it does not depend on their order.
        strConfig = LABEL_TITLE + CRLF;
        strConfig += TA_ENABLE + "=" + Selector.booleanToString(context, config.taPresent) + CRLF;
        strConfig += TA_RATIO + "=" + config.taCoefficent + CRLF;
        strConfig += TV_ENABLE + "=" + Selector.booleanToString(context, config.tvPresent) + CRLF;
        strConfig += TV_RATIO + "=" + config.tvCoefficent + CRLF;

        strConfig += FREQUENCY_COMP + "=" + Selector.booleanToString(context, config.compesationPowerSupply) + CRLF;
        strConfig += PHASE_RETRANSMITTED + "=" + Selector.getStringFromArray(context, R.array.s203_output_phase, config.outputPhase) + CRLF;

        strConfig += RETRANSMITTED + "=" + Selector.getStringFromArray(context, R.array.s203_output_dimension, config.outputDimension) + CRLF;
        strConfig += POWER_TYPE + "=" + Selector.getStringFromArray(context, R.array.s203_connections, config.insertionType) + CRLF;
        strConfig += OUTPUT_TYPE + "=" + Selector.getStringFromArray(context, R.array.s203_output_type, config.outputType) + CRLF;
        strConfig += INPUT_MIN + "=" + config.rescalingStartScaleInput + CRLF;
        strConfig += INPUT_MAX + "=" + config.rescalingEndScaleInput + CRLF;
        strConfig += OUTPUT_MIN + "=" + config.rescalingStartScaleOutput + CRLF;
        strConfig += OUTPUT_MAX + "=" + config.rescalingEndScaleOutput + CRLF;
        strConfig += NETWORK_FREQUENCY + "=" + Selector.getStringFromArray(context, R.array.s203_compensation_fluctuations, config.compensationFreq) + CRLF;
        strConfig += DEMAND_TIME + "=" + config.timeEvalutationPower + CRLF;
        strConfig += INIT_COUNTER_TYPE + "=" + Selector.getStringFromArray(context, R.array.s203_initializaton_type, config.reinitializationType) + CRLF;

        strConfig += MODBUS_ADDRESS + "=" + config.modbusAddress + CRLF;
        strConfig += MODBUS_BAUD + "=" + Selector.getStringFromArray(context, R.array.s203_baud_rate, config.modbusBaudRate) + CRLF;
        strConfig += MODBUS_PARITY + "=" + Selector.getStringFromArray(context, R.array.s203_parity_bit, config.modbusParity) + CRLF;
        strConfig += MODBUS_RESPONSE + "=" + config.modbusResponse + CRLF;
        strConfig += MODBUS_STOP_BITS + "=" + Selector.getStringFromArray(context, R.array.s203_stop_bit, config.modbusStop) + CRLF;

        strConfig += ENERGY_RATIO + "=" + config.activePowerCoefficient + CRLF;
        strConfig += REACTIVE_ENERGY_RATIO + "=" + config.reactivePowerCoefficient + CRLF;
        strConfig += REINIT_COUNTER + "=" + Selector.booleanToString(context, config.reinitializationCounters) + CRLF;
        strConfig += DIGITAL_OUTPUT_FUNCTION + "=" + Selector.getStringFromArray(context, R.array.s203_digital_output_function, config.digitalOutputFunction) + CRLF;
        strConfig += DIGITAL_OUTPUT_PHASE + "=" + Selector.getStringFromArray(context, R.array.s203_digital_output_phase, config.digitalOutputPhase) + CRLF;
        strConfig += DIGITAL_OUTPUT_LOGIC + "=" + Selector.getStringFromArray(context, R.array.s203_digital_output_logic, config.digitalOutputLogic) + CRLF;
        strConfig += DIGITAL_OUTPUT_ENERGY_RATIO + "=" + config.digitalOutputEnergyRatio + CRLF;
        strConfig += DIGITAL_OUTPUT_COUNTER + "=" + Selector.getStringFromArray(context, R.array.s203_digital_output_counter, config.digitalOutputCounter) + CRLF;

        // String.valueOf writes the literal "true" or "false" instead of a localized word, which
        // matches the equals check stringToConfig uses for this key.
        strConfig += BLOCK_ENERGY + "=" + String.valueOf(config.blockEnergy) + CRLF;

        strConfig += PASSWORD_ENABLED + "=" + Selector.booleanToString(context, config.passwordEnabled) + CRLF;
        strConfig += LANGUAGE + "=" + Selector.getStringFromArray(context, R.array.s203_language, config.language) + CRLF;
        strConfig += DISPLAY_MODE + "=" + Selector.getStringFromArray(context, R.array.s203_display_mode_U, config.displayMode) + CRLF;

        strConfig += POSITIVE_COUNTER_PHASE_A + "=" + config.positiveCounterPhaseA + CRLF;
        strConfig += NEGATIVE_COUNTER_PHASE_A + "=" + config.negativeCounterPhaseA + CRLF;
        strConfig += POSITIVE_COUNTER_PHASE_B + "=" + config.positiveCounterPhaseB + CRLF;
        strConfig += NEGATIVE_COUNTER_PHASE_B + "=" + config.negativeCounterPhaseB + CRLF;
        strConfig += POSITIVE_COUNTER_PHASE_C + "=" + config.positiveCounterPhaseC + CRLF;
        strConfig += NEGATIVE_COUNTER_PHASE_C + "=" + config.negativeCounterPhaseC + CRLF;
        strConfig += POSITIVE_REACTIVE_COUNTER_PHASE_A + "=" + config.positiveReactiveCounterPhaseA + CRLF;
        strConfig += NEGATIVE_REACTIVE_COUNTER_PHASE_A + "=" + config.negativeReactiveCounterPhaseA + CRLF;
        strConfig += POSITIVE_REACTIVE_COUNTER_PHASE_B + "=" + config.positiveReactiveCounterPhaseB + CRLF;
        strConfig += NEGATIVE_REACTIVE_COUNTER_PHASE_B + "=" + config.negativeReactiveCounterPhaseB + CRLF;
        strConfig += POSITIVE_REACTIVE_COUNTER_PHASE_C + "=" + config.positiveReactiveCounterPhaseC + CRLF;
        strConfig += NEGATIVE_REACTIVE_COUNTER_PHASE_C + "=" + config.negativeReactiveCounterPhaseC + CRLF;


        strConfig += USER_TARATURE_V_PHASE_A + "=" + config.voltageInputCoefA + CRLF;
        strConfig += USER_TARATURE_V_PHASE_B + "=" + config.voltageInputCoefB + CRLF;
        strConfig += USER_TARATURE_V_PHASE_C + "=" + config.voltageInputCoefC + CRLF;
        strConfig += USER_TARATURE_A_PHASE_A + "=" + config.currentInputCoefA + CRLF;
        strConfig += USER_TARATURE_A_PHASE_B + "=" + config.currentInputCoefB + CRLF;
        strConfig += USER_TARATURE_A_PHASE_C + "=" + config.currentInputCoefC + CRLF;
        strConfig += CUT_OFF_CURRENT + "=" + config.cutOffCurrent + CRLF;

        strConfig += S203_MODEL + "=" + Selector.getStringFromArray(context, R.array.s203_models, config.s203_model) + CRLF;
        strConfig += ROGOWSKI_PROBE + "=" + Selector.getStringFromArray(context, R.array.s203_rogosky_end_scale, config.rogowskiProbe) + CRLF;

        // Newlines inside the note become '|' so the whole note stays on one line. stringToConfig
        // turns each '|' back into a newline, so a '|' typed by the user comes back as a line
        // break.
        if (config.note.length() > 0) {
            strConfig += LABEL_TITLE2 + CRLF;
            strConfig += LABEL_NOTE + "=" + config.note.replace(CRLF, "|") + CRLF;
        }
        // Logs the full text at debug level before returning it.
        Log.d("S203TA-D", strConfig);
        return strConfig;
    }

    /**
     * Starts from a default Configuration and overwrites only the keys found in the text, so any
     * missing key keeps its default value.
     */
    public static Configuration stringToConfig(String readConfig) {


        // Configuration is an inner (non-static) class, so a throwaway outer instance is needed to
        // create one from this static method.
        Configuration out = (new ModbusForS203TA_RC_D()).new Configuration();

        // The text is split on "\n" only; a "\r" before it stays at the end of the value and would
        // make the number parsers below fail.
        String[] lines = readConfig.split(CRLF);
        HashMap<String, String> map = new HashMap<>();
        for (String line : lines) {
            // Lines without '=' are skipped, which drops headers such as [CONFIGURATION]. The
            // limit of 2 keeps any later '=' in the value, e.g. "NOTE=a=b" maps NOTE to "a=b". For
            // a repeated key, the last line wins.
            if (line.contains("=")) {
                String elem[] = line.split("=", 2);
                map.put(elem[0], elem[1]);
            }
        }

        // Every field is parsed inside one try block. The first malformed number stops the rest:
        // fields assigned before it keep their parsed values, later ones keep their defaults, and
        // the partly filled object is still returned. For example, TA RATIO=abc leaves TV RATIO
        // and every key parsed after it at their defaults.
        try {
            if (map.containsKey(TA_ENABLE)) out.taPresent = booleanFromStr(map.get(TA_ENABLE));
            if (map.containsKey(TV_ENABLE)) out.tvPresent = booleanFromStr(map.get(TV_ENABLE));
            if (map.containsKey(FREQUENCY_COMP)) out.compesationPowerSupply = booleanFromStr(map.get(FREQUENCY_COMP));
            if (map.containsKey(PASSWORD_ENABLED)) out.passwordEnabled = booleanFromStr(map.get(PASSWORD_ENABLED));
            if (map.containsKey(REINIT_COUNTER)) out.reinitializationCounters = booleanFromStr(map.get(REINIT_COUNTER));
            // Only the exact text "true" gives true; any other value, including a localized word,
            // gives false.
            if (map.containsKey(BLOCK_ENERGY)) out.blockEnergy = String.valueOf(true).equals(map.get(BLOCK_ENERGY));

            // Integer.valueOf rejects surrounding spaces and decimals, so "15" parses but " 15" or
            // "15.0" throws.
            if (map.containsKey(DEMAND_TIME)) out.timeEvalutationPower = Integer.valueOf(map.get(DEMAND_TIME));
            if (map.containsKey(MODBUS_ADDRESS)) out.modbusAddress = Integer.valueOf(map.get(MODBUS_ADDRESS));
            if (map.containsKey(MODBUS_RESPONSE)) out.modbusResponse = Integer.valueOf(map.get(MODBUS_RESPONSE));


            // These expect the scaled integer form that configToString writes, e.g. "600000" for
            // an input end scale of 600.0.
            if (map.containsKey(TA_RATIO)) out.taCoefficent = Long.parseLong(map.get(TA_RATIO));
            if (map.containsKey(TV_RATIO)) out.tvCoefficent = Long.parseLong(map.get(TV_RATIO));
            if (map.containsKey(INPUT_MIN)) out.rescalingStartScaleInput = Long.parseLong(map.get(INPUT_MIN));
            if (map.containsKey(INPUT_MAX)) out.rescalingEndScaleInput = Long.parseLong(map.get(INPUT_MAX));
            if (map.containsKey(OUTPUT_MIN)) out.rescalingStartScaleOutput = Long.parseLong(map.get(OUTPUT_MIN));
            if (map.containsKey(OUTPUT_MAX)) out.rescalingEndScaleOutput = Long.parseLong(map.get(OUTPUT_MAX));
            if (map.containsKey(ENERGY_RATIO)) out.activePowerCoefficient = Long.parseLong(map.get(ENERGY_RATIO));
            if (map.containsKey(REACTIVE_ENERGY_RATIO)) out.reactivePowerCoefficient = Long.parseLong(map.get(REACTIVE_ENERGY_RATIO));

            if (map.containsKey(DIGITAL_OUTPUT_ENERGY_RATIO)) out.digitalOutputEnergyRatio = Long.parseLong(map.get(DIGITAL_OUTPUT_ENERGY_RATIO));
            if (map.containsKey(POSITIVE_COUNTER_PHASE_A)) out.positiveCounterPhaseA = Long.parseLong(map.get(POSITIVE_COUNTER_PHASE_A));
            if (map.containsKey(NEGATIVE_COUNTER_PHASE_A)) out.negativeCounterPhaseA = Long.parseLong(map.get(NEGATIVE_COUNTER_PHASE_A));
            if (map.containsKey(POSITIVE_COUNTER_PHASE_B)) out.positiveCounterPhaseB = Long.parseLong(map.get(POSITIVE_COUNTER_PHASE_B));
            if (map.containsKey(NEGATIVE_COUNTER_PHASE_B)) out.negativeCounterPhaseB = Long.parseLong(map.get(NEGATIVE_COUNTER_PHASE_B));
            if (map.containsKey(POSITIVE_COUNTER_PHASE_C)) out.positiveCounterPhaseC = Long.parseLong(map.get(POSITIVE_COUNTER_PHASE_C));
            if (map.containsKey(NEGATIVE_COUNTER_PHASE_C)) out.negativeCounterPhaseC = Long.parseLong(map.get(NEGATIVE_COUNTER_PHASE_C));
            if (map.containsKey(POSITIVE_REACTIVE_COUNTER_PHASE_A)) out.positiveReactiveCounterPhaseA = Long.parseLong(map.get(POSITIVE_REACTIVE_COUNTER_PHASE_A));
            if (map.containsKey(NEGATIVE_REACTIVE_COUNTER_PHASE_A)) out.negativeReactiveCounterPhaseA = Long.parseLong(map.get(NEGATIVE_REACTIVE_COUNTER_PHASE_A));
            if (map.containsKey(POSITIVE_REACTIVE_COUNTER_PHASE_B)) out.positiveReactiveCounterPhaseB = Long.parseLong(map.get(POSITIVE_REACTIVE_COUNTER_PHASE_B));
            if (map.containsKey(NEGATIVE_REACTIVE_COUNTER_PHASE_B)) out.negativeReactiveCounterPhaseB = Long.parseLong(map.get(NEGATIVE_REACTIVE_COUNTER_PHASE_B));
            if (map.containsKey(POSITIVE_REACTIVE_COUNTER_PHASE_C)) out.positiveReactiveCounterPhaseC = Long.parseLong(map.get(POSITIVE_REACTIVE_COUNTER_PHASE_C));
            if (map.containsKey(NEGATIVE_REACTIVE_COUNTER_PHASE_C)) out.negativeReactiveCounterPhaseC = Long.parseLong(map.get(NEGATIVE_REACTIVE_COUNTER_PHASE_C));
            if (map.containsKey(CUT_OFF_CURRENT)) out.cutOffCurrent = Long.parseLong(map.get(CUT_OFF_CURRENT));

            // The calibration factors are stored as plain floats, so text like "1.0" from
            // configToString parses back to the same value.
            if (map.containsKey(USER_TARATURE_V_PHASE_A)) out.voltageInputCoefA = Float.valueOf(map.get(USER_TARATURE_V_PHASE_A));
            if (map.containsKey(USER_TARATURE_V_PHASE_B)) out.voltageInputCoefB = Float.valueOf(map.get(USER_TARATURE_V_PHASE_B));
            if (map.containsKey(USER_TARATURE_V_PHASE_C)) out.voltageInputCoefC = Float.valueOf(map.get(USER_TARATURE_V_PHASE_C));
            if (map.containsKey(USER_TARATURE_A_PHASE_A)) out.currentInputCoefA = Float.valueOf(map.get(USER_TARATURE_A_PHASE_A));
            if (map.containsKey(USER_TARATURE_A_PHASE_B)) out.currentInputCoefB = Float.valueOf(map.get(USER_TARATURE_A_PHASE_B));
            if (map.containsKey(USER_TARATURE_A_PHASE_C)) out.currentInputCoefC = Float.valueOf(map.get(USER_TARATURE_A_PHASE_C));

            // Enumerated values go through the same Selector helper that configToString's output
            // is meant to be read by.
            if (map.containsKey(PHASE_RETRANSMITTED)) out.outputPhase = intFromStr(map.get(PHASE_RETRANSMITTED));
            if (map.containsKey(RETRANSMITTED)) out.outputDimension = intFromStr(map.get(RETRANSMITTED));
            if (map.containsKey(POWER_TYPE)) out.insertionType = intFromStr(map.get(POWER_TYPE));
            if (map.containsKey(OUTPUT_TYPE)) out.outputType = intFromStr(map.get(OUTPUT_TYPE));
            if (map.containsKey(INIT_COUNTER_TYPE)) out.reinitializationType = intFromStr(map.get(INIT_COUNTER_TYPE));
            if (map.containsKey(NETWORK_FREQUENCY)) out.compensationFreq = intFromStr(map.get(NETWORK_FREQUENCY));

            if (map.containsKey(MODBUS_BAUD)) out.modbusBaudRate = intFromStr(map.get(MODBUS_BAUD));
            if (map.containsKey(MODBUS_PARITY)) out.modbusParity = intFromStr(map.get(MODBUS_PARITY));
            if (map.containsKey(MODBUS_STOP_BITS)) out.modbusStop = intFromStr(map.get(MODBUS_STOP_BITS));
            if (map.containsKey(DIGITAL_OUTPUT_FUNCTION)) out.digitalOutputFunction = intFromStr(map.get(DIGITAL_OUTPUT_FUNCTION));
            if (map.containsKey(DIGITAL_OUTPUT_PHASE)) out.digitalOutputPhase = intFromStr(map.get(DIGITAL_OUTPUT_PHASE));
            if (map.containsKey(DIGITAL_OUTPUT_LOGIC)) out.digitalOutputLogic = intFromStr(map.get(DIGITAL_OUTPUT_LOGIC));
            if (map.containsKey(DIGITAL_OUTPUT_COUNTER)) out.digitalOutputCounter = intFromStr(map.get(DIGITAL_OUTPUT_COUNTER));

            if (map.containsKey(LANGUAGE)) out.language = intFromStr(map.get(LANGUAGE));
            if (map.containsKey(DISPLAY_MODE)) out.displayMode = intFromStr(map.get(DISPLAY_MODE));
            if (map.containsKey(S203_MODEL)) out.s203_model = intFromStr(map.get(S203_MODEL));
            if (map.containsKey(ROGOWSKI_PROBE)) out.rogowskiProbe = intFromStr(map.get(ROGOWSKI_PROBE));

            // Reverses the '|' substitution made when the note was written.
            if (map.containsKey(LABEL_NOTE)) out.note = map.get(LABEL_NOTE).replace("|", CRLF);


        } catch (NumberFormatException e) {
            // The error is only printed and not rethrown, so the caller receives the partly filled
            // configuration.
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Thin wrapper so the parsing code above can call Selector's boolean parser by a short name.
     */
    static private boolean booleanFromStr(String value) {
        return Selector.booleanFromStr(value);
    }

    /**
     * Thin wrapper so the parsing code above can call Selector's integer parser by a short name.
     */
    static private int intFromStr(String value) {
        return Selector.intFromStr(value);
    }

    /**
     * Reads the device register blocks one after another into the shared config and returns true
     * only when every block comes back at its expected size. A short reply returns false with the
     * port still open, and the fields already assigned stay changed, so config can end up partly
     * updated. An IOException leads to closing the port. Each step sends a read request built by
     * readMultipleReg(start, count) and decodes the reply as 16-bit values or as raw bytes.
     */
    public boolean readConfiguration(UsbSerialPort sPort) {
        int response[];
        byte byteResponse[];
        try {
            // Register 0x002B holds the digital output phase, and 0x002C holds a combined model
            // and probe code that sendConfiguration rebuilds the same way.
            byte[] buffer = ModbusRTU.readMultipleReg(0x002B, 0x02);
            sPort.write(buffer, 50);
            int cmd[] = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (cmd.length != 2) return false;
            config.digitalOutputPhase = cmd[0];

            // A code of 0 means model 0, with the probe left at index 1. Any other code means
            // model 1 with the probe index one lower, e.g. a code of 3 gives rogowskiProbe 2.
            if (cmd[1] == 0) {
                config.s203_model = 0;
                config.rogowskiProbe = 1;
            } else {
                config.s203_model = 1;
                config.rogowskiProbe = cmd[1]-1;
            }

            // A nonzero value here only picks which outputType table is used below;
            // sendConfiguration writes this register from the chosen outputType.
            buffer = ModbusRTU.readMultipleReg(0x0399, 0x01);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length == 0) return false;
            boolean transformer = response[0] != 0;

            // A two-register float is scaled by 1000 and truncated, e.g. 5.0 becomes 5000 and
            // 4.9999 becomes 4999. taPresent is not derived from this value but from the 0x0010
            // block read further down.
            buffer = ModbusRTU.readMultipleReg(0x0012, 0x02);
            sPort.write(buffer, 50);
            byteResponse = ModbusRTU.getByteFromResponse(buffer, ModbusRTU.readResponse(sPort));
            if (byteResponse.length == 0) return false;
            float fVal = ModbusRTU.getFloat(byteResponse);
            config.taCoefficent = (int) (fVal * 1000.0f);

            buffer = ModbusRTU.readMultipleReg(0x0029, 0x02);
            sPort.write(buffer, 50);
            byteResponse = ModbusRTU.getByteFromResponse(buffer, ModbusRTU.readResponse(sPort));
            if (byteResponse.length == 0) return false;
            fVal = ModbusRTU.getFloat(byteResponse);
            // A ratio of exactly 1.000 (stored as 1000) counts as no TV, e.g. 100.0 gives 100000
            // and tvPresent true. sendConfiguration sends 1.0 whenever tvPresent is false, so this
            // round-trips.
            config.tvCoefficent = (int) (fVal * 1000.0f);
            config.tvPresent = config.tvCoefficent != 1000;

            // Four registers are two floats, 8 bytes in all: the start and end of the output
            // scale, each scaled by 1000, e.g. 4.0 and 20.0 become 4000 and 20000.
            buffer = ModbusRTU.readMultipleReg(0x001F, 0x04);
            sPort.write(buffer, 50);
            byteResponse = ModbusRTU.getByteFromResponse(buffer, ModbusRTU.readResponse(sPort));
            if (byteResponse.length != 8) return false;
            fVal = ModbusRTU.getFloat(byteResponse);
            config.rescalingStartScaleOutput = (long) (fVal * 1000.0f);
            fVal = ModbusRTU.getFloat(byteResponse, 4);
            config.rescalingEndScaleOutput = (long) (fVal * 1000.0f);

            // Maps the output scale back to an outputType index. With the flag set, 0–20000 gives
            // 2, 4000–20000 gives 3 and anything else gives 5. Without it, 0–10000 gives 0, 0–5000
            // gives 1 and anything else gives 4. The single & evaluates both sides, which for
            // booleans gives the same result as &&. The mask in sendConfiguration is 1 exactly for
            // types 2, 3 and 5, which mirrors this table.
            if (transformer) {
                config.outputType = 5;
                if (config.rescalingStartScaleOutput == 0 & config.rescalingEndScaleOutput == 20000) {
                    config.outputType = 2;
                }
                if (config.rescalingStartScaleOutput == 4000 & config.rescalingEndScaleOutput == 20000) {
                    config.outputType = 3;
                }
            } else {
                config.outputType = 4;
                if (config.rescalingStartScaleOutput == 0 & config.rescalingEndScaleOutput == 10000) {
                    config.outputType = 0;
                }
                if (config.rescalingStartScaleOutput == 0 & config.rescalingEndScaleOutput == 5000) {
                    config.outputType = 1;
                }
            }

            // Registers 0x001B–0x001E: insertion type, frequency compensation, stop bits and
            // output dimension. Slot [2] is not read here because modbusStop is taken from the
            // 0x0010 block below, which also covers register 0x001D.
            buffer = ModbusRTU.readMultipleReg(0x001B, 0x04);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 4) return false;
            config.insertionType = response[0];
            config.compensationFreq = response[1];

            config.outputDimension = response[3];


            // Fourteen registers from 0x0010 (0x0010–0x001D) are decoded both as 16-bit values and
            // as raw bytes. Bytes 18–21 are two registers that each pack two byte-wide settings:
            // address and parity in one, baud rate and response in the other. sendConfiguration
            // packs them the same way.
            buffer = ModbusRTU.readMultipleReg(0x0010, 0x0e);
            sPort.write(buffer, 50);
            byte result[] = ModbusRTU.readResponse(sPort);
            byte fValue[] = ModbusRTU.getByteFromResponse(buffer, result);
            response = ModbusRTU.valuteResponse(buffer, result);
            if (response.length != 14) return false;
            // The parity mask keeps only the low two bits, so a stored value of 5 reads as 1.
            config.modbusAddress = (int) fValue[18] & 0xFF;
            config.modbusParity = (int) fValue[19] & 0x03;
            config.modbusBaudRate = (int) fValue[20] & 0xFF;
            config.modbusResponse = (int) fValue[21] & 0xFF;
            // Bytes 26–27 are register 0x001D, the stop-bits slot that sendConfiguration writes
            // within its 0x001B block.
            config.modbusStop = ModbusRTU.bytesToInt(fValue[26], fValue[27]);


            // taPresent and frequency compensation are true only when the register equals exactly
            // 1; any other nonzero value reads as false.
            config.taPresent = ModbusRTU.bytesToInt(fValue[0], fValue[1]) == 1;
            config.compesationPowerSupply = ModbusRTU.bytesToInt(fValue[16], fValue[17]) == 1;
            config.outputPhase = response[1];

            // Byte offsets 8 and 12 are registers 0x0014–0x0017, where sendConfiguration places
            // the input scale floats; both are scaled by 1000.
            fVal = ModbusRTU.getFloat(fValue, 8);
            config.rescalingStartScaleInput = (long) (fVal * 1000.0f);
            fVal = ModbusRTU.getFloat(fValue, 12);
            config.rescalingEndScaleInput = (long) (fVal * 1000.0f);

            // *************************************
            // read counters
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x0392, 0x06);
            // Each counter spans two registers with the high word first, e.g. 0x0001 and 0x86A0
            // give 65536 + 34464 = 100000.
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 6) return false;
            config.positiveCounterPhaseA = response[0] * 65536 + response[1];
            config.positiveCounterPhaseB = response[2] * 65536 + response[3];
            config.positiveCounterPhaseC = response[4] * 65536 + response[5];

            // The negative active counters use the same layout, in the block at 0x03A8.
            buffer = ModbusRTU.readMultipleReg(0x03A8, 0x06);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 6) return false;
            config.negativeCounterPhaseA = response[0] * 65536 + response[1];
            config.negativeCounterPhaseB = response[2] * 65536 + response[3];
            config.negativeCounterPhaseC = response[4] * 65536 + response[5];

            // The positive reactive counters use the same layout, in the block at 0x03D2.
            buffer = ModbusRTU.readMultipleReg(0x03D2, 0x06);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 6) return false;
            config.positiveReactiveCounterPhaseA = response[0] * 65536 + response[1];
            config.positiveReactiveCounterPhaseB = response[2] * 65536 + response[3];
            config.positiveReactiveCounterPhaseC = response[4] * 65536 + response[5];

            // The negative reactive counters use the same layout, in the block at 0x03E4.
            buffer = ModbusRTU.readMultipleReg(0x03e4, 0x06);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 6) return false;
            config.negativeReactiveCounterPhaseA = response[0] * 65536 + response[1];
            config.negativeReactiveCounterPhaseB = response[2] * 65536 + response[3];
            config.negativeReactiveCounterPhaseC = response[4] * 65536 + response[5];
            // *************************************
            // read advance funtion
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x0032, 0x03);
            // Only bit 0 of register 0x0032 becomes blockEnergy. Registers 0x0033 and 0x0034 are
            // the demand time and cut-off current, which sendConfiguration writes as a separate
            // pair.
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 3) return false;
            config.blockEnergy = (response[0] & 0x01) == 1;
            config.timeEvalutationPower = response[1];
            config.cutOffCurrent = response[2];
            // *************************************
            // read Digital Output configuration
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x0023, 0x04);
            // Registers 0x0023–0x0024 are a 32-bit integer, high word first, stored multiplied by
            // 1000, e.g. 0 and 1 give 1000. Registers 0x0025–0x0026 hold the active power
            // coefficient as a float.
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fValue = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 4) return false;
            config.digitalOutputEnergyRatio = (response[0] * 65536 + response[1]) * 1000;
            // The function is not read from the device: a nonzero energy ratio means function 1
            // and zero means function 0.
            if (config.digitalOutputEnergyRatio != 0) {
                config.digitalOutputFunction = 1;
            } else {
                config.digitalOutputFunction = 0;
            }
            fVal = ModbusRTU.getFloat(fValue, 4);
            // The float is scaled by 100000, e.g. 1000.0 becomes 100000000, which is the default
            // in Configuration.
            config.activePowerCoefficient = (long) (fVal * 100000.0f);

            // The reactive power coefficient uses the same ×100000 scaling, from registers
            // 0x0030–0x0031.
            buffer = ModbusRTU.readMultipleReg(0x0030, 0x02);
            sPort.write(buffer, 50);
            byteResponse = ModbusRTU.getByteFromResponse(buffer, ModbusRTU.readResponse(sPort));
            if (byteResponse.length == 0) return false;
            fVal = ModbusRTU.getFloat(byteResponse);
            config.reactivePowerCoefficient = (long) (fVal * 100000.0f);

            // A single register holding the digital output counter index, which sendConfiguration
            // writes back to the same address.
            buffer = ModbusRTU.readMultipleReg(0x0209, 0x01);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length == 0) return false;
            config.digitalOutputCounter = response[0];

            // A single register holding the digital output logic.
            buffer = ModbusRTU.readMultipleReg(0x002f, 0x01);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length == 0) return false;
            config.digitalOutputLogic = response[0];

            // *************************************
            // read adc calibration
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x020C, 0x0C);
            sPort.write(buffer, 50);
            byteResponse = ModbusRTU.getByteFromResponse(buffer, ModbusRTU.readResponse(sPort));
            // This block only checks for an empty reply, not for the full 24 bytes that the six
            // reads below use.
            if (byteResponse.length == 0) return false;

            // Current factors come first (offsets 0, 4 and 8) and voltage factors after them (12,
            // 16 and 20); sendConfiguration builds its block in the same order.
            config.currentInputCoefA = ModbusRTU.getFloat(byteResponse, 0);
            config.currentInputCoefB = ModbusRTU.getFloat(byteResponse, 4);
            config.currentInputCoefC = ModbusRTU.getFloat(byteResponse, 8);
            config.voltageInputCoefA = ModbusRTU.getFloat(byteResponse, 12);
            config.voltageInputCoefB = ModbusRTU.getFloat(byteResponse, 16);
            config.voltageInputCoefC = ModbusRTU.getFloat(byteResponse, 20);
            // *************************************
            // read display configuration
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x00de, 0x03);
            // Display mode, language and the password flag; the password counts as enabled only
            // when its register equals exactly 1.
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 3) return false;
            config.displayMode = response[0];
            config.language = response[1];
            config.passwordEnabled = response[2] == 1;

            // Set to these fixed values after every successful read, so an unchanged
            // sendConfiguration rewrites the counters it just read.
            config.reinitializationCounters = true;
            config.reinitializationType = 1;

            return true;

        } catch (IOException e) {
            // Only I/O errors reach here. The port is then closed, and a failure to close is just
            // logged before returning false.
            e.printStackTrace();
        }

        try {
            sPort.close();
        } catch (IOException e) {
            Log.d("S203TAD","Port already close");
        }
        return false;
    }

    /**
     * Writes the shared config to the device in a fixed order and checks each echo with
     * checkResponse. The first mismatch returns false, and registers written before it keep their
     * new values. An IOException closes the port and returns false.
     */
    public boolean sendConfiguration(UsbSerialPort port) {
        try {

            byte buffer[];
            // 1 for output types 2, 3 and 5, the types readConfiguration assigns when register
            // 0x0399 is nonzero; 0 otherwise.
            int mask = ((config.outputType == 2 | config.outputType == 3) | config.outputType == 5) ? 1 : 0;
            buffer = ModbusRTU.writeMultipleReg(0x0399, mask);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Four consecutive registers 0x001B–0x001E. Stop bits land in 0x001D, which
            // readConfiguration reads back through its 0x0010 block.
            buffer = ModbusRTU.writeMultipleReg(0x001b, config.insertionType, config.compensationFreq, config.modbusStop, config.outputDimension);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Undoes the ×1000 scaling, e.g. 100000 becomes 100.0. When TV is off, 1.0 is sent
            // whatever ratio is stored.
            float tv = (float) config.tvCoefficent / 1000.0f;
            if (!config.tvPresent) tv = 1.0f;
            int data[] = ModbusRTU.fromFloat(tv);
            buffer = ModbusRTU.writeMultipleReg(0x0029, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Eleven registers 0x0010–0x001A: TA flag, output phase, TA ratio float, input start
            // and end floats, compensation flag, then the two packed byte pairs.
            data = new int[11];
            data[0] = config.taPresent ? 1 : 0;
            data[1] = config.outputPhase;

            // The two words from fromFloat go to registers 0x0012–0x0013, the pair
            // readConfiguration decodes with getFloat.
            float val = (float) config.taCoefficent / 1000.0f;
            int x[] = ModbusRTU.fromFloat(val);
            data[2] = x[0];
            data[3] = x[1];

            val = (float) config.rescalingStartScaleInput / 1000.0f;
            x = ModbusRTU.fromFloat(val);
            data[4] = x[0];
            data[5] = x[1];

            val = (float) config.rescalingEndScaleInput / 1000.0f;
            x = ModbusRTU.fromFloat(val);
            data[6] = x[0];
            data[7] = x[1];
            data[8] = config.compesationPowerSupply ? 1 : 0;
            // Two byte-wide settings share one register, high byte first, e.g. address 1 and
            // parity 0 give 0x0100 = 256. Baud 4 and response 0 likewise give 0x0400 = 1024.
            data[9] = config.modbusAddress << 8;
            data[9] += config.modbusParity & 0x00FF;
            data[10] = config.modbusBaudRate << 8;
            data[10] += config.modbusResponse & 0x00FF;
            buffer = ModbusRTU.writeMultipleReg(0x0010, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // The output scale goes to 0x001F–0x0022, e.g. 4000 and 20000 are sent as 4.0 and
            // 20.0.
            data = new int[4];
            val = (float) config.rescalingStartScaleOutput / 1000.0f;
            x = ModbusRTU.fromFloat(val);
            data[0] = x[0];
            data[1] = x[1];

            val = (float) config.rescalingEndScaleOutput / 1000.0f;
            x = ModbusRTU.fromFloat(val);
            data[2] = x[0];
            data[3] = x[1];

            buffer = ModbusRTU.writeMultipleReg(0x001f, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // A single register holding the digital output counter index.
            buffer = ModbusRTU.writeMultipleReg(0x0209, config.digitalOutputCounter);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;


            // The energy ratio is unscaled by 1000 and split into high and low words, e.g.
            // 70000000 → 70000 = 0x11170, which gives data[0] = 1 and data[1] = 4464. Registers
            // 0x0025–0x0026 then get the active coefficient divided by 100000.
            data = new int[4];
            val = (config.digitalOutputEnergyRatio / 1000.0f);
            data[0] = ((((int) val) & 0xffff0000) / 65536);
            data[1] = (int) val & 0xffff;
            x = ModbusRTU.fromFloat((float) config.activePowerCoefficient / 100000.0f);
            data[2] = x[0];
            data[3] = x[1];
            buffer = ModbusRTU.writeMultipleReg(0x0023, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // The reactive coefficient is divided by 100000 and sent as one float to
            // 0x0030–0x0031.
            val = (float) config.reactivePowerCoefficient / 100000.0f;
            x = ModbusRTU.fromFloat(val);
            buffer = ModbusRTU.writeMultipleReg(0x0030, x);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Fills 0x0033–0x0034, which readConfiguration reads as the second and third values of
            // its 0x0032 block; the cut-off current is narrowed to int.
            buffer = ModbusRTU.writeMultipleReg(0x0033, config.timeEvalutationPower, (int) config.cutOffCurrent);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Each counter goes through writeComand, which stages the value and then issues its
            // command code. Each call waits 500 ms, so the twelve counters add at least 6 seconds.
            // Any failure stops the whole send.
            if (config.reinitializationCounters) {
                if (!writeComand(port,0xBACA, config.positiveCounterPhaseA)) return false;
                if (!writeComand(port,0xBACD, config.negativeCounterPhaseA)) return false;
                if (!writeComand(port,0xBACB, config.positiveCounterPhaseB)) return false;
                if (!writeComand(port,0xBACE, config.negativeCounterPhaseB)) return false;
                if (!writeComand(port,0xBACC, config.positiveCounterPhaseC)) return false;
                if (!writeComand(port,0xBACF, config.negativeCounterPhaseC)) return false;

                if (!writeComand(port,0xBADA, config.positiveReactiveCounterPhaseA)) return false;
                if (!writeComand(port,0xBADD, config.negativeReactiveCounterPhaseA)) return false;
                if (!writeComand(port,0xBADB, config.positiveReactiveCounterPhaseB)) return false;
                if (!writeComand(port,0xBADE, config.negativeReactiveCounterPhaseB)) return false;
                if (!writeComand(port,0xBADC, config.positiveReactiveCounterPhaseC)) return false;
                if (!writeComand(port,0xBADF, config.negativeReactiveCounterPhaseC)) return false;
            }

            // Only the blockEnergy bit is written to 0x0032; the rest of that register's bits are
            // sent as zero.
            buffer = ModbusRTU.writeMultipleReg(0x0032, config.blockEnergy ? 1 : 0);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Six floats in twelve registers, currents A, B and C first and voltages after them,
            // matching the offsets readConfiguration reads.
            data = new int[12];
            x = ModbusRTU.fromFloat(config.currentInputCoefA);
            data[0] = x[0];
            data[1] = x[1];
            x = ModbusRTU.fromFloat(config.currentInputCoefB);
            data[2] = x[0];
            data[3] = x[1];
            x = ModbusRTU.fromFloat(config.currentInputCoefC);
            data[4] = x[0];
            data[5] = x[1];
            x = ModbusRTU.fromFloat(config.voltageInputCoefA);
            data[6] = x[0];
            data[7] = x[1];
            x = ModbusRTU.fromFloat(config.voltageInputCoefB);
            data[8] = x[0];
            data[9] = x[1];
            x = ModbusRTU.fromFloat(config.voltageInputCoefC);
            data[10] = x[0];
            data[11] = x[1];
            buffer = ModbusRTU.writeMultipleReg(0x020C, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;


            // Display mode, language and the password flag as 1 or 0, matching the three registers
            // readConfiguration reads from 0x00DE.
            buffer = ModbusRTU.writeMultipleReg(0x00de, config.displayMode,config.language,config.passwordEnabled?1:0 );
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;


            buffer = ModbusRTU.writeMultipleReg(0x002b, config.digitalOutputPhase);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            buffer = ModbusRTU.writeMultipleReg(0x002f, config.digitalOutputLogic);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Rebuilds the model and probe code: model 0 sends 0 and drops the probe index,
            // otherwise the probe index plus one is sent, e.g. probe 2 sends 3.
            data = new int[1];
            if (config.s203_model == 0) {
                data[0]=0;
            } else {
                data[0]=config.rogowskiProbe+1;
            }
            buffer = ModbusRTU.writeMultipleReg(0X002C, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            // Writes 0xDEAD to the same command register writeComand uses. The reply is neither
            // read nor checked, so true comes back as soon as the frame is written.
            port.write(ModbusRTU.writeMultipleReg(0X0083,0xDEAD), 50);

            return true;
        } catch (IOException e) {
            // Only I/O errors reach here; a failed echo check returns false earlier without
            // closing the port.
            e.printStackTrace();
        }

        try {
            port.close();
        } catch (IOException e) {
            Log.d("S203TAD","Port already close");
        }

        return false;
    }

    /**
     * Inner class, so each instance is tied to an outer ModbusForS203TA_RC_D. Integer fields
     * ending in Type, Phase, Mode and similar are indexes into the matching resource arrays used
     * by configToString. Ratios and scales are ×1000 and power coefficients are ×100000.
     */
    class Configuration {
        int s203_model;
        int insertionType;
        int rogowskiProbe;
        boolean taPresent;
        long taCoefficent;
        boolean tvPresent;
        long tvCoefficent;
        boolean compesationPowerSupply;
        int compensationFreq;
        int timeEvalutationPower;

        float voltageInputCoefA;
        float voltageInputCoefB;
        float voltageInputCoefC;
        float currentInputCoefA;
        float currentInputCoefB;
        float currentInputCoefC;

        int outputPhase;
        int outputDimension;
        int outputType;
        long rescalingStartScaleInput;
        long rescalingEndScaleInput;
        long rescalingStartScaleOutput;
        long rescalingEndScaleOutput;
        long activePowerCoefficient;
        long reactivePowerCoefficient;
        int digitalOutputLogic;
        int digitalOutputFunction;
        int digitalOutputCounter;
        int digitalOutputPhase;
        long digitalOutputEnergyRatio;
        long cutOffCurrent;
        boolean reinitializationCounters;
        int reinitializationType;

        long positiveCounterPhaseA;
        long positiveCounterPhaseB;
        long positiveCounterPhaseC;
        long negativeCounterPhaseA;
        long negativeCounterPhaseB;
        long negativeCounterPhaseC;
        long positiveReactiveCounterPhaseA;
        long positiveReactiveCounterPhaseB;
        long positiveReactiveCounterPhaseC;
        long negativeReactiveCounterPhaseA;
        long negativeReactiveCounterPhaseB;
        long negativeReactiveCounterPhaseC;


        boolean blockEnergy;

        boolean passwordEnabled;
        int language;
        int displayMode;

        int modbusAddress;
        int modbusBaudRate;
        int modbusParity;
        int modbusResponse;
        int modbusStop;
        String note="";

        /**
         * The defaults decode as: TA ratio 5.0, TV ratio 1.0 with TV off, input scale 0–600.0,
         * output scale 4.0–20.0 (which readConfiguration would classify as outputType 3), and
         * power coefficients of 1000.0.
         */
        Configuration() {
            s203_model = 0;
            insertionType = 1;
            rogowskiProbe = 1;
            taPresent = true;
            taCoefficent = 5000;
            tvPresent = false;
            tvCoefficent = 1000;

            compesationPowerSupply = false;
            compensationFreq = 0;
            timeEvalutationPower = 15;

            voltageInputCoefA = voltageInputCoefB = voltageInputCoefC = 1.0f;
            currentInputCoefA = currentInputCoefB = currentInputCoefC = 1.0f;

            outputPhase = 3;
            outputDimension = 0;
            outputType = 3;
            rescalingStartScaleInput = 0;
            rescalingEndScaleInput = 600000;
            rescalingStartScaleOutput = 4000;
            rescalingEndScaleOutput = 20000;
            activePowerCoefficient = 100000000;
            reactivePowerCoefficient = 100000000;

            digitalOutputLogic = 0;
            digitalOutputFunction = 1;
            digitalOutputCounter = 6;
            digitalOutputPhase = 3;
            digitalOutputEnergyRatio = 1000;
            cutOffCurrent = 50;

            reinitializationCounters = true;
            reinitializationType = 1;
            positiveCounterPhaseA = 0;
            positiveCounterPhaseB = 0;
            positiveCounterPhaseC = 0;
            negativeCounterPhaseA = 0;
            negativeCounterPhaseB = 0;
            negativeCounterPhaseC = 0;
            positiveReactiveCounterPhaseA = 0;
            positiveReactiveCounterPhaseB = 0;
            positiveReactiveCounterPhaseC = 0;
            negativeReactiveCounterPhaseA = 0;
            negativeReactiveCounterPhaseB = 0;
            negativeReactiveCounterPhaseC = 0;
            blockEnergy = false;
            passwordEnabled = false;
            language = 1;
            displayMode = 0;

            modbusAddress = 1;
            modbusBaudRate = 4;
            modbusParity = 0;
            modbusResponse = 0;
            modbusStop = 0;
        }
    }


    /**
     * Per-quantity arrays of four hold one value for each of the first three indexes plus a
     * fourth. For the energy arrays, index 3 holds the totals and 0–2 the per-phase values. All
     * four freq entries carry the same single reading.
     */
    class TestConfiguration {
        boolean invertedPhase;
        float voltage[] = new float[4];
        float current[] = new float[4];
        float activePower[] = new float[4];
        float reactivePower[] = new float[4];
        float cos[] = new float[4];
        float activPosEnergy[] = new float[4];
        float activNegEnergy[] = new float[4];
        float reactivePosEnergy[] = new float[4];
        float reactiveNegEnergy[] = new float[4];
        float freq[] = new float[4];
        float peakPower[] = new float[2];
        float peakReactivePower[] = new float[2];
        float averagePower = 0;
        boolean insufficientVoltage[] = new boolean[3];
        int outputValue = 0;
    }

    /**
     * Reads live measurements. Progress goes to testConfigUpdate with arg1 set to
     * H_MSG_READ_PROGRESS_TEST_CONFIG and arg2 rising from 0 to 100. dispatchMessage handles each
     * update synchronously on the calling thread, so one Message is reused throughout. Returns null
     * on a short reply, with the port left open, or on an exception, with the port closed.
     */
    public TestConfiguration readTestConfiguration(UsbSerialPort sPort, Handler testConfigUpdate) {

        TestConfiguration configuration = new TestConfiguration();
        Message msg = testConfigUpdate.obtainMessage();
        msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG;

        try {
            int response[];
            byte buffer[];
            msg.arg2 = 0;
            testConfigUpdate.dispatchMessage(msg);
            // *************************************
            // read status
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x85, 0x1);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 1) return null;
            // Reads the status bits with clear meaning set: bit 6 clear means invertedPhase, and
            // bits 3, 4 and 5 clear flag phases 0, 1 and 2. For example, status 0x0048 gives
            // invertedPhase false, insufficientVoltage[0] false, and [1] and [2] true.
            configuration.invertedPhase = (response[0] & 0x00000040) == 0;
            configuration.insufficientVoltage[0] = (response[0] & 0x0008) == 0;
            configuration.insufficientVoltage[1] = (response[0] & 0x0010) == 0;
            configuration.insufficientVoltage[2] = (response[0] & 0x0020) == 0;

            // *************************************
            // read Voltages
            // ************************************
            msg.arg2 = 13;
            testConfigUpdate.dispatchMessage(msg);
            // Eight registers are four floats at byte offsets 0, 4, 8 and 12.
            buffer = ModbusRTU.readMultipleReg(0x87, 0x8);
            sPort.write(buffer, 50);
            byte result[] = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            byte[] fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 8) return null;
            configuration.voltage[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.voltage[1] = ModbusRTU.getFloat(fVal, 4);
            configuration.voltage[2] = ModbusRTU.getFloat(fVal, 8);
            configuration.voltage[3] = ModbusRTU.getFloat(fVal, 12);

            // *************************************
            // read Currents
            // ************************************
            msg.arg2 = 25;
            testConfigUpdate.dispatchMessage(msg);
            // Currents use the same four-float layout, from 0x8F.
            buffer = ModbusRTU.readMultipleReg(0x8f, 0x8);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 8) return null;
            configuration.current[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.current[1] = ModbusRTU.getFloat(fVal, 4);
            configuration.current[2] = ModbusRTU.getFloat(fVal, 8);
            configuration.current[3] = ModbusRTU.getFloat(fVal, 12);

            // *************************************
            // read Active Power
            // ************************************
            msg.arg2 = 38;
            testConfigUpdate.dispatchMessage(msg);

            // Active power uses the same four-float layout, from 0x97.
            buffer = ModbusRTU.readMultipleReg(0x97, 0x8);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 8) return null;
            configuration.activePower[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.activePower[1] = ModbusRTU.getFloat(fVal, 4);
            configuration.activePower[2] = ModbusRTU.getFloat(fVal, 8);
            configuration.activePower[3] = ModbusRTU.getFloat(fVal, 12);

            // *************************************
            // read Reactive Power
            // ************************************
            msg.arg2 = 50;
            testConfigUpdate.dispatchMessage(msg);
            // Reactive power uses the same four-float layout, from 0x9F.
            buffer = ModbusRTU.readMultipleReg(0x9f, 0x8);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 8) return null;
            configuration.reactivePower[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.reactivePower[1] = ModbusRTU.getFloat(fVal, 4);
            configuration.reactivePower[2] = ModbusRTU.getFloat(fVal, 8);
            configuration.reactivePower[3] = ModbusRTU.getFloat(fVal, 12);

            // *************************************
            // read Peak Power
            // ************************************
            msg.arg2 = 54;
            testConfigUpdate.dispatchMessage(msg);

            // Ten registers are five floats: two peak active values, two peak reactive values,
            // then the average power.
            buffer = ModbusRTU.readMultipleReg(0x3fa, 0xa);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 10) return null;
            configuration.peakPower[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.peakPower[1] = ModbusRTU.getFloat(fVal, 4);
            configuration.peakReactivePower[0] = ModbusRTU.getFloat(fVal, 8);
            configuration.peakReactivePower[1] = ModbusRTU.getFloat(fVal, 12);
            configuration.averagePower = ModbusRTU.getFloat(fVal, 16);

            // *************************************
            // read Cos and frequency
            // ************************************
            msg.arg2 = 57;
            testConfigUpdate.dispatchMessage(msg);

            // Four power factor floats, then one frequency that is copied into all four freq
            // slots.
            buffer = ModbusRTU.readMultipleReg(0xAF, 0x0A);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 10) return null;

            configuration.cos[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.cos[1] = ModbusRTU.getFloat(fVal, 4);
            configuration.cos[2] = ModbusRTU.getFloat(fVal, 8);
            configuration.cos[3] = ModbusRTU.getFloat(fVal, 12);
            configuration.freq[0] = ModbusRTU.getFloat(fVal, 16);
            configuration.freq[1] = configuration.freq[0];
            configuration.freq[2] = configuration.freq[0];
            configuration.freq[3] = configuration.freq[0];

            // *************************************
            // read total Active Energy
            // ************************************
            msg.arg2 = 63;
            testConfigUpdate.dispatchMessage(msg);

            // The two totals go into index 3 of the positive and negative active energy arrays.
            buffer = ModbusRTU.readMultipleReg(0x3BA, 0x0004);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 4) return null;
            configuration.activPosEnergy[3] = ModbusRTU.getFloat(fVal, 0);
            configuration.activNegEnergy[3] = ModbusRTU.getFloat(fVal, 4);

            // *************************************
            // read Active Energy per phase
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x3AE, 0x000c);
            // Six floats alternate positive and negative per phase: A+, A−, B+, B−, C+, C−.
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 12) return null;
            configuration.activPosEnergy[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.activNegEnergy[0] = ModbusRTU.getFloat(fVal, 4);
            configuration.activPosEnergy[1] = ModbusRTU.getFloat(fVal, 8);
            configuration.activNegEnergy[1] = ModbusRTU.getFloat(fVal, 12);
            configuration.activPosEnergy[2] = ModbusRTU.getFloat(fVal, 16);
            configuration.activNegEnergy[2] = ModbusRTU.getFloat(fVal, 20);

            // *************************************
            // read total Reactive Energy
            // ************************************
            msg.arg2 = 75;
            testConfigUpdate.dispatchMessage(msg);

            // The reactive totals go into index 3, read the same way as the active totals.
            buffer = ModbusRTU.readMultipleReg(0x3F6, 0x0004);
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 4) return null;
            configuration.reactivePosEnergy[3] = ModbusRTU.getFloat(fVal, 0);
            configuration.reactiveNegEnergy[3] = ModbusRTU.getFloat(fVal, 4);

            // *************************************
            // read Reactive Energy per phase
            // ************************************
            buffer = ModbusRTU.readMultipleReg(0x3EA, 0x000c);
            // The per-phase reactive energies use the same alternating layout as the active
            // energies.
            sPort.write(buffer, 50);
            result = ModbusRTU.readResponse(sPort);
            response = ModbusRTU.valuteResponse(buffer, result);
            fVal = ModbusRTU.getByteFromResponse(buffer, result);
            if (response.length != 12) return null;
            configuration.reactivePosEnergy[0] = ModbusRTU.getFloat(fVal, 0);
            configuration.reactiveNegEnergy[0] = ModbusRTU.getFloat(fVal, 4);
            configuration.reactivePosEnergy[1] = ModbusRTU.getFloat(fVal, 8);
            configuration.reactiveNegEnergy[1] = ModbusRTU.getFloat(fVal, 12);
            configuration.reactivePosEnergy[2] = ModbusRTU.getFloat(fVal, 16);
            configuration.reactiveNegEnergy[2] = ModbusRTU.getFloat(fVal, 20);


            // *************************************
            // read output value
            // ************************************
            msg.arg2 = 88;
            testConfigUpdate.dispatchMessage(msg);
            // The start address 217 is decimal, i.e. 0xD9, and a single register is read as a raw
            // integer.
            buffer = ModbusRTU.readMultipleReg(217, 0x01);
            sPort.write(buffer, 50);
            response = ModbusRTU.valuteResponse(buffer, ModbusRTU.readResponse(sPort));
            if (response.length != 1) return null;
            configuration.outputValue = response[0];

            msg.arg2 = 100;
            testConfigUpdate.dispatchMessage(msg);

            // Waits one second after reporting 100 before returning. An interrupt during this wait
            // goes to the catch below, which closes the port and returns null.
            Thread.sleep(1000);
            return configuration;

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();

        }

        try {
            sPort.close();
        } catch (IOException e) {
            Log.d("S203TAD","Port already close");
        }

        return null;
    }

    /**
     * Issues command code 0xB01A with a staged value of 0 through writeComand, so it also waits
     * 500 ms on success.
     */
    public boolean resetEnergyCounters(UsbSerialPort port) {
        return writeComand(port,0xb01a,0);
    }

    /**
     * Stages a 32-bit value in registers 0x27–0x28, high word first, then writes the command code
     * to 0x0083 and waits 500 ms. For example, 100000 gives data[0] = 1 and data[1] = 34464.
     * Unlike the other device methods, it does not close the port on an exception; it just returns
     * false.
     */
    private boolean writeComand(UsbSerialPort port,int address, long value) {
        byte buffer[];

        int data[] = new int[2];
        data[1] = (int) (value & 0x0000FFFFL);
        // Masking off the low 16 bits and dividing by 65536 yields the high word; the int cast
        // keeps only what fits in 32 bits.
        data[0] = (int) ((value & ~0xFFFFL) / 65536L);
        try {
            buffer = ModbusRTU.writeMultipleReg(0x27, data);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            buffer = ModbusRTU.writeMultipleReg(0X0083, address);
            port.write(buffer, 50);
            if (!ModbusRTU.checkResponse(buffer, ModbusRTU.readResponse(port))) return false;

            Thread.sleep(500);
            return true;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

}
