/*
 * Holds the settings of one device and turns them to and from a text of key=value lines under a
 * "[CONFIGURATION]" title line. Setters for numeric values clamp to fixed ranges, while setters
 * for enumerated values store any int. toString(Context) writes enumerated values as strings from
 * resource arrays through Selector, floats with %f in Locale.US and ints with %d. The String
 * constructor collects every key line into a map and reads the same keys back, with enumerated
 * text going through Selector.intFromStr. The no-argument constructor gives the defaults, while
 * the String constructor starts from zeros and bypasses the setter ranges.
 */
package it.seneca.easysetupapp.z_sg_mu;

import android.content.Context;

import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.Selector;

import java.util.HashMap;
import java.util.Locale;

public class Configuration
{
  /**
   * Holds only "\n" and is used both to join lines on write and to split them on read, so text
   * with "\r\n" line ends keeps "\r" on each line; the title line then differs from LABEL_TITLE
   * and no key is found.
   */
  private static final String CRLF = "\n";
  /**
   * Written as the first line of toString; the parser prefixes each key with the latest line that
   * has no "=", and every lookup expects this prefix, e.g. "[CONFIGURATION]SAMPLES NR".
   */
  private static final String LABEL_TITLE = "[CONFIGURATION]";
  /**
   * Key of the note, written only when the note is not empty.
   */
  private static final String LABEL_NOTE = "NOTE";
  private static final String FUNCTION_MODE = "FUNCTIONING MODE";
  private static final String NC_NA_OUT = "NC/NA OUT";
  private static final String DIGITAL_OUT_MODE = "DIG OUT MODE";
  private static final String IN_OUT_SELECT = "IN/OUT SELECT";
  private static final String SENSE_RATIO = "SENSE RATIO";
  private static final String CELL_FULL_SCALE = "CELL FULL SCALE";
  private static final String KNOWN_WEIGHT = "KNOWN WEIGHT";
  private static final String MODBUS_CONFIG = "MODBUS CONFIGURATION";
  private static final String NET_WEIGHT_FOR_MAX_OUT = "NET WEIGHT FOR MAX OUT";
  private static final String NET_WEIGHT_FOR_MIN_OUT = "NET WEIGHT FOR MIN OUT";
  private static final String THRESHOLD = "THRESHOLD";
  private static final String DELTA_WEIGHT = "DELTA WEIGHT";
  private static final String DELTA_TIME = "DELTA TIME";
  private static final String ADC_SPEED = "ADC SPEED";
  private static final String NUM_SAMPLES = "SAMPLES NR";
  private static final String RESOLUTION_MAX = "RESOLUTION MAX";
  private static final String RESOLUTION_VAL = "RESOLUTION VAL";
  private static final String MODBUS_ADDRESS = "MODBUS ADDRESS";
  private static final String MODBUS_BAUD = "MODBUS BAUD";
  private static final String MODBUS_PARITY = "MODBUS PARITY";
  private static final String MODBUS_DELAY = "MODBUS RESPONSE";
  private static final String ANALOG_OUT_TYPE = "ANALOG OUTPUT TYPE";
  private static final String MEASURE_UNIT = "MEASURE UNIT";
  private static final String ADC_POLARITY = "ADC POLARITY";
  private static final String FLOATING_POINT_CONFIG = "FLOATING POINT CONFIG";
  int fw;

  /**
   * Indexes into the resource arrays that toString passes to Selector.getStringFromArray; their
   * setters do no range check.
   */
  private int functionMode;
  private int ncNaOut;
  private int inOutSelect;
  private int digitalModeOut;
  private int modbusConfig;
  private int adcSpeed;
  private int measureResolution;
  private int modbusBaud;
  private int modbusParity;
  private int analogOutType;
  private int weightUnit;
  private int adcPolarity;
  private int floatingPointConfig;
  /**
   * Saved with %f and read back with Float.valueOf; each setter below clamps to its own range.
   */
  private float senseRatio;
  private float cellFullScale;
  private float knownWeight;
  private float netWeightMaxOut;
  private float netWeightMinOut;
  private float threshold;
  private float deltaWeight;
  /**
   * Saved with %d and read back with Integer.valueOf, which rejects a decimal such as "50.0".
   */
  private int numSample;
  private int deltaTime;
  private int resolutionVal;
  private int modbusAddress;
  private int modbusDelay;

