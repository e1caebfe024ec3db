/*
 * Stand-in for the hand-signature SDK's signing session: signature objects by index, their sign
 * pads, the evidence added to them, and the sign package. The package is NOT encrypted, since the
 * stand-in has no server certificate: it is Base64 of a JSON holding the original content and,
 * for each signed object, its signer, the signature PNG and its evidence, each in Base64.
 */
package cn.org.bjca.anysign.android.api.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.org.bjca.anysign.android.api.Interface.OnSealSignResultListener;
import cn.org.bjca.anysign.android.api.core.domain.DataType;
import cn.org.bjca.anysign.android.api.core.domain.SealSignResult;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;

public class SealSignAPI {
    static final int ERR_CHANNEL = 31010101;
    static final int ERR_CONTENT = 31010102;
    static final int ERR_SIGNER = 31010401;
    static final int ERR_SHOWING = 31010403;
    static final int ERR_INDEX = 31010406;
    static final int ERR_INDEX_TAKEN = 31010407;
    static final int ERR_EVIDENCE = 31010409;
    static final int ERR_NOT_SIGNED = 31010501;
    static final int ERR_NESSESARY = 31010502;

    private final Activity activity;
    private final Map<Integer, Entry> entries = new TreeMap<>();
    private String channel;
    private byte[] content;
    private OnSealSignResultListener listener;
    private SignPadDialog pad;

    /**
     * One signature object with its type, the signature once made and its evidence.
     */
    private static class Entry {
        final SealSignObj obj;
        final SignatureType type;
        final List<JSONObject> evidence = new ArrayList<>();
        byte[] signaturePng;

        Entry(SealSignObj obj, SignatureType type) {
            this.obj = obj;
            this.type = type;
        }
    }

    public SealSignAPI(Activity activity) {
        this.activity = activity;
    }

    public int setChannel(String channel) {
        if (channel == null || !channel.matches("\\d+")) {
            return ERR_CHANNEL;
        }
        this.channel = channel;
        return 0;
    }

    public int setOrigialContent(byte[] content) {
        if (content == null || content.length == 0) {
            return ERR_CONTENT;
        }
        this.content = content;
        return 0;
    }

    public int addSignatureObj(SealSignObj obj, SignatureType type) {
        if (obj == null || obj.Signer == null) {
            return ERR_SIGNER;
        }
        if (entries.containsKey(obj.index)) {
            return ERR_INDEX_TAKEN;
        }
        entries.put(obj.index, new Entry(obj, type));
        return 0;
    }

    public void setSealSignResultListener(OnSealSignResultListener listener) {
        this.listener = listener;
    }

    public int showSignatureDialog(int index) {
        Entry entry = entries.get(index);
        if (entry == null) {
            return ERR_INDEX;
        }
        if (pad != null && pad.isShowing()) {
            return ERR_SHOWING;
        }
        SealSignObj obj = entry.obj;
        pad = new SignPadDialog(activity, obj.title, obj.titleSpanFromOffset, obj.titleSpanToOffset,
                obj.single_width, obj.single_height, obj.penColor, obj.penSize, new SignPadDialog.Listener() {
            @Override
            public void onConfirm(Bitmap signature) {
                entry.signaturePng = SignPadDialog.png(signature);
                if (listener != null) {
                    listener.onSignResult(new SealSignResult(signature, null, entry.type));
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel(index, entry.type);
                }
            }

            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss(index, entry.type);
                }
            }
        });
        pad.show();
        return 0;
    }

    public int isReadyToGen() {
        if (content == null) {
            return ERR_CONTENT;
        }
        boolean anySigned = false;
        for (Entry entry : entries.values()) {
            if (entry.signaturePng != null) {
                anySigned = true;
            } else if (entry.obj.nessesary) {
                return ERR_NESSESARY;
            }
        }
        return anySigned ? 0 : ERR_NOT_SIGNED;
    }

    /**
     * The sign package as a String, or null when the session is not ready.
     */
    public Object genSignRequest() throws JSONException {
        if (isReadyToGen() != 0) {
            return null;
        }
        JSONArray signatures = new JSONArray();
        for (Entry entry : entries.values()) {
            if (entry.signaturePng == null) {
                continue;
            }
            Signer signer = entry.obj.Signer;
            signatures.put(new JSONObject()
                    .put("index", entry.obj.index)
                    .put("signerName", signer.name)
                    .put("signerId", signer.id)
                    .put("signerIdType", String.valueOf(signer.cardType))
                    .put("signature", base64(entry.signaturePng))
                    .put("evidence", new JSONArray(entry.evidence)));
        }
        JSONObject pack = new JSONObject()
                .put("channel", channel)
                .put("content", base64(content))
                .put("signatures", signatures);
        return base64(pack.toString().getBytes(StandardCharsets.UTF_8));
    }

    public int addEvidence(int reserved, int index, byte[] data, DataType type) throws JSONException {
        Entry entry = entries.get(index);
        if (entry == null) {
            return ERR_INDEX;
        }
        if (data == null || data.length == 0) {
            return ERR_EVIDENCE;
        }
        entry.evidence.add(new JSONObject().put("type", String.valueOf(type)).put("data", base64(data)));
        return 0;
    }

    /**
     * Closes a pad on show, which still reports its dismissal, and drops the session.
     */
    public void resetAPI() {
        if (pad != null && pad.isShowing()) {
            pad.dismiss();
        }
        pad = null;
        entries.clear();
        content = null;
        channel = null;
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
