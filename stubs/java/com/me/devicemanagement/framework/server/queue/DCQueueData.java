// Stand-in of the host server framework: one item posted to a queue.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {

    public Long postTime;
    public int queueDataType;
    public Object queueData;
    public String fileName;
    public Long customerID;
    public Long resourceId;
    public String operationValue;
    public boolean isAgentQueue;
    public String servletContextPath;
    public String requestURI;
    public String contentType;

    @Override
    public String toString() {
        return "DCQueueData[type=" + queueDataType + ", file=" + fileName + ", customer=" + customerID + "]";
    }
}
