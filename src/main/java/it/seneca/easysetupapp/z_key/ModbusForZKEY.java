/*
 * Keeps one Z-key network configuration in a process-wide singleton and moves it between the
 * device and text. readConfiguration and sendConfiguration exchange it over Modbus RTU through
 * ModbusRTU, using one request and response per field and holding registers 101 (DHCP), 102–107
 * (IP, mask, gateway), 121 (web port), 122–125 (user) and 126–129 (password). They stop at the
 * first failed exchange. configToString and stringToConfig turn the same object into and from a
 * key=value text headed "[CONFIGURATION]", which also carries a fixed TCP/RS485 block. clear
 * resets the object to the defaults of Configuration.
 */
package it.seneca.easysetupapp.z_key;

import android.util.Log;

import it.seneca.easysetupapp.modbus.ModbusRTU;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe che si occupa di interagire con lo Z_key
 */
public class ModbusForZKEY {
    public static final String TAG = "ModbusForZKEY";
    /**
     * A single newline, used both to join the text lines and to split them again in
     * stringToConfig; newlines inside the note become "|" so the note stays on one line.
     */
    public static final String CRLF = "\n";
    public static final String LABEL_TITLE = "[CONFIGURATION]";
    public static final String LABEL_TITLE2 = "[GENERALE]";
    public static final String LABEL_DHCP = "DHCP";
    /**
     * The three IP labels end in a space, and the octet index 1 to 4 is appended to them, as in
     * "IP MASK 3=255". stringToConfig looks keys up exactly, so the space is part of the key.
     */
    public static final String LABEL_SUBNET_MASK = "IP MASK ";
    public static final String LABEL_IP = "IP ADDR ";
    public static final String LABEL_GATEWAY = "IP GATEWAY ";
    public static final String WEB_SRV_PORT = "WEBSRV PORT";
    public static final String WEB_SRV_USER = "WEBSRV USER";
    public static final String WEB_SRV_PASSWORD = "WEBSRV PSW";
    public static final String LABEL_NOTE = "NOTE";

    /**
     * Written verbatim by configToString; stringToConfig never looks up any of these keys, so
     * edits to this block in a text file change nothing.
     */
    public static final String LABEL_CONSTANT =
            "TCP1 PORT=502" + CRLF +
            "TCP1 TMO=1000" + CRLF +
            "TCP1 MODE=CONNECTED TO RS485 PORT 1,0" + CRLF +
            "TCP2 PORT=503" + CRLF +
            "TCP2 TMO=1000" + CRLF +
            "TCP2 MODE=CONNECTED TO RS485 PORT 2,1" + CRLF +
            "TCP3 PORT=504" + CRLF +
            "TCP3 TMO=1000" + CRLF +
            "TCP3 MODE=CONNECTED TO RS485 PORT 1,0" + CRLF +
            "TCP4 PORT=505" + CRLF +
            "TCP4 TMO=1000" + CRLF +
            "TCP4 MODE=CONNECTED TO RS485 PORT 2,1" + CRLF +
            "TCP5 PORT=506" + CRLF +
            "TCP5 TMO=1000" + CRLF +
            "TCP5 MODE=CONNECTED TO RS485 PORT 1,0" + CRLF +
            "TCP6 PORT=507" + CRLF +
            "TCP6 TMO=1000" + CRLF +
            "TCP6 MODE=CONNECTED TO RS485 PORT 2,1" + CRLF +
            "TCP7 PORT=508" + CRLF +
            "TCP7 TMO=1000" + CRLF +
            "TCP7 MODE=CONNECTED TO RS485 PORT 1,0" + CRLF +
            "TCP8 PORT=509" + CRLF +
            "TCP8 TMO=1000" + CRLF +
            "TCP8 MODE=CONNECTED TO RS485 PORT 2,1" + CRLF +
            "RS485-1 BAUD=38400 Baud,5" + CRLF +
            "RS485-1 PARITY=NONE,0" + CRLF +
            "RS485-1 STOP BITS=1 STOP BIT,0" + CRLF +
            "RS485-1 TMO=500" + CRLF +
            "RS485-2 BAUD=38400 Baud,5" + CRLF +
            "RS485-2 PARITY=NONE,0" + CRLF +
            "RS485-2 STOP BITS=1 STOP BIT,0" + CRLF +
            "RS485-2 TMO=500";


