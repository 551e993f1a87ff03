/*
 * Builds the catalog of supported instruments on each construction. Each entry pairs a model with
 * the activity class that manages it, plus its machine id, serial baud rate, description from
 * resources, file extension, numeric id, category index and test-config value. The static helpers
 * create a fresh list on every call and scan it in order for the first id match. Some entries
 * share an activity class, and S203TA-D and S203RC-D also share a machine id; in those cases the
 * flag tells the variants apart.
 */
package it.seneca.easysetupapp;

import android.content.Context;

import it.seneca.easysetupapp.s203ta_rc_d.S203TA_RC_D;
import it.seneca.easysetupapp.z109reg2.Z109REG2;
import it.seneca.easysetupapp.z109reg_bp.Z109Reg_BP;
import it.seneca.easysetupapp.z113.Z113;
import it.seneca.easysetupapp.z170reg.Z170REG;
import it.seneca.easysetupapp.z_4rtd2.Z4RTD2;
import it.seneca.easysetupapp.z_key.ZKey;
import it.seneca.easysetupapp.z_sg_mu.Z_SG_MU;

/**
 * array of available instruments;
 * every instrument associates its Activity with the model
 * and is defined by:
 * - id indipendent number for identfy the instrument
 * - name: the model of the instrument
 * - category the category of the instruments
 * - description: simple model description
 * - machineID: id of the instrument
 * - activity: the Activity class that manage the instrument
 * - baudRate: speed value for serial communication
 */

public class InstrumentList {

    /**
     * The array order is the scan order for the lookups, so the first entry with a given id wins.
     */
    private Instrument[] instruments;

     /* InstrumentList
     *
     *  Activity - Instrument name - MachineID - Baud Rate - Instrument Description - File extension
     *  - id - category - test config - flag
     * */

    public InstrumentList(Context context) {
        // Descriptions are picked by array index, which does not follow the id order (S203RC-D
        // uses index 5, Z170REG-1 uses index 3); the resource must hold at least 12 items.
        String[] descriptionList = context.getResources().getStringArray(R.array.instrument_description);

        // Nine-argument entries get flag 0; the ten-argument entries give the shared-class
        // variants flags 0 and 1 for the S203 pair and 0 to 3 for the Z109 family.
        instruments = new Instrument[]{
                new Instrument(ZKey.class, "Z-KEY", 0x68, 9600, descriptionList[0], ".zkey", 0,9,8),
                new Instrument(Z109Reg_BP.class, "Z109REG-BP", 0x5a, 9600, descriptionList[1], ".z109regbp",1, 11, 0),
                new Instrument(S203TA_RC_D.class, "S203TA-D", 0x4f, 38400, descriptionList[2], ".s203tad",2, 0, 0,0),
                new Instrument(S203TA_RC_D.class, "S203RC-D", 0x4f, 38400, descriptionList[5], ".s203tad",3, 0, 0,1),
                new Instrument(Z170REG.class, "Z170REG-1", 0x41, 9600, descriptionList[3], ".z170", 4, 11, 0),
                new Instrument(Z109REG2.class, "Z109REG2-1",   0x11,   9600, descriptionList[4], ".z109reg2", 5, 11, 0,0),
                new Instrument(Z109REG2.class, "Z109UI2-1",   0x2a,   9600, descriptionList[6], ".z109ui2", 6, 11, 0,1),
                new Instrument(Z109REG2.class, "Z109PT2-1",   0x2b,   9600, descriptionList[7], ".z109pt2", 7, 11, 0,2),
                new Instrument(Z109REG2.class, "Z109TC2-1",   0x2c,   9600, descriptionList[8], ".z109tc2", 8, 11, 0,3),
                new Instrument(Z113.class, "Z113-1", 0x59, 9600, descriptionList[9], ".z113",9,12, 0),
                new Instrument(Z4RTD2.class, "Z-4RTD2", 0x16, 2400, descriptionList[10], ".z4rtd2",10, 7, 0),
                new Instrument(Z_SG_MU.class, "Z-SG", 0x17, 2400, descriptionList[11], ".zsg",11, 7, 0)

        };

    }



    /**
     * A non-static inner class, so each Instrument keeps a reference to its enclosing
     * InstrumentList.
     */
    public class Instrument {
        private int flag = 0;  // flag for the same machine ant machine id but with difference value for piece

        private String name;
        private String description;
        private int id;
        private int category;
        /**
         * Kept as Object; the list passes Class objects, so users must cast before use.
         */
        private Object activity;
        /**
         * Not set by either constructor; it starts false and changes only through setJustPresent.
         */
        private boolean justPresent;
        private int machineID;
        private int baudRate;
        private int testConfig;
        private String fileExtencion;



        public Instrument(Object activity, String name, int machineID, int baudRate, String description, String fileExtencion, int id, int category, int testConfig) {
            init(activity,name,machineID,baudRate,description,fileExtencion,id,category,testConfig,0);
        }

        public Instrument(Object activity, String name, int machineID, int baudRate, String description, String fileExtencion, int id, int category, int testConfig, int flag) {
            init(activity,name,machineID,baudRate,description,fileExtencion,id,category,testConfig,flag);
        }


        private void init(Object activity, String name, int machineID, int baudRate, String description, String fileExtencion, int id, int category, int testConfig, int flag) {
            this.name = name;
            this.description = description;
            this.id = id;
            this.category = category;
            this.activity = activity;
            this.machineID = machineID;
            this.baudRate = baudRate;
            this.testConfig = testConfig;
            this.fileExtencion = fileExtencion;
            this.flag = flag;

        }
        public int getId() {
            return id;
        }
        public String getName() {
            return name;
        }
        public String getDescription() {
            return description;
        }
        public int getCategory(){
            return category;
        }
        public Object getActivity() {
            return activity;
        }
        public boolean isJustPresent() {
            return justPresent;
        }
        public void setJustPresent(boolean b) {
            justPresent = b;
        }
        public int getMachineID() {
            return machineID;
        }
        public int getBaudRate() {
            return baudRate;
        }
        /**
         * Returns the raw int despite the name; the list uses 0, and 8 for Z-KEY.
         */
        public int haveTestConfig() {
            return testConfig;
        }
        public String getFileExtencion() { return fileExtencion; }
        public int getFlag() {return flag; }
    }


    public Instrument[] getInstruments(){
        return instruments;
    }


    /**
     * Maps an id to its category name by indexing the instrument_category resource with the
     * entry's category; returns "" when no id matches.
     */
    public static String getIstrumentCategory(Context context, int id) {
        InstrumentList instrumentList = new InstrumentList(context);
        String[] caterories = context.getResources().getStringArray(R.array.instrument_category);
        for(Instrument instrument : instrumentList.getInstruments()) {
            if(instrument.getId() == id) {
                return caterories[instrument.getCategory()];
            }
        }
        return "";
    }

    public static Instrument getInstrument(Context context, int id) {
        InstrumentList instrumentList = new InstrumentList(context);
        for(Instrument instrument : instrumentList.getInstruments()) {
            if(instrument.getId() == id) {
                return instrument;
            }
        }
        // Returns null when no id matches, so callers must check before use.
        return null;
    }

}
