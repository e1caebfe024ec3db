/*
 * Stand-in for the signing SDKs' sign pad: a dialog with a title whose span from..to (end
 * exclusive) has a colour of its own, a drawing area that draws the finger's strokes, and the
 * buttons 确定 and 取消. Both SDK stand-ins show it for handwriting.
 */
package cn.org.bjca.anysign.android.api.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SignPadDialog extends Dialog {
    /**
     * Exactly one of these is called for each pad shown.
     */
    public interface Listener {
        void onConfirm(Bitmap signature);

        void onCancel();

        void onDismiss();
    }

    private boolean answered;

    public SignPadDialog(Context context, String title, int spanFrom, int spanTo, int width, int height,
                         int penColor, float penSize, Listener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SpannableString titleText = new SpannableString(title);
        titleText.setSpan(new ForegroundColorSpan(Color.RED), spanFrom, spanTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView titleView = new TextView(context);
        titleView.setText(titleText);
        PadView pad = new PadView(context, width, height, penColor, penSize);
        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            // With no stroke yet the pad stays open.
            if (!pad.strokes.isEmpty()) {
                answered = true;
                dismiss();
                listener.onConfirm(pad.toBitmap());
            }
        });
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> {
            answered = true;
            dismiss();
            listener.onCancel();
        });
        setOnDismissListener(dialog -> {
            if (!answered) {
                answered = true;
                listener.onDismiss();
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel);
        buttons.addView(confirm);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        layout.addView(pad, new LinearLayout.LayoutParams(width, height));
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * The signature as PNG bytes, as both SDKs keep it.
     */
    public static byte[] png(Bitmap signature) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * The drawing area: each touch from down to up is one stroke.
     */
    static class PadView extends View {
        final List<Path> strokes = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int width;
        private final int height;

        PadView(Context context, int width, int height, int penColor, float penSize) {
            super(context);
            this.width = width;
            this.height = height;
            paint.setColor(penColor);
            paint.setStrokeWidth(penSize);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Path stroke = new Path();
                stroke.moveTo(event.getX(), event.getY());
                strokes.add(stroke);
            } else if (!strokes.isEmpty()) {
                strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Path stroke : strokes) {
                canvas.drawPath(stroke, paint);
            }
        }

        /**
         * The strokes on a transparent bitmap of the pad's size.
         */
        Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            onDraw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
