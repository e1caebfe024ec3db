/*
 * Stand-in for the signing server at ETURL, loaded afresh for each url from server.json beside
 * this class: its accounts and sign tasks, and the certificate authority that issues the users'
 * certificates. It also stands in for the screens that show QR codes: the admin's registration
 * QR and the hospital's sign QR.
 */
package cn.org.bjca.signet.coss.api;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class CossServer {
    static final String UNSIGN = "UNSIGN";
    static final String FINISH = "FINISH";

    static final class Account {
        String msspID;
        String name;
        String activeCode;
    }

    static final class Task {
        String id;
        String msspID;
        String title;
        String description;
        String dataType;
        String data;
        String status;
        String signImgId;
        String createtime;
        String updatetime;
    }

    private List<Account> accounts;
    private List<Task> tasks;
    /**
     * The authority's key pair; Gson leaves it out, and load() makes it.
     */
    transient KeyPair authority;

    static CossServer load() {
        try (Reader reader = new InputStreamReader(CossServer.class.getResourceAsStream("server.json"),
                StandardCharsets.UTF_8)) {
            CossServer server = new Gson().fromJson(reader, CossServer.class);
            server.authority = CossCrypto.newKeyPair();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("签名服务数据加载失败", e);
        }
    }

    Account accountByCode(String activeCode) {
        for (Account account : accounts) {
            if (account.activeCode.equals(activeCode)) {
                return account;
            }
        }
        return null;
    }

    Account account(String msspID) {
        for (Account account : accounts) {
            if (account.msspID.equals(msspID)) {
                return account;
            }
        }
        return null;
    }

    Task task(String id) {
        for (Task task : tasks) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * The user's tasks of that status, oldest first.
     */
    List<Task> tasks(String msspID, String status) {
        List<Task> found = new ArrayList<>();
        for (Task task : tasks) {
            if (task.msspID.equals(msspID) && task.status.equals(status)) {
                found.add(task);
            }
        }
        found.sort(Comparator.comparing(task -> task.createtime));
        return found;
    }

    /**
     * The registration QR: the activation code of the first account not registered on the
     * device, or null when there is none to show.
     */
    String registrationQr(Set<String> registered) {
        for (Account account : accounts) {
            if (!registered.contains(account.msspID)) {
                return account.activeCode;
            }
        }
        return null;
    }

    /**
     * The sign QR: the id of the user's oldest unsigned task, or null when there is none.
     */
    String signQr(String msspID) {
        List<Task> unsigned = tasks(msspID, UNSIGN);
        return unsigned.isEmpty() ? null : unsigned.get(0).id;
    }
}