  int getFunctionMode()
  {
    return functionMode;
  }

  void setFunctionMode(int functionMode)
  {
    this.functionMode = functionMode;
  }

  int getNcNaOut()
  {
    return ncNaOut;
  }

  void setNcNaOut(int ncNaOut)
  {
    this.ncNaOut = ncNaOut;
  }

  int getDigitalModeOut()
  {
    return digitalModeOut;
  }

  void setDigitalModeOut(int digitalModeOut)
  {
    this.digitalModeOut = digitalModeOut;
  }

  int getInOutSelect()
  {
    return inOutSelect;
  }

  void setInOutSelect(int inOutSelect)
  {
    this.inOutSelect = inOutSelect;
  }

  int getModbusConfig()
  {
    return modbusConfig;
  }

  void setModbusConfig(int modbusConfig)
  {
    this.modbusConfig = modbusConfig;
  }

  int getAdcSpeed()
  {
    return adcSpeed;
  }

  void setAdcSpeed(int adcSpeed)
  {
    this.adcSpeed = adcSpeed;
  }

  int getMeasureResolution()
  {
    return measureResolution;
  }

  void setMeasureResolution(int measureResolution)
  {
    this.measureResolution = measureResolution;
  }

  int getModbusBaud()
  {
    return modbusBaud;
  }

  void setModbusBaud(int modbusBaud)
  {
    this.modbusBaud = modbusBaud;
  }

  int getModbusParity()
  {
    return modbusParity;
  }

  void setModbusParity(int modbusParity)
  {
    this.modbusParity = modbusParity;
  }

  int getAnalogOutType()
  {
    return analogOutType;
  }

  void setAnalogOutType(int analogOutType)
  {
    this.analogOutType = analogOutType;
  }

  int getWeightUnit()
  {
    return weightUnit;
  }

  void setWeightUnit(int weightUnit)
  {
    this.weightUnit = weightUnit;
  }

  int getAdcPolarity()
  {
    return adcPolarity;
  }

  void setAdcPolarity(int adcPolarity)
  {
    this.adcPolarity = adcPolarity;
  }

  int getFloatingPointConfig()
  {
    return floatingPointConfig;
  }

  void setFloatingPointConfig(int floatingPointConfig)
  {
    this.floatingPointConfig = floatingPointConfig;
  }

  float getSenseRatio()
  {
    return senseRatio;
  }

  void setSenseRatio(float senseRatio)
  {
    // Clamps to 0..10000: -3 gives 0 and 12000 gives 10000. NaN fails both comparisons and is
    // stored as it is, and the same holds for every float setter below.
    if(senseRatio < 0)
      senseRatio = 0;
    this.senseRatio = (senseRatio > 10000 ? 10000 : senseRatio);
  }

  float getCellFullScale()
  {
    return cellFullScale;
  }

  void setCellFullScale(float cellFullScale)
  {
    // The lower bound is 1, not 0, so 0.5 becomes 1; the upper bound is 10000000000.
    if(cellFullScale < 1)
      cellFullScale = 1;
    this.cellFullScale = (cellFullScale > 10000000000f ? 10000000000f : cellFullScale);
  }

  float getKnownWeight()
  {
    return knownWeight;
  }

  void setKnownWeight(float knownWeight)
  {
    // Same 1..10000000000 range as cellFullScale, so a known weight of 0 becomes 1.
    if(knownWeight < 1)
      knownWeight = 1;
    this.knownWeight = (knownWeight > 10000000000f ? 10000000000f : knownWeight);
  }

  float getNetWeightMaxOut()
  {
    return netWeightMaxOut;
  }

