/*
 * Renders HTML into a TextView so that tapping a link calls the supplied UrlClickListener with the
 * link's URL, instead of letting the default URLSpan handler open it. setHtmlText parses the HTML
 * and replaces each URLSpan with a ClickableSpan over the same range. It then sets the text and
 * enables LinkMovementMethod.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class LinkTextHelper {

    private UrlClickListener listener;

    public interface UrlClickListener {
        void onUrlClick(String url);
    }

    public LinkTextHelper(UrlClickListener listener) {
        this.listener = listener;
    }

    private void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan urlSpan) {
        int start = strBuilder.getSpanStart(urlSpan);
        int end = strBuilder.getSpanEnd(urlSpan);
        int flags = strBuilder.getSpanFlags(urlSpan);
        // The URL is read from the captured span at tap time and forwarded to the listener. The
        // listener is not null-checked, so it must be set before any tap.
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                listener.onUrlClick(urlSpan.getURL());
            }
        };

        // Copying start, end and flags keeps the clickable range and span behaviour identical to
        // the original link.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(urlSpan);
    }

    public void setHtmlText(TextView textView, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls) {
            replaceUrlSpan(strBuilder, span);
        }

        textView.setText(strBuilder);
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpans, so
        // taps would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
