/*
 * Stand-in for the certificate-signing SDK's entry point: the device's store of registered users
 * (PIN, key pair and certificate, fingerprint flag, auto-sign time, sign images) in front of the
 * signing server stand-in for its url. Callbacks answer on the calling thread, or when the user
 * answers the SDK's PIN dialog or sign pad. The fingerprint sensor is a device: no prompt is shown.
 */
package cn.org.bjca.signet.coss.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import cn.org.bjca.anysign.android.api.core.SignPadDialog;
import cn.org.bjca.signet.coss.bean.CossBatchSignResult;
import cn.org.bjca.signet.coss.bean.CossClearCertResult;
import cn.org.bjca.signet.coss.bean.CossGetCertResult;
import cn.org.bjca.signet.coss.bean.CossGetSignListResult;
import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;
import cn.org.bjca.signet.coss.bean.CossGetUserListResult;
import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.bean.CossSignResult;
import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;
import cn.org.bjca.signet.coss.bean.SignData;
import cn.org.bjca.signet.coss.bean.SignListInfo;
import cn.org.bjca.signet.coss.bean.SignatureInfo;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.enums.CossSetFingerType;
import cn.org.bjca.signet.coss.enums.SetSignImgType;
import cn.org.bjca.signet.coss.interfaces.CossBatchSignCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetCertCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetSignPicCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetSignatureTaskListCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetUserStateCallBack;
import cn.org.bjca.signet.coss.interfaces.CossModifyPinCallBack;
import cn.org.bjca.signet.coss.interfaces.CossReqCertCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetAutoSignTimeCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetFingerCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSignCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSignPinCallBack;
import cn.org.bjca.signet.coss.interfaces.CossUploadSignatureImageCallBack;

public class SignetCossApi {
    static final String ERR_ACTIVE_CODE = "0x81200001";
    static final String ERR_USER = "0x81200002";
    static final String ERR_PIN = "0x81200003";
    static final String ERR_TASK = "0x81200004";
    static final String ERR_TASK_STATE = "0x81200005";
    static final String ERR_CANCEL = "0x81200006";
    static final String ERR_NO_QR = "0x81200007";
    static final String ERR_NO_IMAGE = "0x81200008";
    static final String ERR_SDK = "0x81200009";
    /**
     * certState of a user whose certificate is on this device.
     */
    static final String CERT_VALID = "1";
    /**
     * userStateCode: registered on this device, an account not registered here, unknown.
     */
    static final String STATE_REGISTERED = "1";
    static final String STATE_NOT_REGISTERED = "2";
    static final String STATE_UNKNOWN = "0";

    private static final String SUCCESS = new CossResultBase().getErrCode();
    private static final Map<String, SignetCossApi> INSTANCES = new HashMap<>();

    private final CossServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private int showPrivacyMode;

    /**
     * A user registered on this device.
     */
    private static final class User {
        final String msspID;
        final String name;
        final KeyPair keys;
        final byte[] cert;
        final Map<String, String> images = new HashMap<>();
        String pin;
        String currentImgId;
        boolean finger;
        int autoSignTime;

        User(String msspID, String name, String pin, KeyPair keys, byte[] cert) {
            this.msspID = msspID;
            this.name = name;
            this.pin = pin;
            this.keys = keys;
            this.cert = cert;
        }
    }

    private SignetCossApi() {
        server = CossServer.load();
    }

    public static synchronized SignetCossApi getCossApiInstance(String appId, String url) {
        return INSTANCES.computeIfAbsent(appId + "\n" + url, key -> new SignetCossApi());
    }

    public void setShowPrivacyMode(Context context, int mode) {
        showPrivacyMode = mode;
    }

    public CossGetUserListResult cossGetUserList(Context context) {
        HashMap<String, String> userList = new HashMap<>();
        for (User user : users.values()) {
            userList.put(user.msspID, user.name);
        }
        return new CossGetUserListResult(userList);
    }

    public void cossReqCertWithPin(Context context, String activeCode, String pin, CossReqCertCallBack callBack) {
        callBack.onCossReqCert(register(activeCode, pin));
    }

