/*
 * Builds a scrolling page for one contract statement and, while it is unsigned, lets the user
 * agree to it or sign it. onCreate gets the statement from the overridable findStatement, lays out
 * labels and links with addText and addLink, and for an unsigned statement adds a button that
 * calls sign. When a signature is needed, sign checks the place field and the nested
 * SignatureView, writes the drawing to a PNG in the cache directory and uploads it. On success the
 * account is reloaded before the overridable onSigned runs on the main thread.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.DocumentLink;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Shows one contract statement of the account (extra praxis_app_contract_id_extra, the statement
 * id) with its documents. An unsigned one is agreed to, or, when it needs a signature, signed with
 * the place and a signature drawn on the screen; the upload goes through AccountSource and the
 * account is reloaded, so the statement reads as signed afterwards.
 */
public class NewContractActivity extends ToolbarActivity {

    /**
     * Set once in onCreate; every later method relies on it being non-null, because a missing
     * statement closes the screen before anything else is built.
     */
    protected ContractStatement statement;
    /**
     * form and signatureView are created only for an unsigned statement that needs a signature,
     * and sign reads them only in that case, so they are never read while null.
     */
    private Form form;
    private SignatureView signatureView;

    /** The statement this screen shows, or null. */
    protected ContractStatement findStatement() {
        // The lookup runs on lastKnownAccount as it stands, so the statement reflects the last
        // account load rather than a fresh request.
        android.util.Pair<?, ContractStatement> pair = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount
                .findPatientContractById(String.valueOf(getIntent().getStringExtra("praxis_app_contract_id_extra")));
        return pair == null ? null : pair.second;
    }

