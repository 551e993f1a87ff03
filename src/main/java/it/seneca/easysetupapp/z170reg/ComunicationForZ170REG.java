package it.seneca.easysetupapp.z170reg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * Runs the Z170REG tasks on a USB serial port and reports to rHandler with arg1 as the task code
 * and arg2 as 100 for success or 101 for failure. arg1 102 flags wrong dip switches.
 */
public class ComunicationForZ170REG implements ComunicationHandleMSG {

    public static final String TAG = "ComunicationForZ170REG";

    private final Handler rHandler;

    private UsbSerialPort port;

    public ComunicationForZ170REG(UsbSerialPort port, Handler rHandler) {
        this.port = port;
        this.rHandler = rHandler;
    }

    public Runnable getRunnableWriteConfig() {
        return writeConf;
    }

    public Runnable getRunnableReadConfig() {
        return readConf;
    }

    public Runnable getRunnableReadTestConf() {
        return readTestConf;
    }

    /**
     * Task for write configuration
     */
    private Runnable writeConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ170REG modbus = ModbusForZ170REG.getIstance();
            boolean err = false;
            // With a null port, nothing is sent and the handler gets a failed 99 result.
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // A true result reports 100 and stops early. Otherwise the device is written three
            // times.
            for (int i = 0; i < 3; i++) {
                err = modbus.sendConfiguration(port);
                if (err) {
                    break;
                }
            }

            Message msg = rHandler.obtainMessage();
            msg.arg1 = H_MSG_WRITE;
            // 100 on success, 101 on failure
            msg.arg2 = err ? H_MSG_OK : H_MSG_NO;
            rHandler.dispatchMessage(msg);
        }
    };

    /**
     * Task for read configuration
     */
    private Runnable readConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ170REG modbus = ModbusForZ170REG.getIstance();
            boolean err = false;
            // With a null port, nothing is read and the handler gets a failed 98 result.
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_READ;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // This is obtained before the loop, so the 102 notices and the final 98 result share
            // one Message.
            Message msg = rHandler.obtainMessage();
            for (int i = 0; i < 3; i++) {
                err = modbus.readConfiguration(port);
                // The static flag is checked after every attempt, so the 102 notice can be
                // dispatched up to three times before the 98 result.
                if (ModbusForZ170REG.isWrongDipSwitches()) {
                    // 102 signals wrong dip switches
                    msg.arg1 = H_MSG_WRONG_DIP_SWITCHES;
                    rHandler.dispatchMessage(msg);
                }
                if (err) {
                    break;
                }
            }

            // This overwrites any 102 set above. arg2 reflects only the last attempt.
            msg.arg1 = H_MSG_READ;
            msg.arg2 = err ? H_MSG_OK : H_MSG_NO;
            rHandler.dispatchMessage(msg);
        }
    };

    /**
     * Task for read Test Configuration
     */
    private Runnable readTestConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ170REG.TestConfiguration testConf = null;
            ModbusForZ170REG modbus = ModbusForZ170REG.getIstance();
            // Clearing happens before the port check, so it runs even when the port is null.
            modbus.clear();
            // The stop flag is cleared before the first read, so a stop requested during it ends
            // the loop below.
            modbus.setStopTestConfig(false);
            Message msg = rHandler.obtainMessage();
            if (port == null) {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            if (modbus.readConfiguration(port)) {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_OK;
                rHandler.dispatchMessage(msg);
                // This is set once, before the first readTestConfiguration call.
                modbus.setResetForTestConfig(true);
                // The loop ends only when isStopTestConfig() returns true. This task only sets it
                // to false, before the first read.
                while (!modbus.isStopTestConfig()) {
                    testConf = null;
                    for (int i = 0; i < 3; i++) {
                        testConf = modbus.readTestConfiguration(port, rHandler);
                        if (testConf != null) {
                            break;
                        }
                    }

                    // The same Message is refilled on every pass. Each synchronous dispatch
                    // finishes before it is overwritten. obj is null after three failed reads.
                    msg.arg1 = H_MSG_READ_TEST_CONFIG;
                    msg.arg2 = testConf != null ? H_MSG_OK : H_MSG_NO;
                    msg.obj = testConf;
                    rHandler.dispatchMessage(msg);
                }

            } else {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
            }

        }
    };

}
