/*
 * Static helpers for the bitmaps used when sharing: a screenshot taken through ImageTool, PNG
 * saving to a file path, and resizing. Resizing comes in three forms: a thumbnail that keeps its
 * aspect ratio inside a box, a Matrix scale to exact sizes, and a size-driven shrink. The shrink
 * encodes to PNG through bitmapToByteArray and scales by the square root of the overshoot until
 * the data fits. No state is kept here. The caller's needRecycle flag decides whether the source
 * bitmap is recycled, and a null or recycled bitmap gives null rather than an exception.
 */
package com.wellebex.share.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.wellebex.gmubase.utils.ImageTool;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();
	
	/**
	 * 
	 * 方法描述：当前页截图
	 * @param: @param activity
	 * @param: @return
	 * @return: Bitmap
	 */
    public static Bitmap getScreenShot(Activity activity) {
    	return ImageTool.getScreenShot(activity);
    }

    /**
     * 
     * 方法描述：保存图片
     * @param: @param bitmap
     * @param: @param path
     * @param: @return
     * @return: boolean
     */
	public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
		// Stays false if opening, compressing or flushing throws; the exception is only printed,
		// so callers see just the boolean.
		boolean ret = false;
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * 
	 * 方法描述：生成缩略图
	 * @param: @param orignBitmap
	 * @param: @param maxW
	 * @param: @param maxH
	 * @param: 
	 * 			orignBitmap     原始bitmap
	 * 			maxW            缩略图最大宽度
	 * 			maxH            缩略图最大高度
	 * 			needRecycle     true：原图回收，false：原图不回收  
	 * @return: Bitmap
	 */
	public static Bitmap getThumbBitmap(Bitmap orignBitmap, int maxW, int maxH, boolean needRecycle){
		if(orignBitmap == null){
			return null;
		}
		if(orignBitmap.isRecycled()){
			return null;
		}
		if(maxW <= 0 || maxH <= 0){
			return null;
		}
		int w = orignBitmap.getWidth();
		int h = orignBitmap.getHeight();
		int thumbW = maxW;
		int thumbH = maxH;
		// Compares how far each side overshoots its limit; the side with the larger ratio is set
		// to its maximum and the other follows the aspect ratio. Example: 800x400 into 200x200
		// gives ratios 4 and 2, so width becomes 200 and height 400*200/800 = 100.
		if(w/(maxW+0.0) > h/(maxH+0.0)){
			thumbH = (int) (h*1.0*maxW/w);
		}else{
			thumbW = (int) (w*1.0*maxH/h);
		}
		Bitmap thumbBitmap = Bitmap.createScaledBitmap(orignBitmap, thumbW, thumbH, true);
		// Recycling comes only after createScaledBitmap has read the pixels; doing it earlier
		// would leave nothing to scale.
		if(needRecycle){
			orignBitmap.recycle();
		}
		return thumbBitmap;
	}
	
	/**
	 * 
	 * 方法描述：按大小（KB）压缩图片，直到PNG数据不超过targetSize
	 * @param: @param bitmap
	 * @param: @param targetSize
	 * @param: @return
	 * @return: Bitmap
	 */
	public static Bitmap getZoomImage(Bitmap bitmap, double targetSize){
		if(null == bitmap){
			return null;
		}
		if(bitmap.isRecycled()){
			return null;
		}
		byte[] responseBody = bitmapToByteArray(bitmap, false);
		// Integer division happens before widening, so size is whole kilobytes rounded down: 32767
		// bytes counts as 31.
		double size = responseBody.length/1024;
		while(size > targetSize){
			// Pixel count, and roughly the PNG size, grows with the square of each side, so each
			// side shrinks by the square root of the overshoot. Example: 124 KB against a target
			// of 31 gives scale 4, which halves width and height; the loop then re-encodes and
			// checks again.
			double scale = size/targetSize;
			bitmap = getZoomImage(bitmap, bitmap.getWidth()/Math.sqrt(scale), bitmap.getHeight()/Math.sqrt(scale));
			responseBody = bitmapToByteArray(bitmap, false);
			size = responseBody.length/1024;
		}
		return bitmap;
	}
	
	public static Bitmap getZoomImage(Bitmap bitmap, double newWidth,double newHeight) {
		if(null == bitmap){
			return null;
		}
		if(bitmap.isRecycled()){
			return null;
		}
		if(newWidth <= 0 || newHeight <= 0){
			return null;
		}
        // 获取这个图片的宽和高  
        float width = bitmap.getWidth();  
        float height = bitmap.getHeight();  
        // 创建操作图片用的matrix对象  
        Matrix matrix = new Matrix();  
        // 计算宽高缩放率  
        float scaleWidth = ((float) newWidth) / width;  
        float scaleHeight = ((float) newHeight) / height;  
        // 缩放图片动作  
        matrix.postScale(scaleWidth, scaleHeight);  
        // Draws the whole source through the matrix, so the result is about newWidth x newHeight;
        // the source bitmap is not recycled here.
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, (int) width,(int) height, matrix, true);
        return bmp;  
    }  
	
	/**
	 * 
	 * 方法描述：bitmap转字节数组
	 * @param: @param bitmap
	 * @param: @param needRecycle
	 * @param: @return
	 * @return: byte[]
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle){
		if(null == bitmap){
			return null;
		}
		if(bitmap.isRecycled()){
			return null;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		// The recycle comes after compress has written every byte into the stream, so the returned
		// array is unaffected.
		if(needRecycle){
			bitmap.recycle();
		}
		byte[] ret = outStream.toByteArray();
		try{
			outStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

}