  void setNetWeightMaxOut(float netWeightMaxOut)
  {
    // The range is symmetric, -100000000..100000000, so a negative weight is kept: -250 stays
    // -250.
    if(netWeightMaxOut < -100000000f)
      netWeightMaxOut = -100000000f;
    this.netWeightMaxOut = (netWeightMaxOut > 100000000f ? 100000000f : netWeightMaxOut);
  }

  float getNetWeightMinOut()
  {
    return netWeightMinOut;
  }

  void setNetWeightMinOut(float netWeightMinOut)
  {
    // Shares the range of netWeightMaxOut and is clamped on its own, so the two setters can be
    // called in either order with the same result.
    if(netWeightMinOut < -100000000f)
      netWeightMinOut = -100000000f;
    this.netWeightMinOut = (netWeightMinOut > 100000000f ? 100000000f : netWeightMinOut);
  }

  float getThreshold()
  {
    return threshold;
  }

  void setThreshold(float threshold)
  {
    // Range 0..100000000; a negative threshold becomes 0.
    if(threshold < 0)
      threshold = 0;
    this.threshold = (threshold > 100000000f ? 100000000f : threshold);
  }

  float getDeltaWeight()
  {
    return deltaWeight;
  }

  void setDeltaWeight(float deltaWeight)
  {
    // A negative deltaWeight becomes 0, and 0 itself is allowed.
    if(deltaWeight < 0)
      deltaWeight = 0;
    this.deltaWeight = (deltaWeight > 100000000f ? 100000000f : deltaWeight);
  }

  int getNumSample()
  {
    return numSample;
  }

  void setNumSample(int numSample)
  {
    // Clamps to 1..100: 0 gives 1 and 150 gives 100.
    if(numSample < 1)
      numSample = 1;
    this.numSample = (numSample > 100 ? 100 : numSample);
  }

  int getDeltaTime()
  {
    return deltaTime;
  }

  void setDeltaTime(int deltaTime)
  {
    // Clamps to 1..255, so a deltaTime of 0 becomes 1 and 300 becomes 255.
    if(deltaTime < 1)
      deltaTime = 1;
    this.deltaTime = (deltaTime > 255 ? 255 : deltaTime);
  }

  int getResolutionVal()
  {
    return resolutionVal;
  }

  void setResolutionVal(int resolutionVal)
  {
    // Clamps to 1000..127000: 500 gives 1000 and 200000 gives 127000.
    if(resolutionVal < 1000)
      resolutionVal = 1000;
    this.resolutionVal = (resolutionVal > 127000 ? 127000 : resolutionVal);
  }

  int getModbusAddress()
  {
    return modbusAddress;
  }

  void setModbusAddress(int modbusAddress)
  {
    // Clamps to 1..252: 0 gives 1 and 255 gives 252.
    if(modbusAddress < 1)
      modbusAddress  = 1;
    this.modbusAddress = (modbusAddress > 252 ? 252 : modbusAddress);
  }

  int getModbusDelay()
  {
    return modbusDelay;
  }

  void setModbusDelay(int modbusDelay)
  {
    // Range 0..252, with the same upper bound as the address, but 0 is allowed here.
    if(modbusDelay < 0)
      modbusDelay = 0;
    this.modbusDelay = (modbusDelay > 252 ? 252 : modbusDelay);
  }

  /**
   * Kept with real line breaks. toString swaps them for "|" so the note fits on one line, and the
   * parser swaps "|" back, so a "|" typed into a note returns as a line break.
   */
  String note;

  /**
   * Defaults for a new configuration, all inside the setter ranges, e.g. numSample 100,
   * resolutionVal 30000 and modbusAddress 1.
   */
  public Configuration()
  {
    note = "";
    functionMode = 1;
    ncNaOut = 0;
    digitalModeOut = 0;
    inOutSelect = 1;
    modbusConfig = 1;
    adcSpeed = 2;
    measureResolution = 1;
    modbusBaud = 3;
    modbusParity = 0;
    analogOutType = 3;
    weightUnit = 1;
    adcPolarity = 0;
    floatingPointConfig = 0;
    senseRatio = 2f;
    cellFullScale = 10000f;
    knownWeight = 10000f;
    netWeightMaxOut = 10000f;
    netWeightMinOut = 0f;
    threshold = 5000;
    deltaWeight = 1f;
    numSample = 100;
    deltaTime = 1;
    resolutionVal = 30000;
    modbusAddress = 1;
    modbusDelay = 0;

  }

