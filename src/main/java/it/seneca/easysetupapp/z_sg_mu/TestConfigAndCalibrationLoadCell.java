/*
 * Holds one test-configuration snapshot. Its int fields index string arrays, step1, step2 and
 * tareRam enable buttons, and the err flags show error views.
 */
package it.seneca.easysetupapp.z_sg_mu;

class TestConfigAndCalibrationLoadCell {
    int analogOutType;
    int functionMode;
    int adcPolarity;
    float newStandardWeight;
    String inOutSel;
    float netWeight;
    float percent;
    int adcValue;
    boolean tareRam;
    boolean step1;
    boolean step2;
    boolean errStable;
    boolean errNegativeMeasure;
    boolean errCellOverWeight;
    boolean errThreshold;
    float senseVal;
    String senseFrom;
}
