/*
 * Leaves the test configuration. It clears the keep-screen-on flag, resets the action bar title to
 * the instrument's name and flips the main ViewFlipper to child mainF. Callers either post it with
 * runOnUiThread or call run() from a click listener.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import it.seneca.easysetupapp.InstrumentList;
import it.seneca.easysetupapp.R;

class StopTestConfig implements Runnable {
    private Context context;
    /**
     * Stays 0 with the one-argument constructor; the step-3 button passes 1.
     */
    private int mainF = 0;

    StopTestConfig(Context context) {
        this.context = context;
    }

    StopTestConfig(Context context, int mainF) {
        this.context = context;
        this.mainF = mainF;
    }

    @Override
    public void run() {
        Z_SG_MU activity = (Z_SG_MU) context;

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar action = activity.getSupportActionBar();
        if (action != null) {
            InstrumentList.Instrument instrument = InstrumentList.getInstrument(activity, activity.INSTRUMENT_NUM);
            // The title stays unchanged when there is no action bar or no instrument is found for
            // INSTRUMENT_NUM.
            if (instrument != null) {
                String instrumentName = instrument.getName();
                action.setTitle(instrumentName);
            }
        }

        ViewFlipper vf = activity.findViewById(R.id.main_flipView);

        vf.setDisplayedChild(mainF);
    }
}
