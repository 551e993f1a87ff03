package it.seneca.easysetupapp.s203ta_rc_d;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * Runnables that run a Modbus exchange on port and report through rHandler. arg1 identifies the
 * operation (H_MSG_READ read, H_MSG_WRITE write, H_MSG_READ_PRE_TEST_CONFIG test start or reset,
 * H_MSG_READ_TEST_CONFIG test sample). arg2 is H_MSG_OK for success and H_MSG_NO for failure.
 */
public class ComunicationForS203TA_RC_D implements ComunicationHandleMSG {
    public static final String TAG = "ComunicationForS203TA_RC_D";

    private final Handler rHandler;
    private UsbSerialPort port;

    public ComunicationForS203TA_RC_D(UsbSerialPort port, Handler handler){
        this.port = port;
        rHandler = handler;
    }

    public Runnable getRunnableWriteConfig() {
        return writeConf;
    }

    public Runnable getRunnableReadConfig(){
        return readConf;
    }

    public Runnable getRunnableReadTestConf(){return readTestConf;}

    private Runnable readConf = new Runnable() {
        @Override
        public void run() {
            ModbusForS203TA_RC_D modbusSendInstance = ModbusForS203TA_RC_D.getIstance();
            // With no port, the read fails at once.
            if(port == null){
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_READ;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }
            boolean resp = false;
            // Up to three attempts. resp stays false only if all three fail.
            for (int i =0; i < 3; i++){
                resp = modbusSendInstance.readConfiguration(port);
                if(resp)
                    break;
            }

            Message msg = rHandler.obtainMessage();
            msg.arg1 = H_MSG_READ; // Integer code for msg
            msg.arg2 = resp?H_MSG_OK:H_MSG_NO;
            // dispatchMessage runs the handler synchronously on this worker thread rather than
            // queueing the message.
            rHandler.dispatchMessage(msg);
        }
    };

    private Runnable writeConf = new Runnable() {
        @Override
        public void run() {
            ModbusForS203TA_RC_D modbusSendInstance = ModbusForS203TA_RC_D.getIstance();
            if(port == null){
                Log.d(TAG, "Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }
            boolean resp = false;
            for (int i =0; i < 3; i++){
                resp = modbusSendInstance.sendConfiguration(port);
                if(resp)
                    break;
            }

            Message msg = rHandler.obtainMessage();
            msg.arg1 = H_MSG_WRITE; // Integer code for msg
            msg.arg2 = resp?H_MSG_OK:H_MSG_NO;
            rHandler.dispatchMessage(msg);
        }
    };

    private Runnable readTestConf = new Runnable() {
        @Override
        public void run() {
            ModbusForS203TA_RC_D modbusSendInstance = ModbusForS203TA_RC_D.getIstance();
            // Cleared before the initial read, so a stop requested from here on ends the loop
            // below, which runs until the stop flag is set to true elsewhere.
            modbusSendInstance.setStopTestConfig(false);
            // One Message is reused for every dispatch below. Each dispatch overwrites its fields,
            // and obj may still hold the previous sample.
            Message msg = rHandler.obtainMessage();
            if(port == null){
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }else {
                if (modbusSendInstance.readConfiguration(port)){
                    msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                    msg.arg2 = H_MSG_OK;
                    rHandler.dispatchMessage(msg);
                }else {
                    msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                    msg.arg2 = H_MSG_NO;
                    rHandler.dispatchMessage(msg);
                    return;
                }
            }

            while (!modbusSendInstance.isStopTestConfig()){
                if(modbusSendInstance.resetEnergyCounters){
                    // The flag stays true after a failed reset, so the reset is retried on every
                    // pass and an H_MSG_READ_PRE_TEST_CONFIG/H_MSG_NO failure is sent
                    // each time.
                    modbusSendInstance.resetEnergyCounters = !modbusSendInstance.resetEnergyCounters(port);
                    if(modbusSendInstance.resetEnergyCounters){
                        msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                        msg.arg2 = H_MSG_NO;
                        rHandler.dispatchMessage(msg);
                    }
                }
                ModbusForS203TA_RC_D.TestConfiguration tc = null;
                // Three attempts per sample. A null tc is sent as H_MSG_NO with a null obj.
                for (int i =0; i < 3; i++){
                    tc = modbusSendInstance.readTestConfiguration(port, rHandler);
                    if (tc!=null)
                        break;
                }
                msg.arg1 = H_MSG_READ_TEST_CONFIG; // Integer code for msg
                msg.arg2 = tc!=null?H_MSG_OK:H_MSG_NO;
                msg.obj = tc;
                rHandler.dispatchMessage(msg);

            }

        }
    };
}