    /**
     * Reads the registration QR, then asks the new PIN in the PIN dialog.
     */
    public void cossQrReqCert(Context context, CossReqCertCallBack callBack) {
        String activeCode = server.registrationQr(users.keySet());
        if (activeCode == null) {
            callBack.onCossReqCert(fail(new CossReqCertResult(null, null, null), ERR_NO_QR, "未扫描到注册二维码"));
            return;
        }
        PinDialog.show(context, "请设置PIN码", pin -> callBack.onCossReqCert(pin == null
                ? fail(new CossReqCertResult(null, null, null), ERR_CANCEL, "用户取消输入PIN码")
                : register(activeCode, pin)));
    }

    public void cossGetUserState(Context context, String msspID, CossGetUserStateCallBack callBack) {
        if (users.containsKey(msspID)) {
            callBack.onGetUserState(new CossGetUserStateResult(STATE_REGISTERED));
        } else if (server.account(msspID) != null) {
            callBack.onGetUserState(new CossGetUserStateResult(STATE_NOT_REGISTERED));
        } else {
            callBack.onGetUserState(fail(new CossGetUserStateResult(STATE_UNKNOWN), ERR_USER, unknownUser(msspID)));
        }
    }

    public void cossGetCert(Context context, String msspID, CertType certType, CossGetCertCallBack callBack) {
        CossGetCertResult failed = new CossGetCertResult(null);
        User user = checkUser(failed, msspID);
        if (user == null) {
            callBack.onGetCert(failed);
            return;
        }
        HashMap<CertType, String> certMap = new HashMap<>();
        certMap.put(CertType.SM2_SIGN_CERT, base64(user.cert));
        callBack.onGetCert(new CossGetCertResult(certMap));
    }

    public CossClearCertResult cossClearCert(Context context, String msspID, CertType certType) {
        if (users.remove(msspID) == null) {
            return fail(new CossClearCertResult(), ERR_USER, unknownUser(msspID));
        }
        return new CossClearCertResult();
    }

    public void cossModifyPin(Context context, String msspID, String oldPin, String newPin, CossModifyPinCallBack callBack) {
        CossModifyPinResult result = new CossModifyPinResult();
        User user = checkUser(result, msspID, oldPin);
        if (user != null && (newPin == null || newPin.isEmpty())) {
            fail(result, ERR_PIN, "新PIN码不能为空");
        } else if (user != null) {
            user.pin = newPin;
        }
        callBack.onModifyPinResult(result);
    }

    /**
     * Asks the PIN in the PIN dialog, checks it and answers it.
     */
    public void cossSignChallengePinBackPin(Context context, String msspID, String challenge, CossSignPinCallBack callBack) {
        askPin(context, msspID, new CossSignPinResult(null), pin -> {
            CossSignPinResult result = new CossSignPinResult(pin);
            checkUser(result, msspID, pin);
            callBack.onCossSignPin(result);
        }, callBack::onCossSignPin);
    }

    public void cossSignWithPin(Context context, String msspID, String signId, String pin, CossSignCallBack callBack) {
        CossSignResult failed = new CossSignResult(null, signId, null);
        User user = checkUser(failed, msspID, pin);
        callBack.onCossSign(user == null ? failed : signTask(user, signId));
    }

    /**
     * Asks the PIN in the PIN dialog first, then signs as cossSignWithPin.
     */
    public void cossSign(Context context, String msspID, String signId, CossSignCallBack callBack) {
        askPin(context, msspID, new CossSignResult(null, signId, null),
                pin -> cossSignWithPin(context, msspID, signId, pin, callBack), callBack::onCossSign);
    }

    /**
     * Checks the PIN once, then signs each task; one SignatureInfo per id.
     */
    public void cossBatchSign(Context context, String msspID, String pin, List<?> signIds, CossBatchSignCallBack callBack) {
        CossBatchSignResult failed = new CossBatchSignResult(Collections.emptyList());
        User user = checkUser(failed, msspID, pin);
        if (user == null) {
            callBack.onCossBatchSignResult(failed);
            return;
        }
        List<SignatureInfo> signatureList = new ArrayList<>();
        for (Object signId : signIds) {
            CossSignResult signed = signTask(user, String.valueOf(signId));
            signatureList.add(new SignatureInfo(SUCCESS.equals(signed.getErrCode()) ? "SUCCESS" : signed.getErrMsg()));
        }
        callBack.onCossBatchSignResult(new CossBatchSignResult(signatureList));
    }

