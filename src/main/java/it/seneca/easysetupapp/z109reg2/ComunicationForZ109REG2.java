/*
 * Exchanges configuration data with a device over a USB serial port through three Runnable tasks:
 * write the configuration, read it, and poll test data. Each task reports by dispatching Messages
 * to the supplied Handler, with arg1 naming the operation and arg2 holding H_MSG_OK or H_MSG_NO.
 * All three tasks use the object returned by ModbusForZ109Reg2.getIstance(), so tasks started
 * together share its state. The write and read tasks make up to three attempts; the test task
 * reads the configuration once and then polls until the stop flag of that object is raised.
 */
package it.seneca.easysetupapp.z109reg2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

public class ComunicationForZ109REG2 implements ComunicationHandleMSG {

    public static final String TAG = "ComunicationForZ109REG2";

    /**
     * Receives every result; dispatchMessage runs the handling on whichever thread executes the
     * task, not on the Handler's looper.
     */
    private final Handler rHandler;

    private UsbSerialPort port;

    public ComunicationForZ109REG2(UsbSerialPort port, Handler rHandler) {
        this.port = port;
        this.rHandler = rHandler;
    }

    /**
     * Returns the same Runnable object on each call, because the tasks are fields built once per
     * instance.
     */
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
            ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
            boolean err = false;
            // With no port, the handler gets the 99 failure message.
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // Up to three attempts, and a true return counts as success and ends the retries. For
            // example, a failure then a success makes two calls and reports H_MSG_OK; three
            // failures leave err false and report H_MSG_NO.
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
            ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
            boolean err = false;
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_READ;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // Same three-attempt retry as the write task, here applied to readConfiguration.
            for (int i = 0; i < 3; i++) {
                err = modbus.readConfiguration(port);
                if (err) {
                    break;
                }
            }

            Message msg = rHandler.obtainMessage();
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
            ModbusForZ109Reg2.TestConfiguration testConf = null;
            ModbusForZ109Reg2 modbus = ModbusForZ109Reg2.getIstance();
            // This runs before the port check, so the singleton is cleared even when the port is
            // null. The stop flag that clear raises is lowered here, before the initial read, so a
            // stop requested from now on ends the loop below.
            modbus.clear();
            modbus.setStopTestConfig(false);
            // One Message carries every report from this task; dispatchMessage returns only after
            // the handler has run, so each later report can overwrite its fields.
            Message msg = rHandler.obtainMessage();
            if (port == null) {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // A single attempt, unlike the read task; a failure goes to the else branch, which
            // reports H_MSG_NO for the pre-test step and starts no polling.
            if (modbus.readConfiguration(port)) {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_OK;
                rHandler.dispatchMessage(msg);
                // The loop runs until isStopTestConfig() turns true, and this task never sets it
                // to true.
                while (!modbus.isStopTestConfig()) {
                    // Reset on each pass so that a pass whose three reads all return null reports
                    // null, not the previous pass's result.
                    testConf = null;
                    for (int i = 0; i < 3; i++) {
                        testConf = modbus.readTestConfiguration(port, rHandler);
                        if (testConf != null) {
                            break;
                        }
                    }

                    // Each pass sends one report, with the test configuration in obj on success
                    // and a null obj on failure.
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
