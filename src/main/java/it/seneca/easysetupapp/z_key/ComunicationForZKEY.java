/*
 * Wraps a USB serial port and a Handler in two Runnables that write or read the Z-key
 * configuration through the shared ModbusForZKEY singleton. Each Runnable reports its outcome as
 * one Message: arg1 names the operation and arg2 gives success or failure. Both try the device up
 * to three times and stop at the first success. The configuration lives in the singleton, so
 * values filled in by a read, by setConfig or by stringToConfig are what a later write sends.
 */
package it.seneca.easysetupapp.z_key;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

public class ComunicationForZKEY implements ComunicationHandleMSG {
    public static final String TAG = "ComunicationForZKEY";

    /**
     * Port may be null; each runnable checks it first and reports a failure instead of touching
     * the device.
     */
    private UsbSerialPort port;
    private final Handler rHandler;

    public ComunicationForZKEY(UsbSerialPort port, Handler rHandler) {
        this.rHandler = rHandler;
        this.port = port;
    }

    // arg1: 99 = send configuration; arg2: 100 = success, 101 = failure
    private Runnable writeConf = new Runnable() {
        @Override
        public void run() {
            // sendConfiguration sends whatever Configuration the singleton holds at this moment,
            // so that object must already hold the values to send.
            ModbusForZKEY modbus = ModbusForZKEY.getIstance();
            // A null port is reported to rHandler as a failed send.
            if(port==null){
                Log.d(TAG,"Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }
            boolean result = false;
            // result keeps only the last attempt's outcome: fail, fail, success reports 100, and
            // three failures report 101.
            for (int i = 0; i < 3 ; i++) {
                result = modbus.sendConfiguration(port);
                if(result)
                    break;
            }
            Message msg = rHandler.obtainMessage();
            msg.arg1 = H_MSG_WRITE;
            msg.arg2 = result ? H_MSG_OK : H_MSG_NO;
            // dispatchMessage runs the handler's message handling directly on the thread that runs
            // this Runnable, rather than queueing it on the handler's looper.
            rHandler.dispatchMessage(msg);
        }
    };
    // arg1: 98 = read configuration; arg2: 100 = success, 101 = failure
    private Runnable readConf = new Runnable() {
        @Override
        public void run() {
            // readConfiguration fills the singleton's config in place, so a failed attempt can
            // leave some fields already updated from the device.
            ModbusForZKEY modbus = ModbusForZKEY.getIstance();
            if(port==null){
                Log.d(TAG,"Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_READ;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            boolean result = false;
            for (int i = 0; i < 3 ; i++) {
                result = modbus.readConfiguration(port);
                if(result)
                    break;
            }
            Message msg = rHandler.obtainMessage();
            msg.arg1 = H_MSG_READ;
            msg.arg2 = result ? H_MSG_OK : H_MSG_NO;
            rHandler.dispatchMessage(msg);
        }
    };

    /**
     * Each call returns the same Runnable instance, bound to the port and handler given to the
     * constructor.
     */
    public Runnable getRunnableWriteConfig(){
        return writeConf;
    }
    public Runnable getRunnableReadConfig(){
        return readConf;
    }
}
