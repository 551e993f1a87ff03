/*
 * Runs write, read and test-and-calibrate jobs for the device over a USB serial port, and reports
 * each outcome to a Handler as a message whose arg1 names the job and whose arg2 says OK or NO.
 * The three Runnables live in fields, so each getter returns the same instance on every call. All
 * of them share the constructor's port and Handler and the single ModbusForZ_SG_MU from
 * getIstance(). Reports go through dispatchMessage, which handles the message at once on the
 * thread running the job rather than through the Handler's queue.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

public class ComunicationForZ_SG_MU implements ComunicationHandleMSG
{
  /**
   * Read when a job runs, not when it is created; a null port makes every job report NO without
   * touching the device.
   */
  private UsbSerialPort port;
  public static final String TAG = "ComunicationForZ_SG_MU";
  private final Handler rHandler;

  ComunicationForZ_SG_MU(UsbSerialPort port, Handler rHandler)
  {
    this.port = port;
    this.rHandler = rHandler;
  }

  Runnable getRunnableWriteConfig()
  {
    return writeConf;
  }

  Runnable getRunnableReadConfig()
  {
    return readConf;
  }

  Runnable getRunnableTestConfigAndCalibrateLoadCell()
  {
    return testConfigAndCalibrateLoadCell;
  }

  private Runnable writeConf = new Runnable()
  {
    @Override
    public void run()
    {
      ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
      // A null port is reported as a failed write, as the test runnable reports 96/101.
      if(port == null)
      {
        Log.d(TAG,"Port is null");
        Message msg = rHandler.obtainMessage();
        msg.arg1 = H_MSG_WRITE;
        msg.arg2 = H_MSG_NO;
        rHandler.dispatchMessage(msg);
        return;
      }
      boolean result = false;
      // Up to three attempts, stopping at the first success: false then true makes two calls and
      // reports OK, while three falses report NO.
      for(int i = 0; i < 3; i++)
      {
        result = modbus.sendConfiguration(port);
        if(result)
          break;
      }
      Message msg = rHandler.obtainMessage();
      msg.arg1 = H_MSG_WRITE;
      msg.arg2 = H_MSG_OK;
      if(!result)
        msg.arg2 = H_MSG_NO;
      rHandler.dispatchMessage(msg);

    }
  };

  private Runnable readConf = new Runnable()
  {
    @Override
    public void run()
    {
      ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
      if(port == null)
      {
        Log.d(TAG,"Port is null");
        Message msg = rHandler.obtainMessage();
        msg.arg1 = H_MSG_READ;
        msg.arg2 = H_MSG_NO;
        rHandler.dispatchMessage(msg);
        return;
      }

      boolean result = false;
      for(int i = 0; i < 3; i++)
      {
        result = modbus.readConfiguration(port);
        if(result)
          break;
      }
      Message msg = rHandler.obtainMessage();
      msg.arg1 = H_MSG_READ;
      msg.arg2 = H_MSG_OK;
      if(!result)
        msg.arg2 = H_MSG_NO;
      rHandler.dispatchMessage(msg);

    }
  };
  private Runnable testConfigAndCalibrateLoadCell = new Runnable()
  {
    @Override
    public void run()
    {
      ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
      modbus.clear();
      // Cleared here, before the initial read, so a stop requested during that read is kept.
      modbus.setStopTestConfig(false);

      // one message is reused for every notification of this run
      Message msg = rHandler.obtainMessage();
      TestConfigAndCalibrationLoadCell result = null;
      // A missing port is reported as a failed start, as the other runnables report theirs.
      if(port == null)
      {
        msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
        msg.arg2 = H_MSG_NO;
        rHandler.dispatchMessage(msg);
        return;
      }
      boolean resultReadConf = false;
      // Only one read here, with no retry; if it fails, the test loop never starts.
      resultReadConf = modbus.readConfiguration(port);
      if(resultReadConf)
      {
        msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
        msg.arg2 = H_MSG_OK;
        rHandler.dispatchMessage(msg);
        // Runs until the shared stop flag is set, sending one READ_TEST_CONFIG message per round;
        // a round that fails three times still loops again.
        while(!modbus.isStopTestConfig())
        {
          for(int i = 0; i < 3; i++)
          {
            result = modbus.runTestConfigAndCalibrationLoadCell(port,rHandler);
            if(result != null)
              break;
          }
          msg.arg1 = H_MSG_READ_TEST_CONFIG;
          msg.arg2 = H_MSG_OK;
          // result is reassigned on each attempt, so after three null returns it is null, and obj
          // carries null together with NO.
          if(result == null)
            msg.arg2 = H_MSG_NO;
          msg.obj = result;
          rHandler.dispatchMessage(msg);
        }

      } else
      {
        msg.arg1 = H_MSG_READ_PRE_TEST_CONFIG;
        msg.arg2 = H_MSG_NO;
        rHandler.dispatchMessage(msg);

      }

    }
  };

}
