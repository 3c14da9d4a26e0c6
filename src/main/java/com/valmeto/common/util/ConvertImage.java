/*
 * Turns Base64 image data posted to a JSP page into image files under a configured temp directory,
 * and serves those files, or images fetched from allowed hosts, back through the servlet response.
 * The base class supplies the page context, request, response, properties and logging helpers that
 * the methods here read. Chart and signature conversion runs from initParameters through
 * createService, which writes each file, records its path in fileList and returns a key code;
 * initLoadOutput later rebuilds the same path from that key. A separate path describes one image:
 * setImageData fills convertImageMap, and getImageSize, getImageInfo and getImageBlob read it, so
 * setImageData must be called first. initImg writes one decoded image and stores its generated
 * name for getKey.
 */
package com.valmeto.common.util;

import ai.org.apache.commons.codec.binary.Base64;

import com.valmeto.common.sys.CommControl;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ConvertImage extends CommControl {

	/**
	 * Kind of the last chart_ or sign_ parameter seen by initParameters; createService uses it for
	 * the prefix and key code of every entry, so one request yields a single prefix.
	 */
	private String type = "";

	/**
	 * Full paths of the files written by createService during the latest conversion, returned by
	 * getImagePath.
	 */
	private List<String> fileList;
	/**
	 * Two-letter key code to file-name prefix, filled by setCode; the values are the prefixes
	 * createService writes, without the dash.
	 */
	private Map<String, String> convertCd;
	/**
	 * Holds the generated file name under KEY after initImg, or an empty value when saving failed.
	 */
	private Map<String, String> convertMap;
	/**
	 * Parameter name to parameter value for each request parameter whose name contains chart_ or
	 * sign_.
	 */
	private Map<String, String> mapParam;
	/**
	 * Image description: code is "200" on success and empty otherwise; path, type, width and
	 * height follow on success, and getImageSize adds rewidth and reheight.
	 */
	private Map<String, Object> convertImageMap;

	private Logger logger;

	public ConvertImage(PageContext pageContext) {
		commPageContext = pageContext;
		initLogger("ConvertImage");
	}

	public ConvertImage(HttpServletRequest req, PageContext pageContext) {
		commHttpRequest = req;
		commPageContext = pageContext;
		initLogger("ConvertImage");
	}
	
	/**
	 * Only the loading methods write to the response; the shorter constructors suit calls that
	 * read parameters or files only.
	 */
	public ConvertImage(HttpServletRequest req, HttpServletResponse res, PageContext pageContext) {
		commHttpRequest = req;
		commHttpResponse = res;
		commPageContext = pageContext;
		initLogger("ConvertImage");
	}

	/**
	 * The name comes from uniqueKey with a millisecond timestamp pattern and always ends in .png;
	 * the target is savePath followed directly by the name, so savePath needs its trailing
	 * separator.
	 */
	public void initImg(String image, String savePath){

		byte[] imageBinaryData = null;
		FileOutputStream fileOutStream = null;
		try {

			convertMap = new HashMap<String, String>();
			String key = uniqueKey("yyyyMMddHHmmssSSS", 9999) + ".png";
			convertMap.put("KEY", key);

			StringBuffer saveFile = new StringBuffer(savePath);
			saveFile.append(key);

			// No data-URL prefix is cut off here, unlike createService and initCreateConvert, so
			// image must hold only the Base64 text.
			imageBinaryData = Base64.decodeBase64(image.getBytes());

			if (imageBinaryData != null) {

				fileOutStream = new FileOutputStream(new File(saveFile.toString()));
				fileOutStream.write(imageBinaryData);
				fileOutStream.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A failed write clears KEY, so getKey returns an empty name.
			convertMap.put("KEY", "");
		} finally {

			if (fileOutStream != null) {
				try {
					fileOutStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setImageData(String imageInput) {

		BufferedImage buffImage = null;

		convertImageMap = null;

		try {
			convertImageMap = new HashMap<String, Object>();

			/**
			 * remote image : read over http
			 */
			if (imageInput.indexOf("http://") != -1) {

				URL imageUrl = new URL(imageInput);
				URLConnection urlConnection = imageUrl.openConnection();
				HttpURLConnection connCode = (HttpURLConnection) urlConnection;

				// The status check uses its own connection; ImageIO.read then requests the URL
				// again.
				if (connCode.getResponseCode() != HttpURLConnection.HTTP_OK) {
					convertImageMap.put("code", "");
					return;
				}

				buffImage = ImageIO.read(imageUrl);

			}
			/* local image file */
			else {

				File imageFile = new File(imageInput);

				if (!imageFile.exists()) { // 파일존재 No Check
					convertImageMap.put("code", "");
					return;
				}
				buffImage = ImageIO.read(imageFile);
			}

			if (buffImage == null) { // 이미지로 읽을 수 없는 데이터
				convertImageMap.put("code", "");
				return;
			}

			convertImageMap.put("code", "200");
			convertImageMap.put("path", imageInput);
			convertImageMap.put("type", buffImage.getType()); // image Type
			convertImageMap.put("width", buffImage.getWidth()); // image Width
			convertImageMap.put("height", buffImage.getHeight()); // image Height

		} catch (Exception e) {

		}
	}

	/**
	 * Reads the baseImg parameter, drops everything up to the first comma and decodes the rest;
	 * returns null when any step throws, since the exception is only logged.
	 */
	private byte[] initCreateConvert() throws IOException {

		Base64 decoder = null;
		String imageDataBytes = ""; // (png) Base64 string
		byte[] imageBinaryData = null;

		try {

			this.logger = commLog;
			decoder = new Base64();

			String imgdata = getB(commHttpRequest.getParameter("baseImg"));

			// For "data:image/png;base64,iVBOR" the cut keeps "iVBOR"; without a comma indexOf
			// gives -1, so the whole string is decoded.
			imageDataBytes = imgdata.substring(imgdata.indexOf(",") + 1);
			imageBinaryData = decoder.decode(imageDataBytes);

		} catch (Exception e) {
			debugLog(this.logger, "#initCreateConvert ===> " + e);
		}

		return imageBinaryData;
	}

	/**
	 * Called from JSP, where the JSON reply is printed, and from getImagePath with a null writer,
	 * where only the files and fileList are produced.
	 */
	private void initCreateConvert(JspWriter out) throws IOException {

		try {
			this.logger = commLog;
			final String savepath = getSavepath();

			if (this.initParameters()) {

				JSONObject chartTree = new JSONObject();

				// The list is created only when parameters matched, so otherwise it keeps its
				// earlier value, null on a fresh instance.
				this.fileList = new ArrayList<String>();
				for (String keyNm : mapParam.keySet()) {

					// Each reply entry maps the parameter name to the key code from createService,
					// empty when no save path is configured.
					chartTree.put(keyNm, this.createService(mapParam.get(keyNm), savepath));
				}

				// In this branch mapParam is non-empty, so the create marker is always added.
				if (chartTree.size() > 0) {
					chartTree.put("create", "ok");
				}

				if (out != null) { // jsp에서의 목적
					out.println(chartTree.toJSONString());
				}

			}

		} catch (Exception e) {
			debugLog(this.logger, "#initCreateConvert ===> " + e);
		}
	}

	/**
	 * @method : getSavepath
	 * @param	: none
	 * @return : String
	 */
	private final String getSavepath() {

		// tempPath wins and pdfPath is the fallback when it is empty; without properties the path
		// is empty, which makes createService skip writing.
		if (commProperties != null) {
			
			String savePath = getB(commProperties.getProperty("tempPath"));
			if( savePath.equals("") ) {
				savePath = getB(commProperties.getProperty("pdfPath"));
			}
			return savePath;
		} else {
			return "";
		}
	}

	/**
	 * @method : setCode
	 * @param	: none
	 * @return : none
	 */
	private final void setCode() {

		// Must run before initLoadOutput looks up key codes.
		this.convertCd = new HashMap<String, String>();
		this.convertCd.put("HC", "highChart");
		this.convertCd.put("SG", "signature");
	}

	/**
	 * @method : initParameters
	 * @param	: none
	 * @return : boolean
	 */
	private final boolean initParameters() {

		this.mapParam = new HashMap<String, String>();

		Enumeration<String> param = commHttpRequest.getParameterNames();

		while (param.hasMoreElements()) {
			String paramKey = param.nextElement();

			// Matching is by substring, not prefix, so a name like xchart_1 counts too; a name
			// containing both markers is treated as a chart.
			if (paramKey.indexOf("chart_") != -1) { // chart
				this.type = "highcharts";
				this.mapParam.put(paramKey, getB(commHttpRequest.getParameter(paramKey)));
			} else if (paramKey.indexOf("sign_") != -1) { // signature
				this.type = "signature";
				this.mapParam.put(paramKey, getB(commHttpRequest.getParameter(paramKey)));
			}

		}

		if (this.mapParam.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @method : createService
	 * @param	: String, String
	 * @return : String
	 */
	private String createService(String imgdata, String savepath) {

		Base64 decoder = null;
		String keyCode = "";
		String imageDataBytes = ""; // (png) Base64 string
		StringBuffer imagePath = null;

		FileOutputStream fileOutStream = null;

		try {

			// An empty save path yields an empty key and no file.
			if (!savepath.equals("")) {

				imagePath = new StringBuffer();
				imagePath.append(savepath);

				// The random suffix ranges from 0 to 99 and is not padded, so it has one or two
				// digits.
				String fileKey = getCommDT("YYMMDDHHmmss") + (int) (Math.random() * 100);

				if (this.type.equals("highcharts")) {

					keyCode = "HC";
					imagePath.append("highChart-");
				}

				else if (this.type.equals("signature")) {

					keyCode = "SG";
					imagePath.append("signature-");
				}

				// With type highcharts and fileKey K the file is savepath + "highChart-K.png" and
				// the key is "HCK"; initLoadOutput turns "HCK" back into that same path.
				keyCode += fileKey;
				imagePath.append(fileKey).append(".png");
				// The path is recorded before decoding, so it is listed even when decoding or
				// writing fails afterwards.
				this.fileList.add(imagePath.toString());
				decoder = new Base64();

				imageDataBytes = imgdata.substring(imgdata.indexOf(",") + 1);
				byte[] imageBinaryData = decoder.decode(imageDataBytes);

				debugLog(this.logger, "#imageChartPath : " + imagePath);

				if (imageBinaryData != null) {
					fileOutStream = new FileOutputStream(new File(imagePath.toString()));
					fileOutStream.write(imageBinaryData);
					fileOutStream.flush();
				}

			} else {
				keyCode = "";
			}

		} catch (IOException e) {
			// Only I/O failures are handled here; any other exception leaves the method and ends
			// the whole loop in the handler of initCreateConvert.
			debugLog(this.logger, "#createService ===> " + e);
		} finally {
			try {
				if (fileOutStream != null)
					fileOutStream.close();
			} catch (Exception e) {
			}
		}

		return keyCode;
	}

	/**
	 * @method : initLoadOutput
	 * @param	: JspWriter
	 * @return : none
	 */
	private void initLoadOutput(JspWriter out) throws IOException {

		BufferedInputStream buffInpStream = null;
		BufferedOutputStream outStream = null;

		String imageChartPath = "";

		try {
			
			this.setCode();
			
			// Clearing the page buffer and pushing a body keeps the JSP's own text out of the
			// response, whose output stream then carries only the file bytes.
			out.clear();
			commPageContext.pushBody(); 

			String savepath = getSavepath();
			String keycode = getB(commHttpRequest.getParameter("keyCode"));

			// Keys of ten characters or fewer give no code and no path; "HCK1234567890" splits
			// into "HC" and "K1234567890" and maps to savepath + "highChart-K1234567890.png".
			String code = keycode.length()>10 ? keycode.substring(0, 2) : "";

			String fileKey = keycode.length()>10 ? keycode.substring(2) : "";

			// Only a known code with a remainder free of slashes and backslashes builds a path;
			// otherwise the path stays empty, opening it fails, the error is only logged and the
			// body stays empty.
			if (this.convertCd.get(code) != null && fileKey.indexOf('/') == -1 && fileKey.indexOf('\\') == -1) {
				imageChartPath = savepath + getB(this.convertCd.get(code)) +"-"+ fileKey + ".png";
			}

			debugLog(this.logger, "#imageChartPath : " + imageChartPath);
			
			outStream = new BufferedOutputStream(commHttpResponse.getOutputStream());
			buffInpStream = new BufferedInputStream(new FileInputStream(imageChartPath) );

			byte[] buffer = new byte[1024];
			int read = 0;

			while ((read = buffInpStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, read);
			}

		} catch (Exception e) {
			debugLog(this.logger, "#initLoadOutput ===> " + e);
		} finally {

			// Closing the buffered response stream flushes the last chunk to the client.
			try {
				if (outStream != null)
					outStream.close();
			} catch (Exception e) {
			}

			try {
				if (buffInpStream != null)
					buffInpStream.close();
			} catch (Exception e) {
			}
		}
	}

	private void initLoadOutputHttps(JspWriter out) throws IOException {

		InputStream inputStream = null;
		OutputStream outputStream = null;
		BufferedInputStream buffInpStream = null;

		try {

			this.logger = commLog;

			out.clear();
			commPageContext.pushBody(); 

			// A non-empty protocolLevel property is handed to getCommHTTPS before any connection
			// is opened.
			String protocol  = getB(commProperties.get("protocolLevel"));
			
			if( !protocol.equals("") ){
				getCommHTTPS(protocol);
			}
			String httpsUrl = getB(commHttpRequest.getParameter("imgURL"));
			// Only http(s) addresses on a host listed in imgURLHosts (comma separated) are fetched.
			List<String> imgHosts = Arrays.asList(getB(commProperties.getProperty("imgURLHosts")).toLowerCase().split("\\s*,\\s*"));

			String imgHost = httpsUrl.matches("(?i)https?://.+") ? new URL(httpsUrl).getHost().toLowerCase() : "";

			// A host outside the list, or a URL without that scheme, skips all work and leaves the
			// response empty.
			if( !imgHost.equals("") && imgHosts.contains(imgHost) ){

				StringBuffer imagePath = new StringBuffer(); 
				imagePath.append(this.getSavepath());
				imagePath.append("httpsimg-");
				
				String fileKey = getCommDT("YYMMDDHHmmss") + (int) (Math.random() * 100);
				imagePath.append(fileKey);
				
				// The extension follows the first match anywhere in the URL, query included;
				// anything with neither .jpg nor .png is saved as .gif whatever its real format.
				if( httpsUrl.indexOf(".jpg") != -1 ) {
					imagePath.append(".jpg");
				} else if( httpsUrl.indexOf(".png") != -1 ){
					imagePath.append(".png");
				} else {
					imagePath.append(".gif");
				}

				// The remote bytes are first saved to the temp directory, then streamed from that
				// copy to the response.
				inputStream = new URL(httpsUrl).openStream();
				outputStream = new FileOutputStream(imagePath.toString());

				int readA = 0;
				byte[] byteA = new byte[2048];
				while ((readA = inputStream.read(byteA)) != -1) {
					outputStream.write(byteA, 0, readA);
				}
				// Closing here completes the file before it is read back and frees the variable
				// for the response stream closed in finally.
				outputStream.close();
				
				outputStream = new BufferedOutputStream(commHttpResponse.getOutputStream());
				buffInpStream = new BufferedInputStream(new FileInputStream(imagePath.toString()));
				
				while ((readA = buffInpStream.read(byteA)) != -1) {
					outputStream.write(byteA, 0, readA);
				}
			}

		} catch (Exception e) {
			debugLog(this.logger, "#initLoadOutputHttps ===> " + e);
		} finally {

			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
			}

			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
			
			try {
				if (buffInpStream != null)
					buffInpStream.close();
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Without width or height, as after a failed setImageData, the maximums themselves are stored.
	 * Otherwise width is fitted first, then height, keeping proportions: 800x600 into 400x400
	 * gives ratio 0.5 and 400x300, while 300x900 gives height 400 and width (int)(300*400/900) =
	 * 133.
	 */
	public void getImageSize(int maxWidth, int maxHeight){
		
		if(this.convertImageMap==null){
			return;
		}
		
		if( this.convertImageMap.get("width")==null || this.convertImageMap.get("height")==null ){
			
			this.convertImageMap.put("rewidth", maxWidth);
			this.convertImageMap.put("reheight", maxHeight);
			return;
		}

		int imgWidth = Integer.parseInt(get0(this.convertImageMap.get("width")));
		int imgHeight = Integer.parseInt(get0(this.convertImageMap.get("height")));
		
		double ratio = 0;
		
		if (imgWidth >maxWidth ) {
			ratio = (double)maxWidth/imgWidth;
			imgWidth = maxWidth;
			imgHeight = (int)(imgHeight*ratio);
		}

		if (imgHeight > maxHeight) {
			ratio = (double)maxHeight/imgHeight;
			imgHeight = maxHeight;
			imgWidth = (int)(imgWidth*ratio);
		}

		this.convertImageMap.put("rewidth", imgWidth);
		this.convertImageMap.put("reheight", imgHeight);
	}
	
	/**
	 * Encodes the image recorded by setImageData; returns empty when nothing was recorded, when
	 * setImageData failed before storing a path, or when reading throws.
	 */
	private String initCreateBlob() {
		
		if(this.convertImageMap==null){
			return "";
		}
		
		if(this.convertImageMap.get("path")==null){
			return "";
		}
		
		String pathUrl = getB( this.convertImageMap.get("path") );
		String imgStream = ""; 
		
		if (pathUrl.indexOf("http://") != -1) {
			
			URLConnection urlConnection = null;
			BufferedInputStream bufferedInputStream = null;
			ByteArrayOutputStream byteOutStream = null;
			
			
			try {
				
				urlConnection = new URL(pathUrl).openConnection();
				bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
				byteOutStream = new ByteArrayOutputStream();
				
				int len = 0;
				byte[] buf = new byte[1024];
				
				while ((len = bufferedInputStream.read(buf)) != -1) {
					byteOutStream.write(buf, 0, len);
				}

				// The whole image is held in memory as bytes and again as Base64 text, about a
				// third larger.
				byte[] fileArray = byteOutStream.toByteArray();
				imgStream = new String(Base64.encodeBase64(fileArray));
				
				debugLog(this.logger, "#initCreateBlob : " + imgStream);
				
			} catch (Exception e) {
				
			} finally {
				
				if(byteOutStream!=null){
			        try {
			        	byteOutStream.close();
					} catch (IOException e) { }
			    }
				
				if(bufferedInputStream!=null){
			        try {
			        	bufferedInputStream.close(); 
					} catch (IOException e) { }
			    }
			}
		}
		else {
			
			FileInputStream fileStream = null;
			ByteArrayOutputStream byteOutStream = null;
			
			try {
				
				fileStream = new FileInputStream(new File(pathUrl));
				byteOutStream = new ByteArrayOutputStream();
				
				int len = 0;
				byte[] buf = new byte[1024];
				
				while ((len = fileStream.read(buf)) != -1) {
					byteOutStream.write(buf, 0, len);
				}

				byte[] fileArray = byteOutStream.toByteArray();
				imgStream = new String(Base64.encodeBase64(fileArray));
				
				debugLog(this.logger, "#initCreateBlob : " + imgStream);
				
			} catch (Exception e) {
				
			} finally {
				
				if(byteOutStream!=null){
			        try {
			        	byteOutStream.close();
					} catch (IOException e) { }
					
			    }
				
				if(fileStream!=null){
			        try {
			        	fileStream.close(); 
					} catch (IOException e) { }
			    }
			}

		}
		
		return imgStream;
		
	}

	/**
	 * Returns the raw file content as Base64 without reading it as an image, or empty when the
	 * file cannot be read.
	 */
	private String initCreateBlob(final String path) {
		
		String imgStream = "";
		FileInputStream fileStream = null;
		ByteArrayOutputStream byteOutStream = null;
	
		try {
			
			this.logger = commLog;

			fileStream = new FileInputStream(new File(path));
			byteOutStream = new ByteArrayOutputStream();
			
			int len = 0;
			byte[] buf = new byte[1024];
			
			while ((len = fileStream.read(buf)) != -1) {
				byteOutStream.write(buf, 0, len);
			}

			byte[] fileArray = byteOutStream.toByteArray();
			imgStream = new String(Base64.encodeBase64(fileArray));
			
			debugLog(this.logger, "#initCreateBlob : " + imgStream);
			
		} catch (Exception e) {
			debugLog(this.logger, "#initCreateBlob ===> " + e);
		} finally {
			
			if(byteOutStream!=null){
		        try {
		        	byteOutStream.close();
				} catch (IOException e) { }
		    }
			
			if(fileStream!=null){
		        try {
		        	fileStream.close(); 
				} catch (IOException e) { }
		    }
		}
		
		return imgStream;
	}
	
	/*
	 * scales the image down to fit defWidth x defHeight and returns it as Base64
	 */
	private String initCreateBlob(final String path, int defWidth, int defHeight) {
		
		String imgStream = "";
		BufferedImage buffImage = null;
		BufferedImage outBuffImage = null;
		ByteArrayOutputStream byteOutStream = null;
	
		try {
			
			int imgWidth = 0;
			int imgHeight = 0;

			File imgPath = new File(path);
			
			// A missing file returns empty before any decoding.
			if( !imgPath.exists() ){
				return "";
			}
			
			// Unreadable image data gives null here, so getWidth below throws and the handler
			// leaves the result empty.
			buffImage = ImageIO.read(imgPath);

			String imgName = imgPath.getName();
			String extension = "";

			// The write format is the part after the last dot; a name without a dot leaves it
			// empty, no writer matches, nothing is written and the result is empty.
			if (imgName.indexOf(".") != -1) {
				String[] img = imgName.split("\\.");
				extension = img[img.length - 1];
			}

			imgWidth = buffImage.getWidth();
			imgHeight = buffImage.getHeight();

			// Only the longer side is checked against its own limit, squares counting as tall:
			// 1000x500 with limits 400x400 gives 0.4 and 400x200; 500x1000 with height limit 300
			// gives 150x300. The other side may still exceed its limit.
			if (imgWidth > imgHeight) {

				if (imgWidth > defWidth) {

					double resize = (double) defWidth / imgWidth;
					imgWidth = defWidth;
					imgHeight = (int) (imgHeight * resize);
				}
			} else {
				if (imgHeight > defHeight) {

					double resize = (double) defHeight / imgHeight;
					imgHeight = defHeight;
					imgWidth = (int) (imgWidth * resize);
				}
			}
			
			// TYPE_INT_RGB has no alpha channel, so transparency is lost in the written image.
			outBuffImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
			
			Graphics2D graphics2d = outBuffImage.createGraphics();
			graphics2d.drawImage(buffImage.getScaledInstance(imgWidth, imgHeight, Image.SCALE_SMOOTH), 0, 0, imgWidth, imgHeight, null);
			graphics2d.dispose();
			
			byteOutStream = new ByteArrayOutputStream();
			
			ImageIO.write(outBuffImage, extension, byteOutStream);

			byte[] fileArray = byteOutStream.toByteArray();
			imgStream = new String(Base64.encodeBase64(fileArray));
			
			debugLog(this.logger, "#initCreateBlob : " + imgStream);
			
		} catch (Exception e) {
			debugLog(this.logger, "#initCreateBlob ===> " + e);
		} finally {
			
			try {
			    if(byteOutStream!=null){
		        	byteOutStream.close();
			        byteOutStream = null;
			    }
			}
			catch(Exception e) { }
		}
		
		return imgStream;
	}
	
	/**
	 * Runs the conversion with no JSP output and returns the paths of the files it wrote.
	 */
	public final List<String> getImagePath() throws IOException {
		this.initCreateConvert(null);
		return this.fileList;
	}
	
	public final String getImage(final String path) throws IOException {
		return this.initCreateBlob(path);
	}
	
	public final String getImage(final String path, int width, int height) throws IOException {
		return this.initCreateBlob(path, width, height);
	}
	
	public final void getLoadimage(JspWriter out) throws IOException {
		this.initLoadOutput(out);
	}
	
	public final void getLoadhttpsimage(JspWriter out) throws IOException {
		this.initLoadOutputHttps(out);
	}

	public final void getConvertCode(JspWriter out) throws IOException {
		this.initCreateConvert(out);
	}
	
	/**
	 * Decoded bytes of the baseImg parameter, or null when decoding failed.
	 */
	public final byte[] getConvertCode() throws IOException {
		return this.initCreateConvert();
	}

	/**
	 * Valid after setImageData; the keys are those set there and by getImageSize.
	 */
	public Object getImageInfo(String name) {
		return convertImageMap.get(name);
	}

	public String getImageBlob() {
		return this.initCreateBlob();
	}

	/**
	 * Valid only after initImg, which creates the map; returns the saved file name or an empty
	 * value.
	 */
	public String getKey() {
		return getB(convertMap.get("KEY"));
	}

}
