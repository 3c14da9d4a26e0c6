package com.valmeto.common.sys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 공통 함수 : 문자열, 날짜, 숫자, 파일, URL 처리 (CommControl, VFunc 의 기반)
 */
public class CommFunc {

	/** null 은 "" 로, 그 외에는 문자열로 돌려준다. */
	protected String getB(Object value) {
		return value == null ? "" : value.toString();
	}

	/** 문자셋 변환 : from, to 가 모두 있을 때만 바이트를 다시 읽는다. */
	protected String getB(String value, String from, String to) {
		if (value == null) return "";
		if (getB(from).equals("") || getB(to).equals("")) return value;
		try {
			return new String(value.getBytes(from), to);
		} catch (Exception e) {
			return value;
		}
	}

	/** null 이나 공백은 "0", 그 외에는 앞뒤 공백을 뺀 문자열 */
	protected String get0(Object value) {
		String text = getB(value).trim();
		return text.equals("") ? "0" : text;
	}

	/** get0 과 같고 천단위 쉼표를 뺀다. */
	protected String getD(Object value) {
		return get0(value).replace(",", "");
	}

	/**
	 * froms 의 '|' 로 나뉜 조각을 tos 의 같은 자리 조각으로 모두 바꾼다. tos 에 조각이 없으면 "" 로 바꾼다.
	 * tos 의 마지막 조각은 남은 '|' 를 그대로 가진다.
	 */
	protected String getCommRA(String text, String froms, String tos) {
		String[] fromArr = froms.split("\\|");
		String[] toArr = tos.split("\\|", fromArr.length);
		for (int i = 0; i < fromArr.length; i++) {
			if (fromArr[i].equals("")) continue;
			text = text.replace(fromArr[i], i < toArr.length ? toArr[i] : "");
		}
		return text;
	}