    /**
     * Reads the sign QR, the user's oldest unsigned task, and signs it as cossSignWithPin.
     */
    public void cossQrSignWithPin(Context context, String msspID, String pin, CossSignCallBack callBack) {
        String signId = server.signQr(msspID);
        if (signId == null) {
            callBack.onCossSign(fail(new CossSignResult(null, null, null), ERR_NO_QR, "未扫描到签名二维码"));
            return;
        }
        cossSignWithPin(context, msspID, signId, pin, callBack);
    }

    /**
     * The user's tasks of the list's type, created within beginDate..endDate where given, newest
     * first, page pageNum (from 1) of pageSize (10 when null).
     */
    public void cossGetSignList(Context context, String msspID, SignListInfo info, CossGetSignatureTaskListCallBack callBack) {
        CossGetSignListResult failed = new CossGetSignListResult(info.getPageNum(), info.getPageSize(), 0, 0, 0, null, null);
        if (checkUser(failed, msspID) == null) {
            callBack.onGetSignatureTaskList(failed);
            return;
        }
        List<CossServer.Task> matching = new ArrayList<>();
        for (CossServer.Task task : server.tasks(msspID, info.getSignListType().name())) {
            String begin = info.getBeginDate();
            String end = info.getEndDate();
            if ((begin == null || begin.isEmpty() || task.createtime.compareTo(begin) >= 0)
                    && (end == null || end.isEmpty()
                    || task.createtime.substring(0, Math.min(end.length(), task.createtime.length())).compareTo(end) <= 0)) {
                matching.add(0, task);
            }
        }
        int pageNum = info.getPageNum();
        int pageSize = info.getPageSize() != null ? info.getPageSize() : 10;
        List<SignData> page = new ArrayList<>();
        for (int i = Math.max(0, (pageNum - 1) * pageSize); i < matching.size() && page.size() < pageSize; i++) {
            CossServer.Task task = matching.get(i);
            page.add(new SignData(task.id, task.status, task.title, task.description, task.dataType,
                    task.signImgId, task.createtime, task.updatetime));
        }
        int totalPage = (matching.size() + pageSize - 1) / pageSize;
        callBack.onGetSignatureTaskList(new CossGetSignListResult(pageNum, pageSize, page.size(), matching.size(),
                totalPage, CERT_VALID, page));
    }

    /**
     * Shows the handwriting pad; confirmed, its PNG becomes the user's current sign image under a
     * new signImgId.
     */
    public void cossSetSignatureImage(Context context, String msspID, SetSignImgType type, CossUploadSignatureImageCallBack callBack) {
        CossUploadSignatureResult failed = new CossUploadSignatureResult(null);
        User user = checkUser(failed, msspID);
        if (user == null) {
            callBack.onUploadSignatureImage(failed);
            return;
        }
        new SignPadDialog(context, "请" + user.name + "签名", 1, 1 + user.name.length(), 600, 300, Color.BLACK, 10,
                new SignPadDialog.Listener() {
                    @Override
                    public void onConfirm(Bitmap signature) {
                        String image = base64(SignPadDialog.png(signature));
                        user.currentImgId = UUID.randomUUID().toString();
                        user.images.put(user.currentImgId, image);
                        callBack.onUploadSignatureImage(new CossUploadSignatureResult(image));
                    }

                    @Override
                    public void onCancel() {
                        onDismiss();
                    }

                    @Override
                    public void onDismiss() {
                        callBack.onUploadSignatureImage(fail(new CossUploadSignatureResult(null), ERR_CANCEL, "用户取消签名"));
                    }
                }).show();
    }

    /**
     * The sign image of that id, or the user's current one when the id is empty.
     */
    public void cossGetSignPic(Context context, String msspID, String signImgId, CossGetSignPicCallBack callBack) {
        CossGetSignPicResult failed = new CossGetSignPicResult(null);
        User user = checkUser(failed, msspID);
        if (user == null) {
            callBack.onCossGetSignPicResult(failed);
            return;
        }
        String id = signImgId == null || signImgId.isEmpty() ? user.currentImgId : signImgId;
        String image = id != null ? user.images.get(id) : null;
        callBack.onCossGetSignPicResult(image != null ? new CossGetSignPicResult(image)
                : fail(failed, ERR_NO_IMAGE, "签名图片不存在: " + signImgId));
    }

