/*
 * Turns raw sensor packets into readings and loads raw image resources into views. dispatchPacket
 * checks the two header bytes and picks one of five channels. It sets that channel's record length
 * from BleExtras.lengthOf on the channel's entry in BleExtras.codeList, then processRecords steps
 * through the packet and calls parseRecord once per record. Each reading lands in the shared
 * static values table and goes out through MainGasActivity.sendSensorMessage, tagged 0 to 4; the
 * decodeX methods do the same for one reading at fixed offsets. Helpers convert bytes to hex and
 * back, and buildPayload packs text into 20-slot packets.
 */
package tw.org.raldetec.sensordata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.MainGasActivity;

public class ImageUtil {
    /**
     * One row per channel; the decoders shown write only columns 0 and 1 of a row.
     */
    public static float values[][] = new float [BleExtras.channelCount][9];
    static short buffer[]= new short[20];
    static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public static boolean loaded = false;
    /**
     * First byte of the first record, and also the number of trailing bytes the record loop leaves
     * out.
     */
    private static short startIndex = 4;
    public static int receivedCount = 0;
    /**
     * Record length in bytes per channel, set by dispatchPacket before each processRecords call;
     * zero or less makes processRecords skip the packet.
     */
    static short sensorTypes[] = new short[BleExtras.channelCount];
    static float sampleCounts[] = new float[BleExtras.channelCount];
    static float lastReading =0;
    /**
     * Joins two bytes big-endian as unsigned, giving 0 to 65535; masking stops sign extension, so
     * 0xA3,0x80 gives 41856 rather than a negative number.
     */
    public static int bytesToUnsignedInt(byte first, byte second) {
        return ((first & 0x000000FF) << 8) | (second & 0x000000FF);
    }
    /**
     * Two uppercase hex digits per byte; %02X on a negative byte adds 256, so -1 prints as FF.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
    /**
     * Decodes the raw resource at full size and sets it as the background; the stream is closed
     * before the view takes the bitmap, and loaded is reset as in the other layout overloads.
     */
    public static void setDrawable(Context context,FrameLayout p,int drawable_item){
        loaded = false;
        InputStream is = context.getResources().openRawResource(drawable_item);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeStream(is, null, options);
        close(is);
        p.setBackgroundDrawable(new BitmapDrawable(b));
    }
    /**
     * Unlike the layout overloads, this one decodes as RGB_565, stretches the image to the view,
     * and leaves loaded untouched.
     */
    public static void setDrawable(Context context,ImageView p,int drawable_item){
        InputStream is = context.getResources().openRawResource(drawable_item);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        p.setScaleType(ImageView.ScaleType.FIT_XY);
        p.setImageBitmap(BitmapFactory.decodeStream(is, null, options));
        close(is);
    }
    /**
     * A failed close is logged and swallowed, so callers carry on with the bitmap already decoded.
     */
    private static void close(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Log.e("ImageUtil", "close:" + e);
        }
    }
    public static void setDrawable(Context context, LinearLayout p,int drawable_item){
        loaded = false;
        InputStream is = context.getResources().openRawResource(drawable_item);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeStream(is, null, options);
        close(is);
        p.setBackgroundDrawable(new BitmapDrawable(b));
    }
    public static void setDrawable(Context context, RelativeLayout p,int drawable_item){
        loaded = false;
        InputStream is = context.getResources().openRawResource(drawable_item);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeStream(is, null, options);
        close(is);
        p.setBackgroundDrawable(new BitmapDrawable(b));
    }
    // Decodes one sensor record starting at 'start' according to its OID.
    private static void parseRecord(String source, byte[] buffer, int start, int oid,int index) {

        // The oid is the packet's second byte, widened to int; any other value writes and sends
        // nothing.
        switch(oid){
            case -128: //0x80
                // Truncating x*100 to int keeps two decimals toward zero: raw 0x6666 gives
                // 0.4*175.72-46.85 = 23.438, stored as 23.43.
                values[index][0] = (int) ((bytesToUnsignedInt(buffer[start],buffer[start+1]) * 175.72f / 65536 - 46.85f) * 100)/100f;  //溫度
                values[index][1] = (int) ((bytesToUnsignedInt(buffer[start+2],buffer[start+3]) * 125.0f / 65536 - 6) * 100)/100f;  //濕度
                // Humidity is shifted by 1.5 per degree away from 25: raw 0x8000 gives 56.5, and
                // at 23.43 degrees becomes 56.5-2.355 = 54.145.
                values[index][1]=values[index][1]+(25-values[index][0])*-1.5f;
                MainGasActivity.sendSensorMessage(values[index],0);
                break;
            case -124: //0x84
                lastReading = bytesToUnsignedInt(buffer[start],buffer[start+1]) * 76.294f / 1000000f;
                values[index][0] = lastReading*3005.7f - 1524.6f;
                // Drops to a 0.5 step toward zero: raw 20000 gives 1.52588*3005.7-1524.6 =
                // 3061.74, stored as 3061.5.
                values[index][0] =(int)(values[index][0]/0.5f)*0.5f;  //PPM
                // A negative value is first raised by 3 and only then clamped, so -0.5 becomes 2.5
                // while -3.5 ends at 0; decodeCo clamps without the raise.
                if(values[index][0]<0) values[index][0] =values[index][0]+3;
                if(values[index][0]<0) values[index][0] =0;
                MainGasActivity.sendSensorMessage(values[index],1);
                break;
            case -122: //0x86
                sampleCounts[index]++;
                lastReading = ((float)bytesToUnsignedInt(buffer[start],buffer[start+1]) / 4096) * 3300;
                // The BLEControlActivity.newFirmware flag decides between the raw count and
                // raw*5+40, so raw 100 gives 100 or 540.
                if(BLEControlActivity.newFirmware) values[index][0] = bytesToUnsignedInt(buffer[start],buffer[start+1]);
                else values[index][0] = bytesToUnsignedInt(buffer[start], buffer[start + 1]) * 5f + 40;  //PPM
                if(values[index][0]<0) values[index][0]=0;
                MainGasActivity.sendSensorMessage(values[index],2);
                break;
            case -118: //0x8A
                lastReading = bytesToUnsignedInt(buffer[start],buffer[start+1]) * 76.294f / 1000000f;
                values[index][0] = (bytesToUnsignedInt(buffer[start],buffer[start+1]) * 76.294f / 1000  - 508.63f) *0.0375f + 0.0996f;
                // Truncates to a 0.02 step: raw 10000 gives (762.94-508.63)*0.0375+0.0996 =
                // 9.6362, stored as 9.62.
                values[index][0] =(int)(values[index][0]/0.02f)*0.02f;  //ppm
                if(values[index][0]<0) values[index][0]=0;
                MainGasActivity.sendSensorMessage(values[index],3);
                break;
            case -116: //0x8C
                // Reads the third and fourth bytes of the 12-byte record, whereas decodePm25 reads
                // packet bytes 4 and 5.
                values[index][0] = bytesToUnsignedInt(buffer[start+2],buffer[start+3]);
                MainGasActivity.sendSensorMessage(values[index],4);
                break;
        }
    }
    /**
     * Returns the live static table, so callers see later updates and any change they make is
     * shared.
     */
    public static float[][]getSensorValues(){
        return values;
    }
    /**
     * Copies bytes 2 to 19 as unsigned values; the input must hold at least 20 bytes or indexing
     * throws.
     */
    private static void storeBuffer(byte bytes[]){
        for(int i=2;i<20;i++){
            ImageUtil.buffer[i] = (short) (bytes[i]&0xFF);
        }
    }
    /**
     * Same formulas as parseRecord's 0x80 case but fixed at bytes 2 to 5 and without the
     * two-decimal truncation.
     */
    public static void decodeTempHumi(byte[] bytes,int index){
        storeBuffer(bytes);
        float t=(float) ((((bytes[2]&0xFF)<<8)|(bytes[3]&0xFF)) *175.72/65536-46.85);
        float h=(float)((((bytes[4]&0xFF)<<8)|(bytes[5]&0xFF))*125.0/65536-6.0);
        values[index][0] =t;
        values[index][1] = h+(25-t)*-1.5f;
        MainGasActivity.sendSensorMessage(values[index],0);
    }
    public static void decodeCo(byte[] bytes,int index){
        lastReading = bytesToUnsignedInt(bytes[2],bytes[3]) * 76.294f / 1000000f;
        values[index][0] = lastReading*3005.7f - 1524.6f;
        values[index][0] =(int)(values[index][0]/0.5f)*0.5f;  //PPM
        // Clamps straight to 0, unlike parseRecord's CO case.
        if(values[index][0]<0) values[index][0]=0;
        MainGasActivity.sendSensorMessage(values[index],1);
    }
    public static void decodeCo2(byte[] bytes,int index){
        sampleCounts[index]++;
        lastReading = ((float)bytesToUnsignedInt(bytes[2],bytes[3]) / 4096) * 3300;
        if(BLEControlActivity.newFirmware) values[index][0] = bytesToUnsignedInt(bytes[2],bytes[3]);
        else values[index][0] = bytesToUnsignedInt(bytes[2], bytes[3]) * 5f + 40;  //PPM
        if(values[index][0]<0) values[index][0]=0;
        MainGasActivity.sendSensorMessage(values[index],2);
    }
    public static void decodeFormaldehyde(byte[] bytes,int index){
        lastReading = bytesToUnsignedInt(bytes[2],bytes[3]) * 76.294f / 1000000f;
        values[index][0] = (bytesToUnsignedInt(bytes[2],bytes[3]) * 76.294f / 1000  - 508.63f) *0.0375f + 0.0996f;
        values[index][0] =(int)(values[index][0]/0.02f)*0.02f;  //ppm
        if(values[index][0]<0) values[index][0]=0;
        MainGasActivity.sendSensorMessage(values[index],3);
    }
    public static void decodePm25(byte[] bytes,int index){
        // The unsigned value is never negative, so the clamp below does not change it.
        values[index][0] = bytesToUnsignedInt(bytes[4],bytes[5]);
        if(values[index][0]<0) values[index][0]=0;
        MainGasActivity.sendSensorMessage(values[index],4);
    }
    // Walks through all records of a packet; the step is the record length of the channel's sensor.
    private static void processRecords(byte[] data, int index, int validLength) {
        // Guards against a channel whose code has no length in BleExtras.lengthOf, which would
        // otherwise make the loop step by zero.
        if (sensorTypes[index] <= 0) return;
        int end = Math.min(validLength, data.length);
        if (data[1] == -96)
        {
            StringBuilder builder=new StringBuilder(data.length);
            for (byte byteChar : data) builder.append(String.format("%02X", byteChar));
            // Records run from byte 4 while i < end-4: for 20 bytes and 4-byte records i is 4, 8
            // and 12; 2-byte records give six starts and a 12-byte record just one.
            for (int i = startIndex; i < (end -startIndex); i+=sensorTypes[index]){
                parseRecord(builder.toString(), data, i, data[1],index);
            }
        }else {
            for (int i = startIndex; i < (end -startIndex); i+=sensorTypes[index]){
                parseRecord("", data, i, data[1],index);
            }
        }
    }
    /**
     * Needs BleExtras.codeList to hold an entry at the chosen channel's position, or get throws
     * IndexOutOfBoundsException.
     */
    public static void dispatchPacket(byte[] data,int index,int validLength) {
        if (data == null || data.length < 2) return;
        Log.i("DataTransform","mClient:"+index + " values[0]:"+data[0]+" values[1]:"+data[1]);
        // Counts every packet past the length check, including ones with headers that match no
        // channel.
        receivedCount++;
        if(data[0] ==-93 && data[1] ==-128) {
            // The record length comes from the code stored for the channel, not from the packet's
            // second byte.
            sensorTypes[0] = BleExtras.lengthOf(BleExtras.codeList.get(0));
            processRecords(data,0,validLength);
        }
        else if(data[0] ==-93 && data[1] ==-124){
            sensorTypes[1] = BleExtras.lengthOf(BleExtras.codeList.get(1));
            processRecords(data,1,validLength);
        }
        else if(data[0] ==-93 && data[1] ==-122){
            sensorTypes[2] = BleExtras.lengthOf(BleExtras.codeList.get(2));
            processRecords(data,2,validLength);
        }
        else if(data[0] ==-93 && data[1] ==-118){
            sensorTypes[3] = BleExtras.lengthOf(BleExtras.codeList.get(3));
            processRecords(data,3,validLength);
        }
        else if(data[0] ==-93 && data[1] ==-116){
            sensorTypes[4] = BleExtras.lengthOf(BleExtras.codeList.get(4));
            processRecords(data,4,validLength);
        }
    }
    /**
     * Two characters make one byte, so a trailing odd character is ignored: "ABC" gives one byte;
     * "FF" gives -1.
     */
    public static byte[] hexToBytes(String hexString) {
        char[] hex = hexString.toCharArray();
        int length = hex.length / 2;
        byte[] rawData = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hex[i * 2], 16);
            int low = Character.digit(hex[i * 2 + 1], 16);
            int value = (high << 4) | low;
            // Maps 128 to 255 onto -128 to -1 to match the signed byte that the cast stores.
            if (value > 127)
                value -= 256;
            rawData[i] = (byte) value;
        }

        return rawData;
    }
    /**
     * Slot 0 holds cmd and slot 1 the packet number; unfilled slots stay 0, and a packet number
     * other than 1 or 2 returns all zeros.
     */
    public static short[] buildPayload(int packet, String text, byte cmd){
        short [] message= new short[20];
        byte[] chars = text.getBytes(Charset.forName("UTF-8"));
        // Text longer than 18 bytes is split: packet 1 holds bytes 0-17 and packet 2 bytes 18-35,
        // so 25 bytes put bytes 18-24 in slots 2-8; bytes past 36 are not sent.
        if(packet==1 && chars.length<=18){
            message[0]=cmd;
            message[1]=1;
            // Bytes are widened with sign, so UTF-8 bytes of 0x80 and above land as negative
            // shorts.
            for (int i=0;i<chars.length;i++) message[i+2]= chars[i];
        }
        else if(packet==1){
            message[0]=cmd;
            message[1]=1;
            for (int i=0;i<18;i++) message[i+2]= chars[i];
        }
        else if(packet==2){
            message[0]=cmd;
            message[1]=2;
            // With text of 18 bytes or fewer the loop does not run and packet 2 carries only its
            // two header slots.
            for (int i=0;i<chars.length-18 && i<18;i++) message[i+2]= chars[i+18];
        }
        return message;
    }
}
