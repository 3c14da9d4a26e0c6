/*
 * Turns tabular input into a 3D pie chart image drawn with ChartDirector, then returns that image
 * as Base64 text or as the path of a written file. Calls must run in this order. The constructor
 * fixes the chart type, output mode, label style and the label and value column names. dataParser
 * turns a JDBC ResultSet, a list of maps or a list of beans into chartDataList. init picks the
 * label and value columns from each row and renders the bytes into chartImageArray, and getChart
 * encodes or saves those bytes.
 */
package com.valmeto.common.util;

import ChartDirector.LegendBox;
import ChartDirector.PieChart;

import ai.org.apache.commons.codec.binary.Base64;

import com.activeintra.manager.AIScriptManager;
import com.valmeto.common.sys.CommControl;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertChart extends CommControl {
	/**
	 * init renders an image only for this chart type value; any other chartType leaves the image
	 * null.
	 */
	private final int PIE_CHART=5;
	private List<Map<String,Object>> chartDataList;
	private int chartType;
	private int returnType;
	private String label;
	private String[] values;
	private int label_style;
	
	private double[] percentArray;
	private String[] labelArray;
	private byte[] chartImageArray;
	private String chartImageString;

	/**
	 * 
	 * @param chartType 5:파이차트
	 * @param returnType 0:Base64 이미지 데이터 리턴, 1:이미지파일에 데이터를 write후 이미지파일명리턴
	 * @param label_style 1:범례에 퍼센트 표시, 그 외:섹터 안에 퍼센트 표시
	 * @param label label
	 * @param values values
	 */
	public ConvertChart(int chartType, int returnType, int label_style, String label, String... values) {
		this.chartType = chartType;
		this.returnType = returnType;
		this.label_style = label_style;
		this.label = label;
		this.values = values;
	}

	@SuppressWarnings("unchecked")
	public void dataParser(Object command) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The input kind is chosen by simple class name, so any class whose name contains
		// "resultset" is read as a ResultSet; anything else is cast to a List.
		String check = command.getClass().getSimpleName().toLowerCase();
		List<Object> inputData = null;
		ResultSet result = null;
		if (check.indexOf("resultset") != -1) {
			result = (ResultSet) command;
		} else {
			inputData = (List<Object>) command;
		}
		
		// An empty list with no result set returns early, leaving any earlier chartDataList
		// untouched.
		if((inputData==null || inputData.size()<=0) && result==null) return;
		if (check.indexOf("resultset") != -1) {
			check = "resultset";
		} else {
			// Only the first element's class decides how every element of the list is handled.
			Object first = inputData.get(0);
			check = first.getClass().getSimpleName().toLowerCase();
		}
		if ("resultset".equals(check)) {
			try {
				ResultSetMetaData meta = result.getMetaData();
				int cols = meta.getColumnCount();
				while (result.next()) {
					Map<String, Object> map = new HashMap<String, Object>();
					for (int i = 1; i <= cols; i++) {
						map.put(meta.getColumnName(i), result.getObject(i));
					}
					list.add(map);
				}
				chartDataList = list;
				return;
			} catch (Exception e) {
				// On a database error the method ends without setting chartDataList, so rows read
				// before the failure are dropped.
				e.printStackTrace();
			}
		} else if ("hashmap".equals(check) || "hashtable".equals(check) || "treemap".equals(check)|| "linkedhashmap".equals(check)) {
			list = (List<Map<String, Object>>) command;
			chartDataList = list;
			return;
		} else {
			for (int i = 0; i < inputData.size(); i++) {
				Object cls = inputData.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				BeanInfo beanInfo;
				try {
					// Each readable bean property becomes a map entry under its property name,
					// including "class" from getClass. A bean whose introspection or getter fails
					// is left out while the rest are kept.
					beanInfo = Introspector.getBeanInfo(cls.getClass());
					for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
						Method method = propertyDescriptor.getReadMethod();
						if (method != null) {
							map.put(propertyDescriptor.getName(), method.invoke(cls));
						}
					}
					list.add(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			chartDataList = list;
		}
	}

	public void init() {
		if(chartDataList==null)
			return;
		List<String> labelList = new ArrayList<String>();
		List<Double> valueList = new ArrayList<Double>();
		for(Map<String, Object> chartData : chartDataList) {
			for(Object key : chartData.keySet()) {
				// Keys are matched ignoring case, so a label "NAME" matches a column "name". Each
				// row adds one label when it has the label column and one number per matching
				// value column.
				if(getB(key).toLowerCase().equals(label.toLowerCase()))
					labelList.add(getB(chartData.get(key)));
				for(String value : values)
					if(getB(key).toLowerCase().equals(value.toLowerCase()))
						valueList.add(Double.parseDouble(getD(chartData.get(key))));
			}
		}
		
		// Without any label there is nothing to draw, so chartImageArray stays null.
		if(labelList.size()==0)
			return;
		labelArray = labelList.toArray(new String[labelList.size()]);
		percentArray = new double[valueList.size()];
		for(int i=0; i<percentArray.length; i++)
			percentArray[i] = valueList.get(i);
		
		if(chartType==PIE_CHART) {
			// A 920 by 540 canvas with the pie centred at (290, 220) and radius 200 leaves the
			// right side free for the legend.
			PieChart pieChart = new PieChart(920, 540);
			pieChart.setPieSize(290, 220, 200);
			pieChart.set3D(20, 30, false);
           
            pieChart.setData(percentArray, labelArray);
            pieChart.setSectorStyle(2, 0xffffff, 1);
            
            // Style 1 shows percentages in the legend, so sector labels get a 1-point white font.
            // Other styles print "{percent}%" inside each sector.
            if(label_style==1) {
            	pieChart.setLabelStyle("ArialUni", 1, 0xffffff);
            }
			else {
	           	pieChart.setLabelFormat("{percent}%");  //Peice 안에 % 표시
	            pieChart.setLabelStyle("ArialUni", 15, 0);
			}
 
            LegendBox legendBox=null;
            if(label_style==1) {
            	legendBox = pieChart.addLegend(610, 230, true, "ArialUni", 15);
            }
            else {
            	legendBox = pieChart.addLegend(650, 230, true, "ArialUni", 15);
            }
            legendBox.setAlignment(4);
            legendBox.setBackground(0xFF000000,0x444444);
            legendBox.setRoundedCorners();
            legendBox.setMargin(10);
            legendBox.setKeySpacing(0, 8);
            
            if(label_style==1) {
            	// Legend entries are numbered from 1 by adding one to the zero-based sector index;
            	// style 1 adds a right-aligned percent block.
            	legendBox.setText("<*block,valign=top*>{={sector}+1}.<*advanceTo=22*><*block,width=120*>{label}<*/*><*block,width=60,halign=right*>{percent}<*/*>%");
            	
            }
			else {
				legendBox.setText("<*block,valign=top*>{={sector}+1}.<*advanceTo=22*><*block,width=120*>{label}<*/*>");
			}
            
            chartImageArray = pieChart.makeChart2(2);			
		}
	}
	
	private void regendBox() {
		
	}
	
	private String createChartImageFile() {
		String filePath = AIScriptManager.aiProps.getProperties("pdfPath") + uniqueKey("yyyyMMddHHmmssSSS",9999) + ".jpg";
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(filePath);
			fileOutputStream.write(chartImageArray);
		} catch(Exception e) {
			// Any failure, including a null image when init drew nothing, returns an empty path.
			filePath = "";
		}
		finally {
			if(fileOutputStream!=null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch(Exception e) {}
			}
		}
		return filePath;
	}

	private String getBinaryImage() {
		chartImageString = new String(Base64.encodeBase64(chartImageArray));
		return chartImageString;
	}

	public String getChart() {
		if(returnType==0)
			return getBinaryImage();
		else if(returnType==1)
			return createChartImageFile();
		else
			return "";
	}
}