    private Configuration config = new Configuration();
    /**
     * Created on the first getIstance call; every caller then shares this instance and its config.
     */
    private static ModbusForZKEY zkey;

    public static ModbusForZKEY getIstance(){
        if(zkey == null)
            zkey = new ModbusForZKEY();
        return zkey;
    }

    public void clear(){
        // Replaces the object rather than resetting its fields, so a reference obtained earlier
        // from getConfig keeps the old values.
        config = new Configuration();
    }

    public Configuration getConfig() {
        // Returns the live object, so changes made by the caller are what sendConfiguration will
        // write.
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Fields are read in register order, and each is stored as soon as it arrives. A failure
     * part-way returns false with the earlier fields already overwritten and the later ones
     * unchanged; an IOException also returns false.
     */
    public boolean readConfiguration(UsbSerialPort port) {
        try {
            byte[] req;
            byte[] resp;
            int[] data;
            //DHCP
            Log.d(TAG,"Read DHCP");
            req = ModbusRTU.readMultipleReg(101, 1);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            // An empty value array from valuteResponse is taken as a failed exchange.
            if(data.length == 0)
                return false;
            // Only the value 1 means enabled; 0 or any other value stores false.
            config.dhcp = data[0] == 1;
            //ip
            Log.d(TAG,"Read IP");
            req = ModbusRTU.readMultipleReg(102,2);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            if(data.length < 2)
                return false;
            // Each register carries two octets, high byte first: registers {0xC0A8, 0x5A65} give
            // 192, 168, 90, 101.
            config.ip[0] = data[0] >>> 8;
            config.ip[1] = data[0] & 0xFF;
            config.ip[2] = data[1] >>> 8;
            config.ip[3] = data[1] & 0xFF;

            //subnet mask
            Log.d(TAG,"Read SUBNET MASK");
            req = ModbusRTU.readMultipleReg(104,2);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            if(data.length < 2)
                return false;
            config.mask[0] = data[0] >>> 8;
            config.mask[1] = data[0] & 0xFF;
            config.mask[2] = data[1] >>> 8;
            config.mask[3] = data[1] & 0xFF;

            //gateway
            Log.d(TAG,"Read GATEWAY");
            req = ModbusRTU.readMultipleReg(106,2);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            if(data.length < 2)
                return false;
            config.gate[0] = data[0] >>> 8;
            config.gate[1] = data[0] & 0xFF;
            config.gate[2] = data[1] >>> 8;
            config.gate[3] = data[1] & 0xFF;

            //Web server port
            Log.d(TAG,"Read WEB SERVER PORT");
            req = ModbusRTU.readMultipleReg(121,1);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            if(data.length < 1)
                return false;
            config.port = data[0];

            //Web server username
            Log.d(TAG,"Read USER NAME");
            req = ModbusRTU.readMultipleReg(122,4);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            if(data.length < 4)
                return false;
            // The four registers hold up to eight characters, two per register, and intToCharArray
            // unpacks them.
            config.user = intToCharArray(data);

            //Web server password
            Log.d(TAG,"Read PASSWORD");
            req = ModbusRTU.readMultipleReg(126,4);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            data = ModbusRTU.valuteResponse(req,resp);
            if(data.length < 4)
                return false;
            config.pw = intToCharArray(data);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes every field in the same register order as readConfiguration and checks each echo with
     * checkResponse. The first mismatch returns false, and the fields already written stay changed
     * on the device.
     */
    public boolean sendConfiguration(UsbSerialPort port) {
        try {
            byte[] req;
            byte[] resp;

            //DHCP
            req = ModbusRTU.writeMultipleReg(101,config.dhcp ? 1 : 0);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            if(!ModbusRTU.checkResponse(req, resp))
                return false;
            //ip
            req = ModbusRTU.writeMultipleReg(102,config.ip[0]*256 + config.ip[1],config.ip[2]*256 + config.ip[3]);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            if(!ModbusRTU.checkResponse(req, resp))
                return false;

            //subnet mask
            req = ModbusRTU.writeMultipleReg(104,config.mask[0]*256 + config.mask[1],config.mask[2]*256 + config.mask[3]);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            if(!ModbusRTU.checkResponse(req, resp))
                return false;

            //gateway
            req = ModbusRTU.writeMultipleReg(106,config.gate[0]*256 + config.gate[1],config.gate[2]*256 + config.gate[3]);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            if(!ModbusRTU.checkResponse(req, resp))
                return false;

            //Web server port
            req = ModbusRTU.writeMultipleReg(121, config.port);
            port.write(req, 50);
            resp = ModbusRTU.readResponse(port);
            if (!ModbusRTU.checkResponse(req, resp))
                return false;

            //Web server username
            req = ModbusRTU.writeMultipleReg(122, charToIntArray(config.user));
            port.write(req, 50);
            resp = ModbusRTU.readResponse(port);
            if (!ModbusRTU.checkResponse(req, resp))
                return false;

            //Web server password
            req = ModbusRTU.writeMultipleReg(126, charToIntArray(config.pw));
            port.write(req, 50);
            resp = ModbusRTU.readResponse(port);
            if (!ModbusRTU.checkResponse(req, resp))
                return false;


            //command register 1001: write 1, then 5 after a pause (no response read)
            req = ModbusRTU.writeMultipleReg(1001,1);
            port.write(req,50);
            resp = ModbusRTU.readResponse(port);
            if(!ModbusRTU.checkResponse(req, resp))
                return false;
            // After the first command write is confirmed, a 500 ms pause comes before the second
            // command; the true returned below depends only on the second write not throwing.
            sleep(500);
            req = ModbusRTU.writeMultipleReg(1001,5);
            port.write(req,50);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An interrupt ends the pause early and only prints the trace; the caller carries on as if the
     * full pause had passed.
     */
    private void sleep(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Packs characters in pairs into four 16-bit values, padding past the end with 0: "admin"
     * gives 97*256+100 = 24932, 109*256+105 = 28009, 110*256 = 28160 and 0.
     */
    private int[] charToIntArray(char[] datas){
        int[] converted = new int[4];
        for (int i = 0; i < 4; i++) {
            char c0 = i*2  < datas.length ? datas[i*2] : 0;
            char c1 = i*2 + 1 < datas.length ? datas[i*2 + 1] : 0;
            converted[i] = (((int) c0) * 256) + ( (int) c1);
        }
        return converted;
    }

    /**
     * Splits each value into high and low bytes, counts the non-zero bytes and keeps that many
     * characters from the start. Registers {24932, 28009, 28160, 0} give the bytes
     * a,d,m,i,n,0,0,0, a count of 5 and so "admin". The fixed eight-character buffer matches the
     * four registers that readConfiguration passes.
     */
    private char[] intToCharArray(int[] datas){
        char[] converted = new char[8];
        int count = 0;
        for (int i = 0; i < datas.length; i++) {
            //scomponiamo il dato a 16bit in due registri a 8
            int msb = datas[i] >>> 8;
            int lsb = datas[i] & 0x00FF;

            if(msb > 0) count ++;
            if(lsb > 0) count ++;

            converted[i*2] = (char) msb;
            converted[i*2 + 1] = (char) lsb;
        }
        char[] out = new char[count];
        System.arraycopy(converted,0,out,0,count);
        return out;
    }

    /**
     * Builds the text line by line: the title, DHCP, four lines each for IP, mask and gateway (for
     * example "IP ADDR 1=192"), the fixed block, the web-server port, user and password, and last
     * an optional note section. This is the format stringToConfig reads back.
     */
    public String configToString(){
        String s = LABEL_TITLE + CRLF;

        //dhcp
        s += LABEL_DHCP + "=" + (config.dhcp ? "ENABLE,1" : "DISABLE,0") + CRLF;

        //ip
        for (int i = 0; i < 4 ; i++) {
            s += LABEL_IP + (i+1) + "=" + config.ip[i] + CRLF;
        }

        //mask
        for (int i = 0; i < 4 ; i++) {
            s += LABEL_SUBNET_MASK + (i+1) + "=" + config.mask[i] + CRLF;
        }

        //gateway
        for (int i = 0; i < 4 ; i++) {
            s += LABEL_GATEWAY + (i+1) + "=" + config.gate[i] + CRLF;
        }

        s+= LABEL_CONSTANT + CRLF;

        //port
        s += WEB_SRV_PORT + "=" + config.port + CRLF;

        //user
        s += WEB_SRV_USER + "=" + String.valueOf(config.user) + CRLF;

        //password
        s += WEB_SRV_PASSWORD + "=" + String.valueOf(config.pw) + CRLF;
        // With an empty note no [GENERALE] section is written, so stringToConfig on this text
        // leaves the note unchanged.
        if(config.note.length() > 0) {
            s += LABEL_TITLE2 + CRLF;
            String note = config.note;
            s += LABEL_NOTE + "=" + note.replace(CRLF, "|") + CRLF;
        }
        return  s;
    }

    /**
     * Parses the text made by configToString into config. The first line is skipped as the title,
     * lines without "=" are ignored, and only the first "=" separates key and value. Keys that are
     * never looked up, such as those of the fixed block, have no effect, and keys missing from the text
     * keep their current values. Returns false for fewer than two lines or a non-numeric number;
     * fields parsed before that number stay changed.
     */
    public boolean stringToConfig(String s){
        String[] lines = s.split(CRLF);

        Map<String,String> lineList = new HashMap<>();

        if(lines.length < 2)
            return false;

        for(int i = 1; i < lines.length; i++){
            String[] linea = lines[i].split("=", 2);
            if(linea.length == 2)
                lineList.put(linea[0],linea[1]);
        }

        try {
            if(lineList.containsKey(LABEL_DHCP)){
                String dhcp = lineList.get(LABEL_DHCP);
                // Any value other than exactly "ENABLE,1", including "DISABLE,0" or text with
                // extra spaces, turns DHCP off.
                config.dhcp = dhcp.equals("ENABLE,1");
            }

            for (int i = 0; i < 4 ; i++) {
                if(lineList.containsKey(LABEL_IP+(i+1)))
                    config.ip[i] = Integer.valueOf(lineList.get(LABEL_IP + (i+1)));
                if(lineList.containsKey(LABEL_SUBNET_MASK+(i+1)))
                    config.mask[i] = Integer.valueOf(lineList.get(LABEL_SUBNET_MASK + (i+1)));
                if(lineList.containsKey(LABEL_GATEWAY+(i+1)))
                    config.gate[i] = Integer.valueOf(lineList.get(LABEL_GATEWAY + (i+1)));
            }

            //port
            if(lineList.containsKey(WEB_SRV_PORT))
                config.port = Integer.valueOf(lineList.get(WEB_SRV_PORT));

            //user
            if(lineList.containsKey(WEB_SRV_USER))
                config.user = lineList.get(WEB_SRV_USER).toCharArray();

            //password
            if(lineList.containsKey(WEB_SRV_PASSWORD))
                config.pw = lineList.get(WEB_SRV_PASSWORD).toCharArray();

            //note
            if(lineList.containsKey(LABEL_NOTE))
                config.note = lineList.get(LABEL_NOTE).replace("|",CRLF);

        } catch (NumberFormatException e){
            // The loop may have stopped part-way, so config can hold a mix of new and old values
            // when false is returned.
            return false;
        }

        return true;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing ModbusForZKEY. Its
     * package-private fields are read and written directly by the methods above, and the initial
     * values here are the defaults that clear restores.
     */
    public class Configuration{
        String note = "";
        boolean dhcp = false;
        int[] ip = {192,168,90,101};
        int[] mask = {255,255,255,0};
        int[] gate = {192,168,90,1};
        int port = 80;
        char[] user = "admin".toCharArray();
        char[] pw = "admin".toCharArray();
    }
}