  /**
   * Does not chain to the no-argument constructor. Any key absent from the text leaves its field
   * at the Java default (0), not at the defaults above, and an absent note stays empty. On null
   * content every field stays 0. Values are assigned directly, so the setter ranges are not
   * applied.
   */
  public Configuration(String content)
  {
    note = "";
    if(content == null)
      return;
    String lines[] = content.split(CRLF);
    String label = "";
    // Keys from every section land in one map, prefixed by their label, so equal keys under
    // different labels stay apart.
    HashMap<String, String> map = new HashMap<>();
    // Each line is either a key line or a label line. A line with no "=" sets the prefix for the
    // keys after it, so a blank line also resets the prefix to "" and hides the keys that follow
    // it from the lookups below.
    for(String line : lines)
    {
      if(line.contains("="))
      {
        String values[] = line.split("=", 2);
        // Only the first "=" separates key and value, so "NOTE=a=b" stores "a=b". A repeated key
        // keeps its last value.
        map.put(label + values[0], values[1]);
      } else
        label = line;
    }
    // One try covers every parse, in the order enumerated, integer, float, note. The first
    // NumberFormatException skips all later fields, so a bad SAMPLES NR leaves every float at 0
    // and the note empty.
    try
    {

      // Enumerated values arrive as the text toString wrote from a resource array, and they go
      // through Selector.intFromStr, not Integer.valueOf.
      if(map.containsKey(LABEL_TITLE + FUNCTION_MODE))
        functionMode = Selector.intFromStr(map.get(LABEL_TITLE + FUNCTION_MODE));
      if(map.containsKey(LABEL_TITLE + NC_NA_OUT))
        ncNaOut = Selector.intFromStr(map.get(LABEL_TITLE + NC_NA_OUT));
      if(map.containsKey(LABEL_TITLE + DIGITAL_OUT_MODE))
        digitalModeOut = Selector.intFromStr(map.get(LABEL_TITLE + DIGITAL_OUT_MODE));
      if(map.containsKey(LABEL_TITLE + IN_OUT_SELECT))
        inOutSelect = Selector.intFromStr(map.get(LABEL_TITLE + IN_OUT_SELECT));
      if(map.containsKey(LABEL_TITLE + MODBUS_CONFIG))
        modbusConfig = Selector.intFromStr(map.get(LABEL_TITLE + MODBUS_CONFIG));
      if(map.containsKey(LABEL_TITLE + ADC_SPEED))
        adcSpeed = Selector.intFromStr(map.get(LABEL_TITLE + ADC_SPEED));
      if(map.containsKey(LABEL_TITLE + RESOLUTION_MAX))
        measureResolution = Selector.intFromStr(map.get(LABEL_TITLE + RESOLUTION_MAX));
      if(map.containsKey(LABEL_TITLE + MODBUS_BAUD))
        modbusBaud = Selector.intFromStr(map.get(LABEL_TITLE + MODBUS_BAUD));
      if(map.containsKey(LABEL_TITLE + MODBUS_PARITY))
        modbusParity = Selector.intFromStr(map.get(LABEL_TITLE + MODBUS_PARITY));
      if(map.containsKey(LABEL_TITLE + ANALOG_OUT_TYPE))
        analogOutType = Selector.intFromStr(map.get(LABEL_TITLE + ANALOG_OUT_TYPE));
      if(map.containsKey(LABEL_TITLE + MEASURE_UNIT))
        weightUnit = Selector.intFromStr(map.get(LABEL_TITLE + MEASURE_UNIT));
      if(map.containsKey(LABEL_TITLE + ADC_POLARITY))
        adcPolarity = Selector.intFromStr(map.get(LABEL_TITLE + ADC_POLARITY));
      if(map.containsKey(LABEL_TITLE + FLOATING_POINT_CONFIG))
        floatingPointConfig = Selector.intFromStr(map.get(LABEL_TITLE + FLOATING_POINT_CONFIG));

      // Integer.valueOf takes the text as it is, so "50" gives 50, and "500" stays 500 because no
      // setter is applied.
      if(map.containsKey(LABEL_TITLE + NUM_SAMPLES))
        numSample = Integer.valueOf(map.get(LABEL_TITLE + NUM_SAMPLES));
      if(map.containsKey(LABEL_TITLE + DELTA_TIME))
        deltaTime = Integer.valueOf(map.get(LABEL_TITLE + DELTA_TIME));
      if(map.containsKey(LABEL_TITLE + RESOLUTION_VAL))
        resolutionVal = Integer.valueOf(map.get(LABEL_TITLE + RESOLUTION_VAL));
      if(map.containsKey(LABEL_TITLE + MODBUS_ADDRESS))
        modbusAddress = Integer.valueOf(map.get(LABEL_TITLE + MODBUS_ADDRESS));
      if(map.containsKey(LABEL_TITLE + MODBUS_DELAY))
        modbusDelay = Integer.valueOf(map.get(LABEL_TITLE + MODBUS_DELAY));



      // Written with %f in Locale.US, which gives six decimals, so a senseRatio of 2 is saved as
      // "2.000000". Files saved before in a comma-decimal locale hold "2,000000", so a comma is
      // read as the point.
      if(map.containsKey(LABEL_TITLE + SENSE_RATIO))
        senseRatio = Float.valueOf(map.get(LABEL_TITLE + SENSE_RATIO).replace(',', '.'));
      if(map.containsKey(LABEL_TITLE + CELL_FULL_SCALE))
        cellFullScale = Float.valueOf(map.get(LABEL_TITLE + CELL_FULL_SCALE).replace(',', '.'));
      if(map.containsKey(LABEL_TITLE + KNOWN_WEIGHT))
        knownWeight = Float.valueOf(map.get(LABEL_TITLE + KNOWN_WEIGHT).replace(',', '.'));
      // Negative values parse too: "-250.000000" gives -250.
      if(map.containsKey(LABEL_TITLE + NET_WEIGHT_FOR_MAX_OUT))
        netWeightMaxOut = Float.valueOf(map.get(LABEL_TITLE + NET_WEIGHT_FOR_MAX_OUT).replace(',', '.'));
      if(map.containsKey(LABEL_TITLE + NET_WEIGHT_FOR_MIN_OUT))
        netWeightMinOut = Float.valueOf(map.get(LABEL_TITLE + NET_WEIGHT_FOR_MIN_OUT).replace(',', '.'));
      if(map.containsKey(LABEL_TITLE + THRESHOLD))
        threshold = Float.valueOf(map.get(LABEL_TITLE + THRESHOLD).replace(',', '.'));
      if(map.containsKey(LABEL_TITLE + DELTA_WEIGHT))
        deltaWeight = Float.valueOf(map.get(LABEL_TITLE + DELTA_WEIGHT).replace(',', '.'));

      // Read last, so any earlier NumberFormatException drops the note.
      if(map.containsKey(LABEL_TITLE + LABEL_NOTE))
        note = map.get(LABEL_TITLE + LABEL_NOTE).replace("|","\n");


    } catch(NumberFormatException e)
    {
      // The error is only printed; the object is still built with the fields parsed so far.
      e.printStackTrace();
    }
  }

