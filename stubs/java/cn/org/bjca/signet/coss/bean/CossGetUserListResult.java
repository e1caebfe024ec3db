/*
 * Stand-in for the certificate-signing SDK: the users on this device, msspID to name.
 */
package cn.org.bjca.signet.coss.bean;

import java.util.HashMap;

public class CossGetUserListResult extends CossResultBase {
    private final HashMap<String, String> userListMap;

    public CossGetUserListResult(HashMap<String, String> userListMap) {
        this.userListMap = userListMap;
    }

    public HashMap<String, String> getUserListMap() {
        return userListMap;
    }
}
