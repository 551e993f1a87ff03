package it.seneca.easysetupapp.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.seneca.easysetupapp.TestBench;
import it.seneca.easysetupapp.usbserial.UsbHolder;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

@RunWith(RobolectricTestRunner.class)
public class ModbusRTUTest {

    /**
     * Each token is parsed as base 16 and narrowed to a byte, so "FF" becomes -1. Tokens must be
     * separated by single spaces.
     */
    private static byte[] hex(String s) {
        String[] parts = s.split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    @Test
    public void requestFramesCarryTheirCrcAndSixteenBitValues() {
        // Layout: station 01, function, 16-bit start address, 16-bit count or value, each high
        // byte first, then the CRC. For example readMultipleReg(0x6B, 3) gives 01 03, 00 6B, 00
        // 03, then the CRC.
        assertArrayEquals(hex("01 03 00 6B 00 03 74 17"), ModbusRTU.readMultipleReg(0x6B, 3));
        assertArrayEquals(hex("01 06 00 01 00 03 98 0B"), ModbusRTU.writeSingleReg(1, 3));
        // The varargs and array forms must build the same frame. 02 is the register count and 04
        // the byte count, two registers of two bytes each.
        assertArrayEquals(hex("01 10 00 01 00 02 04 00 0A 01 02 92 30"), ModbusRTU.writeMultipleReg(1, 0x0A, 0x0102));
        assertArrayEquals(hex("01 10 00 01 00 02 04 00 0A 01 02 92 30"), ModbusRTU.writeMultipleReg(1, new int[]{0x0A, 0x0102}));
        // A value above 0x7FFF is sent as its unsigned 16 bits, AB AC.
        assertArrayEquals(hex("01 06 00 02 AB AC 57 47"), ModbusRTU.writeSingleReg(2, 0xABAC));
        // (short) -2 goes out in two's complement as FF FE.
        assertArrayEquals(hex("01 06 00 02 FF FE E8 7A"), ModbusRTU.writeSingleReg(2, (short) -2));
    }

    @Test
    public void exchangesWithTheInstrumentThroughThePort() throws Exception {
        TestBench.plug("src/test/resources/instruments/other-model.properties");
        UsbSerialPort port = UsbHolder.getIstance(RuntimeEnvironment.getApplication()).getPort(2400);

        int[] values = new int[40];
        // The values 1000 to 1039 go to registers 100 to 139, so register 139 must hold 1039.
        for (int i = 0; i < values.length; i++)
            values[i] = 1000 + i;
        byte[] req = ModbusRTU.writeMultipleReg(100, values);
        port.write(req, 50);
        assertTrue(ModbusRTU.checkResponse(req, ModbusRTU.readResponse(port)));
        assertEquals(1039, TestBench.register(139));

        // The int -2 keeps only its low 16 bits, so the register reads 0xFFFE.
        req = ModbusRTU.writeSingleReg(5, -2);
        port.write(req, 50);
        assertTrue(ModbusRTU.checkResponse(req, ModbusRTU.readResponse(port)));
        assertEquals(0xFFFE, TestBench.register(5));

        // 85 bytes: more than one USB packet, still coming in while the first is read.
        req = ModbusRTU.readMultipleReg(100, 40);
        port.write(req, 50);
        assertArrayEquals(values, ModbusRTU.valuteResponse(req, ModbusRTU.readResponse(port)));

        req = ModbusRTU.readMultipleReg(5, 1);
        port.write(req, 50);
        byte[] resp = ModbusRTU.readResponse(port);
        // getByteFromResponse returns only the data bytes, FF FE. valuteResponse reads them
        // unsigned, as 0xFFFE rather than -2.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, ModbusRTU.getByteFromResponse(req, resp));
        assertEquals(0xFFFE, ModbusRTU.valuteResponse(req, resp)[0]);

        TestBench.silence(true);
        port.write(req, 50);
        // A silent instrument gives an empty array, not an exception.
        assertEquals(0, ModbusRTU.readResponse(port).length);
    }

    @Test
    public void refusesWrongReplies() {
        byte[] read = ModbusRTU.readMultipleReg(0x20, 1);
        // A correct reply with one data word 00 2A parses to 42.
        assertArrayEquals(new int[]{42}, ModbusRTU.valuteResponse(read, hex("01 03 02 00 2A 39 9B")));
        // Each reply spoils one field of the good one, as its note says. Both parsers must return
        // an empty array for each, and for an empty reply too.
        String[] wrong = {
                "01 03 02 00 2A 39 9C",       // CRC
                "02 03 02 00 2A 7D 9B",       // station
                "01 04 02 00 2A 38 EF",       // function
                "01 03 04 00 2A 00 00 DB FB", // byte count
                "01 83 02 C0 F1"};            // exception reply
        for (String reply : wrong) {
            assertEquals(reply, 0, ModbusRTU.valuteResponse(read, hex(reply)).length);
            assertEquals(reply, 0, ModbusRTU.getByteFromResponse(read, hex(reply)).length);
        }
        assertEquals(0, ModbusRTU.valuteResponse(read, new byte[0]).length);

        byte[] write = ModbusRTU.writeMultipleReg(1, 0x0A, 0x0102);
        // A multiple-register write reply echoes the address and the count. A changed count or
        // CRC, an exception reply or an empty reply is refused.
        assertTrue(ModbusRTU.checkResponse(write, hex("01 10 00 01 00 02 10 08")));
        assertFalse(ModbusRTU.checkResponse(write, hex("01 10 00 01 00 03 D1 C8")));
        assertFalse(ModbusRTU.checkResponse(write, hex("01 10 00 01 00 02 10 09")));
        assertFalse(ModbusRTU.checkResponse(write, hex("01 83 02 C0 F1")));
        assertFalse(ModbusRTU.checkResponse(write, new byte[0]));
        // A single-register write reply must echo the value itself: AB AD against the AB AC sent
        // fails.
        assertFalse(ModbusRTU.checkResponse(ModbusRTU.writeSingleReg(2, 0xABAC), hex("01 06 00 02 AB AD 96 87")));
    }

    @Test
    public void floatsRoundTripInBothByteOrders() {
        // 1.0f has the bits 0x3F800000, split high word first into 0x3F80 and 0.
        assertArrayEquals(new int[]{0x3F80, 0}, ModbusRTU.fromFloat(1.0f));
        int[] registers = ModbusRTU.fromFloat(-273.15f, 1.5e6f);
        byte[] bigEndian = new byte[8], swapped = new byte[8];
        // bigEndian puts each register high byte first. swapped exchanges the two bytes inside
        // every register, giving the other byte order getFloat accepts.
        for (int i = 0; i < registers.length; i++) {
            bigEndian[2 * i] = (byte) (registers[i] >> 8);
            bigEndian[2 * i + 1] = (byte) registers[i];
            swapped[2 * i] = bigEndian[2 * i + 1];
            swapped[2 * i + 1] = bigEndian[2 * i];
            assertEquals(registers[i], ModbusRTU.bytesToInt(bigEndian[2 * i], bigEndian[2 * i + 1]));
        }
        // Offset 0 and the big-endian order are the defaults. Passing true reads the swapped
        // layout. The delta of 0 demands an exact bit round trip.
        assertEquals(-273.15f, ModbusRTU.getFloat(bigEndian), 0f);
        assertEquals(1.5e6f, ModbusRTU.getFloat(bigEndian, 4), 0f);
        assertEquals(1.5e6f, ModbusRTU.getFloat(bigEndian, 4, false), 0f);
        assertEquals(-273.15f, ModbusRTU.getFloat(swapped, 0, true), 0f);
        assertEquals(1.5e6f, ModbusRTU.getFloat(swapped, 4, true), 0f);
    }
}
