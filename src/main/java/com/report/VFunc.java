package com.report;

import com.activeintra.manager.AIScriptManager;
import com.valmeto.common.sys.CommFunc;

import java.io.InputStream;

public class VFunc extends CommFunc{

	/**현재날짜, 시간 조회*/
	public String toDate(String format){
		return super.getCommDT(format);
	}
	
	/**형식화된 날짜와 시간을 조회한다.*/
	public String toDate(Object date, String format){
		return super.getCommDT(date, format);
	}
	
	/**사용자의 날짜, 시간 정보를 형식을 보여준다.*/
	public String toDate(String date, String format){
		return super.getCommDT(date, format);
	}
	
	/**형식화된 날짜를 추가적으로 더한다.*/
	public String toDate(Object date, String type, int add, String format){
		return super.getCommDT(date, type, add, format);
	}
	
	/**두날짜를 비교하여 날짜차이를 구한다.*/
	public long ckDate(Object date1, Object date2){
		return super.getCommDateCP(date1, date2);
	}
	
	/**숫자를 문자열로 변환한다.*/
	public String numString(Object data, boolean check){
		return super.getNtoStr(data, check);
	}
	
	/**특정 경로에 파일에 데이터를 쓴다.(COMM)*/
	public void fileSave(String filePath, String fileData){
		super.getCommSave(filePath, fileData);
	}
	
	/**특정 경로에 파일에 데이터를 쓴다. 스트림*/
	public void fileSave(String filePath, InputStream internalData){
		super.getCommSave(filePath, internalData);
	}

	/**특정 경로에서 파일에 데이터를 읽는다.*/
	public Object fileLoad(String filePath, String charset){
		return super.getCommLoad(filePath, charset);
	}
	
	/**막힌 URL이 있을 경우 경로를 변경한다.*/
	public String urlCheck(String orpath, String urlPath){
		return super.getCommURL(orpath, urlPath);
	}
	
	/**Hex 디버그 (pdfPath 경로 사용)*/
	public boolean dataHexDebug(String fileName){
		String path = AIScriptManager.aiProps.getProperties("pdfPath");
		return super.getHexDebug(fileName, path);
	}
	
	/**signed, unsigned */
	public static String toInt(String defaultType, String upLeng, String downLeng){
		String sigData = "";
		if(upLeng.equals("") && downLeng.equals("") || defaultType.indexOf("-") != -1 ){
			sigData = "";
		}else if(defaultType.indexOf("+") != -1){
			
		}
		return sigData;
	}
	
	/**
	 * 함수명 : initSSL
	 * 함수설명 : SSL 초기화
	 */
	public boolean initSSL(String protocolLv){
		return super.getCommHTTPS(protocolLv);
	}
}
