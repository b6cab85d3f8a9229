/*
 * Holds the settings that a recognition run reads. The engine instance and the recognition type
 * are set in the constructor. The rest are plain fields with getters and setters: scan or take
 * mode, image saving, downscaling, rotation checking, card matting, overlay display and logging.
 * Only a few setters add logic. Both setEngineSavePath overloads ignore a null or empty path. The
 * two-argument setbMattingOfIdcard also overwrites FULL_IMAGE_OUTSIDE.
 */
package com.evrozo.engine;

import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TengineID;

import java.io.Serializable;

/**
 * OCR引擎配置参数类.
 */
public class EngineConfig implements Serializable {
	
	/**
	 * A public, mutable instance field despite its constant-style name. It starts as
	 * TFieldID.TR_FULL_IMAGE.nValue and is replaced only by the two-argument setbMattingOfIdcard.
	 */
	public int FULL_IMAGE_OUTSIDE=TFieldID.TR_FULL_IMAGE.nValue;//默认取证件全图	
	
    /**
     ** ocr引擎实例.
     **/
	private TRECAPI engine=null;
    
    /**
     ** ocr引擎识别类型,如:证件类型,银行卡，驾驶证，行驶证等.
     **/
	private TengineID tengineID;
	
    /**
     ** 拍摄模式下是否在识别区域内解码,默认false.
     **/
	private boolean decodeInRectOfTakeMode;
	
    /**
     ** ocr引擎图片等比例缩小开关.
     **/
	private boolean openSmallPicture=true;//图片等比例缩小开关
	
    /**
     ** 是否开启图片角度校准.
     **/
	private boolean openImageRotateCheck=false;
	
    /**
     ** 是否检查身份证复印件.
     **/
	private boolean checkCopyOfIdcard;
	
    /**
     ** 是否切割证件.
     **/
	private boolean bMattingOfIdcard;
	
    /**
     ** 引擎模式类型，拍摄模式还是扫描模式.
     **/
	private EngingModeType engingModeType;
	
	/**
	 * 拍照模式是否显示切换图标
	 */
	private boolean showModeChange;
	
	/**
     ** 屏幕方向类型为横屏或者竖屏
     **/
	private ScreenOrientationType screenOrientationType;
	
	/**
	 * 是否显示取景框上方扫描线
	 */
	private boolean showScanLine;
	
	/**
	 * 取景框上方扫描线颜色
	 */
	private int scanLineColor=-16711936;
	
    /**
     ** 是否保存引擎解码校准后的图片.
     **/
	private boolean engineSaveBitmap;//是否保存引擎解码用的转码,校准后的图片
	
    /**
     ** 保存引擎解码用的转码,校准后的图片存储路径.
     **/
	private String engineSavePath;//保存引擎解码用的转码,校准后的图片存储路径
	
	public static final String TAKE_BITMAP_PNG="takeBitmap.png";//拍摄图片保存图片名称
	public static final String SMALL_BITMAP_PNG="smallBitmap.png";//小图保存图片名称
	
    public static final String OCRLIB_VERSION = "2.1.10-20200604";//所使用的ocr库版本

	/**
	 * 图片正面底图类型(显示无底图、显示正面底图、反面底图)
	 */
	private TipBitmapType tipBitmapType=TipBitmapType.NONE;
	/**
	 * 正面底图类型
	 */
	public enum TipBitmapType implements Serializable{
		/**
		 * Each constant carries its own package-private int code, 1 to 3, which is offset from its
		 * ordinal. For example, NONE has ordinal 0 and type 1.
		 */
		NONE(1),IDCARD_PORTRAIT(2),IDCARD_EMBLEM(3);
		int type;
		
		private TipBitmapType(int type) {
			this.type=type;
		}
	}
	/**
	 * 屏幕显示方向类型
	 */
	public enum ScreenOrientationType implements Serializable{
		/**
		 * Here the codes, 0 and 1, match the ordinals.
		 */
		LANDSCAPE(0),PORTRAIT(1);
		int type;
		
		private ScreenOrientationType(int type) {
			this.type=type;
		}
		
	}
	
	private boolean makeMeasureSpec;
	
	/**
	 * 是否显示关于我们信息
	 */
	private boolean showAboutInfo;
	
	/**
	 * 是否隐藏OCR离线引擎版本提示
	 */
	private boolean hideVersionTip;
	
	/**
	 * 是否启用log日志
	 */
	private boolean logcatEnable;
	
