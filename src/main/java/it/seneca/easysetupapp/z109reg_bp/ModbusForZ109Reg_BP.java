/*
 * Reads, writes and serializes the setup of a Modbus RTU device over a USB serial port, keeping
 * one shared Configuration in a lazily created singleton. readConfiguration fills that
 * Configuration from a diagnostic register and the registers from 79, sendConfiguration encodes it
 * back into 14 registers from 79 and then writes register 2, and configToString and
 * configurationFromString turn it into and from sectioned key=value text. readTestConfiguration
 * polls live status, measure and output registers. When setTestUpdate(true) has been called, it
 * also pushes the mode, relay and output value held in the automatic, relay and outValue fields.
 * config must be set through setConfig or clear before any device method or onRange(float) runs.
 */
package it.seneca.easysetupapp.z109reg_bp;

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

public class ModbusForZ109Reg_BP {
	
	/**
	 * Set by setTestUpdate. readTestConfiguration writes the pending automatic, relay and outValue
	 * state only while this is true, and resets it only after its writes succeed, so a failed
	 * write is retried on the next poll.
	 */
	private boolean testUpdate = false;
	/**
	 * Set here only by clear() and setStopTestConfig; callers read it through isStopTestConfig.
	 */
	private boolean stopTestConfig = false;
	/**
	 * In readTestConfiguration, 0 clears bit 14 of register 2; any other value sets it and also
	 * enables the register 11 output write.
	 */
	private int automatic;
	/**
	 * Consulted only when automatic is 1: 0 clears bit 5 of register 2, and any other value sets
	 * it.
	 */
	private int relay;
	/**
	 * Output value in engineering units. readTestConfiguration converts it to register 11 counts
	 * as value*400 for outputType 0 or value*200 otherwise, plus 4000 and register 13.
	 */
	private float outValue;

	public static final String MEASURE = "MEASURE";
	public static final String INF = "INF";
	public static final String SUP = "SUP";
	public static final String REJECT = "REJECT";
	public static final String RESOLUTION = "RESOLUTION";
	public static final String VALUE = "VALUE";
	public static final String TIME_ON = "TIMEON";
	public static final String TIME_OFF = "TIMEOFF";
	public static final String OUT_TYPE = "OUTTYPE";
	public static final String NTCR25 = "NTCR25";
	public static final String NTCB = "NTCB";
	public static final String HYSTERESIS = "HYSTERESIS";
	public static final String FAULT = "FAULT";
	public static final String SCALE_BEGIN = "SCALEBEGIN";
	public static final String SCALE_END = "SCALEEND";
	public static final String FILTER = "FILTER";
	public static final String RADIX = "LIN";
	public static final String TYPE = "TYPE";
	public static final String TYPE1 = "TYPE1";
	public static final String TYPE2 = "TYPE2";
	public static final String LABEL_NOTE = "NOTE";
	
	/**
	 * Section header lines. configurationFromString prefixes each following key with the latest
	 * header, so SCALE_BEGIN or FAULT under [INPUT], [OUTPUT] or [ALARM] stay distinct map keys.
	 */
	public static final String LABEL_INPUT = "[INPUT]";
	public static final String LABEL_ALARM = "[ALARM]";
	public static final String LABEL_OUTPUT = "[OUTPUT]";
	public static final String LABEL_TITLE2 = "[GENERALE]";
	
	/**
	 * Used both to join and to split lines; newlines inside the note are encoded as '|' so a note
	 * never breaks a line.
	 */
	public static final String CRLF = "\n";

	public static final String TAG = "ModbusForZ109REG-BP";
	
	/**
	 * Created on the first getIstance call; it holds the config and the test state that every
	 * caller shares.
	 */
	private static ModbusForZ109Reg_BP z109reg_bp;
	
	/**
	 * Null until setConfig or clear is called; every device method and onRange(float) dereferences
	 * it.
	 */
	private Configuration config;
	
	public static ModbusForZ109Reg_BP getIstance() {
		if (z109reg_bp == null) {
			z109reg_bp = new ModbusForZ109Reg_BP();
		}
		return z109reg_bp;
	}

	public Configuration getConfig() {
		return config;
	}
	
	public void setConfig(Configuration config) {
		this.config = config;
	}
	
	/**
	 * Resets config to the constructor defaults of Configuration and raises stopTestConfig.
	 */
	public void clear() {
		config = new Configuration();
		stopTestConfig = true;
	}
	
	/**
	 * Inner, non-static class holding each setting as an index or a value; the constructor values
	 * are the defaults kept for any key missing from parsed text.
	 */
	public class Configuration {

