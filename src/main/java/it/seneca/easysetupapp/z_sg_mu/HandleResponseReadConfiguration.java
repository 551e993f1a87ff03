/*
 * Handles the answer to a configuration read or write. Whatever the message, it dismisses any
 * progress dialog and closes the USB port first. For a read, it either applies the Configuration
 * cached in the ModbusForZ_SG_MU singleton to the activity or shows a read-error toast. For a
 * write, it shows a success or failure toast and, when built with configLoadCell, continues to
 * load-cell calibration after a successful write.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.usbserial.UsbHolder;

public class HandleResponseReadConfiguration extends Handler implements ComunicationHandleMSG {
    private final Context context;
    /**
     * Set to true only through the two-argument constructor. It is used only after a successful
     * write.
     */
    private boolean configLoadCell = false;

    HandleResponseReadConfiguration(Context context) {
        this.context = context;
    }

    HandleResponseReadConfiguration(Context context, boolean configLoadCell) {
        this.context = context;
        this.configLoadCell = configLoadCell;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (context == null) return;

        // arg2 is copied into a final local so the toast runnable can read it.
        final int arg = msg.arg2;
        Z_SG_MU activity = (Z_SG_MU) context;
        ProgressDialog progressDialog = activity.getProgressDialog();

        if (progressDialog != null)
            progressDialog.dismiss();

        UsbHolder.getIstance(context).closePort();
        // 98: answer to a configuration read, otherwise to a write
        if (msg.arg1 == H_MSG_READ) {

            // 100: success
            if (msg.arg2 == H_MSG_OK) {
                ModbusForZ_SG_MU modbus = ModbusForZ_SG_MU.getIstance();
                Configuration config = modbus.getConfig();

                // Called directly on the handler's thread rather than through runOnUiThread.
                activity.setConfiguration(config);

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.errorRead, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, arg == H_MSG_OK
                            ? R.string.success : R.string.errorWrite, Toast.LENGTH_SHORT).show();

                    if (arg == H_MSG_OK && configLoadCell)
                        activity.calibrateLoadCell();
                }
            });
        }
    }
}
