/*
 * Keeps a local copy of web resources in a data folder under the app's files directory. It fills
 * the folder from bundled assets, updates it from a downloaded zip, and checks it against an MD5
 * manifest. The constructor creates and starts its own NetClient and, when copying is enabled,
 * copies the asset tree at once. loadUpdateFile and loadCheckFile each build a GET Request and
 * attach a listener that turns byte, error and progress callbacks into UCServiceListener calls.
 * Failures are retried by resending the same request until its retry budget is spent.
 */
package com.wellebex.common.download.update.update;

import android.content.Context;
import android.util.Log;

import com.wellebex.common.util.GeneralUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateAndCheckService{

	/**
	 * Asset folder the copy starts from. In compatible mode this prefix is stripped, so its
	 * contents land directly under the root folder.
	 */
	private String rootLoalPath;

	private boolean canCopy = false;

	private NetClient netClient;

	private Context context;

	private File rootFile;
	
	private boolean compatibleMode = true;

	public File getRootFile() {
		return rootFile;
	}

	/**
	 * The constructor has side effects: the NetClient is started and, if canCopy is true, the
	 * whole asset folder is copied before the constructor returns.
	 */
	public UpdateAndCheckService(Context context, String assetsRootFileName,
			boolean canCopy) {

		this.rootLoalPath = assetsRootFileName;
		this.context = context;
		this.canCopy = canCopy;

		rootFile = new File(context.getApplicationContext().getFilesDir()
				.getAbsoluteFile()
				+ "/data/");

		netClient = new NetClient(context, new NetClientConfig());
		netClient.start();
		init(assetsRootFileName);

	}

	protected void init(String assetsRootFileName) {
		if(canCopy) deepCopyFile(context, assetsRootFileName);
	}

	/**
	 * Recurses through the asset tree, treating any path that lists children as a folder and
	 * anything else as a file. Target paths drop the rootLoalPath prefix, so with root www the
	 * asset www/js/a.js is written to data/js/a.js, and www itself maps to the data folder. An
	 * IOException is printed and ends only the branch it occurred in.
	 */
	protected void deepCopyFile(Context context,String localPath) {

		String targetPath = null;
		if(compatibleMode){
			targetPath = localPath.replace(rootLoalPath,"");
		}else{
			targetPath = localPath;
		}

		try {
			String[] list = context.getAssets().list(localPath);
			if (GeneralUtil.isPrintLog(context)) {
				Log.i("COPY", "local: " + localPath +" to target:"+targetPath);
			}
			if (list.length > 0) {// 说明是文件夹，递归复制文件

				new File(getRootFile().getPath() + "/" + targetPath).mkdirs();

				for (String file : list) {
					String aSubItemPath = localPath + "/" + file;
					deepCopyFile(context, aSubItemPath);
					localPath = aSubItemPath.substring(0,
							aSubItemPath.lastIndexOf('/'));
				}

			} else {
				// Existing files at the target are overwritten, because FileOutputStream truncates
				// them.
				InputStream open = context.getAssets().open(localPath);
				FileOutputStream fos = new FileOutputStream(new File(
						getRootFile().getPath() + "/" + targetPath));
				// 以下代码同文件io复制
				byte[] buffer = new byte[1024];
				int lenth = open.read(buffer);
				while (lenth != -1) {
					fos.write(buffer, 0, lenth);
					lenth = open.read(buffer);
				}
				open.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unpacks an in-memory zip into the root folder, creating parent folders as needed and
	 * overwriting existing files. Any failure is wrapped in a RuntimeException, which
	 * loadUpdateFile turns into an onError. Files written before the failure stay on disk.
	 */
	protected void unZipUpdateFile(byte[] data) {

		try {
			ZipInputStream inZip = new ZipInputStream(new ByteArrayInputStream(data));
			// The trailing separator makes the later prefix check reject a sibling such as data2,
			// whose path merely starts with data.
			String rootCanonicalPath = getRootFile().getCanonicalPath() + File.separator;
			ZipEntry zipEntryName = null;
			while ((zipEntryName = inZip.getNextEntry()) != null) {

				if (GeneralUtil.isPrintLog(context)) {
					Log.i("UNZIP", "unzipfile:" + zipEntryName.getName() + " to:"
							+ "/" + getRootFile().getPath() + "/"
							+ zipEntryName.getName());
				}

				File file = new File(getRootFile().getPath() + "/"
						+ zipEntryName.getName());
				// 跳过会解压到根目录之外的条目
				if (!file.getCanonicalPath().startsWith(rootCanonicalPath)) {
					inZip.closeEntry();
					continue;
				}
				if (!zipEntryName.isDirectory()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);

					// 以下代码同文件io复制
					byte[] buffer = new byte[1024];
					int lenth = -1;

					while ((lenth = inZip.read(buffer, 0, buffer.length)) != -1) {
						fos.write(buffer, 0, lenth);
						fos.flush();
					}

					System.out.println("================================>");

					fos.close();
				}else{
					file.mkdirs();
				}
				inZip.closeEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * 解压下载好的h5更新包到根目录，至少解出一个文件才算成功
	 */
	public boolean unZipUpdateFile2(String zipFileName) {
		// Stays false unless a regular file is written, so a zip holding only folders, or only
		// entries outside the root, returns false. Any exception also returns false; unlike
		// unZipUpdateFile, this method throws nothing.
		boolean havefile = false;
		try {
			ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileName));
			String rootCanonicalPath = getRootFile().getCanonicalPath() + File.separator;
			ZipEntry zipEntryName = null;
			while ((zipEntryName = inZip.getNextEntry()) != null) {
				File file = new File(getRootFile().getPath() + "/" + zipEntryName.getName());
				// 跳过会解压到根目录之外的条目
				if (!file.getCanonicalPath().startsWith(rootCanonicalPath)) {
					inZip.closeEntry();
					continue;
				}
				if (!zipEntryName.isDirectory()) {
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int lenth = -1;
					while ((lenth = inZip.read(buffer, 0, buffer.length)) != -1) {
						fos.write(buffer, 0, lenth);
					}
					fos.close();
					havefile = true;
				} else {
					file.mkdirs();
				}
				inZip.closeEntry();
			}
			inZip.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return havefile;
	}

	/**
	 * Downloads a manifest XML and checks that every listed local file has the given MD5 hash. The
	 * params are copied into the request and sent as query parameters; a null map sends none.
	 */
	public void loadCheckFile(String url, HashMap paramsMap,
			final UCServiceListener listener) {

		final Request request = new Request(url);
		request.method = Request.GET;
		if (paramsMap != null) {
			request.params.putAll(paramsMap);
		}

		request.addListener(new RequestListener() {
			private long readedBytes = 0;

			public void onProgress(long transferred, long count) {
				// Progress callbacks carry per-chunk sizes, so this sums them into a running total
				// before passing it on. For example, chunks of 1024, 1024 and 300 bytes are
				// reported as 1024, 2048 and 2348.
				readedBytes += transferred;
				listener.onProgress(readedBytes, count);
			}

			// Every failure is first reported with code 102 and the raw message. If canRetry still
			// allows it, a second onError with the attempt number follows, and the same request,
			// still holding this listener, is sent again. With the default retryCount of 2 this
			// gives at most three sends in all.
			public void onError(Object errorMessage) {
				HybridException hybridException = new HybridException();
				hybridException.code = 102;
				hybridException.description = (String) errorMessage;
				listener.onError(hybridException);

				if (request.canRetry()) {
					HybridException hybridException1 = new HybridException();
					hybridException1.code = 102;
					hybridException1.description = "正在重试"+request.retry;
					listener.onError(hybridException1);
					netClient.sendPacket(request);
			}
			}

			public void onData(byte[] result) {

				try {
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory
							.newInstance();
					// 禁止 DOCTYPE，防止外部实体注入
					try {
						builderFactory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder builder = builderFactory
							.newDocumentBuilder();

					Document document = builder.parse(new ByteArrayInputStream(
							result));
					Element rootElement = document.getDocumentElement();
					NodeList nodeList = rootElement
							.getElementsByTagName("file");

					// Each file element must carry hash and localpath attributes. If one is
					// missing, getNamedItem returns null, and the resulting exception is reported
					// as code 102.
					for (int i = 0; i < nodeList.getLength(); i++) {
						System.out.println(nodeList.item(i));
						Node hashnode = nodeList.item(i).getAttributes()
								.getNamedItem("hash");
						String hashvalue = hashnode.getNodeValue();
						Node localPathNode = nodeList.item(i).getAttributes()
								.getNamedItem("localpath");
						String localpathvalue = localPathNode.getNodeValue();

						MessageDigest algorithm = MessageDigest
								.getInstance("MD5");

						String file = getRootFile().getPath() + "/"
								+ localpathvalue;

						// A listed file that does not exist throws here, which ends the check with
						// code 102.
						InputStream fis = new FileInputStream(file);
						
						
						byte[] buffer = new byte[1024];
						int len;
						while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
							algorithm.update(buffer, 0, len);
						}
						// Signum 1 makes BigInteger treat the digest as unsigned, and %032x pads
						// to 32 hex digits so hashes with leading zeros still match. The manifest
						// hash must be lowercase, because the comparison is case sensitive.
						BigInteger bigInteger = new BigInteger(1, algorithm
								.digest());
						String digestString = String.format("%032x", bigInteger);
						// Stops at the first mismatch and reports code 101 with the full path.
						// onSuccess is called only when every listed file matches, which includes
						// a manifest that lists no files.
						if (!digestString.equals(hashvalue)) {
							HybridException hybridException = new HybridException();
							hybridException.code = 101;
							hybridException.description = "check fail:"+file;
							listener.onError(hybridException);
							return;
						}
					}
					listener.onSuccess(null);
				} catch (Exception e) {
					e.printStackTrace();
					HybridException hybridException = new HybridException();
					hybridException.code = 102;
					hybridException.description = (e.getLocalizedMessage());
					listener.onError(hybridException);
				}
			}
		});
		netClient.sendPacket(request);
	}

	/**
	 * Downloads a zip with GET and unpacks it over the root folder through unZipUpdateFile. The
	 * suppression covers the raw HashMap passed to putAll.
	 */
	@SuppressWarnings("unchecked")
	public void loadUpdateFile(String url, HashMap paramsMap,
			String savePackageLocalPath, final UCServiceListener listener) {

		final Request request = new Request(url);
		request.method = Request.GET;
		if (paramsMap != null) {
			request.params.putAll(paramsMap);
		}

		request.addListener(new RequestListener() {
			private long readedBytes = 0;

			public void onProgress(long transferred, long count) {
				// Keeps the same running sum of chunk sizes as loadCheckFile does.
				readedBytes += transferred;
				listener.onProgress(readedBytes, count);
			}

			public void onError(Object errorMessage) {
				HybridException hybridException = new HybridException();
				hybridException.code = 102;
				hybridException.description = (String) errorMessage;
				listener.onError(hybridException);

				if (request.canRetry()) {
					HybridException hybridException1 = new HybridException();
					hybridException1.code = 102;
					hybridException1.description = "正在重试"+request.retry;
					listener.onError(hybridException1);
					netClient.sendPacket(request);
				}
			}

			public void onData(byte[] result) {
				// 处理解压
				try {
					// The whole package is held in memory, because processResponse delivers the
					// full body as one array. onSuccess follows only when unpacking threw nothing.
					unZipUpdateFile(result);
				} catch (RuntimeException e) {
					HybridException hybridException = new HybridException();
					hybridException.code = 102;
					hybridException.description = (e.getLocalizedMessage());
					listener.onError(hybridException);
					return;
				}
				listener.onSuccess(null);
			}
		});
		netClient.sendPacket(request);

	}

	/**
	 * Copies the www asset folder into the same data folder through AssetsManager, with no service
	 * instance needed. Any failure is only printed.
	 */
	public static void copyAssetsFile(Context context) {

		File rootFile = new File(context.getApplicationContext().getFilesDir()
				.getAbsoluteFile()
				+ "/data/");

		try {
			AssetsManager.copyAssetFiles(context.getAssets(), "www",
					rootFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
