/*
 * Converts floats to and from pairs of 16-bit words, two bytes each, using ByteBuffer's default
 * big-endian byte order.
 */
package it.seneca.easysetupapp.z_sg_mu;

import java.nio.ByteBuffer;

class FloatinPonintConverter
{
  private byte[] floatToByte(float v)
  {
    return ByteBuffer.allocate(4).putFloat(v).array();
  }

  /**
   * Needs offset+4 bytes in buff. invert swaps the bytes inside each 16-bit half, not the halves
   * themselves: a,b,c,d is read as b,a,d,c.
   */
  float getFloatFromByte(byte[] buff, int offset, boolean invert)
  {
    byte[] bytes = new byte[4];
    if(invert)
    {
      bytes[1] = buff[offset];
      bytes[0] = buff[offset + 1];
      bytes[3] = buff[offset + 2];
      bytes[2] = buff[offset + 3];
    } else
      System.arraycopy(buff, offset, bytes, 0, 4);

    return ByteBuffer.wrap(bytes).getFloat();
  }

  int[] getIntsFromFloats(boolean littleEndian, float... floats)
  {
    int[] result = new int[floats.length * 2];
    byte[] b;
    for(int aux = 0; aux < floats.length; aux++)
    {
      b = floatToByte(floats[aux]);
      if(littleEndian)
      {
        // 1.0f is 3F 80 00 00, which gives 0x803F, 0x0000 here and 0x3F80, 0x0000 in big-endian
        // order.
        result[aux * 2] = bytesToInt(b[1], b[0]);
        result[aux * 2 + 1] = bytesToInt(b[3], b[2]);
      } else
      {
        result[aux * 2] = bytesToInt(b[0], b[1]);
        result[aux * 2 + 1] = bytesToInt(b[2], b[3]);
      }
    }
    return result;
  }

  private int bytesToInt(byte... v)
  {
    int result = 0;
    for(int i = 0; i < v.length; i++)
    {
      // Masking stops sign extension, so the byte 0x80 counts as 128.
      int j = v[i] & 0x000000ff;
      result |= j << (v.length - i - 1) * 8;
    }
    return result;
  }

}