    public void cossSetFinger(Context context, String msspID, CossSetFingerType type, CossSetFingerCallBack callBack) {
        CossResultBase result = new CossResultBase();
        User user = checkUser(result, msspID);
        if (user != null) {
            user.finger = type == CossSetFingerType.ENABLE_FINGER;
        }
        callBack.onSetFinger(result);
    }

    public void cossSetAutoSignTime(Context context, String msspID, int time, CossSetAutoSignTimeCallBack callBack) {
        CossResultBase result = new CossResultBase();
        User user = checkUser(result, msspID);
        if (user != null) {
            user.autoSignTime = time;
        }
        callBack.onCossSetAutoSignTimeResult(result);
    }

    /**
     * Registers the account of that activation code on this device with a new key pair and
     * certificate.
     */
    private CossReqCertResult register(String activeCode, String pin) {
        CossServer.Account account = server.accountByCode(activeCode);
        if (account == null) {
            return fail(new CossReqCertResult(null, null, null), ERR_ACTIVE_CODE, "激活码无效: " + activeCode);
        }
        if (pin == null || pin.isEmpty()) {
            return fail(new CossReqCertResult(null, null, null), ERR_PIN, "PIN码不能为空");
        }
        try {
            KeyPair keys = CossCrypto.newKeyPair();
            byte[] cert = CossCrypto.issue(server.authority, account.name, keys.getPublic());
            users.put(account.msspID, new User(account.msspID, account.name, pin, keys, cert));
            return new CossReqCertResult(account.msspID, account.name, CERT_VALID);
        } catch (Exception e) {
            return fail(new CossReqCertResult(null, null, null), ERR_SDK, "证书生成失败: " + e.getMessage());
        }
    }

    /**
     * Signs the task's data with the user's key and marks it finished with the user's current
     * sign image.
     */
    private CossSignResult signTask(User user, String signId) {
        CossSignResult failed = new CossSignResult(null, signId, null);
        CossServer.Task task = server.task(signId);
        if (task == null) {
            return fail(failed, ERR_TASK, "签名任务不存在: " + signId);
        }
        if (!task.msspID.equals(user.msspID) || !CossServer.UNSIGN.equals(task.status)) {
            return fail(failed, ERR_TASK_STATE, "签名任务不属于该用户或已签署: " + signId);
        }
        try {
            String signature = base64(CossCrypto.sign(user.keys.getPrivate(), task.data.getBytes(StandardCharsets.UTF_8)));
            task.status = CossServer.FINISH;
            task.updatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            task.signImgId = user.currentImgId;
            return new CossSignResult(signature, signId, base64(user.cert));
        } catch (Exception e) {
            return fail(failed, ERR_SDK, "签名失败: " + e.getMessage());
        }
    }

    /**
     * The registered user, or null with the result failed.
     */
    private User checkUser(CossResultBase result, String msspID) {
        User user = users.get(msspID);
        if (user == null) {
            fail(result, ERR_USER, unknownUser(msspID));
        }
        return user;
    }

    /**
     * The registered user whose PIN this is, or null with the result failed.
     */
    private User checkUser(CossResultBase result, String msspID, String pin) {
        User user = checkUser(result, msspID);
        if (user != null && !user.pin.equals(pin)) {
            fail(result, ERR_PIN, "PIN码错误");
            return null;
        }
        return user;
    }

    /**
     * Shows the PIN dialog for a registered user; an unknown user or a cancel answers failed.
     */
    private <T extends CossResultBase> void askPin(Context context, String msspID, T failed, PinDialog.Listener onPin,
                                                   Consumer<T> onFail) {
        if (!users.containsKey(msspID)) {
            onFail.accept(fail(failed, ERR_USER, unknownUser(msspID)));
            return;
        }
        PinDialog.show(context, "请输入PIN码", pin -> {
            if (pin == null) {
                onFail.accept(fail(failed, ERR_CANCEL, "用户取消输入PIN码"));
            } else {
                onPin.onPin(pin);
            }
        });
    }

    private static <T extends CossResultBase> T fail(T result, String errCode, String errMsg) {
        result.setError(errCode, errMsg);
        return result;
    }

    private static String unknownUser(String msspID) {
        return "用户不存在: " + msspID;
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
