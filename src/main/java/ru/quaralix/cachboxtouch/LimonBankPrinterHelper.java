/*
 * Drives the terminal's built-in printer for text, bitmaps and status checks, and builds packed
 * monochrome QR images. initPrinter opens one static printer and attaches a listener whose
 * callbacks write currentStatus and currentError. Each print call resets those two fields, queues
 * content and starts printing. It then polls the fields through waitStatus until a finish, an
 * error or the 60-second limit. A null printer, before initPrinter or after stopPrinter, makes
 * printString and printBitMap return 17.
 */
package ru.quaralix.cachboxtouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.quaralix.common.AndroidBmpUtil;
import ru.quaralix.common.GhLogger;

public class LimonBankPrinterHelper {
	private static int PRINT_TIMEOUT = 140;
  
  	private static final int PRINTER_STATE_CHANGED = 3;
  	private static final int PRINTER_ERROR_NO_PAPER = 1;
  	private static final int PRINTER_ERROR_OVER_HEAT = 2;
  	private static final int PRINTER_ERROR_NO_BATTERY = 4;
  	
  	private static String[] mStrings = { "CP437", "CP850","CP860", "CP863",
		"CP865", "CP857", "CP737", "CP928", "Windows-1252", "CP866", "CP852",
		"CP858", "CP874", "Windows-775", "CP855","CP862", "CP864", "GB18030", "BIG5",
		"KSC5601", "utf-8"};


	private static Context context_ = null;
	private static PosPrinter mPosPrinter = null;
	private static PosPrinter.EventListener mListener = null;

	private static int currentError = -1;
	private static int currentStatus = -1;
	private static String targerStr = "";
  	private static boolean firstString = true;
	private static int lastStringCount = 0;
	private static boolean isPortConnected = false; 
  
  
  /**
   * Returns an 8-byte header of width then height, followed by rows packed eight pixels per byte
   * with the leftmost pixel in the high bit. If encoding throws, it returns only an 8-byte zero
   * header.
   */
  public static byte[] createQrCode(String contents,int w, int h, int format) {
      BarcodeFormat barcodeFormat = BarcodeFormat.values()[format];
      try {
          MultiFormatWriter writer = new MultiFormatWriter();
          BitMatrix matrix = writer.encode(contents, barcodeFormat, w, h);
          w = matrix.getWidth();
          h = matrix.getHeight();
          Log.v("GH_TOZED_TAGET_SIZE",String.format("%dx%d",w,h));
          byte[] bt;
          int rowBytes;
          // Rows are padded to whole bytes: a width of 21 gives 21/8 + 1 = 3 bytes per row.
          if(w % 8 == 0) 
          {
        	  rowBytes = w/8;
          }
          else rowBytes = w/8+1;
          bt = new byte[rowBytes*h+8];
          Arrays.fill(bt, (byte) 0);
          for(int y = 0; y < h; y++) {
              for(int x = 0; x < w; x++) {
                  if(matrix.get(x, y)) {
                      int bc = y*rowBytes;
                      // Example with 3-byte rows: a dark pixel at x = 10, y = 2 lands in byte 2*3
                      // + 10/8 + 8 = 15 and sets mask 128 >> 2 = 0x20.
                      bc+= x / 8 + 8; // skip 8-byte header
                      bt[bc] = (byte) (bt[bc] | (128 >> (x % 8)));
                  }
              }
          }
          // ByteBuffer writes big-endian by default, so wt[0] is the most significant byte of the
          // width.
          byte[] wt = ByteBuffer.allocate(4).putInt(w).array();// htonl(w);
          byte[] ht = ByteBuffer.allocate(4).putInt(h).array();// htonl(h);
          
          bt[0]=wt[0];
          bt[1]=wt[1];
          bt[2]=wt[2];
          bt[3]=wt[3];
          bt[4]=ht[0];
          bt[5]=ht[1];
          bt[6]=ht[2];
          bt[7]=ht[3];
          return bt;
      } catch(Exception e) {
          byte bt[] = new byte[8];
          Arrays.fill(bt, (byte) 0);
          GhLogger.addLogString("lbpr","QR create error: "+e.toString());
          return bt;
      }
  }
  
  public static int printFeed() {
	  	GhLogger.addLogString("lbpr","PRINT_FEED_REQUESTED");
	    // printString splits on newlines and drops the trailing empty piece, so this feeds four
	    // lines of one space each.
	    return printString(" \n \n \n \n");
	}
  
