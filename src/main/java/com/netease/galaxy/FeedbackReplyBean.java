package com.netease.galaxy;

import java.util.Date;

/**
 * One reply to a feedback: the feedback id, the reply text and when it was written.
 */
public class FeedbackReplyBean {
    private String fid;
    private String content;
    private Date time;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
