/*
 * Drives configuration traffic with a device on a USB serial port through three Runnable tasks
 * that write the configuration, read it, or read it and then poll test data. Results go back as
 * Messages dispatched to the supplied Handler: arg1 names the operation and arg2 is H_MSG_OK or
 * H_MSG_NO. Every task works on the object from ModbusForZ113.getIstance(), so concurrent tasks
 * share it. The test task keeps polling until that object's stop flag turns true.
 */
package it.seneca.easysetupapp.z113;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

public class ComunicationForZ113 implements ComunicationHandleMSG {

    public static final String TAG = "ComunicationForZ113";

    /**
     * Handler for all reports; since the tasks call dispatchMessage, its handling runs on the
     * task's own thread.
     */
    private final Handler rHandler;

    private UsbSerialPort port;

    public ComunicationForZ113(UsbSerialPort port, Handler rHandler) {
        this.port = port;
        this.rHandler = rHandler;
    }

    /**
     * Each getter hands out one Runnable created with the instance, so repeated calls return the
     * same task object.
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
            // A fresh lookup on every run, so the task always uses whatever getIstance() returns
            // at that moment.
            ModbusForZ113 modbus = ModbusForZ113.getIstance();
            boolean err = false;
            // A null port ends the task with a 99 failure.
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // At most three calls; the first true result stops the loop. If every call returns
            // false, err ends false and the handler gets H_MSG_NO.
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
            ModbusForZ113 modbus = ModbusForZ113.getIstance();
            boolean err = false;
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_READ;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // Three tries at most, with the same true-means-success rule as the write task.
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
            ModbusForZ113.TestConfiguration testConf = null;
            ModbusForZ113 modbus = ModbusForZ113.getIstance();
            // Called before the port check, so the object is cleared even when no port is present.
            modbus.clear();
            // The stop flag is lowered before the initial read, so a stop requested from here on
            // ends the loop below. This task only ever sets it to false, so the loop stops only
            // when something else sets it to true.
            modbus.setStopTestConfig(false);
            // A single Message is reused for every report below; dispatchMessage is synchronous,
            // so refilling it after each dispatch does not alter a report the handler is still
            // processing.
            Message msg = rHandler.obtainMessage();
            if (port == null) {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // Only one attempt at the initial read; if it fails, the else branch reports the
            // pre-test failure and no test data is polled.
            if (modbus.readConfiguration(port)) {
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_OK;
                rHandler.dispatchMessage(msg);
                while (!modbus.isStopTestConfig()) {
                    // Cleared on every pass so a stale result from the previous pass is never
                    // reported again.
                    testConf = null;
                    // Up to three reads per pass. The stop flag is checked only between passes, so
                    // a stop raised mid-pass still lets the current pass finish and report.
                    for (int i = 0; i < 3; i++) {
                        testConf = modbus.readTestConfiguration(port, rHandler);
                        if (testConf != null) {
                            break;
                        }
                    }

                    // On failure, obj is set to null alongside H_MSG_NO.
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
