/*
 * Exercises MainActivity's PatientSignApi channel as the Dart side would. initSealApi opens a
 * signing session, and getSignSealApi shows a sign pad for one signer index, replying only once
 * the pad is confirmed, cancelled or dismissed. addEvidence, isReadyToUpload and getSignData then
 * build and read the signed package. The pad is worked through DartSide's sign, cancel and back
 * helpers, which act on the latest dialog on show, so each helper must follow the getSignSealApi
 * call that opened that pad.
 */
package com.quatato.hfapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatato.hfapp.example.DartSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The PatientSignApi channel through MainActivity and the hand-signature SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientSignTest {
    private static final String CHANNEL = "PatientSignApi";
    private DartSide dart;

    @Before
    public void start() {
        dart = new DartSide(System.out);
    }

    private DartSide.Reply call(String method, Map<String, Object> args) {
        return dart.call(CHANNEL, method, args);
    }

    private DartSide.Reply init() {
        // A valid session carries a card name, an ID number and a document text; the initSealApi
        // test shows that each of the three is required.
        return call("initSealApi", Args.of("cardName", "张三", "cardId", "110101199001011234", "sealData", "知情同意书"));
    }

    private DartSide.Reply pad(int index) {
        // DartSide.call returns as soon as the pad shows, so this Reply stays pending until sign,
        // cancel or back acts on the dialog.
        return call("getSignSealApi", Args.of("signIndex", index));
    }

    /**
     * The title of the sign pad on show, and the part of it in its own colour.
     */
    private static String[] padTitle() {
        Dialog pad = ShadowDialog.getLatestDialog();
        // The first child of the dialog's content is the pad layout, and that layout's first child
        // is the title TextView. Its text carries one ForegroundColorSpan over the signer's name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        Spanned title = (Spanned) ((TextView) layout.getChildAt(0)).getText();
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        // Returns the whole title and the coloured part; the tests expect the coloured part to be
        // the signer's name alone.
        return new String[]{title.toString(), title.subSequence(title.getSpanStart(span), title.getSpanEnd(span)).toString()};
    }

    private static JSONObject signPackage(DartSide.Reply reply) throws Exception {
        // getSignData replies with Base64 text whose decoded UTF-8 bytes form a JSON object.
        return new JSONObject(new String(Base64.decode((String) reply.value, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void signingASessionGivesThePadResultAndThePackage() throws Exception {
        // 10001 is the success reply. Before any pad is signed, both isReadyToUpload and
        // getSignData answer NOT_READY.
        assertEquals("10001", init().value);
        assertEquals("NOT_READY", call("isReadyToUpload", null).code);
        assertEquals("NOT_READY", call("getSignData", null).code);

        DartSide.Reply signed = pad(0);
        assertArrayEquals(new String[]{"请张三签名", "张三"}, padTitle());
        dart.sign();
        // The pending pad reply is filled only after dart.sign, and it is a JSON string holding
        // the time, the signature image and an empty evidence picture.
        JSONObject result = new JSONObject((String) signed.value);
        assertTrue(result.getString("dateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("", result.getString("eviPic"));
        byte[] png = Base64.decode(result.getString("signPic"), Base64.DEFAULT);
        // The signature image is a PNG, as the first four bytes match the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap drawn = BitmapFactory.decodeByteArray(png, 0, png.length);
        // DartSide.sign strokes from (10,10) through a point 20 past the pad's centre to (60,40).
        // The first pixel must therefore be black, while the bottom-right corner, which the stroke
        // never reaches, stays transparent.
        assertEquals(Color.BLACK, drawn.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() - 1));

        // Adding evidence to signer 0 makes the session ready to upload. The package then holds
        // the document text in Base64, the signer's card name and ID type, the same PNG as the pad
        // result, and the evidence data unchanged.
        assertEquals("10001", call("addEvidence", Args.of("index", 0, "content", "ZXZpZGVuY2U=")).value);
        assertEquals("10001", call("isReadyToUpload", null).value);
        JSONObject pack = signPackage(call("getSignData", null));
        assertEquals("知情同意书", new String(Base64.decode(pack.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8));
        JSONObject signature = pack.getJSONArray("signatures").getJSONObject(0);
        assertEquals("张三", signature.getString("signerName"));
        assertEquals("TYPE_IDENTITY_CARD", signature.getString("signerIdType"));
        assertEquals(result.getString("signPic"), signature.getString("signature"));
        assertEquals("ZXZpZGVuY2U=", signature.getJSONArray("evidence").getJSONObject(0).getString("data"));
    }

    @Test
    public void signPositionsMakeOneObjectEach() throws Exception {
        // Two entries in signPositions make two signers. p1 names no patient, so its pad takes the
        // card name from initSealApi, while p2 names its own patient. Index 2 lies past both.
        String positions = new JSONArray()
                .put(new JSONObject().put("positionId", "p1").put("width", 120))
                .put(new JSONObject().put("positionId", "p2").put("patientName", "李四").put("patientIdCard", "3201"))
                .toString();
        assertEquals("10001", call("initSealApi", Args.of("cardName", "张三", "cardId", "1101", "sealData", "d",
                "signPositions", positions)).value);
        pad(1);
        assertArrayEquals(new String[]{"请李四签名", "李四"}, padTitle());
        // Each pad is cancelled before the next one is opened, because a second getSignSealApi
        // while a pad is on show answers DIALOG_ALREADY_SHOWN.
        dart.cancel();
        pad(0);
        assertArrayEquals(new String[]{"请张三签名", "张三"}, padTitle());
        dart.cancel();
        assertEquals("INVALID_INDEX", pad(2).code);
    }

    @Test
    public void initSealApiChecksItsArguments() {
        // Each call leaves out one required argument, and the error message names the argument
        // that is missing.
        assertEquals("sealData不能为空", call("initSealApi", Args.of("cardName", "张三", "cardId", "1")).message);
        assertEquals("姓名不能为空", call("initSealApi", Args.of("cardId", "1", "sealData", "d")).message);
        assertEquals("证件号不能为空", call("initSealApi", Args.of("cardName", "张三", "sealData", "d")).message);
    }

    @Test
    public void addSignerAddsAnObjectOnceInitialised() {
        // Before initSealApi, addSigner answers API_NOT_INIT. After it, addPatientSigner adds a
        // signer at index 3 and an empty name is refused. A second signer at the same index
        // answers ERROR, and the pad title shows the first signer is kept.
        assertEquals("API_NOT_INIT", call("addSigner", Args.of("signnerName", "王五", "signnerId", "1")).code);
        init();
        assertEquals("10001", call("addPatientSigner", Args.of("signnerName", "王五", "signnerId", "1", "index", 3)).value);
        assertEquals("签名者姓名不能为空", call("addSigner", Args.of("signnerName", "", "signnerId", "1", "index", 4)).message);
        assertEquals("ERROR", call("addSigner", Args.of("signnerName", "赵六", "signnerId", "2", "index", 3)).code);
        pad(3);
        assertArrayEquals(new String[]{"请王五签名", "王五"}, padTitle());
    }

    @Test
    public void thePadAnswersCancelDismissAndItsErrors() {
        // A pad for a session that was never opened fails at once. After init, the cancel button
        // answers the pending reply with CANCEL, and the back button answers it with DISMISS.
        assertEquals("API_NOT_INIT", pad(0).code);
        init();
        DartSide.Reply cancelled = pad(0);
        dart.cancel();
        assertEquals("CANCEL", cancelled.code);

        DartSide.Reply dismissed = pad(0);
        dart.back();
        assertEquals("DISMISS", dismissed.code);
        // The pad opened here is left on show, so the next request answers DIALOG_ALREADY_SHOWN.
        // Yet index 7, for which no signer exists, still answers INVALID_INDEX.
        pad(0);
        assertEquals("DIALOG_ALREADY_SHOWN", pad(0).code);
        assertEquals("INVALID_INDEX", pad(7).code);
    }

    @Test
    public void addEvidenceChecksItsContent() {
        assertEquals("API_NOT_INIT", call("addEvidence", Args.of("content", "ZQ==")).code);
        init();
        // Empty content is refused with a message, and a one-character content that is not valid
        // Base64 answers ERROR. Index 9, with no signer there, answers ADD_EVIDENCE_FAILED.
        assertEquals("证据数据不能为空", call("addEvidence", Args.of("index", 0, "content", "")).message);
        assertEquals("ERROR", call("addEvidence", Args.of("index", 0, "content", "A")).code);
        assertEquals("ADD_EVIDENCE_FAILED", call("addEvidence", Args.of("index", 9, "content", "ZQ==")).code);
    }

    @Test
    public void resetSealApiEndsTheSession() {
        // resetSealApi succeeds even with no session open. With a pad open it closes the pad, so
        // the pad's pending reply gets DISMISS, and every session call afterwards answers
        // API_NOT_INIT.
        assertEquals("10001", call("resetSealApi", null).value);
        init();
        DartSide.Reply open = pad(0);
        assertEquals("10001", call("resetSealApi", null).value);
        assertEquals("DISMISS", open.code);
        assertEquals("API_NOT_INIT", call("isReadyToUpload", null).code);
        assertEquals("API_NOT_INIT", call("getSignData", null).code);
        assertEquals("API_NOT_INIT", call("addSigner", Args.of("signnerName", "王五", "signnerId", "1")).code);
    }
}
