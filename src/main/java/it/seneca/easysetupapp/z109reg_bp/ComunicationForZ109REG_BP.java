package it.seneca.easysetupapp.z109reg_bp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * Runs the Z109REG_BP tasks on a USB serial port. Each result goes to rHandler with arg1 as the
 * task code (99 write, 98 read, 96 config check, 97 test sample) and arg2 as 100 for success or
 * 101 for failure.
 */
public class ComunicationForZ109REG_BP implements ComunicationHandleMSG {

    public static final String TAG = "ComunicationForZ109REGBP";

    private final Handler rHandler;

    private UsbSerialPort port;

    public ComunicationForZ109REG_BP(UsbSerialPort port, Handler rHandler) {
        this.port = port;
        this.rHandler = rHandler;
    }

    /**
     * @return Task for write configuration
     */
    public Runnable getRunnableWriteConfig() {
        return writeConf;
    }

    /**
     * @return Task for read configuration
     */
    public Runnable getRunnableReadConfig() {
        return readConf;
    }

    /**
     * @return Task for read Test Configuration
     */
    public Runnable getRunnableReadTestConf() {
        return readTestConf;
    }

    /**
     * Task for write configuration
     */
    private Runnable writeConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
            boolean err = false;
            // A null port ends the task with the 99 failure message.
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            // The first true result stops the retries, so the device is written at most three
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
            // This is handled synchronously on the calling thread, not on the handler's looper.
            rHandler.dispatchMessage(msg);
        }
    };

    /**
     * Task for read configuration
     */
    private Runnable readConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
            boolean err = false;
            if (port == null) {
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_READ;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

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
            ModbusForZ109Reg_BP.TestConfiguration testConf = null;
            ModbusForZ109Reg_BP modbus = ModbusForZ109Reg_BP.getIstance();
            // The singleton is cleared before the port check, so even a null-port run leaves it
            // cleared. The stop flag that clear raises is lowered here, before the initial read,
            // so a stop requested from now on ends the loop below.
            modbus.clear();
            modbus.setStopTestConfig(false);
            Message msg = rHandler.obtainMessage();
            // As in the write and read tasks, a missing port reports the failure, here 96 with 101.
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
                // The loop ends only when something sets the flag to true.
                while (!modbus.isStopTestConfig()) {
                    testConf = null;
                    for (int i = 0; i < 3; i++) {
                        testConf = modbus.readTestConfiguration(port, rHandler);
                        if (testConf != null) {
                            break;
                        }
                    }

                    // The same Message is reused on every pass. Each dispatch completes before it
                    // is overwritten. obj carries the last result, or null if all three reads
                    // failed.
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