	/**
	 * 是否将logcat保存到文件
	 */
	private boolean logcatSaveToFile;
	
	/**
	 * log保存文件路径
	 */
	private String logSaveToFilePath;
	
	/**
	 * 解码后的结果是否存储到Data数据区,默认false
	 */
	private boolean saveToData;
	
	/**
	 * 返回结果码
	 */
	private int resultCode;


	
	/**
	 * The engine and engine id are stored as given, with no null check. Fields not assigned here
	 * keep their initializers: openSmallPicture true, openImageRotateCheck false, tipBitmapType
	 * NONE, scanLineColor its default, and screenOrientationType, engineSavePath and
	 * logSaveToFilePath null.
	 */
	public EngineConfig(TRECAPI engine,TengineID tengineID) {
		this.engine=engine;
		this.tengineID=tengineID;
		
		decodeInRectOfTakeMode=false;
		checkCopyOfIdcard=false;
		bMattingOfIdcard=false;
		engingModeType=EngingModeType.SCAN;
		showModeChange=false;
		// 601 stays the result code until setResultCode replaces it.
		resultCode=601;
		
	}
	
	public TRECAPI getEngine() {
		return engine;
	}

	/**
	 * 是否保存解码过程中的图片（转码后图片、角度校准后图片）
	 * @param isEngineSaveBitmap
	 * @param filePath
	 */
	public void setEngineSavePath(boolean isEngineSaveBitmap,String filePath){
		if(filePath!=null&&filePath.length()>0){
			this.engineSaveBitmap=isEngineSaveBitmap;
			this.engineSavePath=filePath;
		}
	}
	
	/**
	 * Returns null until one of the setEngineSavePath overloads receives a non-empty path.
	 */
	public String getEngineSavePath() {
		return engineSavePath;
	}
	
	public EngingModeType getEngingModeType() {
		return engingModeType;
	}
	
	public String getLogSaveToFilePath() {
		return logSaveToFilePath;
	}
	
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * 获取扫描框横线颜色
	 */
	public int getScanLineColor() {
		return scanLineColor;
	}
	
	public ScreenOrientationType getScreenOrientationType() {
		return screenOrientationType;
	}
	
	public TengineID getTengineID() {
		return tengineID;
	}
	
	public TipBitmapType getTipBitmapType() {
		return tipBitmapType;
	}
	public boolean isCheckCopyOfIdcard() {
		return checkCopyOfIdcard;
	}
	
	public boolean isDecodeInRectOfTakeMode() {
		return decodeInRectOfTakeMode;
	}
	
	public boolean isEngineSaveBitmap() {
		return engineSaveBitmap;
	}
	
	/**
	 * 是否隐藏OCR离线引擎版本提示
	 */
	public boolean isHideVersionTip() {
		return hideVersionTip;
	}
	
	public boolean isLogcatEnable() {
		return logcatEnable;
	}
	public boolean isLogcatSaveToFile() {
		return logcatSaveToFile;
	}
	
	public boolean isMakeMeasureSpec() {
		return makeMeasureSpec;
	}
	
	/**
	 * 是否开启图片角度校准
	 */
	public boolean isOpenImageRotateCheck() {
		return openImageRotateCheck;
	}
	
	/**
	 * 图片等比例缩小开关
	 */
	public boolean isOpenSmallPicture() {
		return openSmallPicture;
	}
	
	/**
	 * 解码后的结果是否存储到Data数据区,默认不存储到Data区，false
	 */
	public boolean isSaveToData() {
		return saveToData;
	}
	
	/**
	 * 返回是否显示关于我们信息
	 */
	public boolean isShowAboutInfo() {
		return showAboutInfo;
	}	

	/**
	 * 拍照模式是否显示切换图标
	 */
	public boolean isShowModeChange() {
		return showModeChange;
	}
	
	/**
	 * 是否显示取景框上方扫描线
	 */
	public boolean isShowScanLine() {
		return showScanLine;
	}
	
	public boolean isbMattingOfIdcard() {
		return bMattingOfIdcard;
	}

	public void setCheckCopyOfIdcard(boolean checkCopyOfIdcard) {
		this.checkCopyOfIdcard = checkCopyOfIdcard;
	}
	
	public void setDecodeInRectOfTakeMode(boolean decodeInRectOfTakeMode) {
		this.decodeInRectOfTakeMode = decodeInRectOfTakeMode;
	}
	
