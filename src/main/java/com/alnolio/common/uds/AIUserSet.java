/*
 * Data source that returns one XML string given at construction: the constructor keeps data[0],
 * which must be a String, and fetchData copies it into the inherited userData, which getXmlData
 * returns.
 */
package com.alnolio.common.uds;

import com.activeintra.util.uds.AIDataSource;

public class AIUserSet extends AIDataSource {
    private String[] args;
    private String strXmlData = "";

    public AIUserSet(int dataSetType, String[] sqlParam, int paramCnt, Object[] data) {
        super(dataSetType, sqlParam, paramCnt, data);
        this.strXmlData = (String) data[0];
    }

    public boolean init(String[] args) {
        this.args = args;
        return true;
    }

    public boolean fetchData() {
        this.treatDefSet();

        return true;
    }

    private void treatDefSet() {
        this.userData = this.strXmlData;
    }

    public String getXmlData() {
        return this.userData;
    }
}
