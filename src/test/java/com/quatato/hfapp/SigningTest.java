/*
 * Exercises MainActivity's BJCAPluginApi channel: registration by activation code or by PIN
 * dialog, user lists and states, certificate info, paged task lists, single, batch and QR signing,
 * login and PIN change, the hand-drawn seal, and user settings and deletion. Every request goes
 * through the local call helper, which adds appId and an ETURL ending in the test method's name,
 * so each test uses a URL of its own. Most tests begin with registerDoctor, because the calls for
 * a user need a registered MMSPID. Calls that open a dialog reply only after DartSide's pin, sign
 * or cancel acts on it.
 */
package com.quatato.hfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.quatato.hfapp.example.DartSide;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

/**
 * The BJCAPluginApi channel through MainActivity, the certificate-signing SDK stand-in and its
 * server; each test has a server of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {
    private static final String DOCTOR = "MSSP0001";
    @Rule
    public final TestName name = new TestName();
    private DartSide dart;

    @Before
    public void start() {
        dart = new DartSide(System.out);
    }

    /**
     * A BJCAPluginApi call with appId and this test's ETURL.
     */
    private DartSide.Reply call(String method, Object... namesAndValues) {
        // Args.of returns a new mutable HashMap, so appId and ETURL can be added to it; any appId
        // or ETURL a caller passes is overwritten.
        Map<String, Object> args = Args.of(namesAndValues);
        args.put("appId", "app");
        // The test expects the network probe run before getUnSignList on this local URL to end in
        // ConnectException, as taskListsPageAndFilterByDate checks.
        args.put("ETURL", "http://127.0.0.1:1/" + name.getMethodName());
        return dart.call("BJCAPluginApi", method, args);
    }

    private void registerDoctor() {
        // Activation code 100001 with PIN 123456 registers the doctor, and the reply is the MMSPID
        // and the user's name joined by a colon.
        assertEquals(DOCTOR + ":张医生", call("getRegisteredByCode", "ACTIVE_CODE", "100001", "PIN", "123456").value);
    }

    private JSONObject list(String method, Object... namesAndValues) throws Exception {
        // Copies the arguments into an array two slots longer and appends the doctor's MMSPID, so
        // {PAGE_NUM, 1} becomes {PAGE_NUM, 1, MMSPID, MSSP0001}.
        Object[] args = Arrays.copyOf(namesAndValues, namesAndValues.length + 2);
        args[namesAndValues.length] = "MMSPID";
        args[namesAndValues.length + 1] = DOCTOR;
        // List replies are JSON text, parsed here into an object.
        return new JSONObject((String) call(method, args).value);
    }

    private static String ids(JSONObject page) throws Exception {
        // signList holds a JSON array as a string, so it is parsed a second time, and the IDs are
        // joined with commas in list order.
        JSONArray tasks = new JSONArray(page.getString("signList"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < tasks.length(); i++) {
            ids.append(i > 0 ? "," : "").append(tasks.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    private static ArrayList<String> taskIds(String... ids) {
        // BATCHSIGN goes over as an ArrayList, the list type Flutter's codec delivers.
        return new ArrayList<>(Arrays.asList(ids));
    }

    @Test
    public void registrationByCodeAndQrAddsUsersAndStates() {
        // An unknown activation code is named in the error message, an empty PIN answers
        // 0x81200003, and before any registration the user list is an empty map.
        assertTrue(call("getRegisteredByCode", "ACTIVE_CODE", "999999", "PIN", "1").message.contains("999999"));
        assertEquals("0x81200003", call("getRegisteredByCode", "ACTIVE_CODE", "100001", "PIN", "").code);
        assertEquals(Collections.emptyMap(), call("getUserList").value);
        registerDoctor();

        // getRegistered with no code waits on a PIN dialog. Cancelling it answers 0x81200006,
        // while PIN 2468 registers a second user, MSSP0002, after which the user list maps both
        // IDs to their names.
        DartSide.Reply cancelled = call("getRegistered");
        dart.cancel();
        assertEquals("0x81200006", cancelled.code);
        DartSide.Reply byQr = call("getRegistered");
        dart.pin("2468");
        assertEquals("SUCCESS:李护士:MSSP0002", byQr.value);
        assertEquals(Map.of(DOCTOR, "张医生", "MSSP0002", "李护士"), call("getUserList").value);

        // The first field of the state reply is a number: 1 for the registered doctor, 2 for
        // MSSP0003, which is not registered in this test, and 0 together with 0x81200002 for an
        // unknown ID.
        assertEquals("1,0x00000000,成功", call("getUserState", "MMSPID", DOCTOR).value);
        assertEquals("2,0x00000000,成功", call("getUserState", "MMSPID", "MSSP0003").value);
        assertTrue(((String) call("getUserState", "MMSPID", "NOBODY").value).startsWith("0,0x81200002,"));
    }

    @Test
    public void certInfoParsesTheUsersCertificate() throws Exception {
        registerDoctor();
        JSONObject info = new JSONObject((String) call("getCertInfo", "MMSPID", DOCTOR).value);
        // The certificate text comes back on a single line, and the common name in its parsed
        // subject is the registered name. An unknown user answers 0x81200002.
        assertFalse(info.getString("SM2_SIGN_CERT").contains("\n"));
        JSONObject parsed = info.getJSONObject("解析结果");
        assertFalse(parsed.has("错误"));
        assertEquals("张医生", parsed.getJSONObject("证书主题").getString("通用名称"));
        assertEquals("0x81200002", call("getCertInfo", "MMSPID", "NOBODY").code);
    }

    @Test
    public void taskListsPageAndFilterByDate() throws Exception {
        registerDoctor();
        // Five unsigned tasks at two per page make three pages, listed newest first: page 1 holds
        // TASK0005 and TASK0004, and page 3 holds only TASK0001.
        JSONObject first = list("getUnSignList", "PAGE_NUM", 1, "PAGE_SIZE", 2);
        assertEquals(5, first.getInt("totalNum"));
        assertEquals(3, first.getInt("totalPage"));
        assertEquals("TASK0005,TASK0004", ids(first));
        assertEquals("TASK0001", ids(list("getUnSignList", "PAGE_NUM", 3, "PAGE_SIZE", 2)));
        // A BEGIN_DATE and END_DATE range keeps only the three middle tasks, still newest first.
        assertEquals("TASK0004,TASK0003,TASK0002", ids(list("getUnSignList", "PAGE_NUM", 1,
                "BEGIN_DATE", "2026-12-02", "END_DATE", "2026-12-08")));
        // Three tasks start out finished, so page 2 at size 2 holds only the third, TASK0006.
        JSONObject finished = list("getFinshList", "PAGE_NUM", 2, "PAGE_SIZE", 2);
        assertEquals(3, finished.getInt("totalNum"));
        assertEquals("TASK0006", ids(finished));
        // With no paging arguments, both list calls answer the empty-parameter message.
        assertEquals("参数为空", call("getUnSignList", "MMSPID", DOCTOR).message);
        assertEquals("参数为空", call("getFinshList", "MMSPID", DOCTOR).message);
        // A list call also logs an SDK pre-check of the user list and an APK diagnostic before the
        // call itself.
        assertTrue(dart.logs.contains("【SDK预检查】cossGetUserList errCode=0x00000000, errMsg=成功, userCount=1"));
        assertTrue(dart.logs.stream().anyMatch(log -> log.startsWith("【APK诊断-getUnSignList调用前】pkg=com.quatato.hfapp")));
        String probe = "【网络诊断-getUnSignList调用前】url=http://127.0.0.1:1/taskListsPageAndFilterByDate, error=ConnectException";
        // The network probe can log after the reply has come, so the loop pumps the looper up to
        // 50 times for 100 ms each, five seconds in all, until that log arrives.
        for (int i = 0; i < 50 && dart.logs.stream().noneMatch(log -> log.startsWith(probe)); i++) {
            dart.idle(100);
        }
        assertTrue(dart.logs.stream().anyMatch(log -> log.startsWith(probe)));
    }

    @Test
    public void singleSignSignsTheTaskAndMovesItToFinished() throws Exception {
        registerDoctor();
        // Given a PIN, singleSign replies with four fields split on ||: SUCCESS, the Base64
        // signature, the task ID and the Base64 certificate.
        String[] signed = ((String) call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0001", "PIN", "123456").value).split("\\|\\|");
        assertEquals("SUCCESS", signed[0]);
        assertEquals("TASK0001", signed[2]);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(signed[3])));
        // The signature must verify as SM3withSM2 under the certificate's public key over the
        // task's title, description and time joined by |, so the signed text has to be that exact
        // string.
        Signature verifier = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        verifier.initVerify(cert.getPublicKey());
        verifier.update("入院记录|患者赵一 入院记录签署|2026-12-01 09:10:00".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed[1])));

        // Without a PIN the call opens the PIN dialog and logs that it did so. After these two
        // signings, TASK0001 and TASK0002 leave the unsigned list and the finished count rises
        // from three to five.
        DartSide.Reply byDialog = call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0002");
        dart.pin("123456");
        assertTrue(((String) byDialog.value).startsWith("SUCCESS||"));
        assertTrue(dart.logs.contains("【singleSign】pin为空，调用 SignetCossApi cossSign(弹框输入密码)"));
        assertEquals("TASK0005,TASK0004,TASK0003", ids(list("getUnSignList", "PAGE_NUM", 1)));
        assertEquals(5, list("getFinshList", "PAGE_NUM", 1).getInt("totalNum"));

        // A wrong PIN answers 0x81200003, signing an already signed task or an unknown task
        // answers 0x81200005, and an empty SIGN_ID answers a message.
        assertEquals("0x81200003", call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0003", "PIN", "000000").code);
        assertEquals("0x81200005", call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0001", "PIN", "123456").code);
        assertEquals("0x81200005", call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0009", "PIN", "123456").code);
        assertEquals("签名任务ID为空", call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "").message);
    }

    @Test
    public void batchAndQrSigning() {
        registerDoctor();
        // The first batch signs two unsigned tasks and replies true. The second batch includes
        // TASK0003, which was signed just before, and replies false.
        assertEquals(true, call("batchSign", "MMSPID", DOCTOR, "PIN", "123456",
                "BATCHSIGN", taskIds("TASK0002", "TASK0003")).value);
        assertEquals(false, call("batchSign", "MMSPID", DOCTOR, "PIN", "123456",
                "BATCHSIGN", taskIds("TASK0004", "TASK0003")).value);
        // A wrong PIN fails the batch with 0x81200003, and leaving out the BATCHSIGN list answers
        // the empty-list message.
        assertEquals("0x81200003", call("batchSign", "MMSPID", DOCTOR, "PIN", "1", "BATCHSIGN", taskIds("TASK0005")).code);
        assertEquals("列表为空", call("batchSign", "MMSPID", DOCTOR, "PIN", "123456").message);

        // Successive qrSignWithPin calls sign TASK0001 and then TASK0005, and the third call
        // answers 0x81200007.
        assertEquals("TASK0001", ((String) call("qrSignWithPin", "MMSPID", DOCTOR, "PIN", "123456").value).split("\\|\\|")[2]);
        assertEquals("TASK0005", ((String) call("qrSignWithPin", "MMSPID", DOCTOR, "PIN", "123456").value).split("\\|\\|")[2]);
        assertEquals("0x81200007", call("qrSignWithPin", "MMSPID", DOCTOR, "PIN", "123456").code);
    }

    @Test
    public void loginAndChangePwdCheckThePin() {
        registerDoctor();
        // login opens the PIN dialog and replies with the typed PIN when it matches, and with
        // 0x81200003 when it does not.
        DartSide.Reply login = call("login", "MMSPID", DOCTOR);
        dart.pin("123456");
        assertEquals("123456", login.value);
        DartSide.Reply wrong = call("login", "MMSPID", DOCTOR);
        dart.pin("111111");
        assertEquals("0x81200003", wrong.code);

        // changePwd checks the old PIN before anything else. Once the PIN is changed, singleSign
        // refuses the old PIN and accepts the new one.
        assertEquals("0x81200003", call("changePwd", "MMSPID", DOCTOR, "old_pwd", "000000", "new_pwd", "654321").code);
        assertEquals("SUCCESS", call("changePwd", "MMSPID", DOCTOR, "old_pwd", "123456", "new_pwd", "654321").value);
        assertEquals("0x81200003", call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0001", "PIN", "123456").code);
        assertTrue(((String) call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0001", "PIN", "654321").value).startsWith("SUCCESS"));
    }

    @Test
    public void setSealKeepsTheImageForGetSignPicAndSignedTasks() throws Exception {
        registerDoctor();
        // Before any seal is set the image is an empty string, and a cancelled setSeal also
        // replies with an empty image.
        assertEquals("", new JSONObject((String) call("getSignPic", "MMSPID", DOCTOR).value).getString("signImageSrc"));
        DartSide.Reply cancelled = call("setSeal", "MMSPID", DOCTOR);
        dart.cancel();
        assertEquals("", new JSONObject((String) cancelled.value).getString("signImageSrc"));
        DartSide.Reply seal = call("setSeal", "MMSPID", DOCTOR);
        dart.sign();
        String image = new JSONObject((String) seal.value).getString("signImageSrc");
        byte[] png = Base64.getDecoder().decode(image);
        Bitmap drawn = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The stroke from DartSide.sign starts at (10,10), so that pixel is black while the
        // bottom-right corner stays transparent. getSignPic then returns the very same Base64
        // image.
        assertEquals(Color.BLACK, drawn.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() - 1));
        assertEquals(image, new JSONObject((String) call("getSignPic", "MMSPID", DOCTOR).value).getString("signImageSrc"));

        // A task signed after setSeal carries a signImgId in the finished list, and getSignPic
        // with that ID gives back the seal image.
        call("singleSign", "MMSPID", DOCTOR, "SIGN_ID", "TASK0001", "PIN", "123456");
        JSONObject task = new JSONArray(list("getFinshList", "PAGE_NUM", 1, "BEGIN_DATE", "2026-12-01").getString("signList")).getJSONObject(0);
        assertEquals("TASK0001", task.getString("id"));
        assertEquals(image, new JSONObject((String) call("getSignPic", "MMSPID", DOCTOR,
                "signImgId", task.getString("signImgId")).value).getString("signImageSrc"));
    }

    @Test
    public void fingerAutoSignTimeAndDelCertificate() {
        registerDoctor();
        // The finger and auto-sign-time settings succeed for the registered user and answer
        // 0x81200002 for an unknown one.
        assertEquals("开启指纹成功", call("openFinger", "MMSPID", DOCTOR).value);
        assertEquals("关闭指纹成功", call("closeFinger", "MMSPID", DOCTOR).value);
        assertEquals("SUCCESS", call("setAutoSignTime", "MMSPID", DOCTOR, "AUTO_SIGN_TIME", 30).value);
        assertEquals("0x81200002", call("openFinger", "MMSPID", "NOBODY").code);
        assertEquals("0x81200002", call("closeFinger", "MMSPID", "NOBODY").code);
        assertEquals("0x81200002", call("setAutoSignTime", "MMSPID", "NOBODY", "AUTO_SIGN_TIME", 30).code);

        // Deleting the certificate removes the user, so the user list is empty again and a second
        // delete answers 0x81200002.
        assertEquals("删除用户证书成功!", call("delCertificate", "MMSPID", DOCTOR).value);
        assertEquals(Collections.emptyMap(), call("getUserList").value);
        assertEquals("0x81200002", call("delCertificate", "MMSPID", DOCTOR).code);
    }
}
