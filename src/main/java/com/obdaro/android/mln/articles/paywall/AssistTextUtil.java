/*
 * Builds the paywall's support prompt: the configured assist text, a localized "tap to" line, and
 * one or two tappable links picked by the login resources' assist mode. Each link runs an Action0
 * that, only when tapped, reads the support email or phone from PaywallResources, builds an email
 * or dial Intent and passes it to the caller's PaywallAssistListener, which decides how to launch
 * it. Nothing here starts an activity itself.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import rx.functions.Action0;

public class AssistTextUtil {
  /**
   * Returns absent for mode 0; mode 3 yields "<assist>\n<tap to> <email link> or <call link>",
   * modes 1 and 2 yield one link, and any other mode yields only the assist text and the prompt
   * with no link.
   */
  public static Optional<Spannable> getAssistTextSpan(final Resources resources,
                                                      final PaywallResources paywallResources,
                                                      final PaywallAssistListener assistListener) {
    final LoginResources loginResources = paywallResources.getLoginResources();
    final String assistText = loginResources
            .getAssist();
    final int assistMode = loginResources.getAssistMode();
    // Modes: 0 = none, 1 = email, 2 = call, 3 = both
    if (assistMode == 0) {
      // No mode
      return Optional.absent();
    }
    final SpannableStringBuilder spanBuilder =
            new SpannableStringBuilder();
    spanBuilder.append(assistText)
            .append('\n')
            .append(resources
                    .getString(R.string.paywall_support_tap_to))
            .append(' ');

    // Both actions are built whatever the mode, but neither reads the support address or phone
    // until clicked, so a missing value surfaces only on tap.
    final String emailActionText = resources
            .getString(R.string.paywall_support_email_link);
    final Action0 emailAction =
            getSendSupportEmailAction(resources,
                    paywallResources,
                    assistListener);

    final String callActionText =
            resources.getString(R.string.paywall_support_call_link);
    final Action0 callAction =
            getDialSupportAction(paywallResources,
                    assistListener);

    // Modes are compared one by one rather than as bit flags, so only the exact values 1, 2 and 3
    // add links.
    if (assistMode == 3) {
      spanBuilder.append(buildHighlightActionSpan(emailActionText,
              resources,
              emailAction));
      spanBuilder.append(" or ");
      spanBuilder.append(buildHighlightActionSpan(callActionText,
              resources,
              callAction));
    } else if (assistMode == 2) {
      spanBuilder.append(buildHighlightActionSpan(callActionText,
              resources,
              callAction));
    } else if (assistMode == 1) {
      spanBuilder.append(buildHighlightActionSpan(emailActionText,
              resources,
              emailAction));
    }

    // The builder itself is returned, so the spans set on each appended link stay attached to the
    // result.
    return Optional.of(spanBuilder);
  }

  /**
   * Wraps the link text in underline, theme-color and click spans that all cover the whole text;
   * the color is read from the app theme tinter when the span is built, not when it is drawn.
   */
  private static SpannableString buildHighlightActionSpan(String linkText,
                                                          final Resources resources,
                                                          final Action0 clickAction) {
    SpannableString assistLink = new SpannableString(linkText);
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended next to the link, such as " or ", from
    // inheriting its styling or click target.
    assistLink.setSpan(new UnderlineSpan(),
            0, assistLink.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    assistLink.setSpan(new ForegroundColorSpan(MobileLocalNews.getAppThemeTinter().getColor()),
            0,
            assistLink.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


    // The click span only forwards to the given action, keeping email and call handling out of the
    // span code.
    assistLink.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        clickAction.call();
      }
    }, 0, assistLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return assistLink;
  }


  private static Action0 getSendSupportEmailAction(final Resources resources,
                                                   final PaywallResources paywallResources,
                                                   final PaywallAssistListener listener) {
    return new Action0() {
      @Override
      public void call() {
        sendSupportEmail(resources, paywallResources, listener);
      }
    };
  }

  private static void sendSupportEmail(final Resources resources,
                                       final PaywallResources paywallResources,
                                       final PaywallAssistListener listener) {
    // checkNotNull throws NullPointerException with this message when no support email is
    // configured, aborting the click before any Intent is built.
    final String emailAddress =
            Preconditions.checkNotNull(paywallResources.getSupportEmail(),
                    "Unable to send support email without a specific address");
    // The configured subject wins when non-null; otherwise the resource string is formatted with
    // "Example Station". That fallback is computed eagerly on every call, since firstNonNull needs
    // both arguments.
    final String subjectLine =
            MoreObjects.firstNonNull(paywallResources.getEmailSubject(),
                    resources.getString(R.string.paywall_support_subject,
                            "Example Station"));

    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type marks the Intent as an email so only mail apps offer to handle it.
    emailIntent.setType("message/rfc822");
    // EXTRA_EMAIL expects an array of recipients, hence the one-element array.
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);

    // The listener gets the raw address and subject along with the Intent, so it can show or log
    // them as well as launch it.
    listener.sendEmail(emailAddress, subjectLine, emailIntent);
  }

  private static Action0 getDialSupportAction(final PaywallResources paywallResources,
                                              final PaywallAssistListener listener) {
    return new Action0() {
      @Override
      public void call() {
        callSupport(paywallResources, listener);
      }
    };
  }

  private static void callSupport(final PaywallResources paywallResources,
                                  final PaywallAssistListener listener) {
    final String phoneNumber =
            Preconditions.checkNotNull(paywallResources.getSupportPhone(),
                    "Unable to call support without a specific phone number");
    // The number is appended unchanged, so "5551234" becomes "tel:5551234".
    final String uriCallText = "tel:" + phoneNumber;

    // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
    // call permission is needed.
    final Intent callIntent = new Intent(Intent.ACTION_DIAL);
    callIntent.setData(Uri.parse(uriCallText));
    listener.callPhoneNumber(phoneNumber, callIntent);
  }

  /**
   * Implemented by the screen showing the prompt; it receives the prepared Intent and decides how,
   * or whether, to start it.
   */
  public interface PaywallAssistListener {
    void sendEmail(String supportEmailAddress,
                   String emailSubject,
                   Intent emailIntent);

    void callPhoneNumber(String phoneNumber, Intent callIntent);
  }
}
