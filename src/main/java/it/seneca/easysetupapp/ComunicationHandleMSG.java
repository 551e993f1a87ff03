/*
 * Constants shared by implementing classes: Bundle keys for passing instrument settings, Handler
 * message codes used between the communication layer and activities, and number format patterns.
 */
package it.seneca.easysetupapp;

public interface ComunicationHandleMSG {

    //Bundle Key
    String BAUD_RATE = "baudRate";
    String INSTRUMENT_NUM = "instrumentNUM";
    String MACHINE_ID = "machineID";
    String TEST_CONFIG_VISIBLE = "testConfigVisible";
    String EXTRA_FLAG = "extraFlag";
    String FILE_EXTENCION = "fileExtencion";

    //Handler Message
    int H_MSG_OK = 100;
    int H_MSG_NO = 101;
    int H_MSG_WRONG_DIP_SWITCHES = 102;

    // ComWrapper and Activity
    int H_MSG_READ_PRE_TEST_CONFIG = 96;
    int H_MSG_READ_PROGRESS_TEST_CONFIG = 95;
    int H_MSG_READ_TEST_CONFIG = 97;
    int H_MSG_READ = 98;
    int H_MSG_WRITE = 99;

    // Number format strings
    public static final String PATTER_DECIMAL_FORMAT_MAX_3_DECIMAL = "#.###";
    public static final String INT_FORMAT = "%01d";
    public static final String ONE_DECIMAL_FORMAT = "%.1f";
    public static final String TWO_DECIMAL_FORMAT = "%.2f";
    public static final String THREE_DECIMAL_FORMAT = "%.3f";
    public static final String FOUR_DECIMAL_FORMAT = "%.4f";
    public static final String FIVE_DECIMAL_FORMAT = "%.5f";
    public static final String NO_DECIMAL_FORMAT = "%.0f";




}
