/*
 * Reads a bank card through the TRECAPI engine in two flows, one for scan mode and one for take
 * mode. Scan mode loads the frame, optionally saves it, and asks the engine whether the card edges
 * sit inside the finder rectangle. It recognizes only for a fixed set of edge codes and otherwise
 * returns null. Take mode recognizes the loaded image directly and returns a code-0 result on
 * failure. Both flows give code 200 with the number, bank, org code, class, card name and logo, or
 * code 400 on ERR_HTTP_RECEIVE_400. Each flow frees the engine image before any return that
 * follows a successful load.
 */
package com.evrozo.engine.recognizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.Recognizer;

public class BankCardRecognizer implements Recognizer {

	/**
	 * Holds the last result. Each recognize method resets it first, so a failed call never returns
	 * an earlier card.
	 */
	RecognitionResult result=null;

	@Override
	public RecognitionResult recognizeScan(Bitmap bitmap, Rect rectangle, FinderView finderView, Context context, TRECAPI engine, EngineConfig engineConfig) {

		Bitmap bankLogo=null;
		result=null;

		// The load must come first, because saving, edge judging and TR_RECOCR all work on the
		// image loaded here. On TR_FAIL the method returns null without calling TR_FreeImage.
		TStatus cunkStatus = engine.TR_LoadMemBitMap(bitmap);


		if (cunkStatus == TStatus.TR_FAIL) {
			DebugLog.debug("engine load bitmap faild");
			return result;
		}

		// 把原图保存
		if(engineConfig.isEngineSaveBitmap()) {
			// Names the file from the current millis plus the rectangle, for example
			// <millis>(100_200_900_700).jpg inside the configured path.
			engine.TR_SaveImage(engineConfig.getEngineSavePath()+"/"+System.currentTimeMillis()+"("+rectangle.left+"_"+rectangle.top+"_"+rectangle.right+"_"+rectangle.bottom+")"+".jpg");
		}

		// The edge result drives the finder's alignment lines on every frame, including frames
		// that go on to fail the check below.
		int ret=engine.TR_BankJudgeExist4Margin(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
		finderView.setAlignmentLine(ret);
		
	    DebugLog.debug("finded ret:"+ret);

		// 边缘检测结果满足条件时才进行识别
		if(ret==15||ret==7||ret==11||ret==13||ret==14||ret==10){



		// Recognition runs only when ret is one of the six listed codes. Any other value skips
		// straight to the final free and returns null, which looks the same as a failed load to
		// the caller.
		TStatus status=engine.TR_RECOCR();

			DebugLog.debug("recStatus:"+status);
		
		// The 400 case is handled before the card-number state check, so it yields a result even
		// when that state would fail.
		if(status==TStatus.ERR_HTTP_RECEIVE_400){
			result=new RecognitionResult();
			result.getInfo().setCode(400);
			result.getInfo().setDesc("\u4fe1\u606f\u68c0\u9a8c\u5931\u8d25");
			engine.TR_FreeImage();
			return result;

		}else if(engine.TR_GetCardNumState()==TStatus.TR_FAIL){
			// A failed card-number state check ends with a null result even if status was TR_OK,
			// because it is tested before the OK branch.
			DebugLog.debug("status check faild");
			engine.TR_FreeImage();
			return result;
		}else if (status != null && status == TStatus.TR_OK) {

			// String concatenation below writes "null" into the summary for any field the engine
			// leaves null.
			String cardNum = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
			String bank = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
			String code = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
			String type = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
			String cardname = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);

			String info = "\u94f6\u884c\u5361\u53f7: " + cardNum + "\n" 
					+ "\u53d1\u5361\u884c    : " + bank + "\n" 
					+ "\u673a\u6784\u4ee3\u7801: " + code + "\n" 
					+ "\u5361\u79cd         : " + type + "\n" 
					+ "\u5361\u540d         : " + cardname + "\n";

			// Only the card number gates a result. The other fields may be null, and
			// setFieldString stores each of those as "info is null".
			if (cardNum != null) {	
				if (bitmap != null && bitmap.getWidth() != 0
						&& bitmap.getHeight() != 0) {
					try {
						byte[] jpegdata = engine
								.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
						// Only the first img_len bytes are decoded. If img_len exceeds the array
						// length, decodeByteArray throws, the catch absorbs it, and the logo stays
						// null.
						int img_len = engine.TR_GetFieldImageSize();
						if (img_len > 0 && jpegdata != null
								&& jpegdata.length > 0) {
							bankLogo = BitmapFactory.decodeByteArray(
									jpegdata, 0, img_len);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result = new RecognitionResult();
				// The scan rectangle is stored in left, top, right, bottom order, matching the
				// field layout in InfoCollection.
				result.getInfo().setFramingRectIntArr(new int[]{rectangle.left,rectangle.top,rectangle.right,rectangle.bottom});
				result.getInfo().setFieldString((TFieldID.TBANK_NUM),cardNum);
				result.getInfo().setFieldString((TFieldID.TBANK_NAME),bank);
				result.getInfo().setFieldString((TFieldID.TBANK_ORGCODE),code);
				result.getInfo().setFieldString((TFieldID.TBANK_CLASS),type);
				result.getInfo().setFieldString((TFieldID.TBANK_CARD_NAME),cardname);
				result.getInfo().setAllinfo(info);
				result.setBitmap (bitmap);
				result.setFieldBitmap(bankLogo);
				result.getInfo().setCode(200);
				result.getInfo().setDesc("\u8bc6\u522b\u5b8c\u6210");
			}
		}
		}
		// Reached after a successful load on every path that has not already returned, including
		// edge codes outside the accepted set.
		engine.TR_FreeImage();
		return result;
	}

	@Override
	public RecognitionResult recognizeTake(Bitmap bitmap, Rect cropRect, FinderView finderView, Context context, TRECAPI engine, EngineConfig engineConfig) {
		
		Bitmap bankLogo=null;

		result=null;

		// Take mode has the same load-first requirement, and a failed load again returns null
		// without freeing.
		TStatus cunkStatus = engine.TR_LoadMemBitMap(bitmap);
		if (cunkStatus == TStatus.TR_FAIL) {
			DebugLog.debug("engine load bitmap faild");
			return result;
		}
		// 把原图保存
				if(engineConfig.isEngineSaveBitmap()) {
					// Unlike scan mode, the saved name holds only the millis, because no rectangle
					// is used here.
					engine.TR_SaveImage(engineConfig.getEngineSavePath()+"/"+System.currentTimeMillis()+".jpg");

				}

		        // No edge check runs in this flow, so the whole loaded image goes straight to
		        // recognition.
		        TStatus status=engine.TR_RECOCR();
		
		if(status==TStatus.ERR_HTTP_RECEIVE_400){
			result=new RecognitionResult();
			result.getInfo().setCode(400);
			result.getInfo().setDesc("\u4fe1\u606f\u68c0\u9a8c\u5931\u8d25");
			engine.TR_FreeImage();
			return result;

		}else if (status != null && status == TStatus.TR_OK) {

			String cardNum = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
			String bank = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
			String code = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
			String type = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
			String cardname = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);


			String info = "\u94f6\u884c\u5361\u53f7: " + cardNum + "\n" 
					+ "\u53d1\u5361\u884c    : " + bank + "\n" 
					+ "\u673a\u6784\u4ee3\u7801: " + code + "\n" 
					+ "\u5361\u79cd         : " + type + "\n" 
					+ "\u5361\u540d         : " + cardname + "\n";

			if (cardNum != null) {	
				if (bitmap != null && bitmap.getWidth() != 0
						&& bitmap.getHeight() != 0) {
					try {
						byte[] jpegdata = engine
								.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
						int img_len = engine.TR_GetFieldImageSize();
						if (img_len > 0 && jpegdata != null
								&& jpegdata.length > 0) {
							bankLogo = BitmapFactory.decodeByteArray(
									jpegdata, 0, img_len);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				result = new RecognitionResult();
				result.getInfo().setFieldString((TFieldID.TBANK_NUM),cardNum);
				result.getInfo().setFieldString((TFieldID.TBANK_NAME),bank);
				result.getInfo().setFieldString((TFieldID.TBANK_ORGCODE),code);
				result.getInfo().setFieldString((TFieldID.TBANK_CLASS),type);
				result.getInfo().setFieldString((TFieldID.TBANK_CARD_NAME),cardname);
				result.getInfo().setAllinfo(info);
				// The crop rectangle is recorded only when decoding was not restricted to it.
				// Otherwise the framing array keeps its default of four zeros.
				if(!engineConfig.isDecodeInRectOfTakeMode()){
					result.getInfo().setFramingRectIntArr(new int[]{cropRect.left,cropRect.top,cropRect.right,cropRect.bottom});
				}
				result.setBitmap (bitmap);
				result.setFieldBitmap(bankLogo);
				result.getInfo().setCode(200);
				result.getInfo().setDesc("\u8bc6\u522b\u5b8c\u6210");
				
			}else{
				// Unlike scan mode, a failed take returns a non-null result with code 0, here
				// because the card number came back null.
				result = new RecognitionResult();
				result.getInfo().setCode(0);
				result.getInfo().setDesc("\u8bc6\u522b\u5931\u8d25");
			}
		}else{
			// This branch covers a null status and any status other than TR_OK and
			// ERR_HTTP_RECEIVE_400.
			result = new RecognitionResult();
			result.getInfo().setCode(0);
			result.getInfo().setDesc("\u8bc6\u522b\u5931\u8d25");
		}


		engine.TR_FreeImage();
		return result;
	}
	
}