		String note;
		int inputType;
		float inputscaleBegin;
		float inputscaleEnd;
		int measure;
		int reject;
		int resolution;
		int ntcr25;
		int ntcb;
		float outputScaleBegin;
		float outputScaleEnd;
		float inf;
		float sup;
		float fault;
		int filter;
		int outputType;
		int alarmValue;
		int hysteresis;
		int timeOn;
		int timeOff;
		int type1;
		int type2;
		int alarmFault;
		boolean radix;
		
		public Configuration() {
			note = "";
			inputType = 0;
			inputscaleBegin = -10000;
			inputscaleEnd = 10000;
			measure = 0;
			reject = 1;
			resolution = 3;
			ntcr25 = 1000;
			ntcb = 1000;
			outputScaleBegin = 0;
			outputScaleEnd = 10;
			inf = 0; 
			sup = 10;
			fault = 10;
			filter = 0;
			outputType = 0;
			alarmValue = 0;
			hysteresis = 0;
			timeOn = 0;
			timeOff = 0;
			type1 = 0; //allarme di minima
			type2 = 0; //relè normalmente diseccitato
			alarmFault = 1;
			radix = false;
		}
	}
	
	public static Configuration configurationFromString (String config) {
		
		// Configuration is an inner class, so a throwaway outer instance is needed to construct
		// it; the singleton is left untouched.
		Configuration configuration = (new ModbusForZ109Reg_BP()).new Configuration();
		// Lines without '=' become the current section label; a blank line resets the prefix to
		// empty. Example: after the line [OUTPUT], FAULT=10.0 is stored under the key
		// [OUTPUT]FAULT.
		String[] aLine = config.split(CRLF);
		String label = "";
		HashMap<String,String> map = new HashMap<String, String>();
		for (String string : aLine) {
			if (string.contains("=")) {
				String[] subset = string.split("=", 2);
				// Only the first '=' separates key and value, so notes may contain '='
				map.put(label + subset[0], subset[1]);
			} else {
				label = string;
			}
		}
		
		// Fields are read in a fixed order. The first NumberFormatException stops parsing, so that
		// field and every later one keep their defaults while earlier ones keep their parsed
		// values.
		try {
			
			if (map.containsKey(LABEL_INPUT + TYPE)) {
				configuration.inputType = Selector.intFromStr(map.get(LABEL_INPUT + TYPE));
			}
			if (map.containsKey(LABEL_INPUT + MEASURE)) {
				configuration.measure = Selector.intFromStr(map.get(LABEL_INPUT + MEASURE));
			}
			if (map.containsKey(LABEL_INPUT + REJECT)) {
				configuration.reject = Selector.intFromStr(map.get(LABEL_INPUT + REJECT));
			}
			if (map.containsKey(LABEL_INPUT + RESOLUTION)) {
				configuration.resolution = Selector.intFromStr(map.get(LABEL_INPUT + RESOLUTION));
			}
			if (map.containsKey(LABEL_OUTPUT + FILTER)) {
				configuration.filter = Selector.intFromStr(map.get(LABEL_OUTPUT + FILTER));
			}
			if (map.containsKey(LABEL_ALARM + OUT_TYPE)) {
				configuration.outputType = Selector.intFromStr(map.get(LABEL_ALARM + OUT_TYPE));
			}
			if (map.containsKey(LABEL_OUTPUT + RADIX)) {
				configuration.radix = Selector.booleanFromStr(map.get(LABEL_OUTPUT + RADIX));
			}
			if (map.containsKey(LABEL_INPUT + NTCR25)) {
				configuration.ntcr25 = Integer.valueOf(map.get(LABEL_INPUT + NTCR25));
			}
			if (map.containsKey(LABEL_INPUT + NTCB)) {
				configuration.ntcb = Integer.valueOf(map.get(LABEL_INPUT + NTCB));
			}
			if (map.containsKey(LABEL_ALARM + VALUE)) {
				configuration.alarmValue = Integer.valueOf(map.get(LABEL_ALARM + VALUE));
			}
			if (map.containsKey(LABEL_ALARM + HYSTERESIS)) {
				configuration.hysteresis = Integer.valueOf(map.get(LABEL_ALARM + HYSTERESIS));
			}
			if (map.containsKey(LABEL_ALARM + TIME_ON)) {
				configuration.timeOn = Integer.valueOf(map.get(LABEL_ALARM + TIME_ON));
			}
			if (map.containsKey(LABEL_ALARM + TIME_OFF)) {
				configuration.timeOff = Integer.valueOf(map.get(LABEL_ALARM + TIME_OFF));
			}
			if (map.containsKey(LABEL_ALARM + TYPE1)) {
				configuration.type1 = Selector.intFromStr(map.get(LABEL_ALARM + TYPE1));
			}
			if (map.containsKey(LABEL_ALARM + TYPE2)) {
				configuration.type2 = Selector.intFromStr(map.get(LABEL_ALARM + TYPE2));
			}
			if (map.containsKey(LABEL_ALARM + FAULT)) {
				configuration.alarmFault = Selector.intFromStr(map.get(LABEL_ALARM + FAULT));
			}
			if (map.containsKey(LABEL_INPUT + SCALE_BEGIN)) {
				configuration.inputscaleBegin = Float.valueOf(map.get(LABEL_INPUT + SCALE_BEGIN));
			}
			if (map.containsKey(LABEL_INPUT + SCALE_END)) {
				configuration.inputscaleEnd = Float.valueOf(map.get(LABEL_INPUT + SCALE_END));
			}
			if (map.containsKey(LABEL_OUTPUT + SCALE_BEGIN)) {
				configuration.outputScaleBegin = Float.valueOf(map.get(LABEL_OUTPUT + SCALE_BEGIN));
			}
			if (map.containsKey(LABEL_OUTPUT + SCALE_END)) {
				configuration.outputScaleEnd = Float.valueOf(map.get(LABEL_OUTPUT + SCALE_END));
			}
			if (map.containsKey(LABEL_OUTPUT + INF)) {
				configuration.inf = Float.valueOf(map.get(LABEL_OUTPUT + INF));
			}
			if (map.containsKey(LABEL_OUTPUT + SUP)) {
				configuration.sup = Float.valueOf(map.get(LABEL_OUTPUT + SUP));
			}
			if (map.containsKey(LABEL_OUTPUT + FAULT)) {
				configuration.fault = Float.valueOf(map.get(LABEL_OUTPUT + FAULT));
			}
			if (map.containsKey(LABEL_TITLE2 + LABEL_NOTE)) {
				// Reverses the '|' encoding from configToString to restore a multi-line note.
				configuration.note = map.get(LABEL_TITLE2 + LABEL_NOTE).replace("|","\n");
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return configuration;
	}
	
	/**
	 * Produces the text that configurationFromString reads: header lines [INPUT], [OUTPUT],
	 * [ALARM] and, only for a non-empty note, [GENERALE], each followed by KEY=value lines.
	 * Indexed settings are written as strings from resource arrays via Selector, and floats in
	 * Java's default format such as -10000.0.
	 */
	public static String configToString (Context context, Configuration config) {
		
		String result = LABEL_INPUT + CRLF;
		
		result = result + TYPE + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_input_type, config.inputType) + CRLF;
		result = result + SCALE_BEGIN + "=" + config.inputscaleBegin + CRLF;
		result = result + SCALE_END + "=" + config.inputscaleEnd + CRLF;
		result = result + MEASURE + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_measure_type, config.measure) + CRLF;
		result = result + REJECT + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_supply_rejection, config.reject) + CRLF;
		result = result + RESOLUTION + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_resolution, config.resolution) + CRLF;
		result = result + NTCR25 + "=" + config.ntcr25 + CRLF;
		result = result + NTCB + "=" + config.ntcb + CRLF;

		result = result + LABEL_OUTPUT + CRLF;
		
		result = result + SCALE_BEGIN + "=" + config.outputScaleBegin + CRLF;
		result = result + SCALE_END + "=" + config.outputScaleEnd + CRLF;
		result = result + INF + "=" + config.inf + CRLF;
		result = result + SUP + "=" + config.sup + CRLF;
		result = result + FAULT + "=" + config.fault + CRLF;
		result = result + FILTER + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_filter, config.filter) + CRLF;
		result = result + RADIX + "=" + Selector.booleanToString(context, config.radix) + CRLF;

		result = result + LABEL_ALARM + CRLF;
		
		result = result + VALUE + "=" + config.alarmValue + CRLF;
		result = result + HYSTERESIS + "=" + config.hysteresis + CRLF;
		result = result + TIME_ON + "=" + config.timeOn + CRLF;
		result = result + TIME_OFF + "=" + config.timeOff + CRLF;
		// These three keys carry fixed text and then the numeric index after a comma, rather than
		// a resource string.
		result = result + TYPE1 + "=" + "ALLARME DI MINIMA," + config.type1 + CRLF;
		result = result + TYPE2 + "=" + "RELÈ NORMALE," + config.type2 + CRLF;
		result = result + FAULT + "=" + "RELÈ ECCITATO," + config.alarmFault + CRLF;
		result = result + OUT_TYPE + "=" + Selector.getStringFromArray(context, R.array.z109reg_bp_output_type, config.outputType) + CRLF;
		
		if (config.note.length() > 0) {
			result = result + LABEL_TITLE2 + CRLF;
			result = result + LABEL_NOTE + "=" + config.note.replace("\n", "|") + CRLF;
		}
		
		return result;
	}

	/**
	 * Returns false on a short reply or an IOException, and on an IOException also closes the
	 * port. Fields are stored into config as they are decoded, so a failure in the last read
	 * leaves config partly updated.
	 */
	public boolean readConfiguration(UsbSerialPort port) {
		
		byte[] sndbuff;
		byte[] rcvbuff;
		int[] rcvdata;
		int diag = 0;
		
		try {
			
			// Diagnostic word; its bits decide below whether the scale comes from the lookup
			// tables.
			sndbuff = ModbusRTU.readMultipleReg(14, 1);
			port.write(sndbuff, 50);
	        rcvbuff = ModbusRTU.readResponse(port);
	        rcvdata = ModbusRTU.valuteResponse(sndbuff, rcvbuff);
	        
	        if (rcvdata.length != 1) {
	        	return false;
	        }
	        
	        diag = rcvdata[0];
	        
	        // Registers 79 to 88: rcvdata[i] is register 79+i, the same layout that
	        // sendConfiguration writes.
	        sndbuff = ModbusRTU.readMultipleReg(79, 10);
			port.write(sndbuff, 50);
	        rcvbuff = ModbusRTU.readResponse(port);
	        rcvdata = ModbusRTU.valuteResponse(sndbuff, rcvbuff);
	        
	        if (rcvdata.length != 10) {
	        	return false;
	        }
	        
	        // The low byte holds the input type plus one; sendConfiguration adds the one back.
	        config.inputType = (rcvdata[7] & 0xFF) - 1;
	        
	        float inputscaleBegin, inputscaleEnd;
	        
	        // both scale indexes set in the diagnostic register: input type and scale come from the tables below
	        if ((diag & 0xE0) != 0 && (diag & 0x1C) != 0) {
	        	
	        	// Bits 5-7 index the scale begin and bits 2-4 the scale end, both 1-based into
	        	// seven-entry tables, while bits 8-11 pick the table and the input type. Example:
	        	// diag 0x0C44 gives range 2, valtype 1 and table 0x0C00, so inputType 3, begin
	        	// ibeg[1] = -30 and end iend[0] = 20.
	        	int range = (diag & 0xE0) >> 5;
	        	int valtype = (diag & (0x7 << 2)) >> 2;
	        	
	        	// Each of the sixteen values of bits 8-11 replaces these arrays with a table, so
	        	// the zero arrays are never indexed.
	        	int[] ibeg = {0,0,0,0,0,0,0};
	        	int[] iend = {0,0,0,0,0,0,0};
	        	
	        	if ((diag & 0xF00) == 0x0000) {
	        		config.inputType = 0;
	        		ibeg = new int[]{  0,  400, 1000, 2000, -5000,-10000,-20000};
	        		iend = new int[]{100,  200,  500, 1000,  5000, 10000, 20000};
	        	}
	        	if ((diag & 0xF00) == 0x0800) {
	        		config.inputType = 1;
	        		ibeg = new int[]{  0,  500, 1000, 2000, 5000, 10000, 15000};
	        		iend = new int[]{1000, 2000, 3000, 5000, 10000, 15000, 20000};
	        	}
	        	if ((diag & 0xF00) == 0x0400) {
	        		config.inputType = 2;
	        		ibeg = new int[]{  0, 1000,  400,-1000,-5000,-10000,-20000};
	        		iend = new int[]{1000, 2000, 3000, 4000, 5000, 10000, 20000};
	        	}
	        	if ((diag & 0xF00) == 0x0C00) {
	        		config.inputType = 3;
	        		ibeg = new int[]{-50, -30,  -20,   0,   20,   30,   50};
	        		iend = new int[]{ 20,  40,   50,  80,  100,  150,  200};
	        	}
	        	if ((diag & 0xF00) == 0x0200) {
	        		config.inputType = 4;
	        		ibeg = new int[]{-200,-100,  -50,   0,   50,  100,  200};
	        		iend = new int[]{  50, 100,  200, 300,  400,  500,  600};
	        	}
	        	if ((diag & 0xF00) == 0x0A00) {
	        		config.inputType = 5;
	        		ibeg = new int[]{-200,-100,  -50,   0,   50,  100,  150};
	        		iend = new int[]{  0,   50,  100, 150,  200,  300,  400};
	        	}
	        	if ((diag & 0xF00) == 0x0600) {
	        		config.inputType = 6;
	        		ibeg = new int[]{-200,-100,  -50,   0,   50,  100,  200};
	        		iend = new int[]{  0,   50,  100, 150,  200,  300,  400};
	        	}
	        	if ((diag & 0xF00) == 0x0E00) {
	        		config.inputType = 7;
	        		ibeg = new int[]{-200,-100,   0, 100,  200,  300,  500};
	        		iend = new int[]{  100, 200, 300, 400,  500,  800, 1000};
	        	}
	        	if ((diag & 0xF00) == 0x0100) {
	        		config.inputType = 8;
	        		ibeg = new int[]{-200,-100,   0, 100,  200,  300,  500};
	        		iend = new int[]{  200, 400, 600, 800, 1000, 1200, 1300};
	        	}
	        	if ((diag & 0xF00) == 0x0900) {
	        		config.inputType = 9;
	        		ibeg = new int[]{   0, 100, 200, 300,  400,  600,  800};
	        		iend = new int[]{ 400, 600, 800,1000, 1200, 1400, 1750};
	        	}
	        	if ((diag & 0xF00) == 0x0500) {
	        		config.inputType = 10;
	        		ibeg = new int[]{   0, 100, 200, 300,  400,  600,  800};
	        		iend = new int[]{ 400, 600, 800,1000, 1200, 1400, 1750};
	        	}
	        	if ((diag & 0xF00) == 0x0D00) {
	        		config.inputType = 11;
	        		ibeg = new int[]{-200,-100, -50,   0,   50,  100,  150};
	        		iend = new int[]{  50, 100, 150, 200,  250,  300,  400};
	        	}
	        	if ((diag & 0xF00) == 0x0300) {
	        		config.inputType = 12;
	        		ibeg = new int[]{   0, 500, 600, 700,  800, 1000, 1200};
	        		iend = new int[]{ 500, 600, 800,1000, 1200, 1500, 1800};
	        	}
	        	if ((diag & 0xF00) == 0x0B00) {
	        		config.inputType = 13;
	        		ibeg = new int[]{-200,-100,   0, 100,  150,  200,  400};
	        		iend = new int[]{  50, 100, 200, 300,  400,  600,  800};
	        	}
	        	if ((diag & 0xF00) == 0x0700) {
	        		config.inputType = 14;
	        		ibeg = new int[]{-200,-100,   0, 100,  200,  300,  500};
	        		iend = new int[]{  200, 400, 600, 800, 1000, 1200, 1300};
	        	}
	        	if ((diag & 0xF00) == 0x0F00) {
	        		config.inputType = 15;
	        		ibeg = new int[]{   0,  10, 20,  30,  40,   50,   60};
	        		iend = new int[]{  40,  50, 60,  70,  80,   90,  100};
	        	}
        	
	        	// range and valtype are at least 1 because the enclosing test needs both fields
	        	// non-zero, and at most 7, so both indexes stay within 0..6.
	        	config.inputscaleBegin = ibeg[range-1];
	        	config.inputscaleEnd = iend[valtype-1];
	        	
	        } else {
	        	
	        	// Registers 80 and 79 hold begin and end via Selector.getSignedInt: raw for input
	        	// types 0-2, tenths for the other types and hundredths for type 15. Example: type
	        	// 15 with raw 2550 gives 25.5.
	        	if (config.inputType == 0 || config.inputType == 1 || config.inputType == 2) {
		        	inputscaleBegin = Selector.getSignedInt(rcvdata[1]);
		        	inputscaleEnd = Selector.getSignedInt(rcvdata[0]);
	        	} else {
		        	float decimal = config.inputType == 15 ? 100f : 10f;
		        	inputscaleBegin = Selector.getSignedInt(rcvdata[1]) / decimal;
		        	inputscaleEnd = Selector.getSignedInt(rcvdata[0]) / decimal;
	        	}
	        	
	        	config.inputscaleBegin = inputscaleBegin;
	        	config.inputscaleEnd = inputscaleEnd;
	        }
	        
	        // Register 87: bit 15 is measure; bit 13 enables reject and bit 12 picks 2 over 1, so
	        // reject 0 means bit 13 is clear; bits 10-11 are resolution.
	        config.measure = (rcvdata[8] & (1 << 15)) >> 15;
        	
	        if ((rcvdata[8] & (1 << 13)) != 0) {
		        config.reject =  (rcvdata[8] & (1 << 12)) != 0 ? 2 : 1;
	        } else {
	        	config.reject = 0;
	        }
	        config.resolution = (rcvdata[8] >> 10) & 0x3;
	        
	        // Bit 3 set means outputType 0, scaled at 400 counts per unit, against 200 for type 1;
	        // every output register is offset by 4000. Example: raw 8000 gives 10.0 for type 0 and
	        // 20.0 for type 1.
	        config.outputType =  ((rcvdata[8] & (1 << 3)) != 0) ? 0 : 1;
	        float divider = config.outputType == 0 ? 400f : 200f;
	        
	        config.outputScaleBegin = (Selector.getSignedInt(rcvdata[3]) - 4000) / divider;
	        config.inf =  (Selector.getSignedInt(rcvdata[5]) - 4000) / divider;
	        
	        config.outputScaleEnd = (Selector.getSignedInt(rcvdata[2]) - 4000) / divider;
	        config.sup = (Selector.getSignedInt(rcvdata[4]) - 4000) / divider;
	        
	        config.fault = (Selector.getSignedInt(rcvdata[6]) - 4000) / divider;
	        
	        // Bits 8-10 of the same register that holds the input type in its low byte.
	        config.filter = (rcvdata[7] >> 8) & 0x7;
	        
	        config.radix = ((rcvdata[8] >> 8) & 0x1) == 0x1;

	        // Registers 89 to 92; indices 2 and 3 are registers 91 and 92, which sendConfiguration
	        // fills from newConfig[12] and [13].
	        sndbuff = ModbusRTU.readMultipleReg(89, 4);
			port.write(sndbuff, 50);
	        rcvbuff = ModbusRTU.readResponse(port);
	        rcvdata = ModbusRTU.valuteResponse(sndbuff, rcvbuff);
	        
	        if (rcvdata.length != 4) {
	        	return false;
	        }
	        
	        // Device values outside the limits are clamped, so 30000 becomes 25000 and 500 becomes
	        // 1000.
	        config.ntcr25 = onRange(Selector.getSignedInt(rcvdata[2]), 1000, 25000);
	        
	        config.ntcb = onRange(Selector.getSignedInt(rcvdata[3]), 1000, 6000);
	        
		} catch (IOException e) {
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
	 * Encodes config into 14 values and writes each one to register 79+i in its own request,
	 * returning false at the first reply that checkResponse rejects. Indices 9 to 11 (registers 88
	 * to 90) are written as zero. After all 14 writes succeed, it writes 1 to register 2 without
	 * reading a reply.
	 */
	public boolean sendConfiguration(UsbSerialPort port) {
		
		byte[] sndbuff;
		byte[] rcvbuff;
		
		int[] newConfig = new int[14];
		
		try {
			
			// Inverse of readConfiguration: filter in bits 8-10 and the input type plus one in the
			// low byte. Example: filter 2 with inputType 3 gives 0x204.
			newConfig[7] = (config.filter << 8) + (config.inputType + 1);
			
			// These are the factors that readConfiguration divides by; the int cast truncates
			// toward zero, so 25.567 on type 15 becomes 2556.
			float multiplier = (config.inputType == 0 || config.inputType == 1 || config.inputType == 2) ? 1f : (config.inputType == 15 ? 100f : 10f);
			
			newConfig[1] = Selector.getUnsignedInt((int) (config.inputscaleBegin * multiplier));
			newConfig[0] = Selector.getUnsignedInt((int) (config.inputscaleEnd * multiplier));
			
			newConfig[8] = (config.measure << 15);
			
			// reject 1 sets only bit 13, reject 2 sets bits 13 and 12, and reject 0 leaves both
			// clear.
			if (config.reject > 0) {
				newConfig[8] = newConfig[8] + (1 << 13) + ((config.reject - 1) << 12);
			} 
			
			newConfig[8] = newConfig[8] + (config.resolution << 10);
			newConfig[8] = newConfig[8] + (((config.radix ? 1 : 0) << 8 ));
			
			multiplier = (config.outputType == 0 ? 400f : 200f);
			
			if (config.outputType == 0) newConfig[8] = newConfig[8] + (1 << 3);
	        
			// Example: outputType 0 with outputScaleBegin 2.5 gives 4000 + 1000 = 5000.
			newConfig[3] = Selector.getUnsignedInt(4000 + (int) (config.outputScaleBegin * multiplier));
			newConfig[5] = Selector.getUnsignedInt(4000 + (int) (config.inf * multiplier));
	        
			newConfig[2] = Selector.getUnsignedInt(4000 + (int) (config.outputScaleEnd * multiplier));
			newConfig[4] = Selector.getUnsignedInt(4000 + (int) (config.sup * multiplier));
			
			newConfig[6] = Selector.getUnsignedInt(4000 + (int) (config.fault * multiplier));
			
			newConfig[12] = Selector.getUnsignedInt(config.ntcr25);
			
			newConfig[13] = Selector.getUnsignedInt(config.ntcb);
					
			for (int i = 0; i < newConfig.length; i++) {
				sndbuff = ModbusRTU.writeSingleReg(79 + i, newConfig[i]);
				port.write(sndbuff, 50);
				// Each write waits 100 ms before its reply is read, so the 14 registers take at
				// least 1.4 s.
				Thread.sleep(100);
				rcvbuff = ModbusRTU.readResponse(port);
				if (!ModbusRTU.checkResponse(sndbuff, rcvbuff)) {
					return false;
				}
			}
				
	        sndbuff = ModbusRTU.writeSingleReg(2, 1);
			port.write(sndbuff, 50);
			
		} catch (IOException | InterruptedException e) {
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
	 * Snapshot of live device values filled by readTestConfiguration. sw1 and sw2 hold bits of
	 * register 14, with index 0 at the highest bit of each group.
	 */
	public class TestConfiguration {
		float scaledMeasure;
		int outputType;
		int inputType;
		float outputValue;
		boolean overflow;
		boolean underflow;
		boolean burnOut;
		boolean alarm;
		boolean[] sw1 = new boolean[4];
		boolean[] sw2 = new boolean[8];
		boolean internalError;
	}
	
	/**
	 * Returns null on any bad reply or I/O error. Progress goes through one reused Message: arg1
	 * is 95 (progress) and arg2 the percentage. dispatchMessage runs the handler on the
	 * calling thread.
	 */
	public TestConfiguration readTestConfiguration(UsbSerialPort port, Handler h) {
		
		byte[] sndbuff;
		byte[] rcvbuff;
		int[] rcvdata;
		int status;
		
		TestConfiguration cfg = new TestConfiguration();
		// One Message is reused for every progress step, which works because it is handled
		// directly and never placed in the queue.
		Message msg = h.obtainMessage();
		msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG;
		
		try {
			
			msg.arg2 = 0;
			h.dispatchMessage(msg);
			
			// Register 2: bits 8, 9 and 10 give overflow, underflow and burn-out, bit 5 gives
			// alarm, and any of bits 2-4 gives internal error. The raw word is kept in status for
			// the write-back below.
			sndbuff = ModbusRTU.readMultipleReg(2, 1);
			port.write(sndbuff, 50);
	        rcvbuff = ModbusRTU.readResponse(port);
	        rcvdata = ModbusRTU.valuteResponse(sndbuff, rcvbuff);
	        
	        if (rcvdata.length != 1) {
	        	return null;
	        }
	        
	        status = rcvdata[0];
	        
	        cfg.overflow = (rcvdata[0] & (1 << 8)) != 0;
	        cfg.underflow = (rcvdata[0] & (1 << 9)) != 0;
	        cfg.burnOut = (rcvdata[0] & (1 << 10)) != 0;
	        cfg.alarm = (rcvdata[0] & (1 << 5)) != 0;
	        cfg.internalError = (rcvdata[0] & (7 << 2)) != 0;
	        
	        msg.arg2 = 33;
			h.dispatchMessage(msg);
	        
	        // The low byte of register 22 is the input type plus one, the same encoding as
	        // register 86.
	        sndbuff = ModbusRTU.readMultipleReg(22, 2);
			port.write(sndbuff, 50);
	        rcvbuff = ModbusRTU.readResponse(port);
	        rcvdata = ModbusRTU.valuteResponse(sndbuff, rcvbuff);
	        
	        if (rcvdata.length != 2) {
	        	return null;
	        }
	        
	        cfg.inputType = (rcvdata[0] & 0xFF) - 1;
	        
	        msg.arg2 = 50;
			h.dispatchMessage(msg);
	        
	        // Registers 10 to 18: rcvdata[i] is register 10+i.
	        sndbuff = ModbusRTU.readMultipleReg(10, 9);
			port.write(sndbuff, 50);
	        rcvbuff = ModbusRTU.readResponse(port);
	        rcvdata = ModbusRTU.valuteResponse(sndbuff, rcvbuff);
	        
	        if (rcvdata.length != 9) {
	        	return null;
	        }
	        
	        // Types 0-2 interpolate: register 10 is a fraction in ten-thousandths between register
	        // 16 (begin) and register 15 (end). Example: begin 0, end 100 and raw 5000 give 50.0.
	        // Other types read register 10 in tenths, or in hundredths for type 15.
	        if (cfg.inputType == 0 || cfg.inputType == 1 || cfg.inputType == 2) {
	        	cfg.scaledMeasure = Selector.getSignedInt(rcvdata[6]) + (Selector.getSignedInt(rcvdata[0]) / 10000f) * (Selector.getSignedInt(rcvdata[5]) - Selector.getSignedInt(rcvdata[6]));
        	} else {
	        	float decimal = cfg.inputType == 15 ? 100f : 10f;
	        	cfg.scaledMeasure = Selector.getSignedInt(rcvdata[0]) / decimal;
        	}
	        
	        cfg.sw1[3] = (rcvdata[4] & (1 << 8)) != 0;
	        cfg.sw1[2] = (rcvdata[4] & (1 << 9)) != 0;
	        cfg.sw1[1] = (rcvdata[4] & (1 << 10)) != 0;
	        cfg.sw1[0] = (rcvdata[4] & (1 << 11)) != 0;
	        
	        cfg.sw2[7] = (rcvdata[4] & (1<<0)) != 0;
	        cfg.sw2[6] = (rcvdata[4] & (1<<1)) != 0;
	        cfg.sw2[5] = (rcvdata[4] & (1<<2)) != 0;
	        cfg.sw2[4] = (rcvdata[4] & (1<<3)) != 0;
	        cfg.sw2[3] = (rcvdata[4] & (1<<4)) != 0;
	        cfg.sw2[2] = (rcvdata[4] & (1<<5)) != 0;
	        cfg.sw2[1] = (rcvdata[4] & (1<<6)) != 0;
	        cfg.sw2[0] = (rcvdata[4] & (1<<7)) != 0;
	        
	        // Register 11 minus register 13, less the 4000 offset, divided by 400 counts per unit;
	        // outputType 1 doubles it to the 200-count scale. Example: 6000 and 0 give 5.0, or
	        // 10.0 for type 1.
	        cfg.outputValue = (rcvdata[1] - rcvdata[3] -4000) / 400f;
	        if (config.outputType == 1) {
	        	cfg.outputValue *= 2;
	        }
	        
	        msg.arg2 = 66;
			h.dispatchMessage(msg);
	        
			// Builds on the status word read at the start of this call, so every other bit of
			// register 2 is written back unchanged.
			if (testUpdate) {
				int[] newReg = new int[2];
				newReg[0] = automatic == 0 ? status & 0xBFFF : status | (1<<14);
				if (automatic == 1) {
					newReg[0] = relay == 0 ? newReg[0] & 0xFFDF : newReg[0] | (1<<5);
				}
				sndbuff = ModbusRTU.writeSingleReg(2, newReg[0]);
				port.write(sndbuff, 50);
				Thread.sleep(100);
				rcvbuff = ModbusRTU.readResponse(port);
				if (!ModbusRTU.checkResponse(sndbuff, rcvbuff)) {
					return null;
				}
				
				if (automatic != 0) {
					
					// Inverse of the outputValue formula: outValue 5 with outputType 0 and
					// register 13 at 0 writes 6000, which reads back as 5.0.
					newReg[1] = rcvdata[3] + (int) (outValue * (config.outputType != 0 ? 200 : 400)) + 4000;
					sndbuff = ModbusRTU.writeSingleReg(11, newReg[1]);
					port.write(sndbuff, 50);
					Thread.sleep(100);
					rcvbuff = ModbusRTU.readResponse(port);
					if (!ModbusRTU.checkResponse(sndbuff, rcvbuff)) {
						return null;
					}
				}
				
				testUpdate = false;
			}
			msg.arg2 = 100;
			h.dispatchMessage(msg);
			
			// Each successful call therefore lasts at least 1.5 s plus its transfers.
			Thread.sleep(1500);
			
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			try {
				port.close();
			} catch (IOException e1) {
				Log.d(TAG, "Port already close");
			}
			return null;
		}
		return cfg;
	}
	
	/**
	 * Clamps val into [min, max]; readConfiguration uses it for the two NTC values.
	 */
	private int onRange(int val, int min, int max) {
		if (val < min)
			return min;
		else if (val > max)
			return max;
		else
			return val; 
	}

	/**
	 * The limits are ±20.5 for the mA output type (config.outputType != 0); otherwise ±10.25.
	 */
	public float onRange(float val) {
		// Example: 12.0 with outputType 0 returns 10.25, and -25 with outputType 1 returns -20.5.
		float min, max;
		if (config.outputType != 0) {
			min = -20.5f;
			max = 20.5f;
		} else {
			min = -10.25f;
			max = 10.25f;
		}
		if (val < min)
			return min;
		else if (val > max)
			return max;
		else
			return val; 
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
	 * Marks the automatic, relay and outValue fields as pending; the next readTestConfiguration
	 * writes them to the device.
	 */
	public void setTestUpdate(boolean testUpdate) {
		this.testUpdate = testUpdate;
	}
	
	public void setOutValue(float value) {
		this.outValue = value;
	}

	public boolean isStopTestConfig() {
		return stopTestConfig;
	}

	public void setStopTestConfig(boolean stopTestConfig) {
		this.stopTestConfig = stopTestConfig;
	}
}
