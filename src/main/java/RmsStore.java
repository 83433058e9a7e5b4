/*
 * Keeps small game data in a device record store and provides numeric helpers. openRecordInput
 * loads record 1 into the shared inputStream, and readBooleanArray then reads from it.
 * writeBooleanArray and writeIntArray write length-prefixed data through the shared outputStream,
 * and saveRecord copies the bytes held by byteBuffer into record 1. This class never creates
 * outputStream or byteBuffer, so both must be set before the write path runs, and reads need a
 * successful openRecordInput first. The other static methods are standalone helpers for byte
 * conversion, digit parsing, clamping and time-based interpolation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStore
{
  static DataInputStream inputStream;
  static DataOutputStream outputStream;
  static ByteArrayOutputStream byteBuffer;

  /**
   * Returns false when the store cannot be opened or record 1 is null. On success it replaces
   * inputStream, and any earlier stream is dropped.
   */
  public static boolean openRecordInput(String recordName, int recordId)
  {
    boolean success = true;
    RecordStore recordStore = null;

    try
    {
      // With create set to false, a store that does not exist throws RecordStoreException instead
      // of being created empty.
      recordStore = RecordStore.openRecordStore(recordName, false);
      try
      {
        byte[] recordData = recordStore.getRecord(1);

        if (recordData != null)
        {
          inputStream = new DataInputStream(
            new ByteArrayInputStream(recordData));
        }
        else
        {
          success = false;
        }
      }
      finally
      {
        // Closing in finally runs even when getRecord throws.
        recordStore.closeRecordStore();
      }
    }
    catch (RecordStoreException e)
    {
      success = false;
    }

    return success;
  }

  /**
   * Maps a signed byte to the range 0..255. For example, -1 becomes 255 and 127 stays 127.
   */
  static final int toUnsigned(byte in)
  {
    int i = in;
    
    if (in < 0)    
      i = in + 256;    

    return i;
  }

  /**
   * Reads the two bytes at pos big-endian, so bytes 0x12 0x34 give 0x1234. Sums above 0x7FFF turn
   * negative through the short cast.
   */
  static final short readShort(byte[] src, int pos)
  {
    short i = 0;
    for (int idx = 0; idx < 2; idx++)
      i = (short)(i + ((src[idx + pos] & 0xFF) << ((1 - idx) << 3)));
    return i;
  }

  public static boolean[] readBooleanArray() throws IOException
  {
    // Reads a count followed by that many booleans, the same layout writeBooleanArray writes. A
    // negative count makes the allocation throw.
    int length = inputStream.readInt();
    boolean[] boolArray = new boolean[length];

    for (int i = 0; i < length; i++)
    {
      boolArray[i] = inputStream.readBoolean();
    }
    return boolArray;
  }

  /**
   * Parses decimal fields separated by '_' from right to left, with a place weight that restarts
   * at each '_'. Example "12_3": '3' adds 3 to result[1], the '_' drops to result[0], '2' adds 2,
   * '1' adds 10, giving {12, 3}. An empty field stays 0.
   */
  static final int[] parseIntArray(String str)
  {
    char[] ch = str.toCharArray();
    byte count = 1;
    for (int i = 0; i < ch.length; i++)
      if (ch[i] == '_')
        count++;
    int[] result = new int[count];
    int weight = 1;

    for (int pos = ch.length - 1; pos > -1; pos--)
      if (ch[pos] == '_')
      {
        weight = 1;
        count--;
      }
      else
      {
        result[count - 1] += (ch[pos] - '0') * weight;
        weight *= 10;
      }
    return result;
  }

  // Positions are handled in 20-bit fixed point: accelerate, hold the top speed, then decelerate.
  static int computeCurve(long startPoint, long endPoint, long moveTime, long curTime, long bezier)
  {
    startPoint <<= 20;
    endPoint <<= 20;

    // Once time has run out, the result is exactly endPoint and no fixed-point rounding is
    // involved.
    if (curTime >= moveTime)
    {
      return (int)(endPoint >> 20);
    }
    // Worked example with bezier 20 and moveTime 1000: maxSpeedTime is 500, maxSpeedHalfTime is
    // 250 and endAccelerationTime is 750. The object accelerates over 0..250, cruises over
    // 250..750 and decelerates over 750..1000.
    long maxSpeedTime = moveTime * bezier / (bezier + 20L);
    long acceleration = (endPoint - startPoint) * bezier * bezier / (maxSpeedTime * maxSpeedTime * 100L + maxSpeedTime * maxSpeedTime * 10L * bezier);
    long deceleration = -acceleration;
    long maxSpeed = acceleration * maxSpeedTime * 10L / bezier;
    long maxSpeedHalfTime = maxSpeedTime * 10L / bezier;
    long endAccelerationTime = maxSpeedTime + maxSpeedHalfTime;
    long curMoveDelta;

    // Distance covered while accelerating, capped at the end of the acceleration phase.
    if (curTime > maxSpeedHalfTime)
      curMoveDelta = startPoint + acceleration * maxSpeedHalfTime * maxSpeedHalfTime / 2L;
    else
      curMoveDelta = startPoint + acceleration * curTime * curTime / 2L;

    // Cruise distance while still inside the constant-speed phase.
    if ((curTime > maxSpeedHalfTime) && (curTime <= endAccelerationTime))
      curMoveDelta += maxSpeed * (curTime - maxSpeedHalfTime);
    if ((curTime > maxSpeedHalfTime) && (curTime > endAccelerationTime))
      curMoveDelta += maxSpeed * (endAccelerationTime - maxSpeedHalfTime);
    // After the cruise phase, speed falls from maxSpeed at the rate given by deceleration.
    if (curTime > endAccelerationTime)
      curMoveDelta += maxSpeed * (curTime - endAccelerationTime) + deceleration * (curTime - endAccelerationTime) * (curTime - endAccelerationTime) / 2L;

    return (int)(curMoveDelta >> 20);
  }

  /**
   * max is applied first, so when min is greater than max the result is min.
   */
  static final int clamp(int v, int min, int max)
  {
    int ret = v;

    if (v > max)
    {
      ret = max;
    }

    if (ret < min)
    {
      ret = min;
    }

    return ret;
  }

  /**
   * Moves linearly in whole units from src_value toward dest_value. From 0 to 10 over 100 time
   * units, 35 elapsed gives 10*35/100 = 3. Before start_time the result is src_value, and from
   * move_time on it is dest_value.
   */
  static final int stepTowards(long current_time, long start_time, int src_value, int dest_value, int move_time)
  {
    int ret = src_value;

    int current_value = (int)(current_time - start_time);
    if (current_value < 0)
      return src_value;
    int steps = Math.abs(dest_value - src_value) * current_value / move_time;
    if (steps > 0)
      if (steps >= Math.abs(dest_value - src_value))
        ret = dest_value;
      else
        ret = src_value + (dest_value > src_value ? 1 : -1) * steps;
    return ret;
  }

  static int roundScaled(int v, int places)
  {
    // Multiplies v by 0.75 and rounds half up for non-negative v. For example, 10 gives (75000 +
    // 5000) / 10000 = 8.
    return (int)((v * 75 * 100 + 5000L) / 10000L);
  }

  // Writes the buffered bytes into record 1; returns 1 on success, -1 on failure.
  public static int saveRecord(String recordName, int recordId)
  {
    int result;
    try
    {
      RecordStore recordStore = null;
      try
      {
        recordStore = RecordStore.openRecordStore(
          recordName, true);

        // The buffer is captured before the placeholder is added, so only its own bytes reach
        // record 1.
        byte[] recordData = byteBuffer.toByteArray();

        // A new store has no records, and setRecord needs record 1 to exist, so a one-byte
        // placeholder is added first.
        while (recordStore.getNumRecords() < 1)
        {
          byte[] buffer = {1 };
          recordStore.addRecord(buffer, 0, 1);
        }

        recordStore.setRecord(1, recordData, 0, recordData.length);
        result = 1;
      }
      finally
      {
        if (recordStore != null)
        {
          recordStore.closeRecordStore();
        }
      }
    }
    catch (RecordStoreException e)
    {
      result = -1;
    }

    return result;
  }

  public static void writeBooleanArray(boolean[] boolArray) throws IOException
  {
    int length = boolArray.length;
    // The count comes first, which is the layout readBooleanArray expects.
    outputStream.writeInt(length);
    for (int i = 0; i < length; i++)
    {
      outputStream.writeBoolean(boolArray[i]);
    }
  }

  public static void writeIntArray(int[] intArray) throws IOException
  {
    int length = intArray.length;
    // Writes an int count, then four bytes per element.
    outputStream.writeInt(length);
    for (int i = 0; i < length; i++)
    {
      outputStream.writeInt(intArray[i]);
    }
  }
}
