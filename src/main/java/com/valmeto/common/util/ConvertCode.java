/*
 * Holds three string transforms. The first is AES in CBC mode with PKCS5 padding, using a key
 * built by setConvertCode, which must run before getEncoder or getDecoder. The second is RSA
 * key-pair generation that returns the public modulus and exponent as hex, plus decryption of hex
 * ciphertext with the matching private key. The third is a reversible encoding that writes each
 * character as its decimal code followed by a separator. getUniDecode and uniDecode share
 * paramMap: they either fill it from the request's fileNm value or decode its existing entries in
 * place.
 */
package com.valmeto.common.util;

import ai.org.apache.commons.codec.binary.Base64;

import com.valmeto.common.sys.CommControl;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConvertCode extends CommControl {
	protected Map<String,String> paramMap;
	protected String extension;
	private final String paramNm = "fileNm";
	private Key convertSecurityKey;
    private String securityKey = "";

	/*	AES 관련 로직 선언
	 * 	 CBC 모드, PKCS5 패딩방식 사용 (키 문자열을 IV로도 사용)
	*/
    public void setConvertCode() throws UnsupportedEncodingException {
        String key = "CHANGE_ME_KEY_16";
        // substring throws if the key string has fewer than 16 characters; these 16 characters
        // also serve as the IV.
        securityKey = key.substring(0, 16);
		byte[] keyBytes = new byte[16];
		byte[] b = key.getBytes("UTF-8");
		
		int len = b.length;
		// Bytes beyond 16 are cut and a shorter key leaves zero bytes, so the AES key is always 16
		// bytes.
		if (len > keyBytes.length) 
			len = keyBytes.length;
		System.arraycopy(b, 0, keyBytes, 0, len);
        this.convertSecurityKey = new SecretKeySpec(keyBytes, "AES");
    }
    
    
    /**
     * RSA 보안처리용 변수 생성
     * @return
     */
    public Map<String,Object> setSecuredKey(){
    	
    	Map<String, Object> securedKeyGenerator = new HashMap<String, Object>();
    	
    	try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
		 
			KeyPair keyPair = generator.genKeyPair();
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		 
			PublicKey publicKey = keyPair.getPublic();
			PrivateKey privateKey = keyPair.getPrivate();
		 
			RSAPublicKeySpec publicSpec = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
			
			// The PrivateKey object goes back to the caller, who must keep it for getSecuredKey;
			// modulus and exponent are hex strings. Any failure yields an empty map.
			securedKeyGenerator.put("privateKey", privateKey);
			securedKeyGenerator.put("publicKeyModulus", publicSpec.getModulus().toString(16));
			securedKeyGenerator.put("publicKeyExponent", publicSpec.getPublicExponent().toString(16));
			
		} catch (Exception e) {
		}
    	
    	return securedKeyGenerator;
    }
    
    /**
     * RSA 보안처리용 secured 값 획득
     * @param rsaPrivateKey
     * @param securedKey
     * @param securedCode
     * @return
     */
    public Map<String,String> getSecuredKey(Object rsaPrivateKey, String securedKey, String securedCode){
    	Map<String, String> securedKeyGenerator = new HashMap<String, String>();
    	
    	try{
			// A null key returns null. An argument that is not a PrivateKey throws
			// ClassCastException, which the catch swallows, so an empty map comes back instead.
			PrivateKey privateKey = (PrivateKey)rsaPrivateKey;
			if(privateKey == null){
				return null;
			}
			securedKeyGenerator.put("managerId", decryptRsa(privateKey, securedKey));
			securedKeyGenerator.put("managerPw", decryptRsa(privateKey, securedCode));
		} catch (Exception e) {
		}
    	
    	return securedKeyGenerator;
    }
    
    /**
     * RSA 보안처리용 secured 값 획득
     * @param rsaPrivateKey
     * @param webInfoParamMap
     * @param securedArr
     * @return
     */
    public Map<String, String> getSecuredKey(Object rsaPrivateKey, Map<String, String> webInfoParamMap, String[] securedArr){

    	Map<String, String> securedKeyGenerator = new HashMap<String, String>();
    	
    	try{
			PrivateKey privateKey = (PrivateKey)rsaPrivateKey;
			if(privateKey == null){
				return null;
			}
			// Each listed name's hex value is decrypted into the result under the same name. A
			// failure stops the loop and returns the entries filled so far.
			for(String key : securedArr) {
				securedKeyGenerator.put(key, decryptRsa(privateKey, getB(webInfoParamMap.get(key))));
			}
		} catch (Exception e) {
		}
    	
    	return securedKeyGenerator;
    }

	public String getUniEncode(String paramValue, String type) {
		return enCodeEngine(paramValue, type);	
	}
    
    public String getEncoder(String str) throws NoSuchAlgorithmException,  GeneralSecurityException, UnsupportedEncodingException{

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the key string encoded in the platform default charset, so encrypt and decrypt
        // must share the same key setup.
        cipher.init(Cipher.ENCRYPT_MODE, convertSecurityKey, new IvParameterSpec(securityKey.getBytes())); 
        byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));
    	
    	return new String(Base64.encodeBase64(encrypted));
    }

	protected void getUniDecode() {
		String paramValue="";
		if(paramMap==null) {
	        // The fileNm request parameter is read only when no paramMap is set, with the request
	        // attribute of the same name as fallback.
	        paramValue = getB(commHttpRequest.getParameter(paramNm));
	        if(paramValue.equals(""))
	        	paramValue = getB(commHttpRequest.getAttribute(paramNm));
		}	
		uniDecode(paramValue);
	}
    
    public String getDecoder(String str) throws NoSuchAlgorithmException,  GeneralSecurityException, UnsupportedEncodingException {
    	
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, convertSecurityKey, new IvParameterSpec(securityKey.getBytes()));
        
        byte[] byteStr = Base64.decodeBase64(str.getBytes());
        
        return new String(cipher.doFinal(byteStr), "UTF-8");
    }

	private String enCodeEngine(String paramValue, String type){
		StringBuffer encode=null;
		try {
			if(!paramValue.equals("")) {
				// An empty type defaults to "-", so "AB" becomes "65-66-". Empty input is returned
				// unchanged.
				if(type.equals("")) type="-";
				encode = new StringBuffer();
				for(int j=0 ; j < paramValue.length() ; j++){
					// 문자 코드값 + 구분자
					encode.append((int)paramValue.charAt(j)+type);
				}
				paramValue = encode.toString();
			}	
		}catch(Exception e) {}
		return paramValue;
	}

    
    private void uniDecode(String paramValue) {	
    	try {
    		// With no fileNm value, every existing paramMap entry is decoded in place; replacing
    		// values of existing keys leaves the key set unchanged during iteration.
    		if(paramValue.equals("")) {
    			if(paramMap!=null) {
        			Set<String> setKey=paramMap.keySet();
        			Iterator<String> iterator=setKey.iterator();
        			String mapValue,mapKey;
        			while(iterator.hasNext()) {
        				mapKey=iterator.next();
        				mapValue=getB(paramMap.get(mapKey));
        				mapValue=deCodeEngine(mapValue);
        				paramMap.put(mapKey, mapValue);
        			}
        		}		
    		}else {
            	paramValue=deCodeEngine(paramValue);
                // With extension "pdf", "102-" is stored as "f.pdf" under fileNm. A null extension
                // throws here, and the catch drops the value silently.
                if(!extension.equals("")) paramValue+="."+extension;
                if(paramMap==null) paramMap = new HashMap<String, String>();
                paramMap.put(paramNm, paramValue);		
    		}
    	}catch(Exception e) {}
	}
    
	public String uniDecoder(String paramValue) {
		return deCodeEngine(paramValue);
	}
    
    private String deCodeEngine(String mapValue) {
    	String valueType="";
		// A separator is chosen only when removing every run of one to five digits followed by it
		// leaves nothing. "65-66-" gives "-", while "65-6a" matches none and is returned
		// unchanged.
		if(mapValue.replaceAll("\\d{1,5}-", "").equals("")) {
			valueType="-";
		}else if(mapValue.replaceAll("\\d{1,5}z", "").equals("")) {
			valueType="z";
		}else if(mapValue.replaceAll("\\d{1,5}:", "").equals("")) {
			valueType=":";
		}	
		
		if(!valueType.equals("") && !mapValue.equals("")){
			StringBuffer decode = new StringBuffer();
			// split drops the trailing empty piece, so "65-66-" yields 65 and 66, which decode to
			// "AB". Codes above 65535 wrap when cast to char, so 70000 becomes 4464.
			String[] strDecode=mapValue.split(valueType);
			String value;
			for(int i=0 ; i < strDecode.length ; i++) {
				value=strDecode[i];
				if(value.equals("")) value="0";
				try {
					decode.append((char)Integer.parseInt(value));
				}catch(NumberFormatException e) {
					decode.append(value);
				}	
			}
			mapValue=decode.toString();
		}
		return mapValue;	
    }
    
    private String decryptRsa(PrivateKey privateKey, String securedValue) throws Exception {
      Cipher cipher = Cipher.getInstance("RSA");
      byte[] encryptedBytes = hexToByteArray(securedValue);
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
      return new String(decryptedBytes, "utf-8"); // 문자 인코딩 주의.
    }
	
	/**
	 * 16진 문자열을 byte 배열로 변환한다. 
	 */    
    public static byte[] hexToByteArray(String hex) {
        // Null or odd-length input returns an empty array. Each pair of hex digits becomes one
        // byte, so "0aff" gives {10, -1}, and a non-hex pair throws NumberFormatException.
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[]{};
        }
     
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            byte value = (byte)Integer.parseInt(hex.substring(i, i + 2), 16);
            bytes[i / 2] = value;
        }
        return bytes;
    }	
}
