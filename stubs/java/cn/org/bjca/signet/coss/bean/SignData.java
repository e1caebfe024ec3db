/*
 * Stand-in for the certificate-signing SDK: one sign task as a task list shows it.
 */
package cn.org.bjca.signet.coss.bean;

public class SignData {
    private final String id;
    private final String status;
    private final String title;
    private final String description;
    private final String dataType;
    private final String signImgId;
    private final String createtime;
    private final String updatetime;

    public SignData(String id, String status, String title, String description, String dataType,
                    String signImgId, String createtime, String updatetime) {
        this.id = id;
        this.status = status;
        this.title = title;
        this.description = description;
        this.dataType = dataType;
        this.signImgId = signImgId;
        this.createtime = createtime;
        this.updatetime = updatetime;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDataType() {
        return dataType;
    }

    public String getSignImgId() {
        return signImgId;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }
}