    /** Runs on the main thread once the statement is signed and the account reloaded. */
    protected void onSigned() {
        Toast.makeText(this, Strings.get("contract_signed"), Toast.LENGTH_LONG).show();
        // RESULT_OK tells the caller that the statement was signed or agreed to.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statement = findStatement();
        // Without a statement nothing is laid out and the content view is never added; the screen
        // just closes after the toast.
        if (statement == null) {
            Toast.makeText(this, Strings.get("contract_not_found"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        toolbar.setTitle(statement.name);

        YLayout scroll = new YLayout(new ScrollView(this));
        scroll.setFlex(1);
        root.appendChild(scroll);
        YLayout content = new YLayout(this);
        content.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        scroll.appendChild(content);

        addText(content, statement.docName, "label.grayLabel");
        addText(content, statement.name, "label.header1.black");
        addText(content, statement.intro, "label.black");
        // A signed statement links to its signed copy and an unsigned one to its template; addLink
        // drops the row when that URL is null or empty.
        addLink(content, Strings.get("contract_document"), statement.signed ? statement.signedContractUrl : statement.templateUrl);
        for (DocumentLink doc : statement.extraDocs) {
            addLink(content, doc.name, doc.url);
        }

        // A signed statement only shows the date, formatted as day.month.year, and the place; no
        // button, form or signature pad is built.
        if (statement.signed) {
            addText(content, Strings.format("contract_signed_on", new String[]{
                    DateHelper.format(statement.signedDate, "dd.MM.yyyy"), String.valueOf(statement.signedPlace)}), "label.colored");
        } else {
            GreenButton signBtn = new GreenButton(this);
            // Only this branch creates form and signatureView; the agree-only case uploads without
            // any input.
            if (statement.needsSignature) {
                form = new Form();
                form.addField(new StringField("place", "").setPlaceholder(Strings.get("contract_place")).addValidator(new NotemptyValidator()));
                content.appendChild(form.createYlayouts(this));
                addText(content, Strings.get("contract_signature"), "label.gray");
                signatureView = new SignatureView(this);
                YLayout pad = new YLayout(signatureView);
                // The signature pad gets a fixed 160 dp height inside the padded content column.
                pad.setHeight(LayoutDimens.dp(160));
                content.appendChild(pad);
                signBtn.setCaption(Strings.get("contract_sign"));
            } else {
                signBtn.setCaption(Strings.get("contract_agree"));
            }
            YLayout btnLo = signBtn.getLayout();
            btnLo.setHeight(LayoutDimens.dp(46));
            btnLo.setMargin(YogaEdge.TOP, LayoutDimens.dp(20));
            // STRETCH makes the button span the full content width.
            btnLo.setAlignSelf(YogaAlign.STRETCH);
            signBtn.setOnClickListener(v -> sign());
            content.appendChild(btnLo);
        }

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Recomputes the whole Yoga tree for the given size and applies the frames to the views;
        // onLayoutChange repeats this for every later size.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    private void addText(YLayout parent, String text, String styles) {
        // Null or empty text adds no label, so an optional statement field such as intro leaves no
        // gap.
        if (text == null || text.isEmpty()) {
            return;
        }
        TextLayout lbl = new TextLayout(this);
        lbl.setText2(text);
        lbl.applyStyles(styles);
        lbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        parent.appendChild(lbl);
    }

    private void addLink(YLayout parent, String caption, String url) {
        // The URL is checked first, so a document without one gets no label at all.
        if (url == null || url.isEmpty()) {
            return;
        }
        addText(parent, caption, "label.colored");
        // The click goes on the parent's last child, which is the caption label whenever addText
        // appended one.
        parent.getChildAt(parent.getChildCount() - 1).view.setOnClickListener(v -> Utils.openWebsite(v, url));
    }

    private void sign() {
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        Observable<ActionContext> upload;
        if (statement.needsSignature) {
            // validate has to run before isValid and getFirstErrorString read the field state.
            form.validate();
            if (!form.isValid() || signatureView.isEmpty()) {
                // Example: with the place filled in and nothing drawn, the form is valid, so
                // contract_signature_missing is shown; with an empty place, the form's first error
                // is shown whatever the pad holds.
                showAlert(Strings.get("error"), form.isValid() ? Strings.get("contract_signature_missing") : form.getFirstErrorString(""));
                return;
            }
            // Each attempt overwrites the same cache file; try-with-resources closes the stream
            // before the file is uploaded.
            File file = new File(getCacheDir(), "signature.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect; the bitmap includes the
                // view's white background.
                signatureView.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                showAlert(Strings.get("error"), e.getMessage());
                return;
            }
            upload = accountSource.uploadContractSignature(statement.id, file, form.getValue("place"));
        } else {
            upload = accountSource.uploadContractWoSignature(statement.id);
        }
        // The busy indicator is hidden in both the result callback and the error callback.
        showBusy(null, Strings.get("progress_dialog_generic_message"));
        // The upload runs on the io scheduler. Only a SUCCESS result triggers reloadRX, and each
        // reload emission is mapped back to the upload result, so the subscriber always gets an
        // ActionContext; a failed result skips the reload.
        disposables.add(upload
                .subscribeOn(Schedulers.io())
                .flatMap(result -> result.status == ActionContext.ResultStatus.SUCCESS
                        ? accountSource.reloadRX().map(s -> result) : Observable.just(result))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideBusy();
                    if (result.status == ActionContext.ResultStatus.SUCCESS) {
                        onSigned();
                    } else {
                        // A non-success result shows its message as it is, with no title.
                        new AlertDialog.Builder(this).setMessage(result.message).setPositiveButton(Strings.get("ok"), null).show();
                    }
                }, e -> {
                    hideBusy();
                    showAlert(Strings.get("error"), e.getMessage());
                }));
    }

    /** A field that takes a signature drawn with the finger. */
    private static class SignatureView extends View {
        /**
         * The path gathers every stroke and is never reset, so each ACTION_DOWN starts a new
         * subpath in the same drawing.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Cleared by the first event after a down, so a single tap (down, then up) already counts
         * as drawn.
         */
        private boolean empty = true;

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(LayoutDimens.dp(2));
        }

        boolean isEmpty() {
            return empty;
        }

        Bitmap toBitmap() {
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // yields a 1 by 1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw paints the white background and then onDraw's path, giving black strokes on
            // white.
            draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
                // Keeps the enclosing ScrollView from taking the gesture as a scroll while the
                // user draws; the request is passed up the parent chain.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                // Every event that is not a down, including up and cancel, extends the current
                // subpath to the event's point.
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            // Returning true claims the whole gesture, so the later move and up events arrive
            // here.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }
}