	public void setEngine(TRECAPI engine) {
		this.engine = engine;
	}
	
	/**
	 * Unlike the public overloads, this sets the flag without a path, so engineSavePath may still
	 * be null when the flag is true. It is reachable only from this package and subclasses.
	 */
	protected void setEngineSaveBitmap(boolean engineSaveBitmap) {
		this.engineSaveBitmap = engineSaveBitmap;
	}
	
	/**
	 * 设置是否保存解码过程中的图片以及存储路径（转码后图片、角度校准后图片）
	 * @param filePath
	 */
	public void setEngineSavePath(String filePath){
		if(filePath!=null&&filePath.length()>0){
			this.engineSaveBitmap=true;
			this.engineSavePath=filePath;
		}
	}


	public void setEngingModeType(EngingModeType engingModeType) {
		this.engingModeType = engingModeType;
	}
	/**
	 * 设置是否隐藏OCR离线引擎版本提示
	 */
	public void setHideVersionTip(boolean hideVersionTip) {
		this.hideVersionTip = hideVersionTip;
	}
	
	public void setLogcatEnable(boolean logcatEnable) {
		this.logcatEnable = logcatEnable;
	}
	
	public void setLogcatSaveToFile(boolean logcatSaveToFile) {
		this.logcatSaveToFile = logcatSaveToFile;
	}
	public void setLogSaveToFilePath(String logSaveToFilePath) {
		this.logSaveToFilePath = logSaveToFilePath;
	}
	
	public void setMakeMeasureSpec(boolean makeMeasureSpec) {
		this.makeMeasureSpec = makeMeasureSpec;
	}

	public void setOpenImageRotateCheck(boolean openImageRotateCheck) {
		this.openImageRotateCheck = openImageRotateCheck;
	}

	
	/**
	 * 设置图片等比例缩小开关
	 * @param openSmallPicture
	 */
	public void setOpenSmallPicture(boolean openSmallPicture) {
		this.openSmallPicture = openSmallPicture;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	
	/**
	 * 解码后的结果是否存储到Data数据区,默认不存储到Data区，false
	 */
	public void setSaveToData(boolean saveToData) {
		this.saveToData = saveToData;
	}
	
	/**
	 * 设置扫描横线颜色
	 * @param scanLineColor
	 */
	public void setScanLineColor(int scanLineColor) {
		this.scanLineColor = scanLineColor;
	}

	public void setScreenOrientationType(ScreenOrientationType screenOrientationType) {
		this.screenOrientationType = screenOrientationType;
	}
	
	/**
	 * 设置决定是否显示关于我们信息
	 * @param showAboutInfo
	 */
	public void setShowAboutInfo(boolean showAboutInfo) {
		this.showAboutInfo = showAboutInfo;
	}
	
	/**
	 * 拍照模式是否显示切换图标
	 */
	public void setShowModeChange(boolean showModeChange) {
		this.showModeChange = showModeChange;
	}
	
	/**
	 * 设置是否显示取景框上方扫描线
	 * @param showScanLine
	 */
	public void setShowScanLine(boolean showScanLine){
		this.showScanLine=showScanLine;
	}
	
    public void setTengineID(TengineID tengineID) {
		this.tengineID = tengineID;
	}

    /**
     ** 设置是否切割证件.
     **/
	public void setbMattingOfIdcard(boolean bMattingOfIdcard) {
		this.bMattingOfIdcard = bMattingOfIdcard;
	}
	
    /**
     ** 设置是否切割证件,同时设置FULL_IMAGE_OUTSIDE.
     **/
	public void setbMattingOfIdcard(boolean bMattingOfIdcard,int full_image_outside) {
		this.bMattingOfIdcard = bMattingOfIdcard;
		this.FULL_IMAGE_OUTSIDE=full_image_outside;
	}

    /**
     ** 设置图片正面底纹类型(正面像底纹还是国徽底纹,如果为NONE则无正反面底纹).
     **/
	public void setTipBitmapType(TipBitmapType tipBitmapType) {
		this.tipBitmapType = tipBitmapType;
	}

	public enum EngingModeType implements Serializable{
		/**
		 * SCAN is the default set by the constructor. The int codes 1 to 3 are offset by one from
		 * the ordinals.
		 */
		SCAN(1),TAKE(2),ONLY_TAKE_NO_DECODE(3);
		int type;
		
		private EngingModeType(int type) {
			this.type=type;
		}
		
	}
	
}
