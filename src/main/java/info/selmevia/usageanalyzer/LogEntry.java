/*
 * Holds one row of the log table, filled setter by setter in getAllLogs. Only tag, message and
 * createDate have getters; other classes in the package read the remaining fields directly.
 */
package info.selmevia.usageanalyzer;

public class LogEntry {

    /**
     * Copy of the row's idpk key.
     */
    int logId;

    String code;
    String name;
    String tag;
    String message;
    long typeNum;

    String createDate;
    String modifyDate;

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setTypeNum(long typeNum) {
        this.typeNum = typeNum;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }
}
