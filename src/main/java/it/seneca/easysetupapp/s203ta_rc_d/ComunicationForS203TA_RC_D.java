package it.seneca.easysetupapp.s203ta_rc_d;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * Runnables that run a Modbus exchange on port and report through rHandler. arg1 identifies the
 * operation (98 read, 99 write, 96 test start or reset, 97 test sample). arg2 is 100 for success
 * and 101 for failure.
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
                msg.arg1 = 98;
                msg.arg2 = 101;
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
            msg.arg1 = 98; // Integer code for msg
            msg.arg2 = resp?100:101;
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
                msg.arg1 = 99;
                msg.arg2 = 101;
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
            msg.arg1 = 99; // Integer code for msg
            msg.arg2 = resp?100:101;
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
                msg.arg1 =96;
                msg.arg2=101;
                rHandler.dispatchMessage(msg);
                return;
            }else {
                if (modbusSendInstance.readConfiguration(port)){
                    msg.arg1 =96;
                    msg.arg2 =100;
                    rHandler.dispatchMessage(msg);
                }else {
                    msg.arg1 =96;
                    msg.arg2 =101;
                    rHandler.dispatchMessage(msg);
                    return;
                }
            }

            while (!modbusSendInstance.isStopTestConfig()){
                if(modbusSendInstance.resetEnergyCounters){
                    // The flag stays true after a failed reset, so the reset is retried on every
                    // pass and a 96/101 failure is sent each time.
                    modbusSendInstance.resetEnergyCounters = !modbusSendInstance.resetEnergyCounters(port);
                    if(modbusSendInstance.resetEnergyCounters){
                        msg.arg1 =96;
                        msg.arg2=101;
                        rHandler.dispatchMessage(msg);
                    }
                }
                ModbusForS203TA_RC_D.TestConfiguration tc = null;
                // Three attempts per sample. A null tc is sent as 101 with a null obj.
                for (int i =0; i < 3; i++){
                    tc = modbusSendInstance.readTestConfiguration(port, rHandler);
                    if (tc!=null)
                        break;
                }
                msg.arg1 = 97; // Integer code for msg
                msg.arg2 = tc!=null?100:101;
                msg.obj = tc;
                rHandler.dispatchMessage(msg);

            }

        }
    };
}