  /**
   * Needs a Context to look up the resource arrays for enumerated values. With the defaults, the
   * text begins "[CONFIGURATION]\nSAMPLES NR=100\n" and each value line ends with "\n". Keys carry
   * no title prefix, and the parser adds it from the first line.
   */
  public String toString(Context context)
  {
    String result = LABEL_TITLE + CRLF;
    // Integers use the default locale, while floats use Locale.US, whose decimal point the parser
    // expects.
    result += NUM_SAMPLES + "=" + String.format(Locale.getDefault(), "%d", numSample) + CRLF;
    result += FUNCTION_MODE + "=" + Selector.getStringFromArray(context, R.array.zsgmu_f_mode, functionMode) + CRLF;
    result += NC_NA_OUT + "=" + Selector.getStringFromArray(context, R.array.zsgmu_nc_no_out_mode, ncNaOut) + CRLF;
    result += DIGITAL_OUT_MODE + "=" + Selector.getStringFromArray(context, R.array.zsgmu_out_configuration, digitalModeOut) + CRLF;
    result += IN_OUT_SELECT + "=" + Selector.getStringFromArray(context, R.array.zsgmu_in_out_mode, inOutSelect) + CRLF;
    // %f prints without grouping separators, so even a cellFullScale of 10000000000 is written as
    // one unbroken number that Float.valueOf can read.
    result += SENSE_RATIO + "=" + String.format(Locale.US, "%f", senseRatio) + CRLF;
    result += CELL_FULL_SCALE + "=" + String.format(Locale.US, "%f", cellFullScale) + CRLF;
    result += KNOWN_WEIGHT + "=" + String.format(Locale.US, "%f", knownWeight) + CRLF;
    result += MODBUS_CONFIG + "=" + Selector.getStringFromArray(context, R.array.zsgmu_configuration, modbusConfig) + CRLF;
    result += NET_WEIGHT_FOR_MAX_OUT + "=" + String.format(Locale.US, "%f", netWeightMaxOut) + CRLF;
    result += NET_WEIGHT_FOR_MIN_OUT + "=" + String.format(Locale.US, "%f", netWeightMinOut) + CRLF;
    result += THRESHOLD + "=" + String.format(Locale.US, "%f", threshold) + CRLF;
    result += DELTA_WEIGHT + "=" + String.format(Locale.US, "%f", deltaWeight) + CRLF;
    result += DELTA_TIME + "=" + String.format(Locale.getDefault(), "%d", deltaTime) + CRLF;
    result += ADC_SPEED + "=" + Selector.getStringFromArray(context, R.array.zsgmu_adc_speed, adcSpeed) + CRLF;
    result += RESOLUTION_MAX + "=" + Selector.getStringFromArray(context, R.array.zsgmu_measure_resolution, measureResolution) + CRLF;
    result += RESOLUTION_VAL + "=" + String.format(Locale.getDefault(), "%d", resolutionVal) + CRLF;
    result += MODBUS_ADDRESS + "=" + String.format(Locale.getDefault(), "%d", modbusAddress) + CRLF;
    result += MODBUS_BAUD + "=" + Selector.getStringFromArray(context, R.array.zsgmu_new_baud, modbusBaud) + CRLF;
    result += MODBUS_PARITY + "=" + Selector.getStringFromArray(context, R.array.zsgmu_parity, modbusParity) + CRLF;
    result += MODBUS_DELAY + "=" + String.format(Locale.getDefault(), "%d", modbusDelay) + CRLF;
    result += ANALOG_OUT_TYPE + "=" + Selector.getStringFromArray(context, R.array.zsgmu_output_type, analogOutType) + CRLF;
    result += MEASURE_UNIT + "=" + Selector.getStringFromArray(context, R.array.zsgmu_weight_measure_unit, weightUnit) + CRLF;
    result += ADC_POLARITY + "=" + Selector.getStringFromArray(context, R.array.zsgmu_adc_polarity, adcPolarity) + CRLF;
    result += FLOATING_POINT_CONFIG + "=" + Selector.getStringFromArray(context, R.array.zsgmu_floating_point, floatingPointConfig) + CRLF;

    // Dereferences note, which both constructors set, so it is null only if a caller sets it so.
    if(note.length() > 0)
      result += LABEL_NOTE + "=" + note.replace("\n","|") + CRLF;
    return result;
  }
}
