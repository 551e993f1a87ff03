package it.seneca.easysetupapp.z_4rtd2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * Runs the Z4rtd2 exchanges and reports each outcome to rHandler as a Message: arg1 names the
 * operation and arg2 gives the result.
 */
public class ComunicationForZ4rtd2 implements ComunicationHandleMSG {
    public static final String TAG = "ComunicationForZ4rtd2";


    private UsbSerialPort port;
    private final Handler rHandler;
    public ComunicationForZ4rtd2(UsbSerialPort port, Handler rHandler) {
        this.port = port;
        this.rHandler = rHandler;
    }

    // arg1: 99 = send configuration; arg2: 100 = success, 101 = failure
    private Runnable writeConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ4rtd2 modbus = ModbusForZ4rtd2.getIstance();
            // With no port the runnable reports a failed write (99/101) and returns.
            if(port==null){
                Log.d(TAG,"Port is null");
                Message msg = rHandler.obtainMessage();
                msg.arg1 = H_MSG_WRITE;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }
            boolean result = false;
            // Up to three attempts. The first success ends the loop, and result holds the outcome
            // of the last attempt.
            for (int i = 0; i < 3 ; i++) {
                result = modbus.sendConfiguration(port);
                if(result)
                    break;
            }
            Message msg = rHandler.obtainMessage();
            msg.arg1 = H_MSG_WRITE;
            msg.arg2 = result ? H_MSG_OK : H_MSG_NO;
            // dispatchMessage runs the handler on this thread instead of queuing, so handleMessage
            // finishes before run() returns.
            rHandler.dispatchMessage(msg);
        }
    };
    // arg1: 98 = read configuration; arg2: 100 = success, 101 = failure
    private Runnable readConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ4rtd2 modbus = ModbusForZ4rtd2.getIstance();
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

    // arg1: 96 = connection to the device, 97 = test reading; arg2: 100 = success, 101 = failure
    private Runnable readTestConf = new Runnable() {
        @Override
        public void run() {
            ModbusForZ4rtd2 modbus = ModbusForZ4rtd2.getIstance();
            // Resets the shared Modbus state before connecting, so values from an earlier session
            // are not reported.
            modbus.clear();
            // The stop flag is cleared after clear() (which sets it) and before connecting, so a
            // stop left over from an earlier run does not end the loop at once, and a stop
            // requested while connecting is kept.
            modbus.setStopTestConfig(false);
            Message msg = rHandler.obtainMessage();
            // As in the other runnables, a missing port is reported to the handler as a failed
            // connection (96/101).
            if(port==null){
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }

            boolean result = modbus.readConfiguration(port);
            if(!result){
                msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
                msg.arg2 = H_MSG_NO;
                rHandler.dispatchMessage(msg);
                return;
            }
            msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
            msg.arg2 = H_MSG_OK;
            rHandler.dispatchMessage(msg);


            // Polling continues until isStopTestConfig() returns true.
            while (!modbus.isStopTestConfig()){
                ModbusForZ4rtd2.TestConfiguration res = null;
                for (int i = 0; i < 3 ; i++) {
                    res = modbus.readTestConfiguration(port,rHandler);
                    if( res != null){
                        break;
                    }
                }

                // The same msg is filled for every reading. After three null results the handler
                // gets 101 and a null obj.
                msg.arg1 = H_MSG_READ_TEST_CONFIG;
                msg.arg2 = res != null ? H_MSG_OK : H_MSG_NO;
                msg.obj = res;
                rHandler.dispatchMessage(msg);
            }

        }
    };


    public Runnable getRunnableWriteConfig(){
        return writeConf;
    }
    public Runnable getRunnableReadConfig(){
        return readConf;
    }
    public Runnable getRunnableReadTestConf(){
        return readTestConf;
    }
}
