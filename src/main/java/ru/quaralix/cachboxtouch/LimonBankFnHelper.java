/*
 * Powers a serial fiscal device through a sysfs switch, opens its fixed tty port, and exchanges
 * length-prefixed frames with it. openPort powers the device, opens and initialises the port. exec
 * writes one request and collects one reply, and closePort releases the port and cuts power. All
 * state is static, so the process holds a single port, and exec needs a prior successful openPort.
 */
package ru.quaralix.cachboxtouch;

import android.content.Context;

import com.odm.tty.TtyDevice;

import java.io.FileOutputStream;

public class LimonBankFnHelper
{
  private static Context ctx;
  private static TtyDevice mTtyDevice;
  private static final String TTY_DEV = "/dev/ttyHSL1";
  private static final int READ_BUF_LENGTH = 1024;
  private static boolean systemInited=false;
  
  /**
   * Writes "1" or "0" to the power control file. It returns true only when the write completes and
   * false on any exception, and closes the stream either way.
   */
  private static boolean powerOnOff(boolean mode) {
    FileOutputStream stream = null;
    try
    {
      stream = new FileOutputStream("/sys/devices/virtual/misc/fiscal/power_en");
      stream.write(mode?"1".getBytes():"0".getBytes());
      return true;
    }
    catch(Exception e)
    {
    }
    finally
    {
      if(stream!=null) try { stream.close(); } catch (Exception e) {}
    }
    return false;
  }
  
  public static boolean openPort(Context cntxt) {
    ctx = cntxt;
    try
    {
      powerOnOff(true);
      // The device object is built once and reused on later opens; closePort clears it, so the
      // next openPort builds a new one.
      if (mTtyDevice == null)
      {
        mTtyDevice = new TtyDevice(TTY_DEV);
      }
      mTtyDevice.ttyOpen(0x402);
      // Each port step is followed by a one-second pause, so openPort blocks for about two
      // seconds.
      Thread.sleep(1000);
      mTtyDevice.ttyInit(115200);
      Thread.sleep(1000);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }
  
  public static boolean closePort() {
    // ctx is set only by openPort, so null here means there is nothing to release.
    if(ctx==null) return true;
    if(mTtyDevice!=null) mTtyDevice.ttyClose();
    mTtyDevice = null;
    powerOnOff(false);
    return true;
  }

  /**
   * Returns an empty array on a closed or missing port, a null request, a short write, an
   * exception or a timeout. The timeout is in milliseconds, and both read loops measure it from
   * the same start time.
   */
  public static byte[] exec(byte[] rq, int timeout) {
    try
    {
      if (!mTtyDevice.isOpened())
      {
        return new byte[0];
      }
      if (rq == null)
      return new byte[0];
      
      if (mTtyDevice.ttyWrite(rq) != rq.length)
      {
        return new byte[0];
      }
    } catch (Exception e)
    {
      return new byte[0];
    }
    byte[] preamble = new byte[3];
    long start = System.currentTimeMillis();
       try {
        
        do
        {
          if (mTtyDevice.ttyRead(preamble)==3) {
          // payload length is little-endian in bytes 1..2, plus 2 trailing bytes
          int dataLength = preamble[1] & 0xFF;
          // Example: preamble bytes 1 and 2 of 0x10 and 0x01 give 16 + 256 = 272, plus 2 makes
          // 274, so the returned frame is 277 bytes.
          dataLength += (preamble[2] & 0xFF) * 256;
          dataLength += 2; 
  
          byte[] buf = new byte[dataLength];
          byte[] readBuf = null; 
          int readLength;
          int lengthTotal = 0;
          int wpos = 0; // write position
  
            do
            {
              // Each read asks only for the bytes still missing, so bytes past this frame stay
              // unread.
              readBuf = new byte[dataLength - lengthTotal];
              readLength = mTtyDevice.ttyRead(readBuf);
  
              lengthTotal += readLength;
  
              if (readLength > 0)
              {
                System.arraycopy(readBuf, 0, buf, wpos, readLength);
                wpos += readLength;
              }
  
              if (lengthTotal == dataLength)
              {
                byte[] out = new byte[dataLength+3];
  
                try {
                  System.arraycopy(preamble, 0, out, 0, 3);
                  System.arraycopy(buf, 0, out,3, dataLength);
                }
                catch(Exception e)
                {
                }
                return out;
              }
            }
            while (System.currentTimeMillis() - start <= timeout);
  
            return new byte[0];
          }
        }
        while (System.currentTimeMillis() - start <= timeout);
  
        return new byte[0];
      }
      catch (Exception e)
      {
        return new byte[0];
      }
  }

  
}
