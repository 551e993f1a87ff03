/*
 * Reads, writes and tests an instrument's settings over Modbus RTU on a USB serial port, keeping
 * them in one shared instance. readConfiguration fills a new Configuration from the device
 * registers. sendConfiguration writes the held Configuration back one register group at a time and
 * then sends a reset command. runTestConfigAndCalibrationLoadCell first sends any calibration
 * commands queued through the small setter methods, then reads the live measurement and status
 * registers into a result and reports progress to a Handler. Each exchange writes a request, waits
 * 300 ms, reads the reply and retries a limited number of times, so readConfiguration should run
 * first: the other two depend on the firmware version and floating-point format it stores.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.modbus.ModbusRTU;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Locale;

public class ModbusForZ_SG_MU {
    public static final String TAG = "ModbusForZ_SG_MU";
    //register address
    final private int FW_VERSION = 0x02;
    /**
     * Register addresses are in words. Several are read or written as contiguous blocks, so their
     * spacing matters. For example, 0x2C to 0x39 hold seven two-register floats, and DELTA_TIME,
     * RESOLUTION_DIG_OUT, ADC_SPEED and SAMPLE_NR are the four registers at 0x3A to 0x3D.
     */
    final private int ADC_POLARITY = 0x03;
    final private int MODBUS_NEW_ADDRESS = 0x04;
    final private int SENSE_RATIO_VAL = 0x2C;
    final private int STANDARD_WEIGHT = 0x30;
    final private int MAX_OUT_WEIGHT = 0x32;
    final private int THRESHOLD = 0x36;
    final private int DELTA_TIME = 0x3A;
    final private int RESOLUTION_DIG_OUT = 0x3B;
    final private int ADC_SPEED = 0x3C;
    final private int SAMPLE_NR = 0x3D;
    final private int ADC_VALUE = 0x3E;
    final private int ERRORS = 0x42;
    final private int SENSE_RATIO = 0x43;
    final private int RESET_REG = 0x44;
    /**
     * Command codes are written into RESET_REG. The test routine uses the three CMD_GET values as
     * one-shot calibration actions, and sendConfiguration and the new standard weight step use
     * CMD_RESET.
     */
    final private int CMD_RESET = 0xABAC;
    final private int CMD_GET_TARE_FLASH = 0xC2FA;
    final private int CMD_GET_FULL_SCALE_FLASH = 0xC60C;
    final private int CMD_GET_TARE_RAM = 0xC1BA;
    /**
     * Counts attempts, not extra retries. A loop gives up after the third failed request, so each
     * register group is tried at most three times.
     */
    private static final int NUM_MAX_RETRY = 3;


    private static ModbusForZ_SG_MU istance;
    /**
     * Creates the single instance lazily on the first call. Every caller then shares the same
     * config and the same queued calibration flags.
     */
    public static ModbusForZ_SG_MU getIstance()
    {
        if (istance == null)
            istance = new ModbusForZ_SG_MU();
        return istance;
    }


    /**
     * Holds the current settings. readConfiguration replaces it with a new object,
     * sendConfiguration serialises it, and the test routine reads its fw, polarity, floating-point
     * format and sense ratio.
     */
    private Configuration config;
    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Resets config to defaults, raises the stop flag and drops calibration commands still
     * pending from a stopped test, so they never reach the next test's instrument.
     */
    public void clear() {
        config = new Configuration();
        stopTestConfig = true;
        clcSetNewSW = clcStep1 = clcStep2 = clcTareRam = false;

    }
    /**
     * Fixed 300 ms gap between writing a request and reading its reply. An interrupt is printed
     * and swallowed, so the wait just ends early and the caller carries on.
     */
    private void sleep() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    boolean readConfiguration( UsbSerialPort port) {
        if (port == null)
            return true;
        // The object is replaced before any read succeeds. If a later read fails, config is left
        // partly filled: the fields from earlier steps are set and the rest keep their defaults.
        config = new Configuration();
        byte[] tmp;
        FloatinPonintConverter converter = new FloatinPonintConverter();
        int count = 0;
        int[] response;
        {
            try {
                count = 0;
                // Each loop follows the same pattern. It builds the read request, sends it, waits,
                // and parses the reply into one int per register. The loop exits only when the
                // register count matches. Otherwise it logs the failure and gives up with false
                // after NUM_MAX_RETRY attempts.
                while(true) {
                    tmp = ModbusRTU.readMultipleReg(FW_VERSION, 1);
                    port.write(tmp, 50);
                    sleep();
                    response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                    if (response.length == 1)
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", FW_VERSION, 1));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }
                config.fw = response[0];

                count = 0;
                while(true) {
                    tmp = ModbusRTU.readMultipleReg(ADC_POLARITY, 1);
                    port.write(tmp, 50);
                    sleep();
                    response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                    if (response.length == 1)
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", ADC_POLARITY, 1));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }
                // The polarity register is applied only when fw is above 1008. Bit 0 is the
                // polarity in both branches. From 2911 upward bit 8 also sets the floating-point
                // format. At 1008 or below, both settings keep the defaults of the new
                // Configuration.
                if ((config.fw > 1008) &  (config.fw < 2911))
                    config.setAdcPolarity(response[0] & 0x01);
                else if (config.fw >= 2911) {
                    // bit 8 holds the floating point format flag
                    config.setAdcPolarity(response[0] & 0x01);
                    // This must run before the float block below, because every getFloatFromByte
                    // call chooses its byte layout from this flag.
                    config.setFloatingPointConfig((response[0] & 0x100) >> 8);
                }

                count = 0;
                while(true) {
                    tmp = ModbusRTU.readMultipleReg(MODBUS_NEW_ADDRESS, 2);
                    port.write(tmp, 50);
                    sleep();
                    response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                    if (response.length == 2)
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", MODBUS_NEW_ADDRESS, 2));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }
                // One register packs two settings: address in the high byte and parity in the low
                // byte. For example, 0x0102 gives address 1 and parity 2. Baud and delay share the
                // next register the same way.
                config.setModbusAddress(response[0] >> 8);
                config.setModbusParity(response[0] & 0xFF);
                config.setModbusBaud(response[1] >> 8);
                config.setModbusDelay(response[1] & 0xFF);

                count = 0;
                while(true) {
                    // 14 registers give 28 bytes, read as seven 4-byte floats at offsets 0, 4, …
                    // 24. They cover sense ratio value, cell full scale, known weight, max and min
                    // net output, threshold and delta weight, in the register order that
                    // sendConfiguration writes back.
                    tmp = ModbusRTU.readMultipleReg(SENSE_RATIO_VAL, 14);
                    port.write(tmp, 50);
                    sleep();
                    byte[]  response2 = ModbusRTU.getByteFromResponse(tmp, ModbusRTU.readResponse(port));
                    if (response2.length == 28) {
                        config.setSenseRatio(converter.getFloatFromByte(response2,  0, config.getFloatingPointConfig() != 0));
                        config.setCellFullScale(converter.getFloatFromByte(response2, 4, config.getFloatingPointConfig() != 0));
                        config.setKnownWeight(converter.getFloatFromByte(response2, 8, config.getFloatingPointConfig() != 0));
                        config.setNetWeightMaxOut(converter.getFloatFromByte(response2, 12, config.getFloatingPointConfig() != 0));
                        config.setNetWeightMinOut(converter.getFloatFromByte(response2, 16, config.getFloatingPointConfig() != 0));
                        config.setThreshold(converter.getFloatFromByte(response2, 20, config.getFloatingPointConfig() != 0));
                        config.setDeltaWeight(converter.getFloatFromByte(response2, 24, config.getFloatingPointConfig() != 0));
                        break;
                    }
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", SENSE_RATIO_VAL, 14));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }

                count = 0;
                while(true) {
                    // One request covers delta time, resolution/digital output, ADC speed and
                    // sample count, at response[0] to response[3].
                    tmp = ModbusRTU.readMultipleReg(DELTA_TIME, 4);
                    port.write(tmp, 50);
                    sleep();
                    response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                    if (response.length == 4)
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", DELTA_TIME, 4));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }
                config.setDeltaTime(response[0]);
                // Bit 15 clear gives measure resolution 1. Bit 7 is the NC/NA flag, the low seven
                // bits are the digital mode, and bits 8 to 14 times 1000 give the resolution
                // value. For example, 0x0A05 gives measure resolution 1, NC/NA 0, mode 5 and
                // resolution 10000.
                config.setMeasureResolution((response[1] & 0x8000) == 0 ? 1 : 0);
                config.setNcNaOut((response[1] & 0x80) == 0 ? 0 : 1);
                config.setDigitalModeOut((response[1] & 0x7f));
                config.setResolutionVal(((response[1] & 0x7f00) >> 8) * 1000);

                // Turns the stored speed code into an index 0 to 7, matching the speed table in
                // sendConfiguration. An unmatched code falls to index 7, so a later send writes
                // that table's last code rather than the one read.
                switch (response[2]) {
                    case 0x1B: config.setAdcSpeed(0); break;
                    case 0x37: config.setAdcSpeed(1); break;
                    case 0x52: config.setAdcSpeed(2); break;
                    case 0x6D: config.setAdcSpeed(3); break;
                    case 0x9B: config.setAdcSpeed(4); break;
                    case 0xB7: config.setAdcSpeed(5); break;
                    case 0xD2: config.setAdcSpeed(6); break;
                    default: config.setAdcSpeed(7); break;
                }
                // Only the low seven bits count as the sample number.
                config.setNumSample(response[3] & 0x7F);

                count = 0;
                while(true) {
                    tmp = ModbusRTU.readMultipleReg(SENSE_RATIO, 1);
                    port.write(tmp, 50);
                    sleep();
                    response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                    if (response.length == 1)
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", SENSE_RATIO, 1));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }
                // The low three bits pick a power-of-two sense ratio; for example, 3 gives 8. The
                // value 7 keeps the float read from the SENSE_RATIO_VAL block instead.
                if ((response[0] & 0x07) != 7)
                {
                    config.setSenseRatio(1 << (response[0] & 0x07));
                }
                // Either of bits 3 and 4 set gives function mode 1.
                config.setFunctionMode((response[0] & 0x18) == 0 ? 0 : 1);

                // Bits 5 and 6 give the output type 0 to 3. All four combinations are covered, so
                // analog out type is always set here.
                switch (response[0] & 0x60) {
                    case 0x00: config.setAnalogOutType(0); break;
                    case 0x20: config.setAnalogOutType(1); break;
                    case 0x40: config.setAnalogOutType(2); break;
                    case 0x60: config.setAnalogOutType(3); break;
                }

                // Bit 7 set maps to 0 here, and to "OUTPUT" in the test routine. Any bit in the
                // high byte makes modbus config 0.
                config.setInOutSelect((response[0] & 0x80) != 0 ? 0 : 1);
                config.setModbusConfig((response[0] & 0xFF00) != 0 ? 0 : 1);

            } catch (IOException e) {
                e.printStackTrace();
                try {
                    port.close();
                }catch (IOException e2){
                    Log.d(TAG, "Port already close");
                }
                return false;
            }
        }
        return true;
    }

    boolean sendConfiguration(UsbSerialPort port)
    {
        boolean isFloatingPoint;
        byte[] tmp;
        int count = 0;
        int[] response;
        // Both operands are evaluated. Either null makes the method return false before anything
        // is sent.
        if (config == null | port == null)
            return false;
        isFloatingPoint = config.getFloatingPointConfig() != 0;
        FloatinPonintConverter converter = new FloatinPonintConverter();
        {
            try {
                count = 0;
                while(true) {
                    tmp = ModbusRTU.readMultipleReg(FW_VERSION, 1);
                    port.write(tmp, 50);
                    sleep();
                    response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                    if (response.length == 1)
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", FW_VERSION, 1));
                    count++;
                    if (count>=NUM_MAX_RETRY) return false;
                }
                // The firmware version is read again from the device rather than taken from
                // config. This way the polarity register format matches the connected unit.
                int fw = response[0];

                count = 0;
                while(true) {
                    // The polarity register is written only above fw 1008. From 2911 the
                    // floating-point flag goes into bit 8, mirroring readConfiguration. A failed
                    // write jumps back to the top of the outer loop to retry this step. count is
                    // not reset on that path, so the retry limit still applies.
                    if (fw > 1008)
                    {
                        response[0] = config.getAdcPolarity();
                        if (fw >= 2911) {
                            response[0] = response[0] + (config.getFloatingPointConfig() << 8);
                        }
                        tmp = ModbusRTU.writeSingleReg(ADC_POLARITY, response[0]);
                        port.write(tmp, 50);
                        sleep();
                        if (!ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port))) {
                            Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d", ADC_POLARITY, response[0]));
                            count++;
                            if (count>=NUM_MAX_RETRY) return false;
                            continue;
                        }
                    }

                    // count restarts for each register group, so each group gets its own three
                    // attempts.
                    count = 0;
                    while(true) {
                        int sampleNr = config.getNumSample();
                        tmp = ModbusRTU.writeSingleReg(SAMPLE_NR, sampleNr);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d", SAMPLE_NR, sampleNr));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    // Each write loop checks the device echo with checkResponse and retries up to
                    // NUM_MAX_RETRY times. A group that keeps failing makes the method return
                    // false, and the groups already written stay on the device.
                    count = 0;
                    while(true) {
                        // The resolution value is divided by 1000 into the high byte, so any
                        // remainder below 1000 is dropped. Measure resolution 0 sets bit 15; bit 7
                        // is the NC/NA flag and the low seven bits the digital mode, as
                        // readConfiguration decodes them. For example, 5000 with measure
                        // resolution 0, NC/NA 1 and mode 3 gives 0x8583.
                        int res = ((config.getResolutionVal() / 1000) << 8 |
                                (config.getMeasureResolution() == 0 ? 0x8000 : 0) |
                                config.getNcNaOut() << 7 | config.getDigitalModeOut());
                        tmp = ModbusRTU.writeSingleReg(RESOLUTION_DIG_OUT, res);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d", RESOLUTION_DIG_OUT, res));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    count = 0;
                    while(true) {
                        int[] cm = new int[6];
                        // Each float becomes two register ints in the format chosen by
                        // isFloatingPoint. Three floats fill six registers from 0x2C up to just
                        // before MAX_OUT_WEIGHT.
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getSenseRatio()), 0, cm, 0, 2);
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getCellFullScale()), 0, cm, 2, 2);
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getKnownWeight()), 0, cm, 4, 2);
                        tmp = ModbusRTU.writeMultipleReg(SENSE_RATIO_VAL, cm);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d values", SENSE_RATIO_VAL, 6));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    count = 0;
                    while(true) {
                        int[] cm = new int[4];
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getNetWeightMaxOut()), 0, cm, 0, 2);
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getNetWeightMinOut()), 0, cm, 2, 2);
                        tmp = ModbusRTU.writeMultipleReg(MAX_OUT_WEIGHT, cm);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d values", MAX_OUT_WEIGHT, 4));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    count = 0;
                    while(true) {
                        int[] cm = new int[4];
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getThreshold()), 0, cm, 0, 2);
                        System.arraycopy(converter.getIntsFromFloats(isFloatingPoint, config.getDeltaWeight()), 0, cm, 2, 2);
                        tmp = ModbusRTU.writeMultipleReg(THRESHOLD, cm);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d values", THRESHOLD, 4));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    count = 0;
                    while(true) {
                        int speed[] = {0x1B, 0x37, 0x52, 0x6D, 0x9B, 0xB7, 0xD2, 0xED};
                        // getAdcSpeed must be 0 to 7, matching the table built in
                        // readConfiguration. Any other index throws
                        // ArrayIndexOutOfBoundsException, which the IOException handler does not
                        // catch.
                        int sp = speed[config.getAdcSpeed()];
                        tmp = ModbusRTU.writeSingleReg(ADC_SPEED, sp);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d", ADC_SPEED, sp));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    count = 0;
                    while(true) {
                        int deltaTime = config.getDeltaTime();
                        tmp = ModbusRTU.writeSingleReg(DELTA_TIME, deltaTime);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d", DELTA_TIME, deltaTime));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    count = 0;
                    while(true) {
                        int[] cm = new int[2];
                        // Packs the values in the same way that readConfiguration unpacks them.
                        // For example, address 1 and parity 2 give 0x0102, and baud and delay pair
                        // up likewise in the second register.
                        cm[0] = config.getModbusAddress() << 8;
                        cm[0] += config.getModbusParity();
                        cm[1] = config.getModbusBaud() << 8;
                        cm[1] += config.getModbusDelay();
                        tmp = ModbusRTU.writeMultipleReg(MODBUS_NEW_ADDRESS, cm);
                        port.write(tmp, 50);
                        sleep();
                        if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                            break;
                        Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d values", MODBUS_NEW_ADDRESS, 2));
                        count++;
                        if (count>=NUM_MAX_RETRY) return false;
                    }

                    // The reset goes out last, after every setting has been accepted. No reply is
                    // checked, so the method reports success as soon as this write completes. The
                    // break then leaves the outer loop, which runs again only for polarity
                    // retries.
                    tmp = ModbusRTU.writeSingleReg(RESET_REG, CMD_RESET);
                    port.write(tmp, 50);
                    sleep();
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    port.close();
                }catch (IOException e2){
                    Log.d(TAG, "Port already close");
                }
                return false;
            }
        }
        return true;
    }


    /**
     * These are one-shot requests set by setNewStandardWeight, clcStep1, clcStep2 and tcTareRam.
     * The next test run performs them, clears them, and records which ones it carried out in the
     * result.
     */
    private boolean clcSetNewSW;
    private float clcNewSW;
    private boolean clcStep1;
    private boolean clcStep2;
    private boolean clcTareRam;
    /**
     * Set by clear() and by its setter. In this class it is only exposed through isStopTestConfig
     * and never checked by the test routine itself.
     */
    private boolean stopTestConfig = false;
    boolean isStopTestConfig() {
        return stopTestConfig;
    }
    void setStopTestConfig(boolean stopTestConfig) {
        this.stopTestConfig = stopTestConfig;
    }

    TestConfigAndCalibrationLoadCell runTestConfigAndCalibrationLoadCell(UsbSerialPort port, Handler handler) {
        int currentPosition;
        TestConfigAndCalibrationLoadCell res = new TestConfigAndCalibrationLoadCell();
        // One Message is reused for every progress report. arg1 marks it as test progress and arg2
        // carries the percentage, rising 0, 20, 40, 60, 80, 100. dispatchMessage handles it at
        // once on the calling thread.
        Message msg = handler.obtainMessage();
        FloatinPonintConverter converter = new FloatinPonintConverter();
        int count = 0;
        currentPosition = 0;
        msg.arg1 = ComunicationHandleMSG.H_MSG_READ_PROGRESS_TEST_CONFIG;
        msg.arg2 = currentPosition;
        handler.dispatchMessage(msg);
        try {
            // Queued commands run in a fixed order: new standard weight then reset, tare to flash,
            // tare to RAM, full scale to flash. If the standard weight write fails three times,
            // the method returns null with clcSetNewSW still set, so the next run tries it again.
            if (clcSetNewSW) {
                count = 0;
                while(true) {
                    int[] cm = converter.getIntsFromFloats(config.getFloatingPointConfig() != 0, clcNewSW);
                    byte[] tmp = ModbusRTU.writeMultipleReg(STANDARD_WEIGHT, cm);
                    port.write(tmp, 50);
                    sleep();
                    if (ModbusRTU.checkResponse(tmp, ModbusRTU.readResponse(port)))
                        break;
                    Log.d(TAG, String.format (Locale.getDefault(), "Fail to write regigister %d -> %d values", STANDARD_WEIGHT, cm.length));
                    count++;
                    if (count>=NUM_MAX_RETRY) return null;
                }
                clcSetNewSW = false;
                byte[] tmp = ModbusRTU.writeSingleReg(RESET_REG, CMD_RESET);
                port.write(tmp, 50);
                sleep();
            }
            // These command writes do not check a reply. The flag is cleared and the result marked
            // as soon as the write and wait finish.
            if (clcStep1) {
                byte[] tmp = ModbusRTU.writeSingleReg(RESET_REG, CMD_GET_TARE_FLASH);
                port.write(tmp, 50);
                sleep();
                clcStep1 = false;
                res.step1 = true;
            }
            if (clcTareRam) {
                byte[] tmp = ModbusRTU.writeSingleReg(RESET_REG, CMD_GET_TARE_RAM);
                port.write(tmp, 50);
                sleep();
                clcTareRam = false;
                res.tareRam = true;
            }
            if (clcStep2) {
                byte[] tmp = ModbusRTU.writeSingleReg(RESET_REG, CMD_GET_FULL_SCALE_FLASH);
                port.write(tmp, 50);
                sleep();
                clcStep2 = false;
                res.step2 = true;
            }

            count = 0;
            while(true) {
                byte[] tmp = ModbusRTU.readMultipleReg(ADC_POLARITY, 1);
                port.write(tmp, 50);
                sleep();
                int[] response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                if (response.length == 1)
                {
                    // This uses the firmware version from the last readConfiguration instead of
                    // reading it again. Only bit 0 is the polarity, as in readConfiguration.
                    if (config.fw > 1008)
                        res.adcPolarity = response[0] & 0x01;
                    break;
                }
                Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", ADC_POLARITY, 1));
                count++;
                if (count>=NUM_MAX_RETRY) return null;
            }
            msg.arg2 = (currentPosition += 20);
            handler.dispatchMessage(msg);

            count = 0;
            while(true) {
                // Reads back the two-register float at 0x30, so the result shows the standard
                // weight now stored, including any value written above.
                byte[] tmp = ModbusRTU.readMultipleReg(STANDARD_WEIGHT, 2);
                port.write(tmp, 50);
                sleep();
                byte[]  response2 = ModbusRTU.getByteFromResponse(tmp, ModbusRTU.readResponse(port));
                if (response2.length == 4) {
                    res.newStandardWeight = converter.getFloatFromByte(response2,  0, config.getFloatingPointConfig() != 0);
                    break;
                }
                Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", STANDARD_WEIGHT, 2));
                count++;
                if (count>=NUM_MAX_RETRY) return null;
            }
            msg.arg2 = (currentPosition += 20);
            handler.dispatchMessage(msg);

            count = 0;
            while(true) {
                // Four registers from 0x3E give the raw ADC word at response[0], the percent
                // source at response[1], and a float net weight in bytes 4 to 7. One reply is
                // parsed both as ints and as bytes for this reason.
                byte[] tmp = ModbusRTU.readMultipleReg(ADC_VALUE, 4);
                port.write(tmp, 50);
                sleep();
                byte[] resp = ModbusRTU.readResponse(port);
                int[] response = ModbusRTU.valuteResponse(tmp, resp);
                byte[]  response2 = ModbusRTU.getByteFromResponse(tmp, resp);
                if (response.length == 4) {
                    res.adcValue = response[0];
                    // Polarity 0 treats the word as signed: for example, 0xFF9C becomes -100, then
                    // -0.333, then clamped to 0. Otherwise it is unsigned, so 30000 gives about
                    // 50.01. Negative results are always clamped to 0.
                    if (config.getAdcPolarity() == 0) {
                        res.percent = getInt16(response[1]) * 0.00333f;
                    } else {
                        res.percent = response[1] * 0.001667f;
                    }
                    if (res.percent < 0) res.percent = 0;
                    res.netWeight = converter.getFloatFromByte(response2,  4, config.getFloatingPointConfig() != 0);
                    break;
                }
                Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d",  ADC_VALUE, 4));
                count++;
                if (count>=NUM_MAX_RETRY) return null;
            }
            msg.arg2 = (currentPosition += 20);
            handler.dispatchMessage(msg);

            count = 0;
            while(true) {
                byte[] tmp = ModbusRTU.readMultipleReg(SENSE_RATIO, 1);
                port.write(tmp, 50);
                sleep();
                int[] response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                if ((response.length == 1))
                {
                    // Low bits other than 7 give a power-of-two ratio reported as "DIPs". The
                    // value 7 falls back to the config sense ratio, reported as "EEPROM".
                    if ((response[0] & 0x07) != 7)
                    {
                        res.senseVal = (1 << (response[0] & 0x07));
                        res.senseFrom = "DIPs";
                    }else{
                        res.senseVal = config.getSenseRatio();
                        res.senseFrom = "EEPROM";
                    }
                    switch (response[0] & 0x60) {
                        case 0x00: res.analogOutType = 0; break;
                        case 0x20: res.analogOutType = 1; break;
                        case 0x40: res.analogOutType = 2; break;
                        case 0x60: res.analogOutType = 3; break;
                    }
                    res.inOutSel = (response[0] & 0x80) != 0 ? "OUTPUT" : "INPUT";
                    res.functionMode = ((response[0] & 0x18) == 0 ? 0 : 1);
                    break;
                }
                Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", SENSE_RATIO, 1));
                count++;
                if (count>=NUM_MAX_RETRY) return null;
            }
            msg.arg2 = (currentPosition += 20);
            handler.dispatchMessage(msg);

            count = 0;
            while(true) {
                byte[] tmp = ModbusRTU.readMultipleReg(ERRORS, 1);
                port.write(tmp, 50);
                sleep();
                int[] response = ModbusRTU.valuteResponse(tmp, ModbusRTU.readResponse(port));
                if (response.length == 1) {
                    // Error flags come from bits 0, 1, 2 and 4 of the register. Bit 3 and the
                    // higher bits are not read.
                    res.errThreshold = ((response[0] & 0x01) != 0);
                    res.errCellOverWeight = ((response[0] & 0x02) != 0);
                    res.errNegativeMeasure = ((response[0] & 0x04) != 0);
                    res.errStable = ((response[0] & 0x10) != 0);
                    break;
                }
                Log.d(TAG, String.format (Locale.getDefault(), "Fail to read regigister %d -> %d", ERRORS, 1));
                count++;
                if (count>=NUM_MAX_RETRY) return null;
            }
            currentPosition=100;
            msg.arg2 = currentPosition;
            handler.dispatchMessage(msg);
            // Holds the 100% state for 500 ms before returning. An interrupt during this wait
            // closes the port and returns null, just like an I/O error.
            Thread.sleep(500);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            try {
                port.close();
            }catch (IOException e2){
                Log.d(TAG, "Port already close");
            }
            return null;
        }
        return res;
    }

    /**
     * Only queues the weight. It reaches the device on the next test run, which also sends a reset
     * after writing it.
     */
    void setNewStandardWeight(float newStandardWeight) {
        clcSetNewSW = true;
        this.clcNewSW = newStandardWeight;
    }

    void clcStep1() {
        clcStep1 = true;
    }
    void clcStep2() {
        clcStep2 = true;
    }
    void tcTareRam() {
        clcTareRam = true;
    }
    /**
     * Sign-extends a 16-bit register value. For example, 0xFFFF becomes -1, and 0x7FFF stays
     * 32767.
     */
    int getInt16(int ii) {
        if ((ii & 0x8000) != 0) ii -= 0x10000;
        return ii;
    }

}
