/*
 * Resolves a web app resource described by JSON and returns its absolute path, relative path, text
 * or stream. setFinderData stores the parsed JSON, then getFinder runs serviceFinder.
 * serviceFinder builds a resource path from the DIR, PT, NM and DT keys and the current request
 * URI, then acts on it by the TP type. Without setFinderData, getFinder returns null.
 */
package com.valmeto.common.sys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.json.simple.JSONObject;

public class CommFinder extends CommControl {

	private HttpServletRequest findRequest;
	private ServletContext finderServlet;
	private PageContext pageContext;
	/**
	 * Keys read: TP type, DIR explicit path, PT file name to search for, NM replacement file name,
	 * DT extension, CT charset.
	 */
	private JSONObject jsonFinderInfos;
	
	public CommFinder(HttpServletRequest request, PageContext pageContext) {
		this.findRequest = request;
		this.pageContext = pageContext;
	}	
	
	public void setFinderData(String jsonInfos) {
		jsonFinderInfos = jsonString(jsonInfos);
	}
	
    /// 
    /// Read services
    /// [0]	Return absolute path
    /// [1]	Return relative path
    /// [2] Return to data String
    /// [3] Return to stream type data
    /// Object return
    /// @return 	path or data
    ///
    @SuppressWarnings("deprecation")
	private Object serviceFinder(){

        // Starts at -1 so the finally block closes nothing extra when parsing fails before the
        // type is known.
        int type = -1;
        String contentType;
        String finderPath = "";
              
        Object finderObject = null;
        BufferedReader buffReader = null;
        
        try { 
				
			StringBuffer finderData = null;
		 
        	if(jsonFinderInfos != null) {
		         
				finderServlet = pageContext.getServletContext();	
		        type = Integer.parseInt(get0(jsonFinderInfos.get("TP")));
		            
		        // A non-empty DIR is used as given; otherwise a non-empty PT is searched for under
		        // /WEB-INF/. Failing both, the request URI without the context path goes to
		        // getCommRA, with NM and the last segment or with .jsp and the DT extension.
		        if(getB(jsonFinderInfos.get("DIR")).equals("")){
		        
		        	if(!getB(jsonFinderInfos.get("PT")).equals("")){   
		            	finderPath = getB(classFindPath("/WEB-INF/", getB(jsonFinderInfos.get("PT"))));
		            	             	
		            }else{   
		            
		            	if(!finderServlet.getContextPath().equals("/")){
		                    finderPath = findRequest.getRequestURI().substring(finderServlet.getContextPath().length());
		                }else{
		                	finderPath = findRequest.getRequestURI();
		                }

		                if(!getB(jsonFinderInfos.get("NM")).equals("")){   								
		                    String[] finderPaths = finderPath.split("/");
		                    
		                    // Example: URI /app/pages/list.jsp under context /app gives
		                    // /pages/list.jsp, and getCommRA receives its last segment list.jsp
		                    // together with NM.
		                    finderPath = getCommRA(finderPath, finderPaths[finderPaths.length-1], getB(jsonFinderInfos.get("NM")));
		                }else{   								
		                    finderPath = getCommRA(finderPath, ".jsp", "." + getB(jsonFinderInfos.get("DT")).toLowerCase());
		                }
		        
		            }
		        }else{ 
		            finderPath = getB(jsonFinderInfos.get("DIR"));
		        }


		            
		        // Types outside 0 to 3 leave the result null.
		        switch(type){

		            case 0:
		            	// Whether the DIR key is present, not whether it is empty, decides here:
		            	// an empty DIR still yields the derived relative path instead of a real
		            	// path.
		            	if(jsonFinderInfos.get("DIR") == null) finderObject = finderServlet.getRealPath(finderPath).replaceAll("%20", " ");
		            	else finderObject = finderPath;
		            	
		                break;
		            
		            case 1:
		            	finderObject = finderPath;
		                break;
		                    
		            case 2:
		            	// Type 2 falls through into type 3 with a buffer set. Type 3 returns the
		            	// open stream, which the caller must close, while type 2 reads it into
		            	// text.
		            	finderData = new StringBuffer("");
		            case 3:
		                contentType = getB(jsonFinderInfos.get("CT"));

		                if(jsonFinderInfos.get("DIR") != null){
		                    finderObject = getCommLoad(finderPath, contentType);
		                    break;
		                }else{
		                    
		                    finderObject = finderServlet.getResourceAsStream(finderPath);
		                    
		                    // Stream type if String buffering
		                    if(finderData != null){
		                        // Charset defaults to UTF-8; lines are joined without separators,
		                        // and the result is a StringBuffer, not a String.
		                        contentType = contentType.equals("") ? "UTF-8" : contentType;
		                        buffReader = new BufferedReader(new InputStreamReader((InputStream) finderObject, contentType));
		                        String data = "";
		                        
		                        while ((data  = buffReader.readLine()) != null){
		                            finderData.append(data);
		                        }
		                        
		                        finderObject = finderData;
		                    }
		                    
		                }
		                
		                break;	        	                
		        }
	
	        }

        }catch(Exception e){
            // The failure is printed, and whatever finderObject held at that point is returned.
            e.printStackTrace();
        
        }finally{
        	
        	// Closing the reader closes the stream under it; the fallback closes a type 2 stream
        	// left unread when building the reader failed.
        	try{
        		if(buffReader != null) buffReader.close(); 
        		else if(type == 2 && finderObject instanceof InputStream) ((InputStream) finderObject).close();
        	}catch(IOException er) {
        		
        	}
        	
        }

		return finderObject;
     	
    }
	
    /// 
    /// Recursively search the resource paths under startDir for one ending in fileName
    /// @return 	matching resource path, or null if none
    ///
    private String classFindPath(String startDir, String fileName) {

		Set<String> resourcePaths = finderServlet.getResourcePaths(startDir);

		if (resourcePaths == null) return null; 

		List<String> fileList = new ArrayList<String>(resourcePaths.size()); 

		for (String path : resourcePaths) { 

			if (path.endsWith(fileName)){ 
				return path;
				
			} else if (path.charAt(path.length() - 1) == '/') { 
				fileList.add(path); 
			}

		} 

		String subDir = null;

		for (Iterator<String> iterator = fileList.iterator(); iterator.hasNext();) { 
			subDir = iterator.next();
			subDir = classFindPath(subDir, fileName); 
			
			if (subDir != null) return subDir; 
		} 

		return null; 
	}

    
    /// 
    /// Read services
    /// [0]	Return absolute path
    /// [1]	Return relative path
    /// [2] Return to data String
    /// [3] Return to stream type data
    /// Object return
    /// @return 	path or data
    ///
    public Object getFinder(){     	
        return serviceFinder();
    }

	
	
}