  private static void createPrinterListener(){
	  mListener = new PosPrinter.EventListener() {

			@Override
			public void onInfo(PosPrinter printer, int what, int extra) {
				GhLogger.log("lbpr","onInfo: what= " + what + ", extra= " + extra);
				// Only info code 1 is stored, and waitStatus treats a currentStatus of 1 as a
				// finished print.
				if(what == 1) {
					currentStatus = extra;
				}
			}
			@Override
			public void onError(PosPrinter printer, int what, int extra) {
				GhLogger.log("lbpr","onError: what= " + what + ", extra= " + extra);
				// Every error code is stored whatever the switch logs, and becomes the value
				// waitStatus returns.
				currentError = what;
				switch(what)
				{
				case 4:
					GhLogger.log("lbpr","PRINTER_ERROR_STATE");
					break;
				case 2:
					break;
				case 1:
					GhLogger.log("lbpr","PRINTER_ERROR_OVER_HEAT");
					break;
				default:
					GhLogger.log("lbpr","PRINTER_ERROR: "+what);
					break;
				}
			}
			@Override
			public void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY) {
				GhLogger.log("lbpr","onCursorChanged: x= " + x + ", y= , lastX= , lastY=" + lastY);
			}
		};
		
		GhLogger.addLogString("lbpr","Before set listener");
		mPosPrinter.setOnEventListener(mListener);
		GhLogger.addLogString("lbpr","After set listener");
  }
  
  public static void initPrinter(Context cntx){
	  GhLogger.addLogString("lbpr","INIT_PRINTER_REQUESTED");
	  context_ = cntx;
	  mPosPrinter = PosPrinter.open();
	  if(mPosPrinter!=null) {
		  	 try {
		  		 createPrinterListener();
		  		 GhLogger.addLogString("lbpr","All objects created");
		  	 }catch(Exception e) {
		  		 GhLogger.addLogString("lbpr","objects create exception: "+e.toString());
		  	 }
	  } 
	  else GhLogger.addLogString("lbpr","Cant create printer object");
  }
  

  public static void stopPrinter(){
	  GhLogger.addLogString("lbpr","STOP_PRINTER_REQUESTED");
	  	if(mPosPrinter == null)return;
		 // The listener is detached before release. Clearing mPosPrinter makes later print calls
		 // return 17 instead of using the released object.
		 mPosPrinter.setOnEventListener(null);
	  	mPosPrinter.release();
	  	mPosPrinter = null;
	  	mListener = null;
  }
  
  
  public static String getPrinterVersion(String s) {
    GhLogger.addLogString("lbpr","PRINTER_VERSION_REQUESTED");
    // The argument is ignored; the answer is always this fixed string.
    return "LIMON_BANK_PRINTER";
  }
  
  /**
   * Maps an index to a byte. Values 1 to 4 add 1, 5 to 11 add 8, and 17 to 19 subtract 17. Values
   * 12 to 16 return fixed values, 20 returns 0xFF and any other input returns 0. For example, 3
   * gives 4, 7 gives 15 and 18 gives 1.
   */
  private static byte codeParse(int b)
  {
    byte variable = 0;
    switch(b)
    {
      case 1:
      case 2:
      case 3:
      case 4:
        variable = (byte)(b+1);
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        variable = (byte)(b+8);
        break;
      case 12: return 21;
      case 13: return 33;
      case 14: return 34;
      case 15: return 36;
      case 16: return 37;
      case 17:
      case 18:
      case 19:
          variable = (byte)(b-17);
            break;
      case 20:
        return (byte) 0xFF;
    }
    return variable;
  }
  
  private static void saveBitmap(Bitmap bitmap, int i) {
  }
  
  public static int getPrinterStatus(boolean checkreal) {
	   
	   try
	   {
		   PosPrintStateInfo printerStateInfo = new PosPrintStateInfo();
		   // getPrintStateInfo fills the passed object, and its mState overwrites whatever the
		   // listener last reported.
		   mPosPrinter.getPrintStateInfo(printerStateInfo);
		   GhLogger.addLogString("lbpr","STATUS: "+printerStateInfo.mState);
		   currentStatus = printerStateInfo.mState;
		   
		   if(checkreal)
		   {
			   // Clearing both fields first makes waitStatus react only to callbacks that follow
			   // this one-byte raw probe; its result is returned directly.
			   initStatus();
			   byte[] probeData={0};
			   mPosPrinter.printRawData(probeData);
			   
			   int status = waitStatus();
			   GhLogger.addLogString("lbpr","STATUS2: "+status);
			   return status;
		   }
		   
	   }
	   catch(Exception e)
	   {
		   GhLogger.addLogString("lbpr",e.toString());
		   // An exception while querying leaves status 100, which falls into the test-print branch
		   // below.
		   currentStatus = 100;
	   }
	   // Only a currentStatus of 1 with no stored error returns 0 without printing. Every other
	   // combination, including the initial -1/-1, prints one space and returns that print's
	   // waitStatus result.
	   int res = 0;
	   if(currentStatus == -1 && currentError == -1)res = printString(" ");
	   else if(currentError!=-1)res = printString(" ");
	   else if(currentStatus<=1)
	   {
		   if(currentStatus==1)res = 0;
		   else res = printString(" ");
	   }
	   else res = printString(" ");
	   if(res!=0)GhLogger.log2("lbpr_errors","PRINTER_STATUS_ERROR: "+String.format("%d", res));
	   GhLogger.log("lbpr","PRINTER_STATUS_REQUESTED: "+String.format("%d", res));
	   return res;
  }
  
  private static void initStatus(){
	  currentStatus = -1;
	  currentError = -1;
  }
  
  /**
   * Polls the listener-written fields every 10 ms. Status 1 returns 0 and is checked before the
   * error field. A stored error code is returned as is. Sixty seconds with neither returns 100,
   * and an exception during the sleep returns 17.
   */
  private static int waitStatus(){
	  try{
		  long start = System.currentTimeMillis();
		  long time = 0;  
		  while(true){
			  time = System.currentTimeMillis()-start;
			  if(currentStatus == 1){
				  GhLogger.addLogString("lbpr","PRNIT_FINISH_DETECTED");
				  return 0;
			  }
			  
			  if(currentError!= -1){
				  GhLogger.addLogString("lbpr",String.format("PRNIT_ERROR detected %d", currentError));
				  return currentError;
			  }
			  
			  if(time>60*1000){
				  GhLogger.addLogString("lbpr","PRNIT_ERROR printer answer tomeout detected");
				  return 100;
				  }
			  
			  Thread.sleep(10);
		  }
	  }catch(Exception e){
		  GhLogger.addLogString("lbpr","PRINT_STRING wait status exception: "+e.toString());
	  }
	  return 17;
  }
  
  public static int printString(String s) {
	  GhLogger.addLogString("lbpr","PRINT_STRING_REQUESTED: "+s);
	   if(mPosPrinter==null) 
	   {
		   GhLogger.addLogString("lbpr","PRINT_SKIP printer==null" );
	        return 17;
	   }
	   initStatus();
	   // The cache and parameters are reset on every call, so nothing queued earlier and no
	   // alignment set by printBitMap carries into this text.
	   mPosPrinter.cleanCache();
	   PosPrinter.Parameters pParams = mPosPrinter.getParameters();
	   pParams.setFontSize(20);
	   pParams.setPrintAlign(0);
	   String currentPath = Environment.getRootDirectory().toString();
	   pParams.setFontName(currentPath+"/fonts/DroidSansMono.ttf");
	   mPosPrinter.setParameters(pParams);
	   // Each line becomes one cached text entry; split drops trailing empty strings, so trailing
	   // newlines add no blank lines.
	   String[] lines = s.split("\n");
	   for(String line : lines)
		 mPosPrinter.addTextToCurCache(line);
	   mPosPrinter.print();
	   
	   return waitStatus();
  }
  
  public static int printBitMap(Context context, byte[] data, int mode) {
	  
	  
	  	GhLogger.log("lbpr","PRINT_BITMAP_REQUESTED");
	  	if(mPosPrinter==null) return 17;
        PosPrinter.Parameters pParams = mPosPrinter.getParameters();
 		pParams.setPrintAlign(1);
 		mPosPrinter.setParameters(pParams);

 		
		initStatus();
 		// decodeByteArray returns null when the bytes are not an image format Android can decode.
 		Bitmap bmp = BitmapFactory.decodeByteArray(  data, 0, data.length );
 		String path_bmp = Environment.getExternalStorageDirectory().toString()+"/quaralix/qr_code.bmp";
 		AndroidBmpUtil bmpUtil = new AndroidBmpUtil();
 		// The image is written as a BMP to one fixed path on external storage on every call, and
 		// the printer is given that file path rather than the bitmap.
 		bmpUtil.save(bmp, path_bmp);
 		mPosPrinter.addBmpToCurCache(path_bmp);
		mPosPrinter.print();
		return waitStatus();

	  
  }
}
