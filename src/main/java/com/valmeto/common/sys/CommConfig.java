/*
 * Finds and loads the application's properties file and answers questions about web app resources.
 * initProperties first tries a fixed per-context directory on disk and falls back to a search of
 * /WEB-INF/ through the servlet context. On desktop Windows it also probes an IDE workspace
 * layout, and it records each path it finds in configPathMap for getConfigInfo. setConfigData
 * stores a page context and a resource name, which getConfigObj later turns into a path, stream or
 * text. initListener parses web.xml to tell whether the expected listener class is registered, and
 * every entry point needs the page context set first.
 */
package com.valmeto.common.sys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CommConfig {

	private final static String CONFIG_PRO_NAME = "AIReport.properties";
	/**
	 * Read once when the class loads; it picks the Windows drive prefix and gates the workspace
	 * search below.
	 */
	private final static String  OS_NAME = System.getProperty("os.name");
	private ServletContext configServlet;
	private PageContext pageContext;
	/**
	 * Rebuilt by each setProperties call, with the keys CONFIG_PROPERTIES_PATH, CONFIG_CLASS_PATH
	 * and CONFIG_PROGRAM_PATH, which getConfigInfo reads back.
	 */
	private Map<String, String> configPathMap;
	/**
	 * Set only by the two-argument initProperties; when non-null it forces the /WEB-INF/ search
	 * even if the disk file exists.
	 */
	private String configUsrName;
	/**
	 * Resource name that configFind looks for under /WEB-INF/; set by setConfigData.
	 */
	private String configClassPath;
	
	public CommConfig() {
		
	}
	

	public CommConfig(PageContext pageContext) {
		this.pageContext = pageContext;		
	}
	
	
	public Properties initProperties() {	
		return setProperties();
	}
	
	
	public boolean initListener() {
		return setListener();
	}
	
	public void setConfigData(PageContext pageContext, String configPath) {
		this.pageContext = pageContext;
		this.configClassPath = configPath;
	}	
	
	public Properties initProperties(PageContext pageContext, String proFileName) {
		this.configUsrName = proFileName;
		this.pageContext = pageContext;	
		return setProperties();
	}
	
		
	/**
	 * Returns an empty Properties, not null, when nothing loads, because IOException is swallowed.
	 * Lookup failures are rethrown after the attempted path is recorded and any opened stream is
	 * loaded, and finally closes the stream whichever branch opened it.
	 */
	private Properties setProperties() {		
		
		Properties properties = null;
		String configPropertiesPath = "";
		InputStream inputStream = null;		
		
		try {
			
			
			configPathMap = new HashMap<String, String>();
			properties = new Properties();
			
			try {
			
				configServlet = pageContext.getServletContext();				
				String contextName = configServlet.getContextPath();
				
				// A root context becomes empty so the disk path gets no extra segment: context
				// /app gives base/app/file, and root gives base/file.
				if(contextName.equals("/")) {
					contextName = "";
				}
				
				
				if(OS_NAME.startsWith("Windows")) {
					configPropertiesPath = String.format("c:/var/aireport%s/%s", contextName, CONFIG_PRO_NAME);
				}else {
					configPropertiesPath = String.format("/var/aireport%s/%s", contextName, CONFIG_PRO_NAME);
				}	
				
				File dirPath = new File(configPropertiesPath);
				

				
				// A name from the two-argument initProperties always takes this branch, so a
				// caller-chosen file is only looked up among web app resources, never in the fixed
				// directory.
				if (!dirPath.exists() || configUsrName != null) {
					String configProName = configUsrName == null ? CONFIG_PRO_NAME : configUsrName; 
					String configClassPath = getB(classFindPath("/WEB-INF/", configProName));
					// The real path is computed even when the search misses: getB turns null into
					// an empty resource path, and that real path is stored under CONFIG_CLASS_PATH
					// instead of a stream being opened.
					configPropertiesPath = absolutePath(configClassPath, configProName);
					
					if(configClassPath.equals("")) {
						configPathMap.put("CONFIG_CLASS_PATH", configPropertiesPath);	
					} else {
						inputStream = configServlet.getResourceAsStream(configClassPath);
					}
				}else {  
					inputStream = new FileInputStream(configPropertiesPath);			
				}
				
			}catch(Throwable e) {
				
				// Reached on any failure above, such as a null page context or a null real path;
				// the workspace search still runs, then the original error is rethrown.
				try {
				
					// Programming Path Search
					if(OS_NAME.toLowerCase().indexOf("window") != -1 && OS_NAME.toLowerCase().indexOf("windows server") == -1) {						
						
						// Only desktop Windows gets here (OS name contains "window" but not
						// "windows server", in any case). Only a path from getRealPath can match,
						// because a path under the fixed disk directory makes eclipsePattern
						// false.
						if(eclipsePattern(configPropertiesPath)){

							StringBuffer eclipsePath = new StringBuffer();
							String contextName = "";
							String newDir = "";
							// Splits on backslashes, so this expects a Windows real path.
							String[] metaPath = configPropertiesPath.split("\\\\");
							String contextPath = getB(configServlet.getContextPath());					
							boolean pathCk = false;
							
							// Copies segments up to the first build marker and skips every later
							// one until WEB-INF, then appends the context path, or for a root
							// context the segment just before WEB-INF. Example:
							// C:\ws\.metadata\x\app\WEB-INF\ with context /app gives C:/ws//app.
							for(String dir : metaPath) { 
								
								if(!dir.equals("WEB-INF")) {									
										newDir = dir;				
										contextName = newDir;
										
										if (eclipsePattern(newDir) || pathCk) {										
											pathCk = true;
											continue;
										}else {
											eclipsePath.append(dir).append("/");
										}
								}else {
									eclipsePath.append(contextPath.equals("") ? contextName : contextPath);
									break;
								}
							}							
							
							// The file search returns its starting directory on a miss, so the
							// missing file name in the result is the miss test that moves the
							// search to WebContent/WEB-INF.
							String programPath = classFindPath(new File(eclipsePath.toString()+"/src/"));									
							if(programPath.indexOf(CONFIG_PRO_NAME) == -1) {
								programPath = classFindPath(new File(eclipsePath.toString()+"/WebContent/WEB-INF/"));
							}
							configPathMap.put("CONFIG_PROGRAM_PATH", programPath.replaceAll("%20", " "));
							
						}
					}

				}catch(NullPointerException nullE) {
					configPathMap.put("CONFIG_PROPERTIES_PATH", configPropertiesPath.replaceAll("%20", " "));
					if(inputStream != null) { 
						properties.load(inputStream); 
					}		
					throw e;
				}catch(Throwable eX) {	
					configPathMap.put("CONFIG_PROPERTIES_PATH", configPropertiesPath.replaceAll("%20", " "));
					if(inputStream != null) { 
						properties.load(inputStream); 						
					}
					throw eX;
				}
				
				configPathMap.put("CONFIG_PROPERTIES_PATH", configPropertiesPath.replaceAll("%20", " "));
				if(inputStream != null) { 
					properties.load(inputStream); 
				}
				
				throw e;
				
			}
			
			// The same workspace search runs after a successful open. Here a NullPointerException
			// returns the loaded properties, while any other failure is rethrown after loading.
			try {
			
				// Programming Path Search
				if(OS_NAME.toLowerCase().indexOf("window") != -1 && OS_NAME.toLowerCase().indexOf("windows server") == -1){
					
					if(eclipsePattern(configPropertiesPath)){

						StringBuffer eclipsePath = new StringBuffer();
						String contextName = "";
						String newDir = "";
						String[] metaPath = configPropertiesPath.split("\\\\");
						String contextPath = getB(configServlet.getContextPath());					
						boolean pathCk = false;
						
						for(String dir : metaPath) { 
							
							if(!dir.equals("WEB-INF")) {									
									newDir = dir;				
									contextName = newDir;
									
									if (eclipsePattern(newDir) || pathCk) {										
										pathCk = true;
										continue;
									}else {
										eclipsePath.append(dir).append("/");
									}
							}else {
								eclipsePath.append(contextPath.equals("") ? contextName : contextPath);
								break;
							}
						}	
						
						String programPath = classFindPath(new File(eclipsePath.toString()+"/src/"));									
						if(programPath.indexOf(CONFIG_PRO_NAME) == -1) {
							programPath = classFindPath(new File(eclipsePath.toString()+"/WebContent/WEB-INF/"));
						}
						configPathMap.put("CONFIG_PROGRAM_PATH", programPath.replaceAll("%20", " "));
						
					}
					
				}
				
			}catch(NullPointerException nullE) {
				configPathMap.put("CONFIG_PROPERTIES_PATH", configPropertiesPath.replaceAll("%20", " "));
				if(inputStream != null) { 
					properties.load(inputStream); 
				}
				return properties;
			}catch(Throwable eX) {
				configPathMap.put("CONFIG_PROPERTIES_PATH", configPropertiesPath.replaceAll("%20", " "));
				if(inputStream != null) { 
					properties.load(inputStream); 
				}
				throw eX;
			}

			configPathMap.put("CONFIG_PROPERTIES_PATH", configPropertiesPath.replaceAll("%20", " "));
			if(inputStream != null) { 
				properties.load(inputStream); 
			}
			
		}catch(IOException e) {
			
		}finally {
			
			try {
				if(inputStream != null) { inputStream.close(); }
			}catch(Exception e) {}
			
		}		
		
		return properties;	
		
	}	
	
	/**
	 * Treats a path or segment as IDE or build output. Anything containing the fixed disk
	 * directory is rejected first; otherwise target\classes, a segment equal to target, .metadata,
	 * any occurrence of build, or .war counts.
	 */
	private boolean eclipsePattern(String pattern) {
		
		if(pattern.indexOf("/var/aireport/") != -1) return false;			
		
		if(pattern.indexOf("target\\classes") != -1 || pattern.equals("target")) {
			return true;
		}
		
		if(pattern.indexOf(".metadata") != -1) {
			return true;
		} 
		
		if(pattern.indexOf("build\\classes") != -1 || pattern.indexOf("build") != -1) {
			return true;
		}
		
		if(pattern.indexOf(".war") != -1) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Depth-first search on disk: a file returns its own path, and a directory returns the first
	 * descendant path ending with the properties file name. A directory with no match returns
	 * itself.
	 */
	private String classFindPath(File sourcelocation) throws IOException {
		
		String findPath = "";
		
	    if (sourcelocation.isDirectory()) {
	        String[] children = sourcelocation.list();
	        for (int i = 0; i < children.length; i++) {
	        	findPath = classFindPath(new File(sourcelocation, children[i]));
	        	
	        	if(findPath.endsWith(CONFIG_PRO_NAME)) {
	        		sourcelocation = new File(findPath);
	        		break;
	        	}
	        	
	        }
	    } 
	    
	    return sourcelocation.toString();

	}
	

	
	/**
	 * Returns a direct entry ending with fileName before looking in subdirectories, which are then
	 * searched in the set's iteration order. Matching is by suffix; null means no match or no
	 * resources under startDir.
	 */
	private String classFindPath(String startDir, String fileName) {

		Set<String> resourcePaths = configServlet.getResourcePaths(startDir);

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

	
	/**
	 * Maps a resource path to its file system path through the servlet context and turns %20 back
	 * into spaces.
	 */
	@SuppressWarnings("deprecation")
	private String absolutePath(String proPath, String fileName) {
		
		String chgPath = configServlet.getRealPath(proPath); 
		chgPath = chgPath.replaceAll("%20", " ");
		
		return chgPath;
		
	}
	
	/**
	 * True only if web.xml has a top-level listener element (name compared in any case) whose
	 * listener-class text contains the expected class name. Any lookup or parse failure yields
	 * false.
	 */
	private boolean setListener() {
		
		String classPath = "";
		String classFullPath = "";
		boolean listener = false;
		
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs while reading web.xml
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {
	        
        	configServlet = pageContext.getServletContext();	
	        	
			classPath = getB(classFindPath("/WEB-INF/", "web.xml"));
			classFullPath = absolutePath(classPath, "web.xml");
			// Backslashes become forward slashes so a Windows real path can serve as the system id
			// SAXBuilder builds from.
			classFullPath = classFullPath.replaceAll("\\\\", "/");
			
        	Document doc = builder.build(classFullPath);
            Element root = doc.getRootElement();	        
	        List<Element> rootElement = root.getChildren();
	        
	        for(Element listElement : rootElement) {
	        	
		        List<Element> subElement = listElement.getChildren();
	        	
	        	if(listElement.getName().toLowerCase().equals("listener")) {
	        		
	        		for(Element element : subElement) {
	        			if(element.getName().toLowerCase().equals("listener-class") && 
	        					element.getText().indexOf("com.activeintra.manager.AIReportContextListener") != -1){
	        				listener = true;
	        				break;
	        			}    			
	        		}
	        		
	        	}
	        
	        }
	        
	        rootElement.clear();
        	
		} catch (Exception e) {
						
		}
		
		return listener;
		
	}
	
	/**
	 * Needs setConfigData to have stored the page context and resource name. path gives the
	 * resource path (empty if not found), data an open stream the caller must close, and realdata
	 * the text decoded with contentType. realpath gives the file system path, and any other param
	 * gives an empty string.
	 */
	private Object configFind(String param, String contentType) {
		
		String classPath;
		
		configServlet = pageContext.getServletContext();	
	
		classPath = getB(classFindPath("/WEB-INF/", configClassPath));		
		
		if(param.equals("path")) {			
			return classPath;
		}else if(param.equals("data")) {
			return configServlet.getResourceAsStream(classPath);
		}else if(param.equals("realdata")) {
			
			BufferedReader buffReader;
			StringBuffer streamdata = new StringBuffer();
			InputStream inputStream = null;
			
			try {
				inputStream = configServlet.getResourceAsStream(classPath);
				buffReader = new BufferedReader(new InputStreamReader(inputStream, contentType));
				String data = "";
										
				// Lines are joined without separators, so line breaks are lost; a read failure
				// returns what was read so far.
				while ((data = buffReader.readLine()) != null) {
					streamdata.append(data);
				}
				
			}catch(Exception e) {
				
			}finally {
				try {
					if(inputStream != null) inputStream.close();
				}catch(IOException e) {
				}
			}		
			
			return streamdata.toString();	
			
		}
		
		classPath = configServlet.getRealPath(classPath);
		classPath = classPath.replaceAll("%20", " ");
				
		if(param.equals("realpath")) {

			return classPath;
		}	
		
	
		return "";
		
	}

	private final String getB(String s) {
		if (s == null) s = ""; return s; 
	}
	
	/**
	 * Reads a path recorded by the last initProperties call and gives a missing key as an empty
	 * string; the map exists only once initProperties has run.
	 */
	public final String getConfigInfo(String param) {
		return getB(configPathMap.get(param));
	}
	
	public final Object getConfigObj(String param, String value) {
		 return configFind(param, value);
	}
	
	
}