	/** 현재 날짜, 시간 */
	protected String getCommDT(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/** Date, Calendar 또는 날짜 문자열(숫자를 yyyyMMdd[HHmm[ss]] 로 읽음)을 형식화한다. 읽을 수 없으면 "" */
	protected String getCommDT(Object date, String format) {
		Calendar calendar = toCalendar(date);
		return calendar == null ? "" : new SimpleDateFormat(format).format(calendar.getTime());
	}

	/** 날짜에 field(y, M, d, H, m, s) 를 add 만큼 더해 형식화한다. */
	protected String getCommDT(Object date, String field, int add, String format) {
		Calendar calendar = toCalendar(date);
		int index = "yMdHms".indexOf(field);
		if (calendar == null || field.length() != 1 || index == -1) return "";
		int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
		calendar.add(fields[index], add);
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	private Calendar toCalendar(Object date) {
		Calendar calendar = Calendar.getInstance();
		if (date instanceof Calendar) {
			calendar.setTime(((Calendar) date).getTime());
		} else if (date instanceof Date) {
			calendar.setTime((Date) date);
		} else {
			String digits = getB(date).replaceAll("\\D", "");
			if (digits.length() != 8 && digits.length() != 12 && digits.length() != 14) return null;
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss".substring(0, digits.length()));
				dateFormat.setLenient(false);
				calendar.setTime(dateFormat.parse(digits));
			} catch (Exception e) {
				return null;
			}
		}
		return calendar;
	}

	/** from 에서 to 까지의 일수 (to 가 빠르면 음수) */
	protected long getCommDateCP(Object from, Object to) {
		Calendar fromDt = toCalendar(from);
		Calendar toDt = toCalendar(to);
		if (fromDt == null || toDt == null) return 0L;
		TimeZone zone = TimeZone.getDefault();
		long fromMs = fromDt.getTimeInMillis() + zone.getOffset(fromDt.getTimeInMillis());
		long toMs = toDt.getTimeInMillis() + zone.getOffset(toDt.getTimeInMillis());
		return (toMs - fromMs) / 86400000L;
	}

	/** 숫자를 mask 의 0 자리에 차례로 넣는다 : ("20150113", "0000.00.00") → "2015.01.13" */
	protected String getCodeNum(String digits, String mask) {
		StringBuilder code = new StringBuilder();
		int pos = 0;
		for (int i = 0; i < mask.length() && pos < digits.length(); i++) {
			code.append(mask.charAt(i) == '0' ? digits.charAt(pos++) : mask.charAt(i));
		}
		return code.toString();
	}

	/** 숫자를 지수 없는 문자열로 바꾼다. comma 가 true 이면 천단위 쉼표를 넣는다. 숫자가 아니면 "" */
	protected String getNtoStr(Object number, boolean comma) {
		try {
			DecimalFormat decimalFormat = new DecimalFormat(comma ? "#,##0" : "0");
			decimalFormat.setMaximumFractionDigits(340);
			return decimalFormat.format(new BigDecimal(getD(number)));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/** 텍스트를 UTF-8 로 저장한다. 없는 폴더는 만든다. */
	protected void getCommSave(String path, String data) {
		getCommSave(path, new ByteArrayInputStream(getB(data).getBytes(StandardCharsets.UTF_8)));
	}

	/** 스트림의 바이트를 파일로 저장한다. 없는 폴더는 만든다. */
	protected void getCommSave(String path, InputStream data) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
		} finally {
			getCommClose(data);
		}
	}

	/** 파일의 텍스트 (charset 이 비어 있으면 UTF-8). 읽지 못하면 "" */
	protected String getCommLoad(String path, String charset) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), getB(charset).equals("") ? "UTF-8" : charset);
		} catch (Exception e) {
			return "";
		}
	}

	/** path 가 HTTP GET 에 200 으로 답하면 path, 아니면 altPath */
	protected String getCommURL(String path, String altPath) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(path).openConnection();
			connection.setRequestMethod("GET");
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? path : altPath;
		} catch (Exception e) {
			return altPath;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** folder+fileName 의 Hex 덤프를 folder+fileName+".hex" 에 쓴다. 파일이 없으면 false */
	protected boolean getHexDebug(String fileName, String folder) {
		File file = new File(getB(folder) + fileName);
		byte[] data;
		try {
			data = Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return false;
		}
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < data.length; i += 16) {
			StringBuilder text = new StringBuilder();
			hex.append(String.format("%08X  ", i));
			for (int j = i; j < i + 16; j++) {
				if (j < data.length) {
					hex.append(String.format("%02X ", data[j]));
					text.append(data[j] >= 0x20 && data[j] < 0x7F ? (char) data[j] : '.');
				} else {
					hex.append("   ");
				}
			}
			hex.append(' ').append(text).append("\r\n");
		}
		getCommSave(file.getPath() + ".hex", hex.toString());
		return true;
	}

	/** protocol 의 SSLContext 를 HttpsURLConnection 의 기본값으로 한다. 모르는 protocol 이면 false */
	protected boolean getCommHTTPS(String protocol) {
		try {
			SSLContext sslContext = SSLContext.getInstance(protocol);
			sslContext.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** path+sub 를 끝에 구분자가 있는 폴더 경로로 돌려준다. make 이면 폴더를 만든다. */
	protected static String getCommDirCk(String path, String sub, boolean flag, boolean make) {
		String dir = (path == null ? "" : path) + (sub == null ? "" : sub);
		if (!dir.endsWith("/") && !dir.endsWith("\\")) dir += "/";
		if (make) new File(dir).mkdirs();
		return dir;
	}

	/** null 이 아닌 것을 모두 닫는다. 실패는 무시한다. */
	protected void getCommClose(AutoCloseable... closeables) {
		for (AutoCloseable closeable : closeables) {
			try {
				if (closeable != null) closeable.close();
			} catch (Exception e) {
			}
		}
	}

	/** 현재 시각(format) + range 미만의 난수 */
	protected String uniqueKey(String format, int range) {
		return getCommDT(format) + new Random().nextInt(range);
	}
}
