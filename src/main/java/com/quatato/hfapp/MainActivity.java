/*
 * Connects the Flutter side to two native signing SDKs through method channels.
 * configureFlutterEngine registers four handlers on the engine's messenger: a launcher channel,
 * the CHANNEL handler for certificate, signing and task-list calls on SignetCossApi, and the
 * PatientSignApi handler for a handwritten-signature flow on SealSignAPI; it also creates
 * debugLogChannel for one-way log lines. CHANNEL calls read shared arguments, get a SignetCossApi
 * instance from appId and ETURL, and turn its result into a string, JSON text or a Flutter error.
 * Patient calls share patientSignApi: initSealApi creates it, and the other handlers refuse to run
 * while it is null. The pending dialog reply is parked in patientSignResult until the first
 * listener callback answers it.
 */
package com.quatato.hfapp;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.org.bjca.anysign.android.api.Interface.OnSealSignResultListener;
import cn.org.bjca.anysign.android.api.core.SealSignAPI;
import cn.org.bjca.anysign.android.api.core.SealSignObj;
import cn.org.bjca.anysign.android.api.core.Signer;
import cn.org.bjca.anysign.android.api.core.domain.AnySignBuild;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.SealSignResult;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;
import cn.org.bjca.signet.coss.api.SignetCossApi;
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
import cn.org.bjca.signet.coss.enums.SignListType;
import cn.org.bjca.signet.coss.interfaces.CossBatchSignCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetCertCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetSignPicCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetSignatureTaskListCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetUserStateCallBack;
import cn.org.bjca.signet.coss.interfaces.CossModifyPinCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetAutoSignTimeCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetFingerCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSignCallBack;
import cn.org.bjca.signet.coss.interfaces.CossUploadSignatureImageCallBack;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds both the Flutter UI and all native handlers. The fields below are shared by
 * every handler, and the handlers all run on the Android main thread, so the patient fields are
 * read and written without locking.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Each channel name must equal, character for character, the name the Dart side opens. If it
     * differs, calls from Dart find no handler.
     */
    private final String CHANNEL = "BJCAPluginApi";
    private final String PATIENT_SIGN_CHANNEL = "PatientSignApi";
    /**
     * Channel used only in the native-to-Dart direction, through sendLogToFlutter's
     * invokeMethod("logFromNative", ...).
     */
    private final String DEBUG_LOG_CHANNEL = "com.quatato.zxsign/debug_log";
    /**
     * Assigned to AnySignBuild.Default_Cert_EncAlg in step 1 of handlePatientInitSealApi, before
     * the SealSignAPI object is created.
     */
    private static final String encAlg = "RSA";
    /**
     * Compared with equalsIgnoreCase against the errCode of the SignetCossApi results, so
     * "0X00000000" also counts as success. A null errCode makes the comparison throw, except in
     * getSignPic and changePwd, which guard it first.
     */
    private final String successCode = "0x00000000";
    /**
     * Success payload for every patient-channel handler. It is sent to Dart as the string "10001",
     * not as a number.
     */
    private static final String PATIENT_SUCCESS_CODE = "10001";
    /**
     * Copied verbatim into each buildRuntimeDiagnostics line as the marker= field, so log lines
     * can be matched to this build.
     */
    private static final String RELEASE_DIAGNOSTIC_MARKER = "release-check-20260416-1158";
    /**
     * Milliseconds allowed between two back presses. It is compared with differences of
     * SystemClock.elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private static final int EXIT_INTERVAL = 2000;
    /**
     * Starts at 0, so the first press gives elapsedRealtime minus 0. That value is at least 2000
     * unless the device booted less than two seconds ago, so the first press normally shows the
     * toast.
     */
    private long mBackPressedTime = 0;
    /**
     * Null until initSealApi constructs it, and set back to null by resetSealApi. addSigner,
     * getSignSealApi, isReadyToUpload, getSignData and addEvidence all answer API_NOT_INIT while
     * it is null.
     */
    private SealSignAPI patientSignApi;
    /**
     * Reply waiting for the signature dialog's outcome. Each path that answers it then sets it to
     * null, so a second callback finds null and only logs.
     */
    private MethodChannel.Result patientSignResult;
    /**
     * Holds the int return code of the most recent SealSignAPI call, where 0 means success. It is
     * shared across handlers, so its value always comes from whichever call ran last.
     */
    private int patientApiResult = 0;  //patientSignApi 返回结果的标识变量
    /**
     * Set at the start of configureFlutterEngine. Until then sendLogToFlutter drops messages
     * silently.
     */
    private MethodChannel debugLogChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because setTaskDescription needs an initialised activity.
        super.onCreate(savedInstanceState);
        setTaskDescriptionLabel();
    }

    /**
     * Builds the recent-apps entry from the label "智信签名" and the launcher icon. If decoding the
     * icon throws or returns null, the label is used alone. The outer catch keeps any failure from
     * escaping onCreate or onResume.
     */
    private void setTaskDescriptionLabel() {
        try {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ActivityManager.TaskDescription taskDescription;
            if (bitmap != null) {
                taskDescription = new ActivityManager.TaskDescription("智信签名", bitmap);
            } else {
                taskDescription = new ActivityManager.TaskDescription("智信签名");
            }
            setTaskDescription(taskDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on every resume, not only at creation, so the task entry keeps this label
        // and icon after the app returns to the foreground.
        setTaskDescriptionLabel();
    }

    /**
     * 发送日志到Flutter端
     */
    private void sendLogToFlutter(String log) {
        // Messages are dropped while the channel is not yet created. Posting to the main looper is
        // needed because callers include background threads (network diagnostics and the
        // getUnSignList worker), and Flutter channels must be invoked on the platform thread.
        if (debugLogChannel != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                debugLogChannel.invokeMethod("logFromNative", log);
            });
        }
    }

    /**
     * Turns each byte into two uppercase hex digits. Formatting a Byte with %02X treats it as
     * unsigned, so -1 becomes "FF" and 10 becomes "0A"; a 20-byte SHA-1 digest gives 40
     * characters. Locale.US keeps the digits ASCII on every device locale.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02X", b));
        }
        return builder.toString();
    }

    /**
     * Returns the SHA-1 of the first signing certificate as hex, or a sentinel string instead of
     * throwing, so the diagnostics line can always be built. On API 28 and later it reads
     * SigningInfo; earlier versions use the older GET_SIGNATURES field.
     */
    private String getCurrentSignatureSha1() {
        try {
            PackageManager packageManager = getPackageManager();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                );
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    // With several signers the APK's current signer set is used; otherwise the
                    // signing certificate history is used. Either way, only element 0 is hashed
                    // below.
                    signatures = signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners()
                            : signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
                signatures = packageInfo.signatures;
            }
            // A missing or empty array gives "SIGNATURE_EMPTY"; exceptions give "SIGNATURE_ERROR:"
            // followed by the exception message.
            if (signatures == null || signatures.length == 0) {
                return "SIGNATURE_EMPTY";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(signatures[0].toByteArray());
            return bytesToHex(digest.digest());
        } catch (Exception e) {
            return "SIGNATURE_ERROR:" + e.getMessage();
        }
    }

    /**
     * Builds one comma-separated key=value line: package, version name and code, marker, debug
     * flag, device maker and model, and signature hash. Any failure becomes a single
     * "diagnostics_error=..." string, so callers always receive text.
     */
    private String buildRuntimeDiagnostics() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28. Older systems fall back to the int
            // versionCode field, which is widened to long.
            long versionCode = Build.VERSION.SDK_INT >= 28
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            return "pkg=" + getPackageName()
                    + ", versionName=" + packageInfo.versionName
                    + ", versionCode=" + versionCode
                    + ", marker=" + RELEASE_DIAGNOSTIC_MARKER
                    + ", debug=" + BuildConfig.DEBUG
                    + ", manufacturer=" + Build.MANUFACTURER
                    + ", model=" + Build.MODEL
                    + ", signatureSha1=" + getCurrentSignatureSha1();
        } catch (Exception e) {
            return "diagnostics_error=" + e.getMessage();
        }
    }

    /**
     * Prefixes the line with the stage name and sends the same text to three places: the Flutter
     * debug channel, stdout and Logcat at error level.
     */
    private void logRuntimeDiagnostics(String stage) {
        String diagnostics = "【APK诊断-" + stage + "】" + buildRuntimeDiagnostics();
        sendLogToFlutter(diagnostics);
        System.out.println(diagnostics);
        Log.e("MainActivity", diagnostics);
    }

    /**
     * Starts a fresh thread on every call and returns at once, so the caller never waits for the
     * probe. Only the HTTP status and elapsed time are reported; the body is not read. A malformed
     * URL or a timeout goes to the catch branch and is logged, never rethrown.
     */
    private void runNetworkDiagnostics(String stage, String url) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                long start = System.currentTimeMillis();
                URL targetUrl = new URL(url);
                connection = (HttpURLConnection) targetUrl.openConnection();
                connection.setRequestMethod("GET");
                // The 5000 ms connect and 5000 ms read limits bound the probe to about ten seconds
                // before it logs a timeout exception.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setUseCaches(false);
                // getResponseCode performs the actual request. The cost measured next therefore
                // covers connecting, sending and waiting for the status line.
                int responseCode = connection.getResponseCode();
                long cost = System.currentTimeMillis() - start;
                String log = "【网络诊断-" + stage + "】url=" + url
                        + ", responseCode=" + responseCode
                        + ", costMs=" + cost;
                sendLogToFlutter(log);
                Log.e("MainActivity", log);
                System.out.println(log);
            } catch (Exception e) {
                String log = "【网络诊断-" + stage + "】url=" + url
                        + ", error=" + e.getClass().getSimpleName() + ":" + e.getMessage();
                sendLogToFlutter(log);
                Log.e("MainActivity", log, e);
                System.out.println(log);
            } finally {
                // Disconnects in finally so the socket is released on both the success and the
                // error path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling thread. In getUnSignList that is the main thread, so this
     * SDK call finishes before the list request is started. It only logs; nothing it finds changes
     * the reply to Flutter.
     */
    private void runSdkPreflightDiagnostics(String appId, String etUrl) {
        try {
            // A null appId or etUrl makes trim throw a NullPointerException. The catch below turns
            // that into a logged 异常 line like any other failure.
            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(appId.trim(), etUrl.trim());
            CossGetUserListResult userListResult = signetCossApi.cossGetUserList(getContext());
            if (userListResult == null) {
                String log = "【SDK预检查】cossGetUserList 返回 null";
                sendLogToFlutter(log);
                Log.e("MainActivity", log);
                System.out.println(log);
                return;
            }
            // A null user map is counted as zero users rather than treated as an error.
            int userCount = userListResult.getUserListMap() != null ? userListResult.getUserListMap().size() : 0;
            String log = "【SDK预检查】cossGetUserList errCode=" + userListResult.getErrCode()
                    + ", errMsg=" + userListResult.getErrMsg()
                    + ", userCount=" + userCount;
            sendLogToFlutter(log);
            Log.e("MainActivity", log);
            System.out.println(log);
        } catch (Exception e) {
            String log = "【SDK预检查】cossGetUserList 异常: "
                    + e.getClass().getSimpleName() + ":" + e.getMessage();
            sendLogToFlutter(log);
            Log.e("MainActivity", log, e);
            System.out.println(log);
        }
    }

    /**
     * A second press within EXIT_INTERVAL moves the whole task to the background instead of
     * finishing the activity, so Flutter state survives. Example: presses at 10000 and 11500 ms
     * differ by 1500, which is under 2000, so the task goes to the background. Presses at 10000
     * and 12500 ms show the toast again and store 12500.
     */
    @Override
    public void onBackPressed() {
        long pressTime = SystemClock.elapsedRealtime();
        if (pressTime - mBackPressedTime < EXIT_INTERVAL) {
            // 第二次按下，退至后台
            moveTaskToBack(true);
        } else {
            // 第一次按下，更新事件，弹出 Toast
            mBackPressedTime = pressTime;
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The debug channel is created before logRuntimeDiagnostics runs, so the very first
     * diagnostics line already reaches Flutter. The three handler channels are registered
     * afterwards on the same binary messenger.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 初始化调试日志通道
        debugLogChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), DEBUG_LOG_CHANNEL);
        logRuntimeDiagnostics("FlutterEngine初始化");

        // 应用操作通道
        MethodChannel appChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.quatato.zxsign/launcher");
        // Supports launchApp and isAppInstalled; both need a packageName argument, and a missing
        // one gives INVALID_ARGUMENT. Any other method name returns notImplemented so Dart can
        // detect it.
        appChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("launchApp")) {
                String packageName = call.argument("packageName");
                if (packageName != null) {
                    boolean success = launchApp(packageName);
                    result.success(success);
                } else {
                    result.error("INVALID_ARGUMENT", "Package name is null", null);
                }
            } else if (call.method.equals("isAppInstalled")) {
                String packageName = call.argument("packageName");
                if (packageName != null) {
                    boolean isInstalled = isAppInstalled(packageName);
                    result.success(isInstalled);
                } else {
                    result.error("INVALID_ARGUMENT", "Package name is null", null);
                }
            } else {
                result.notImplemented();
            }
        });
        // All signing calls share one handler. Its arguments are read once, then restartApp and
        // killApp are handled before the ETURL check, because they use no SDK instance.
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        //设置 MethodChannel
        channel.setMethodCallHandler(
                (call, result) -> {
                    Log.d("MainActivity", "【MethodChannel】收到调用: " + call.method);
                    // Each argument is read for every method. call.argument returns null for a
                    // missing key, so a value is null whenever the current method does not send
                    // it.
                    String flutterAppId = call.argument("appId");
                    String flutterMmspid = call.argument("MMSPID");
                    String flutterPin = call.argument("PIN");
                    String flutterEtUrl = call.argument("ETURL");
                    String flutterActiveCode = call.argument("ACTIVE_CODE");

                    // 处理重启应用
                    if ("restartApp".equals(call.method)) {
                        Log.d("MainActivity", "【restartApp】重启应用");
                        try {
                            // CLEAR_TASK together with NEW_TASK starts a new task holding a fresh
                            // MainActivity, and finish ends this one. Flutter is answered "重启成功"
                            // even if startActivity throws, because the catch only prints the
                            // stack trace.
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        result.success("重启成功");
                        return;
                    }

                    // 处理杀死应用
                    if ("killApp".equals(call.method)) {
                        Log.d("MainActivity", "【killApp】杀死应用进程");
                        // Ends the process immediately.
                        System.exit(0);
                        result.success("杀死进程成功");
                        return;
                    }

                    // Every method below needs ETURL, so a missing or empty value is rejected once
                    // here with code "ERROR". appId is not validated here.
                    if (flutterEtUrl == null || flutterEtUrl.isEmpty()) {
                        result.error("ERROR", "服务地址错误，不能为空", "");
                        return;
                    }
                    // The image id passed to getSignPic; it stays an empty string when signImgId
                    // is absent.
                    String cossSignImgId = "";
                    switch (call.method) {
                        //查询签章图
                        case "getSignPic": {
                            String flutterSignImgId = call.argument("signImgId");
                            if (flutterSignImgId != null) {
                                cossSignImgId = flutterSignImgId;
                            }
                            // Each case gets its instance from the trimmed appId and ETURL, so
                            // surrounding spaces sent from Dart do not change the instance.
                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            signetCossApi.cossGetSignPic(getContext(), flutterMmspid, cossSignImgId, new CossGetSignPicCallBack() {
                                @Override
                                public void onCossGetSignPicResult(CossGetSignPicResult cossGetSignPicResult) {
                                    System.out.println("--cossGetSignPic-- errCode: " + cossGetSignPicResult.getErrCode());
                                    System.out.println("--cossGetSignPic-- errMsg: " + cossGetSignPicResult.getErrMsg());
                                    // Logs at most the first 100 characters of the picture string
                                    // plus "...", which keeps large image payloads out of stdout.
                                    System.out.println("--cossGetSignPic-- signPic: " + (cossGetSignPicResult.getSignPic() != null ? cossGetSignPicResult.getSignPic().substring(0, Math.min(100, cossGetSignPicResult.getSignPic().length())) + "..." : "null"));
                                    JsonObject jsonObject = new JsonObject();
                                    jsonObject.addProperty("errCode", cossGetSignPicResult.getErrCode());
                                    jsonObject.addProperty("errMsg", cossGetSignPicResult.getErrMsg());
                                    // The reply is always a JSON string with errCode, errMsg and
                                    // signImageSrc, and it is sent as a success even when the SDK
                                    // reports an error. signImageSrc is an empty string on failure
                                    // or when no picture comes back, so Dart can always read the
                                    // key and must inspect errCode itself.
                                    if (cossGetSignPicResult.getErrCode() != null && cossGetSignPicResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        String signPic = cossGetSignPicResult.getSignPic();
                                        jsonObject.addProperty("signImageSrc", signPic != null ? signPic : "");
                                    } else {
                                        jsonObject.addProperty("signImageSrc", "");
                                    }
                                    result.success(jsonObject.toString());
                                }
                            });
                            break;
                        }

                        case "getUserList": {
                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // A synchronous SDK call on the main thread. On success the user map
                            // itself is the reply value and is encoded by the channel's message
                            // codec; on failure the SDK's errCode becomes the Flutter error code.
                            CossGetUserListResult cossGetUserListResult = signetCossApi.cossGetUserList(getContext());
                            System.out.println("--cossGetUserList-- errCode: " + cossGetUserListResult.getErrCode());
                            System.out.println("--cossGetUserList-- errMsg: " + cossGetUserListResult.getErrMsg());
                            System.out.println("--cossGetUserList-- userListMap: " + cossGetUserListResult.getUserListMap());
                            if (cossGetUserListResult.getErrCode().equalsIgnoreCase(successCode)) {
                                result.success(cossGetUserListResult.getUserListMap());
                            } else {
                                result.error(cossGetUserListResult.getErrCode(), cossGetUserListResult.getErrMsg(), "");
                            }
                            break;
                        }

                        case "setSeal":
                            SignetCossApi signetCossSetSealInstance = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // Uses the SET_HANDWRITING image type. The reply has the same JSON
                            // shape as getSignPic, but here errCode is dereferenced without a null
                            // check.
                            signetCossSetSealInstance.cossSetSignatureImage(getContext(), flutterMmspid, SetSignImgType.SET_HANDWRITING, new CossUploadSignatureImageCallBack() {
                                @Override
                                public void onUploadSignatureImage(CossUploadSignatureResult cossUploadSignatureResult) {
                                    System.out.println("--cossSetSignatureImage-- errCode: " + cossUploadSignatureResult.getErrCode());
                                    System.out.println("--cossSetSignatureImage-- errMsg: " + cossUploadSignatureResult.getErrMsg());
                                    System.out.println("--cossSetSignatureImage-- image: " + (cossUploadSignatureResult.getImage() != null ? cossUploadSignatureResult.getImage().substring(0, Math.min(100, cossUploadSignatureResult.getImage().length())) + "..." : "null"));
                                    System.out.println("--cossSetSignatureImage-- toString: " + cossUploadSignatureResult.toString());
                                    JsonObject jsonObject = new JsonObject();
                                    jsonObject.addProperty("errCode", cossUploadSignatureResult.getErrCode());
                                    jsonObject.addProperty("errMsg", cossUploadSignatureResult.getErrMsg());
                                    if (cossUploadSignatureResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        jsonObject.addProperty("signImageSrc", cossUploadSignatureResult.getImage());
                                    } else {
                                        jsonObject.addProperty("signImageSrc", "");
                                    }
                                    result.success(jsonObject.toString());
                                }
                            });
                            break;

                        case "getRegistered": {
                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // Privacy mode is set to 1 on the instance before the QR certificate
                            // request starts, the same setting getUnSignList applies.
                            signetCossApi.setShowPrivacyMode(getContext(), 1);
                            // On success the reply is "SUCCESS:" + name + ":" + msspID.
                            // getRegisteredByCode replies with msspID first and name second and
                            // has no prefix, so the two formats differ.
                            signetCossApi.cossQrReqCert(getContext(), (CossReqCertResult cossReqCertResult) -> {
                                System.out.println("--cossQrReqCert-- errCode: " + cossReqCertResult.getErrCode());
                                System.out.println("--cossQrReqCert-- errMsg: " + cossReqCertResult.getErrMsg());
                                System.out.println("--cossQrReqCert-- msspID: " + cossReqCertResult.getMsspID());
                                System.out.println("--cossQrReqCert-- name: " + cossReqCertResult.getName());
                                System.out.println("--cossQrReqCert-- certState: " + cossReqCertResult.getCertState());
                                System.out.println("--cossQrReqCert-- toString: " + cossReqCertResult.toString());
                                if (cossReqCertResult.getErrCode().equalsIgnoreCase(successCode)) {
                                    result.success("SUCCESS:" + cossReqCertResult.getName() + ":" + cossReqCertResult.getMsspID());
                                } else {
                                    result.error(cossReqCertResult.getErrCode(), cossReqCertResult.getErrMsg(), "");
                                }
                            });
                            break;
                        }

                        case "getRegisteredByCode": {
                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // Requests the certificate with the activation code and PIN taken from
                            // ACTIVE_CODE and PIN. On success the reply is msspID + ":" + name.
                            signetCossApi.cossReqCertWithPin(getContext(), flutterActiveCode, flutterPin, (CossReqCertResult cossReqCertResult) -> {
                                if (cossReqCertResult.getErrCode().equalsIgnoreCase(successCode)) {
                                    result.success(cossReqCertResult.getMsspID() + ":" + cossReqCertResult.getName());
                                } else {
                                    result.error(cossReqCertResult.getErrCode(), cossReqCertResult.getErrMsg(), "");
                                }
                            });
                        }
                        break;
                        case "singleSign": {
                            // A missing or empty PIN selects the cossSign path, which the log
                            // marks as the SDK's own PIN prompt; otherwise the given PIN goes to
                            // cossSignWithPin. Both paths use the same callback.
                            boolean shouldUseSdkPinDialog = (flutterPin == null || flutterPin.isEmpty());

                            String signId = call.argument("SIGN_ID");
                            sendLogToFlutter("【singleSign】开始调用 useSdkPinDialog=" + shouldUseSdkPinDialog);
                            Log.d("MainActivity", "【singleSign】开始调用 useSdkPinDialog=" + shouldUseSdkPinDialog);
                            // Only the PIN's length is logged, never its value. A missing PIN logs
                            // as pinLen=0.
                            String singleSignParams = "【singleSign】参数: appId=" + (flutterAppId != null ? flutterAppId : "null") + ", etUrl=" + (flutterEtUrl != null ? flutterEtUrl : "null") + ", mmspid=" + (flutterMmspid != null ? flutterMmspid : "null") + ", signId=" + (signId != null ? signId : "null") + ", pinLen=" + (flutterPin != null ? flutterPin.length() : 0);
                            sendLogToFlutter(singleSignParams);
                            Log.d("MainActivity", singleSignParams);
                            // A missing or empty SIGN_ID is answered with the literal string
                            // "null" as the error code, and no SDK instance is created.
                            if (signId != null && !signId.isEmpty()) {
                                // Built before the instance is obtained so both branches below
                                // share it. It produces the reply on success and on failure.
                                CossSignCallBack callBack = new CossSignCallBack() {
                                    @Override
                                    public void onCossSign(CossSignResult cossSignResult) {
                                        sendLogToFlutter("【singleSign】SDK 回调触发");
                                        Log.d("MainActivity", "【singleSign】SDK 回调触发");
                                        String fullResult = cossSignResult.toString();
                                        sendLogToFlutter("【singleSign】SDK 完整返回: " + fullResult);
                                        Log.d("MainActivity", "【singleSign】SDK 完整返回: " + fullResult);
                                        String resultSummary = "【singleSign】SDK 返回: errCode=" + cossSignResult.getErrCode() + ", errMsg=" + cossSignResult.getErrMsg() + ", signId=" + cossSignResult.getSignId() + ", signatureLength=" + (cossSignResult.getSignature() != null ? cossSignResult.getSignature().length() : 0) + ", certLength=" + (cossSignResult.getCert() != null ? cossSignResult.getCert().length() : 0);
                                        sendLogToFlutter(resultSummary);
                                        Log.d("MainActivity", resultSummary);

                                        if (cossSignResult.getErrCode().equalsIgnoreCase(successCode)) {
                                            // The reply joins four fields with "||": SUCCESS,
                                            // signature, signId, cert. A null field appears as the
                                            // text "null" through string concatenation, so Dart
                                            // should split on the double bar and check each part.
                                            String resultStr = "SUCCESS||" + cossSignResult.getSignature() + "||" + cossSignResult.getSignId() + "||" + cossSignResult.getCert();
                                            sendLogToFlutter("【singleSign】签名成功，返回给Flutter数据长度: " + resultStr.length());
                                            Log.d("MainActivity", "【singleSign】签名成功，返回给Flutter数据长度: " + resultStr.length());
                                            result.success(resultStr);
                                        } else {
                                            sendLogToFlutter("【singleSign】签名失败: " + cossSignResult.getErrCode() + " - " + cossSignResult.getErrMsg());
                                            Log.e("MainActivity", "【singleSign】签名失败: " + cossSignResult.getErrCode() + " - " + cossSignResult.getErrMsg());
                                            result.error(cossSignResult.getErrCode(), cossSignResult.getErrMsg(), "");
                                        }
                                    }
                                };
                                SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                                if (shouldUseSdkPinDialog) {
                                    sendLogToFlutter("【singleSign】pin为空，调用 SignetCossApi cossSign(弹框输入密码)");
                                    Log.d("MainActivity", "【singleSign】pin为空，调用 SignetCossApi cossSign(弹框输入密码)");
                                    signetCossApi.cossSign(getContext(), flutterMmspid, signId, callBack);
                                } else {
                                    sendLogToFlutter("【singleSign】调用 SignetCossApi cossSignWithPin(传入pin)");
                                    Log.d("MainActivity", "【singleSign】调用 SignetCossApi cossSignWithPin(传入pin)");
                                    signetCossApi.cossSignWithPin(getContext(), flutterMmspid, signId, flutterPin, callBack);
                                }
                            } else {
                                sendLogToFlutter("【singleSign】签名任务ID为空");
                                Log.e("MainActivity", "【singleSign】签名任务ID为空");
                                result.error("null", "签名任务ID为空", "");
                            }
                            break;
                        }
                        case "batchSign":
                            // The list is checked only for presence. It is passed to cossBatchSign
                            // as a raw ArrayList together with the PIN, which may be null.
                            if (call.argument("BATCHSIGN") != null) {
                                ArrayList batchSignList = call.argument("BATCHSIGN");
                                SignetCossApi signetCossBatchSignInstance = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                                signetCossBatchSignInstance.cossBatchSign(getContext(), flutterMmspid, flutterPin, batchSignList, new CossBatchSignCallBack() {
                                    @Override
                                    public void onCossBatchSignResult(CossBatchSignResult cossBatchSignResult) {
                                        // The SDK's overall errCode decides between success and
                                        // error. Inside a successful batch, each item is then
                                        // checked one by one.
                                        if (cossBatchSignResult.getErrCode().equalsIgnoreCase(successCode)) {
                                            boolean allSuccess = true;
                                            // The reply is true only if every item's signResult
                                            // equals "SUCCESS" exactly, which is case-sensitive
                                            // unlike the errCode check. Example: results [SUCCESS,
                                            // FAIL] give false, and an empty list gives true.
                                            for (SignatureInfo signatureInfo : cossBatchSignResult.getSignatureList()) {
                                                if (!signatureInfo.getSignResult().equals("SUCCESS")) {
                                                    allSuccess = false;
                                                }
                                            }
                                            result.success(allSuccess);
                                        } else {
                                            result.error(cossBatchSignResult.getErrCode(), cossBatchSignResult.getErrMsg(), "");
                                        }
                                    }
                                });
                            } else {
                                result.error("null", "列表为空", "传入的列表为空");
                            }
                            break;
                        // Unlike the other list call, this one logs heavily, runs network and SDK
                        // probes first, and waits for the SDK on a worker thread with a ten-second
                        // limit before answering on the UI thread.
                        case "getUnSignList": {
                            sendLogToFlutter("【getUnSignList】开始调用");
                            Log.d("MainActivity", "【getUnSignList】开始调用");
                            // Diagnostics are taken before the parameters are checked, so they are
                            // logged even when PAGE_NUM is missing.
                            logRuntimeDiagnostics("getUnSignList调用前");
                            String unSignListParams = "【getUnSignList】参数: appId=" + (flutterAppId != null ? flutterAppId : "null") + ", etUrl=" + (flutterEtUrl != null ? flutterEtUrl : "null") +
                                    ", mmspid=" + (flutterMmspid != null ? flutterMmspid : "null");
                            sendLogToFlutter(unSignListParams);
                            Log.d("MainActivity", unSignListParams);
                            // Only PAGE_NUM's presence is checked. PAGE_SIZE, BEGIN_DATE and
                            // END_DATE are passed to the setters as they come, which may be null.
                            if (call.argument("PAGE_NUM") != null) {
                                // Starts a separate thread and returns at once, so the probe runs
                                // at the same time as the list request below.
                                runNetworkDiagnostics("getUnSignList调用前", flutterEtUrl);
                                // Runs on the main thread and blocks until cossGetUserList
                                // returns, which delays the list request by that call's duration.
                                runSdkPreflightDiagnostics(flutterAppId, flutterEtUrl);
                                SignListInfo signListInfo = new SignListInfo();
                                // call.argument is generic, so the value is cast to the setter's
                                // parameter type. A Dart value of another type fails when it is
                                // unboxed or assigned here.
                                signListInfo.setPageNum(call.argument("PAGE_NUM"));
                                signListInfo.setPageSize(call.argument("PAGE_SIZE"));
                                signListInfo.setBeginDate(call.argument("BEGIN_DATE"));
                                signListInfo.setEndDate(call.argument("END_DATE"));
                                signListInfo.setSignListType(SignListType.UNSIGN);
                                sendLogToFlutter("【getUnSignList】准备调用 SDK, PAGE_NUM=" + signListInfo.getPageNum() + ", PAGE_SIZE=" + signListInfo.getPageSize());
                                Log.d("MainActivity", "【getUnSignList】准备调用 SDK, PAGE_NUM=" + signListInfo.getPageNum() + ", PAGE_SIZE=" + signListInfo.getPageSize());
                                try {
                                    sendLogToFlutter("【getUnSignList】获取 SDK 实例: appId=" + flutterAppId.trim() + ", etUrl=" + flutterEtUrl.trim());
                                    Log.d("MainActivity", "【getUnSignList】获取 SDK 实例: appId=" + flutterAppId.trim() + ", etUrl=" + flutterEtUrl.trim());
                                    // Created on the main thread, then captured by the worker
                                    // lambda. It must be effectively final for that capture.
                                    SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                                    signetCossApi.setShowPrivacyMode(getContext(), 1);
                                    sendLogToFlutter("【getUnSignList】设置隐私模式完成");
                                    Log.d("MainActivity", "【getUnSignList】设置隐私模式完成");
                                    sendLogToFlutter("【getUnSignList】开始调用 SDK cossGetSignList（后台线程同步等待）");
                                    Log.d("MainActivity", "【getUnSignList】开始调用 SDK cossGetSignList（后台线程同步等待）");
                                    // The SDK call and the wait both run on this worker thread, so
                                    // the main thread is never blocked by the ten-second await.
                                    // The Flutter reply is posted back through runOnUiThread,
                                    // because channel results must be used on the main thread.
                                    new Thread(() -> {
                                        // One-element arrays let the callback and the catch store
                                        // values that the lambda could not assign to captured
                                        // locals.
                                        CossGetSignListResult[] resultHolder = new CossGetSignListResult[1];
                                        Exception[] errorHolder = new Exception[1];
                                        // A count of one: the first callback releases the waiting
                                        // thread. Any further countDown calls have no effect.
                                        CountDownLatch latch = new CountDownLatch(1);

                                        try {
                                            sendLogToFlutter("【getUnSignList】进入后台线程，准备调用 SDK");
                                            Log.d("MainActivity", "【getUnSignList】进入后台线程，准备调用 SDK");
                                            // Called from the worker thread, not from the main
                                            // thread. The SDK may deliver the callback on any
                                            // thread, and the latch works across threads.
                                            signetCossApi.cossGetSignList(getContext(), flutterMmspid,
                                                    signListInfo, new CossGetSignatureTaskListCallBack() {
                                                        @Override
                                                        public void onGetSignatureTaskList(CossGetSignListResult cossGetSignListResult) {
                                                            System.out.println("【getUnSignList】SDK 回调触发");
                                                            Log.d("MainActivity", "【getUnSignList】SDK 回调触发");
                                                            // The result is stored before countDown. The latch
                                                            // gives a happens-before edge, so after await
                                                            // returns true the worker reads the stored value
                                                            // safely.
                                                            resultHolder[0] = cossGetSignListResult;
                                                            latch.countDown();
                                                        }
                                                    });

                                            sendLogToFlutter("【getUnSignList】SDK 方法调用已提交，等待回调（最多10秒）");
                                            Log.d("MainActivity", "【getUnSignList】SDK 方法调用已提交，等待回调（最多10秒）");
                                            // Waits at most ten seconds on this worker thread. On
                                            // timeout the reply is the timeout error. A callback
                                            // that arrives later still counts the latch down and
                                            // fills resultHolder, but nothing reads it any more,
                                            // so Flutter sees only one answer.
                                            if (!latch.await(10, TimeUnit.SECONDS)) {
                                                sendLogToFlutter("【getUnSignList】等待回调超时（10秒）");
                                                Log.e("MainActivity", "【getUnSignList】等待回调超时（10秒）");
                                                errorHolder[0] = new Exception("SDK回调超时");
                                            } else {
                                                sendLogToFlutter("【getUnSignList】回调触发成功");
                                                Log.d("MainActivity", "【getUnSignList】回调触发成功");
                                            }

                                        } catch (Exception e) {
                                            // Exceptions from cossGetSignList and an
                                            // InterruptedException from await both land here. They
                                            // are stored and reported later through the same
                                            // UI-thread path as the timeout.
                                            sendLogToFlutter("【getUnSignList】SDK 调用异常: " + e.getMessage());
                                            Log.e("MainActivity", "【getUnSignList】SDK 调用异常: " + e.getMessage(), e);
                                            errorHolder[0] = e;
                                        }

                                        // Copied into final locals so the UI-thread lambda can
                                        // capture them. On timeout the result is normally still
                                        // null and the stored error wins below.
                                        final CossGetSignListResult cossGetSignListResult = resultHolder[0];
                                        final Exception error = errorHolder[0];

                                        // Decides the reply in order: stored error first, then a
                                        // null result, then the SDK's own errCode. Exactly one of
                                        // result.error or result.success runs.
                                        runOnUiThread(() -> {
                                            // A timeout reaches Flutter as error code "SDK调用异常"
                                            // with the message "SDK回调超时", the same code used for
                                            // thrown exceptions.
                                            if (error != null) {
                                                Log.e("MainActivity", "【getUnSignList】发生异常: " + error.getMessage(), error);
                                                result.error("SDK调用异常", error.getMessage(), "");
                                                return;
                                            }

                                            // Covers a callback that delivered null, which counts
                                            // the latch down without supplying data.
                                            if (cossGetSignListResult == null) {
                                                Log.e("MainActivity", "【getUnSignList】SDK返回结果为null");
                                                result.error("SDK返回结果为null", "SDK返回结果为null", "");
                                                return;
                                            }

                                            // A full field-by-field dump of the raw result,
                                            // written only to Logcat. It is not sent over the
                                            // debug channel.
                                            StringBuilder sdkDebug = new StringBuilder();
                                            sdkDebug.append("\n【SDK 原始返回 CossGetSignListResult】\n");
                                            sdkDebug.append("errCode: ").append(cossGetSignListResult.getErrCode()).append("\n");
                                            sdkDebug.append("errMsg: ").append(cossGetSignListResult.getErrMsg()).append("\n");
                                            sdkDebug.append("certState: ").append(cossGetSignListResult.getCertState()).append("\n");
                                            sdkDebug.append("pageNum: ").append(cossGetSignListResult.getPageNum()).append("\n");
                                            sdkDebug.append("pageSize: ").append(cossGetSignListResult.getPageSize()).append("\n");
                                            sdkDebug.append("currentNum: ").append(cossGetSignListResult.getCurrentNum()).append("\n");
                                            sdkDebug.append("totalNum: ").append(cossGetSignListResult.getTotalNum()).append("\n");
                                            sdkDebug.append("totalPage: ").append(cossGetSignListResult.getTotalPage()).append("\n");
                                            sdkDebug.append("signList size: ").append(cossGetSignListResult.getSignList() != null ? cossGetSignListResult.getSignList().size() : 0).append("\n");

                                            List<SignData> debugSignList = cossGetSignListResult.getSignList();
                                            if (debugSignList != null && debugSignList.size() > 0) {
                                                sdkDebug.append("--- signList 详情 ---\n");
                                                for (int i = 0; i < debugSignList.size(); i++) {
                                                    SignData item = debugSignList.get(i);
                                                    sdkDebug.append("  [").append(i).append("] id: ").append(item.getId()).append("\n");
                                                    sdkDebug.append("      status: ").append(item.getStatus()).append("\n");
                                                    sdkDebug.append("      title: ").append(item.getTitle()).append("\n");
                                                    sdkDebug.append("      description: ").append(item.getDescription()).append("\n");
                                                    sdkDebug.append("      dataType: ").append(item.getDataType()).append("\n");
                                                    sdkDebug.append("      signImgId: ").append(item.getSignImgId()).append("\n");
                                                    sdkDebug.append("      createtime: ").append(item.getCreatetime()).append("\n");
                                                    sdkDebug.append("      updatetime: ").append(item.getUpdatetime()).append("\n");
                                                }
                                            }
                                            sdkDebug.append("===================================================\n");
                                            Log.d("MainActivity", sdkDebug.toString());

                                            Log.d("MainActivity", "【getUnSignList】errCode: " + cossGetSignListResult.getErrCode() + ", totalNum: " + cossGetSignListResult.getTotalNum());

                                            // A non-success errCode is passed through as the
                                            // Flutter error code, with errMsg as the message.
                                            if (cossGetSignListResult.getErrCode().equalsIgnoreCase(successCode)) {
                                                List<SignData> signListRaw = cossGetSignListResult.getSignList();
                                                sendLogToFlutter("【getUnSignList】SDK返回成功，signList原始大小: " + (signListRaw != null ? signListRaw.size() : 0));
                                                Log.d("MainActivity", "【getUnSignList】SDK返回成功，signList原始大小: " + (signListRaw != null ? signListRaw.size() : 0));

                                                // Only items whose status matches "UNSIGN" (from
                                                // SignListType.UNSIGN, case-insensitive) go into the
                                                // array. totalNum and totalPage are copied unchanged
                                                // from the SDK, so they can exceed the array length.
                                                // Example: three items, one of them FINISH, give an
                                                // array of two while totalNum stays as reported.
                                                JsonArray jsonArray = new JsonArray();
                                                try {
                                                    // A null signList or a null item status throws a
                                                    // NullPointerException here. The catch below turns
                                                    // it into the error "数据转换异常".
                                                    for (int i = 0; i < signListRaw.size(); i++) {
                                                        SignData signData = signListRaw.get(i);
                                                        sendLogToFlutter("【getUnSignList】处理第" + i + "条数据, status=" + signData.getStatus() + ", UNSIGN=" + SignListType.UNSIGN.toString());
                                                        Log.d("MainActivity", "【getUnSignList】处理第" + i + "条数据, status=" + signData.getStatus() + ", UNSIGN=" + SignListType.UNSIGN.toString());
                                                        JsonObject object = new JsonObject();
                                                        // The comparison uses the enum constant's toString,
                                                        // so a status that differs only in letter case still
                                                        // passes.
                                                        if (signData.getStatus().equalsIgnoreCase(SignListType.UNSIGN.toString())) {
                                                            sendLogToFlutter("【getUnSignList】第" + i + "条数据通过UNSIGN过滤");
                                                            Log.d("MainActivity", "【getUnSignList】第" + i + "条数据通过UNSIGN过滤");
                                                            object.addProperty("id", signData.getId());
                                                            object.addProperty("status", signData.getStatus());
                                                            object.addProperty("createtime", signData.getCreatetime());
                                                            object.addProperty("updatetime", signData.getUpdatetime());
                                                            object.addProperty("dataType", signData.getDataType());
                                                            object.addProperty("signImgId", signData.getSignImgId());
                                                            object.addProperty("title", signData.getTitle());
                                                            object.addProperty("description", signData.getDescription());
                                                            jsonArray.add(object);
                                                        } else {
                                                            sendLogToFlutter("【getUnSignList】第" + i + "条数据被过滤（状态不是UNSIGN）");
                                                            Log.d("MainActivity", "【getUnSignList】第" + i + "条数据被过滤（状态不是UNSIGN）");
                                                        }
                                                    }

                                                    sendLogToFlutter("【getUnSignList】过滤后jsonArray大小: " + jsonArray.size());
                                                    Log.d("MainActivity", "【getUnSignList】过滤后jsonArray大小: " + jsonArray.size());
                                                    JsonObject jsonObjectMain = new JsonObject();
                                                    jsonObjectMain.addProperty("totalNum", cossGetSignListResult.getTotalNum());
                                                    jsonObjectMain.addProperty("totalPage", cossGetSignListResult.getTotalPage());
                                                    // signList is stored as a string holding the array's
                                                    // JSON text, not as a nested array. The reply looks
                                                    // like
                                                    // {"totalNum":..,"totalPage":..,"signList":"[{...}]"},
                                                    // so the inner text needs a second decode.
                                                    jsonObjectMain.addProperty("signList", String.valueOf(jsonArray));

                                                    String resultStr = jsonObjectMain.toString();
                                                    sendLogToFlutter("【getUnSignList】返回给Flutter的数据长度: " + resultStr.length());
                                                    Log.d("MainActivity", "【getUnSignList】返回给Flutter的数据长度: " + resultStr.length());
                                                    result.success(resultStr);
                                                } catch (Exception e) {
                                                    Log.e("MainActivity", "【getUnSignList】数据转换异常: " + e.getMessage(), e);
                                                    result.error("数据转换异常", "代签数据转化异常" + e.getMessage(), "");
                                                }
                                            } else {
                                                Log.e("MainActivity", "【getUnSignList】SDK错误: " + cossGetSignListResult.getErrCode() + " - " + cossGetSignListResult.getErrMsg());
                                                result.error(cossGetSignListResult.getErrCode(), cossGetSignListResult.getErrMsg(), "");
                                            }
                                        });
                                    }).start();
                                } catch (Exception e) {
                                    // Covers failures before the worker starts, such as a null
                                    // appId during trim or an exception from setShowPrivacyMode.
                                    // Failures inside the worker are handled through errorHolder
                                    // instead.
                                    sendLogToFlutter("【getUnSignList】SDK 调用异常: " + e.getMessage());
                                    Log.e("MainActivity", "【getUnSignList】SDK 调用异常: " + e.getMessage(), e);
                                    result.error("SDK调用异常", e.getMessage(), "");
                                }
                            } else {
                                // The same error triple as getFinshList uses when PAGE_NUM is
                                // missing.
                                result.error("null", "参数为空", "传入的参数为空");
                            }
                        }
                        break;
                        case "getFinshList":
                            // Builds the same request as getUnSignList but with FINISH. Here there
                            // is no worker thread, timeout or probe: the reply is sent directly
                            // from inside the SDK callback.
                            if (call.argument("PAGE_NUM") != null) {
                                SignListInfo signListInfo = new SignListInfo();
                                signListInfo.setPageNum(call.argument("PAGE_NUM"));
                                signListInfo.setPageSize(call.argument("PAGE_SIZE"));
                                signListInfo.setBeginDate(call.argument("BEGIN_DATE"));
                                signListInfo.setEndDate(call.argument("END_DATE"));
                                signListInfo.setSignListType(SignListType.FINISH);

                                SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                                // Without a latch, Flutter gets no reply at all if the SDK never
                                // calls back.
                                signetCossApi.cossGetSignList(getContext(), flutterMmspid,
                                        signListInfo, new CossGetSignatureTaskListCallBack() {

                                            @Override
                                            public void onGetSignatureTaskList(CossGetSignListResult cossGetSignListResult) {
                                                // 重要：打印 SDK 原始返回，用于调试
                                                StringBuilder sdkDebug = new StringBuilder();
                                                sdkDebug.append("\n【SDK 原始返回 CossGetSignListResult - getFinshList】\n");
                                                sdkDebug.append("errCode: ").append(cossGetSignListResult.getErrCode()).append("\n");
                                                sdkDebug.append("errMsg: ").append(cossGetSignListResult.getErrMsg()).append("\n");
                                                sdkDebug.append("certState: ").append(cossGetSignListResult.getCertState()).append("\n");
                                                sdkDebug.append("pageNum: ").append(cossGetSignListResult.getPageNum()).append("\n");
                                                sdkDebug.append("pageSize: ").append(cossGetSignListResult.getPageSize()).append("\n");
                                                sdkDebug.append("currentNum: ").append(cossGetSignListResult.getCurrentNum()).append("\n");
                                                sdkDebug.append("totalNum: ").append(cossGetSignListResult.getTotalNum()).append("\n");
                                                sdkDebug.append("totalPage: ").append(cossGetSignListResult.getTotalPage()).append("\n");
                                                sdkDebug.append("signList size: ").append(cossGetSignListResult.getSignList() != null ? cossGetSignListResult.getSignList().size() : 0).append("\n");

                                                // 打印 signList 的详细内容
                                                List<SignData> debugSignList = cossGetSignListResult.getSignList();
                                                if (debugSignList != null && debugSignList.size() > 0) {
                                                    sdkDebug.append("--- signList 详情 ---\n");
                                                    for (int i = 0; i < debugSignList.size(); i++) {
                                                        SignData item = debugSignList.get(i);
                                                        sdkDebug.append("  [").append(i).append("] id: ").append(item.getId()).append("\n");
                                                        sdkDebug.append("      status: ").append(item.getStatus()).append("\n");
                                                        sdkDebug.append("      title: ").append(item.getTitle()).append("\n");
                                                        sdkDebug.append("      description: ").append(item.getDescription()).append("\n");
                                                        sdkDebug.append("      dataType: ").append(item.getDataType()).append("\n");
                                                        sdkDebug.append("      signImgId: ").append(item.getSignImgId()).append("\n");
                                                        sdkDebug.append("      createtime: ").append(item.getCreatetime()).append("\n");
                                                        sdkDebug.append("      updatetime: ").append(item.getUpdatetime()).append("\n");
                                                    }
                                                }
                                                sdkDebug.append("===================================================\n");
                                                // Printed to stdout, not to Logcat or the debug
                                                // channel as in getUnSignList.
                                                System.out.println(sdkDebug.toString());

                                                // The filter, the string-encoded signList and the
                                                // error handling mirror getUnSignList, except that
                                                // items must match the FINISH status.
                                                if (cossGetSignListResult.getErrCode().equalsIgnoreCase(successCode)) {
                                                    List<SignData> signList = cossGetSignListResult.getSignList();

                                                    try {
                                                        JsonArray jsonArray = new JsonArray();
                                                        for (int i = 0; i < signList.size(); i++) {
                                                            SignData signData = signList.get(i);
                                                            JsonObject object = new JsonObject();

                                                            if (signData.getStatus()
                                                                    .equalsIgnoreCase(SignListType.FINISH.toString())) {
                                                                object.addProperty("id", signData.getId());
                                                                object.addProperty("status", signData.getStatus());
                                                                object.addProperty("createtime", signData.getCreatetime());
                                                                object.addProperty("updatetime", signData.getUpdatetime());
                                                                object.addProperty("dataType", signData.getDataType());
                                                                object.addProperty("signImgId", signData.getSignImgId());
                                                                object.addProperty("title", signData.getTitle());
                                                                object.addProperty("description", signData.getDescription());
                                                                jsonArray.add(object);
                                                            }
                                                        }

                                                        JsonObject jsonObjectMain = new JsonObject();
                                                        jsonObjectMain.addProperty("totalNum", cossGetSignListResult.getTotalNum());
                                                        jsonObjectMain.addProperty("totalPage", cossGetSignListResult.getTotalPage());
                                                        jsonObjectMain.addProperty("signList", String.valueOf(jsonArray));
                                                        result.success(jsonObjectMain.toString());
                                                    } catch (Exception e) {
                                                        result.error("数据转换异常", "已完成数据转化异常" + e.getMessage(), "");
                                                    }

                                                } else {
                                                    result.error(cossGetSignListResult.getErrCode(), cossGetSignListResult.getErrMsg(), "");
                                                }
                                            }
                                        });
                            } else {
                                result.error("null", "参数为空", "传入的参数为空");
                            }
                            break;


                        case "login":
                            SignetCossApi signetCossApiWithLogin = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // Passes an empty string as the second data argument. On success the
                            // value from getPin becomes the reply, and it is returned to Dart
                            // unchanged.
                            signetCossApiWithLogin.cossSignChallengePinBackPin(getContext(), flutterMmspid, "", (CossSignPinResult cossChallengePinResult) -> {
                                if (cossChallengePinResult.getErrCode().equalsIgnoreCase(successCode)) {
                                    result.success(cossChallengePinResult.getPin());
                                } else {
                                    result.error(cossChallengePinResult.getErrCode(), cossChallengePinResult.getErrMsg(), "");
                                }
                            });
                            break;
                        case "changePwd":
                            String oldPwd = call.argument("old_pwd");
                            String newPwd = call.argument("new_pwd");
                            SignetCossApi signetCossInstance = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // old_pwd and new_pwd go to cossModifyPin unchecked. The success reply
                            // is the string "SUCCESS".
                            signetCossInstance.cossModifyPin(getContext(), flutterMmspid, oldPwd, newPwd, new CossModifyPinCallBack() {
                                @Override
                                public void onModifyPinResult(CossModifyPinResult cossChangePinResult) {
                                    // A null result is guarded only in the success test, so the
                                    // else branch reads its fields.
                                    if (cossChangePinResult != null && cossChangePinResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        result.success("SUCCESS");
                                    } else {
                                        result.error(cossChangePinResult.getErrCode(), cossChangePinResult.getErrMsg(), null);
                                    }
                                }
                            });
                            break;
                        case "getUserState": {
                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            signetCossApi.cossGetUserState(getContext(), flutterMmspid, new CossGetUserStateCallBack() {
                                @Override
                                public void onGetUserState(CossGetUserStateResult cossGetUserStateResult) {
                                    // The reply is always a success of the form
                                    // "<userStateCode>,<errCode>,<errMsg>", even when errCode is
                                    // not the success code. A comma inside errMsg adds extra
                                    // fields when Dart splits the text.
                                    String resultStr = cossGetUserStateResult.getUserStateCode()
                                            + "," + cossGetUserStateResult.getErrCode() + "," + cossGetUserStateResult.getErrMsg();
                                    result.success(resultStr);
                                }
                            });
                        }
                        break;


                        case "getCertInfo": {
                            // Each certificate in the map is added under its CertType enum name as
                            // the key. The SM2 signing certificate is also parsed into a nested
                            // object under "解析结果".
                            CossGetCertCallBack certCallBack = new CossGetCertCallBack() {
                                @Override
                                public void onGetCert(CossGetCertResult cossGetCertResult) {
                                    // A null certMap with a success code gives an empty JSON
                                    // object "{}" rather than an error.
                                    if (cossGetCertResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        HashMap<CertType, String> certMap = cossGetCertResult.getCertMap();
                                        JsonObject jsonObject = new JsonObject();
                                        if (certMap != null) {
                                            for (Map.Entry<CertType, String> entry : certMap.entrySet()) {
                                                jsonObject.addProperty(entry.getKey().name(), entry.getValue());
                                                // parseCertificate catches its own exceptions and
                                                // returns an object holding "错误", so parse failures
                                                // reach Dart inside the nested object, not as a
                                                // channel error.
                                                if (entry.getKey() == CertType.SM2_SIGN_CERT) {
                                                    try {
                                                        JsonObject certInfo = parseCertificate(entry.getValue());
                                                        jsonObject.add("解析结果", certInfo);
                                                    } catch (Exception e) {
                                                        JsonObject errorInfo = new JsonObject();
                                                        errorInfo.addProperty("错误", "解析证书失败: " + e.getMessage());
                                                        jsonObject.add("解析结果", errorInfo);
                                                    }
                                                }
                                            }
                                        }
                                        result.success(jsonObject.toString());
                                    } else {
                                        result.error(cossGetCertResult.getErrCode(), cossGetCertResult.getErrMsg(), "");
                                    }
                                }
                            };

                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // ALL_CERT asks for every certificate type in one call, and the
                            // callback above then sorts them by key.
                            signetCossApi.cossGetCert(getContext(), flutterMmspid, CertType.ALL_CERT, certCallBack);
                        }
                        break;

                        case "delCertificate":
                            SignetCossApi signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // A synchronous call on the main thread that clears every certificate
                            // type for this MMSPID. The Chinese message string is the success
                            // value.
                            CossClearCertResult cossClearCertResult = signetCossApi.cossClearCert(getContext(), flutterMmspid, CertType.ALL_CERT);
                            if (cossClearCertResult.getErrCode().equalsIgnoreCase(successCode)) {
                                result.success("删除用户证书成功!");
                            } else {
                                result.error(cossClearCertResult.getErrCode(), cossClearCertResult.getErrMsg(), "");
                            }
                            break;
                        case "openFinger":
                            SignetCossApi signetCossOpenFingerInstance = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // Turns the fingerprint setting on with ENABLE_FINGER. closeFinger
                            // below differs only in the DISABLE_FINGER constant and its message.
                            signetCossOpenFingerInstance.cossSetFinger(getContext(), flutterMmspid, CossSetFingerType.ENABLE_FINGER, new CossSetFingerCallBack() {
                                @Override
                                public void onSetFinger(CossResultBase cossCallBackResult) {
                                    if (cossCallBackResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        result.success("开启指纹成功");
                                    } else {
                                        result.error(cossCallBackResult.getErrCode(), cossCallBackResult.getErrMsg(), "");
                                    }
                                }
                            });
                            break;

                        case "closeFinger":
                            SignetCossApi signetCossCloseFingerInstance = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            signetCossCloseFingerInstance.cossSetFinger(getContext(), flutterMmspid, CossSetFingerType.DISABLE_FINGER, new CossSetFingerCallBack() {
                                @Override
                                public void onSetFinger(CossResultBase cossCallBackResult) {
                                    if (cossCallBackResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        result.success("关闭指纹成功");
                                    } else {
                                        result.error(cossCallBackResult.getErrCode(), cossCallBackResult.getErrMsg(), "");
                                    }
                                }
                            });
                            break;
                        case "setAutoSignTime":
                            //设置自动签署时间
                            int timeOut = call.argument("AUTO_SIGN_TIME");
                            // No declaration here: signetCossApi was declared in the
                            // delCertificate case, and switch cases share one block scope, so this
                            // is a reassignment. Moving or bracing that case breaks this line.
                            // AUTO_SIGN_TIME is unboxed into an int on the line above, so a
                            // missing value throws there.
                            signetCossApi = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            signetCossApi.cossSetAutoSignTime(getContext(), flutterMmspid, timeOut, new CossSetAutoSignTimeCallBack() {
                                @Override
                                public void onCossSetAutoSignTimeResult(CossResultBase cossResultBase) {
                                    if (cossResultBase.getErrCode().equalsIgnoreCase(successCode)) {
                                        result.success("SUCCESS");
                                    } else {
                                        result.error(cossResultBase.getErrCode(), cossResultBase.getErrMsg(), "");
                                    }
                                }
                            });
                            break;
                        case "qrSignWithPin":
                            Log.d("MainActivity", "【qrSignWithPin】开始 appId=" + flutterAppId + ", etUrl=" + flutterEtUrl + ", mmspid=" + flutterMmspid + ", pinLen=" + (flutterPin != null ? flutterPin.length() : 0));
                            sendLogToFlutter("【qrSignWithPin】开始 mmspid=" + flutterMmspid + ", pinLen=" + (flutterPin != null ? flutterPin.length() : 0));
                            SignetCossApi signetCossApiQrSign = SignetCossApi.getCossApiInstance(flutterAppId.trim(), flutterEtUrl.trim());
                            // Signs with the given PIN through the QR sign call. Success uses the
                            // same "SUCCESS||signature||signId||cert" format as singleSign.
                            signetCossApiQrSign.cossQrSignWithPin(getContext(), flutterMmspid, flutterPin, new CossSignCallBack() {
                                @Override
                                public void onCossSign(CossSignResult cossSignResult) {
                                    Log.d("MainActivity", "【qrSignWithPin】errCode=" + cossSignResult.getErrCode() + ", errMsg=" + cossSignResult.getErrMsg());
                                    sendLogToFlutter("【qrSignWithPin】errCode=" + cossSignResult.getErrCode() + ", errMsg=" + cossSignResult.getErrMsg());
                                    if (cossSignResult.getErrCode().equalsIgnoreCase(successCode)) {
                                        String resultStr = "SUCCESS||" + cossSignResult.getSignature() + "||" + cossSignResult.getSignId() + "||" + cossSignResult.getCert();
                                        result.success(resultStr);
                                    } else {
                                        result.error(cossSignResult.getErrCode(), cossSignResult.getErrMsg(), "");
                                    }
                                }
                            });
                            break;
                        default:
                            result.notImplemented();
                    }
                }
        );
        MethodChannel patientChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                PATIENT_SIGN_CHANNEL);
        // Each method goes to a handler method below. Only initSealApi creates patientSignApi;
        // every other handler depends on it existing.
        patientChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "initSealApi":
                    handlePatientInitSealApi(call, result);
                    break;
                // Both names go to the same handler, so Dart may use either one.
                case "addSigner":
                case "addPatientSigner":
                    handlePatientAddSigner(call, result);
                    break;
                case "getSignSealApi":
                    handlePatientGetSignSealApi(call, result);
                    break;
                case "isReadyToUpload":
                    handlePatientIsReadyToUpload(result);
                    break;
                case "getSignData":
                    handlePatientGetSignData(result);
                    break;
                case "resetSealApi":
                    handlePatientResetSealApi(result);
                    break;
                case "addEvidence":
                    handlePatientAddEvidence(call, result);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }


    /**
     * 判断应用是否已安装
     */
    private boolean isAppInstalled(String packageName) {
        // NameNotFoundException means the package is not installed. On Android 11 and later,
        // packages not visible to this app under package-visibility rules also land here and
        // return false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * 启动其他应用
     */
    private boolean launchApp(String packageName) {
        try {
            // A null launch intent, meaning the package has no launcher activity, returns false.
            // FLAG_ACTIVITY_NEW_TASK opens the target app in its own task.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes a Base64 X.509 certificate and returns serial number, validity, subject, issuer and
     * algorithms as a JSON object with Chinese keys. It never throws: any failure becomes a "错误"
     * entry.
     */
    private JsonObject parseCertificate(String certStr) {
        JsonObject certInfo = new JsonObject();
        try {
            // 将Base64编码的证书字符串转换为字节数组
            byte[] certBytes;
            // java.util.Base64 exists from API 26. Its basic decoder rejects characters outside
            // the Base64 alphabet, including line breaks. The android.util decoder is used on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                certBytes = java.util.Base64.getDecoder().decode(certStr);
            } else {
                certBytes = android.util.Base64.decode(certStr, android.util.Base64.DEFAULT);
            }

            // 创建证书工厂
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificate reads one certificate from the decoded bytes. The cast assumes
            // the factory produced an X.509 certificate, which it does for X.509 input.
            ByteArrayInputStream in = new ByteArrayInputStream(certBytes);
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

            // 获取证书信息
            String subjectDN = cert.getSubjectX500Principal().getName();
            String issuerDN = cert.getIssuerX500Principal().getName();
            // Dates are formatted in the device's default time zone with Locale.CHINA, for example
            // "2024-01-31 08:00:00".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String notBefore = sdf.format(cert.getNotBefore());
            String notAfter = sdf.format(cert.getNotAfter());
            // BigInteger.toString(16) gives hex without leading zeros, then uppercased. Serial 255
            // becomes "FF" and 4095 becomes "FFF".
            String serialNumber = cert.getSerialNumber().toString(16).toUpperCase();

            // 解析主题和颁发者信息
            Map<String, String> subjectInfo = parseDistinguishedName(subjectDN);
            // getName returns the distinguished name in RFC 2253 form, with components separated
            // by commas, which is the input parseDistinguishedName expects.
            Map<String, String> issuerInfo = parseDistinguishedName(issuerDN);

            // 添加到JSON
            certInfo.addProperty("证书序列号", serialNumber);
            certInfo.addProperty("证书有效期起始", notBefore);
            certInfo.addProperty("证书有效期截止", notAfter);

            // 添加主题信息
            JsonObject subject = new JsonObject();
            // HashMap iteration order is not defined, so the order of keys inside "证书主题" can vary.
            for (Map.Entry<String, String> entry : subjectInfo.entrySet()) {
                subject.addProperty(entry.getKey(), entry.getValue());
            }
            certInfo.add("证书主题", subject);

            // 添加颁发者信息
            JsonObject issuer = new JsonObject();
            for (Map.Entry<String, String> entry : issuerInfo.entrySet()) {
                issuer.addProperty(entry.getKey(), entry.getValue());
            }
            certInfo.add("证书颁发者", issuer);

            // 添加其他信息
            certInfo.addProperty("签名算法", cert.getSigAlgName());
            // Exceptions thrown after some entries were added leave those entries in place next to
            // the "错误" entry, so the object can be partial.
            certInfo.addProperty("公钥算法", cert.getPublicKey().getAlgorithm());

        } catch (Exception e) {
            certInfo.addProperty("错误", "解析证书失败: " + e.getMessage());
        }
        return certInfo;
    }

    /**
     * Splits a distinguished name into key/value pairs and renames the common attribute types CN,
     * O, OU, L, ST and C to Chinese labels. Other types, such as an OID, keep their original key.
     * Pieces without "=" are skipped. A repeated attribute such as two OU values keeps only the
     * last one, because put overwrites.
     */
    private Map<String, String> parseDistinguishedName(String dn) {
        Map<String, String> result = new HashMap<>();
        String[] parts = dn.split(",");
        for (String part : parts) {
            part = part.trim();
            // The limit of 2 splits at the first "=" only, so "CN=a=b" gives key CN and value
            // "a=b".
            String[] keyValue = part.split("=", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                // 对一些常用字段进行更易读的转换
                switch (key) {
                    case "CN":
                        result.put("通用名称", value);
                        break;
                    case "O":
                        result.put("组织", value);
                        break;
                    case "OU":
                        result.put("组织单位", value);
                        break;
                    case "L":
                        result.put("地点", value);
                        break;
                    case "ST":
                        result.put("省/州", value);
                        break;
                    case "C":
                        result.put("国家", value);
                        break;
                    default:
                        result.put(key, value);
                }
            }
        }
        return result;
    }


    /**
     * Collects signer identity, seal size and optional signature positions. It validates the
     * required fields, creates a new SealSignAPI in patientSignApi, sets channel and original
     * content, then adds one signature object per position with its list index as the signature
     * index. Any nonzero SDK code on the way aborts with an error reply, except in the add loop.
     */
    private void handlePatientInitSealApi(MethodCall call, MethodChannel.Result result) {
        String cardName = call.argument("cardName");
        String cardId = call.argument("cardId");
        String cardIdType = call.argument("cardIdType");
        Integer sealWidth = call.argument("sealWidth");
        Integer sealHeight = call.argument("sealHeight");
        String signPositionsJson = call.argument("signPositions");

        // sealData is a string here and later becomes the SDK's original content as UTF-8 bytes.
        String sealData = call.argument("sealData");

        PatientSignLogger.sectionStart("[Android] initPatientSealApi 开始 - 患者签名初始化");

        PatientSignLogger.i("【输入参数】");
        PatientSignLogger.param("cardName", cardName);
        // Only the first six characters are logged, followed by "******". An id shorter than six
        // characters is logged whole before the mask.
        PatientSignLogger.param("cardId (已脱敏)",
                cardId != null ? cardId.substring(0, Math.min(6, cardId.length())) + "******" : null);
        PatientSignLogger.param("cardIdType", cardIdType != null ? cardIdType + " (居民身份证)" : "null, 将使用默认值0");
        PatientSignLogger.param("sealWidth", sealWidth != null ? sealWidth + " (默认90)" : "null, 将使用默认值90");
        PatientSignLogger.param("sealHeight", sealHeight != null ? sealHeight + " (默认40)" : "null, 将使用默认值40");
        PatientSignLogger.param("sealData", sealData != null ? "[String, length=" + sealData.length() + "]" : "null");
        PatientSignLogger.param("signPositionsJson", signPositionsJson != null ? (signPositionsJson.length() > 100 ? "[JSON, length=" + signPositionsJson.length() + "]" : signPositionsJson) : "null");

        // The 90×40 defaults feed only the default position created when no positions were parsed.
        if (sealWidth == null) {
            sealWidth = 90;
            PatientSignLogger.d("sealWidth 为空，使用默认值: 90");
        }
        if (sealHeight == null) {
            sealHeight = 40;
            PatientSignLogger.d("sealHeight 为空，使用默认值: 40");
        }
        // "0" is passed on as the id type, and getSignerCardType resolves it to TYPE_IDENTITY_CARD.
        if (cardIdType == null) {
            PatientSignLogger.d("cardIdType 为空，使用默认值: TYPE_IDENTITY_CARD (0)");
            cardIdType = "0";
        }
        PatientSignLogger.d("证件类型转换: cardIdType=" + cardIdType + " -> idType=" + getSignerCardType(cardIdType));

        // Each map holds one position's geometry and its optional signer identity. Values are
        // boxed, so they are read back later through casts.
        List<Map<String, Object>> patientSigners = new ArrayList<>();
        if (signPositionsJson != null && !signPositionsJson.isEmpty()) {
            try {
                PatientSignLogger.d("开始解析 signPositions JSON...");
                // Malformed JSON is logged and not rethrown. Positions parsed before the failure
                // stay in the list, and an empty list triggers the default position below.
                JSONArray positionsArray = new JSONArray(signPositionsJson);
                PatientSignLogger.i("签名位置解析结果: 共 " + positionsArray.length() + " 个签名位置");
                for (int i = 0; i < positionsArray.length(); i++) {
                    JSONObject pos = positionsArray.getJSONObject(i);
                    Map<String, Object> signer = new HashMap<>();
                    // Missing fields take defaults: x and y 0, width 100, height 50, pageIndex 1,
                    // identity fields empty, and id type "0".
                    signer.put("positionId", pos.optString("positionId", ""));
                    signer.put("x", pos.optDouble("x", 0));
                    signer.put("y", pos.optDouble("y", 0));
                    signer.put("width", pos.optDouble("width", 100));
                    signer.put("height", pos.optDouble("height", 50));
                    signer.put("pageIndex", pos.optInt("pageIndex", 1));
                    signer.put("patientName", pos.optString("patientName", ""));
                    signer.put("patientIdCard", pos.optString("patientIdCard", ""));
                    signer.put("patientIdType", pos.optString("patientIdType", "0"));
                    patientSigners.add(signer);
                    PatientSignLogger.i("  签名位置[" + i + "]:");
                    PatientSignLogger.i("    positionId: " + signer.get("positionId"));
                    PatientSignLogger.i("    patientName: " + signer.get("patientName"));
                    PatientSignLogger.i("    x: " + signer.get("x") + ", y: " + signer.get("y"));
                    PatientSignLogger.i("    width: " + signer.get("width") + ", height: " + signer.get("height"));
                    PatientSignLogger.i("    pageIndex: " + signer.get("pageIndex"));
                }
            } catch (Exception e) {
                PatientSignLogger.e("解析signPositions失败: " + e.getMessage(), e);
            }
        } else {
            PatientSignLogger.w("signPositionsJson 为空或null，将不解析签名位置");
        }

        // Exactly one position is created when none were parsed: at (80, 100), sized sealWidth by
        // sealHeight, using the call-level name, id and id type. Its positionId ends with the
        // current time in milliseconds.
        if (patientSigners.isEmpty()) {
            PatientSignLogger.i("签名位置列表为空，创建默认签名位置");
            Map<String, Object> defaultSigner = new HashMap<>();
            defaultSigner.put("positionId", "android_default_" + System.currentTimeMillis());
            defaultSigner.put("x", 80.0);
            defaultSigner.put("y", 100.0);
            defaultSigner.put("width", (double) sealWidth);
            defaultSigner.put("height", (double) sealHeight);
            defaultSigner.put("pageIndex", 1);
            defaultSigner.put("patientName", cardName);
            defaultSigner.put("patientIdCard", cardId);
            defaultSigner.put("patientIdType", cardIdType);
            patientSigners.add(defaultSigner);
        }

        // Validation runs after parsing, so a call that fails here has already built its
        // positions. Checks go in order sealData, cardName, cardId, and the first failure replies
        // and returns.
        if (sealData == null || sealData.isEmpty()) {
            PatientSignLogger.fail("参数校验失败: sealData 为空");
            result.error("ERROR", "sealData不能为空", null);
            return;
        }
        if (cardName == null || cardName.isEmpty()) {
            PatientSignLogger.fail("参数校验失败: cardName 为空");
            result.error("ERROR", "姓名不能为空", null);
            return;
        }
        if (cardId == null || cardId.isEmpty()) {
            PatientSignLogger.fail("参数校验失败: cardId 为空");
            result.error("ERROR", "证件号不能为空", null);
            return;
        }

        PatientSignLogger.i("✅ 参数校验通过");

        try {
            PatientSignLogger.i("【SDK初始化步骤】");

            PatientSignLogger.i("Step 1: 设置加密算法 AnySignBuild.Default_Cert_EncAlg = RSA");
            // A static SDK setting, so it affects any SealSignAPI created afterwards. It is set
            // before the constructor in step 2 below.
            AnySignBuild.Default_Cert_EncAlg = encAlg;

            // 跳过隐私协议弹窗
            AnySignBuild.privacyTold = false;
            PatientSignLogger.i("  AnySignBuild.privacyTold = false (跳过隐私协议弹窗)");

            // 尝试通过反射设置 BuildConfig.PRIVACY_AGREED
            try {
                // Any reflection failure is logged at debug level and ignored, so initialisation
                // continues either way.
                Class<?> buildConfigClass = Class.forName("com.quatato.hfapp.BuildConfig");
                java.lang.reflect.Field field = buildConfigClass.getField("PRIVACY_AGREED");
                field.setBoolean(null, true);
                PatientSignLogger.d("  BuildConfig.PRIVACY_AGREED 设置为 true");
            } catch (Exception e) {
                PatientSignLogger.d("  反射设置失败（忽略）: " + e.getMessage());
            }

            PatientSignLogger.i("Step 2: 创建 SealSignAPI 对象");
            // Assigned before setChannel and setOrigialContent succeed, so after a failure below
            // the field still holds this object. An instance from an earlier init is replaced
            // without resetAPI being called on it.
            patientSignApi = new SealSignAPI(this);
            PatientSignLogger.success("SealSignAPI 对象创建成功");

            PatientSignLogger.i("Step 3: 调用 setChannel(999999)");
            // The channel string is passed as given. Any nonzero return ends the call with
            // "设置渠道号失败" and that code.
            patientApiResult = patientSignApi.setChannel("999999");
            PatientSignLogger.i("  setChannel result = " + patientApiResult);
            if (patientApiResult != 0) {
                PatientSignLogger.fail("initPatientSealApi 失败: setChannel 失败, result=" + patientApiResult);
                PatientSignLogger.w("可能的错误原因:");
                PatientSignLogger.w("  - SDK未正确初始化");
                PatientSignLogger.w("  - License无效或过期");
                result.error("ERROR", "设置渠道号失败,错误码：" + patientApiResult, null);
                return;
            }
            PatientSignLogger.success("setChannel 成功");

            PatientSignLogger.i("Step 4: 调用 setOrigialContent(byte[])");
            // The string is encoded as UTF-8 bytes, so a Chinese character adds three bytes. For
            // example, "ab中" is 3 characters and 5 bytes.
            byte[] sealDataBytes = sealData.getBytes(StandardCharsets.UTF_8);
            PatientSignLogger.d("  sealData 字符串长度: " + sealData.length());
            PatientSignLogger.d("  字节数组长度: " + sealDataBytes.length);
            PatientSignLogger.d("  前20字节: " + new String(sealDataBytes, 0, Math.min(20, sealDataBytes.length), StandardCharsets.UTF_8));
            patientApiResult = patientSignApi.setOrigialContent(sealDataBytes);
            PatientSignLogger.i("  setOrigialContent result = " + patientApiResult);
            if (patientApiResult != 0) {
                PatientSignLogger.fail("initPatientSealApi 失败: setOrigialContent 失败, result=" + patientApiResult);
                PatientSignLogger.w("可能的错误原因:");
                PatientSignLogger.w("  - 原文数据为空");
                PatientSignLogger.w("  - 原文数据格式错误");
                result.error("ERROR", "设置原文失败,错误码：" + patientApiResult, null);
                return;
            }
            PatientSignLogger.success("setOrigialContent 成功");

            boolean allSuccess = true;
            PatientSignLogger.i("Step 5: 为 " + patientSigners.size() + " 个签名位置创建 SealSignObj 并调用 addSignatureObj");

            // The loop index is the signature index given to the SDK, so positions are numbered 0,
            // 1, 2... in JSON array order.
            for (int i = 0; i < patientSigners.size(); i++) {
                Map<String, Object> signer = patientSigners.get(i);
                String patientName = (String) signer.get("patientName");
                String patientIdCard = (String) signer.get("patientIdCard");
                String patientIdType = (String) signer.get("patientIdType");
                // Identity is taken per position. When a position has no patientName, the
                // call-level name, id and id type replace all three together.
                String useCardName = patientName;
                String useCardId = patientIdCard;
                String useCardIdType = patientIdType;
                // 位置未指定签名人时使用入参中的签名人信息
                if (patientName == null || patientName.isEmpty()) {
                    useCardName = cardName;
                    useCardId = cardId;
                    useCardIdType = cardIdType;
                }
                if (useCardIdType == null) {
                    useCardIdType = "0";
                }

                Signer.SignerCardType signerCardType = getSignerCardType(useCardIdType);
                // Casting through Number accepts the Double values stored by optDouble and by the
                // default position alike.
                double x = ((Number) signer.get("x")).doubleValue();
                double y = ((Number) signer.get("y")).doubleValue();
                double width = ((Number) signer.get("width")).doubleValue();
                double height = ((Number) signer.get("height")).doubleValue();
                PatientSignLogger.i("  处理签名位置[" + i + "]:");
                PatientSignLogger.i("    positionId: " + signer.get("positionId"));
                PatientSignLogger.i("    signerName: " + useCardName);
                PatientSignLogger.i("    signerId (已脱敏): " + (useCardId != null ? useCardId.substring(0, Math.min(6, useCardId.length())) + "******" : "null"));
                PatientSignLogger.i("    signerType: " + signerCardType);
                PatientSignLogger.i("    pos: (" + x + ", " + y + "), size: (" + width + " x " + height + ")");
                // x and y are passed on, but inside the helper they only appear in the log. The
                // SDK object's size comes from width and height.
                SealSignObj signerObj = createPatientSignerObjectWithPosition(useCardName, useCardId, signerCardType,
                        i, x, y, width, height);

                patientApiResult = patientSignApi.addSignatureObj(signerObj, SignatureType.SIGN_TYPE_SIGN);
                PatientSignLogger.i("    addSignatureObj result = " + patientApiResult);
                // A failed add does not stop the loop; later positions are still added. The error
                // reply reports patientApiResult, which holds the code of the last addSignatureObj
                // call.
                if (patientApiResult != 0) {
                    allSuccess = false;
                    PatientSignLogger.fail("添加签名位置[" + i + "]失败, 错误码=" + patientApiResult);
                }
            }

            // Success requires every addSignatureObj call in the loop to have returned 0.
            if (allSuccess) {
                PatientSignLogger.success("initPatientSealApi 完成: 成功");
                PatientSignLogger.sectionEnd("[Android] initPatientSealApi");
                result.success(PATIENT_SUCCESS_CODE);
            } else {
                PatientSignLogger.fail("initPatientSealApi 完成: 部分失败, 最终错误码=" + patientApiResult);
                PatientSignLogger.w("建议检查上述签名位置的添加是否全部成功");
                result.error("ERROR", "初始化签名API失败,错误码：" + patientApiResult, null);
            }
        } catch (Exception e) {
            PatientSignLogger.fail("initPatientSealApi 异常: " + e.getMessage());
            PatientSignLogger.e("异常详情: ", e);
            PatientSignLogger.w("可能的错误原因:");
            PatientSignLogger.w("  - SDK类未正确导入");
            PatientSignLogger.w("  - AndroidManifest.xml配置缺失");
            PatientSignLogger.w("  - 系统权限不足");
            result.error("ERROR", "初始化签名API异常: " + e.getMessage(), null);
        }
    }

    /**
     * Maps an id-type string to the SDK enum: null or empty gives TYPE_OTHER_CARD, "0" gives
     * TYPE_IDENTITY_CARD, and an exact constant name such as "TYPE_IDENTITY_CARD" gives that
     * constant. Any other value is logged and gives TYPE_OTHER_CARD.
     */
    private Signer.SignerCardType getSignerCardType(String cardType) {
        if (cardType == null || cardType.isEmpty()) {
            return Signer.SignerCardType.TYPE_OTHER_CARD;
        }
        // The default numeric code "0" is the identity card.
        if ("0".equals(cardType)) {
            return Signer.SignerCardType.TYPE_IDENTITY_CARD;
        }
        try {
            // valueOf matches constant names exactly and is case-sensitive, so other numeric codes
            // resolve to TYPE_OTHER_CARD through the catch.
            return Signer.SignerCardType.valueOf(cardType);
        } catch (Exception e) {
            Log.e("PatientSign", "未知的证件类型: " + cardType + ", 使用默认 TYPE_OTHER_CARD");
            return Signer.SignerCardType.TYPE_OTHER_CARD;
        }
    }



    /**
     * Adds one signer to an SDK object that already exists, at the given index with a fixed 120×60
     * size. Nothing is validated against the positions added by initSealApi, so index collisions
     * are left to the SDK's return code.
     */
    private void handlePatientAddSigner(MethodCall call, MethodChannel.Result result) {
        String signnerName = call.argument("signnerName");
        String signnerId = call.argument("signnerId");
        String signnerIdType = call.argument("signnerIdType");
        // The argument is cast straight to int. A missing index becomes 0.
        int index = call.argument("index") != null ? (int) call.argument("index") : 0;

        PatientSignLogger.sectionStart("[Android] addPatientSigner 开始 - 添加签名者");

        PatientSignLogger.i("【输入参数】");
        PatientSignLogger.param("signnerName", signnerName);
        PatientSignLogger.param("signnerId (已脱敏)",
                signnerId != null ? signnerId.substring(0, Math.min(6, signnerId.length())) + "******" : null);
        PatientSignLogger.param("signnerIdType", signnerIdType != null ? signnerIdType + " (居民身份证)" : "null, 将使用默认值0");
        PatientSignLogger.param("index", index);

        // Checked before the fields, so an uninitialised API reports API_NOT_INIT even when the
        // name or id is missing too.
        if (patientSignApi == null) {
            PatientSignLogger.fail("addPatientSigner 失败: API未初始化");
            PatientSignLogger.w("建议: 请先调用 initSealApi 初始化签名API");
            result.error("API_NOT_INIT", "请先初始化API", null);
            return;
        }

        if (signnerName == null || signnerName.isEmpty()) {
            PatientSignLogger.fail("参数校验失败: signnerName 为空");
            result.error("ERROR", "签名者姓名不能为空", null);
            return;
        }
        if (signnerId == null || signnerId.isEmpty()) {
            PatientSignLogger.fail("参数校验失败: signnerId 为空");
            result.error("ERROR", "签名者证件号不能为空", null);
            return;
        }

        if (signnerIdType == null) {
            PatientSignLogger.d("signnerIdType 为空，使用默认值: TYPE_IDENTITY_CARD (0)");
            signnerIdType = "0";
        }

        Signer.SignerCardType signerCardType = getSignerCardType(signnerIdType);
        PatientSignLogger.d("证件类型转换: cardIdType=" + signnerIdType + " -> idType=" + signerCardType);

        try {
            PatientSignLogger.i("【SDK操作步骤】");
            PatientSignLogger.i("Step 1: 调用 createPatientSignerObject 创建签名对象");
            PatientSignLogger.i("Step 2: 调用 addSignatureObj 添加签名者");

            // With width 120 and height 60 the helper computes max(300, 300+(100-120)*3) = 300 and
            // max(300, 300+(50-60)*4) = 300, so both sizes end at the 300 floor.
            SealSignObj signerObj = createPatientSignerObject(signnerName, signnerId, signerCardType, index, 120, 60);
            PatientSignLogger.d("签名对象创建成功");

            PatientSignLogger.i("正在调用 addSignatureObj...");
            patientApiResult = patientSignApi.addSignatureObj(signerObj, SignatureType.SIGN_TYPE_SIGN);
            PatientSignLogger.i("addSignatureObj result = " + patientApiResult);

            // Only return code 0 counts as success. Any other value is reported to Dart inside the
            // error message, not as the error code.
            if (patientApiResult == 0) {
                PatientSignLogger.success("addPatientSigner 完成: 成功");
                PatientSignLogger.sectionEnd("[Android] addPatientSigner");
                result.success(PATIENT_SUCCESS_CODE);
            } else {
                PatientSignLogger.fail("addPatientSigner 完成: 失败, 错误码=" + patientApiResult);
                PatientSignLogger.w("可能的错误原因:");
                PatientSignLogger.w("  - 签名配置已满 (SDK内部限制)");
                PatientSignLogger.w("  - 签名者信息无效");
                PatientSignLogger.w("  - 签名索引冲突");
                result.error("ERROR", "添加签名者失败,错误码：" + patientApiResult, null);
            }
        } catch (Exception e) {
            PatientSignLogger.fail("addPatientSigner 异常: " + e.getMessage());
            PatientSignLogger.e("异常详情: ", e);
            PatientSignLogger.w("可能的错误原因:");
            PatientSignLogger.w("  - SDK调用异常");
            PatientSignLogger.w("  - 内存不足");
            result.error("ERROR", "添加签名者失败: " + e.getMessage(), null);
        }
    }

    /**
     * Shows the SDK signature dialog for one index and answers Flutter later from the listener.
     * The method itself replies only on early failure.
     */
    private void handlePatientGetSignSealApi(MethodCall call, MethodChannel.Result result) {
        Integer signIndexNullable = call.argument("signIndex");
        // A missing signIndex becomes 0, the first signature object added by initSealApi.
        int signIndex = signIndexNullable != null ? signIndexNullable : 0;

        PatientSignLogger.sectionStart("[Android] getPatientSignSealApi 开始 - 弹出签名板");

        PatientSignLogger.i("【输入参数】");
        PatientSignLogger.param("signIndex", signIndex);

        PatientSignLogger.i("【前置检查】");
        PatientSignLogger.i("patientSignApi: " + (patientSignApi != null ? "✅ 非空" : "❌ 为空"));

        // 保存result引用以便在回调中使用
        patientSignResult = result;

        // The reply was already stored in patientSignResult above, replacing any earlier stored
        // reply, so the listener and the error paths below answer through that field.
        if (patientSignApi == null) {
            PatientSignLogger.fail("getPatientSignSealApi 失败: API未初始化");
            PatientSignLogger.w("建议: 请先调用 initSealApi 初始化签名API");
            result.error("API_NOT_INIT", "请先初始化API", null);
            return;
        }

        // 诊断信息
        PatientSignLogger.i("【设备信息】");
        PatientSignLogger.i("  Android版本: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
        PatientSignLogger.i("  设备型号: " + Build.MODEL);
        PatientSignLogger.i("  应用包名: " + getPackageName());

        // 设置签名回调
        PatientSignLogger.i("【设置签名回调】");
        PatientSignLogger.i("正在调用 setSealSignResultListener...");
        // The listener is installed anew on each call, before the dialog is shown, so the
        // callbacks answer the reply stored by this call.
        patientSignApi.setSealSignResultListener(new OnSealSignResultListener() {
            @Override
            public void onSignResult(SealSignResult sealSignResult) {
                PatientSignLogger.sectionStart("[Android] onSignResult 回调触发");

                PatientSignLogger.i("【SealSignResult 信息】");
                PatientSignLogger.i("sealSignResult: " + (sealSignResult != null ? "✅ 非空" : "❌ 为空"));

                if (sealSignResult != null) {
                    PatientSignLogger.i("  signature (签名图片): " + (sealSignResult.signature != null ? "✅ 存在" : "❌ 为空"));
                    if (sealSignResult.signature != null) {
                        PatientSignLogger.i("  signature尺寸: " + sealSignResult.signature.getWidth() + " x " + sealSignResult.signature.getHeight());
                    }
                    PatientSignLogger.i("  eviPic (证据图片): " + (sealSignResult.eviPic != null ? "✅ 存在 (length=" + sealSignResult.eviPic.length + ")" : "❌ 为空"));
                    PatientSignLogger.i("  signType: " + sealSignResult.signType);
                }

                // Only a non-null signature bitmap of type SIGN_TYPE_SIGN produces a success
                // reply. The other branches just log and leave the stored reply for onCancel or
                // onDismiss to answer.
                if (sealSignResult != null && sealSignResult.signature != null
                        && sealSignResult.signType == SignatureType.SIGN_TYPE_SIGN) {

                    PatientSignLogger.i("正在处理签名结果...");

                    // 处理签名图片
                    Bitmap bitmap = sealSignResult.signature;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect. The bytes are then
                    // Base64-encoded with NO_WRAP into one line without line breaks.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] imageBytes = bos.toByteArray();
                    // NO_WRAP keeps the Base64 text free of line breaks, so it can sit in a JSON
                    // string value as is.
                    String imageBase64 = android.util.Base64.encodeToString(imageBytes, android.util.Base64.NO_WRAP);
                    PatientSignLogger.i("  签名图片base64长度: " + imageBase64.length());

                    // 处理证据图片
                    String eviPicBase64 = "";
                    if (sealSignResult.eviPic != null && sealSignResult.eviPic.length > 0) {
                        PatientSignLogger.i("正在处理证据图片...");
                        // The evidence bytes are decoded to a bitmap and re-encoded as PNG. If
                        // decoding returns null, eviPic stays an empty string rather than carrying
                        // the raw bytes.
                        Bitmap bitmapEvi = BitmapFactory.decodeByteArray(sealSignResult.eviPic, 0, sealSignResult.eviPic.length);
                        if (bitmapEvi != null) {
                            ByteArrayOutputStream bosEvi = new ByteArrayOutputStream();
                            bitmapEvi.compress(Bitmap.CompressFormat.PNG, 100, bosEvi);
                            byte[] eviImageBytes = bosEvi.toByteArray();
                            eviPicBase64 = android.util.Base64.encodeToString(eviImageBytes, android.util.Base64.NO_WRAP);
                            PatientSignLogger.i("  证据图片base64长度: " + eviPicBase64.length());
                        }
                    } else {
                        PatientSignLogger.i("  ℹ️ 无证据图片（用户可能未拍照）");
                    }

                    // 获取签名时间
                    String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                    PatientSignLogger.i("  签名时间: " + dateTime);

                    // The reply is JSON text with dateTime, eviPic and signPic. dateTime is the
                    // moment the callback ran, formatted in the device's time zone.
                    JsonObject resultMap = new JsonObject();
                    resultMap.addProperty("dateTime", dateTime);
                    resultMap.addProperty("eviPic", eviPicBase64);
                    resultMap.addProperty("signPic", imageBase64);

                    PatientSignLogger.i("【准备返回Flutter结果】");
                    PatientSignLogger.i("  patientSignResult: " + (patientSignResult != null ? "✅ 非空" : "❌ 为空"));
                    PatientSignLogger.i("  返回数据: signPic.length=" + imageBase64.length() + ", eviPic.length=" + eviPicBase64.length());

                    // The reply is sent and the field cleared, so a later onDismiss for the same
                    // dialog finds null and only logs.
                    if (patientSignResult != null) {
                        String resultJson = resultMap.toString();
                        patientSignResult.success(resultJson);
                        patientSignResult = null;
                        PatientSignLogger.success("✅ 签名结果已返回给Flutter");
                    } else {
                        PatientSignLogger.warn("⚠️ patientSignResult 已为空，无法返回结果");
                    }
                } else if (sealSignResult == null) {
                    PatientSignLogger.fail("❌ sealSignResult 为空，无法处理签名");
                } else if (sealSignResult.signature == null) {
                    PatientSignLogger.fail("❌ 签名图片为空");
                } else {
                    PatientSignLogger.warn("⚠️ 签名类型不匹配: " + sealSignResult.signType + " (期望: " + SignatureType.SIGN_TYPE_SIGN + ")");
                }

                PatientSignLogger.sectionEnd("[Android] onSignResult");
            }

            @Override
            public void onCancel(int signIndex, SignatureType signtype) {
                PatientSignLogger.warn("⚠️ [Android] onCancel 回调触发 - 用户取消签名");
                PatientSignLogger.i("  index: " + signIndex);
                PatientSignLogger.i("  signType: " + signtype);

                // A cancel is reported as error code "CANCEL" if nothing answered yet. Whichever
                // of the three callbacks fires first is the only one Flutter sees.
                if (patientSignResult != null) {
                    patientSignResult.error("CANCEL", "用户取消签名", null);
                    patientSignResult = null;
                    PatientSignLogger.success("✅ 取消结果已返回给Flutter");
                } else {
                    PatientSignLogger.warn("⚠️ patientSignResult 已为空，无需返回");
                }
            }

            @Override
            public void onDismiss(int signIndex, SignatureType signtype) {
                PatientSignLogger.warn("⚠️ [Android] onDismiss 回调触发 - 签名界面已关闭");
                PatientSignLogger.i("  index: " + signIndex);
                PatientSignLogger.i("  signType: " + signtype);

                // A dismissal arriving after a success or cancel finds the field already null, so
                // Flutter still receives just one answer.
                if (patientSignResult != null) {
                    patientSignResult.error("DISMISS", "签名界面关闭", null);
                    patientSignResult = null;
                    PatientSignLogger.success("✅ 关闭结果已返回给Flutter");
                } else {
                    PatientSignLogger.warn("⚠️ patientSignResult 已为空，无需返回");
                }
            }
        });

        PatientSignLogger.success("签名回调设置完成");

        // 在UI线程执行showSignatureDialog
        PatientSignLogger.i("【弹出签名对话框】");
        PatientSignLogger.i("正在在主线程执行 showSignatureDialog(" + signIndex + ")...");

        try {
            // Channel handlers run on the main thread, and runOnUiThread then runs the Runnable at
            // once. The dialog call therefore completes before this method returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 确保隐私协议设置为false
                    AnySignBuild.privacyTold = false;
                    PatientSignLogger.d("已设置 privacyTold=false，跳过隐私协议弹窗");

                    PatientSignLogger.i("正在调用 showSignatureDialog...");
                    PatientSignLogger.d("patientSignApi 对象: " + (patientSignApi != null ? "非空" : "为空"));

                    try {
                        // Return 0 means the dialog is showing. In that case Flutter is not
                        // answered here; the listener callbacks answer it later.
                        int showSignatureDialogResult = patientSignApi.showSignatureDialog(signIndex);
                        PatientSignLogger.i("showSignatureDialog 返回结果: " + showSignatureDialogResult + " (0=成功)");

                        // Clearing the field after each error reply keeps a later listener
                        // callback from answering the same reply a second time.
                        if (showSignatureDialogResult == 0) {
                            PatientSignLogger.success("✅ showSignatureDialog 调用成功，签名板已弹出");
                            PatientSignLogger.sectionEnd("[Android] getPatientSignSealApi - 等待用户签名");
                            // 注意：这里不返回，等待用户操作签名板
                            // 签名结果会在onSignResult/onCancel/onDismiss回调中返回给Flutter
                        } else {
                            String errorMsg;
                            String errorCode;
                            // Maps listed SDK return codes to readable Flutter error codes and
                            // Chinese messages. Any unlisted code becomes "SDK_ERROR_" plus the
                            // number, for example 31010407 becomes "SDK_ERROR_31010407".
                            switch (showSignatureDialogResult) {
                                case 31010401:
                                    errorMsg = "签名人信息不能为空";
                                    errorCode = "EMPTY_SIGNER_INFO";
                                    break;
                                case 31010402:
                                    errorMsg = "签名规则信息不能为空";
                                    errorCode = "EMPTY_SIGN_RULE";
                                    break;
                                case 31010403:
                                    errorMsg = "签名框正在显示，不能再次显示";
                                    errorCode = "DIALOG_ALREADY_SHOWN";
                                    break;
                                case 31010404:
                                    errorMsg = "内存不足";
                                    errorCode = "OUT_OF_MEMORY";
                                    break;
                                case 31010405:
                                    errorMsg = "签名索引值超出范围";
                                    errorCode = "INDEX_OUT_OF_RANGE";
                                    break;
                                case 31010406:
                                    errorMsg = "未发现有效的签名配置索引值";
                                    errorCode = "INVALID_INDEX";
                                    break;
                                case 31010408:
                                    errorMsg = "身份证号格式不正确，请检查姓名和身份证号是否匹配";
                                    errorCode = "INVALID_ID_FORMAT";
                                    break;
                                case 31010909:
                                    errorMsg = "用户拒绝隐私政策";
                                    errorCode = "PRIVACY_REJECTED";
                                    break;
                                default:
                                    errorMsg = "错误码: " + showSignatureDialogResult;
                                    errorCode = "SDK_ERROR_" + showSignatureDialogResult;
                                    break;
                            }
                            PatientSignLogger.fail("❌ showSignatureDialog 失败: " + errorMsg);
                            PatientSignLogger.w("错误码详情: " + errorCode + " (" + showSignatureDialogResult + ")");
                            if (patientSignResult != null) {
                                patientSignResult.error(errorCode, errorMsg, null);
                                patientSignResult = null;
                                PatientSignLogger.success("✅ 错误结果已返回给Flutter");
                            }
                        }
                    } catch (Exception e) {
                        PatientSignLogger.fail("❌ showSignatureDialog 抛出异常: " + e.getMessage());
                        PatientSignLogger.e("异常详情: ", e);
                        if (patientSignResult != null) {
                            patientSignResult.error("EXCEPTION", "打开签名板失败: " + e.getMessage(), null);
                            patientSignResult = null;
                        }
                    }
                    PatientSignLogger.i("showSignatureDialog 调用流程结束");
                }
            });
        } catch (Exception e) {
            // Catches exceptions raised while posting the Runnable. Exceptions inside the Runnable
            // are caught by its own handler.
            PatientSignLogger.fail("❌ showSignatureDialog 外层异常: " + e.getMessage());
            PatientSignLogger.e("异常详情: ", e);
            if (patientSignResult != null) {
                patientSignResult.error("EXCEPTION", "打开签名板失败: " + e.getMessage(), null);
                patientSignResult = null;
            }
        }
    }

    /**
     * A readiness check only: isReadyToGen returning 0 gives "10001". Any other code becomes the
     * fixed error "NOT_READY", and the SDK code is only logged.
     */
    private void handlePatientIsReadyToUpload(MethodChannel.Result result) {
        PatientSignLogger.sectionStart("[Android] isReadyToUpload 开始 - 检查签名就绪状态");
        if (patientSignApi != null) {
            PatientSignLogger.i("【前置检查】");
            PatientSignLogger.i("patientSignApi: ✅ 非空");
            PatientSignLogger.i("正在调用 patientSignApi.isReadyToGen()...");
            // Stores into the shared patientApiResult, overwriting the code left by earlier calls.
            patientApiResult = patientSignApi.isReadyToGen();
            PatientSignLogger.i("isReadyToGen result = " + patientApiResult);
            if (patientApiResult == 0) {
                PatientSignLogger.success("isReadyToUpload 完成: 已就绪，可以上传签名数据");
                PatientSignLogger.sectionEnd("[Android] isReadyToUpload");
                result.success(PATIENT_SUCCESS_CODE);
            } else {
                PatientSignLogger.warn("⚠️ isReadyToUpload 完成: 未就绪, 错误码=" + patientApiResult);
                PatientSignLogger.w("可能的错误原因:");
                PatientSignLogger.w("  - 用户尚未完成签名");
                PatientSignLogger.w("  - 签名数据验证失败");
                PatientSignLogger.w("  - SDK内部状态异常");
                result.error("NOT_READY", "签名未完成", null);
            }
        } else {
            PatientSignLogger.fail("❌ isReadyToUpload 失败: API未初始化");
            PatientSignLogger.w("建议: 请先调用 initSealApi 初始化签名API");
            result.error("API_NOT_INIT", "请先初始化API", null);
        }
    }

    /**
     * Runs the same readiness check again, then asks the SDK for the signed request package and
     * returns it as a string. The size and the first and last 50 characters are only logged; the
     * package itself goes to Flutter unchanged.
     */
    private void handlePatientGetSignData(MethodChannel.Result result) {
        PatientSignLogger.sectionStart("[Android] getSignData 开始 - 获取签名加密包");

        if (patientSignApi != null) {
            PatientSignLogger.i("【前置检查】");
            PatientSignLogger.i("patientSignApi: ✅ 非空");
            PatientSignLogger.i("正在调用 isReadyToGen() 检查签名是否完成...");
            patientApiResult = patientSignApi.isReadyToGen();
            PatientSignLogger.i("isReadyToGen result = " + patientApiResult);

            if (patientApiResult != 0) {
                PatientSignLogger.fail("❌ 签名未完成，无法生成加密包");
                PatientSignLogger.w("  错误码: " + patientApiResult);
                PatientSignLogger.w("  可能原因: 用户签名流程未完成");
                result.error("NOT_READY", "签名未完成，无法生成数据包", null);
                return;
            }

            PatientSignLogger.i("签名已就绪，正在调用 genSignRequest() 生成加密包...");
            try {
                // The SDK return value is cast to String. A different type throws
                // ClassCastException, which the catch reports as "EXCEPTION".
                String encryptPackage = (String) patientSignApi.genSignRequest();

                if (encryptPackage != null && !encryptPackage.isEmpty()) {
                    // Sizes count characters, not bytes. For example, 3,145,728 characters log as
                    // 3072.00 KB and 3.00 MB.
                    double sizeKB = encryptPackage.length() / 1024.0;
                    double sizeMB = sizeKB / 1024.0;

                    PatientSignLogger.i("╔═══════════════════════════════════════════════════════════════╗");
                    PatientSignLogger.i("║         【Android 加密包大小日志 - 排查12001错误】       ║");
                    PatientSignLogger.i("╠═══════════════════════════════════════════════════════════════╣");
                    PatientSignLogger.i("║  加密包总长度: " + encryptPackage.length() + " 字符 (≈ " + String.format("%.2f", sizeKB) + " KB, ≈ " + String.format("%.2f", sizeMB) + " MB)");
                    PatientSignLogger.i("╚═══════════════════════════════════════════════════════════════╝");

                    // Above 5 MB there is only a logged warning; the package is still returned.
                    if (sizeMB > 5) {
                        PatientSignLogger.w("⚠️  警告: encryptPackage 大小 " + String.format("%.2f", sizeMB) + " MB 超过 5MB，可能导致后端验签失败！");
                    }

                    PatientSignLogger.i("加密包前50字符: " + encryptPackage.substring(0, Math.min(50, encryptPackage.length())));
                    // Math.max keeps the start index at 0 for packages shorter than 50 characters,
                    // so the tail is the whole string.
                    PatientSignLogger.i("加密包后50字符: " + encryptPackage.substring(Math.max(0, encryptPackage.length() - 50)));

                    PatientSignLogger.success("getSignData 完成: 成功");
                    PatientSignLogger.sectionEnd("[Android] getSignData");
                    result.success(encryptPackage);
                } else {
                    PatientSignLogger.fail("❌ genSignRequest 返回空数据");
                    PatientSignLogger.w("可能的错误原因:");
                    PatientSignLogger.w("  - 签名数据不完整");
                    PatientSignLogger.w("  - SDK内部加密失败");
                    PatientSignLogger.w("  - 数据格式错误");
                    result.error("PACKAGE_ERROR", "数据包生成失败: 返回数据为空", null);
                }
            } catch (Exception e) {
                PatientSignLogger.fail("❌ genSignRequest 抛出异常: " + e.getMessage());
                PatientSignLogger.e("异常详情: ", e);
                result.error("EXCEPTION", "生成加密包异常: " + e.getMessage(), null);
            }
        } else {
            PatientSignLogger.fail("❌ getSignData 失败: API未初始化");
            PatientSignLogger.w("建议: 请先调用 initSealApi 初始化签名API");
            result.error("API_NOT_INIT", "请先初始化API", null);
        }
    }

    /**
     * Releases the SDK object and clears patientSignApi. Calling it when nothing was initialised
     * also replies "10001", so Dart can call reset unconditionally. patientSignResult is not
     * touched.
     */
    private void handlePatientResetSealApi(MethodChannel.Result result) {
        PatientSignLogger.sectionStart("[Android] resetSealApi 开始 - 重置签名API");

        if (patientSignApi != null) {
            PatientSignLogger.i("【正在清理资源】");
            PatientSignLogger.i("正在调用 patientSignApi.resetAPI()...");

            try {
                // resetAPI runs before the field is cleared. If it throws, the catch still clears
                // the field, so the next initSealApi starts from null either way.
                patientSignApi.resetAPI();
                patientSignApi = null;
                PatientSignLogger.d("patientSignApi = null");

                PatientSignLogger.success("resetSealApi 完成: API已重置");
                PatientSignLogger.sectionEnd("[Android] resetSealApi");
                result.success(PATIENT_SUCCESS_CODE);
            } catch (Exception e) {
                PatientSignLogger.fail("❌ resetAPI 抛出异常: " + e.getMessage());
                PatientSignLogger.e("异常详情: ", e);
                // The field is cleared on the error path too, so later handlers report
                // API_NOT_INIT instead of using the object that failed to reset.
                patientSignApi = null;
                PatientSignLogger.w("API仍被设为null，但可能有副作用");
                result.error("EXCEPTION", "重置API异常: " + e.getMessage(), null);
            }
        } else {
            PatientSignLogger.warn("⚠️ resetSealApi: API未初始化，视为成功");
            PatientSignLogger.sectionEnd("[Android] resetSealApi - API原本就未初始化");
            result.success(PATIENT_SUCCESS_CODE);
        }
    }

    /**
     * Decodes Base64 image data and attaches it as evidence to the signature at the given index.
     * The index defaults to 0 when missing.
     */
    private void handlePatientAddEvidence(MethodCall call, MethodChannel.Result result) {
        Integer indexNullable = call.argument("index");
        int index = indexNullable != null ? indexNullable : 0;
        String base64Content = call.argument("content");

        PatientSignLogger.sectionStart("[Android] addEvidence 开始 - 添加证据");

        PatientSignLogger.i("【输入参数】");
        PatientSignLogger.param("index", index);
        PatientSignLogger.param("content", base64Content != null ? "[base64, length=" + base64Content.length() + "]" : "null");

        if (patientSignApi == null) {
            PatientSignLogger.fail("❌ addEvidence 失败: API未初始化");
            PatientSignLogger.w("建议: 请先调用 initSealApi 初始化签名API");
            result.error("API_NOT_INIT", "请先初始化API", null);
            return;
        }

        // An empty string fails here with "ERROR". Content that is not valid Base64 throws
        // IllegalArgumentException in decode and is caught below.
        if (base64Content == null || base64Content.isEmpty()) {
            PatientSignLogger.fail("❌ addEvidence 失败: 证据数据为空");
            result.error("ERROR", "证据数据不能为空", null);
            return;
        }

        try {
            PatientSignLogger.i("【正在添加证据】");
            PatientSignLogger.i("正在解码 base64...");
            // DEFAULT mode tolerates line breaks in the input, so wrapped Base64 from Dart decodes
            // as well.
            byte[] contentBytes = android.util.Base64.decode(base64Content, android.util.Base64.DEFAULT);
            PatientSignLogger.d("解码后数据长度: " + contentBytes.length + " 字节");

            // 调用SDK添加证据
            PatientSignLogger.i("正在调用 addEvidence(0, " + index + ", contentBytes, DataType.IMAGE_PNG)...");
            // The first argument is fixed at 0, and the data is declared as IMAGE_PNG whatever the
            // decoded bytes contain.
            patientApiResult = patientSignApi.addEvidence(0, index, contentBytes, DataType.IMAGE_PNG);
            PatientSignLogger.i("addEvidence result = " + patientApiResult);

            if (patientApiResult == 0) {
                PatientSignLogger.success("addEvidence 完成: 成功");
                PatientSignLogger.sectionEnd("[Android] addEvidence");
                result.success(PATIENT_SUCCESS_CODE);
            } else {
                PatientSignLogger.fail("❌ addEvidence 完成: 失败, result=" + patientApiResult);
                PatientSignLogger.w("可能的错误原因:");
                PatientSignLogger.w("  - 签名索引无效");
                PatientSignLogger.w("  - 证据数据格式错误");
                PatientSignLogger.w("  - SDK内部错误");
                result.error("ADD_EVIDENCE_FAILED", "添加证据失败，错误码：" + patientApiResult, null);
            }
        } catch (Exception e) {
            PatientSignLogger.fail("❌ addEvidence 抛出异常: " + e.getMessage());
            PatientSignLogger.e("异常详情: ", e);
            PatientSignLogger.w("可能的错误原因:");
            PatientSignLogger.w("  - Base64解码失败");
            PatientSignLogger.w("  - SDK调用异常");
            result.error("ERROR", "添加证据异常: " + e.getMessage(), null);
        }
    }

    /**
     * Builds a SealSignObj for one signer with fixed pen, title and camera settings. Its two size
     * fields get an inverse formula of width and height, clamped to the range 300 to 600.
     */
    private SealSignObj createPatientSignerObject(String cardName, String cardId, Signer.SignerCardType idType,
                                                  int index, int width, int height) {
        PatientSignLogger.d("createPatientSignerObject 开始: cardName=" + cardName + ", idType=" + idType + ", index=" + index);

        // A null name or id is passed to the Signer constructor unchanged; this method checks
        // neither.
        Signer signer = new Signer(cardName, cardId, idType);
        PatientSignLogger.d("Signer 对象创建成功");

        SealSignObj sealSignObj = new SealSignObj(index, signer);
        PatientSignLogger.d("SealSignObj 对象创建成功, index=" + index);

        // The constructor already received signer; the public field is assigned the same object
        // again.
        sealSignObj.Signer = signer;

        // Smaller inputs give larger sizes: width 100 and height 50 give 300 and 300, width 0
        // gives 300 + 300 = 600, height 0 gives 300 + 200 = 500. Results are capped at 600 below.
        int singleWidth = Math.max(300, 300 + (100 - width) * 3);
        int singleHeight = Math.max(300, 300 + (50 - height) * 4);
        //设置签名框在签名板中的DPI
        sealSignObj.single_width = Math.min(singleWidth, 600);
        sealSignObj.single_height = Math.min(singleHeight, 600);
        PatientSignLogger.d("签名DPI: width=" + sealSignObj.single_width + ", height=" + sealSignObj.single_height);
        //是否必填项
        sealSignObj.nessesary = false;
        //画笔颜色
        sealSignObj.penColor = Color.BLACK;
        //签名框title
        sealSignObj.title = "请" + cardName + "签名";
        //titile变色范围起始位置
        sealSignObj.titleSpanFromOffset = 1;
        // The end is exclusive, so for a two-character name the span runs from 1, just after the
        // leading "请", to 3 and covers the whole name. A null name gives the title "请null签名" and
        // an end of 1.
        sealSignObj.titleSpanToOffset = cardName != null ? 1 + cardName.length() : 1;
        //是否区分大小写
        sealSignObj.isdistinguish = false;
        //识别最大次数
        sealSignObj.ocrErrorTime = 3;
        //是否有画笔选择
        sealSignObj.isNoBrushes = true;
        //画笔大小 - 设置签名笔迹粗细
        sealSignObj.penSize = 20;
        //是否打开摄像头
        sealSignObj.openCamera = true;
        sealSignObj.isAddEvidence = false;  //是否需要添加证据
        PatientSignLogger.d("SealSignObj 配置完成: title=" + sealSignObj.title + ", penColor=BLACK, penSize=20, openCamera=true");

        return sealSignObj;
    }

    /**
     * Same settings as createPatientSignerObject, but the two size fields grow with the position
     * size instead of shrinking. x and y are only logged.
     */
    private SealSignObj createPatientSignerObjectWithPosition(String cardName, String cardId, Signer.SignerCardType idType,
                                                  int index, double x, double y, double width, double height) {
        PatientSignLogger.d("createPatientSignerObjectWithPosition 开始: cardName=" + cardName + ", cardId(已脱敏)=" + (cardId != null ? cardId.substring(0, Math.min(6, cardId.length())) + "******" : "null") + ", idType=" + idType + ", index=" + index);

        // Callers have already chosen between the position identity and the call-level identity,
        // so these values reach the Signer as given.
        Signer signer = new Signer(cardName, cardId, idType);
        PatientSignLogger.d("Signer 对象创建成功");

        SealSignObj sealSignObj = new SealSignObj(index, signer);
        PatientSignLogger.d("SealSignObj 对象创建成功, index=" + index);

        sealSignObj.Signer = signer;

        // Width × 3 and height × 4, truncated and clamped to 300 to 600. Examples: width 150 gives
        // 450, width 250 gives 750 and is capped to 600, and the default 90×40 seal gives 270 and
        // 160, both raised to 300.
        int singleWidth = Math.max(300, (int) (3 * width));
        int singleHeight = Math.max(300, (int) (4 * height));
        //设置签名框在签名板中的DPI
        sealSignObj.single_width = Math.min(singleWidth, 600);
        sealSignObj.single_height = Math.min(singleHeight, 600);
        PatientSignLogger.d("签名DPI: width=" + sealSignObj.single_width + ", height=" + sealSignObj.single_height);
        //是否必填项
        sealSignObj.nessesary = false;
        //画笔颜色
        sealSignObj.penColor = Color.BLACK;
        //签名框title
        sealSignObj.title = "请" + cardName + "签名";
        //titile变色范围起始位置
        sealSignObj.titleSpanFromOffset = 1;
        // Same span rule as in createPatientSignerObject: the whole name.
        sealSignObj.titleSpanToOffset = cardName != null ? 1 + cardName.length() : 1;
        //是否区分大小写
        sealSignObj.isdistinguish = false;
        //识别最大次数
        sealSignObj.ocrErrorTime = 3;
        //是否有画笔选择
        sealSignObj.isNoBrushes = true;
        //画笔大小 - 设置签名笔迹粗细
        sealSignObj.penSize = 20;
        //是否打开摄像头
        sealSignObj.openCamera = true;
        sealSignObj.isAddEvidence = false;  //是否需要添加证据
        PatientSignLogger.d("SealSignObj 配置完成:");
        PatientSignLogger.d("  title=" + sealSignObj.title);
        PatientSignLogger.d("  titleSpan: from=" + sealSignObj.titleSpanFromOffset + ", to=" + sealSignObj.titleSpanToOffset);
        PatientSignLogger.d("  penColor=BLACK, penSize=20");
        PatientSignLogger.d("  openCamera=true, isAddEvidence=false");
        // x and y appear only in this log line; no field of sealSignObj receives them.
        PatientSignLogger.d("  pos: (" + x + ", " + y + "), size: (" + width + " x " + height + ")");

        return sealSignObj;
    }

}
